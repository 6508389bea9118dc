/*
 * Lists the matches of a file search over local storage or one cloud source chosen by
 * SearchActivity.searchSource (0 local, 1 Google Drive, 2 OneDrive, 3 Dropbox, 4 Box), and lets
 * the user open, copy, rename, share, inspect or delete them. SearchTask gathers matches on a
 * worker thread and posts each one into items through addItem. It then sorts them and binds a new
 * ResultAdapter to the list or the grid, as "sort_type_search" says. Select mode keeps references
 * to the same FileItem objects in selectedItems for the overlay menu. Cloud items are downloaded
 * to the cache folder before opening, and fields such as progressBar, newName and fullPath carry
 * state between dialogs and tasks.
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
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.x;
import com.dropbox.core.e.b.ab;
import com.dropbox.core.e.b.am;
import com.dropbox.core.e.b.ao;
import com.e.a.aa;
import com.e.a.ac;
import com.e.a.r;
import com.e.a.s;
import com.e.a.t;
import com.e.a.u;
import com.e.a.v;
import com.e.a.y;
import com.e.a.z;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.api.services.drive.Drive;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileDeleter;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.ShellHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SearchResultActivity extends Activity {
	/**
	 * Found by id in SearchTask.onPreExecute, not in onCreate, so setupListView and setupGridView
	 * depend on a search having started first.
	 */
	private ListView listView;
	private GridView gridView;
	/**
	 * Replaced by a new ResultAdapter on every setupListView or setupGridView call; it wraps items
	 * itself, so adapter.clear() also empties items.
	 */
	private ResultAdapter adapter;
	/**
	 * Search results. Entries are added, removed and sorted only inside UI-thread code (the
	 * addItem runnable, task callbacks, onStart), and SearchTask.onPreExecute empties the list
	 * before each new search.
	 */
	private ArrayList<FileItem> items;
	/**
	 * Holds the same FileItem instances as items; since FileItem does not override equals,
	 * contains and remove on these lists match by reference, not by name or path.
	 */
	public ArrayList<FileItem> selectedItems;
	/**
	 * Pattern for android.text.format.DateFormat.format; the default "yyyy-MM-dd kk:mm" uses kk,
	 * the hour counted 1 to 24.
	 */
	private String dateFormat;
	/**
	 * Set just before finish(); ResolvePathTask tests it in each parent-walking loop, so a path
	 * lookup stops once the user leaves.
	 */
	private boolean leaving;
	/**
	 * Kept so goBack and onBackPressed can cancel a search that is still running.
	 */
	private AsyncTask<String, Void, Void> searchTask;

	/**
	 * Loaded once in onCreate; iconForName hands out these same Drawable instances, so every row
	 * with a given extension shares one object.
	 */
	private Drawable defaultIcon;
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
	 * Scratch field that the background tasks set from iconForName right before each addItem or
	 * addItemTo call.
	 */
	private Drawable currentIcon;

	private Parcelable listState;
	private boolean hasListState;
	/**
	 * Loaded in SearchTask.onPreExecute and started by the setup methods when the list or grid is
	 * revealed.
	 */
	private Animation fadeInAnimation;

	/**
	 * True while the select bar is shown; taps then toggle selection instead of opening files, and
	 * onBackPressed leaves select mode before anything else.
	 */
	private boolean selectMode;
	/**
	 * Non-null while the top select bar is attached to the content frame; OnClickSelectMode tests
	 * it to avoid adding a second bar, and OnClickShowMenu pads its overlay by this bar's height.
	 */
	private RelativeLayout selectBar;
	/**
	 * Overlay views added to the content frame. Each is null when not shown, which is what
	 * onBackPressed and the hide methods test.
	 */
	private RelativeLayout selectMenu;
	private RelativeLayout clipboardMenu;
	private RelativeLayout deleteMenu;
	/**
	 * Toggled by OnClickSelectAll and reset by OnClickSelectDone.
	 */
	private boolean allSelected;
	private TextView selectCountText;
	/**
	 * The header's loading indicator, shown while a search or delete runs and hidden once results
	 * are bound.
	 */
	private ProgressBar loadingBar;

	/**
	 * Shared by every download path: each one's setup rebinds this field to the bar inside its own
	 * progress dialog, and the progress callbacks write to whichever bar was bound last.
	 */
	private ProgressBar progressBar;
	/**
	 * Cloud clients are created on first use by searchAll (and by connectOneDrive for OneDrive)
	 * and reused by the download, rename, delete and path tasks.
	 */
	private com.google.api.services.drive.Drive driveService;
	private DriveHelper driveHelper;
	private u oneDriveClient;
	private com.dropbox.core.e.a_2 dropboxClient;
	private com.a.a.b boxSession;
	/**
	 * Built by ResolvePathTask and shown by showDetailsDialog for Google Drive, OneDrive and Box
	 * items.
	 */
	private String fullPath;
	/**
	 * Used by downloadForOpen, DropboxDownloadTask and BoxDownloadTask; GoogleDriveDownloadTask
	 * declares its own field of the same name.
	 */
	private Dialog progressDialog;
	/**
	 * Counter that throttles progress updates in downloadForOpen and progressListener; only
	 * downloadForOpen resets it.
	 */
	private int progressTick;
	/**
	 * Set from the rename dialog on the UI thread and read by the rename tasks, both in their
	 * background step and when they update the list.
	 */
	private String newName;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_2);
		TextView title = (TextView)findViewById(R.id.titletext);
		FileUtils.applyFont(title, SearchResultActivity.this);
		items = new ArrayList<FileItem>();
		selectedItems = new ArrayList<FileItem>();
		// Read once here, so a later change to the preference takes effect only when the activity
		// is created again.
		dateFormat = FileUtils.getStringPref(SearchResultActivity.this, "list_date_preference", "yyyy-MM-dd kk:mm");

		defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);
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
		fileIcon = getResources().getDrawable(R.drawable.file);
		currentIcon = fileIcon;

		//set initial sort options
		try{

			// Mode 0 is list and 1 is grid; these are the same visibility pairs OnClickSortList
			// and OnClickSortGrid set, so the header matches the saved mode on entry.
			if(FileUtils.getIntPref(SearchResultActivity.this, "sort_type_search", 0) == 0){
				ImageButton imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
				imageButton1.setVisibility(View.INVISIBLE);
				ImageButton imageButton2 = (ImageButton)findViewById(R.id.imageButton2);
				imageButton2.setVisibility(View.VISIBLE);
			}else{
				ImageButton imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
				imageButton1.setVisibility(View.VISIBLE);
				ImageButton imageButton2 = (ImageButton)findViewById(R.id.imageButton2);
				imageButton2.setVisibility(View.INVISIBLE);
			}
			// The title badge marks the cloud source; local results (source 0) keep the layout's
			// default. A missing view throws into the empty catch and quietly skips the rest of
			// this setup.
			if(SearchActivity.searchSource == 1){
				//google drive
				ImageView icon = (ImageView)findViewById(R.id.titleicon_ind);
				icon.setBackgroundResource(R.drawable.google_drive_ind);
			}
			if(SearchActivity.searchSource == 2){
				//onedrive
				ImageView icon = (ImageView)findViewById(R.id.titleicon_ind);
				icon.setBackgroundResource(R.drawable.onedrive_ind);
			}
			if(SearchActivity.searchSource == 3){
				//dropbox
				ImageView icon = (ImageView)findViewById(R.id.titleicon_ind);
				icon.setBackgroundResource(R.drawable.dropbox_ind);
			}
			if(SearchActivity.searchSource == 4){
				//box
				ImageView icon = (ImageView)findViewById(R.id.titleicon_ind);
				icon.setBackgroundResource(R.drawable.box_ind);
			}
		}catch(Exception e){

		}

		//now search based on selected criteria
		if(SearchActivity.searchSource == 2){
			// OneDrive needs a connected session before searching, so connectOneDrive starts
			// SearchTask from its success callback; every other source starts searching at once.
			connectOneDrive();
		}else{
			searchTask = new SearchTask().execute(); 
		}
	}

	/**
	 * Header back button: cancels a running search with interruption, flags leaving so
	 * ResolvePathTask's loops stop, then finishes with a slide-out transition. Unlike
	 * onBackPressed, it does not leave select mode or close overlays first.
	 */
	public void goBack(View v){
		try{
			if(searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING){
				searchTask.cancel(true);
			}
		}catch(Exception ignored){

		}
		leaving = true;
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	/**
	 * Maps a file name to one of the preloaded icons by suffix. Matching is case-sensitive and
	 * tested in order, so "song.mp3" gets audioIcon, "PHOTO.JPG" falls through to fileIcon, and
	 * ".apk" uses defaultIcon. A null name throws inside the try and the method returns null.
	 */
	private Drawable iconForName(String name){
		Drawable d = null;
		try{
			//get icon
			if(name.endsWith(".txt")){
				d = textIcon;
			}else if (name.endsWith(".jpg")||name.endsWith(".png")) {
				d = imageIcon;
			}else if (name.endsWith(".mp3")||name.endsWith(".wav")) {
				d = audioIcon;
			}else if (name.endsWith(".avi")||name.endsWith(".mp4")||name.endsWith(".3gp")) {
				d = videoIcon;
			}else if (name.endsWith(".apk")) {
				d = defaultIcon;
			}else if (name.endsWith(".xlsx")||name.endsWith(".xls")) {
				d = excelIcon;
			}else if (name.endsWith(".doc")||name.endsWith(".docx")) {
				d = wordIcon;
			}else if (name.endsWith(".epub")) {
				d = epubIcon;
			}else if (name.endsWith(".xml")) {
				d  = xmlIcon;
			}else if (name.endsWith(".html")) {
				d  = htmlIcon;
			}else if (name.endsWith(".gz")||name.endsWith(".tar")||name.endsWith(".rar")||name.endsWith(".bz2")||name.endsWith(".7z")||name.endsWith(".tgz")) {
				d  = compressedIcon;
			}else if (name.endsWith(".zip")) {
				d  = zipIcon;
			}else if (name.endsWith(".pdf")) {
				d  = pdfIcon;
			}else{
				d  = fileIcon;
			}
		}catch(Exception e){

		}
		return d;
	}

	/**
	 * Binds items to the list view with a new adapter, wires click and long-click handlers, then
	 * swaps the grid out for the list. It relies on listView, gridView and fadeInAnimation from
	 * SearchTask.onPreExecute, and any exception is swallowed, leaving the screen as it was.
	 */
	private void setupListView() {
		//inflate/create
		try{
			// Read here so the listeners can recolor a row at once; they are the same selected,
			// normal and dimmed colors ResultAdapter.getView uses, so a later refresh draws the
			// same state.
			int selectedColor = getResources().getColor(R.color.color_2);
			int normalColor = getResources().getColor(R.color.color_13);
			int dimColor = getResources().getColor(R.color.f_color_14);

			// The adapter chooses its own row layout from "sort_type_search"; this layout id is
			// only handed to ArrayAdapter.
			adapter = new ResultAdapter(SearchResultActivity.this, R.layout.folder_file_row_list, items);

			if(listView != null && adapter != null){
				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);

				//restore the dir state
				if(listState != null && hasListState){
					listView.onRestoreInstanceState(listState);
				}

				//setup long/short click events
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, final View v, int arg2,
							long arg3) {
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								// The row's ViewHolder came from getView, and its thumb tag holds
								// the FileItem shown, which is how the click finds the item
								// without using the position.
								ViewHolder holder = (ViewHolder) v.getTag();
								if(selectMode){
									//update the list to show selected items
									FileItem item =  (FileItem) holder.thumb.getTag();
									// Toggling by reference: tapping a selected row removes it and
									// restores the normal and dimmed colors, otherwise it is added
									// and all three texts take the selected color. The count label
									// is rewritten either way, so a third tap shows 3 before the
									// selected label.
									if(selectedItems.contains(item)){
										holder.name.setTextColor(normalColor);	
										holder.sizeText.setTextColor(dimColor);	
										holder.dateText.setTextColor(dimColor);	
										selectedItems.remove(item);	
									}else{
										holder.name.setTextColor(selectedColor);
										holder.sizeText.setTextColor(selectedColor);
										holder.dateText.setTextColor(selectedColor);
										selectedItems.add(item);	
									}
									selectCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
								}else{
									//open 
									if(SearchActivity.searchSource == 0){
										// Source 0 items hold an absolute local path, so they open
										// directly; the cloud branches below fetch a cache copy
										// first and open that.
										openFile(holder.path);
									}
									if(SearchActivity.searchSource == 1){
										// Google Drive, Dropbox and Box use their own AsyncTasks,
										// while OneDrive uses the callback-based downloadForOpen
										// on the client connected at start.
										new GoogleDriveDownloadTask().execute((FileItem)holder.thumb.getTag());
									}
									if(SearchActivity.searchSource == 2){
										//onedrive
										downloadForOpen((FileItem)holder.thumb.getTag());
									}
									if(SearchActivity.searchSource == 3){
										//dropbox
										new DropboxDownloadTask().execute((FileItem)holder.thumb.getTag());
									}
									if(SearchActivity.searchSource == 4){
										//box
										new BoxDownloadTask().execute((FileItem)holder.thumb.getTag());
									}
								}
							}
						});
					}
				});

				//long click starts select mode
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View v,
							int arg2, long arg3) {
						// showSelectMenu clears selectedItems, so the pressed row becomes the
						// first and only selected item. Returning true marks the long press as
						// handled.
						if(!selectMode){
							showSelectMenu(null);
						}
						//update the list to show selected items
						ViewHolder holder = (ViewHolder)v.getTag();
						// A row that is already selected is left as is, so repeated long presses
						// never deselect anything.
						if(holder != null){
							FileItem item =  (FileItem) holder.thumb.getTag();
							if(!selectedItems.contains(item)){
								selectedItems.add(item);
								holder.name.setTextColor(selectedColor);
								holder.sizeText.setTextColor(selectedColor);
								holder.dateText.setTextColor(selectedColor);
								selectCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
							}
						}
						return true;
					}
				});

				// The grid stays in the layout, hidden; setupGridView shows it again. The list
				// fades in with the animation loaded at search start.
				gridView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				listView.startAnimation(fadeInAnimation);

				// Hidden only after the list is bound, so the bar covers the whole time from
				// onPreExecute to display.
				loadingBar = (ProgressBar)findViewById(R.id.barloading);
				if(loadingBar != null){
					loadingBar.setVisibility(View.GONE);
				}
			}
		}catch(Exception e){

		}
	}

	/**
	 * Grid counterpart of setupListView over the same items list. Grid rows hold only an icon and
	 * a name, so selection recolors just the name, and the handlers run directly rather than
	 * through runOnUiThread.
	 */
	private void setupGridView() {
		//inflate/create
		try{
			int selectedColor = getResources().getColor(R.color.color_2);
			int normalColor = getResources().getColor(R.color.color_13);

			adapter = new ResultAdapter(SearchResultActivity.this, R.layout.folder_file_row_grid, items);

			// Only the list is hidden here; the grid is shown at the end, once its adapter and
			// listeners are in place.
			listView.setVisibility(View.INVISIBLE);

			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.background_v12);

			//open file
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
					ViewHolder holder = (ViewHolder) v.getTag();
					// Same reference toggle as the list, limited to the name color since grid
					// cells have no size or date text.
					if(selectMode){
						//update the list to show selected items
						FileItem item =  (FileItem) holder.thumb.getTag();
						if(selectedItems.contains(item)){
							holder.name.setTextColor(normalColor);	
							selectedItems.remove(item);	
						}else{
							holder.name.setTextColor(selectedColor);	
							selectedItems.add(item);	
						}
						selectCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
					}else{
						//open file
						if(SearchActivity.searchSource == 0){
							//local files
							openFile(holder.path);
						}
						if(SearchActivity.searchSource == 1){
							//google drive
							new GoogleDriveDownloadTask().execute((FileItem)holder.thumb.getTag());
						}
						if(SearchActivity.searchSource == 2){
							//onedrive
							downloadForOpen((FileItem)holder.thumb.getTag());
						}
						if(SearchActivity.searchSource == 3){
							//dropbox
							new DropboxDownloadTask().execute((FileItem)holder.thumb.getTag());
						}
						if(SearchActivity.searchSource == 4){
							//box
							new BoxDownloadTask().execute((FileItem)holder.thumb.getTag());
						}
					}
				}
			});


			//grid view
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View v,
						int arg2, long arg3) {
					// Unlike the list handler, this only enters select mode and adds no item;
					// returning false leaves the long press unconsumed.
					if(!selectMode){
						showSelectMenu(null);
					}
					return false;
				}
			});

			loadingBar = (ProgressBar)findViewById(R.id.barloading);
			if(loadingBar != null){
				loadingBar.setVisibility(View.GONE);
			}

			// Shown last, after the adapter, listeners and hidden loading bar, and faded in with
			// the search's animation.
			gridView.setVisibility(View.VISIBLE);
			gridView.startAnimation(fadeInAnimation);

		}catch(Exception e){

		}
	}

	/**
	 * Opens a local path by its suffix: APKs go to FileUtils.installApk, TXT and XML to
	 * openAsText, HTML and HTM to openAsHtml, PNG and JPG to ImageDetailActivity, MP3 and WAV to
	 * openAsAudio, AVI, MP4 and 3GP to openAsVideo, ZIP to openZip, and anything else to an "open
	 * as" dialog. Matching is case-sensitive, a null path does nothing, and failures are reported
	 * to FirebaseCrash.
	 */
	@SuppressLint("NewApi")
	private void openFile(final String path){
		try{
			if(path != null){
				if(path.endsWith(".apk")){
					//install
					FileUtils.installApk(SearchResultActivity.this, path);
				}else if(path.endsWith(".txt")||path.endsWith(".xml")){
					//open as text
					FileUtils.openAsText(SearchResultActivity.this, path);
				}else if(path.endsWith(".html")||path.endsWith(".htm")){
					//view as html
					FileUtils.openAsHtml(SearchResultActivity.this, path);
				}else if(path.endsWith(".png")||path.endsWith(".jpg")){
					//open in image viewer
					AppGlobals.imageSource = SearchActivity.searchSource;
					// The image viewer gets its source and path through AppGlobals rather than
					// Intent extras, so both are set before startActivity.
					AppGlobals.imagePath = path;
					Intent intent = new Intent(SearchResultActivity.this, ImageDetailActivity.class);
					// Sources 1 to 3 add the hideMenu extra; local and Box images start the viewer
					// without it.
					if(AppGlobals.imageSource == 1 || AppGlobals.imageSource == 2 || AppGlobals.imageSource == 3){
						intent.putExtra("hideMenu", true);
					}
					startActivity(intent);
					overridePendingTransition(R.anim.tr_from_right_to_left_2,
							R.anim.fade_out_500);
				}else if(path.endsWith(".mp3")||path.endsWith(".wav")){
					//open as audio
					FileUtils.openAsAudio(SearchResultActivity.this, path);
				}else if(path.endsWith(".avi")||path.endsWith(".mp4")||path.endsWith(".3gp")){
					//open as video
					FileUtils.openAsVideo(SearchResultActivity.this, path);
				}else if(path.endsWith(".zip")){
					FileUtils.openZip(SearchResultActivity.this, path);
				}else {
					//unknown
					final Dialog openAsDialog = FileUtils.createDialog(SearchResultActivity.this, R.layout.custom_dialog_9, true);
					try{
						TextView dApp = (TextView)openAsDialog.findViewById(R.id.app_name);
						// setSelected(true) lets a marquee-ellipsized TextView scroll its text.
						dApp.setSelected(true);
						//colors
						TextView dText = (TextView)openAsDialog.findViewById(R.id.text);
						FileUtils.applyFont(dText, SearchResultActivity.this);
						TextView dImage = (TextView)openAsDialog.findViewById(R.id.image);
						FileUtils.applyFont(dImage, SearchResultActivity.this);
						TextView dAudio = (TextView)openAsDialog.findViewById(R.id.audio);
						FileUtils.applyFont(dAudio, SearchResultActivity.this);
						TextView dVideo = (TextView)openAsDialog.findViewById(R.id.video);
						FileUtils.applyFont(dVideo, SearchResultActivity.this);
						TextView dGeneral = (TextView)openAsDialog.findViewById(R.id.general);
						FileUtils.applyFont(dGeneral, SearchResultActivity.this);
						// Finds the same app_name view as dApp, so this only applies the font to
						// that view.
						TextView dApps = (TextView)openAsDialog.findViewById(R.id.app_name);
						FileUtils.applyFont(dApps, SearchResultActivity.this);

						dText.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								FileUtils.openAsText(SearchResultActivity.this, path);
								openAsDialog.dismiss();
							}
						});
						dImage.setOnClickListener(new View.OnClickListener(){
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {
								FileUtils.openAsImage(SearchResultActivity.this, path);
								openAsDialog.dismiss();
							}
						});
						dAudio.setOnClickListener(new View.OnClickListener(){
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {
								FileUtils.openAsAudio(SearchResultActivity.this, path);
								openAsDialog.dismiss();
							}
						});
						dVideo.setOnClickListener(new View.OnClickListener(){
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {
								FileUtils.openAsVideo(SearchResultActivity.this, path);
								openAsDialog.dismiss();
							}
						});
						dGeneral.setOnClickListener(new View.OnClickListener(){
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {
								FileUtils.openWith(SearchResultActivity.this, path);
								openAsDialog.dismiss();
							}
						});

						openAsDialog.show();
					}catch(Exception openasex){
						FirebaseCrash.report(openasex);
						//something is not right
					}
				}

			}
		}catch(Exception e){
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Builds a FileItem and appends it to items on the UI thread, which keeps every change to
	 * items on the main thread while workers search. Each runnable is queued before doInBackground
	 * returns, and AsyncTask delivers onPostExecute through the same main queue afterwards, so the
	 * sort in showSearchResults sees every posted item.
	 */
	private void addItem(final Drawable icon, final String name, final long sizeBytes,
			final String sizeText, final String dateText, final String path){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				FileItem item=new FileItem();
				item.icon = icon;
				item.name=name;
				item.sizeText=sizeText;
				item.sizeBytes=sizeBytes;
				item.dateText=dateText;
				item.path=path;
				items.add(item);
			}
		});
	}

	/**
	 * Same as addItem but appends to the given list and leaves sizeBytes at 0; PrepareDeleteTask
	 * fills matches with it and relies on the same queue order before showDeleteConfirm runs.
	 */
	private void addItemTo(final Drawable icon, final String name, final String sizeText,
			final String dateText, final String path, final ArrayList<FileItem> toList){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				FileItem item=new FileItem();
				item.icon = icon;
				item.name=name;
				item.sizeText=sizeText;
				item.dateText=dateText;
				item.path=path;
				toList.add(item);
			}
		});
	}

	/**
	 * Handles the select menu's entries by view id, then closes the menu. Copies from a cloud
	 * source save the selection as strings under "files_to_copy" and start PickFolder with
	 * copy_from set to the current source and copy_to to the destination. The selection is cleared
	 * right after, as the list is already stored, and each copy case swallows its own exceptions
	 * so the menu still closes.
	 */
	@SuppressWarnings("unchecked")
	public void OnClickPrefs(View v){
		try{
			/*
			 * copy to 1-4
			 * copy_to 
			 * 0 - sd card
			 * 1 - google drive
			 * 2 - onedrive
			 * 3 - dropbox
			 * 4 - box
			 * copy_from is the current source
			 */
			switch(v.getId()){
			case R.id.menu_copy_to_1:
				try{
					// Local results go to FileUtils.copyToCloud with the activity twice and nulls
					// for the other arguments; no "files_to_copy" list is written in this branch.
					if(SearchActivity.searchSource == 0){
						//local files to cloud
						FileUtils.copyToCloud(SearchResultActivity.this, null, null, SearchResultActivity.this, null);
					}
					if(SearchActivity.searchSource == 1){
						//from google drive to sd card
						ArrayList<String> copyItems = new ArrayList<String>();
						// Google Drive entries carry only the stored file id, with no name or
						// size.
						for(FileItem f: selectedItems){
							copyItems.add(f.path);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 1);
						intent.putExtra("copy_to", 0);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 2){
						//from onedrive to sd card
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							// OneDrive and Box entries use "path||file||name", so path "abc" with
							// name "a.pdf" becomes "abc||file||a.pdf".
							copyItems.add(f.path + "||file||" + f.name);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 2);
						intent.putExtra("copy_to", 0);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 3){
						//from dropbox to sd card
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							// Dropbox entries add the byte size as a fourth field: a 2,048-byte
							// "/docs/a.pdf" becomes "/docs/a.pdf||file||a.pdf||2048".
							copyItems.add(f.path + "||file||" + f.name + "||" + f.sizeBytes);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 3);
						intent.putExtra("copy_to", 0);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 4){
						//from box to sd card
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path + "||file||" + f.name);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 4);
						intent.putExtra("copy_to", 0);
						startActivity(intent);
						OnClickSelectDone(null);
					}
				}catch(Exception ex){
				}
				break;
			// copy_to_2 means OneDrive (2) from Google Drive and Google Drive (1) from the other
			// clouds, matching the labels OnClickShowMenu set. Local results have no branch here
			// because their menu hides this entry.
			case R.id.menu_copy_to_2:
				try{
					if(SearchActivity.searchSource == 1){
						//from google drive to onedrive
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 1);
						intent.putExtra("copy_to", 2);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 2){
						//from onedrive to google drive
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path + "||file||" + f.name);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 2);
						intent.putExtra("copy_to", 1);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 3){
						//from dropbox to google drive
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path + "||file||" + f.name + "||" + f.sizeBytes);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 3);
						intent.putExtra("copy_to", 1);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 4){
						//from box to google drive
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path + "||file||" + f.name);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 4);
						intent.putExtra("copy_to", 1);
						startActivity(intent);
						OnClickSelectDone(null);
					}
				}catch(Exception ex){
				}
				break;
			// copy_to_3 means Dropbox (3) from Google Drive or OneDrive, and OneDrive (2) from
			// Dropbox or Box.
			case R.id.menu_copy_to_3:
				try{
					if(SearchActivity.searchSource == 1){
						//from google drive to dropbox
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 1);
						intent.putExtra("copy_to", 3);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 2){
						//from onedrive to dropbox
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path + "||file||" + f.name);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 2);
						intent.putExtra("copy_to", 3);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 3){
						//from dropbox to onedrive
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path + "||file||" + f.name + "||" + f.sizeBytes);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 3);
						intent.putExtra("copy_to", 2);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 4){
						//from box to onedrive
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path + "||file||" + f.name);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 4);
						intent.putExtra("copy_to", 2);
						startActivity(intent);
						OnClickSelectDone(null);
					}
				}catch(Exception ex){
				}
				break;
			// copy_to_4 means Box (4) from Google Drive, OneDrive or Dropbox, and Dropbox (3) from
			// Box.
			case R.id.menu_copy_to_4:
				try{
					if(SearchActivity.searchSource == 1){
						//from google drive to box
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 1);
						intent.putExtra("copy_to", 4);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 2){
						//from onedrive to box
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path + "||file||" + f.name);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 2);
						intent.putExtra("copy_to", 4);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 3){
						//from dropbox to box
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path + "||file||" + f.name + "||" + f.sizeBytes);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 3);
						intent.putExtra("copy_to", 4);
						startActivity(intent);
						OnClickSelectDone(null);
					}
					if(SearchActivity.searchSource == 4){
						//from box to dropbox
						ArrayList<String> copyItems = new ArrayList<String>();
						for(FileItem f: selectedItems){
							copyItems.add(f.path + "||file||" + f.name);
						}
						//save copy data
						FileUtils.saveList(copyItems, SearchResultActivity.this, "files_to_copy");

						Intent intent = new Intent(SearchResultActivity.this, PickFolder.class);
						intent.putExtra("copy_from", 4);
						intent.putExtra("copy_to", 3);
						startActivity(intent);
						OnClickSelectDone(null);
					}
				}catch(Exception ex){
				}
				break;
			case R.id.menu_delete:
				// Deletion is two-step: PrepareDeleteTask only shows a confirmation overlay
				// listing the selection, and DeleteTask runs later from OnClickDelete.
				new PrepareDeleteTask().execute();
				break;
			case R.id.menu_rename:
				// Uses the first selected item; OnClickShowMenu hides rename for multi-selections
				// and OneDrive, and showRenameDialog has no OneDrive branch.
				showRenameDialog(selectedItems.get(0));
				break;
			case R.id.menu_share:
				//share selected file
				String shareFile = selectedItems.get(0).path;
				// Share is visible only for a single local item, since the menu hides it for every
				// cloud source and for multi-selections, so this path is a local file path.
				FileUtils.shareFile(SearchResultActivity.this, shareFile);
				break;
			case R.id.menu_details:
				// Local and Dropbox items already hold a readable path; for the other three
				// sources ResolvePathTask first walks the parent folders to build fullPath and
				// then opens the same dialog.
				if(SearchActivity.searchSource == 0 || SearchActivity.searchSource==3){
					//show the dialog directly for local and dropbox items
					showDetailsDialog();
				}
				if(SearchActivity.searchSource == 1 || SearchActivity.searchSource == 2 || SearchActivity.searchSource == 4){
					//get the item's full path
					new ResolvePathTask().execute();
				}
				break;
			}

			// Runs after every branch, including delete and rename, so the overlay closes before
			// their dialogs or tasks finish.
			OnClickHideMenu(null);
		}catch(Exception e){

		}
	}


	//sort files by name
	private static Comparator<FileItem> nameComparator = new Comparator<FileItem> () {
		@Override
		public int compare(FileItem object1, FileItem object2) {
			return compareByName(object1,object2);
		}

		// Case-insensitive name order, so "apple" sorts before "Banana" even though plain
		// compareTo would put 'B' first; equal names give 0 and keep their order, as
		// Collections.sort is stable.
		public int compareByName(FileItem object1, FileItem object2) {
			int compared=0;
			try{
				compared= object1.name.compareToIgnoreCase(object2.name);
			}catch(ArrayIndexOutOfBoundsException e){

			}
			return compared;
		}
	};

	/**
	 * Switches to list mode. The preference must be written before setupListView, because
	 * ResultAdapter reads "sort_type_search" in its field initializer to choose the row layout for
	 * the adapter about to be made.
	 */
	public void OnClickSortList(View v){
		try{

			FileUtils.putIntPref(SearchResultActivity.this, "sort_type_search", 0);

			ImageButton imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
			imageButton1.setVisibility(View.INVISIBLE);
			ImageButton imageButton2 = (ImageButton)findViewById(R.id.imageButton2);
			imageButton2.setVisibility(View.VISIBLE);

			setupListView();
		}catch(NullPointerException ne){

		}catch(Exception e){

		}
	}

	/**
	 * Grid counterpart of OnClickSortList; the adapter built by setupGridView then reads mode 1
	 * and inflates grid cells.
	 */
	public void OnClickSortGrid(View v){
		try{

			FileUtils.putIntPref(SearchResultActivity.this, "sort_type_search", 1);

			ImageButton imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
			imageButton1.setVisibility(View.VISIBLE);
			ImageButton imageButton2 = (ImageButton)findViewById(R.id.imageButton2);
			imageButton2.setVisibility(View.INVISIBLE);

			setupGridView();
		}catch(NullPointerException ne){

		}catch(Exception e){

		}
	}

	/**
	 * Toggles between selecting every result and none. The selection is rebuilt from scratch each
	 * time, so a first press with two items already chosen selects all and a second press empties
	 * it; notifyDataSetChanged lets getView recolor rows from selectedItems.
	 */
	public void OnClickSelectAll(View v){
		try{
			allSelected = !allSelected;
			//save the currently selected items. clear old
			selectedItems.clear();
			if(allSelected){
				//copy all items to selected
				for(FileItem i: items){
					selectedItems.add(i);
				}
			}
			//refresh the list to show selected items
			adapter.notifyDataSetChanged();

			selectCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
		}catch(Exception e){

		}
	}

	/**
	 * Builds the action overlay for the current selection; with nothing selected the press does
	 * nothing. Labels and visible entries depend on the source, and the overlay is padded by the
	 * select bar's height so it starts below that bar.
	 */
	public void OnClickShowMenu(View v){
		try{
			if(selectedItems != null && selectedItems.size() > 0){
				FrameLayout parentLayout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.MATCH_PARENT);

				selectMenu = (RelativeLayout)View.inflate(SearchResultActivity.this, R.layout.menu_8, null);

				//colors
				TextView dCopyTo1 = (TextView)selectMenu.findViewById(R.id.menu_copy_to_1);
				TextView dCopyTo2 = (TextView)selectMenu.findViewById(R.id.menu_copy_to_2);
				TextView dCopyTo3 = (TextView)selectMenu.findViewById(R.id.menu_copy_to_3);
				TextView dCopyTo4 = (TextView)selectMenu.findViewById(R.id.menu_copy_to_4);
				FileUtils.applyFont(dCopyTo1, SearchResultActivity.this);
				FileUtils.applyFont(dCopyTo2, SearchResultActivity.this);
				FileUtils.applyFont(dCopyTo3, SearchResultActivity.this);
				FileUtils.applyFont(dCopyTo4, SearchResultActivity.this);
				FileUtils.applyFont((TextView)selectMenu.findViewById(R.id.menu_delete), SearchResultActivity.this);
				FileUtils.applyFont((TextView)selectMenu.findViewById(R.id.menu_rename), SearchResultActivity.this);
				FileUtils.applyFont((TextView)selectMenu.findViewById(R.id.menu_share), SearchResultActivity.this);
				FileUtils.applyFont((TextView)selectMenu.findViewById(R.id.menu_details), SearchResultActivity.this);

				//what to hide
				if(selectedItems != null && selectedItems.size() > 1){
					// Share and rename act on one item, so both are hidden for a multi-selection.
					selectMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
					((TextView)selectMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);
					selectMenu.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
					((TextView)selectMenu.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
				}

				/*
				 * copy to 1-4 are labeled with the destinations
				 * other than the current source:
				 * local files, google drive, onedrive, dropbox, box
				 */

				if(SearchActivity.searchSource == 0){
					//local files
					dCopyTo1.setText(getString(R.string.copy_to) + " " + getString(R.string.cloud));

					//hide rest
					selectMenu.findViewById(R.id.line_menu_copy_to_2).setVisibility(View.GONE);
					((TextView)selectMenu.findViewById(R.id.menu_copy_to_2)).setVisibility(View.GONE);
					// Local results keep only the first copy entry, relabeled as copy to cloud;
					// the other three entries and their divider lines are hidden.
					selectMenu.findViewById(R.id.line_menu_copy_to_3).setVisibility(View.GONE);
					((TextView)selectMenu.findViewById(R.id.menu_copy_to_3)).setVisibility(View.GONE);
					selectMenu.findViewById(R.id.line_menu_copy_to_4).setVisibility(View.GONE);
					((TextView)selectMenu.findViewById(R.id.menu_copy_to_4)).setVisibility(View.GONE);

				}
				// For cloud sources the four copy entries name the other four places in the fixed
				// order SD card, Google Drive, OneDrive, Dropbox, Box, skipping the current one;
				// OnClickPrefs maps each entry back to the same destination.
				if(SearchActivity.searchSource == 1){
					//from google drive
					dCopyTo1.setText(getString(R.string.copy_to) + " " + getString(R.string.sd_card));
					dCopyTo2.setText(getString(R.string.copy_to) + " " + getString(R.string.onedrive));
					dCopyTo3.setText(getString(R.string.copy_to) + " " + getString(R.string.dropbox));
					dCopyTo4.setText(getString(R.string.copy_to) + " " + getString(R.string.box));

					//hide sharing for google drive item(s)
					selectMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
					((TextView)selectMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);
				}
				// OneDrive results also lose rename, in line with showRenameDialog, which has no
				// OneDrive branch.
				if(SearchActivity.searchSource == 2){
					//from onedrive
					dCopyTo1.setText(getString(R.string.copy_to) + " " + getString(R.string.sd_card));
					dCopyTo2.setText(getString(R.string.copy_to) + " " + getString(R.string.google_drive));
					dCopyTo3.setText(getString(R.string.copy_to) + " " + getString(R.string.dropbox));
					dCopyTo4.setText(getString(R.string.copy_to) + " " + getString(R.string.box));

					//hide rename and sharing for onedrive item(s)
					selectMenu.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
					((TextView)selectMenu.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
					selectMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
					((TextView)selectMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);
				}
				if(SearchActivity.searchSource == 3){
					//from dropbox
					dCopyTo1.setText(getString(R.string.copy_to) + " " + getString(R.string.sd_card));
					dCopyTo2.setText(getString(R.string.copy_to) + " " + 
							getString(R.string.google_drive));
					dCopyTo3.setText(getString(R.string.copy_to) + " " + 
							getString(R.string.onedrive));
					dCopyTo4.setText(getString(R.string.copy_to) + " " + getString(R.string.box));

					//hide sharing for dropbox item(s)
					selectMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
					((TextView)selectMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);
				}
				if(SearchActivity.searchSource == 4){
					//from box
					dCopyTo1.setText(getString(R.string.copy_to) + " " + getString(R.string.sd_card));
					dCopyTo2.setText(getString(R.string.copy_to) + " " + 
							getString(R.string.google_drive));
					dCopyTo3.setText(getString(R.string.copy_to) + " " + 
							getString(R.string.onedrive));
					dCopyTo4.setText(getString(R.string.copy_to) + " " + getString(R.string.dropbox));

					//hide sharing for box item(s)
					selectMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
					((TextView)selectMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);
				}

				// The top padding reads selectBar's height, so selectBar must be set; outside
				// select mode the exception lands in the catch and no menu appears.
				selectMenu.setPadding(0, selectBar.getHeight(), 0, 0);
				parentLayout.addView(selectMenu, layoutParams);

				//animate
				Animation a = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.fade_in);
				selectMenu.startAnimation(a);
			}

		}catch(Exception e){
			//something went wrong
		}
	}

	/**
	 * The fade-out is started but the view is removed from its parent at once; nulling the field
	 * marks the menu closed for onBackPressed and later calls.
	 */
	public void OnClickHideMenu(View v){
		try{
			if(selectMenu != null){
				selectMenu.setVisibility(View.INVISIBLE);
				Animation a = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.fade_out_2);
				selectMenu.startAnimation(a);

				((ViewManager) selectMenu.getParent()).removeView(selectMenu);
				selectMenu = null;
			}
		}catch(Exception e){

		}
	}

	/**
	 * Same close pattern for the clipboard overlay, with a slide-out animation; the null field
	 * lets onBackPressed move on to the next layer.
	 */
	public void OnClickHideClipboardMenu(View v){
		try{
			if(clipboardMenu != null){
				clipboardMenu.setVisibility(View.INVISIBLE);
				Animation a = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.tr_from_left_to_right_1);
				clipboardMenu.startAnimation(a);

				((ViewManager) clipboardMenu.getParent()).removeView(clipboardMenu);
				clipboardMenu = null;
			}
		}catch(Exception e){

		}
	}

	/**
	 * Starts select mode from the header button with an empty selection; the selectBar test keeps
	 * a second bar from being stacked on the first.
	 */
	public void OnClickSelectMode(View v){
		try{
			//if overlay not shown, show it
			if(selectBar == null){
				showSelectMenu(null);	
				selectCountText.setText("0 " + getString(R.string.selected));
			}
		}catch(Exception e){

		}
	}

	/**
	 * Attaches the select bar to the top of the content frame and enters select mode. It clears
	 * selectedItems, so a caller that adds an item, such as the list's long click, must call it
	 * first; selectCountText is bound here before any caller writes the count.
	 */
	public void showSelectMenu(View v){
		try{
			FrameLayout parentLayout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			selectBar = (RelativeLayout)View.inflate(SearchResultActivity.this, R.layout.select_on_top_elements, null);
			parentLayout.addView(selectBar, layoutParams);

			//animate
			Animation a = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.fade_in);
			selectBar.startAnimation(a);

			//flag as selected mode
			selectMode = true;

			if(selectedItems != null){
				selectedItems.clear();
			}

			selectCountText = (TextView)selectBar.findViewById(R.id.titletext);
			FileUtils.applyFont(selectCountText, SearchResultActivity.this);
		}catch(Exception e){

		}
	}

	/**
	 * Leaves select mode: detaches the bar, resets the flags, empties the selection, refreshes
	 * rows back to normal colors and closes any open menu. The rename and delete tasks call it to
	 * return the screen to browsing.
	 */
	public void OnClickSelectDone(View v){
		try{
			if(selectBar != null){
				selectBar.setVisibility(View.INVISIBLE);
				//animate
				Animation a = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.fade_out_2);
				selectBar.startAnimation(a);
				((ViewManager) selectBar.getParent()).removeView(selectBar);
			}
			selectBar = null;
			selectMode = false;
			allSelected = false;
			selectedItems.clear();
			//refresh list
			adapter.notifyDataSetChanged();

			OnClickHideMenu(null);
		}catch(Exception e){

		}
	}

	/**
	 * Starts deletion and closes the delete overlay. execute() runs DeleteTask.onPreExecute on
	 * this thread before returning, so the selection snapshot is taken before anything else
	 * changes.
	 */
	public void OnClickDelete(View v){
		new DeleteTask().execute();
		OnClickHideDeleteMenu(null);
	}

	/**
	 * Same close pattern for the delete overlay; DeleteTask keeps its own copy of the selection,
	 * so closing the overlay does not affect it.
	 */
	public void OnClickHideDeleteMenu(View v){
		try{
			if(deleteMenu != null){
				deleteMenu.setVisibility(View.INVISIBLE);
				Animation a = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.tr_from_left_to_right_1);
				deleteMenu.startAnimation(a);

				((ViewManager) deleteMenu.getParent()).removeView(deleteMenu);
				deleteMenu = null;
			}
		}catch(Exception e){

		}
	}

	/**
	 * Four grid columns in landscape and three in portrait; the grid is looked up again because
	 * this can run before SearchTask has set gridView.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try{
			gridView = (GridView)findViewById(R.id.folder_file_lock_grid);
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
				gridView.setNumColumns(4);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
				gridView.setNumColumns(3);
			}
		}catch(Exception e){

		}
	}

	/**
	 * Show the details of the selected items
	 */
	private void showDetailsDialog(){
		//build dialog
		try{
			// Built with FileUtils.createDialog; the message uses Html.fromHtml so each label can
			// be bold.
			final Dialog dialog = FileUtils.createDialog(SearchResultActivity.this, R.layout.custom_dialog_22, true);	
			TextView dApp = (TextView)dialog.findViewById(R.id.app_name);
			Button dOkButton = (Button)dialog.findViewById(R.id.button1);
			TextView dMessage = (TextView)dialog.findViewById(R.id.dMessage);

			//what to show
			if(selectedItems != null){
				// Several items show only a summed size and a count, so items of 1,000 and 2,500
				// bytes give formatSize(3500) and a count of 2. With one item, Google Drive,
				// OneDrive and Box show fullPath from ResolvePathTask instead of the stored path.
				if(selectedItems.size() > 1){
					//size for multiple items
					long totalSize = 0;
					for(FileItem sData: selectedItems){
						// The selection comes from items, filled by addItem, so each sizeBytes is
						// the byte count read during the search.
						totalSize = totalSize + sData.sizeBytes;
					}

					//show total size and number of items
					dMessage.setText(Html.fromHtml("<br>"
							+ "<b>" + getString(R.string.size) + ":</b>&nbsp;" + 
							FileUtils.formatSize(totalSize, "#,##0.#")
							+ "<br>"
							+ "<b>" + getString(R.string.selected)
							+ ":</b>&nbsp;" + selectedItems.size()
							+ " " + getString(R.string.items) 
							));
				}else if(SearchActivity.searchSource == 0){
					//local items
					FileItem sData = selectedItems.get(0);

					//show message
					dMessage.setText(Html.fromHtml("<br>"
							+ "<b>" + getString(R.string.name) + ":</b>&nbsp;" + 
							sData.name
							+ "<br>"
							+ "<b>" + getString(R.string.created) + ":</b>&nbsp;" + 
							sData.dateText
							+ "<br>"
							+ "<b>" + getString(R.string.size) + ":</b>&nbsp;" + sData.sizeText
							+ "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + sData.path
							+ "<br>" 
							));
				}else if(SearchActivity.searchSource == 3){
					//dropbox item
					FileItem sData = selectedItems.get(0);

					//show message
					dMessage.setText(Html.fromHtml("<br>"
							+ "<b>" + getString(R.string.name) + ":</b>&nbsp;" + 
							sData.name
							+ "<br>"
							+ "<b>" + getString(R.string.created) + ":</b>&nbsp;" + 
							sData.dateText
							+ "<br>"
							+ "<b>" + getString(R.string.size) + ":</b>&nbsp;" + sData.sizeText
							+ "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + sData.path
							+ "<br>" 
							));
				}else{
					//google drive, onedrive or box item
					FileItem sData = selectedItems.get(0);

					//show message
					dMessage.setText(Html.fromHtml("<br>"
							+ "<b>" + getString(R.string.name) + ":</b>&nbsp;" + 
							sData.name
							+ "<br>"
							+ "<b>" + getString(R.string.created) + ":</b>&nbsp;" + 
							sData.dateText
							+ "<br>"
							+ "<b>" + getString(R.string.size) + ":</b>&nbsp;" + sData.sizeText
							+ "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + fullPath
							+ "<br>" 
							));
				}
			}

			//colors
			FileUtils.applyFont(dApp, SearchResultActivity.this);
			FileUtils.applyFont(dMessage, SearchResultActivity.this);

			//set colors
			FileUtils.applyFont(dOkButton, SearchResultActivity.this);

			dOkButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}catch(Exception e){

		}
	}

	/**
	 * Rename dialog prefilled with the current name. A blank or whitespace-only entry just closes
	 * it; otherwise local files are renamed here, and Google Drive, Dropbox and Box items go to a
	 * task that reads newName.
	 */
	private void showRenameDialog(final FileItem item){
		final Dialog dialog1 = new Dialog(SearchResultActivity.this);
		try{
			// requestWindowFeature must be called before setContentView, which is why it sits in
			// its own try ahead of the layout.
			dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}catch(Exception e){

		}
		try{
			dialog1.setContentView(R.layout.custom_dialog_12);
			dialog1.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			final EditText editText = (EditText)dialog1.findViewById(R.id.editText1);
			editText.setText(item.name);
			Button dialogButton = (Button)dialog1.findViewById(R.id.button1);

			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						// Stored in the activity field because DriveRenameTask, DropboxRenameTask
						// and BoxRenameTask read newName rather than taking it as a parameter.
						newName = editText.getText().toString().trim();
						if(!newName.contentEquals("")){
							if(SearchActivity.searchSource == 0){
								//local file
								File file1 = new File(item.path);
								// The new file stays in the same folder: renaming "/sdcard/a.txt"
								// to "b.txt" targets "/sdcard/b.txt".
								String pathParent = file1.getParent();
								File file2 = new File(pathParent + File.separator + newName);

								if(FileUtils.renameTo(file1, file2)){
									//find the item and update
									for(int i=0; i<items.size(); i++){
										// Rows are matched by path, so every row with the old path
										// gets the new path and name; when renameTo returns false
										// nothing in the list changes and no message is shown.
										if(item.path.contentEquals(items.get(i).path)){
											items.get(i).path = pathParent + "/" + newName;
											items.get(i).name = newName;
										}
									}
									adapter.notifyDataSetChanged();

									Toast.makeText(SearchResultActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
									//notify refresh
									FileUtils.vibrate(100, SearchResultActivity.this);
									//clear select mode
									OnClickSelectDone(null);
								}
							}
							if(SearchActivity.searchSource == 1){
								//rename google drive
								//on other threads
								new DriveRenameTask().execute(item);
							}
							if(SearchActivity.searchSource == 3){
								//rename dropbox
								//on other threads
								new DropboxRenameTask().execute(item);
							}
							if(SearchActivity.searchSource == 4){
								//rename box
								//on other threads
								new BoxRenameTask().execute(item);
							}
						}
					}catch(Exception e){
						Toast.makeText(SearchResultActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}
					// The dialog closes whether the rename started, failed or was skipped; cloud
					// results arrive later through each task's finishRename.
					dialog1.dismiss();
				} 
			});

			Button cancelButton = (Button)dialog1.findViewById(R.id.button2);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog1.dismiss();
				} 
			});

			FileUtils.applyFont(editText, SearchResultActivity.this);
			FileUtils.applyFont(dialogButton, SearchResultActivity.this);
			FileUtils.applyFont(cancelButton, SearchResultActivity.this);
			FileUtils.applyFont((TextView)dialog1.findViewById(R.id.textView1), SearchResultActivity.this);
			// Keeps the keyboard up so the name can be edited at once.
			dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog1.show();
		}catch(Exception e){

		}
	}

	/**
	 * Shows the loading bar and, only when a network is available, sets up the OneDrive session
	 * that SearchTask needs. Errors thrown while setting it up are reported to FirebaseCrash.
	 */
	private void connectOneDrive(){
		//show wait
		loadingBar = (ProgressBar)findViewById(R.id.barloading);
		if(loadingBar != null){
			loadingBar.setVisibility(View.VISIBLE);
		}

		try{
			//check for connectivity
			if(FileUtils.isNetworkAvailable(SearchResultActivity.this)){
				//connect to onedrive
				r boxAccountManager = new r(
						SearchResultActivity.this,
						"YOUR_ONEDRIVE_CLIENT_ID");
				// The listener's first override shows the exception's message and hides the
				// loading bar; the second keeps a new oneDriveClient and starts SearchTask when
				// the status equals ac.CONNECTED, otherwise hides the bar and shows "Not
				// Connected".
				boxAccountManager.a(
						Arrays.asList(AppGlobals.oauthScopes), 
						new t() {
							@Override
							public void a(s exception, Object identity) {
								Toast.makeText(SearchResultActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
								try{
									if(loadingBar != null){
										loadingBar.setVisibility(View.GONE);
									}
								}catch(Exception e){

								}
							}

							@Override
							public void a(ac status, v clientSession, Object identity) {
								if(status == ac.CONNECTED){
									oneDriveClient = new u(clientSession);
									if(oneDriveClient != null){
										searchTask = new SearchTask().execute();
									}
								}else{
									try{
										if(loadingBar != null){
											loadingBar.setVisibility(View.GONE);
										}
									}catch(Exception e){

									}
									Toast.makeText(SearchResultActivity.this, "Not Connected", Toast.LENGTH_LONG).show();
								}
							}
						});
			}
		}catch(Exception e){
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Downloads a OneDrive item into the cache folder and opens the copy. The progress dialog's
	 * cancel button only dismisses the dialog.
	 */
	private void downloadForOpen(FileItem oFile){
		try{
			progressTick = 0;

			progressDialog = FileUtils.createDialog(SearchResultActivity.this, R.layout.progress_1, true);	
			Button cancel = (Button)progressDialog.findViewById(R.id.button1);
			cancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					progressDialog.dismiss();
				}
			});
			progressBar = (ProgressBar)progressDialog.findViewById(R.id.progressBar2);
			progressDialog.show();
		}catch(Exception ignored){

		}

		// The cache folder holds one downloaded file at a time: its old files are deleted before
		// each download, or the folder is created if missing. This runs on the UI thread before
		// the transfer starts.
		final File cacheDir = new File(FileUtils.getCachePath(SearchResultActivity.this));
		if(cacheDir.exists() && cacheDir.isDirectory()){
			for(File file: cacheDir.listFiles()){
				try{
					file.delete();
				}catch(Exception ignored){

				}
			}
		}else{
			//create the folder
			cacheDir.mkdir();
		}
		// Named after the item's display name, so openFile picks a handler from that name's
		// suffix.
		final File outputFile = new File(cacheDir, 
				oFile.name);

		// The item id with "/content?download=true" appended is passed with the output file. The
		// first override dismisses the progress dialog and opens the file, the second shows a
		// failure dialog and dismisses it, and the third moves the bar.
		oneDriveClient.a(oFile.path+"/content?download=true", outputFile, new y() {
			@Override
			public void a(com.e.a.x status) {
				//cleanup
				try{
					if(progressDialog != null){
						progressDialog.dismiss();
					}
				}catch(Exception e){

				}
				openFile(outputFile.getPath());
			}

			@Override
			public void a(aa error, com.e.a.x status) {
				FileUtils.showInfoDialog(SearchResultActivity.this, SearchResultActivity.this.getString(R.string.failed), false, false);

				//cleanup
				try{
					if(progressDialog != null){
						progressDialog.dismiss();
					}
				}catch(Exception e){

				}
			}

			@Override
			public void a(int totalBytes, int remainingBytes, com.e.a.x status) {
				try{
					// The tick is tested before incrementing, so the bar moves on the 1st, 51st,
					// 101st call and so on. Remaining bytes become a completed percentage: a total
					// of 1,000 with 250 left gives 100 - 25 = 75.
					if(progressTick++ % 50 == 0){
						progressBar.setProgress(100-Math.round((((float)remainingBytes/(float)totalBytes)*100)));
					}
				}catch(Exception ignored){

				}
			}
		});
	}

	/**
	 * Back unwinds one layer at a time: select mode first, then an open clipboard or delete
	 * overlay, and only then cancels any running search and finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		//go back
		if(selectMode){
			OnClickSelectDone(null);
		}else{
			if(clipboardMenu != null){
				OnClickHideClipboardMenu(null);
			}else if(deleteMenu != null){
				OnClickHideDeleteMenu(null);
			}else{
				try{
					if(searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING){
						searchTask.cancel(true);
					}
				}catch(Exception ignored){

				}
				leaving = true;
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			}
		}
	}

	/**
	 * Reports the start to Google Analytics unless the "analytics" preference is off, then reacts
	 * to a deletion flagged by the image viewer by dropping that path from items and starting a
	 * new search.
	 */
	@Override
	protected void onStart(){
		super.onStart();

		if(FileUtils.getBooleanPref(SearchResultActivity.this, "analytics", true)){
			GoogleAnalytics.getInstance(SearchResultActivity.this).reportActivityStart(SearchResultActivity.this);
		}

		//refresh the list when flagged
		if(AppGlobals.imageDeleted){
			//reset
			AppGlobals.imageDeleted = false;
			// The flag is cleared before the work so a later onStart does not repeat it; the new
			// SearchTask clears and refills items in any case.
			try{
				//remove the pending item from the list
				if(AppGlobals.deletedImagePath != null){
					//find the item and remove it
					for(int i=0; i < items.size(); i++){
						if(AppGlobals.deletedImagePath.contentEquals(items.get(i).path)){
							//remove
							items.remove(i);
						}
					}
					//refresh list
					adapter.notifyDataSetChanged();
					//reset
					AppGlobals.deletedImagePath = null;
				}
			}catch(Exception e){

			}

			//refresh list
			searchTask = new SearchTask().execute();
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		// Pairs with the start report in onStart, under the same preference.
		if(FileUtils.getBooleanPref(SearchResultActivity.this, "analytics", true)){
			GoogleAnalytics.getInstance(SearchResultActivity.this).reportActivityStop(SearchResultActivity.this);
		}
	}

	/**
	 * Renders FileItem rows as list rows (icon, name, size, date) or grid cells (icon, name) with
	 * the ViewHolder pattern, coloring rows found in selectedItems. It serves both the main
	 * results and the delete confirmation list.
	 */
	private class ResultAdapter extends ArrayAdapter<FileItem> {
		private ArrayList<FileItem> itemList;
		/**
		 * One holder field is shared by all calls and reassigned in every getView, so it carries
		 * no state from one row to the next.
		 */
		private ViewHolder holder;
		/**
		 * Read once at construction, so a mode change takes effect only through a new adapter, as
		 * the sort and setup methods create.
		 */
		private int sortType = FileUtils.getIntPref(SearchResultActivity.this, "sort_type_search", 0);
		final int selectedColor = getResources().getColor(R.color.color_2);
		final int normalColor = getResources().getColor(R.color.color_13);
		final int dimColor = getResources().getColor(R.color.f_color_14);

		public ResultAdapter(Context context, int textViewResourceId, ArrayList<FileItem> objects) {
			super(context, textViewResourceId, objects);
			// The same list ArrayAdapter works on, read here by position.
			this.itemList = objects; 	
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try{
				if(sortType==0){
					//sort as list
					//use holder pattern
					if (v == null) {
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_list, parent, false);

						//populate the holder
						holder = new ViewHolder();
						holder.thumb = (ImageView)v.findViewById(R.id.icon);
						holder.name = (TextView)v.findViewById(R.id.name);
						holder.name.setSelected(true);
						holder.sizeText = (TextView)v.findViewById(R.id.description);
						holder.dateText = (TextView)v.findViewById(R.id.description_2);
						//set holder to the view
						v.setTag(holder);
					}else{
						// A recycled row already carries its holder in its tag, so the
						// findViewById lookups are not repeated.
						holder = (ViewHolder)v.getTag();
					}

					//find and show files
					FileItem item = itemList.get(position);
					if(item != null){
						// The FileItem stored on the thumbnail is what the click listeners read
						// back to open or select the row.
						holder.thumb.setTag(item);
						// setBackground exists from API 16; older releases use the deprecated
						// setBackgroundDrawable.
						if(Build.VERSION.SDK_INT > 15){
							holder.thumb.setBackground(item.icon);
						}else{
							holder.thumb.setBackgroundDrawable(item.icon);
						}
						holder.name.setText(item.name);
						holder.sizeText.setText(item.sizeText);
						holder.dateText.setText(item.dateText);

						//save the path
						holder.path = item.path;

						//check if selected, change the color
						if(selectedItems != null && selectedItems.contains(item)){
							//check it, therefore change the text color
							holder.name.setTextColor(selectedColor);
							holder.sizeText.setTextColor(selectedColor);
							holder.dateText.setTextColor(selectedColor);
						}else{
							//use the default color
							//gray
							holder.name.setTextColor(normalColor);
							// Unselected rows are set back to normal and dimmed colors, needed
							// because a recycled view may still carry the selected color.
							holder.sizeText.setTextColor(dimColor);
							holder.dateText.setTextColor(dimColor);
						}
					}
				}else{
					//sort as grid
					if(v != null){
						//use holder pattern
						holder = (ViewHolder)v.getTag();
					}else{
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_grid, parent, false);
						//populate the holder
						holder = new ViewHolder();
						// Grid cells have no size or date views, so those holder fields stay null
						// and only the name is colored.
						holder.thumb = (ImageView)v.findViewById(R.id.imageView1);
						holder.name = (TextView)v.findViewById(R.id.textView1);
						holder.name.setSelected(true);
						//set holder to the view
						v.setTag(holder);
					}
					//show files
					FileItem item = itemList.get(position);
					if(item != null){
						holder.thumb.setTag(item);
						if(Build.VERSION.SDK_INT > 15){
							holder.thumb.setBackground(item.icon);
						}else{
							holder.thumb.setBackgroundDrawable(item.icon);
						}

						holder.name.setText(item.name);

						//save the path
						holder.path = item.path;

						//check if selected, change the color
						if(selectedItems != null && selectedItems.contains(item)){
							//check it, therefore change the text color
							holder.name.setTextColor(selectedColor);
						}else{
							//use the default color
							//gray
							holder.name.setTextColor(normalColor);
						}
					}
				}
			}catch(Exception e){

			}
			return v;
		}
	}  


	/**
	 * One result row. path depends on the source: an absolute path for local files, the file id
	 * for Google Drive, the "id" field of the search JSON for OneDrive, a slash-separated path for
	 * Dropbox (renameInDropbox splits it), and for Box the value boxItem.c() gave. There is no
	 * equals override, so lists compare FileItems by reference.
	 */
	public class FileItem{
		protected Drawable icon;
		protected String name;
		public String path;
		protected String sizeText;
		/**
		 * Filled by addItem only; sizeText is the already formatted string the rows show.
		 */
		protected long sizeBytes;
		protected String dateText;
	}

	/**
	 * Caches a row's views plus the item's path, which the local open branch passes to openFile.
	 */
	class ViewHolder{
		ImageView thumb;
		TextView name;
		TextView sizeText;
		TextView dateText;
		String path;
	}

	/**
	 * Runs one search: onPreExecute clears results and shows the loading bar, searchAll fills
	 * items on a worker thread, and onPostExecute sorts and binds them.
	 */
	class SearchTask extends AsyncTask <String, Void, Void> {
		/**
		 * Read when the task object is created; it decides list or grid binding at the end.
		 */
		int sortType = FileUtils.getIntPref(SearchResultActivity.this, "sort_type_search", 0);

		@Override
		protected Void doInBackground(String... params) {
			return searchAll(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showSearchResults(result);
		}

		/**
		 * Rebinds only while the activity is not finishing; the title then shows the result count,
		 * so 12 results give the search_result label followed by ": 12".
		 */
		protected void showSearchResults(final Void result){

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean aFinishing = isFinishing();
					try{
						if(!aFinishing){
							//show the result
							Collections.sort(items, nameComparator);
							if(sortType == 0){
								setupListView();
							}else{
								setupGridView();
							}

							//show found counter
							TextView foundText = (TextView)findViewById(R.id.titletext);
							foundText.setText(getString(R.string.search_result) + ": " + items.size());
						}
					}catch(Exception e){

					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			try{
				// Nothing is reset when the activity is already finishing.
				if(isFinishing()){

					//finish
				}else{
					//do as little as possible
					try{
						// Reloaded for each search because the setup methods start this field when
						// revealing results.
						fadeInAnimation = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.fade_in_2);

						// Clearing items and then the adapter act on the same list, since the
						// adapter wraps items; the second call runs only if something is left.
						if(items != null && !items.isEmpty()){
							items.clear();
						}
						//refresh the list for items
						if(adapter != null && !adapter.isEmpty()){
							adapter.clear();
						}
					}catch(Exception e){

					}

					// The list and grid are found here and stay hidden until setup shows the one
					// that matches the mode.
					listView = (ListView)findViewById(R.id.folder_file_lock_list);
					//hide any open list or grid
					if(listView != null){
						listView.setVisibility(View.GONE);
					}

					gridView = (GridView)findViewById(R.id.folder_file_lock_grid);
					if(gridView != null){
						gridView.setVisibility(View.INVISIBLE);
					}

					//show bar loading
					loadingBar = (ProgressBar)findViewById(R.id.barloading);
					// Shown until setupListView or setupGridView hides it.
					if(loadingBar != null){
						loadingBar.setVisibility(View.VISIBLE);
					}
				}
			}catch(Exception e){

			}
		}

		/**
		 * Fills items for the chosen source and file type. Types 1 to 4 load a comma-separated
		 * extension list from preferences, with defaults such as "txt,xml,doc,..." for documents;
		 * type 0 leaves it empty, which local search turns into "*". Exceptions are caught here,
		 * so unless cancelled the task ends in showSearchResults with whatever items were posted.
		 */
		protected Void searchAll(String... params){
			try{
				// Raises the worker thread to normal priority for the search.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				//set file filter extensions from shared preferences
				String fileExtension = "";

				if(SearchActivity.fileType == 1){
					//images search
					fileExtension = FileUtils.getStringPref(SearchResultActivity.this, "images_types", "bmp,gif,jpg,png,psd,pspimage,thm,tif,yuv");	
				}
				if(SearchActivity.fileType == 2){
					//video
					fileExtension = FileUtils.getStringPref(SearchResultActivity.this, "video_types", "3g2,3gp,asf,asx,avi,flv,mov,mp4,mpg,rm,swf,vob,wmv");
				}
				if(SearchActivity.fileType == 3){
					//audio search
					fileExtension = FileUtils.getStringPref(SearchResultActivity.this, "music_types", "aif,iff,m3u,m4a,mid,mp3,mp4,mpa,ra,wav,wma");
				}
				if(SearchActivity.fileType == 4){
					//documents search
					fileExtension = FileUtils.getStringPref(SearchResultActivity.this, "docs_types", "txt,xml,doc,docx,pps,ppt,pptx,xls,xlsx,html,htm,pdf,chm,epub,mobi,csv,vcf,rtf");
				}

				//search local files
				if(SearchActivity.searchSource == 0){
					//init the utility and find path
					String path = FileUtils.getStringPref(SearchResultActivity.this, "findpath", null);
					// The find binary's path is cached in the "findpath" preference; if absent,
					// detectFindPath runs and, when it returns true, the preference is read again.
					if(path == null){
						boolean binary = FileUtils.detectFindPath(SearchResultActivity.this);
						if(binary){
							path = FileUtils.getStringPref(SearchResultActivity.this, "findpath", null);
						}
					}
					//reset
					ArrayList<String> found = new ArrayList<String>();

					try{
						// An empty search term becomes "*", so a local search without text matches
						// every name the pattern allows.
						if(SearchActivity.searchText == null){
							SearchActivity.searchText = "";
						}
						if(SearchActivity.searchText.contentEquals("")){
							SearchActivity.searchText = "*";
						}

						//reset start dir
						if(SearchActivity.startPath == null){
							SearchActivity.startPath = "/";
						}
						// The start folder must be absolute; anything else, such as "sdcard",
						// restarts the search at "/".
						if(!SearchActivity.startPath.startsWith("/")){
							SearchActivity.startPath = "/";
						}

						//filetype indicator
						if(SearchActivity.fileType == 0){
							//use *
							fileExtension = "*";
						}

						// buildFindPattern turns the text, extensions and match option into the
						// text appended after the start folder in the shell command.
						String pattern = FileUtils.buildFindPattern(SearchActivity.searchText, fileExtension, SearchActivity.matchOption);

						// With sh -c, the word after the script becomes $0 and the next one $1,
						// and the script quotes "$1", so a start folder with spaces stays one
						// argument.
						if(path != null){
							//run search in the file system; the start folder reaches the shell as its argument $1, not as command text
							String[] cmdarray = {"sh","-c", path + " \"$1\" "+ pattern, "sh", SearchActivity.startPath};

							//run the search
							found.addAll(ShellHelper.runCommand(cmdarray));
						}else{
							//java built-in search

							//extension filter for the selected file type
							ArrayList<String> extensionFilter = null;

							// Without a find binary, the Java search gets an extension list for
							// types 1 to 4 and null for type 0.
							if(SearchActivity.fileType == 1){
								//images search
								extensionFilter = FileUtils.extensionList(fileExtension, SearchResultActivity.this);	
							}
							if(SearchActivity.fileType == 2){
								//video
								extensionFilter = FileUtils.extensionList(fileExtension, SearchResultActivity.this);
							}
							if(SearchActivity.fileType == 3){
								//audio search
								extensionFilter = FileUtils.extensionList(fileExtension, SearchResultActivity.this);
							}
							if(SearchActivity.fileType == 4){
								//documents search
								extensionFilter = FileUtils.extensionList(fileExtension, SearchResultActivity.this);
							}

							//search
							found.addAll(FileUtils.searchFiles(
									SearchActivity.searchText,
									new File(SearchActivity.startPath),
									extensionFilter,
									new ArrayList<String>(),
									SearchActivity.matchOption));
						}
					}catch(Exception e){
						// Reported, but the finally block still lists whatever was found before
						// the failure.
						FirebaseCrash.report(e);
					} finally{
						//list found files
						for(String f: found){
							//show as details
							File found1 = new File(f);

							// Each found path becomes a row with size and modified time read from
							// the file and an icon chosen by name.
							currentIcon = iconForName(found1.getName());
							//show this item
							addItem(currentIcon, found1.getName(), found1.length(), 
									FileUtils.formatSize(found1.length(), "#,##0.#"), (String)DateFormat.format(dateFormat, found1.lastModified()),
									found1.getPath());
						}
					}
				}
				if(SearchActivity.searchSource == 1){
					//google drive
					if(driveHelper == null){
						driveHelper = new DriveHelper();
					}
					// The Drive service is built once, from the account saved under
					// "google_drive_username", and reused by the later tasks.
					if(driveService == null){
						//base the account on the saved driveUsername
						String driveUsername = FileUtils.getStringPref(SearchResultActivity.this, 
								"google_drive_username", null);

						driveService = driveHelper.getDriveService(driveHelper.getCredential(SearchResultActivity.this, driveUsername));
					}

					//search google drive
					if(SearchActivity.searchText == null){
						SearchActivity.searchText = "";
					}
					//trim spaces before and after
					SearchActivity.searchText = SearchActivity.searchText.trim();

					// buildDriveQuery gets the trimmed text, the extension list and the match
					// option; listFiles below asks for the "nextPageToken, files" fields.
					String pattern = FileUtils.buildDriveQuery(SearchActivity.searchText, fileExtension, SearchActivity.matchOption);

					for(com.google.api.services.drive.model.File gFile : driveHelper.listFiles(driveService, pattern, "nextPageToken, files")) {
						try{
							// Folders (MIME type application/vnd.google-apps.folder) are skipped,
							// and an error in one entry, such as a missing size or date, skips
							// only that entry. The file id is stored as the path.
							if(gFile != null && gFile.getMimeType() != null && !gFile.getMimeType().contentEquals("application/vnd.google-apps.folder")){
								//add only files

								currentIcon = iconForName(gFile.getName());
								//show this item
								addItem(currentIcon, gFile.getName(), gFile.getSize(), 
										FileUtils.formatSize(gFile.getSize(), "#,##0.#"), 
										(String)DateFormat.format(dateFormat, gFile.getCreatedTime().getValue()),
										gFile.getId());
							}
						}catch(Exception e){

						}
					}
				}
				// Searches by URL-encoded text with a limit of 1000; unlike the Google Drive and
				// Box branches, searchText is not trimmed here.
				if(SearchActivity.searchSource == 2){
					//onedrive

					z request = oneDriveClient.c("me/skydrive/search?q=" + java.net.URLEncoder.encode(SearchActivity.searchText, "UTF-8") + "&limit=1000");

					try{
						// Any exception in this try, such as an entry whose size or date does not
						// parse, ends the loop for the remaining entries and is reported.
						JSONObject json = request.a();
						JSONArray jData = json.getJSONArray("data");
						for(int i=0; i<jData.length(); i++){
							JSONObject jObject = (JSONObject)jData.get(i);

							String name = jObject.optString("name");
							// The pattern's Z accepts RFC 822 offsets such as "+0000".
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
							//get the timestamp
							Date created = formatter.parse(jObject.optString("created_time"));

							// Folders and albums are skipped; every other entry type is kept.
							if(!jObject.optString("type").contentEquals("folder") && !jObject.optString("type").contentEquals("album")){
								//get file only

								//check file extension
								if(!fileExtension.contentEquals("")){
									String[] extensions = fileExtension.split(",");
									for(String e: extensions){
										// With fileExtension "jpg,png", "a.png" matches on the
										// second extension; break stops after the first match so
										// an entry is added at most once.
										if(name.endsWith("." + e)){
											//show this file
											currentIcon = iconForName(name);
											//show this item
											addItem(currentIcon, name, Long.valueOf(jObject.optString("size")), 
													FileUtils.formatSize(Long.valueOf(jObject.optString("size")), "#,##0.#"), 
													(String)DateFormat.format(dateFormat, created.getTime()),
													jObject.optString("id"));
											break;
										}
									}
								}else{
									//no filtering
									currentIcon = iconForName(name);
									//show this item
									addItem(currentIcon, name, Long.valueOf(jObject.optString("size")), 
											FileUtils.formatSize(Long.valueOf(jObject.optString("size")), "#,##0.#"), 
											(String)DateFormat.format(dateFormat, created.getTime()),
											jObject.optString("id"));
								}
							}
						}
					}catch(Exception e){
						//no items or failed
						FirebaseCrash.report(e);
					}

				}
				if(SearchActivity.searchSource == 3){
					//search dropbox
					try{
						// Created through FileUtils.getDropboxClient on first use and kept for
						// downloads, renames and deletes.
						if(dropboxClient == null){
							dropboxClient = FileUtils.getDropboxClient(SearchResultActivity.this);
						}

						for(am result: dropboxClient.a().c("", SearchActivity.searchText).a(ao.FILENAME).a(900L).a().a()){
							try{
								ab item = result.a();
								// Each result's metadata is read back through its JSON text, using
								// its ".tag", "size" and "client_modified" keys.
								JSONObject aFile = new JSONObject(item.toString());

								//show only files not folders
								if(!aFile.getString(".tag").contentEquals("folder")){	
									//get size
									int size = 0;
									// A size that cannot be read leaves 0 and a date that cannot
									// be read leaves null, shown as an empty date; the item is
									// still added.
									Date lastModified = null;
									try {
										size = FileUtils.parseInt(aFile.getString("size"), 0);

										//get the timestamp
										lastModified = FileUtils.parseDropboxDate(aFile.getString("client_modified"));

										currentIcon = iconForName(item.a());
									}catch (Exception e) {
									}

									currentIcon = iconForName(item.a());
									//show this item
									addItem(currentIcon, item.a(), size, 
											FileUtils.formatSize(size, "#,##0.#"), 
											lastModified != null ? (String)DateFormat.format(dateFormat, lastModified.getTime()) : "", item.b());
								}
							}catch(Exception ex){

							}
						}
					}catch(Exception e){
						FirebaseCrash.report(e);
					}
				}
				if(SearchActivity.searchSource == 4){
					//search box

					if(boxSession == null){
						// Created by ManagerBoxActivity.createBoxClient on first use and kept for
						// later tasks.
						boxSession = ManagerBoxActivity.createBoxClient(SearchResultActivity.this);
					}
					if(SearchActivity.searchText == null){
						SearchActivity.searchText = "";
					}
					//trim spaces before and after
					SearchActivity.searchText = SearchActivity.searchText.trim();

					com.a.a.i boxFolderApi = com.a.a.i.a(boxSession);

					for(com.a.a.j.a_2 boxItem: boxFolderApi.c(SearchActivity.searchText)){
						// Results that are instances of com.a.a.i.a_2 are left out; for the rest a
						// second request fetches "size" and "created_at".
						if(!(boxItem instanceof com.a.a.i.a_2)){
							currentIcon = iconForName(boxItem.a());

							//request length
							com.a.a.h boxFileApi = new com.a.a.h(boxSession, boxItem.c());
							JSONObject fileInfo = new JSONObject(boxFileApi.a("size", "created_at"));

							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
							//get the timestamp
							Date created = formatter.parse(fileInfo.optString("created_at"));
							// There is no per-entry try here, so one failing entry ends the Box
							// search and the outer catch reports it.
							long size = Long.valueOf(fileInfo.optString("size"));

							//show this item
							addItem(currentIcon, boxItem.a(), size, 
									FileUtils.formatSize(size, "#,##0.#"), 
									(String)DateFormat.format(dateFormat, created.getTime()),
									boxItem.c());
						}
					}
				}
			}catch(Exception e){
				FirebaseCrash.report(e);
			}
			return null;
		}
	}

	/**
	 * Shows the delete confirmation: publishProgress makes onProgressUpdate attach the overlay
	 * with a spinner, the worker copies the selection into matches, and onPostExecute lists them
	 * sorted with the confirm text.
	 */
	class PrepareDeleteTask extends AsyncTask <Void, Void, Void> {
		Animation fadeIn = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.fade_in);
		ArrayList<FileItem> matches;
		/**
		 * Its own adapter field, separate from the activity's, so the main list's adapter is left
		 * untouched.
		 */
		ResultAdapter adapter;
		ProgressBar loader;
		ListView list;

		@Override
		protected Void doInBackground(Void... params) {
			return collectDeleteItems(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showDeleteConfirm(result);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... result) {
			showDeleteOverlay(result);
		}

		protected void showDeleteConfirm(final Void result){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!isFinishing()){
						//show the result
						try{
							// Relies on AsyncTask delivering the progress update, and with it
							// deleteMenu, before the result; the addItemTo runnables are queued
							// before the result too, so matches is complete here.
							Collections.sort(matches, nameComparator);

							try{
								//list
								adapter = new ResultAdapter(SearchResultActivity.this, R.layout.folder_file_row_list, matches);

								// The adapter still picks list or grid rows from
								// "sort_type_search", not from the layout id passed here.
								if(list != null && adapter != null){
									list.setCacheColorHint(0);
									list.setAdapter(adapter);

									//show the list
									list.setVisibility(View.VISIBLE);
									list.startAnimation(fadeIn);
								}
							}catch(Exception e){

							}

							//hide the bar
							if(loader != null){
								loader.setVisibility(View.GONE);
							}

							((TextView)deleteMenu.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));

							//set colors
							FileUtils.applyFont((TextView)deleteMenu.findViewById(R.id.textView1), SearchResultActivity.this);
							FileUtils.applyFont((Button)deleteMenu.findViewById(R.id.button1), SearchResultActivity.this);
							FileUtils.applyFont((Button)deleteMenu.findViewById(R.id.button2), SearchResultActivity.this);
						}catch(Exception e){

						}
					}
				}
			});
		}

		protected Void collectDeleteItems(Void... params){
			try{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				//progress
				publishProgress();

				// Created on the worker thread and filled on the UI thread through addItemTo.
				matches = new ArrayList<FileItem>();

				if(selectedItems != null){
					for(FileItem item: selectedItems){
						try{
							//get the icon
							currentIcon = iconForName(item.name);
							//add to list
							addItemTo(currentIcon, item.name, item.sizeText, item.dateText,
									item.path, matches);
						}catch(Exception e){

						}
					}
				}
			}catch(Exception e){
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showDeleteOverlay(Void... result){
			try{
				FrameLayout parentLayout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.MATCH_PARENT);

				deleteMenu = (RelativeLayout)View.inflate(SearchResultActivity.this, R.layout.menu_4, null);
				list = (ListView)deleteMenu.findViewById(R.id.listview1);
				if(list != null){
					list.setVisibility(View.GONE);
				}
				// The overlay's list stays hidden and its loader spins until showDeleteConfirm
				// binds the entries.
				loader = (ProgressBar)deleteMenu.findViewById(R.id.progress_loader);

				//get the mainbar and add as padding
				RelativeLayout mainbar = (RelativeLayout)findViewById(R.id.maintitlebar);
				int titlebarHeight = mainbar.getHeight();

				// Padded by the title bar's height so the overlay starts below the title bar.
				deleteMenu.setPadding(0, titlebarHeight, 0, 0);
				parentLayout.addView(deleteMenu, layoutParams);

				//animate
				Animation a = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.tr_from_right_to_left_1);
				deleteMenu.startAnimation(a);
			}catch(Exception e){

			}
		}
	}

	/**
	 * Deletes the selected items from their source, then removes them from items if no call threw.
	 */
	class DeleteTask extends AsyncTask <String, Void, Void> {
		boolean failed;
		ArrayList<FileItem> selected;

		@Override
		protected Void doInBackground(String... params) {
			return deleteSelected(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishDelete(result);
		}

		@Override
		protected void onPreExecute() {
			// The selection is copied before the worker starts, so leaving select mode or changing
			// the selection later does not change what is deleted.
			if(selectedItems != null) selected = new ArrayList<FileItem>(selectedItems);
		}

		@Override
		protected void onProgressUpdate(Void... result) {
			showDeleteProgress(result);
		}

		protected void finishDelete(final Void result){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!isFinishing()){
						//show the result
						try{
							//hide the loading bar
							if(loadingBar != null){
								loadingBar.setVisibility(View.GONE);
							}

							// On failure no row is removed; the failure toast shows and select
							// mode ends.
							if(failed){
								Toast.makeText(SearchResultActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
								OnClickSelectDone(null);
								return;
							}

							Toast.makeText(SearchResultActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
							//remove those deleted from items and refresh the list
							for(int i=0; i< items.size(); i++){
								// Removing shifts later rows left, so i is stepped back to recheck
								// the same index: with items [A, B, C] and a snapshot of [A, B], A
								// goes at 0, B then sits at 0 and goes, leaving [C].
								if(selected.contains(items.get(i))){
									//delete it
									items.remove(i);
									i--;
								}
							}

							adapter.notifyDataSetChanged();

							//clean up
							OnClickSelectDone(null);

							//refresh list
							FileUtils.vibrate(100, SearchResultActivity.this);
						}catch(Exception e){

						}
					}
				}
			});
		}

		/**
		 * Deletes each snapshot item by source. The first exception stops the loop, is reported
		 * and sets failed, so items after it are not attempted.
		 */
		protected Void deleteSelected(String... params){
			//delete the selected items
			try{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				//progress
				publishProgress();

				if(SearchActivity.searchSource == 0){
					if(selected != null){
						for(FileItem sFile: selected){
							// Local files first try File.delete and fall back to FileDeleter with
							// the content resolver when that returns false.
							File deleteFile = new File(sFile.path);
							//delete as normal
							if(!deleteFile.delete()){
								//delete using content resolver
								new FileDeleter(getContentResolver()).delete(deleteFile);
							}
						}
					}
				}

				if(SearchActivity.searchSource == 1){
					if(selected != null && selected.size() > 0){
						//from google drive
						for(FileItem sItem: selected){
							// Google Drive deletes by file id through the files().delete request
							// of the Drive service.
							driveService.files().delete(sItem.path).execute();
						}
					}
				}

				if(SearchActivity.searchSource == 2){
					//from onedrive
					for(FileItem sItem: selected){
						oneDriveClient.a(sItem.path);
					}
				}

				if(SearchActivity.searchSource == 3){
					//from dropbox
					for(FileItem sItem: selected){
						//Delete the file or folder
						dropboxClient.a().b(sItem.path);
					}
				}

				if(SearchActivity.searchSource == 4){
					//from box
					for(FileItem sItem: selected){
						com.a.a.h boxFileApi = new com.a.a.h(boxSession, sItem.path);
						boxFileApi.a();
					}
				}
			}catch(Exception e){
				FirebaseCrash.report(e);
				failed = true;
			}
			return null;
		}
		/**
		 * Shows the header loading bar while deletion runs; finishDelete hides it.
		 */
		protected void showDeleteProgress(Void... result){
			try{
				if(loadingBar != null){
					loadingBar.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){

			}
		}
	}

	/**
	 * Builds fullPath for the first selected item by walking its parent folders up to the root,
	 * then shows showDetailsDialog or a failure toast. It is started without parameters and reads
	 * selectedItems.get(0).
	 */
	class ResolvePathTask extends AsyncTask<FileItem, Void, Void> {
		private com.google.api.services.drive.model.File driveFile;
		private Dialog waitDialog;
		/**
		 * Set when any lookup throws; finishDetails then shows a toast instead of the dialog.
		 */
		private boolean failed;

		@Override
		protected Void doInBackground(FileItem... params) {
			return resolvePath(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishDetails(result);
		}

		@Override
		protected void onPreExecute() {
			try{
				waitDialog = FileUtils.createDialog(SearchResultActivity.this, R.layout.please_wait, true);	
				Button cancel = (Button)waitDialog.findViewById(R.id.button1);
				cancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						waitDialog.dismiss();
					}
				});
				waitDialog.show();
			}catch(Exception e){

			}

			// fullPath starts empty because each step prepends one folder name.
			fullPath = "";
		}

		protected void finishDetails(final Void result){
			if(failed){
				Toast.makeText(SearchResultActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
			}else{
				showDetailsDialog();
			}
			try{
				if(waitDialog != null){
					waitDialog.dismiss();
				}
			}catch(Exception e){
			}
		}

		protected Void resolvePath(FileItem... params){
			try{
				if(SearchActivity.searchSource == 1){
					//gdrive
					FileItem aItem = selectedItems.get(0);
					// Google Drive: names are prepended until a folder's parent is the root id,
					// then "/" goes in front. With root, Work, Reports, file, the loop adds
					// "Reports/", sees Reports' parent is not the root, adds "Work/", and stops
					// with "/Work/Reports/".
					String rootId = driveHelper.getRootFolder(driveService).get("id").toString();
					driveFile = driveHelper.getFile(driveService, aItem.path);

					String parentId = driveHelper.getFileWithParents(driveService, aItem.path).getParents().get(0);
					while(!leaving){
						com.google.api.services.drive.model.File pFile = driveHelper.getFile(driveService, parentId);
						fullPath = pFile.getName() + "/" + fullPath;
						try{
							if(driveHelper.getFileWithParents(driveService, pFile.getId()).getParents().get(0).contentEquals(rootId)){
								fullPath = "/" + fullPath;
								driveFile = null;
								break;
							}
							parentId = driveHelper.getFileWithParents(driveService, pFile.getId()).getParents().get(0);
						}catch(Exception e){
							// A lookup error, such as a folder with no parents, ends the walk with
							// "/" prefixed to what was found so far.
							fullPath = "/" + fullPath;
							break;
						}
					}
				}

				if(SearchActivity.searchSource == 2){
					//onedrive
					FileItem aItem = selectedItems.get(0);

					//get id of parent
					z request = oneDriveClient.c(aItem.path);
					JSONObject json = request.a();

					// OneDrive: the walk follows parent_id and stops once a folder's parent_id
					// equals "SkyDrive"; a lookup error also ends it with "/" in front.
					String parentId = json.optString("parent_id");
					while(!leaving){
						try{
							//get the folder
							request = oneDriveClient.c(parentId);
							JSONObject jFolder = request.a();

							//add the name to the list
							fullPath = jFolder.optString("name") + "/" + fullPath;

							if(jFolder.optString("parent_id").contentEquals("SkyDrive")){
								fullPath = "/" + fullPath;
								break;
							}
							parentId = jFolder.optString("parent_id");
						}catch(Exception e){
							fullPath = "/" + fullPath;
							break;
						}
					}
					// Keeps only the text after the first "SkyDrive" in the built path; if none is
					// there, index 1 does not exist and the outer catch sets failed.
					fullPath = fullPath.split("SkyDrive", 2)[1];
				}

				if(SearchActivity.searchSource == 4){
					//box
					String rootId = com.a.a.i.a(boxSession).c();

					FileItem aItem = selectedItems.get(0);
					com.a.a.h boxFileApi = new com.a.a.h(boxSession, aItem.path);
					// Box: the walk starts from the file's "parent" object and prepends folder
					// names until the parent id equals the root folder id; a file directly in the
					// root ends as "/".
					JSONObject file = new JSONObject(boxFileApi.a(new String[]{"parent"}));
					JSONObject parent = new JSONObject(file.optString("parent"));
					String parentId = parent.optString("id");

					while(!leaving){
						if(!parentId.contentEquals(rootId)){
							com.a.a.i boxFolderApi = new com.a.a.i(boxSession, parentId);
							JSONObject folder = new JSONObject(boxFolderApi.a("name", "parent"));
							parent = new JSONObject(folder.optString("parent"));
							//next parent
							parentId = parent.optString("id");

							//show
							fullPath = folder.optString("name") + "/" + fullPath;
						}

						try{
							if(rootId.contentEquals(parentId)){
								fullPath = "/" + fullPath;
								driveFile = null;
								break;
							}
							//in case of exception
							parentId = parent.optString("id");
						}catch(Exception e){
							fullPath = "/" + fullPath;
							break;
						}
					}
				}

			}catch(Exception e){
				FirebaseCrash.report(e);
				failed = true;
			}
			return null;
		}
	}

	/**
	 * Writes Google Drive download progress to the shared progressBar while the state is
	 * MEDIA_IN_PROGRESS; getProgress is a fraction, so 0.42 becomes 42.
	 */
	class DriveDownloadListener implements com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener {
		@Override
		public void progressChanged(com.google.api.client.googleapis.media.MediaHttpDownloader downloader) {
			//progress bar
			switch(downloader.getDownloadState()){
			case MEDIA_IN_PROGRESS:
				try{
					progressBar.setProgress (((int)(100*downloader.getProgress())));
				}catch(Exception ignored){

				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Downloads a Google Drive item into the cache folder and opens the copy in onPostExecute;
	 * failure shows a toast instead.
	 */
	class GoogleDriveDownloadTask extends AsyncTask <FileItem, Void, Void> {
		private File localFile;
		private com.google.api.services.drive.model.File driveFile;
		/**
		 * Shadows the activity's progressDialog; only progressBar is shared, rebound in
		 * onPreExecute so DriveDownloadListener moves this dialog's bar.
		 */
		private Dialog progressDialog;
		private boolean failed;

		@Override
		protected Void doInBackground(FileItem... params) {
			return downloadFromDrive(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishDownload(result);
		}

		@Override
		protected void onPreExecute() {
			try{
				progressDialog = FileUtils.createDialog(SearchResultActivity.this, R.layout.progress_1, true);	
				Button cancel = (Button)progressDialog.findViewById(R.id.button1);
				cancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						progressDialog.dismiss();
					}
				});
				progressBar = (ProgressBar)progressDialog.findViewById(R.id.progressBar2);
				progressDialog.show();
			}catch(Exception ignored){

			}
		}

		protected void finishDownload(Void done){
			if(failed){
				Toast.makeText(SearchResultActivity.this, 
						getString(R.string.failed), Toast.LENGTH_LONG).show();
			}else{
				//open the file
				openFile(localFile.getPath());
			}

			//cleanup
			try{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}catch(Exception e){

			}
		}

		protected Void downloadFromDrive(FileItem... params){
			try{
				//download to local folder and setup to open
				//delete the old cache files
				final File cacheDir = new File(FileUtils.getCachePath(SearchResultActivity.this));
				if(cacheDir.exists() && cacheDir.isDirectory()){
					for(File file: cacheDir.listFiles()){
						try{
							file.delete();
						}catch(Exception e){

						}
					}
				}else{
					//create the folder
					cacheDir.mkdir();
				}
				// new File(name).getName() keeps only the last segment, so a Drive name containing
				// "/" still yields a file directly in the cache folder.
				localFile = new File(cacheDir, 
						new File(params[0].name).getName());

				//get object
				driveFile = driveHelper.getFile(driveService, params[0].path);

				FileOutputStream fos = new FileOutputStream(localFile);
				try{
					// Fetches the file's v3 media URL in chunks of 524288 bytes (512 KiB),
					// reporting through DriveDownloadListener.
					com.google.api.client.googleapis.media.MediaHttpDownloader downloader = new com.google.api.client.googleapis.media.MediaHttpDownloader(driveService.getRequestFactory().getTransport(),
							driveService.getRequestFactory().getInitializer());
					//register
					downloader.setProgressListener(new DriveDownloadListener());
					//set chunk
					downloader.setChunkSize(524288);
					downloader.download(new com.google.api.client.http.GenericUrl("https://www.googleapis.com/drive/v3/files/"+driveFile.getId()+"?alt=media"), fos);
				}finally{
					// Closed in finally even when the download throws; failed then makes
					// finishDownload show a toast instead of opening.
					fos.close();
				}
			}catch(Exception e){
				failed = true;
			}	
			return null;
		}
	}

	/**
	 * Renames a Google Drive file to newName. Success is signalled by updatedFile being non-null;
	 * errors are only reported, so the row update and success toast are skipped.
	 */
	class DriveRenameTask extends AsyncTask <FileItem, Void, Void> {
		Dialog dialog;
		com.google.api.services.drive.model.File updatedFile = null;
		FileItem item;

		@Override
		protected Void doInBackground(FileItem... params) {
			return renameInDrive(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishRename(result);
		}

		@Override
		protected void onPreExecute() {
			try{
				dialog = FileUtils.createDialog(SearchResultActivity.this, R.layout.please_wait, true);	
				Button cancel = (Button)dialog.findViewById(R.id.button1);
				cancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}catch(Exception e){

			}
		}

		/**
		 * Dismisses the wait dialog, updates the row name on success, then refreshes and leaves
		 * select mode either way.
		 */
		protected void finishRename(Void done){
			//manual refresh
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						if(dialog != null){
							dialog.dismiss();
						}
					}catch(Exception e){

					}
					try{
						//find the item and update
						for(int i=0; i<items.size(); i++){
							// items is searched for the very object that was renamed, by
							// reference.
							if(updatedFile != null && items.get(i) == item){
								items.get(i).name = newName;
								break;
							}
						}
						adapter.notifyDataSetChanged();

						//refresh
						FileUtils.vibrate(100, SearchResultActivity.this);

						//clear select mode
						OnClickSelectDone(null);
						if(updatedFile != null){
							Toast.makeText(SearchResultActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
						}
					}catch(Exception e){

					}
				}
			});
		}

		protected Void renameInDrive(FileItem... params){
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try{
				com.google.api.services.drive.model.File fileUpdate = new com.google.api.services.drive.model.File();

				item = params[0];
				fileUpdate.setName(newName);

				Drive.Files.Update request = driveService.files().update(item.path, fileUpdate);
				// Asks Drive to return only the name field of the updated file.
				request.setFields("name");

				updatedFile = request.execute();
			}catch(Exception e){
				FirebaseCrash.report(e);
			}
			return null;
		}
	}

	/**
	 * Renames a Dropbox entry inside its folder; on success both the row's name and its path
	 * change, since the Dropbox path ends with the name.
	 */
	private class DropboxRenameTask extends AsyncTask <FileItem, Void, Void> {
		boolean failed;
		Dialog dialog;
		FileItem item;
		String pathParent;

		@Override
		protected Void doInBackground(FileItem... params) {
			return renameInDropbox(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishRename(result);
		}

		@Override
		protected void onPreExecute() {
			try{
				dialog = FileUtils.createDialog(SearchResultActivity.this, R.layout.please_wait, true);	
				Button cancel = (Button)dialog.findViewById(R.id.button1);
				cancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}catch(Exception e){

			}
		}

		protected void finishRename(Void done){
			//manual refresh
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						if(dialog != null){
							dialog.dismiss();
						}
					}catch(Exception e){

					}

					try{
						//find the item and update
						for(int i=0; i<items.size(); i++){
							// Matched by reference; nothing changes on failure, but the list still
							// refreshes and select mode ends.
							if(!failed && items.get(i) == item){
								items.get(i).name = newName;
								items.get(i).path = pathParent + "/" + newName;
								break;
							}
						}
						adapter.notifyDataSetChanged();

						//refresh
						FileUtils.vibrate(100, SearchResultActivity.this);

						//clear select mode
						OnClickSelectDone(null);
					}catch(Exception e){

					}
				}
			});
		}

		protected Void renameInDropbox(FileItem... params){
			try{
				item = params[0];

				// The parent is everything before the last "/": "/docs/a.txt" gives "/docs", so
				// renaming to "b.txt" targets "/docs/b.txt"; a root entry "/a.txt" gives "" and
				// becomes "/b.txt".
				pathParent = item.path.substring(0, item.path.lastIndexOf("/"));

				//rename the file
				dropboxClient.a().b(item.path, pathParent + "/" + newName);
			}catch(Exception e){
				FirebaseCrash.report(e);
				failed = true;
			}
			return null;
		}
	}

	/**
	 * Renames a Box item to newName; on success only the row's name changes and its path is kept.
	 */
	private class BoxRenameTask extends AsyncTask <FileItem, Void, Void> {
		boolean failed;
		Dialog dialog;
		FileItem item;

		@Override
		protected Void doInBackground(FileItem... params) {
			return renameInBox(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishRename(result);
		}

		@Override
		protected void onPreExecute() {
			try{
				dialog = FileUtils.createDialog(SearchResultActivity.this, R.layout.please_wait, true);	
				Button cancel = (Button)dialog.findViewById(R.id.button1);
				cancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}catch(Exception e){

			}
		}

		protected void finishRename(Void done){
			//manual refresh
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						if(dialog != null){
							dialog.dismiss();
						}
					}catch(Exception e){

					}
					try{
						//find the item and update
						for(int i=0; i<items.size(); i++){
							// Matched by reference; nothing changes on failure, but the list still
							// refreshes and select mode ends.
							if(!failed && items.get(i) == item){
								items.get(i).name = newName;
								break;
							}
						}
						adapter.notifyDataSetChanged();

						//refresh
						FileUtils.vibrate(100, SearchResultActivity.this);

						//clear select mode
						OnClickSelectDone(null);
					}catch(Exception e){

					}
				}
			});
		}

		protected Void renameInBox(FileItem... params){
			try{
				item = params[0];

				//rename the file
				com.a.a.h boxFileApi = new com.a.a.h(boxSession, item.path);
				boxFileApi.a(newName);
			}catch(Exception e){
				FirebaseCrash.report(e);
				failed = true;
			}
			return null;
		}
	}

	/**
	 * Downloads a Dropbox file to the cache folder and opens it. It reuses the activity's
	 * progressDialog and progressBar, though nothing in this task moves the bar.
	 */
	class DropboxDownloadTask extends AsyncTask <FileItem, Void, Void> {
		File outputFile;
		boolean failed;

		@Override
		protected Void doInBackground(FileItem... params) {
			return downloadToCache(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishDownload(result);
		}

		@Override
		protected void onPreExecute() {
			try{
				progressDialog = FileUtils.createDialog(SearchResultActivity.this, R.layout.progress_1, true);	
				Button cancel = (Button)progressDialog.findViewById(R.id.button1);
				cancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						progressDialog.dismiss();
					}
				});
				progressBar = (ProgressBar)progressDialog.findViewById(R.id.progressBar2);
				progressDialog.show();
			}catch(Exception ignored){

			}
		}

		/**
		 * Opens the cache copy through openFile, which picks a handler from the file name.
		 */
		protected void finishDownload(Void done){
			if(failed){
				Toast.makeText(SearchResultActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
			}else{
				//open the file
				openFile(outputFile.getPath());
			}

			try{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}catch(Exception e){

			}
		}

		/**
		 * Same cache clearing as the other downloads. An error while writing is reported and sets
		 * failed; an error before that, such as in creating the folder, sets failed without a
		 * report.
		 */
		protected Void downloadToCache(FileItem... files){
			try{
				final File cacheDir = new File(FileUtils.getCachePath(SearchResultActivity.this));
				if(cacheDir.exists() && cacheDir.isDirectory()){
					for(File file: cacheDir.listFiles()){
						try{
							file.delete();
						}catch(Exception ignored){

						}
					}
				}else{
					//create the folder
					cacheDir.mkdir();
				}
				outputFile = new File(cacheDir, 
						files[0].name);

				//do the download
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(outputFile);
					dropboxClient.a().c(files[0].path)
					.a(outputStream);
				} catch (Exception e) {
					FirebaseCrash.report(e);
					failed = true;
				} finally {
					if(outputStream != null){
						try {
							outputStream.close();
						} catch (IOException e) {
						}
					}
				}
			}catch(Exception e){
				failed = true;
			}
			return null;
		}
	}

	/**
	 * Box counterpart of DropboxDownloadTask; progressListener passes its progress to the shared
	 * bar.
	 */
	class BoxDownloadTask extends AsyncTask <FileItem, Void, Void> {
		File outputFile;
		boolean failed;

		@Override
		protected Void doInBackground(FileItem... params) {
			return downloadToCache(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishDownload(result);
		}

		@Override
		protected void onPreExecute() {
			try{
				progressDialog = FileUtils.createDialog(SearchResultActivity.this, R.layout.progress_1, true);	
				Button cancel = (Button)progressDialog.findViewById(R.id.button1);
				cancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						progressDialog.dismiss();
					}
				});
				progressBar = (ProgressBar)progressDialog.findViewById(R.id.progressBar2);
				progressDialog.show();
			}catch(Exception ignored){

			}
		}

		protected void finishDownload(Void done){
			if(failed){
				Toast.makeText(SearchResultActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
			}else{
				//open the file
				openFile(outputFile.getPath());
			}

			try{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}catch(Exception e){

			}
		}

		protected Void downloadToCache(FileItem... files){
			try{
				final File cacheDir = new File(FileUtils.getCachePath(SearchResultActivity.this));
				if(cacheDir.exists() && cacheDir.isDirectory()){
					for(File file: cacheDir.listFiles()){
						try{
							file.delete();
						}catch(Exception ignored){

						}
					}
				}else{
					//create the folder
					cacheDir.mkdir();
				}
				// Named after the item's display name, replacing whatever the cache held before.
				outputFile = new File(cacheDir, 
						files[0].name);

				//do the download
				FileOutputStream outFile = null;
				try{
					outFile = new FileOutputStream(outputFile);
					com.a.a.h fileApi = new com.a.a.h(boxSession, files[0].path);
					// The shared progressListener receives progress for this download.
					fileApi.a(outFile, progressListener);
				}catch(Exception e){
					failed = true;
				}finally{
					if(outFile != null){
						try{
							outFile.close();
						}catch(IOException ignored){
						}
					}
				}
			}catch(Exception e){
				failed = true;
			}
			return null;
		}
	}

	/**
	 * Throttled progress handler for Box downloads. The tick is tested before incrementing, so
	 * from 0 the first 11 calls are skipped and the 12th updates the bar, then the count restarts.
	 * The percentage uses long arithmetic: 3,000 of 12,000 gives 300000 / 12000 = 25.
	 */
	x progressListener = new x() {
		@Override
		public void a(long alreadyUploaded, long total) {
			//progress
			if(progressTick++ > 10){
				progressTick  = 0;
				int progress = (int)(100*alreadyUploaded/total);
				try{
					progressBar.setProgress (progress);
				}catch(Exception ignored){

				}
			}
		}
	};

}
