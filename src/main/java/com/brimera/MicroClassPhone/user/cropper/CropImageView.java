/*
 * Shows a bitmap scaled to fit and centred in the view, shades everything outside a crop frame,
 * and lets a drag move that frame. The frame is kept in bitmap pixels. resetFrame sizes and
 * centres it whenever the bitmap, the fixed-ratio flag or the ratio changes. onDraw maps it into
 * view coordinates with scale() and centring offsets, and onTouchEvent maps finger movement back
 * into bitmap pixels. getCroppedImage cuts the bitmap at the frame directly, so the view's size
 * never affects the crop.
 */
package com.brimera.MicroClassPhone.user.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted in the view with a crop frame over it. With a fixed aspect ratio the
 * frame is the largest one of that ratio, centred; dragging moves it within the picture.
 * getCroppedImage returns the part of the picture inside the frame. Guidelines: 0 shows none,
 * otherwise the frame is divided in thirds.
 */
public class CropImageView extends View {

    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    /** The frame in the picture's pixels. */
    private final RectF frame = new RectF();
    private boolean fixedAspectRatio;
    /**
     * Used only while fixedAspectRatio is true; setAspectRatio keeps both sides above zero, so the
     * division in resetFrame is safe from zero.
     */
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private int guidelines;
    /**
     * Last touch position in view pixels; each move is measured from here.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
    }

    /**
     * Switching the flag rebuilds the frame, so any position the user dragged to is lost.
     */
    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetFrame();
    }

    public void setAspectRatio(int x, int y) {
        if (x > 0 && y > 0) {
            aspectRatioX = x;
            aspectRatioY = y;
            resetFrame();
        }
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetFrame();
    }

    /** Turns the picture clockwise by the degrees given. */
    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 degree turn swaps width and height, and setImageBitmap then rebuilds the
        // frame to fit the new shape.
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** The part of the picture inside the frame; null without a picture. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        // Rounding can make a very thin frame 0 pixels wide or high; Math.max(1, ...) keeps the
        // size positive, as createBitmap requires.
        return Bitmap.createBitmap(bitmap, Math.round(frame.left), Math.round(frame.top),
                Math.max(1, Math.round(frame.width())), Math.max(1, Math.round(frame.height())));
    }

    /**
     * Without a fixed ratio the frame covers the whole bitmap. With one, the longer side is cut
     * down: a 400x300 bitmap at 1:1 has w/h = 1.33 > 1, so w = 300 and the frame is (50, 0, 350,
     * 300).
     */
    private void resetFrame() {
        if (bitmap != null) {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            if (fixedAspectRatio) {
                float ratio = (float) aspectRatioX / aspectRatioY;
                if (w / h > ratio) {
                    w = h * ratio;
                } else {
                    h = w / ratio;
                }
            }
            float left = (bitmap.getWidth() - w) / 2;
            float top = (bitmap.getHeight() - h) / 2;
            frame.set(left, top, left + w, top + h);
        }
        invalidate();
    }

    /** View pixels per picture pixel when the picture is fitted in the view. */
    private float scale() {
        // Assumes a bitmap is set; callers check this first. For a 400x300 bitmap in an 800x900
        // view, min(2, 3) = 2, so the picture fills the width.
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = scale();
        // Centres the scaled picture. In the example above the height is 600, so dy = (900 - 600)
        // / 2 = 150 and dx = 0.
        float dx = (getWidth() - bitmap.getWidth() * scale) / 2;
        float dy = (getHeight() - bitmap.getHeight() * scale) / 2;
        RectF image = new RectF(dx, dy, dx + bitmap.getWidth() * scale, dy + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, image, null);
        RectF shown = new RectF(dx + frame.left * scale, dy + frame.top * scale,
                dx + frame.right * scale, dy + frame.bottom * scale);
        // Top and bottom bands span the full width; the left and right bands only span the frame's
        // rows, so the four bands never overlap and double the shading.
        canvas.drawRect(image.left, image.top, image.right, shown.top, shadePaint);
        canvas.drawRect(image.left, shown.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, shown.top, shown.left, shown.bottom, shadePaint);
        canvas.drawRect(shown.right, shown.top, image.right, shown.bottom, shadePaint);
        canvas.drawRect(shown, framePaint);
        if (guidelines != 0) {
            // i = 1 and 2 give two lines each way, at 1/3 and 2/3 of the frame.
            for (int i = 1; i < 3; i++) {
                float x = shown.left + shown.width() * i / 3;
                float y = shown.top + shown.height() * i / 3;
                canvas.drawLine(x, shown.top, x, shown.bottom, framePaint);
                canvas.drawLine(shown.left, y, shown.right, y, framePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when there is nothing to draw means the view does not receive the rest
        // of the gesture.
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float scale = scale();
            float moveX = (event.getX() - lastX) / scale;
            float moveY = (event.getY() - lastY) / scale;
            // The move is clamped so the frame stays inside the bitmap: with left 50 and right 350
            // on a width of 400, moveX is limited to -50..50. A frame covering the whole bitmap
            // can therefore not move.
            moveX = Math.max(-frame.left, Math.min(moveX, bitmap.getWidth() - frame.right));
            moveY = Math.max(-frame.top, Math.min(moveY, bitmap.getHeight() - frame.bottom));
            frame.offset(moveX, moveY);
            invalidate();
        }
        // The position is stored on every event, including the first touch, so the first move is
        // measured from where the finger landed.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
