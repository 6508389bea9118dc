/*
 * Runs the search form from the main screen against local storage and each of four clouds, all
 * kept under a temporary root named by the cloud.root property. search() fills the form, picks the
 * place by its index in PLACES, waits for the results title, and returns the results screen. The
 * tests then check the names listed, opening by type, share, rename, details, delete and copy from
 * a result. They also check that the type and match spinners filter names, and that text with
 * spaces, apostrophes or ampersands reaches the search whole.
 */
package com.valvorio.filemanager.managefiles;

import static com.valvorio.filemanager.Screens.transfer;
import static com.valvorio.filemanager.Screens.click;
import static com.valvorio.filemanager.Screens.dialogText;
import static com.valvorio.filemanager.Screens.names;
import static com.valvorio.filemanager.Screens.random;
import static com.valvorio.filemanager.Screens.rows;
import static com.valvorio.filemanager.Screens.select;
import static com.valvorio.filemanager.Screens.write;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.tap;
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
import com.valvorio.filemanager.FileUtils;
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

/** The search form and its results, run from the main screen's search button, locally and in each cloud. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The index matches the place spinner; entry 0 is local storage and has no cloud folder, so it
     * is null.
     */
    private static final String[] PLACES = {null, "googledrive", "onedrive", "dropbox", "box"};

    @Rule
    public TemporaryFolder clouds = new TemporaryFolder();

    private MainActivity main;
    private File sd;

    @Before
    public void connectEachCloud() throws Exception {
        // The property is set before the main screen is built in this method and is cleared after
        // each test.
        System.setProperty("cloud.root", clouds.getRoot().getPath());
        sd = Environment.getExternalStorageDirectory();
        Screens.connect("connect_google_drive", "connect_onedrive", "connect_dropbox", "connect_box");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void clearRoot() {
        System.clearProperty("cloud.root");
    }

    /** Local storage (place 0) or the cloud's folder. */
    private File folder(int place) {
        // Each cloud's folder sits under the temporary root, named by its PLACES entry.
        return place == 0 ? sd : new File(clouds.getRoot(), PLACES[place]);
    }

    /** Fills in the search form opened from the main screen and waits for its results. */
    private SearchResultActivity search(int place, String text, int type, int match, File start) throws Exception {
        main.OnClickSearch(null);
        // next hands back the SearchActivity started by the search button.
        SearchActivity form = next(main);
        ((EditText) form.findViewById(R.id.editText1)).setText(text);
        ((Spinner) form.findViewById(R.id.spinner1)).setSelection(type);
        ((Spinner) form.findViewById(R.id.spinner2)).setSelection(match);
        ((Spinner) form.findViewById(R.id.spinner3)).setSelection(place);
        // The start folder is optional; with null, editText2 keeps its default text.
        if (start != null) {
            ((EditText) form.findViewById(R.id.editText2)).setText(start.getPath());
        }
        form.findViewById(R.id.button1).performClick();
        SearchResultActivity results = next(form);
        // The title begins with "Search results: " only once the search is done, so callers read
        // the rows after it finished.
        waitFor(() -> text(results.getWindow().getDecorView(), R.id.titletext).startsWith("Search results: "));
        return results;
    }

    /** Selects only the result and picks an entry of the action menu. */
    private static void menu(SearchResultActivity results, String name, int entry) throws Exception {
        // OnClickSelectDone runs before each select, so a screen used for an earlier menu entry
        // starts the new selection again.
        results.OnClickSelectDone(null);
        select(results, name);
        Screens.menu(results, entry);
    }

    @Test
    public void searchListsTheMatchingFilesByNameInListAndGridLocallyAndInEachCloud() throws Exception {
        // report-c.txt lies outside Work, so the local search from sd/Work never lists it.
        write(new File(sd, "Other/report-c.txt"), "x".getBytes());
        for (int place = 0; place < 5; place++) {
            // In each place, Work holds two names containing report, in either case and one in a
            // subfolder, and notes.txt, which does not match.
            write(new File(folder(place), "Work/Report-b.txt"), "x".getBytes());
            write(new File(folder(place), "Work/old/report-a.jpg"), "x".getBytes());
            write(new File(folder(place), "Work/notes.txt"), "x".getBytes());
            // Text report, type 0 and match 0 list both report files, sorted with case ignored:
            // report-a.jpg, then Report-b.txt.
            SearchResultActivity results = search(place, "report", 0, 0, new File(sd, "Work"));
            rows(results, "report-a.jpg, Report-b.txt");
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
        // A local result opens at once, through a chooser carrying its MIME type and its file URI.
        File notes = write(new File(sd, "notes.txt"), "x".getBytes());
        SearchResultActivity local = search(0, "notes", 0, 0, sd);
        click(local.findViewById(R.id.folder_file_lock_list), "notes.txt");
        Intent view = shadowOf(local).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain " + Uri.fromFile(notes), view.getType() + " " + view.getData());

        for (int place = 1; place < 5; place++) {
            // Each cloud's file holds its place number, so the bytes read back show that the file
            // came from that cloud.
            write(new File(folder(place), "Pics/beach.jpg"), ("jpeg bytes " + place).getBytes());
            SearchResultActivity results = search(place, "beach", 0, 0, null);
            results.findViewById(R.id.imageButton2).performClick();
            AdapterView<?> grid = results.findViewById(R.id.folder_file_lock_grid);
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            // peekNextStartedActivity leaves the intent in place for next to take.
            waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
            ImageDetailActivity image = next(results);
            assertEquals("beach.jpg", text(image.getWindow().getDecorView(), R.id.titletext));
            assertEquals("jpeg bytes " + place, new String(Files.readAllBytes(new File(AppGlobals.imagePath).toPath())));
        }
    }

    @Test
    public void anImageDeletedInTheViewerLeavesTheResults() throws Exception {
        // Both images match beach, so the results still hold one row once beach.png is deleted.
        File beach = write(new File(sd, "Pics/beach.png"), "x".getBytes());
        write(new File(sd, "Pics/beach-2.png"), "x".getBytes());
        SearchResultActivity results = search(0, "beach", 0, 0, sd);
        click(results.findViewById(R.id.folder_file_lock_list), "beach.png");
        ImageDetailActivity image = next(results);
        // button2 in the viewer asks to delete, and tapping button1 confirms it.
        image.findViewById(R.id.button2).performClick();
        tap(R.id.button1);
        assertFalse(beach.exists());
        // The results screen must come to the front to refresh, after which only beach-2.png
        // remains.
        toFront(results);
        rows(results, "beach-2.png");
    }

    @Test
    public void aLocalResultIsSharedRenamedAndDeletedAfterConfirming() throws Exception {
        File report = write(new File(sd, "Work/report.txt"), "x".getBytes());
        SearchResultActivity results = search(0, "report", 0, 0, sd);

        menu(results, "report.txt", R.id.menu_share);
        Intent chooser = shadowOf(results).getNextStartedActivity();
        // The share chooser's inner intent carries the file's URI as its stream.
        assertEquals(Uri.fromFile(report), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        menu(results, "report.txt", R.id.menu_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("report-2024.txt");
        rename.findViewById(R.id.button1).performClick();
        assertTrue(new File(sd, "Work/report-2024.txt").exists());
        rows(results, "report-2024.txt");

        menu(results, "report-2024.txt", R.id.menu_details);
        // The assert message is the dialog text, so a failure shows what the details dialog held.
        assertTrue(dialogText(R.id.dMessage), dialogText(R.id.dMessage).contains("Path: " + new File(sd, "Work/report-2024.txt").getPath()));

        menu(results, "report-2024.txt", R.id.menu_delete);
        waitFor(() -> results.findViewById(R.id.listview1) != null && results.findViewById(R.id.listview1).getVisibility() == View.VISIBLE);
        results.findViewById(R.id.button1).performClick();
        // After the confirm, the list is empty and the file is gone from disk.
        rows(results, "");
        assertFalse(new File(sd, "Work/report-2024.txt").exists());
    }

    @Test
    public void aCloudResultShowsItsPathRenamesAndIsDeletedAfterConfirming() throws Exception {
        for (int place = 1; place < 5; place++) {
            // Same folder as folder(place) plus Work/2024, used for the disk checks.
            File folder = new File(clouds.getRoot(), PLACES[place] + "/Work/2024");
            write(new File(folder(place), "Work/2024/report.txt"), "x".getBytes());
            write(new File(folder(place), "Work/2024/draft-report.txt"), "x".getBytes());
            SearchResultActivity results = search(place, "report", 0, 0, null);
            menu(results, "report.txt", R.id.menu_details);
            // A cloud result shows its path from the cloud's root, not from the temporary folder.
            assertTrue(PLACES[place], dialogText(R.id.dMessage).contains("Path: /Work/2024/"));

            // OneDrive, place 2, is skipped here, as its menu hides rename.
            if (place != 2) {
                menu(results, "report.txt", R.id.menu_rename);
                Dialog rename = ShadowDialog.getLatestDialog();
                ((EditText) rename.findViewById(R.id.editText1)).setText("final.txt");
                rename.findViewById(R.id.button1).performClick();
                waitFor(() -> names(results.findViewById(R.id.folder_file_lock_list)).contains("final.txt"));
                assertTrue(PLACES[place], new File(folder, "final.txt").exists());
            }
            menu(results, "draft-report.txt", R.id.menu_delete);
            waitFor(() -> results.findViewById(R.id.listview1) != null && results.findViewById(R.id.listview1).getVisibility() == View.VISIBLE);
            results.findViewById(R.id.button1).performClick();
            // The delete is awaited on the list first, then checked on disk, for each cloud.
            waitFor(() -> !names(results.findViewById(R.id.folder_file_lock_list)).contains("draft-report.txt"));
            assertFalse(PLACES[place], new File(folder, "draft-report.txt").exists());
        }
    }

    @Test
    public void aResultIsCopiedThroughPickFolderWhole() throws Exception {
        // 300000 bytes checks that large files are copied whole, not only their first part.
        byte[] bytes = random(300000);
        write(new File(sd, "Work/song.mp3"), bytes);
        write(new File(folder(3), "Music/tune.mp3"), bytes);
        write(new File(folder(1), "Music/track.mp3"), bytes);

        // local to Box
        SearchResultActivity results = search(0, "song", 0, 0, sd);
        // From a local result, menu_copy_to_1 opens a list of clouds, and item 3 sends the file to
        // root/box.
        menu(results, "song.mp3", R.id.menu_copy_to_1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        transfer(next(results));
        assertArrayEquals(bytes, Files.readAllBytes(new File(clouds.getRoot(), "box/song.mp3").toPath()));

        // Dropbox to local
        results = search(3, "tune", 0, 0, null);
        // From a Dropbox result, menu_copy_to_1 copies to sd with no dialog.
        menu(results, "tune.mp3", R.id.menu_copy_to_1);
        transfer(next(results));
        assertArrayEquals(bytes, Files.readAllBytes(new File(sd, "tune.mp3").toPath()));

        // Google Drive to OneDrive
        results = search(1, "track", 0, 0, null);
        // From a Google Drive result, menu_copy_to_2 copies to root/onedrive.
        menu(results, "track.mp3", R.id.menu_copy_to_2);
        transfer(next(results));
        assertArrayEquals(bytes, Files.readAllBytes(new File(clouds.getRoot(), "onedrive/track.mp3").toPath()));
    }

    @Test
    public void theTypeFilterKeepsEachTypesExtensionsLocallyOnDriveAndOnOneDrive() throws Exception {
        for (String name : new String[]{"a.jpg", "b.avi", "c.mp3", "d.pdf", "e.zip"}) {
            write(new File(sd, name), "x".getBytes());
            write(new File(folder(1), name), "x".getBytes());
            write(new File(folder(2), name), "x".getBytes());
        }
        // Type 0 keeps all five names; types 1 to 4 keep only jpg, avi, mp3 and pdf in that order,
        // so e.zip shows only under type 0.
        String[] expected = {"a.jpg, b.avi, c.mp3, d.pdf, e.zip", "a.jpg", "b.avi", "c.mp3", "d.pdf"};
        for (int type = 0; type < 5; type++) {
            rows(search(0, "", type, 0, sd), expected[type]);
        }
        // The cloud searches check two of the filters: jpg on Google Drive and pdf on OneDrive.
        rows(search(1, "", 1, 0, null), "a.jpg");
        rows(search(2, "", 4, 0, null), "d.pdf");
    }

    @Test
    public void theMatchOptionTakesNamesThatContainOrAreTheText() throws Exception {
        // Match 0 takes names that contain the text, and match 1 only the name that equals it; the
        // loop checks local storage and Google Drive.
        for (int place = 0; place < 2; place++) {
            write(new File(folder(place), "report.txt"), "x".getBytes());
            write(new File(folder(place), "old-report.txt"), "x".getBytes());
            rows(search(place, "report", 0, 0, sd), "old-report.txt, report.txt");
            rows(search(place, "report.txt", 0, 1, sd), "report.txt");
        }
    }

    @Test
    public void theShellFindTakesAFolderAndTextWithSpacesWhole() throws Exception {
        // The findpath preference makes local search use the find program, where the folder "My
        // Work" and the text "old report" must each be passed as one argument.
        FileUtils.setStringPreference(main, "findpath", "/usr/bin/find");
        write(new File(sd, "My Work/old report.txt"), "x".getBytes());
        write(new File(sd, "My Work/report.txt"), "x".getBytes());
        rows(search(0, "old report", 0, 0, new File(sd, "My Work")), "old report.txt");
    }

    @Test
    public void aCloudQueryKeepsTheTextWhole() throws Exception {
        // Each cloud has a name with an apostrophe or ampersand beside a near match, so a query
        // cut at that character would also list Bob.txt or report.txt.
        write(new File(folder(1), "Bob's plan.txt"), "x".getBytes());
        write(new File(folder(1), "Bob.txt"), "x".getBytes());
        write(new File(folder(2), "R&D plan.txt"), "x".getBytes());
        write(new File(folder(2), "report.txt"), "x".getBytes());
        rows(search(1, "Bob's", 0, 0, null), "Bob's plan.txt");
        rows(search(2, "R&D", 0, 0, null), "R&D plan.txt");
    }
}
