/*
 * Checks how ReceiveBufferManager reassembles frames in three cases: a frame split over two
 * writes, junk bytes (including a lone first marker byte) before a frame, and two frames arriving
 * in one write. Each test uses a 1024-byte buffer, far more than the bytes it writes, so the
 * drop-oldest path is not reached.
 */
package com.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

/**
 * How notification bytes are cut into frames.
 */
public class ReceiveBufferManagerTest {

	/**
	 * Builds a frame of FRAME_LENGTH bytes, all set to one fill value apart from the two marker
	 * bytes at its head; no checksum is set, since the buffer does not check one.
	 */
	static byte[] frame(int fill) {
		byte[] frame = new byte[ReceiveBufferManager.FRAME_LENGTH];
		Arrays.fill(frame, (byte) fill);
		frame[0] = ReceiveBufferManager.MARKER[0];
		frame[1] = ReceiveBufferManager.MARKER[1];
		return frame;
	}

	@Test
	public void aFrameSplitOverNotificationsComesOutWhole() {
		ReceiveBufferManager buffer = new ReceiveBufferManager(1024);
		byte[] frame = frame(7);
		buffer.WriteBuffer(Arrays.copyOfRange(frame, 0, 20));
		// Twenty bytes are fewer than a frame's 30, so nothing comes out yet.
		assertNull(buffer.GetReceiveFirstPacket());
		buffer.WriteBuffer(Arrays.copyOfRange(frame, 20, 30));
		assertArrayEquals(frame, buffer.GetReceiveFirstPacket());
		assertNull(buffer.GetReceiveFirstPacket());
	}

	@Test
	public void bytesBeforeAMarkerAreDropped() {
		ReceiveBufferManager buffer = new ReceiveBufferManager(1024);
		byte[] frame = frame(3);
		// 0xAA followed by 9 is not a marker, so the scan steps past all four bytes to the frame's
		// marker at index 4.
		buffer.WriteBuffer(new byte[]{1, 2, ReceiveBufferManager.MARKER[0], 9});
		buffer.WriteBuffer(frame);
		assertArrayEquals(frame, buffer.GetReceiveFirstPacket());
	}

	@Test
	public void twoFramesInOneWriteComeOutInTurn() {
		ReceiveBufferManager buffer = new ReceiveBufferManager(1024);
		byte[] first = frame(1), second = frame(2);
		byte[] both = Arrays.copyOf(first, 60);
		System.arraycopy(second, 0, both, 30, 30);
		buffer.WriteBuffer(both);
		assertArrayEquals(first, buffer.GetReceiveFirstPacket());
		assertArrayEquals(second, buffer.GetReceiveFirstPacket());
		assertNull(buffer.GetReceiveFirstPacket());
	}
}
