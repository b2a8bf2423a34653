/*
 * Reads the page bitmap from DiskImgSoftRefMap and starts a rectangle from the intent extras. The
 * rectangle and bitmap go to CropImageView, whose live rectangle is copied into the result when
 * Save is tapped. Any other button, or a missing bitmap, ends the activity as cancelled.
 */
package com.torsaza.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.torsaza.comic.R;
import com.torsaza.comic.views.DiskImgSoftRefMap;

/**
 * The manual cut: shows the page kept in DiskImgSoftRefMap under "image-path" with a rectangle
 * the user drags and resizes. Save returns RESULT_OK with the rectangle, in the bitmap's pixels,
 * as the extra "rect"; discard returns cancelled.
 */
public class CropImage extends Activity implements View.OnClickListener {
	private CropImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		Intent intent = getIntent();
		Bitmap bmp = DiskImgSoftRefMap.get(intent.getStringExtra("image-path"), false);
		// Without a usable bitmap there is nothing to crop, so the activity ends before its views
		// are wired.
		if (bmp == null || bmp.isRecycled()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int w = bmp.getWidth(), h = bmp.getHeight();
		// Missing extras default to a tenth inset on every side, e.g. a 1000x1500 page starts at
		// (100, 150, 900, 1350).
		Rect rect = new Rect(intent.getIntExtra("outputX", w / 10), intent.getIntExtra("outputY", h / 10),
				intent.getIntExtra("outputEndX", w - w / 10), intent.getIntExtra("outputEndY", h - h / 10));
		mImageView = (CropImageView) findViewById(R.id.image);
		mImageView.setBitmapAndRect(bmp, rect);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			Intent data = new Intent();
			// getCropRect returns the view's own rectangle, so a copy is put in the result.
			data.putExtra("rect", new Rect(mImageView.getCropRect()));
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
