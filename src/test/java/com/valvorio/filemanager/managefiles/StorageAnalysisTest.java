/*
 * Drives the storage analysis screen through Robolectric over folders that each test writes under
 * the external storage root, then checks what its list shows and what its actions do to the files.
 * Each test reaches its folder either from the main screen's side menu or by building the analysis
 * screen directly and tapping the folder once loading has ended, through into. The assertions pin
 * down the listing order: folders first, then files by size, largest first. They also pin down
 * each row's share, size and date text. Finally they cover rename, share, details, zip, delete,
 * copy, cut, paste and copy to a cloud, including a paste that fails.
 */
package com.valvorio.filemanager.managefiles;

import static com.valvorio.filemanager.Screens.click;
import static com.valvorio.filemanager.Screens.descriptions;
import static com.valvorio.filemanager.Screens.dialogText;
import static com.valvorio.filemanager.Screens.menu;
import static com.valvorio.filemanager.Screens.rows;
import static com.valvorio.filemanager.Screens.select;
import static com.valvorio.filemanager.Screens.write;
import static com.valvorio.filemanager.Screens.names;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.text;
import static com.valvorio.filemanager.Screens.waitFor;
import static com.valvorio.filemanager.managefiles.FileManagerTest.chooserTarget;
import static com.valvorio.filemanager.managefiles.FileManagerTest.paste;
import static com.valvorio.filemanager.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.MainActivity;
import com.valvorio.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The storage analysis as the side menu opens it, on folders made here. */
@RunWith(RobolectricTestRunner.class)
public class StorageAnalysisTest {

    /**
     * Files written under this folder are what the analysis lists at its root; every test builds
     * its own folders here.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /** The root of the analysis, started with FileUtils.showStorageAnalysis's intent (no extras), then the folder there tapped. */
    private static StorageAnalysisActivity analysis(String folder) throws Exception {
        // setup() runs create, start and resume, so the screen is fully shown before the folder is
        // looked up.
        StorageAnalysisActivity screen = Robolectric.buildActivity(StorageAnalysisActivity.class).setup().get();
        into(screen, folder);
        return screen;
    }

    /** Taps the folder once the listing has it. */
    private static void into(StorageAnalysisActivity screen, String folder) throws Exception {
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        // Waits until loading has ended and the folder is listed, since the listing is not
        // complete right after setup or a step back and an earlier click could miss the row.
        waitFor(() -> screen.findViewById(R.id.barloading).getVisibility() == View.GONE && names(list).contains(folder));
        click(list, folder);
    }

