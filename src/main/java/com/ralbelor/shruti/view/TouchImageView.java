/*
 * Fits the drawable into the view, centred, with a scale-to-fit matrix on each layout where the
 * fitted size changes. It then resets zoom and notifies the optional Measure callback on a later
 * message. Touch events go first to a ScaleGestureDetector, which multiplies the same matrix
 * around the pinch focus while keeping zoom between 1 and maxZoom. Single-finger moves outside a
 * pinch translate the matrix by the distance since the last event. Layout replaces the shared
 * matrix, and gestures append to it.
 */
package com.ralbelor.shruti.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.ralbelor.shruti.activity.PictureReviewActivity;

/**
 * An ImageView that fits its image in the view, then zooms by pinching and pans by dragging.
 * actW and actH are the size of the fitted image in view pixels.
 */
public class TouchImageView extends ImageView {
    public int actW;
    public int actH;

    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    private float maxZoom = 3f;
    private float zoom = 1f;
    private PictureReviewActivity.Measure measure;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so that zoom*factor stays within [1, maxZoom]. For example,
                // at zoom 2.5 with maxZoom 3, a pinch factor of 1.5 is cut to 3/2.5 = 1.2.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setMeasure(PictureReviewActivity.Measure measure) {
        this.measure = measure;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** In layout, not in measure: doneMeasure reads the parent's size, measured by then. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Drawable drawable = getDrawable();
        int viewW = getWidth();
        int viewH = getHeight();
        // Returns early until both the view and the drawable have a width, which also avoids
        // dividing by zero below.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || viewW == 0 || viewH == 0) {
            return;
        }
        // Example: a 2000x1000 image in a 1000x1000 view gives min(0.5, 1.0) = 0.5, a fitted size
        // of 1000x500, and a translation of (0, 250).
        float scale = Math.min((float) viewW / drawable.getIntrinsicWidth(),
                (float) viewH / drawable.getIntrinsicHeight());
        int fittedW = Math.round(scale * drawable.getIntrinsicWidth());
        int fittedH = Math.round(scale * drawable.getIntrinsicHeight());
        // If the fitted size is unchanged, returning here keeps the user's zoom and pan across
        // relayouts.
        if (fittedW == actW && fittedH == actH) {
            return;
        }
        actW = fittedW;
        actH = fittedH;
        zoom = 1f;
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewW - actW) / 2f, (viewH - actH) / 2f);
        setImageMatrix(matrix);
        if (measure != null) {
            // Posted: a layout change made inside this layout pass would not be laid out.
            post(new Runnable() {
                @Override
                public void run() {
                    measure.doneMeasure();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch or with several fingers. last is still
                // updated, so the next drag does not jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(matrix);
                }
                last.set(event.getX(), event.getY());
                break;
            default:
                break;
        }
        // Always consuming the event lets the view, and therefore the detector, receive the rest
        // of the gesture.
        return true;
    }
}
