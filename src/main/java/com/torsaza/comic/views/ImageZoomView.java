/*
 * Displays one bitmap through an image matrix and lets the user drag, fling, pinch and cycle
 * preset zoom widths, while taps in screen zones go to an OnAction listener. Every move updates
 * two pieces of state together: the matrix, and mBmPosition, the rectangle the bitmap covers in
 * the view. handleFling and handleScrolling read positions from mBmPosition, and zoom, translate
 * and restorePosition change the matrix. Changes reach the view through handler message 10 or
 * direct setImageMatrix calls. Settling and fling motion run on a ToolThread loop that posts
 * absolute target positions back to the handler. Positioning needs a layout first, for rectViewF,
 * and a bitmap, for mBm.
 */
package com.torsaza.comic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.torsaza.manager.ToastHelper;
import com.torsaza.utils.AndroidHardware;
import com.torsaza.utils.Utils;

import java.lang.reflect.Method;

/**
 * The view is its own GestureDetector listener, so scroll, fling and tap callbacks land in the
 * methods below.
 */
public class ImageZoomView extends ImageView implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener
{
    /**
     * Only restorePosition reads this: RIGHT_TO_LEFT puts the right edge of a bitmap wider than
     * the view on the view's right edge.
     */
    public enum StartPos
    {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT
    }

    /**
     * switchZoomScale picks a member by scalingFactorIndex modulo the member count. ORIGIN targets
     * the bitmap's own width, SCREEN_WIDTH_FIT the view width and DOUBLE_SCREEN_WIDTH twice the
     * view width, so the order here must match ScalingFactorTips.
     */
    public enum ScalingFactor
    {
        ORIGIN, SCREEN_WIDTH_FIT /* 适应屏幕宽度 */, DOUBLE_SCREEN_WIDTH
        /* 两倍屏幕宽度 */
    }

    /**
     * Added to each edge distance in handleFling; at 0.0f it changes nothing.
     */
    private float reservedPadding = 0.0f;
    private StartPos mStartPos = StartPos.LEFT_TO_RIGHT;
    private Bitmap mBm;
    /**
     * mBmPosition is in view coordinates and must move and resize with the matrix.
     * mBackupBmPosition is a copy taken when a pinch starts.
     */
    private RectF mBmPosition, mBackupBmPosition;
    /**
     * The global visible rectangle set in onLayout; it stays null until the first layout.
     */
    private RectF rectViewF;
    private boolean firstLayouted;
    /**
     * Replaced in init by the hardware query. A bitmap larger than this in either dimension makes
     * setImageBitmap switch the view to a software layer.
     */
    private int maxTextureSize = 2048;

    public ImageZoomView(Context context)
    {
        super(context);
        init();
    }

