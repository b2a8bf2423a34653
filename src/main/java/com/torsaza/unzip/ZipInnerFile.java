/*
 * Holds one archive entry's raw name bytes with its index, CRC and size, and turns the bytes into
 * filename with one of two static decoders shared by all entries.
 */
package com.torsaza.unzip;

import com.torsaza.algrithms.ArchiveElement;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class ZipInnerFile extends ArchiveElement{
    public byte[] chars;
	static public CharsetDecoder decoderGBK;
	static public CharsetDecoder deocderUTF8;
	static {
		if (decoderGBK == null)
			decoderGBK = Charset.forName("GBK").newDecoder();
		if (deocderUTF8 == null)
			deocderUTF8 = Charset.forName("UTF8").newDecoder();
	}
	/**
	 * Any encoding other than "utf8", in any letter case, selects GBK.
	 */
	public void initFileName(String encoding) {
		CharsetDecoder decoder =decoderGBK;
		if(encoding.equalsIgnoreCase("utf8"))
			decoder=deocderUTF8;
		ByteBuffer byteBuf = ByteBuffer.allocate(chars.length);
		((Buffer) byteBuf).rewind();
		byteBuf.put(chars, 0, chars.length);
		((Buffer) byteBuf).rewind();
		// Both charsets use at least one byte per char, so a char buffer with as many slots as
		// there are bytes is large enough.
		CharBuffer charBuf = CharBuffer.allocate(chars.length);
		((Buffer) charBuf).rewind();
		decoder.decode(byteBuf, charBuf, true);
		// The position counts the chars written, and malformed input stops decoding, so the name
		// ends at that point.
		int endposition = charBuf.position();
		this.filename = new String(charBuf.array(), 0, endposition);


    }

	public ZipInnerFile(byte[] chars, int index, long crc, int size) {
	    this.chars=chars;
	    this.index=index;
	    this.crc=crc;
	    this.size=size;
    }

}
