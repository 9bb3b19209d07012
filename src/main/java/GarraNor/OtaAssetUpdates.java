/*
 * Exposes two JavaScript actions through Cordova: one picks which index.html the web view should
 * load, and the other starts a background download of a new asset zip. The choice compares an
 * integer version read from PACKVERSION in the private update directory with the one bundled in
 * the app's www assets. Downloads go to OtaAssetUpdatesUpdater, and the static downloadInProgress
 * flag, which that task clears when it finishes, stops a second download from starting in the
 * meantime.
 */
package GarraNor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OtaAssetUpdates extends CordovaPlugin {

	/**
	 * Name of the private app directory that the updater also uses; both resolve it with getDir,
	 * so they see the same path.
	 */
	public static String assetsDirName = "assetUpdates";
	public static boolean downloadInProgress = false;
	
	public OtaAssetUpdates() {}

	/**
	 * Executes the request.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArray of arguments for the plugin.
	 * @param callbackContext
	 *            The callback id used when calling back into JavaScript.
	 * @return True if the action was valid.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Boolean handled = false;

		if (action.equals("getIndexUrl")) {
			handled = true;
			// The minimum value stands for an unreadable version, so if both reads fail the
			// compare is false and the bundled page is used.
			int storageVersion = Integer.MIN_VALUE;
			int compiledVersion = Integer.MIN_VALUE;
			byte[] buffer = new byte[10];
			Context appCtx = cordova.getActivity().getApplicationContext();
			File assetsDir = appCtx.getDir(assetsDirName, Context.MODE_PRIVATE);
			// Get stored version
			try {
				File f = new File(assetsDir.getPath() + "/latest/PACKVERSION");
				if (!f.exists()) {
					storageVersion = Integer.MIN_VALUE;
				} else {
					FileInputStream in = new FileInputStream(f);
					// A single read of at most ten bytes; an empty file gives -1, which makes the
					// String constructor throw and leaves the version at its minimum.
					int numBytes = in.read(buffer, 0, buffer.length);
					in.close();
					String versionStr = new String(buffer, 0, numBytes);
					storageVersion = Integer.parseInt(versionStr);
				}
			} catch (Exception e) {
				Log.d("OtaAssetUpdates", "Failed to read stored asset update version", e);
			}
			// Get compiled version
			try {
				InputStream in = appCtx.getAssets().open("www/PACKVERSION");
				int numBytes = in.read(buffer, 0, buffer.length);
				in.close();
				String versionStr = new String(buffer, 0, numBytes);
				compiledVersion = Integer.parseInt(versionStr);
			} catch (Exception e) {
				Log.d("OtaAssetUpdates", "Failed to read compiled asset version", e);
			}
			// Send back appropriate index.html path
			if (storageVersion > compiledVersion) {
				File indexFile = new File(assetsDir.getPath() + "/latest/index.html");
				callbackContext.success(indexFile.toURI().toString());
			} else {
				callbackContext.success("file:///android_asset/www/index.html");
			}
		}

		else if (action.equals("downloadNewZip")) {
			handled = true;
			if (downloadInProgress) {
				callbackContext.error("Download is already in progress!");
			} else {
				downloadInProgress = true;
				try {
					String urlStr = args.getString(0);
					OtaAssetUpdatesUpdater updater = new OtaAssetUpdatesUpdater();
					updater.appCtx = cordova.getActivity().getApplicationContext();
					updater.callbackContext = callbackContext;
					// This runs on Cordova's thread pool, so execute returns at once and the
					// updater answers later through the same callbackContext.
					updater.executeOnExecutor(cordova.getThreadPool(), urlStr);
				} catch (JSONException e) {
					downloadInProgress = false;
					callbackContext.error("No URL passed to native Android plugin");
				} catch (Exception e) {
					downloadInProgress = false;
					callbackContext.error("Error initiating download of new Zip: " + e.getMessage());
				}
			}
		}
		// False for any other action name lets Cordova treat it as unknown.
		return handled;
	}

}
