/*
 * Declares the app's custom JPush message permission name as a string constant.
 */
package com.drasavio.app;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.drasavio.app.permission.JPUSH_MESSAGE";
	}
}
