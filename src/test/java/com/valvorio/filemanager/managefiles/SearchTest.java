package com.valvorio.filemanager.managefiles;

import static com.valvorio.filemanager.managefiles.FileManagerTest.dialogText;
import static com.valvorio.filemanager.Screens.transfer;
import static com.valvorio.filemanager.Screens.click;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.text;
import static com.valvorio.filemanager.Screens.toFront;
import static com.valvorio.filemanager.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.valvorio.filemanager.Screens;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.MainActivity;
import com.valvorio.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The search form and its results, run from the main screen's search button, locally and in each cloud. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static final String[] PLACES = {null, "googledrive", "onedrive", "dropbox", "box"};

    @Rule
    public TemporaryFolder clouds = new TemporaryFolder();

    private MainActivity main;
    private File sd;

    @Before
    public void connectEachCloud() throws Exception {
        System.setProperty("cloud.root", clouds.getRoot().getPath());
        sd = Environment.getExternalStorageDirectory();
        Screens.connect("connect_google_drive", "connect_onedrive", "connect_dropbox", "connect_box");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void clearRoot() {
        System.clearProperty("cloud.root");
    }

    /** Writes a file into local storage (place 0) or a cloud's folder. */
    private File put(int place, String path, String content) throws Exception {
        File f = new File(place == 0 ? sd : new File(clouds.getRoot(), PLACES[place]), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    /** Fills in the search form opened from the main screen and waits for its results. */
    private SearchResultActivity search(int place, String text, int type, int match, File start) throws Exception {
        main.OnClickSearch(null);
        SearchActivity form = next(main);
        ((EditText) form.findViewById(R.id.editText1)).setText(text);
        ((Spinner) form.findViewById(R.id.spinner1)).setSelection(type);
        ((Spinner) form.findViewById(R.id.spinner2)).setSelection(match);
        ((Spinner) form.findViewById(R.id.spinner3)).setSelection(place);
        if (start != null) {
            ((EditText) form.findViewById(R.id.editText2)).setText(start.getPath());
        }
        form.findViewById(R.id.button1).performClick();
        SearchResultActivity results = next(form);
        waitFor(() -> text(results.getWindow().getDecorView(), R.id.titletext).startsWith("Search results: "));
        return results;
    }

    private static List<String> names(SearchResultActivity results) {
        AdapterView<?> list = results.findViewById(R.id.folder_file_lock_list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.name));
        }
        return names;
    }

    /** Selects the result in select mode and picks an entry of the action menu. */
    private static void menu(SearchResultActivity results, String name, int entry) {
        results.OnClickSelectDone(null);
        results.OnClickSelectMode(null);
        click(results.findViewById(R.id.folder_file_lock_list), name);
        results.OnClickShowMenu(null);
        results.findViewById(entry).performClick();
    }

    @Test
    public void searchListsTheMatchingFilesByNameInListAndGridLocallyAndInEachCloud() throws Exception {
        put(0, "Other/report-c.txt", "x");
        for (int place = 0; place < 5; place++) {
            put(place, "Work/Report-b.txt", "x");
            put(place, "Work/old/report-a.jpg", "x");
            put(place, "Work/notes.txt", "x");
            SearchResultActivity results = search(place, "report", 0, 0, new File(sd, "Work"));
            assertEquals(PLACES[place], Arrays.asList("report-a.jpg", "Report-b.txt"), names(results));
            assertEquals("Search results: 2", text(results.getWindow().getDecorView(), R.id.titletext));

            results.findViewById(R.id.imageButton2).performClick();
            AdapterView<?> grid = results.findViewById(R.id.folder_file_lock_grid);
            assertEquals(View.VISIBLE, grid.getVisibility());
            assertEquals("Report-b.txt", text(grid.getAdapter().getView(1, null, grid), R.id.textView1));
            results.findViewById(R.id.imageButton1).performClick();
        }
    }

    @Test
    public void aResultOpensByItsTypeAndACloudResultIsDownloadedFirst() throws Exception {
        File notes = put(0, "notes.txt", "x");
        SearchResultActivity local = search(0, "notes", 0, 0, sd);
        click(local.findViewById(R.id.folder_file_lock_list), "notes.txt");
        Intent view = shadowOf(local).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain " + Uri.fromFile(notes), view.getType() + " " + view.getData());

        for (int place = 1; place < 5; place++) {
            put(place, "Pics/beach.jpg", "jpeg bytes " + place);
            SearchResultActivity results = search(place, "beach", 0, 0, null);
            results.findViewById(R.id.imageButton2).performClick();
            AdapterView<?> grid = results.findViewById(R.id.folder_file_lock_grid);
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
            ImageDetailActivity image = next(results);
            assertEquals("beach.jpg", text(image.getWindow().getDecorView(), R.id.titletext));
            assertEquals("jpeg bytes " + place, new String(Files.readAllBytes(new File(AppGlobals.sdkVersion).toPath())));
        }
    }

    @Test
    public void anImageDeletedInTheViewerLeavesTheResults() throws Exception {
        File beach = put(0, "Pics/beach.png", "x");
        put(0, "Pics/beach-2.png", "x");
        SearchResultActivity results = search(0, "beach", 0, 0, sd);
        click(results.findViewById(R.id.folder_file_lock_list), "beach.png");
        ImageDetailActivity image = next(results);
        image.findViewById(R.id.button2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertFalse(beach.exists());
        toFront(results);
        waitFor(() -> names(results).equals(Arrays.asList("beach-2.png")));
    }

    @Test
    public void aLocalResultIsSharedRenamedAndDeletedAfterConfirming() throws Exception {
        File report = put(0, "Work/report.txt", "x");
        SearchResultActivity results = search(0, "report", 0, 0, sd);

        menu(results, "report.txt", R.id.menu_share);
        Intent chooser = shadowOf(results).getNextStartedActivity();
        assertEquals(Uri.fromFile(report), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        menu(results, "report.txt", R.id.menu_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("report-2024.txt");
        rename.findViewById(R.id.button1).performClick();
        assertTrue(new File(sd, "Work/report-2024.txt").exists());
        assertEquals(Arrays.asList("report-2024.txt"), names(results));

        menu(results, "report-2024.txt", R.id.menu_details);
        assertTrue(dialogText(R.id.dMessage), dialogText(R.id.dMessage).contains("Path: " + new File(sd, "Work/report-2024.txt").getPath()));

        menu(results, "report-2024.txt", R.id.menu_delete);
        waitFor(() -> results.findViewById(R.id.listview1) != null && results.findViewById(R.id.listview1).getVisibility() == View.VISIBLE);
        results.findViewById(R.id.button1).performClick();
        waitFor(() -> names(results).isEmpty());
        assertFalse(new File(sd, "Work/report-2024.txt").exists());
    }

    @Test
    public void aCloudResultShowsItsPathRenamesAndIsDeletedAfterConfirming() throws Exception {
        for (int place = 1; place < 5; place++) {
            File folder = new File(clouds.getRoot(), PLACES[place] + "/Work/2024");
            put(place, "Work/2024/report.txt", "x");
            put(place, "Work/2024/draft-report.txt", "x");
            SearchResultActivity results = search(place, "report", 0, 0, null);
            menu(results, "report.txt", R.id.menu_details);
            assertTrue(PLACES[place], dialogText(R.id.dMessage).contains("Path: /Work/2024/"));

            if (place != 2) {
                menu(results, "report.txt", R.id.menu_rename);
                Dialog rename = ShadowDialog.getLatestDialog();
                ((EditText) rename.findViewById(R.id.editText1)).setText("final.txt");
                rename.findViewById(R.id.button1).performClick();
                waitFor(() -> names(results).contains("final.txt"));
                assertTrue(PLACES[place], new File(folder, "final.txt").exists());
            }
            menu(results, "draft-report.txt", R.id.menu_delete);
            waitFor(() -> results.findViewById(R.id.listview1) != null && results.findViewById(R.id.listview1).getVisibility() == View.VISIBLE);
            results.findViewById(R.id.button1).performClick();
            waitFor(() -> names(results).size() == 1);
            assertFalse(PLACES[place], new File(folder, "draft-report.txt").exists());
        }
    }

    @Test
    public void aResultIsCopiedThroughPickFolderWhole() throws Exception {
        byte[] bytes = new byte[300000];
        new Random(3).nextBytes(bytes);
        Files.write(put(0, "Work/song.mp3", "").toPath(), bytes);
        Files.write(put(3, "Music/tune.mp3", "").toPath(), bytes);
        Files.write(put(1, "Music/track.mp3", "").toPath(), bytes);

        // local to Box
        SearchResultActivity results = search(0, "song", 0, 0, sd);
        menu(results, "song.mp3", R.id.menu_copy_to_1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        transfer(next(results));
        assertArrayEquals(bytes, Files.readAllBytes(new File(clouds.getRoot(), "box/song.mp3").toPath()));

        // Dropbox to local
        results = search(3, "tune", 0, 0, null);
        menu(results, "tune.mp3", R.id.menu_copy_to_1);
        transfer(next(results));
        assertArrayEquals(bytes, Files.readAllBytes(new File(sd, "tune.mp3").toPath()));

        // Google Drive to OneDrive
        results = search(1, "track", 0, 0, null);
        menu(results, "track.mp3", R.id.menu_copy_to_2);
        transfer(next(results));
        assertArrayEquals(bytes, Files.readAllBytes(new File(clouds.getRoot(), "onedrive/track.mp3").toPath()));
    }

    @Test
    public void anEmptyTextFindsEveryLocalFileUnderTheStartFolder() throws Exception {
        put(0, "Work/a.txt", "x");
        put(0, "Work/deep/b.bin", "x");
        put(0, "Else/c.txt", "x");
        assertEquals(Arrays.asList("a.txt", "b.bin"), names(search(0, "", 0, 0, new File(sd, "Work"))));
    }

    @Test
    public void theTypeFilterKeepsEachTypesExtensionsLocallyOnDriveAndOnOneDrive() throws Exception {
        for (String name : new String[]{"a.jpg", "b.avi", "c.mp3", "d.pdf", "e.zip"}) {
            put(0, name, "x");
            put(1, name, "x");
            put(2, name, "x");
        }
        String[] expected = {"a.jpg, b.avi, c.mp3, d.pdf, e.zip", "a.jpg", "b.avi", "c.mp3", "d.pdf"};
        for (int type = 0; type < 5; type++) {
            assertEquals(expected[type], String.join(", ", names(search(0, "", type, 0, sd))));
        }
        assertEquals(Arrays.asList("a.jpg"), names(search(1, "", 1, 0, null)));
        assertEquals(Arrays.asList("d.pdf"), names(search(2, "", 4, 0, null)));
    }

    @Test
    public void theMatchOptionTakesNamesThatContainOrAreTheText() throws Exception {
        for (int place = 0; place < 2; place++) {
            put(place, "report.txt", "x");
            put(place, "old-report.txt", "x");
            assertEquals(Arrays.asList("old-report.txt", "report.txt"), names(search(place, "report", 0, 0, sd)));
            assertEquals(Arrays.asList("report.txt"), names(search(place, "report.txt", 0, 1, sd)));
        }
    }

    @Test
    public void aCloudQueryKeepsTheTextWhole() throws Exception {
        put(1, "Bob's plan.txt", "x");
        put(1, "Bob.txt", "x");
        put(2, "R&D plan.txt", "x");
        put(2, "report.txt", "x");
        assertEquals(Arrays.asList("Bob's plan.txt"), names(search(1, "Bob's", 0, 0, null)));
        assertEquals(Arrays.asList("R&D plan.txt"), names(search(2, "R&D", 0, 0, null)));
    }
}
