/*
 * Custom on/off slide switch drawn from three named drawables, an on track, an off track and a
 * thumb, all scaled by a factor parsed from the setting_scale_factor string resource. The starting
 * state comes from the auto_download preference. While a finger is down the thumb follows it, and
 * on release the state is set by which half of the track the finger is in. A listener set with
 * setListener hears only real changes, and the view itself writes nothing back to preferences.
 */
package com.galtenor.kxqp.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SlidButton extends View implements View.OnTouchListener {
    private static String logTag = "SlidButton";
    Context context;
    /**
     * Finger x in view pixels; onDraw uses it to pick the track bitmap and, while pressed, the
     * thumb position.
     */
    private float currentX;
    private float downX;
    /**
     * Thumb rectangle at the right end of the track in unscaled pixels; its left edge is the thumb
     * position when checked.
     */
    private Rect endBounds;
    private BooleanChangeListener listener;
    /**
     * Thumb rectangle at the left end with left edge 0, used when unchecked.
     */
    private Rect startBounds;
    private Bitmap bgOnBitmap;
    private Bitmap bgOffBitmap;
    private Bitmap thumbBitmap;
    /**
     * true means on; replaced from preferences in loadResources.
     */
    private boolean checked = true;
    private boolean pressed = false;
    /**
     * Guards the listener call so that no change is reported before setListener has run.
     */
    private boolean listenerSet = false;
    /**
     * Multiplies every bitmap size and hit test; stays 1.0 only until loadResources parses the
     * resource.
     */
    private float scale = 1.0f;

    public SlidButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        loadResources();
    }

    public SlidButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        loadResources();
    }

    private void loadResources() {
        // When the preference is unset, the switch defaults to on.
        this.checked = this.context.getSharedPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS).getBoolean("auto_download", true);
        Log.v(logTag, "init nowChoose:" + this.checked);
        String targetPackage = this.context.getPackageName();
        int bgOnResId = this.context.getResources().getIdentifier("sild_bg_on", "drawable", targetPackage);
        Log.v(logTag, "init resId:" + bgOnResId);
        this.bgOnBitmap = BitmapFactory.decodeResource(this.context.getResources(), bgOnResId);
        int bgOffResId = this.context.getResources().getIdentifier("sild_bg_off", "drawable", targetPackage);
        Log.v(logTag, "init resId:" + bgOffResId);
        this.bgOffBitmap = BitmapFactory.decodeResource(this.context.getResources(), bgOffResId);
        int thumbResId = this.context.getResources().getIdentifier("sild_btn", "drawable", targetPackage);
        Log.v(logTag, "init resId:" + thumbResId);
        this.thumbBitmap = BitmapFactory.decodeResource(this.context.getResources(), thumbResId);
        this.startBounds = new Rect(0, 0, this.thumbBitmap.getWidth(), this.thumbBitmap.getHeight());
        // E.g. a 100-px-wide off track and a 40-px thumb give endBounds.left = 60.
        this.endBounds = new Rect(this.bgOffBitmap.getWidth() - this.thumbBitmap.getWidth(), 0, this.bgOffBitmap.getWidth(), this.thumbBitmap.getHeight());
        int scaleResId = this.context.getResources().getIdentifier("setting_scale_factor", "string", targetPackage);
        // The factor is kept as a string resource and parsed, e.g. "1.5" draws every bitmap at
        // 150%; a string that is not a number throws NumberFormatException.
        this.scale = Float.parseFloat(this.context.getResources().getString(scaleResId));
        Log.v(logTag, "init dimens resId:" + scaleResId + " mScale:" + this.scale);
        setOnTouchListener(this);
    }

    /**
     * Registers the one listener told about changes on release; a later call replaces the earlier
     * listener.
     */
    public void setListener(BooleanChangeListener listener) {
        this.listenerSet = true;
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float offset;
        super.onDraw(canvas);
        Matrix matrix = new Matrix();
        matrix.postScale(this.scale, this.scale);
        Paint paint = new Paint();
        // The track follows the finger, not checked: x below half the scaled width draws off, e.g.
        // width 100 at scale 1.5 switches at 75; before any touch currentX is 0, so off is drawn
        // first.
        if (this.currentX < (((float) (this.bgOnBitmap.getWidth() / 2)) * this.scale) + 0.0f) {
            canvas.drawBitmap(this.bgOffBitmap, matrix, paint);
        } else {
            canvas.drawBitmap(this.bgOnBitmap, matrix, paint);
        }
        if (this.pressed) {
            // While pressed the thumb is centred on the finger; past the track's right end it is
            // centred on that end, and the clamp below pulls it back inside.
            if (this.currentX >= 0.0f + (((float) this.bgOnBitmap.getWidth()) * this.scale)) {
                offset = (((float) this.bgOnBitmap.getWidth()) * this.scale) - (((float) (this.thumbBitmap.getWidth() / 2)) * this.scale);
            } else {
                offset = this.currentX - (((float) (this.thumbBitmap.getWidth() / 2)) * this.scale);
            }
        } else if (this.checked) {
            offset = 0.0f + (((float) this.endBounds.left) * this.scale);
            // When checked and not pressed, the on track is drawn over whichever track was drawn
            // above, since currentX may still lie left of the midpoint.
            canvas.drawBitmap(this.bgOnBitmap, matrix, paint);
        } else {
            offset = 0.0f + (((float) this.startBounds.left) * this.scale);
        }
        // Keeps the thumb within the track, e.g. track 100, thumb 40 and scale 1 allow offsets 0
        // to 60.
        if (offset < 0.0f) {
            offset = 0.0f;
        } else if (offset > (0.0f + (((float) this.bgOnBitmap.getWidth()) * this.scale)) - (((float) this.thumbBitmap.getWidth()) * this.scale)) {
            offset = 0.0f + (((float) this.bgOnBitmap.getWidth()) * this.scale) + (0.0f - (((float) this.thumbBitmap.getWidth()) * this.scale));
        }
        // A scaled copy of the thumb is created on every draw and placed at offset along the top
        // edge.
        canvas.drawBitmap(Bitmap.createBitmap(this.thumbBitmap, 0, 0, this.thumbBitmap.getWidth(), this.thumbBitmap.getHeight(), matrix, true), offset, 0.0f, paint);
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press to the right of or below the scaled track returns false, so the gesture
                // is not taken and pressed stays false.
                if (event.getX() > ((float) this.bgOnBitmap.getWidth()) * this.scale || event.getY() > ((float) this.bgOnBitmap.getHeight()) * this.scale) {
                    return false;
                }
                this.pressed = true;
                this.downX = event.getX();
                this.currentX = this.downX;
                break;
            case MotionEvent.ACTION_UP:
                this.pressed = false;
                boolean originState = this.checked;
                // Release is decided by the final x alone, e.g. track 100 at scale 1: x of 50 or
                // more turns on and 49 turns off, whatever the starting state.
                if (event.getX() >= ((float) (this.bgOnBitmap.getWidth() / 2)) * this.scale) {
                    this.checked = true;
                } else {
                    this.checked = false;
                }
                // Only a real change is reported, so a tap that ends on the same side as it
                // started calls nothing.
                if (this.listenerSet && originState != this.checked) {
                    this.listener.onValueChanged(this.checked);
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.currentX = event.getX();
                break;
        }
        // Every action that gets here triggers a redraw and is consumed, so the later move and up
        // events of the gesture keep arriving.
        invalidate();
        return true;
    }
}
