/*
 * Runs the Launch test through JUnitCore from main so Ivy can be seen without a device:
 * Robolectric builds IvyActivity from a launcher intent and starts IvyService, then show prints
 * each window's visible texts and draws it into a PNG. TestSupport.drain runs after each start so
 * queued Settings work reaches the views first, and reset at the end closes the provider and
 * clears IconPackManager.
 */
package com.syvonor.ivy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts Ivy with Robolectric as the host: launches IvyActivity as the launcher does and starts
 * IvyService as the system does, draws each window into target/screenshots/ and prints what it
 * shows.
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.syvonor.ivy.Start
 */
public class Start {

    public static void main(String[] args) {
        // Unless the caller already set it, Robolectric is told not to use preinstrumented Android
        // jars.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        // The exit code is 0 only when the test passed, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw produce real pixels; the 360x640dp screen at xhdpi (2x) is
     * 720x1280 pixels, the sizes show falls back to.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {

        @Test
        public void launch() throws Exception {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(TestSupport.app(), IvyActivity.class);
            // setup runs create, start, postCreate, resume and visible, so the decor view is
            // attached before it is drawn.
            ActivityController<IvyActivity> activity = Robolectric.buildActivity(IvyActivity.class, launcher).setup();
            TestSupport.drain();
            show("activity", activity.get().getWindow().getDecorView());

            ServiceController<IvyService> service = Robolectric.buildService(IvyService.class).create().startCommand(0, 1);
            TestSupport.drain();
            Context context = service.get().getAppContext();
            // The shadow window manager keeps every view added through it, which is how the
            // service's windows are found.
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                    context.getSystemService(Context.WINDOW_SERVICE))).getViews();
            for (int i = 0; i < windows.size(); i++) {
                View window = windows.get(i);
                // Compared by identity so the activity's decor view, already shown, is not drawn
                // twice.
                if (window != activity.get().getWindow().getDecorView()) {
                    show("window" + i + "-" + window.getClass().getSimpleName(), window);
                }
            }
            service.destroy();
            activity.pause().stop().destroy();
            TestSupport.reset();
        }

        private static void show(String name, View root) throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            // A root with no size yet is measured exactly 720 pixels wide and at most 1280 high,
            // then laid out at the origin.
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            System.out.println("[" + name + "] " + TestSupport.texts(root));
            // Bitmap.createBitmap rejects a zero width or height, so an empty root gets its texts
            // printed but no image.
            if (root.getWidth() == 0 || root.getHeight() == 0) return;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots", name + ".png");
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("[" + name + "] drawn to " + out);
        }
    }
}
