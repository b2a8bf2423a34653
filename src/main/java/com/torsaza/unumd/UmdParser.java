/*
 * Parses a UMD book from a random-access file into a UmdFileInfo by checking the header and then
 * walking a chain of sections, each starting with a marker byte and a two-byte type. open drives
 * the walk and hands each '#' section to a reader method. Each reader consumes that section's body
 * and leaves the position at the next header; most readers restore their starting position when
 * they fail. Metadata strings, the text length, chapter offsets and titles, the cover and a list
 * of file blocks (compressed text segments or pictures) collect in the shared UmdFileInfo. Chapter
 * offsets must come before chapter titles, and the text length before the compressed segments,
 * because later readers use those results.
 */
package com.torsaza.unumd;

import java.io.UnsupportedEncodingException;

public class UmdParser {
	/*
	 * 打开一个文件 返回是否解析成功
	 */
	public boolean open(IRandomAccessFile fFileObj, UmdFileInfo fileInfo,
			int objType) {
		// 开始解析文件
		UmdHeader fileHead = new UmdHeader();
		// Both the header read and the format check must pass before any section is examined.
		if (!fileHead.read(fFileObj) || !fileHead.isValidUmdFormat()) {
			// 先确定文件头
			return false;
		}

		// 再判断文件类型 1: 文本, 2: 图片
		switch (objType) {
		// Only 1 and 2 are checked; any other objType skips the document-type test.
		case 1:
			if (!fileHead.isTextDoc()) {
				return false;
			}
			break;
		case 2:
			if (!fileHead.isPicDoc()) {
				return false;
			}
			break;
		}
		UmdSection sec = new UmdSection();
		// Each pass reads a three-byte header, and the loop ends with success when the stream runs
		// out. A header whose first byte is not '#' is skipped without consuming any body.
		while (sec.read(fFileObj)) {
			if (sec.firstChar != '#')
				continue;
			switch (sec.type) {
			case 0x02:// 读取书名
				fileInfo.title = readStringSection(fFileObj);
				break;

			case 0x03:// 读取作者
				fileInfo.author = readStringSection(fFileObj);
				break;

			case 0x04:// 读取年号
				fileInfo.year = readStringSection(fFileObj);
				break;

			case 0x05:// 月号
				fileInfo.mouth = readStringSection(fFileObj);
				break;

			case 0x06:// 日字段
				fileInfo.day = readStringSection(fFileObj);
				break;

			case 0x07:// 性别
				fileInfo.gender = readStringSection(fFileObj);
				break;

			case 0x08:// 出版商
				fileInfo.publisher = readStringSection(fFileObj);
				break;

			case 0x09:// 制作者
				fileInfo.vendor = readStringSection(fFileObj);
				break;

			case 0x0B: // 读取书的内容长度 读取内容长度后，进行下一解析信息
				// A failed content-length read aborts the parse, since the last compressed
				// segment's text length is derived from it.
				if (!readContentLen(fFileObj, fileInfo))
					return false;
				break;

			case 0x0C:// 读取文件结束字段
				readFinishSection(fFileObj);
				// The finish section ends parsing successfully without looking at anything after
				// it.
				return true;

			case 0x0E:
			case 0x0F: { // 读图片
				if (!readPicFile(fFileObj, fileInfo))
					return false;
			}
				break;

			case 0x81:// 另一个保留的字段
				readNoUsedSection2(fFileObj);
				break;

			case 0x82:// 读取封面
				readCoverFile(fFileObj, fileInfo);
				break;

			case 0x83: {// 读取章偏移数据
				if (!readChapterOff(fFileObj, fileInfo))
					return false;
			}
				break;

			case 0x84: { // 读取章节标题，文本文件再读取压缩段
				// For text documents the compressed segments follow the chapter titles directly,
				// so they are read here; picture documents stop after the titles. A failed
				// zip-segment read aborts the parse, but a failed title read does not.
				if (readChapterContent(fFileObj, fileInfo)
						&& fileHead.isTextDoc()
						&& !readZipSegment(fFileObj, fileInfo))
					return false;
			}
				break;
			case 0xF1:// 又一个未使用的字段
				readNoUsedSection3(fFileObj);
				break;
			default:
				// Any unrecognized '#' type ends parsing and still reports success with whatever
				// has been collected.
				return true;
			}
		}
		return true;
	}

