/*
 * A serializable reading position made of a text offset, a url id and a percentage; the copy
 * constructor duplicates all three.
 */
package com.torsaza.unumd;

import java.io.Serializable;

public class Bookmark implements Serializable {

    private static final long serialVersionUID = 1L;
    public long txtPos = 0;
    public long urlId = 0;
    public float percent = 0.0f;

    public Bookmark() {
        txtPos = 0;
    }

    public Bookmark(long pos) {
        txtPos = pos;
    }

    public Bookmark(long pos, long url) {
        txtPos = pos;
        urlId = url;
    }

    public Bookmark(Bookmark src) {
        txtPos = src.txtPos;
        urlId = src.urlId;
        percent = src.percent;
    }
}
