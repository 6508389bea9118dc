/*
 * Lists and edits the folders of a remote file store through the client from createBoxClient,
 * showing entries as a list or a grid. It supports select mode, cut, copy and paste, delete,
 * rename, new folder, copy to another destination, and download-then-open. The folder shown is the
 * id in currentPath, and pathStack holds one "id||name" crumb per opened folder. Each change of
 * folder runs LoadFileListTask: it fetches entries on a background thread, posts each one into
 * items on the UI thread, then sorts them and builds a new adapter. Selection lives in
 * selectedItems and selectMode, and the clipboard lives in clipboardItems plus the
 * clipboard_operation preference. Overlay views are tracked by nullable fields that onBackPressed
 * and the click handlers test to know what is showing.
 */
package com.valvorio.filemanager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.view.ViewGroup.LayoutParams;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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

import com.a.a.x;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.manage.AudioPlayService;
import com.valvorio.filemanager.manage.AudioPlayerActivity;
import com.valvorio.filemanager.manage.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * NewApi lint is suppressed for the whole activity; FileAdapter.getView still checks SDK_INT
 * before it calls setBackground.
 */
@SuppressLint("NewApi")
public class ManagerBoxActivity extends Activity {

	/**
	 * Shared by the listing and every task. buildBoxClient fills it only while it is null, and
	 * createBoxClient returns null when it fails, so it can stay null after a build attempt.
	 */
	private com.a.a.b boxClient;
	/**
	 * Entries of the folder on screen. They are appended only on the UI thread through addItem,
	 * reordered in place by sortItems, and used as the backing list of the main adapter.
	 */
	private ArrayList<FileItem> items;
	/**
	 * Items picked in select mode. FileItem does not override equals, so contains and remove match
	 * by object identity; after a reload the rows hold new FileItem objects and no longer match
	 * older entries.
	 */
	private ArrayList<FileItem> selectedItems;
	/**
	 * Copy of the selection made by storeClipboard. PasteTask and LoadPasteListTask read it, and
	 * only OnClickClipboardClaer empties it.
	 */
	private ArrayList<FileItem> clipboardItems;
	/**
	 * Breadcrumbs from the root down, one "folderId||displayName" string per opened folder; the
	 * root itself has no entry. refreshPathBar and navigateUp split entries on the literal "||".
	 */
	private ArrayList<String> pathStack;
	private Drawable folderIcon;
	private Drawable apkIcon;
	private Drawable videoIcon;
	private Drawable audioIcon;
	private Drawable imageIcon;
	private Drawable textIcon;
	private Drawable excelIcon;
	private Drawable wordIcon;
	private Drawable epubIcon;
	private Drawable xmlIcon;
	private Drawable htmlIcon;
	private Drawable compressedIcon;
	private Drawable zipIcon;
	private Drawable pdfIcon;
	private Drawable fileIcon;
	/**
	 * Scratch value that the background loops write before each addItem or addItemTo call. Those
	 * methods capture the value passed at call time, so a later write does not change an item
	 * already queued.
	 */
	private Drawable currentIcon;
	private GridView gridView;
	private ListView listView;
	private FileAdapter adapter;
	/**
	 * Reloaded in every LoadFileListTask.onPreExecute, and started on whichever view showListView
	 * or showGridView reveals.
	 */
	private Animation fadeInAnimation;
	/**
	 * Top spinner, looked up again by several methods. PasteTask and DeleteTask show it through
	 * publishProgress, and showListView or showGridView hides it when a listing is drawn.
	 */
	private ProgressBar loadingBar;
	/**
	 * Bar inside the download dialog; progressListener writes percentages into it.
	 */
	private ProgressBar downloadProgressBar;
	/**
	 * Holds the dialog of the most recently started task, and each task's finish step dismisses
	 * whatever dialog this field holds at that moment.
	 */
	private Dialog progressDialog;
	/**
	 * True while the select bar is shown. Item taps then toggle selection instead of opening
	 * entries, and crumb taps are ignored.
	 */
	private boolean selectMode;
	/**
	 * Toggle state for OnClickSelectAll; OnClickSelectDone and storeClipboard reset it to false.
	 */
	private boolean allSelected;
	private String dateFormat;
	/**
	 * Holds a single saved scroll position. openEntry saves the list state before entering a
	 * folder, and showListView applies it only when restoreListState is true, then clears it.
	 * Example: go from root to A, then to B; going back to A restores A's position, and going back
	 * again to the root restores nothing because the slot was cleared.
	 */
	private Parcelable listState;
	/**
	 * Set by navigateUp and cleared by openEntry, so a saved position is applied only when moving
	 * back up.
	 */
	private boolean restoreListState;
	/**
	 * Overlay views added to the window content. Each is non-null only while it is shown, and
	 * onBackPressed closes them in the order select bar, clipboard menu, delete menu.
	 */
	private RelativeLayout popupMenu;
	private RelativeLayout deleteMenu;
	private RelativeLayout clipboardMenu;
	/**
	 * The select bar. OnClickShowMenu uses its height as the popup's top padding, and
	 * showSelectMenu takes selectedCountText from it.
	 */
	private RelativeLayout selectBar;
	private TextView selectedCountText;
	/**
	 * Item that RenameTask acts on; showRenameDialog sets it when exactly one item is selected.
	 */
	private FileItem renameTarget;
	/**
	 * Id of the folder on screen, used by the listing, CreateFolderTask and PasteTask; null means
	 * the account root.
	 */
	private String currentPath;
	/**
	 * Local file name for the next download, taken from the tapped row's text in openEntry before
	 * FileDownloadTask starts.
	 */
	private String pendingFileName;
	/**
	 * Call counter that lets progressListener update the bar only on every twelfth callback.
	 */
	private int progressTick;
	/**
	 * While true, progressListener skips writing to the bar.
	 */
	private boolean progressHidden;

