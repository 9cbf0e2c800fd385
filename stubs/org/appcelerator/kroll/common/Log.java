// Stand-in for the Titanium SDK's Log, which no registry here serves: the called forms, written
// through android.util.Log.
package org.appcelerator.kroll.common;

public class Log
{
	public static final boolean DEBUG_MODE = true;

	public static void d(String tag, String msg, boolean mode)
	{
		if (mode) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, boolean mode)
	{
		if (mode) {
			android.util.Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable t)
	{
		android.util.Log.e(tag, msg, t);
	}
}
