/*
 * Tests the Google Drive screen under Robolectric, with static job bodies that DropboxManagerTest
 * reuses on its own screen. Before each test the cloud root is a fresh temporary folder with
 * Drive's files under googledrive. A test writes its fixture files there, opens the screen through
 * open, which connects the cloud in the settings, taps its main-screen row and waits for loading
 * to end, and then runs a job body. Each job body expects exactly the fixture its comment names,
 * checks rows in the "name|size|date" form and then the files left in the cloud folder.
 */
package com.valvorio.filemanager.managefiles;

import static com.valvorio.filemanager.Screens.type;
import static com.valvorio.filemanager.Screens.click;
import static com.valvorio.filemanager.Screens.menu;
import static com.valvorio.filemanager.Screens.names;
import static com.valvorio.filemanager.Screens.random;
import static com.valvorio.filemanager.Screens.row;
import static com.valvorio.filemanager.Screens.rows;
import static com.valvorio.filemanager.Screens.select;
import static com.valvorio.filemanager.Screens.write;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.texts;
import static com.valvorio.filemanager.Screens.transfer;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvorio.filemanager.Screens;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.MainActivity;
import com.valvorio.filemanager.R;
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
import java.util.TimeZone;

/**
 * The Google Drive screen's jobs on files put in the Drive folder, Drive connected in the settings.
 * The Drive and Dropbox screens share their layout and handlers, so the job bodies both run are
 * here and DropboxManagerTest calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveManagerTest {

	/**
	 * Order counts: opensEachType matches the first four by index to their viewers and expected
	 * paths, and taps data.bin, the last, on its own.
	 */
	static final String[] TYPES = {"clip.mp4", "note.txt", "photo.jpg", "song.mp3", "data.bin"};

	@Rule
	public TemporaryFolder clouds = new TemporaryFolder();
	private File drive;

	@Before
	public void cloud() {
		// Drive's files are read and written under this root, so a test sees only what it wrote.
		System.setProperty("cloud.root", clouds.getRoot().getPath());
		drive = new File(clouds.getRoot(), "googledrive");
		// The static flag would otherwise carry over from an earlier test.
		AppGlobals.restartRequested = false;
	}

	/** Connects the cloud in the settings, taps its row on the main screen and waits for the cloud's root. */
	static <T extends Activity> T open(String connect, int row) throws Exception {
		// The cloud is connected before the main screen is built, so its row can open the cloud
		// screen.
		Screens.connect(connect);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(row).performClick();
		T screen = next(main);
		// The loading bar hides once the root listing is in, so callers can read rows at once.
		waitFor(() -> screen.findViewById(R.id.barloading).getVisibility() == View.GONE);
		return screen;
	}

	static int icon(AdapterView<?> list, int i, int id) {
		// Gives the resource id the row's icon drawable was made from, so icons compare as ids.
		return shadowOf(list.getAdapter().getView(i, null, list).findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Waits for the panel (clipboard or delete confirmation) to list the items and confirms it. */
	static void confirm(Activity screen, String listed) throws Exception {
		// The panel's list appears and fills asynchronously; waiting for its first row to start
		// with listed makes sure the right items are shown before button1 confirms.
		waitFor(() -> screen.findViewById(R.id.listview1) != null && names(screen.findViewById(R.id.listview1)).length() > 0
				&& row(screen.findViewById(R.id.listview1), 0).startsWith(listed));
		screen.findViewById(R.id.button1).performClick();
	}

	/** Root "Docs/" and "beach.jpg": into Docs and back by key and by the root crumb, then the grid. */
	static void listsNavigatesAndShowsTheGrid(Activity screen) throws Exception {
		ListView list = screen.findViewById(R.id.folder_file_lock_list);
		// A folder shows Folder where a file shows its size.
		assertTrue(row(list, 0).startsWith("Docs|Folder"));
		// The date is checked only by its leading digits, since the file keeps the time it was
		// written.
		assertTrue(row(list, 1).startsWith("beach.jpg|10 B|20"));
		assertEquals(R.drawable.folder, icon(list, 0, R.id.icon));
		assertEquals(R.drawable.file_image, icon(list, 1, R.id.icon));
		click(list, "Docs");
		// 1536 bytes show as 1.5 KB, since 1536 / 1024 = 1.5.
		assertTrue(row(rows(screen, "report.txt"), 0).startsWith("report.txt|1.5 KB"));
		assertEquals(R.drawable.file_txt, icon(list, 0, R.id.icon));
		// The crumbs show only Docs below the root.
		assertEquals("Docs\n", texts(screen.findViewById(R.id.path)));
		screen.onBackPressed();
		// The same list is refilled after going back, so the wait is on its count: 2 at the root,
		// 1 in Docs.
		waitFor(() -> list.getAdapter().getCount() == 2);
		click(list, "Docs");
		waitFor(() -> list.getAdapter().getCount() == 1);
		((LinearLayout) screen.findViewById(R.id.path)).getChildAt(0).findViewById(R.id.path_text).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		// imageButton2 switches to the grid, which holds the same items in the same order.
		screen.findViewById(R.id.imageButton2).performClick();
		GridView grid = screen.findViewById(R.id.folder_file_lock_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals("Docs, beach.jpg", names(grid));
		assertEquals(R.drawable.folder, icon(grid, 0, R.id.imageView1));
	}

	/** Taps each of TYPES (clip.mp4 of random(600000), the others of random(8)): its viewer gets the whole download. */
	static void opensEachType(Activity screen) throws Exception {
		ListView list = screen.findViewById(R.id.folder_file_lock_list);
		String[] viewers = {".manage.VideoPlayerActivity", "text/plain", ".managefiles.ImageDetailActivity", ".manage.AudioPlayerActivity"};
		// Only the first four have viewers; each tap downloads the file before anything starts.
		for (int i = 0; i < 4; i++) {
			click(list, TYPES[i]);
			// The download runs off the main thread, so the test waits until a start is recorded.
			waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
			Intent started = shadowOf(screen).getNextStartedActivity();
			Intent view = started.getParcelableExtra(Intent.EXTRA_INTENT);
			// Text goes out through a chooser, so its wrapped intent's MIME type is compared; the
			// other types start a screen of this app, compared by short class name.
			assertEquals(viewers[i], view != null ? view.getType() : started.getComponent().getShortClassName());
			// Where the downloaded copy lives differs by type: static fields for video, image and
			// audio, and the chooser intent's data for text.
			String path = new String[] {AppGlobals.videoPath, view != null ? view.getData().getPath() : null, AppGlobals.imagePath, AudioPlayService.audioFileLocation}[i];
			// The copy must hold all the bytes written for that name.
			assertArrayEquals(random(i == 0 ? 600000 : 8), Files.readAllBytes(new File(path).toPath()));
			// The 600,000-byte video moved the download dialog's progress bar.
			if (i == 0)
				assertTrue(((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressBar2)).getProgress() > 0);
		}
		click(list, "data.bin");
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.general) != null);
		// A file of unknown type gets a dialog showing its kind as Other.
		assertEquals("Other", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.general)).getText().toString());
	}

	/** Root "a.txt" (random(3)) and "Docs/old.txt" (random(4)). */
	static void createsRenamesPastesAndDeletes(Activity screen, File cloud) throws Exception {
		ListView list = screen.findViewById(R.id.folder_file_lock_list);
		// imageButton4 makes a new folder; type fills in its name.
		screen.findViewById(R.id.imageButton4).performClick();
		type("New");
		rows(screen, "Docs, New, a.txt");
		select(screen, "a.txt");
		menu(screen, R.id.menu_rename);
		type("b.txt");
		rows(screen, "Docs, New, b.txt");

		select(screen, "b.txt");
		menu(screen, R.id.menu_copy);
		// New is entered while b.txt is on the clipboard; it starts empty.
		click(list, "New");
		rows(screen, "");
		// imageButton3 opens the clipboard panel, which lists b.txt with its 3 bytes.
		screen.findViewById(R.id.imageButton3).performClick();
		confirm(screen, "b.txt|3 B");
		rows(screen, "b.txt");
		// Back goes up to the root, where b.txt is still listed since it was copied.
		screen.onBackPressed();
		rows(screen, "Docs, New, b.txt");
		select(screen, "Docs");
		menu(screen, R.id.menu_cut);
		click(list, "New");
		rows(screen, "b.txt");
		screen.findViewById(R.id.imageButton3).performClick();
		// Folder items appear in the panel with Folder in place of a size.
		confirm(screen, "Docs|Folder");
		rows(screen, "Docs, b.txt");
		// The cut moved Docs with its file into New.
		assertArrayEquals(random(4), Files.readAllBytes(new File(cloud, "New/Docs/old.txt").toPath()));
		// The copy's source stays at the root.
		assertArrayEquals(random(3), Files.readAllBytes(new File(cloud, "b.txt").toPath()));
		// The cut's source is gone from the root.
		assertFalse(new File(cloud, "Docs").exists());

		select(screen, "b.txt");
		menu(screen, R.id.menu_delete);
		// The delete panel lists b.txt first, then button1 deletes it.
		confirm(screen, "b.txt|3 B");
		rows(screen, "Docs");
		// The delete removed New's copy from the cloud folder.
		assertFalse(new File(cloud, "New/b.txt").exists());
	}

	/**
	 * Root "Trip/a.jpg" (random(300000)) and "clip.mp4": both copied into the local folder Backup,
	 * where a folder holds the name clip.mp4, so that item fails.
	 */
	static void copiesToLocalStorage(Activity screen) throws Exception {
		File backup = new File(Environment.getExternalStorageDirectory(), "Backup");
		// A folder named clip.mp4 in Backup blocks the file of that name, which the result text
		// then lists as failed.
		new File(backup, "clip.mp4").mkdirs();
		select(screen, "Trip", "clip.mp4");
		// menu_copy_1 opens the local folder picker.
		menu(screen, R.id.menu_copy_1);
		PickFolder picker = next(screen);
		ListView folders = picker.findViewById(R.id.folder_file_lock_list);
		waitFor(() -> names(folders).contains("Backup"));
		click(folders, "Backup");
		// Inside Backup only the blocking folder is listed.
		rows(picker, "clip.mp4");
		assertEquals("Completed successfully\n\nFailed:\nclip.mp4\n", transfer(picker));
		// Folder Trip is copied as a folder, with its file inside.
		assertArrayEquals(random(300000), Files.readAllBytes(new File(backup, "Trip/a.jpg").toPath()));
	}

	/** In the cloud PickFolder shows, into "Inbox"; the local file gone vanishes before the copy. */
	static void copiesIntoInbox(PickFolder picker, File gone) throws Exception {
		ListView folders = picker.findViewById(R.id.folder_file_lock_list);
		// The picker lists cloud folders; the wait ends once Inbox is listed first.
		waitFor(() -> names(folders).startsWith("Inbox"));
		click(folders, "Inbox");
		rows(picker, "");
		// The file is removed after selection and before the transfer, so only it fails.
		gone.delete();
		assertEquals("Completed successfully\n\nFailed:\n" + gone.getName() + "\n", transfer(picker));
	}

	/** Root "album.jpg/inside.txt" and "README" (2 bytes). */
	static void tellsAFolderFromAFile(Activity screen) throws Exception {
		ListView list = screen.findViewById(R.id.folder_file_lock_list);
		assertTrue(row(list, 0).startsWith("album.jpg|Folder"));
		// The icon follows the item's kind: album.jpg gets the folder icon though its name ends in
		// .jpg.
		assertEquals(R.drawable.folder, icon(list, 0, R.id.icon));
		assertTrue(row(list, 1).startsWith("README|2 B"));
		// A file without an extension gets the generic file icon.
		assertEquals(R.drawable.file, icon(list, 1, R.id.icon));
		click(list, "album.jpg");
		// album.jpg opens as a folder.
		rows(screen, "inside.txt");
	}

	private ManagerGoogleDriveActivity open() throws Exception {
		// Drive's setting key and main-screen row.
		return open("connect_google_drive", R.id.google_drive);
	}

	@Test
	public void listsTheRootAndASubFolderInListAndGridAndGoesBackByKeyAndCrumb() throws Exception {
		write(new File(drive, "Docs/report.txt"), new byte[1536]);
		write(new File(drive, "beach.jpg"), new byte[10]);
		listsNavigatesAndShowsTheGrid(open());
	}

	@Test
	public void opensEachTypeAfterDownloadingItWithProgress() throws Exception {
		for (String name : TYPES)
			write(new File(drive, name), random(name.equals("clip.mp4") ? 600000 : 8));
		opensEachType(open());
	}

	@Test
	public void createsRenamesDeletesAndPastesCutAndCopiedItems() throws Exception {
		write(new File(drive, "a.txt"), random(3));
		write(new File(drive, "Docs/old.txt"), random(4));
		Activity screen = open();
		// The job body ends inside New, with Docs moved there and its b.txt deleted.
		createsRenamesPastesAndDeletes(screen, drive);

		// A cut whose copy fails, its name being in use there, keeps its source
		write(new File(drive, "x.txt"), random(5));
		// New already holds an x.txt, so cutting the root x.txt into New can't copy under that
		// name.
		write(new File(drive, "New/x.txt"), random(6));
		ListView list = screen.findViewById(R.id.folder_file_lock_list);
		// Up from New to the root, where the new x.txt is listed.
		screen.onBackPressed();
		rows(screen, "New, b.txt, x.txt");
		select(screen, "x.txt");
		menu(screen, R.id.menu_cut);
		click(list, "New");
		// New's list refreshes to show its own x.txt before the paste.
		waitFor(() -> names(list).contains("x.txt"));
		screen.findViewById(R.id.imageButton3).performClick();
		confirm(screen, "x.txt|5 B");
		// Waits for the listing to come back after the paste.
		waitFor(() -> !names(list).isEmpty());
		// Comparing against random(5) checks the source kept its own content, not New's 6 bytes.
		assertArrayEquals(random(5), Files.readAllBytes(new File(drive, "x.txt").toPath()));
	}

	@Test
	public void copiesToLocalStorageAndToDropboxThroughTheTransferScreen() throws Exception {
		write(new File(drive, "Trip/a.jpg"), random(300000));
		write(new File(drive, "clip.mp4"), random(600000));
		ManagerGoogleDriveActivity screen = open();
		copiesToLocalStorage(screen);

		Screens.connect("connect_dropbox");
		select(screen, "clip.mp4");
		// With Dropbox connected, menu_copy_3 opens the Dropbox picker.
		menu(screen, R.id.menu_copy_3);
		PickFolder dropbox = next(screen);
		waitFor(() -> dropbox.findViewById(R.id.barloading).getVisibility() == View.GONE);
		assertEquals("Completed successfully", transfer(dropbox));
		assertArrayEquals(random(600000), Files.readAllBytes(new File(clouds.getRoot(), "dropbox/clip.mp4").toPath()));
	}

	@Test
	public void copyFromTheFileManagerLandsInThePickedFolderAndAVanishedFileIsListedAsFailed() throws Exception {
		new File(drive, "Inbox").mkdirs();
		File photo = write(new File(Environment.getExternalStorageDirectory(), "photo.jpg"), random(300000));
		File gone = write(new File(Environment.getExternalStorageDirectory(), "gone.jpg"), random(5));
		// Opening the Drive screen connects Drive, which the local screen's cloud copy needs.
		open();
		// The local file manager opened at external storage, where both files were written.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagerSdCardActivity.class).putExtra("mPath", photo.getParent());
		ManagerSdCardActivity files = Robolectric.buildActivity(ManagerSdCardActivity.class, intent).setup().get();
		rows(files, "gone.jpg, photo.jpg");
		select(files, "photo.jpg", "gone.jpg");
		menu(files, R.id.menu_copy_to_cloud);
		// Item 0 of the cloud chooser opens the Drive picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		copiesIntoInbox(next(files), gone);
		assertArrayEquals(random(300000), Files.readAllBytes(new File(drive, "Inbox/photo.jpg").toPath()));
		// The upload reported its progress while in progress: 256 KB of 300,000 bytes sent
		int most = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			most = Math.max(most, sent.getIntExtra("progressInt", 0));
		// 100 × 262,144 / 300,000 = 87.38, truncated to 87; no broadcast reached 100.
		assertEquals(87, most);
	}

	@Test
	public void aFolderIsToldFromAFileByItsTypeNotItsName() throws Exception {
		write(new File(drive, "album.jpg/inside.txt"), random(1));
		write(new File(drive, "README"), random(2));
		tellsAFolderFromAFile(open());
	}

	@Test
	public void theDateShownIsTheCreationTimeInTheLocalZone() throws Exception {
		File file = write(new File(drive, "a.txt"), random(1));
		// Only the modified time is set, so the expected text is built from the creation time,
		// which the shown date follows.
		file.setLastModified(1714558830000L);
		TimeZone zone = TimeZone.getDefault();
		// The shifted zone shows the date is formatted in the device's zone; the finally restores
		// it for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
		try {
			ListView list = open().findViewById(R.id.folder_file_lock_list);
			long created = Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
			// The expected text uses the list's own date pattern, applied to the creation time in
			// the shifted zone.
			assertEquals("a.txt|1 B|" + DateFormat.format("yyyy-MM-dd kk:mm", created), row(list, 0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
