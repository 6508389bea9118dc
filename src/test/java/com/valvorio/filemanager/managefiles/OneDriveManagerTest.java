package com.valvorio.filemanager.managefiles;

import static com.valvorio.filemanager.Screens.type;
import static com.valvorio.filemanager.Screens.click;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.text;
import static com.valvorio.filemanager.Screens.texts;
import static com.valvorio.filemanager.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.e.a.OneDriveQuotaServer;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.MainActivity;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.Screens;
import com.valvorio.filemanager.manage.AudioPlayService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Random;

/**
 * The jobs of the OneDrive manager and analysis, on files put in the OneDrive folder, from the main
 * screen. BoxManagerTest runs the same jobs on Box.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveManagerTest {

    @Rule
    public TemporaryFolder clouds = new TemporaryFolder();
    /** The cloud under test, its code, the other cloud, and that one's copy entry in the menu. */
    String name = "onedrive", other = "box";
    int code = 2, copyToOther = R.id.menu_copy_4, space = R.id.onedrive_text_space;
    /** A file whose last progress report the download dialog draws: here one report, of 64 KB at most. */
    int progressBytes = 5000;
    File cloud, sd = Environment.getExternalStorageDirectory();

    @Before
    public void connectBoth() throws Exception {
        System.setProperty("cloud.root", clouds.getRoot().getPath());
        System.setProperty("onedrive.api.base", OneDriveQuotaServer.start());
        cloud = clouds.newFolder(name);
        Screens.connect("connect_onedrive", "connect_box");
    }

    private Activity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (code == 2) main.OnClickOneDrive(null); else main.OnClickBox(null);
        return next(main);
    }

    static byte[] write(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** Waits until the list is loaded with the rows, and returns "name description" of each, one a line. */
    static String rows(AdapterView<?> list, int count) throws Exception {
        View loading = list.getRootView().findViewById(R.id.barloading);
        waitFor(() -> loading.getVisibility() != View.VISIBLE && list.getVisibility() == View.VISIBLE
                && list.getAdapter() != null && list.getAdapter().getCount() == count);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append(text(row, R.id.name)).append(' ').append(text(row, R.id.description)).append('\n');
        }
        return out.toString();
    }

    /** The drawable name of the icon of the list's row. */
    static String icon(AdapterView<?> list, int row, int id) {
        ImageView icon = list.getAdapter().getView(row, null, list).findViewById(id);
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    static Intent started(Activity screen) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Selects the rows (with a long press in an analysis) and opens the menu, as the layouts' buttons do. */
    static void select(Activity screen, String... names) throws Exception {
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        boolean manager = screen.findViewById(R.id.imageButton4) != null; // the new-folder button
        if (manager) screen.getClass().getMethod("OnClickSelectMode", View.class).invoke(screen, (View) null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Arrays.asList(names).contains(text(row, R.id.name))) {
                if (manager) list.performItemClick(row, i, i); else list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
            }
        }
        screen.getClass().getMethod("OnClickShowMenu", View.class).invoke(screen, (View) null);
    }

    static CharSequence created(File file, String pattern) throws Exception {
        return DateFormat.format(pattern, Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis());
    }

    /** Pastes the clipboard in the folder shown, through the clipboard panel. */
    static void paste(Activity screen) throws Exception {
        screen.findViewById(R.id.imageButton3).performClick();
        waitFor(() -> screen.findViewById(R.id.listview1) != null && screen.findViewById(R.id.listview1).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.button1).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Confirms the folder picked once PickFolder shows it, runs the copy and returns its summary. */
    static String transfer(PickFolder picker) throws Exception {
        waitFor(() -> picker.findViewById(R.id.button1).isShown());
        return Screens.transfer(picker).trim();
    }

    @Test
    public void listsTheRootAndASubFolderInListAndGridWithCrumbs() throws Exception {
        new File(cloud, "Docs/Work").mkdirs();
        write(new File(cloud, "Docs/plan.txt"), 2048);
        write(new File(cloud, "photo.jpg"), 10);
        Activity screen = open();
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        assertEquals("Docs 2 KB\nphoto.jpg 10 B\n", rows(list, 2));
        assertEquals("folder file_image", icon(list, 0, R.id.icon) + " " + icon(list, 1, R.id.icon));

        click(list, "Docs");
        assertEquals("Work 0 B\nplan.txt 2 KB\n", rows(list, 2));
        click(list, "Work");
        rows(list, 0);
        ViewGroup path = screen.findViewById(R.id.path);
        assertEquals("Docs\nWork\n", texts(path));
        path.getChildAt(1).findViewById(R.id.path_text).performClick();
        assertEquals("Work 0 B\nplan.txt 2 KB\n", rows(list, 2));
        assertEquals("Docs\n", texts(path));

        screen.findViewById(R.id.imageButton2).performClick();
        AdapterView<?> grid = screen.findViewById(R.id.folder_file_lock_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals("plan.txt file_txt", text(grid.getAdapter().getView(1, null, grid), R.id.textView1) + " " + icon(grid, 1, R.id.imageView1));
        screen.onBackPressed();
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 2
                && text(grid.getAdapter().getView(0, null, grid), R.id.textView1).equals("Docs"));
        assertEquals("", texts(path));
    }

    @Test
    public void aFolderIsToldFromAFileNotByItsNameAndItsDateIsItsCreationTime() throws Exception {
        File album = new File(cloud, "Album.jpg");
        album.mkdirs();
        write(new File(cloud, "README"), 3);
        FileUtils.setStringPreference(RuntimeEnvironment.getApplication(), "list_date_preference", "yyyy-MM-dd HH:mm:ss");
        Activity screen = open();
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        rows(list, 2);
        assertEquals(created(album, "yyyy-MM-dd HH:mm:ss"), text(list.getAdapter().getView(0, null, list), R.id.description_2));
        assertEquals("folder file", icon(list, 0, R.id.icon) + " " + icon(list, 1, R.id.icon));
        click(list, "README");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.general) != null);
        click(list, "Album.jpg");
        rows(list, 0);
    }

    @Test
    public void opensEachFileByItsTypeOnceDownloadedWithProgressTo100() throws Exception {
        byte[] note = write(new File(cloud, "note.txt"), progressBytes);
        for (String file : new String[]{"photo.jpg", "song.mp3", "clip.mp4", "data.bin"}) {
            write(new File(cloud, file), 10);
        }
        Activity screen = open();
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        rows(list, 5);

        click(list, "note.txt");
        Intent text = started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertArrayEquals(note, read(new File(text.getData().getPath())));
        assertEquals(100, ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressBar2)).getProgress());
        click(list, "photo.jpg");
        assertEquals(ImageDetailActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(AppGlobals.sdkVersion.endsWith("/photo.jpg"));
        click(list, "song.mp3");
        assertTrue(started(screen).getComponent().getClassName().endsWith(".AudioPlayerActivity"));
        assertTrue(AudioPlayService.audioFileLocation.endsWith("/song.mp3"));
        click(list, "clip.mp4");
        assertTrue(started(screen).getComponent().getClassName().endsWith(".VideoPlayerActivity"));
        assertTrue(AppGlobals.currentFolder.endsWith("/clip.mp4"));
        click(list, "data.bin");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.general) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.general).performClick();
        Intent other = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(other.getData().getPath().endsWith("/data.bin"));
    }

    @Test
    public void createsFoldersRenamesDeletesCutsAndCopies() throws Exception {
        write(new File(cloud, "photo.jpg"), 10);
        write(new File(cloud, "song.mp3"), 20);
        write(new File(cloud, "old.txt"), 30);
        Activity screen = open();
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        rows(list, 3);
        screen.findViewById(R.id.imageButton4).performClick();
        type("New");
        assertEquals("New 0 B\nold.txt 30 B\nphoto.jpg 10 B\nsong.mp3 20 B\n", rows(list, 4));

        select(screen, "photo.jpg");
        screen.findViewById(R.id.menu_copy).performClick();
        click(list, "New");
        rows(list, 0);
        paste(screen);
        assertEquals("photo.jpg 10 B\n", rows(list, 1));
        screen.onBackPressed();
        rows(list, 4);
        select(screen, "song.mp3");
        screen.findViewById(R.id.menu_cut).performClick();
        click(list, "New");
        rows(list, 1);
        paste(screen);
        assertEquals("photo.jpg 10 B\nsong.mp3 20 B\n", rows(list, 2));
        screen.onBackPressed();
        assertEquals("New 30 B\nold.txt 30 B\nphoto.jpg 10 B\n", rows(list, 3));
        // New holds a photo.jpg: that cut fails and keeps its source
        select(screen, "photo.jpg");
        screen.findViewById(R.id.menu_cut).performClick();
        click(list, "New");
        rows(list, 2);
        paste(screen);
        rows(list, 2);
        screen.onBackPressed();
        assertEquals("New 30 B\nold.txt 30 B\nphoto.jpg 10 B\n", rows(list, 3));

        select(screen, "old.txt");
        if (code == 2) {
            assertEquals(View.GONE, screen.findViewById(R.id.menu_rename).getVisibility());
        } else {
            screen.findViewById(R.id.menu_rename).performClick();
            type("older.txt");
            assertEquals("New 30 B\nolder.txt 30 B\nphoto.jpg 10 B\n", rows(list, 3));
            select(screen, "older.txt");
        }
        screen.findViewById(R.id.menu_delete).performClick();
        waitFor(() -> screen.findViewById(R.id.listview1) != null);
        assertEquals((code == 2 ? "old" : "older") + ".txt 30 B\n", rows(screen.findViewById(R.id.listview1), 1));
        assertEquals("Delete these items?", text(screen.getWindow().getDecorView(), R.id.textView1));
        screen.findViewById(R.id.button1).performClick();
        assertEquals("New 30 B\nphoto.jpg 10 B\n", rows(list, 2));
        assertFalse(new File(cloud, code == 2 ? "old.txt" : "older.txt").exists());
    }

    @Test
    public void copiesToLocalStorageAndToTheOtherCloudWithTheSummaryListingTheFailedItem() throws Exception {
        byte[] photo = write(new File(cloud, "photo.jpg"), 70000);
        byte[] plan = write(new File(cloud, "Docs/plan.txt"), 300);
        write(new File(cloud, "gone.txt"), 5);
        Activity screen = open();
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        rows(list, 3);
        select(screen, "Docs", "photo.jpg");
        screen.findViewById(R.id.menu_copy_1).performClick();
        assertEquals("Completed successfully", transfer(next(screen)));
        assertArrayEquals(photo, read(new File(sd, "photo.jpg")));
        assertArrayEquals(plan, read(new File(sd, "Docs/plan.txt")));

        rows(list, 3);
        select(screen, "gone.txt", "photo.jpg");
        screen.findViewById(copyToOther).performClick();
        new File(cloud, "gone.txt").delete();
        assertEquals("Completed successfully\n\nFailed:\ngone.txt", transfer(next(screen)));
        assertArrayEquals(photo, read(new File(clouds.getRoot(), other + "/photo.jpg")));
        assertFalse(new File(clouds.getRoot(), other + "/gone.txt").exists());
        // Box's copy entries drop its client: a delete after them builds it again
        select(screen, "photo.jpg");
        screen.findViewById(R.id.menu_delete).performClick();
        waitFor(() -> screen.findViewById(R.id.listview1) != null);
        rows(screen.findViewById(R.id.listview1), 1);
        screen.findViewById(R.id.button1).performClick();
        rows(list, 1);
        assertFalse(new File(cloud, "photo.jpg").exists());
    }

    @Test
    public void aLocalFileCopiedInLandsInTheFolderPickedThere() throws Exception {
        new File(cloud, "Inbox").mkdirs();
        byte[] report = write(new File(sd, "Reports/report.pdf"), 3000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagerSdCardActivity.class).putExtra("mPath", sd + "/Reports");
        ManagerSdCardActivity files = Robolectric.buildActivity(ManagerSdCardActivity.class, intent).setup().get();
        rows(files.findViewById(R.id.folder_file_lock_list), 1);
        files.OnClickSelectMode(null);
        click(files.findViewById(R.id.folder_file_lock_list), "report.pdf");
        files.OnClickShowMenu(null);
        files.findViewById(R.id.menu_copy_to_cloud).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(code - 1);
        PickFolder picker = next(files);
        AdapterView<?> folders = picker.findViewById(R.id.folder_file_lock_list);
        rows(folders, 1);
        click(folders, "Inbox");
        rows(folders, 0);
        picker.onClickBackOneStep(null);
        rows(folders, 1);
        click(folders, "Inbox");
        rows(folders, 0);
        assertEquals("Completed successfully", transfer(picker));
        assertArrayEquals(report, read(new File(cloud, "Inbox/report.pdf")));
    }

    @Test
    public void analysisSharesSortsNavigatesOpensDeletesAndCopies() throws Exception {
        byte[] big = write(new File(cloud, "Big/a.bin"), 3000);
        write(new File(cloud, "mid.jpg"), 2000);
        write(new File(cloud, "small.txt"), 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.OnClickShowPrefs(null);
        main.findViewById(R.id.menu_storage_analysis).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(code / 2);
        Activity screen = next(main);
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        String day = " | " + created(new File(cloud, "mid.jpg"), "yyyy-MM-dd") + "\n";
        assertEquals("Big 50.0% | 2.9 KB" + day + "mid.jpg 33.0% | 2 KB" + day + "small.txt 17.0% | 1,000 B" + day, rows(list, 3));
        assertEquals(33, ((ProgressBar) list.getAdapter().getView(1, null, list).findViewById(R.id.progressBar1)).getProgress());

        click(list, "Big");
        assertEquals("a.bin 100.0% | 2.9 KB" + day, rows(list, 1));
        screen.onBackPressed();
        rows(list, 3);
        click(list, "mid.jpg");
        assertEquals(ImageDetailActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(AppGlobals.sdkVersion.endsWith("/mid.jpg"));

        select(screen, "small.txt");
        screen.findViewById(R.id.menu_delete).performClick();
        waitFor(() -> screen.findViewById(R.id.listview1) != null);
        assertEquals("small.txt 17.0% | 1,000 B" + day, rows(screen.findViewById(R.id.listview1), 1));
        screen.findViewById(R.id.button1).performClick();
        assertEquals("Big 60.0% | 2.9 KB" + day + "mid.jpg 40.0% | 2 KB" + day, rows(list, 2));
        assertFalse(new File(cloud, "small.txt").exists());
        // a cut pasted where its item is already fails, and keeps the item
        select(screen, "mid.jpg");
        screen.findViewById(R.id.menu_cut).performClick();
        paste(screen);
        rows(list, 2);
        assertEquals(2000, new File(cloud, "mid.jpg").length());

        select(screen, "Big");
        // OneDrive's analysis offers three places to copy to, Box's four
        assertEquals(code == 2 ? View.GONE : View.VISIBLE, screen.findViewById(R.id.menu_copy_4).getVisibility());
        screen.findViewById(R.id.menu_copy_1).performClick();
        assertEquals("Completed successfully", transfer(next(screen)));
        assertArrayEquals(big, read(new File(sd, "Big/a.bin")));
    }
}
