/*
 * A bookmark that also holds a short snippet of text at its position; add and the array setters
 * cap it at 49 characters and turn control characters into spaces. The snippet can be filled from
 * chars, from little-endian byte pairs or from any CharSequence, and each setter appends without
 * clearing. The static write and read methods turn a bookmark list into a binary layout inside an
 * object stream and back: a count, then for each bookmark its position, url id, percent, snippet
 * length and chars.
 */
package com.torsaza.unumd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BookmarkWithContent extends Bookmark {

    /**
     * The StringBuffer constructor stores the given buffer itself, so the caller and this bookmark
     * share it.
     */
    public StringBuffer content;
    /**
     * add, addWithoutTranslate and both array setters stop at MAX_CONTENT_SIZE - 1 = 49
     * characters.
     */
    public final static int MAX_CONTENT_SIZE = 50;
    private static final long serialVersionUID = 1L;

    public BookmarkWithContent() {
        super();
        content = new StringBuffer(MAX_CONTENT_SIZE);
    }

    public BookmarkWithContent(long pos) {
        super(pos);
        content = new StringBuffer(MAX_CONTENT_SIZE);
    }

    public BookmarkWithContent(long pos, String str) {
        super(pos);
        content = new StringBuffer(str);
    }

    public BookmarkWithContent(long pos, StringBuffer str) {
        super(pos);
        content = str;
    }

    /**
     * Resets position, percent and snippet, but urlId is kept.
     */
    public void clear() {
        txtPos = 0;
        percent = 0;
        if (content.length() > 0)
            content.delete(0, content.length());
    }

    /**
     * Characters 0x01 to 0x1F and U+2029 become spaces; NUL and everything else pass through. For
     * example, '\n' (0x0A) becomes ' '.
     */
    public char translateChar(char wc) {
        if ((0 < wc && wc < 0x20) || wc == 0x2029)
            wc = ' ';
        return wc;
    }

    /**
     * Copies at most 49 chars, and nothing at all when str is shorter than the requested size.
     */
    public void setContent(char[] str, int size) {
        if (str == null || str.length < size)
            return;

        if (size > MAX_CONTENT_SIZE - 1)
            size = MAX_CONTENT_SIZE - 1;

        for (int j = 0; j < size; ++j)
            content.append(translateChar(str[j]));
    }

    public void setContent(byte[] str, int start, int size) {
        if (str == null || str.length < start + size)
            return;

        // size counts bytes, and each pair is decoded low byte first, so 0x41 0x00 gives 'A'; with
        // the 49-byte cap the loop runs for j = 0, 2, …, 48, which is at most 25 chars.
        if (size > MAX_CONTENT_SIZE - 1)
            size = MAX_CONTENT_SIZE - 1;

        char wc;
        for (int j = 0; j < size; j += 2) {
            wc = TextEncoding.byte2char(str[start + j], str[start + j + 1]);

            content.append(translateChar(wc));
        }
    }

    /**
     * Fills only an empty buffer; the limit is the buffer's capacity rather than MAX_CONTENT_SIZE,
     * which is 50 for the default constructors.
     */
    public void setContent(CharSequence str) {
        if (str == null || content.length() != 0)
            return;
        int size = str.length();
        if (size > content.capacity())
            size = content.capacity();

        for (int i = 0; i < size; i++)
            content.append(translateChar(str.charAt(i)));
    }

    /**
     * Returns false and drops the char once 49 are present.
     */
    public boolean addWithoutTranslate(char wc) {
        if (content.length() < (MAX_CONTENT_SIZE - 1)) {
            content.append(wc);

            return true;
        }
        return false;
    }

    public boolean add(char wc) {
        if (content.length() < (MAX_CONTENT_SIZE - 1)) {
            content.append(translateChar(wc));

            return true;
        }
        return false;
    }

    public int getContentLength() {
        return content.length();
    }

    /**
     * 将书签和内容转换为二进制数据
     *
     * @param bms
     * @return
     */
    public static byte[] write(List<BookmarkWithContent> bms) {
        if (bms == null) {
            return null;
        }
        byte[] ret = null;
        // Only an initial size hint; the byte stream grows as needed.
        int byteCount = bms.size() * 166 + 4;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(byteCount);
        ObjectOutputStream oos;
        try {
            // ObjectOutputStream writes its own stream header first, so the bytes must be read
            // back through ObjectInputStream, as read does.
            oos = new ObjectOutputStream(baos);

            oos.writeInt(bms.size());

            Iterator<BookmarkWithContent> iter = bms.listIterator();
            while (iter.hasNext()) {
                BookmarkWithContent bmc = iter.next();
                oos.writeLong(bmc.txtPos);
                oos.writeLong(bmc.urlId);
                oos.writeFloat(bmc.percent);

                int len = bmc.content.length();
                oos.writeInt(len);
                for (int i = 0; i < len; i++) {
                    // writeChar stores each char as two bytes.
                    oos.writeChar(bmc.content.charAt(i));
                }

            }
            oos.flush();

        } catch (IOException e) {
        }
        // After an IOException, whatever was written so far is still returned.
        ret = baos.toByteArray();

        return ret;
    }

    /**
     * 从二进制数据读取书签和内容
     *
     * @param bytes
     * @return
     */
    public static ArrayList<BookmarkWithContent> read(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ArrayList<BookmarkWithContent> bmcs = new ArrayList<>();
        ByteArrayInputStream baos = new ByteArrayInputStream(bytes);
        ObjectInputStream oos;
        try {
            oos = new ObjectInputStream(baos);

            // The stored count drives the loop; truncated or corrupt data throws, the exception is
            // swallowed, and the bookmarks read so far are returned.
            int count = oos.readInt();
            for (int i = 0; i < count; i++) {
                long pos = oos.readLong();
                long id = oos.readLong();
                float per = oos.readFloat();
                int len = oos.readInt();

                // The initial capacity is 50, but the buffer grows for longer stored lengths.
                StringBuffer buf = new StringBuffer(MAX_CONTENT_SIZE);
                for (int j = 0; j < len; j++) {
                    buf.append(oos.readChar());
                }
                BookmarkWithContent bmc = new BookmarkWithContent(pos, buf);
                bmc.urlId = id;
                bmc.percent = per;
                bmcs.add(bmc);
            }

        } catch (Exception e) {
        }
        return bmcs;
    }
}
