/*
 * Shows the contents of a OneDrive account as a list or grid and lets the user open, rename,
 * delete, cut, copy and paste items and create folders. onCreate loads icons and preferences, then
 * connectOneDrive builds oneDriveClient from the session handed to its listener. loadFolder
 * fetches one folder's entries into items, sorts them with folders first and hands them to a
 * FileAdapter. Navigation lives in folderPath as "id||name" strings, which drive both navigateUp
 * and the breadcrumb bar, and a null currentFolderId stands for the root. selectMode and
 * selectedItems feed the overlay menus, while clipboardItems and the clipboard_operation
 * preference carry a cut or copy across folders until PasteTask runs it.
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

import com.e.a.aa;
import com.e.a.ab;
import com.e.a.ac;
import com.e.a.r;
import com.e.a.s;
import com.e.a.t;
import com.e.a.u;
import com.e.a.v;
import com.e.a.x;
import com.e.a.y;
import com.e.a.z;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.manage.AudioPlayService;
import com.valvorio.filemanager.manage.AudioPlayerActivity;
import com.valvorio.filemanager.manage.VideoPlayerActivity;

import java.io.File;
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
public class ManagerOneDriveActivity extends Activity{

	/**
	 * Built from the session when the connection listener reports CONNECTED and used for every
	 * remote call after that; it stays null until then.
	 */
	private u oneDriveClient;
	/**
	 * A null currentFolderId means the root, which loadFolder replaces with rootFolderId, read
	 * from the "onedrive_root_folder_id" preference.
	 */
	private String accessToken, dateFormatPattern, currentFolderId, rootFolderId;
	/**
	 * items backs the visible adapter and is rebuilt on every loadFolder. selectedItems holds
	 * references to entries of items and FileItem has no equals override, so a reload leaves older
	 * selections unmatched. clipboardItems survives folder changes until it is cleared or pasted.
	 */
	private ArrayList<FileItem> items, selectedItems, clipboardItems;
	private FileAdapter adapter;
	private Drawable videoIcon, audioIcon, imageIcon, textIcon, excelIcon, wordIcon;
	private Drawable epubIcon, xmlIcon, htmlIcon, compressedIcon, zipIcon, pdfIcon, fileIcon, currentIcon, folderIcon, defaultAppIcon;
	/**
	 * Scroll state of the list, saved when entering a folder and applied only when
	 * restoreListState has been set by navigateUp.
	 */
	private Parcelable listState;
	private ListView listView;
	private GridView gridView;
	private Animation fadeInAnimation;
	/**
	 * When suppressOpen is true, a finished download is not opened.
	 */
	private boolean restoreListState, selectMode, selectAllChecked, suppressOpen;
	/**
	 * Overlay views added to the content frame; each is null while hidden, and onBackPressed uses
	 * that to decide what to close.
	 */
	private RelativeLayout selectMenuView, clipboardMenuView, deleteMenuView, copyMenuView;
	private TextView selectedCountText;
	private FileItem renameTarget;
	/**
	 * Counts download progress callbacks so that only some of them update the bar.
	 */
	private int progressCounter;
	private Dialog progressDialog;
	/**
	 * Breadcrumb stack of "id||name" strings with the root excluded; an empty stack means the root
	 * folder is shown.
	 */
	private ArrayList<String> folderPath;
	private ProgressBar downloadProgressBar, loadingBar;


	/**
	 * Creates the three item lists and folderPath, reads the date format and loads every file-type
	 * icon once so that all rows share them. It then sets the layout toggle buttons from sort_type
	 * and starts the connection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_file_list);
		FileUtils.applyFont((TextView) findViewById(R.id.titletext), this);
		items = new ArrayList<FileItem>();
		selectedItems = new ArrayList<FileItem>();
		clipboardItems = new ArrayList<FileItem>();
		folderPath = new ArrayList<String>();
		// The default format is used when the preference is unset.
		dateFormatPattern = 
				FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
		folderIcon = getResources().
				getDrawable(R.drawable.folder);
		defaultAppIcon = getResources().
				getDrawable(R.drawable.default_app_icon);
		videoIcon = getResources().
				getDrawable(R.drawable.file_video);
		audioIcon = getResources().
				getDrawable(R.drawable.file_audio);
		imageIcon = getResources().
				getDrawable(R.drawable.file_image);
		textIcon = getResources().
				getDrawable(R.drawable.file_txt);
		excelIcon = getResources().
				getDrawable(R.drawable.file_excel);
		wordIcon = getResources().
				getDrawable(R.drawable.file_msword);
		epubIcon = getResources().
				getDrawable(R.drawable.file_epub);
		xmlIcon = getResources().
				getDrawable(R.drawable.file_xml);
		htmlIcon = getResources().
				getDrawable(R.drawable.file_html);
		compressedIcon = getResources().
				getDrawable(R.drawable.file_compressed);
		zipIcon = getResources().
				getDrawable(R.drawable.file_zip);
		pdfIcon = getResources().
				getDrawable(R.drawable.file_pdf);
		fileIcon = getResources().
				getDrawable(R.drawable.file);
		// currentIcon is shared scratch for the most recently chosen file icon.
		currentIcon = fileIcon;
		try{
			// sort_type 0 means the list layout and any other value the grid; OnClickSortList and
			// OnClickSortGrid toggle the same two buttons the same way. The try ignores missing
			// views.
			if(FileUtils.getIntPref(this, "sort_type", 0)==0){
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			}
			else{
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			}
			((ImageView) findViewById(R.id.titleicon_ind)).
			setBackgroundResource(R.drawable.onedrive_ind);
		}catch (Exception e) {		}
		// No folder is loaded here; the first load happens only inside the connection listener.
		connectOneDrive();
	}


	/**
	 * Leaves the screen at once whatever the folder depth, unlike the back key, which climbs
	 * folderPath first.
	 */
	public void goBack(View v) {
		FileUtils.beforeExit(this);
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}


	/**
	 * Goes up one level, exactly as the back key does when no overlay or selection is open.
	 */
	public void onClickBackOneStep(View v){
		navigateUp();
	}


	/**
	 * Shows the loading bar, then, when the network check passes, passes AppGlobals.oauthScopes
	 * and a listener to r's a(...). The listener's first a(...) toasts the message from s and
	 * hides the bar. The second stores accessToken and builds oneDriveClient when the status is
	 * ac.CONNECTED, then loads the saved root folder. With no network, or with any other status, a
	 * "Not Connected" toast appears and nothing is loaded.
	 */
	private void connectOneDrive() {
		loadingBar = (ProgressBar)findViewById(R.id.barloading);
		if(loadingBar!=null) loadingBar.setVisibility(View.VISIBLE);
		try{
			if(FileUtils.isNetworkAvailable(this)){
				(new r(this,
						"YOUR_ONEDRIVE_CLIENT_ID")).a(
								Arrays.asList(
										AppGlobals.oauthScopes), new t(){

											public void a(s status, Object callback) {
												Toast.makeText(ManagerOneDriveActivity.this, status.getMessage(), Toast.LENGTH_LONG).show();
												try{
													if(loadingBar!=null) loadingBar.setVisibility(View.GONE);
												}catch (Exception ignored) {	}

											}


											public void a(ac status, v sessionInfo,  Object callback) {
												if (status == ac.CONNECTED) {
													accessToken = sessionInfo.a();
													oneDriveClient=new u(sessionInfo);
													// When no root id is stored, no folder load starts
													// and the loading bar stays visible.
													rootFolderId = FileUtils.getStringPref(ManagerOneDriveActivity.this, "onedrive_root_folder_id", null);
													if(oneDriveClient!=null && rootFolderId!=null) {
														loadFolder(rootFolderId);
													}
												}
												else{
													try{
														if(loadingBar!=null) loadingBar.setVisibility(View.GONE);
													}catch (Exception ignored) {	}
													Toast.makeText(ManagerOneDriveActivity.this, "Not Connected", Toast.LENGTH_LONG).show();
												}
											}
				});
			}else{
				if(loadingBar!=null) loadingBar.setVisibility(View.GONE);
				Toast.makeText(this, "Not Connected", Toast.LENGTH_LONG).show();
			}
		}catch (Exception e) {	
			// Exceptions thrown while starting the connection are reported to FirebaseCrash, and
			// the user gets no message.
			FirebaseCrash.report(e);		
		}

	}


	/**
	 * Clears items and the adapter, hides both views and then requests folder_id+"/files" through
	 * oneDriveClient. The callback fills items from the "data" array of the result. null stands
	 * for the root and is replaced by rootFolderId. Callers set currentFolderId and folderPath
	 * before calling, because the path bar is rebuilt from them once the entries arrive.
	 */
	private void loadFolder(String folder_id) {
		if(folder_id==null){
			folder_id=rootFolderId;
		}

		try{
			if(!isFinishing()){
				try{
					loadingBar.setVisibility(View.VISIBLE);
					fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_2);
					if(items!=null && !(items.isEmpty())){
						items.clear();
					}
					if(adapter!=null && !(adapter.isEmpty())){
						adapter.clear();
					}
				}catch (Exception ignored) {	
				}
				listView = (ListView) findViewById(R.id.folder_file_lock_list);
				if(listView!=null) listView.setVisibility(View.GONE);
				gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
				if(gridView!=null) gridView.setVisibility(View.INVISIBLE);
			}
		}catch (Exception ignored) {	

		}

		// The layout is chosen from this value, read once per load; the sort buttons redraw
		// directly without reloading.
		final int sortPref=FileUtils.getIntPref(this, "sort_type", 0);
		oneDriveClient.a(folder_id+"/files", new ab(){


			@Override
			public void a(z result){
				try{
					JSONArray data = result.a().getJSONArray("data");
					// Entries are parsed in order. An exception on any entry, such as an
					// unparsable created_time or a non-numeric size, ends the loop, and the
					// finally block shows only the entries added so far.
					for(int ii=0; ii < data.length(); ii++){
						JSONObject jsonObject = (JSONObject)data.get(ii);
						String filename=jsonObject.optString("name");
						// created_time must match yyyy-MM-dd'T'HH:mm:ssZ, where Z takes a numeric
						// offset such as +0000. The parsed Date is reformatted with
						// dateFormatPattern for display.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
						Date date = dateFormat.parse(jsonObject.optString("created_time"));
						// Both "folder" and "album" entries become type 0 and open as folders;
						// every other type is 1 and gets its icon from the file extension.
						if(jsonObject.optString("type").contentEquals("folder") || jsonObject.optString("type").contentEquals("album")){
							addItem(filename, FileUtils.formatSize(Long.valueOf(jsonObject.optString("size")), "#,##0.#"), 
									(String)DateFormat.format(dateFormatPattern, date.getTime()), folderIcon, 0, jsonObject.optString("id"), null);
						}
						else{
							currentIcon = iconForFileName(filename);
							addItem(filename, FileUtils.formatSize(Long.valueOf(jsonObject.optString("size")), "#,##0.#"), 
									(String)DateFormat.format(dateFormatPattern, date.getTime()), currentIcon, 1, jsonObject.optString("id"), null);
						}
					}	
				}
				catch (Exception ignored) {	

				}
				finally{
					// The finally block runs after a parse failure too, so the list is shown, the
					// path bar refreshed and the bar hidden either way, unless the activity is
					// finishing.
					if(!isFinishing()){
						try{
							// sortItems reorders this same list in place and returns it.
							items = sortItems(items);
							if(sortPref==0) showListLayout(); else showGridLayout();
							refreshPathBar();
						}catch (Exception ignored) {	}

						try{

							if(loadingBar!=null) loadingBar.setVisibility(View.GONE);

						}catch (Exception ignored){}
					}
				}
			}

			@Override
			public void a(aa exception, z result){
				// The old contents were cleared before the request, so on error the screen stays
				// empty and shows only the toast.
				Toast.makeText(ManagerOneDriveActivity.this, "Error reading folder: "+exception.getMessage(), Toast.LENGTH_LONG).show();
				try{
					if(loadingBar!=null) loadingBar.setVisibility(View.GONE);
				}catch (Exception ignored){}
			}
		});

	}


	/**
	 * Tests extensions in a fixed order with case-sensitive endsWith and returns the first match,
	 * falling back to fileIcon. For example, "notes.tar.gz" ends with ".gz" and gets
	 * compressedIcon, while "PHOTO.JPG" matches nothing and gets fileIcon. A null name throws
	 * inside the try, and null is returned.
	 */
	private Drawable iconForFileName(String filename){
		Drawable icon=null;
		try{
			if(filename.endsWith(".txt")){
				icon=textIcon;
			}else if(filename.endsWith(".jpg") || filename.endsWith(".png")){
				icon=imageIcon;
			}else if(filename.endsWith(".mp3") || filename.endsWith(".wav")){
				icon=audioIcon;
			}else if(filename.endsWith(".avi") || filename.endsWith(".mp4") || filename.endsWith(".3gp")){
				icon=videoIcon;
			}else if(filename.endsWith(".apk")){
				icon=defaultAppIcon;
			}else if(filename.endsWith(".xlsx") || filename.endsWith(".xls")){
				icon=excelIcon;
			}else if(filename.endsWith(".doc") || filename.endsWith(".docx")){
				icon=wordIcon;
			}else if(filename.endsWith(".epub")){
				icon=epubIcon;
			}else if(filename.endsWith(".xml")){
				icon=xmlIcon;
			}else if(filename.endsWith(".html")){
				icon=htmlIcon;
			}else if(filename.endsWith(".gz") || filename.endsWith(".tar") || 
					filename.endsWith(".rar") || filename.endsWith(".bz2") || 
					filename.endsWith(".7z") || filename.endsWith(".tgz")){
				icon=compressedIcon;
			}else if(filename.endsWith(".zip")){
				icon=zipIcon;
			}else if(filename.endsWith(".pdf")){
				icon=pdfIcon;
			}else{
				icon=fileIcon;
			}
		}catch (Exception e) {}
		return icon;
	}


	/**
	 * For a folder row (isFolder 0) it saves the list scroll state, pushes "id||name" onto
	 * folderPath and loads that folder; any other row is downloaded and then opened. The pushed
	 * name is the row's displayed text, which the breadcrumb shows later.
	 */
	private void openEntry(ViewHolder holder){
		try{
			if(holder!=null){
				if(holder.isFolder==0){
					// The saved state is overwritten on each descent, so only the state of the
					// folder left most recently is kept.
					listState=listView.onSaveInstanceState();
					items.clear();
					currentFolderId=holder.itemId;
					folderPath.add(holder.itemId+"||"+holder.nameView.getText().toString());
					loadFolder(currentFolderId);
					// Cleared so that showListLayout does not apply the saved state to the folder
					// being entered; navigateUp sets it again.
					restoreListState=false;
				}
				else{
					downloadFile(holder);
				}
			}
		}catch (Exception ignored) {	}
	}


	/**
	 * Builds a new FileAdapter over items with the list row layout and installs the click
	 * handlers. In select mode a tap toggles the tapped item in selectedItems and recolours its
	 * row; otherwise the tap opens the entry. The saved scroll state is applied once and then
	 * dropped.
	 */
	private void showListLayout(){
		try{
			final int selectedColor=getResources().getColor(R.color.color_2);
			final int normalColor=getResources().getColor(R.color.color_13);
			final int secondaryColor=getResources().getColor(R.color.f_color_14);
			adapter = new FileAdapter(
					this, R.layout.folder_file_row_list, items);
			if(listView!=null && adapter!=null){
				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);
				if(listState!=null && restoreListState) {
					listView.onRestoreInstanceState(listState);
					listState=null;
				}
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
						// onItemClick already runs on the UI thread, so runOnUiThread runs this at
						// once.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ViewHolder holder=(ViewHolder) view.getTag();
								if(selectMode){
									// getView stores the FileItem in the icon's tag, which keeps a
									// recycled row paired with the item it currently shows.
									FileItem item=(FileItem) holder.icon.getTag();
									if(selectedItems.contains(item)){
										holder.nameView.setTextColor(normalColor);
										holder.descriptionView.setTextColor(secondaryColor);
										holder.description2View.setTextColor(secondaryColor);
										selectedItems.remove(item);
									}
									else{
										holder.nameView.setTextColor(selectedColor);
										holder.descriptionView.setTextColor(selectedColor);
										holder.description2View.setTextColor(selectedColor);
										selectedItems.add(item);
									}
									// selectedCountText belongs to the select overlay and is set
									// in showSelectMenu.
									selectedCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
								}
								else{
									openEntry(holder);
								}
							}
						});
					}


				});
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// A long press outside select mode opens the select overlay first, which
						// empties selectedItems, and then adds the pressed item.
						if(!selectMode){
							showSelectMenu(null);
						}
						ViewHolder holder=(ViewHolder) view.getTag();
						if(holder!=null){
							FileItem item=(FileItem) holder.icon.getTag();
							if(!selectedItems.contains(item)){
								selectedItems.add(item);
								holder.nameView.setTextColor(selectedColor);
								holder.descriptionView.setTextColor(selectedColor);
								holder.description2View.setTextColor(selectedColor);
								selectedCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
							}
						}
						// Returning true consumes the press, so the normal click handler does not
						// toggle the item again.
						return true;
					}
				});
				// gridView is looked up in loadFolder; here the grid is hidden and the list fades
				// in.
				gridView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				listView.startAnimation(fadeInAnimation);
				loadingBar = (ProgressBar)findViewById(R.id.barloading);
				if(loadingBar!=null) loadingBar.setVisibility(View.GONE);
			}
		}catch (Exception ignored) {	}
	}


	/**
	 * Works like showListLayout with the grid row layout, but recolours only the name, because
	 * grid rows have no description views.
	 */
	private void showGridLayout(){
		try{
			final int selectedColor=getResources().getColor(R.color.color_2);
			final int normalColor=getResources().getColor(R.color.color_13);
			adapter = new FileAdapter(
					this, R.layout.folder_file_row_grid, items);
			listView.setVisibility(View.INVISIBLE);
			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.background_v12);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ViewHolder holder=(ViewHolder) view.getTag();
					if(selectMode){
						FileItem item=(FileItem) holder.icon.getTag();
						if(selectedItems.contains(item)){
							holder.nameView.setTextColor(normalColor);
							selectedItems.remove(item);
						}
						else{
							holder.nameView.setTextColor(selectedColor);
							selectedItems.add(item);
						}
						selectedCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
					}
					else{
						openEntry(holder);
					}
				}


			});
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// A long press here only enters select mode. It does not add the pressed item
					// and returns false, leaving the event unconsumed.
					if(!selectMode){
						showSelectMenu(null);
					}
					return false;
				}
			});
			loadingBar = (ProgressBar)findViewById(R.id.barloading);
			if(loadingBar!=null) loadingBar.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.startAnimation(fadeInAnimation);
		}catch (Exception ignored) {	}
	}


	/**
	 * Orders by name ignoring case, so "apple" sorts before "Banana".
	 */
	private static Comparator<FileItem> nameComparator = new Comparator<FileItem>()  {

		@Override
		public int compare(FileItem item1, FileItem item2) {
			int result=0;
			try{
				result=item1.name.compareToIgnoreCase(item2.name);
			}catch (ArrayIndexOutOfBoundsException ignored) {		}
			return result;
		}

	};


	/**
	 * Sorts by name, then refills the same list with every folder (type 0) ahead of every file,
	 * keeping name order within each group because Collections.sort is stable. For example,
	 * [b.txt, Docs, a.txt] sorts to a.txt, b.txt, Docs and ends as Docs, a.txt, b.txt. The
	 * argument itself is returned.
	 */
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> items){
		try{
			Collections.sort(items, nameComparator);
			ArrayList<FileItem> folders=new ArrayList<ManagerOneDriveActivity.FileItem>();
			ArrayList<FileItem> files=new ArrayList<ManagerOneDriveActivity.FileItem>();
			for(FileItem item: items){
				if(item.type==0) folders.add(item); else files.add(item);
			}
			items.clear();
			for(FileItem item: folders){
				items.add(item);
			}
			for(FileItem item: files){
				items.add(item);
			}
			folders.clear();
			files.clear();
		}catch (Exception ignored) {	}
		return items;
	}


	/**
	 * Creates a FileItem and appends it to items on the UI thread. runOnUiThread runs the Runnable
	 * at once when the caller is already on that thread and queues it otherwise. path goes into
	 * extra, and the calls in this class pass null.
	 */
	private void addItem(final String name, final String size, 
			final String date, final Drawable icon, final int isFolder, final String id, final String path) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FileItem item=new FileItem();
				item.name=name;
				item.size=size;
				item.date=date;
				item.icon=icon;
				item.type=isFolder;
				item.id=id;
				item.extra=path;
				items.add(item);
			}
		});

	}


	/**
	 * Works like addItem but appends to a list supplied by the caller and leaves extra unset. The
	 * preview tasks use it so that their lists stay apart from items; called from doInBackground,
	 * each append is queued to the UI thread.
	 */
	private void addItemToList(final String name, final String size, 
			final String date, final Drawable icon, final int isFolder, final String id, final ArrayList<FileItem> list) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FileItem item=new FileItem();
				item.name=name;
				item.size=size;
				item.date=date;
				item.icon=icon;
				item.type=isFolder;
				item.id=id;
				list.add(item);
			}
		});
	}


	/**
	 * With an empty folderPath the activity finishes; otherwise the last entry is dropped and the
	 * new last entry is loaded. For example, ["f1||Docs","f2||Work"] becomes ["f1||Docs"] and
	 * reloads f1, while a single entry clears the stack and loads the root through a null
	 * currentFolderId. restoreListState lets the list return to the saved scroll position.
	 */
	private void navigateUp() {
		try{
			if(folderPath.size()==0){
				FileUtils.beforeExit(this);
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			}
			else{
				if(folderPath.size()>1){
					currentFolderId=folderPath.get(folderPath.size()-2).split("\\|\\|")[0];
					folderPath.remove(folderPath.size()-1);
				}
				else{
					folderPath.clear();
					currentFolderId=null;
				}
				restoreListState=true;
				if(!isFinishing()){
					loadFolder(currentFolderId);
				}
			}
		}catch (Exception ignored) {
			// Any exception while going up closes the screen.
			finish();
		}
	}


	/**
	 * Holds the view references of one row, kept in the row's tag. isFolder and itemId are copied
	 * from the bound FileItem so that openEntry and downloadFile can act without looking up the
	 * item. In grid rows both description views stay null.
	 */
	class ViewHolder{
		ImageView icon;
		TextView nameView, descriptionView, description2View;
		int isFolder;
		String itemId;
	}


	/**
	 * Inflates list or grid rows according to sort_type as read when the adapter is built, and
	 * reuses recycled rows through their ViewHolder tag. Each getView binds the icon and name,
	 * adds size and date in list mode, and colours the row by whether its item is in
	 * selectedItems.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {

		private ArrayList<FileItem> items;
		/**
		 * Shared by every getView call and only meaningful within the call that last set it.
		 */
		private ViewHolder currentHolder;
		/**
		 * Read once per adapter. OnClickSortList and OnClickSortGrid write the preference before
		 * building a new adapter, so the two stay in step.
		 */
		private int sortType=FileUtils.getIntPref(ManagerOneDriveActivity.this, "sort_type", 0);
		final int selectedColor=getResources().getColor(R.color.color_2);
		final int normalColor=getResources().getColor(R.color.color_13);
		final int secondaryColor=getResources().getColor(R.color.f_color_14);

		public FileAdapter(Context context, int textViewResourceId,
				ArrayList<FileItem> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			try{
				if(sortType==0){
					if (convertView == null) {
						LayoutInflater vi = 
								(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// The row layout comes from sortType alone, not from the resource id
						// passed to the constructor.
						v = vi.inflate(R.layout.folder_file_row_list, parent, false);
						try{
							currentHolder = new ViewHolder();
							currentHolder.icon=(ImageView) v.findViewById(R.id.icon);
							currentHolder.nameView=(TextView) v.findViewById(R.id.name);
							currentHolder.nameView.setSelected(true);
							currentHolder.descriptionView=(TextView) v.findViewById(R.id.description);
							currentHolder.description2View=(TextView) v.findViewById(R.id.description_2);
							currentHolder.description2View.setSelected(true);
							v.setTag(currentHolder);
						}catch (Exception ignored) {	}
					}
					else{
						v=convertView;
						currentHolder=(ViewHolder) v.getTag();
					}	
				}
				else{
					if (convertView == null) {
						LayoutInflater vi = 
								(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_grid, parent, false);
						try{
							currentHolder = new ViewHolder();
							currentHolder.icon=(ImageView) v.findViewById(R.id.imageView1);
							currentHolder.nameView=(TextView) v.findViewById(R.id.textView1);
							currentHolder.nameView.setSelected(true);
							v.setTag(currentHolder);
						}catch (Exception ignored) {	}
					}
					else{
						v=convertView;
						currentHolder=(ViewHolder) v.getTag();
					}	
				}
				try{
					FileItem item = items.get(position);
					if (item != null){
						currentHolder.icon.setTag(item);
						// View.setBackground exists from API 16, the level after
						// ICE_CREAM_SANDWICH_MR1; older versions use setBackgroundDrawable.
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
							currentHolder.icon.setBackground(item.icon);
						}
						else{
							currentHolder.icon.setBackgroundDrawable(item.icon);
						}
						currentHolder.nameView.setText(item.name);
						// Size and date are bound only in list mode, because grid holders have no
						// description views.
						if(sortType==0){
							currentHolder.descriptionView.setText(item.size);
							currentHolder.description2View.setText(item.date);
						}
						currentHolder.isFolder=item.type;
						currentHolder.itemId=item.id;
						if(sortType==0){
							// contains compares references here, so row colours follow the exact
							// FileItem objects that were selected.
							if(selectedItems!=null && selectedItems.contains(item)){
								currentHolder.nameView.setTextColor(selectedColor);
								currentHolder.descriptionView.setTextColor(selectedColor);
								currentHolder.description2View.setTextColor(selectedColor);
							}
							else{
								currentHolder.nameView.setTextColor(normalColor);
								currentHolder.descriptionView.setTextColor(secondaryColor);
								currentHolder.description2View.setTextColor(secondaryColor);
							}	
						}
						else{
							if(selectedItems!=null && selectedItems.contains(item)){
								currentHolder.nameView.setTextColor(selectedColor);
							}
							else{
								currentHolder.nameView.setTextColor(normalColor);
							}
						}
					}             
				}catch (Exception ignored) {	}

			}catch (Exception ignored) {	}

			// v stays null when inflation throws.
			return v;
		}
	}


	/**
	 * One row of data: display strings for name, size and date, the icon, the type, and the remote
	 * id that every operation uses.
	 */
	protected class FileItem {
		protected String name, size, date, extra;
		protected Drawable icon;
		//type 0: folder, 1:file
		protected int type;
		protected String id;
	}


	/**
	 * Rebuilds the breadcrumb as a root crumb followed by one crumb per folderPath entry, showing
	 * its name with its id in the tag. Tapping the root clears folderPath and loads the root.
	 * Tapping a crumb cuts folderPath after the matching entry and loads that id. Both taps are
	 * ignored in select mode.
	 */
	private void refreshPathBar(){
		try{
			LinearLayout pathbar=(LinearLayout) findViewById(R.id.path);
			if(pathbar!=null){
				pathbar.removeAllViews();
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The bar's parent is passed only for layout params; with attachToRoot false, the
				// crumb is added to pathbar below.
				LinearLayout lay=(LinearLayout)li.inflate(R.layout.path_elements, (ViewGroup) pathbar.getParent(), false);
				TextView root=(TextView) lay.findViewById(R.id.path_text);
				root.setBackgroundResource(R.drawable.background_v11);
				root.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(!selectMode){
							folderPath.clear();
							currentFolderId=null;
							loadFolder(currentFolderId);
						}
					}
				});
				pathbar.addView(lay);
				if(folderPath.size()>0){
					String[] currentPath;
					for(String pbar: folderPath){
						currentPath=pbar.split("\\|\\|");
						lay=(LinearLayout)li.inflate(R.layout.path_elements, (ViewGroup) pathbar.getParent(), false);
						TextView curr=(TextView) lay.findViewById(R.id.path_text);
						FileUtils.applyFont(curr, this);
						// Splitting "id||name" on the escaped "||" gives the id at index 0 and the
						// name at index 1.
						curr.setText(currentPath[1]);
						curr.setTag(currentPath[0]);
						curr.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try{
									if(!selectMode){
										currentFolderId=(String) v.getTag();
										// For example, with ["a||A","b||B","c||C"], a tap on B
										// keeps ["a||A","b||B"]; an id that is not found keeps the
										// whole list.
										ArrayList<String> temp=new ArrayList<String>();
										for(int ii=0; ii<folderPath.size(); ii++){
											temp.add(folderPath.get(ii));
											if(folderPath.get(ii).split("\\|\\|")[0].contentEquals(currentFolderId)){
												break;
											}
											else{
												continue;
											}
										}
										folderPath=temp;
										loadFolder(currentFolderId);
									}
								}catch (Exception ignored) {	}
							}
						});
						pathbar.addView(lay);
					}	
				}
				scrollPathToEnd();
			}
		}catch (Exception e) {	
			FirebaseCrash.report(e);		
		}
	}



	/**
	 * Scrolls the breadcrumb fully right so that the deepest folder stays visible. A new thread
	 * posts the scroll to the view, so it runs on the UI thread after the current work, which
	 * includes adding the crumbs in refreshPathBar.
	 */
	private void scrollPathToEnd(){
		final HorizontalScrollView scroller=(HorizontalScrollView) findViewById(R.id.path_scroll);
		if(scroller!=null){
			new Thread(new Runnable() {

				@Override
				public void run() {
					scroller.post(new Runnable() {

						@Override
						public void run() {
							scroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			}).start();
		}

	}


	/**
	 * Chooses a handler by the extension of the local path: apk install, text view,
	 * ImageDetailActivity, the audio player, the video player or the zip view. Anything else gets
	 * a dialog to open the file as text, image, audio or video, or with another app. Matching is
	 * case-sensitive, so "clip.MP4" reaches the dialog. The extension set differs from
	 * iconForFileName, so a ".wma" file shows the generic icon but still opens in the audio
	 * player.
	 */
	private void openFile(final String path) {
		try{
			if(path!=null){
				if(path.endsWith(".apk")){
					FileUtils.installApk(this, path);
				}
				else if(path.endsWith(".txt")){
					FileUtils.openAsText(this, path);
				}
				else if(path.endsWith(".png") || path.endsWith(".jpg")){
					// The image's source and path go through AppGlobals; the intent carries only
					// hideMenu.
					AppGlobals.imageSource=2;
					AppGlobals.imagePath=path;
					Intent intent=new Intent(this, ImageDetailActivity.class);
					intent.putExtra("hideMenu", true);
					startActivity(intent);
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				}
				else if(path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".wma")){
					// The "audio_list" file in the private "store" directory is deleted before the
					// player starts, and deletion errors are ignored. The path goes to the player
					// through AudioPlayService.audioFileLocation.
					try{
						(new File(getDir("store", Context.MODE_PRIVATE), "audio_list")).delete();
					}catch (Exception e) {}
					AudioPlayService.audioFileLocation=path;
					startActivity(new Intent(this, AudioPlayerActivity.class));
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				}
				else if(path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp")){
					AppGlobals.videoPath=path;
					startActivity(new Intent(this, VideoPlayerActivity.class));
				}
				else if(path.endsWith(".zip")){
					FileUtils.openZip(this, path);
				}
				else{
					// Each choice in this dialog opens the same path in its own way and then
					// dismisses the dialog.
					final Dialog dialog = FileUtils.createDialog(this, R.layout.custom_dialog_9, true);
					try{
						((TextView) dialog.findViewById(R.id.app_name)).setSelected(true);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.text), this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.image), this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.audio), this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.video), this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.general), this);
						FileUtils.applyFont((TextView) dialog.findViewById(R.id.app_name), this);
						((TextView) dialog.findViewById(R.id.text)).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								FileUtils.openAsText(ManagerOneDriveActivity.this, path);
								dialog.dismiss();
							}
						});
						((TextView) dialog.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								FileUtils.openAsImage(ManagerOneDriveActivity.this, path);
								dialog.dismiss();
							}
						});
						((TextView) dialog.findViewById(R.id.audio)).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								FileUtils.openAsAudio(ManagerOneDriveActivity.this, path);
								dialog.dismiss();
							}
						});
						((TextView) dialog.findViewById(R.id.video)).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								FileUtils.openAsVideo(ManagerOneDriveActivity.this, path);
								dialog.dismiss();
							}
						});
						((TextView) dialog.findViewById(R.id.general)).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								FileUtils.openWith(ManagerOneDriveActivity.this, path);
								dialog.dismiss();
							}
						});
						dialog.show();
					}catch (Exception e) {	
						FirebaseCrash.report(e);		
					}
				}

			}
		}catch (Exception e) {	
			FirebaseCrash.report(e);		
		}

	}


	/**
	 * Closes the innermost open layer first: select mode, then the clipboard overlay, then the
	 * delete overlay. Only when none is open does it go up a folder or leave the screen.
	 */
	@Override
	public void onBackPressed(){
		if(selectMode){
			OnClickSelectDone(null);
		}
		else if(clipboardMenuView!=null){
			OnClickHideClipboardMenu(null);
		}
		else if(deleteMenuView!=null){
			OnClickHideDeleteMenu(null);
		}
		else{
			navigateUp();
		}
	}


	/**
	 * Dispatches a menu choice by view id. Cut and copy fill the clipboard, delete opens the
	 * confirmation preview, and rename opens its dialog. The four copy_N entries encode each
	 * selected item as "id||folder||name" or "id||file||name", save the list as "files_to_copy"
	 * and start PickFolder with copy_from 2 and a copy_to value for that entry, then leave select
	 * mode. Every branch ends by hiding the menu.
	 */
	public void OnClickPrefs(View view){
		try{
			switch (view.getId()) {
			case R.id.menu_cut:
				// 0 stands for cut and 1 for copy; PasteTask and the clipboard overlay read the
				// same values.
				copySelectedToClipboard(0);
				break;
			case R.id.menu_copy:
				copySelectedToClipboard(1);
				break;
			case R.id.menu_delete:
				(new DeleteListTask()).execute();
				break;
			case R.id.menu_rename:
				showRenameDialog();
				break;
			case R.id.menu_copy_1:
				try{
					ArrayList<String> files=new ArrayList<String>();
					for(FileItem i: selectedItems){
						files.add(i.type==0?i.id+"||folder||"+i.name:i.id+"||file||"+i.name);
					}
					FileUtils.saveList(files, this, "files_to_copy");
					Intent intent=new Intent(this, PickFolder.class);
					intent.putExtra("copy_from", 2);
					intent.putExtra("copy_to", 0);
					startActivity(intent);
					OnClickSelectDone(null);
				}catch (Exception ignored) {}
				break;
			case R.id.menu_copy_2:
				try{
					ArrayList<String> files=new ArrayList<String>();
					for(FileItem i: selectedItems){
						files.add(i.type==0?i.id+"||folder||"+i.name:i.id+"||file||"+i.name);
					}
					FileUtils.saveList(files, this, "files_to_copy");
					Intent intent=new Intent(this, PickFolder.class);
					intent.putExtra("copy_from", 2);
					intent.putExtra("copy_to", 1);
					startActivity(intent);
					OnClickSelectDone(null);
				}catch (Exception ignored) {}
				break;
			case R.id.menu_copy_3:
				try{
					ArrayList<String> files=new ArrayList<String>();
					for(FileItem i: selectedItems){
						files.add(i.type==0?i.id+"||folder||"+i.name:i.id+"||file||"+i.name);
					}
					FileUtils.saveList(files, this, "files_to_copy");
					Intent intent=new Intent(this, PickFolder.class);
					intent.putExtra("copy_from", 2);
					intent.putExtra("copy_to", 3);
					startActivity(intent);
					OnClickSelectDone(null);
				}catch (Exception ignored) {}
				break;
			case R.id.menu_copy_4:
				try{
					ArrayList<String> files=new ArrayList<String>();
					for(FileItem i: selectedItems){
						files.add(i.type==0?i.id+"||folder||"+i.name:i.id+"||file||"+i.name);
					}
					FileUtils.saveList(files, this, "files_to_copy");
					Intent intent=new Intent(this, PickFolder.class);
					intent.putExtra("copy_from", 2);
					intent.putExtra("copy_to", 4);
					startActivity(intent);
					OnClickSelectDone(null);
				}catch (Exception ignored) {}
				break;
			default:
				break;
			}
			OnClickHideMenu(null);
		}catch (Exception ignored) {	}
	}


	/**
	 * Stores the operation code, swaps the clipboard buttons, removes the select overlay and
	 * leaves select mode, then copies the selection into clipboardItems. With an empty selection
	 * nothing changes.
	 */
	private void copySelectedToClipboard(int operation) {
		try{
			if(selectedItems!=null && selectedItems.size()>0){
				((ImageButton)findViewById(R.id.imageButton3)).setVisibility(View.VISIBLE);
				((ImageButton)findViewById(R.id.imageButton4)).setVisibility(View.INVISIBLE);
				FileUtils.putIntPref(this, "clipboard_operation", operation);
				if(selectMenuView!=null){
					selectMenuView.setVisibility(View.INVISIBLE);
					Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
					selectMenuView.startAnimation(anim);
					((ViewManager)selectMenuView.getParent()).removeView(selectMenuView);
					selectMenuView=null;
				}
				selectMode=false;
				selectAllChecked=false;
				// Redrawing removes the selection colours from the rows.
				adapter.notifyDataSetChanged();
				// The selection is copied into the clipboard before OnClickSelectDone clears
				// selectedItems, so this order must stay. The selection replaces what was on the
				// clipboard.
				clipboardItems.clear();
				clipboardItems.addAll(selectedItems);
				OnClickHideMenu(null);
				OnClickSelectDone(null);
			}
		}catch (Exception ignored) {	}
	}


	/**
	 * Opens the clipboard preview only when an operation is stored, clipboardItems is non-empty
	 * and no preview is already open. The paste itself starts from OnClickClipboardPaste.
	 */
	public void OnClickPaste(View view){
		try{
			if(FileUtils.getIntPref(this, "clipboard_operation", -1)!=-1 && clipboardItems!=null && clipboardItems.size()>0 && clipboardMenuView==null) (new ClipboardListTask()).execute();
		}catch (Exception ignored) {	}
	}


	/**
	 * Saves list mode before showListLayout builds its new FileAdapter, so the adapter reads the
	 * new value; the folder is redrawn, not reloaded.
	 */
	public void OnClickSortList(View view){
		try{
			FileUtils.putIntPref(this, "sort_type", 0);
			((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			showListLayout();
		}catch (Exception ignored) {	}
	}


	/**
	 * Saves grid mode before showGridLayout builds its new FileAdapter, so the adapter reads the
	 * new value; the folder is redrawn, not reloaded.
	 */
	public void OnClickSortGrid(View view){
		try{
			FileUtils.putIntPref(this, "sort_type", 1);
			((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			showGridLayout();
		}catch (Exception ignored) {	}
	}


	/**
	 * Toggles between selecting every item in the current folder and selecting none; selectedItems
	 * is rebuilt from empty in both cases.
	 */
	public void OnClickSelectAll(View view){
		try{
			selectAllChecked=!selectAllChecked;
			selectedItems.clear();
			if(selectAllChecked){
				for(FileItem i: items){
					selectedItems.add(i);
				}
			}
			adapter.notifyDataSetChanged();
			selectedCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
		}catch (Exception ignored) {	}
	}


	/**
	 * Adds the action menu over the content, with top padding equal to the select overlay's height
	 * so that the overlay stays visible. The rename entry is always hidden here, and with more
	 * than one selected item its divider is hidden too. Nothing happens when the selection is
	 * empty.
	 */
	public void OnClickShowMenu(View view){
		try{
			if(selectedItems!=null && selectedItems.size()>0){		
				FrameLayout frameLayout = (FrameLayout) this.getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
				copyMenuView = (RelativeLayout) View.inflate(this, R.layout.menu_6, null);
				FileUtils.applyFont((TextView) copyMenuView.findViewById(R.id.menu_cut), this);
				FileUtils.applyFont((TextView) copyMenuView.findViewById(R.id.menu_copy), this);
				TextView copySd=(TextView) copyMenuView.findViewById(R.id.menu_copy_1);
				copySd.setText(getString(R.string.copy_to)+" "+getString(R.string.sd_card));
				TextView copyGd=(TextView) copyMenuView.findViewById(R.id.menu_copy_2);
				copyGd.setText(getString(R.string.copy_to)+" "+getString(R.string.google_drive));
				TextView copyDb=(TextView) copyMenuView.findViewById(R.id.menu_copy_3);
				copyDb.setText(getString(R.string.copy_to)+" "+getString(R.string.dropbox));
				TextView copyBx=(TextView) copyMenuView.findViewById(R.id.menu_copy_4);
				copyBx.setText(getString(R.string.copy_to)+" "+getString(R.string.box));
				FileUtils.applyFont(copySd, this);
				FileUtils.applyFont(copyGd, this);
				FileUtils.applyFont(copyDb, this);
				FileUtils.applyFont(copyBx, this);
				FileUtils.applyFont((TextView) copyMenuView.findViewById(R.id.menu_delete), this);
				((TextView) copyMenuView.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
				if(selectedItems!=null && selectedItems.size()>1) {
					copyMenuView.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
					((TextView) copyMenuView.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
				}
				final int height=selectMenuView.getHeight();
				copyMenuView.setPadding(0, height, 0, 0);
				frameLayout.addView(copyMenuView, params);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				copyMenuView.startAnimation(anim);
			}
		}catch (Exception ignored) {	}
	}


	/**
	 * Removes the action menu and nulls the field so that it can be shown again; does nothing when
	 * the menu is already hidden.
	 */
	public void OnClickHideMenu(View view) {
		try{
			if(copyMenuView!=null){
				copyMenuView.setVisibility(View.INVISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				copyMenuView.startAnimation(anim);
				((ViewManager)copyMenuView.getParent()).removeView(copyMenuView);
				copyMenuView=null;
			}
		}catch (Exception ignored) {	}
	}


	/**
	 * Removes the clipboard overlay and nulls the field, which re-enables OnClickPaste and changes
	 * what the back key closes.
	 */
	public void OnClickHideClipboardMenu(View view) {
		try{
			if(clipboardMenuView!=null){
				clipboardMenuView.setVisibility(View.INVISIBLE);
				clipboardMenuView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)clipboardMenuView.getParent()).removeView(clipboardMenuView);
				clipboardMenuView=null;
			}
		}catch (Exception ignored) {	}
	}


	/**
	 * Closes the preview, then runs PasteTask against currentFolderId.
	 */
	public void OnClickClipboardPaste(View view) {
		OnClickHideClipboardMenu(null);
		(new PasteTask()).execute();
	}


	/**
	 * Empties the selection and the clipboard and stores -1 as the operation, which OnClickPaste
	 * treats as no clipboard, then restores the paste button pair. The overlay is closed even if a
	 * step throws.
	 */
	public void OnClickClipboardClaer(View view) {
		try{
			selectedItems.clear();
			clipboardItems.clear();
			FileUtils.putIntPref(this, "clipboard_operation", -1);
			((ImageButton)findViewById(R.id.imageButton3)).setVisibility(View.INVISIBLE);
			((ImageButton)findViewById(R.id.imageButton4)).setVisibility(View.VISIBLE);
		}catch (Exception ignored) {	}
		OnClickHideClipboardMenu(null);
	}


	/**
	 * Entering select mode first discards the clipboard; the select overlay opens only if it is
	 * not already shown.
	 */
	public void OnClickSelectMode(View view) {
		try{
			OnClickClipboardClaer(null);
			if(selectMenuView==null){
				showSelectMenu(null);
				selectedCountText.setText("0 "+getString(R.string.selected));
			}
		}catch (Exception ignored) {	}
	}


	/**
	 * Adds the select bar at the top of the content frame, sets selectMode and empties
	 * selectedItems. selectedCountText is taken from the bar, so it is valid only after this has
	 * run.
	 */
	public void showSelectMenu(View view) {
		try{
			FrameLayout frameLayout = (FrameLayout) this.getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			params.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			selectMenuView = (RelativeLayout) View.inflate(this, R.layout.select_on_top_elements, null);
			frameLayout.addView(selectMenuView, params);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			selectMenuView.startAnimation(anim);
			selectMode=true;
			if(selectedItems!=null) {
				selectedItems.clear();
			}
			selectedCountText=(TextView) selectMenuView.findViewById(R.id.titletext);
			FileUtils.applyFont(selectedCountText, this);
		}catch (Exception ignored) {	}
	}


	/**
	 * Removes the select bar, clears all selection state, redraws the rows without selection
	 * colours and closes the action menu.
	 */
	public void OnClickSelectDone(View view) {
		try{
			if(selectMenuView!=null){
				selectMenuView.setVisibility(View.INVISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectMenuView.startAnimation(anim);
				((ViewManager)selectMenuView.getParent()).removeView(selectMenuView);
				selectMenuView=null;
			}
			selectMode=false;
			selectAllChecked=false;
			selectedItems.clear();
			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		}catch (Exception ignored) {	}
	}


	/**
	 * Starts DeleteTask on the current selectedItems, then closes the confirmation overlay.
	 */
	public void OnClickDelete(View view) {
		(new DeleteTask()).execute();
		OnClickHideDeleteMenu(null);
	}


	/**
	 * Removes the delete confirmation overlay and nulls the field, so onBackPressed no longer
	 * treats it as open.
	 */
	public void OnClickHideDeleteMenu(View view) {
		try{
			if(deleteMenuView!=null){
				deleteMenuView.setVisibility(View.INVISIBLE);
				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)deleteMenuView.getParent()).removeView(deleteMenuView);
				deleteMenuView=null;
			}
		}catch (Exception ignored) {	}
	}


	/**
	 * Opens a one-field dialog filled with the target's name. Empty or whitespace-only input is
	 * ignored, and any other text goes to renameItem.
	 */
	private void showRenameDialog() {
		final Dialog dialog=new Dialog(this);
		try{
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}catch (Exception ignored) {}
		try{
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			final EditText nameInput=(EditText) dialog.findViewById(R.id.editText1);
			// The target changes only when exactly one item is selected; otherwise the previous
			// renameTarget is kept.
			if(selectedItems!=null && selectedItems.size()==1) renameTarget=selectedItems.get(0);
			nameInput.setText(renameTarget.name);
			((Button) dialog.findViewById(R.id.button1)).
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						String temp=nameInput.getText().toString().trim();
						if(!temp.contentEquals("")){
							renameItem(temp);
						}
					}catch (Exception e) {	
					}
					dialog.dismiss();
				}
			});
			((Button) dialog.findViewById(R.id.button2)).
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			FileUtils.applyFont(nameInput, this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button1), this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button2), this);
			FileUtils.applyFont((TextView) dialog.findViewById(R.id.textView1), this);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		}catch (Exception e) {	 }
	}


	/**
	 * Reuses the rename dialog layout with its own title and hint. A trimmed non-empty name goes
	 * to createFolder with currentFolderId, where null means the root.
	 */
	public void OnClickNewFolder(View view) {
		final Dialog dialog=new Dialog(this);
		try{
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}catch (Exception ignored) {}
		try{
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			final TextView title=(TextView) dialog.findViewById(R.id.textView1);
			title.setText(R.string.new_folder);
			final EditText nameInput=(EditText) dialog.findViewById(R.id.editText1);
			nameInput.setHint(getString(R.string.folder));
			nameInput.setHintTextColor(getResources().getColor(R.color.color_5));
			((Button) dialog.findViewById(R.id.button1)).
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						String temp=nameInput.getText().toString().trim();
						if(!temp.contentEquals("")){
							createFolder(currentFolderId, temp);
						}
					}catch (Exception e) {	
						Toast.makeText(ManagerOneDriveActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
				}
			});
			((Button) dialog.findViewById(R.id.button2)).
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			FileUtils.applyFont(nameInput, this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button1), this);
			FileUtils.applyFont((Button) dialog.findViewById(R.id.button2), this);
			FileUtils.applyFont(title, this);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		}catch (Exception e) {	
		}

	}


	/**
	 * Shows a cancellable wait dialog, then sends {"name": itemName} for renameTarget.id through
	 * oneDriveClient. On success it leaves select mode, reloads the folder and shows a toast; on
	 * failure it toasts the exception message.
	 */
	private void renameItem(String itemName) {
		try{
			// The Cancel button only dismisses the dialog; the request carries on.
			progressDialog=FileUtils.createDialog(this, R.layout.please_wait, true);
			((Button) progressDialog.findViewById(R.id.button1)).
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					progressDialog.dismiss();
				}
			});
			progressDialog.show();
		}catch(Exception ignored){}
		try{
			JSONObject data = new JSONObject();
			data.put("name", itemName);
			oneDriveClient.a(renameTarget.id, data, new ab(){

				@Override
				public void a(z result) {
					OnClickSelectDone(null);
					FileUtils.vibrate(100, ManagerOneDriveActivity.this);
					try{
						if(progressDialog!=null) progressDialog.dismiss();
					}catch(Exception ignored){}
					loadFolder(currentFolderId);
					Toast.makeText(ManagerOneDriveActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
				}
				@Override
				public void a(aa exception, z result) {
					try{
						if(progressDialog!=null) progressDialog.dismiss();
					}catch(Exception ignored){}
					Toast.makeText(ManagerOneDriveActivity.this, "Error: "+exception.getMessage(), Toast.LENGTH_LONG).show();
				}

			});
		}catch(Exception ignored){}

	}


	/**
	 * The parameter shadows the field. For the request, null becomes "me/skydrive", while the
	 * reload after success passes the field, which loadFolder maps to rootFolderId.
	 */
	private void createFolder(String currentFolderId, String folderName) {
		try{
			progressDialog=FileUtils.createDialog(this, R.layout.please_wait, true);
			((Button) progressDialog.findViewById(R.id.button1)).
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					progressDialog.dismiss();
				}
			});
			progressDialog.show();
		}catch(Exception ignored){}
		try{
			String folderId="me/skydrive";
			if(currentFolderId!=null){
				folderId=currentFolderId;
			}
			JSONObject data = new JSONObject();
			data.put("name", folderName);
			oneDriveClient.a(folderId, data, new ab(){

				@Override
				public void a(z result) {
					FileUtils.vibrate(100, ManagerOneDriveActivity.this);
					loadFolder(ManagerOneDriveActivity.this.currentFolderId);
					Toast.makeText(ManagerOneDriveActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
					try{
						if(progressDialog!=null) progressDialog.dismiss();
					}catch(Exception ignored){}
				}

				@Override
				public void a(aa exception, z result) {
					try{
						if(progressDialog!=null) progressDialog.dismiss();
					}catch(Exception ignored){}
					Toast.makeText(ManagerOneDriveActivity.this, "Error: "+exception.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}catch(Exception ignored){}

	}


	/**
	 * Shows a wait dialog, runs the stored clipboard operation in the background against the
	 * current folder (the root when null), then clears the clipboard, toasts success or failure
	 * and reloads.
	 */
	class PasteTask extends AsyncTask<String, Void, Void> {

		/**
		 * Written on the background thread and read in onPasteFinished after the task has ended.
		 */
		private boolean failed;

		@Override
		protected Void doInBackground(String... params) {
			return pasteInBackground(params);
		}


		@Override
		protected void onPreExecute() {
			try{
				progressDialog=FileUtils.createDialog(ManagerOneDriveActivity.this, R.layout.please_wait, true);
				((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.dismiss();
					}
				});
				progressDialog.show();
			}catch(Exception ignored){}
		}


		@Override
		protected void onPostExecute(Void results) {
			onPasteFinished(results);
		}


		@Override
		protected void onProgressUpdate(Void... values) {
			showPasteProgress(values);
		}


		protected Void pasteInBackground(String... params) {
			try{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// publishProgress with no values makes onProgressUpdate show the loading bar on
				// the UI thread.
				publishProgress();
				int clipboardOperation=FileUtils.getIntPref(ManagerOneDriveActivity.this, "clipboard_operation", -1);
				if(clipboardItems!=null && clipboardItems.size()>0){
					// Operation 0 (cut) calls b with each item id and the target folder id.
					if(clipboardOperation==0){
						String fromFolderId= currentFolderId;
						if(fromFolderId==null){
							fromFolderId=rootFolderId;
						}
						// A single try covers the whole loop, so the first exception skips the
						// remaining items and marks the paste as failed.
						try{
							for(FileItem item: clipboardItems){
								oneDriveClient.b(item.id, fromFolderId);
							}
						}
						catch (Exception e) {
							failed=true;
						}
					}
					// Operation 1 (copy) calls a for each file; each folder is rebuilt under the
					// target by pasteFolderContents.
					if(clipboardOperation==1){
						String toFolderId= currentFolderId;
						if(toFolderId==null){
							toFolderId=rootFolderId;
						}
						try{
							for(FileItem item: clipboardItems){
								if(item.type==0){
									pasteFolderContents(item.id, item.name, toFolderId);
								}
								else{
									oneDriveClient.a(item.id, toFolderId);
								}
							}
						}
						catch (Exception e) {
							failed=true;
						}
					}
				}	
			}catch (Exception e) {	
				FirebaseCrash.report(e);		
			}
			return null;
		}


		protected void showPasteProgress(Void... values) {
			try{
				if(loadingBar!=null) loadingBar.setVisibility(View.VISIBLE);
			}catch (Exception ignored) {	}
		}


		/**
		 * failed chooses the toast text, and the clipboard is cleared in both cases.
		 */
		protected void onPasteFinished(Void result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(!isFinishing()){
						try{
							if(progressDialog!=null) progressDialog.dismiss();
							Toast.makeText(ManagerOneDriveActivity.this, getString(failed?R.string.failed:R.string.completed_successfully), Toast.LENGTH_LONG).show();
							OnClickClipboardClaer(null);
							FileUtils.vibrate(100, ManagerOneDriveActivity.this);
							loadFolder(currentFolderId);
						}catch(Exception ignored){}
					}
				}
			});
		}


		/**
		 * Creates a folder of the same name under intoFolderId, lists currentItemId+"/files" and
		 * recurses depth-first into folder and album entries, passing each file to
		 * oneDriveClient.a with the new folder id. Errors are reported to FirebaseCrash and do not
		 * set failed.
		 */
		private void pasteFolderContents(String currentItemId, String currentItemName, String intoFolderId) {
			try{
				String folderId=createRemoteFolder(currentItemName, intoFolderId);
				if(folderId!=null){
					try{
						JSONObject result = oneDriveClient.c(currentItemId+"/files").a();
						JSONArray data = result.getJSONArray("data");
						for(int ii=0; ii < data.length(); ii++){
							JSONObject jsonObject = (JSONObject)data.get(ii);
							if(jsonObject.optString("type").contentEquals("folder") || jsonObject.optString("type").contentEquals("album")){
								pasteFolderContents(jsonObject.optString("id"), jsonObject.optString("name"), folderId);
							}
							else{
								oneDriveClient.a(jsonObject.optString("id"), folderId);
							}
						}
					}catch (Exception e) {
						FirebaseCrash.report(e);		
					}
				}
			}catch (Exception e) {	
				FirebaseCrash.report(e);		
			}
		}


		/**
		 * Sends {"name": currentItemName} to intoFolderId and returns the "id" field of the
		 * response, or null when the call throws.
		 */
		private String createRemoteFolder(String currentItemName, String intoFolderId) {
			String remoteFolderId=null;
			try{
				JSONObject data = new JSONObject();
				data.put("name", currentItemName);
				JSONObject result = oneDriveClient.a(intoFolderId, data).a();
				remoteFolderId=result.optString("id");
			}catch (Exception ignored) {	}
			return remoteFolderId;
		}

	}


	/**
	 * Shows a wait dialog, makes one call per selected item in the background and, when done,
	 * toasts the result, leaves select mode and reloads the folder.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> {

		private boolean failed;

		@Override
		protected Void doInBackground(String... params) {
			return deleteSelectedItems(params);
		}


		@Override
		protected void onPostExecute(Void results) {
			onDeleteFinished(results);
		}


		protected Void deleteSelectedItems(String... params) {
			try{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Items are deleted one call at a time. A failed call is recorded and the rest
				// are still attempted; the result reflects any failure.
				if(selectedItems!=null && selectedItems.size()>0){
					// selectedItems is read on the background thread here and cleared later in
					// onDeleteFinished through OnClickSelectDone.
					for(FileItem item : selectedItems){
						try{
							oneDriveClient.a(item.id);
						}catch (Exception e) {
							failed=true;
							FirebaseCrash.report(e);
						}
					}
				}
			}catch (Exception e) {	
				FirebaseCrash.report(e);		
			}
			return null;
		}


		protected void onDeleteFinished(Void result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(!isFinishing()){
						try{
							if(progressDialog!=null) progressDialog.dismiss();
							Toast.makeText(ManagerOneDriveActivity.this, getString(failed?R.string.failed:R.string.completed_successfully), Toast.LENGTH_LONG).show();
							OnClickSelectDone(null);
							FileUtils.vibrate(100, ManagerOneDriveActivity.this);
							loadFolder(currentFolderId);
						}catch(Exception ignored){}
					}
				}
			});
		}


		@Override
		protected void onPreExecute() {
			try{
				progressDialog=FileUtils.createDialog(ManagerOneDriveActivity.this, R.layout.please_wait, true);
				((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.dismiss();
					}
				});
				progressDialog.show();
			}catch(Exception ignored){}
		}

	}


	/**
	 * Opens the clipboard overlay right away, builds a preview list from clipboardItems in the
	 * background, then binds it with a FileAdapter and labels the overlay Cut or Copy. Its fields
	 * shadow the activity's items, adapter, loadingBar, listView and fadeInAnimation, so the
	 * preview never touches the main list.
	 */
	class ClipboardListTask extends AsyncTask<String, Void, Void> {

		ArrayList<FileItem> items;
		FileAdapter adapter;
		ProgressBar loadingBar;
		ListView listView;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(ManagerOneDriveActivity.this, R.anim.fade_in);	


		@Override
		protected Void doInBackground(String... params) {
			return loadClipboardItems(params);
		}


		@Override
		protected void onPostExecute(Void results) {
			onClipboardListReady(results);
		}


		@Override
		protected void onProgressUpdate(Void... values) {
			showClipboardMenu(values);
		}


		protected Void loadClipboardItems(String... params) {
			try{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// The overlay is added through onProgressUpdate, so it appears while the list is
				// still being built.
				publishProgress();
				// The list is replaced on each run. Its entries arrive through addItemToList,
				// queued on the UI thread ahead of the onPostExecute delivery.
				items=new ArrayList<FileItem>();
				items=new ArrayList<FileItem>();
				if(clipboardItems!=null && clipboardItems.size()>0){
					for(FileItem item : clipboardItems){
						if(item.type==0){
							addItemToList(item.name, item.size, item.date, folderIcon, 0, item.id, items);
						}
						else{
							currentIcon = iconForFileName(item.name);
							addItemToList(item.name, item.size, item.date, currentIcon, 1, item.id, items);
						}
					}	
				}
			}catch (Exception e) {	
				FirebaseCrash.report(e);		
			}
			return null;
		}


		protected void showClipboardMenu(Void... values) {
			try{
				FrameLayout frameLayout = (FrameLayout) ManagerOneDriveActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
				clipboardMenuView = (RelativeLayout) View.inflate(ManagerOneDriveActivity.this, R.layout.menu_3, null);
				listView = (ListView) clipboardMenuView.findViewById(R.id.listview1);
				if(listView!=null) listView.setVisibility(View.GONE);
				loadingBar = (ProgressBar) clipboardMenuView.findViewById(R.id.progress_loader);
				// Top padding equal to the title bar's height starts the overlay below that bar.
				final int height=((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
				clipboardMenuView.setPadding(0, height, 0, 0);
				frameLayout.addView(clipboardMenuView, params);
				clipboardMenuView.startAnimation(AnimationUtils.loadAnimation(ManagerOneDriveActivity.this, R.anim.tr_from_right_to_left_1));
			}catch (Exception ignored) {	
			}
		}


		protected void onClipboardListReady(Void result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(!isFinishing()){
						try{

							items = sortItems(items);
							try{
								adapter = new FileAdapter(
										ManagerOneDriveActivity.this, R.layout.folder_file_row_list, items);
								if(listView!=null && adapter!=null){
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
							}catch (Exception ignored) {	
							}
							if(loadingBar!=null) loadingBar.setVisibility(View.GONE);

							int clipboardOperation=FileUtils.getIntPref(ManagerOneDriveActivity.this, "clipboard_operation", -1);
							// Any other stored value leaves the title as the layout defines it.
							if(clipboardOperation!=-1){
								if(clipboardOperation==0){
									((TextView)clipboardMenuView.findViewById(R.id.textView1)).
									setText(getString(R.string.clipboard)+": "+getString(R.string.cut));
								}
								if(clipboardOperation==1){
									((TextView)clipboardMenuView.findViewById(R.id.textView1)).
									setText(getString(R.string.clipboard)+": "+getString(R.string.copy));
								}

							}
							((TextView)clipboardMenuView.findViewById(R.id.textView2)).setVisibility(View.GONE);
							FileUtils.applyFont((TextView) clipboardMenuView.findViewById(R.id.textView1), ManagerOneDriveActivity.this);
							FileUtils.applyFont((TextView) clipboardMenuView.findViewById(R.id.textView2), ManagerOneDriveActivity.this);
							FileUtils.applyFont((Button) clipboardMenuView.findViewById(R.id.button1), ManagerOneDriveActivity.this);
							FileUtils.applyFont((Button) clipboardMenuView.findViewById(R.id.button2), ManagerOneDriveActivity.this);

						}catch(Exception ignored){}
					}
				}
			});
		}

	}


	/**
	 * Opens the delete confirmation overlay with a preview of selectedItems built the same way as
	 * ClipboardListTask's. The deletion itself runs only from OnClickDelete.
	 */
	class DeleteListTask extends AsyncTask<String, Void, Void> {

		ArrayList<FileItem> items;
		FileAdapter adapter;
		ProgressBar loadingBar;
		ListView listView;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(ManagerOneDriveActivity.this, R.anim.fade_in);	


		@Override
		protected Void doInBackground(String... params) {
			return collectDeleteItems(params);
		}


		@Override
		protected void onPreExecute() {
		}


		@Override
		protected void onProgressUpdate(Void... values) {
			showDeleteMenu(values);
		}


		@Override
		protected void onPostExecute(Void results) {
			onDeleteListReady(results);
		}


		protected Void collectDeleteItems(String... params) {
			try{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				items=new ArrayList<FileItem>();
				// Unlike OnClickPaste's guard, nothing here checks for an empty selection, so an
				// empty selection still opens the overlay with an empty list.
				if(selectedItems!=null){
					for(FileItem item : selectedItems){
						if(item.type==0){
							addItemToList(item.name, item.size, item.date, folderIcon, 0, item.id, items);
						}
						else{
							currentIcon = iconForFileName(item.name);
							addItemToList(item.name, item.size, item.date, currentIcon, 1, item.id, items);
						}
					}
				}
			}catch (Exception e) {	
				FirebaseCrash.report(e);		
			}
			return null;
		}


		protected void showDeleteMenu(Void... values) {
			try{
				FrameLayout frameLayout = (FrameLayout) ManagerOneDriveActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
				deleteMenuView = (RelativeLayout) View.inflate(ManagerOneDriveActivity.this, R.layout.menu_4, null);
				listView = (ListView) deleteMenuView.findViewById(R.id.listview1);
				if(listView!=null) listView.setVisibility(View.GONE);
				loadingBar = (ProgressBar) deleteMenuView.findViewById(R.id.progress_loader);
				final int height=((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
				deleteMenuView.setPadding(0, height, 0, 0);
				frameLayout.addView(deleteMenuView, params);
				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(ManagerOneDriveActivity.this, R.anim.tr_from_right_to_left_1));
			}catch (Exception ignored) {	
			}
		}


		protected void onDeleteListReady(Void result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(!isFinishing()){
						try{

							items = sortItems(items);
							try{
								adapter = new FileAdapter(
										ManagerOneDriveActivity.this, R.layout.folder_file_row_list, items);
								if(listView!=null && adapter!=null){
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
							}catch (Exception ignored) {	
							}
							if(loadingBar!=null) loadingBar.setVisibility(View.GONE);
							((TextView)deleteMenuView.findViewById(R.id.textView1)).
							setText(getString(R.string.confirm_delete));
							FileUtils.applyFont((TextView) deleteMenuView.findViewById(R.id.textView1), ManagerOneDriveActivity.this);
							FileUtils.applyFont((Button) deleteMenuView.findViewById(R.id.button1), ManagerOneDriveActivity.this);
							FileUtils.applyFont((Button) deleteMenuView.findViewById(R.id.button2), ManagerOneDriveActivity.this);

						}catch(Exception ignored){}
					}
				}
			});
		}

	}


	/**
	 * Sets the grid to 5 columns in landscape and 3 in portrait; any other orientation keeps the
	 * current count.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		try{
			gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
			if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
				gridView.setNumColumns(5);
			}
			else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
				gridView.setNumColumns(3);
			}
		}catch (Exception ignored) {	}
	}


	/**
	 * Shows a progress dialog, empties the cache directory or creates it, and saves the item as a
	 * file named after the row's displayed name. When the download succeeds, openFile runs on it
	 * unless suppressOpen is set. Each download starts from an emptied directory.
	 */
	private void downloadFile(final ViewHolder holder) {
		try{
			progressCounter=0;
			progressDialog=FileUtils.createDialog(this, R.layout.progress_1, true);
			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					progressDialog.dismiss();
				}
			});
			downloadProgressBar=(ProgressBar) progressDialog.findViewById(R.id.progressBar2);
			progressDialog.show();
		}catch (Exception ignored) {	}
		final File directory = new File(FileUtils.getCachePath(this));
		if(directory.exists() && directory.isDirectory()){
			for(File f: directory.listFiles()){
				try{
					f.delete();
				}catch(Exception ignored){}
			}
		}
		else{
			// mkdir creates only the last level of the path.
			directory.mkdir();
		}
		final File localfile=new File(directory,holder.nameView.getText().toString());
		// The request path is the item id plus "/content?download=true". The callback's three
		// a(...) methods handle success, failure, and progress values.
		oneDriveClient.a(holder.itemId+"/content?download=true", localfile, new y(){


			@Override
			public void a(x result){
				try{
					if(progressDialog!=null) progressDialog.dismiss();
				}catch (Exception ignored) {	}
				if(!suppressOpen){
					openFile(localfile.getPath());
				}
			}

			@Override
			public void a(aa exception, x result){
				FileUtils.showInfoDialog(ManagerOneDriveActivity.this, getString(R.string.failed, getString(R.string.onedrive)), false, false);
				try{
					if(progressDialog!=null) progressDialog.dismiss();
				}catch (Exception ignored) {	}
			}

			@Override
			public void a(int current, int max, x result){
				try{
					// progressCounter counts every callback, and because of the post-increment,
					// callbacks with counter 0, 50, 100 and so on update the bar.
					if(progressCounter++%50==0){
						downloadProgressBar.setProgress(100-Math.round(((float)max/(float)current)*(float)100));
					}
				}catch (Exception ignored) {	}
			}
		});
	}

	/**
	 * Analytics reporting follows the "analytics" preference, which is on unless set to false.
	 * onStop checks it again, so a change between the two calls reports only one side.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(FileUtils.getBooleanPref(this, "analytics", true)) GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();		
		if(FileUtils.getBooleanPref(this, "analytics", true)) GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
