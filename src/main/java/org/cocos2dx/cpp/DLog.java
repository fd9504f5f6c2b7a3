package org.cocos2dx.cpp;

import android.util.Log;

/**
 * The game's log helper.
 */
public class DLog {

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
