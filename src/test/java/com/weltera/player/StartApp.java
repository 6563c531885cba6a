package com.weltera.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.weltera.stub.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (mvn -B test -Dtest=StartApp): does the phone's part. It starts the media
 * service stub, launches MainActivity pointed at it, opens each menu entry and writes a PNG of
 * each screen under target/. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaService stub = TestApp.startStub();
        MainActivity activity = TestApp.launch(stub);
        for (GlobalAppClass.MenuItem item : TestApp.app().menuList) {
            TestApp.open(activity, item.id);
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target", "screen-" + item.label.replace(' ', '-').toLowerCase() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen \"" + item.label + "\": " + png.getAbsolutePath());
        }
        stub.stop();
    }
}
