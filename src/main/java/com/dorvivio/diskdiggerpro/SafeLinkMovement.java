/*
 * Link movement for TextViews that catches the ActivityNotFoundException thrown when a tapped or
 * key-activated link has no app to open it, and shows a long toast instead. It keeps no state, so
 * one shared INSTANCE serves every TextView.
 */
package com.dorvivio.diskdiggerpro;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

public final class SafeLinkMovement extends LinkMovementMethod {
    public static final SafeLinkMovement INSTANCE = new SafeLinkMovement();

    private SafeLinkMovement() {
    }

    @Override
    protected boolean handleMovementKey(TextView textView, Spannable spannable, int keyCode, int movementMetaState, KeyEvent keyEvent) {
        try {
            return super.handleMovementKey(textView, spannable, keyCode, movementMetaState, keyEvent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(DiskDiggerApplication.Companion.getInstance(), R.string.no_app_for_link, Toast.LENGTH_LONG).show();
            // Returning true marks the key event as handled, so it goes no further.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {
        try {
            return super.onTouchEvent(textView, spannable, motionEvent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(DiskDiggerApplication.Companion.getInstance(), R.string.no_app_for_link, Toast.LENGTH_LONG).show();
            // Returning true marks the touch as handled after the toast.
            return true;
        }
    }
}
