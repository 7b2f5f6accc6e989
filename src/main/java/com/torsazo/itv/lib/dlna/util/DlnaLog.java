/*
 * Forwards info and error messages to android.util.Log under one static switch. The switch starts
 * on and applies to every caller at once.
 */
package com.torsazo.itv.lib.dlna.util;

import android.util.Log;

/**
 * Library log over android.util.Log; nothing is logged while the switch is off.
 */
public class DlnaLog {
	private static boolean logSwitch = true;

	public static void setlogSwitch(boolean logSwitch) {
		DlnaLog.logSwitch = logSwitch;
	}

	public static void i(String tag, String msg) {
		if (logSwitch) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (logSwitch) {
			Log.e(tag, msg);
		}
	}
}
