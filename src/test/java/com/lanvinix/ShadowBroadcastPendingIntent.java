/*
 * Robolectric shadow for PendingIntent.getBroadcast that copies the caller's Intent before passing
 * it to the standard shadow, so the saved intent no longer follows later edits to the caller's
 * object.
 */
package com.lanvinix;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * On a device the system keeps its own copy of a PendingIntent's Intent, so a later change to the
 * caller's Intent (SwitchMobileDataWidget.onUpdate sets an action on it) does not reach the tap.
 * Robolectric keeps the caller's object, so this shadow hands it a copy.
 */
@Implements(PendingIntent.class)
public class ShadowBroadcastPendingIntent extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        // The copy constructor copies action, data, component, flags and extras; a null intent
        // makes it throw NullPointerException.
        return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
    }
}
