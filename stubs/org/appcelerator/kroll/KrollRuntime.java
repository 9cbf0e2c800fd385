// Stand-in for the Titanium SDK's KrollRuntime, the JavaScript engine, which no registry here
// serves. It runs no JavaScript: the instance last made is the one getInstance() returns, and
// evalString logs the source it is handed.
package org.appcelerator.kroll;

import org.appcelerator.kroll.common.Log;

public class KrollRuntime
{
	private static KrollRuntime instance;

	public KrollRuntime()
	{
		instance = this;
	}

	public static KrollRuntime getInstance()
	{
		return instance;
	}

	/**
	 * True only until the first construction, because nothing here clears instance; Titanium's
	 * runtime reports disposal from its own state.
	 */
	public static boolean isDisposed()
	{
		return instance == null;
	}

	public void evalString(String source)
	{
		Log.d("KrollRuntime", "evalString: " + source, Log.DEBUG_MODE);
	}
}
