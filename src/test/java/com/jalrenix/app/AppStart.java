package com.jalrenix.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

/**
 * The start command (not a test; surefire runs it only by name: mvn -B test -Dtest=AppStart).
 * It starts the app as the host does: the manifest's Application, then the launcher activity,
 * following each activity that a screen starts. For every screen it prints the class and its visible
 * texts, and draws it to target/start/NN-Class.png; each dialog the screen shows is printed and
 * drawn the same way (NN-Class-dialogK.png). The device has Google Play services, as a phone has,
 * and the app's server calls go to the loopback stand-ins (TestWorld.pointAtLoopback).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Device.installPlayServices();
        TestWorld.pointAtLoopback();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity", intent);
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"), "../start").getCanonicalFile();
        dir.mkdirs();
        Set<Dialog> seen = new HashSet<>();
        for (int screen = 1; intent != null && screen <= 8; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            System.out.println("SCREEN " + screen + ": " + type.getName() + (activity.isFinishing() ? " (finishing)" : ""));
            show(activity.getWindow().getDecorView().getRootView(), new File(dir, String.format("%02d-%s.png", screen, type.getSimpleName())));
            int k = 0;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing() || !seen.add(dialog)) continue;
                System.out.println("  DIALOG " + (++k) + ":");
                show(dialog.getWindow().getDecorView().getRootView(),
                        new File(dir, String.format("%02d-%s-dialog%d.png", screen, type.getSimpleName(), k)));
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** Prints the view tree's visible texts and draws it to out. */
    private static void show(View root, File out) throws Exception {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) System.out.println("  | " + text);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("  picture: " + out);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
