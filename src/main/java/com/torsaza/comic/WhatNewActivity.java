/*
 * Shows a ViewFlipper of pages that the user steps through by tapping or by dragging sideways,
 * with a ScreenIndictor marking the current page. When the intent extra showAboutusOnly is true,
 * the first three pages are removed and the indicator is hidden. onTouchEvent wraps each gesture:
 * on down, initViewStatus places the next page just off the right edge; the GestureDetector sends
 * drags to onScroll and taps to onSingleTapUp; on up, resetView animates the pages into place. The
 * index, position and mode fields carry one gesture's state between these calls.
 */
package com.torsaza.comic;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.torsaza.comic.views.ScreenIndictor;
import com.torsaza.utils.AndroidHardware;

public class WhatNewActivity extends Activity implements GestureDetector.OnGestureListener {
    private ViewFlipper flipper;
    private GestureDetector gestureDetector;
    private ScreenIndictor indictor;
    /**
     * Index of the neighbour page being dragged into view, or -1 when there is none yet.
     */
    private int lastViewIndex = -1;
    /**
     * Index of the page that was shown when the drag began, or -1 before the first drag step.
     */
    private int curViewIndex = -1;
    /**
     * Target left edges in pixels of the neighbour and current pages during a drag.
     */
    private int lastViewPos = 0;
    private int curViewPos = 0;
    /**
     * isScrollMode becomes true once onScroll has moved pages in this gesture, and isLastPage is
     * set on each touch down.
     */
    private boolean isScrollMode = false;
    private boolean isLastPage = false;

