package com.aldatix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.aldatix.main.activity.LoginActivity;
import com.aldatix.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric (the README's start command, not part of the test run): the stub server on
 * loopback, the launcher, and with -Dstart.user/-Dstart.password the sign-in, the sync, the first customer and the
 * main screen. Each screen shown is saved as a PNG whose path is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartProgram {

    @Test
    public void start() throws Exception {
        AppSession.server();
        save(Robolectric.buildActivity(LoginActivity.class).setup().get(), "launcher");
        String user = System.getProperty("start.user");
        if (user != null) {
            MainActivity main = AppSession.mainScreen(user, System.getProperty("start.password", ""), null);
            save(main, "main");
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        AppSession.idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file);
    }
}
