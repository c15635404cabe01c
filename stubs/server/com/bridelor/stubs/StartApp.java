// The start: runs the launcher activity in Robolectric with the stand-in servers, prints the screen
// that shows and saves a screenshot of it. -Daccount=google:<e-mail>:<password> or
// -Daccount=ptc:<user>:<password> stores a sign-in first; -Dshot=<file> names the PNG.
package com.bridelor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bridelor.activities.BrideLorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.start(RuntimeEnvironment.getApplication());
        String account = System.getProperty("account", "");
        if (!account.isEmpty()) {
            String[] a = account.split(":", 3);
            boolean google = a[0].equals("google");
            RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                    .putString(google ? "gemail" : "ptcuser", a[1])
                    .putString(google ? "gepass" : "ptcpass", a[2]).apply();
        }
        Activity activity = Robolectric.buildActivity(BrideLorActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen showing: " + activity.getClass().getSimpleName() + " (screenshot: " + file + ")");
    }
}
