/*
 * Drives a single round action button through five states: searching, ready, opening, error and
 * success. For each state it shows an image and a label, and it animates an overlay while an
 * action is in progress. Callers move the state with markReady, markSearching, startOpening,
 * showError and showSuccess. Delayed runnables then move it back on their own: opening falls back
 * to ready after 15 s, error falls back to searching after 2.2 s, and success falls back to ready
 * after 1.2 s. View updates are always posted to the view's message queue, so the state field may
 * change before the screen reflects it.
 */
package it.cybenex.app.and.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import it.cybenex.app.and.helper.VibrationHelper;
import it.cybenex.app.and.open.R;

public class OpenCloseButton extends FrameLayout {

    /**
     * Only Opening blocks clicks; the other states differ solely in image, label and which
     * transitions are allowed from them.
     */
    public enum ButtonState { 
        Searching, 
        Ready, 
        Opening, 
        Error, 
        Success 
    }
    
    protected ImageButton actionButton;
    protected View overlay;
    protected TextView label;
    protected ButtonState state;
    /**
     * Set true when the overlay animation starts and false when it stops or fails; no code shown
     * here reads it.
     */
    protected boolean animating;
    protected String openingText;
    protected String pressText;
    protected String retryText;
    protected String successText;
    protected String getCloserText;
    /**
     * Kept so stopOverlayAnimation and restoreTimeout can cancel the running spinner; it stays
     * null until the first start actually executes.
     */
    protected AnimationSet overlayAnimation;
    protected Animation fadeAnimation;
    protected View.OnClickListener clickListener;
    /**
     * Created on the constructing thread, so restoreTimeout runs on that thread's looper rather
     * than via the view's own queue.
     */
    protected Handler handler;
    /**
     * Built lazily and reused, so each start reposts the same runnable and stopOverlayAnimation
     * can remove it by identity.
     */
    protected Runnable restoreTimeout;

    /**
     * Fires after an error; it does not override an Opening that began in the meantime, otherwise
     * it resets to Searching.
     */
    protected Runnable searchingTimeout = new Runnable() {

        @Override
        public void run() {
            if (state != ButtonState.Opening) {
                state = ButtonState.Searching;
                refreshView();
            }
        }
    };

    /**
     * Safety net when no result arrives: if still Opening 15 s after startOpening, the button
     * reverts to Ready and the spinner stops.
     */
    protected Runnable openingTimeout = new Runnable() {

        @Override
        public void run() {
            if (state == ButtonState.Opening) {
                state = ButtonState.Ready;
                stopOverlayAnimation();
                refreshView();
            }
        }
    };

