/*
 * Shows every document found on the device's storage roots as a list or a grid, and lets the user
 * open, select, rename, share, inspect and delete entries. LoadDocsTask fills foundPaths once,
 * using either a shell find command or a Java directory walk. It then turns each path into a
 * ListItem that is appended to items on the UI thread. Its onPostExecute sorts items by name and
 * builds a FileAdapter for the layout chosen by the sort_type_music preference. Selection state
 * lives in selectMode and selectedPaths, which the row click handlers, the overlay menus and the
 * delete and rename flows all share. Deleting and renaming edit foundPaths and then rerun
 * LoadDocsTask, which rebuilds the rows from that cached set instead of searching again.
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppFileManager;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileDeleter;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.ShellHelper;
import com.valvorio.filemanager.manage.DocumentViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Screen state shared by the tasks, the adapter and the click handlers. Most view work is wrapped
 * in empty catch blocks, so a failing step is silently skipped rather than ending the activity.
 */
@SuppressLint("NewApi")
public class DocsListDetailActivity extends Activity {
	
	// Variables
	private String currentPath;
	/**
	 * Pattern from the list_date_preference setting, read once in onCreate and applied to each
	 * row's modified time by LoadDocsTask.
	 */
	private String dateFormat;
	/**
	 * Rows backing the main adapter. Only runnables posted by addItem append to it, and those
	 * always run on the UI thread. LoadDocsTask.onPreExecute empties it, and it is sorted by name
	 * before being shown.
	 */
	private ArrayList<ListItem> items;
	/**
	 * Full paths of the selected rows. The adapter compares these with ListItem.path to colour
	 * rows. It is cleared whenever selection mode is entered or left, and DeleteTask copies it
	 * before deleting.
	 */
	public ArrayList<String> selectedPaths;
	private FileAdapter adapter;
	/**
	 * selectMode decides whether a row tap toggles selection or opens the file. allSelected is the
	 * flag that OnClickSelectAll flips on each press.
	 */
	private boolean selectMode, allSelected, restoreListState;
	/**
	 * Saved list scroll state; showListLayout restores it only when restoreListState is also true.
	 */
	private Parcelable listState;
	private ProgressBar progressBar;
	private ListView listView;
	private GridView gridView;
	private TextView selectedCountText;
	/**
	 * Scratch slot for the icon of the row currently being built by LoadDocsTask or
	 * PrepareDeleteTask.
	 */
	private Drawable currentIcon;
	private Drawable defaultAppIcon, compressedIcon,fileIcon,videoIcon,audioIcon,imageIcon,txtIcon,excelIcon,wordIcon,epubIcon,xmlIcon,htmlIcon,zipIcon,pdfIcon;
	/**
	 * Cache of search results. LoadDocsTask searches only while it is empty, so later reloads just
	 * rebuild rows from it. Delete and rename edit it so that it matches the file system.
	 */
	public ArrayList<String> foundPaths;
	private Animation fadeAnimation;
	/**
	 * Overlays added to the content root. Each one is non-null only while shown, which is how
	 * onBackPressed and the hide methods tell what is open.
	 */
	private RelativeLayout menuLayout,selectMenuLayout,clipboardMenuLayout,deleteMenuLayout;
 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_1);
		
		// Change font
		FileUtils.applyFont(((TextView) findViewById(R.id.titletext)), this);
		
		// Initialize
		currentPath = getString(R.string.docs);
		// The list starts empty and LoadDocsTask fills it. currentPath, set just above, holds the
		// docs label rather than a file path; showPathBar splits it on '/' to build the
		// breadcrumb.
		items = new ArrayList<ListItem>();
		
		selectedPaths = new ArrayList<String>();
		// Starting empty makes the first LoadDocsTask run a full search.
		foundPaths = new ArrayList<String>();
		// Pattern for each row's date. kk is the 24-hour field, so morning and afternoon differ.
		dateFormat =  FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
		

		
		// A sort_type_music value of 0 means the list layout and any other value means the grid,
		// matching LoadDocsTask.onPostExecute. Only one of the two layout buttons is visible at a
		// time, and OnClickSortList and OnClickSortGrid flip them the same way.
		try
		{
			
			// Set layout selection
			if (FileUtils.getIntPref(this, "sort_type_music", 0) == 0)
			{ 
				
				findViewById(R.id.imageButton1).setVisibility(View.INVISIBLE); 
				findViewById(R.id.imageButton2).setVisibility(View.VISIBLE);
				
			}
			else
			{ 
			
				findViewById(R.id.imageButton1).setVisibility(View.VISIBLE);
				findViewById(R.id.imageButton2).setVisibility(View.INVISIBLE);
			}
		} 
		catch (Exception e)
		{
		}
		
		// Load documents
		new LoadDocsTask().execute(currentPath);
		
		
		// Analytics
		try
		{
			// Requesting the app tracker sets up analytics. If the analytics preference is off and
			// the app is not already opted out, the app is opted out here.
			AppFileManager application = (AppFileManager) getApplication();
			application.getTracker(AppFileManager.TrackerType.APP_TRACKER);
			
			// Check for tracking
			if (!FileUtils.getBooleanPref(this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut()) {
				GoogleAnalytics.getInstance(this).setAppOptOut(true);}
		}
		catch (Exception e) {
		}

	}
	
	// Back to previous screen
	public void goBack(View v)
	{
		
		// Closes the screen with the same slide and fade pair used by the back key and the
		// breadcrumb home element.
		this.finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	/**
	 * Picks a row icon from the end of the file name. Tests run top to bottom and the first match
	 * wins. Matching is case-sensitive, so 'notes.txt' gets txtIcon while 'NOTES.TXT' and 'a.pptx'
	 * fall through to fileIcon. It reads the icon fields that doInBackground loads, so before that
	 * load every branch returns null.
	 */
	private Drawable iconForFile(String s) {
		Drawable icon = null;
		
		try {
			
			// Get icons
			if (s.endsWith(".txt")) icon = txtIcon; 
			else if (s.endsWith(".jpg") || s.endsWith(".png")) icon = imageIcon; 
			else if (s.endsWith(".mp3") || s.endsWith(".wav")) icon = audioIcon; 
			else if (s.endsWith(".avi") || s.endsWith(".mp4") || s.endsWith(".3gp")) icon = videoIcon; 
			else if (s.endsWith(".apk")) icon = defaultAppIcon; 
			else if (s.endsWith(".xlsx")|| s.endsWith(".xls")) icon = excelIcon;  
			else if (s.endsWith(".doc")|| s.endsWith(".docx")) icon = wordIcon; 
			else if (s.endsWith(".epub")) icon = epubIcon; 
			else if (s.endsWith(".xml")) icon = xmlIcon; 
			else if (s.endsWith(".html")) icon = htmlIcon; 
			else if (s.endsWith(".gz") || s.endsWith(".tar") || s.endsWith(".rar") || s.endsWith(".bz2")
					|| s.endsWith(".7z") || s.endsWith(".tgz")) icon = compressedIcon;
			else if (s.endsWith(".zip")) icon = zipIcon;
			else if (s.endsWith(".pdf")) icon = pdfIcon;
			else icon = fileIcon;
		} 
		catch (Exception e) {
		}
		return icon;
	}

	/**
	 * Rebuilds the main list in three steps. onPreExecute clears it and shows the spinner,
	 * doInBackground finds paths and queues rows, and onPostExecute sorts the rows and shows the
	 * layout. An AsyncTask executes only once, so every reload creates a new instance.
	 */
	class LoadDocsTask extends AsyncTask<String, Void, Void> {
		
		int sortType;
		
		public LoadDocsTask() {
			// The layout choice is captured when the task is built on the UI thread, so a
			// preference change during loading does not change which view this run shows.
			sortType = FileUtils.getIntPref(DocsListDetailActivity.this, "sort_type_music", 0);
		}
		
		@Override
		protected void onPreExecute() {
			try {
				// Skips all view work once the activity is finishing.
				if (!isFinishing()) {
					
					// Animation
					fadeAnimation = AnimationUtils.loadAnimation(DocsListDetailActivity.this, R.anim.fade_in_2);
					
					// Clear items
					try {
						// The adapter wraps this same items list, so both calls empty one list. It
						// must be empty before the background pass appends, or rows from the
						// previous load would appear twice.
						if (items != null && !items.isEmpty()) items.clear();
						if (adapter != null && !adapter.isEmpty()) adapter.clear();
					} 
					catch (Exception e) {
					}
					
					// Get listview
					listView = (ListView) findViewById(R.id.folder_file_lock_list);
					// Both views stay hidden behind the progress bar until onPostExecute reveals
					// one of them.
					if (listView != null) listView.setVisibility(View.GONE);
					
					// Get gridview
					gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
					if (gridView != null) gridView.setVisibility(View.INVISIBLE);
					
					// Show progress
					progressBar = (ProgressBar) findViewById(R.id.barloading);
					if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e1) {
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				
				// Resets the worker thread to normal priority for the search.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				
				// Initialize icons
				defaultAppIcon = getResources().getDrawable(R.drawable.default_app_icon);
				// Icons are reloaded on every run. iconForFile reads these fields, so they must be
				// set before the row loop in the finally block.
				videoIcon = getResources().getDrawable(R.drawable.file_video);
				audioIcon = getResources().getDrawable(R.drawable.file_audio);
				imageIcon= getResources().getDrawable(R.drawable.file_image);
				txtIcon= getResources().getDrawable(R.drawable.file_txt);
				excelIcon= getResources().getDrawable(R.drawable.file_excel);
				wordIcon= getResources().getDrawable(R.drawable.file_msword);
				epubIcon= getResources().getDrawable(R.drawable.file_epub);
				xmlIcon= getResources().getDrawable(R.drawable.file_xml);
				htmlIcon= getResources().getDrawable(R.drawable.file_html);
				compressedIcon= getResources().getDrawable(R.drawable.file_compressed);
				zipIcon= getResources().getDrawable(R.drawable.file_zip);
				pdfIcon= getResources().getDrawable(R.drawable.file_pdf);
				fileIcon = getResources().getDrawable(R.drawable.file);
				
				// Default icon until iconForFile picks one per file.
				currentIcon = fileIcon;
				
				// Variables
				String shellPath = FileUtils.getStringPref(DocsListDetailActivity.this, "findpath",null);
				
				if (shellPath == null) {
					// With no stored find path, detectFindPath is asked to locate one. When it
					// reports success, the path is read back from the same preference.
					if (FileUtils.detectFindPath(DocsListDetailActivity.this)) shellPath = FileUtils.getStringPref(DocsListDetailActivity.this, "findpath",null);
				}
				
				// Storage roots to search, and the type filter arguments built from the docs_types
				// preference or the built-in extension list.
				final ArrayList<String> paths = FileUtils.getStorageRoots(DocsListDetailActivity.this);
				final String types = FileUtils.buildFindArgs(FileUtils.getStringPref(DocsListDetailActivity.this, "docs_types",
						"txt,xml,doc,docx,pps,ppt,pptx,xls,xlsx,html,htm,pdf,chm,epub,mobi,csv,vcf,rtf"));
				
				try {
					// On SDK levels above 19 the shell search is never used, so every search there
					// takes the Java walk below.
					if (Build.VERSION.SDK_INT > 19) shellPath = null;
					
					// The search runs only while the cache is empty, so reloads after a delete or
					// rename reuse foundPaths. If a delete removes every found file, the cache
					// empties and the next load searches again.
					if (foundPaths.size() == 0) {
						
						// Find files
						if (shellPath != null) {
							// Each storage root gets its own command made of the find path, the
							// root and the type arguments joined by spaces and run through sh -c.
							// Whatever ShellHelper returns is added as paths.
							if (paths != null) {
								for (String path : paths)
									foundPaths.addAll(ShellHelper.runCommand(new String[] {
										"sh", "-c", shellPath + " " + path + " " + types}));
							}
						} 
						else {
							// This fallback uses the user's docs_types preference, with the
							// built-in extension list as its default.
							final ArrayList<String> list = FileUtils.extensionList(FileUtils.getStringPref(DocsListDetailActivity.this, "docs_types",
									"txt,xml,doc,docx,pps,ppt,pptx,xls,xlsx,html,htm,pdf,chm,epub,mobi,csv,vcf,rtf"), DocsListDetailActivity.this);
							// Walks each root and collects files whose extension is in the parsed
							// list; the results go straight into the cache.
							for (String path : paths)
								foundPaths.addAll(FileUtils.findFiles(new File(path), list, new ArrayList<String>()));
						}	
					}
				} 
				
				catch (Exception e1) {
					// Search failures are reported, and the finally block still lists whatever was
					// collected before the failure.
					FirebaseCrash.report(e1);
				}
				finally {
					// Runs even when the search threw. Each cached path becomes a row with its
					// icon, formatted size, modified date in the user's pattern and full path.
					for (String path : foundPaths) {
						final File tempFile = new File(path);

						currentIcon = iconForFile(tempFile.getName());

						// addItem queues the append on the UI thread. These posts are made before
						// doInBackground returns, so they reach the main queue ahead of
						// onPostExecute.
						addItem(currentIcon, tempFile.getName(),
								FileUtils.formatSize(tempFile.length(), "#,##0.#"),
								(String) DateFormat.format(dateFormat, tempFile.lastModified()),
								tempFile.getPath());
					}
				}
			} 
			catch (Exception e) {
				// Any other failure, such as an icon load, is reported and leaves the list with
				// whatever rows were queued.
				FirebaseCrash.report(e);
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this body
			// immediately.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					// good is true when the activity is finishing, and in that case nothing is
					// shown.
					boolean good = isFinishing();
					
					try {
						if (!good) {
							
							// Sort items
							Collections.sort(items, ITEM_COMPARATOR);
							
							// Rows are sorted by name just above; then 0 shows the list and any
							// other value shows the grid, followed by the breadcrumb.
							if (sortType == 0)
								showListLayout();
							else showGridLayout();
							
							// Show path
							showPathBar();
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}
	
	/**
	 * One row: display name, formatted size and date strings, icon, and the full path that
	 * identifies the row in selectedPaths and foundPaths.
	 */
	protected class ListItem
	{
		protected String name;
		protected String size;
		protected String date;
		protected Drawable icon;
		protected String path;
	}
	
	/**
	 * Child views of an inflated row, stored as the row's tag so that recycled rows skip
	 * findViewById. path mirrors the bound item's path for the click handlers. Grid rows fill only
	 * icon and name.
	 */
	class ViewHolder
	{
		ImageView icon;
		TextView name;
		TextView description;
		TextView description2;
		String path;
	}

	/**
	 * Builds the ListItem inside a runnable on the UI thread, so items, which the adapter reads,
	 * is only changed there.
	 */
	private void addItem(Drawable d, String n, String s, String date, String path)
	{
		// Add an item
		final Drawable icon = d;
		final String name = n;
		final String size = s;
		final String first = date;
		final String second = path;
		
		// Update ui
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ListItem item = new ListItem();
				item.icon = icon;
				item.name = name;
				item.size = size;
				item.date = first;
				item.path = second;
				items.add(item);
			}
		});
	}
	
	/**
	 * Same as the other addItem but appends to the list given. PrepareDeleteTask uses it to fill
	 * its own confirmation list.
	 */
	private void addItem(Drawable d, String n, String s, String date, String path, ArrayList<ListItem> adapter_items)
	{

		// Add an item
		final Drawable icon = d;
		final String name = n;
		final String size = s;
		final String first = date;
		final String second = path;
		final ArrayList<ListItem> vector = adapter_items;
		
		// Update ui
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ListItem item = new ListItem();
				item.icon = icon;
				item.name = name;
				item.size = size;
				item.date = first;
				item.path = second;
				vector.add(item);
			}
		});
	}
	
	/**
	 * Binds ListItems to rows, using the list or grid row layout chosen by the layout preference
	 * when the adapter is built. A row whose path is in selectedPaths is drawn in color_1. Other
	 * rows use color_2 for the name and color_3 for the size and date.
	 */
	private class FileAdapter extends ArrayAdapter<ListItem>
	{
		private ArrayList<ListItem> items;
		private int sortType;
		private ViewHolder viewHolder;
		final int color_1, color_2, color_3;
		
		public FileAdapter(Context c, int layout, ArrayList<ListItem> item)
		{
			super(c, layout, item);
			
			// Read once here. This is why showListLayout and showGridLayout build a new adapter,
			// and why OnClickSortList and OnClickSortGrid write the preference before calling
			// them.
			this.sortType = FileUtils.getIntPref(DocsListDetailActivity.this, "sort_type_music", 0);
			
			// Colors
			color_1 = getResources().getColor(R.color.color_2);
			color_2 = getResources().getColor(R.color.color_13);
			color_3 = getResources().getColor(R.color.f_color_14);
			
			// Same list object the superclass wraps, so positions here match the adapter's count.
			this.items = item;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try {
				
				// Check layout type
				if (sortType == 0) {
					
					// A new row is inflated only when there is no recycled view; otherwise the
					// holder stored in its tag is reused.
					if (convertView == null)
					{
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = vi.inflate(R.layout.folder_file_row_list, parent, false);
						
						// Initialize
						try {
							viewHolder = new ViewHolder();
							viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
							viewHolder.name = (TextView) convertView.findViewById(R.id.name);
							viewHolder.name.setSelected(true);
							viewHolder.description = (TextView) convertView.findViewById(R.id.description);
							viewHolder.description2 = (TextView) convertView.findViewById(R.id.description_2);
							convertView.setTag(viewHolder);
						}
						catch (Exception e) {
							// If the holder cannot be built, the bare row is returned unbound.
							return convertView;
						}
					} 
					else viewHolder = (ViewHolder) convertView.getTag();
					
					// Initialize
					try {
						ListItem item = items.get(position);
						// Binding happens on every call, whether the row is new or recycled, so it
						// always reflects the item at this position.
						if (item != null) {
							
							// Display names and other info
							viewHolder.icon.setTag(item);
							
							// Get SDK version
							int sdk = Build.VERSION.SDK_INT;
							// setBackground exists from SDK 16; older devices use
							// setBackgroundDrawable.
							if(sdk > 15) 
								viewHolder.icon.setBackground(item.icon);
							else viewHolder.icon.setBackgroundDrawable(item.icon);
							
							viewHolder.name.setText(item.name);
							
							viewHolder.description.setText(item.size);
							viewHolder.description2.setText(item.date);
							
							// Get items path
							viewHolder.path = item.path;
							
							// Check for paths contained
							if (selectedPaths != null && selectedPaths.contains(viewHolder.path)){
								
								// Colours are set in both branches on every bind, because a
								// recycled row keeps the previous item's colours.
								viewHolder.name.setTextColor(color_1);
								viewHolder.description.setTextColor(color_1);
								viewHolder.description2.setTextColor(color_1);
							}	
							else{
								
								viewHolder.name.setTextColor(color_2);
								viewHolder.description.setTextColor(color_3);
								viewHolder.description2.setTextColor(color_3);
							}
						}
					}
					catch (Exception e) {

					}
					
				} 
				else {
					// Grid branch: rows show only the icon and the name, so only the name colour
					// changes with selection.
					if (convertView == null)
					{
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = vi.inflate(R.layout.folder_file_row_grid, parent, false);
						
						// Initialize
						try {
							viewHolder = new ViewHolder();
							viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
							viewHolder.name = (TextView) convertView.findViewById(R.id.textView1);
							viewHolder.name.setSelected(true);
							convertView.setTag(viewHolder);
						}
						catch (Exception e) {
							return convertView;
						}
					} 
					else viewHolder = (ViewHolder) convertView.getTag();
					
					// Initialize
					try {
						ListItem item = items.get(position);
						if (item != null) {
							
							// Display names and other info
							viewHolder.icon.setTag(item);
							
							// Get SDK version
							int sdk = Build.VERSION.SDK_INT;
							if(sdk > 15) 
								viewHolder.icon.setBackground(item.icon);
							else viewHolder.icon.setBackgroundDrawable(item.icon);
							
							viewHolder.name.setText(item.name);
							
							// Get items path
							viewHolder.path = item.path;
							
							// Check for paths contained
							if (selectedPaths != null && selectedPaths.contains(viewHolder.path))
								viewHolder.name.setTextColor(color_1);
							else viewHolder.name.setTextColor(color_2);
						}
					}
					catch (Exception e) {
						
					}
				}
			}
			catch (Exception e) {
				// Exception occurred	
			}
			// Any failure still returns the view, bound as far as it got.
			return convertView;
		}
	}
	
	/**
	 * Builds a new adapter over items and attaches it to the list view with the click and
	 * long-press handlers. It then hides the grid, fades the list in and hides the spinner.
	 */
	private void showListLayout()
	{
		
		try {
			
			// Initialize
			final int color_1 = getResources().getColor(R.color.color_2);
			final int color_2 = getResources().getColor(R.color.color_13);
			final int color_3 = getResources().getColor(R.color.f_color_14);
			
			// A new adapter is made on each call so it picks up the current layout preference.
			adapter = new FileAdapter(DocsListDetailActivity.this, R.layout.folder_file_row_list, items);
			
			// List view
			if (listView != null && adapter != null) {
				// A cache colour hint of 0 makes the list's scrolling cache transparent.
				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);
				
				// Restore positions
				if (listState != null && restoreListState == true)
					listView.onRestoreInstanceState(listState);
				
				// Click to open
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
					{
						
						// Tapping a row either toggles its selection, recolouring it in place and
						// updating the count, or opens the file when selection mode is off. For
						// example, with two paths selected, tapping a third row shows '3 selected'
						// and tapping it again shows '2 selected'.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								final ViewHolder currentHolder = (ViewHolder) view.getTag();
								
								if (selectMode) {
									
									// Get current item
									final ListItem currentItem = (ListItem) currentHolder.icon.getTag();
									// contains checks the holder's path and remove uses the item's
									// path; both were set from the same ListItem in getView.
									if (selectedPaths.contains(currentHolder.path))
									{
										// Remove from selected
										currentHolder.name.setTextColor(color_2);
										currentHolder.description.setTextColor(color_3);
										currentHolder.description2.setTextColor(color_3);

										selectedPaths.remove(currentItem.path);
									}
									else {
										
										// Add to selected
										currentHolder.name.setTextColor(color_1);
										currentHolder.description.setTextColor(color_1);
										currentHolder.description2.setTextColor(color_1);
										selectedPaths.add(currentItem.path);
									}
									// Update count
									selectedCountText.setText(selectedPaths.size() + " "
											+ getString(R.string.selected));
								}
								else openFile(currentHolder.path);
							}
						});
					}
				});
				
				// Long click
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					// A long press enters selection mode first, which clears selectedPaths, and
					// then adds this row. Returning true consumes the press, so the click handler
					// does not also run and toggle the row back off.
					@Override
					public boolean onItemLongClick(AdapterView<?> listView, View view, int whichItem, long id)
					{
						
						// Show active menu
						if (!selectMode) showSelectMenu(null);
						
						// Get current holder
						final ViewHolder currentHolder = (ViewHolder) view.getTag();
						if (currentHolder != null)
						{
							// Get current item
							final ListItem currentItem = (ListItem) currentHolder.icon.getTag();
							
							if (!selectedPaths.contains(currentItem.path))
							{
								selectedPaths.add(currentItem.path);
								currentHolder.name.setTextColor(color_1);
								currentHolder.description.setTextColor(color_1);
								currentHolder.description2.setTextColor(color_1);
								
								// Update count
								selectedCountText.setText(selectedPaths.size() + " "
										+ getString(R.string.selected));
								
							}
						}
						return true;
					}
				});
				
				// Animation
				gridView.setVisibility(View.INVISIBLE);
				// The grid is hidden just above, so only the list is visible after the fade.
				listView.setVisibility(View.VISIBLE);
				listView.startAnimation(fadeAnimation);
				
				// Get progressbar
				progressBar = (ProgressBar) findViewById(R.id.barloading);
				if (progressBar != null) progressBar.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Grid counterpart of showListLayout. Grid rows have no size or date views, so selection
	 * recolours only the name.
	 */
	private void showGridLayout()
	{
		
		try {
			// Initialize
			final int color_1 = getResources().getColor(R.color.color_2);
			final int color_2 = getResources().getColor(R.color.color_13);
			
			adapter = new FileAdapter(DocsListDetailActivity.this, R.layout.folder_file_row_grid, items);
			
			// Grid view
			listView.setVisibility(View.INVISIBLE);
			
			// Set adapter
			gridView.setAdapter(adapter);
			// Highlight drawable used for pressed grid cells.
			gridView.setSelector(R.drawable.background_v12);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
				{
					
					// Same toggle-or-open rule as the list click, recolouring only the name.
					final ViewHolder currentHolder = (ViewHolder) view.getTag();
					
					if (selectMode) {
						
						// Get current item

						final ListItem currentItem = (ListItem) currentHolder.icon.getTag();
						if (selectedPaths.contains(currentHolder.path))
						{

							// Update main color
							currentHolder.name.setTextColor(color_2);
							
							// Remove from selected
							selectedPaths.remove(currentItem.path);

						}
						else {
							// Add to selected
							currentHolder.name.setTextColor(color_1);
							
							selectedPaths.add(currentItem.path);

						}
						// Update count
						selectedCountText.setText(selectedPaths.size() + " "
								+ getString(R.string.selected));
					}
					else openFile(currentHolder.path);
				}
			});
			
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> listView, View view, int whichItem, long id)
				{
					
					// Show/get menu
					if (!selectMode) showSelectMenu(null);
					// Returning false leaves the press unconsumed, so the grid's item click then
					// runs with selectMode already set and selects the pressed item.
					return false;
				}
			});
			// Get progressbar
			progressBar = (ProgressBar) findViewById(R.id.barloading);
			if (progressBar != null) progressBar.setVisibility(View.GONE);
			
			// Animate
			gridView.setVisibility(View.VISIBLE);
			gridView.startAnimation(fadeAnimation);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Opens a tapped file according to how its name ends. APKs go to the installer helper; text,
	 * XML and HTML files go to DocumentViewActivity; images, audio, video and ZIP files go to
	 * their FileUtils openers. Any other ending brings up a chooser dialog.
	 */
	private void openFile(String s) {
 
		try {
			final String filePath = s;
			
			if (filePath != null) {
				if (filePath.endsWith(".apk")) {
					FileUtils.installApk(this, filePath);
				}
				else if (filePath.endsWith(".txt") 
						|| filePath.endsWith(".xml") 
						|| filePath.endsWith(".html") 
						|| filePath.endsWith(".htm")) { 
					// Pass the path to the document viewer
					AppGlobals.pendingPath = filePath;
					// The viewer gets the path from AppGlobals.pendingPath, set just above, so it
					// must be assigned before the activity starts.
					startActivity(new Intent(this, DocumentViewActivity.class));
				}
				else if (filePath.endsWith(".png") || filePath.endsWith(".jpg")) FileUtils.openAsImage(this, filePath);
				else if (filePath.endsWith(".mp3") || filePath.endsWith(".wav")) FileUtils.openAsAudio(this, filePath);
				else if (filePath.endsWith(".avi") || filePath.endsWith(".mp4") || filePath.endsWith(".3gp")) FileUtils.openAsVideo(this, filePath);
				else if (filePath.endsWith(".zip")) FileUtils.openZip(this, filePath);
				else {
					
					// Chooser for unrecognised types: the user picks text, image, audio, video or
					// a general open-with.
					final Dialog dialog = FileUtils.createDialog(this, R.layout.custom_dialog_9, true);
					
					try {
						
						((TextView) dialog.findViewById(R.id.app_name)).setSelected(true);
						
						// Set font
						FileUtils.applyFont(((TextView) dialog.findViewById(R.id.text)), this);
						FileUtils.applyFont(((TextView) dialog.findViewById(R.id.image)), this);
						
						FileUtils.applyFont(((TextView) dialog.findViewById(R.id.audio)), this);
						FileUtils.applyFont(((TextView) dialog.findViewById(R.id.video)), this);
						FileUtils.applyFont(((TextView) dialog.findViewById(R.id.general)), this);
						FileUtils.applyFont(((TextView) dialog.findViewById(R.id.app_name)), this);
						
						((TextView) dialog.findViewById(R.id.text)).setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								// Each choice opens the same path with a different FileUtils
								// opener and then closes the chooser.
								FileUtils.openAsText(DocsListDetailActivity.this, filePath);
								dialog.dismiss();
							}
						});
						
						((TextView) dialog.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								FileUtils.openAsImage(DocsListDetailActivity.this, filePath);
								dialog.dismiss();
							}
						});
						
						((TextView) dialog.findViewById(R.id.audio)).setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								FileUtils.openAsAudio(DocsListDetailActivity.this, filePath);
								dialog.dismiss();
							}
						});
						
						((TextView) dialog.findViewById(R.id.video)).setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								FileUtils.openAsVideo(DocsListDetailActivity.this, filePath);
								dialog.dismiss();
							}
						});
						
						((TextView) dialog.findViewById(R.id.general)).setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								FileUtils.openWith(DocsListDetailActivity.this, filePath);
								dialog.dismiss();
							}
						});
						// Shown only after every listener is attached; a failure while building
						// the dialog is reported instead of shown.
						dialog.show();
					}
					catch (Exception e) {
						FirebaseCrash.report(e);
					}
				}
			}
		}
		catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}
	
	/**
	 * Like openFile but with no chooser. Text and XML open as text, HTML as HTML, and any other
	 * type goes straight to openWith. The menu entry relabelled 'open with' for a single selection
	 * calls it.
	 */
	private void openFileByType(String s) {
		
 
		try {
			final String filePath = s;
			if (filePath != null) {
				if (filePath.endsWith(".apk")) FileUtils.installApk(this, filePath);
				else if (filePath.endsWith(".txt") || filePath.endsWith(".xml")) FileUtils.openAsText(this, filePath);
				else if (filePath.endsWith(".html") || filePath.endsWith(".htm")) FileUtils.openAsHtml(this, filePath);
				else if (filePath.endsWith(".png") || filePath.endsWith(".jpg")) FileUtils.openAsImage(this, filePath);
				else if (filePath.endsWith(".mp3") || filePath.endsWith(".wav")) FileUtils.openAsAudio(this, filePath);
				else if (filePath.endsWith(".avi") || filePath.endsWith(".mp4") || filePath.endsWith(".3gp")) FileUtils.openAsVideo(this, filePath);
				else if (filePath.endsWith(".zip")) FileUtils.openZip(this, filePath);
				else FileUtils.openWith(this, filePath);
			}
		} 
		catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Rebuilds the breadcrumb bar from currentPath. It adds a home element, then one element for
	 * each non-empty part separated by '/', each tagged with the path built up so far. For
	 * example, 'a/b' yields tags '/a' and '/a/b'. A leading or doubled slash produces an empty
	 * part, which adds no element.
	 */
	private void showPathBar() {
		
		try {
			// Get path container
			final LinearLayout pathLayout = (LinearLayout) findViewById(R.id.path);
			if (pathLayout != null) {
				// Old elements are removed first, so repeated calls do not stack breadcrumbs.
				pathLayout.removeAllViews();
				
				if (currentPath != null) {
					final String[] parts = currentPath.split("/");
					if (parts != null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
						// Home element
						LinearLayout homeElement = (LinearLayout) inflater.inflate(R.layout.path_elements,
								(ViewGroup) pathLayout.getParent(), false);
						TextView homeText = (TextView) homeElement.findViewById(R.id.path_text);
						homeText.setBackgroundResource(R.drawable.background_v11);
						// The home element is tagged with a fixed name rather than a path.
						homeText.setTag("MainScreenApp");
						homeText.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Sets the shared ImagesListActivity.returnToMain flag, then
								// closes this screen.
								ImagesListActivity.returnToMain = true;
								finish();
								overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
							}
						});
						pathLayout.addView(homeElement);
						
						// One element per path part
						String partialPath = null;
						for (String part : parts) {
							if (part != null && !part.contentEquals("")) {
								// partialPath grows by one part per element, always starting with
								// '/'.
								if (partialPath == null) partialPath = "/" + part;
								else partialPath = partialPath + "/" + part;
								
								LinearLayout element = (LinearLayout) inflater.inflate(R.layout.path_elements,
										(ViewGroup) pathLayout.getParent(), false);
								TextView elementText = (TextView) element.findViewById(R.id.path_text);
								FileUtils.applyFont(elementText, this);
								elementText.setText(part);
								elementText.setTag(partialPath);
								
								// A part equal to the images label just closes this screen. Any
								// other part reloads with its tag as currentPath, or '/' if the
								// tag cannot be read.
								if (part.contentEquals(getString(R.string.images))) {
									elementText.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											finish();
											overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
										}
									});
								}
								else {
									elementText.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											// Reload from the tapped path
											try {
												currentPath = (String) v.getTag();
											}
											catch (Exception e) {
												currentPath = "/";
											}
											new LoadDocsTask().execute(currentPath);
										}
									});
								}
								pathLayout.addView(element);
							}
						}
					}
				}
				// Runs after the elements are added, so the scroll can reach the last one.
				scrollPathToEnd();
			}
		}
		catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}
	
	/**
	 * Scrolls the breadcrumb to its right end so the deepest part stays visible. The scroll is
	 * posted to the view, so it runs on the UI thread in a later message instead of while the
	 * elements are still being added.
	 */
	private void scrollPathToEnd() {
		
		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (scrollView != null) {
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					scrollView.post(new Runnable()
					{
						@Override
						public void run()
						{
							scrollView.fullScroll(View.FOCUS_RIGHT);
						}
					});
				}
			}).start();
		}
	}

	public void OnClickShowPrefs(View v) {
		
		
		

	}
	
	/**
	 * Handles the action menu entries. Rename, share and the open-with entry read only the first
	 * selected path. OnClickShowMenu shows them only when exactly one item is selected. Every
	 * action ends by closing the menu.
	 */
	public void OnClickPrefs(View v) {
		
		
		
		try {
			// Get buttons id
			switch (v.getId()) {
				case R.id.menu_copy_to_cloud: 
					FileUtils.copyToCloud(this, null, this, null, null);
					break;
				// Nothing is deleted yet: PrepareDeleteTask shows a confirmation overlay listing
				// the selection, and OnClickDelete does the deletion.
				case R.id.menu_delete: 
					// Delete prep task
					new PrepareDeleteTask().execute();
					break;
				case R.id.menu_zip: 
					openFileByType(selectedPaths.get(0));
					break;
				case R.id.menu_rename: 	
					showRenameDialog(new File(selectedPaths.get(0)));
					break;
				case R.id.menu_share: 
					FileUtils.shareFile(this, selectedPaths.get(0));
					break;
				// Show info
				case R.id.menu_details: showDetails();
					break;
				default:
					break;
			}
			
			// Hide menu
			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	
	}

	/**
	 * The preference is written before showListLayout builds its adapter, because FileAdapter
	 * reads the layout type in its constructor.
	 */
	public void OnClickSortList(View v) {
		
		// Set sort type
		try {
			
			FileUtils.putIntPref(this, "sort_type_music", 0);
			
			findViewById(R.id.imageButton1).setVisibility(View.INVISIBLE);
			findViewById(R.id.imageButton2).setVisibility(View.VISIBLE);
			// Show layout
			showListLayout();
		} 
		catch (Exception e) {
		}
	}

	/**
	 * Same order as OnClickSortList: the preference is saved first so the new adapter inflates
	 * grid rows.
	 */
	public void OnClickSortGrid(View v) {
		
		
		
		// Set sort type
		try {
			FileUtils.putIntPref(this, "sort_type_music", 1);
			
			findViewById(R.id.imageButton1).setVisibility(View.VISIBLE);
			findViewById(R.id.imageButton2).setVisibility(View.INVISIBLE);
			// Show layout
			showGridLayout();
		} 
		catch (Exception e) {
		}
	}

	/**
	 * Alternates between selecting every row and selecting none. The list is cleared first so no
	 * path is added twice. With 3 rows, the first tap shows '3 selected' and the next shows '0
	 * selected'. notifyDataSetChanged redraws the visible rows in their new colours.
	 */
	public void OnClickSelectAll(View v) 
	{
		
		// Select all files
		try {
			allSelected = !allSelected;
			
			selectedPaths.clear();
			
			if (allSelected) {
				for (ListItem item : items) selectedPaths.add(item.path);
			}
			
			// Update ui
			adapter.notifyDataSetChanged();
			
			// Update count
			selectedCountText.setText((selectedPaths.size()) + " "
					+ getString(R.string.selected));
		} 
		catch (Exception e) {
		}
	}
	
	/**
	 * Opens the action menu over the whole content area, and only when something is selected. Cut
	 * and copy are always hidden. Share and rename are hidden when more than one item is selected.
	 * The zip entry is relabelled 'open with' for a single item and hidden otherwise.
	 */
	public void OnClickShowMenu(View v) 
	{
		// Show menu
		try {
			
			if (selectedPaths != null && selectedPaths.size() > 0) {
				
				// Get root
				final FrameLayout rootLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
				final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				
				// Initiate
				menuLayout = (RelativeLayout) View.inflate(DocsListDetailActivity.this, R.layout.menu_1,
						null);
				
				// Font
				FileUtils.applyFont(((TextView) menuLayout.findViewById(R.id.menu_cut)), this);
				final TextView menuItem = (TextView) menuLayout.findViewById(R.id.menu_copy_to_cloud);
				menuItem.setText(getString(R.string.copy_to) + " " + getString(R.string.cloud));
				FileUtils.applyFont(menuItem, this);
				FileUtils.applyFont(((TextView) menuLayout.findViewById(R.id.menu_copy)), this);
				FileUtils.applyFont(((TextView) menuLayout.findViewById(R.id.menu_delete)), this);
				FileUtils.applyFont(((TextView) menuLayout.findViewById(R.id.menu_zip)), this);
				FileUtils.applyFont(((TextView) menuLayout.findViewById(R.id.menu_rename)), this);
				FileUtils.applyFont(((TextView) menuLayout.findViewById(R.id.menu_share)), this);
				FileUtils.applyFont(((TextView) menuLayout.findViewById(R.id.menu_details)), this);
				
				// Remove menu items
				if (selectedPaths != null && selectedPaths.size() > 1) {
					menuLayout.findViewById(R.id.line_menu_share).setVisibility(
							View.GONE);
					menuLayout.findViewById(R.id.menu_share).setVisibility(View.GONE);
					
					menuLayout.findViewById(R.id.line_menu_rename).setVisibility(
							View.GONE);
					menuLayout.findViewById(R.id.menu_rename).setVisibility(View.GONE);
				}
				
				menuLayout.findViewById(R.id.menu_cut).setVisibility(View.GONE);
				
				menuLayout.findViewById(R.id.line_menu_copy).setVisibility(View.GONE);
				menuLayout.findViewById(R.id.menu_copy).setVisibility(View.GONE);
				
				if (selectedPaths != null && selectedPaths.size() == 1)
					((TextView) menuLayout.findViewById(R.id.menu_zip)).setText(R.string.open_with);
				else {
					menuLayout.findViewById(R.id.line_menu_zip).setVisibility(
							View.GONE);
					menuLayout.findViewById(R.id.menu_zip).setVisibility(View.GONE);
				}
				
				// Add menu to root
				((RelativeLayout) menuLayout).setPadding(0, selectMenuLayout.getHeight(), 0, 0);
				// The top padding, set just above, equals the selection bar's height, so the menu
				// starts below the bar and the bar stays visible.
				rootLayout.addView(menuLayout, relativeParams);
				// Show animation
				final Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				menuLayout.startAnimation(fadeInAnimation);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Removes the action menu from its parent and clears the field, so the next OnClickShowMenu
	 * inflates a new one. It does nothing when no menu is shown.
	 */
	public void OnClickHideMenu(View v) {
		try
		{
			if (menuLayout != null) {
				menuLayout.setVisibility(View.INVISIBLE);
				// Show animation
				final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				menuLayout.startAnimation(fadeOutAnimation);
				
				((ViewManager) menuLayout.getParent()).removeView(menuLayout);
				menuLayout = null;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Same removal pattern for the clipboard overlay, with a slide animation; the field is cleared
	 * so onBackPressed stops treating it as open.
	 */
	public void OnClickHideClipboardMenu(View v) {
		try
		{
			if (clipboardMenuLayout != null) {
				clipboardMenuLayout.setVisibility(View.INVISIBLE);
				// Show animation
				clipboardMenuLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager) clipboardMenuLayout.getParent()).removeView(clipboardMenuLayout);
				clipboardMenuLayout = null;
			}
		} 
		catch (Exception e) {
		}
	}
		
	/**
	 * Enters selection mode: it adds the top selection bar to the content root, sets selectMode
	 * and empties selectedPaths. It also stores the bar's title as selectedCountText, which every
	 * count update writes to, so it must run before any selection is counted.
	 */
	public void showSelectMenu(View v) {

		try {
			// Get root
			final FrameLayout rootLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Pins the selection bar to the top of the content area.
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			// Initiate
			selectMenuLayout = (RelativeLayout) View.inflate(DocsListDetailActivity.this, R.layout.select_on_top_elements, null);
			
			// Add menu to root
			rootLayout.addView(selectMenuLayout, relativeParams);
			// show animation
			final Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			selectMenuLayout.startAnimation(fadeInAnimation);
			selectMode = true;
			
			// Clear selected files
			if (selectedPaths != null)
				selectedPaths.clear();
			
			// Get select label 
			selectedCountText = (TextView) selectMenuLayout.findViewById(R.id.titletext);
			FileUtils.applyFont(selectedCountText, this);
			
		} 
		catch (Exception e) {
		}
	}
	
	/**
	 * Enters selection mode only when the bar is not already shown, then sets the count to zero.
	 */
	public void OnClickSelectMode(View v) {
		try {
			if (selectMenuLayout == null)
			{
				showSelectMenu(null);
				selectedCountText.setText("0 " + getString(R.string.selected));
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Leaves selection mode. It removes the bar, resets selectMode and allSelected, empties the
	 * selection, redraws rows in unselected colours and closes the action menu. DeleteTask and the
	 * rename dialog call it as well.
	 */
	public void OnClickSelectDone(View v) {
		try
		{
			if (selectMenuLayout != null) {
				selectMenuLayout.setVisibility(View.INVISIBLE);
				// Show animation
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectMenuLayout.startAnimation(fadeOutAnimation);
				
				((ViewManager) selectMenuLayout.getParent()).removeView(selectMenuLayout);
			}
			selectMenuLayout = null;
			selectMode = false;
			allSelected = false;
			
			selectedPaths.clear();
			adapter.notifyDataSetChanged();
			
			OnClickHideMenu(null);
		} 
		catch (Exception e) {
		}
	}
	
	/**
	 * Confirms a delete from the overlay. It starts DeleteTask, whose onPreExecute copies the
	 * selection before this method closes the overlay.
	 */
	public void OnClickDelete(View v) {
		
		// Start deleting task
		DeleteTask deleteTask = new DeleteTask();
		deleteTask.execute();
		OnClickHideDeleteMenu(null);
	}
	
	public void OnClickHideDeleteMenu(View v) {
		try
		{
			if (deleteMenuLayout != null) {
				deleteMenuLayout.setVisibility(View.INVISIBLE);
				// Show animation
				deleteMenuLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager) deleteMenuLayout.getParent()).removeView(deleteMenuLayout);
				deleteMenuLayout = null;
			}
		} 
		catch (Exception e) {
		}
	}
	
	/**
	 * Landscape shows three grid columns and portrait two; any other orientation leaves the column
	 * count unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Update layout for landscape/portrait
		try
		{
			gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				gridView.setNumColumns(3);
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				
				gridView.setNumColumns(2);
			}
		} 
		catch (Exception e) {
		}
	}
	
	/**
	 * Deletes the selected files in the background and records whether any survived. It then shows
	 * a toast, leaves selection mode and reloads the list from the updated cache.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> {

		ArrayList<String> paths;
		boolean failed;

		@Override
		protected void onPreExecute()
		{
			// The selection is copied on the UI thread before the background loop starts, so the
			// loop works on a fixed list even if selectedPaths changes meanwhile.
			if (selectedPaths != null) paths = new ArrayList<String>(selectedPaths);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			try {
				
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				
				// Update UI
				publishProgress();
				
				if (paths != null) {
					for (String item : paths) {
						// If a plain delete fails, FileDeleter retries through the content
						// resolver. Success is judged only by whether the file still exists
						// afterwards. failed becomes true if any file survives, so one leftover
						// out of five still shows the failure toast.
						final File file = new File(item);
						
						// Delete
						if(!file.delete()) 
							(new FileDeleter(getContentResolver())).delete(file);
						// Once the file is gone, its path is removed, so the list stops showing it.
						if (!file.exists()) foundPaths.remove(file.getPath());
						else failed = true;
					}
				}
			} 
			catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Runs on the UI thread after publishProgress and shows the main spinner while files are
		 * deleted.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {

			try
			{
				// Show progress
				if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
			}
			catch (Exception e) {
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		/**
		 * Posts the result handling, which hides the spinner, shows a success or failure toast,
		 * ends selection mode and reloads. It is skipped if the activity is finishing.
		 */
		protected void showResult(Void result) {
			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					
					boolean good = isFinishing();
					
					if (!good) {
						try {
							
							// Hide progress
							if (progressBar != null) progressBar.setVisibility(View.GONE);
							
							Toast.makeText(DocsListDetailActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully),
									Toast.LENGTH_LONG).show();
							
							// Update ui
							OnClickSelectDone(null);
							FileUtils.vibrate(100, DocsListDetailActivity.this);
							// A new LoadDocsTask rebuilds the rows from foundPaths, which the loop
							// has already updated.
							new LoadDocsTask().execute(currentPath);
						} 
						catch (Exception e) {
						}
					}
				}
			});
		}
	}
	
	/**
	 * Builds the delete confirmation overlay. onProgressUpdate adds the menu_4 overlay with a
	 * spinner, and doInBackground turns each selected path into a row in its own list.
	 * onPostExecute sorts those rows and shows them in the overlay's list view. Its fields shadow
	 * the activity's fields with the same names, so none of this touches the main list or adapter.
	 */
	class PrepareDeleteTask extends AsyncTask<String, Void, Void> {

		FileAdapter adapter;
		ArrayList<ListItem> items;
		Animation fadeIn;
		ProgressBar progressBar;
		ListView listView;
		
		/**
		 * The fade is loaded on the UI thread at construction and played when the confirmation
		 * list appears.
		 */
		PrepareDeleteTask()
		{
			// Animation
			fadeIn = AnimationUtils.loadAnimation(DocsListDetailActivity.this, R.anim.fade_in);
		}
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			try {
				
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				
				// Update UI
				publishProgress();
				
				// A separate list, filled through the addItem overload that takes a target list.
				items = new ArrayList<ListItem>();
				
				// Add items
				if (selectedPaths != null) {
					
					for (String path : selectedPaths) {
						final File file = new File(path);
						try {
							
							// The date here uses a fixed day-only pattern, unlike the main list,
							// which uses the user's pattern with time.
							currentIcon = iconForFile(file.getName());
							
							addItem(currentIcon, file.getName(),
									FileUtils.formatSize(file.length(), "#,##0.#"),
									(String) DateFormat.format("yyyy-MM-dd", file.lastModified()),
									file.getAbsolutePath(), items);
						} 
						catch (Exception e) {
						}
					}
				}
			} 
			catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
			try
			{
				
				// Get root
				final FrameLayout rootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				
				// Initiate
				deleteMenuLayout = (RelativeLayout) View.inflate(DocsListDetailActivity.this,
						R.layout.menu_4, null);
				
				// Get listview
				listView = (ListView) deleteMenuLayout.findViewById(R.id.listview1);
				if (listView != null) listView.setVisibility(View.GONE);
				
				// Get progress
				progressBar = (ProgressBar) deleteMenuLayout.findViewById(R.id.progress_loader);
				
				// Padding by the title bar's height places the overlay just below the title bar.
				final int height = ((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
				
				// Add results container
				deleteMenuLayout.setPadding(0, height, 0, 0);
				rootView.addView(deleteMenuLayout, params);
				// Show animation
				deleteMenuLayout.startAnimation(AnimationUtils.loadAnimation(DocsListDetailActivity.this, R.anim.tr_from_right_to_left_1));
			} 
			catch (Exception e) {
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			showDeleteConfirm(result);
		}

		/**
		 * Sorts the confirmation rows by name, attaches them to the overlay's list, hides its
		 * spinner and sets the prompt text and button fonts.
		 */
		protected void showDeleteConfirm(Void result) {

			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					
					boolean good = isFinishing();
					
					if (!good) {
						try {
							
							Collections.sort(items, ITEM_COMPARATOR);
							try {
								adapter = new FileAdapter(DocsListDetailActivity.this, R.layout.folder_file_row_list, items);
								
								// List view
								if (listView != null && adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									
									// Animate
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeIn);
								}
							} 
							catch (Exception e) {
							}
							
							// Hide progress
							if (progressBar != null) progressBar.setVisibility(View.GONE);
							
							// Display texts
							((TextView) deleteMenuLayout.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));
							
							// Set fonts
							FileUtils.applyFont(((TextView) deleteMenuLayout.findViewById(R.id.textView1)), DocsListDetailActivity.this);
							FileUtils.applyFont(((Button) deleteMenuLayout.findViewById(R.id.button1)), DocsListDetailActivity.this);
							FileUtils.applyFont(((Button) deleteMenuLayout.findViewById(R.id.button2)), DocsListDetailActivity.this);
						} catch (Exception e) {
						}
					}
				}
			});
		}
	}
	
	/**
	 * Orders rows by name ignoring case, for example 'apple.txt', then 'Banana.pdf', then
	 * 'cherry.doc'.
	 */
	private static java.util.Comparator<ListItem> ITEM_COMPARATOR = 
			new java.util.Comparator<ListItem>() {
		
		// Returns 0, treating the pair as equal, when the comparison throws
		// ArrayIndexOutOfBoundsException.
		public int compare(ListItem a, ListItem b) {
			int returnValue = 0;
			try {
				returnValue = compareItems(a, b);
			}
			catch (ArrayIndexOutOfBoundsException ex) {
			}
			return returnValue;
		}
		
		private int compareItems(ListItem a, ListItem b) {
			return  a.name.compareToIgnoreCase(b.name);
		}
	};
	
	/**
	 * Asks for a new name, prefilled with the current one, and renames the file within the same
	 * folder. On success the old path in foundPaths is replaced, so the reload shows the new name
	 * without a new search.
	 */
	private void showRenameDialog(File copiedFile) {
		
		final File currentFile = copiedFile;
	
		// Display dialog
		final Dialog dialog = new Dialog(DocsListDetailActivity.this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception e) {
		}
		
		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			
			final EditText nameEdit = (EditText) dialog.findViewById(R.id.editText1);
			nameEdit.setText(currentFile.getName());
			Button button1 = (Button) dialog.findViewById(R.id.button1);
			Button button2 = (Button) dialog.findViewById(R.id.button2);
			
			button1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					
					// Try to rename file
					try {
						// This local currentPath exists only inside the try block, so the reload
						// below still passes the activity's field.
						String currentPath = currentFile.getParent();
						String oldPath = currentFile.getPath();
						// Surrounding spaces are trimmed, so ' b.txt ' becomes 'b.txt', and a name
						// that trims to empty renames nothing.
						String newName = nameEdit.getText().toString().trim();
						
						if (!newName.contentEquals("")) {
							
							if (FileUtils.renameTo(currentFile, new File(currentFile.getParent() + File.separator + newName))) {
								Toast.makeText(DocsListDetailActivity.this, getString(R.string.completed_successfully),
										Toast.LENGTH_LONG).show();
								
								// Update new path
								foundPaths.remove(oldPath);
								// For example, renaming '/storage/docs/a.txt' to 'b.txt' removes
								// that path and adds '/storage/docs/b.txt'.
								foundPaths.add(currentPath + "/" + newName);
							}
						}
					} 
					catch (Exception e) {
						Toast.makeText(DocsListDetailActivity.this, getString(R.string.failed),
								Toast.LENGTH_LONG).show();
					}
					
					// Update ui
					OnClickSelectDone(null);
					// Runs whether or not the rename worked: selection mode has just ended, and
					// the list reloads from the cache.
					FileUtils.vibrate(100, DocsListDetailActivity.this);
					new LoadDocsTask().execute(currentPath);
					
					dialog.dismiss();
				}
			});
			
			button2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dialog.dismiss();
				}
			});
			
			// Change fonts
			FileUtils.applyFont(nameEdit, this);
			FileUtils.applyFont(button1, this);
			FileUtils.applyFont(button2, this);
			FileUtils.applyFont((TextView) dialog.findViewById(R.id.textView1), this);
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); // show keyboard with the dialog
			dialog.show();
		} 
		catch (Exception e) {
		}
	}

	/**
	 * Shows a details dialog for the selection. Several items show only their combined size and
	 * count, with folders measured by FileUtils.getFolderSize and files by length. A single item
	 * shows its name, its modified time in the list's date pattern under the created label, its
	 * size and its path.
	 */
	private void showDetails() {
		
		// Display selected items details
		try {
		final String ss = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
		final Dialog dialog = FileUtils.createDialog(this, R.layout.custom_dialog_22, true);
		Button done = (Button) dialog.findViewById(R.id.button1);
		
		TextView text = (TextView) dialog.findViewById(R.id.dMessage);
		if (selectedPaths != null) {
			if (selectedPaths.size() > 1) {
				// For example, two selected files of 1000 and 500 bytes give a total of 1500
				// bytes, formatted with the same pattern as the rows.
				long totalSize = 0;
				for (String s : selectedPaths) {
					File file = new File(s);
					if (file.isDirectory())
						totalSize += FileUtils.getFolderSize(file);
					else  totalSize += file.length();
				}
				
				text.setText(Html.fromHtml("<br><b>" + getString(R.string.size) + ":</b>&nbsp;"
						+ FileUtils.formatSize(totalSize, "#,##0.#") + "<br><b>"
						+ getString(R.string.selected) + ":</b>&nbsp;" + selectedPaths.size() + " " + getString(R.string.items)));
			}
			else {
				// One item: get(0) is the only selected path, since the menu opens only with at
				// least one selection.
				File file = new File(selectedPaths.get(0));
				if (file.isDirectory())
					text.setText(Html.fromHtml("<br><b>" + getString(R.string.name) + ":</b>&nbsp;" + file.getName()
							+ "<br><b>" + getString(R.string.created)
							+ ":</b>&nbsp;" + DateFormat.format(ss, file.lastModified()) + "<br><b>"
							+ getString(R.string.size) + ":</b>&nbsp;" + FileUtils.formatSize(FileUtils.getFolderSize(file), "#,##0.#") 
							+ "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + file.getPath() + "<br>"));
				else text.setText(Html.fromHtml("<br><b>" + getString(R.string.name) + ":</b>&nbsp;" + file.getName()
						+ "<br><b>" + getString(R.string.created)
						+ ":</b>&nbsp;" + DateFormat.format(ss, file.lastModified()) + "<br><b>"
						+ getString(R.string.size) + ":</b>&nbsp;" + FileUtils.formatSize(file.length(), "#,##0.#") 
						+ "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + file.getPath() + "<br>"));
			}
		}
		FileUtils.applyFont((TextView) dialog.findViewById(R.id.app_name), this);
		FileUtils.applyFont(text, this);
		FileUtils.applyFont(done, this);
		
		done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
		} catch (Exception e) {
		}
	}
	
	// Back button
	
	@Override
	public void onBackPressed()
	{
		// Back closes the innermost layer first: the delete overlay (opened in selection mode),
		// then the clipboard overlay, then the selection mode, and only then the screen.
		if (deleteMenuLayout != null)
			OnClickHideDeleteMenu(null);
		else
		{
			if (clipboardMenuLayout != null)
				OnClickHideClipboardMenu(null);
			else if (selectMode)
				OnClickSelectDone(null);
			else
			{
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			}
		}
	}
	
	/**
	 * Activity start and stop are reported only while the analytics preference is on, and the
	 * preference is read again on each call.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Report activity start
		if (FileUtils.getBooleanPref(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Report activity stop
		if (FileUtils.getBooleanPref(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
