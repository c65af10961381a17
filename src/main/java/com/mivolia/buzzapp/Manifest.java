/*
 * Holds the app's custom permission names as string constants under Manifest.permission.
 */
package com.mivolia.buzzapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mivolia.buzzapp.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.mivolia.buzzapp.permission.MAPS_RECEIVE";
    }
}
