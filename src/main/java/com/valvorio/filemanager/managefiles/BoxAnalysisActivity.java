/*
 * Shows the contents of one Box folder, ordered by size, with each row giving the item's share of
 * the folder's size, and lets the user navigate, download and open files, and act on a selection.
 * Folder loads, downloads, deletes, pastes, folder creation and the two confirmation overlays each
 * run as an AsyncTask. The background work queues new rows onto the UI thread through addItemTo,
 * and the finishing step swaps the rows into a list and redraws. The shared state is currentPath
 * and pathStack for where the user is, items for the shown rows, selectedItems for both the
 * selection and the cut/copy clipboard, and progressDialog for whichever task is busy. boxclient
 * is created by the first folder load and reused by every later task.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Browses Box storage and shows which share of a folder's size every
 * item inside it takes.
 */
@SuppressLint("NewApi")
public class BoxAnalysisActivity extends Activity {
	
	/**
	 * Elements used to display the list of files and folders.
	 */
	private FileAdapter adapter;
	/**
	 * Reloaded by every LoadFolderTask.onPreExecute and played on the list each time a folder's
	 * rows are shown.
	 */
	private Animation fadeInAnimation;
	/**
	 * Looked up again by each LoadFolderTask.onPreExecute, which runs inside execute() in
	 * onCreate, so the list is found before any click can reach it.
	 */
	private ListView listView;
	/**
	 * Only ever hidden in this screen; rows are always shown in listView. onConfigurationChanged
	 * still sets its column count.
	 */
	private GridView gridView;
	
	/**
	 * Dynamic folder/file attributes.
	 */
	private Parcelable listState;
	/**
	 * Rows of the folder on screen and the backing list of adapter. sortItems reorders this same
	 * object in place and returns it, so the reassignment in showResult keeps adapter and items
	 * pointing at one list.
	 */
	private ArrayList<FileItem> items;
	
	/**
	 * The current folder based on id.
	 */
	private String currentPath;
	/**
	 * One "id||name" entry per opened folder, from the first level below the root down to the
	 * current folder. An empty stack means the root is shown and currentPath is null; otherwise
	 * currentPath is the id of the last entry.
	 */
	private ArrayList<String> pathStack;
	
	/**
	 * Box client for communication.
	 */
	private com.a.a.b boxclient;
	
	/**
	 * Throttles the download progress updates.
	 */
	private int progressTick;
	/**
	 * While true the listener skips the progress bar; the bar is only touched when this is false.
	 */
	private boolean progressHidden;
	/**
	 * Taken from the progress dialog in DownloadTask.onPreExecute, so it belongs to the most
	 * recent download.
	 */
	private ProgressBar downloadProgressBar;
	
	/**
	 * Download progress reporter.
	 */
	x progressListener = new x() {
		@Override
		public void a(long numBytes, long totalBytes) {
			// Only every twelfth callback updates the bar. With progressTick at 0, calls 1 to 11
			// raise it to 11; call 12 sees 11 > 10 and resets it to 0, so the next update is call
			// 24.
			if(progressTick++ > 10) {
				progressTick = 0;
				// Whole percent from integer division, for example 512 of 2048 bytes gives 51200 /
				// 2048 = 25.
				long percent = (100 * numBytes) / totalBytes;
				
				// The setProgress call is wrapped so that a bar from a dismissed dialog cannot
				// break the callback.
				if(!progressHidden) {
					try {
						downloadProgressBar.setProgress((int)percent);
					} catch(Exception e) {}
				}
			}
		}
	};
	
	/**
	 * Elements for select mode, action bar and menu.
	 */
	private ArrayList<FileItem> selectedItems;
	/**
	 * Title text of the select bar, rewritten as "<count> selected" after every change to
	 * selectedItems.
	 */
	private TextView selectedCountText;

	/**
	 * True while the select bar is on screen. Row clicks then toggle selection instead of opening,
	 * and breadcrumb clicks are ignored.
	 */
	private boolean selectMode;
	/**
	 * Flipped by OnClickSelectAll; storeClipboard and OnClickSelectDone reset it to false.
	 */
	private boolean allSelected;
	
	/**
	 * Each overlay is added to the window's content FrameLayout and set back to null once removed,
	 * so null means "not shown". onBackPressed and OnClickPaste test these fields to decide what
	 * is open.
	 */
	private RelativeLayout selectBar;
	private RelativeLayout popupMenu;
	private RelativeLayout deleteMenu;
	private RelativeLayout clipboardMenu;
	
	/**
	 * Loading progress bar and progress dialog.
	 */
	private ProgressBar loadingBar;
	/**
	 * Shared by the download, paste, delete and create-folder tasks; each onPreExecute replaces it
	 * and each result step dismisses whatever it holds at that moment.
	 */
	private Dialog progressDialog;
	
	/**
	 * Date format for the item descriptions.
	 */
	private String dateFormat;
	/**
	 * Set true only by navigateUp, so the saved scroll position is restored when going back, not
	 * when opening a folder or using a breadcrumb.
	 */
	private boolean restoreListState;
	/**
	 * The LoadFolderTask started most recently; a newer load cancels it in onPreExecute.
	 */
	private LoadFolderTask folderLoader;
	
	/**
	 * Various icons used to display file matching specific extensions.
	 */
	private Drawable folderIcon;
	/**
	 * Scratch slot for the icon chosen for the file being added; it is reassigned for each file
	 * before addItemTo reads it.
	 */
	private Drawable currentIcon;
	private Drawable apkIcon;
	private Drawable textIcon;
	private Drawable imageIcon;
	private Drawable pdfIcon;
	private Drawable htmlIcon;
	private Drawable wordIcon;
	private Drawable zipIcon;
	private Drawable compressedIcon;
	private Drawable xmlIcon;
	private Drawable epubIcon;
	private Drawable audioIcon;
	private Drawable videoIcon;
	private Drawable excelIcon;
	private Drawable fileIcon;
    
    /**
     * Called on initialization.
     * 
     * Load UI elements and find the correct icons and the folder items.
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.storage_analysis_list);
        FileUtils.applyFont((TextView) findViewById(R.id.titletext), this);
        
    	// The lists must exist before the first LoadFolderTask runs, because its onPreExecute and
    	// the click handlers use them directly.
    	items = new ArrayList<FileItem>();
    	selectedItems = new ArrayList<FileItem>();
    	pathStack = new ArrayList<String>();
        
    	// Pattern passed to android.text.format.DateFormat.format for the creation date in each
    	// row description.
    	dateFormat = "yyyy-MM-dd";
    	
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
        fileIcon = getResources().getDrawable(R.drawable.file);
        
        // Default icon until getFileIcon picks one for a file.
        currentIcon = fileIcon;
        
        /**
         * Mark the title icon with the Box indicator.
         */
        try {
        	((ImageView) findViewById(R.id.titleicon_ind)).setBackgroundResource(R.drawable.box_ind);
        } catch(Exception e) {}
        
