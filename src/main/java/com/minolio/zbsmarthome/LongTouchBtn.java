/*
 * While the button is held, a Runnable posted on the main thread calls the listener after mTime
 * milliseconds and reposts itself with the same delay. Release or cancel clears the flag and
 * removes the pending post. Touch events still reach Button, so click and long click behave as
 * usual.
 */
package com.minolio.zbsmarthome;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A button that, while it is held down, calls its LongTouchListener every given number of
 * milliseconds. Click and long click work as for any Button.
 */
public class LongTouchBtn extends Button {
    /**
     * Tied to the main looper, so the listener runs on the UI thread and removeCallbacks works on
     * the same queue as the posts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LongTouchListener mListener;
    private int mTime;
    private boolean mDown = false;

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            // Checking the flag first makes a run that is already due after release do nothing,
            // which ends the chain.
            if (mDown) {
                if (mListener != null) {
                    mListener.onLongTouch();
                }
                mHandler.postDelayed(this, mTime);
            }
        }
    };

    public LongTouchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Clearing first drops any chain left from an earlier press, so two chains never run
            // side by side.
            clearClick();
            mDown = true;
            mHandler.postDelayed(mRepeat, mTime);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            clearClick();
            break;
        default:
            break;
        }
        // The superclass result is returned, so a tap shorter than mTime still produces a click.
        return super.onTouchEvent(event);
    }

    /**
     * Stops the repeat of a hold.
     */
    public void clearClick() {
        mDown = false;
        mHandler.removeCallbacks(mRepeat);
    }

    public void setOnLongTouchListener(LongTouchListener listener, int time) {
        mListener = listener;
        mTime = time;
    }

    public interface LongTouchListener {
        void onLongTouch();
    }
}
