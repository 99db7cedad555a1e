// Stand-in for the Facebook SDK (not served by the registry): a link to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
	public Uri contentUrl;
	public Uri imageUrl;

	public static class Builder {
		ShareLinkContent content = new ShareLinkContent();

		public Builder setContentUrl(Uri uri) {
			content.contentUrl = uri;
			return this;
		}

		public Builder setImageUrl(Uri uri) {
			content.imageUrl = uri;
			return this;
		}

		public ShareLinkContent build() {
			return content;
		}
	}
}
