/*
 * Shows a centred loading image on a light background for two seconds, then opens ActivityTopBook
 * and closes itself. onCreate builds the view and posts a delayed message to a Handler;
 * handleMessage starts the next screen with a copy of the launching intent's action and data, and
 * onDestroy drops the message if it is still waiting.
 */
package com.torsaza.comic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SplashActivity extends Activity {
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView im = new ImageView(this);
        im.setImageResource(R.drawable.loading);
        // CENTER draws the image at its own size in the middle of the view, with no scaling.
        im.setScaleType(ImageView.ScaleType.CENTER);
        LinearLayout ly = new LinearLayout(this);
        ly.setBackgroundColor(Color.rgb(248, 249, 245));
        ly.setGravity(Gravity.CENTER);
        ly.addView(im);
        setContentView(ly, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Forward the launching action and data to the top book screen after a short delay
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Copying the action and data means an intent that launched the app with a URI
                // reaches ActivityTopBook with that same action and URI.
                Intent launchIntent = SplashActivity.this.getIntent();
                String action = launchIntent.getAction();
                Uri uri = launchIntent.getData();
                Intent it = new Intent(SplashActivity.this, ActivityTopBook.class);
                it.setAction(action);
                it.setData(uri);
                SplashActivity.this.startActivity(it);
                // Finishing means Back from the top book screen does not return to the splash.
                SplashActivity.this.finish();
            }
        };
        // The message code 0 matches the one removed in onDestroy.
        handler.sendEmptyMessageDelayed(0, 2000L);
    }

    @Override
    protected void onDestroy() {
        // Leaving before the two seconds pass opens nothing.
        handler.removeMessages(0);
        super.onDestroy();
    }
}
