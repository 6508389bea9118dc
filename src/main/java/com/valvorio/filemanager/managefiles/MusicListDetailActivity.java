/*
 * Lists audio files found on device storage in a list or a grid, chosen by the sort_type_music
 * preference, and lets the user open, select, rename, share, inspect and delete them.
 * LoadMusicTask fills the shared musicPaths cache once, by a shell command built from a stored
 * find path or by a recursive walk of each storage root. It then turns each path into a FileItem
 * appended to items on the UI thread, sorts them and shows the chosen view through a FileAdapter.
 * Select mode, entered through showSelectMenu, makes row clicks toggle paths in selectedPaths,
 * which the adapter reads for row colours and the context panel's actions act on. Deletion goes
 * through a confirmation panel built by PrepareDeleteTask and then DeleteFilesTask; it and
 * renameFile edit musicPaths in place and reload, so later loads show the edited cache without
 * scanning again.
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
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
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
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.FileDeleter;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.ShellHelper;
import com.valvorio.filemanager.manage.AudioPlayService;
import com.valvorio.filemanager.manage.AudioPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("NewApi")
public class MusicListDetailActivity extends Activity {

	/**
	 * listView and gridView are looked up afresh in each LoadMusicTask.onPreExecute; showListView
	 * and showGridView touch both, so they need a load to have started.
	 */
	private ListView listView;
	private GridView gridView;
	private String dateFormat;
	private Animation fadeInAnimation;
	/**
	 * Rows on screen; the adapter is built over this same list, which is cleared at the start of
	 * each load and appended to only through addItem's UI-thread Runnables.
	 */
	private ArrayList<FileItem> items;
	private FileAdapter adapter;
	private String currentPath;
	private ProgressBar loadingBar;
	/**
	 * musicPaths caches every found audio path: the disk scan runs only while it is empty, and
	 * delete and rename edit it in place so later reloads reuse it. selectedPaths holds the paths
	 * picked in select mode, and FileAdapter colours each row by membership in it.
	 */
	public ArrayList<String> musicPaths,selectedPaths;
	private RelativeLayout selectMenuView,contextMenuView,
	clipboardMenuView,deleteMenuView;
	/**
	 * allSelected flips on each OnClickSelectAll; selectMode is true from showSelectMenu until
	 * OnClickSelectDone and switches row clicks from opening a file to toggling its selection.
	 */
	private boolean allSelected,restoreListState,selectMode;
	private TextView selectedCountText;
	private Parcelable listState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_1);
		FileUtils.applyFont((TextView) findViewById(R.id.titletext),this);
		// currentPath starts as the localized music label rather than a directory; updatePathBar
		// splits it into breadcrumb items.
		currentPath = getString(R.string.music);
		items=new ArrayList<>();
		selectedPaths = new ArrayList<>();
		musicPaths=new ArrayList<>();
		// The default pattern uses "kk", the 24-hour clock.
		dateFormat = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
		try{
			// Value 0 means list layout and 1 grid, as written by OnClickSortList and
			// OnClickSortGrid; the two buttons swap visibility so only one of them shows in each
			// mode.
			if(FileUtils.getIntPref(this, "sort_type_music", 0)==0){
				((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
				((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);}else{
				((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
				((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			}}catch(final Exception e){}
		// Loading starts at once; the task's onPreExecute also looks up the list, grid and
		// progress bar views that the rest of the class uses.
		new LoadMusicTask().execute(currentPath);}

	public void goBack(View v){
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);}

	/**
	 * Each call replaces the adapter with a new one over items and rewires the list's listeners; a
	 * failure anywhere, such as listView still being null, is swallowed and the list simply stays
	 * hidden.
	 */
	private void showListView(){
		try{
			// Selected rows use color_2 on all three texts; unselected rows use color_13 for the
			// name and f_color_14 for size and date, matching FileAdapter.getView.
			final int selectedColor=getResources().getColor(R.color.color_2);	
			final int normalColor=getResources().getColor(R.color.color_13);	
			final int dimColor=getResources().getColor(R.color.f_color_14);	
			// FileAdapter picks its row layout from the sort_type_music preference when
			// constructed, so the preference must already say list (0) here or the list would get
			// grid cells.
			adapter=new FileAdapter(this,R.layout.folder_file_row_list,items);
			if (listView!=null && adapter!=null) {
				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);
				if(listState!=null && restoreListState){
					listView.onRestoreInstanceState(listState);}
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
						runOnUiThread(new Runnable(){
							public void run(){
								try{
									// getView tags each row view with its RowHolder and the
									// holder's icon with its FileItem, which is how this handler
									// finds the path of the clicked row.
									RowHolder row=(RowHolder) v.getTag();
									if(selectMode){
										FileItem file=(FileItem)row.icon.getTag();
										// In select mode a click toggles membership: a selected
										// row goes back to normal colours and leaves
										// selectedPaths, any other row is coloured and added, and
										// the counter that showSelectMenu created is refreshed.
										if (selectedPaths.contains(row.path)){
											row.name.setTextColor(normalColor);
											row.description.setTextColor(dimColor);
											row.description2.setTextColor(dimColor);
											selectedPaths.remove(file.path);
										}else{
											row.name.setTextColor(selectedColor);
											row.description.setTextColor(selectedColor);
											row.description2.setTextColor(selectedColor);
											selectedPaths.add(file.path);}
										selectedCountText.setText(selectedPaths.size()+" "+getString(R.string.selected));
									}else{
										openFile(row.path);}
								}catch(Exception e){}}});}});
			listView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override 
				public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id){
					// A long press first enters select mode, which clears the old selection, then
					// adds the pressed row if absent; it never removes one. Returning true
					// consumes the press.
					if(!selectMode){showSelectMenu(null);}
					RowHolder row=(RowHolder) v.getTag();
					if(row!=null){
						FileItem file=(FileItem)row.icon.getTag();
						if(!selectedPaths.contains(file.path)){
							selectedPaths.add(file.path);
							row.name.setTextColor(selectedColor);
							row.description.setTextColor(selectedColor);
							row.description2.setTextColor(selectedColor);
							selectedCountText.setText(selectedPaths.size()+" "+getString(R.string.selected));
						}}return true;}});
			// The grid is hidden with INVISIBLE, not GONE, and the list fades in with the
			// animation loaded in LoadMusicTask.onPreExecute.
			gridView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			listView.startAnimation(fadeInAnimation);
			loadingBar=(ProgressBar)findViewById(R.id.barloading);
			if(loadingBar!=null){loadingBar.setVisibility(View.GONE);}}
		}catch(final Exception e){}}

	/**
	 * Same flow as showListView but for the grid, where only the name is coloured because grid
	 * cells have no size or date text.
	 */
	private void showGridView(){
		try{
			final int selectedColor=getResources().getColor(R.color.color_2);	
			final int normalColor=getResources().getColor(R.color.color_13);	
			adapter = new FileAdapter(this, R.layout.folder_file_row_grid, items);
			listView.setVisibility(View.INVISIBLE);
			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.background_v12);
			gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					RowHolder row=(RowHolder) view.getTag();
					if(selectMode){
						FileItem file=(FileItem)row.icon.getTag();
						if (selectedPaths.contains(row.path)){
							row.name.setTextColor(normalColor);
							selectedPaths.remove(file.path);
						}else{
							row.name.setTextColor(selectedColor);
							selectedPaths.add(file.path);}
						selectedCountText.setText(selectedPaths.size()+" "+getString(R.string.selected));
					}else{
						openFile(row.path);}}});
			gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override 
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id){
					// The grid's long press only opens select mode and returns false, leaving the
					// event unconsumed; unlike the list, it does not select the pressed item
					// itself.
					if(!selectMode){showSelectMenu(null);}
					return false;}});
			loadingBar=(ProgressBar)findViewById(R.id.barloading);
			if(loadingBar!=null){loadingBar.setVisibility(View.GONE);}
			gridView.setVisibility(View.VISIBLE);
			gridView.startAnimation(fadeInAnimation);
		}catch(final Exception e){}}

	/**
	 * Picks a handler from the path's ending; the checks run in order, the first match wins, and
	 * endsWith is case-sensitive, so "song.MP3" matches none and falls through to the chooser
	 * dialog.
	 */
	private void openFile(final String path){
		try{
			if (path!=null){
				if(path.endsWith(".apk")){
					FileUtils.installApk(this, path);
				}else if(path.endsWith(".txt")){
					FileUtils.openAsText(this, path);
				}else if(path.endsWith(".png")||path.endsWith(".jpg")){
					FileUtils.openAsImage(this, path);
				}else if(path.endsWith(".mp3")||path.endsWith(".wav")||
						path.endsWith(".mp4")||path.endsWith(".wma")||path.endsWith(".3gp")){
					// The player reads the file from this static field, so it has to be set before
					// the activity starts.
					AudioPlayService.audioFileLocation=path;
					startActivity(new Intent(this, AudioPlayerActivity.class));
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				}else if(path.endsWith(".avi")||path.endsWith(".mp4")||path.endsWith(".3gp")){
					FileUtils.openAsVideo(this, path);
				}else if(path.endsWith(".zip")){
					FileUtils.openZip(this, path);
				}else{//ALLOW USER TO CHOOSE AN APP
					// Each choice in the dialog passes the same path to one FileUtils opener and
					// then dismisses the dialog.
					final Dialog dialog=FileUtils.createDialog(this,R.layout.custom_dialog_9,true);
					try{
						((TextView)dialog.findViewById(R.id.app_name)).setSelected(true);
						FileUtils.applyFont((TextView)dialog.findViewById(R.id.text),this);
						FileUtils.applyFont((TextView)dialog.findViewById(R.id.image),this);
						FileUtils.applyFont((TextView)dialog.findViewById(R.id.audio),this);
						FileUtils.applyFont((TextView)dialog.findViewById(R.id.video),this);
						FileUtils.applyFont((TextView)dialog.findViewById(R.id.general),this);
						FileUtils.applyFont((TextView)dialog.findViewById(R.id.app_name),this);
						((TextView)dialog.findViewById(R.id.text)).setOnClickListener(new OnClickListener() {    
							@Override
							public void onClick(View v){
								FileUtils.openAsText(MusicListDetailActivity.this, path);
								dialog.dismiss();				    }});
						((TextView)dialog.findViewById(R.id.image)).setOnClickListener(new OnClickListener() {    
							@Override
							public void onClick(View v){
								FileUtils.openAsImage(MusicListDetailActivity.this, path);
								dialog.dismiss();				    }});
						((TextView)dialog.findViewById(R.id.audio)).setOnClickListener(new OnClickListener() {    
							@Override
							public void onClick(View v){
								FileUtils.openAsAudio(MusicListDetailActivity.this, path);
								dialog.dismiss();				    }});
						((TextView)dialog.findViewById(R.id.video)).setOnClickListener(new OnClickListener() {    
							@Override
							public void onClick(View v){
								FileUtils.openAsVideo(MusicListDetailActivity.this, path);
								dialog.dismiss();				    }});
						((TextView)dialog.findViewById(R.id.general)).setOnClickListener(new OnClickListener() {    
							@Override
							public void onClick(View v){
								FileUtils.openWith(MusicListDetailActivity.this, path);
								dialog.dismiss();				    }});
						dialog.show();
					}catch(Exception e){FirebaseCrash.report(e);}}}
		}catch (Exception e) {FirebaseCrash.report(e);}}

	/**
	 * Rebuilds items from musicPaths, scanning storage first when the cache is empty: onPreExecute
	 * resets the views, doInBackground gathers and converts paths, and onPostExecute shows the
	 * chosen layout.
	 */
	class LoadMusicTask extends AsyncTask<Object,Void,Void>{

		/**
		 * The layout is decided from the preference as it stands when the task is created, not
		 * when it finishes.
		 */
		int sortType=FileUtils.getIntPref(MusicListDetailActivity.this,"sort_type_music",0);

		//METHOD WHICH WILL EXECUTE BEFORE STARTING BACKGROUND THREAD
		protected void onPreExecute(){
			// Runs on the UI thread before the background work: it clears the old rows so a reload
			// does not append to them, hides both views and shows the progress bar.
			try{
				if(!isFinishing()){
					try{
						fadeInAnimation=AnimationUtils.loadAnimation(MusicListDetailActivity.this, R.anim.fade_in_2);
						if(items!=null){if(!items.isEmpty()){items.clear();}}
						if(adapter!=null){if(!adapter.isEmpty()){adapter.clear();}}
					}catch(Exception e){}
					listView=(ListView)findViewById(R.id.folder_file_lock_list);
					if(listView!=null){listView.setVisibility(View.GONE);}
					gridView=(GridView)findViewById(R.id.folder_file_lock_grid);
					if(gridView!=null){gridView.setVisibility(View.INVISIBLE);}
					loadingBar=(ProgressBar)findViewById(R.id.barloading);
					if(loadingBar!=null){loadingBar.setVisibility(View.VISIBLE);}}
			}catch(Exception e){}}

		//METHOD WHICH WILL EXECUTE IN BACKGROUND THREAD
		@Override
		protected Void doInBackground(Object[] params){
			try{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				//Set default icon
				final Drawable musicIcon=getResources().getDrawable(R.drawable.file_audio);
				// The find command path comes from the "findpath" preference; if absent,
				// detectFindPath is tried and, when it reports success, the preference is read
				// again.
				String superUserRoot=FileUtils.getStringPref(MusicListDetailActivity.this, "findpath", null);
				if (superUserRoot==null && FileUtils.detectFindPath(MusicListDetailActivity.this)){
					superUserRoot=FileUtils.getStringPref(MusicListDetailActivity.this, "findpath", null);}
				ArrayList<String> rootFolders=FileUtils.getStorageRoots(MusicListDetailActivity.this);
				final String fileExtensionsType=FileUtils.buildFindArgs(FileUtils.getStringPref(MusicListDetailActivity.this, "music_types", "aif,iff,m3u,m4a,mid,mp3,mp4,mpa,ra,wav,wma"));
				String fExt=null;
				try{
					// Above SDK 19 the shell route is dropped, so such devices always use the
					// directory walk.
					if(android.os.Build.VERSION.SDK_INT>19){
						superUserRoot=null;}
					// With a non-empty cache nothing is scanned; reloads after a delete or rename
					// show the edited cache instead.
					if(musicPaths.size()==0){
						if(superUserRoot!=null){//USE FIND COMMAND
							if(rootFolders!=null){
								for(final String rt:rootFolders){
									// One shell call per storage root, "sh -c" with the find path,
									// the root and the arguments built from the music_types list;
									// each returned line is taken as a path.
									musicPaths.addAll(ShellHelper.runCommand(new String[]{"sh","-c",superUserRoot+" "+rt+" "+fileExtensionsType}));}}}else{//BUILD FILE EXTENSIONS LIST
									// The walk uses the "music_types" preference that the find
									// command is built from.
									fExt=FileUtils.getStringPref(MusicListDetailActivity.this, "music_types", "aif,iff,m3u,m4a,mid,mp3,mp4,mpa,ra,wav,wma");
									final ArrayList<String> fileExt=FileUtils.extensionList(fExt,MusicListDetailActivity.this);
									for(final String rt:rootFolders){
										musicPaths.addAll(FileUtils.findFiles(new File(rt),fileExt,new ArrayList<String>()));}}}
				}catch(final Exception e){FirebaseCrash.report(e);
				}finally{
					// Runs even when the scan throws, so whatever paths were collected are still
					// listed; each becomes a row with its size from File.length and its date from
					// lastModified in the user's format.
					for(final String path:musicPaths){
						final File file=new File(path);
						addItem(musicIcon,file.getName(),FileUtils.formatSize(file.length(),"#,##0.#"),(String)DateFormat.format(dateFormat, file.lastModified()),file.getPath());}//WRITE MUSIC LIST TO INTERNAL STORAGE
					// The same list is persisted under "audio_list" after every load.
					FileUtils.saveList(musicPaths, MusicListDetailActivity.this, "audio_list");}
			}catch(final Exception e){FirebaseCrash.report(e);}
			return null;}

		//METHOD AFTER THREAD FINISHED EXECUTION
		@Override
		protected void onPostExecute(Void result){
			// Runs on the UI thread and only forwards to onLoadFinished.
			onLoadFinished(result);}

		/**
		 * Sorts by name, shows the list or grid per sortType and rebuilds the breadcrumb, unless
		 * the activity is finishing.
		 */
		protected void onLoadFinished(Void result){
			runOnUiThread(new Runnable(){
				public void run(){
					final boolean finishing=isFinishing();
					try{
						if(!finishing){
							Collections.sort(items,NAME_COMPARATOR);
							if(sortType==0){
								showListView();
							}else{
								showGridView();}
							updatePathBar();}
					}catch(final Exception e){}}});}}

	/**
	 * Wraps one file's fields in a FileItem and appends it to items on the UI thread, so the list
	 * backing the adapter is not changed from the background thread.
	 */
	private void addItem(final Drawable icon,final String name,final String size,final String date,final String path){
		runOnUiThread(new Runnable(){
			public void run(){
				FileItem item=new FileItem();
				item.icon=icon;
				item.name=name;
				item.size=size;
				item.date=date;
				item.path=path;
				items.add(item);}});}

	/**
	 * Same as addItem but appends to the caller's list; PrepareDeleteTask uses it to fill its own
	 * list.
	 */
	private void addItemTo(final Drawable icon,final String name,final String size,final String date,final String path,final ArrayList<FileItem> list){
		runOnUiThread(new Runnable(){
			public void run(){
				FileItem item=new FileItem();
				item.icon=icon;
				item.name=name;
				item.size=size;
				item.date=date;
				item.path=path;
				list.add(item);}});}

	/**
	 * One row: display name, formatted size and date strings, full path and icon.
	 */
	protected class FileItem{
		protected String name,size,date,path;
		protected Drawable icon;}

	/**
	 * Binds FileItem rows into either list rows or grid cells, chosen once by sortMode, and
	 * recolours every bound row from selectedPaths.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem>{
		/**
		 * Read at construction, so an adapter built before a sort preference change keeps its old
		 * layout.
		 */
		private int sortMode=FileUtils.getIntPref(MusicListDetailActivity.this, "sort_type_music", 0);
		private RowHolder holder;
		final int selectedColor=getResources().getColor(R.color.color_2);	
		final int normalColor=getResources().getColor(R.color.color_13);	
		final int dimColor=getResources().getColor(R.color.f_color_14);	
		private ArrayList<FileItem> items;
		public FileAdapter(Context context, int textViewResourceId, ArrayList<FileItem> objects){
			super(context, textViewResourceId, objects);
			items=objects;}
		/**
		 * Reuses convertView when given and takes its RowHolder from the tag, otherwise inflates
		 * and tags a new one; the holder field is overwritten on every call and only valid within
		 * it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View v=convertView;
			try{
				if(sortMode==0){//LIST VIEW
					if (v==null){
						final LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v=vi.inflate(R.layout.folder_file_row_list,parent,false);
						try{
							holder=new RowHolder();
							holder.icon=(ImageView)v.findViewById(R.id.icon);
							holder.name=(TextView)v.findViewById(R.id.name);
							holder.name.setSelected(true);
							holder.description=(TextView)v.findViewById(R.id.description);
							holder.description2=(TextView)v.findViewById(R.id.description_2);
							v.setTag(holder);
						}catch(Exception e){return v;}
					}else{holder=(RowHolder)v.getTag();}
					final FileItem file=items.get(position);
					if (file!=null){
						holder.icon.setTag(file);
						// setBackground exists from API 16; earlier versions use
						// setBackgroundDrawable.
						if(android.os.Build.VERSION.SDK_INT>15){
							holder.icon.setBackground(file.icon);
						}else{
							holder.icon.setBackgroundDrawable(file.icon);}
						holder.name.setText(file.name);
						holder.description.setText(file.size);
						holder.description2.setText(file.date);
						holder.path=file.path;
						// Colours are set in both branches because recycled views keep the colours
						// of the row they last showed; without the reset, a reused row could look
						// selected.
						if(selectedPaths!=null){
							if(selectedPaths.contains(holder.path)){
								holder.name.setTextColor(selectedColor);
								holder.description.setTextColor(selectedColor);
								holder.description2.setTextColor(selectedColor);	
							}else{
								holder.name.setTextColor(normalColor);
								holder.description.setTextColor(dimColor);
								holder.description2.setTextColor(dimColor);}}
						else{holder.name.setTextColor(normalColor);
						holder.description.setTextColor(dimColor);
						holder.description2.setTextColor(dimColor);}}
				}else{//GRID VIEW
					// Grid cells bind only the icon and name, from the grid layout's own view ids.
					if (v!=null){
						holder=(RowHolder)v.getTag();
					}else{
						final LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v=vi.inflate(R.layout.folder_file_row_grid,parent,false);
						try{
							holder=new RowHolder();
							holder.icon=(ImageView)v.findViewById(R.id.imageView1);
							holder.name=(TextView)v.findViewById(R.id.textView1);
							holder.name.setSelected(true);
							v.setTag(holder);
						}catch(Exception e){return v;}}
					final FileItem file=items.get(position);
					if (file!=null){
						holder.icon.setTag(file);
						if(android.os.Build.VERSION.SDK_INT>15){
							holder.icon.setBackground(file.icon);
						}else{
							holder.icon.setBackgroundDrawable(file.icon);}
						holder.name.setText(file.name);
						holder.path=file.path;
						if(selectedPaths!=null){
							if(selectedPaths.contains(holder.path)){
								holder.name.setTextColor(selectedColor);
							}else{
								holder.name.setTextColor(normalColor);}}
						else{holder.name.setTextColor(normalColor);}}}
			}catch(final Exception e){}
			return v;}}

	/**
	 * Cached child views of one row plus that row's path; description and description2 stay null
	 * in grid cells.
	 */
	class RowHolder{
		TextView name,description,description2;
		ImageView icon;
		String path;}
	/**
	 * Orders rows by name ignoring case, e.g. "beta.mp3" against "Alpha.mp3" gives a positive
	 * result so Alpha comes first; names equal apart from case compare as 0.
	 */
	private static final Comparator<FileItem> NAME_COMPARATOR=new Comparator(){
		public int compare(final Object obj1,final Object obj2){
			return compareNames((FileItem)obj1,(FileItem)obj2);}
		public int compareNames(final FileItem p1,final FileItem p2){
			int vre=0;
			try{
				vre=p1.name.compareToIgnoreCase(p2.name);
			}catch(final ArrayIndexOutOfBoundsException e){}
			return vre;}};
			/**
			 * Rebuilds the breadcrumb: a leading home item, then one item per non-empty "/"
			 * segment of currentPath, each tagged with the path up to that segment.
			 */
			private void updatePathBar(){
				try{
					final LinearLayout ll=(LinearLayout)findViewById(R.id.path);
					if(ll!=null){
						ll.removeAllViews();
						if(currentPath!=null){
							final String[] pathItems=currentPath.split("/");
							if(pathItems!=null){				
								final LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								LinearLayout linearLayout=(LinearLayout)inflater.inflate(R.layout.path_elements,(ViewGroup)ll.getParent(),false);					
								TextView txt=(TextView)linearLayout.findViewById(R.id.path_text);
								txt.setBackgroundResource(R.drawable.background_v11);
								// The home item sets ImagesListActivity.returnToMain before
								// finishing this screen.
								txt.setTag("MainScreenApp");
								txt.setOnClickListener(new OnClickListener(){	
									public void onClick(View v){
										ImagesListActivity.returnToMain=true;
										finish();
										overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);}});
								ll.addView(linearLayout);
								String str=null;
								for(final String i:pathItems){
									// Empty segments, such as the one before a leading "/", are
									// skipped; for "a/b" the items get the tags "/a" and "/a/b".
									if(i!=null && !i.contentEquals("")){
										if(str==null){
											str="/"+i;
										}else{
											str+="/"+i;}				
										linearLayout=(LinearLayout)inflater.inflate(R.layout.path_elements,(ViewGroup)ll.getParent(),false);					
										txt=(TextView)linearLayout.findViewById(R.id.path_text);
										FileUtils.applyFont(txt,MusicListDetailActivity.this);
										txt.setText(i);
										txt.setTag(str);
										// A segment equal to the images label closes the screen;
										// any other reloads with its tagged path as currentPath.
										if(i.contentEquals(getString(R.string.images))){
											txt.setOnClickListener(new OnClickListener(){	
												public void onClick(View v){
													finish();
													overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);}});
										}else{
											txt.setOnClickListener(new OnClickListener() {	
												public void onClick(View v){
													try{
														currentPath=(String)v.getTag();
													}catch(Exception e){
														currentPath="/";}
													finally{
														new LoadMusicTask().execute(currentPath);}}});}
										ll.addView(linearLayout);}}}}}
					// Called after the items are added so the bar ends on the last one.
					scrollPathToEnd();
				}catch(Exception e){FirebaseCrash.report(e);}}

			/**
			 * A short-lived thread posts fullScroll to the scroll view, so the scroll runs later
			 * on the UI thread rather than while the bar is still being built.
			 */
			private void scrollPathToEnd(){
				final HorizontalScrollView scrollV=(HorizontalScrollView)findViewById(R.id.path_scroll);
				if(scrollV!=null){
					Thread thread=new Thread(new Runnable(){
						public void run(){
							scrollV.post(new Runnable(){
								public void run(){
									scrollV.fullScroll(View.FOCUS_RIGHT);}});}});
					thread.start();}}

			/**
			 * Handler for the context panel; single-item actions use the first selected path, and
			 * share and rename are hidden by OnClickShowMenu when more than one path is selected.
			 * The panel is closed after every choice.
			 */
			public void OnClickPrefs(View v){
				try{
					switch(v.getId()){
					
					case R.id.menu_copy_to_cloud:
						FileUtils.copyToCloud(this, null, null, null, this);
						break;
						
					case R.id.menu_delete://DELETE SELECTED
						// Delete does not act yet: it opens the confirmation panel through
						// PrepareDeleteTask.
						new PrepareDeleteTask().execute();
						break;

					case R.id.menu_zip:
						// This item is relabelled "open with" in OnClickShowMenu and passes the
						// first selection to FileUtils.openAsAudio.
						FileUtils.openAsAudio(this, selectedPaths.get(0));;
						break;

					case R.id.menu_rename:
						renameFile(new File(selectedPaths.get(0)));
						break;
						
					case R.id.menu_share:
						FileUtils.shareFile(this,selectedPaths.get(0));
						break;
						
					case R.id.menu_details:
						showFileDetails();
						break;}
					OnClickHideMenu(null);
				}catch(Exception e){}}

			/**
			 * The preference is written before showListView because FileAdapter takes its layout
			 * from it at construction.
			 */
			public void OnClickSortList(View v){
				try{
					FileUtils.putIntPref(this, "sort_type_music", 0);
					((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
					((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
					showListView();
				}catch(Exception e){}}

			public void OnClickSortGrid(View v){
				try{
					FileUtils.putIntPref(this, "sort_type_music", 1);
					((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
					((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
					showGridView();
				}catch(Exception e){}}

			/**
			 * Toggles between all and none; the list is cleared first so repeated toggles never
			 * add duplicates, and notifyDataSetChanged makes getView recolour every row.
			 */
			public void OnClickSelectAll(View v){
				try{
					allSelected=!allSelected;
					selectedPaths.clear();
					if(allSelected){
						for(FileItem file:items){
							selectedPaths.add(file.path);}}
					adapter.notifyDataSetChanged();
					selectedCountText.setText(selectedPaths.size()+" "+getString(R.string.selected));
				}catch(Exception e){}}

			/**
			 * Opens the context panel only when something is selected, as a full-size overlay on
			 * the content view.
			 */
			public void OnClickShowMenu(View v){
				try{
					if(selectedPaths!=null){
						if(selectedPaths.size()>0){
							FrameLayout rootView=(FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
							RelativeLayout.LayoutParams lparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);				
							contextMenuView=(RelativeLayout)View.inflate(this, R.layout.menu_1,null);
							FileUtils.applyFont((TextView)contextMenuView.findViewById(R.id.menu_cut),this);
							TextView textView=(TextView)contextMenuView.findViewById(R.id.menu_copy_to_cloud);
							textView.setText(getString(R.string.copy_to)+" "+getString(R.string.cloud));
							FileUtils.applyFont(textView,this);
							FileUtils.applyFont((TextView)contextMenuView.findViewById(R.id.menu_copy),this);
							FileUtils.applyFont((TextView)contextMenuView.findViewById(R.id.menu_delete),this);
							FileUtils.applyFont((TextView)contextMenuView.findViewById(R.id.menu_zip),this);
							FileUtils.applyFont((TextView)contextMenuView.findViewById(R.id.menu_rename),this);
							FileUtils.applyFont((TextView)contextMenuView.findViewById(R.id.menu_share),this);
							FileUtils.applyFont((TextView)contextMenuView.findViewById(R.id.menu_details),this);
							// Rename and share act on a single file, so they are hidden when more
							// than one path is selected; cut and copy are hidden in every case.
							if(selectedPaths!=null && selectedPaths.size()>1){//MULTIPLE SELECTION
								contextMenuView.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
								((TextView)contextMenuView.findViewById(R.id.menu_share)).setVisibility(View.GONE);
								contextMenuView.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
								((TextView)contextMenuView.findViewById(R.id.menu_rename)).setVisibility(View.GONE);}
							((TextView)contextMenuView.findViewById(R.id.menu_cut)).setVisibility(View.GONE);
							contextMenuView.findViewById(R.id.line_menu_copy).setVisibility(View.GONE);
							((TextView)contextMenuView.findViewById(R.id.menu_copy)).setVisibility(View.GONE);
							((TextView)contextMenuView.findViewById(R.id.menu_zip)).setText(R.string.open_with);
							// Top padding equal to the select bar's height keeps the panel below
							// it; this reads selectMenuView, so the panel needs select mode to be
							// on.
							contextMenuView.setPadding(0,selectMenuView.getHeight(),0,0);
							rootView.addView(contextMenuView,lparams);
							Animation am=AnimationUtils.loadAnimation(MusicListDetailActivity.this,R.anim.fade_in);
							contextMenuView.startAnimation(am);}}
				}catch(Exception e){}}

			/**
			 * Removes the context panel and nulls the field, which is how other code tells that it
			 * is closed; does nothing when it is already closed.
			 */
			public void OnClickHideMenu(View v){
				try{
					if(contextMenuView!=null){
						contextMenuView.setVisibility(View.INVISIBLE);
						Animation am=AnimationUtils.loadAnimation(MusicListDetailActivity.this,R.anim.fade_out_2);
						contextMenuView.startAnimation(am);
						((ViewManager)contextMenuView.getParent()).removeView(contextMenuView);
						contextMenuView=null;}
				}catch(Exception e){}}

			/**
			 * Same teardown for the clipboard panel, whose field onBackPressed checks.
			 */
			public void OnClickHideClipboardMenu(View v){
				try{
					if(clipboardMenuView!=null){
						clipboardMenuView.setVisibility(View.INVISIBLE);
						clipboardMenuView.startAnimation(AnimationUtils.loadAnimation(MusicListDetailActivity.this,R.anim.tr_from_left_to_right_1));
						((ViewManager)clipboardMenuView.getParent()).removeView(clipboardMenuView);
						clipboardMenuView=null;}
				}catch(Exception e){}}
			
			/**
			 * Adds the select bar at the top of the content view, turns on select mode and clears
			 * any earlier selection; selectedCountText then points into this bar, so counter
			 * updates need this to have run.
			 */
			public void showSelectMenu(View view){
				try{
					FrameLayout rootView=(FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
					RelativeLayout.LayoutParams lparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					selectMenuView=(RelativeLayout)View.inflate(this,R.layout.select_on_top_elements,null);
					rootView.addView(selectMenuView,lparams);
					Animation am=AnimationUtils.loadAnimation(MusicListDetailActivity.this,R.anim.fade_in);
					selectMenuView.startAnimation(am);
					selectMode=true;
					if(selectedPaths!=null){selectedPaths.clear();}
					selectedCountText=(TextView)selectMenuView.findViewById(R.id.titletext);
					FileUtils.applyFont(selectedCountText,this);
				}catch(Exception e){}}

			/**
			 * Only opens the bar when none is showing, then starts the counter at zero.
			 */
			public void OnClickSelectMode(View v){
				try{
					if(selectMenuView==null){
						showSelectMenu(null);
						selectedCountText.setText("0 "+getString(R.string.selected));}
				}catch(Exception e){}}

			/**
			 * Leaves select mode: removes the bar, resets the flags and the selection, recolours
			 * rows through the adapter and closes the context panel.
			 */
			public void OnClickSelectDone(View v){
				try{
					if(selectMenuView!=null){
						selectMenuView.setVisibility(View.INVISIBLE);
						Animation am=AnimationUtils.loadAnimation(MusicListDetailActivity.this,R.anim.fade_out_2);
						selectMenuView.startAnimation(am);
						((ViewManager)selectMenuView.getParent()).removeView(selectMenuView);}
					selectMenuView=null;
					selectMode=false;
					allSelected=false;
					selectedPaths.clear();
					adapter.notifyDataSetChanged();
					OnClickHideMenu(null);
				}catch(Exception e){}}

			/**
			 * Starts deletion of the current selection and closes the confirmation panel at once;
			 * the task copies the selection before it runs.
			 */
			public void OnClickDelete(View v){
				new DeleteFilesTask().execute();
				OnClickHideDeleteMenu(null);}

			public void OnClickHideDeleteMenu(View v){
				try{
					if(deleteMenuView!=null){
						deleteMenuView.setVisibility(View.INVISIBLE);
						deleteMenuView.startAnimation(AnimationUtils.loadAnimation(MusicListDetailActivity.this,R.anim.tr_from_left_to_right_1));
						((ViewManager)deleteMenuView.getParent()).removeView(deleteMenuView);
						deleteMenuView=null;}
				}catch(Exception e){}}

			/**
			 * Deletes the selected files in the background, trims musicPaths for each one that is
			 * gone, then reports and reloads.
			 */
			class DeleteFilesTask extends AsyncTask<Void,Void,Void>{

				ArrayList<String> paths;
				boolean failed;

				/**
				 * Copies the selection on the UI thread, so clearing selectedPaths later, as
				 * OnClickSelectDone does, does not affect the loop.
				 */
				@Override
				protected void onPreExecute(){
					if(selectedPaths!=null){paths=new ArrayList<>(selectedPaths);}}

				@Override
				protected Void doInBackground(Void... params){
					try{
						Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
						publishProgress();
						if(paths!=null){
							File file;
							for(String s:paths){
								file=new File(s);
								// When File.delete fails, FileDeleter with the content resolver
								// gets a second try; success is judged only by whether the file
								// still exists.
								if(!file.delete()){
									final FileDeleter deleter=new FileDeleter(getContentResolver());
									deleter.delete(file);}
								// Once the file is gone, its path is removed from the cache so
								// the following reload does not list it again.
								if(!file.exists()){
									musicPaths.remove(file.getPath());
								}else{
									// A single remaining file makes the whole result "failed",
									// even when others were deleted.
									failed=true;}}}
					}catch(Exception e){FirebaseCrash.report(e);}
					return null;}

				/**
				 * Called through publishProgress and onProgressUpdate on the UI thread, before any
				 * file is touched.
				 */
				protected void showDeleteProgress(Void... progress){
					try{
						if(loadingBar!=null){
							loadingBar.setVisibility(View.VISIBLE);
						}}catch(Exception e){}}

				/**
				 * Hides the spinner, shows one toast for the whole batch and leaves select mode
				 * before the reload.
				 */
				protected void showDeleteResult(Void result){
					runOnUiThread(new Runnable(){
						public void run(){
							if(!isFinishing()){
								try{
									if(loadingBar!=null){loadingBar.setVisibility(View.GONE);}
									Toast.makeText(MusicListDetailActivity.this, getString(failed?R.string.failed:R.string.completed_successfully), Toast.LENGTH_LONG).show();
									OnClickSelectDone(null);
									// After a short vibration, the list is rebuilt
									// from the trimmed cache.
									FileUtils.vibrate(100,MusicListDetailActivity.this);
									new LoadMusicTask().execute(currentPath);}
								catch(Exception e){}}}});}

				@Override
				protected void onProgressUpdate(Void... progress){
					showDeleteProgress(progress);}

				@Override
				protected void onPostExecute(Void result){
					showDeleteResult(result);}}

			/**
			 * Builds the confirmation panel: progress opens it with a spinner, the background step
			 * makes a FileItem for each selected path, and the result fills the panel's list. Its
			 * adapter, listView and fadeInAnimation fields shadow the activity's, so the main list
			 * is left alone.
			 */
			class PrepareDeleteTask extends AsyncTask<Void,Void,Void>{

				ArrayList<FileItem> files;
				FileAdapter adapter;
				ListView listView;
				ProgressBar progressBar;
				Animation fadeInAnimation=AnimationUtils.loadAnimation(MusicListDetailActivity.this, R.anim.fade_in);

				@Override
				protected void onPreExecute(){}

				@Override
				protected Void doInBackground(Void... params){
					try{
						Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
						publishProgress();
						final Drawable icon=getResources().getDrawable(R.drawable.file_audio);
						files=new ArrayList<>();
						if(selectedPaths!=null){
							File file;
							for(String s:selectedPaths){
								file=new File(s);
								try{
									// Dates here always use "yyyy-MM-dd", not the user's list
									// format; rows are appended on the UI thread through
									// addItemTo.
									addItemTo(icon,file.getName(), FileUtils.formatSize(file.length(),"#,##0.#"), (String)DateFormat.format("yyyy-MM-dd",file.lastModified()),file.getAbsolutePath(),files);
								}catch(Exception e){}}}				
					}catch(Exception e){FirebaseCrash.report(e);}
					return null;}

				protected void showConfirmProgress(Void... progress){
					try{
						FrameLayout rootView=(FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
						RelativeLayout.LayoutParams lparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);				
						deleteMenuView=(RelativeLayout)View.inflate(MusicListDetailActivity.this, R.layout.menu_4,null);
						listView=(ListView)deleteMenuView.findViewById(R.id.listview1);
						if(listView!=null){
							listView.setVisibility(View.GONE);}
						progressBar=(ProgressBar)deleteMenuView.findViewById(R.id.progress_loader);
						// Top padding of the title bar's height keeps the panel below the title
						// bar.
						int h=((RelativeLayout)findViewById(R.id.maintitlebar)).getHeight();
						deleteMenuView.setPadding(0,h,0,0);
						rootView.addView(deleteMenuView,lparams);
						deleteMenuView.startAnimation(AnimationUtils.loadAnimation(MusicListDetailActivity.this,R.anim.tr_from_right_to_left_1));
					}catch(Exception e){}}

				protected void showConfirmDialog(Void result){
					runOnUiThread(new Runnable(){
						public void run(){
							if(!isFinishing()){
								try{
									// Sorted like the main list; this adapter still takes its
									// layout from the sort preference, as every FileAdapter does.
									Collections.sort(files,NAME_COMPARATOR);
									try{
										adapter=new FileAdapter(MusicListDetailActivity.this,R.layout.folder_file_row_list,files);							
										if (listView!=null && adapter!=null) {
											listView.setCacheColorHint(0);
											listView.setAdapter(adapter);
											listView.setVisibility(View.VISIBLE);
											listView.startAnimation(fadeInAnimation);}
									}catch(Exception e){}
									if(progressBar!=null){
										progressBar.setVisibility(View.GONE);}
									((TextView)deleteMenuView.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));
									FileUtils.applyFont((TextView)deleteMenuView.findViewById(R.id.textView1),MusicListDetailActivity.this);
									FileUtils.applyFont((Button)deleteMenuView.findViewById(R.id.button1),MusicListDetailActivity.this);
									FileUtils.applyFont((Button)deleteMenuView.findViewById(R.id.button2),MusicListDetailActivity.this);
								}catch(Exception e){}
							}}});}

				@Override
				protected void onProgressUpdate(Void... progress){
					showConfirmProgress(progress);}

				@Override
				protected void onPostExecute(Void result){
					showConfirmDialog(result);}}

			/**
			 * Landscape gives three grid columns, portrait two; any other orientation keeps the
			 * current count.
			 */
			@Override
			public void onConfigurationChanged(Configuration configuration) {
				super.onConfigurationChanged(configuration);
				try{
					gridView=(GridView)findViewById(R.id.folder_file_lock_grid);
					if (configuration.orientation==Configuration.ORIENTATION_LANDSCAPE) {
						gridView.setNumColumns(3);
					}else if (configuration.orientation==Configuration.ORIENTATION_PORTRAIT) {
						gridView.setNumColumns(2);}
				}catch(Exception e){}}

			/**
			 * Shows a details dialog for the selection: for several paths the total size and the
			 * count, for one path its name, modification time, size and path. Folder sizes come
			 * from FileUtils.getFolderSize.
			 */
			private void showFileDetails(){
				try{
					final String dateFormat=FileUtils.getStringPref(this,"list_date_preference","yyyy-MM-dd kk:mm");
					final Dialog dialog=FileUtils.createDialog(MusicListDetailActivity.this,R.layout.custom_dialog_22,true);
					final TextView titleText=(TextView)dialog.findViewById(R.id.app_name);
					final Button okButton=(Button)dialog.findViewById(R.id.button1);
					final TextView messageText=(TextView)dialog.findViewById(R.id.dMessage);
					if(selectedPaths!=null){
						if(selectedPaths.size()>1){//DISPLAY FILE DETAILS FOR MULTIPLE FILES
							// E.g. files of 1,000 and 2,500 bytes give sz 3,500, which
							// FileUtils.formatSize then renders with the "#,##0.#" pattern.
							long sz=0;
							for(final String s:selectedPaths){
								final File file=new File(s);
								if(file.isDirectory()){sz+=FileUtils.getFolderSize(file);}
								else{sz+=file.length();}}
							messageText.setText(Html.fromHtml("<br><b>"+getString(R.string.size)+":</b>&nbsp;"+
									FileUtils.formatSize(sz, "#,##0.#")+"<br><b>"+getString(R.string.selected)+":</b>&nbsp;"+
									selectedPaths.size()+" "+getString(R.string.items)));
						}else{//DISPLAY FILE DETAILS FOR A SINGLE FILE
							final File file=new File(selectedPaths.get(0));
							if(file.isDirectory()){
								messageText.setText(Html.fromHtml("<br><b>"+getString(R.string.name)+":</b>&nbsp;"+file.getName()+
										"<br><b>"+getString(R.string.created)+":</b>&nbsp;"+(String)DateFormat.format(dateFormat, file.lastModified())+
										"<br><b>"+getString(R.string.size)+":</b>&nbsp;"+FileUtils.formatSize(FileUtils.getFolderSize(file),"#,##0.#")+
										"<br><b>"+getString(R.string.path)+":</b>&nbsp;"+file.getPath()+"<br>"));
							}else{
								messageText.setText(Html.fromHtml("<br><b>"+getString(R.string.name)+":</b>&nbsp;"+file.getName()+
										"<br><b>"+getString(R.string.created)+":</b>&nbsp;"+(String)DateFormat.format(dateFormat, file.lastModified())+
										"<br><b>"+getString(R.string.size)+":</b>&nbsp;"+FileUtils.formatSize(file.length(),"#,##0.#")+
										"<br><b>"+getString(R.string.path)+":</b>&nbsp;"+file.getPath()+"<br>"));}}}
					FileUtils.applyFont(titleText,MusicListDetailActivity.this);
					FileUtils.applyFont(messageText,MusicListDetailActivity.this);
					FileUtils.applyFont(okButton,MusicListDetailActivity.this);
					okButton.setOnClickListener(new OnClickListener(){
						public void onClick(View v){
							dialog.dismiss();}});
					dialog.show();
				}catch(Exception e){}}

			/**
			 * Rename dialog prefilled with the current name; the new name is trimmed and used in
			 * the same parent directory.
			 */
			private void renameFile(final File file){
				final Dialog dialog=new Dialog(this);
				try{
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				}catch(Exception e){}
				try{
					dialog.setContentView(R.layout.custom_dialog_12);
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
					final EditText nameInput=(EditText)dialog.findViewById(R.id.editText1);
					nameInput.setText(file.getName());
					final Button okButton=(Button)dialog.findViewById(R.id.button1);
					okButton.setOnClickListener(new OnClickListener() {	
						public void onClick(View v){
							try{
								final String prevParentDirectory=file.getParent();
								final String prevPath=file.getPath();
								final String newName=nameInput.getText().toString().trim();
								// A blank name renames nothing, but select mode still ends and the
								// list still reloads below.
								if(!newName.contentEquals("")){
									if(FileUtils.renameTo(file, new File(file.getParent()+File.separator+newName))){
										Toast.makeText(MusicListDetailActivity.this,getString(R.string.completed_successfully),Toast.LENGTH_LONG).show();
										// On success the cache swaps the old path for the new one,
										// e.g. "/sdcard/Music/a.mp3" renamed to "b.mp3" becomes
										// "/sdcard/Music/b.mp3", so the reload shows it without a
										// rescan.
										musicPaths.remove(prevPath);
										musicPaths.add(prevParentDirectory+"/"+newName);}}}
							catch(Exception e){
								Toast.makeText(MusicListDetailActivity.this,getString(R.string.failed),Toast.LENGTH_LONG).show();}
							OnClickSelectDone(null);
							FileUtils.vibrate(100,MusicListDetailActivity.this);
							new LoadMusicTask().execute(currentPath);
							dialog.dismiss();}});
					final Button cancelButton=(Button)dialog.findViewById(R.id.button2);
					cancelButton.setOnClickListener(new OnClickListener() {	
						public void onClick(View v){
							dialog.dismiss();}});
					FileUtils.applyFont(nameInput,MusicListDetailActivity.this);
					FileUtils.applyFont((Button)dialog.findViewById(R.id.button1),MusicListDetailActivity.this);
					FileUtils.applyFont((Button)dialog.findViewById(R.id.button2),MusicListDetailActivity.this);
					FileUtils.applyFont((TextView)dialog.findViewById(R.id.textView1),MusicListDetailActivity.this);
					// Keeps the soft keyboard open for typing.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					dialog.show();
				}catch(Exception e){}}

			//METHOD FOR BACK-BUTTON PRESS();
			@Override
			public void onBackPressed(){
				// Back closes the innermost open layer first: delete panel (opened in select mode),
				// then clipboard panel, then selection. Only after that does it leave the screen.
				if(deleteMenuView!=null){
					OnClickHideDeleteMenu(null);
				}else if(clipboardMenuView!=null){
					OnClickHideClipboardMenu(null);
				}else if(selectMode){
					OnClickSelectDone(null);
				}else{				
					finish();
					overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);}}

			//Integrate Google Analytics
			@Override
			protected void onStart(){
				super.onStart();
				// Reporting is on unless the "analytics" preference is false; onStop checks the
				// same preference so start and stop reports pair up.
				if(FileUtils.getBooleanPref(this, "analytics", true)){
					GoogleAnalytics.getInstance(this).reportActivityStart(this);}}

			//Integrate Google Analytics
			@Override
			public void onStop(){
				super.onStop();
				if(FileUtils.getBooleanPref(this, "analytics", true)){
					GoogleAnalytics.getInstance(this).reportActivityStop(this);}}}
