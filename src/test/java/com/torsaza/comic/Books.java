/*
 * Builds test books on disk. page draws a coloured block on a white ground and encodes it as JPEG
 * bytes. zip, rar and umd each wrap one such page per entry in their container format. COLORS is
 * indexed by entry position, so a test can tell which entry a reader shows by the centre colour.
 */
package com.torsaza.comic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the books the tests open: pictures, zip, rar, umd and pdf files. */
final class Books {
	/**
	 * Pages pick their colour by position mod 4, so entry 4 repeats the colour of entry 0.
	 */
	static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

	private Books() {
	}

	/** A JPEG page: a block of COLORS[i] inside a white margin. */
	static byte[] page(int i, int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(COLORS[i % COLORS.length]);
		// Margins are a tenth of each side; for 300 by 400 the block runs from (30, 40) to (270,
		// 360), so the centre pixel is the block colour.
		canvas.drawRect(width / 10, height / 10, width - width / 10, height - height / 10, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	static File zip(File file, String charset, String... names) throws IOException {
		file.getParentFile().mkdirs();
		// The charset only controls how entry names are encoded, so the same helper can write GBK
		// or UTF-8 names.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file), Charset.forName(charset));
		for (int i = 0; i < names.length; i++) {
			zip.putNextEntry(new ZipEntry(names[i]));
			// A name ending in "/" becomes a folder entry with no data. The colour index is still
			// the entry's position among all names, folders and text entries included.
			if (!names[i].endsWith("/")) {
				zip.write(names[i].endsWith(".txt") ? "text".getBytes() : page(i, 300, 400));
			}
			zip.closeEntry();
		}
		zip.close();
		return file;
	}

	/** A RAR 4 archive whose entries are stored, not compressed. */
	static File rar(File file, String... names) throws IOException {
		file.getParentFile().mkdirs();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fixed signature bytes start the file, followed by one archive header block.
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
		// The block holds 2 checksum bytes, 1 byte, three shorts and an int, 13 bytes in all; 13
		// is also the size field written and the buffer size.
		rarBlock(out, le(13).put((byte) 0x73).putShort((short) 0).putShort((short) 13).putShort((short) 0).putInt(0));
		for (int i = 0; i < names.length; i++) {
			// Each entry's data goes into the file unchanged, so the two size ints in its header
			// are both data.length.
			byte[] data = page(i, 300, 400);
			byte[] name = names[i].getBytes("US-ASCII");
			CRC32 crc = new CRC32();
			crc.update(data);
			// Counting the 2 checksum bytes, the fixed fields add up to 32 bytes, so the size
			// written and the buffer size are 32 plus the name length. Writing more fields would
			// overflow the buffer.
			rarBlock(out, le(32 + name.length).put((byte) 0x74).putShort((short) 0x8000).putShort((short) (32 + name.length))
					.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue()).putInt(0x5a210000)
					.put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name));
			out.write(data);
		}
		// A final 7-byte block closes the archive after the last entry's data.
		rarBlock(out, le(7).put((byte) 0x7b).putShort((short) 0x4000).putShort((short) 7));
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(out.toByteArray());
		fos.close();
		return file;
	}

	/**
	 * Position 2 leaves the first two bytes free for the checksum that rarBlock fills in.
	 */
	private static ByteBuffer le(int size) {
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		b.position(2);
		return b;
	}

	/**
	 * The whole backing array is written, whatever the buffer's position, which is why every block
	 * fills its buffer exactly.
	 */
	private static void rarBlock(ByteArrayOutputStream out, ByteBuffer block) {
		byte[] bytes = block.array();
		CRC32 crc = new CRC32();
		// The CRC covers everything after the first two bytes, and its low 16 bits go into those
		// two bytes, low byte first.
		crc.update(bytes, 2, bytes.length - 2);
		bytes[0] = (byte) crc.getValue();
		bytes[1] = (byte) (crc.getValue() >> 8);
		out.write(bytes, 0, bytes.length);
	}

	/** A UMD picture book laid out as UmdParser reads it, with a finishing section. */
	static File umd(File file, int pages) throws IOException {
		file.getParentFile().mkdirs();
		// Everything is built in a 1 MiB buffer, so the pages together must fit in it or a put
		// overflows. Only the used part, up to position, is written out.
		ByteBuffer b = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0xde9a9b89).put((byte) '#').putShort((short) 1).putShort((short) 0).put((byte) 2).putShort((short) 7);
		b.put((byte) '#').putShort((short) 0x0e).put((byte) 0).putShort((short) 0);
		for (int i = 0; i < pages; i++) {
			byte[] data = page(i, 300, 400);
			// Each page record is '$', an int 0 and a length, then the JPEG; the length counts the
			// data plus the 9 bytes of '$' and the two ints.
			b.put((byte) '$').putInt(0).putInt(data.length + 9).put(data);
		}
		b.put((byte) '#').putShort((short) 0x0c).putInt(0).putShort((short) 0);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(b.array(), 0, b.position());
		fos.close();
		return file;
	}
}
