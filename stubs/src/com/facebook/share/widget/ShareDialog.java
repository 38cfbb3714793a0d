// Stand-in for the Facebook SDK's share dialog (a sign-in service, not rebuilt): hands the link,
// with its title and description, to the system share sheet.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Always true here, while the SDK checks whether a share dialog can be shown.
	 */
	public static boolean canShow(Class<?> contentType) {
		return true;
	}

	public void show(ShareLinkContent content) {
		StringBuilder text = new StringBuilder();
		if (content.getContentTitle() != null)
			text.append(content.getContentTitle()).append('\n');
		if (content.getContentDescription() != null)
			text.append(content.getContentDescription()).append('\n');
		text.append(content.getContentUrl());

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
		sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
		activity.startActivity(Intent.createChooser(sendIntent, null));
	}
}
