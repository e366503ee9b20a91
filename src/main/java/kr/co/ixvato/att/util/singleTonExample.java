/*
 * Keeps one lazily created instance, which holds a context once init has been called.
 */
package kr.co.ixvato.att.util;

import android.content.Context;

/**
 * Process-wide holder of the application context.
 */
public class singleTonExample {
	private static singleTonExample instance = null;
	private Context context;

	public static synchronized singleTonExample getInstance() {
		if (instance == null) {
			instance = new singleTonExample();
		}
		return instance;
	}

	public void init(Context context) {
		// Storing the application context instead of the one passed in keeps no activity alive
		// after it ends.
		this.context = context.getApplicationContext();
	}
}
