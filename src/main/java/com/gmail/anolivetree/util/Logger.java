/*
 * Wraps android.util.Log and drops every message unless AppOption.showLogcat is true. The flag is
 * read on each call, so a change takes effect immediately.
 */
package com.gmail.anolivetree.util;

import android.util.Log;

import com.gmail.anolivetree.appoption.AppOption;

public class Logger {

	public static void i(String tag, String msg) {
		if (AppOption.showLogcat) {
			Log.i(tag, msg);
		}
	}
	public static void d(String tag, String msg) {
		if (AppOption.showLogcat) {
			Log.d(tag, msg);
		}
	}
	public static void v(String tag, String msg) {
		if (AppOption.showLogcat) {
			Log.v(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (AppOption.showLogcat) {
			Log.e(tag, msg);
		}
	}
	public static void e(String tag, String msg, Throwable th) {
		if (AppOption.showLogcat) {
			Log.e(tag, msg, th);
		}
	}
}