	/*
	 * 读取压缩段 解析UMD zip段，为zip段增加文件偏移位置信息
	 */
	protected boolean readZipSegment(IRandomAccessFile fFileObj,
			UmdFileInfo fileInfo) {
		long txtBeginPos = 0;
		UmdZipSegSection zipSeg;
		while (true) {
			zipSeg = new UmdZipSegSection();

			// A read failure or a marker other than '$' or '#' aborts the whole segment list.
			if (!(zipSeg.read(fFileObj)) || !zipSeg.isValid()) {
				return false;
			}

			// The 9-byte header read has already consumed part of an unused record;
			// getSkipNousedBytes gives what remains.
			if (zipSeg.isNoused()) {// 跳过无用字段
				fFileObj.seek(fFileObj.getCurPos() + zipSeg.getSkipNousedBytes());
				continue;
			}

			if (zipSeg.isEnd()) {// 段结束
				break;
			}

			// A declared length under 9 gives a negative byte count and is rejected.
			if (zipSeg.getCount() < 0) {
				return false;
			}

			// Records one block: its text range starting at txtBeginPos, the file offset of its
			// compressed bytes and their size. The body itself is skipped, not read.
			FileBlockInfo seg = new FileBlockInfo();
			seg.txtPosBegin = txtBeginPos;
			seg.filePos = fFileObj.getCurPos();
			seg.zipLength = zipSeg.getCount();
			seg.txtLength = 32768L;
			fileInfo.zipSegs.blocks.add(seg);

			fFileObj.seek(seg.filePos + zipSeg.getCount());
			txtBeginPos += 32768L;
		}// 修正最后一段的文本长度
		// With txtLength 70000 and three blocks starting at 0, 32768 and 65536, the last block
		// gets 70000 - 65536 = 4464, capped at 32768.
		if (!fileInfo.zipSegs.blocks.isEmpty()) {
			int lastPos = fileInfo.zipSegs.blocks.size() - 1;
			FileBlockInfo lastBlock = fileInfo.zipSegs.blocks.get(lastPos);
			lastBlock.txtLength = fileInfo.txtLength - lastBlock.txtPosBegin;
			if (lastBlock.txtLength > 32768L) {
				lastBlock.txtLength = 32768L;
			}
		}

		// zipSeg is now the end record, and the int after the marker must equal that record's
		// length field.
		fFileObj.readByte(); // marker
		int endLength = fFileObj.readInt();

		if (zipSeg.length != endLength) {
			return false;
		}

		// The next int counts a 9-byte header plus 4 bytes per entry, so 21 gives (21 - 9) / 4 =
		// 3. This must match the number of blocks found, and the entries are then skipped.
		int segCount = (fFileObj.readInt() - 9) / 4;
		if (segCount != fileInfo.zipSegs.blocks.size()) {
			return false;
		}

		fFileObj.seek(fFileObj.getCurPos() + segCount * 4);
		return true;
	}

	/*
	 * 读取章节内容段
	 */
	protected boolean readChapterContent(IRandomAccessFile fFileObj,
			UmdFileInfo fileInfo) {
		UmdChapterContentSection sec = new UmdChapterContentSection();

		// The start is remembered so that a bad section leaves the position unchanged for the
		// caller.
		long pos = fFileObj.getCurPos();
		if (!(sec.read(fFileObj))) {
			fFileObj.seek(pos);
			return false;
		}

		if (!sec.isValid() || sec.getCount() < 0) {
			fFileObj.seek(pos);
			return false;
		}

		byte[] tmpBuf = new byte[sec.getCount()];
		fFileObj.read(tmpBuf);

		int bufPos = 0;
		// Titles go in order to the chapters already created by readChapterOff, each title
		// prefixed by a one-byte length. For example, [3,a,b,c,2,d,e] gives the first chapter 3
		// bytes from index 1 and the second 2 bytes from index 5. Chapters left over when the
		// buffer runs out keep no title.
		for (BookmarkWithContent chap : fileInfo.chapters) {
			if (bufPos >= tmpBuf.length) {
				break;
			}
			int len = tmpBuf[bufPos++];
			// The length byte is signed, so values above 127 read as negative and stop the split,
			// as does a length that runs past the buffer's end.
			if (len < 0 || len > tmpBuf.length - bufPos) {
				break;
			}
			chap.setContent(tmpBuf, bufPos, len);
			bufPos += len;
		}

		return true;
	}

	/*
	 * 读章偏移段
	 */
	protected boolean readChapterOff(IRandomAccessFile fFileObj,
			UmdFileInfo fileInfo) {
		UmdChapterOffSection sec = new UmdChapterOffSection();

		long pos = fFileObj.getCurPos();
		if (!(sec.read(fFileObj))) {
			fFileObj.seek(pos);
			return false;
		}

		if (!sec.isValid()) {
			fFileObj.seek(pos);
			return false;
		}

		// Existing chapters are discarded, so a repeated offset section replaces the list rather
		// than adding to it.
		fileInfo.chapters.clear();
		for (int i = 0; i < sec.getCount(); i++) {
			BookmarkWithContent chap = new BookmarkWithContent();
			chap.txtPos = fFileObj.readInt();
			fileInfo.chapters.add(chap);
		}

		return true;
	}

