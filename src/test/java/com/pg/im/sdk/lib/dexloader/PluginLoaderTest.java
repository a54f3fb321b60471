/*
 * Tests how PluginLoader finds and loads a plug-in archive, copied from the test resource
 * blmvoice_for_assets.jar into different folders. PluginLoader keeps its class loader in a static
 * field, so each test clears it by reflection first. The cases cover the jar path stored in
 * preferences, StorageManager's external folder, the app's files folder without external storage,
 * and an older API level where only the files folder is accepted.
 */
package com.pg.im.sdk.lib.dexloader;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import com.pg.im.sdk.lib.storage.StorageManager;
import dalvik.system.DexClassLoader;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void forgetTheLoader() {
		// Without this reset, a loader cached by an earlier test would be returned and hide the
		// file checks.
		ReflectionHelpers.setStaticField(PluginLoader.class, "classLoader", null);
	}

	private static void installPlugin(File file) throws Exception {
		try (InputStream in = PluginLoaderTest.class.getResourceAsStream("/blmvoice_for_assets.jar")) {
			Files.copy(in, file.toPath());
		}
	}

	@Test
	public void classLoaderOverTheJarNamedInPreferencesIsMadeOnceTheFileIsThere() throws Exception {
		File jar = new File(context.getFilesDir(), "voice.jar");
		// commit writes synchronously, so the next line already sees the path.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("blmvoicejar_path", jar.getPath())
				.commit();
		// The file does not exist yet, so no loader is made, and none is cached either, since the
		// next call succeeds.
		assertNull(PluginLoader.loadClassLoader(context, "voice.jar", "com.voice.Plugin"));

		installPlugin(jar);
		DexClassLoader loader = PluginLoader.loadClassLoader(context, "voice.jar", "com.voice.Plugin");
		assertNotNull(loader);
		assertTrue(loader.toString(), loader.toString().contains(jar.getPath()));
		// A third call returns the same instance, so the loader is made once and then cached.
		assertSame(loader, PluginLoader.loadClassLoader(context, "voice.jar", "com.voice.Plugin"));
	}

	@Test
	public void pluginResourcesReadTheArchiveOnExternalStorage() throws Exception {
		// With storage mounted, the archive is looked for in StorageManager's folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		installPlugin(new File(StorageManager.getInstance().getDirPath(), "blmvoice_for_assets.jar"));

		try (InputStream in = PluginLoader.getPluginResources(context).getAssets().open("voice.txt")) {
			// The asset is read out of the archive through the Resources that PluginLoader builds.
			assertEquals("voice plug-in asset\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void pluginPackageNameFromTheFilesFolderWithoutExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted storage and no archive in the files folder give null.
		assertNull(PluginLoader.getPluginPackageName(context));

		installPlugin(new File(context.getFilesDir(), "blmvoice_for_assets.jar"));
		assertEquals("com.pg.im.voice.plugin", PluginLoader.getPluginPackageName(context));
	}

	@Test
	public void olderAndroidLoadsCodeOnlyFromTheAppsOwnFolder() throws Exception {
		// Sets the API level to 13. The copy on external storage is then refused, and the one in
		// the app's files folder is loaded.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		installPlugin(new File(StorageManager.getInstance().getDirPath(), "voice.jar"));
		assertNull(PluginLoader.loadClassLoader(context, "voice.jar", "com.voice.Plugin"));

		installPlugin(new File(context.getFilesDir(), "voice.jar"));
		assertNotNull(PluginLoader.loadClassLoader(context, "voice.jar", "com.voice.Plugin"));
	}
}
