/*
 * Runs the Drive test's shared job bodies against the Dropbox screen, so each test here only
 * writes its fixture files under the temporary cloud root's dropbox folder and hands over the
 * opened screen. Before each test the cloud root points at a fresh temporary folder and the
 * restart flag is cleared. The private open connects Dropbox in the settings and taps its row on
 * the main screen. The remaining tests copy to other destinations, check a row's date in a fixed
 * zone, and follow a download's progress callback to its end.
 */
package com.valvorio.filemanager.managefiles;

import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.transfer;
import static com.valvorio.filemanager.Screens.waitFor;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.TYPES;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.copiesIntoInbox;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.copiesToLocalStorage;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.createsRenamesPastesAndDeletes;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.listsNavigatesAndShowsTheGrid;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.opensEachType;
import static com.valvorio.filemanager.Screens.random;
import static com.valvorio.filemanager.Screens.row;
import static com.valvorio.filemanager.Screens.rows;
import static com.valvorio.filemanager.Screens.select;
import static com.valvorio.filemanager.Screens.menu;
import static com.valvorio.filemanager.Screens.write;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.tellsAFolderFromAFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.MainActivity;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

/** The Dropbox screen's jobs on files put in the Dropbox folder, Dropbox connected in the settings. */
@RunWith(RobolectricTestRunner.class)
public class DropboxManagerTest {

	@Rule
	public TemporaryFolder clouds = new TemporaryFolder();
	private File dropbox;

	@Before
	public void cloud() {
		// Results are then read straight from this root, under dropbox and googledrive, so each
		// test sees only the files it wrote.
		System.setProperty("cloud.root", clouds.getRoot().getPath());
		dropbox = new File(clouds.getRoot(), "dropbox");
		// AppGlobals holds static state, so a value left by an earlier test would otherwise carry
		// into this one.
		AppGlobals.restartRequested = false;
	}

	private ManagerDropboxActivity open() throws Exception {
		// Same path as the Drive tests, with Dropbox's setting key and its main-screen row.
		return GoogleDriveManagerTest.open("connect_dropbox", R.id.dropbox);
	}

	@Test
	public void listsTheRootAndASubFolderInListAndGridAndGoesBackByKeyAndCrumb() throws Exception {
		write(new File(dropbox, "Docs/report.txt"), new byte[1536]);
		write(new File(dropbox, "beach.jpg"), new byte[10]);
		listsNavigatesAndShowsTheGrid(open());
	}

	@Test
	public void opensEachTypeAfterDownloadingItWithProgress() throws Exception {
		for (String name : TYPES)
			write(new File(dropbox, name), random(name.equals("clip.mp4") ? 600000 : 8));
		opensEachType(open());
	}

	@Test
	public void createsRenamesDeletesAndPastesCutAndCopiedItems() throws Exception {
		write(new File(dropbox, "a.txt"), random(3));
		write(new File(dropbox, "Docs/old.txt"), random(4));
		createsRenamesPastesAndDeletes(open(), dropbox);
	}

	@Test
	public void copiesToLocalStorageAndToGoogleDriveThroughTheTransferScreen() throws Exception {
		write(new File(dropbox, "Trip/a.jpg"), random(300000));
		write(new File(dropbox, "clip.mp4"), random(600000));
		ManagerDropboxActivity screen = open();
		copiesToLocalStorage(screen);

		// Drive has to be connected before the copy menu offers it; menu_copy_2 then opens the
		// picker over Drive's root.
		Screens.connect("connect_google_drive");
		select(screen, "clip.mp4");
		menu(screen, R.id.menu_copy_2);
		PickFolder drive = next(screen);
		// The transfer starts only after the picker has finished loading Drive's folder list.
		waitFor(() -> drive.findViewById(R.id.barloading).getVisibility() == View.GONE);
		assertEquals("Completed successfully", transfer(drive));
		// The comparison calls random(600000) again, so it relies on random giving the same bytes
		// for the same length.
		assertArrayEquals(random(600000), Files.readAllBytes(new File(clouds.getRoot(), "googledrive/clip.mp4").toPath()));
	}

	@Test
	public void copyFromTheDocumentsScreenLandsInThePickedFolderAndAVanishedFileIsListedAsFailed() throws Exception {
		new File(dropbox, "Inbox").mkdirs();
		write(new File(Environment.getExternalStorageDirectory(), "notes.txt"), random(300000));
		File gone = write(new File(Environment.getExternalStorageDirectory(), "gone.txt"), random(5));
		Screens.connect("connect_dropbox");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// imageView4's handler opens the documents screen, which lists the files in external
		// storage.
		main.OnClickMainIcon(main.findViewById(R.id.imageView4));
		DocsListDetailActivity docs = next(main);
		rows(docs, "gone.txt, notes.txt");
		select(docs, "notes.txt", "gone.txt");
		menu(docs, R.id.menu_copy_to_cloud);
		// Item 2 of the cloud chooser leads to Dropbox, as the Inbox check below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		copiesIntoInbox(next(docs), gone);
		assertArrayEquals(random(300000), Files.readAllBytes(new File(dropbox, "Inbox/notes.txt").toPath()));
	}

	@Test
	public void aFolderIsToldFromAFileByItsTagNotItsName() throws Exception {
		// A folder whose name ends in .jpg and a file with no extension, so the row's kind can't
		// come from the name.
		write(new File(dropbox, "album.jpg/inside.txt"), random(1));
		write(new File(dropbox, "README"), random(2));
		tellsAFolderFromAFile(open());
	}

	@Test
	public void theModifiedDateIsParsedAndShownInTheLocalZone() throws Exception {
		write(new File(dropbox, "a.txt"), random(1)).setLastModified(1714558830000L);
		TimeZone zone = TimeZone.getDefault();
		// With the zone shifted by five and a half hours, the expected time shows the list formats
		// in the device's zone; the finally restores the default so later tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
		try {
			assertEquals("a.txt|1 B|2024-05-01 15:50", row((ListView) open().findViewById(R.id.folder_file_lock_list), 0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void progressCountsTheListedSizeUpTo100() throws Exception {
		write(new File(dropbox, "clip.mp4"), random(600000));
		ListView list = open().findViewById(R.id.folder_file_lock_list);
		// The row's tag is its holder, which carries the listed path and size.
		ManagerDropboxActivity.ViewHolder row = (ManagerDropboxActivity.ViewHolder) list.getAdapter().getView(0, null, list).getTag();
		long[] last = new long[2];
		// The stream gets the listed size as its total and a callback that records the last
		// current and total it reports.
		FileUtils.getDropboxClient(list.getContext()).a().c(row.path).a(new ManagerDropboxActivity.ProgressOutputStream(
				row.size, new ByteArrayOutputStream(), (current, total) -> { last[0] = current; last[1] = total; }));
		// Integer division gives 100 only once the last reported count has reached the total, e.g.
		// 600,000 of 600,000.
		assertEquals(100, 100 * last[0] / last[1]);
	}
}
