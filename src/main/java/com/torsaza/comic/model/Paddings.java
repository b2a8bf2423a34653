/*
 * Stores page margins as fractions of the image size and turns them into pixel clip rectangles.
 * Values come from set or fromString, and either one marks the object as initialised. toString
 * writes the same comma-separated form that fromString reads.
 */
package com.torsaza.comic.model;

import android.graphics.Rect;

public class Paddings {

    private float left;
    private float top;
    private float right;
    private float bottom;

    private boolean isInit = false;

    /**
     * @param left 0-1
     * @param top 0-1
     * @param right 0-1
     * @param bottom 0-1
     */
    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        setInit(true);
    }

    /**
     * Scales the fraction by the given size: left 0.1 on a 1000 px width gives 100.
     */
    public float getPaddingLeftVal(int originWidth) {
        return left * originWidth;
    }

    public float getPaddingRightVal(int originWidth) {
        return right * originWidth;
    }

    public float getPaddingTopVal(int originHeight) {
        return top * originHeight;
    }

    public float getPaddingBottomVal(int originHeight) {
        return bottom * originHeight;
    }

    /**
     * 获取切除裁剪rect
     */
    public Rect getClipRect(int originWidth, int originHeight) {
        // With width 1000, left 0.1 and right 0.2, the rectangle's left is 100 and its right is
        // 800. The casts truncate toward zero.
        Rect rct = new Rect();
        rct.left = (int) getPaddingLeftVal(originWidth);
        rct.right = (int) (originWidth - getPaddingRightVal(originWidth));
        rct.top = (int) getPaddingTopVal(originHeight);
        rct.bottom = (int) (originHeight - getPaddingBottomVal(originHeight));
        return rct;
    }

    /**
     * 获取反向保留长切图rect
     */
    public Rect getReserveHClipRect(int originWidth, int originHeight) {
        // Left and right margins are swapped, which mirrors the kept area horizontally. With the
        // same numbers as above, left is 200 and right is 900.
        Rect rct = new Rect();
        rct.left = (int) getPaddingRightVal(originWidth);
        rct.right = (int) (originWidth - getPaddingLeftVal(originWidth));
        rct.top = (int) getPaddingTopVal(originHeight);
        rct.bottom = (int) (originHeight - getPaddingBottomVal(originHeight));
        return rct;
    }

    @Override
    public String toString() {
        return left + "," + top + "," + right + "," + bottom;
    }

    public void fromString(String raw) {
        // Text without a comma, or that does not split into exactly four parts, is ignored and the
        // state stays as it was. A non-numeric part throws NumberFormatException, possibly after
        // earlier fields were already assigned.
        if (raw == null || raw.length() == 0 || raw.indexOf(",") < 0) {
            return;
        }
        String[] splits = raw.split(",");
        if (splits.length == 4) {
            left = Float.parseFloat(splits[0]);
            top = Float.parseFloat(splits[1]);
            right = Float.parseFloat(splits[2]);
            bottom = Float.parseFloat(splits[3]);
            setInit(true);
        }
    }


    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean isInit) {
        this.isInit = isInit;
    }

}
