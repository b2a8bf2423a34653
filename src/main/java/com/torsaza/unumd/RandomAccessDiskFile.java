/*
 * A random-access reader over a disk file that keeps the base class's length and position in step
 * with a RandomAccessFile. Multi-byte values are read into a reused four-byte scratch array and
 * decoded low byte first through TextEncoding. A read that fails or comes up short returns null or
 * -1 rather than throwing.
 */
package com.torsaza.unumd;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class RandomAccessDiskFile extends RandomAccessFileBase {
	private RandomAccessFile diskFile;
	/**
	 * Scratch array that readShort and readInt overwrite on each call.
	 */
	private byte[] byte4 = new byte[4];

	@Override
	public boolean open(String path) {
		// Closing first releases any file opened before, so open can be called again on the same
		// object.
		close();
		try {
			diskFile = new RandomAccessFile(path, "r");

			fileLength = diskFile.length();
			fileCurPos = 0;
			filePath = path;
		}catch (IOException e) {
			e.printStackTrace();
			diskFile = null;
			// On failure the base fields are cleared as well, leaving isOpen false.
			super.close();
		}

		return isOpen();
	}

	@Override
	public int read(byte[] buf) {
		return read(buf, 0, buf.length);
	}

	public int read(byte[] buf, int start, int len) {
		try {
			if (isOpen() && buf != null && len > 0) {
				int read = diskFile.read(buf, start, len);
				// At end of file read returns -1, and the position is left unchanged.
				if (read > 0)
					fileCurPos += read;
				return read;
			}
		} catch (IOException e) {
		}
		return -1;
	}

	@Override
	public Byte readByte() {
		try {
			if (isOpen()) {
				byte v = diskFile.readByte();
				fileCurPos++;
				return v;
			}
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	public Short readShort() {
		// For example, bytes 0x34 0x12 give 0x1234; if fewer than 2 bytes are read the result is
		// null, but the position still moves past any bytes that were read.
		return read(byte4, 0, 2) == 2 ? (short) TextEncoding.byte2char(byte4[0],
				byte4[1]) : null;

	}

	@Override
	public Integer readInt() {
		return read(byte4, 0, 4) == 4 ? TextEncoding.byte2int(byte4[0],
				byte4[1], byte4[2], byte4[3]) : null;

	}

	@Override
	public void seek(long pos) {
		// A seek at or beyond the end is ignored, and the position stays where it was.
		if (isOpen() && pos < fileLength) {
			try {
				diskFile.seek(pos);
				fileCurPos = pos;
			} catch (IOException e) {
			}
		}
	}

	@Override
	public boolean close() {
		try {
			if (isOpen()) {
				diskFile.close();
			}
		} catch (IOException e) {
		}
		diskFile = null;
		return super.close();
	}

	@Override
	public boolean isOpen() {
		// Open means a handle exists, so unlike the base rule an empty file also counts as open.
		return diskFile != null;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
