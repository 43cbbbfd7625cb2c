package com.syvotec.linx.util;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the padding out of a bitmap's nine-patch chunk (Bitmap.getNinePatchChunk()), which
 * NinePatchDrawable needs to inset the text of a sticker frame.
 */
public class NinePatchChunk {

	/**
	 * Byte offset of paddingLeft in the chunk: after the 4 count bytes and the x/y divs offsets.
	 */
	private static final int PADDINGS_OFFSET = 12;

	public final Rect mPaddings = new Rect();

	/**
	 * The chunk is in the device's byte order: paddings left, right, top, bottom as 32-bit ints.
	 */
	public static NinePatchChunk deserialize(byte[] data) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		byteBuffer.position(PADDINGS_OFFSET);
		NinePatchChunk chunk = new NinePatchChunk();
		chunk.mPaddings.left = byteBuffer.getInt();
		chunk.mPaddings.right = byteBuffer.getInt();
		chunk.mPaddings.top = byteBuffer.getInt();
		chunk.mPaddings.bottom = byteBuffer.getInt();
		return chunk;
	}
}
