/*
 * Stand-in for the codec library's MP4 muxer, which can't be had: it only creates the file and
 * closes it (RecordVideo's StartRecord alone calls it, and nothing calls that).
 */
package com.microembed.sccodec;

import java.io.FileOutputStream;
import java.io.IOException;

public class MP4Muxer {
	private FileOutputStream file;

	public void open(String path, int type, int width, int height, int fps) throws IOException {
		file = new FileOutputStream(path);
	}

	public void close() {
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException ignored) {
		}
	}
}
