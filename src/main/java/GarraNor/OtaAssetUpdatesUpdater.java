/*
 * Downloads an asset zip on a background thread and installs it as the new latest copy under the
 * private update directory. The steps run in a fixed order: clear leftovers, download to tmp.zip,
 * unpack into tmp, move latest aside to latest.tmp, rename tmp to latest, copy the bundled
 * cordova.js, cordova_plugins.js and plugins into it, then drop the backup. When a step after the
 * download fails, it tries to move latest.tmp back to latest. Each path ends by clearing
 * OtaAssetUpdates.downloadInProgress and answering callbackContext once, with the new index.html
 * path or the error message. The caller must set appCtx and callbackContext before executing.
 */
package GarraNor;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;

public class OtaAssetUpdatesUpdater extends AsyncTask<String, Void, Void> {

	private String assetsPath;
	private File assetsDir;
	private AssetManager assetsMgr;

	public Context appCtx;
	public CallbackContext callbackContext;

	@Override
	protected Void doInBackground(String... sUrl) {
		try {
			// Set up required paths
			assetsDir = appCtx.getDir(OtaAssetUpdates.assetsDirName, Context.MODE_PRIVATE);
			assetsPath = assetsDir.getPath();

			// Remove any old "temporary" data in the assets dir
			File oldTmpZip = new File(assetsPath + "/tmp.zip");
			// These are leftovers from an earlier interrupted run; the exists check matters
			// because rm returns false for a missing path.
			if (oldTmpZip.exists() && !rm(oldTmpZip)) {
				throw new Exception("Failed to remove old Zip");
			}
			File oldTmpDir = new File(assetsPath + "/tmp");
			if (oldTmpDir.exists() && !rm(oldTmpDir)) {
				throw new Exception("Failed to remove old temporary directory");
			}

			// Download new asset update zip
			try {
				URL url = new URL(sUrl[0]);
				URLConnection conn = url.openConnection();
				conn.connect();
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(assetsPath + "/tmp.zip");
				byte data[] = new byte[1024];
				int len = 0;
				// Copies in 1024-byte chunks until read signals the end of the stream with -1.
				while ((len = input.read(data)) != -1) {
					output.write(data, 0, len);
				}
				input.close();
				output.flush();
				output.close();
			} catch (Exception e) {
				throw new Exception("Error downloading new Zip: " + e.getMessage());
			}

			// Extract downloaded zip to assets dir
			try {
				unzipAssets();
				rm(new File(assetsPath + "/tmp.zip")); // No need for zip any
														// more
			} catch (Exception e) {
				// This acts only if a latest.tmp backup is present, and then replaces the current
				// latest with it.
				restoreLatestFromBackup();
				throw new Exception("Error extracting new Zip: " + e.getMessage());
			}

			// Move the extracted assets into place
			try {
				File tmpDir = new File(assetsPath + "/tmp");
				File latest = new File(assetsPath + "/latest");
				// The current latest has to be moved out first so that the rename of tmp has a
				// free target.
				moveLatestToBackup();
				tmpDir.renameTo(latest);
			} catch (Exception e) {
				throw new Exception("Error updating local assets: " + e.getMessage());
			}

			// Copy the bundled native interface (cordova.js, plugins) into
			// the new assets
			try {
				// Bundled native files overwrite any copies of the same names that came in the
				// zip, so the page uses the app's own versions.
				copy("www/cordova.js", assetsPath + "/latest/cordova.js");
				copy("www/cordova_plugins.js", assetsPath + "/latest/cordova_plugins.js");
				copy("www/plugins", assetsPath + "/latest/plugins");
			} catch (Exception e) {
				// Drops the half-copied latest before the backup is moved back into place.
				rm(new File(assetsPath + "/latest"));
				restoreLatestFromBackup();
				throw new Exception("Error copying native interface to new assets: " + e.getMessage());
			}
			
			// Done with "latest.tmp" now
			try {
				File latestTmp = new File(assetsPath + "/latest.tmp");
				rm(latestTmp);
			} catch (Exception e) {
				// Not a problem if we can't delete old data.
			}
			
			// All done
			OtaAssetUpdates.downloadInProgress = false;
			callbackContext.success(assetsPath + "/latest/index.html");

		} catch (Exception e) {
			// Something went wrong. Download is finished; report the error
			// message
			OtaAssetUpdates.downloadInProgress = false;
			callbackContext.error(e.getMessage());
		}
		return null;
	}

