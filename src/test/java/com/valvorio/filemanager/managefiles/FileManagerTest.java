/*
 * Drives the local file manager screen under Robolectric. Each test writes its own files below
 * external storage, opens the screen either from MainActivity's volume row or directly with the
 * folder in the "mPath" extra, then works it through the Screens helpers and checks both the rows
 * shown and the files on disk. Expected row lists are given in listing order. Small static helpers
 * read text back, unwrap chooser intents, run the clipboard panel to its end and build zip4j
 * archives for the extraction tests.
 */
package com.valvorio.filemanager.managefiles;

import static com.valvorio.filemanager.Screens.type;
import static com.valvorio.filemanager.Screens.transfer;
import static com.valvorio.filemanager.Screens.click;
import static com.valvorio.filemanager.Screens.dialogText;
import static com.valvorio.filemanager.Screens.dialogWith;
import static com.valvorio.filemanager.Screens.menu;
import static com.valvorio.filemanager.Screens.rows;
import static com.valvorio.filemanager.Screens.select;
import static com.valvorio.filemanager.Screens.write;
import static com.valvorio.filemanager.Screens.names;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.random;
import static com.valvorio.filemanager.Screens.tap;
import static com.valvorio.filemanager.Screens.text;
import static com.valvorio.filemanager.Screens.texts;
import static com.valvorio.filemanager.Screens.toFront;
import static com.valvorio.filemanager.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.VideoView;

