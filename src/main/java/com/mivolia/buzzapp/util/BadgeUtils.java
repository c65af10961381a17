/*
 * Sends the badge-count broadcast addressed to this app's launcher activity.
 */
package com.mivolia.buzzapp.util;

import android.content.Context;
import android.content.Intent;

/** The unread count on the launcher icon, through the launchers' badge broadcast. */
public class BadgeUtils {

	public static void setBadge(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		// Without a launcher activity there is no class name to address, so nothing is sent.
		if (launch == null || launch.getComponent() == null)
			return;
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		context.sendBroadcast(intent);
	}

	public static void clearBadge(Context context) {
		// Sends zero as the count.
		setBadge(context, 0);
	}
}
