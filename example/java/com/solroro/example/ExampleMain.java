/*
 * Runs as a plain program by having JUnit run this one Robolectric test. The test starts
 * MainActivity, which hands itself to AssetCryptImpl, reads and prints every asset through the
 * static decryptor, then drains background and main-looper work. If a dialog was posted, it prints
 * the dialog and presses OK.
 */
package com.solroro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Boots the example app under Robolectric, as a device would start it, and prints what it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain
{
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(ExampleMain.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		// Exits with 0 only when the test passed and 1 otherwise, after each failure's trace has
		// been printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		// setup() takes the activity through create, start and resume, so its onCreate has
		// registered it with AssetCryptImpl before the first read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The runtime's first read waits for the keys.
		ExampleApp.assetCrypt.readAsset("app.js");
		for (String path : ExampleApp.assetCrypt.getAssetPaths()) {
			System.out.println("--- " + path + "\n" + ExampleApp.assetCrypt.readAsset(path));
		}
		// Waits for the key fetch to finish, then runs what it posted to the main looper.
		CountDownLatch fetched = new CountDownLatch(1);
		// AsyncTask.execute uses the serial executor, so this countdown runs only after the tasks
		// queued there before it.
		AsyncTask.execute(fetched::countDown);
		fetched.await();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
			// The button's handling is posted to the main looper, so the looper is idled again
			// before the finishing flag is read.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Pressed OK; activity finished: " + activity.isFinishing());
		}
	}
}
