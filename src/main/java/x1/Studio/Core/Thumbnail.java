/*
 * Stores one bitmap per device as id.png in a thumbnail folder inside the app's files directory.
 */
package x1.Studio.Core;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each device's thumbnail, a PNG in the app's files.
 */
public class Thumbnail {
	private final File dir;

	public Thumbnail(Context context) {
		dir = new File(context.getFilesDir(), "thumbnail");
	}

	public void Set(String id, Bitmap bitmap) throws IOException {
		// Made on every save, so a deleted folder comes back; saving the same id again overwrites
		// the earlier picture.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, id + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
