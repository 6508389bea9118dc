/*
 * Shows how a storage folder's space is split among its entries, and lets the user open, select,
 * cut, copy, paste, zip, rename, share and delete them. A FolderLoader task lists the folder in
 * the background and works out each entry's share of the folder's total size. It hands rows to the
 * UI thread through addItemTo, then sorts them, binds them to the list through FileAdapter and
 * rebuilds the breadcrumb path bar. Navigation, loading, pasting and refreshing all read and write
 * currentPath. selectedPaths, filled in select mode, drives row colours, the action menu and the
 * delete, zip, details and clipboard tasks. Cut and copy save the selection in preferences, so a
 * later paste into currentPath can replay it.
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
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("NewApi")
public class StorageAnalysisActivity extends Activity {
	/**
	 * Binds FileItem rows to the storage_analysis_row_list layout. The same class serves the main
	 * list and the clipboard and delete overlays, each with its own item list.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {
		/**
		 * The three colours are resolved once per adapter. getView picks between them for every
		 * row it binds, by checking whether the row's path is selected.
		 */
		final int selectedColor = getResources().getColor (R.color.color_2);
		final int normalNameColor = getResources().getColor (R.color.color_13); 
		final int normalDescColor = getResources().getColor (R.color.f_color_14); 
		/**
		 * This is the very list handed to the constructor, so clearing or refilling that list
		 * outside the adapter changes what the rows show.
		 */
		private ArrayList<FileItem> items;
		/**
		 * The adapter keeps one holder field and reassigns it on every getView call. It is only a
		 * scratch reference; the lasting holder of each row is stored as the row's tag.
		 */
		private ViewHolder holder;

		public FileAdapter(Context context, int textViewResourceId, ArrayList<FileItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A non-null convertView is a recycled row that already carries its ViewHolder as its
			// tag, so only new rows are inflated and looked up.
			View v = convertView;
			try {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.storage_analysis_row_list, parent, false);
					try {
						holder = new ViewHolder();
						holder.icon = (ImageView) v.findViewById(R.id.icon);
						holder.nameView = (TextView) v.findViewById(R.id.name);
						holder.nameView.setSelected(true);
						holder.descView = (TextView) v.findViewById(R.id.description);
						holder.descView.setSelected(true);
						holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
						v.setTag(holder);
					} catch (Exception e) {
						// If wiring the holder fails, the freshly inflated row is returned without
						// a tag and without data.
						return v;
					}
				} else
					holder = (ViewHolder)v.getTag();	
				try {
					FileItem item = items.get(position);
					if (item != null) {
						// The icon's tag carries the whole FileItem, so the click and long-click
						// handlers in populateList can reach the item from a recycled row.
						holder.icon.setTag(item);
						// View.setBackground exists only from API 16, so older releases fall back
						// to the older setBackgroundDrawable call.
						if(android.os.Build.VERSION.SDK_INT > 15)
	                        holder.icon.setBackground(item.icon);
	                	else{
	                        holder.icon.setBackgroundDrawable(item.icon);
	                	}
						holder.nameView.setText (item.name);
						holder.descView.setText (item.description);
						holder.progressBar.setProgress(item.percent);
						// type and path are copied into the holder so the click handlers can tell
						// folders from files and match the row against selectedPaths.
						holder.type = item.type;
						holder.path = item.path;
						// Recycled rows keep their last text colour, so both branches must set it
						// explicitly. Otherwise a row reused from a selected item would still look
						// selected.
						if(selectedPaths != null && selectedPaths.contains(holder.path)) {
							holder.nameView.setTextColor(selectedColor);
							holder.descView.setTextColor(selectedColor);
						} else{ holder.nameView.setTextColor(normalNameColor);
						holder.descView.setTextColor(normalDescColor); }
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {}


			return v;
		}
	}
	/**
	 * Per-row cache of the child views plus a copy of the bound item's type and path. It is
	 * attached as the row view's tag.
	 */
	private class ViewHolder {
		ImageView icon;
		TextView nameView;
		TextView descView;
		ProgressBar progressBar;
		/**
		 * 0 marks a folder and 1 a file, the same codes FolderLoader and the menu loaders pass to
		 * addItemTo.
		 */
		int type;
		String path;
	}
	/**
	 * One row of the analysis list. description is already formatted for display, percent feeds
	 * the row's progress bar, and size is the raw byte count that sizeComparator sorts on.
	 */
	protected class FileItem {
		protected String name;
		protected String description;
		protected int percent;
		protected long size;
		protected Drawable icon;
		protected int type;
		protected String path;
	}
	/**
	 * The four overlays are added on top of the content view when shown and set back to null when
	 * removed. onBackPressed and OnClickPaste test them against null to know what is open.
	 */
	private RelativeLayout selectMenuView, menuView, clipboardMenuView, deleteMenuView;
	private FileAdapter adapter;
	private ListView listView;
	private GridView gridView;
	private ProgressBar loadingBar;
	private Animation listAnimation;
	/**
	 * Absolute paths of the rows picked in select mode. The action menu, clipboard store, zip,
	 * details and delete tasks all read this list.
	 */
	public ArrayList<String> selectedPaths;
	/**
	 * allSelected flips on each OnClickSelectAll call, so pressing it twice selects everything and
	 * then clears the selection.
	 */
	private boolean selectMode, allSelected;
	private TextView selectCountText;
	private ArrayList<FileItem> fileItems;
	/**
	 * archiveName is set by the zip dialog just before ZipTask starts, and the task appends ".zip"
	 * to it.
	 */
	private String dateFormat, currentPath, archiveName;
	private File currentFile;
	/**
	 * listState holds the list's scroll state saved on entering a subfolder. restoreListState says
	 * whether populateList should reapply it, which it does only after goUp.
	 */
	private Parcelable listState;
	private boolean restoreListState;
	/**
	 * The most recently started FolderLoader. Each new loader cancels the previous one in
	 * onPreExecute, so only the latest one fills the list.
	 */
	private FolderLoader folderLoader;
	/**
	 * currentFileIcon is overwritten by every background scan with the icon of the file it is
	 * processing, before that icon is passed to addItemTo.
	 */
	private Drawable	
	folderIcon, apkIcon, videoIcon, audioIcon, imageIcon, textIcon,
	excelIcon, wordIcon, epubIcon, xmlIcon, htmlIcon, compressedIcon,
	zipIcon, pdfIcon, genericFileIcon, currentFileIcon;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storage_analysis_list);
		FileUtils.applyFont((TextView) findViewById(R.id.titletext), this); 
		// Default starting folder. It is overwritten below when the intent carries an mPath extra.
		currentPath = Environment.getExternalStorageDirectory().toString();
		fileItems = new ArrayList<FileItem>();
		selectedPaths = new ArrayList<String>();
		dateFormat = "yyyy-MM-dd";
		// Icons are loaded once here and shared by every row; iconForFile only picks among them.
		folderIcon = getResources().getDrawable(R.drawable.folder);
		apkIcon = getResources().getDrawable(R.drawable.default_app_icon);
		videoIcon = getResources().getDrawable(R.drawable.file_video);
		audioIcon = getResources().getDrawable(R.drawable.file_audio);
		imageIcon = getResources().getDrawable(R.drawable.file_image);
		textIcon = getResources().getDrawable(R.drawable.file_txt);
		excelIcon = getResources().getDrawable(R.drawable.file_excel);
		wordIcon = getResources().getDrawable(R.drawable.file_msword);
		epubIcon = getResources().getDrawable(R.drawable.file_epub);
		xmlIcon = getResources().getDrawable(R.drawable.file_xml);
		htmlIcon = getResources().getDrawable(R.drawable.file_html);
		compressedIcon = getResources().getDrawable(R.drawable.file_compressed);
		zipIcon = getResources().getDrawable(R.drawable.file_zip);
		pdfIcon = getResources().getDrawable(R.drawable.file_pdf);
		genericFileIcon = getResources().getDrawable(R.drawable.file);
		currentFileIcon = genericFileIcon; 
		// Chooses the first folder to analyse: the mPath extra when there is one, otherwise the
		// external storage root.
		try{
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				currentPath = extras.getString("mPath");
				if(currentPath != null) {
					currentFile = new File(currentPath);
					// A directory path is analysed as is; any other path falls through to its
					// parent folder.
					if (currentFile != null && currentFile.isDirectory()) 
						new FolderLoader().execute(currentPath);
					else{
						// A file was passed: analyse the folder that contains it
						currentPath = new File(currentPath).getParent();
						new FolderLoader().execute(currentPath); 
					}
				}
			} else {
				currentPath = Environment.getExternalStorageDirectory().toString();
				new FolderLoader().execute(currentPath); 
			}
		} catch(Exception e){}
	}
	/**
	 * Closes the screen, using the same left-to-right slide as the other exits from this activity.
	 */
	public void goBack(View view) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	public void onClickBackOneStep(View view) { goUp(); }

	/**
	 * Picks an icon by case-sensitive suffix, tested in this order. "photo.jpg" gets imageIcon,
	 * while "PHOTO.JPG" matches nothing and gets genericFileIcon. "a.tar.gz" ends with ".gz" and
	 * gets compressedIcon.
	 */
	private Drawable iconForFile(String name) {
		Drawable icon = null;
		try{
			if (name.endsWith(".txt")) icon = textIcon; 
			else if (name.endsWith(".jpg") || name.endsWith(".png")) icon = imageIcon;
			else if (name.endsWith(".mp3") || name.endsWith(".wav")) icon = audioIcon;
			else if (name.endsWith(".avi") || name.endsWith(".mp4") || name.endsWith(".3gp")) icon = videoIcon;
			else if (name.endsWith(".apk")) icon = apkIcon;
			else if (name.endsWith(".xlsx") || name.endsWith(".xls")) icon = excelIcon;
			else if (name.endsWith(".doc") || name.endsWith(".docx")) icon = wordIcon;
			else if (name.endsWith(".epub")) icon = epubIcon;
			else if (name.endsWith(".xml")) icon = xmlIcon;
			else if (name.endsWith(".html")) icon = htmlIcon;
			else if (name.endsWith(".gz") || name.endsWith(".tar") || name.endsWith(".rar") ||
					name.endsWith(".bz2") || name.endsWith(".7z") || name.endsWith(".tgz")) icon = compressedIcon;
			else if (name.endsWith(".zip")) icon = zipIcon; 
			else if (name.endsWith(".pdf")) icon = pdfIcon; 
			else icon = genericFileIcon;
		} catch (Exception e) {}
		return icon;
	}
	/**
	 * Folder rows open as a new location and file rows are handed to openFile. A null holder is
	 * ignored.
	 */
	private void openEntry(ViewHolder holder) {
		if(holder != null) {
			if(holder.type == 0) {
				// Saves the current scroll position before leaving. It is only reapplied if the
				// user later comes back up through goUp.
				listState = listView.onSaveInstanceState();
				fileItems.clear();
				// The new path is built from the row's displayed name. Without the root check, "/"
				// plus "sdcard" would come out as "//sdcard".
				if(currentPath.contentEquals("/")) currentPath += holder.nameView.getText();
				else currentPath += "/" + holder.nameView.getText();
				new FolderLoader().execute(currentPath); 
				// Going down always starts the new folder at the top, so the saved state is not
				// reapplied when this load finishes.
				restoreListState = false;
			}else openFile(holder.path);
		}
	}
	/**
	 * Rebuilds the adapter over fileItems, attaches click handlers and reveals the list.
	 * FolderLoader calls it after sorting.
	 */
	private void populateList() {
		try{
			// These local copies are captured by the anonymous listeners below, which recolour
			// rows directly instead of waiting for a rebind.
			final int selectedColor = getResources().getColor (R.color.color_2);
			final int normalNameColor = getResources().getColor (R.color.color_13);
			final int normalDescColor = getResources().getColor (R.color.f_color_14);
			adapter = new FileAdapter(this, R.layout.storage_analysis_row_list, fileItems);
			if(listView != null && adapter != null) {
				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);
				// The saved scroll state is used once and then dropped, so a later load does not
				// jump back to it.
				if(listState != null && restoreListState) {
					listView.onRestoreInstanceState(listState);
					listState = null;
				}
				listView.setOnItemClickListener(new OnItemClickListener () {
					@Override
					public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ViewHolder holder = (ViewHolder)v.getTag();
								// In select mode a tap toggles the row in selectedPaths, recolours
								// it straight away and updates the "N selected" counter. Outside
								// select mode the tap opens the entry.
								if(selectMode) {
									FileItem fItem = (FileItem)holder.icon.getTag();
									if(selectedPaths.contains(holder.path)) {
										holder.nameView.setTextColor(normalNameColor);
										holder.descView.setTextColor(normalDescColor);
										selectedPaths.remove(fItem.path); 
									}else {
										holder.nameView.setTextColor(selectedColor);
										holder.descView.setTextColor(selectedColor);
										selectedPaths.add(fItem.path); 
									}
									selectCountText.setText (selectedPaths.size() + " " + getString(R.string.selected)); 		
								}else openEntry(holder);
							}});	
					}
				});
				// A long press enters select mode if needed and adds the pressed row. A row that
				// is already selected stays selected rather than being toggled off.
				listView.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {
						// showSelectMenu clears selectedPaths first, so the long-pressed row
						// becomes the first and only selection.
						if(!selectMode) showSelectMenu(null);
						ViewHolder holder = (ViewHolder)v.getTag();
						if(holder != null) {
							FileItem fItem = (FileItem)holder.icon.getTag();
							if(!selectedPaths.contains(fItem.path)) {
								selectedPaths.add(fItem.path);
								holder.nameView.setTextColor(selectedColor);
								holder.descView.setTextColor(selectedColor);
								selectCountText.setText (selectedPaths.size() + " " + getString(R.string.selected));
							}
						}
						// Returning true consumes the long press, so the ordinary click handler
						// does not also fire and toggle the row back.
						return true;
					}	
				});
				// The grid is never filled here; it is hidden and only the list is shown.
				gridView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				listView.startAnimation(listAnimation);	
				loadingBar = (ProgressBar) findViewById(R.id.barloading);
				if(loadingBar != null) loadingBar.setVisibility(View.GONE);	
			}
		} catch (Exception e){}
	}
	// Orders items by size, largest first
	private static Comparator<FileItem> sizeComparator = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			// Arguments are swapped in Long.compare, so 500 bytes against 2,000 bytes gives a
			// positive result and the 2,000-byte item sorts first.
			return compareBySize(item1, item2);
		}
		public int compareBySize(FileItem item1, FileItem item2) {
			int result = 0;
			try {
				// Larger sizes sort first; equal sizes compare as equal.
				result = Long.compare(item2.size, item1.size);
			} catch (Exception e) {}
			return result;
		}
	};
	// Sorts by size, then puts folders before files
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> fItems) {
		try {
			// Collections.sort is stable, and the loop below keeps that order. For example,
			// folders of 9 MB and 3 MB come first in that order, followed by files of 7 MB and 1
			// MB.
			Collections.sort (fItems, sizeComparator);
			ArrayList<FileItem> tempFolders = new ArrayList<FileItem>();
			ArrayList<FileItem> tempFiles = new ArrayList<FileItem>();	
			for(FileItem fItem : fItems) {	
				if(fItem.type == 0) tempFolders.add(fItem);
				else tempFiles.add(fItem);
			}
			// The same list object is refilled in place and returned, so callers may keep using
			// either reference.
			fItems.clear();
			for(FileItem fItem : tempFolders) fItems.add(fItem);
			for(FileItem fItem : tempFiles) fItems.add(fItem);
			tempFolders.clear();
			tempFiles.clear();
		} catch (Exception e) {}
		return fItems;
	}
	/**
	 * Called from background scans. Building and adding the FileItem is posted to the UI thread,
	 * so the target list is only ever changed on the main thread.
	 */
	private void addItemTo (final String name, final String description, final int percent, final long size, final Drawable icon, final int type, final String path, final ArrayList<FileItem> toAdd) {
		// These runnables queue on the main thread before the task's completion callback, which is
		// why onPostExecute finds every row already in its list.
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				FileItem order = new FileItem();
				order.name = name;
				order.description = description;
				order.percent = percent;
				order.size = size;
				order.icon = icon;
				order.type = type;
				order.path = path;
				toAdd.add (order);			
			}
		});
	}

	/**
	 * Moves to the parent of currentPath and reloads it. At "/" or an empty path it closes the
	 * screen instead.
	 */
	private void goUp() {
		try{
			if(!currentPath.contentEquals("/") && !currentPath.contentEquals("")) {
				// Splitting on one or more slashes turns "/storage/emulated/0" into "", "storage",
				// "emulated", "0". Rejoining every part but the last gives "/storage/emulated".
				final String[] subDirs = currentPath.split("/+");
				currentPath = "";
				// Two parts means a single-level path such as "/sdcard", whose parent is the root.
				// The screen closes, and the isFinishing checks below then skip the reload.
				if(subDirs.length == 2) finish();
				for(int i = 0; i < subDirs.length - 1; i++) {
					if(!subDirs[i].contentEquals(""))
						currentPath += "/" + subDirs[i];
				}
				// Clears the current rows straight away, so the old folder does not stay visible
				// while the parent loads.
				if(!StorageAnalysisActivity.this.isFinishing()) {
					fileItems.clear();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				// Going up from a single-level path leaves an empty string, which is turned back
				// into "/".
				if(currentPath.contentEquals("")) currentPath += "/";
				if(!StorageAnalysisActivity.this.isFinishing()) new FolderLoader().execute(currentPath);
				// Coming back up reapplies the scroll position saved in openEntry once the parent
				// has loaded.
				restoreListState = true;
				buildPathBar();
			}
			else{
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			}
		} catch(Exception e){finish(); }	
	}

	/**
	 * Rebuilds the breadcrumb bar. A leading home element closes the screen, and each following
	 * element reloads the folder path stored in its tag.
	 */
	private void buildPathBar() {
		try{
			LinearLayout pathLayout = (LinearLayout) findViewById(R.id.path);
			if(pathLayout != null) {
				pathLayout.removeAllViews();
				if(currentPath != null) {
					// A plain "/" split leaves an empty first element for absolute paths. The loop
					// below skips empty elements.
					String[] pathElements = currentPath.split("/");
					if(pathElements != null){
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						LinearLayout homeElement = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) pathLayout.getParent(), false);
						TextView tv = (TextView) homeElement.findViewById(R.id.path_text);
						tv.setBackgroundResource(R.drawable.background_v11);
						tv.setTag("MainScreenApp");
						tv.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								finish();
								overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
							}
						});
						pathLayout.addView(homeElement);
						String previousTag = null;
						String myTag = null;
						for(String element : pathElements) {
							if(element != null && !element.contentEquals("")) {
								// Tags accumulate left to right. "/storage/emulated/0" yields
								// "storage" tagged "/storage", "emulated" tagged
								// "/storage/emulated" and "0" tagged "/storage/emulated/0".
								if(previousTag == null) myTag = "/" + element;
								else myTag = previousTag + "/" + element;
								previousTag = myTag;
								LinearLayout pathElement = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) pathLayout.getParent(), false);
								TextView pathElementText = (TextView) pathElement.findViewById(R.id.path_text);
								FileUtils.applyFont(pathElementText, this);
								pathElementText.setText(element);
								pathElementText.setTag(myTag);
								pathElementText.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// If the tag cannot be read as a String, the load falls
										// back to the root folder.
										try{ currentPath = (String) v.getTag(); }
										catch(Exception e){ currentPath = "/"; }
										finally{
											new FolderLoader().execute(currentPath);
										}
									}
								});
								pathLayout.addView(pathElement);
							}
						}
					}
				}
				// After rebuilding, the bar scrolls so the deepest folder stays visible.
				scrollPathToEnd();
			}	
		}catch(Exception e){ FirebaseCrash.report(e);}
	}
	/**
	 * The scroll is posted to the view's queue, so it runs after the new breadcrumb children have
	 * been laid out and the full width is known.
	 */
	private void scrollPathToEnd() {
		final HorizontalScrollView pathScroll = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if(pathScroll != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					pathScroll.post(new Runnable() {	
						@Override
						public void run() {
							pathScroll.fullScroll(ScrollView.FOCUS_RIGHT);
						}
					});
				}
			}).start();
		}
	}
	/**
	 * Opens a file by its suffix: APK install, text, the in-app image viewer, audio, video or zip.
	 * Any other suffix gets a dialog in which the user chooses how to treat the file.
	 */
	private void openFile(final String path) {
		try{
			if(path != null) {
				if(path.endsWith(".apk")) FileUtils.installApk(this, path);
				else if(path.endsWith(".txt")) FileUtils.openAsText(this, path);
				else if(path.endsWith(".png") || path.endsWith(".jpg")) {
					// The image viewer takes its input from these AppGlobals fields rather than
					// from intent extras, so both must be set before starting it.
					AppGlobals.imageSource = 0;
					AppGlobals.imagePath = path;
					startActivity(new Intent(StorageAnalysisActivity.this, ImageDetailActivity.class));
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				} else if(path.endsWith(".mp3") || path.endsWith(".wav")) {
					FileUtils.openAsAudio(this, path);
				} else if(path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp")) {
					FileUtils.openAsVideo(this, path);
				} else if(path.endsWith(".zip")) FileUtils.openZip(this, path);
				else {
					// Unknown type: let the user pick how to open it
					final Dialog dialog = FileUtils.createDialog(StorageAnalysisActivity.this, R.layout.custom_dialog_9, true);
					try{
						TextView appName = (TextView)dialog.findViewById(R.id.app_name);
						appName.setSelected(true);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.text), this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.image), this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.audio), this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.video), this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.general), this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.app_name), this);
						TextView textOption= ((TextView)dialog.findViewById(R.id.text));
						// Each option opens the same path as a different kind of content, then
						// closes the dialog.
						textOption.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								FileUtils.openAsText(StorageAnalysisActivity.this, path); 
								dialog.dismiss();
							}
						});
						TextView imageOption= ((TextView)dialog.findViewById(R.id.image));
						imageOption.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								FileUtils.openAsImage(StorageAnalysisActivity.this, path); 
								dialog.dismiss();
							}
						});
						TextView mp3Option = ((TextView)dialog.findViewById(R.id.audio));
						mp3Option.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								FileUtils.openAsAudio(StorageAnalysisActivity.this, path); 
								dialog.dismiss();
							}
						});	
						TextView videoOption = ((TextView)dialog.findViewById(R.id.video));
						videoOption.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								FileUtils.openAsVideo(StorageAnalysisActivity.this, path); 
								dialog.dismiss();
							}
						});	
						TextView allOption = ((TextView)dialog.findViewById(R.id.general));
						allOption.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								FileUtils.openWith(StorageAnalysisActivity.this, path); 
								dialog.dismiss();
							}
						});
						dialog.show();	
					}catch(Exception e){FirebaseCrash.report(e);}
				}
			}
		} catch (Exception e) {FirebaseCrash.report(e);}
	}

	/**
	 * Back closes one layer at a time: select mode first, then the clipboard overlay, then the
	 * delete overlay. Only when none is open does it navigate up a folder.
	 */
	@Override
	public void onBackPressed() {
		if(selectMode) OnClickSelectDone(null); 
		else if(clipboardMenuView != null) OnClickHideClipboardMenu(null);
		else if(deleteMenuView != null) OnClickHideDeleteMenu(null);
		else goUp();
	}
	/**
	 * Handles the entries of the action menu, then always closes that menu.
	 */
	public void OnClickPrefs(View view) {
		try{
			switch(view.getId()) {
			case R.id.menu_zip: showZipDialog(); break;
			case R.id.menu_cut: storeClipboard(0); break;
			case R.id.menu_copy: storeClipboard(1); break;
			// Rename and share act on the first selected path only. OnClickShowMenu hides rename
			// when more than one path is selected, and hides share when the first one is a folder.
			case R.id.menu_rename: showRenameDialog(new File(selectedPaths.get(0))); break;
			case R.id.menu_share: FileUtils.shareFile(this, selectedPaths.get(0)); break;
			case R.id.menu_details: showDetailsDialog(); break;
			// Delete first shows a confirmation overlay listing the selection. The removal itself
			// is DeleteTask, which OnClickDelete starts.
			case R.id.menu_delete:
				new DeleteMenuLoader().execute();	
				break;
			case R.id.menu_copy_to_cloud:
				// The four nulls are passed unchanged to FileUtils.copyToCloud.
				FileUtils.copyToCloud(this, null, null, null, this);
				break;
			}
			OnClickHideMenu(null);
		} catch(Exception e){}
	}
	// operation: 0 = cut, 1 = copy
	private void storeClipboard(int operation) {
		try{
			if(selectedPaths != null && selectedPaths.size() > 0){
				((ImageButton) findViewById (R.id.imageButton3)).setVisibility(View.VISIBLE);
				// The operation code and path list are kept in preferences, which lets a later
				// paste replay them. -1 elsewhere means nothing is stored.
				FileUtils.putIntPref(this, "clipboard_operation", operation) ;
				FileUtils.saveList(selectedPaths, this, "sd_card_files") ;
				// Leaving select mode clears selectedPaths, which is safe because the paths are
				// already stored.
				OnClickSelectDone(null);
			}
		}catch(Exception e){}
	}
	/**
	 * Opens the clipboard overlay only when both a stored operation and a stored path list exist,
	 * and only if that overlay is not already open.
	 */
	public void OnClickPaste(View view) {
		try{
			if(FileUtils.getIntPref(this, "clipboard_operation", -1) != -1 &&
					FileUtils.getStringList(this, "sd_card_files") != null)
				if(clipboardMenuView == null) new ClipboardMenuLoader().execute();
		} catch(Exception e){}
	}

	/**
	 * Shows the paste button whenever a clipboard entry survives, for example after returning to
	 * this screen. It never hides the button; OnClickClipboardClaer does that.
	 */
	private void updatePasteButton() {
		try{
			ArrayList<String> clipBoardPaths = FileUtils.getStringList(this, "sd_card_files");
			if(FileUtils.getIntPref(this, "clipboard_operation", -1) != -1 && clipBoardPaths != null)
				((ImageButton) findViewById (R.id.imageButton3)).setVisibility(View.VISIBLE);
		}catch(Exception e){}
	}
	public void OnClickSelectAll(View view) {
		try{
			allSelected = !allSelected;
			selectedPaths.clear();
			// Selecting all copies the path of every loaded row. The counter then shows the full
			// row count, or 0 when the toggle clears it.
			if(allSelected) for (FileItem item : fileItems) selectedPaths.add(item.path);
			adapter.notifyDataSetChanged();
			selectCountText.setText(selectedPaths.size() + " " + getString(R.string.selected));
		}catch (Exception e){}
	}
	/**
	 * Shows the full-screen action menu below the select bar, but only when something is selected.
	 */
	public void OnClickShowMenu(View view) {
		try{
			if(selectedPaths != null && selectedPaths.size() > 0) {
				FrameLayout rootLayout = (FrameLayout) getWindow ().getDecorView ().findViewById (android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				menuView = (RelativeLayout) View.inflate(this, R.layout.menu_1, null);
				FileUtils.applyFont((TextView) menuView.findViewById(R.id.menu_cut), this);
				TextView toCloud = (TextView) menuView.findViewById(R.id.menu_copy_to_cloud);
				toCloud.setText(getString(R.string.copy_to) + " " + getString(R.string.cloud));
				FileUtils.applyFont(toCloud, this);
				FileUtils.applyFont((TextView) menuView.findViewById(R.id.menu_copy), this);
				FileUtils.applyFont((TextView) menuView.findViewById(R.id.menu_delete), this);
				FileUtils.applyFont((TextView) menuView.findViewById(R.id.menu_zip), this);
				FileUtils.applyFont((TextView) menuView.findViewById(R.id.menu_rename), this);
				FileUtils.applyFont((TextView) menuView.findViewById(R.id.menu_share), this);
				FileUtils.applyFont((TextView) menuView.findViewById(R.id.menu_details), this);
				if(selectedPaths != null) {
					// Only the first selected path decides whether share is hidden, so a mixed
					// selection is judged by its first entry.
					File temp = new File(selectedPaths.get(0));
					if(temp.isDirectory()) {
						menuView.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
						((TextView) menuView.findViewById(R.id.menu_share)).setVisibility(View.GONE);
					} 
					if(selectedPaths.size() > 1) {
						menuView.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
						((TextView) menuView.findViewById(R.id.menu_rename)).setVisibility(View.GONE);	
					}
				}
				// Top padding equal to the select bar's height keeps that bar visible above the
				// menu. This needs showSelectMenu to have run first.
				menuView.setPadding(0, selectMenuView.getHeight(), 0, 0);
				rootLayout.addView (menuView, params);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				menuView.startAnimation(animation);
			}
		} catch (Exception e){ }
	}
	public void OnClickHideMenu(View view) {
		if(menuView != null) { 
			try{ 
				// The view is hidden and removed right after its fade-out starts, then the field
				// is nulled so the next show inflates a fresh menu.
				menuView.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				menuView.startAnimation(animation);	
				((ViewManager)menuView.getParent()).removeView(menuView);
				menuView = null;
			} catch(Exception e){} 
		}
	}
	public void OnClickHideClipboardMenu(View view) {
		if(clipboardMenuView != null) { 
			try{
				clipboardMenuView.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
				clipboardMenuView.startAnimation(animation);
				((ViewManager)clipboardMenuView.getParent()).removeView(clipboardMenuView);
				clipboardMenuView = null;
			}catch (Exception e){} 
		}
	}
	/**
	 * Closes the overlay first, so the paste runs with the folder list underneath visible.
	 */
	public void OnClickClipboardPaste(View view) {
		OnClickHideClipboardMenu(null);
		new PasteTask().execute();
	}
	/**
	 * Clears the clipboard by deleting the stored path list in the app's private "store" directory
	 * and resetting the operation to -1. The paste button is then hidden.
	 */
	public void OnClickClipboardClaer(View view) {
		try{
			File clipBoardStore = new File(getDir("store", MODE_PRIVATE), "sd_card_files");
			clipBoardStore.delete();
			FileUtils.putIntPref(this, "clipboard_operation", -1);
			((ImageButton) findViewById(R.id.imageButton3)).setVisibility(View.INVISIBLE);
		}catch(Exception e){}
		OnClickHideClipboardMenu(null);
	}
	/**
	 * Adds the select bar at the top of the screen and enters select mode with an empty selection.
	 * selectCountText points at the bar's title for the "N selected" counter.
	 */
	public void showSelectMenu(View view) {
		try{
			FrameLayout rootLayout = (FrameLayout) getWindow ().getDecorView ().findViewById (android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectMenuView = (RelativeLayout) View.inflate(this, R.layout.select_on_top_elements, null);
			rootLayout.addView (selectMenuView, params);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			selectMenuView.startAnimation(animation);
			selectMode = true;
			if(selectedPaths != null) selectedPaths.clear();
			selectCountText = (TextView) selectMenuView.findViewById(R.id.titletext);
		} catch (Exception e){}
	}
	/**
	 * Leaves select mode. It removes the bar, clears the selection, closes any open action menu,
	 * and lets notifyDataSetChanged repaint every row in its normal colours.
	 */
	public void OnClickSelectDone(View view) {
		try{			
			selectMenuView.setVisibility(View.INVISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
			selectMenuView.startAnimation(animation);	
			((ViewManager)selectMenuView.getParent()).removeView(selectMenuView);
			selectMenuView = null;
			selectMode = false;
			allSelected = false;
			selectedPaths.clear();
			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		} catch(Exception e){ }
	}
	public void OnClickDelete(View view) { 
		// DeleteTask copies selectedPaths when it is constructed, which happens here before
		// anything else can clear the selection.
		new DeleteTask().execute();
		OnClickHideDeleteMenu(null);
	}
	public void OnClickHideDeleteMenu(View view) {
		try{
			if(deleteMenuView != null) {
				deleteMenuView.setVisibility(View.INVISIBLE);
				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)deleteMenuView.getParent()).removeView(deleteMenuView);
				deleteMenuView = null;
			}
		}catch (Exception e){}
	}
	/**
	 * Asks for an archive name. It suggests the selected item's own name when exactly one path is
	 * selected, and "my_archive" otherwise.
	 */
	private void showZipDialog() {
		final Dialog dialog = new Dialog(this);
		try{dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); }catch(Exception e){}
		try{
			dialog.setContentView(R.layout.custom_dialog_23);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			String suggestedName = "my_archive";
			if(selectedPaths != null && selectedPaths.size() == 1)
				suggestedName = (new File(selectedPaths.get(0))).getName();
			final EditText nameInput = (EditText) dialog.findViewById(R.id.editText1);
			nameInput.setText(suggestedName);
			((Button)dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						archiveName = nameInput.getText().toString().trim();	
						// An empty or all-space name starts no task, but the dialog still closes.
						if(!archiveName.contentEquals("")) new ZipTask().execute();
					}catch (Exception e) {
						Toast.makeText(StorageAnalysisActivity.this,
								getString(R.string.failed), Toast.LENGTH_LONG).show();}
					dialog.dismiss();
				}
			});
			((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			FileUtils.applyFont(nameInput, this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button1), this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button2), this);
			FileUtils.applyFont((TextView) dialog.findViewById(R.id.textView1), this);
			dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();		
		}catch(Exception e){}
	}
	/**
	 * The new name is placed in the same parent folder. Whatever the outcome, the screen leaves
	 * select mode and reloads currentPath.
	 */
	private void showRenameDialog(final File file) {
		final Dialog dialog = new Dialog(this);
		try{dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); }catch(Exception e){}
		try{
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			final EditText nameInput = (EditText) dialog.findViewById(R.id.editText1);
			nameInput.setText(file.getName());
			((Button)dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						String newName = nameInput.getText().toString().trim();	
						if(!newName.contentEquals("")) {
							// For example, "/sdcard/a.txt" renamed to "b.txt" becomes
							// "/sdcard/b.txt".
							String newPath = file.getParent() + File.separator + newName; 
							if(FileUtils.renameTo(file, new File(newPath))) Toast.makeText(StorageAnalysisActivity.this,
									getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
						}
					}catch (Exception e) {
						Toast.makeText(StorageAnalysisActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}
					OnClickSelectDone(null);
					FileUtils.vibrate(100, StorageAnalysisActivity.this);	
					new FolderLoader().execute(currentPath); 
					dialog.dismiss();				
				}
			});
			((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			FileUtils.applyFont(nameInput, this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button1), this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button2), this);
			FileUtils.applyFont((TextView) dialog.findViewById(R.id.textView1), this);
			dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();		
		}catch(Exception e){}
	}
	private void showDetailsDialog() {
		try{
			// Dates use the user's "list_date_preference" pattern, defaulting to "yyyy-MM-dd
			// kk:mm", where kk is a 1–24 hour.
			String format = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
			final Dialog dialog = FileUtils.createDialog(this, R.layout.custom_dialog_22, true);
			TextView titleText = (TextView)dialog.findViewById(R.id.app_name);
			Button okButton = (Button)dialog.findViewById(R.id.button1);	
			TextView infoText = (TextView)dialog.findViewById(R.id.dMessage);	
			if(selectedPaths != null) {
				// Several paths show only a combined size and an item count. Folders are measured
				// recursively through getFolderSize, and files by their length.
				if(selectedPaths.size() > 1) {
					long size = 0;
					File tempFile;
					for(String path : selectedPaths) {
						tempFile = new File(path);
						if(tempFile.isDirectory()) size += (long)FileUtils.getFolderSize(tempFile);
						else size += (long) tempFile.length();
					}
					infoText.setText(Html.fromHtml(
							"<br><b>" + getString(R.string.size) + ":</b>&nbsp;" +  FileUtils.formatSize(size, "#,##0.#") 
							+ "<br><b>" + getString(R.string.selected) + ":</b>&nbsp;" +  selectedPaths.size() + " " + getString(R.string.items)
							));
				}else{
					// A single path shows its name, modification time (labelled as created), size
					// and full path.
					File file = new File(selectedPaths.get(0));
					if(file.isDirectory()) {
						infoText.setText(Html.fromHtml(
								"<br><b>" + getString(R.string.name) + ":</b>&nbsp;" + file.getName() 
								+ "<br><b>" + getString(R.string.created) + ":</b>&nbsp;"
								+ DateFormat.format(format, file.lastModified())
								+ "<br><b>" + getString(R.string.size) + ":</b>&nbsp;" +  FileUtils.formatSize(FileUtils.getFolderSize(file), "#,##0.#")
								+ "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + file.getPath() + "<br>"));
					} else{	
						infoText.setText(Html.fromHtml(
								"<br><b>" + getString(R.string.name) + ":</b>&nbsp;" + file.getName() 
								+ "<br><b>" + getString(R.string.created) + ":</b>&nbsp;"
								+ DateFormat.format(format, file.lastModified())
								+ "<br><b>" + getString(R.string.size) + ":</b>&nbsp;" +  FileUtils.formatSize(file.length(), "#,##0.#")
								+ "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + file.getPath() + "<br>"));
					}	
				}
			}
			FileUtils.applyFont(titleText, this);
			FileUtils.applyFont(infoText, this);
			FileUtils.applyFont(okButton, this);
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {}
	}
	/**
	 * Lists one folder in the background, turns each entry into a row with its share of the
	 * folder's size, then sorts and shows the rows on the UI thread.
	 */
	class FolderLoader extends AsyncTask<String, Void, Void> {
		File folder;
		File[] folderFiles;
		ArrayList<FileItem> loadedItems = new ArrayList<FileItem>();
		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				folder = new File(params[0]);
				folderFiles = folder.listFiles();
				// The folder's total size is the denominator for every entry's percentage.
				long parentFolderSize = FileUtils.getFolderSize(folder);
				double percent = 0;
				long size;
				if(folderFiles != null) {
					for(  File file : folderFiles) {
						try{
							if(file != null) {
								if (file.isDirectory()) {
									size = FileUtils.getFolderSize(file);
									// Share of the parent folder, one decimal place
									percent = (double)Math.round(((float)size/parentFolderSize)*100*10) / 10; 
									// A folder of 1,234 bytes in a 10,000-byte parent gives 0.1234
									// × 1000 = 123.4, which rounds to 123 and divides to 12.3. The
									// row reads "12.3% | …" and its bar is set to 12.
									addItemTo (file.getName(), 
											percent + "% | " + FileUtils.formatSize(size, "#,##0.#")
											+ " | " + DateFormat.format(dateFormat, file.lastModified()), 
											(int)percent, size, folderIcon, 0, file.getAbsolutePath(), loadedItems);
								}
								else{
									currentFileIcon = iconForFile(file.getName()); 
									size = (long) file.length();
									// Files are rounded to whole percents. The same 1,234 bytes
									// gives 12.34, which rounds to 12, so the row reads "12.0%",
									// unlike the one-decimal folder rows.
									percent = (double)Math.round(((float)size/parentFolderSize)*100);
									addItemTo (file.getName(), 
											percent + "% | " + FileUtils.formatSize(file.length(), "#,##0.#")
											+ " | " + DateFormat.format(dateFormat, file.lastModified()), 
											(int)percent, size, currentFileIcon, 1, file.getAbsolutePath(), loadedItems);
								}
							}	
						}catch(Exception e){ }
					}
				}
			} catch (Exception e){FirebaseCrash.report(e); }
			return null;
		}
		/**
		 * Cancelling the previous loader keeps its completion callback from running, so only the
		 * newest folder is shown. The list stays hidden behind the spinner until this loader
		 * finishes.
		 */
		@Override
		protected void onPreExecute() {
			try{
				if(!StorageAnalysisActivity.this.isFinishing()) {
					try{
						if(folderLoader != null) folderLoader.cancel(false);
						folderLoader = this;
						listAnimation = AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.fade_in_2);
						if(fileItems != null && !fileItems.isEmpty()) fileItems.clear();
						if(adapter != null && !adapter.isEmpty()) adapter.clear();
						}catch (Exception e){}
					listView = (ListView) findViewById(R.id.folder_file_lock_list);
					if(listView != null) listView.setVisibility(View.GONE);
					gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
					if(gridView != null) gridView.setVisibility(View.INVISIBLE);
					loadingBar = (ProgressBar) findViewById(R.id.barloading);
					if(loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
				}		
			} catch (Exception e) {}
		}
		@Override
		protected void onPostExecute(Void result) {
			// Replaces fileItems with this task's rows, sorts them and rebuilds the list and path
			// bar. It also checks whether the paste button should show.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!StorageAnalysisActivity.this.isFinishing()) {
						try{
							fileItems.clear();
							fileItems.addAll(loadedItems);
							fileItems = sortItems(fileItems);
							populateList();
							buildPathBar();
						} catch (Exception e) {}
						updatePasteButton();
					}
				}
			});	
		}
	}
	/**
	 * Replays the stored clipboard into currentPath. success stays true only if every copy
	 * succeeds.
	 */
	class PasteTask extends AsyncTask<String, Void, Void> {
		boolean success = true;
		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Shows the loading spinner, since onProgressUpdate runs on the UI thread.
				publishProgress();
				ArrayList<String> clipBoardPaths = FileUtils.getStringList(StorageAnalysisActivity.this, "sd_card_files");
				int operation = FileUtils.getIntPref(StorageAnalysisActivity.this, "clipboard_operation", -1);
				// Cut: copy to the current folder, then delete the sources
				if(operation == 0) {
					try{
						if(clipBoardPaths != null) 
							for(String path : clipBoardPaths) {
								File file = new File(path);
								if(file != null && file.isDirectory()) 
									success &= FileUtils.copyDirectory(new File(path), new File(currentPath), StorageAnalysisActivity.this);
								else
									success &= FileUtils.copyFile(new File(path), currentPath);	
							}				
					} catch(Exception e) {success = false;} finally {
						// Cut sources are deleted only when every copy succeeded, so a partial
						// failure leaves all originals in place.
						if(clipBoardPaths != null && success) 
							for(String path : clipBoardPaths)
								FileUtils.deleteRecursive(new File(path), StorageAnalysisActivity.this);
					}
				}
				// Copy
				if(operation == 1) {
					if(clipBoardPaths != null) for(String path : clipBoardPaths) {
						File file = new File(path);
						if(file != null && file.isDirectory()) 
							success &= FileUtils.copyDirectory(new File(path), new File(currentPath), StorageAnalysisActivity.this);
						else
							success &= FileUtils.copyFile(new File(path), currentPath);
					}
				}
			} catch(Exception e){success = false; FirebaseCrash.report(e);}
			return null;
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!StorageAnalysisActivity.this.isFinishing()) {
						try{			
							if(loadingBar != null) loadingBar.setVisibility(View.GONE);
							// A successful paste clears the stored clipboard. Either way the
							// folder is reloaded to show the result.
							if(success) {
							Toast.makeText(StorageAnalysisActivity.this, 
									getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
							// The clipboard is emptied after a successful paste, so a second paste does
							// nothing.
							OnClickClipboardClaer(null);
							} else Toast.makeText(StorageAnalysisActivity.this,
									getString(R.string.failed), Toast.LENGTH_LONG).show();
							FileUtils.vibrate(100, StorageAnalysisActivity.this);	
							new FolderLoader().execute(currentPath); 
							}catch (Exception e) {}
						}
				}
			});		
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try{
				if(loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
			}catch(Exception e){}
		}
	}
	/**
	 * Builds the clipboard overlay, which lists the stored paths with their sizes along with the
	 * operation and source folder, so the user can paste or clear.
	 */
	class ClipboardMenuLoader extends AsyncTask<String, Void, Void> {
		ArrayList<FileItem> scannedItems;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.fade_in);
		FileAdapter listAdapter;
		ProgressBar progressBar;
		ListView listView;
		String clipboardDir;
		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Shows the overlay with its spinner first, so the screen reacts before the sizes
				// are computed.
				publishProgress();
				scannedItems = new ArrayList<FileItem>();	
				ArrayList<String> clipBoardPaths = FileUtils.getStringList(StorageAnalysisActivity.this, "sd_card_files");
				double percent = 0;
				long size;	
				if(clipBoardPaths != null) {
					// The source folder is taken from the first stored path. It also supplies the
					// denominator for the percentages.
					clipboardDir = (new File(clipBoardPaths.get(0))).getParent();
					long parentFolderSize  = FileUtils.getFolderSize(new File(clipboardDir)); 
					for(String path : clipBoardPaths) {
						File file = new File(path);
						try{
							if (file.isDirectory()) {
								size = FileUtils.getFolderSize(file);
								percent = (double)Math.round(((float)size/parentFolderSize)*100*10) / 10; 
								addItemTo (file.getName(), 
										FileUtils.formatSize(size, "#,##0.#")
										+ " | " + DateFormat.format(dateFormat, file.lastModified()), 
										(int)percent, size, folderIcon, 0, file.getAbsolutePath(), scannedItems);
							}
							else{
								currentFileIcon = iconForFile(file.getName()); 
								size = (long) file.length();
								percent = (double)Math.round(((float)size/parentFolderSize)*100);
								addItemTo (file.getName(), 
										FileUtils.formatSize(file.length(), "#,##0.#")
										+ " | " + DateFormat.format(dateFormat, file.lastModified()), 
										(int)percent, size, currentFileIcon, 1, file.getAbsolutePath(), scannedItems);
							}	
						}catch(Exception e){ }
					}
				}
			} catch (Exception e){FirebaseCrash.report(e);}
			return null;
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!StorageAnalysisActivity.this.isFinishing()) {
						try{
							scannedItems = sortItems(scannedItems);
							try{
								listAdapter = new FileAdapter(StorageAnalysisActivity.this, R.layout.storage_analysis_row_list, scannedItems);					
								if(listView != null && listAdapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(listAdapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
							}catch (Exception e){} 
							if(progressBar != null) progressBar.setVisibility(View.GONE);
							// The overlay title names the operation: 0 reads as cut, 1 as copy.
							int op = FileUtils.getIntPref(StorageAnalysisActivity.this, "clipboard_operation", -1);
							if(op != -1) {
								if(op == 0) ((TextView) clipboardMenuView.findViewById(R.id.textView1)).setText(
										getString(R.string.clipboard) + ": " + getString(R.string.cut));
								if(op == 1) ((TextView) clipboardMenuView.findViewById(R.id.textView1)).setText(
										getString(R.string.clipboard) + ": " + getString(R.string.copy));
							}
							((TextView) clipboardMenuView.findViewById(R.id.textView2)).setText(clipboardDir);
							FileUtils.applyFont((TextView) clipboardMenuView.findViewById(R.id.textView1), StorageAnalysisActivity.this);
							FileUtils.applyFont((TextView) clipboardMenuView.findViewById(R.id.textView2), StorageAnalysisActivity.this);
							FileUtils.applyFont((Button) clipboardMenuView.findViewById(R.id.button1), StorageAnalysisActivity.this);
							FileUtils.applyFont((Button) clipboardMenuView.findViewById(R.id.button2), StorageAnalysisActivity.this);
						} catch (Exception e) {}
					}
				}
			});	
		}

		/**
		 * Inflates the overlay below the title bar, with the list hidden and the spinner showing
		 * until onPostExecute fills it.
		 */
		protected void onProgressUpdate(Void... values) {
			try{
				FrameLayout rootLayout = (FrameLayout) getWindow ().getDecorView ().findViewById (android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				clipboardMenuView = (RelativeLayout) View.inflate(StorageAnalysisActivity.this, R.layout.menu_3, null);
				listView = (ListView) clipboardMenuView.findViewById(R.id.listview1);
				if(listView != null) listView.setVisibility(View.GONE);
				progressBar = (ProgressBar) clipboardMenuView.findViewById(R.id.progress_loader);
				int	titleBarHeight = ((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
				clipboardMenuView.setPadding(0, titleBarHeight, 0, 0);
				rootLayout.addView (clipboardMenuView, params);
				clipboardMenuView.startAnimation(AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.tr_from_right_to_left_1));
			}catch(Exception e){}
		}
	}
	/**
	 * Deletes the selected paths recursively. success stays true only if every deletion succeeds,
	 * and the result decides which message is shown.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> {
		/**
		 * This field is initialised when the task is constructed. The loop therefore works on a
		 * copy of the selection as it was then, unaffected by the later clearing in
		 * OnClickSelectDone.
		 */
		ArrayList<String> paths = selectedPaths != null ? new ArrayList<String>(selectedPaths) : null;
		boolean success = true;
		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				if(paths != null) {
					File tempFile;
					for(String path : paths) {
						tempFile = new File(path);
						success &= FileUtils.deleteRecursive(tempFile, StorageAnalysisActivity.this);
					}
				}
			} catch(Exception e){success = false; FirebaseCrash.report(e);}
			return null;
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!StorageAnalysisActivity.this.isFinishing()) {
						try{		
							if(loadingBar != null) loadingBar.setVisibility(View.GONE);
							Toast.makeText(StorageAnalysisActivity.this, 
									getString(success ? R.string.completed_successfully : R.string.failed), Toast.LENGTH_LONG).show();
							// Leaves select mode and reloads the folder, so deleted rows
							// disappear.
							OnClickSelectDone(null);
							FileUtils.vibrate(100, StorageAnalysisActivity.this);	
							new FolderLoader().execute(currentPath);  
						} catch (Exception e) {}		
					}
				}
			});	
		}

		protected void onProgressUpdate(Void... values) {
			try{if(loadingBar != null) loadingBar.setVisibility(View.VISIBLE);}catch(Exception e){}
		}
	}	
	/**
	 * Builds the delete confirmation overlay listing the selected paths with their sizes.
	 * Confirming goes through OnClickDelete.
	 */
	class DeleteMenuLoader extends AsyncTask<String, Void, Void> {
		ArrayList<FileItem> scannedItems;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.fade_in);
		FileAdapter listAdapter;
		ProgressBar progressBar;
		ListView listView;
		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				scannedItems = new ArrayList<FileItem>();
				if(selectedPaths != null) {
					// The first selected path's parent supplies the denominator for every
					// percentage in the overlay.
					long parentFolderSize = FileUtils.getFolderSize(new File(selectedPaths.get(0)).getParentFile());
					double percent = 0;
					long size;
					for(String path : selectedPaths) {
						File file = new File(path);
						try{
							if (file.isDirectory()) {
								size = FileUtils.getFolderSize(file);
								percent = (double)Math.round(((float)size/parentFolderSize)*100*10) / 10; 
								addItemTo (file.getName(), 
										FileUtils.formatSize(size, "#,##0.#")
										+ " | " + DateFormat.format(dateFormat, file.lastModified()), 
										(int)percent, size, folderIcon, 0, file.getAbsolutePath(), scannedItems);
							}
							else{
								currentFileIcon = iconForFile(file.getName()); 
								size = (long) file.length();
								percent = (double)Math.round(((float)size/parentFolderSize)*100);
								addItemTo (file.getName(), 
										FileUtils.formatSize(file.length(), "#,##0.#")
										+ " | " + DateFormat.format(dateFormat, file.lastModified()), 
										(int)percent, size, currentFileIcon, 1, file.getAbsolutePath(), scannedItems);
							}	
						}catch(Exception e){ }
					}
				}
			} catch (Exception e){FirebaseCrash.report(e);}
			return null;
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!StorageAnalysisActivity.this.isFinishing()) {
						try{
							scannedItems = sortItems(scannedItems);
							try{
								listAdapter = new FileAdapter(StorageAnalysisActivity.this, R.layout.storage_analysis_row_list, scannedItems);					
								if(listView != null && listAdapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(listAdapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
							}catch (Exception e){}	
							if(progressBar != null) progressBar.setVisibility(View.GONE);
							((TextView) deleteMenuView.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));
							FileUtils.applyFont((TextView) deleteMenuView.findViewById(R.id.textView1), StorageAnalysisActivity.this);
							FileUtils.applyFont((Button) deleteMenuView.findViewById(R.id.button1), StorageAnalysisActivity.this);
							FileUtils.applyFont((Button) deleteMenuView.findViewById(R.id.button2), StorageAnalysisActivity.this);	
						} catch (Exception e) {}
					}
				}
			});	
		}
		/**
		 * Inflates the confirmation overlay below the title bar, with the list hidden behind a
		 * spinner until the sizes are ready.
		 */
		protected void onProgressUpdate(Void... values) {
			try{
				FrameLayout rootLayout = (FrameLayout) getWindow ().getDecorView ().findViewById (android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				deleteMenuView = (RelativeLayout) View.inflate(StorageAnalysisActivity.this, R.layout.menu_4, null);
				listView = (ListView) deleteMenuView.findViewById(R.id.listview1);
				if(listView != null) listView.setVisibility(View.GONE);
				progressBar = (ProgressBar) deleteMenuView.findViewById(R.id.progress_loader);
				int	titleBarHeight = ((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
				deleteMenuView.setPadding(0, titleBarHeight, 0, 0);
				rootLayout.addView (deleteMenuView, params);
				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.tr_from_right_to_left_1));
			}catch(Exception e){}
		}
	}
	/**
	 * Zips the selected paths under archiveName plus ".zip", then leaves select mode and reloads
	 * the folder.
	 */
	class ZipTask extends AsyncTask<Void, Void, Void> {
		String zipPath = null;
		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				// zipPath stays null if createZip throws, and then no success message is shown.
				zipPath = FileUtils.createZip(StorageAnalysisActivity.this, archiveName + ".zip", selectedPaths);
			}catch (Exception e){FirebaseCrash.report(e);} 
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute already runs on the UI thread, and onZipComplete posts its work
			// through runOnUiThread as the other tasks do.
			onZipComplete(result);
		}
		@Override
		protected void onPreExecute() {
			try{
				if(loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
				if(listView != null) listView.setVisibility(View.INVISIBLE);
			}catch(Exception e){}
		}
		protected void onZipComplete (Void result) {
			runOnUiThread (new Runnable(){
				@Override
				public void run() {
					try{if(loadingBar != null) loadingBar.setVisibility(View.GONE); }catch (Exception e){}
					OnClickSelectDone(null);
					FileUtils.vibrate(100, StorageAnalysisActivity.this);	
					new FolderLoader().execute(currentPath); 
					if(zipPath != null) Toast.makeText(StorageAnalysisActivity.this, 
							getString(R.string.completed_successfully),Toast.LENGTH_LONG).show();
				}
			});
		}

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try{
			gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
			// Only the hidden grid's column count changes with orientation: 5 columns in
			// landscape, 3 in portrait.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) gridView.setNumColumns(5);
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) gridView.setNumColumns(3);
		} catch(Exception e){}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When a clipboard entry exists, trying to open the options menu shows the clipboard
		// overlay instead. Returning false keeps any options menu from appearing.
		if(FileUtils.getIntPref(this, "clipboard_operation", -1) != -1) OnClickPaste(null);
		return false;
	}
	@Override
	protected void onStart() {
		super.onStart(); 
		// Activity start and stop are reported to Google Analytics unless the user has turned the
		// "analytics" preference off; it defaults to on.
		if(FileUtils.getBooleanPref(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this); 
	}
	@Override
	public void onStop() {
		super.onStop(); 
		if(FileUtils.getBooleanPref(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this); 
	}

}