	private void moveLatestToBackup() throws Exception {
		File latestDir = new File(assetsPath + "/latest");
		if (latestDir.exists()) {
			File backupDir = new File(assetsPath + "/latest.tmp");
			if (backupDir.exists()) {
				if (!rm(backupDir)) {
					throw new Exception("Failed to delete backup");
				}
			}
			if (!latestDir.renameTo(backupDir)) {
				throw new Exception("Failed to move latest to backup");
			}
		}
	}

	private void restoreLatestFromBackup() throws Exception {
		File backupDir = new File(assetsPath + "/latest.tmp");
		if (backupDir.exists()) {
			File latestDir = new File(assetsPath + "/latest");
			if (latestDir.exists()) {
				if (!rm(latestDir)) {
					throw new Exception("Failed to delete latest");
				}
			}
			if (!backupDir.renameTo(latestDir)) {
				throw new Exception("Failed to move backup to latest");
			}
		}
	}

	/**
	 * Deletes a file or a whole tree depth first and returns false if any delete fails; once isOk
	 * is false, the short-circuit skips the remaining deletes, and a missing path also returns
	 * false.
	 */
	private Boolean rm(File path) {
		Boolean isOk = true;
		if (path.isFile()) {
			isOk = path.delete();
		} else {
			File[] directoryFiles = path.listFiles();
			if (directoryFiles != null) {
				for (File file : directoryFiles) {
					isOk = isOk && rm(file);
				}
			}
			isOk = isOk && path.delete();
		}
		return isOk;
	}

	private void copy(String fromAssetPath, String toPath) throws Exception {
		// The asset manager is fetched once and reused across the recursive calls.
		if (assetsMgr == null) {
			assetsMgr = appCtx.getAssets();
		}
		String[] files = assetsMgr.list(fromAssetPath);
		// AssetManager.list gives a directory's children and an empty array for a file, so a
		// non-empty list means a directory; for example, www/plugins recurses into each plugin
		// folder.
		Boolean isDir = (files.length > 0);
		if (isDir) {
			File dir = new File(toPath);
			dir.mkdirs();
			if (!dir.isDirectory()) {
				throw new Exception("Could not create directory '" + toPath + "'.");
			}
			for (String file : files) {
				copy(fromAssetPath + "/" + file, toPath + "/" + file);
			}
		} else {
			InputStream input = new BufferedInputStream(assetsMgr.open(fromAssetPath));
			OutputStream output = new FileOutputStream(toPath);
			byte data[] = new byte[1024];
			int len = 0;
			while ((len = input.read(data)) != -1) {
				output.write(data, 0, len);
			}
			input.close();
			output.flush();
			output.close();
		}
	}

	private void unzipAssets() throws Exception {
		String zipDestPath = assetsPath + "/tmp";
		String zipPath = assetsPath + "/tmp.zip";
		ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
		ZipEntry ze = null;
		File zipDest = new File(zipDestPath);
		zipDest.mkdir();
		// The trailing separator keeps a sibling such as tmpx from passing the prefix test.
		String canonicalDest = zipDest.getCanonicalPath() + File.separator;
		while ((ze = zipStream.getNextEntry()) != null) {
			String fullPath = zipDestPath + "/" + ze.getName();
			File file = new File(fullPath);
			// Reject entries that would end up outside the destination directory
			if (!file.getCanonicalPath().startsWith(canonicalDest)) {
				zipStream.close();
				throw new Exception("Zip entry outside target directory: " + ze.getName());
			}
			if (ze.isDirectory()) {
				file.mkdirs();
			} else {
				// Parent folders are created because a zip may list files without separate
				// directory entries.
				file.getParentFile().mkdirs();
				file.createNewFile();
				FileOutputStream fout = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				// Each read returns only the current entry's bytes and gives -1 at that entry's
				// end.
				while ((len = zipStream.read(buffer)) != -1) {
					fout.write(buffer, 0, len);
				}
				fout.flush();
				fout.close();
			}
		}
		zipStream.close();
	}
}
