/*
 * Carries a settings change as an event: an integer trim-blank type, set from the constructor's
 * flag, and paddings that stay null until setPaddings is called.
 */
package com.torsaza.algrithms.impl;

import com.torsaza.algrithms.IEvent;
import com.torsaza.comic.model.Paddings;

public class OnSettingChangedEvent extends IEvent {

    private int mTrimBlankType = 0;
    private boolean mGreedTrim = false;
    private Paddings mPaddings = null;

    public OnSettingChangedEvent(boolean trimblank) {
        // A flag of true stores type 1 and false stores 0; setTrimBlank stores any other int
        // unchanged.
        setTrimBlank(trimblank ? 1 : 0);
    }

    public int isTrimPadding() {
        return mTrimBlankType;
    }

    public void setTrimBlank(int mTrimBlank) {
        this.mTrimBlankType = mTrimBlank;
    }

    public void setPaddings(Paddings paddings) {
        this.mPaddings = paddings;
    }

    public Paddings getPaddings() {
        return mPaddings;
    }
}
