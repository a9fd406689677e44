/*
 * Lets the user tap a body outline, flip between front and back images, and return the tap as
 * normalized coordinates. Touches are mapped through the inverse of the ImageView's matrix into
 * drawable pixels, then divided by the drawable's size, so x and y fall in [0,1), or -1 when
 * outside. A color map bitmap for each side is sampled at the same fractions, and the color is
 * logged. Done returns x, y and an empty name in the result intent.
 */
package com.ralbelor.shruti.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralbelor.shruti.R;

public class BodyPartPicker extends Activity implements View.OnClickListener, View.OnTouchListener {
    private ImageView image;
    /**
     * Holds either "front" or "back"; the flip button toggles between them.
     */
    private String side = "front";
    /**
     * -1 means no point is chosen; both values must be 0 or more before a color is sampled.
     */
    float x = -1, y = -1;
    String partName = "";
    /**
     * Decoded once in onCreate and kept for the life of the activity.
     */
    private Bitmap backColormap, frontColormap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.body_part_picker);
        image = (ImageView) findViewById(R.id.BodyPartPicker_image);
        // Its own bitmap: updateImage recycles the shown one, which must not be the one the
        // resources keep for the next picker's layout.
        image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.body_front));
        image.setOnTouchListener(this);
        findViewById(R.id.BodyPartPicker_clear).setOnClickListener(this);
        findViewById(R.id.BodyPartPicker_done).setOnClickListener(this);
        findViewById(R.id.BodyPartPicker_flip).setOnClickListener(this);
        backColormap = BitmapFactory.decodeResource(this.getResources(), R.drawable.body_back_colormap);
        frontColormap = BitmapFactory.decodeResource(this.getResources(), R.drawable.body_front_colormap);
    }

    private void updateMarker() {
        // Since each fraction is below 1, the pixel index stays below the map's width or height.
        // For example, x 0.5 on a 400-wide map samples column 200.
        if (x >= 0 && y >= 0) {
            int color;
            if (side.equals("front")) {
                color = frontColormap.getPixel((int) (x * frontColormap.getWidth()),
                        (int) (y * frontColormap.getHeight()));
            } else {
                color = backColormap.getPixel((int) (x * backColormap.getWidth()),
                        (int) (y * backColormap.getHeight()));
            }
            Log.i("BodyPartPicker", "color picked is " + color);
        }

    }

    private void updateImage() {
        int resourceId = R.drawable.body_front;
        if (side.equals("back")) {
            resourceId = R.drawable.body_back;
        }

        Drawable drawable = image.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // Frees the shown bitmap's pixels right away. The view then gets a fresh bitmap on the
            // next line, before any draw can happen on this thread.
            bitmapDrawable.getBitmap().recycle();
        }

        image.setImageBitmap(BitmapFactory.decodeResource(getResources(), resourceId));
        // The stored fractions carry over to the new side and are sampled on that side's map.
        updateMarker();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BodyPartPicker_clear:
                // After a clear, done returns -1 for both coordinates.
                x = y = -1;
                partName = null;
                break;
            case R.id.BodyPartPicker_done:
                Intent intent = new Intent();
                // Stored as float extras, so the receiver reads them with getFloatExtra.
                intent.putExtra("x", x);
                intent.putExtra("y", y);
                intent.putExtra("name", "");
                this.setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.BodyPartPicker_flip:
                side = side.equals("front") ? "back" : "front";
                updateImage();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Map the touch point into the drawable's coordinates and normalize it
        Matrix inverse = new Matrix();
        // The inverse undoes the scale and offset that the scale type applied, turning view
        // coordinates into drawable coordinates.
        image.getImageMatrix().invert(inverse);
        float[] touchPoint = new float[]{event.getX(), event.getY()};
        inverse.mapPoints(touchPoint);
        float width = image.getDrawable().getIntrinsicWidth();
        float height = image.getDrawable().getIntrinsicHeight();
        // For example, a point mapped to 150 on a 300-wide drawable gives x = 0.5; before the
        // first pixel or from the far edge on (no pixel there) gives -1.
        x = (touchPoint[0] < 0 || touchPoint[0] >= width) ? -1 : touchPoint[0] / width;
        y = (touchPoint[1] < 0 || touchPoint[1] >= height) ? -1 : touchPoint[1] / height;
        Log.d("BodyPartPicker", "touched " + x + "," + y);
        updateMarker();
        // Returning true consumes the event, so move events keep arriving and each one updates the
        // point.
        return true;
    }
}
