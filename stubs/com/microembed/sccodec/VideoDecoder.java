/*
 * Stand-in for the codec library's video decoder, which can't be had: it hands the decoding on to
 * JCodec and writes the picture out as RGB_565 pixels.
 */
package com.microembed.sccodec;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

public class VideoDecoder {
	private org.jcodec.common.VideoDecoder codec;
	private byte[][] planes;
	private int width, height;

	/**
	 * @param type 2: H.264; 3 and 4: MPEG-4 part 2
	 * @param format 4: RGB_565, the pixels that decode writes
	 */
	public void init(int type, int format, int width, int height) {
		codec = type == 2 ? new H264Decoder() : new MPEG4Decoder();
		planes = planes(width, height);
	}

	private static byte[][] planes(int width, int height) {
		return Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
	}

	/**
	 * Decodes one packet into out as little-endian RGB_565 pixels.
	 *
	 * @return the bytes written, or -1 when the packet gives no picture
	 */
	public int decode(byte[] in, int length, byte[] out, int outSize) {
		Picture picture;
		ByteBuffer data = ByteBuffer.wrap(in, 0, length);
		try {
			// a key frame brings the stream's headers, with the picture's own size, whatever init was
			// told (JCodec warns of any other H.264 packet that it is asked about)
			VideoCodecMeta meta = codec instanceof H264Decoder && !H264Utils.iFrame(data.duplicate())
				? null : codec.getCodecMeta(data.duplicate());
			if (meta != null) {
				planes = planes(meta.getSize().getWidth(), meta.getSize().getHeight());
			}
			picture = codec.decodeFrame(data, planes);
		} catch (RuntimeException e) {
			return -1;
		}
		if (picture == null || picture.getCroppedWidth() * picture.getCroppedHeight() * 2 > outSize) {
			return -1;
		}
		width = picture.getCroppedWidth();
		height = picture.getCroppedHeight();
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		byte[] pixels = rgb.getPlaneData(0);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (y * rgb.getWidth() + x) * 3;
				// JCodec keeps each sample less 128
				int v = (pixels[i] + 128) >> 3 << 11 | (pixels[i + 1] + 128) >> 2 << 5
					| (pixels[i + 2] + 128) >> 3;
				int o = (y * width + x) * 2;
				out[o] = (byte) v;
				out[o + 1] = (byte) (v >> 8);
			}
		}
		return width * height * 2;
	}

	/** Width of the last picture. */
	public int frameWidth() {
		return width;
	}

	public int frameHeight() {
		return height;
	}
}