	/*
	 * 读取封面文件
	 */
	protected boolean readCoverFile(IRandomAccessFile fFileObj,
			UmdFileInfo fileInfo) {
		UmdCoverSection sec = new UmdCoverSection();

		long pos = fFileObj.getCurPos();
		if (!(sec.read(fFileObj))) {
			fFileObj.seek(pos);
			return false;
		}

		if (!sec.isValid() || sec.getLength() < 0) {
			fFileObj.seek(pos);
			return false;
		}

		// The cover bytes start right after the section header.
		fileInfo.coverPos = (int) fFileObj.getCurPos();
		fileInfo.coverLength = sec.getLength();
		// Any failure to allocate or read the cover is swallowed. The seek below still moves past
		// the cover, so parsing continues and the method reports success even when cover may not
		// hold the data.
		try {
			fFileObj.seek(fileInfo.coverPos);
			fileInfo.cover = new byte[fileInfo.coverLength];

			fFileObj.read(fileInfo.cover);
		} catch (Error e) {

		} catch (Exception e) {

		}
		fFileObj.seek(fileInfo.coverPos + fileInfo.coverLength);

		return true;
	}

	/*
	 * 解析UD文件,读图片
	 */
	protected boolean readPicFile(IRandomAccessFile fFileObj,
			UmdFileInfo fileInfo) {
		UmdPicSection sec = new UmdPicSection();

		// A marker byte and a type are consumed before the first picture record.
		fFileObj.readByte(); // marker
		fFileObj.readShort(); // sec_type
		// Each picture record is a '$' byte, an unused int and a length that includes those 9
		// bytes.
		while (sec.read(fFileObj)) {
			if (!sec.isValid() || sec.getLength() < 0) {
				// Rewinding the 9 bytes just read lets open read them again as the next section
				// header.
				fFileObj.seek(fFileObj.getCurPos() - 9);
				break;
			}

			FileBlockInfo picInfo = new FileBlockInfo();
			picInfo.filePos = fFileObj.getCurPos();
			// For pictures the text position is the file offset, and the text and compressed
			// lengths are both the raw picture size.
			picInfo.txtPosBegin = fFileObj.getCurPos();
			picInfo.txtLength = sec.getLength();
			picInfo.zipLength = sec.getLength();
			fileInfo.zipSegs.blocks.add(picInfo);

			long pos = picInfo.filePos + picInfo.zipLength;

			fFileObj.seek(pos);
			// A picture may be followed by a '#' record of type 0x0a with a six-byte body, which
			// is skipped; otherwise the position returns to the picture's end.
			UmdPicNousedSection nouSec = new UmdPicNousedSection();
			if (nouSec.read(fFileObj) && nouSec.isValid()) {
				UmdPicNousedBody1 nouseInfo = new UmdPicNousedBody1();
				nouseInfo.read(fFileObj);
			} else {
				fFileObj.seek(pos);
			}// 回到图片段尾部
		}

		return true;
	}

	/*
	 * 读取文件的内容长度
	 */
	protected boolean readContentLen(IRandomAccessFile fFileObj,
			UmdFileInfo fileInfo) {
		UmdContentSizeSection sec = new UmdContentSizeSection();
		long lPos = fFileObj.getCurPos();
		if (sec.read(fFileObj)) {
			fileInfo.txtLength = sec.contentLen;
			return true;
		} else
			fFileObj.seek(lPos);
		return false;
	}

	/*
	 * 读未使用区2
	 */
	protected boolean readNoUsedSection2(IRandomAccessFile fFileObj) {
		UmdPicNousedBody2 nouseInfo = new UmdPicNousedBody2();
		if (nouseInfo.read(fFileObj)) {
			// Skips the data after the body; for example, a declared length of 30 skips ((30 - 9)
			// / 4) * 4 = 20 bytes.
			fFileObj.seek(fFileObj.getCurPos() + nouseInfo.getLength());
			return true;
		}

		return false;
	}

	/*
	 * 读未使用区3
	 */
	protected boolean readNoUsedSection3(IRandomAccessFile fFileObj) {
		UmdPicNousedBody3 nouseInfo = new UmdPicNousedBody3();
		// The body is 18 bytes, a short and four ints, and none of its values are kept.
		if (!(nouseInfo.read(fFileObj))) {
			return false;
		}
		return true;
	}

	/*
	 * 读文件结束段
	 */
	protected boolean readFinishSection(IRandomAccessFile fFileObj) {
		return fFileObj.readInt() != null && fFileObj.readShort() != null;
	}

	/*
	 * 读取一个string段
	 */
	protected String readStringSection(IRandomAccessFile fFileObj) {
		UmdStrSection sec = new UmdStrSection();
		long fPos = fFileObj.getCurPos();

		// The length byte counts 5 extra bytes, so 13 means 8 bytes of UTF-16LE text, which is 4
		// characters. A zero or negative length reads no text.
		if (sec.read(fFileObj) && sec.getStrLen() > 0) {
			byte[] txtBuf = new byte[sec.getStrLen()];
			fFileObj.read(txtBuf);

			try {
				return new String(txtBuf, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				// 解码失败时恢复读取位置
			}
		}

		// On failure the position goes back to the two length bytes and null is returned, so the
		// metadata field stays null.
		fFileObj.seek(fPos);
		return null;
	}
}
