/*
 * Loads code and resources from a jar that is not part of the APK. loadClassLoader builds one
 * DexClassLoader and caches it statically, so its arguments matter only while nothing is cached.
 * On API 14 and later the jar path comes from a shared preference; before that it is jarName under
 * the files directory. Optimized dex goes to the app's private "dex" directory. The resource and
 * package-name helpers read a fixed-name jar from the storage directory when external storage is
 * usable, and from the files directory otherwise.
 */
package com.pg.im.sdk.lib.dexloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import com.pg.im.sdk.lib.storage.StorageManager;
import com.pg.im.sdk.lib.util.DeviceUtil;
import com.pg.im.sdk.lib.util.LogUtil;
import com.pg.im.sdk.lib.util.PrefsUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

/**
 * 类加载工具
 *
 */
public class PluginLoader {
	private static final String TAG = PluginLoader.class.getSimpleName();
	// 用来存储jar包中的类
	private static DexClassLoader classLoader = null;

	/*
	 * 加载动态加载类
	 */
	public static DexClassLoader loadClassLoader(Context context, String jarName, String className) {
		// If the jar is missing, createClassLoader returns null and the cache stays empty, so the
		// next call tries again.
		if (classLoader == null) {
			// This path is only logged here; the loader itself uses the preference path or the
			// files directory.
			String jaroutputpath = getJarOutputPath(context);
			LogUtil.d(TAG, "jaroutputpath==" + jaroutputpath);
			if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				File dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE);
				classLoader = createClassLoader(PrefsUtil.getString(context, "blmvoicejar_path", ""),
						dexOutputDir.getAbsolutePath());
			} else {
				String jarFilePath = context.getFilesDir().getAbsolutePath() + File.separator + jarName;
				classLoader = createClassLoader(jarFilePath, context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath());
			}

		}
		return classLoader;
	}

	/*
	 * 获取jar拷贝到本地的路径
	 */
	private static String getJarOutputPath(Context context) {
		return DeviceUtil.isExternalStorageUsable(context) ? StorageManager.getInstance().getDirPath() : context
				.getFilesDir().getAbsolutePath();
	}

	private static File getJarFile(Context context, String jarfileName) {
		String jarPath = getJarOutputPath(context);
		return new File(jarPath, jarfileName);
	}

	/*
	 * 实例化DexClassLoader
	 */
	public static synchronized DexClassLoader createClassLoader(String jarPath, String dexPath) {
		File jarFile = new File(jarPath);
		DexClassLoader dexClassLoader = null;
		if (jarFile.exists()) {
			// The parent is the system loader's parent, so class lookups skip the app's own loader
			// and the plugin cannot see the app's classes.
			dexClassLoader = new DexClassLoader(jarFile.toString(), dexPath, null, ClassLoader.getSystemClassLoader()
					.getParent());
		}
		return dexClassLoader;

	}

	/*
	 * 创建 AssetManager
	 */
	private static AssetManager createAssetManager(String jarPath) {
		AssetManager assetManager = null;
		try {
			// addAssetPath is reached by reflection. If it fails, an empty AssetManager is
			// returned; if creating the AssetManager itself fails, null is returned and then
			// passed into Resources.
			assetManager = AssetManager.class.newInstance();
			try {
				Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
				addAssetPath.invoke(assetManager, jarPath);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return assetManager;
	}

	// 通过AssetManager 创建 Resources
	public static Resources getPluginResources(Context context) {
		AssetManager am = createAssetManager(getJarFile(context, "blmvoice_for_assets.jar").toString());
		return new Resources(am, context.getResources().getDisplayMetrics(), context.getResources()
				.getConfiguration());
	}

	// 通过jar 创建 PackageInfo
	public static String getPluginPackageName(Context context) {
		File pluginFile = getJarFile(context, "blmvoice_for_assets.jar");
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(pluginFile.toString(), PackageManager.GET_ACTIVITIES);
		// The package manager yields null when the file is absent or cannot be parsed as a
		// package, and then this method returns null.
		if (packageInfo != null) {
			return packageInfo.packageName;
		}
		return null;
	}

}
