/*
 * Shadow that turns a provider-wide updateAppWidget into the variant taking ids, by asking the
 * same manager for every id placed for that provider.
 */
package com.lanvinix;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * On a device, updateAppWidget(provider, views) updates every placed widget of that provider
 * (ConnectionState, AlarmReceiver and WidgetConfig use it). Robolectric's widget host leaves it
 * out, so this shadow passes it on to the widgets' ids.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetProviderUpdate extends ShadowAppWidgetManager {

    @RealObject
    private AppWidgetManager manager;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Calls the int[] overload on the real manager; a provider with no placed widget gives an
        // empty array, and nothing is updated.
        manager.updateAppWidget(manager.getAppWidgetIds(provider), views);
    }
}