    @Test
    public void sideMenuShowsEachEntrysShareSizeAndDateBySizeThenNavigatesAndOpens() throws Exception {
        File media = new File(root, "Media");
        // GregorianCalendar counts months from zero, hence the constant; the time is local
        // midnight, and the rows print only the date.
        long may1 = new GregorianCalendar(2024, Calendar.MAY, 1).getTimeInMillis();
        write(new File(media, "big.mp3"), new byte[3000]).setLastModified(may1);
        write(new File(media, "small.txt"), new byte[1000]).setLastModified(may1);
        write(new File(media, "pics/photo.png"), new byte[500]);
        // Set after photo.png is written, because adding an entry to a folder updates the folder's
        // own modification time.
        new File(media, "pics").setLastModified(may1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the side menu, passing no view, so its storage analysis entry can then be clicked.
        main.OnClickShowPrefs(null);
        main.findViewById(R.id.menu_storage_analysis).performClick();
        StorageAnalysisActivity screen = next(main);
        into(screen, "Media");
        // The folder comes first, then files largest first: pics holds 500 bytes, big.mp3 holds
        // 3000 and small.txt holds 1000, 4500 in all.
        AdapterView<?> list = rows(screen, "pics, big.mp3, small.txt");
        // Each row reads share | size | date; 3000 bytes show as 2.9 KB (3000 / 1024 ≈ 2.93, one
        // decimal), while 1000 bytes stay under 1024 and show in bytes with a thousands separator.
        assertEquals("11.1% | 500 B | 2024-05-01; 67.0% | 2.9 KB | 2024-05-01; 22.0% | 1,000 B | 2024-05-01", descriptions(list));
        // Row 1 is big.mp3; its bar carries the same whole-number share as its text.
        assertEquals(67, ((ProgressBar) list.getAdapter().getView(1, null, list).findViewById(R.id.progressBar1)).getProgress());
        click(list, "pics");
        click(rows(screen, "photo.png"), "photo.png");
        // Tapping a file opens another screen whose title shows the file's name.
        assertEquals("photo.png", text(next(screen).getWindow().getDecorView(), R.id.titletext));
        // Stepping back from pics returns to Media with the same order.
        screen.onClickBackOneStep(null);
        rows(screen, "pics, big.mp3, small.txt");
    }

    @Test
    public void foldersFirstThenLargestFirstInAFolderOfManyEqualSizes() throws Exception {
        // dir is the only folder and holds one byte, less than many files, so its place at the top
        // shows that folders precede the size order.
        write(new File(root, "Many/dir/x"), "x".getBytes());
        for (int i = 0; i < 64; i++) {
            // substring(i % 3) gives 3, 2 and 1 bytes in turn (i = 0 gives abc, 1 gives bc, 2
            // gives c), so the 64 files share just three sizes with many ties.
            write(new File(root, "Many/f" + i), "abc".substring(i % 3).getBytes());
        }
        StorageAnalysisActivity screen = analysis("Many");
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        // 65 rows: the folder and the 64 files.
        waitFor(() -> list.getAdapter().getCount() == 65 && screen.findViewById(R.id.barloading).getVisibility() == View.GONE);
        assertEquals("dir", text(list.getAdapter().getView(0, null, list), R.id.name));
        String[] sizes = descriptions(list).split("; ");
        for (int i = 1; i < 64; i++) {
            // Compares the size text of rows i and i + 1 for rows 1 to 64; every size is one digit
            // (3 B, 2 B, 1 B), so text order matches byte order and no pair may grow.
            assertTrue(sizes[i].split(" \\| ")[1].compareTo(sizes[i + 1].split(" \\| ")[1]) >= 0);
        }
    }

    @Test
    public void renameShareDetailsZipAndDeleteTheSelection() throws Exception {
        File folder = new File(root, "Act");
        File b = write(new File(folder, "b.txt"), "bb".getBytes());
        write(new File(folder, "a.txt"), "aaa".getBytes());
        write(new File(folder, "c.txt"), "c".getBytes());
        StorageAnalysisActivity screen = analysis("Act");
        // Sizes of 3, 2 and 1 bytes give this order.
        rows(screen, "a.txt, b.txt, c.txt");
        select(screen, "a.txt");
        menu(screen, R.id.menu_rename);
        type("z.txt");
        // z.txt keeps first place because the rename leaves its 3 bytes unchanged.
        rows(screen, "z.txt, b.txt, c.txt");
        select(screen, "b.txt");
        menu(screen, R.id.menu_share);
        // Sharing one file puts its file URI in the chooser's stream extra.
        assertEquals(Uri.fromFile(b), chooserTarget(screen).getParcelableExtra(Intent.EXTRA_STREAM));
        // With b.txt selected, tapping c.txt adds it to the selection instead of opening it, so
        // the details cover both: 2 + 1 = 3 bytes.
        click(screen.findViewById(R.id.folder_file_lock_list), "c.txt");
        menu(screen, R.id.menu_details);
        assertEquals("Size: 3 B\nselected: 2 items", dialogText(R.id.dMessage));
        menu(screen, R.id.menu_zip);
        type("bc");
        // bc.zip leads because a zip's headers alone take more than z.txt's 3 bytes.
        rows(screen, "bc.zip, z.txt, b.txt, c.txt");
        select(screen, "bc.zip");
        menu(screen, R.id.menu_delete);
        // Delete first shows a confirmation listing the selected names; button1 there confirms it.
        waitFor(() -> names(screen.findViewById(R.id.listview1)).equals("bc.zip"));
        assertEquals("Delete these items?", text(screen.getWindow().getDecorView(), R.id.textView1));
        screen.findViewById(R.id.button1).performClick();
        rows(screen, "z.txt, b.txt, c.txt");
        // Checks that the deletion reached the disk, not just the list.
        assertFalse(new File(folder, "bc.zip").exists());
    }

    @Test
    public void copyAndCutPasteKeepingACutWhoseCopyFailedThenCopyToACloud() throws Exception {
        File src = new File(root, "Src");
        write(new File(src, "a.txt"), "aaa".getBytes());
        write(new File(src, "b.txt"), "bb".getBytes());
        write(new File(src, "notes"), "n".getBytes());
        // Dst already holds a folder named notes, which the later paste of the file notes cannot
        // copy over.
        new File(root, "Dst/notes").mkdirs();
        StorageAnalysisActivity screen = analysis("Src");
        rows(screen, "a.txt, b.txt, notes");
        select(screen, "a.txt");
        menu(screen, R.id.menu_copy);
        screen.onClickBackOneStep(null);
        into(screen, "Dst");
        // A copy leaves a.txt in Src, as the next listing of Src shows.
        paste(screen, "Copy", "a.txt");
        rows(screen, "notes, a.txt");
        // b.txt is cut and pasted into Dst, while notes is cut but left on the clipboard for the
        // paste below.
        for (String name : new String[]{"b.txt", "notes"}) {
            screen.onClickBackOneStep(null);
            into(screen, "Src");
            // Once b.txt has moved, Src lists only a.txt and notes.
            rows(screen, name.equals("b.txt") ? "a.txt, b.txt, notes" : "a.txt, notes");
            select(screen, name);
            menu(screen, R.id.menu_cut);
            screen.onClickBackOneStep(null);
            into(screen, "Dst");
            if (name.equals("b.txt")) paste(screen, "Cut", name);
        }
        // the copy onto the folder "notes" fails: Failed is shown and the cut stays on the clipboard
        screen.findViewById(R.id.imageButton3).performClick();
        waitFor(() -> names(screen.findViewById(R.id.listview1)).equals("notes"));
        screen.findViewById(R.id.button1).performClick();
        waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageButton3).getVisibility());
        rows(screen, "notes, a.txt, b.txt");
        // The earlier cut moved b.txt, while the failed one left the file notes in Src with its
        // content intact.
        assertFalse(new File(src, "b.txt").exists());
        assertEquals("n", FileManagerTest.read(new File(src, "notes")));
        select(screen, "a.txt");
        menu(screen, R.id.menu_copy_to_cloud);
        // Picks the fourth entry of the cloud list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(PickFolder.class.getName(), pick.getComponent().getClassName());
        assertEquals(0, pick.getIntExtra("copy_from", -1));
        assertEquals(4, pick.getIntExtra("copy_to", -1));
        // The selected file's path in Dst is saved as a one-item list under sd_card_files.
        assertEquals("[" + new File(root, "Dst/a.txt").getPath() + "]", FileUtils.getStringList(screen, "sd_card_files").toString());
    }
}
