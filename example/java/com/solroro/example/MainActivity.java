/*
 * Registers each created instance with AssetCryptImpl, so dialogs raised by the asset checks have
 * an activity to appear on.
 */
package com.solroro.example;

import android.app.Activity;
import android.os.Bundle;

import com.solroro.verify.AssetCryptImpl;

/** The root activity, which hosts the security dialog. */
public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AssetCryptImpl.setActivity(this);
	}
}