    protected void initContentView(Bundle bundle) {
        // The activity itself is the listener that receives the detector's callbacks.
        this.gestureDetector = new GestureDetector(this);
        setContentView(R.layout.activity_what_new);
        this.flipper = (ViewFlipper) findViewById(R.id.flipper);
        boolean showAboutusOnly = getIntent().getBooleanExtra("showAboutusOnly", false);
        this.indictor = (ScreenIndictor) findViewById(R.id.indictor);
        if (this.flipper != null && showAboutusOnly) {
            // Only the children after the first three stay in the flipper.
            this.flipper.removeViews(0, 3);
            this.indictor.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception while building the screen finishes the activity instead of leaving it half
        // set up.
        try {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                savedInstanceState = getIntent().getExtras();
            }
            initContentView(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each gesture starts with initViewStatus and ends with resetView.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            initViewStatus();
        }
        // Events the detector does not consume fall back to the default Activity handling.
        boolean result = this.gestureDetector.onTouchEvent(ev);
        if (!result) {
            result = super.onTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            resetView();
        }
        return result;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = true;
        // Start x minus current x, so a positive value means the finger moved left, which pulls in
        // the next page.
        float e12Value = e1.getX() - e2.getX();
        int movValue = (int) Math.abs(e12Value);
        float density = AndroidHardware.getDisplayMetrics(this).density;
        // A step smaller than one density-independent pixel moves nothing, but it still counts as
        // handled.
        if (density > Math.abs(distanceX)) {
            return result;
        }
        // The first step that moves pages fixes curViewIndex, and later steps in the same gesture
        // keep it.
        if (!this.isScrollMode) {
            this.curViewIndex = this.flipper.getDisplayedChild();
            this.curViewPos = 0;
        }
        int width = this.flipper.getWidth();
        int tempIndex;
        if (e12Value >= 0.0f) {
            if (this.curViewIndex + 1 >= this.flipper.getChildCount()) {
                return false;
            }
            tempIndex = this.curViewIndex + 1;
            // Example: width 1080 and finger 300 px left of its start gives lastViewPos 780 and
            // curViewPos -300, so both pages move with the finger.
            this.lastViewPos = width - movValue;
            this.curViewPos = -movValue;
        } else {
            if (this.curViewIndex == 0) {
                return false;
            }
            tempIndex = this.curViewIndex - 1;
            this.lastViewPos = movValue - width;
            this.curViewPos = movValue;
        }
        // Both indices must be valid before any child is fetched and moved.
        if (this.curViewIndex >= 0 && tempIndex >= 0) {
            // Hide the previously dragged neighbour when the drag direction changed
            if (tempIndex != this.lastViewIndex && this.lastViewIndex >= 0) {
                this.flipper.getChildAt(this.lastViewIndex).clearAnimation();
                this.flipper.getChildAt(this.lastViewIndex).setVisibility(View.INVISIBLE);
            }
            this.isScrollMode = true;
            this.lastViewIndex = tempIndex;
            setChildPos(this.flipper.getChildAt(this.curViewIndex), this.curViewPos);
            setChildPos(this.flipper.getChildAt(this.lastViewIndex), this.lastViewPos);
            this.flipper.getChildAt(this.lastViewIndex).setVisibility(View.VISIBLE);
            this.flipper.invalidate();
        }
        return result;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // A tap on any page but the last advances one page with the push-left animations, and a
        // tap on the last page closes the screen.
        if (this.flipper.getDisplayedChild() < this.flipper.getChildCount() - 1) {
            this.flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
            this.flipper.showNext();
            this.indictor.setCurScreen(this.flipper.getDisplayedChild());
        } else {
            finish();
        }
        return true;
    }

    /**
     * offsetLeftAndRight moves a view by a delta, so subtracting the current left gives an
     * absolute left edge, e.g. left 780 and target 700 gives an offset of -80.
     */
    private void setChildPos(View child, float pos) {
        int curLeft = child.getLeft();
        child.offsetLeftAndRight((int) (pos - curLeft));
    }

    private void initViewStatus() {
        this.curViewIndex = -1;
        this.lastViewIndex = -1;
        this.curViewPos = 0;
        this.lastViewPos = 0;
        this.isScrollMode = false;
        // A page at or past the last index has no next page to prepare.
        int childIndex = this.flipper.getDisplayedChild();
        if (childIndex >= this.flipper.getChildCount() - 1) {
            this.isLastPage = true;
        } else {
            this.isLastPage = false;
            // The next page is hidden and moved one width to the right, ready to slide in if the
            // drag goes left.
            this.flipper.getChildAt(childIndex + 1).setVisibility(View.INVISIBLE);
            this.flipper.getChildAt(childIndex + 1).offsetLeftAndRight(this.flipper.getWidth());
        }
    }

    private void resetView() {
        if (this.isLastPage && !this.isScrollMode) {
            // A tap on the last page already finishes the activity in onSingleTapUp, so this
            // avoids a second finish. A drag back from the last page switches as any other.
            if (!isFinishing()) {
                finish();
            }
        } else if (this.isScrollMode) {
            int width = this.flipper.getWidth();
            // Switch pages once the drag covered at least 30% of the width
            boolean isContinue = Math.abs(this.curViewPos) >= width * 0.3f;
            this.isScrollMode = false;
            int curToMov = 0;
            int lastToMov = 0;
            // When switching, the current page slides a full width off-screen and the neighbour
            // ends at 0. Otherwise the neighbour returns off-screen and the current page goes back
            // to 0.
            if (isContinue) {
                curToMov = width * (this.curViewPos >= 0 ? 1 : -1);
            } else {
                lastToMov = width * (this.lastViewPos >= 0 ? 1 : -1);
            }
            final View curV = this.flipper.getChildAt(this.curViewIndex);
            final View lastV = this.flipper.getChildAt(this.lastViewIndex);
            // TranslateAnimation works from the view's present offset, so each delta is the goal
            // minus the present position, e.g. curViewPos -400 gives -1080 - (-400) = -680.
            Animation curAni = new TranslateAnimation(0.0f, curToMov - this.curViewPos, 0.0f, 0.0f);
            Animation lastAni = new TranslateAnimation(0.0f, lastToMov - this.lastViewPos, 0.0f, 0.0f);
            // With no flipper animations set, the setDisplayedChild call at the end swaps pages at
            // once, without a second slide.
            this.flipper.setInAnimation(null);
            this.flipper.setOutAnimation(null);
            curAni.setInterpolator(new DecelerateInterpolator());
            lastAni.setInterpolator(new DecelerateInterpolator());
            // A touch during the animation resets the fields, so this gesture's pages are kept.
            final int curIndex = this.curViewIndex;
            final int lastIndex = this.lastViewIndex;
            // Only the current page's animation has a listener; both last 300 ms, so its end also
            // serves the neighbour's.
            curAni.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    curV.clearAnimation();
                    lastV.clearAnimation();
                    // A translate animation does not move the layout, so the page that stays is
                    // shifted back to left 0 by hand after clearAnimation.
                    if (isContinue) {
                        WhatNewActivity.this.flipper.setDisplayedChild(lastIndex);
                        lastV.offsetLeftAndRight(-lastV.getLeft());
                    } else {
                        WhatNewActivity.this.flipper.setDisplayedChild(curIndex);
                        curV.offsetLeftAndRight(-curV.getLeft());
                    }
                    // The indicator follows the flipper whichever page was kept.
                    WhatNewActivity.this.indictor.setCurScreen(WhatNewActivity.this.flipper.getDisplayedChild());
                }
            });
            curAni.setDuration(300L);
            lastAni.setDuration(300L);
            curV.startAnimation(curAni);
            lastV.startAnimation(lastAni);
        }
    }
}
