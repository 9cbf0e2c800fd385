/*
 * Checks at startup that the packaged encrypted assets are intact, then serves their decrypted
 * script text to the runtime. The constructor reads a base64-wrapped JSON store asset and hashes
 * every file in the encrypted folder against the stored hash. It may also check for a debugger or
 * root, then loads decryption material from a SharedPreferences cache or a background HTTPS
 * request. Both paths release a one-shot latch that readAsset waits on, so reads block until setup
 * ends. Failures go through showSecurityException, which shows a process-killing dialog or keeps
 * the message until setActivity supplies an activity.
 */
package com.solroro.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import com.solroro.security.Security;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONException;
import org.json.JSONObject;

import ti.modules.titanium.network.TiSocketFactory;

/**
 * This class is the runtime implementation of the encrypted asset loading.
 */
public final class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	private static final String TAG = "AssetCryptImpl";
	/**
	 * Milliseconds, used for both the connect and the read timeout of the key request.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;

	private TiApplication _app;
	private ITiAppInfo _appInfo;
	private String _pepper;
	private String _hmacKey;
	/**
	 * Maps each plain asset path to its per-file key; it stays null after any failure, and
	 * readAsset treats null as failure.
	 */
	private JSONObject _keys;
	/**
	 * Static so the static showSecurityException and setActivity can read it; the constructor
	 * resets it for each new instance.
	 */
	private static boolean _excepted = false;
	/**
	 * Holds the message while no activity is available to show it; cleared when the user presses
	 * OK.
	 */
	private static String _exception = null;
	private static Activity _activity;
	/**
	 * Set by readAsset on a worker thread and read and cleared by onPostExecute on the main
	 * thread.
	 */
	private boolean _isRestartRequired;
	private ArrayList<String> _filePaths = new ArrayList<String>();
	/**
	 * Released exactly once: on each early return, on the cached path, in the catch below, or by
	 * the network task.
	 * readAsset blocks on it until then.
	 */
	private CountDownLatch _countDownLatch = new CountDownLatch(1);

	public AssetCryptImpl(TiApplication app, ITiAppInfo appInfo)
	{
		_excepted = false;
		try {
			Log.d(TAG, "Starting platform AssetCryptImpl", Log.DEBUG_MODE);

			_app = app;
			_appInfo = appInfo;
			// The SHA-1 of the app id names both the store asset read here and the
			// SharedPreferences cache opened below.
			String appStoreFn = Security.sha1(appInfo.getId());
			JSONObject appStore = readJSON(appStoreFn);
			// The encrypted folder is named by the SHA-1 of the GUID, and each file in it by the
			// SHA-1 of its plain path.
			String encryptedFn = Security.sha1(_appInfo.getGUID());
			String[] files = _app.getAssets().list(encryptedFn);
			// Sorting fixes the order the overall digest is fed, which list() does not guarantee.
			Arrays.sort(files);
			MessageDigest overallDigest = MessageDigest.getInstance("SHA1");
			for (String encryptedFile : files) {
				InputStream assetStream = _app.getAssets().open(encryptedFn + "/" + encryptedFile);
				MessageDigest singleDigest = MessageDigest.getInstance("SHA1");
				int len;
				byte[] buf = new byte[8192];
				while ((len = assetStream.read(buf)) >= 0) {
					singleDigest.update(buf, 0, len);
				}
				assetStream.close();
				// The overall digest covers the hex text of each file digest, not the raw bytes:
				// files a and b give SHA-1 of hex(SHA-1(a)) followed by hex(SHA-1(b)).
				overallDigest.update(Security.bytesToHex(singleDigest.digest()).getBytes());
			}

			String calculatedSha = Security.bytesToHex(overallDigest.digest());
			// getString throws JSONException when the field is absent; the catch below reports it.
			String storedSha = appStore.getString("sha");
			if (!calculatedSha.equals(storedSha)) {
				showSecurityException("Files compromised.");
				_countDownLatch.countDown();
				return;
			}

			// Flags are stored as text, so any value other than "true" disables the check.
			if (appStore.getString("debuggerDetect").equals("true") && Debug.isDebuggerConnected()) {
				showSecurityException("Debugger detected.");
				_countDownLatch.countDown();
				return;
			}

			// The || short-circuits, so the command probe, which spawns processes, runs only when
			// the cheaper checks find nothing.
			if (appStore.getString("jailBreakDetect").equals("true") && (isRootedByBuildTags() || isRootedByFile() || isRootedByCommand())) {
				showSecurityException("Device rooted.");
				_countDownLatch.countDown();
				return;
			}

			SharedPreferences cache = app.getSharedPreferences(appStoreFn, Activity.MODE_PRIVATE);
			String cachedSha = cache.getString("sha", null);
			String cachedBuild = cache.getString("build", null);
			// A cached hash from another build is discarded, which sends a newly installed build
			// to the network.
			if (cachedBuild != null && cachedSha != null && !cachedBuild.equals(appStore.getString("build"))) {
				cachedSha = null;
			}

			// A cached hash must equal both the stored and the computed hash; a cache holding X
			// while the store says Y is reported as compromised.
			if (cachedSha != null && (!cachedSha.equals(storedSha) || !cachedSha.equals(calculatedSha))) {
				showSecurityException("Files compromised.");
				_countDownLatch.countDown();
				return;
			}

			if (cachedSha == null) {
				Log.d(TAG, "Hitting the network for encryption info", Log.DEBUG_MODE);
				// The URL is the store's base URL, a slash and the stored hash; the task, not this
				// method, releases the latch on this path.
				hitNetwork(appStore.getString("url") + "/" + storedSha, appStore.getString("build"), calculatedSha, cache);
			} else {
				Log.d(TAG, "Using cached values " + cache, Log.DEBUG_MODE);
				_pepper = cache.getString("pepper", null);
				_hmacKey = cache.getString("hmacKey", null);
				_keys = new JSONObject(cache.getString("keys", null));
				_countDownLatch.countDown();
			}
		} catch (Exception e) {
			// Released before the dialog so no reader stays blocked.
			_countDownLatch.countDown();
			showSecurityException("Security violation detected: " + e);
		}
	}

	/**
	 * Replays a deferred message once an activity exists to host the dialog.
	 */
	public static void setActivity(Activity activity)
	{
		_activity = activity;
		if (_excepted && _exception != null) {
			showSecurityException(_exception);
		}
	}

	/**
	 * Converts the decrypted text to UTF-8 bytes; an entry script served empty during a failure
	 * gives an empty stream, not null.
	 */
	public InputStream openAsset(String path)
	{
		if (path == null || path.isEmpty()) {
			return null;
		}

		path = sanetizePath(path);
		String utf16Result = readAsset(path);
		if (utf16Result == null) {
			return null;
		}
		byte[] bytes = null;
		try {
			bytes = utf16Result.getBytes("UTF-8");
		} catch(Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
		
		if (bytes == null) {
			return null;
		}
		return new ByteArrayInputStream(bytes);
	}

	public String readAsset(String path)
	{
		if (path == null || path.isEmpty()) {
			return null;
		}

		path = sanetizePath(path);
		try {
			// Blocks until the constructor or the network task counts down; an interrupt is
			// swallowed and the method goes on with whatever state is set.
			_countDownLatch.await();
		} catch (Exception e) {
		}

		if (_excepted || _keys == null) {
			// Entry scripts get an empty body so the runtime can be restarted once keys arrive
			if (path.equals("app.js") || path.equals("ti.main.js")) {
				_isRestartRequired = true;
				return "";
			} else {
				return null;
			}
		}

		try {
			String encryptedFn = Security.sha1(_appInfo.getGUID());
			// For example, "app.js" is read from the folder named by SHA-1 of the GUID, file SHA-1
			// of "app.js".
			String pathSHA = Security.sha1(path);
			InputStream inputStream = _app.getAssets().open(encryptedFn + "/" + pathSHA);

			int len;
			byte[] buffer = new byte[1024];
			// Assets are gzip-compressed; the inflated bytes are taken as UTF-8 text and then
			// decrypted.
			GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			while((len = gzipInputStream.read(buffer)) > 0) {  
				byteArrayOutputStream.write(buffer, 0, len);  
			}
			gzipInputStream.close();
			byteArrayOutputStream.close();

			// A path absent from the key map throws JSONException, reported by the last catch.
			String key = _keys.getString(path);
			byte[] bytes = byteArrayOutputStream.toByteArray();

			// Passes the ciphertext, the per-file key, the shared pepper and HMAC key, and the
			// literal "base64" and 128 to Security.decryptWithKey.
			return Security.decryptWithKey(new String(bytes, "UTF-8"), key, _pepper, _hmacKey, "base64", 128);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			// FileNotFoundException is caught first as a subclass, so a missing asset returns null
			// quietly while other I/O errors raise the dialog.
			showSecurityException("Unable to load application asset:\n" + path);
		} catch (JSONException e) {
			showSecurityException("Unable to read SHA for file at path:\n" + path);
		}
		return null;
	}
	
	/**
	 * Does not wait on the latch; before keys exist it returns an empty list, and since emptiness
	 * is rechecked, a later call fills it once.
	 */
	public Collection<String> getAssetPaths() {
		if (_keys != null) {
			if (_filePaths.isEmpty()) {
				_filePaths.ensureCapacity(_keys.length());
				for (final Iterator<String> keyIterator = _keys.keys(); keyIterator.hasNext(); ) {
					final String filePath = keyIterator.next();
					if (filePath != null) {
						_filePaths.add(filePath);
					}
				}
			}
		}
		return _filePaths;
	}

	/**
	 * Joins lines with no separator, which leaves base64 content intact.
	 */
	private String readString(String name) throws IOException
	{
		if (name == null || name.isEmpty()) {
			return null;
		}

		name = sanetizePath(name);
		InputStream inputStream = _app.getAssets().open(name);
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		String str;
		while ((str = bufferedReader.readLine()) != null) {
			stringBuilder.append(str);
		}
		bufferedReader.close();
		return stringBuilder.toString();
	}

	/**
	 * The file is base64 of a JSON object whose values are base64 too; each value is replaced by
	 * its decoded text, so every value comes back as a string.
	 */
	private JSONObject readJSON(String name) throws IOException, JSONException
	{
		String string = readString(name);
		String json = decodeB64(string);
		JSONObject object = new JSONObject(json);
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			String value = object.getString(key);
			object.put(key, decodeB64(value));
		}
		return object;
	}

	private static String decodeB64(String encoded) throws UnsupportedEncodingException
	{
		return new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8");
	}

	/**
	 * Strips one leading "Resources/", so "Resources/app.js" and "app.js" reach the same asset and
	 * key.
	 */
	private String sanetizePath(String path)
	{
		if (path.startsWith("Resources/")) {
			return path.substring("Resources/".length());
		} else {
			return path;
		}
	}

	/**
	 * Looks for a decoded marker in Build.TAGS; any exception counts as not rooted.
	 */
	private boolean isRootedByBuildTags()
	{
		try {
			String buildTags = Build.TAGS;
			return buildTags != null && buildTags.contains(decodeB64("dGVzdC1rZXlz"));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reports root when a decoded file path exists; errors count as not rooted.
	 */
	private boolean isRootedByFile()
	{
		try {
			File file = new File(decodeB64("L3N5c3RlbS9hcHAvU3VwZXJ1c2VyLmFwaw=="));
			return file.exists();
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isRootedByCommand()
	{
		// Two decoded executable paths are tried with the same decoded argument; either one
		// printing output means root.
		return (checkExeOutput("L3N5c3RlbS94YmluL3doaWNo", "c3U=") || checkExeOutput("L3N5c3RlbS9iaW4vd2hpY2g=", "c3U=")); 
	}

	// Runs the decoded command and reports whether it printed anything
	private boolean checkExeOutput(String pathB64, String argB64)
	{
		Process process = null;
		try {
			String[] cmd = { decodeB64(pathB64), decodeB64(argB64)};
			process = Runtime.getRuntime().exec(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Only the first line matters: no output or a failed exec gives false.
			return reader.readLine() != null;
		} catch (Exception e) {
			return false;
		} finally {
			// Ends the process and closes its streams, the reader's source among them.
			if (process != null) {
				process.destroy();
			}
		}
	}

	private void hitNetwork(final String url, final String build, final String calculatedSha,
		final SharedPreferences cache) throws ExecutionException, InterruptedException
	{
		// Downloads and checks the key response on a background thread and returns an error
		// message, or null on success.
		class NetworkAsync extends AsyncTask<Void, Integer, String>
		{
			@Override
			protected String doInBackground(Void... params)
			{
				String result = doDownload();
				// Counts down after every outcome; on failure _keys stays null, so waiting readers
				// fail or get empty entry scripts.
				_countDownLatch.countDown();
				return result;
			}

			private String doDownload()
			{
				HttpsURLConnection urlConnection = null;
				String responseJSON = null;
				try {
					Log.d(TAG, "Performing GET " + url, Log.DEBUG_MODE);
					urlConnection = (HttpsURLConnection) new URL(url + "?http.protocol.expect-continue=false").openConnection();
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(false);

					// Uses the network module's socket factory for the TLS connection.
					urlConnection.setSSLSocketFactory(new TiSocketFactory(null, null, 0));
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
					urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
					urlConnection.setInstanceFollowRedirects(true);
					urlConnection.setAllowUserInteraction(false);
					urlConnection.setRequestMethod("GET");
					urlConnection.setRequestProperty("accept", "application/json,text/json");
					urlConnection.setRequestProperty("Accept-Encoding", "gzip");
					urlConnection.setUseCaches(false);
					// Sends the request; the code is not checked here, but getInputStream throws
					// on error statuses, which reach the outer catch.
					urlConnection.getResponseCode();
					// The first throwable is kept so a failure while closing is attached to it as
					// suppressed rather than replacing it.
					Throwable e = null;
					InputStream rawInputStream = urlConnection.getInputStream();
					try {
						InputStream inputStream = rawInputStream;
						// Inflates only when the server reports gzip content encoding.
						if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding())) {
							inputStream = new GZIPInputStream(rawInputStream);
						}
						final int MAX_BUFFER_SIZE = 2048;
						char[] buffer = new char[MAX_BUFFER_SIZE];
						StringBuilder responseBuilder = new StringBuilder();
						int bytesRead = 0;
						InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
						while ((bytesRead = reader.read(buffer, 0, MAX_BUFFER_SIZE)) > 0) {
							responseBuilder.append(buffer, 0, bytesRead);
						}
						responseJSON = responseBuilder.toString();
					} catch (final Throwable t) {
						e = t;
						throw t;
					} finally {
						if (rawInputStream != null) {
							if (e != null) {
								try {
									rawInputStream.close();
								} catch (final Throwable t) {
									e.addSuppressed(t);
								}
							} else {
								rawInputStream.close();
							}
						}
					}
				} catch (Throwable t) {
					Log.e(TAG, "Error performing security checks: " + t);
					// Any connection or read failure gives the offline message.
					return "Error performing security checks: The Internet connection appears to be offline. Please make sure your device has network connectivity.";
				} finally {
					if (urlConnection != null) {
						try {
							urlConnection.disconnect();
						} catch (Exception e) {
						}
					}
				}

				if (responseJSON == null) {
					return "Error performing security checks: Result code was not success. Response was empty.";
				}
				try {
					JSONObject response = new JSONObject(responseJSON);
					Log.d(TAG, "Parsed response", Log.DEBUG_MODE);

					boolean success = response.getBoolean("success");
					if (!success) {
						return "Error performing security checks: Result code was not success. Response was: " + responseJSON;
					}
					String fetchedSha = response.getString("sha");
					// The server's hash must equal the hash computed on the device.
					if (!calculatedSha.equals(fetchedSha)) {
						return "The application binary has been tampered with. This application will not run.";
					}
					SharedPreferences.Editor edit = cache.edit();
					edit.putString("sha", fetchedSha);
					edit.putString("key", response.getString("key"));
					_pepper = response.getString("pepper");
					edit.putString("pepper", _pepper);
					_hmacKey = response.getString("hmacKey");
					edit.putString("hmacKey", _hmacKey);
					_keys = response.getJSONObject("keys");
					edit.putString("keys", _keys.toString());
					// Stored so a later build invalidates this cache in the constructor.
					edit.putString("build", build);
					// apply writes to disk asynchronously; the fields above are already set for
					// this run.
					edit.apply();
					Log.d(TAG, "keys received: " + _keys.length(), Log.DEBUG_MODE);

					Log.d(TAG, "Done hitting network.", Log.DEBUG_MODE);
				} catch (Throwable t) {
					return "Error performing security checks: Result code was not success. Response was: " + responseJSON;
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result)
			{
				// Runs on the main thread, where the dialog can be shown.
				if (result != null) {
					showSecurityException(result);
					return;
				}
				// Set only when an entry script was served empty while keys were missing;
				// restarting the runtime reloads the scripts with the keys now present.
				if (_isRestartRequired) {
					_isRestartRequired = false;
					KrollRuntime runtime = KrollRuntime.getInstance();
					if (runtime != null && !KrollRuntime.isDisposed()) {
						try {
							runtime.evalString("Ti.App._restart();");
						} catch(Exception ex) {
							Log.e(TAG, "Failed to restart Titanium runtime.", ex);
						}
					}
				}
			}
		}

		new NetworkAsync().execute();
	}

	/**
	 * Once a dialog is shown, later calls return early; while no activity exists, each call
	 * replaces the stored message, so the latest one is shown.
	 */
	private static void showSecurityException(String error)
	{
		if (_excepted && _exception == null) {
			return;
		}

		_excepted = true;
		if (_activity == null) {
			_exception = error;
			Log.e(TAG, error);
			Log.e(TAG, "Security exception encountered. Waiting for root activity to show error.");
			return;
		}

		Log.e(TAG, error, Log.DEBUG_MODE);
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle("Security Violation Detected")
			.setMessage(error + "\n\nThis application must close.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the message stops setActivity from replaying it before the process
					// is killed.
					_exception = null;
					_activity.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				} // onClick()
			} // new OnClickListener()
		) // setPositiveButton()
		.setCancelable(false)
		.create()
		.show();
	}
}
