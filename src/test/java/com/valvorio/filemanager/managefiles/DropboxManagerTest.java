package com.valvorio.filemanager.managefiles;

import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.transfer;
import static com.valvorio.filemanager.Screens.waitFor;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.TYPES;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.connect;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.copiesIntoInbox;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.copiesToLocalStorage;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.createsRenamesPastesAndDeletes;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.listsNavigatesAndShowsTheGrid;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.opensEachType;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.put;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.random;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.row;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.rows;
import static com.valvorio.filemanager.managefiles.GoogleDriveManagerTest.select;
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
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
		System.setProperty("cloud.root", clouds.getRoot().getPath());
		dropbox = new File(clouds.getRoot(), "dropbox");
		AppGlobals.restartRequested = false;
	}

	private ManagerDropboxActivity open() throws Exception {
		return GoogleDriveManagerTest.open(connect("connect_dropbox"), R.id.dropbox);
	}

	@Test
	public void listsTheRootAndASubFolderInListAndGridAndGoesBackByKeyAndCrumb() throws Exception {
		put(dropbox, "Docs/report.txt", new byte[1536]);
		put(dropbox, "beach.jpg", new byte[10]);
		listsNavigatesAndShowsTheGrid(open());
	}

	@Test
	public void opensEachTypeAfterDownloadingItWithProgress() throws Exception {
		for (String name : TYPES)
			put(dropbox, name, random(name.equals("clip.mp4") ? 600000 : 8));
		opensEachType(open());
	}

	@Test
	public void createsRenamesDeletesAndPastesCutAndCopiedItems() throws Exception {
		put(dropbox, "a.txt", random(3));
		put(dropbox, "Docs/old.txt", random(4));
		createsRenamesPastesAndDeletes(open(), dropbox);
	}

	@Test
	public void copiesToLocalStorageAndToGoogleDriveThroughTheTransferScreen() throws Exception {
		put(dropbox, "Trip/a.jpg", random(300000));
		put(dropbox, "clip.mp4", random(600000));
		ManagerDropboxActivity screen = open();
		copiesToLocalStorage(screen);

		FileUtils.setStringPreference(screen, "google_drive_username", "me");
		select(screen, "clip.mp4");
		screen.findViewById(R.id.menu_copy_2).performClick();
		PickFolder drive = next(screen);
		waitFor(() -> drive.findViewById(R.id.barloading).getVisibility() == View.GONE);
		assertEquals("Completed successfully", transfer(drive));
		assertArrayEquals(random(600000), Files.readAllBytes(new File(clouds.getRoot(), "googledrive/clip.mp4").toPath()));
	}

	@Test
	public void copyFromTheDocumentsScreenLandsInThePickedFolderAndAVanishedFileIsListedAsFailed() throws Exception {
		new File(dropbox, "Inbox").mkdirs();
		put(Environment.getExternalStorageDirectory(), "notes.txt", random(300000));
		File gone = put(Environment.getExternalStorageDirectory(), "gone.txt", random(5));
		MainActivity main = connect("connect_dropbox");
		main.OnClickMainIcon(main.findViewById(R.id.imageView4));
		DocsListDetailActivity docs = next(main);
		waitFor(() -> rows((ListView) docs.findViewById(R.id.folder_file_lock_list)).matches(".*gone.txt.*notes.txt.*"));
		select(docs, "notes.txt", "gone.txt");
		docs.findViewById(R.id.menu_copy_to_cloud).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		copiesIntoInbox(next(docs), gone);
		assertArrayEquals(random(300000), Files.readAllBytes(new File(dropbox, "Inbox/notes.txt").toPath()));
	}

	@Test
	public void aFolderIsToldFromAFileByItsTagNotItsName() throws Exception {
		put(dropbox, "album.jpg/inside.txt", random(1));
		put(dropbox, "README", random(2));
		tellsAFolderFromAFile(open());
	}

	@Test
	public void theModifiedDateIsParsedAndShownInTheLocalZone() throws Exception {
		put(dropbox, "a.txt", random(1)).setLastModified(1714558830000L);
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
		try {
			assertEquals("a.txt|1 B|2024-05-01 03:50", row((ListView) open().findViewById(R.id.folder_file_lock_list), 0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void progressCountsTheListedSizeUpTo100() throws Exception {
		put(dropbox, "clip.mp4", random(600000));
		ListView list = open().findViewById(R.id.folder_file_lock_list);
		ManagerDropboxActivity.ViewHolder row = (ManagerDropboxActivity.ViewHolder) list.getAdapter().getView(0, null, list).getTag();
		long[] last = new long[2];
		FileUtils.getDropboxClient(list.getContext()).a().c(row.path).a(new ManagerDropboxActivity.ProgressOutputStream(
				row.size, new ByteArrayOutputStream(), (current, total) -> { last[0] = current; last[1] = total; }));
		assertEquals(100, 100 * last[0] / last[1]);
	}
}