import com.valvorio.filemanager.MainActivity;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.Screens;
import com.valvorio.filemanager.manage.AudioPlayService;
import com.valvorio.filemanager.manage.AudioPlayerActivity;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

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
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The jobs of the local file manager, on files made here, through the screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /**
     * Only the cloud copy test uses this folder, as the root for the cloud folders.
     */
    @Rule
    public TemporaryFolder clouds = new TemporaryFolder();

    /**
     * All tests build their folders under this one external storage directory.
     */
    private final File root = Environment.getExternalStorageDirectory();

    static String read(File file) throws Exception {
        // Decodes with the platform default charset; the tests only store ASCII text.
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** The file manager at the folder, started as MainActivity's volume row starts it. */
    private static ManagerSdCardActivity open(File folder) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagerSdCardActivity.class).putExtra("mPath", folder.getPath());
        // setup runs the activity through create, start and resume, so its list is built before
        // the test reads rows.
        return Robolectric.buildActivity(ManagerSdCardActivity.class, intent).setup().get();
    }

    static Intent chooserTarget(Activity screen) {
        // A chooser carries the real intent in EXTRA_INTENT; getNextStartedActivity also removes
        // the intent it returns, so each call sees the next one started.
        return shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Opens the clipboard panel with the paste button, checks what it lists and pastes. */
    static void paste(Activity screen, String operation, String rows) throws Exception {
        // The paste button opens the clipboard panel, whose list names the items waiting to be
        // pasted.
        screen.findViewById(R.id.imageButton3).performClick();
        // The panel fills its list asynchronously, so the wait ends only when it names exactly the
        // expected items.
        waitFor(() -> names(screen.findViewById(R.id.listview1)).equals(rows));
        assertEquals("Clipboard: " + operation, text(screen.getWindow().getDecorView(), R.id.textView1));
        screen.findViewById(R.id.button1).performClick();
        // Returning only once the paste button is hidden lets the caller check the folder after
        // the paste has run.
        waitFor(() -> screen.findViewById(R.id.imageButton3).getVisibility() != View.VISIBLE);
    }

    /** A zip made here of one text file, with the password when one is given. */
    private static void zip(File zip, String name, String text, String password) throws Exception {
        // ZipFile writes the archive file, but the test's folder may not exist yet.
        zip.getParentFile().mkdirs();
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(name);
        // Encryption is turned on only with a password; the ZIP_STANDARD method set next takes
        // effect only then.
        parameters.setEncryptFiles(password != null);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        // addStream stores the text as one entry under name; a null char array opens the archive
        // without a password.
        new ZipFile(zip, password == null ? null : password.toCharArray()).addStream(new java.io.ByteArrayInputStream(text.getBytes()), parameters);
    }

    @Test
    public void volumeRowOpensTheFolderListWithCountsSizesDatesCrumbsUpAndGrid() throws Exception {
        File docs = new File(root, "Docs");
        write(new File(docs, "Inner/one.txt"), "1".getBytes());
        write(new File(docs, "Inner/two.txt"), "2".getBytes());
        // 1536 bytes is shown below as 1.5 KB, since 1536 / 1024 = 1.5.
        write(new File(docs, "a.txt"), new byte[1536]).setLastModified(new GregorianCalendar(2024, Calendar.MAY, 1, 10, 20).getTimeInMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // OnClickSDCard1 is called directly with no view, so the test waits until the volume row
        // carries its tag.
        waitFor(() -> main.findViewById(R.id.sdcard_1).getTag() != null);
        main.OnClickSDCard1(null);
        ManagerSdCardActivity sd = next(main);
        click(rows(sd, "Docs"), "Docs");
        AdapterView<?> list = rows(sd, "Inner, a.txt");
        // A folder row shows its count of children, here Inner's two files.
        assertEquals("2 items", text(list.getAdapter().getView(0, null, list), R.id.description));
        assertEquals("a.txt\n1.5 KB\n2024-05-01 10:20\n", texts(list.getAdapter().getView(1, null, list)));
        ViewGroup crumbs = sd.findViewById(R.id.path);
        // The last crumb is the folder being shown; the one before it is the volume, whose click
        // goes back to the root listing.
        assertEquals("Docs\n", texts(crumbs.getChildAt(crumbs.getChildCount() - 1)));
        crumbs.getChildAt(crumbs.getChildCount() - 2).findViewById(R.id.path_text).performClick();
        click(rows(sd, "Docs"), "Docs");
        click(rows(sd, "Inner, a.txt"), "Inner");
        rows(sd, "one.txt, two.txt");
        // Going up one step from Inner returns to Docs.
        sd.onClickBackOneStep(null);
        rows(sd, "Inner, a.txt");
        // imageButton2 switches to the grid and imageButton1 back to the list.
        sd.findViewById(R.id.imageButton2).performClick();
        AdapterView<?> grid = sd.findViewById(R.id.folder_file_lock_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // In the grid too Inner comes first, so a.txt is at position 1.
        assertEquals("a.txt", text(grid.getAdapter().getView(1, null, grid), R.id.textView1));
        sd.findViewById(R.id.imageButton1).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void foldersComeBeforeFilesEachByNameIgnoringCase() throws Exception {
        File folder = new File(root, "Mixed");
        write(new File(folder, "A.txt"), "x".getBytes());
        write(new File(folder, "c.txt"), "x".getBytes());
        new File(folder, "Zeta").mkdirs();
        new File(folder, "b").mkdirs();
        // Folders lead, then files, each ignoring case: b before Zeta even though an upper-case Z
        // sorts before a lower-case b by character code, and A.txt before c.txt.
        rows(open(folder), "b, Zeta, A.txt, c.txt");
    }

    @Test
    public void eachTypeOfFileOpensInItsViewer() throws Exception {
        File folder = new File(root, "Types");
        File song = write(new File(folder, "song.mp3"), "x".getBytes());
        File apk = write(new File(folder, "app.apk"), "x".getBytes());
        write(new File(folder, "photo.png"), "x".getBytes());
        write(new File(folder, "data.bin"), "x".getBytes());
        write(new File(folder, "note.txt"), "Buy milk".getBytes());
        File page = write(new File(folder, "page.html"), "<p>hi</p>".getBytes());
        File clip = write(new File(folder, "clip.mp4"), new byte[16]);
        ManagerSdCardActivity sd = open(folder);
        AdapterView<?> list = rows(sd, "app.apk, clip.mp4, data.bin, note.txt, page.html, photo.png, song.mp3");
        click(list, "note.txt");
        // next(sd) gives the screen the click started; a text file opens in a viewer showing its
        // content.
        assertEquals("Buy milk", text(next(sd).getWindow().getDecorView(), R.id.textView1));
        click(list, "page.html");
        // An HTML page is loaded into a WebView from the file's URI.
        assertEquals(Uri.fromFile(page).toString(), shadowOf((WebView) next(sd).findViewById(R.id.webView1)).getLastLoadedUrl());
        click(list, "clip.mp4");
        assertEquals(clip.getPath(), shadowOf((VideoView) next(sd).findViewById(R.id.videoView1)).getVideoPath());
        click(list, "photo.png");
        assertEquals("photo.png", text(next(sd).getWindow().getDecorView(), R.id.titletext));
        click(list, "song.mp3");
        // Audio goes through the player screen; the service's static field keeps the path it was
        // given.
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(sd).getNextStartedActivity().getComponent().getClassName());
        assertEquals(song.getPath(), AudioPlayService.audioFileLocation);
        click(list, "app.apk");
        // An APK goes to a chooser wrapping an install intent with the package-archive MIME type
        // and the file's URI.
        Intent install = chooserTarget(sd);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        click(list, "data.bin");
        // A file of unknown type asks how to open it; tapping the text option starts a chooser for
        // text/plain.
        tap(R.id.text);
        assertEquals("text/plain", chooserTarget(sd).getType());
    }

    @Test
    public void anImageDeletedInTheViewerLeavesTheDiskAndTheList() throws Exception {
        File folder = new File(root, "Shots");
        File photo = write(new File(folder, "photo.png"), "x".getBytes());
        write(new File(folder, "other.png"), "x".getBytes());
        ManagerSdCardActivity sd = open(folder);
        click(rows(sd, "other.png, photo.png"), "photo.png");
        ImageDetailActivity image = next(sd);
        image.findViewById(R.id.button2).performClick();
        // Deleting from the viewer asks first; button1 in that dialog confirms.
        assertEquals("Delete these items?", dialogText(R.id.dMessage));
        tap(R.id.button1);
        assertTrue(image.isFinishing());
        assertFalse(photo.exists());
        // Back at the front, the list no longer holds the deleted photo's row.
        toFront(sd);
        rows(sd, "other.png");
    }

    @Test
    public void copyOneThenCutAllIntoAnotherFolderThroughTheClipboardPanel() throws Exception {
        File src = new File(root, "Src");
        write(new File(src, "f1.txt"), "one".getBytes());
        write(new File(src, "f2.txt"), "two".getBytes());
        write(new File(src, "sub/in.txt"), "in".getBytes());
        new File(root, "Dst").mkdirs();
        ManagerSdCardActivity sd = open(src);
        // Folders come first, so sub leads though by name it would sort after the files.
        rows(sd, "sub, f1.txt, f2.txt");
        select(sd, "f1.txt");
        menu(sd, R.id.menu_copy);
        // Going up from Src shows the volume root, where only Dst and Src were made.
        sd.onClickBackOneStep(null);
        click(rows(sd, "Dst, Src"), "Dst");
        // Dst starts empty, so the rows after the paste come from the clipboard alone.
        rows(sd, "");
        paste(sd, "Copy", "f1.txt");
        rows(sd, "f1.txt");
        // A copy leaves its source in place.
        assertTrue(new File(src, "f1.txt").exists());
        sd.onClickBackOneStep(null);
        click(rows(sd, "Dst, Src"), "Src");
        rows(sd, "sub, f1.txt, f2.txt");
        // Select mode is turned on before select-all marks every row, folder sub included.
        sd.OnClickSelectMode(null);
        sd.OnClickSelectAll(null);
        menu(sd, R.id.menu_cut);
        sd.onClickBackOneStep(null);
        click(rows(sd, "Dst, Src"), "Dst");
        // Dst already holds the f1.txt copied earlier, yet the panel lists all three cut items and
        // a single f1.txt row results.
        paste(sd, "Cut", "sub, f1.txt, f2.txt");
        rows(sd, "sub, f1.txt, f2.txt");
        assertEquals("in", read(new File(root, "Dst/sub/in.txt")));
        // A cut moves its items, sub with its contents included, leaving Src empty.
        assertEquals(0, src.list().length);
    }

    @Test
    public void newFolderRenameAndDeleteAfterItsConfirmation() throws Exception {
        File folder = new File(root, "Edit");
        write(new File(folder, "a.txt"), "a".getBytes());
        write(new File(folder, "b.txt"), "b".getBytes());
        ManagerSdCardActivity sd = open(folder);
        rows(sd, "a.txt, b.txt");
        sd.findViewById(R.id.imageButton4).performClick();
        type("New");
        // The new folder is listed ahead of the files.
        rows(sd, "New, a.txt, b.txt");
        // a rename onto another file's name keeps both files
        select(sd, "a.txt");
        menu(sd, R.id.menu_rename);
        type("b.txt");
        waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("b", read(new File(folder, "b.txt")));
        rows(sd, "New, a.txt, b.txt");
        select(sd, "a.txt");
        menu(sd, R.id.menu_rename);
        // Renaming to a free name replaces a.txt's row with c.txt's, sorted after b.txt.
        type("c.txt");
        rows(sd, "New, b.txt, c.txt");
        select(sd, "New", "b.txt");
        menu(sd, R.id.menu_delete);
        // The delete panel lists what will go before anything is removed; the files leave only
        // after button1.
        waitFor(() -> names(sd.findViewById(R.id.listview1)).equals("New, b.txt"));
        assertEquals("Delete these items?", text(sd.getWindow().getDecorView(), R.id.textView1));
        sd.findViewById(R.id.button1).performClick();
        rows(sd, "c.txt");
        // Only the renamed file remains on disk.
        assertEquals("c.txt", String.join(",", folder.list()));
    }

    @Test
    public void shareOpenWithAndDetailsOfOneAndOfSeveralItems() throws Exception {
        File folder = new File(root, "Info");
        File a = write(new File(folder, "a.txt"), "12345".getBytes());
        write(new File(folder, "sub/b.txt"), "123".getBytes());
        ManagerSdCardActivity sd = open(folder);
        rows(sd, "sub, a.txt");
        select(sd, "a.txt");
        menu(sd, R.id.menu_share);
        Intent share = chooserTarget(sd);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing one file sends it as a stream extra.
        assertEquals(Uri.fromFile(a), share.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(sd, R.id.menu_openwith);
        // Open with passes the file as the data of the chooser's wrapped intent.
        assertEquals(Uri.fromFile(a), chooserTarget(sd).getData());
        menu(sd, R.id.menu_details);
        String one = dialogText(R.id.dMessage);
        assertTrue(one, one.contains("Name: a.txt") && one.contains("Size: 5 B") && one.contains("Path: " + a.getPath()));
        // With a.txt still selected, clicking sub adds it to the selection.
        click(sd.findViewById(R.id.folder_file_lock_list), "sub");
        menu(sd, R.id.menu_details);
        // For several items the size is their total: a.txt's 5 bytes plus the 3 bytes inside sub
        // give 8 B.
        assertEquals("Size: 8 B\nselected: 2 items", dialogText(R.id.dMessage));
    }

    @Test
    public void compressASelectionWithAndWithoutItsPassword() throws Exception {
        File folder = new File(root, "Pack");
        write(new File(folder, "a.txt"), "alpha".getBytes());
        write(new File(folder, "sub/b.txt"), "beta".getBytes());
        ManagerSdCardActivity sd = open(folder);
        rows(sd, "sub, a.txt");
        select(sd, "sub", "a.txt");
        menu(sd, R.id.menu_zip);
        // The archive name dialog proposes my_archive.
        assertEquals("my_archive", dialogText(R.id.editText1));
        // The password is typed while the box is on and the box is then turned off, so plain.zip
        // must come out without encryption.
        tap(R.id.checkBox1);
        ((EditText) dialogWith(R.id.editText2).findViewById(R.id.editText2)).setText("pw");
        tap(R.id.checkBox1);
        type("plain");
        rows(sd, "sub, a.txt, plain.zip");
        ZipFile plain = new ZipFile(new File(folder, "plain.zip"));
        assertFalse(plain.isEncrypted());
        // The count covers everything the selection put in, folder sub and its file included.
        assertEquals(3, plain.getFileHeaders().size());
        select(sd, "a.txt");
        menu(sd, R.id.menu_zip);
        tap(R.id.checkBox1);
        ((EditText) dialogWith(R.id.editText2).findViewById(R.id.editText2)).setText("pw");
        type("secret");
        rows(sd, "sub, a.txt, plain.zip, secret.zip");
        // Extracting with the password recovers a.txt's text, checked below.
        new ZipFile(new File(folder, "secret.zip"), "pw".toCharArray()).extractAll(new File(root, "out").getPath());
        assertEquals("alpha", read(new File(root, "out/a.txt")));
        // Opened without a password, the archive still reports itself encrypted.
        assertTrue(new ZipFile(new File(folder, "secret.zip")).isEncrypted());
    }

    @Test
    public void extractAZipHereToAFolderAndWithItsPassword() throws Exception {
        File folder = new File(root, "Ex");
        zip(new File(folder, "pack.zip"), "in.txt", "inside", null);
        zip(new File(folder, "locked.zip"), "secret.txt", "hidden", "pw");
        ManagerSdCardActivity sd = open(folder);
        rows(sd, "locked.zip, pack.zip");
        select(sd, "pack.zip");
        // With a zip selected the same menu entry reads Extract.
        sd.OnClickShowMenu(null);
        assertEquals("Extract", text(sd.getWindow().getDecorView(), R.id.menu_zip));
        sd.findViewById(R.id.menu_zip).performClick();
        // textView1 extracts next to the archive.
        tap(R.id.textView1);
        rows(sd, "in.txt, locked.zip, pack.zip");
        select(sd, "pack.zip");
        menu(sd, R.id.menu_zip);
        // textView2 extracts into a new folder whose name defaults to the archive's name without
        // .zip.
        tap(R.id.textView2);
        assertEquals("pack", dialogText(R.id.editText1));
        type("out");
        // out is a folder, so it leads the rows.
        rows(sd, "out, in.txt, locked.zip, pack.zip");
        assertEquals("inside", read(new File(folder, "out/in.txt")));
        select(sd, "locked.zip");
        menu(sd, R.id.menu_zip);
        tap(R.id.textView1);
        // Extracting the locked archive first asks for its password.
        type("pw");
        rows(sd, "out, in.txt, locked.zip, pack.zip, secret.txt");
        assertEquals("hidden", read(new File(folder, "secret.txt")));
    }

    @Test
    public void browseIntoAZipAndBackOutAfterAWrongPasswordIsRefusedAndAskedAgain() throws Exception {
        File folder = new File(root, "Locked");
        zip(new File(folder, "locked.zip"), "secret.txt", "hidden", "pw");
        ManagerSdCardActivity sd = open(folder);
        click(rows(sd, "locked.zip"), "locked.zip");
        // Opening a locked archive asks for its password in a dialog.
        Dialog first = dialogWith(R.id.editText1);
        type("bad");
        // Comparing against the first dialog makes the wait end on the fresh prompt, not on the
        // one just answered.
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().findViewById(R.id.editText1) != null);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        // After the refusal the folder listing is unchanged.
        rows(sd, "locked.zip");
        type("pw");
        // Inside the archive its entries are listed like a folder's.
        rows(sd, "secret.txt");
        sd.onClickBackOneStep(null);
        // One step back leaves the archive for the folder holding it.
        rows(sd, "locked.zip");
    }

    @Test
    public void browseAndExtractARar() throws Exception {
        File folder = new File(root, "Rar");
        folder.mkdirs();
        // The archive comes from the test resources; its contents are known only through the rows
        // and the text checked below.
        Files.copy(getClass().getResourceAsStream("/notes.rar"), new File(folder, "notes.rar").toPath());
        ManagerSdCardActivity sd = open(folder);
        click(rows(sd, "notes.rar"), "notes.rar");
        click(rows(sd, "notes"), "notes");
        rows(sd, "todo.txt");
        // Two steps back: out of notes, then out of the archive.
        sd.onClickBackOneStep(null);
        rows(sd, "notes");
        sd.onClickBackOneStep(null);
        rows(sd, "notes.rar");
        select(sd, "notes.rar");
        menu(sd, R.id.menu_zip);
        // Extract here writes the archive's folder next to it.
        tap(R.id.textView1);
        rows(sd, "notes, notes.rar");
        assertEquals("Buy milk\n", read(new File(folder, "notes/todo.txt")));
    }

    @Test
    public void copyToACloudFolderMadeInThePicker() throws Exception {
        // This class has no Before method, so the cloud root is set here before the copy.
        System.setProperty("cloud.root", clouds.getRoot().getPath());
        File folder = new File(root, "Trip");
        byte[] photo = random(3000);
        write(new File(folder, "photo.jpg"), photo);
        write(new File(folder, "notes.txt"), "day one".getBytes());
        ManagerSdCardActivity sd = open(folder);
        rows(sd, "notes.txt, photo.jpg");
        // Dropbox is connected after the screen opens and before the copy menu is used.
        Screens.connect("connect_dropbox");
        select(sd, "notes.txt", "photo.jpg");
        menu(sd, R.id.menu_copy_to_cloud);
        // Item 2 of the cloud chooser opens the Dropbox folder picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        PickFolder picker = next(sd);
        // The Dropbox root starts empty.
        rows(picker, "");
        // A folder made in the picker is entered before the transfer, so the copies land in it.
        picker.OnClickNewFolder(null);
        type("Backup");
        click(rows(picker, "Backup"), "Backup");
        rows(picker, "");
        // Both files still exist, so the result lists no failed items.
        assertEquals("Completed successfully", transfer(picker));
        assertArrayEquals(photo, Files.readAllBytes(new File(clouds.getRoot(), "dropbox/Backup/photo.jpg").toPath()));
        assertEquals("day one", read(new File(clouds.getRoot(), "dropbox/Backup/notes.txt")));
    }
}
