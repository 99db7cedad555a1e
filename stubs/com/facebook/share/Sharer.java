// Stand-in for the Facebook SDK (not served by the registry): the result type of a share.
package com.facebook.share;

public interface Sharer {
	class Result {
		String postId;

		public String getPostId() {
			return postId;
		}
	}
}
