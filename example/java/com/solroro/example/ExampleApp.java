/*
 * Builds the asset decryptor once the application object exists, taking the app id and GUID from
 * JVM system properties, and publishes it in a static field so later code can read assets through
 * it.
 */
package com.solroro.example;

import com.solroro.verify.AssetCryptImpl;

import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

/**
 * The Titanium host's part at start: creates AssetCryptImpl with the app's info, the app id and
 * GUID that the build packed, and keeps it as the runtime's asset reader.
 */
public class ExampleApp extends TiApplication
{
	public static KrollAssetHelper.AssetCrypt assetCrypt;

	@Override
	public void onCreate()
	{
		super.onCreate();
		assetCrypt = new AssetCryptImpl(this, new ITiAppInfo() {
			public String getId()
			{
				// An unset property gives null, and that null is what AssetCryptImpl receives as
				// the id.
				return System.getProperty("app.id");
			}

			public String getGUID()
			{
				return System.getProperty("app.guid");
			}
		});
	}
}
