package com.valvorio.filemanager.managefiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Drive jobs through DriveHelper and the client calls the screens and the service make. */
@RunWith(RobolectricTestRunner.class)
public class DriveHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearRoot() {
		System.clearProperty("cloud.root");
	}

	@Test
	public void createListUploadDownloadSearchPasteRenameQuotaDelete() throws Exception {
		System.setProperty("cloud.root", tmp.getRoot().getPath());
		DriveHelper dh = new DriveHelper();
		Drive drive = dh.getDriveService(dh.getCredential(RuntimeEnvironment.getApplication(), "me@example.com"));
		String rootId = dh.getRootFolder(drive).get("id").toString();

		File folder = dh.createFile(drive, "Docs", null, null, DriveHelper.FOLDER_TYPE, null);
		List<File> root = dh.listFiles(drive, "'root' in parents and trashed=false", "nextPageToken, files");
		assertEquals(1, root.size());
		assertEquals(DriveHelper.FOLDER_TYPE, root.get(0).getMimeType());
		assertEquals(rootId, root.get(0).getParents().get(0));

		// Upload as UploadDownloadService does, in chunks of 256 KiB.
		byte[] data = new byte[600000];
		new Random(7).nextBytes(data);
		InputStreamContent content = new InputStreamContent(null, new ByteArrayInputStream(data));
		content.setLength(data.length);
		File meta = new File();
		meta.setName("photo.jpg");
		meta.setParents(Arrays.asList(folder.getId()));
		Drive.Files.Create insert = drive.files().create(meta, content);
		final List<Double> sent = new ArrayList<Double>();
		insert.getMediaHttpUploader().setProgressListener(uploader -> {
			if (uploader.getUploadState() == MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS)
				sent.add(uploader.getProgress());
		});
		insert.getMediaHttpUploader().setChunkSize(262144);
		insert.execute();
		assertEquals(Arrays.asList(262144 / 600000.0, 524288 / 600000.0), sent);

		List<File> listed = dh.listFiles(drive, "'" + folder.getId() + "' in parents and trashed=false", "nextPageToken, files");
		assertEquals("photo.jpg", listed.get(0).getName());
		assertEquals(600000L, listed.get(0).getSize().longValue());
		assertEquals("image/jpeg", listed.get(0).getMimeType());

		// Download as the Drive screens do, in chunks of 512 KiB.
		File df = dh.getFile(drive, listed.get(0).getId());
		MediaHttpDownloader downloader = new MediaHttpDownloader(drive.getRequestFactory().getTransport(),
				drive.getRequestFactory().getInitializer());
		final List<Double> received = new ArrayList<Double>();
		downloader.setProgressListener(d -> {
			if (d.getDownloadState() == MediaHttpDownloader.DownloadState.MEDIA_IN_PROGRESS)
				received.add(d.getProgress());
		});
		downloader.setChunkSize(524288);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		downloader.download(new GenericUrl("https://www.googleapis.com/drive/v3/files/" + df.getId() + "?alt=media"), out);
		assertArrayEquals(data, out.toByteArray());
		assertEquals(Arrays.asList(524288 / 600000.0), received);

		// A search query, the folder pasted with its contents, a rename, the quota.
		assertEquals(1, dh.listFiles(drive, "trashed=false and name contains 'PHO' and (name contains '.png' or name contains '.jpg')", "nextPageToken, files").size());
		dh.pasteFolder(drive, folder.getId(), "Docs 2", rootId);
		assertArrayEquals(data, java.nio.file.Files.readAllBytes(tmp.getRoot().toPath().resolve("googledrive/Docs 2/photo.jpg")));
		File rename = new File();
		rename.setName("holiday.jpg");
		assertEquals("holiday.jpg", drive.files().update(df.getId(), rename).execute().getName());
		assertEquals(1200000L, drive.about().get().setFields("storageQuota").execute().getStorageQuota().getUsageInDrive().longValue());

		drive.files().delete(folder.getId()).execute();
		assertFalse(new java.io.File(tmp.getRoot(), "googledrive/Docs").exists());
		assertTrue(new java.io.File(tmp.getRoot(), "googledrive/Docs 2/photo.jpg").exists());
		assertEquals(1, dh.listFiles(drive, "'root' in parents and trashed=false", "nextPageToken, files").size());
	}
}
