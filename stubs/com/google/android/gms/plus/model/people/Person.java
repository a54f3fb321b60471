// Stand-in for Google Play services: a player's Google+ profile.
package com.google.android.gms.plus.model.people;

public class Person {
	private final String displayName, id, url;
	private final Image image;

	public Person(String displayName, String id, String imageUrl, String url) {
		this.displayName = displayName;
		this.id = id;
		this.image = new Image(imageUrl);
		this.url = url;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Never null in this stub, whereas a Play services Person can lack an image.
	 */
	public Image getImage() {
		return image;
	}

	public static final class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}
}
