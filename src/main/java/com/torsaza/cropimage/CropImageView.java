/*
 * Keeps the cut rectangle in bitmap pixels. A matrix maps the bitmap into the view and its inverse
 * maps touches back, so drawing and dragging share the same coordinates. setBitmapAndRect must run
 * before anything is drawn or dragged. The matrix is rebuilt whenever the bitmap or the view size
 * changes.
 */
package com.torsaza.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the picture fitted to the view with the cut rectangle over it. A touch near an edge moves
 * that edge, a touch inside moves the whole rectangle; the rectangle stays inside the picture.
 */
public class CropImageView extends View {
	/**
	 * Smallest width and height of the rectangle, in bitmap pixels.
	 */
	private static final int MIN_SIZE = 16;
	private Bitmap mBitmap;
	private final Rect mRect = new Rect();
	/**
	 * mMatrix maps bitmap to view, mInverse maps view to bitmap.
	 */
	private final Matrix mMatrix = new Matrix();
	private final Matrix mInverse = new Matrix();
	private final Paint mShade = new Paint();
	private final Paint mBorder = new Paint();
	/**
	 * Set on ACTION_DOWN to say which edges, or the whole rectangle, the following moves drag.
	 */
	private boolean mMoveLeft, mMoveTop, mMoveRight, mMoveBottom, mMoveAll;
	/**
	 * Last touch point in bitmap pixels, the base of the next move's delta.
	 */
	private float mLastX, mLastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mShade.setColor(0x99000000);
		mBorder.setColor(Color.rgb(255, 160, 0));
		mBorder.setStyle(Paint.Style.STROKE);
		mBorder.setStrokeWidth(3);
	}

	public void setBitmapAndRect(Bitmap bitmap, Rect rect) {
		mBitmap = bitmap;
		mRect.set(rect);
		// Clips the rectangle to the bitmap; a rectangle that does not overlap it at all is left
		// unchanged by Rect.intersect.
		mRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		updateMatrix();
		requestLayout();
		invalidate();
	}

	/**
	 * Returns the live rectangle, which later drags keep changing.
	 */
	public Rect getCropRect() {
		return mRect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	private void updateMatrix() {
		// Before layout the view has no size, so the matrix waits for onSizeChanged.
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// CENTER keeps the aspect ratio and centres the picture: a 1000x2000 bitmap in a 500x800
		// view scales by 0.4 to 400x800, offset 50 pixels across.
		mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		mMatrix.invert(mInverse);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null) {
			return;
		}
		canvas.drawBitmap(mBitmap, mMatrix, null);
		// The rectangle is mapped to view pixels before shading.
		RectF r = new RectF(mRect);
		mMatrix.mapRect(r);
		// Top and bottom strips span the full width, and the side strips fill only the band
		// between them, so no area is shaded twice.
		canvas.drawRect(0, 0, getWidth(), r.top, mShade);
		canvas.drawRect(0, r.bottom, getWidth(), getHeight(), mShade);
		canvas.drawRect(0, r.top, r.left, r.bottom, mShade);
		canvas.drawRect(r.right, r.top, getWidth(), r.bottom, mShade);
		canvas.drawRect(r, mBorder);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		// The touch is mapped into bitmap pixels so every test and delta below compares with mRect
		// directly.
		float[] p = { event.getX(), event.getY() };
		mInverse.mapPoints(p);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The 24dp grab distance in bitmap pixels: at density 2 and scale 0.4, 48 view pixels
			// become 120.
			float slop = mInverse.mapRadius(24 * getResources().getDisplayMetrics().density);
			boolean inY = p[1] > mRect.top - slop && p[1] < mRect.bottom + slop;
			boolean inX = p[0] > mRect.left - slop && p[0] < mRect.right + slop;
			// Left wins over right, and top over bottom, when a narrow rectangle puts both edges
			// in reach; one horizontal and one vertical edge together drag a corner.
			mMoveLeft = inY && Math.abs(p[0] - mRect.left) < slop;
			mMoveRight = inY && !mMoveLeft && Math.abs(p[0] - mRect.right) < slop;
			mMoveTop = inX && Math.abs(p[1] - mRect.top) < slop;
			mMoveBottom = inX && !mMoveTop && Math.abs(p[1] - mRect.bottom) < slop;
			// Moving the whole rectangle needs a touch inside it that is on no edge.
			mMoveAll = !(mMoveLeft || mMoveRight || mMoveTop || mMoveBottom) && mRect.contains((int) p[0], (int) p[1]);
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = Math.round(p[0] - mLastX), dy = Math.round(p[1] - mLastY);
			int w = mBitmap.getWidth(), h = mBitmap.getHeight();
			if (mMoveAll) {
				// The offset is clamped so the rectangle never leaves the bitmap: with left 30, a
				// dx of -50 becomes -30.
				dx = Math.max(-mRect.left, Math.min(dx, w - mRect.right));
				dy = Math.max(-mRect.top, Math.min(dy, h - mRect.bottom));
				mRect.offset(dx, dy);
			}
			if (mMoveLeft) {
				// Each edge stays inside the bitmap and at least MIN_SIZE from its opposite edge,
				// e.g. left 100, right 200 and dx -150 give left 0.
				mRect.left = Math.max(0, Math.min(mRect.left + dx, mRect.right - MIN_SIZE));
			}
			if (mMoveRight) {
				mRect.right = Math.min(w, Math.max(mRect.right + dx, mRect.left + MIN_SIZE));
			}
			if (mMoveTop) {
				mRect.top = Math.max(0, Math.min(mRect.top + dy, mRect.bottom - MIN_SIZE));
			}
			if (mMoveBottom) {
				mRect.bottom = Math.min(h, Math.max(mRect.bottom + dy, mRect.top + MIN_SIZE));
			}
			invalidate();
			break;
		default:
			break;
		}
		// Stored on every event, including ACTION_DOWN, so the first move measures from the down
		// point.
		mLastX = p[0];
		mLastY = p[1];
		// Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming here.
		return true;
	}
}
