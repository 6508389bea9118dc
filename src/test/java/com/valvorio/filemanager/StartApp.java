/*
 * Builds MainActivity through create, start and resume, waits until the first storage line shows
 * text, prints every text on the screen and renders the window into a 720x1280 PNG. The
 * onedrive.api.base property is set from OneDriveQuotaServer.start() before the activity is built,
 * so it is already in place when the activity starts.
 */
package com.valvorio.filemanager;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.e.a.OneDriveQuotaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: MainActivity through its real lifecycle; prints what the screen shows and
 * writes a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.setProperty("onedrive.api.base", OneDriveQuotaServer.start());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView space = (TextView) main.findViewById(R.id.sdcard_1_space);
        // The storage text may still be empty right after setup, so the test waits for it before
        // printing or drawing the screen.
        Screens.waitFor(() -> space.getText().length() > 0);

        System.out.println("---- main screen ----\n" + Screens.texts(main));
        View root = main.getWindow().getDecorView();
        // Measuring and laying out at exactly 720x1280 gives the decor view the same size as the
        // bitmap, so draw fills the whole picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, since FileOutputStream does not create parent
        // folders.
        File png = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("picture: " + png.getAbsolutePath());
        // Passes only when the storage line holds " / ".
        assertTrue(space.getText().toString().contains(" / "));
    }
}
