/*
 * Static helpers that give the recordings folder on external storage and make a folder when it is
 * missing.
 */
package x1.Studio.Ali;

import android.os.Environment;

import java.io.File;

public class Global {
	/**
	 * @return the recordings folder, ending in a separator
	 */
	public static String GetRecordVideoFilePath() {
		// Built on each call, so it follows a changed external storage directory.
		return Environment.getExternalStorageDirectory().getPath() + "/x.p2p.cam/Record/";
	}

	/**
	 * Makes the folder when it is missing.
	 */
	public static void CheckDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			// Missing parent folders are made as well.
			dir.mkdirs();
		}
	}
}
