/*
 * Drives the OneDrive manager and storage analysis screens through Robolectric, on real files
 * placed under a temporary folder that the cloud.root property points the clouds at. Each test
 * writes its files first, then opens the screen with open() or the analysis menu, and checks rows,
 * icons, crumbs, started intents and the bytes that reach local storage or the other cloud. The
 * cloud folder is clouds root plus name, and the other cloud's folder is clouds root plus other.
 * The fields name, other, code, copyToOther and space fix which cloud runs, and both the menu
 * choices and the expected results branch on code.
 */
package com.valvorio.filemanager.managefiles;

import static com.valvorio.filemanager.Screens.type;
import static com.valvorio.filemanager.Screens.click;
import static com.valvorio.filemanager.Screens.descriptions;
import static com.valvorio.filemanager.Screens.menu;
import static com.valvorio.filemanager.Screens.names;
import static com.valvorio.filemanager.Screens.random;
import static com.valvorio.filemanager.Screens.rows;
import static com.valvorio.filemanager.Screens.select;
import static com.valvorio.filemanager.Screens.showMenu;
import static com.valvorio.filemanager.Screens.write;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.tap;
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
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * The jobs of the OneDrive manager and analysis, on files put in the OneDrive folder, from the main
 * screen. BoxManagerTest runs the same jobs on Box.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveManagerTest {

    /**
     * Gives each test a fresh root, so files from one test never reach the listings of another.
     */
    @Rule
    public TemporaryFolder clouds = new TemporaryFolder();
    /** The cloud under test, its code, the other cloud, and that one's copy entry in the menu. */
    String name = "onedrive", other = "box";
    /**
     * code 2 picks OneDrive in open(); it also picks the dialog items code - 1 = 1 and code / 2 =
     * 1, and the expected values where rename and the fourth copy entry are hidden.
     */
    int code = 2, copyToOther = R.id.menu_copy_4, space = R.id.onedrive_text_space;
    /** A file whose last progress report the download dialog draws: here one report, of 64 KB at most. */
    int progressBytes = 5000;
    /**
     * sd is where the copy entries to local storage land; cloud is set in connectBoth before each
     * test.
     */
    File cloud, sd = Environment.getExternalStorageDirectory();

    @Before
    public void connectBoth() throws Exception {
        // Both properties are set before any activity is built, so the screens open by open()
        // already see the temporary root and the address returned by OneDriveQuotaServer.start().
        System.setProperty("cloud.root", clouds.getRoot().getPath());
        System.setProperty("onedrive.api.base", OneDriveQuotaServer.start());
        // The cloud's folder sits directly under the root, as root/onedrive, which is where the
        // files written by each test are listed from.
        cloud = clouds.newFolder(name);
        Screens.connect("connect_onedrive", "connect_box");
    }

    private Activity open() throws Exception {
        // setup() runs the activity through create, start and resume, so its buttons can be
        // clicked at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (code == 2) main.OnClickOneDrive(null); else main.OnClickBox(null);
        // next hands back the screen that the click started, here the cloud's file list.
        return next(main);
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** The drawable name of the icon of the list's row. */
    static String icon(AdapterView<?> list, int row, int id) {
        // A null convertView makes the adapter inflate a new row, so the icon read is the one
        // bound for that row, whatever the list has drawn.
        ImageView icon = list.getAdapter().getView(row, null, list).findViewById(id);
        // The shadow of the background drawable records the resource it was made from; the entry
        // name turns that id into a name such as folder or file_image for the comparisons.
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    static Intent started(Activity screen) throws Exception {
        // A one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals; getNextStartedActivity also consumes the intent, so each call
        // sees a new one.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    static CharSequence created(File file, String pattern) throws Exception {
        // Formats the file's creation time, not its modified time, with the same pattern the
        // screen is set to use, so the expected string matches the row.
        return DateFormat.format(pattern, Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis());
    }

    /** Pastes the clipboard in the folder shown, through the clipboard panel. */
    static void paste(Activity screen) throws Exception {
        screen.findViewById(R.id.imageButton3).performClick();
        // The panel's list must be shown before button1 is pressed; the wait then lasts until the
        // paste dialog closes, so callers read the list only after the paste finished.
        waitFor(() -> screen.findViewById(R.id.listview1) != null && screen.findViewById(R.id.listview1).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.button1).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Confirms the folder picked once PickFolder shows it, runs the copy and returns its summary. */
    static String transfer(PickFolder picker) throws Exception {
        // Waits until the picker shows button1, which Screens.transfer then uses to run the copy;
        // trim drops the spaces around the summary text.
        waitFor(() -> picker.findViewById(R.id.button1).isShown());
        return Screens.transfer(picker).trim();
    }

    @Test
    public void listsTheRootAndASubFolderInListAndGridWithCrumbs() throws Exception {
        // Docs holds the subfolder Work and the 2048-byte plan.txt; photo.jpg at the root is 10
        // bytes, which shows as "10 B" while 2048 bytes shows as "2 KB".
        new File(cloud, "Docs/Work").mkdirs();
        write(new File(cloud, "Docs/plan.txt"), random(2048));
        write(new File(cloud, "photo.jpg"), random(10));
        Activity screen = open();
        AdapterView<?> list = rows(screen, "Docs, photo.jpg");
        assertEquals("2 KB; 10 B", descriptions(list));
        assertEquals("folder file_image", icon(list, 0, R.id.icon) + " " + icon(list, 1, R.id.icon));

        click(list, "Docs");
        // Work is empty, so its row shows 0 B.
        assertEquals("0 B; 2 KB", descriptions(rows(screen, "Work, plan.txt")));
        click(list, "Work");
        rows(screen, "");
        ViewGroup path = screen.findViewById(R.id.path);
        // Each crumb ends with a newline in texts, so two levels read as "Docs\nWork\n".
        assertEquals("Docs\nWork\n", texts(path));
        // Tapping the crumb at child index 1 goes back to Docs and drops Work from the trail.
        path.getChildAt(1).findViewById(R.id.path_text).performClick();
        assertEquals("0 B; 2 KB", descriptions(rows(screen, "Work, plan.txt")));
        assertEquals("Docs\n", texts(path));

        // imageButton2 switches the folder view to the grid, and the grid keeps the order of the
        // list.
        screen.findViewById(R.id.imageButton2).performClick();
        AdapterView<?> grid = screen.findViewById(R.id.folder_file_lock_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals("plan.txt file_txt", text(grid.getAdapter().getView(1, null, grid), R.id.textView1) + " " + icon(grid, 1, R.id.imageView1));
        // Back goes up from Docs to the root and stays in grid view, with no crumbs left.
        screen.onBackPressed();
        waitFor(() -> grid.getVisibility() == View.VISIBLE && names(grid).equals("Docs, photo.jpg"));
        assertEquals("", texts(path));
    }

    @Test
    public void aFolderIsToldFromAFileNotByItsNameAndItsDateIsItsCreationTime() throws Exception {
        // A folder named like an image, beside a file with no extension, checks that the kind
        // comes from the file system and not from the name.
        File album = new File(cloud, "Album.jpg");
        album.mkdirs();
        write(new File(cloud, "README"), random(3));
        // The date pattern is stored before open(), so the list reads it when it builds its rows.
        FileUtils.setStringPreference(RuntimeEnvironment.getApplication(), "list_date_preference", "yyyy-MM-dd HH:mm:ss");
        Activity screen = open();
        AdapterView<?> list = rows(screen, "Album.jpg, README");
        assertEquals(created(album, "yyyy-MM-dd HH:mm:ss"), text(list.getAdapter().getView(0, null, list), R.id.description_2));
        assertEquals("folder file", icon(list, 0, R.id.icon) + " " + icon(list, 1, R.id.icon));
        click(list, "README");
        // A file whose type is not known opens a dialog holding R.id.general instead of starting a
        // viewer.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.general) != null);
        click(list, "Album.jpg");
        // Album.jpg opens as a folder, and it is empty.
        rows(screen, "");
    }

    @Test
    public void opensEachFileByItsTypeOnceDownloadedWithProgressTo100() throws Exception {
        // note.txt has progressBytes bytes; the other four files are 10 bytes each.
        write(new File(cloud, "note.txt"), random(progressBytes));
        for (String file : new String[]{"photo.jpg", "song.mp3", "clip.mp4", "data.bin"}) {
            write(new File(cloud, file), random(10));
        }
        Activity screen = open();
        AdapterView<?> list = rows(screen, "clip.mp4, data.bin, note.txt, photo.jpg, song.mp3");

        click(list, "note.txt");
        // The text file is opened through a chooser whose inner intent carries the MIME type and
        // the downloaded file.
        Intent text = started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        // The downloaded copy must hold the same bytes as the cloud file, and the download
        // dialog's bar must end at 100.
        assertArrayEquals(random(progressBytes), read(new File(text.getData().getPath())));
        assertEquals(100, ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressBar2)).getProgress());
        click(list, "photo.jpg");
        // Images, audio and video each go to their own player screen, with the downloaded path
        // left in the matching static field.
        assertEquals(ImageDetailActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(AppGlobals.imagePath.endsWith("/photo.jpg"));
        click(list, "song.mp3");
        assertTrue(started(screen).getComponent().getClassName().endsWith(".AudioPlayerActivity"));
        assertTrue(AudioPlayService.audioFileLocation.endsWith("/song.mp3"));
        click(list, "clip.mp4");
        assertTrue(started(screen).getComponent().getClassName().endsWith(".VideoPlayerActivity"));
        assertTrue(AppGlobals.videoPath.endsWith("/clip.mp4"));
        click(list, "data.bin");
        // For the unknown type, tapping general in the dialog starts a chooser whose inner intent
        // points at the downloaded data.bin.
        tap(R.id.general);
        Intent other = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(other.getData().getPath().endsWith("/data.bin"));
    }

    @Test
    public void createsFoldersRenamesDeletesCutsAndCopies() throws Exception {
        write(new File(cloud, "photo.jpg"), random(10));
        write(new File(cloud, "song.mp3"), random(20));
        write(new File(cloud, "old.txt"), random(30));
        Activity screen = open();
        AdapterView<?> list = rows(screen, "old.txt, photo.jpg, song.mp3");
        // imageButton4 asks for a folder name, and type enters New; the new folder is empty, so it
        // shows 0 B.
        screen.findViewById(R.id.imageButton4).performClick();
        type("New");
        assertEquals("0 B; 30 B; 10 B; 20 B", descriptions(rows(screen, "New, old.txt, photo.jpg, song.mp3")));

        // photo.jpg is copied into New and pasted there, leaving the source at the root.
        select(screen, "photo.jpg");
        menu(screen, R.id.menu_copy);
        click(list, "New");
        rows(screen, "");
        paste(screen);
        assertEquals("10 B", descriptions(rows(screen, "photo.jpg")));
        screen.onBackPressed();
        rows(screen, "New, old.txt, photo.jpg, song.mp3");
        // a copy that was not pasted gives the clipboard up to a cut chosen by a long press
        select(screen, "old.txt");
        menu(screen, R.id.menu_copy);
        ((ListView) list).getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(3, null, list), 3, 3);
        // The long press on row 3, song.mp3, makes it the one selected, so this cut moves song.mp3
        // and old.txt stays at the root.
        menu(screen, R.id.menu_cut);
        click(list, "New");
        rows(screen, "photo.jpg");
        paste(screen);
        assertEquals("10 B; 20 B", descriptions(rows(screen, "photo.jpg, song.mp3")));
        screen.onBackPressed();
        // New now holds photo.jpg and song.mp3, so its row shows their sum: 10 + 20 = 30 B.
        assertEquals("30 B; 30 B; 10 B", descriptions(rows(screen, "New, old.txt, photo.jpg")));
        // New holds a photo.jpg: that cut fails and keeps its source
        select(screen, "photo.jpg");
        menu(screen, R.id.menu_cut);
        click(list, "New");
        rows(screen, "photo.jpg, song.mp3");
        paste(screen);
        // The list inside New stays unchanged after the failed paste, and the root still shows
        // photo.jpg.
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        rows(screen, "photo.jpg, song.mp3");
        screen.onBackPressed();
        assertEquals("30 B; 30 B; 10 B", descriptions(rows(screen, "New, old.txt, photo.jpg")));

        select(screen, "old.txt");
        // The rename steps run only for a cloud other than OneDrive; for OneDrive, old.txt keeps
        // its name and is the one deleted.
        if (code != 2) {
            menu(screen, R.id.menu_rename);
            type("older.txt");
            rows(screen, "New, older.txt, photo.jpg");
            select(screen, "older.txt");
        }
        // OneDrive's menu hides rename
        showMenu(screen);
        assertEquals(code == 2 ? View.GONE : View.VISIBLE, screen.findViewById(R.id.menu_rename).getVisibility());
        screen.findViewById(R.id.menu_delete).performClick();
        // The confirm view lists the names of the items to delete before button1 is pressed.
        waitFor(() -> names(screen.findViewById(R.id.listview1)).equals(code == 2 ? "old.txt" : "older.txt"));
        assertEquals("Delete these items?", text(screen.getWindow().getDecorView(), R.id.textView1));
        screen.findViewById(R.id.button1).performClick();
        assertEquals("30 B; 10 B", descriptions(rows(screen, "New, photo.jpg")));
        // The delete reaches the cloud's folder on disk, not only the list.
        assertFalse(new File(cloud, code == 2 ? "old.txt" : "older.txt").exists());
    }

    @Test
    public void copiesToLocalStorageAndToTheOtherCloudWithTheSummaryListingTheFailedItem() throws Exception {
        // photo.jpg has 70000 bytes, more than 64 KB and far more than progressBytes; Docs holds a
        // 300-byte file, so copying the folder also copies its contents.
        write(new File(cloud, "photo.jpg"), random(70000));
        write(new File(cloud, "Docs/plan.txt"), random(300));
        write(new File(cloud, "gone.txt"), random(5));
        Activity screen = open();
        rows(screen, "Docs, gone.txt, photo.jpg");
        select(screen, "Docs", "photo.jpg");
        // menu_copy_1 copies to local storage through PickFolder, with the folder tree rebuilt
        // under sd.
        menu(screen, R.id.menu_copy_1);
        assertEquals("Completed successfully", transfer(next(screen)));
        assertArrayEquals(random(70000), read(new File(sd, "photo.jpg")));
        assertArrayEquals(random(300), read(new File(sd, "Docs/plan.txt")));

        rows(screen, "Docs, gone.txt, photo.jpg");
        select(screen, "gone.txt", "photo.jpg");
        // copyToOther sends both files to the other cloud, whose folder is root/box.
        menu(screen, copyToOther);
        // gone.txt is removed after the entry is chosen but before the copy runs, so only that
        // item fails and the summary lists it after "Failed:".
        new File(cloud, "gone.txt").delete();
        assertEquals("Completed successfully\n\nFailed:\ngone.txt", transfer(next(screen)));
        assertArrayEquals(random(70000), read(new File(clouds.getRoot(), other + "/photo.jpg")));
        assertFalse(new File(clouds.getRoot(), other + "/gone.txt").exists());
        // Box's copy entries drop its client: a delete after them builds it again
        select(screen, "photo.jpg");
        menu(screen, R.id.menu_delete);
        waitFor(() -> names(screen.findViewById(R.id.listview1)).equals("photo.jpg"));
        screen.findViewById(R.id.button1).performClick();
        // Only Docs is left once photo.jpg is deleted.
        rows(screen, "Docs");
        assertFalse(new File(cloud, "photo.jpg").exists());
    }

    @Test
    public void aLocalFileCopiedInLandsInTheFolderPickedThere() throws Exception {
        new File(cloud, "Inbox").mkdirs();
        // The source is a local file in sd/Reports, listed by the local file screen opened on that
        // path through the mPath extra.
        write(new File(sd, "Reports/report.pdf"), random(3000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagerSdCardActivity.class).putExtra("mPath", sd + "/Reports");
        ManagerSdCardActivity files = Robolectric.buildActivity(ManagerSdCardActivity.class, intent).setup().get();
        rows(files, "report.pdf");
        select(files, "report.pdf");
        menu(files, R.id.menu_copy_to_cloud);
        // Item code - 1 of the cloud dialog is item 1 for OneDrive.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(code - 1);
        PickFolder picker = next(files);
        // The picker goes into Inbox, back one step, and into Inbox again, so the copy goes to the
        // folder shown last, not the first one entered.
        click(rows(picker, "Inbox"), "Inbox");
        rows(picker, "");
        picker.onClickBackOneStep(null);
        click(rows(picker, "Inbox"), "Inbox");
        rows(picker, "");
        assertEquals("Completed successfully", transfer(picker));
        // The file lands in cloud/Inbox with its bytes unchanged.
        assertArrayEquals(random(3000), read(new File(cloud, "Inbox/report.pdf")));
    }

    @Test
    public void analysisSharesSortsNavigatesOpensDeletesAndCopies() throws Exception {
        // Sizes 3000, 2000 and 1000 bytes give a total of 6000, which the analysis rows share out
        // as percentages.
        write(new File(cloud, "Big/a.bin"), random(3000));
        write(new File(cloud, "mid.jpg"), random(2000));
        write(new File(cloud, "small.txt"), random(1000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.OnClickShowPrefs(null);
        main.findViewById(R.id.menu_storage_analysis).performClick();
        // Item code / 2 of the analysis dialog is item 1 for OneDrive.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(code / 2);
        Activity screen = next(main);
        AdapterView<?> list = rows(screen, "Big, mid.jpg, small.txt");
        // Each row ends with the creation day of mid.jpg, as all three files are made at once.
        String day = " | " + created(new File(cloud, "mid.jpg"), "yyyy-MM-dd");
        // Percents round to whole numbers: 3000/6000 = 50.0%, 2000/6000 = 33.3 to 33.0%, 1000/6000
        // = 16.7 to 17.0%; 3000 B shows as 2.9 KB, 2000 B as 2 KB, and 1000 B, under 1 KB, as
        // "1,000 B".
        assertEquals("50.0% | 2.9 KB" + day + "; 33.0% | 2 KB" + day + "; 17.0% | 1,000 B" + day, descriptions(list));
        // The row's bar shows the same rounded percent, 33, as its text.
        assertEquals(33, ((ProgressBar) list.getAdapter().getView(1, null, list).findViewById(R.id.progressBar1)).getProgress());

        click(list, "Big");
        // Inside Big, a.bin is all of that folder's size, so it shows 100.0%.
        assertEquals("100.0% | 2.9 KB" + day, descriptions(rows(screen, "a.bin")));
        screen.onBackPressed();
        rows(screen, "Big, mid.jpg, small.txt");
        click(list, "mid.jpg");
        assertEquals(ImageDetailActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(AppGlobals.imagePath.endsWith("/mid.jpg"));

        select(screen, "small.txt");
        menu(screen, R.id.menu_delete);
        waitFor(() -> names(screen.findViewById(R.id.listview1)).equals("small.txt"));
        // The delete confirmation shows the row in the analysis form, with percent, size and day.
        assertEquals("17.0% | 1,000 B" + day, descriptions(screen.findViewById(R.id.listview1)));
        screen.findViewById(R.id.button1).performClick();
        // After the delete the total is 5000: 3000/5000 = 60.0% and 2000/5000 = 40.0%.
        assertEquals("60.0% | 2.9 KB" + day + "; 40.0% | 2 KB" + day, descriptions(rows(screen, "Big, mid.jpg")));
        assertFalse(new File(cloud, "small.txt").exists());
        // a cut pasted where its item is already fails, and keeps the item
        select(screen, "mid.jpg");
        menu(screen, R.id.menu_cut);
        paste(screen);
        rows(screen, "Big, mid.jpg");
        // mid.jpg keeps its 2000 bytes.
        assertEquals(2000, new File(cloud, "mid.jpg").length());

        select(screen, "Big");
        // OneDrive's analysis offers three places to copy to, Box's four
        showMenu(screen);
        assertEquals(code == 2 ? View.GONE : View.VISIBLE, screen.findViewById(R.id.menu_copy_4).getVisibility());
        // Copying the folder Big to local storage brings its file a.bin into sd/Big.
        screen.findViewById(R.id.menu_copy_1).performClick();
        assertEquals("Completed successfully", transfer(next(screen)));
        assertArrayEquals(random(3000), read(new File(sd, "Big/a.bin")));
    }
}