    public OpenCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Initialize
     */
    protected void setup(Context context) {

        // Default state before any radio or device feedback; markReady is the only transition out
        // of it apart from startOpening and showError.
        handler = new Handler();

        state = ButtonState.Searching;

        // inflate layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and then added, so the inner layout gets this FrameLayout's
        // default layout params.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.open_close_button, null);
        addView(layout);

        // get views
        actionButton = (ImageButton) layout.findViewById(R.id.open_close_imagebutton);
        label = (TextView) layout.findViewById(R.id.open_close_button_label);
        overlay = (View) layout.findViewById(R.id.overlay_imageview);

        // initialize texts
        retryText = context.getString(R.string.button_retry);
        pressText = context.getString(R.string.button_press);
        getCloserText = context.getString(R.string.button_get_closer);
        openingText = context.getString(R.string.button_opening);
        // Success deliberately shows an empty label, unlike the other states, which use string
        // resources.
        successText = "";

        actionButton.setOnClickListener(new View.OnClickListener() {

            // The outer listener only fires when the button is not Opening and a listener is set;
            // the vibration happens only in that case too.
            @Override
            public void onClick(View v) {
                // is a click possible?
                if (state != ButtonState.Opening) {
                    // if so if there's a listener
                    if (clickListener != null) {
                        // vibro!
                        VibrationHelper.vibrateShort(getContext());
                        // call listener
                        clickListener.onClick(v);
                    }
                }
            }
        });

        // delay first refresh, to set the right image after initialization
        Handler delay = new Handler();
        // The 800 ms delay is a fixed guess that gives inflation and layout time to finish before
        // the first image and label are applied.
        delay.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshView();
            }
        }, 800);
    }

    public boolean isOpening() {
        return state == ButtonState.Opening;
    }

    /**
     * Only the searching and opening timeouts are removed; the success reversion posted by
     * showSuccess and restoreTimeout, which lives on the separate handler, are not touched.
     */
    protected void cancelPendingCallbacks() {
        // dismiss pending callbacks
        try {
            removeCallbacks(searchingTimeout);
        } catch (Exception ex) {
        }

        try {
            removeCallbacks(openingTimeout);
        } catch (Exception ex) {
        }
    }

    /**
     * The state is set immediately, but the vibration and redraw are posted. Pending timeouts are
     * cleared so that an earlier openingTimeout cannot flip Error back to Ready, and only
     * searchingTimeout remains.
     */
    public void showError() {
        state = ButtonState.Error;
        stopOverlayAnimation();
        this.post(new Runnable() {

            @Override
            public void run() {
                try {
                    VibrationHelper.vibratePattern(getContext());
                } catch (Exception ex) {
                }
                
                refreshView();
            }
        });
        cancelPendingCallbacks();
        postDelayed(searchingTimeout, 2200);
    }

    /**
     * Ordering matters: cancelPendingCallbacks runs before the new 15 s openingTimeout is posted,
     * so a searchingTimeout still pending from an earlier error cannot overwrite Opening.
     */
    public void startOpening() {
        state = ButtonState.Opening;
        startOverlayAnimation();
        refreshView();
        cancelPendingCallbacks();
        postDelayed(openingTimeout, 15000);
    }

    /**
     * Guarded so proximity updates cannot override Opening, Error or Success; only Searching
     * becomes Ready.
     */
    public void markReady() {
        if (state == ButtonState.Searching) {
            state = ButtonState.Ready;
            stopOverlayAnimation();
            refreshView();
        }
    }

    /**
     * Mirror of markReady: only Ready drops back to Searching, so an error or an opening in
     * progress is left alone.
     */
    public void markSearching() {
        if (state == ButtonState.Ready) {
            state = ButtonState.Searching;
            stopOverlayAnimation();
            refreshView();
        }
    }

    /**
     * Stops the spinner and plays a 400 ms overshoot pulse to 110 % around the button's centre.
     * The size is read inside the posted runnable so that it reflects the laid-out width and
     * height.
     */
    public void showSuccess() {
        state = ButtonState.Success;
        stopOverlayAnimation();

        this.post(new Runnable() {

            @Override
            public void run() {
                try {
                    float pivotY = actionButton.getHeight() / 2f;
                    float pivotX = actionButton.getWidth() / 2f;

                    ScaleAnimation scale = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, pivotX, pivotY);
                    scale.setDuration(400);
                    scale.setInterpolator(new OvershootInterpolator());

                    actionButton.startAnimation(scale);

                    VibrationHelper.vibrateShort(getContext());
                } catch (Exception ex) {
                    // silently ignore animation failures
                }
            }
        });

        // Sets Ready after 1200 ms if the state is still Success, and no earlier timeouts are
        // cancelled.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == ButtonState.Success) {
                    state = ButtonState.Ready;
                    refreshView();
                }
            }
        }, 1200);
    }

    /**
     * Posted so overlay dimensions are measured before the rotation pivot is computed. Rotation is
     * 1000 ms repeated 10 times, so 11 turns, about 11 s. restoreTimeout is scheduled for 18 s
     * after the start to cancel the spinner and fade the button back in.
     */
    protected void startOverlayAnimation() {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    animating = true;

                    overlayAnimation = new AnimationSet(true);
                    overlayAnimation.setInterpolator(new LinearInterpolator());

                    // make visible
                    Animation visible = new AlphaAnimation(0f, 1f);
                    visible.setDuration(300);
                    overlayAnimation.addAnimation(visible);

                    // add rotation
                    Animation rotate = new RotateAnimation(0f, 360f, overlay.getWidth() / 2f, overlay.getHeight() / 2f);
                    rotate.setDuration(1000);
                    rotate.setRepeatCount(10);
                    overlayAnimation.addAnimation(rotate);

                    overlay.setVisibility(View.VISIBLE);
                    overlay.startAnimation(overlayAnimation);

                    // fade the main button
                    fadeAnimation = new AlphaAnimation(1, 0.5f);
                    fadeAnimation.setDuration(300);
                    fadeAnimation.setFillAfter(true);
                    actionButton.startAnimation(fadeAnimation);

                    // add a restore timeout
                    if (restoreTimeout == null) {
                        restoreTimeout = new Runnable() {
                            @Override
                            public void run() {
                                overlayAnimation.cancel();
                                Animation fadeIn = new AlphaAnimation(0.5f, 1f);
                                fadeIn.setDuration(300);
                                actionButton.startAnimation(fadeIn);
                            }
                        };
                    }
                    handler.postDelayed(restoreTimeout, 18000);
                } catch (Exception ex) {
                    // svuoto l'eccezione e comunque resetto lo stato dell'animazione

                    animating = false;
                }
            }
        });
    }

    /**
     * The restore timeout is removed synchronously, but the visual stop is posted, so it runs
     * after any start still queued ahead of it. If no animation was ever created, the cancel calls
     * throw and the catch still clears animating.
     */
    protected void stopOverlayAnimation() {
        handler.removeCallbacks(restoreTimeout);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    animating = false;
                    overlayAnimation.cancel();
                    fadeAnimation.cancel();
                    overlay.clearAnimation();
                    overlay.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    // svuoto l'eccezione e comunque resetto lo stato dell'animazione

                    animating = false;
                }
            }
        });
    }

    /**
     * Always posted, so callers on any thread can change the state; the label and image shown come
     * from whatever state holds when the runnable runs, not when it was posted.
     */
    protected void refreshView() {
        post(new Runnable() {
            @Override
            public void run() {
                if (state == ButtonState.Error) {
                    actionButton.setImageResource(R.drawable.btn_error);
                    label.setText(retryText);
                } else if (state == ButtonState.Ready) {
                    actionButton.setImageResource(R.drawable.btn_normal);
                    label.setText(pressText);
                } else if (state == ButtonState.Searching) {
                    actionButton.setImageResource(R.drawable.btn_normal);
                    label.setText(getCloserText);
                } else if (state == ButtonState.Opening) {
                    actionButton.setImageResource(R.drawable.btn_normal);
                    label.setText(openingText);
                } else if (state == ButtonState.Success) {
                    actionButton.setImageResource(R.drawable.btn_normal);
                    label.setText(successText);
                }
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTextOpening(String openingText) {
        this.openingText = openingText;
    }

    public void setTextPress(String pressText) {
        this.pressText = pressText;
    }

    public void setTextRetry(String retryText) {
        this.retryText = retryText;
    }

    /**
     * Size is interpreted in density-independent pixels regardless of the unit the caller had in
     * mind.
     */
    public void setTextSize(float size) {
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
}
