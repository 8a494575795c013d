/*
 * Runs every launcher activity of the app under Robolectric and saves what each one draws. It
 * first starts a StorePageServer for the installed version name and points the store_page_url
 * setting at it. It then queries the package's MAIN/LAUNCHER activities, builds and sets up each
 * one with the launcher's intent, draws its decor view into a bitmap and writes that as a PNG
 * under target. The server is stopped once every activity has been handled.
 */
package com.lanvinix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanvinix.stubs.StorePageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: does the launcher's part under Robolectric. Each MAIN/LAUNCHER activity of the
 * manifest is started as the launcher starts it, and its screen is saved as target/NAME.png.
 * Not a test; run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server gets the version name that the package manager reports for this app.
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        StorePageServer store = new StorePageServer(version);
        // store.start() returns the address that the setting then holds; commit writes it before
        // any activity is built.
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("store_page_url", store.start()).commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Only activities of this package that declare MAIN and LAUNCHER match; with none, the
        // loop does nothing and no file is written.
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent intent = new Intent(launcher).setClassName(context, entry.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // asSubclass throws ClassCastException if a listed class is not an Activity.
            Class<? extends Activity> activityClass =
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the window has a
            // laid-out decor view to draw.
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            View screen = activity.getWindow().getDecorView();
            // createBitmap rejects a width or height of 0, so a screen that was never laid out
            // fails here.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Named by simple class name, so two launcher activities with the same simple name
            // write the same file; the target folder must exist, or FileOutputStream throws
            // FileNotFoundException.
            String file = "target/" + activityClass.getSimpleName() + ".png";
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + entry.activityInfo.name + ", screen saved as " + file);
        }
        store.stop();
    }
}
