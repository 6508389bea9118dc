package com.valvorio.filemanager.managefiles;

import android.content.Context;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.stub.LocalDriveTransport;
import com.valvorio.filemanager.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the Google Drive client for the signed-in account and runs the Drive calls that the
 * screens and the transfer service share.
 */
public class DriveHelper {

	static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

	private String appName;

	/**
	 * The credential for the account stored under google_drive_username: the account is sent as
	 * the bearer token of each request, and a null account leaves requests unauthorised.
	 */
	public HttpRequestInitializer getCredential(Context context, final String account) {
		appName = context.getString(R.string.app_name);
		return new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest request) {
				if (account != null)
					request.getHeaders().setAuthorization("Bearer " + account);
			}
		};
	}

	public Drive getDriveService(HttpRequestInitializer credential) {
		return new Drive.Builder(new LocalDriveTransport(), GsonFactory.getDefaultInstance(), credential)
				.setApplicationName(appName).build();
	}

	/**
	 * All files matching the query q, page after page.
	 */
	public List<File> listFiles(Drive drive, String q, String fields) throws IOException {
		List<File> files = new ArrayList<File>();
		Drive.Files.List request = drive.files().list().setQ(q).setFields(fields);
		do {
			FileList page = request.execute();
			files.addAll(page.getFiles());
			request.setPageToken(page.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		return files;
	}

	public File getFile(Drive drive, String id) throws IOException {
		return drive.files().get(id).execute();
	}

	public File getFileWithParents(Drive drive, String id) throws IOException {
		return drive.files().get(id).setFields("id, name, mimeType, parents").execute();
	}

	public File getRootFolder(Drive drive) throws IOException {
		return drive.files().get("root").setFields("id, name").execute();
	}

	/**
	 * Creates a file or, with the folder MIME type, a folder under parentId (the Drive root when
	 * null).
	 */
	public File createFile(Drive drive, String name, String description, String parentId,
			String mimeType, AbstractInputStreamContent content) throws IOException {
		File file = new File();
		file.setName(name);
		file.setDescription(description);
		file.setMimeType(mimeType);
		if (parentId != null)
			file.setParents(Collections.singletonList(parentId));
		if (content == null)
			return drive.files().create(file).execute();
		return drive.files().create(file, content).execute();
	}

	/**
	 * Copies a file on the server into the folder parentId under the given name.
	 */
	public void pasteFile(Drive drive, String id, String name, String parentId) throws IOException {
		File copy = new File();
		copy.setName(name);
		if (parentId != null)
			copy.setParents(Collections.singletonList(parentId));
		drive.files().copy(id, copy).execute();
	}

	/**
	 * Drive copies no folders, so a folder is recreated under parentId and its contents copied
	 * into it. The contents are listed first, so a folder pasted into itself is copied once.
	 */
	public void pasteFolder(Drive drive, String id, String name, String parentId) throws IOException {
		List<File> children = listFiles(drive, "'" + id + "' in parents and trashed=false",
				"nextPageToken, files");
		File folder = createFile(drive, name, null, parentId, FOLDER_TYPE, null);
		for (File child : children) {
			if (FOLDER_TYPE.equals(child.getMimeType()))
				pasteFolder(drive, child.getId(), child.getName(), folder.getId());
			else
				pasteFile(drive, child.getId(), child.getName(), folder.getId());
		}
	}
}
