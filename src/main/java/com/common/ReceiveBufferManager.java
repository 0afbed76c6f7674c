package com.common;

import java.util.Arrays;

/**
 * Collects the bytes of BLE notifications and cuts them into frames of FRAME_LENGTH bytes that
 * start with MARKER. The checksum is left to StateInfo.NewDataReceive.
 */
public class ReceiveBufferManager {

	/**
	 * The two bytes every frame starts with.
	 */
	public static final byte[] MARKER = new byte[]{(byte) 0xAA, 0x55};
	public static final int FRAME_LENGTH = 30;

	private byte[] mBuffer;
	private int mLength = 0;

	public ReceiveBufferManager(int size) {
		mBuffer = new byte[size];
	}

	/**
	 * Appends the bytes of one notification. When the buffer is full the oldest byte is dropped.
	 */
	public void WriteBuffer(byte[] data) {
		for (byte b : data) {
			if (mLength == mBuffer.length) {
				Remove(1);
			}
			mBuffer[mLength++] = b;
		}
	}

	/**
	 * Drops the bytes before the first marker, then takes the frame that starts there out of the
	 * buffer. Null while no frame is whole.
	 */
	public byte[] GetReceiveFirstPacket() {
		int start = 0;
		while (start + 1 < mLength && (mBuffer[start] != MARKER[0] || mBuffer[start + 1] != MARKER[1])) {
			start++;
		}
		Remove(start);
		if (mLength < FRAME_LENGTH) {
			return null;
		}
		byte[] frame = Arrays.copyOf(mBuffer, FRAME_LENGTH);
		Remove(FRAME_LENGTH);
		return frame;
	}

	private void Remove(int count) {
		System.arraycopy(mBuffer, count, mBuffer, 0, mLength - count);
		mLength -= count;
	}
}
