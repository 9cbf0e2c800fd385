/*
 * Exercises AssetCryptImpl under Robolectric against an HTTPS key server started per test from the
 * keys under target/keys. Background tasks are captured in a list instead of running, so each test
 * chooses when the key fetch happens. start() runs those tasks, drains the main looper and then
 * supplies an activity. cached() leaves the fetched keys in SharedPreferences and stops the
 * server, so later starts must rely on the cache. The tests observe dialog text, returned asset
 * contents, logged runtime scripts and process state.
 */
package com.solroro.verify;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Debug;
import android.util.Base64;

import com.solroro.keyserver.KeyServer;
import com.solroro.security.Security;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

/** Tests of AssetCryptImpl, against the stand-in key server serving the keys the build packed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TiApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AssetCryptImplTest
{
	private static final String GUID = System.getProperty("app.guid");
	private static final File KEYS = new File("target/keys");
	/**
	 * Takes whichever file list() returns first, so the directory is expected to hold a single
	 * <sha>.json; if target/keys is missing, list() returns null and the class fails to
	 * initialise.
	 */
	private static final String SHA = KEYS.list()[0].replace(".json", "");
	private static final String FAILED = "Error performing security checks: ";
	private static final String OFFLINE = FAILED + "The Internet connection appears to be offline. Please make sure"
		+ " your device has network connectivity.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * AsyncTask work queued by the code under test; none of it runs until runTasks is called.
	 */
	private final List<Runnable> tasks = new ArrayList<>();
	private HttpsServer server;

	@Implements(Debug.class)
	public static class AttachedDebugger
	{
		@Implementation
		protected static boolean isDebuggerConnected()
		{
			return true;
		}
	}

	@Before
	public void setUp()
	{
		// Every task submitted to AsyncTask is appended to tasks instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	@After
	public void tearDown()
	{
		stopServer();
	}

	private void serve(File keysDir) throws Exception
	{
		// Integer.getInteger gives null when keyserver.port is unset, and unboxing it into serve's
		// int parameter then throws NullPointerException.
		server = KeyServer.serve(Integer.getInteger("keyserver.port"), keysDir, new File("target/keystore.p12"),
			System.getProperty("keystore.password"));
	}

	private void stopServer()
	{
		if (server != null) {
			// Clearing the field turns a second call into a no-op, since both cached() and
			// tearDown() reach this method.
			server.stop(0);
			server = null;
		}
	}

	/** A new start as the host makes it: created, its key fetch run, then given the root activity. */
	private AssetCryptImpl start(String guid)
	{
		AssetCryptImpl crypt = create(guid);
		runTasks();
		// The activity arrives only after the fetch has run, so an error found during the fetch
		// can only be shown once setActivity is called.
		AssetCryptImpl.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		return crypt;
	}

	/** Created as at a new process start, with no activity yet. */
	private AssetCryptImpl create(String guid)
	{
		// The activity is held statically across instances, so the one left by an earlier start is
		// cleared first.
		AssetCryptImpl.setActivity(null);
		return new AssetCryptImpl((TiApplication) RuntimeEnvironment.getApplication(), new ITiAppInfo() {
			public String getId()
			{
				return System.getProperty("app.id");
			}

			public String getGUID()
			{
				return guid;
			}
		});
	}

	private void runTasks()
	{
		while (!tasks.isEmpty()) {
			// Each task is removed before it runs, so tasks that it queues are picked up by the
			// same loop; idling afterwards runs what they posted to the main thread.
			tasks.remove(0).run();
		}
		shadowOf(getMainLooper()).idle();
	}

	/** Fetches the keys into the cache, then takes the server down. */
	private SharedPreferences cached() throws Exception
	{
		serve(KEYS);
		start(GUID);
		stopServer();
		// The cache is the preferences file named by the SHA-1 hex of the app id; mode 0 is
		// private mode.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Security.sha1(System.getProperty("app.id")), 0);
	}

	private static void assertDialog(String message)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The whole message must match, including the closing sentence added to every error.
		assertEquals(message + "\n\nThis application must close.", shadowOf(dialog).getMessage().toString());
	}

	private static String plain(String path) throws Exception
	{
		// Expected plaintext of an asset, read from the unencrypted copy under example/Resources.
		return new String(Files.readAllBytes(new File("example/Resources", path).toPath()), "UTF-8");
	}

	@Test
	public void filesThatDoNotMatchTheStoredShaAreCompromised() throws Exception
	{
		// With a GUID other than the packed one, the checks fail and reads yield an empty string.
		// The read runs on another thread with a 9-second limit, so a blocking read fails the test
		// instead of hanging it.
		AssetCryptImpl crypt = start("another-guid");
		assertDialog("Files compromised.");
		assertEquals("", CompletableFuture.supplyAsync(() -> crypt.readAsset("app.js")).get(9, TimeUnit.SECONDS));
	}

	@Test
	@Config(shadows = AttachedDebugger.class)
	public void anAttachedDebuggerIsDetected()
	{
		start(GUID);
		assertDialog("Debugger detected.");
	}

	@Test
	public void aRootSignIsDetected()
	{
		// Sets the build tags that the root check reads during start.
		ShadowBuild.setTags(new String(Base64.decode("dGVzdC1rZXlz", Base64.DEFAULT)));
		start(GUID);
		assertDialog("Device rooted.");
	}

	@Test
	public void theFirstRunFetchesTheKeysAndCachesThem() throws Exception
	{
		SharedPreferences cache = cached();
		// A successful first fetch raises no dialog and stores the sha named by the keys file.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(SHA, cache.getString("sha", null));
	}

	@Test
	public void eachFailedFetchShowsItsOwnMessage() throws Exception
	{
		// No server is running yet, so the fetch fails as offline.
		start(GUID);
		assertDialog(OFFLINE);

		File keys = folder.newFolder();
		// An empty keys folder makes the server answer {"success":false} for every sha.
		serve(keys);
		start(GUID);
		assertDialog(FAILED + "Result code was not success. Response was: {\"success\":false}");

		// A successful response naming a different sha is reported as tampering, not as a failed
		// fetch.
		Files.write(new File(keys, SHA + ".json").toPath(), "{\"success\":true,\"sha\":\"0\"}".getBytes());
		start(GUID);
		assertDialog("The application binary has been tampered with. This application will not run.");

		// A success flag without a sha counts as a failed result, and the body is echoed in the
		// message.
		Files.write(new File(keys, SHA + ".json").toPath(), "{\"success\":true}".getBytes());
		start(GUID);
		assertDialog(FAILED + "Result code was not success. Response was: {\"success\":true}");
	}

	@Test
	public void laterRunsReadFromTheCacheWithoutNetwork() throws Exception
	{
		cached();
		// cached() has already stopped the server, so this content can only come from the cache.
		assertEquals(plain("app.js"), start(GUID).readAsset("app.js"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aCacheFromAnotherBuildFetchesAgainAndADifferingCachedShaIsCompromised() throws Exception
	{
		SharedPreferences cache = cached();
		// A changed build value makes the cache stale and forces a fetch, which fails as offline
		// because the server is down.
		cache.edit().putString("build", "another build").commit();
		start(GUID);
		assertDialog(OFFLINE);

		cache = cached();
		// With the build unchanged but a cached sha that differs from the files, the start reports
		// compromise.
		cache.edit().putString("sha", "0").commit();
		start(GUID);
		assertDialog("Files compromised.");
	}

	@Test
	public void readsAppFilesByPathWithOrWithoutResources() throws Exception
	{
		cached();
		AssetCryptImpl crypt = start(GUID);
		// A leading Resources/ is accepted; a path with no packed file gives null and raises no
		// dialog.
		assertEquals(plain("app.js"), crypt.readAsset("Resources/app.js"));
		assertEquals(plain("ui/main.js"), new String(crypt.openAsset("ui/main.js").readAllBytes(), "UTF-8"));
		assertNull(crypt.readAsset("missing.js"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aPathWithoutAKeyOrAFailingTagShowsItsMessage() throws Exception
	{
		SharedPreferences cache = cached();
		// A wrong HMAC key makes the tag check fail, which is reported as an unloadable asset; an
		// empty keys map reports the missing per-file key instead.
		cache.edit().putString("hmacKey", "wrong").commit();
		start(GUID).readAsset("app.js");
		assertDialog("Unable to load application asset:\napp.js");

		cache.edit().putString("keys", "{}").commit();
		start(GUID).readAsset("app.js");
		assertDialog("Unable to read SHA for file at path:\napp.js");
	}

	@Test
	public void listsTheAppFilePaths() throws Exception
	{
		cached();
		// Compared as sets, because the order of the returned paths is not fixed.
		assertEquals(Set.of("app.js", "ui/main.js"), new HashSet<>(start(GUID).getAssetPaths()));
	}

	@Test
	public void aPendingErrorShowsOnTheActivityFirstAndOkEndsTheApp()
	{
		// With no server, the fetch fails during runTasks, but the dialog waits until an activity
		// is set.
		AssetCryptImpl crypt = create(GUID);
		runTasks();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AssetCryptImpl.setActivity(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertDialog(OFFLINE);

		// Later reads return an empty string and open no second dialog.
		assertEquals("", crypt.readAsset("app.js"));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// OK both finishes the activity and kills the process, which ShadowProcess records.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void entryScriptsBeforeTheKeysReadEmptyAndTheRuntimeRestarts() throws Exception
	{
		// The runtime must exist so that the restart can be requested through getInstance().
		new KrollRuntime();
		serve(KEYS);
		AssetCryptImpl crypt = create(GUID);
		// The interrupt flag makes a read that waits for the keys stop waiting. Before the fetch
		// has run, app.js then reads as empty and ui/main.js as null.
		Thread.currentThread().interrupt();
		assertEquals("", crypt.readAsset("app.js"));
		Thread.currentThread().interrupt();
		assertNull(crypt.readAsset("ui/main.js"));
		runTasks();
		// Once the queued fetch completes, a restart script is handed to the runtime, which logs
		// it, and app.js decrypts normally.
		assertTrue(ShadowLog.getLogsForTag("KrollRuntime").get(0).msg.contains("Ti.App._restart();"));
		assertEquals(plain("app.js"), crypt.readAsset("app.js"));
	}
}
