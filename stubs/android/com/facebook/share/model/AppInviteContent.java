package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's app invite content (a social service that can't be had here).
 * Only the members CoreApplication.showFbAppInviteDialog calls; nothing reads the links back.
 */
public final class AppInviteContent {

	public static class Builder {
		public Builder setApplinkUrl(String url) {
			return this;
		}

		public Builder setPreviewImageUrl(String url) {
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent();
		}
	}
}
