/*
 * Draws the launched app's whole window into a bitmap of the same size, writes it as PNG, and
 * prints the current screen's class and the shown texts. NATIVE graphics mode makes the drawing
 * produce real pixels.
 */
package jp.ne.calmebex.travel.hotel.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import jp.ne.calmebex.travel.hotel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -B test -Dtest=StartApp): launches the stand-in server and the app, saves a
 * screenshot of the screen to target/start-screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = AppHost.launch();
        View screen = main.getWindow().getDecorView();
        // The decor view must already be laid out by launch, since a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + main.getCurrentActivity().getClass().getName());
        System.out.println("Texts: " + AppHost.texts(screen));
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
