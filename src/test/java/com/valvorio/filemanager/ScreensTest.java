package com.valvorio.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.valvorio.filemanager.Screens.click;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.text;
import static com.valvorio.filemanager.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.valvorio.filemanager.managefiles.ImageDetailActivity;
import com.valvorio.filemanager.managefiles.ImagesListActivity;
import com.valvorio.filemanager.managefiles.ImagesListDetailActivity;
import com.valvorio.filemanager.managefiles.ManagerBoxActivity;
import com.valvorio.filemanager.managefiles.ManagerSdCardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Each screen the first commit lacked, opened from its real caller. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public TemporaryFolder clouds = new TemporaryFolder();

    @Test
    public void mainOpensTheImageFoldersAndTheImagesOfAFolderYouMade() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Holiday");
        folder.mkdirs();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "beach.png"));
        Files.write(new File(folder, "notes.txt").toPath(), "x".getBytes());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.OnClickMainIcon(main.findViewById(R.id.imageView1));
        ImagesListActivity folders = next(main);
        AdapterView<?> list = folders.findViewById(R.id.folder_file_lock_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1 items", text(row, R.id.description));

        click(list, "Holiday");
        ImagesListDetailActivity images = next(folders);
        AdapterView<?> grid = images.findViewById(R.id.folder_file_lock_grid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ImageDetailActivity image = next(images);
        assertEquals("beach.png", text(image.getWindow().getDecorView(), R.id.titletext));
        assertEquals(4, ((BitmapDrawable) ((ImageView) image.findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void sdCardOpensTextHtmlAndVideoInTheirViewers() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Mixed");
        folder.mkdirs();
        Files.write(new File(folder, "note.txt").toPath(), "Buy milk".getBytes());
        File page = new File(folder, "page.html");
        Files.write(page.toPath(), "<p>hi</p>".getBytes());
        Files.write(new File(folder, "clip.mp4").toPath(), new byte[16]);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagerSdCardActivity.class).putExtra("mPath", folder.getPath());
        ManagerSdCardActivity sdCard = Robolectric.buildActivity(ManagerSdCardActivity.class, intent).setup().get();
        AdapterView<?> list = sdCard.findViewById(R.id.folder_file_lock_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        click(list, "note.txt");
        assertEquals("Buy milk", text(next(sdCard).getWindow().getDecorView(), R.id.textView1));
        click(list, "page.html");
        WebView web = next(sdCard).findViewById(R.id.webView1);
        assertEquals(Uri.fromFile(page).toString(), shadowOf(web).getLastLoadedUrl());
        click(list, "clip.mp4");
        VideoView video = next(sdCard).findViewById(R.id.videoView1);
        assertEquals(new File(folder, "clip.mp4").getPath(), shadowOf(video).getVideoPath());
    }

    @Test
    public void boxPreferenceConnectsThroughTheTokenRefreshAndDisconnects() throws Exception {
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        Preference box = prefs.findPreference("connect_box");
        box.getOnPreferenceClickListener().onPreferenceClick(box);
        waitFor(() -> FileUtils.getStringPref(prefs, "box_owner_name", null) != null);
        assertNotNull(ManagerBoxActivity.createBoxClient(prefs));

        box.getOnPreferenceClickListener().onPreferenceClick(box);
        assertNull(FileUtils.getStringPref(prefs, "box_owner_name", null));
        assertNull(ManagerBoxActivity.createBoxClient(prefs));
    }
}
