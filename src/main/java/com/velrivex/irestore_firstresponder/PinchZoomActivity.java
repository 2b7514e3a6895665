/*
 * Shows the second report photo when the launching intent's clicked extra is img2, and the first
 * photo otherwise. Every touch goes to a ScaleGestureDetector, whose listener scales the view
 * around the point between the fingers.
 */
package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * One photo of the report on the whole screen; two fingers zoom it.
 */
public class PinchZoomActivity extends Activity {

    ImageView imageView;
    float scale = 1f;
    ScaleGestureDetector scaleGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinch_zoom);
        imageView = (ImageView) findViewById(R.id.zoomImage);
        // Comparing the constant to the extra also works when the extra is missing, which shows
        // the first photo.
        if ("img2".equals(getIntent().getStringExtra("clicked"))) {
            imageView.setImageBitmap(Utils.assetImage1);
        } else {
            imageView.setImageBitmap(Utils.assetImage);
        }
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale builds up across gestures and is held between 1 and 5. For example, 4
                // × 1.5 = 6 becomes 5, and 1 × 0.8 stays 1.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                imageView.setPivotX(detector.getFocusX());
                imageView.setPivotY(detector.getFocusY());
                imageView.setScaleX(scale);
                imageView.setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches go to the detector, so a one-finger touch does nothing here.
        return scaleGestureDetector.onTouchEvent(event);
    }
}