    public ImageZoomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ImageZoomView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Created during construction, so it runs on the thread that built the view; animation steps
     * and message 10 both end up there.
     */
    protected Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Message 10 pushes the current matrix to the view; sending it several times just
                // reapplies the same matrix.
                case 10:
                    if (matrix != null)
                    {
                        ImageZoomView.this.setImageMatrix(matrix);
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Scales from mBackupMatrix, not the current matrix, so repeated pinch moves do not compound.
     * With a backup that shows an 800 px wide bitmap at 400 px, scale 1.5 gives 600 px, not 1.5
     * times the last result. mBm must be set.
     */
    public void zoom(float scale, float px, float py)
    {
        stopAnimation();
        if (matrix == null || mBackupMatrix == null)
        {
            return;
        }

        matrix.set(mBackupMatrix);
        matrix.postScale(scale, scale, px, py);
        // 如果没有的话，会越lei越小
        originRect.set(0, 0, mBm.getWidth(), mBm.getHeight());
        // Maps the bitmap's full bounds through the new matrix to rebuild mBmPosition, so it also
        // takes in the shift caused by the pivot.
        matrix.mapRect(originRect);
        mBmPosition.set(originRect);
        handler.sendEmptyMessage(10);
    }

    /**
     * Moves the matrix and mBmPosition by the same delta and keeps the rectangle's size; a zero
     * delta sends no message.
     */
    public void translate(float dx, float dy)
    {
        if (matrix == null)
        {
            return;
        }

        if (dx != 0 || dy != 0)
        {
            matrix.postTranslate(dx, dy);
            float bmWidth = mBmPosition.width();
            float bmHeight = mBmPosition.height();
            mBmPosition.left += dx;
            mBmPosition.top += dy;
            mBmPosition.right = mBmPosition.left + bmWidth;
            mBmPosition.bottom = mBmPosition.top + bmHeight;
            handler.sendEmptyMessage(10);
        }
    }

    public void setOnActionListener(OnAction onActionListener)
    {
        this.onActionListener = onActionListener;
    }

    /**
     * Animation steps check the quit flag before translating, so steps already posted are dropped
     * once this runs.
     */
    protected void stopAnimation()
    {
        if (thread != null)
        {
            thread.quit(true);
        }
    }

    /**
     * Animates the bitmap's top-left corner from (fromX, fromY) to (toX, toY). The previous thread
     * is not stopped here, so callers stop it first, as handleFling does.
     */
    protected void startAnimation(final Interpolator interp, final int duration, final float fromX, final float toX,
            final float fromY, final float toY)
    {
        thread = new ToolThread(new ToolThread.ThreadFunction()
        {
            @Override
            public void act(Handler notify, final ToolThread.ThreadQuit quit, long threadID)
            {
                // Kept so the final step can tell whether this is still the newest animation.
                final Thread self = Thread.currentThread();
                long startTime = System.currentTimeMillis();
                while (!quit.needToQuit())
                {
                    long passedMills = (System.currentTimeMillis() - startTime);
                    // After the loop ends, by time or by quit, the final step below is posted.
                    if (passedMills >= duration)
                    {
                        break;
                    }

                    // input runs from 0 up to just under 1. With the default
                    // DecelerateInterpolator, val = 1 - (1 - input)^2. For fromX 0, toX -300 and
                    // duration 800, at 400 ms input is 0.5, val is 0.75 and destX is -225.
                    float input = (float) passedMills / duration;
                    float val = interp.getInterpolation(input);

                    float distanceX = (toX - fromX) * val;
                    float distanceY = (toY - fromY) * val;

                    final float destX = fromX + distanceX;
                    final float destY = fromY + distanceY;

                    // The step target is absolute: the delta is taken from the current
                    // mBmPosition, so missed frames do not accumulate error. Each step runs on the
                    // view's thread, where gestures change the same matrix, and a step posted
                    // before a gesture stopped the animation is dropped.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (!quit.needToQuit())
                                translate(destX - mBmPosition.left, destY - mBmPosition.top);
                        }
                    });

                    try
                    {
                        // Gives roughly one step every 10 ms plus the loop's own time.
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The exact end position is applied only when the animation was not cancelled.
                // mIsFling is cleared in both cases, unless a newer animation has started.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (!quit.needToQuit())
                        {
                            translate(toX - mBmPosition.left, toY - mBmPosition.top);
                        }
                        if (thread == self)
                        {
                            mIsFling = false;
                        }
                    }
                });
            }
        }, null);
        thread.setName("duration:" + duration + "," + fromX);
        thread.start();

    }

    /**
     * Uses the default DecelerateInterpolator, which slows toward the target without passing it.
     */
    protected void startAnimation(final int duration, final float fromX, final float toX, final float fromY,
            final float toY)
    {
        Interpolator interp = new DecelerateInterpolator();
        startAnimation(interp, duration, fromX, toX, fromY, toY);
    }

    /**
     * MATRIX scale type makes the view draw with the matrix set by setImageMatrix. mMaxVel here
     * replaces its 4000 field default, because field initializers run before this body.
     */
    private void init()
    {
        setScaleType(ScaleType.MATRIX);
        setBackgroundColor(Color.BLACK);

        maxTextureSize = AndroidHardware.getOpengl2MaxTextureSize();

        matrix = new Matrix();
        pointMid = new PointF();
        mBmPosition = new RectF(0, 0, 0, 0);
        mMaxVel = ViewConfiguration.getMaximumFlingVelocity();
        mGetureDetector = new GestureDetector(this);

        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean handled = false;

                // A listener that returns false from onTouch makes the view ignore the event and
                // return false.
                if (onActionListener != null && !onActionListener.onTouch())
                {
                    return false;
                }

                // The raw action is compared first. ACTION_DOWN and ACTION_UP carry no pointer
                // index bits, while pointer events fall through to the default branch and are
                // masked there.
                final int action = event.getAction();

                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // A down that arrives while the flag is still set is consumed without
                        // reaching the gesture detector.
                        if (isOnMultiTouch)
                        {
                            handled = true;
                        }
                        else
                        {
                            // The event is recycled after dispatch, so a copy is kept.
                            mEvent1Down = MotionEvent.obtain(event);
                            handled = mGetureDetector.onTouchEvent(event);
                        }

                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        // Ending a pinch clears the flag but hides the last up from the detector,
                        // so lifting the last finger starts no fling or tap.
                        if (isOnMultiTouch)
                        {
                            isOnMultiTouch = false;
                            handled = true;
                        }
                        else
                        {
                            // The settle animation starts before the detector sees the up. If the
                            // detector then calls onFling, handleFling stops that settle and
                            // starts the fling.
                            if (mIsScrolling)
                            {
                                mIsScrolling = false;
                                onScrollingFinished(mEvent1Down, event);
                            }
                            handled = mGetureDetector.onTouchEvent(event);
                        }
                        break;
                    }
                    default:
                    {
                        // The -1 coordinates and count of 1 are kept when reflection fails or only
                        // one pointer is down.
                        int x1 = -1;
                        int x2 = -1;
                        int y1 = -1;
                        int y2 = -1;
                        int ptCount = 1;
                        // The pointer methods are looked up once by reflection and cached in the
                        // fields. Any failure leaves ptCount at 1, so the pinch branches below do
                        // nothing.
                        try
                        {
                            if (getXMethod == null)
                            {
                                getXMethod = MotionEvent.class.getMethod("getX", new Class[]
                                { int.class });
                            }
                            if (getYMethod == null)
                            {
                                getYMethod = MotionEvent.class.getMethod("getY", new Class[]
                                { int.class });
                            }
                            if (getPointCountMethod == null)
                            {
                                getPointCountMethod = MotionEvent.class.getMethod("getPointerCount", new Class[]
                                {});
                            }
                            ptCount = (Integer) getPointCountMethod.invoke(event);
                            if (ptCount > 1)
                            {
                                // Only the first two pointers are read, and their coordinates are
                                // truncated to int pixels.
                                x1 = (int) ((Float) getXMethod.invoke(event, 0)).floatValue();
                                y1 = (int) ((Float) getYMethod.invoke(event, 0)).floatValue();
                                x2 = (int) ((Float) getXMethod.invoke(event, 1)).floatValue();
                                y2 = (int) ((Float) getYMethod.invoke(event, 1)).floatValue();
                            }
                        }
                        catch (Exception ignored)
                        {
                            ptCount = 1;
                        }

                        switch (action & MotionEvent.ACTION_MASK)
                        {
                            // The flag is set for any extra finger, but a pinch starts only at
                            // exactly two pointers. The count includes the finger going down.
                            case MotionEvent.ACTION_POINTER_DOWN:
                            {
                                isOnMultiTouch = true;
                                if (ptCount == 2)
                                {
                                    multiTouchDown(x1, y1, x2, y2);
                                }
                                handled = true;
                                break;
                            }
                            // The count still includes the lifting finger, so 2 means two fingers
                            // are becoming one; multiTouchUp then settles the bitmap.
                            case MotionEvent.ACTION_POINTER_UP:
                            {
                                if (ptCount == 2)
                                {
                                    multiTouchUp(x1, y1, x2, y2);
                                }
                                handled = true;

                                break;
                            }
                            // After a pinch, while one finger stays down, the flag blocks moves
                            // from scrolling the bitmap until the final up.
                            case MotionEvent.ACTION_MOVE:
                            {
                                if (ptCount == 2)
                                {
                                    multiTouchZoom(x1, y1, x2, y2);
                                    handled = true;
                                }
                                else if (isOnMultiTouch)
                                {
                                    handled = true;
                                }
                                else
                                {
                                    handled = mGetureDetector.onTouchEvent(event);
                                }
                                break;
                            }
                            // Other masked actions, such as cancel, are consumed without reaching
                            // the detector.
                            default:
                            {
                                handled = true;
                                break;
                            }
                        }
                        break;
                    }
                }
                return handled;
            }

        });
    }

    // 多点触控
    protected Method getXMethod;
    protected Method getYMethod;
    protected Method getPointCountMethod;
    protected boolean isOnMultiTouch;
    protected float moveX;
    protected float moveY;
    protected MotionEvent mEvent1Down;
    protected GestureDetector mGetureDetector;

    /**
     * Straight-line distance: (0,0) to (30,40) gives 50.
     */
    private float spacing(Point point1, Point point2)
    {
        float x = point1.x - point2.x;
        float y = point1.y - point2.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the two points: (100,200) and (300,400) give (200,300).
     */
    private void midPoint(PointF point, Point point1, Point point2)
    {
        float x = point1.x + point2.x;
        float y = point1.y + point2.y;
        point.set(x / 2, y / 2);
    }

    // 手指抬起的时候进行位置限制
    protected void resetPosition(long time, float touchdownX, float touchdownY, float touchUpX, float touchUpY)
    {
        // Velocity is pixels per second from total travel over the gesture's time. Math.min caps
        // only the positive side at mMaxVel.
        float distX = touchUpX - touchdownX;
        float distY = touchUpY - touchdownY;
        float velX = Math.min(distX / (time / 1000.0f), mMaxVel);
        float velY = Math.min(distY / (time / 1000.0f), mMaxVel);
        handleFling(velX, velY, touchdownX, touchdownY, touchUpX, touchUpY);
    }

    /**
     * Skipped while mIsFling is set. time runs from the first down to this up event.
     */
    protected void onScrollingFinished(MotionEvent event1, MotionEvent event2)
    {
        if (!mIsFling)
        {
            long time = event2.getEventTime() - event1.getDownTime();
            resetPosition(time, event1.getX(), event1.getY(), event2.getX(), event2.getY());
        }
    }

    protected void multiTouchDown(int x1, int y1, int x2, int y2)
    {
        // 如果两指都按下了
        // 计算两手指之间的距离，进行缩放处理
        Point p1 = new Point(x1, y1);
        Point p2 = new Point(x2, y2);
        // The starting distance and matrix snapshot let multiTouchZoom apply the total ratio since
        // the pinch began.
        oldDist = spacing(p1, p2);
        mBackupMatrix = new Matrix(matrix);
        mBackupBmPosition = new RectF();
        mBackupBmPosition.set(mBmPosition);
    }

    float oldDist;

    /**
     * The finger positions are ignored; the bitmap just settles into the view.
     */
    protected void multiTouchUp(int x1, int y1, int x2, int y2)
    {
        resetBmPosition();
    }

    protected boolean multiTouchZoom(int x1, int y1, int x2, int y2)
    {
        boolean handlen = false;
        Point p1 = new Point(x1, y1);
        Point p2 = new Point(x2, y2);
        float newDist = spacing(p1, p2);
        // Skips spans of 10 px or less and changes of 1 px or less. With oldDist 200 and newDist
        // 300, scaled is 1.5 about the fingers' midpoint.
        if (newDist > 10f && Math.abs(newDist - oldDist) > 1f)
        {
            // 在新旧手指距离之间找到中点
            midPoint(pointMid, p1, p2);
            scaled = newDist / oldDist;
            zoom(scaled, pointMid.x, pointMid.y);
            handlen = true;
        }
        return handlen;
    }

    private OnAction onActionListener;

    /**
     * onTouch gates all touch handling. The load and menu calls come from tap zones in
     * onSingleTapConfirmed, and onOpened/onClosed from setVisibility.
     */
    public static interface OnAction
    {
        boolean onLoadPrevPic(ImageZoomView view);

        boolean onLoadNextPic(ImageZoomView view);

        boolean onTouch();

        void onDoubleTap(ImageZoomView view);

        boolean onMenuSwitch(ImageZoomView view);

        void onOpened(ImageZoomView view);

        void onClosed(ImageZoomView view);
    }

    private float mMaxVel = 4000.0f;

    /**
     * isShown also checks ancestors, so a VISIBLE request under a hidden parent reports onClosed.
     */
    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        if (onActionListener != null)
        {
            if (isShown())
            {
                onActionListener.onOpened(this);
            }
            else
            {
                onActionListener.onClosed(this);
            }
        }
    }

    /**
     * mIsScrolling is set by handleScrolling and cleared on the up. mIsFling is set by onFling and
     * cleared when the newest animation ends.
     */
    protected boolean mIsScrolling = false;
    protected boolean mIsFling = false;

    /**
     * The first distance is the bitmap's overhang past the view edge it moves toward, times the
     * velocity's share of mMaxVel. With a 2000 px bitmap at left -500 (right 1500), a 1080 px view
     * and velocity -2000 of 8000, that is 420 * -0.25 = -105.
     */
    protected boolean handleFling(float velocityX, float velocityY, float touchdownX, float touchdownY, float touchUpX,
            float touchUpY)
    {
        stopAnimation();
        float realDistanceX = 0;
        if (velocityX < 0)
        {
            realDistanceX = (mBmPosition.right - rectViewF.right + reservedPadding) * (velocityX / mMaxVel);
        }
        else
        {
            realDistanceX = (rectViewF.left - mBmPosition.left + reservedPadding) * (velocityX / mMaxVel);
        }

        float realDistanceY = 0;
        if (velocityY < 0)
        {
            realDistanceY = (mBmPosition.bottom - rectViewF.bottom + reservedPadding) * (velocityY / mMaxVel);
        }
        else
        {
            realDistanceY = (rectViewF.top - mBmPosition.top + reservedPadding) * (velocityY / mMaxVel);
        }

        // An edge that would cross into the view snaps back to it, and a bitmap narrower than the
        // view is centered. A 600 px bitmap at left 100 in a 1080 px view ends with dx = -100 +
        // 240 = 140, so left is 240.
        if (mBmPosition.left + realDistanceX >= 0)
        {
            realDistanceX = -mBmPosition.left;
            if (mBmPosition.width() < rectViewF.width())
            {
                realDistanceX += (rectViewF.width() - mBmPosition.width()) / 2;
            }
        }
        else if (mBmPosition.left + mBmPosition.width() + realDistanceX <= getMeasuredWidth())
        {
            realDistanceX = getMeasuredWidth() - (mBmPosition.left + mBmPosition.width());
            if (mBmPosition.width() < rectViewF.width())
            {
                realDistanceX -= (rectViewF.width() - mBmPosition.width()) / 2;
            }
        }

        // Same clamp vertically, but a top edge of exactly 0 falls through to the bottom-edge
        // test.
        if (mBmPosition.top + realDistanceY > 0)
        {
            realDistanceY = -mBmPosition.top;
            if (mBmPosition.height() < rectViewF.height())
            {
                realDistanceY += (rectViewF.height() - mBmPosition.height()) / 2;
            }
        }
        else if (mBmPosition.top + mBmPosition.height() + realDistanceY <= getMeasuredHeight())
        {

            realDistanceY = getMeasuredHeight() - (mBmPosition.top + mBmPosition.height());
            if (mBmPosition.height() < rectViewF.height())
            {
                realDistanceY -= (rectViewF.height() - mBmPosition.height()) / 2;
            }
        }

        // dpi times 39.37 inches per meter times g times scroll friction gives a deceleration in
        // px/s². If that comes to 2780, a 300 px move takes about 107 ms and is raised to the 800
        // ms floor.
        float dpi = getResources().getDisplayMetrics().density * 160.0f;
        float mScrollDeceleration = SensorManager.GRAVITY_EARTH // g
                * 39.37f // inch/meter
                * dpi // pixels per inch
                * ViewConfiguration.getScrollFriction();

        final double ac = Math.sqrt(Math.pow(realDistanceX, 2) + Math.pow(realDistanceY, 2));
        int duration = (int) (1000 * ac / mScrollDeceleration);
        if (duration < 800)
        {
            duration = 800;
        }
        // 超过整个图片范围，速度快则加上震荡效果
        Interpolator interp = null;
        // Overshoot applies only on an axis where the bitmap spans past both view edges and still
        // moves, and only when either velocity exceeds 0.9 of mMaxVel. scale is finger travel over
        // the bitmap's diagonal. At 0.5 the duration grows by 1.3 times and the tension is min(15,
        // 4) = 4.
        if (((mBmPosition.right > rectViewF.right && mBmPosition.left < rectViewF.left && realDistanceX != 0) || (mBmPosition.top < rectViewF.top
                && mBmPosition.bottom > rectViewF.bottom && realDistanceY != 0))
                && (Math.abs(velocityY / mMaxVel) > 0.9 || Math.abs(velocityX / mMaxVel) > 0.9))
        {
            double eac = Math.sqrt(Math.pow(touchUpX - touchdownX, 2) + Math.pow(touchUpY - touchdownY, 2));
            double vac = Math.sqrt(Math.pow(mBmPosition.width(), 2) + Math.pow(mBmPosition.height(), 2));
            double scale = eac / vac;
            if (scale > 0.4)
            {
                duration = (int) (duration * (2.6 * scale));
                interp = new OvershootInterpolator((float) Math.min(30 * scale, 4));
            }
        }

        if (interp != null)
        {
            // From and to values are absolute top-left positions, matching the targets
            // startAnimation computes.
            startAnimation(interp, duration, mBmPosition.left, mBmPosition.left + realDistanceX, mBmPosition.top,
                    mBmPosition.top + realDistanceY);
        }
        else
        {
            startAnimation(duration, mBmPosition.left, mBmPosition.left + realDistanceX, mBmPosition.top,
                    mBmPosition.top + realDistanceY);
        }
        return true;
    }

    /**
     * Keeps the current scale but moves the mapped bitmap so its top-left is at (0,0), and resets
     * mBmPosition to that size at the origin. For RIGHT_TO_LEFT, a 1600 px wide mapped bitmap in a
     * 1080 px view then shifts by -520.
     */
    public void restorePosition(int bmWidth, int bmHeight, RectF rectViewF)
    {
        float left = mBmPosition.left;
        float top = mBmPosition.top;
        RectF rectBm = new RectF(0, 0, bmWidth, bmHeight);
        matrix.mapRect(rectBm);

        mBmPosition.set(0, 0, rectBm.width(), rectBm.height());
        matrix.postTranslate(-rectBm.left, -rectBm.top);

        if (getStartPos().equals(StartPos.RIGHT_TO_LEFT) && rectViewF != null && rectBm.width() > rectViewF.width())
        {
            matrix.postTranslate(rectViewF.width() - rectBm.width(), 0);
            float width = mBmPosition.width();
            mBmPosition.left += rectViewF.width() - rectBm.width();
            mBmPosition.right = mBmPosition.left + width;
        }

        handler.sendEmptyMessage(10);
    }

    /**
     * A null bitmap leaves the position unchanged.
     */
    public void restorePosition(Bitmap bm, RectF rectViewF)
    {
        if (bm != null)
        {
            restorePosition(bm.getWidth(), bm.getHeight(), rectViewF);
        }
    }

    /**
     * Holds the newest animation thread; the end step of each animation compares itself against
     * it.
     */
    private ToolThread thread;

    /**
     * Returning true here makes the touch listener report the down as handled, so the rest of the
     * gesture is delivered.
     */
    @Override
    public boolean onDown(MotionEvent event)
    {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {
    }

    /**
     * Zone actions wait for onSingleTapConfirmed, so the first tap of a double tap triggers
     * nothing.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        return true;
    }

    /**
     * distanceX and distanceY are the previous position minus the current one, so subtracting them
     * moves the bitmap with the finger.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        handleScrolling(distanceX, distanceY, true);

        return true;
    }

    /**
     * Stops any settle or fling so the drag takes over. mBmPosition always moves, but the matrix
     * moves only when sendMatrix is true, so passing false lets the two drift apart.
     */
    private void handleScrolling(float distanceX, float distanceY, boolean sendMatrix)
    {
        mIsScrolling = true;
        stopAnimation();
        moveX = distanceX;
        moveY = distanceY;

        float pWidth = mBmPosition.width();
        float left = mBmPosition.left - distanceX;
        float right = left + pWidth;
        mBmPosition.left = left;
        mBmPosition.right = right;

        float pHeight = mBmPosition.height();
        float top = mBmPosition.top - distanceY;
        float bottom = top + pHeight;
        mBmPosition.top = top;
        mBmPosition.bottom = bottom;

        if (moveX != 0 || moveY != 0)
        {
            if (sendMatrix)
            {
                matrix.postTranslate(-moveX, -moveY);
                handler.sendEmptyMessage(10);
            }
        }
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
    }

    /**
     * Sets mIsFling so onScrollingFinished skips its settle while this fling animation runs.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        mIsFling = true;
        return handleFling(velocityX, velocityY, e1.getX(), e1.getY(), e2.getX(), e2.getY());
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        mBm = bm;
        if (mBm != null)
        {
            // Layer types exist only from Honeycomb on, so the texture check is skipped on older
            // platforms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                if (mBm.getWidth() > maxTextureSize || mBm.getHeight() > maxTextureSize)
                {
                    Utils.setViewLayerType(this, View.LAYER_TYPE_SOFTWARE);
                }
            }
            // The delay lets layout supply the measured size and rectViewF. mBm is read when the
            // runnable runs, so a later bitmap wins. restorePosition must run before
            // initBmPosition, because centering starts from the origin it sets.
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    restorePosition(mBm, rectViewF);
                    initBmPosition();
                }
            }, 50);
        }
    }

    /**
     * The last pinch ratio, newDist over oldDist.
     */
    float scaled = 1.0f;
    float scaleBeforeZoom = 1.0f;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        Rect rectView = new Rect();
        // Screen coordinates of the view's visible part; handleFling and the zoom presets use its
        // size.
        getGlobalVisibleRect(rectView);
        rectViewF = new RectF(rectView);
        // The first layout only records the view rectangle. Later size changes reapply the current
        // zoom factor and then reposition the bitmap, once there is one.
        if (changed && firstLayouted && mBm != null)
        {
            reZoomScale();
            setImageBitmap(mBm);
        }
        firstLayouted = true;
    }

    /**
     * Scratch rectangle reused by zoom for each mapping.
     */
    RectF originRect = new RectF();

    /**
     * Reapplies the current preset without advancing or showing a toast, about the bitmap's
     * center, so a fit-width image fits a new width after a resize.
     */
    public void reZoomScale()
    {
        switchZoomScale(mBmPosition.centerX(), mBmPosition.centerY(), true);
    }

    /**
     * Advances to the next preset about the view's center, then settles the bitmap into the view.
     */
    public void switchZoomScale()
    {
        if (rectViewF != null)
        {
            switchZoomScale(rectViewF.centerX(), rectViewF.centerY(), false);
            resetBmPosition();
        }
    }

    /**
     * Needs mBm and rectViewF. index is the counter modulo the preset count, so a counter of 4
     * gives 1.
     */
    public void switchZoomScale(float x, float y, boolean dontSwitch)
    {
        int index = scalingFactorIndex % ScalingFactor.values().length;

        if (!dontSwitch)
        {
            // A switch first restarts the cycle when the counter reaches 3000 (three tips times
            // 1000), or when the current width matches none of the three preset widths, as after a
            // pinch. The ++ below then lands on index 1, SCREEN_WIDTH_FIT. Widths are compared as
            // rounded ints, so a width a float error off (639.9999 for 640) still matches.
            if (getScalingFactorIndex() == ScalingFactorTips.length * 1000
                    || (Math.round(mBmPosition.width()) != mBm.getWidth()
                            && Math.round(mBmPosition.width()) != Math.round(rectViewF.width()) && Math.round(mBmPosition.width()) != Math.round(rectViewF
                            .width()) * 2))
            {
                setScalingFactorIndex(0);
            }
            // For example, a counter at 1 becomes 2, DOUBLE_SCREEN_WIDTH.
            index = ++scalingFactorIndex % ScalingFactor.values().length;
        }

        ScalingFactor st = ScalingFactor.values()[index];

        // The backup is the current matrix, so zoom scales from the present state. A 1080 px wide
        // image in a 1080 px view targets 2160 px, so scale is 2.
        mBackupMatrix = new Matrix(matrix);
        float destWidth = mBm.getWidth();
        if (st.equals(ScalingFactor.SCREEN_WIDTH_FIT))
        {
            destWidth = rectViewF.width();
        }
        else if (st.equals(ScalingFactor.DOUBLE_SCREEN_WIDTH))
        {
            destWidth = 2 * rectViewF.width();
        }

        float scale = destWidth / mBmPosition.width();
        zoom(scale, x, y);
        if (!dontSwitch)
        {
            ToastHelper.show(getContext(), ScalingFactorTips[index]);
        }
    }

    /**
     * Only notifies the listener; the zoom level is left to it.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        if (onActionListener != null)
        {
            onActionListener.onDoubleTap(this);
        }

        return true;
    }

    /**
     * Indexed in step with ScalingFactor. Its length times 1000 is the counter value that restarts
     * the cycle.
     */
    public String[] ScalingFactorTips = { "图片原始大小", "适应屏幕宽度", "两倍宽度屏幕" };

    /**
     * For a 1080x1920 view the middle zone is (270,480)-(810,1440) and is checked first, because
     * it overlaps both halves. A tap at (100,1500) loads the next picture. RectF.contains excludes
     * the right and bottom edges, so y = 960 falls in the bottom half.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        boolean result = false;
        if (onActionListener != null)
        {
            // Touch coordinates are the view's own, so the halves are too.
            RectF rectTop = new RectF(0, 0, rectViewF.width(), rectViewF.height() / 2);
            RectF rectBottom = new RectF(0, rectViewF.height() / 2, rectViewF.width(), rectViewF.height());
            float rw = rectViewF.width() / 4;
            float rh = rectViewF.height() / 4;

            RectF rectMid = new RectF(rw, rh, rw + rw * 2, rh + rh * 2);

            float x = e.getX();
            float y = e.getY();
            if (rectMid.contains(x, y))
            {
                result = onActionListener.onMenuSwitch(this);
            }
            else if (rectBottom.contains(x, y))
            {
                result = onActionListener.onLoadNextPic(this);
            }
            else if (rectTop.contains(x, y))
            {
                result = onActionListener.onLoadPrevPic(this);
            }
        }
        return result;
    }

    /**
     * Returns false so the second tap's events get no extra handling here.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    /**
     * The matrix the view draws with. Moves post-multiply it, so translations are in view pixels.
     */
    protected Matrix matrix;
    /**
     * Only grows, except when switchZoomScale resets it to 0; it is always read modulo the preset
     * count.
     */
    private int scalingFactorIndex = 0;

    public int getScalingFactorIndex()
    {
        return scalingFactorIndex;
    }

    public void setScalingFactorIndex(int scalingFactorIndex)
    {
        this.scalingFactorIndex = scalingFactorIndex;
    }

    public StartPos getStartPos()
    {
        return mStartPos;
    }

    public void setStartPos(StartPos mStartPos)
    {
        this.mStartPos = mStartPos;
    }

    /**
     * @category 切换翻页开始位置为左到右 和右到左两种
     */
    public void switchStartPos()
    {
        // Takes effect the next time restorePosition runs.
        if (mStartPos.equals(StartPos.RIGHT_TO_LEFT))
        {
            setStartPos(StartPos.LEFT_TO_RIGHT);
        }
        else
        {
            setStartPos(StartPos.RIGHT_TO_LEFT);
        }
    }

    /**
     * Uses the measured size, which stays 0 until the view has been measured.
     */
    private void initBmPosition()
    {
        // 如果图片小于屏幕，则居中显示
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();
        initBmPosition(viewWidth, viewHeight);
    }

    /**
     * Centers each axis on which the bitmap fits and leaves a larger axis where it is. A 600x2000
     * bitmap in a 1080x1920 view gets dx 240 and dy 0.
     */
    public void initBmPosition(int viewWidth, int viewHeight)
    {
        float bmWidth = mBmPosition.width();
        float bmHeight = mBmPosition.height();

        float dx = 0;
        float dy = 0;
        if (bmWidth <= viewWidth)
        {
            dx = (viewWidth - bmWidth) / 2;
        }

        if (bmHeight <= viewHeight)
        {
            dy = (viewHeight - bmHeight) / 2;
        }

        // dx and dy are never negative, so this only skips the matrix update when nothing moves.
        if (dx > 0 || dy > 0)
        {
            matrix.postTranslate(dx, dy);
            this.setImageMatrix(matrix);
        }
        mBmPosition.left = mBmPosition.left + dx;
        mBmPosition.top = mBmPosition.top + dy;
        mBmPosition.right = mBmPosition.left + bmWidth;
        mBmPosition.bottom = mBmPosition.top + bmHeight;
    }

    private Matrix mBackupMatrix;
    private PointF pointMid;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    /**
     * Fakes a 1000 ms move of 100 px on both axes, 100 px/s, so handleFling clamps or centers the
     * edges. Overshoot would need mMaxVel under about 111.
     */
    void resetBmPosition()
    {
        resetPosition(1000, 0, 0, 100, 100);
    }
}
