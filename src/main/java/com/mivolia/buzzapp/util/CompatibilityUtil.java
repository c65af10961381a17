package com.mivolia.buzzapp.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.mivolia.buzzapp.R;

import java.io.File;

public class CompatibilityUtil {
	
	/**
	 * 
	 * @param ctx context to check tablet or not.
	 * @return whether the device is tablet or not
	 */
	public static boolean  isTablet(final Context ctx){
		// Masked size 3 is large and 4 is xlarge, so large screens and up count as tablets.
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3;
	}
	
	/**
	 * Convert dp to pixels using the horizontal dpi of the display
	 * @param metrics display metrics
	 * @param dp value in dp
	 * @return value in pixels
	 */
	
	public static int dpToPx(final DisplayMetrics metrics,final int dp){
		// This uses the physical horizontal dpi, not the density bucket. For example, xdpi 320
		// over 160 gives 10dp = 20px.
		return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	
	/**
	 * Get the app directory on external storage, or a private app directory if external storage is not mounted
	 * @param context
	 * @return absolute path of the directory
	 */
	public static String getDirectoryPath(final Context context){
		String sdDir;
		String appname = context.getResources().getString(R.string.app_name);
		File appDir;
		String extStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			appDir = new File(Environment.getExternalStorageDirectory(),
					appname);
			if (!appDir.exists()) {				
				// mkdir creates only the last level and its result is ignored.
				appDir.mkdir();
			}
		} else {			
			// getDir creates this private directory when it does not exist.
			appDir = context.getDir(appname, Context.MODE_PRIVATE);			
		}
		sdDir=appDir.getAbsolutePath();
		return sdDir;
	}
}
