package id.tumbuh.keluarga;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part when the app is started here (README): builds MainActivity, lets it settle,
 * prints the texts on screen and saves the screen to target/screen.png. With -Demail=... it
 * signs in as that account first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class Launch extends Screens {
    @Test public void screen() throws Exception {
        String email = System.getProperty("email", "");
        MainActivity app = email.isEmpty() ? start() : signIn(email, null);
        settle();
        View root = app.getWindow().getDecorView();
        for (String text : texts(root)) System.out.println("| " + text);
        Bitmap image = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
