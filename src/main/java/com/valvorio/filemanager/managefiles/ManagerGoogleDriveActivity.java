/*
 * Browses and manages the folders of a Google Drive account from an Android activity, using the
 * Drive v3 API on AsyncTask background threads. ListFilesTask queries the children of currentDir
 * (null means the root), adds one FileItem per entry on the UI thread, then sorts them
 * folders-first and binds them to a list or a grid chosen by the "sort_type" preference.
 * Navigation mutates currentDir and the currentPath breadcrumb before starting a fresh
 * ListFilesTask. Selection mode gathers items in selectedFiles for delete, rename, hand-off to
 * PickFolder, or cut/copy into clipboardFiles plus the "clipboard_operation" preference that
 * PasteTask later reads. Tapping a file downloads it into the cache directory and opens it by
 * extension; overlay menus are views added to the content frame, tracked by non-null fields that
 * onBackPressed checks in turn.
 */
package com.valvorio.filemanager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.Drive;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.manage.AudioPlayService;
import com.valvorio.filemanager.manage.AudioPlayerActivity;
import com.valvorio.filemanager.manage.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lint's NewApi check is silenced for the whole class; the one API-level-guarded call in view is
 * View.setBackground in ItemAdapter.getView, reached only when SDK_INT is above 15.
 */
@SuppressLint("NewApi")
public class ManagerGoogleDriveActivity extends Activity {

	private DriveHelper dh;
	/**
	 * Built lazily on the first ListFilesTask run from the "google_drive_username" preference and
	 * then reused; the paste, delete, rename, create-folder and download tasks call it without a
	 * null check, so they rely on a listing having run first.
	 */
	private Drive drive;

	/**
	 * Neither view is looked up in onCreate; ListFilesTask.onPreExecute assigns both, and
	 * onConfigurationChanged looks the grid up again.
	 */
	private GridView gridView;
	private ListView listView;
	private ProgressBar loadingBar;

	/**
	 * Replaced by a new adapter on every showList or showGrid call; it wraps the list object
	 * itself, so clearing either one empties both.
	 */
	private ItemAdapter adapter;
	private ArrayList<FileItem> list;
	/**
	 * Drive id of the folder being shown, or null for the root; it picks the query in
	 * ListFilesTask and the parent in paste and create-folder.
	 */
	private String currentDir;

	private RelativeLayout selectTitlebar, deleteMenu, clipboardMenu, menu;
	/**
	 * While selectMode is true, item taps toggle membership in selectedFiles instead of opening;
	 * selectAll flips on each OnClickSelectAll call.
	 */
	private boolean selectMode, selectAll, isProgress;
	private TextView selected_files_number;
	/**
	 * Both hold the same FileItem objects as list; FileItem does not override equals, so
	 * contains() and remove() match by identity and items from an earlier listing never match new
	 * rows.
	 */
	private ArrayList<FileItem> selectedFiles, clipboardFiles;
	// Breadcrumb entries stored as "folderId||folderName"
	private ArrayList<String> currentPath;
	/**
	 * Set by showRenameDialog only when exactly one item is selected, then read by RenameTask for
	 * the Drive id to update.
	 */
	private FileItem renaming;

	private ProgressBar prefprogress;
	private Animation anim;
	/**
	 * Shared by the download, paste, delete, create-folder and rename tasks; each onPreExecute
	 * overwrites it, so only the most recently shown dialog can still be dismissed through this
	 * field.
	 */
	private Dialog progressDialog;

	private Drawable pdfIcon, fileIcon;
	private Drawable imageIcon, audioIcon,zipIcon, videoIcon,
			epubIcon, xmlIcon, htmlIcon, compressedIcon;
	private Drawable wordIcon, excelIcon, textIcon;
	private Drawable defaultAppIcon, folderIcon;
	
	/**
	 * Scratch slot written by background tasks with getFileDrawable's result just before it is
	 * passed into addFileItem or addFileItemTo.
	 */
	private Drawable icon;

	/**
	 * MIME type the Drive API gives folders; ListFilesTask compares entries against it and
	 * CreateFolderTask sends it to create a folder.
	 */
	private final String FOLDER_TYPE = "application/vnd.google-apps.folder";
	/**
	 * Stays null until ListFilesTask sees an entry with a parent; paste and create-folder use it
	 * as the target when currentDir is null.
	 */
	private String rootId;

	/**
	 * Pattern handed to android.text.format.DateFormat.format for each entry's creation time, read
	 * once in onCreate.
	 */
	private String dformat;
	/**
	 * Display name of the tapped file, set by openItem just before DownloadTask runs and used as
	 * the cache file name.
	 */
	private String newName;

	/**
	 * Orders items by name ignoring case, so "apple" sorts before "Banana"; sortFiles applies it
	 * before moving folders to the front.
	 */
	private static Comparator<FileItem> comparator = new Comparator<FileItem>() {

		@Override
		public int compare(FileItem object1, FileItem object2) {

			return compareNames(object1, object2);
		}

		public int compareNames(FileItem object1, FileItem object2) {
			int compare = 0;
			try {
				// compareToIgnoreCase compares char by char after case folding; if the caught
				// exception occurs, the pair is reported equal (0) and keeps its relative order in
				// the stable sort.
				compare = object1.name
						.compareToIgnoreCase(object2.name);
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			return compare;
		}
	};

	private Parcelable state;
	private boolean orientation_changed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first because every later findViewById in this method and in the
		// tasks reads from it.
		setContentView(R.layout.folder_file_list);

		FileUtils.applyFont((TextView) findViewById(R.id.titletext), ManagerGoogleDriveActivity.this);

		list = new ArrayList<FileItem>();
		selectedFiles = new ArrayList<FileItem>();
		clipboardFiles = new ArrayList<FileItem>();
		currentPath = new ArrayList<String>();

		dformat = FileUtils.getStringPref(this, "list_date_preference",
				"yyyy-MM-dd kk:mm");
		// Every type icon is loaded once here so getFileDrawable and the background tasks can hand
		// out shared Drawable instances instead of loading per row.
		folderIcon = getResources().getDrawable(R.drawable.folder);
		defaultAppIcon = getResources()
				.getDrawable(R.drawable.default_app_icon);
		videoIcon = getResources().getDrawable(R.drawable.file_video);
		audioIcon = getResources().getDrawable(R.drawable.file_audio);

		imageIcon = getResources().getDrawable(R.drawable.file_image);
		textIcon = getResources().getDrawable(R.drawable.file_txt);
		excelIcon = getResources().getDrawable(R.drawable.file_excel);
		wordIcon = getResources().getDrawable(R.drawable.file_msword);

		epubIcon = getResources().getDrawable(R.drawable.file_epub);
		xmlIcon = getResources().getDrawable(R.drawable.file_xml);
		htmlIcon = getResources().getDrawable(R.drawable.file_html);

		compressedIcon = getResources()
				.getDrawable(R.drawable.file_compressed);
		zipIcon = getResources().getDrawable(R.drawable.file_zip);
		pdfIcon = getResources().getDrawable(R.drawable.file_pdf);

		fileIcon = getResources().getDrawable(R.drawable.file);

		icon = fileIcon;

		try {
			// With sort_type 0 (list) imageButton1 is hidden and imageButton2 shown, otherwise the
			// reverse, matching what OnClickSortList and OnClickSortGrid set later.
			int type = FileUtils.getIntPref(this, "sort_type", 0);
			if (type == 0) {
				((ImageButton) findViewById(R.id.imageButton1))
						.setVisibility(View.INVISIBLE);
				((ImageButton) findViewById(R.id.imageButton2))
						.setVisibility(View.VISIBLE);
			} else {
				((ImageButton) findViewById(R.id.imageButton1))
						.setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.imageButton2))
						.setVisibility(View.INVISIBLE);
			}