        // Started with no argument, so params is empty and params[0] in loadFolder throws. The
        // catch there takes the same branch as a null id, which is also what currentPath null
        // gives.
        new LoadFolderTask().execute();
    }
    
	/**
	 * Go back.
	 */
    public void goBack(View v) {
    	// Same exit path as navigateUp at the root: FileUtils.beforeExit, finish, then the
    	// slide-out transition.
    	FileUtils.beforeExit(this);
    	finish();
    	this.overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }
    
    /**
     * Navigate up to the previous folder in the structure.
     */
    public void onClickBackOneStep(View v) {
    	navigateUp();
    }
    
    /**
     * Based on the extension of the filename, return the image icon according to
     * the type of the file content or purpose.
     * 
     * @param	fileName	the filename to search for an icon
     * @return				the drawable for the icon
     */
    private Drawable getFileIcon(String fileName) {
    	// Stays null only when fileName is null: endsWith then throws and the catch returns the
    	// null icon.
    	Drawable icon = null;
		
    	try {
			// Matching is case sensitive and the first match wins. "photo.JPG" gets fileIcon, and
			// "backup.tar.gz" gets compressedIcon through ".gz".
			if(fileName.endsWith(".txt")) icon = textIcon;
			else if(fileName.endsWith(".jpg") || fileName.endsWith(".png")) icon = imageIcon;
			else if(fileName.endsWith(".mp3") || fileName.endsWith(".wav")) icon = audioIcon;
			else if(fileName.endsWith(".avi") || fileName.endsWith(".mp4") || fileName.endsWith(".3gp")) icon =  videoIcon;
			else if(fileName.endsWith(".apk")) icon =  apkIcon;
			else if(fileName.endsWith(".xlsx") || fileName.endsWith(".xls")) icon =  excelIcon;
			else if(fileName.endsWith(".doc") || fileName.endsWith(".docx")) icon =  wordIcon;
			else if(fileName.endsWith(".epub")) icon =  epubIcon;
			else if(fileName.endsWith(".xml")) icon =  xmlIcon;
			else if(fileName.endsWith(".html")) icon =  htmlIcon;
			else if(fileName.endsWith(".gz") || fileName.endsWith(".tar") || fileName.endsWith(".rar") || fileName.endsWith(".bz2") || fileName.endsWith(".7z") || fileName.endsWith(".tgz")) icon =  compressedIcon;
			else if(fileName.endsWith(".zip")) icon =  zipIcon;
			else if(fileName.endsWith(".pdf")) icon =  pdfIcon;
			else icon =  fileIcon;
		} catch(Exception e) {}
    	
    	return icon;
    }
    
    /**
     * Open up an entry.
     * If a folder need to be opened, call tasks to do it. If a file, download it and open it in the appropiate viewer.
     */
    private void openEntry(ViewHolder holder) {
    	// holder comes from the tapped row's tag, and holder.type follows FileItem.type, where 0
    	// is a folder and anything else a file.
    	try {
    		if(holder != null) {
    			if(holder.type == 0) {
    				// The scroll position is saved before the rows are cleared, so navigateUp can
    				// bring it back when the user returns to this level.
    				listState = listView.onSaveInstanceState();
    				
        			items.clear();
    				
    				currentPath = holder.itemId;
    				// The pushed entry is "id||name", and refreshPathBar and navigateUp split it
    				// on "||". The name is read from the row's TextView, not from the FileItem.
    				pathStack.add(holder.itemId + "||" + ((TextView)holder.name).getText().toString());
    				
    				new LoadFolderTask().execute(currentPath);
    				// False here so the newly opened folder starts at the top. execute() has
    				// already run onPreExecute, but the rows only appear later in showResult,
    				// which reads this flag.
    				restoreListState = false;
        		} else {
        			new DownloadTask().execute(holder);
        		}
    		}
		} catch (Exception e) {}
    }
    
    /**
     * On folder loading, update the view and display the list.
     */
    private void showListView() {
    	try {
        	// Colors for highlighted and normal rows; they match the ones FileAdapter uses, so
        	// toggling here and redrawing there look the same.
        	final int selectedColor = this.getResources().getColor(R.color.color_2);
        	final int nameColor = this.getResources().getColor(R.color.color_13);
    		final int descriptionColor = this.getResources().getColor(R.color.f_color_14);
    		
        	// A new adapter is built over items on every load, and the click listeners below are
        	// set again each time.
        	adapter = new FileAdapter(BoxAnalysisActivity.this, R.layout.folder_file_row_list, items);
        	if(this.listView != null && this.adapter != null) {
        		listView.setCacheColorHint(0);
        		listView.setAdapter(adapter);
        		
        		// The saved state is used once and then dropped, so a second navigateUp without an
        		// openEntry in between starts at the top.
        		if(listState != null && restoreListState) {
					listView.onRestoreInstanceState(listState);
					listState = null;
				}
        		
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		@Override
        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        				// Item clicks already arrive on the UI thread, so runOnUiThread runs this
        				// block at once rather than later.
        				BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								ViewHolder holder = (ViewHolder) view.getTag();
								
								if(selectMode) {
									// The icon's tag holds the FileItem that FileAdapter bound to
									// this row. selectedItems.contains compares by reference
									// because FileItem does not override equals.
									FileItem fitem = (FileItem) holder.icon.getTag();
									if(selectedItems.contains(fitem)) {
										holder.name.setTextColor(nameColor);
				    					((TextView)holder.description).setTextColor(descriptionColor);
										selectedItems.remove(fitem);
									} else {
										holder.name.setTextColor(selectedColor);
				    					((TextView)holder.description).setTextColor(selectedColor);
										selectedItems.add(fitem);
									}
									
									// The count text exists only while the select bar is shown,
									// which is also the only time this branch runs.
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
						// showSelectMenu clears selectedItems, so a long press outside select mode
						// starts a fresh selection that holds only the pressed row.
						if(!selectMode) {
							showSelectMenu(null);
						}
						
						ViewHolder holder = (ViewHolder) view.getTag();
						if(holder != null) {
							FileItem fitem = (FileItem) holder.icon.getTag();
							if(!selectedItems.contains(fitem)) {
								selectedItems.add(fitem);
								holder.name.setTextColor(selectedColor);
			    				((TextView)holder.description).setTextColor(selectedColor);
			    				
			    				selectedCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
							}
						}
						
						// Returning true consumes the long press, so no item click follows and the
						// row is not toggled straight back off.
						return true;
					}
				});
        		
        		// The grid is hidden and the list shown and faded in, the reverse of what
        		// onPreExecute did while loading.
        		gridView.setVisibility(View.INVISIBLE);
        		listView.setVisibility(View.VISIBLE);
        		listView.startAnimation(fadeInAnimation);
        		
        		loadingBar = (ProgressBar) findViewById(R.id.barloading);
        		if(loadingBar != null) {
        			loadingBar.setVisibility(View.GONE);
        		}
        	}
		} catch (Exception e) {}
    }
    
    /**
     * Comparator to sort the items.
     * This will place the largest items at the top of the list.
     */
	private static Comparator<FileItem> largestFirst = new Comparator<FileItem>() {
		// Delegates to compareItems; the comparator is only used by sortItems.
		public int compare(FileItem file1, FileItem file2) {
			return compareItems(file1, file2);
		}
		
		public int compareItems(FileItem item1, FileItem item2) {
			// Equal sizes yield 0 and keep the sort's input order. Larger sizes come first.
			int i = 0;
			try {
				// Arguments are swapped for descending order: item1 of 3 MB and item2 of 5 MB give
				// a positive result, so the 5 MB item sorts first.
				i = Long.compare(item2.size, item1.size);
			} catch(Exception e) {}
			
			return i;
		}
	};
    
	/**
	 * Sort the list of files and folders.
	 */
    private ArrayList<FileItem> sortItems(ArrayList<FileItem> list) {
    	// The list is sorted in place and the same object is returned, so callers holding a
    	// reference to it, such as an adapter, see the new order.
    	try {
			// Sort files based on calculated comparator
			Collections.sort(list, largestFirst);
			
			// List to store the folders and the files, sort them separately
			ArrayList<FileItem> fileList = new ArrayList<FileItem>();
			ArrayList<FileItem> folderList = new ArrayList<FileItem>();
			
			// Collections.sort is stable, so each group keeps its largest-first order. For a 5 MB
			// folder, an 8 MB file and a 2 MB folder the result is the 5 MB folder, the 2 MB
			// folder, then the 8 MB file.
			for(FileItem file : list) {
				if(file.type == 0) {
					folderList.add(file);
				} else {
					fileList.add(file);
				}
			}
			
			// The original list is refilled rather than replaced, which keeps its identity for the
			// adapter.
			list.clear();
			
			// Folders first
			for(FileItem file : folderList) {
				list.add(file);
			}
			
			// Then files
			for(FileItem file : fileList) {
				list.add(file);
			}
			
			fileList.clear();
			folderList.clear();
		} catch (Exception e) {}
    	
    	return list;
    }
    
    /**
     * Each call creates a new FileItem, so the same Box item listed twice becomes two objects that
     * selection tells apart. The parameters are final so the runnable can capture them.
     */
    private void addItemTo(final String name, final String description, final int progress, final long size, final Drawable icon, final int type, final String itemId, final ArrayList<FileItem> list) {
    	// The item is added to the given list on the UI thread. The folder load and the menu tasks
    	// each build their own list this way, without touching the activity's items.
    	runOnUiThread(new Runnable() {
			public void run() {
				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.progress = progress;
				item.size = size;
		    	item.icon = icon;
		    	item.type = type;
		    	item.itemId = itemId;
		    	
		    	list.add(item);
			}
    	});
    }
    
    /**
     * Go one level up in the box structure.
     */
    private void navigateUp() {
		try {
    		// At the root there is no level above, so Back leaves the activity with the same exit
    		// steps as goBack.
    		if(pathStack.size() == 0) {
            	FileUtils.beforeExit(BoxAnalysisActivity.this);
    			finish();
    	    	BoxAnalysisActivity.this.overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    		} else {
    			if(pathStack.size() > 1) {
    				// For a stack ["A||Docs", "B||Work", "C||Misc"] the new currentPath is "B" and
    				// "C||Misc" is popped, leaving Work as the current folder.
    				currentPath = pathStack.get(pathStack.size() - 2).split("\\|\\|")[0];
    				pathStack.remove(pathStack.size() - 1);
    			} else {
    				// With one entry, going up returns to the root, which is shown when
    				// currentPath is null.
    				pathStack.clear();
    				currentPath = null;
    			}
    			
    			// Lets showListView restore the scroll position saved when the folder being left
    			// was opened.
    			restoreListState = true;
    			
    			// No load is started once the activity is finishing, for example right after the
    			// root branch above.
    			if(!BoxAnalysisActivity.this.isFinishing()) {
    				new LoadFolderTask().execute(currentPath);
    			}
    		}
    	} catch(Exception e) {finish();}
    }
    
    /**
     * The breadcrumb bar is rebuilt from scratch after every folder load: a root crumb, then one
     * crumb per pathStack entry.
     */
    private void refreshPathBar() {
    	try {
        	LinearLayout path = (LinearLayout) findViewById(R.id.path);

        	if(path != null) {
        		path.removeAllViews();
        		
        		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		
            	// Create root path element and set its click handler
            	LinearLayout layItem = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) path.getParent(), false);
    			// The root crumb has no text set here and no tag, so it keeps whatever the
    			// path_elements layout gives it.
    			TextView textV = (TextView) layItem.findViewById(R.id.path_text);
    			textV.setBackgroundResource(R.drawable.background_v11);
    			
    			textV.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// Clicking the root crumb empties the stack and reloads the root; like
    					// every crumb it is ignored in select mode.
    					if(!selectMode) {
	    					pathStack.clear();
	    					currentPath = null;
	    	    			
	    	    			new LoadFolderTask().execute(currentPath);
    					}
    				}
    			});
    			
    			path.addView(layItem);
    			
        		if(pathStack.size() > 0) {
            		for(String p : pathStack) {
	    				// "B||Work" splits into id "B" and label "Work"; the "||" is escaped
	    				// because split takes a regular expression.
	    				String[] aux = p.split("\\|\\|");
	    				
	    				layItem = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) path.getParent(), false);
		    			textV = (TextView) layItem.findViewById(R.id.path_text);
		    			FileUtils.applyFont(textV, this);
		    			
		    			textV.setText(aux[1]);
		    			// The tag carries the folder id so the click handler can find this crumb's
		    			// place in pathStack.
		    			textV.setTag(aux[0]);
		    			
		    			textV.setOnClickListener(new OnClickListener() {
		    				@Override
		    				public void onClick(View v) {
		    					try {
			    					if(!selectMode) {
				    					currentPath = (String) v.getTag();
				    					
				    					// Copies entries up to and including the clicked id.
				    					// Clicking "B" in [A||Docs, B||Work, C||Misc] leaves
				    					// [A||Docs, B||Work] and loads B.
				    					ArrayList<String> pathNew = new ArrayList<String>();
				    					for(int i = 0; i < pathStack.size(); i++) {
				    						pathNew.add(pathStack.get(i));
				    						
				    						if(pathStack.get(i).split("\\|\\|")[0].contentEquals(currentPath)) {
				    							break;
				    						}
				    					}
				    					
				    					pathStack = pathNew;
				    	    			
				    	    			new LoadFolderTask().execute(currentPath);
			    					}
		    					} catch(Exception e) {}
		    				}
		    			});
		    			
		    			path.addView(layItem);
		            }
        		}
        		
        		// After the crumbs are added the bar is scrolled so the deepest folder stays in
        		// view.
        		scrollPathToEnd();
        	}
    	} catch(Exception e) {
    		// Failures while building the bar are reported to FirebaseCrash instead of being
    		// swallowed like most UI errors here.
    		FirebaseCrash.report(e);
    	}
    }
    
	private void scrollPathToEnd() {
    	// Missing scroll view means nothing to scroll; the method then does nothing.
    	final HorizontalScrollView scrollView = ((HorizontalScrollView)findViewById(R.id.path_scroll));
    	if(scrollView != null) {
    		Thread nt = new Thread(new Runnable() {
    			public void run() {
    				// The helper thread only posts the scroll back to the UI thread, so fullScroll
    				// runs in a later message, after the crumbs just added.
    				scrollView.post(new Runnable() {
    					@Override
    					public void run() {
    						scrollView.fullScroll(View.FOCUS_RIGHT);  
    					}
    				});
    			}
    		});
    		
    		nt.start();
    	}
	}
    
	private void openFile(final String path) {
		try {
			if(path != null) {
	        	// Chosen by lower-case extension only, so "IMG.PNG" goes to the chooser dialog at
	        	// the end.
	        	if(path.endsWith(".apk")) {
	        		FileUtils.installApk(BoxAnalysisActivity.this, path);
	        	} else if(path.endsWith(".txt")) {
	        		FileUtils.openAsText(this, path);
	        	} else if(path.endsWith(".png") || path.endsWith(".jpg")) {
	        		// These globals are set before ImageDetailActivity starts, and the hideMenu
	        		// extra goes along with the intent.
	        		AppGlobals.imageSource = 4;
	        		AppGlobals.imagePath = path;
	        		
	        		Intent i = new Intent(BoxAnalysisActivity.this, ImageDetailActivity.class);
	        		i.putExtra("hideMenu", true);
	        		startActivity(i);
	        		BoxAnalysisActivity.this.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
	        	} else if(path.endsWith(".mp3") || path.endsWith(".wav")) {
	        		FileUtils.openAsAudio(this, path);
	        	} else if(path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp")) {
	        		FileUtils.openAsVideo(this, path);
	        	} else if(path.endsWith(".zip")) {
	        		FileUtils.openZip(this, path);
	        	} else {
	        		// For any other extension a dialog lets the user open the file as text, image,
	        		// audio or video, or with the general handler. Each choice dismisses the
	        		// dialog after starting.
	        		final Dialog dialog = FileUtils.createDialog(BoxAnalysisActivity.this, R.layout.custom_dialog_9, true);
	        		try {
	        			((TextView)dialog.findViewById(R.id.app_name)).setSelected(true);
	        			
	        			FileUtils.applyFont((TextView)dialog.findViewById(R.id.text), BoxAnalysisActivity.this);
	        			FileUtils.applyFont((TextView)dialog.findViewById(R.id.image), BoxAnalysisActivity.this);
	        			FileUtils.applyFont((TextView)dialog.findViewById(R.id.audio), BoxAnalysisActivity.this);
	        			FileUtils.applyFont((TextView)dialog.findViewById(R.id.video), BoxAnalysisActivity.this);
	        			FileUtils.applyFont((TextView)dialog.findViewById(R.id.general), BoxAnalysisActivity.this);
	        			FileUtils.applyFont((TextView)dialog.findViewById(R.id.app_name), BoxAnalysisActivity.this);
	        			
	        			((TextView)dialog.findViewById(R.id.text)).setOnClickListener(new OnClickListener() {
	        				@Override
	        				public void onClick(View v) {
	        					FileUtils.openAsText(BoxAnalysisActivity.this, path);
	        					dialog.dismiss();
	        				}
	        			});
	        			((TextView)dialog.findViewById(R.id.image)).setOnClickListener(new OnClickListener() {
	        				@Override
	        				public void onClick(View v) {
	        					FileUtils.openAsImage(BoxAnalysisActivity.this, path);
	        					dialog.dismiss();
	        				}
	        			});
	        			((TextView)dialog.findViewById(R.id.audio)).setOnClickListener(new OnClickListener() {
	        				@Override
	        				public void onClick(View v) {
	        					FileUtils.openAsAudio(BoxAnalysisActivity.this, path);
	        					dialog.dismiss();
	        				}
	        			});
	        			((TextView)dialog.findViewById(R.id.video)).setOnClickListener(new OnClickListener() {
	        				@Override
	        				public void onClick(View v) {
	        					FileUtils.openAsVideo(BoxAnalysisActivity.this, path);
	        					dialog.dismiss();
	        				}
	        			});
	        			((TextView)dialog.findViewById(R.id.general)).setOnClickListener(new OnClickListener() {
	        				@Override
	        				public void onClick(View v) {
	        					FileUtils.openWith(BoxAnalysisActivity.this, path);
	        					dialog.dismiss();
	        				}
	        			});
	        			
	        			dialog.show();
	        		} catch(Exception e) {
	        			FirebaseCrash.report(e);
	        		}
	        	}
	        }
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the innermost state first: select mode, then the clipboard overlay, then the
		// delete overlay, and only then goes up a folder.
		if(selectMode) {
        	OnClickSelectDone(null);
    	} else if (clipboardMenu != null) {
    		OnClickHideClipboardMenu(null);
    	} else if (deleteMenu != null) {
			OnClickHideDeleteMenu(null);
    	} else {
			navigateUp();
    	}
	}
	
	public void OnClickPrefs(View v)
	{
		try {
			// After any branch the popup menu is closed by the OnClickHideMenu call at the end.
			switch(v.getId()) {
				case R.id.menu_cut:
					// Codes 0 and 1 are the cut and copy values that PasteTask and
					// LoadClipboardMenuTask read back from the clipboard_operation preference.
					storeClipboard(0);
					break;
				case R.id.menu_copy:
					storeClipboard(1);
					break;
				case R.id.menu_delete:
					// The delete overlay is only a confirmation list; nothing is deleted until
					// OnClickDelete starts DeleteTask.
					new LoadDeleteMenuTask().execute();
					break;
				case R.id.menu_copy_1:
					// Each selected item becomes "id||folder||name" or "id||file||name", saved
					// under "files_to_copy" for PickFolder to read. The selection is then ended,
					// which also clears the clipboard.
					try {
						ArrayList<String> cItems = new ArrayList<String>();
						
						for(FileItem aitem : selectedItems) {
							if(aitem.type == 0) {
								cItems.add(aitem.itemId + "||folder||" + aitem.name);
							} else {
								cItems.add(aitem.itemId + "||file||" + aitem.name);
							}
						}
						
						FileUtils.saveList(cItems, this, "files_to_copy");
						Intent cIntent = new Intent(this, PickFolder.class);
						// All four copy entries send copy_from 4. copy_to is 0, 1, 3 and 2 for
						// menu_copy_1 to menu_copy_4, so the number does not follow the button
						// order.
						cIntent.putExtra("copy_from", 4);
						cIntent.putExtra("copy_to", 0);
						startActivity(cIntent);
						OnClickSelectDone(null);
					} catch (Exception e) {}
					break;
				case R.id.menu_copy_2:
					try {
						ArrayList<String> cItems = new ArrayList<String>();
						
						for(FileItem aitem : selectedItems) {
							if(aitem.type == 0) {
								cItems.add(aitem.itemId + "||folder||" + aitem.name);
							} else {
								cItems.add(aitem.itemId + "||file||" + aitem.name);
							}
						}
						
						FileUtils.saveList(cItems, this, "files_to_copy");
						Intent cIntent = new Intent(this, PickFolder.class);
						cIntent.putExtra("copy_from", 4);
						cIntent.putExtra("copy_to", 1);
						startActivity(cIntent);
						OnClickSelectDone(null);
					} catch (Exception e) {}
					break;
				case R.id.menu_copy_3:
					try {
						ArrayList<String> cItems = new ArrayList<String>();
						
						for(FileItem aitem : selectedItems) {
							if(aitem.type == 0) {
								cItems.add(aitem.itemId + "||folder||" + aitem.name);
							} else {
								cItems.add(aitem.itemId + "||file||" + aitem.name);
							}
						}
						
						FileUtils.saveList(cItems, this, "files_to_copy");
						Intent cIntent = new Intent(this, PickFolder.class);
						cIntent.putExtra("copy_from", 4);
						cIntent.putExtra("copy_to", 3);
						startActivity(cIntent);
						OnClickSelectDone(null);
					} catch (Exception e) {}
					break;
				case R.id.menu_copy_4:
					try {
						ArrayList<String> cItems = new ArrayList<String>();
						
						for(FileItem aitem : selectedItems) {
							if(aitem.type == 0) {
								cItems.add(aitem.itemId + "||folder||" + aitem.name);
							} else {
								cItems.add(aitem.itemId + "||file||" + aitem.name);
							}
						}
						
						FileUtils.saveList(cItems, this, "files_to_copy");
						Intent cIntent = new Intent(this, PickFolder.class);
						cIntent.putExtra("copy_from", 4);
						cIntent.putExtra("copy_to", 2);
						startActivity(cIntent);
						OnClickSelectDone(null);
					} catch (Exception e) {}
					break;
			}
			
			// Runs for every choice, including delete, so the popup is gone before the next
			// overlay appears.
			OnClickHideMenu(null);
		} catch(Exception e) {}
	}
	
	private void storeClipboard(int op) {
		try {
			// With nothing selected the call does nothing and select mode stays on.
			if(selectedItems != null && selectedItems.size() > 0) {
				ImageButton paste = (ImageButton) findViewById(R.id.imageButton3);
				// The selected items stay in selectedItems, which now serves as the clipboard; the
				// paste button appears as the way back to them.
				paste.setVisibility(View.VISIBLE);
				
				FileUtils.putIntPref(this, "clipboard_operation", op);
				
				selectBar.setVisibility(View.INVISIBLE);
				Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectBar.startAnimation(animation2);
				((ViewManager)selectBar.getParent()).removeView(selectBar);
				selectBar = null;
				// Select mode ends, but selectedItems is not cleared; FileAdapter colors rows by
				// selectedItems alone, so those rows keep the highlight when redrawn.
				selectMode = false;
				allSelected = false;
				
				adapter.notifyDataSetChanged();
				
				OnClickHideMenu(null);
			}
		} catch (Exception e) {}
	}
	
	public void OnClickPaste(View v) {
		try {
			int aux = FileUtils.getIntPref(this, "clipboard_operation", -1);
			// The paste overlay opens only when an operation is stored, the clipboard list is not
			// empty, and the overlay is not already shown.
			if(aux != -1) {
				if(selectedItems != null && selectedItems.size() > 0 && clipboardMenu == null) {
					new LoadClipboardMenuTask().execute();
				}
			}
		} catch(Exception e) {}
	}
	
	public void OnClickSelectAll(View v) {
		try {
			allSelected = !allSelected;
			
    		// Clearing first means a toggle off leaves nothing selected and a toggle on adds each
    		// row exactly once.
    		selectedItems.clear();
    		
    		if(allSelected) {
				for(FileItem listItem : items) {
					selectedItems.add(listItem);
				}
    		}
    		
			// The adapter redraws every visible row and recolors it from selectedItems.
			adapter.notifyDataSetChanged();
			selectedCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
		} catch (Exception e) {}
	}
	
	public void OnClickShowMenu(View v) {
		try {
			// With an empty selection the menu does not open.
			if(selectedItems != null && selectedItems.size() > 0) {
				FrameLayout appRoot = (FrameLayout) BoxAnalysisActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
				popupMenu = (RelativeLayout) View.inflate(BoxAnalysisActivity.this, R.layout.menu_6, null);
				
				TextView textV = (TextView) popupMenu.findViewById(R.id.menu_cut);
				FileUtils.applyFont(textV, BoxAnalysisActivity.this);
				textV = (TextView) popupMenu.findViewById(R.id.menu_copy);
				FileUtils.applyFont(textV, BoxAnalysisActivity.this);
				textV = (TextView) popupMenu.findViewById(R.id.menu_copy_1);
				textV.setText(getString(R.string.copy_to) + " " + getString(R.string.sd_card));
				textV = (TextView) popupMenu.findViewById(R.id.menu_copy_2);
				textV.setText(getString(R.string.copy_to) + " " + getString(R.string.google_drive));
				textV = (TextView) popupMenu.findViewById(R.id.menu_copy_3);
				textV.setText(getString(R.string.copy_to) + " " + getString(R.string.dropbox));
				textV = (TextView) popupMenu.findViewById(R.id.menu_copy_4);
				textV.setText(getString(R.string.copy_to) + " " + getString(R.string.onedrive));
				textV = (TextView) popupMenu.findViewById(R.id.menu_copy_1);
				FileUtils.applyFont(textV, BoxAnalysisActivity.this);
				textV = (TextView) popupMenu.findViewById(R.id.menu_copy_2);
				FileUtils.applyFont(textV, BoxAnalysisActivity.this);
				textV = (TextView) popupMenu.findViewById(R.id.menu_copy_3);
				FileUtils.applyFont(textV, BoxAnalysisActivity.this);
				textV = (TextView) popupMenu.findViewById(R.id.menu_copy_4);
				FileUtils.applyFont(textV, BoxAnalysisActivity.this);
				textV = (TextView) popupMenu.findViewById(R.id.menu_delete);
				FileUtils.applyFont(textV, BoxAnalysisActivity.this);
				
				// Rename is hidden in every case here. Its divider line is hidden only when more
				// than one item is selected.
				textV = (TextView) popupMenu.findViewById(R.id.menu_rename);
				textV.setVisibility(View.GONE);
				
				if(selectedItems != null && selectedItems.size() > 1) {
					popupMenu.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
					textV = (TextView) popupMenu.findViewById(R.id.menu_rename);
					textV.setVisibility(View.GONE);
				}
				
				// Top padding equal to the select bar's height puts the menu just under the bar.
				// If selectBar is null this throws and the catch keeps the menu from being shown.
				popupMenu.setPadding(0, selectBar.getHeight(), 0, 0);  
				
				appRoot.addView(popupMenu, params);
				
				Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				popupMenu.startAnimation(animation2);
			}
		} catch(Exception e) {}
	}
	
	public void OnClickHideMenu(View v) {
		try {
			if(popupMenu != null) {
				// The view is made invisible before it is removed, and the field is cleared so a
				// later call does nothing.
				popupMenu.setVisibility(View.INVISIBLE);
				Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				popupMenu.startAnimation(animation2);
				((ViewManager)popupMenu.getParent()).removeView(popupMenu);
				
				popupMenu = null;
			}
		} catch(Exception e) {}
	}
	
	public void OnClickHideClipboardMenu(View v) {
		try {
			if(clipboardMenu != null) {
				clipboardMenu.setVisibility(View.INVISIBLE);
				clipboardMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)clipboardMenu.getParent()).removeView(clipboardMenu);
				
				clipboardMenu = null;
			}
		} catch(Exception e) {}
	}
	
	public void OnClickClipboardPaste(View v) {
		// The overlay is closed first, and PasteTask then reads selectedItems and the stored
		// operation on its own.
		OnClickHideClipboardMenu(null);
		new PasteTask().execute();
	}
	
	public void OnClickClipboardClaer(View v) {
		try {
			// Because the selection doubles as the clipboard, clearing the clipboard also empties
			// selectedItems. The -1 written next is the "nothing stored" value checked by
			// OnClickPaste and LoadClipboardMenuTask.
			selectedItems.clear();
			
			FileUtils.putIntPref(this, "clipboard_operation", -1);
			
			ImageButton paste = (ImageButton) findViewById(R.id.imageButton3);
			paste.setVisibility(View.INVISIBLE);
		} catch (Exception e) {}
		
		OnClickHideClipboardMenu(null);
	}
	
	public void showSelectMenu(View v) {
		try {
			FrameLayout appRoot = (FrameLayout) this.getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			// The bar is pinned to the top of the content FrameLayout above the normal layout, and
			// is removed again by storeClipboard or OnClickSelectDone.
			selectBar = (RelativeLayout) View.inflate(this, R.layout.select_on_top_elements, null);
			appRoot.addView(selectBar, params);
			
			Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			selectBar.startAnimation(animation2);
			
			selectMode = true;
			// Entering select mode always starts from an empty selection.
			if(selectedItems != null) selectedItems.clear();
			
			selectedCountText = (TextView) selectBar.findViewById(R.id.titletext);
			FileUtils.applyFont(selectedCountText, this);
		} catch(Exception e) {}
	}
	
	public void OnClickSelectDone(View v) {
		try {
			// If selectBar is already null this line throws and the catch skips every later step,
			// including clearing the selection.
			selectBar.setVisibility(View.INVISIBLE);
			Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
			selectBar.startAnimation(animation2);
			((ViewManager)selectBar.getParent()).removeView(selectBar);
			
			selectBar = null;
			selectMode = false;
			allSelected = false;
			
			selectedItems.clear();
			adapter.notifyDataSetChanged();
			
			OnClickHideMenu(null);
			// Leaving select mode this way also resets clipboard_operation to -1 and hides the
			// paste button.
			OnClickClipboardClaer(null);
		} catch(Exception e) {}
	}
	
	public void OnClickDelete(View v) {
		// Start the new task
		new DeleteTask().execute();
		
		// Hide the delete menu, but don't clear selected Items
		OnClickHideDeleteMenu(null);
	}
	
	public void OnClickHideDeleteMenu(View v) {
		try {
			if(deleteMenu != null) {
				deleteMenu.setVisibility(View.INVISIBLE);
				deleteMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)deleteMenu.getParent()).removeView(deleteMenu);
				
				deleteMenu = null;
			}
		} catch(Exception e) {}
	}
	
	/**
	 * The dialog is built in code with no title; its layout provides the name field and the two
	 * buttons.
	 */
	public void OnClickNewFolder(View v) {
		final Dialog dialog = new Dialog(this);
		try{
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch(Exception e) {}
		
		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			 
			TextView title = (TextView)dialog.findViewById(R.id.textView1);
			title.setText(R.string.new_folder);
			
			final EditText folderName = (EditText) dialog.findViewById(R.id.editText1);
			folderName.setHint(getString(R.string.folder));
			folderName.setHintTextColor(this.getResources().getColor(R.color.color_5));
			
			Button button = (Button)dialog.findViewById(R.id.button1);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The name is trimmed, and a blank name is ignored. The dialog is
						// dismissed in either case, and a thrown error gives the "failed" toast.
						String tempFileName = folderName.getText().toString().trim();
						if(!tempFileName.contentEquals("")) {
						    new CreateFolderTask().execute(tempFileName);
						}
					} catch (Exception e) {
						Toast.makeText(BoxAnalysisActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
				}
			});
			
			Button button2 = (Button)dialog.findViewById(R.id.button2);
			button2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			FileUtils.applyFont(folderName, this);
			FileUtils.applyFont((Button)dialog.findViewById(R.id.button1), this);
			FileUtils.applyFont((Button)dialog.findViewById(R.id.button2), this);
			FileUtils.applyFont(title, this);
			
	        // Asks for the keyboard to be shown as soon as the dialog opens, since the name field
	        // is its main input.
	        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {}
	}
    
    /** 
     * Class for the box folder/file item.
     */
    protected class FileItem 
    {
    	/**
    	 * Row text shown as the item's name.
    	 */
    	protected String name;
    	/**
    	 * Built in loadFolder as "<share>% | <size> | <date>".
    	 */
    	protected String description;
    	/**
    	 * The share of the parent folder's size as a whole number, shown on the row's progress
    	 * bar.
    	 */
    	protected int progress;
    	/**
    	 * Size in bytes; sortItems orders rows by it.
    	 */
    	protected long size;
        protected Drawable icon;
        /**
         * 0 for a folder, 1 for a file; openEntry, sortItems and the menu tasks branch on it.
         */
        protected int type;
        /**
         * Box id of the item, stored in pathStack entries, copy lists and every task that acts on
         * the item.
         */
        protected String itemId;
    }
    
    /**
     * Holder class for fast access.
     */
    class ViewHolder {
    	/**
    	 * The icon's tag holds the bound FileItem; the click handlers read the selection target
    	 * from it.
    	 */
    	ImageView icon;
    	TextView name;
    	TextView description;
    	ProgressBar progressBar;
    	/**
    	 * Copied from FileItem.type on every bind so openEntry can tell folders from files.
    	 */
    	int type;
        String itemId;
    }
    
    /**
     * Class for list adapter.
     */
    private class FileAdapter extends ArrayAdapter<FileItem> {
    	/**
    	 * The same list passed to the constructor, normally the activity's items, so later changes
    	 * to that list show up after notifyDataSetChanged.
    	 */
    	private ArrayList<FileItem> items;
    	/**
    	 * One holder field shared by all rows; it is set at the start of each getView and is only
    	 * valid during that call.
    	 */
    	private ViewHolder holder;
    	
    	/**
    	 * Same colors as showListView uses when toggling a row.
    	 */
    	final int selectedColor = BoxAnalysisActivity.this.getResources().getColor(R.color.color_2);
    	final int nameColor = BoxAnalysisActivity.this.getResources().getColor(R.color.color_13);
		final int descriptionColor = BoxAnalysisActivity.this.getResources().getColor(R.color.f_color_14);
 
        public FileAdapter(Context context, int textViewResourceId, ArrayList<FileItem> objects) {
	        super(context, textViewResourceId, objects);
	        this.items = objects;
        }
 
        /**
         * Rows are reused when Android passes a recycled view; only new views are inflated and
         * given a holder.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = null;
        	
        	try {
				if (convertView != null) {
					v = convertView;
					holder = (ViewHolder)v.getTag();
				} else {
					LayoutInflater vi = (LayoutInflater)BoxAnalysisActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Rows always come from storage_analysis_row_list; the layout id given to the
					// constructor only reaches ArrayAdapter.
					v = vi.inflate(R.layout.storage_analysis_row_list, parent, false);
					
					holder = new ViewHolder();
					
					holder.icon = (ImageView) v.findViewById(R.id.icon);
					holder.name = (TextView) v.findViewById(R.id.name);
					// Selected text views are what Android marquee scrolling needs, so long names
					// and descriptions can scroll.
					holder.name.setSelected(true);
					holder.description = (TextView) v.findViewById(R.id.description);
					holder.description.setSelected(true);
					holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
					
					v.setTag(holder);
				}

				FileItem item = items.get(position);
				
				if (item != null) {
					holder.icon.setTag(item);
					// setBackground exists from API 16; older devices use the deprecated
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT > 15) {
						holder.icon.setBackground(item.icon);                        
					} else {
						holder.icon.setBackgroundDrawable(item.icon);
					}
					holder.name.setText(item.name);
					holder.description.setText(item.description);
					// The bar shows the item's share of the folder, for example 15 for a row that
					// takes 15% of it.
					holder.progressBar.setProgress(item.progress);
					holder.type = item.type;
			        holder.itemId = item.itemId;
					
					// Membership is by reference. Rows rebuilt by a later load are new objects, so
					// an old selection does not color them.
					if(selectedItems != null && selectedItems.contains(item)) {
						holder.name.setTextColor(selectedColor);
    					((TextView)holder.description).setTextColor(selectedColor);
					} else {
						holder.name.setTextColor(nameColor);
    					((TextView)holder.description).setTextColor(descriptionColor);
					}
				}
	        } catch(Exception e) {}
            
            return v;
        }
    }
	
    class LoadFolderTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Rows collected by this load only; the activity's items is replaced from it in
		 * showResult, so a cancelled load never touches what is on screen.
		 */
		ArrayList<FileItem> loadedItems = new ArrayList<FileItem>();
		
		protected Void doInBackground(String... params)
		{
			// Runs on the AsyncTask worker thread; the only UI changes from here go through
			// addItemTo's runOnUiThread.
			return loadFolder(params);
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			showResult(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			try {
				if(!BoxAnalysisActivity.this.isFinishing()) {
					try {
						// cancel(false) does not interrupt the older load, but a cancelled
						// AsyncTask skips onPostExecute, so its rows are never shown.
						if(folderLoader != null) folderLoader.cancel(false);
						folderLoader = this;
						fadeInAnimation = AnimationUtils.loadAnimation(BoxAnalysisActivity.this, R.anim.fade_in_2);
						
						// The rows are cleared at once so the old folder does not stay visible
						// while the new one loads.
						if(items != null && !items.isEmpty()) items.clear();
						if(adapter != null && !adapter.isEmpty()) adapter.clear();
					} catch(Exception e) {}
					
	        		// The views are looked up here because the first load, started from onCreate,
	        		// is also the point where listView and gridView are first assigned.
	        		listView = (ListView) findViewById(R.id.folder_file_lock_list);
	        		if(listView != null) {
	        			listView.setVisibility(View.GONE);
	        		}
	        		
	        		gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
	        		if(gridView != null) {
	        			gridView.setVisibility(View.INVISIBLE);
	        		}
	        		
	        		loadingBar = (ProgressBar) findViewById(R.id.barloading);
	        		if(loadingBar != null) {
	        			loadingBar.setVisibility(View.VISIBLE);
	        		}
				}
			} catch (Exception e) {}
		}
		
		protected void showResult(Void result)
		{
			BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if(!BoxAnalysisActivity.this.isFinishing()) {
						try {
							// addItemTo posted each row to the UI thread before this result step
							// was queued, so loadedItems is complete here.
							items.clear();
							items.addAll(loadedItems);
							// sortItems returns the same list object, so adapter and items still
							// share it.
							items = sortItems(items);
			    			showListView();
			    			
			    			// The breadcrumb is rebuilt after the rows, from pathStack as changed
			    			// by the action that started this load.
			    			refreshPathBar();
						} catch (Exception e) {}
					}
				}
			});
    	}
		
		 /**
	     * Load the full list of folders and files, and the new folder if one is opened.
	     */
	    protected Void loadFolder(String... params)
	    {
	    	try {
	    		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	    		
	    		// Created once and reused by every later task; the download, paste, delete and
	    		// create tasks use boxclient without creating it.
	    		if(boxclient == null) {
	    			boxclient = ManagerBoxActivity.createBoxClient(BoxAnalysisActivity.this);
	    		}
	    		
	    		com.a.a.i folder = null;
	    		try {
		    		// A null id, a missing argument or any error here all fall to the branch used
		    		// for the root.
		    		if(params[0] != null) {
		    			folder = new com.a.a.i(boxclient, params[0]);
		    		} else {
		    			folder = com.a.a.i.a(boxclient);
		    		}
	    		} catch(Exception e) {
	    			folder = com.a.a.i.a(boxclient);
	    		}
	    			
	    		// The folder's own size is the denominator for every row's percentage below. A
	    		// value that does not parse ends the load with no rows.
	    		long size = Long.valueOf(new JSONObject(folder.a(new String[]{"size"})).optString("size"));
	    		
	    		// Any failure inside this loop ends the listing early. Rows already queued through
	    		// addItemTo stay, so the list can show only part of the folder.
	    		for(com.a.a.j.a_2 item : folder) {
	    			// Entries of the a_2 type nested in com.a.a.i take the folder branch, with
	    			// type 0 and folderIcon; all others are listed as files.
	    			if(item instanceof com.a.a.i.a_2) {
	    				com.a.a.i sf = new com.a.a.i(boxclient, item.c());
	    				
	    				JSONObject json = new JSONObject(sf.a("size", "created_at"));
	    				// created_at is parsed with a fixed US-locale pattern, so the date format
	    				// does not depend on the device language.
	    				Date created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(json.optString("created_at"));
	    				long sfSize = Long.valueOf(json.optString("size"));
	    				
	    				// Share of the folder size, rounded to one decimal
	    				double margin = Math.round((float)sfSize/(float)size * 100f * 10f) / 10.0;
	    				
	    				// The progress bar gets the share cut to an int, so 12.3% shows as 12.
	    				addItemTo(item.a(), (margin + "% | " + FileUtils.formatSize(sfSize, "#,##0.#") + " | " + (String)DateFormat.format(dateFormat, created.getTime())), (int)margin, sfSize, folderIcon, 0, item.c(), loadedItems);
	    			} else {
	    				com.a.a.h tempFile = new com.a.a.h(boxclient, item.c());
	    				
	    				JSONObject json = new JSONObject(tempFile.a("size", "created_at"));
	    				Date created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(json.optString("created_at"));
	    				
	    				// The icon is chosen from the entry's name by extension.
	    				currentIcon = getFileIcon(item.a());
	    				
	    				long fSize = Long.valueOf(json.optString("size"));
	    				
	    				// Share of the folder size, rounded to a whole percent
	    				double margin = Math.round((float)fSize/(float)size * 100f);
	    				
	    				addItemTo(item.a(), (margin + "% | " + FileUtils.formatSize(fSize, "#,##0.#") + " | " + (String)DateFormat.format(dateFormat, created.getTime())), (int)margin, fSize, currentIcon, 1, item.c(), loadedItems);
	    			}
	    		}
	    	} catch(Exception e) {
	    		FirebaseCrash.report(e);
	    	}
	    	
	    	return null;
	    }
	}
    
    /**
     * Task for showing the selected items in the delete confirmation menu.
     * Displays also a loading progress bar while the list is built.
     */
	class LoadDeleteMenuTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * These fields share names with the activity's items, adapter, fadeInAnimation and
		 * listView. Inside this task the names refer to the task's own copies, so the main list is
		 * left alone.
		 */
		ArrayList<FileItem> items;
		FileAdapter adapter;
		Animation fadeInAnimation;
		ProgressBar progressLoader;
		ListView listView;
		
		public LoadDeleteMenuTask()
		{
			fadeInAnimation = AnimationUtils.loadAnimation(BoxAnalysisActivity.this, R.anim.fade_in);
		}
		
		protected Void doInBackground(String... params)
		{
			return loadSelectedItems(params);
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			showResult(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			// Runs on the UI thread when loadSelectedItems publishes, and builds the overlay
			// before the row list is ready.
			showMenuOverlay(progress);
        }
		
		@Override
		protected void onPreExecute(){}
 
		protected void showResult(Void result)
		{
			BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if(!BoxAnalysisActivity.this.isFinishing()) {
						try {
							// The task's own list is sorted, so the confirmation shows folders
							// first, each group largest first.
							items = sortItems(items);
			    			
			    			try {
				    			// Rows are fresh copies from addItemTo, so none of them is in
				    			// selectedItems and they show in the normal colors.
				    			adapter = new FileAdapter(BoxAnalysisActivity.this, R.layout.folder_file_row_list, items);
				    			
				    			if(listView != null &&adapter != null) {
				    				listView.setCacheColorHint(0);
				    				listView.setAdapter(adapter);
				    				listView.setVisibility(View.VISIBLE);
					    			listView.startAnimation(fadeInAnimation);
				    			}
			    			} catch(Exception e) {}
			    			
			    			if(progressLoader != null) progressLoader.setVisibility(View.GONE);
			    			
			    			TextView textV;
			    			
			    			// deleteMenu was set by showMenuOverlay, which ran earlier in the same
			    			// UI-thread queue.
			    			textV = (TextView) deleteMenu.findViewById(R.id.textView1);
			    			textV.setText(getString(R.string.confirm_delete));
			    			
			    			FileUtils.applyFont((TextView) deleteMenu.findViewById(R.id.textView1), BoxAnalysisActivity.this);
			    			FileUtils.applyFont((Button) deleteMenu.findViewById(R.id.button1), BoxAnalysisActivity.this);
			    			FileUtils.applyFont((Button) deleteMenu.findViewById(R.id.button2), BoxAnalysisActivity.this);
						} catch (Exception e) {}
					}
				}
			});
		}
		
		 /**
	     * Build the list of the selected items shown in the delete menu.
	     */
	    protected Void loadSelectedItems(String... params)
	    {
	    	try {
	    		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	    		
    			// The progress signal is only used to build the overlay early, so the user sees
    			// the spinner while the list is made.
    			publishProgress();
    			
	    		items = new ArrayList<FileItem>();
	    		
	    		if(selectedItems != null) {
		    		for(FileItem aitem : selectedItems) {
						if(aitem.type == 0) {
							// Copies of the selected items are made here; DeleteTask later acts on
							// selectedItems itself, not on this list.
							addItemTo(aitem.name, aitem.description, aitem.progress, aitem.size, folderIcon, 0, aitem.itemId, items);
						} else {
							currentIcon = getFileIcon(aitem.name);
							
							addItemTo(aitem.name, aitem.description, aitem.progress, aitem.size, currentIcon, 1, aitem.itemId, items);
						}
					}
	    		}
	    	} catch(Exception e) {
	    		FirebaseCrash.report(e);
	    	}
	    	
	    	return null;
	    }
	    
	    protected void showMenuOverlay(Void... progress)
		{
			try {
				FrameLayout appRoot = (FrameLayout) BoxAnalysisActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				
				deleteMenu = (RelativeLayout) View.inflate(BoxAnalysisActivity.this, R.layout.menu_4, null);
				
				listView = (ListView) deleteMenu.findViewById(R.id.listview1);
        		if(listView != null) {
        			listView.setVisibility(View.GONE);
        		}
				
				progressLoader = (ProgressBar) deleteMenu.findViewById(R.id.progress_loader);
				
				// The overlay is padded by the title bar's height so it opens below the bar.
				RelativeLayout maintitlebar = (RelativeLayout) findViewById(R.id.maintitlebar);
				int barHeight = maintitlebar.getHeight();
				deleteMenu.setPadding(0, barHeight, 0, 0);  
				
				appRoot.addView(deleteMenu, params);
				
				Animation animation2 = AnimationUtils.loadAnimation(BoxAnalysisActivity.this, R.anim.tr_from_right_to_left_1);
				deleteMenu.startAnimation(animation2);
			} catch(Exception e) {}
		}
	}
	
    /**
     * Task for paste.
     * Displays also a loading progress dialog while going through files.
     */
	class PasteTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Set when any step throws; showResult then shows "failed" and keeps the clipboard.
		 */
		boolean failed;
		
		protected Void doInBackground(String... params)
		{
			return pasteItems(params);
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			showResult(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			showLoading(progress);
        }
		
		@Override
		protected void onPreExecute() {
			try {
				// The dialog goes into the shared progressDialog field so showResult can close it.
				progressDialog = FileUtils.createDialog(BoxAnalysisActivity.this, R.layout.please_wait, true);
				Button prabort = (Button)progressDialog.findViewById(R.id.button1);
				prabort.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Abort only dismisses the dialog; the paste keeps running and still
						// reports when it ends.
						progressDialog.dismiss();
					}
				});
				
				progressDialog.show();
			} catch (Exception e) {}
		}
 
		protected void showResult(Void result)
		{
			BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if(!BoxAnalysisActivity.this.isFinishing()) {
						try {
			    			if (progressDialog != null) {
			        			progressDialog.dismiss();
			        		}
			    			
			    			// On success the clipboard is cleared, which also empties
			    			// selectedItems and hides the paste button.
			    			if(failed) {
			    				Toast.makeText(BoxAnalysisActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
			    			} else {
			    				Toast.makeText(BoxAnalysisActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
			            		// The clipboard is cleared after a successful paste, and the folder
			            		// is reloaded to show the new items.
			            		OnClickClipboardClaer(null);
			    			}
			            	
			            	FileUtils.vibrate(100, BoxAnalysisActivity.this);
			            	
	            			// The folder is reloaded whether the paste worked or failed.
	            			new LoadFolderTask().execute(currentPath);
						} catch (Exception e) {}
					}
				}
			});
		}
		
		/**
	     * Copy or move the selected items into the current folder.
	     */
	    protected Void pasteItems(String... params)
	    {
	    	try {
	    		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	    		
    			publishProgress();
    			
    			// 0 is stored by cut and 1 by copy; with -1 or any other value no branch runs and
    			// the task reports success.
    			int operation = FileUtils.getIntPref(BoxAnalysisActivity.this, "clipboard_operation", -1);
	    		if(selectedItems != null && selectedItems.size() > 0) {
	    			com.a.a.i currentFolder = null;
	    			
		    		// The target is the folder now shown, or the root when currentPath is null.
		    		if(operation == 0) {
		    			if(currentPath != null) {
			    			currentFolder = new com.a.a.i(boxclient, currentPath);
		    			} else {
		    				currentFolder = com.a.a.i.a(boxclient);
		    			}
		    			
		    			// Copy all the items first
		    			try {
			    			// One try wraps both passes, so an exception in the first pass skips
			    			// the second pass entirely.
			    			for(FileItem aitem : selectedItems) {
								if(aitem.type == 0) {
									com.a.a.i from = new com.a.a.i(boxclient, aitem.itemId);
									from.a(currentFolder);
								} else {
									com.a.a.h file = new com.a.a.h(boxclient, aitem.itemId);
									file.a(currentFolder);
								}
							}
		    				// Delete all the items, once all are copied
			    			for(FileItem aitem : selectedItems) {
								if(aitem.type == 0) {
									com.a.a.i from = new com.a.a.i(boxclient, aitem.itemId);
									from.a(true);
								} else {
									com.a.a.h file = new com.a.a.h(boxclient, aitem.itemId);
									file.a();
								}
							}
		    			} catch(Exception e) {
		    				failed = true;
		    				FirebaseCrash.report(e);
		    			}
		    		}
		    		
		    		// The copy branch runs only the first pass of the cut branch. Its errors set
		    		// failed but are not reported to FirebaseCrash.
		    		if(operation == 1) {
		    			if(currentPath != null) {
			    			currentFolder = new com.a.a.i(boxclient, currentPath);
		    			} else {
		    				currentFolder = com.a.a.i.a(boxclient);
		    			}
		    			
		    			try {
			    			for(FileItem aitem : selectedItems) {
								if(aitem.type == 0) {
									com.a.a.i from = new com.a.a.i(boxclient, aitem.itemId);
									from.a(currentFolder);
								} else {
									com.a.a.h file = new com.a.a.h(boxclient, aitem.itemId);
									file.a(currentFolder);
								}
							}
		    			} catch(Exception e) {
		    				failed = true;
		    			}
		    		}
	    		}
	    	} catch(Exception e) {
	    		failed = true;
	    		FirebaseCrash.report(e);
	    	}
	    	
	    	return null;
	    }
	    
	    /**
	     * Display the loading progress bar while pasting.
	     */
	    protected void showLoading(Void... progress)
		{
			try {
				// Uses the activity's loading bar; only the next folder load hides it again, in
				// showListView.
				if(loadingBar != null) {
	        		loadingBar.setVisibility(View.VISIBLE);
	        	}
			} catch(Exception e) {}
		}
	}
	
    /**
     * Task for showing the clipboard items in the clipboard menu.
     * Displays also a loading progress bar while the list is built.
     */
	class LoadClipboardMenuTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * These fields shadow the activity's fields of the same names, as in LoadDeleteMenuTask.
		 */
		ArrayList<FileItem> items;
		FileAdapter adapter;
		Animation fadeInAnimation;
		ProgressBar progressLoader;
		ListView listView;
		/**
		 * Shown as the overlay's second line in showResult.
		 */
		String pathLabel;
		
		public LoadClipboardMenuTask()
		{
			fadeInAnimation = AnimationUtils.loadAnimation(BoxAnalysisActivity.this, R.anim.fade_in);
		}
		
		protected Void doInBackground(String... params)
		{
			return loadSelectedItems(params);
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			showResult(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			showMenuOverlay(progress);
        }
		
		@Override
		protected void onPreExecute(){}
 
		protected void showResult(Void result)
		{
			BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if(!BoxAnalysisActivity.this.isFinishing()) {
						try {
							// Sorted like the main list, folders first and each group largest
							// first.
							items = sortItems(items);
			    			
			    			try {
				    			adapter = new FileAdapter(BoxAnalysisActivity.this, R.layout.folder_file_row_list, items);
				    			
				    			if(listView != null &&adapter != null) {
				    				listView.setCacheColorHint(0);
				    				listView.setAdapter(adapter);
				    				listView.setVisibility(View.VISIBLE);
					    			listView.startAnimation(fadeInAnimation);
				    			}
			    			} catch(Exception e) {}
			    			
			    			if(progressLoader != null) progressLoader.setVisibility(View.GONE);
			    			
			    			TextView textV = (TextView) clipboardMenu.findViewById(R.id.textView1);
			    			
			    			// The header names the stored operation: 0 shows cut and 1 shows copy.
			    			// Any other value leaves the layout's own text.
			    			int aux = FileUtils.getIntPref(BoxAnalysisActivity.this, "clipboard_operation", -1);
			    			if(aux != -1) {
				    			if(aux == 0) {
				    				textV.setText(getString(R.string.clipboard) + ": " + getString(R.string.cut));
				    			}
				    			
				    			if(aux == 1) {
				    				textV.setText(getString(R.string.clipboard) + ": " + getString(R.string.copy));
				    			}
			    			}
			    			
			    			textV = (TextView) clipboardMenu.findViewById(R.id.textView2);
			    			textV.setText(pathLabel);
			    			
			    			FileUtils.applyFont((TextView) clipboardMenu.findViewById(R.id.textView1), BoxAnalysisActivity.this);
			    			FileUtils.applyFont((TextView) clipboardMenu.findViewById(R.id.textView2), BoxAnalysisActivity.this);
			    			FileUtils.applyFont((Button) clipboardMenu.findViewById(R.id.button1), BoxAnalysisActivity.this);
			    			FileUtils.applyFont((Button) clipboardMenu.findViewById(R.id.button2), BoxAnalysisActivity.this);
						} catch (Exception e) {}
					}
				}
			});
		}
		
		 /**
	     * Build the list of the selected items shown in the clipboard menu.
	     */
	    protected Void loadSelectedItems(String... params)
	    {
	    	try {
	    		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	    		
    			publishProgress();
    			
	    		items = new ArrayList<FileItem>();
	    		
	    		// OnClickPaste only starts this task when the selection is not empty, so the check
	    		// here normally passes.
	    		if(selectedItems != null && selectedItems.size() > 0) {
		    		for(FileItem aitem : selectedItems) {
						if(aitem.type == 0) {
							addItemTo(aitem.name, aitem.description, aitem.progress, aitem.size, folderIcon, 0, aitem.itemId, items);
						} else {
							currentIcon = getFileIcon(aitem.name);
							
							addItemTo(aitem.name, aitem.description, aitem.progress, aitem.size, currentIcon, 1, aitem.itemId, items);
						}
					}
	    		}
	    	} catch(Exception e) {
	    		FirebaseCrash.report(e);
	    	}
	    	
	    	return null;
	    }
	    
	    protected void showMenuOverlay(Void... progress)
		{
			try {
				FrameLayout appRoot = (FrameLayout) BoxAnalysisActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				
				// Stored in the activity field, which marks the clipboard overlay as open for
				// onBackPressed and OnClickPaste.
				clipboardMenu = (RelativeLayout) View.inflate(BoxAnalysisActivity.this, R.layout.menu_3, null);
				
				listView = (ListView) clipboardMenu.findViewById(R.id.listview1);
	    		if(listView != null) {
	    			listView.setVisibility(View.GONE);
	    		}
				
				progressLoader = (ProgressBar) clipboardMenu.findViewById(R.id.progress_loader);
				
				RelativeLayout maintitlebar = (RelativeLayout) findViewById(R.id.maintitlebar);
				int barHeight = maintitlebar.getHeight();
				clipboardMenu.setPadding(0, barHeight, 0, 0);  
				
				appRoot.addView(clipboardMenu, params);
				
				Animation animation2 = AnimationUtils.loadAnimation(BoxAnalysisActivity.this, R.anim.tr_from_right_to_left_1);
				clipboardMenu.startAnimation(animation2);
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Task for downloading a file.
	 * Save it to a temporary folder and open it with the appropriate viewer after download.
	 */
	class DownloadTask extends AsyncTask<ViewHolder, Void, Void>
	{
		/**
		 * Local copy of the downloaded file, opened by showResult when the download did not fail.
		 */
		File file;
		boolean failed;
		
		@Override
		protected Void doInBackground(ViewHolder... params) {
			return downloadFile(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			try {
				// Each download replaces the shared progressDialog and points downloadProgressBar
				// at the new dialog's bar.
				progressDialog = FileUtils.createDialog(BoxAnalysisActivity.this, R.layout.progress_1, true);
				final Button uabort = (Button) progressDialog.findViewById(R.id.button1);
				uabort.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Abort only dismisses the dialog; the download keeps running and its file
						// is still opened when it ends.
						progressDialog.dismiss();
					}
				});
				downloadProgressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar2);
				progressDialog.show();
			} catch (Exception e) {}
		}
		
		protected void showResult(Void result)
		{
			// onPostExecute already runs on the UI thread, so unlike the other tasks this one does
			// not wrap its result in runOnUiThread.
			if(failed) {
				Toast.makeText(BoxAnalysisActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
			} else {
				openFile(file.getPath());
			}
			
			try {
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch(Exception e) {}
		}
		
		protected Void downloadFile(ViewHolder... params)
		{
			try {
		    	// Every file in the cache folder is deleted before each download, so only the
		    	// newest download remains there.
		    	File appDir = new File(FileUtils.getCachePath(BoxAnalysisActivity.this));
		    	if(appDir.exists() && appDir.isDirectory()) {
		    	    File[] files = appDir.listFiles();
		    	    for(File myFile : files) {
		    	        try {
		    	        	myFile.delete();
		    	        } catch(Exception e) {}
		    	    }
		    	} else {
		    		appDir.mkdir();
		    	}
		    	
				// The local file takes the row's displayed name from the holder.
				file = new File(appDir, ((TextView)params[0].name).getText().toString());
				
				// The canonical path must lie inside the cache folder. A name such as
				// "../notes.txt" resolves outside it and makes the download fail before anything
				// is written.
				String dirPath = appDir.getCanonicalPath();
				if(!dirPath.endsWith(File.separator)) {
					dirPath = dirPath + File.separator;
				}
				if(!file.getCanonicalPath().startsWith(dirPath)) {
					throw new IOException("Invalid file name");
				}
				
				// The stream is closed in the finally block even when the download throws, and the
				// failure then sets failed.
				FileOutputStream outputStream = new FileOutputStream(file);
				try {
					com.a.a.h tempFile = new com.a.a.h(boxclient, params[0].itemId);
					// progressListener is passed along here; its callback is what moves
					// downloadProgressBar.
					tempFile.a(outputStream, progressListener);
				} finally {
					outputStream.close();
				}
			} catch(Exception e) {
				failed = true;
			}
			
			return null;
		}
	}
	
	/**
	 * Task for deleting the selected items.
	 * Display a loading progress dialog while deleting.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Set when any deletion throws; the toast then shows "failed".
		 */
		boolean failed;
		
		@Override
		protected Void doInBackground(String... params) {
			return deleteSelected(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			try {
				progressDialog = FileUtils.createDialog(BoxAnalysisActivity.this, R.layout.please_wait, true);
				Button prabort = (Button)progressDialog.findViewById(R.id.button1);
				prabort.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						progressDialog.dismiss();
					}
				});
				
				progressDialog.show();
			} catch (Exception e) {}
		}
 
		protected void showResult(Void result)
		{
			BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if(!BoxAnalysisActivity.this.isFinishing()) {
						try {
			    			if (progressDialog != null) {
			        			progressDialog.dismiss();
			        		}
			    			
			    			// OnClickSelectDone follows either way, ending select mode and
			    			// clearing the selection and clipboard.
			    			Toast.makeText(BoxAnalysisActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
			            	OnClickSelectDone(null);
			            	
			            	FileUtils.vibrate(100, BoxAnalysisActivity.this);
			            	
	            			// Reloads the current folder so deleted items drop out of the list.
	            			new LoadFolderTask().execute(currentPath);
						} catch (Exception e) {}
					}
				}
			});
		}
		
		protected Void deleteSelected(String... params)
		{
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				
    			if(selectedItems != null && selectedItems.size() > 0) {
    				// Items are handled in selection order and the loop stops at the first
    				// exception; items processed before it are not undone.
    				for(FileItem aitem : selectedItems) {
	    				if(aitem.type == 0) {
	    					new com.a.a.i(boxclient, aitem.itemId).a(true);
	    				} else {
	    					new com.a.a.h(boxclient, aitem.itemId).a();
	    				}
    				}
    			}
			} catch(Exception e) {
				failed = true;
				FirebaseCrash.report(e);
			}
			
			return null;
		}
	}
	
	/**
	 * Task for creating a new folder.
	 */
	class CreateFolderTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Stays null unless root.a returns a value, and null makes showResult report failure.
		 */
		com.a.a.i.a_2 createdFolder;
		
		@Override
		protected Void doInBackground(String... params) {
			return createFolder(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			try {
				progressDialog = FileUtils.createDialog(BoxAnalysisActivity.this, R.layout.please_wait, true);
				Button prabort = (Button)progressDialog.findViewById(R.id.button1);
				prabort.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						progressDialog.dismiss();
					}
				});
				
				progressDialog.show();
			} catch (Exception e) {}
		}
 
		protected void showResult(Void result)
		{
			BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// The dialog is closed even if the activity is finishing; this task does not
					// check isFinishing.
					try {
		    			if (progressDialog != null) {
		        			progressDialog.dismiss();
		        		}
		    		} catch (Exception e) {}
					
					FileUtils.vibrate(100, BoxAnalysisActivity.this);
					
					// The folder reload starts before the result toast, and runs whether or not a
					// folder was created.
					new LoadFolderTask().execute(currentPath);
	            	
	            	if(createdFolder != null) {
	            		Toast.makeText(BoxAnalysisActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
	            	} else {
	            		Toast.makeText(BoxAnalysisActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
	            	}
				}
			});
		}
		
		protected Void createFolder(String... params)
		{
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			
			try {
				com.a.a.i root = null;
				
				// The new folder goes into the folder on screen, or the root when currentPath is
				// null.
				if(currentPath != null) {
					root = new com.a.a.i(boxclient, currentPath);
	    		} else {
	    			root = com.a.a.i.a(boxclient);
	    		}
				
				createdFolder = root.a(params[0]);
			} catch(Exception e) {
				FirebaseCrash.report(e);
			}
			
			return null;
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	try {
	    	gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
	    	// The grid gets 5 columns in landscape and 3 in portrait; other orientations keep the
	    	// current count.
	    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    		gridView.setNumColumns(5);
	        }
	    	else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	    		gridView.setNumColumns(3);
	        }
    	} catch (Exception e) {}
    }
	
	@Override
    protected void onStart() {
        super.onStart();
        // Activity start and stop are reported to Google Analytics only when the "analytics"
        // preference is true, which is also its default.
        if(FileUtils.getBooleanPref(this, "analytics", true)) {
        	GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same preference check as onStart, so start and stop reports stay paired unless the
        // setting changes while the screen is open.
        if(FileUtils.getBooleanPref(this, "analytics", true)) {
        	GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }
}
