/*
 * Writes the file as frames arrive. The constructor writes a 224-byte header with zero counts, add
 * appends each packet as a chunk and keeps a 16-byte index entry in memory, and close appends the
 * index and rewrites the header in place with the real sizes, frame count and largest frame. The
 * calls must run in the order constructor, any number of add, then one close. The class has no
 * locking of its own; OnlineService makes these calls from synchronized methods.
 */
package x1.Studio.Core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An AVI file of one H.264 video stream: RIFF 'AVI ' with its header list, the frames as '00dc'
 * chunks of the 'movi' list, and the 'idx1' index, which close writes before it fills in the
 * header's sizes and counts.
 */
class AviRecord {
	/** Where the 'movi' list's own fourcc stands; idx1 offsets count from it. */
	private static final int MOVI = 220;
	/**
	 * KEYFRAME is the flag for an idx1 entry and HAS_INDEX the flag for avih; both are 0x10.
	 */
	private static final int KEYFRAME = 0x10, HAS_INDEX = 0x10;
	private final RandomAccessFile file;
	private final int fps, width, height;
	private final ByteArrayOutputStream index = new ByteArrayOutputStream();
	/**
	 * frames and biggest feed the header that close rewrites; biggest is the largest packet in
	 * bytes.
	 */
	private int frames, biggest;

	AviRecord(File path, int fps, int width, int height) throws IOException {
		this.fps = fps;
		this.width = width;
		this.height = height;
		file = new RandomAccessFile(path, "rw");
		// Truncates any existing file at that path.
		file.setLength(0);
		// fps must not be 0, since header divides 1000000 by it; in this placeholder the movi list
		// is empty and ends right after its fourcc.
		file.write(header(MOVI + 4, MOVI + 4));
	}

	void add(byte[] packet, int length) throws IOException {
		// The chunk's start is recorded relative to MOVI: the first frame sits at 224, so its
		// index offset is 4.
		long at = file.getFilePointer();
		file.write(le(8).putInt(cc("00dc")).putInt(length).array());
		file.write(packet, 0, length);
		// Chunks stay at even offsets, so an odd length gets one pad byte that the chunk size and
		// the index leave out.
		if (length % 2 == 1) {
			file.write(0);
		}
		int flags = isKeyFrame(packet, length) ? KEYFRAME : 0;
		// The index entry holds the chunk id, flags, offset and length.
		index.write(le(16).putInt(cc("00dc")).putInt(flags).putInt((int) (at - MOVI))
			.putInt(length).array());
		frames++;
		biggest = Math.max(biggest, length);
	}

	void close() throws IOException {
		// The end of the movi list, before idx1, from which its size is taken.
		long moviEnd = file.getFilePointer();
		file.write(le(8).putInt(cc("idx1")).putInt(index.size()).array());
		file.write(index.toByteArray());
		long end = file.getFilePointer();
		file.seek(0);
		// The rewritten header has the same 224 bytes as the placeholder, so writing it at 0
		// leaves the frames intact; the counts are final only here.
		file.write(header(moviEnd, end));
		file.close();
	}

	private byte[] header(long moviEnd, long end) {
		// The chunks add up to MOVI: 12 for RIFF, 12 for the hdrl list, 64 for avih, 12 for the
		// strl list, 64 for strh, 48 for strf, plus 8 for the movi list's LIST and size gives 220.
		return le(MOVI + 4)
			.putInt(cc("RIFF")).putInt((int) (end - 8)).putInt(cc("AVI "))
			.putInt(cc("LIST")).putInt(192).putInt(cc("hdrl"))
			// avih: µs a frame, max bytes/s, padding, flags (has index), frames, initial frames,
			// streams, buffer size, width, height, 4 reserved
			.putInt(cc("avih")).putInt(56).putInt(1000000 / fps).putInt(0).putInt(0).putInt(HAS_INDEX)
			.putInt(frames).putInt(0).putInt(1).putInt(biggest).putInt(width).putInt(height)
			.putInt(0).putInt(0).putInt(0).putInt(0)
			.putInt(cc("LIST")).putInt(116).putInt(cc("strl"))
			// strh: type, handler, flags, priority and language, initial frames, scale, rate,
			// start, length, buffer size, quality, sample size, frame rectangle
			.putInt(cc("strh")).putInt(56).putInt(cc("vids")).putInt(cc("H264")).putInt(0).putInt(0)
			.putInt(0).putInt(1).putInt(fps).putInt(0).putInt(frames).putInt(biggest).putInt(-1)
			.putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) width)
			.putShort((short) height)
			// strf: BITMAPINFOHEADER
			.putInt(cc("strf")).putInt(40).putInt(40).putInt(width).putInt(height)
			.putShort((short) 1).putShort((short) 24).putInt(cc("H264")).putInt(width * height * 3)
			.putInt(0).putInt(0).putInt(0).putInt(0)
			.putInt(cc("LIST")).putInt((int) (moviEnd - MOVI)).putInt(cc("movi")).array();
	}

	/** Whether the Annex B packet holds an IDR slice. */
	private static boolean isKeyFrame(byte[] packet, int length) {
		// i points at the 01 of a start code and i+1 at the NAL header, whose low five bits give
		// the type. Example: the bytes 00 00 00 01 65 match at i=3, since 0x65 & 0x1f = 5.
		for (int i = 2; i + 1 < length; i++) {
			if (packet[i - 2] == 0 && packet[i - 1] == 0 && packet[i] == 1
				&& (packet[i + 1] & 0x1f) == 5) {
				return true;
			}
		}
		return false;
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** A fourcc as the little-endian int that writes its characters in order. */
	private static int cc(String fourcc) {
		// Example: RIFF becomes 0x46464952, which a little-endian putInt writes as R, I, F, F.
		return fourcc.charAt(0) | fourcc.charAt(1) << 8 | fourcc.charAt(2) << 16
			| fourcc.charAt(3) << 24;
	}
}