			((ImageView) findViewById(R.id.titleicon_ind))
					.setBackgroundResource(R.drawable.google_drive_ind);
		} catch (Exception e) {
		}

		try {
			// Listing starts here only when the launching intent carries no extras; with extras
			// nothing is requested and the screen stays empty until another action starts a
			// ListFilesTask.
			if (getIntent().getExtras() == null) {
				new ListFilesTask().execute();
			}
		} catch (Exception e) {
		}
	}

	public void goBack(View v) {
		// beforeExit runs before finish, and the slide transition is set right after finish so it
		// applies to this activity's exit.
		FileUtils.beforeExit(this);
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.fade_out_500);
	}

	public void onClickBackOneStep(View v) {
		// Same path as the hardware back key when no overlay or select mode is active: one
		// breadcrumb level up, or leave the activity at the root.
		navigateUp();
	}

	/**
	 * Chooses an icon from the file name's suffix, first match wins and matching is
	 * case-sensitive, so "Photo.JPG" and "page.htm" both fall through to fileIcon; a null name
	 * throws inside the try and null is returned.
	 */
	private Drawable getFileDrawable(String s) {
		Drawable drawable = null;
		try {
			if (s.endsWith(".txt")) {
				drawable = textIcon;
			} else if (s.endsWith(".jpg") || s.endsWith(".png")) {
				drawable = imageIcon;
			} else if (s.endsWith(".mp3") || s.endsWith(".wav")) {
				drawable = audioIcon;
			} else if (s.endsWith(".avi") || s.endsWith(".mp4")
					|| s.endsWith(".3gp")) {
				drawable = videoIcon;
			} else if (s.endsWith(".apk")) {
				drawable = defaultAppIcon;
			} else if (s.endsWith(".xlsx") || s.endsWith(".xls")) {
				drawable = excelIcon;
			} else if (s.endsWith(".doc") || s.endsWith(".docx")) {
				drawable = wordIcon;
			} else if (s.endsWith(".epub")) {
				drawable = epubIcon;
			} else if (s.endsWith(".xml")) {
				drawable = xmlIcon;
			} else if (s.endsWith(".html")) {
				drawable = htmlIcon;
			} else if (s.endsWith(".gz") || s.endsWith(".tar")
					|| s.endsWith(".rar") || s.endsWith(".bz2")
					|| s.endsWith(".7z") || s.endsWith(".tgz")) {
				drawable = compressedIcon;
			} else if (s.endsWith(".zip")) {
				drawable = zipIcon;
			} else if (s.endsWith(".pdf")) {
				drawable = pdfIcon;
			} else {
				drawable = fileIcon;
			}
		} catch (Exception e) {
		}
		return drawable;
	}

	/**
	 * Folders (type 0) are entered in place; any other type is downloaded and opened through
	 * DownloadTask.
	 */
	private void openItem(ViewHolder holder) {
		try {
			if (holder != null)
				if (holder.type == 0) {

					// The scroll position is saved before the list is cleared so navigateUp can
					// restore it when the user comes back to this level.
					state = listView.onSaveInstanceState();
					list.clear();
					currentDir = holder.id;

					// Pushes a breadcrumb in "id||name" form, e.g. "0Bx12||Photos"; navigateUp and
					// refreshPathBar split on "||" to recover both halves.
					currentPath.add(holder.id + "||"
							+ holder.nameText.getText().toString());
					new ListFilesTask().execute();
					// Left false so showList does not apply the saved parent position to the child
					// folder; navigateUp sets it true before relisting.
					orientation_changed = false;
				} else {
					// The name comes from the row's text view, the same text the adapter bound
					// from FileItem.name.
					newName = holder.nameText.getText().toString();
					DownloadTask task = new DownloadTask();
					task.execute(holder);
				}
		} catch (Exception e) {
		}
	}

	/**
	 * Converts the downloader's fraction done into the dialog's bar value, e.g. getProgress()
	 * 0.375 becomes 37; completion needs no action because onPostExecute closes the dialog.
	 */
	class ProgressListener implements MediaHttpDownloaderProgressListener {
		   @Override
		   public void progressChanged(MediaHttpDownloader downloader) {
		     switch (downloader.getDownloadState()) {
		       case MEDIA_IN_PROGRESS:
		         if (!isProgress)
					try {
						prefprogress.setProgress((int) (downloader.getProgress() * 100));
					}catch (Exception e){
					}
		         break;
		       case MEDIA_COMPLETE:
		         break;
		     }
		   }
		 }
	
	/**
	 * Downloads one Drive file to the app cache in the background and then opens it by extension;
	 * failed and file carry the outcome from doInBackground to onPostExecute.
	 */
	class DownloadTask extends AsyncTask<ViewHolder, Void, Void> {

		boolean failed;
		File file;

		@Override
		protected void onPreExecute() {

			try {
				progressDialog = FileUtils.createDialog(
						ManagerGoogleDriveActivity.this,
						R.layout.progress_1, true);
				Button butt = (Button) progressDialog
						.findViewById(R.id.button1);
				// The button only closes the dialog; the download keeps running and the file still
				// opens when it finishes.
				butt.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						progressDialog.dismiss();
					}
				});
				
				// Stored in the activity field so ProgressListener, which holds no reference to
				// this task, can update it.
				prefprogress = (ProgressBar) progressDialog
						.findViewById(R.id.progressBar2);

				progressDialog.show();
			} catch (Exception e) {
			}
		}

		private com.google.api.services.drive.model.File df;
		
		@Override
		protected Void doInBackground(ViewHolder... holders) {
			try {
				File dir = new File(
						FileUtils.getCachePath(ManagerGoogleDriveActivity.this));
				// Every file already in the cache directory is deleted first, so at most one
				// downloaded file is kept; if the path is missing, mkdir creates only that last
				// directory level.
				if (dir.exists() && dir.isDirectory()) {
					File[] oldFiles = dir.listFiles();
					for (File old_file : oldFiles)
						try {
							old_file.delete();
						} catch (Exception e) {
						}
				} else
					dir.mkdir();

				file = new File(dir, newName);
				// Comparing canonical paths rejects names that would put the file outside the
				// cache directory, e.g. "../notes.txt" or "a/b.txt"; the IOException sets failed
				// and a failure toast appears.
				if (!dir.getCanonicalFile().equals(
						file.getCanonicalFile().getParentFile()))
					throw new IOException("Invalid file name: " + newName);
				 
				// The metadata is fetched only to take its id for the media URL below, so a
				// missing or inaccessible file fails here before any output file is opened.
				df = dh.getFile(drive, holders[0].id);
				FileOutputStream out = new FileOutputStream(file);
				try {

				// Reusing the Drive client's transport and request initializer makes the media
				// requests carry the same credentials as the API calls.
				MediaHttpDownloader downloader = new MediaHttpDownloader(drive.getRequestFactory().getTransport(),
		                   drive.getRequestFactory().getInitializer());
				
		          downloader.setProgressListener(new ProgressListener());
		          // 524288 bytes is 512 KiB per ranged request, so a 2 MiB file arrives in four
		          // requests and the progress bar moves in four steps.
		          downloader.setChunkSize(524288);
		          // alt=media makes the files endpoint return the file's bytes instead of its JSON
		          // metadata.
		          downloader.download(new GenericUrl
		                   ("https://www.googleapis.com/drive/v3/files/" + df.getId() + "?alt=media"), out);
				} finally {
					// Closed in finally so the handle is released even when the download throws; a
					// partial file then stays in the cache until the next download clears it.
					out.close();
				}
			} catch (Exception e) {
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing)

		{
			// Runs on the UI thread, so the toast and the activity launches in openFile are
			// allowed here.
			if (failed) {
				Toast.makeText(ManagerGoogleDriveActivity.this,
						getString(R.string.failed), Toast.LENGTH_LONG).show();
			} else {
				openFile(file.getPath());
			}

			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Binds list to a new list-row adapter, wires tap and long-press behaviour, and swaps the grid
	 * for the list with the fade-in loaded by ListFilesTask.
	 */
	private void showList() {
		try {
			final int bkg = getResources().getColor(R.color.color_2);
			final int color = getResources().getColor(R.color.color_13);
			final int color_2 = getResources().getColor(R.color.f_color_14);
			
			adapter = new ItemAdapter(this, R.layout.folder_file_row_list,
					list);
			if (listView != null && adapter != null) {

				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);
				
				// Restores the saved scroll position only after navigateUp, the one place that
				// sets orientation_changed to true.
				if (state != null && orientation_changed)
					listView.onRestoreInstanceState(state);

				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, final View v,
							int arg2, long arg3) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ViewHolder holder = (ViewHolder) v.getTag();
								// In select mode a tap toggles the item: selected rows are
								// recoloured with bkg, deselected rows get the normal name and
								// detail colours back.
								if (selectMode) {
									// The FileItem is read from the icon's tag, which
									// ItemAdapter.getView sets on every bind, so it matches the
									// row even after recycling.
									FileItem item = (FileItem) holder.icon
											.getTag();
									if (selectedFiles.contains(item)) {

										holder.nameText.setTextColor(color);
										holder.descriptionText
												.setTextColor(color_2);
										holder.dateText.setTextColor(color_2);
										selectedFiles.remove(item);
									} else {
										holder.nameText.setTextColor(bkg);
										holder.descriptionText
												.setTextColor(bkg);
										holder.dateText.setTextColor(bkg);
										selectedFiles.add(item);
									}

									// Shows the running count followed by the localized "selected"
									// string, e.g. 3 selected items give "3 " plus that string.
									selected_files_number.setText(selectedFiles
											.size()
											+ " "
											+ getString(R.string.selected));
								} else {
									openItem(holder);
								}
							}

						});

					}
				});

				// A long press first enters select mode, which clears selectedFiles, then adds the
				// pressed item; returning true consumes the press.
				listView.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						if (!selectMode)
							showSelectMenu(null);

						ViewHolder holder = (ViewHolder) arg1.getTag();
						if (holder != null) {
							FileItem item = (FileItem) holder.icon.getTag();
							if (!selectedFiles.contains(item)) {
								selectedFiles.add(item);

								holder.nameText.setTextColor(bkg);
								holder.descriptionText.setTextColor(bkg);
								holder.dateText.setTextColor(bkg);

								selected_files_number.setText(selectedFiles
										.size()
										+ " "
										+ getString(R.string.selected));
								}
						}
						return true;
					}
				});

				// Only one of the two views is visible at a time; the grid is hidden before the
				// list is shown and animated in.
				gridView.setVisibility(View.INVISIBLE);

				listView.setVisibility(View.VISIBLE);
				listView.startAnimation(anim);

				// The loading bar shown by ListFilesTask.onPreExecute is removed once the items
				// are bound.
				loadingBar = (ProgressBar) findViewById(R.id.barloading);
				if (loadingBar != null)
					loadingBar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Grid counterpart of showList; grid rows have no description or date views, so selection only
	 * recolours the name.
	 */
	private void showGrid() {
		try {

			final int bkg = getResources().getColor(R.color.color_2);
			final int color = getResources().getColor(R.color.color_13);
			
			adapter = new ItemAdapter(this, R.layout.folder_file_row_grid,
					list);

			listView.setVisibility(View.INVISIBLE);

			gridView.setAdapter(adapter);

			gridView.setSelector(R.drawable.background_v12);

			gridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int arg2,
						long arg3) {

					ViewHolder holder = (ViewHolder) v.getTag();
					if (selectMode) {

						FileItem item = (FileItem) holder.icon.getTag();
						if (selectedFiles.contains(item)) {
							holder.nameText.setTextColor(color);
							selectedFiles.remove(item);
						} else {
							holder.nameText.setTextColor(bkg);
							selectedFiles.add(item);
						}
						selected_files_number.setText(selectedFiles.size() + " "
								+ getString(R.string.selected));
					}

					else {
						openItem(holder);
					}

				}
			});

			// Unlike the list, the pressed item is not added to the selection here, and false is
			// returned so the press is not consumed.
			gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					if (!selectMode)
						showSelectMenu(null);
					return false;
				}
			});

			loadingBar = (ProgressBar) findViewById(R.id.barloading);
			if (loadingBar != null)
				loadingBar.setVisibility(View.GONE);

			gridView.setVisibility(View.VISIBLE);

			gridView.startAnimation(anim);
		} catch (Exception e) {
		}
	}

	/**
	 * Holds the row's views plus the item's type and id, so openItem can act on a tapped row
	 * without going back to list.
	 */
	class ViewHolder {
		TextView nameText, descriptionText, dateText;
		ImageView icon;
		int type;
		String id;
	}

	/**
	 * One Drive entry as shown in a row: type 0 is a folder and 1 a file, description holds the
	 * folder label or formatted size, and id is the Drive file id.
	 */
	protected class FileItem {
		protected String name;
		protected String description;
		protected String mimeType;
		protected String date;
		protected Drawable icon;
		protected int type;
		protected String id;
	}

	/**
	 * Sorts in place by name, then rebuilds the same list with folders first; Collections.sort is
	 * stable and the split keeps order, so [b.txt, A/, c/, a.pdf] becomes [A/, c/, a.pdf, b.txt].
	 */
	private ArrayList<FileItem> sortFiles(ArrayList<FileItem> list) {
		try {
			Collections.sort(list, comparator);
			ArrayList<FileItem> folders = new ArrayList<FileItem>();
			ArrayList<FileItem> files = new ArrayList<FileItem>();

			for (FileItem item : list) {
				if (item.type == 0)
					folders.add(item);
				else
					files.add(item);
			}

			// The same instance is cleared and refilled rather than replaced, so any adapter
			// already wrapping it sees the new order.
			list.clear();

			for (FileItem item : folders) {
				list.add(item);
			}

			for (FileItem item : files) {
				list.add(item);
			}

			folders.clear();
			files.clear();
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Posts the insertion to the UI thread so list only changes on the thread that reads it; these
	 * posts are queued before AsyncTask delivers its result, so every item is in place when
	 * onPostExecute sorts and shows the list.
	 */
	private void addFileItem(final String name, final String description,
			final String date, final Drawable icon, final int type, final String id,
			final String mime) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.date = date;
				item.mimeType = mime;
				item.icon = icon;
				item.type = type;
				item.id = id;
				list.add(item);
			}
		});
	}

	/**
	 * Same as addFileItem but fills a caller-given list and leaves mimeType unset; used for the
	 * clipboard and delete overlays.
	 */
	private void addFileItemTo(final String name, final String description,
			final String date, final Drawable icon, final int type, final String id,
			final ArrayList<FileItem> list) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.date = date;
				item.icon = icon;
				item.type = type;
				item.id = id;
				list.add(item);
			}
		});
	}

	/**
	 * Lists the children of currentDir (or the root) and shows them; type is read from the
	 * preference when the task object is built.
	 */
	class ListFilesTask extends AsyncTask<String, Void, Void> {

		List<com.google.api.services.drive.model.File> files;
		int type = FileUtils.getIntPref(ManagerGoogleDriveActivity.this,
				"sort_type", 0);

		@Override
		protected void onPreExecute() {
			try {
				if (!isFinishing()) {
					try {
						anim = AnimationUtils.loadAnimation(
								ManagerGoogleDriveActivity.this,
								R.anim.fade_in_2);

						// Both are cleared because the adapter wraps list; leftover rows would
						// otherwise stay visible under the loading bar.
						if (list != null && !list.isEmpty())
							list.clear();

						if (adapter != null && !adapter.isEmpty())
							adapter.clear();
					} catch (Exception e) {
					}
					// The list is set GONE and the grid INVISIBLE while loading; showList or
					// showGrid makes one of them visible again.
					listView = (ListView) findViewById(R.id.folder_file_lock_list);
					if (listView != null)
						listView.setVisibility(View.GONE);

					gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
					if (gridView != null)
						gridView.setVisibility(View.INVISIBLE);

					loadingBar = ((ProgressBar) findViewById(R.id.barloading));
					if (loadingBar != null)
						loadingBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(String... nothing) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Without a network connection nothing is queried, so the empty list is shown with
				// no error message.
				if (FileUtils.isNetworkAvailable(ManagerGoogleDriveActivity.this)) {
					String default_folder = getString(R.string.folder);

					try {

						// The client is created once and kept in the activity fields; later runs
						// skip straight to the query.
						if (dh == null)
							dh = new DriveHelper();
						if (drive == null) {
							String username = FileUtils.getStringPref(
									ManagerGoogleDriveActivity.this,
									"google_drive_username", null);

							drive = dh.getDriveService(dh
									.getCredential(
											ManagerGoogleDriveActivity.this,
											username));
						}

						// At the root the query uses Drive's 'root' alias; both branches send the
						// same query and field mask, and "nextPageToken, files" requests every
						// field of each file.
						if (currentDir == null) {
							if (rootId == null) {
								files = dh.listFiles(drive, "'root'"
										+ " in parents and trashed=false",
										"nextPageToken, files");
							} else {
								files = dh
										.listFiles(drive, "'root'"
												+ " in parents and trashed=false",
												"nextPageToken, files");
							}

						} else {
							// A folder's children are selected by quoting its id, e.g. id abc
							// gives "'abc' in parents and trashed=false"; trashed entries are
							// excluded.
							String query = "'" + currentDir
									+ "' in parents and trashed=false";
							files = dh.listFiles(drive, query,
									"nextPageToken, files");
						}

						if (files != null) {
							for (com.google.api.services.drive.model.File file : files) {
								if (file != null)
									try {

										// A folder row gets the localized folder label as
										// description and its creation time formatted with dformat
										// from the timestamp's milliseconds.
										if (file.getMimeType() != null
												&& file.getMimeType()
														.contentEquals(
																FOLDER_TYPE)) {
											addFileItem(
													file.getName(),
													default_folder,
													(String) DateFormat
															.format(dformat,
																	file.getCreatedTime()
																			.getValue()),
													folderIcon, 0, file.getId(), file.getMimeType());
										} else {
											// A file row shows its size formatted with "#,##0.#";
											// an entry whose size is null throws here, the catch
											// skips it, and rootId is not learned from it.
											icon = getFileDrawable(file
													.getName());
											addFileItem(
													file.getName(),
													FileUtils.formatSize(
														file.getSize().longValue(),
														"#,##0.#"),
													(String) DateFormat
															.format(dformat,
																	file.getCreatedTime()
																			.getValue()),
													icon, 1, file.getId(), file.getMimeType());
										}
										
										// The root folder id is taken from the first listed file's parent
										if(rootId == null)
											rootId = file.getParents().get(0);
										
									} catch (Exception e) {
									}
							}
						}

					} catch (Exception e1) {
						// Any failure in authentication or querying is reported to Firebase Crash,
						// and whatever items were already added are still shown.
						FirebaseCrash.report(e1);
					}

				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing)

		{
			// Runs after every addFileItem post has executed, so sorting sees the full listing.
			refreshList();
		}

		/**
		 * Nothing is shown if the activity is finishing; otherwise the list is sorted, shown in
		 * the layout the task read at construction, and the breadcrumb bar is rebuilt.
		 */
		protected void refreshList() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					boolean is_finishing = isFinishing();
					try {
						if (!is_finishing) {
							list = sortFiles(list);

							if (type == 0)
								showList();
							else
								showGrid();

							refreshPathBar();
						}

					} catch (Exception e) {
					}
				}

			});
		}
	}

	/**
	 * Moves one breadcrumb level up and relists: with path ["a||A","b||B","c||C"], currentDir
	 * becomes "b" and the last entry is dropped; with one entry the root is shown; with none the
	 * activity finishes.
	 */
	private void navigateUp() {
		try {
			if (currentPath.size() == 0) {
				FileUtils.beforeExit(ManagerGoogleDriveActivity.this);
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2,
						R.anim.fade_out_500);
			} else {

				if (currentPath.size() > 1) {
					// The second-to-last entry names the parent of the current folder, and its id
					// is the part before "||".
					currentDir = (currentPath
							.get((currentPath.size() - 2))).split("\\|\\|")[0];

					currentPath.remove(currentPath.size() - 1);
				} else {
					currentPath.clear();
					currentDir = null;

				}

				// Set true so showList restores the scroll position saved when this level was
				// left.
				orientation_changed = true;
				if (!isFinishing())
					new ListFilesTask().execute();
			}
		} catch (Exception e) {
			// Any error while moving up closes the activity instead of leaving it half-updated.
			finish();
		}
	}

	/**
	 * Rebuilds the breadcrumb bar: one root element that resets to the root, then one element per
	 * currentPath entry with its folder id stored as the view's tag.
	 */
	private void refreshPathBar() {

		try {
			LinearLayout layout = (LinearLayout) findViewById(R.id.path);
			if (layout != null) {
				layout.removeAllViews();
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout view = (LinearLayout) vi.inflate(
						R.layout.path_elements, (ViewGroup) layout.getParent(),
						false);
				TextView text = (TextView) view.findViewById(R.id.path_text);
				text.setBackgroundResource(R.drawable.background_v11);
				text.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Breadcrumb taps are ignored in select mode so the selection is not lost
						// to a relist.
						if (!selectMode) {
							currentPath.clear();
							currentDir = null;
							new ListFilesTask().execute();
						}
					}
				});

				layout.addView(view);

				if (currentPath.size() > 0) {
					for (String p : currentPath) {
						// "||" must be escaped because split takes a regex and "|" alone means
						// alternation; a folder name that itself contains "||" would show only its
						// text up to that point.
						String[] data = p.split("\\|\\|");
						view = (LinearLayout) vi.inflate(R.layout.path_elements,
								(ViewGroup) layout.getParent(), false);
						text = (TextView) view.findViewById(R.id.path_text);
						FileUtils.applyFont(text, ManagerGoogleDriveActivity.this);
						text.setText(data[1]);
						text.setTag(data[0]);
						text.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								try {
									if (!selectMode) {
										currentDir = (String) arg0.getTag();

										// Keeps entries up to and including the tapped id: with
										// path [a, b, c] tapping b leaves [a, b]; a new list is
										// built and assigned, not edited in place.
										ArrayList<String> current_path = new ArrayList<String>();
										for (int i = 0; i < currentPath.size(); i++) {
											current_path.add(currentPath
													.get(i));

											if ((currentPath
													.get(i)).split("\\|\\|")[0]
													.contentEquals(currentDir))
												break;
										}
										currentPath = current_path;
										new ListFilesTask().execute();
									}
								} catch (Exception e) {
								}
							}
						});
						layout.addView(view);

					}
				}
				// Scrolls so the deepest folder stays in view after the elements are rebuilt.
				scrollPathToEnd();
			}
		} catch (Exception e) {FirebaseCrash.report(e);
		}
	}

	/**
	 * The background thread only posts to the scroll view; the scroll itself runs on the UI thread
	 * after the work that added the path elements.
	 */
	private void scrollPathToEnd() {

		final HorizontalScrollView hor = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (hor != null) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					hor.post(new Runnable() {
						@Override
						public void run() {
							hor.fullScroll(HorizontalScrollView.FOCUS_RIGHT);

						}
					});
				}
			}).start();
		}

	}

	/**
	 * Opens a downloaded local file by suffix: APK install, text viewer, image detail, audio or
	 * video player, or zip viewer; any other suffix gets a dialog to choose how to open it.
	 */
	private void openFile(final String path) {
		try {
			if (path != null) {
				if (path.endsWith(".apk"))
					FileUtils.installApk(ManagerGoogleDriveActivity.this, path);
				else if (path.endsWith(".txt"))
					FileUtils.openAsText(ManagerGoogleDriveActivity.this, path);

				else if (path.endsWith(".png") || path.endsWith(".jpg")) {

					// The image screen reads its source and path from static AppGlobals fields, so
					// they must be set before startActivity.
					AppGlobals.imageSource = 1;
					AppGlobals.imagePath = path;
					Intent intent = new Intent(ManagerGoogleDriveActivity.this,
							ImageDetailActivity.class);
				 	intent.putExtra("hideMenu", true);
					startActivity(intent);
					overridePendingTransition(R.anim.tr_from_right_to_left_2,
							R.anim.fade_out_500);
					
				} else if (path.endsWith(".mp3") || path.endsWith(".wav")
						|| path.endsWith(".wma")) {

					try {
						// The saved audio_list file in the private "store" directory is deleted
						// before the player starts; failures are ignored.
						File f = new File(getDir("store", 0),
								"audio_list");
						f.delete();
					} catch (Exception e) {
					}

					// The player takes the file to play from this static field, set before the
					// activity is launched.
					AudioPlayService.audioFileLocation = path;
					startActivity(new Intent(ManagerGoogleDriveActivity.this,
							AudioPlayerActivity.class));
					overridePendingTransition(
							R.anim.tr_from_right_to_left_2,
							R.anim.fade_out_500);
					
				} else if (path.endsWith(".avi") || path.endsWith(".mp4")
						|| path.endsWith(".3gp")) {
					
					 AppGlobals.videoPath = path;
					 startActivity(new Intent(
					 ManagerGoogleDriveActivity.this,
					 VideoPlayerActivity.class));
					
				} else if (path.endsWith(".zip")) {
					FileUtils.openZip(ManagerGoogleDriveActivity.this, path);
				} else {
					// Each option in the chooser opens the same path in a different mode and then
					// dismisses the dialog.
					final Dialog dialog = FileUtils.createDialog(
							this, R.layout.custom_dialog_9, true);
					try {
						TextView text = (TextView) dialog
								.findViewById(R.id.app_name);
						text.setSelected(true);

						text = (TextView) dialog.findViewById(R.id.text);
						FileUtils.applyFont(text, this);

						text = (TextView) dialog.findViewById(R.id.image);
						FileUtils.applyFont(text, this);

						text = (TextView) dialog.findViewById(R.id.audio);
						FileUtils.applyFont(text, this);

						text = (TextView) dialog.findViewById(R.id.video);
						FileUtils.applyFont(text, this);

						text = (TextView) dialog.findViewById(R.id.general);
						FileUtils.applyFont(text, this);
						text = (TextView) dialog.findViewById(R.id.app_name);
						FileUtils.applyFont(text, this);
						text = (TextView) dialog.findViewById(R.id.text);
						text.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								FileUtils.openAsText(ManagerGoogleDriveActivity.this,
										path);
								dialog.dismiss();
							}
						});

						text = (TextView) dialog.findViewById(R.id.image);
						text.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								FileUtils.openAsImage(
										ManagerGoogleDriveActivity.this, path);
								dialog.dismiss();
							}
						});

						text = (TextView) dialog.findViewById(R.id.audio);
						text.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								FileUtils.openAsAudio(
										ManagerGoogleDriveActivity.this, path);
								dialog.dismiss();
							}
						});

						text = (TextView) dialog.findViewById(R.id.video);
						text.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								FileUtils.openAsVideo(
										ManagerGoogleDriveActivity.this, path);
								dialog.dismiss();
							}
						});

						text = (TextView) dialog.findViewById(R.id.general);
						text.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								FileUtils.openWith(
										ManagerGoogleDriveActivity.this, path);
								dialog.dismiss();
							}
						});
						dialog.show();

					} catch (Exception e) {FirebaseCrash.report(e);
					}
				}
			}
		} catch (Exception e) {FirebaseCrash.report(e);
		}
	}

	/**
	 * Back first leaves select mode, then closes the clipboard overlay, then the delete overlay,
	 * and only with none of those open moves up a folder.
	 */
	@Override
	public void onBackPressed() {
		if (selectMode)
			OnClickSelectDone(null);
		else if (clipboardMenu != null)
			OnClickHideClipboardMenu(null);
		else if (deleteMenu != null)
			OnClickHideDeleteMenu(null);
		else
			navigateUp();
	}

	/**
	 * Pastes clipboardFiles into the current folder: operation 0 copies each item and then deletes
	 * the originals (cut), operation 1 only copies.
	 */
	class PasteTask extends AsyncTask<String, Void, Void> {

		boolean failed;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = FileUtils.createDialog(
						ManagerGoogleDriveActivity.this, R.layout.please_wait,
						true);
				Button butt = (Button) progressDialog
						.findViewById(R.id.button1);
				butt.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						progressDialog.dismiss();
					}
				});

				progressDialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(String... nothing) {

			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// publishProgress triggers onProgressUpdate on the UI thread, which shows the
				// loading bar while the copies run.
				publishProgress();

				int clipboard_operation = FileUtils.getIntPref(
						ManagerGoogleDriveActivity.this, "clipboard_operation",
						-1);

				if (clipboardFiles != null && clipboardFiles.size() > 0) {
					if (clipboard_operation == 0) {

						// At the root currentDir is null, so the id learned by ListFilesTask is
						// used as the parent.
						String destination = currentDir;
						if (destination == null)
							destination = rootId; 
						
						try {
							for (FileItem item : clipboardFiles) {
								if(item.type == 0)
									dh.pasteFolder(drive, item.id, item.name, destination);
								else
									dh.pasteFile(drive, item.id, item.name, destination);
							} 

							// Cut: the originals are removed once every copy is made
							for (FileItem item : clipboardFiles) {
								// Originals are deleted only after every copy call returned; an
								// exception during copying jumps past this loop, so nothing is
								// removed.
								drive.files().delete(item.id).execute();
							}
						} catch (Exception e) {
							failed = true;
						}
					}
					
					if (clipboard_operation == 1) {

						String destination = currentDir;
						if (destination == null)
							destination = rootId; 
						
						try {
							for (FileItem item : clipboardFiles) {
								if(item.type == 0)
									dh.pasteFolder(drive, item.id, item.name, destination);
								else
									dh.pasteFile(drive, item.id, item.name, destination);
							} 
						} catch (Exception e) {
							failed = true;
						}  
					}
				}
			} catch (Exception e) {FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showPasteProgress(Void... nothing) {
			try {
				if (loadingBar != null)
					loadingBar.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			showPasteProgress(unused);
		}

		@Override
		protected void onPostExecute(Void nothing)

		{
			onPasteDone();
		}

		/**
		 * Closes the dialog, reports the outcome, empties the clipboard, and relists so pasted
		 * items appear.
		 */
		protected void onPasteDone() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							if (progressDialog != null)
								progressDialog.dismiss();

							Toast.makeText(ManagerGoogleDriveActivity.this,
									getString(failed ? R.string.failed : R.string.completed_successfully),
									Toast.LENGTH_LONG).show();

							// Clearing the clipboard also resets "clipboard_operation" to -1 and
							// hides the clipboard overlay.
							OnClickClipboardClaer(null);

							FileUtils.vibrate(100,
									ManagerGoogleDriveActivity.this);
							new ListFilesTask().execute();
						} catch (Exception e) {
						}
					}
				}
			});
		}
	}

	/**
	 * Deletes every selected item through the Drive API in order; the first failure stops the
	 * loop, and items already deleted stay deleted.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> {

		boolean failed;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = FileUtils.createDialog(
						ManagerGoogleDriveActivity.this, R.layout.please_wait,
						true);
				Button butt = (Button) progressDialog
						.findViewById(R.id.button1);
				butt.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						progressDialog.dismiss();
					}
				});

				progressDialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(String... nothing) {

			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();

				if (selectedFiles != null && selectedFiles.size() > 0) {
					for (FileItem item : selectedFiles) {
						// files().delete removes the file permanently in Drive v3 rather than
						// moving it to the trash.
						drive.files().delete(item.id).execute();
					}
 				}
			} catch (Exception e) {failed = true; FirebaseCrash.report(e);}
			
			return null;
		}

		protected void showDeleteProgress(Void... nothing) {
			try {
				if (loadingBar != null)
					loadingBar.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			showDeleteProgress(unused);
		}

		@Override
		protected void onPostExecute(Void nothing)

		{
			onDeleted();
		}

		protected void onDeleted() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							if (progressDialog != null)
								progressDialog.dismiss();

							Toast.makeText(ManagerGoogleDriveActivity.this,
									getString(failed ? R.string.failed : R.string.completed_successfully),
									Toast.LENGTH_LONG).show();
							// Leaving select mode after the delete clears selectedFiles and
							// removes the menu overlay.
							OnClickSelectDone(null);
							FileUtils.vibrate(100,
									ManagerGoogleDriveActivity.this);
							new ListFilesTask().execute();
						} catch (Exception e) {
						}
					}
				}
			});

		}
	}

	/**
	 * Builds the clipboard overlay: the empty panel is added first through publishProgress, then a
	 * sorted list of clipboard items fills it in onPostExecute.
	 */
	class PrepareClipboardTask extends AsyncTask<String, Void, Void> {

		ArrayList<FileItem> clipboardList;
		ItemAdapter clipboardAdapter;
		ListView clipboardListView;
		ProgressBar clipboardLoadingBar;

		@Override
		protected void onPreExecute() {

		}

		Animation anim = AnimationUtils.loadAnimation(
				ManagerGoogleDriveActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... nothing) {

			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// The overlay must exist before onPostExecute, which fills clipboardListView and
				// hides clipboardLoadingBar found during this progress step.
				publishProgress();
				clipboardList = new ArrayList<FileItem>();
				clipboardList = new ArrayList<FileItem>();

				if (clipboardFiles != null && clipboardFiles.size() > 0) {
					for (FileItem f : clipboardFiles) {
						if (f.type == 0) {
							// Rows are rebuilt with fresh icons into a separate list, so sorting
							// for display leaves clipboardFiles' order untouched.
							addFileItemTo(f.name, f.description, f.date,
									folderIcon, 0, f.id, clipboardList);
						} else {
							icon = getFileDrawable(f.name);
							addFileItemTo(f.name, f.description, f.date, icon,
									1, f.id, clipboardList);
						}
					}
				}
			} catch (Exception e) {FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showClipboardProgress(Void... nothing) {
			try {
				int height = 0;

				FrameLayout frame = (FrameLayout) getWindow()
						.getDecorView().findViewById(android.R.id.content);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				
				clipboardMenu = (RelativeLayout) View.inflate(
						ManagerGoogleDriveActivity.this, R.layout.menu_3, null);
				
				clipboardListView = (ListView) clipboardMenu
						.findViewById(R.id.listview1);
				if (clipboardListView != null)
					clipboardListView.setVisibility(View.GONE);
				
				clipboardLoadingBar = (ProgressBar) clipboardMenu
						.findViewById(R.id.progress_loader);
				
				// The panel is padded by the title bar's height so it starts below the title
				// instead of covering it.
				height = ((RelativeLayout) ManagerGoogleDriveActivity.this
						.findViewById(R.id.maintitlebar)).getHeight();
				
				clipboardMenu.setPadding(0, height, 0, 0);
				// Adding the panel sets clipboardMenu non-null, which onBackPressed and
				// OnClickPaste use to know the overlay is open.
				frame.addView(clipboardMenu, params);

				clipboardMenu.startAnimation(AnimationUtils.loadAnimation(
						ManagerGoogleDriveActivity.this,
						R.anim.tr_from_right_to_left_1));
			} catch (Exception e) {
			}
		}

		protected void showClipboardMenu(Void nothing) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							clipboardList = sortFiles(clipboardList);

							try {
								clipboardAdapter = new ItemAdapter(
										ManagerGoogleDriveActivity.this,
										R.layout.folder_file_row_list,
										clipboardList);
								if (clipboardListView != null
										&& clipboardAdapter != null) {
									clipboardListView.setCacheColorHint(0);
									clipboardListView.setAdapter(clipboardAdapter);
									clipboardListView.setVisibility(View.VISIBLE);
									clipboardListView.startAnimation(anim);
								}
							} catch (Exception e) {
							}

							if (clipboardLoadingBar != null)
								clipboardLoadingBar.setVisibility(View.GONE);

							// The header names the pending operation: 0 shows cut, 1 shows copy,
							// and -1 leaves the layout's text.
							int clipboard_operation = FileUtils.getIntPref(
									ManagerGoogleDriveActivity.this,
									"clipboard_operation", -1);

							if (clipboard_operation != -1) {
								if (clipboard_operation == 0) {
									TextView text = ((TextView) clipboardMenu
											.findViewById(R.id.textView1));
									text.setText(getString(R.string.clipboard)
											+ ": " + getString(R.string.cut));
								}
								if (clipboard_operation == 1) {
									TextView text = ((TextView) clipboardMenu
											.findViewById(R.id.textView1));
									text.setText(getString(R.string.clipboard)
											+ ": " + getString(R.string.copy));
								}
							}
							 
							((TextView) clipboardMenu
									.findViewById(R.id.textView2))
									.setVisibility(View.GONE);
							FileUtils.applyFont(
									(TextView) clipboardMenu
											.findViewById(R.id.textView1),
									ManagerGoogleDriveActivity.this);
							FileUtils.applyFont(
									(TextView) clipboardMenu
											.findViewById(R.id.textView2),
									ManagerGoogleDriveActivity.this);

							FileUtils.applyFont(
									(Button) clipboardMenu
											.findViewById(R.id.button1),
									ManagerGoogleDriveActivity.this);
							FileUtils.applyFont(
									(Button) clipboardMenu
											.findViewById(R.id.button2),
									ManagerGoogleDriveActivity.this);
						} catch (Exception e) {
						}
					}
				}
			});
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			showClipboardProgress(unused);
		}

		@Override
		protected void onPostExecute(Void nothing)

		{
			showClipboardMenu(nothing);
		}
	}

	/**
	 * Builds the delete confirmation overlay the same way as PrepareClipboardTask, listing
	 * selectedFiles; OnClickDelete starts the actual deletion.
	 */
	class PrepareDeleteTask extends AsyncTask<String, Void, Void> {

		ArrayList<FileItem> deleteList;
		ItemAdapter deleteAdapter;
		ListView deleteListView;
		ProgressBar deleteLoadingBar;

		@Override
		protected void onPreExecute() {

		}

		Animation anim = AnimationUtils.loadAnimation(
				ManagerGoogleDriveActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... nothing) {

			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				deleteList = new ArrayList<FileItem>();

				if (selectedFiles != null) {
					for (FileItem f : selectedFiles) {
						if (f.type == 0) {
							addFileItemTo(f.name, f.description, f.date,
									folderIcon, 0, f.id, deleteList);
						} else {
							icon = getFileDrawable(f.name);
							addFileItemTo(f.name, f.description, f.date, icon,
									1, f.id, deleteList);
						}
					}
				}
			} catch (Exception e) {FirebaseCrash.report(e);}
			
			return null;
		}

		protected void showDeleteMenuProgress(Void... nothing) {
			try {
				int height = 0;
				FrameLayout frame = (FrameLayout) getWindow()
						.getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				
				// Assigning deleteMenu marks the overlay as open for onBackPressed and
				// OnClickHideDeleteMenu.
				deleteMenu = (RelativeLayout) View.inflate(
						ManagerGoogleDriveActivity.this, R.layout.menu_4, null);
				
				deleteListView = (ListView) deleteMenu
						.findViewById(R.id.listview1);
				if (deleteListView != null)
					deleteListView.setVisibility(View.GONE);
				
				deleteLoadingBar = (ProgressBar) deleteMenu
						.findViewById(R.id.progress_loader);
				
				height = ((RelativeLayout) ManagerGoogleDriveActivity.this
						.findViewById(R.id.maintitlebar)).getHeight();
				deleteMenu.setPadding(0, height, 0, 0);
				frame.addView(deleteMenu, params);

				deleteMenu.startAnimation(AnimationUtils.loadAnimation(
						ManagerGoogleDriveActivity.this,
						R.anim.tr_from_right_to_left_1));
			} catch (Exception e) {
			}
		}

		protected void showDeleteMenu(Void nothing) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							deleteList = sortFiles(deleteList);

							try {
								deleteAdapter = new ItemAdapter(
										ManagerGoogleDriveActivity.this,
										R.layout.folder_file_row_list,
										deleteList);
								if (deleteListView != null
										&& deleteAdapter != null) {
									deleteListView.setCacheColorHint(0);
									deleteListView.setAdapter(deleteAdapter);
									deleteListView.setVisibility(View.VISIBLE);
									deleteListView.startAnimation(anim);
								}
							} catch (Exception e) {
							}

							if (deleteLoadingBar != null)
								deleteLoadingBar.setVisibility(View.GONE);
							
							((TextView) deleteMenu
									.findViewById(R.id.textView1))
									.setText(getString(R.string.confirm_delete));
							
							FileUtils
									.applyFont(
											(TextView) deleteMenu
													.findViewById(R.id.textView1),
											ManagerGoogleDriveActivity.this);
							FileUtils
									.applyFont(
											(Button) deleteMenu
													.findViewById(R.id.button1),
											ManagerGoogleDriveActivity.this);
							FileUtils
									.applyFont(
											(Button) deleteMenu
													.findViewById(R.id.button2),
											ManagerGoogleDriveActivity.this);
						} catch (Exception e) {
						}
					}
				}
			});
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			showDeleteMenuProgress(unused);
		}

		@Override
		protected void onPostExecute(Void nothing)

		{
			showDeleteMenu(nothing);
		}
	}

	/**
	 * Creates a folder named by the first argument under currentDir, or under rootId at the root;
	 * createdFile stays null on failure.
	 */
	class CreateFolderTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = FileUtils.createDialog(
						ManagerGoogleDriveActivity.this, R.layout.please_wait,
						true);
				Button butt = (Button) progressDialog
						.findViewById(R.id.button1);
				butt.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						progressDialog.dismiss();
					}
				});

				progressDialog.show();
			} catch (Exception e) {
			}
		}

		com.google.api.services.drive.model.File createdFile = null;
		
		@Override
		protected Void doInBackground(String... nothing) {

			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                
				 String pid = null;
				 String mime = FOLDER_TYPE;
				 
				 if (currentDir == null) {
					if (rootId == null)
						 pid = rootId;
					else 
						 pid = rootId;
				  } else
				 	pid = currentDir;
				
				 // The folder is created by sending FOLDER_TYPE as the MIME type with the chosen
				 // parent id.
				 createdFile = dh.createFile(
						drive, nothing[0], null, pid, mime, null);
			} catch (Exception e) {FirebaseCrash.report(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing)

		{
			onFolderCreated();
		}

		protected void onFolderCreated() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
					} catch (Exception e) {
					}

					FileUtils.vibrate(100,
							ManagerGoogleDriveActivity.this);
					new ListFilesTask().execute();

					// Success is only announced when a file came back; on failure the list still
					// refreshes but no message appears.
					if (createdFile != null)
						Toast.makeText(
								ManagerGoogleDriveActivity.this,
								getString(R.string.completed_successfully),
								Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Renames the item held in renaming to the first argument; renamedFile stays null if the call
	 * fails.
	 */
	class RenameTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = FileUtils.createDialog(
						ManagerGoogleDriveActivity.this, R.layout.please_wait,
						true);
				Button butt = (Button) progressDialog.findViewById(R.id.button1);
				butt.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						progressDialog.dismiss();
					}
				});

				progressDialog.show();
			} catch (Exception e) {
			}
		}

		com.google.api.services.drive.model.File renamedFile = null;
		
		@Override
		protected Void doInBackground(String... nothing) {

			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				com.google.api.services.drive.model.File create = new com.google.api.services.drive.model.File();
				create.setName(nothing[0]);
				 
				// The update body sets only the name, so no other metadata changes, and
				// setFields("name") limits the response to that field.
				Drive.Files.Update update = drive.files().update(renaming.id, create);
				update.setFields("name"); 
				renamedFile = update.execute();
				 
			} catch (Exception e) {FirebaseCrash.report(e);}
			
			return null;
		}
 
		@Override
		protected void onPostExecute(Void nothing)

		{
			onRenamed();
		}

		protected void onRenamed() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
					} catch (Exception e) {
					}

					// Select mode ends before relisting so the rename's selection is cleared.
					OnClickSelectDone(null);
					FileUtils.vibrate(100,
							ManagerGoogleDriveActivity.this);
					new ListFilesTask().execute();

					if (renamedFile != null)
						Toast.makeText(
								ManagerGoogleDriveActivity.this,
								getString(R.string.completed_successfully),
								Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Binds FileItems to list or grid rows, choosing the row layout by the "sort_type" preference
	 * read once when the adapter is built.
	 */
	private class ItemAdapter extends ArrayAdapter<FileItem> {

		private ArrayList<FileItem> items;
		private int type;

		public ItemAdapter(Context context, int textViewResourceId,
				ArrayList<FileItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			type = FileUtils.getIntPref(ManagerGoogleDriveActivity.
                    this, "sort_type", 0);
		}
 		
		/**
		 * One holder field is reused across getView calls; it always points at the row currently
		 * being bound.
		 */
		private ViewHolder holder;

		final int bkg = getResources().getColor(R.color.color_2);
		final int color = getResources().getColor(R.color.color_13);
		final int color_2 = getResources().getColor(R.color.f_color_14);
		 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView = convertView;

			try {
				// List rows have description and date views, grid rows only icon and name, so
				// those two fields are touched below only when type is 0.
				if (type == 0) {
					if (convertView == null) {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						itemView = vi.inflate(R.layout.folder_file_row_list,
								parent, false);

						holder = new ViewHolder();
						holder.icon = (ImageView) itemView
								.findViewById(R.id.icon);
						holder.nameText = (TextView) itemView
								.findViewById(R.id.name);
						holder.nameText.setSelected(true);
						holder.descriptionText = (TextView) itemView
								.findViewById(R.id.description);
						holder.dateText = (TextView) itemView
								.findViewById(R.id.description_2);
						holder.dateText.setSelected(true);
						itemView.setTag(holder);

					} else {
						holder = (ViewHolder) itemView.getTag();
					}
				} else {
					if (convertView == null) {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						itemView = vi.inflate(R.layout.folder_file_row_grid,
								parent, false);

						holder = new ViewHolder();
						holder.icon = (ImageView) itemView
								.findViewById(R.id.imageView1);
						holder.nameText = (TextView) itemView
								.findViewById(R.id.textView1);
						holder.nameText.setSelected(true);
						itemView.setTag(holder);

					} else {
						holder = (ViewHolder) itemView.getTag();
					}
				}

				FileItem item = items.get(position);
				if (item != null) {

					// The FileItem is stored on the icon view so click listeners can get the exact
					// object back for selection checks.
					holder.icon.setTag(item);

					// setBackground exists only from API 16, so older devices use the older
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT > 15)
						holder.icon.setBackground(item.icon);
					else
						holder.icon.setBackgroundDrawable(item.icon);
					holder.nameText.setText(item.name);

					if (type == 0) {
						holder.descriptionText.setText(item.description);
						holder.dateText.setText(item.date);
					}

					// Type and id are copied to the holder so openItem can open or enter the row
					// from the holder alone.
					holder.type = item.type;
					holder.id = item.id;

					// Colours are set on every bind because recycled rows keep the colours of the
					// item they showed before.
					if (selectedFiles != null && selectedFiles.contains(item)) {
						holder.nameText.setTextColor(bkg);

						if (type == 0) {
							holder.descriptionText.setTextColor(bkg);
							holder.dateText.setTextColor(bkg);
						}

					} else {
						holder.nameText.setTextColor(color);

						if (type == 0) {
							holder.descriptionText.setTextColor(color_2);
							holder.dateText.setTextColor(color_2);
						}
					}
				}

			} catch (Exception e) {
			}
			return itemView;
		}
	}

	/**
	 * Adds the selection title bar at the top of the content frame, turns select mode on and
	 * empties selectedFiles.
	 */
	public void showSelectMenu(View v) {
		try {
			FrameLayout frame = (FrameLayout) getWindow()
					.getDecorView().findViewById(android.R.id.content);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			selectTitlebar = (RelativeLayout) View.inflate(this,
					R.layout.select_on_top_elements, null);
			
			frame.addView(selectTitlebar, params);
			selectTitlebar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fade_in));

			selectMode = true;

			if (selectedFiles != null)
				selectedFiles.clear();

			selected_files_number = (TextView) selectTitlebar
					.findViewById(R.id.titletext);
			
			FileUtils.applyFont(selected_files_number, this);

		} catch (Exception e) {
		}
	}

	/**
	 * Removes the selection title bar, clears the flags and the selection, redraws rows in normal
	 * colours and closes the action menu.
	 */
	public void OnClickSelectDone(View v) {
		try {
			if (selectTitlebar != null) {
				selectTitlebar.setVisibility(View.INVISIBLE);

				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				selectTitlebar.startAnimation(anim);

				((ViewManager) selectTitlebar.getParent())
						.removeView(selectTitlebar);

				selectTitlebar = null;
			}

			selectMode = selectAll = false;
			selectedFiles.clear();

			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}

	public void OnClickDelete(View v) {
		// The task reads selectedFiles in the background, and they are only cleared in its
		// onDeleted, so the list survives while deletion runs.
		DeleteTask task = new DeleteTask();
		task.execute();
		OnClickHideDeleteMenu(null);
	}

	public void OnClickHideDeleteMenu(View v) {
		try {
			if (deleteMenu != null) {
				deleteMenu.setVisibility(View.INVISIBLE);
				deleteMenu.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.tr_from_left_to_right_1));

				((ViewManager) deleteMenu.getParent()).removeView(deleteMenu);

				deleteMenu = null;
			}
		} catch (Exception e) {
		}
	}
	 
	/**
	 * Handles the action menu entries by view id, then closes the menu.
	 */
	public void OnClickPrefs(View v) {
		try {
			switch (v.getId()) {
			case R.id.menu_cut:
				cutOrCopy(0);
				break;

			case R.id.menu_copy:
				cutOrCopy(1);
				break;

			case R.id.menu_delete:
				PrepareDeleteTask task = new PrepareDeleteTask();
				task.execute();
				break;

			case R.id.menu_rename:
				showRenameDialog();
				break;

			// Each copy-to entry saves the selected Drive ids under "files_to_copy" and opens
			// PickFolder with copy_from 1 and that entry's copy_to value (0, 2, 3 or 4).
			case R.id.menu_copy_1:
				// sd-card
				try {
					ArrayList<String> names = new ArrayList<String>();
					for (FileItem f : selectedFiles) {
						names.add(f.id);
					}

					FileUtils.saveList(names,
							ManagerGoogleDriveActivity.this,
							"files_to_copy");

					Intent i = new Intent(ManagerGoogleDriveActivity.this,
							PickFolder.class);
					i.putExtra("copy_from", 1);
					i.putExtra("copy_to", 0);
					startActivity(i);
					OnClickSelectDone(null);
				} catch (Exception e) {	}
				break;

			case R.id.menu_copy_2:
				// onedrive
				try {
					ArrayList<String> names = new ArrayList<String>();
					for (FileItem f : selectedFiles) {
						names.add(f.id);
					}

					FileUtils.saveList(names,
							ManagerGoogleDriveActivity.this,
							"files_to_copy");

					Intent i = new Intent(ManagerGoogleDriveActivity.this,
							PickFolder.class);
					i.putExtra("copy_from", 1);
					i.putExtra("copy_to", 2);
					startActivity(i);
					OnClickSelectDone(null);
				} catch (Exception e) { }
				break;

			case R.id.menu_copy_3:
				// dropbox
				try {
					ArrayList<String> names = new ArrayList<String>();
					for (FileItem f : selectedFiles) {
						names.add(f.id);
					}

					FileUtils.saveList(names,
							ManagerGoogleDriveActivity.this,
							"files_to_copy");

					Intent i = new Intent(ManagerGoogleDriveActivity.this,
							PickFolder.class);
					i.putExtra("copy_from", 1);
					i.putExtra("copy_to", 3);
					startActivity(i);
					OnClickSelectDone(null);
				} catch (Exception e) { }
				break;

			case R.id.menu_copy_4:
				// box
				try {
					ArrayList<String> names = new ArrayList<String>();
					for (FileItem f : selectedFiles) {
						names.add(f.id);
					}

					FileUtils.saveList(names,
							ManagerGoogleDriveActivity.this,
							"files_to_copy");

					Intent i = new Intent(ManagerGoogleDriveActivity.this,
							PickFolder.class);
					i.putExtra("copy_from", 1);
					i.putExtra("copy_to", 4);
					startActivity(i);
					OnClickSelectDone(null);
				} catch (Exception e) { }
				break;

			default:
				break;
			}

			OnClickHideMenu(null);

		} catch (Exception e) {
		}
	}

	/**
	 * Records operation i (0 cut, 1 copy) and moves the selection into the clipboard; the copy
	 * into clipboardFiles happens before OnClickSelectDone clears selectedFiles, so the order
	 * matters.
	 */
	private void cutOrCopy(int i) {
		try {
			if (selectedFiles != null && selectedFiles.size() > 0) {
				((ImageButton) findViewById(R.id.imageButton3))
						.setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.imageButton4))
						.setVisibility(View.INVISIBLE);

				FileUtils.putIntPref(this, "clipboard_operation", i);

				if (selectTitlebar != null) {
					selectTitlebar.setVisibility(View.INVISIBLE);

					Animation anim = AnimationUtils.loadAnimation(this,
							R.anim.fade_out_2);
					selectTitlebar.startAnimation(anim);

					((ViewManager) selectTitlebar.getParent())
							.removeView(selectTitlebar);

					selectTitlebar = null;
				}
				selectMode = selectAll = false;
				adapter.notifyDataSetChanged();
				clipboardFiles.clear();
				clipboardFiles.addAll(selectedFiles);
				OnClickHideMenu(null);
				OnClickSelectDone(null);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the clipboard overlay only when an operation is stored, the clipboard is non-empty,
	 * and no overlay is already shown.
	 */
	public void OnClickPaste(View v) {
		try {
			if (FileUtils.getIntPref(ManagerGoogleDriveActivity.this,
					"clipboard_operation", -1) != -1
					&& clipboardFiles != null && clipboardFiles.size() > 0) {
				if (clipboardMenu == null) {
					new PrepareClipboardTask().execute();
				}
			}
		} catch (Exception e) {
		}
	}

	public void OnClickSortList(View v) {
		try {
			// The preference is written before showList because the new ItemAdapter reads
			// "sort_type" in its constructor to choose its row layout.
			FileUtils.putIntPref(this, "sort_type", 0);
			((ImageButton) findViewById(R.id.imageButton1))
					.setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.imageButton2))
					.setVisibility(View.VISIBLE);

			showList();
		} catch (Exception e) {
		}

	}

	public void OnClickSortGrid(View v) {
		try {
			// Written before showGrid for the same reason: the adapter built there picks grid rows
			// from this value.
			FileUtils.putIntPref(this, "sort_type", 1);
			((ImageButton) findViewById(R.id.imageButton1))
					.setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.imageButton2))
					.setVisibility(View.INVISIBLE);

			showGrid();
		} catch (Exception e) {
		}
	}

	/**
	 * Alternates between selecting every item in list and selecting none, then refreshes rows and
	 * the counter.
	 */
	public void OnClickSelectAll(View v) {
		try {
			selectAll = !selectAll;

			selectedFiles.clear();

			if (selectAll)
				for (FileItem item : list) {
					selectedFiles.add(item);
				}

			adapter.notifyDataSetChanged();
			selected_files_number.setText(selectedFiles.size() + " "
					+ getString(R.string.selected));
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the action menu for a non-empty selection, with rename hidden when more than one item
	 * is selected.
	 */
	public void OnClickShowMenu(View v) {
		try {
			if (selectedFiles != null && selectedFiles.size() > 0) {
				FrameLayout frame = (FrameLayout) getWindow()
						.getDecorView().findViewById(android.R.id.content);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);

				menu = (RelativeLayout) View.inflate(
						ManagerGoogleDriveActivity.this, R.layout.menu_6, null);

				FileUtils.applyFont(
						(TextView) menu.findViewById(R.id.menu_cut),
						this);
				FileUtils.applyFont(
						(TextView) menu.findViewById(R.id.menu_copy),
						this);
				
				TextView copy1 = (TextView) menu
						.findViewById(R.id.menu_copy_1);
				copy1.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.sd_card));
				
				TextView copy2 = (TextView) menu
						.findViewById(R.id.menu_copy_2);
				copy2.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.onedrive));
				
				TextView copy3 = (TextView) menu
						.findViewById(R.id.menu_copy_3);
				copy3.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.dropbox));
				
				TextView copy4 = (TextView) menu
						.findViewById(R.id.menu_copy_4);
				copy4.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.box));
				
				FileUtils.applyFont(copy1, this);
				FileUtils.applyFont(copy2, this);
				FileUtils.applyFont(copy3, this);
				FileUtils.applyFont(copy4, this);
				
				FileUtils.applyFont(
						(TextView) menu.findViewById(R.id.menu_delete),
						this);
				FileUtils.applyFont(
						(TextView) menu.findViewById(R.id.menu_rename),
						this);

				if (selectedFiles != null && selectedFiles.size() > 1) {
					menu.findViewById(R.id.line_menu_rename)
							.setVisibility(View.GONE);
					((TextView) menu.findViewById(R.id.menu_rename))
							.setVisibility(View.GONE);
				}

 				// The menu is padded by the selection title bar's height, so it needs select mode
 				// to be active when called.
 				menu.setPadding(0, selectTitlebar.getHeight(), 0, 0);
				frame.addView(menu, params);

				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				menu.startAnimation(anim);
			}

		} catch (Exception e) {
		}
	}

	public void OnClickHideMenu(View v) {
		try {
			if (menu != null) {
				menu.setVisibility(View.INVISIBLE);

				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				menu.startAnimation(anim);

				((ViewManager) menu.getParent()).removeView(menu);

				menu = null;
			}
		} catch (Exception e) {
		}
	}

	public void OnClickHideClipboardMenu(View v) {
		try {
			if (clipboardMenu != null) {
				clipboardMenu.setVisibility(View.INVISIBLE);
				clipboardMenu.startAnimation(AnimationUtils
						.loadAnimation(this, R.anim.tr_from_left_to_right_1));

				((ViewManager) clipboardMenu.getParent())
						.removeView(clipboardMenu);

				clipboardMenu = null;
			}
		} catch (Exception e) {
		}

	}

	public void OnClickClipboardPaste(View v) {
		// The overlay is closed before the paste task starts its own progress dialog.
		OnClickHideClipboardMenu(null);
		new PasteTask().execute();
	}

	/**
	 * Empties both selection and clipboard, stores -1 as "clipboard_operation" and closes the
	 * clipboard overlay.
	 */
	public void OnClickClipboardClaer(View v) {
		try {
			selectedFiles.clear();
			clipboardFiles.clear();

			FileUtils.putIntPref(this, "clipboard_operation", -1);
			((ImageButton) findViewById(R.id.imageButton3))
					.setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.imageButton4))
					.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		OnClickHideClipboardMenu(null);
	}

	public void OnClickSelectMode(View v) {
		try {
			// Entering select mode discards any pending clipboard first; the select bar is only
			// added if it is not already shown.
			OnClickClipboardClaer(null);
			if (selectTitlebar == null) {
				showSelectMenu(null);
				selected_files_number.setText("0 "
						+ getString(R.string.selected));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Asks for a new name for the single selected item; with any other selection count, renaming
	 * keeps its earlier value.
	 */
	private void showRenameDialog() {
		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}

		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.transp_backgr);
			
			final EditText edit = (EditText) dialog.findViewById(R.id.editText1);
			if (selectedFiles != null && selectedFiles.size() == 1) {
				renaming = selectedFiles.get(0);
			}
			
			edit.setText(renaming.name);
			Button button = (Button) dialog.findViewById(R.id.button1);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {

						String name = edit.getText().toString().trim();
						// Names that are empty after trimming are ignored, and the dialog closes
						// either way.
						if (!name.contentEquals("")) {
							RenameTask task = new RenameTask();
							task.execute(name);
 						}
					} catch (Exception e) {
					}
					dialog.dismiss();
				}
			});

			button = (Button) dialog.findViewById(R.id.button2);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			FileUtils.applyFont(edit, this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button1), this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button2), this);
			FileUtils.applyFont((TextView) dialog.findViewById(R.id.textView1),
					this);

			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Asks for a folder name in the same dialog layout as rename and starts CreateFolderTask for
	 * any non-blank name.
	 */
	public void OnClickNewFolder(View v) {
		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}

		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.transp_backgr);

			TextView text = (TextView) dialog.findViewById(R.id.textView1);
			text.setText(R.string.new_folder);
			final EditText edit = (EditText) dialog.findViewById(R.id.editText1);
			edit.setHint(getString(R.string.folder));
			edit.setHintTextColor(getResources().getColor(R.color.color_5));
			Button button = (Button) dialog.findViewById(R.id.button1);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String name = edit.getText().toString().trim();
						if (!name.contentEquals("")) {

							CreateFolderTask task = new CreateFolderTask();
							task.execute(name);
						}
					} catch (Exception e) {
						Toast.makeText(
								ManagerGoogleDriveActivity.this,
								getString(R.string.failed),
								Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
				}
			});

			button = (Button) dialog.findViewById(R.id.button2);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			FileUtils.applyFont(edit, this);

			FileUtils.applyFont((Button) dialog.findViewById(R.id.button1), this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button2), this);

			FileUtils.applyFont(text, this);

			 dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			gridView = (GridView) findViewById(R.id.folder_file_lock_grid);

			// Grid column count follows orientation: 5 in landscape, 3 in portrait; other values
			// leave the count unchanged.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				gridView.setNumColumns(5);
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
				gridView.setNumColumns(3);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Activity start is reported to Google Analytics unless the "analytics" preference is
		// false; it defaults to true.
		if (FileUtils.getBooleanPref(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Mirrors onStart with the same preference gate, so start and stop reports stay paired.
		if (FileUtils.getBooleanPref(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