	/**
	 * Sets up the lists, the date pattern and the icon drawables, matches the two view-switch
	 * buttons to the saved sort_type, and starts the first listing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_file_list);
		TextView title = (TextView) findViewById(R.id.titletext);
		title.setSelected(true);
		FileUtils.applyFont(title, this);
		this.items = new ArrayList<FileItem>();
		this.selectedItems = new ArrayList<FileItem>();
		this.clipboardItems = new ArrayList<FileItem>();
		this.pathStack = new ArrayList<String>();
		// Pattern for the date column, read once here; later preference changes apply only to a
		// new activity.
		this.dateFormat = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
		this.folderIcon = getResources().getDrawable(R.drawable.folder);
		this.apkIcon = getResources().getDrawable(R.drawable.default_app_icon);
		this.videoIcon = getResources().getDrawable(R.drawable.file_video);
		this.audioIcon = getResources().getDrawable(R.drawable.file_audio);
		this.imageIcon = getResources().getDrawable(R.drawable.file_image);
		this.textIcon = getResources().getDrawable(R.drawable.file_txt);
		this.excelIcon = getResources().getDrawable(R.drawable.file_excel);
		this.wordIcon = getResources().getDrawable(R.drawable.file_msword);
		this.epubIcon = getResources().getDrawable(R.drawable.file_epub);
		this.xmlIcon = getResources().getDrawable(R.drawable.file_xml);
		this.htmlIcon = getResources().getDrawable(R.drawable.file_html);
		this.compressedIcon = getResources().getDrawable(R.drawable.file_compressed);
		this.zipIcon = getResources().getDrawable(R.drawable.file_zip);
		this.pdfIcon = getResources().getDrawable(R.drawable.file_pdf);
		this.fileIcon = getResources().getDrawable(R.drawable.file);
		// The generic icon is the starting value until the first file entry sets currentIcon.
		this.currentIcon = fileIcon;
		try {
			// sort_type 0 means list view and 1 means grid view; the buttons are set the same way
			// OnClickSortList and OnClickSortGrid set them.
			if (FileUtils.getIntPref(this, "sort_type", 0) == 0) {
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(ImageButton.INVISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(ImageButton.VISIBLE);
			} else {
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(ImageButton.VISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(ImageButton.INVISIBLE);
			}
			// The storage indicator in the title bar is given the box_ind drawable; a failure in
			// this block is ignored.
			ImageView storage_indicator = (ImageView) findViewById(R.id.titleicon_ind);
			storage_indicator.setBackgroundResource(R.drawable.box_ind);
		} catch (Exception e) {
			// nothing
		}
		try {
			// The first listing starts only when the launching intent carries no extras; with
			// extras, onCreate loads nothing itself. listView and gridView are first looked up
			// inside LoadFileListTask.
			if (getIntent().getExtras() == null) {
				new LoadFileListTask().execute();
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Same exit as navigateUp at the root: FileUtils.beforeExit, then finish, then the slide-out
	 * transition, which is applied to this exit because it follows finish.
	 */
	public void goBack(View v) {
		FileUtils.beforeExit(this);
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	public void onClickBackOneStep(View view) {
		navigateUp();
	}

	/**
	 * Matches case-sensitive suffixes in a fixed order, so "photo.JPG" gets the generic file icon
	 * and "a.tar.gz" gets the compressed icon through ".gz". A null name throws inside the try,
	 * and the method then returns null.
	 */
	private Drawable getFileIcon(String fileName) {
		Drawable icon = null;
		try {
			if (fileName.endsWith(".txt")) {
				icon = textIcon;
			} else if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
				icon = imageIcon;
			} else if (fileName.endsWith(".mp3") || fileName.endsWith(".wav")) {
				icon = audioIcon;
			} else if (fileName.endsWith(".avi") || fileName.endsWith(".mp4") || fileName.endsWith(".3gp")) {
				icon = videoIcon;
			} else if (fileName.endsWith(".apk")) {
				icon = apkIcon;
			} else if (fileName.endsWith(".xlsx") || fileName.endsWith(".xls")) {
				icon = excelIcon;
			} else if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
				icon = wordIcon;
			} else if (fileName.endsWith(".epub")) {
				icon = epubIcon;
			} else if (fileName.endsWith(".xml")) {
				icon = xmlIcon;
			} else if (fileName.endsWith(".html")) {
				icon = htmlIcon;
			} else if (fileName.endsWith(".gz") || fileName.endsWith(".tar") || fileName.endsWith(".rar") || fileName.endsWith(".bz2") || fileName.endsWith(".7z") || fileName.endsWith(".tgz")) {
				icon = compressedIcon;
			} else if (fileName.endsWith(".zip")) {
				icon = zipIcon;
			} else if (fileName.endsWith(".pdf")) {
				icon = pdfIcon;
			} else {
				icon = fileIcon;
			}
		} catch (Exception e) {
			// nothing
		}
		return icon;
	}

	/**
	 * A folder row (type 0) pushes "id||name" onto pathStack and reloads with currentPath set to
	 * that id. Any other row downloads the file and then opens it. A null holder does nothing.
	 */
	private void openEntry(ViewHolder holder) {
		try {
			if (holder != null) {
				if (holder.type == 0) {
					// Saves the parent's scroll position before items is emptied; navigateUp may
					// later ask for it back.
					listState = listView.onSaveInstanceState();
					items.clear();
					currentPath = holder.path;
					pathStack.add(holder.path + "||" + holder.name.getText().toString());
					new LoadFileListTask().execute();
					// Cleared so that showListView, which runs when this load finishes, does not
					// put the parent's position on the child folder.
					restoreListState = false;
				} else {
					// Must be set before execute, because downloadFile reads it on the background
					// thread.
					pendingFileName = holder.name.getText().toString();
					new FileDownloadTask().execute(holder);
				}
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Builds a new adapter over items, attaches it to the list, and wires tap and long-press
	 * selection, then hides the grid and the spinner. Called after each listing in list mode and
	 * by OnClickSortList.
	 */
	private void showListView() {
		try {
			// color_2 marks selected rows; color_13 and f_color_14 are the normal name and detail
			// colors. FileAdapter uses the same three colors when it repaints recycled rows.
			final int colorSelected = getResources().getColor(R.color.color_2);
			final int colorNormal = getResources().getColor(R.color.color_13);
			final int colorDim = getResources().getColor(R.color.f_color_14);
			adapter = new FileAdapter(this, R.layout.folder_file_row_list, items);
			if (listView != null) {
				if (adapter != null) {
					listView.setCacheColorHint(Color.TRANSPARENT);
					listView.setAdapter(adapter);
					// Applied once and then dropped, so a later rebuild, such as a view switch,
					// does not jump back to it.
					if (listState != null && restoreListState) {
						listView.onRestoreInstanceState(listState);
						listState = null;
					}
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// FileAdapter.getView stores the FileItem in the icon's tag.
									// Recoloring here changes only this visible row; getView
									// repaints other rows from selectedItems when they are
									// recycled.
									ViewHolder holder = (ViewHolder) view.getTag();
									if (selectMode) {
										FileItem item = (FileItem) holder.icon.getTag();
										if (selectedItems.contains(item)) {
											holder.name.setTextColor(colorNormal);
											holder.description.setTextColor(colorDim);
											holder.description2.setTextColor(colorDim);
											selectedItems.remove(item);
										} else {
											holder.name.setTextColor(colorSelected);
											holder.description.setTextColor(colorSelected);
											holder.description2.setTextColor(colorSelected);
											selectedItems.add(item);
										}
										// The counter in the select bar needs showSelectMenu to
										// have run, since selectedCountText points into that bar.
										selectedCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
									} else {
										openEntry(holder);
									}
								}
							});
						}
					});
					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							// A long press outside select mode opens the select bar first.
							// showSelectMenu empties selectedItems, so the pressed row becomes the
							// first selection.
							if (!selectMode) {
								showSelectMenu(null);
							}
							try {
								ViewHolder holder = (ViewHolder) view.getTag();
								if (holder != null) {
									FileItem item = (FileItem) holder.icon.getTag();
									// A row that is already selected stays selected; a long press
									// never deselects.
									if (!selectedItems.contains(item)) {
										selectedItems.add(item);
										holder.name.setTextColor(colorSelected);
										holder.description.setTextColor(colorSelected);
										holder.description2.setTextColor(colorSelected);
										selectedCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
									}
								}
							} catch (Exception de) {
								// Any failure while reading the row closes the activity.
								finish();
							}
							// Returning true consumes the press, so the tap listener does not also
							// run for it.
							return true;
						}
					});
					// The grid is hidden only after the list has its adapter, so the switch
					// happens in one step.
					gridView.setVisibility(GridView.INVISIBLE);
					listView.setVisibility(ListView.VISIBLE);
					listView.startAnimation(fadeInAnimation);
					loadingBar = (ProgressBar) findViewById(R.id.barloading);
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Grid version of showListView. Only names are recolored on selection because grid rows have
	 * no detail texts, and no scroll position is restored.
	 */
	private void showGridView() {
		try {
			final int colorSelected = getResources().getColor(R.color.color_2);
			final int colorNormal = getResources().getColor(R.color.color_13);
			adapter = new FileAdapter(this, R.layout.folder_file_row_grid, items);
			listView.setVisibility(ListView.INVISIBLE);
			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.background_v12);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
					ViewHolder holder = (ViewHolder) view.getTag();
					if (selectMode) {
						FileItem item = (FileItem) holder.icon.getTag();
						if (selectedItems.contains(item)) {
							holder.name.setTextColor(colorNormal);
							selectedItems.remove(item);
						} else {
							holder.name.setTextColor(colorSelected);
							selectedItems.add(item);
						}
						selectedCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
					} else {
						openEntry(holder);
					}
				}
			});
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// A long press here only opens the select bar when needed and returns false,
					// leaving the press unconsumed; it does not add the pressed item to the
					// selection.
					if (!selectMode) {
						showSelectMenu(null);
					}
					return false;
				}
			});
			loadingBar = (ProgressBar) findViewById(R.id.barloading);
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
			gridView.setVisibility(GridView.VISIBLE);
			gridView.startAnimation(fadeInAnimation);
		} catch (Exception e) {
		}
	}

	/**
	 * Reloads the current folder. onPreExecute empties the list and shows the spinner,
	 * loadFileList fetches entries off the UI thread, and onFileListLoaded sorts them and shows
	 * them in the saved view type.
	 */
	class LoadFileListTask extends AsyncTask<String, Void, Void> {

		/**
		 * Read before loading starts, so the view chosen at the end matches the preference at that
		 * moment.
		 */
		int sortType;
		/**
		 * Set when the fetch throws partway through; the entries fetched before the error are
		 * still shown.
		 */
		boolean failed;

		@Override
		protected void onPreExecute() {
			this.sortType = FileUtils.getIntPref(ManagerBoxActivity.this, "sort_type", 0);
			try {
				if (!isFinishing()) {
					try {
						fadeInAnimation = AnimationUtils.loadAnimation(ManagerBoxActivity.this, R.anim.fade_in_2);
						if (items != null) {
							if (!items.isEmpty()) {
								// Emptied before the fetch posts new entries, so an old listing
								// never mixes with the new one.
								items.clear();
							}
						}
						if (adapter != null) {
							if (!adapter.isEmpty()) {
								adapter.clear();
							}
						}
					} catch (Exception e) {
					}
					// listView and gridView are assigned here and not in onCreate, so
					// showListView, showGridView and OnClickSelectDone depend on this task having
					// run at least once.
					listView = (ListView) findViewById(R.id.folder_file_lock_list);
					if (listView != null) {
						listView.setVisibility(View.GONE);
					}
					gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
					if (gridView != null) {
						gridView.setVisibility(View.INVISIBLE);
					}
					loadingBar = (ProgressBar) findViewById(R.id.barloading);
					if (loadingBar != null) {
						loadingBar.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			return loadFileList(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onFileListLoaded(result);
		}

		protected Void loadFileList(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// With no network nothing is fetched and failed stays false, so the user sees an
				// empty folder and no failure toast.
				if (FileUtils.isNetworkAvailable(ManagerBoxActivity.this)) {
					try {
						buildBoxClient();
						// Entries come from an object built from currentPath, or from
						// com.a.a.i.a(boxClient) when currentPath is null.
						Iterator<com.a.a.j.a_2> iter = currentPath != null ? new com.a.a.i(boxClient, currentPath).iterator() : com.a.a.i.a(boxClient).iterator();
						while (iter.hasNext()) {
							com.a.a.j.a_2 o = iter.next();
							// Entries of type com.a.a.i.a_2 become folder rows (type 0) with
							// folderIcon, and every other entry becomes a file row (type 1) with a
							// suffix icon. o.a() is passed as the row name and o.c() as its path.
							if (o instanceof com.a.a.i.a_2) {
								com.a.a.i folder = new com.a.a.i(boxClient, o.c());
								// Size and created_at arrive as JSON text. optString returns ""
								// for a missing key, and Long.valueOf("") throws, so one entry
								// without a size ends the whole listing and sets failed.
								JSONObject obj = new JSONObject(folder.a("size", "created_at"));
								// The timestamp is parsed with a fixed pattern in the US locale
								// and then shown with the user's dateFormat.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
								Date _created = sdf.parse(obj.optString("created_at"));
								// Skips the file branch below, which builds a different object
								// type for the same entry.
								addItem(o.a(), FileUtils.formatSize(Long.valueOf(obj.optString("size")).longValue(), "#,##0.#"), (String) DateFormat.format(dateFormat, _created.getTime()), folderIcon, 0, o.c());
								continue;
							}
							com.a.a.h file = new com.a.a.h(boxClient, o.c());
							JSONObject obj = new JSONObject(file.a("size", "created_at"));
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
							Date _created = sdf.parse(obj.optString("created_at"));
							currentIcon = getFileIcon(o.a());
							addItem(o.a(), FileUtils.formatSize(Long.valueOf(obj.optString("size")).longValue(), "#,##0.#"), (String) DateFormat.format(dateFormat, _created.getTime()), currentIcon, 1, o.c());
						}
					} catch (Exception e) {
						// Any failure inside the loop stops the listing here; entries already
						// posted stay in items.
						failed = true;
						FirebaseCrash.report(e);
					}
				}
			} catch (Exception e) {
				// The outer catch reports but does not set failed, so no toast follows.
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void onFileListLoaded(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					boolean finishing = isFinishing();
					try {
						if (!finishing) {
							// Each addItem runnable was posted to the main thread before
							// doInBackground returned, so all of them have run by the time items
							// is sorted here.
							items = sortItems(items);
							// sortType 0 shows the list and any other value shows the grid.
							if (sortType == 0) {
								showListView();
							} else {
								showGridView();
							}
							// Crumbs are rebuilt after each load so that they match pathStack.
							refreshPathBar();
							if (failed) {
								Toast.makeText(ManagerBoxActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * One row. type 0 is a folder and 1 is a file; path holds the value from o.c() that the client
	 * objects are built with, not a local file path.
	 */
	protected class FileItem {
		protected String name;
		protected String description;
		protected String date;
		protected Drawable icon;
		protected int type;
		protected String path;
	}

	/**
	 * Cached row views, plus copies of the item's type and path that openEntry reads. description
	 * and description2 stay null for grid rows.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView description;
		TextView description2;
		int type;
		String path;
	}

	/**
	 * Compares names without regard to case. Only ArrayIndexOutOfBoundsException is caught, so a
	 * null name throws on up to sortItems.
	 */
	private static Comparator<FileItem> nameComparator = new Comparator<FileItem>() {

		public int compare(FileItem f1, FileItem f2) {

			return compareNames(f1, f2);
		}

		public int compareNames(FileItem f1, FileItem f2) {
			int result = 0;
			try {
				result = f1.name.compareToIgnoreCase(f2.name);
			} catch (ArrayIndexOutOfBoundsException e) {
				// nothing
			}
			return result;
		}
	};

	/**
	 * Sorts by name, then moves folders ahead of files while keeping name order within each group.
	 * The given list is reordered in place and returned. Example: [b.txt, Docs/, a.txt, apps/]
	 * sorts to [a.txt, apps/, b.txt, Docs/] and ends as [apps/, Docs/, a.txt, b.txt]. On an
	 * exception the list is returned in whatever order it had reached.
	 */
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> list) {
		try {
			Collections.sort(list, nameComparator);
			ArrayList<FileItem> folders = new ArrayList<FileItem>();
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			for (FileItem item : list) {
				if (item.type == 0) {
					folders.add(item);
				} else {
					files.add(item);
				}
			}
			// The list is refilled rather than replaced, because the main adapter holds this same
			// list object.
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
			// nothing
		}
		return list;
	}

	/**
	 * Called from background threads. The item is built and appended on the UI thread, so items
	 * changes only there; this method returns before the item is added.
	 */
	private void addItem(final String name, final String description, final String date, final Drawable icon, final int type, final String path) {
		runOnUiThread(new Runnable() {
			public void run() {
				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.date = date;
				item.icon = icon;
				item.type = type;
				item.path = path;
				items.add(item);
			}
		});
	}
	
	/**
	 * Same as addItem but appends to the given list, which the delete and paste overlays use for
	 * their own lists.
	 */
	private void addItemTo(final String name, final String description, final String date, final Drawable icon, final int type, final String path, final ArrayList<FileItem> list) {
		runOnUiThread(new Runnable() {
			public void run() {
				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.date = date;
				item.icon = icon;
				item.type = type;
				item.path = path;
				list.add(item);
			}
		});
	}

	/**
	 * Draws rows from the list it was given. The row layout comes from the sort_type preference
	 * read at construction, not from the layout id passed to the constructor, so callers must save
	 * the preference before they build a new adapter.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {

		private ArrayList<FileItem> items;
		/**
		 * Scratch holder reassigned in each getView call; it carries no state from one row to the
		 * next.
		 */
		private ViewHolder holder;
		private int sortType = FileUtils.getIntPref(ManagerBoxActivity.this, "sort_type", 0);
		final int colorSelected = getResources().getColor(R.color.color_2);
		final int colorNormal = getResources().getColor(R.color.color_13);
		final int colorDim = getResources().getColor(R.color.f_color_14);

		public FileAdapter(Context context, int textViewResourceId, ArrayList<FileItem> obj) {
			super(context, textViewResourceId, obj);
			this.items = obj;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				if (sortType == 0) {
					// A null convertView inflates a new row and stores its holder in the view tag;
					// recycled rows reuse that tag.
					if (v == null) {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_list, parent, false);
						holder = new ViewHolder();
						holder.icon = (ImageView) v.findViewById(R.id.icon);
						holder.name = (TextView) v.findViewById(R.id.name);
						holder.name.setSelected(true);
						holder.description = (TextView) v.findViewById(R.id.description);
						holder.description2 = (TextView) v.findViewById(R.id.description_2);
						holder.description2.setSelected(true);
						v.setTag(holder);
					} else {
						holder = (ViewHolder) v.getTag();
					}
					FileItem item = items.get(position);
					if (item != null) {
						// Tagging the icon with the item lets the tap handlers recover the
						// FileItem from a recycled row.
						holder.icon.setTag(item);
						// setBackground exists from API 16; older versions use
						// setBackgroundDrawable.
						if (Build.VERSION.SDK_INT > 15) {
							holder.icon.setBackground(item.icon);
						} else {
							holder.icon.setBackgroundDrawable(item.icon);
						}
						holder.name.setText(item.name);
						holder.description.setText(item.description);
						holder.description2.setText(item.date);
						holder.type = item.type;
						holder.path = item.path;

						// Colors are set in both branches because a recycled row keeps the colors
						// of the item it showed before.
						if (selectedItems != null && selectedItems.contains(item)) {
							holder.name.setTextColor(colorSelected);
							holder.description.setTextColor(colorSelected);
							holder.description2.setTextColor(colorSelected);
						} else {
							holder.name.setTextColor(colorNormal);
							holder.description.setTextColor(colorDim);
							holder.description2.setTextColor(colorDim);
						}
					}
				} else {
					// Grid rows have only an icon and a name, so they leave the description fields
					// null.
					if (v == null) {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_grid, parent, false);
						holder = new ViewHolder();
						holder.icon = (ImageView) v.findViewById(R.id.imageView1);
						holder.name = (TextView) v.findViewById(R.id.textView1);
						holder.name.setSelected(true);
						v.setTag(holder);
					} else {
						holder = (ViewHolder) v.getTag();
					}
					FileItem item = items.get(position);
					if (item != null) {
						holder.icon.setTag(item);
						if (Build.VERSION.SDK_INT > 15) {
							holder.icon.setBackground(item.icon);
						} else {
							holder.icon.setBackgroundDrawable(item.icon);
						}
						holder.name.setText(item.name);
						holder.type = item.type;
						holder.path = item.path;

						if (selectedItems != null && selectedItems.contains(item)) {
							holder.name.setTextColor(colorSelected);
						} else {
							holder.name.setTextColor(colorNormal);
						}
					}
				}
			} catch (Exception e) {
				// nothing
			}
			return v;
		}
	}

	/**
	 * Rebuilds the crumb bar. A root crumb clears pathStack and currentPath, and each stack entry
	 * adds a crumb tagged with its folder id; tapping one trims the stack after it. Example: with
	 * [A||Docs, B||Work, C||Notes], tapping Work sets currentPath to B and leaves [A||Docs,
	 * B||Work].
	 */
	private void refreshPathBar() {
		try {
			LinearLayout path = (LinearLayout) findViewById(R.id.path);
			if (path != null) {
				path.removeAllViews();
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Each crumb is inflated against the bar's parent for its layout params but not
				// attached; addView attaches it.
				LinearLayout el = (LinearLayout) vi.inflate(R.layout.path_elements, (ViewGroup) path.getParent(), false);
				TextView tv = (TextView) el.findViewById(R.id.path_text);
				tv.setBackgroundResource(R.drawable.background_v11);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						if (!selectMode) {
							// Crumb taps are ignored in select mode, so the selection never
							// outlives the folder it came from.
							pathStack.clear();
							currentPath = null;
							new LoadFileListTask().execute();
						}
					}
				});
				path.addView(el);
				if (pathStack.size() > 0) {
					for (String pp : pathStack) {
						// elements[0] is the folder id, kept in the tag for navigation, and
						// elements[1] is the shown name.
						final String[] elements = pp.split("\\|\\|");
						el = (LinearLayout) vi.inflate(R.layout.path_elements, (ViewGroup) path.getParent(), false);
						tv = (TextView) el.findViewById(R.id.path_text);
						FileUtils.applyFont(tv, ManagerBoxActivity.this);
						tv.setText(elements[1].toString());
						tv.setTag(elements[0]);
						tv.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								try {
									if (!selectMode) {
										currentPath = (String) v.getTag();
										if (currentPath != null) {
											// Copies entries up to and including the first one
											// whose id equals the tapped tag; if none matches, the
											// whole stack is kept.
											ArrayList<String> _pathStack = new ArrayList<String>();
											for (int i = 0; i < pathStack.size(); i++) {
												_pathStack.add(pathStack.get(i));
												if (pathStack.get(i).split("\\|\\|")[0].contentEquals(currentPath)) {
													break;
												}
											}
											pathStack = _pathStack;
											new LoadFileListTask().execute();
										}
									}
								} catch (Exception e) {
									// nothing
								}
							}
						});
						path.addView(el);
					}
				}
				// Called after each rebuild so the deepest folder stays in view.
				scrollPathToEnd();
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Scrolls the crumb bar fully right. The new thread only posts the scroll to the view's queue,
	 * so fullScroll itself runs later on the UI thread, once the crumbs just added are in place.
	 */
	private void scrollPathToEnd() {
		final HorizontalScrollView pathScroll = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (pathScroll != null) {
			Thread thr = new Thread(new Runnable() {
				public void run() {
					pathScroll.post(new Runnable() {
						public void run() {
							pathScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			});
			thr.start();
		}
	}

	/**
	 * Opens a downloaded local file by suffix: APK installer, text viewer, image viewer, audio
	 * player, video player, zip viewer, or a chooser dialog for anything else. The suffix checks
	 * are case-sensitive, and ".wma" is accepted here although getFileIcon gives it the generic
	 * icon.
	 */
	private void openFile(final String path) {
		try {
			if (path != null) {
				if (path.endsWith(".apk")) {
					FileUtils.installApk(ManagerBoxActivity.this, path);
				} else if (path.endsWith(".txt")) {
					FileUtils.openAsText(ManagerBoxActivity.this, path);
				} else if (path.endsWith(".png") || path.endsWith(".jpg")) {
					// The image viewer reads its source and path from AppGlobals, so both must be
					// set before startActivity.
					AppGlobals.imageSource = 4;
					AppGlobals.imagePath = path;
					Intent iis = new Intent(ManagerBoxActivity.this, ImageDetailActivity.class);
					iis.putExtra("hideMenu", true);
					startActivity(iis);
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				} else if (path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".wma")) {
					try {
						// The stored audio_list file in the private store directory is deleted
						// before the player starts, and a failure to delete is ignored.
						// audioFileLocation is set next, before the player activity launches.
						File audioListPath = new File(getDir("store", Context.MODE_PRIVATE), "audio_list");
						audioListPath.delete();
					} catch (Exception e) {
						// nothing
					}
					AudioPlayService.audioFileLocation = path;
					startActivity(new Intent(ManagerBoxActivity.this, AudioPlayerActivity.class));
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				} else if (path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp")) {
					AppGlobals.videoPath = path;
					startActivity(new Intent(ManagerBoxActivity.this, VideoPlayerActivity.class));
				} else if (path.endsWith(".zip")) {
					FileUtils.openZip(ManagerBoxActivity.this, path);
				} else {
					// Each of the five choices in this dialog passes the same local path to a
					// FileUtils opener and then dismisses the dialog.
					final Dialog dialog = FileUtils.createDialog(ManagerBoxActivity.this, R.layout.custom_dialog_9, true);
					try {
						((TextView) dialog.findViewById(R.id.app_name)).setSelected(true);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.text), ManagerBoxActivity.this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.image), ManagerBoxActivity.this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.audio), ManagerBoxActivity.this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.video), ManagerBoxActivity.this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.general), ManagerBoxActivity.this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.app_name), ManagerBoxActivity.this);
						((TextView) dialog.findViewById(R.id.text)).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								FileUtils.openAsText(ManagerBoxActivity.this, path);
								dialog.dismiss();
							}
						});
						((TextView) dialog.findViewById(R.id.image)).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								FileUtils.openAsImage(ManagerBoxActivity.this, path);
								dialog.dismiss();
							}
						});
						((TextView) dialog.findViewById(R.id.audio)).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								FileUtils.openAsAudio(ManagerBoxActivity.this, path);
								dialog.dismiss();
							}
						});
						((TextView) dialog.findViewById(R.id.video)).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								FileUtils.openAsVideo(ManagerBoxActivity.this, path);
								dialog.dismiss();
							}
						});
						((TextView) dialog.findViewById(R.id.general)).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								FileUtils.openWith(ManagerBoxActivity.this, path);
								dialog.dismiss();
							}
						});
						dialog.show();
					} catch (Exception e) {
						FirebaseCrash.report(e);
					}
				}
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Handles three cases by stack depth. An empty stack means the root, so the activity exits.
	 * With more than one entry, currentPath becomes the second-last entry's id and the last entry
	 * is dropped, e.g. [A||Docs, B||Work] moves to A with [A||Docs]. With exactly one entry it
	 * returns to the root. Both reload cases ask showListView to restore the saved scroll
	 * position.
	 */
	private void navigateUp() {
		try {
			if (pathStack.size() == 0) {
				FileUtils.beforeExit(this);
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			} else if (pathStack.size() > 1) {
				currentPath = pathStack.get(pathStack.size() - 2).split("\\|\\|")[0];
				pathStack.remove(pathStack.size() - 1);
				restoreListState = true;
				if (!isFinishing()) {
					new LoadFileListTask().execute();
				}
			} else {
				pathStack.clear();
				currentPath = null;
				restoreListState = true;
				if (!isFinishing()) {
					new LoadFileListTask().execute();
				}
			}
		} catch (Exception e) {
			// Any error while moving up closes the activity.
			finish();
		}
	}

	/**
	 * Back closes one layer at a time: first the selection, then the paste overlay, then the
	 * delete overlay, and only then does it move up a folder.
	 */
	@Override
	public void onBackPressed() {
		if (selectMode) {
			OnClickSelectDone(null);
		} else if (clipboardMenu != null) {
			OnClickHideClipboardMenu(null);
		} else if (deleteMenu != null) {
			OnClickHideDeleteMenu(null);
		} else {
			navigateUp();
		}
	}

	/**
	 * Routes popup menu taps by view id. Cut and copy store the selection with clipboard_operation
	 * 0 or 1, delete opens the confirmation overlay, rename opens the dialog, and the four copy-to
	 * entries save the selection and hand it to PickFolder.
	 */
	public void OnClickPrefs(View v) {
		try {
			switch (v.getId()) {
				case R.id.menu_cut:
					storeClipboard(0);
					break;
				case R.id.menu_copy:
					storeClipboard(1);
					break;
				case R.id.menu_delete:
					new LoadDeleteListTask().execute();
					break;
				case R.id.menu_rename:
					showRenameDialog();
					break;
				// Each selected item is saved to files_to_copy as "path||folder||name" or
				// "path||file||name"; a folder Docs with path A becomes "A||folder||Docs".
				// PickFolder gets copy_from 4 and a copy_to code: menu_copy_1 to menu_copy_4 send
				// 0, 2, 3 and 1, matching the destination labels set in OnClickShowMenu.
				case R.id.menu_copy_1: {
					try {
						ArrayList<String> _list = new ArrayList<String>();
						for (FileItem item : selectedItems) {
							if (item.type == 0) {
								_list.add(item.path + "||folder||" + item.name);
							} else {
								_list.add(item.path + "||file||" + item.name);
							}
						}
						FileUtils.saveList(_list, this, "files_to_copy");
						Intent i = new Intent(ManagerBoxActivity.this, PickFolder.class);
						i.putExtra("copy_from", 4);
						i.putExtra("copy_to", 0);
						startActivity(i);
						// Select mode ends only after the list is saved, because OnClickSelectDone
						// empties selectedItems.
						OnClickSelectDone(null);
						boxClient = null;
					} catch (Exception e) {
						// nothing
					}
				}
					break;
				case R.id.menu_copy_2: {
					try {
						ArrayList<String> _list = new ArrayList<String>();
						for (FileItem item : selectedItems) {
							if (item.type == 0) {
								_list.add(item.path + "||folder||" + item.name);
							} else {
								_list.add(item.path + "||file||" + item.name);
							}
						}
						FileUtils.saveList(_list, this, "files_to_copy");
						Intent i = new Intent(ManagerBoxActivity.this, PickFolder.class);
						i.putExtra("copy_from", 4);
						i.putExtra("copy_to", 2);
						startActivity(i);
						OnClickSelectDone(null);
						boxClient = null;
					} catch (Exception e) {
						// nothing
					}
				}
					break;
				case R.id.menu_copy_3: {
					try {
						ArrayList<String> _list = new ArrayList<String>();
						for (FileItem item : selectedItems) {
							if (item.type == 0) {
								_list.add(item.path + "||folder||" + item.name);
							} else {
								_list.add(item.path + "||file||" + item.name);
							}
						}
						FileUtils.saveList(_list, this, "files_to_copy");
						Intent i = new Intent(ManagerBoxActivity.this, PickFolder.class);
						i.putExtra("copy_from", 4);
						i.putExtra("copy_to", 3);
						startActivity(i);
						OnClickSelectDone(null);
						boxClient = null;
					} catch (Exception e) {
						// nothing
					}
				}
					break;
				case R.id.menu_copy_4: {
					try {
						ArrayList<String> _list = new ArrayList<String>();
						for (FileItem item : selectedItems) {
							if (item.type == 0) {
								_list.add(item.path + "||folder||" + item.name);
							} else {
								_list.add(item.path + "||file||" + item.name);
							}
						}
						FileUtils.saveList(_list, this, "files_to_copy");
						Intent i = new Intent(ManagerBoxActivity.this, PickFolder.class);
						i.putExtra("copy_from", 4);
						i.putExtra("copy_to", 1);
						startActivity(i);
						OnClickSelectDone(null);
						boxClient = null;
					} catch (Exception e) {
						// nothing
					}
				}
					break;
			}
			// The popup closes after any handled id, and also after an id the switch does not
			// list.
			OnClickHideMenu(null);
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Acts only on a non-empty selection. It records the operation, shows imageButton3 and hides
	 * imageButton4, leaves select mode, and copies the selection into clipboardItems.
	 */
	private void storeClipboard(int operation) {
		try {
			if (selectedItems != null) {
				if (selectedItems.size() > 0) {
					((ImageButton) findViewById(R.id.imageButton3)).setVisibility(ImageButton.VISIBLE);
					((ImageButton) findViewById(R.id.imageButton4)).setVisibility(ImageButton.INVISIBLE);
					// 0 is cut and 1 is copy; PasteTask reads this value again when it runs.
					FileUtils.putIntPref(ManagerBoxActivity.this, "clipboard_operation", operation);
					if (selectBar != null) {
						selectBar.setVisibility(View.INVISIBLE);
						Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
						selectBar.startAnimation(fadeOutAnimation);
						((ViewManager) selectBar.getParent()).removeView(selectBar);
						selectBar = null;
					}
					selectMode = allSelected = false;
					adapter.notifyDataSetChanged();
					// The copy into clipboardItems must come before OnClickSelectDone below, which
					// empties selectedItems.
					clipboardItems.clear();
					clipboardItems.addAll(selectedItems);
					OnClickHideMenu(null);
					OnClickSelectDone(null);
				}
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Opens the paste overlay only when an operation is recorded, the clipboard holds items, and
	 * no paste overlay is already shown; -1 means nothing is on the clipboard.
	 */
	public void OnClickPaste(View v) {
		try {
			if (FileUtils.getIntPref(ManagerBoxActivity.this, "clipboard_operation", -1) != -1) {
				if (clipboardItems != null) {
					if (clipboardItems.size() > 0) {
						if (clipboardMenu == null) {
							new LoadPasteListTask().execute();
						}
					}
				}
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * sort_type 0 is saved before showListView, because the new FileAdapter reads that preference
	 * to choose list rows.
	 */
	public void OnClickSortList(View v) {
		try {
			FileUtils.putIntPref(ManagerBoxActivity.this, "sort_type", 0);
			((ImageButton) findViewById(R.id.imageButton1)).setVisibility(ImageButton.INVISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(ImageButton.VISIBLE);
			showListView();
		} catch (Exception e) {
		}
	}

	/**
	 * sort_type 1 is saved before showGridView so the new adapter inflates grid rows.
	 */
	public void OnClickSortGrid(View v) {
		try {
			FileUtils.putIntPref(ManagerBoxActivity.this, "sort_type", 1);
			((ImageButton) findViewById(R.id.imageButton1)).setVisibility(ImageButton.VISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(ImageButton.INVISIBLE);
			showGridView();
		} catch (Exception e) {
		}
	}

	/**
	 * Each tap alternates between selecting every item in items and selecting none.
	 * notifyDataSetChanged lets getView repaint the colors from selectedItems.
	 */
	public void OnClickSelectAll(View v) {
		try {
			allSelected = !allSelected;
			selectedItems.clear();
			if (allSelected) {
				for (FileItem item : items) {
					selectedItems.add(item);
				}
			}
			adapter.notifyDataSetChanged();
			selectedCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Builds the action popup only when something is selected. Rename is hidden when more than one
	 * item is selected, so showRenameDialog sees a single selection. The copy-to labels are built
	 * from two strings each.
	 */
	public void OnClickShowMenu(View v) {
		try {
			if (selectedItems != null) {
				if (selectedItems.size() > 0) {
					FrameLayout parent = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					popupMenu = (RelativeLayout) View.inflate(ManagerBoxActivity.this, R.layout.menu_6, null);
					FileUtils.applyFont((TextView) popupMenu.findViewById(R.id.menu_cut), this);
					FileUtils.applyFont((TextView) popupMenu.findViewById(R.id.menu_copy), this);
					TextView copySdView = ((TextView) popupMenu.findViewById(R.id.menu_copy_1));
					copySdView.setText(getString(R.string.copy_to) + " " + getString(R.string.sd_card));
					TextView copyOneDriveView = ((TextView) popupMenu.findViewById(R.id.menu_copy_2));
					copyOneDriveView.setText(getString(R.string.copy_to) + " " + getString(R.string.onedrive));
					TextView copyDropboxView = ((TextView) popupMenu.findViewById(R.id.menu_copy_3));
					copyDropboxView.setText(getString(R.string.copy_to) + " " + getString(R.string.dropbox));
					TextView copyDriveView = ((TextView) popupMenu.findViewById(R.id.menu_copy_4));
					copyDriveView.setText(getString(R.string.copy_to) + " " + getString(R.string.google_drive));
					FileUtils.applyFont(copySdView, this);
					FileUtils.applyFont(copyOneDriveView, this);
					FileUtils.applyFont(copyDropboxView, this);
					FileUtils.applyFont(copyDriveView, this);
					FileUtils.applyFont((TextView) popupMenu.findViewById(R.id.menu_delete), this);
					FileUtils.applyFont((TextView) popupMenu.findViewById(R.id.menu_rename), this);
					if (selectedItems != null) {
						if (selectedItems.size() > 1) {
							popupMenu.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
							((TextView) popupMenu.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
						}
					}
					// Top padding equal to the select bar's height keeps the popup below that bar.
					popupMenu.setPadding(0, selectBar.getHeight(), 0, 0);
					parent.addView(popupMenu, params);
					Animation animation = AnimationUtils.loadAnimation(ManagerBoxActivity.this, R.anim.fade_in);
					popupMenu.startAnimation(animation);
				}
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Does nothing when no popup is shown, which lets several handlers call it unconditionally.
	 */
	public void OnClickHideMenu(View view) {
		try {
			if (popupMenu != null) {
				popupMenu.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(ManagerBoxActivity.this, R.anim.fade_out_2);
				popupMenu.startAnimation(animation);
				((ViewManager) popupMenu.getParent()).removeView(popupMenu);
				popupMenu = null;
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * The field is cleared because OnClickPaste and onBackPressed test it to decide whether this
	 * overlay is showing.
	 */
	public void OnClickHideClipboardMenu(View view) {
		try {
			if (clipboardMenu != null) {
				clipboardMenu.setVisibility(View.INVISIBLE);
				Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
				clipboardMenu.startAnimation(fadeOut);
				((ViewManager) clipboardMenu.getParent()).removeView(clipboardMenu);
				clipboardMenu = null;
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Hides the overlay before PasteTask starts; the clipboard contents stay until a successful
	 * paste clears them.
	 */
	public void OnClickClipboardPaste(View view) {
		OnClickHideClipboardMenu(null);
		new PasteTask().execute();
	}

	/**
	 * Empties the selection and the clipboard, and records -1 so OnClickPaste ignores taps. It
	 * swaps the toolbar buttons back and closes the paste overlay.
	 */
	public void OnClickClipboardClaer(View view) {
		try {
			selectedItems.clear();
			clipboardItems.clear();
			FileUtils.putIntPref(ManagerBoxActivity.this, "clipboard_operation", -1);
			((ImageButton) findViewById(R.id.imageButton3)).setVisibility(ImageButton.INVISIBLE);
			((ImageButton) findViewById(R.id.imageButton4)).setVisibility(ImageButton.VISIBLE);
		} catch (Exception e) {
			// nothing
		}
		OnClickHideClipboardMenu(null);
	}

	/**
	 * Entering select mode from the toolbar discards the clipboard first. The count shows "0
	 * selected" because showSelectMenu empties the selection.
	 */
	public void OnClickSelectMode(View v) {
		try {
			OnClickClipboardClaer(null);
			if (selectBar == null) {
				showSelectMenu(null);
				selectedCountText.setText("0 " + getString(R.string.selected));
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Adds the select bar at the top of the window content and turns on selectMode with an empty
	 * selection. Callers check selectMode or selectBar first, so a second bar is not stacked on
	 * the first.
	 */
	public void showSelectMenu(View v) {
		try {
			FrameLayout parent = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectBar = (RelativeLayout) View.inflate(ManagerBoxActivity.this, R.layout.select_on_top_elements, null);
			parent.addView(selectBar, params);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(ManagerBoxActivity.this, R.anim.fade_in);
			selectBar.startAnimation(fadeInAnimation);
			selectMode = true;
			if (selectedItems != null) {
				selectedItems.clear();
			}
			// Count updates elsewhere write to this text, so they need the bar to exist.
			selectedCountText = (TextView) selectBar.findViewById(R.id.titletext);
			FileUtils.applyFont(selectedCountText, this);
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Leaves select mode: removes the bar, resets both flags, empties the selection, repaints rows
	 * and closes the popup. Tasks call it once they are done with selectedItems.
	 */
	public void OnClickSelectDone(View view) {
		try {
			if (selectBar != null) {
				selectBar.setVisibility(View.INVISIBLE);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectBar.startAnimation(fadeOutAnimation);
				((ViewManager) selectBar.getParent()).removeView(selectBar);
				selectBar = null;
			}
			selectMode = allSelected = false;
			selectedItems.clear();
			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * The selection is left in place here because DeleteTask reads selectedItems in the
	 * background; onDeleted clears it after the work is done.
	 */
	public void OnClickDelete(View view) {
		new DeleteTask().execute();
		OnClickHideDeleteMenu(null);
	}

	public void OnClickHideDeleteMenu(View view) {
		try {
			if (deleteMenu != null) {
				deleteMenu.setVisibility(View.INVISIBLE);
				Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
				deleteMenu.startAnimation(fadeOut);
				((ViewManager) deleteMenu.getParent()).removeView(deleteMenu);
				deleteMenu = null;
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * The edit box starts with the target's current name. A blank entry, after trimming, starts
	 * nothing but still closes the dialog.
	 */
	private void showRenameDialog() {
		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			// nothing
		}
		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			final EditText nameEdit = (EditText) dialog.findViewById(R.id.editText1);
			if (selectedItems != null) {
				if (selectedItems.size() == 1) {
					// The target is set only when exactly one item is selected; with any other
					// count the previous target is kept.
					renameTarget = selectedItems.get(0);
				}
			}
			nameEdit.setText(renameTarget.name);
			((Button) dialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						String name = nameEdit.getText().toString().trim();
						if (!name.contentEquals("")) {
							new RenameTask().execute(name);
						}
					} catch (Exception e) {
						// nothing
					}
					dialog.dismiss();
				}
			});
			((Button) dialog.findViewById(R.id.button2)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			FileUtils.applyFont(nameEdit, this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button1), this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button2), this);
			FileUtils.applyFont((TextView) dialog.findViewById(R.id.textView1), this);
			// The keyboard is requested as soon as the dialog opens.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Reuses the rename dialog layout with a new-folder title and hint. A trimmed, non-blank name
	 * starts CreateFolderTask in currentPath.
	 */
	public void OnClickNewFolder(View v) {
		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			// nothing
		}
		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			TextView msgTxt = (TextView) dialog.findViewById(R.id.textView1);
			msgTxt.setText(R.string.new_folder);
			final EditText nameEdit = (EditText) dialog.findViewById(R.id.editText1);
			nameEdit.setHint(getString(R.string.folder));
			nameEdit.setHintTextColor(getResources().getColor(R.color.color_5));
			((Button) dialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						String name = nameEdit.getText().toString().trim();
						if (!name.contentEquals("")) {
							new CreateFolderTask().execute(name);
						}
					} catch (Exception e) {
						Toast.makeText(ManagerBoxActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
				}
			});
			((Button) dialog.findViewById(R.id.button2)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			FileUtils.applyFont(nameEdit, this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button1), this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button2), this);
			FileUtils.applyFont(msgTxt, this);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {
			// nothing
		}
	}

	// The listing and the tasks build the client again when a copy action has dropped it.
	private void buildBoxClient() {
		if (boxClient == null) {
			boxClient = createBoxClient(ManagerBoxActivity.this);
		}
	}

	/**
	 * Builds a client from two fixed credentials and the tokens saved under box_access_token and
	 * box_refresh_token. It calls j(), then saves the values from c() and d() back under those
	 * keys so the next call starts from them. Any exception makes it return null.
	 */
	public static com.a.a.b createBoxClient(Context context) {
		com.a.a.b client;
		try {
			client = new com.a.a.b("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", FileUtils.getStringPref(context, "box_access_token", null), FileUtils.getStringPref(context, "box_refresh_token", null));
			client.j();
			String accessToken = client.c();
			String refreshToken = client.d();
			FileUtils.setStringPreference(context, "box_access_token", accessToken);
			FileUtils.setStringPreference(context, "box_refresh_token", refreshToken);
		} catch (Exception e) {
			client = null;
		}
		return client;
	}

	/**
	 * The grid gets 5 columns in landscape and 3 in portrait; other orientation values leave the
	 * count unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			this.gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gridView.setNumColumns(5);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				gridView.setNumColumns(3);
			}
		} catch (Exception e) {
			// nothing
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics reporting is on unless the analytics preference has been set to false.
		if (FileUtils.getBooleanPref(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (FileUtils.getBooleanPref(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

	/**
	 * Creates a child folder named params[0] inside the object built from currentPath, or from
	 * com.a.a.i.a(boxClient) when currentPath is null, then reloads the listing.
	 */
	class CreateFolderTask extends AsyncTask<String, Void, Void> {

		/**
		 * A non-null value after the background step counts as success.
		 */
		com.a.a.i.a_2 result;

		@Override
		protected void onPreExecute() {
			try {
				// The dialog's button dismisses only the dialog; the background work goes on and
				// still reloads the listing at the end.
				progressDialog = FileUtils.createDialog(ManagerBoxActivity.this, R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						progressDialog.dismiss();
					}
				});
				progressDialog.show();
			} catch (Exception e) {
				// nothing
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			return createFolder(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onFolderCreated(result);
		}

		protected Void createFolder(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			buildBoxClient();
			try {
				com.a.a.i folder;
				if (currentPath != null) {
					folder = new com.a.a.i(boxClient, currentPath);
				} else {
					folder = com.a.a.i.a(boxClient);
				}
				this.result = folder.a(params[0]);
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void onFolderCreated(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
						// nothing
					}
					// A short vibration tells the folder was made before the list reloads.
					FileUtils.vibrate(100, ManagerBoxActivity.this);
					// The reload starts before the toast, whatever the outcome.
					new LoadFileListTask().execute();
					if (CreateFolderTask.this.result != null) {
						Toast.makeText(ManagerBoxActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ManagerBoxActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Renames renameTarget to params[0] and reloads. Rows of type 1 are renamed through com.a.a.h
	 * and any other type through com.a.a.i.
	 */
	class RenameTask extends AsyncTask<String, Void, Void> {

		boolean failed;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = FileUtils.createDialog(ManagerBoxActivity.this, R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						progressDialog.dismiss();
					}
				});
				progressDialog.show();
			} catch (Exception e) {
				// nothing
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			return renameFile(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onRenamed(result);
		}

		protected Void renameFile(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			buildBoxClient();
			try {
				if (renameTarget.type == 1) {
					com.a.a.h file = new com.a.a.h(boxClient, renameTarget.path);
					file.a(params[0]);
				} else {
					com.a.a.i folder = new com.a.a.i(boxClient, renameTarget.path);
					folder.b(params[0]);
				}
			} catch (Exception e) {
				failed = true;
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void onRenamed(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
						// nothing
					}
					// Select mode ends whether the rename worked or failed.
					OnClickSelectDone(null);
					FileUtils.vibrate(100, ManagerBoxActivity.this);
					new LoadFileListTask().execute();
					if (!failed) {
						Toast.makeText(ManagerBoxActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ManagerBoxActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Applies the clipboard to the folder on screen: both cut and copy send each item to that
	 * folder, and cut then deletes the sources. On success the clipboard is cleared, and the
	 * listing reloads in every case.
	 */
	class PasteTask extends AsyncTask<String, Void, Void> {

		boolean failed;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = FileUtils.createDialog(ManagerBoxActivity.this, R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						progressDialog.dismiss();
					}
				});
				progressDialog.show();
			} catch (Exception e) {
				// nothing
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			return pasteItems(params);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showPasteProgress(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			onPasted(result);
		}

		protected Void pasteItems(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				buildBoxClient();
				publishProgress();
				// Read in the background when the task runs. 0 cuts and 1 copies; any other value
				// does nothing and still counts as success.
				final int operation = FileUtils.getIntPref(ManagerBoxActivity.this, "clipboard_operation", -1);
				if (clipboardItems != null) {
					if (clipboardItems.size() > 0) {
						if (operation == 0) { // CUT
							com.a.a.i folder;
							if (currentPath != null) {
								folder = new com.a.a.i(boxClient, currentPath);
							} else {
								folder = com.a.a.i.a(boxClient);
							}
							try {
								for (FileItem item : clipboardItems) {
									if (item.type == 0) {
										// Each item is sent to the destination object, through
										// com.a.a.i for folders and com.a.a.h for files.
										com.a.a.i _folder = new com.a.a.i(boxClient, item.path);
										_folder.a(folder);
									} else {
										com.a.a.h _file = new com.a.a.h(boxClient, item.path);
										_file.a(folder);
									}
								}
								// The sources are deleted only after every item was copied.
								for (FileItem item : clipboardItems) {
									if (item.type == 0) {
										com.a.a.i _folder = new com.a.a.i(boxClient, item.path);
										// Sources are removed with a(true) for folders and a() for
										// files, the same calls DeleteTask uses.
										_folder.a(true);
									} else {
										com.a.a.h _file = new com.a.a.h(boxClient, item.path);
										_file.a();
									}
								}
							} catch (Exception e) {
								failed = true;
								FirebaseCrash.report(e);
							}
						}
						if (operation == 1) { // COPY
							com.a.a.i folder;
							if (currentPath != null) {
								folder = new com.a.a.i(boxClient, currentPath);
							} else {
								folder = com.a.a.i.a(boxClient);
							}
							// An error during copy is recorded, so onPasted reports the failure.
							try {
								for (FileItem item : clipboardItems) {
									if (item.type == 0) {
										com.a.a.i _folder = new com.a.a.i(boxClient, item.path);
										_folder.a(folder);
									} else {
										com.a.a.h _file = new com.a.a.h(boxClient, item.path);
										_file.a(folder);
									}
								}
							} catch (Exception e) {
								failed = true;
								FirebaseCrash.report(e);
							}
						}
					}
				}
			} catch (Exception e) {
				failed = true;
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showPasteProgress(Void... values) {
			try {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// nothing
			}
		}

		/**
		 * On failure the clipboard is kept, so the user can paste again.
		 */
		protected void onPasted(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							if (failed) {
								Toast.makeText(ManagerBoxActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(ManagerBoxActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
								// Clearing here also resets clipboard_operation to -1 and restores
								// the toolbar buttons.
								OnClickClipboardClaer(null);
							}
							FileUtils.vibrate(100, ManagerBoxActivity.this);
							new LoadFileListTask().execute();
						} catch (Exception e) {
							// nothing
						}
					}
				}
			});
		}
	}

	/**
	 * Deletes each selected item remotely, then reports the result, ends select mode and reloads.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> {

		boolean failed;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = FileUtils.createDialog(ManagerBoxActivity.this, R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						progressDialog.dismiss();
					}
				});
				progressDialog.show();
			} catch (Exception e) {
				// nothing
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			return deleteSelected(params);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showDeleteProgress(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			onDeleted(result);
		}

		protected Void deleteSelected(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				buildBoxClient();
				// publishProgress makes onProgressUpdate show the top spinner on the UI thread
				// while the deletes run.
				publishProgress();
				if (selectedItems != null) {
					if (selectedItems.size() > 0) {
						// Items are deleted in selection order; a failure is recorded and the
						// loop goes on with the remaining items, and the failure toast is shown
						// afterwards.
						for (FileItem item : selectedItems) {
							try {
								if (item.type == 0) {
									com.a.a.i folder = new com.a.a.i(boxClient, item.path);
									folder.a(true);
								} else {
									com.a.a.h file = new com.a.a.h(boxClient, item.path);
									file.a();
								}
							} catch (Exception e) {
								failed = true;
								FirebaseCrash.report(e);
							}
						}
					}
				}
			} catch (Exception e) {
				failed = true;
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showDeleteProgress(Void... values) {
			try {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// nothing
			}
		}

		protected void onDeleted(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							// One toast covers all items: it shows failure if any single delete
							// failed.
							Toast.makeText(ManagerBoxActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
							OnClickSelectDone(null);
							FileUtils.vibrate(100, ManagerBoxActivity.this);
							new LoadFileListTask().execute();
						} catch (Exception e) {
							// nothing
						}
					}
				}
			});
		}
	}

	/**
	 * Shows the delete confirmation overlay. onProgressUpdate inflates it with a spinner as soon
	 * as the background step starts, the background step copies the selected items into a separate
	 * list, and the final step sorts that list, shows it and sets the confirm text.
	 */
	class LoadDeleteListTask extends AsyncTask<String, Void, Void> {

		/**
		 * These fields hide the activity's fields of the same names, so inside this task items,
		 * adapter and fadeInAnimation refer to the overlay's own objects.
		 */
		ArrayList<FileItem> items;
		FileAdapter adapter;
		Animation fadeInAnimation;
		ListView list;
		ProgressBar loader;

		@Override
		protected void onPreExecute() {
			this.fadeInAnimation = AnimationUtils.loadAnimation(ManagerBoxActivity.this, R.anim.fade_in);
		}

		@Override
		protected Void doInBackground(String... params) {
			return loadDeleteList(params);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showDeleteMenu(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			onDeleteListLoaded(result);
		}

		protected Void loadDeleteList(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Called first so that the overlay appears before the list is built.
				publishProgress();
				this.items = new ArrayList<FileItem>();
				if (selectedItems != null) {
					for (FileItem item : selectedItems) {
						if (item.type == 0) {
							// Icons are picked again from the names; folders always get
							// folderIcon.
							addItemTo(item.name, item.description, item.date, folderIcon, 0, item.path, this.items);
						} else {
							currentIcon = getFileIcon(item.name);
							addItemTo(item.name, item.description, item.date, currentIcon, 1, item.path, this.items);
						}
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showDeleteMenu(Void... values) {
			try {
				FrameLayout parent = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				deleteMenu = (RelativeLayout) View.inflate(ManagerBoxActivity.this, R.layout.menu_4, null);
				this.list = (ListView) deleteMenu.findViewById(R.id.listview1);
				if (this.list != null) {
					this.list.setVisibility(View.GONE);
				}
				this.loader = (ProgressBar) deleteMenu.findViewById(R.id.progress_loader);
				// Top padding equal to the main title bar's height keeps the overlay below that
				// bar.
				int selBarHeight = ((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
				deleteMenu.setPadding(0, selBarHeight, 0, 0);
				parent.addView(deleteMenu, params);
				Animation fadeIn = AnimationUtils.loadAnimation(ManagerBoxActivity.this, R.anim.tr_from_right_to_left_1);
				deleteMenu.startAnimation(fadeIn);
			} catch (Exception e) {
				// nothing
			}
		}

		protected void onDeleteListLoaded(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							// In this runnable items resolves to the task's field, filled by
							// addItemTo runnables that were queued before this step.
							items = sortItems(items);
							try {
								// FileAdapter picks its row layout from sort_type, so in grid mode
								// this overlay shows grid rows.
								adapter = new FileAdapter(ManagerBoxActivity.this, R.layout.folder_file_row_list, items);
								if (list != null) {
									if (adapter != null) {
										list.setCacheColorHint(Color.TRANSPARENT);
										list.setAdapter(adapter);
										list.setVisibility(ListView.VISIBLE);
										list.startAnimation(fadeInAnimation);
									}
								}
							} catch (Exception e) {
								// nothing
							}
							if (loader != null) {
								loader.setVisibility(View.GONE);
							}
							((TextView) deleteMenu.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));
							FileUtils.applyFont((TextView) deleteMenu.findViewById(R.id.textView1), ManagerBoxActivity.this);
							FileUtils.applyFont((Button) deleteMenu.findViewById(R.id.button1), ManagerBoxActivity.this);
							FileUtils.applyFont((Button) deleteMenu.findViewById(R.id.button2), ManagerBoxActivity.this);
						} catch (Exception e) {
							// nothing
						}
					}
				}
			});
		}
	}

	/**
	 * Shows the paste confirmation overlay in the same steps as LoadDeleteListTask, listing
	 * clipboardItems and titling the overlay by the stored operation.
	 */
	class LoadPasteListTask extends AsyncTask<String, Void, Void> {

		ArrayList<FileItem> items;
		FileAdapter adapter;
		Animation fadeInAnimation;
		ListView list;
		ProgressBar loader;

		@Override
		protected void onPreExecute() {
			this.fadeInAnimation = AnimationUtils.loadAnimation(ManagerBoxActivity.this, R.anim.fade_in);
		}

		@Override
		protected Void doInBackground(String... params) {
			return loadPasteList(params);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showPasteMenu(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			onPasteListLoaded(result);
		}

		protected Void loadPasteList(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				this.items = new ArrayList<FileItem>();
				this.items = new ArrayList<FileItem>();
				if (clipboardItems != null) {
					if (clipboardItems.size() > 0) {
						for (FileItem item : clipboardItems) {
							if (item.type == 0) {
								addItemTo(item.name, item.description, item.date, folderIcon, 0, item.path, this.items);
							} else {
								currentIcon = getFileIcon(item.name);
								addItemTo(item.name, item.description, item.date, currentIcon, 1, item.path, this.items);
							}
						}
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showPasteMenu(Void... values) {
			try {
				FrameLayout parent = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				clipboardMenu = (RelativeLayout) View.inflate(ManagerBoxActivity.this, R.layout.menu_3, null);
				this.list = (ListView) clipboardMenu.findViewById(R.id.listview1);
				if (this.list != null) {
					this.list.setVisibility(View.GONE);
				}
				this.loader = (ProgressBar) clipboardMenu.findViewById(R.id.progress_loader);
				int selBarHeight = ((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
				clipboardMenu.setPadding(0, selBarHeight, 0, 0);
				parent.addView(clipboardMenu, params);
				Animation fadeIn = AnimationUtils.loadAnimation(ManagerBoxActivity.this, R.anim.tr_from_right_to_left_1);
				clipboardMenu.startAnimation(fadeIn);
			} catch (Exception e) {
				// nothing
			}
		}

		protected void onPasteListLoaded(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							items = sortItems(items);
							try {
								adapter = new FileAdapter(ManagerBoxActivity.this, R.layout.folder_file_row_list, items);
								if (list != null) {
									if (adapter != null) {
										list.setCacheColorHint(Color.TRANSPARENT);
										list.setAdapter(adapter);
										list.setVisibility(ListView.VISIBLE);
										list.startAnimation(fadeInAnimation);
									}
								}
							} catch (Exception e) {
								// nothing
							}
							if (loader != null) {
								loader.setVisibility(View.GONE);
							}
							// The title reads clipboard plus cut for 0 or copy for 1; textView2 is
							// hidden in this overlay.
							int operation = FileUtils.getIntPref(ManagerBoxActivity.this, "clipboard_operation", -1);
							if (operation != -1) {
								if (operation == 0) { // CUT
									((TextView) clipboardMenu.findViewById(R.id.textView1)).setText(getString(R.string.clipboard) + ": " + getString(R.string.cut));
								}
								if (operation == 1) { // COPY
									((TextView) clipboardMenu.findViewById(R.id.textView1)).setText(getString(R.string.clipboard) + ": " + getString(R.string.copy));
								}
							}
							((TextView) clipboardMenu.findViewById(R.id.textView2)).setVisibility(View.GONE);
							FileUtils.applyFont((TextView) clipboardMenu.findViewById(R.id.textView1), ManagerBoxActivity.this);
							FileUtils.applyFont((TextView) clipboardMenu.findViewById(R.id.textView2), ManagerBoxActivity.this);
							FileUtils.applyFont((Button) clipboardMenu.findViewById(R.id.button1), ManagerBoxActivity.this);
							FileUtils.applyFont((Button) clipboardMenu.findViewById(R.id.button2), ManagerBoxActivity.this);
						} catch (Exception e) {
							// nothing
						}
					}
				}
			});
		}
	}

	/**
	 * Downloads one file into the app's cache directory and opens it. onPreExecute shows the
	 * progress dialog and exposes its bar to progressListener, downloadFile writes the file, and
	 * onDownloadResult opens it or shows the failure toast.
	 */
	class FileDownloadTask extends AsyncTask<ViewHolder, Void, Void> {

		/**
		 * Local target of the download, and the path given to openFile on success.
		 */
		File pendingFile;
		boolean failed;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = FileUtils.createDialog(ManagerBoxActivity.this, R.layout.progress_1, true);
				((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						progressDialog.dismiss();
					}
				});
				downloadProgressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar2);
				progressDialog.show();
			} catch (Exception e) {
				// nothing
			}
		}

		@Override
		protected Void doInBackground(ViewHolder... params) {
			return downloadFile(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onDownloadResult(result);
		}

		protected Void downloadFile(ViewHolder... params) {
			try {
				buildBoxClient();
				File downloadTempPath = new File(FileUtils.getCachePath(ManagerBoxActivity.this));
				// Each download first deletes the files left in the cache directory. A non-empty
				// subdirectory stays because File.delete fails on it, and a missing directory is
				// created.
				if (downloadTempPath.exists() && downloadTempPath.isDirectory()) {
					for (File fl : downloadTempPath.listFiles()) {
						try {
							fl.delete();
						} catch (Exception e) {
							// nothing
						}
					}
				} else {
					downloadTempPath.mkdir();
				}
				pendingFile = new File(downloadTempPath, pendingFileName);
				// The name comes from the remote listing, so the target is accepted only when its
				// canonical parent is the cache directory itself. "report.pdf" passes, while
				// "../report.pdf" or "a/report.pdf" resolve to another parent and set failed
				// without writing.
				File parentDir = pendingFile.getCanonicalFile().getParentFile();
				if (parentDir == null || !parentDir.equals(downloadTempPath.getCanonicalFile())) {
					failed = true;
					return null;
				}
				FileOutputStream out = new FileOutputStream(pendingFile);
				try {
					// params[0].path addresses the remote file; the finally block closes the
					// stream even if the transfer throws.
					com.a.a.h file = new com.a.a.h(boxClient, params[0].path);
					file.a(out, progressListener);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				failed = true;
			}
			return null;
		}

		/**
		 * Runs on the UI thread through onPostExecute. A successful download goes to openFile with
		 * the local path, and the dialog is dismissed in both outcomes.
		 */
		protected void onDownloadResult(Void result) {
			if (failed) {
				Toast.makeText(ManagerBoxActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
			} else {
				openFile(pendingFile.getPath());
			}
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				// nothing
			}
		}
	}

	/**
	 * Receives written and total byte counts and updates the bar on every twelfth call.
	 * progressTick counts 0 to 11, and the call that finds 11 passes the > 10 test and resets the
	 * counter to 0.
	 */
	x progressListener = new x() {
		@Override
		public void a(long written, long total) {
			if (progressTick++ > 10) {
				progressTick = 0;
				// Computed in long arithmetic before the cast. For example, 3,000,000 written of
				// 12,000,000 gives 100 * 3,000,000 / 12,000,000 = 25.
				int percentage = (int) (((long) 100) * written / total);
				if (!progressHidden) {
					try {
						downloadProgressBar.setProgress(percentage);
					} catch (Exception e) {
						// nothing
					}
				}
			}
		}
	};
}
