/*
 * Lists the images recorded for one folder and lets the user open, select, rename, share, delete
 * or paste them. LoadFilesTask reads the saved "images_list" entries, keeps those whose folder
 * part matches ImagesListActivity.folderPath, and appends them to items on the UI thread. It then
 * sorts them and hands them to showListView or showGridView, where FileAdapter binds the rows and
 * decodes scaled thumbnails in the background. The selection lives in selectedPaths, which the
 * click handlers, the overlay menus and the rename, share, details and delete actions all read.
 * Deleting runs PrepareDeleteTask to show a confirmation overlay, then DeleteTask, which prunes
 * pathsList and saves it before reloading.
 */
package com.valvorio.filemanager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileDeleter;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("NewApi")
public class ImagesListDetailActivity extends Activity 
{
	/**
	 * Rows currently shown. addItem fills it on the UI thread, LoadFilesTask.onPreExecute empties
	 * it and sortItems reorders it in place, so every adapter built on it sees the same list
	 * object.
	 */
	private ArrayList<FileItem> items;
	/**
	 * Paths of the checked rows. Row colours, the selected-count text, the options menu, rename,
	 * share, details and DeleteTask all read it, and showSelectMenu and OnClickSelectDone empty
	 * it.
	 */
	public ArrayList<String> selectedPaths;
	/**
	 * Adapter of whichever view is active; showListView and showGridView replace it each time they
	 * run.
	 */
	private FileAdapter adapter;
	/**
	 * Breadcrumb source that updatePath splits on "/". It starts as the images label, a slash and
	 * ImagesListActivity.folderName.
	 */
	private String currentPath;
	private ListView listView;
	private GridView gridView;
	private ProgressBar progressBar;
	private String dateFormat;
	private Animation fadeAnimation;
	private Parcelable listState;
	private RelativeLayout optionsMenu;
	private RelativeLayout clipboardMenu;
	private RelativeLayout selectMenu;
    private RelativeLayout deleteMenu;
    private TextView selectedCountText;
    /**
     * True while the select bar is shown; it switches an item click from opening the image to
     * toggling its selection.
     */
    private boolean selectMode;
    /**
     * Raised before DeleteTask starts and lowered when it finishes. While it is true, getView
     * starts no thumbnail loads and loads already running skip decoding.
     */
    private boolean deleting;
    private boolean restorePending;
    /**
     * Flipped by OnClickSelectAll, so repeated presses alternate between selecting every row and
     * selecting none.
     */
    private boolean selectAll;
    /**
     * Every saved "images_list" entry, each in the form "folder||file path", for all folders.
     * Rename and delete edit it and save it back whole.
     */
    private ArrayList<String> pathsList;
    /**
     * Longest thumbnail side, in pixels, that the decoder aims for. onCreate raises both limits to
     * 120 in grid mode.
     */
    private int maxThumbWidth = 50;
	private int maxThumbHeight = 50;
	/**
	 * Static, so once a bitmap fails with OutOfMemoryError, thumbnail loading stops for every
	 * later adapter in the process.
	 */
	private static boolean outOfMemory; 

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_2);
		
		FileUtils.applyFont((TextView)findViewById(R.id.titletext), this);
		
		 // Initialize
 		currentPath = getString(R.string.images) + "/" + ImagesListActivity.folderName;
 		this.items = new ArrayList<FileItem>();
 		this.selectedPaths = new ArrayList<String>();
 		this.pathsList = new ArrayList<String>();
 		// Date pattern that LoadFilesTask applies to each file's modified time.
 		dateFormat = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
 		// Grid mode (1, also the default) gets 120-pixel thumbnails and list mode keeps 50. The
 		// mode is read only here, so switching modes later keeps the limits chosen at creation.
 		if(FileUtils.getIntPref(ImagesListDetailActivity.this, "sort_type_images", 1) == 1)
		{
			maxThumbWidth = 120;
			maxThumbHeight = 120;
		}
 	    
 	    // Shows imageButton2 in list mode and imageButton1 in grid mode, the same pairing that
 	    // OnClickSortList and OnClickSortGrid set.
 	    try
 	   	{
	 		 // List or grid
 	 	    if(FileUtils.getIntPref(this, "sort_type_images", 1) == 0)
 	 		{
 	 			((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
 	 			((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
 	 		}
 	 	    else
 	 		{
 	 			((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
 	 			((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
 	 		}
 	   	}
 	    catch (Exception e) {}
 	    
 	    // Execute LoadFilesTask
 	    new LoadFilesTask().execute(currentPath);
	}
	
	/**
	 * Back button click event
	 */
	public void goBack(View v)
    {
		// Finish the activity
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);	 	  // Custom animation
     } 
	
	/**
	 * LoadFilesTask class loads the images of the current folder like name, path, details ... in background thread
	 * showListView and showGridView are executed in onPostExecute() method
	 * Default type is grid (type 1)
	 * onPreExecute() activates ProgressBar view
	 */
    class LoadFilesTask extends AsyncTask<String, Void, Void> 
    {
		 /**
		  * Mode captured when the task is constructed, so a reload shows whichever mode was stored
		  * at that moment.
		  */
		 int sortType = 0;
    	 
		 public LoadFilesTask()
		 {
			 sortType = FileUtils.getIntPref(ImagesListDetailActivity.this, "sort_type_images", 1);
		 }
		 
         protected Void doInBackground(String... path) 
         {
        	 try
        	 {
        		 Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        		 
        		 // Replaces pathsList with the full stored list, so later renames and deletes edit
        		 // the latest copy. A null result lists nothing.
        		 ImagesListDetailActivity.this.pathsList = FileUtils.getStringList(ImagesListDetailActivity.this, "images_list");
        		 if(ImagesListDetailActivity.this.pathsList != null)
        		 {
        			 for(String p : ImagesListDetailActivity.this.pathsList)
        			 {
        				 // Entries are stored as "folder||file path"
        				 String[] parts = p.split("\\|\\|");
        				 // Keeps only entries whose folder part equals
        				 // ImagesListActivity.folderPath; the path passed to execute is not read
        				 // here. An entry without "||" makes parts[1] throw, which ends the loop,
        				 // and the catch below reports it.
        				 if(parts[0].contentEquals(ImagesListActivity.folderPath))
        				 {
        					 File f = new File(parts[1]);
        					 // Each file becomes a type 1 item with its formatted size and date.
        					 // addItem posts the append to the UI thread, and these posts are
        					 // queued ahead of onPostExecute.
        					 addItem(f.getName(), FileUtils.formatSize(f.length(), "#,##0.#"), (String) DateFormat.format(ImagesListDetailActivity.this.dateFormat, f.lastModified()), 1, f.getPath());
        				 }
        			 }
        		 }
        	 }
        	 catch(Exception e)
        	 {
        		 // The failure is reported and whatever was appended before it is still shown.
        		 FirebaseCrash.report(e);
        	 }
             return null;
         }
         
         protected void onPostExecute(Void result) 
         {
        	 runOnUiThread(new Runnable()
        	 {
        		 public void run()
        		 {
        			 // Skips the update while the activity is closing, because its views are about
        			 // to go away.
        			 if(isFinishing() != true)
        			 {
        				 try
        				 {
        					 // sortItems reorders the same list object and returns it.
        					 items = ImagesListDetailActivity.this.sortItems(items);
        	        		 // Mode 0 shows the list; any other value shows the grid.
        	        		 if(sortType == 0)
        	        		 {
        	        			 showListView();
        	        		 }
        	        		 else
        	        		 {
        	        			 showGridView();
        	        		 }
        	        		 // Rebuilds the breadcrumb once the rows are in place.
        	        		 updatePath();
        				 }
        				 catch (Exception e) {}	
        			 }
        		 }
        	 });
         } 
         
         protected void onPreExecute() 
         {
        	 try
        	 {
        		 if(isFinishing() != true)
        		 {
            		 try
            		 {
            			 // Loaded here because showListView and showGridView start this animation
            			 // on the view they reveal.
            			 fadeAnimation = AnimationUtils.loadAnimation(ImagesListDetailActivity.this, R.anim.fade_in_2);
            			 
            			 // Clear list and grid and reload them if necessary
                		 if(items != null && items.isEmpty() != true)
                		 {
                			items.clear(); 
                 		 }
                 		 
                 		 
                 		 // The adapter wraps the same items list, so this clear also notifies the
                 		 // attached view that the rows are gone.
                 		 if(adapter != null && adapter.isEmpty() != true)
                 		 {
                 			adapter.clear();
                 		 }
            		 }
            		 catch (Exception e) {}
            		 
            		 // Actual views
             	     listView = (ListView) findViewById(R.id.folder_file_lock_list);
             	     // Both views stay hidden during loading until showListView or showGridView
             	     // reveals one of them.
             	     if(listView != null)
             	     {
             	    	 listView.setVisibility(View.GONE);
             	     }
             		 gridView = (GridView)findViewById(R.id.folder_file_lock_grid);
             		 if(gridView != null)
             		 {
             			 gridView.setVisibility(View.INVISIBLE);
             		 }
             		 progressBar = (ProgressBar) findViewById(R.id.barloading);
           		  
             		 // Start progress bar here
             		 if(progressBar != null)
             		 {
             			 // The bar stays visible until the chosen show method hides it.
             			 progressBar.setVisibility(View.VISIBLE);
             		 }
        		 }
        	 }
        	 catch (Exception e) {}
         }
    }

   /**
	* Shows details in list view
	* ViewHolder holds view elements for faster loading
	* Click and LongClick events
    */
	 @SuppressWarnings("deprecation")
	 @SuppressLint("NewApi") 
	 private void showListView()
	 {
		  // Any failure while binding leaves the list hidden and the progress bar as it was.
		  try
		  {
			  // Every item colors
			  final int selectedColor = getResources().getColor(R.color.color_2);
	          final int normalColor = getResources().getColor(R.color.color_13);
	          // An unselected row shows its name in normalColor and its two detail lines in
	          // detailColor, while a selected row paints all three in selectedColor, the same as
	          // FileAdapter.getView.
	          final int detailColor = getResources().getColor(R.color.f_color_14);
			  
			  // The new adapter wraps the shared items list. It reads its layout mode from
			  // preferences when it is created, so OnClickSortList stores 0 before calling here.
			  adapter = new FileAdapter(this, R.layout.image_list_row_list, items);
			  
	          // Add list and set listeners
	          if(listView != null && adapter != null)
	          {
	        	  // A zero cache hint lets the list draw with a transparent background while it
	        	  // scrolls.
	        	  listView.setCacheColorHint(0);
	        	  listView.setAdapter(adapter);
	        	  
	        	  // The scroll position is restored only when a saved state exists and a restore
	        	  // was requested.
	        	  if(listState != null && restorePending == true)
	        	  {
	        		  listView.onRestoreInstanceState(listState);
	        	  }
	        	  
		          // Add Click listener and check if it is in the select mode
		          // or not
		          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		          {
		        		// If click event received
						public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
						{					
							// Run in ui thread
							runOnUiThread(new Runnable() 
							{
								public void run() 
								{
									// The ViewHolder carries the row's path, and getView keeps the
									// bound FileItem in the icon's tag.
									ViewHolder h = (ViewHolder) view.getTag();
									if(selectMode == true)							// Select mode
				   					{													
				   					   FileItem item = (FileItem) h.icon.getTag();	
				   					   // Membership is checked with the holder's path and removal
				   					   // uses the item's path. getView sets both from the same
				   					   // FileItem, so they match.
				   					   if(selectedPaths.contains(h.path))
				   					   {
				   						  h.name.setTextColor(normalColor);
				    					  h.description.setTextColor(detailColor);
				    					  h.description2.setTextColor(detailColor);
				    					  
				    					  selectedPaths.remove(item.path);
				   					   }
				   					   else
				   					   {
				   						   h.name.setTextColor(selectedColor);
				    					   h.description.setTextColor(selectedColor);
				    					   h.description2.setTextColor(selectedColor);
				    					   
				    					   selectedPaths.add(item.path);
				   					   }
				   					   
				   					   // Shows the count followed by the selected label; for
				   					   // example, the third tap gives "3" and the label.
				   					   selectedCountText.setText(selectedPaths.size() + " "+ getString(R.string.selected));
				   					}
									else
					   				{
					   					// Start ImageDetailActivity and show details
					   					AppGlobals.imageSource = 0;
					   					// The chosen image reaches ImageDetailActivity through
					   					// AppGlobals, not through the intent.
					   					AppGlobals.imagePath = h.path;
					   					Intent intent = new Intent(ImagesListDetailActivity.this, ImageDetailActivity.class);
					   					startActivity(intent);
					   					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
					   				}
								}
							});
						}
		          });
		          
		          listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		          {
		        	@SuppressWarnings("unchecked")
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
					{
		        		// A long press first opens the select bar, which also empties
		        		// selectedPaths, so this press starts a fresh selection.
		        		if(selectMode != true)
		        		{
		        			showSelectMenu(null);
		        		}
		        		ViewHolder h = (ViewHolder) view.getTag();
		        		if(h != null)
		        		{
		        			FileItem item = (FileItem) h.icon.getTag();	
			   				// Only ever adds: a long press on a row that is already selected
			   				// leaves it selected.
			   				if(selectedPaths.contains(item.path) != true)
			   				{
				   					selectedPaths.add(item.path);
				   					h.name.setTextColor(selectedColor);
				   					h.description.setTextColor(selectedColor);
				   					h.description2.setTextColor(selectedColor);
				   					
				   					selectedCountText.setText(selectedPaths.size() + " "+ getString(R.string.selected));
			   				}
			   			}

		      			// Returning true consumes the press, so the click listener does not also
		      			// toggle the row.
		      			return true;
					}
		          });
		          
		           // Relies on gridView having been looked up in LoadFilesTask.onPreExecute; if it
		           // is null, this throws and the catch leaves the list hidden.
		           gridView.setVisibility(View.INVISIBLE);
				   listView.setVisibility(View.VISIBLE);
				   listView.startAnimation(fadeAnimation);
				   progressBar = (ProgressBar) findViewById(R.id.barloading);
				   if(progressBar != null)
				   {
					   progressBar.setVisibility(View.GONE);					   // set progress bar again in UI thread
				   }
	          }
		  }
		  catch (Exception e) {}	
	}
	
	/**
	 * Shows views as GridView
	 * ViewHolder holds view elements for faster loading
	 * Click and LongClick events
	 */
	@SuppressLint("NewApi")
	private void showGridView()
    {
        try
        {
        	 // Every item colors
			  final int selectedColor = getResources().getColor(R.color.color_2);
	          final int normalColor = getResources().getColor(R.color.color_13);
	          
	         // Same shared items list as the list view. The grid cells come from the stored mode,
	         // so OnClickSortGrid stores 1 first.
	         adapter = new FileAdapter(this, R.layout.images_row_grid, items);
	         // listView is used without a check, so this relies on LoadFilesTask.onPreExecute
	         // having looked it up.
	         listView.setVisibility(View.INVISIBLE);
	         gridView.setAdapter(adapter);
	         gridView.setSelector(R.drawable.background_v12);
	        
	         gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		     {
			     public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			     {
			    	 ViewHolder h = (ViewHolder) view.getTag();
				     // Unlike a list row, a grid cell has only its name text to recolour.
				     if(selectMode == true)								// Select mode
				     {												
					     FileItem item = (FileItem) h.icon.getTag();	
					     if(selectedPaths.contains(h.path))
					     {
		   					 h.name.setTextColor(normalColor);
		   					 selectedPaths.remove(item.path);
					     }
					     else
					     {
					    	 h.name.setTextColor(selectedColor);
		   					 selectedPaths.add(item.path);
					     }
					   
					     selectedCountText.setText(selectedPaths.size() + " "+ getString(R.string.selected));
				     }
				    	else
					{
						// Start ImageDetailActivity and show details
				    	AppGlobals.imageSource = 0;
	   					AppGlobals.imagePath = h.path;
	   					Intent intent = new Intent(ImagesListDetailActivity.this, ImageDetailActivity.class);
	   					startActivity(intent);
	   					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
					}
			     }
		     });
	        
	         gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
	         {
	        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
				{
		        	// Only opens the select bar; returning false leaves the press unconsumed.
		        	if(selectMode != true)
		        	{
		        		showSelectMenu(null);
		        	}
		        	return false;
				}
		     });
	        
	         progressBar = (ProgressBar) findViewById(R.id.barloading);
	         if(progressBar != null)
	         {
	         	progressBar.setVisibility(View.GONE);
	         }
	        
	          gridView.setVisibility(View.VISIBLE);
	          gridView.startAnimation(fadeAnimation);
        }
        catch(Exception e) {}
    }
	
	/**
	 * Sort items in the list and place folders first and then files
	 * 
	 * @param items
	 * @return
	 */
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> items)
	{
		// Runs two passes: a case-insensitive name sort, then a split that keeps that order within
		// each group and puts type 0 items first. Example: "b.jpg"(1), "A"(0) and "a.png"(1)
		// become A, a.png, b.jpg.
		try
		{
			Collections.sort(items, ImagesListDetailActivity.nameComparator);												 	 
			 
	         ArrayList<FileItem> tmp_items = new ArrayList<FileItem>();
	         ArrayList<FileItem> files = new ArrayList<FileItem>();
	         
	         for(FileItem i : items)											 	  // Fill tmp_items and files
	         {
	         	 if(i.type == 0) 
	         	 {
	         	 	tmp_items.add(i);
	         	 }
	         	 else
	         	 {
	         	 	files.add(i);
	         	 }
	         }
	         
	         // Refills the caller's list in place, so adapters already holding it see the new
	         // order; the same object is returned.
	         items.clear();
	         for(FileItem i : tmp_items) 
	         {
	         	 items.add(i);
	         }
	         
	         for(FileItem file : files) 
	         {
	         	 items.add(file);
	         }
	         
	         tmp_items.clear();
	         files.clear();
		}
		catch (Exception e) {}
	         // On any failure the list is returned in whatever state it had reached.
	         return items;
	}
	
	/**
	 * Adds file into the list
	 * Type determines folder(0) or file(1)
	 * 
	 * @param name
	 * @param description
	 * @param detail
	 * @param type
	 * @param path
	 */
	 private void addItem(final String name, final String description, final String detail, final int type, final String path)
	 {
		 // Posts the append to the UI thread, so items, which the adapters read, is changed on
		 // that thread even when this is called from doInBackground.
		 runOnUiThread(new Runnable()
		 {
			 public void run()
			 {
				 FileItem item = new FileItem();
	   		     item.name = name;
	   		     item.description = description;
	   		    item.detail = detail;
	   		     item.type = type;
	   		     item.path = path;
	   		     items.add(item);
			 }
		 });
	 }
	 
	 /**
	  * Adds file to the list given by newItems
	  * 
	  * @param name
	  * @param description
	  * @param detail
	  * @param type
	  * @param path
	  * @param newItems
	  */
	 private void addItemTo(final String name, final String description, final String detail, final int type, final String path, final ArrayList<FileItem> newItems)
	 {
		 // Works like addItem but appends to the caller's list; PrepareDeleteTask uses it to build
		 // its preview without touching items.
		 runOnUiThread(new Runnable()
		 {
			 public void run()
			 {
				 FileItem item = new FileItem();
	   		     item.name = name;
	   		     item.description = description;
	   		    item.detail = detail;
	   		     item.type = type;
	   		     item.path = path;
	   		     newItems.add(item);
			 }
		 });
	 }
	
	 /**
	  * This method creates the path buttons, one for the main screen and one for
	  * every part of the current path
	  * 
	  * Every button has tag and click event for faster moving back
	  */
	 @SuppressWarnings("deprecation")
	 @SuppressLint("NewApi")
	 private void updatePath() 
    {
        // Rebuilds the breadcrumb: a home button first, then one button per non-empty segment of
        // currentPath, each tagged with the path up to that segment.
        try 
         {
            LinearLayout pathLinearLayout = ((LinearLayout)findViewById(R.id.path));
            if(pathLinearLayout == null) 
            {
                return;
            }
            pathLinearLayout.removeAllViews();
            if(currentPath != null)
            {
            	 // Example: if currentPath is "Images/Camera", the segments "Images" and "Camera"
            	 // get the tags "/Images" and "/Images/Camera". Empty pieces from leading or
            	 // doubled slashes are skipped.
            	 String[] dirs = currentPath.split("/");
                 if(dirs != null) 
                 {
                	 LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
                     
                	 LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) pathLinearLayout.getParent(), false);
                     TextView textView = (TextView) layout.findViewById(R.id.path_text);
                     textView.setBackgroundResource(R.drawable.background_v11);
                     // The home button gets a fixed tag and no text here.
                     textView.setTag("MainScreenApp");
                     textView.setOnClickListener(new View.OnClickListener() 
                     {
                    	 public void onClick(View v) 
                         {
                    		 // Raises ImagesListActivity.returnToMain and then closes this screen.
                    		 ImagesListActivity.returnToMain = true;
                    		 finish();
                    		 overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);	 	  // Custom animation 
                         }
                     });
                     
                     pathLinearLayout.addView(layout);
                     String path = null;
                     
                     int len = dirs.length;
                     for(int i = 0; i < len; i++) 
                     {
                         String d = dirs[i];
                         if(d != null && d.contentEquals("") != true)
                         {
                        	 // Adds this segment to the running path that becomes the button's
                        	 // tag.
                        	 path = path == null ? "/" + d : path + "/" + d;
                             layout = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) pathLinearLayout.getParent(), false);
                        	 textView = (TextView) layout.findViewById(R.id.path_text);
                        	 FileUtils.applyFont(textView, this);
                        	 textView.setText(d);
                        	 textView.setTag(path);
                        	 // The segment equal to the images label simply closes this screen.
                        	 if(d.contentEquals(getString(R.string.images)) == true)
                        	 {
                        		 textView.setOnClickListener(new View.OnClickListener() 
                                 {
                        		     public void onClick(View v) 
                                     {
                        		    	 finish();
                        		    	 overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);	 	  // Custom animation
                                     }
                                 });
                        	 }
                        	 else
                        	 {
	                        	 textView.setOnClickListener(new View.OnClickListener() 
	                             {
	                        		 public void onClick(View v) 
	                                 {
	                        			// Any other segment reloads with its tag as currentPath,
	                        			// or with "/" if reading the tag fails. LoadFilesTask
	                        			// still filters by ImagesListActivity.folderPath, so what
	                        			// changes is the breadcrumb.
	                        			String tag;
	                                    try 
	                                    {
	                                        tag = (String) v.getTag();
	                                    }
	                                    catch (Exception e) 
	                                    {
	                                        currentPath = "/";
	                                        new LoadFilesTask().execute(currentPath);
	                                        return;
	                                    }
	                                    catch (Throwable th) 
	                                    {
	                                        currentPath = "/";
	                                        new LoadFilesTask().execute(currentPath);
	                                        throw th;
	                                    }
	                                    currentPath = tag;
	                                    new LoadFilesTask().execute(currentPath);
	                                 }
	                             });
                        	 }
                             pathLinearLayout.addView(layout);
                         }
                     }
                 }
            }
            // Scrolls so the deepest segment stays in view.
            scrollPathToEnd();
         } 
        catch (Exception e) 
         {
        	FirebaseCrash.report(e);
         }
    }
	
	/**
	 * This method scroll the path to the end by running on new Thread and posting
	 */
	private void scrollPathToEnd()  
	 {
		 // The background thread only posts back to the scroll view, so fullScroll runs later on
		 // the UI thread instead of inside updatePath.
		 final HorizontalScrollView scrollview = ((HorizontalScrollView)findViewById(R.id.path_scroll));
	     if(scrollview != null) 
	     {
	    	 new Thread(new Runnable()
	    	 {
	    		 public void run() 
	    		 {  
	    			 scrollview.post(new Runnable() 
	    			 {
	    				 public void run() 
	    				 {
	    					 scrollview.fullScroll(View.FOCUS_RIGHT);
	    				 }
	    			 });
	    		 }
	    	 }).start();
	     }
	 }

	/**
     * Preferences button click, does nothing here
    */
	public void OnClickShowPrefs(View v)
    {}
	
	  /**
	   * Back closes the innermost layer first: the delete confirmation, then the clipboard menu,
	   * then select mode; only after that does it leave the screen.
	   */
	  @Override
      public void onBackPressed() 
      {
          // Processing finish or cancel button
          if(deleteMenu != null)
          {
        	  OnClickHideDeleteMenu(null);
          }
          else if(clipboardMenu != null)	  
          {
        	  OnClickHideClipboardMenu(null);
          } 
          else if(selectMode == true)
    	  {
    		  OnClickSelectDone(null);
    	  }
          else
          {
        	  finish();
         	  overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);	 	  // Custom animation
          }
	  }
	  
	/**
     * Menu items click event
     */
	public void OnClickPrefs(View v)
    {
		try
		{
			// Dispatches on the id of the tapped menu entry.
			switch(v.getId())
			{
				case R.id.menu_delete: 
				{
					// Start PrepareDeleteTask to show the delete confirmation
					ImagesListDetailActivity.this.new PrepareDeleteTask().execute();
					break;
				}
				// Rename and share act on the first selected path only. OnClickShowMenu hides both
				// entries when more than one path is selected.
				case R.id.menu_rename:
				{
					// Rename dialog shows when selected count is 1
					ImagesListDetailActivity.this.showRenameDialog(new File(selectedPaths.get(0)));
					break;
				}
				case R.id.menu_share:
				{
					// Share dialog shows when selected count is 1
					FileUtils.shareFile(ImagesListDetailActivity.this, selectedPaths.get(0));
					break;
				}
				case R.id.menu_copy_to_cloud:
				{
					// Copy to cloud
					FileUtils.copyToCloud(this, ImagesListDetailActivity.this, null, null, null);
					break;
				}
				case R.id.menu_details:
				{
					// Show details dialog
					showDetailsDialog();
					break;
				}
				default: break;
			}

			// Runs after every branch. An exception inside an action skips it and leaves the menu
			// open.
			OnClickHideMenu(null);
		 }
	 	 catch (Exception e) {}
     }

	/**
     * Sort with list
     */
	public void OnClickSortList(View v) 
	{
		try
		{
			// Stores the mode before calling showListView, because the new FileAdapter reads it to
			// choose its row layout.
			FileUtils.putIntPref(this, "sort_type_images", 0);
			((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
			((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			showListView();
		}
		catch(Exception e) {}
	}
	
	/**
     * Sort with grid
     */
	public void OnClickSortGrid(View v)
	{	
		try
		{
			// Stores the mode before calling showGridView, for the same reason as OnClickSortList.
			FileUtils.putIntPref(this, "sort_type_images", 1);
			((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			showGridView();
		}
		catch (Exception e) {}
	}
	
	 /**
     * Select all items
     */
	public void OnClickSelectAll(View v)
	{
		try
		{
			// Each press flips the flag, and the selection is emptied first, so the second press
			// deselects everything.
			selectAll = !selectAll;
			selectedPaths.clear();
			if(selectAll == true)
			{
				for(FileItem i : items)
		        {
		         		this.selectedPaths.add(i.path);
		        }
			}
			
			// Rebound rows repaint their colours from selectedPaths.
			adapter.notifyDataSetChanged();
			selectedCountText.setText(selectedPaths.size() + " "+ getString(R.string.selected));
		}
		catch (Exception e) {}
	}
	
	/**
     * Shows the menu for the selected items
     */
	public void OnClickShowMenu(View v)
	{
		try
		{
			// Nothing opens while the selection is empty, which keeps the get(0) calls in rename
			// and share in range.
			if(selectedPaths != null && selectedPaths.size() > 0)
			{
				FrameLayout main_frame_layout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				optionsMenu = (RelativeLayout)View.inflate(this, R.layout.menu_1, null);
				
				FileUtils.applyFont((TextView)this.optionsMenu.findViewById(R.id.menu_cut), this);
				TextView menu_copy_to_cloud = (TextView)this.optionsMenu.findViewById(R.id.menu_copy_to_cloud);
				menu_copy_to_cloud.setText(getString(R.string.copy_to) + " " + getString(R.string.cloud));
				FileUtils.applyFont(menu_copy_to_cloud, this);
				FileUtils.applyFont((TextView)this.optionsMenu.findViewById(R.id.menu_copy), this);
				FileUtils.applyFont((TextView)this.optionsMenu.findViewById(R.id.menu_delete), this);
				FileUtils.applyFont((TextView)this.optionsMenu.findViewById(R.id.menu_zip), this);
				FileUtils.applyFont((TextView)this.optionsMenu.findViewById(R.id.menu_rename), this);
				FileUtils.applyFont((TextView)this.optionsMenu.findViewById(R.id.menu_share), this);
				FileUtils.applyFont((TextView)this.optionsMenu.findViewById(R.id.menu_details), this);
				
				// With more than one item selected, share and rename are hidden along with their
				// divider lines.
				if(selectedPaths != null && selectedPaths.size() > 1)
				{
					// Enables or disables menus
					this.optionsMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
					((TextView)this.optionsMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);
					
					this.optionsMenu.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
					((TextView)this.optionsMenu.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
				}
				
				((TextView)this.optionsMenu.findViewById(R.id.menu_cut)).setVisibility(View.GONE);
				
				// Copy and zip, like cut just above, are always hidden on this screen.
				this.optionsMenu.findViewById(R.id.line_menu_copy).setVisibility(View.GONE);
				((TextView)this.optionsMenu.findViewById(R.id.menu_copy)).setVisibility(View.GONE);
				
				this.optionsMenu.findViewById(R.id.line_menu_zip).setVisibility(View.GONE);
				((TextView)this.optionsMenu.findViewById(R.id.menu_zip)).setVisibility(View.GONE);
	
				// A top padding equal to the select bar's height places the menu below the bar.
				// selectMenu must exist; otherwise this throws and no menu appears.
				optionsMenu.setPadding(0, selectMenu.getHeight(), 0, 0);
				main_frame_layout.addView(optionsMenu, params);
				
				// Load and start the animation
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				optionsMenu.startAnimation(animation);
			}
		}
		catch(Exception e) {}
	}
	
	/**
     * Hides the menu
     */
	@SuppressLint("NewApi")
	public void OnClickHideMenu(View v)
	{
		try
		{
			// Does nothing when no menu is open. Nulling the field lets OnClickShowMenu create a
			// fresh menu next time.
			if(optionsMenu != null)
			{
				optionsMenu.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				optionsMenu.startAnimation(animation);
				((ViewManager)optionsMenu.getParent()).removeView(optionsMenu);
				optionsMenu = null;
			}
		}
		catch(Exception e) {}
	}
	
	/**
     * Hides the clipboard menu
     */
	@SuppressLint("NewApi")
	public void OnClickHideClipboardMenu(View v)
	{
		try
		{
			// Follows the same pattern as OnClickHideMenu; onBackPressed tests this field to
			// decide what Back closes.
			if(clipboardMenu != null)
			{
				clipboardMenu.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
				clipboardMenu.startAnimation(animation);
				((ViewManager)clipboardMenu.getParent()).removeView(clipboardMenu);
				clipboardMenu = null;
			}
		}
		catch(Exception e) {}
	}
	
	/**
     * Pastes clipboard files
     */
	public void OnClickClipboardPaste(View v)
	{
		// The menu is hidden before PasteTask starts.
		OnClickHideClipboardMenu(null);
		new PasteTask().execute();							// Paste clipboard files
	}
    
	/**
     * Clear clipboard files
     */
	public void OnClickClipboardClaer(View v)
	{
		try
		{
			// Deletes the file named "sd_card_files" in the private "store" directory and sets the
			// operation to -1, a value PasteTask treats as nothing to paste.
			File f = new File(getDir("store", Context.MODE_PRIVATE), "sd_card_files");
			f.delete();
			FileUtils.putIntPref(this, "clipboard_operation", -1);
			((ImageButton)findViewById(R.id.imageButton3)).setVisibility(View.INVISIBLE);
		}
		catch(Exception e) {}
		
		OnClickHideClipboardMenu(null);
	}
	
	   /**
     * Starts select mode
     */
	public void OnClickSelectMode(View V)
    {
		 try
		 {
			 // Opens the bar only when it isn't already open. The count starts at zero because
			 // showSelectMenu empties the selection.
			 if(selectMenu == null)
		     {
				 showSelectMenu(null);
				 selectedCountText.setText("0 "+ getString(R.string.selected));
		     }
		 }
		 catch (Exception e) {}
    }
    
    /**
     * Shows the select menu
     */
    @SuppressLint("NewApi")
	public void showSelectMenu(View V)
    {
    	try
    	{
	    	// Adds the select bar to the window's content frame, pinned to the top, and puts the
	    	// screen into select mode with an empty selection.
	    	FrameLayout main_frame_layout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
	    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    	selectMenu = (RelativeLayout)View.inflate(ImagesListDetailActivity.this, R.layout.select_on_top_elements, null);
	    	main_frame_layout.addView(selectMenu, params);
	    	
	    	// Load and start the animation
			Animation animation = AnimationUtils.loadAnimation(ImagesListDetailActivity.this, R.anim.fade_in);
			selectMenu.startAnimation(animation);
	    	
			// Set only after the bar has been added; if inflating fails, the catch leaves select
			// mode off.
			selectMode = true;
			if(selectedPaths != null)
			{
				selectedPaths.clear();
			}
			
			// The bar's title text doubles as the selected-count label that the click handlers
			// update.
			selectedCountText = (TextView) selectMenu.findViewById(R.id.titletext);
			FileUtils.applyFont((TextView)selectedCountText, this);
		}
		catch (Exception e) {}
    }
    
    /**
     * Finish select mode and clear the selection
     */
    @SuppressLint("NewApi")
	public void OnClickSelectDone(View V)
    {
    	try
    	{
    		if(selectMenu != null)
			{
				selectMenu.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectMenu.startAnimation(animation);
				((ViewManager)selectMenu.getParent()).removeView(selectMenu);
			}
    		// Cleared even when no bar existed, so OnClickSelectMode can open a new one.
    		selectMenu = null;
			
			selectMode = false;
			selectAll = false;
			// Ends select mode with nothing selected, repaints the rows in normal colours, then
			// closes any open options menu.
			selectedPaths.clear();
			adapter.notifyDataSetChanged();
			
			// Hides the menu
			OnClickHideMenu(null);
    	}
    	catch (Exception e) {}
     }
	
    /**
     * Starts delete process of the selected files
     */
	public void OnClickDelete(View V)
	{
		// Raised before DeleteTask starts, so getView stops launching thumbnail decodes for files
		// that are about to be removed.
		deleting = true;
		ImagesListDetailActivity.this.new DeleteTask().execute();		// Start DeleteTask
		OnClickHideDeleteMenu(null);									// Hides delete menu
	}
	
	/**
     * Hides delete menu
     */
	@SuppressLint("NewApi")
	public void OnClickHideDeleteMenu(View V)
	{
		try
		{
			// Removes the confirmation overlay; onBackPressed relies on the field being null when
			// no overlay is shown.
			if(deleteMenu != null)
			{
				deleteMenu.setVisibility(RelativeLayout.INVISIBLE);
				deleteMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)deleteMenu.getParent()).removeView(deleteMenu);
				deleteMenu = null;
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Sets the number of grid columns when the screen rotates
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
         super.onConfigurationChanged(newConfig);
         try
         {
             // Looks the grid up again, so this works even before LoadFilesTask has set the field.
             this.gridView = (GridView)findViewById(R.id.folder_file_lock_grid);
             
             // Sets the number of columns if device is in landscape or portrait
             if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
             {
            	  // Three columns in landscape and two in portrait; any other orientation keeps
            	  // the current count.
            	  gridView.setNumColumns(3);
             }
             else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
             {
            	 gridView.setNumColumns(2);
             }
         }
         catch(Exception e) {}
    }
	
	 /**
    * Shows rename dialog
    */
	 private void showRenameDialog(File file)
	 {
		 Dialog dialog = new Dialog(this);
		 
		try
		{
			// Android requires this before setContentView; a failure here only keeps the title.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		}
		catch(Exception e) {}  	// Remove title
		
		try
        {
			 dialog.setContentView(R.layout.custom_dialog_12);
			 dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			 final EditText nameEdit = (EditText) dialog.findViewById(R.id.editText1);
			 nameEdit.setText(file.getName());
			 
			 Button rename = (Button) dialog.findViewById(R.id.button1);
			 rename.setOnClickListener(new View.OnClickListener() 
			 {
				 public void onClick(View view) 
				 {
					 try 
					 {
						 // The parent and the old path are read before renaming so the saved
						 // "parent||path" entry can be rebuilt.
						 String path = file.getParent();
						 String oldpath = file.getPath();
						 
						 String newFileName = nameEdit.getText().toString().trim();
						 // A name that is blank after trimming renames nothing, but the dialog
						 // still closes and the list reloads.
						 if(newFileName.contentEquals("") != true)
						 {
							 if(FileUtils.renameTo(file, new File(file.getParent() + File.separator + newFileName)))
							 {
								 Toast.makeText(ImagesListDetailActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
								 // Swaps the saved entry for one with the same folder part and the
								 // new path, then saves the whole list. Example:
								 // "/x/Pics||/x/Pics/a.jpg" becomes "/x/Pics||/x/Pics/b.jpg" after
								 // renaming to b.jpg.
								 ImagesListDetailActivity.this.pathsList.remove(path + "||" + oldpath);
								 ImagesListDetailActivity.this.pathsList.add(path + "||" + path + "/" + newFileName);
								 FileUtils.saveList(ImagesListDetailActivity.this.pathsList, ImagesListDetailActivity.this, "images_list");
							 }
						 }
					 }
					 catch (Exception e) 
					 {
						 Toast.makeText(ImagesListDetailActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					 }
					 
					 // Whether or not the rename worked, selection ends and the list reloads from
					 // the saved entries.
					 ImagesListDetailActivity.this.OnClickSelectDone(null);
					 FileUtils.vibrate(100, ImagesListDetailActivity.this);
					 new LoadFilesTask().execute(currentPath);
					 dialog.dismiss();
				 }
			 });
			 
			 Button cancel = (Button) dialog.findViewById(R.id.button2);
			 cancel.setOnClickListener(new View.OnClickListener() 
			 {
				 public void onClick(View view) 
				 {
					 dialog.dismiss();
				 }
			 });

			 FileUtils.applyFont(nameEdit, this);
			 FileUtils.applyFont((Button)dialog.findViewById(R.id.button1), this);
			 FileUtils.applyFont((Button)dialog.findViewById(R.id.button2), this);
			 FileUtils.applyFont((TextView)dialog.findViewById(R.id.textView1), this);
			 
			 // Keeps the keyboard open for typing the new name.
			 dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			 dialog.show();
        }
        catch (Exception e) {}
	 }
	 
	 /**
	  * Shows details of the selected files and folders
	  */
	 private void showDetailsDialog()
	 {
		 try
		 {
			String dateFormat = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
			final Dialog dialog = FileUtils.createDialog(this, R.layout.custom_dialog_22, true);
			
			TextView title = (TextView) dialog.findViewById(R.id.app_name);
			
			Button OK = (Button) dialog.findViewById(R.id.button1);
			TextView message = (TextView) dialog.findViewById(R.id.dMessage);
			
			// Total in bytes: directories are sized with FileUtils.getFolderSize and files by
			// their length.
			long folderSize = 0;
			if(selectedPaths != null)
			{
				// With several items selected, only the total size and the count are shown.
				if(selectedPaths.size() > 1)
				{
					for(String filePath : selectedPaths)	
					{
						File f = new File(filePath);
						if(f.isDirectory())
						{
							long s = FileUtils.getFolderSize(f);
							folderSize += s;
						}
						else
						{
							folderSize += f.length();
						}
					}
					
					// Show message
					message.setText(Html.fromHtml("<br><b>"+ getString(R.string.size) + ":</b>&nbsp;" +
					FileUtils.formatSize(folderSize, "#,##0.#") + "<br>" + "<b>"+ getString(R.string.selected) + ":</b>&nbsp;" + selectedPaths.size() + " " + getString(R.string.items)));
				}
				else
				{
					// With one item, its name, modified time, size and path are shown. An empty
					// selection throws here, and no dialog appears.
					File f = new File(selectedPaths.get(0));
					if(f.isDirectory())
					{
						folderSize = FileUtils.getFolderSize(f);
						message.setText(Html.fromHtml("<br><b>"+ getString(R.string.name) + ":</b>&nbsp;" + f.getName() +"<br><b>"
						+getString(R.string.created) + ":</b>&nbsp;"+
						(String) DateFormat.format(dateFormat, f.lastModified()) + "<br>" +
						"<b>"+ getString(R.string.size) + ":</b>&nbsp;" + FileUtils.formatSize(folderSize, "#,##0.#") + "<br><b>"+getString(R.string.path) +
						":</b>&nbsp;" + f.getPath() + "<br>"));
					}
					else
					{
						folderSize = f.length();
						message.setText(Html.fromHtml("<br><b>"+ getString(R.string.name) + ":</b>&nbsp;" + f.getName() +"<br><b>"
								+getString(R.string.created) + ":</b>&nbsp;"+
								(String) DateFormat.format(dateFormat, f.lastModified()) + "<br>" +
								"<b>"+ getString(R.string.size) + ":</b>&nbsp;" + FileUtils.formatSize(folderSize, "#,##0.#") + "<br><b>"+getString(R.string.path) +
								":</b>&nbsp;" + f.getPath() + "<br>"));
					}
				}
			}
			
			 FileUtils.applyFont(title, this);
			 FileUtils.applyFont(message, this);
			 FileUtils.applyFont(OK, this);
			 
			 OK.setOnClickListener(new View.OnClickListener() 
			 {
				 public void onClick(View view) 
				 {
					 dialog.dismiss();
				 }
			 });

			 dialog.show();
		 }
		 catch(Exception e) {}
	 }

	 /**
	  * ViewHolder holds view elements
	  */
	 class ViewHolder
	 {
		  /**
		   * Its tag holds the bound FileItem, which getView sets and the click handlers read.
		   */
		  ImageView icon;
		  TextView name;
		  TextView description;
		  TextView description2;
		  /**
		   * Position last bound to this holder; the thumbnail task compares it to drop bitmaps
		   * meant for recycled views.
		   */
		  int position;
		  /**
		   * Path used for selection checks and for decoding the thumbnail.
		   */
		  String path;
		  int type;
	      
	 }
	 
	 /**
	  * FileItem Class
	  * This is the basic element of folders and files
	  * It contains all the information like name, path ...
	  */
	 protected class FileItem
	 {
		 protected String name;
		 protected String description;
	     protected String detail;
	     /**
	      * Thumbnail cached after its first successful load, so scrolling back does not decode the
	      * image again.
	      */
	     protected Bitmap thumbnail;
	     /**
	      * Type 0 sorts first in sortItems and marks directories in the delete preview; image rows
	      * are 1.
	      */
	     protected int type;
	     protected String path;
	 }
	 
	 /**
	  * FileAdapter class initializes customized list or grid adapter
	  * It also creates and provides thumbnail for images
	  */
	 private class FileAdapter extends ArrayAdapter<FileItem> 
	 {
		private ArrayList<FileItem> items;
		/**
		 * Holder of the row bound most recently; every getView call reassigns it.
		 */
		private ViewHolder holder;
		/**
		 * Mode read once at construction: 0 inflates list rows and anything else grid cells,
		 * whatever layout id was passed to the constructor.
		 */
		private int sortType = FileUtils.getIntPref(ImagesListDetailActivity.this, "sort_type_images", 1);
		
		// Every item colors
		final int selectedColor = getResources().getColor(R.color.color_2);
        final int normalColor = getResources().getColor(R.color.color_13);
        final int detailColor = getResources().getColor(R.color.f_color_14);
		
		public FileAdapter(Context context, int textViewResourceId, ArrayList<FileItem> objects) 
		{
			super(context, textViewResourceId, objects);
	        items = objects;
	    }	
		
		// get every view in place
		public View getView(final int position, View view, ViewGroup parent) 
		{
			View v = view;
			FileItem item;
			try 
			{
				// An exception while binding returns the view without binding it, and no thumbnail
				// load starts.
				item = items.get(position);
				
				// Create list view
		    	if(this.sortType == 0)
		    	{
			        // A row is inflated only when no recycled view is offered; a recycled view
			        // brings its holder back through its tag.
			        if(view == null) 
			        {
			            v = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.image_list_row_list, parent, false);
			            
			            holder = new ViewHolder();
			            holder.icon = (ImageView) v.findViewById(R.id.icon);
			            holder.name = (TextView) v.findViewById(R.id.name);
			            holder.name.setSelected(true);
			            holder.description = (TextView) v.findViewById(R.id.description);
			            holder.description2 = (TextView) v.findViewById(R.id.description_2);
			            
			            v.setTag(holder);
			        } 
			        else 
			        {
			            holder = (ViewHolder) v.getTag();
			        }
			       
			        if(item != null)
			        {
			        	 // Sets item icon, name, description ...
			        	 holder.icon.setTag(item);
			        	 holder.position = position;
			        	 
			        	 // A list row keeps its previous image until a thumbnail exists; the
			        	 // background load below fills it in.
			        	 if(item.thumbnail != null)
			        	 {
				        	 holder.icon.setImageBitmap(item.thumbnail);
				        	 holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			        	 }
				         holder.name.setText(item.name);
				         holder.description.setText(item.description); 
				         holder.description2.setText(item.detail);
				         holder.type = item.type;
				         holder.path = item.path;
				         
				         if(selectedPaths != null && selectedPaths.contains(holder.path))
				         {
				        	holder.name.setTextColor(selectedColor);
			  				holder.description.setTextColor(selectedColor);
			  				holder.description2.setTextColor(selectedColor);
				         }
				         else
				         {
				        	 holder.name.setTextColor(normalColor);
					  		 holder.description.setTextColor(detailColor);
					  		holder.description2.setTextColor(detailColor);
				         }
			        }
		    	}
		    	else
		    	{
		    		 if(view == null) 
			         {
			            v = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.images_row_detail_grid, parent, false);
			            
			            holder = new ViewHolder();
			            holder.icon = (ImageView) v.findViewById(R.id.imageView1);
			            holder.name = (TextView) v.findViewById(R.id.textView1);
			            holder.name.setSelected(true);
			            
			            v.setTag(holder);
			         } 
			         else 
			         {
			            holder = (ViewHolder) v.getTag();
			         }
			         
			         if(item != null)
			         {
			         	holder.icon.setTag(item);
			         	holder.position = position;
			         	// A grid cell always sets the bitmap, so a recycled cell shows no image
			         	// until its own thumbnail loads.
			         	holder.icon.setImageBitmap(item.thumbnail);
			         	holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			         	holder.name.setText(item.name);
			         	holder.type = item.type;
			            holder.path = item.path; 
			            
			            if(selectedPaths != null && selectedPaths.contains(holder.path))
				        {
				        	holder.name.setTextColor(selectedColor);
				        }
			            else
				        {
				        	 holder.name.setTextColor(normalColor);
				        }
			         }
		    	}
			 } 
			 catch (Exception e) 
			 {
			     return v;
			 }
		
			 try
		   	 {
				  // A load starts only for an item with no cached thumbnail, and never after an
				  // out-of-memory failure or while a delete is running.
				  if(item.thumbnail == null && outOfMemory != true && deleting != true)
				  {
					  // Load a scaled down thumbnail in background
					  new AsyncTask<ViewHolder, Void, Bitmap>()
					  {
						  private ViewHolder holder;
						  
						  @Override
						  protected Bitmap doInBackground(ViewHolder... params)
						  {
							  Bitmap bitmap = null;
							  // The task keeps the holder it was given, not the adapter's shared
							  // field, so binds that happen later don't redirect it.
							  holder = params[0];
							  
							  try
							  {
								  if(deleting != true)
								  {
			 						  BitmapFactory.Options opts = new BitmapFactory.Options();
									  // The first pass reads only the image size, without
									  // allocating pixels.
									  opts.inJustDecodeBounds=true;
									  BitmapFactory.decodeFile(holder.path, opts);
									  int height = opts.outHeight, width = opts.outWidth;
									
									  opts.inSampleSize = 1;
									  // Example in grid mode with a limit of 120: a 2400×1600
									  // image has a width over 120, so inSampleSize =
									  // round(1600/120) = 13. An image within both limits keeps a
									  // sample size of 1.
									  if(height > maxThumbHeight || width > maxThumbWidth)
										  opts.inSampleSize  = width > maxThumbHeight ? Math.round((float)height / (float)maxThumbHeight) : Math.round((float)width / (float)maxThumbWidth);
									  opts.inJustDecodeBounds = false;
									  // The decoded bitmap is kept local to this task.
									  bitmap = BitmapFactory.decodeFile(holder.path, opts);
								  }
							  }
							  catch(Exception e)
							  {
								  // A decode failure, including running out of memory, yields a
								  // null bitmap instead of a crash.
								  return bitmap;
							  }
							  catch(OutOfMemoryError o)
							  {
								  return bitmap;
							  }
						
							  return bitmap;
						  }
						  
						  @Override
					      protected void onPostExecute(Bitmap bitmap)
					      {
							 super.onPostExecute(bitmap);
							 // The bitmap is applied only if this holder still shows the same
							 // position; otherwise the view now shows another row and the result
							 // is dropped.
							 if(holder.position == position)
							 {
								 try
								 {
									holder.icon.setImageBitmap(bitmap);
								 	FileAdapter.this.holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
								 	// item is the FileItem bound when this task started, so the
								 	// cache is stored on that item even after scrolling has moved
								 	// on.
								 	item.thumbnail = bitmap;
								 }
								 catch(OutOfMemoryError og)
								 {
									 // An out-of-memory error while setting the bitmap stops all
									 // future thumbnail loads through the static flag and closes
									 // the screen.
									 outOfMemory = true;
									 finish();
								 }
							 }
					      }
					  }.execute(holder);
					  
				  }
			  }
			  catch(Exception e) {}
		 		
		 	 return v;
		 }
	 }
	 
	 /**
	  * Deletes the selected files
	  */
	 class DeleteTask extends AsyncTask<String, Void, Void> 
	 {
        /**
         * Set when any selected file still exists after the delete attempts; it picks the failure
         * message.
         */
        boolean failed;
        
        protected Void doInBackground(String... address) 
        {
       	 	return deleteSelected(address);
        }
        
        protected void onPostExecute(Void result) 
        {
        	onDeleteFinished(result);
        } 
        
        protected void onProgressUpdate(Void... result) 
        {
        	showDeleteProgress(result);
        }
        
        protected void onDeleteFinished(Void result)
        {
        	runOnUiThread(new Runnable()
       	 	{
   		 		public void run()
   		 		{
   		 			if(isFinishing() != true)
			 		{
	   		 			try
	   		 			{
	   		 				if(progressBar != null)
	   		 				{
	   		 					progressBar.setVisibility(View.GONE);					  // set progress bar again in UI thread
	   		 				}
	   		 				
	   		 				Toast.makeText(ImagesListDetailActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
	   		 				
			   		 		// Ends select mode, which empties selectedPaths, only after the
			   		 		// deletion has finished with the paths.
			   		 		OnClickSelectDone(null);
			   		 		// Thumbnail loading is re-enabled before the reload.
			   		 		deleting = false;
			   		 		// pathsList was edited during deletion and is saved once here; the
			   		 		// rows are then reloaded from it.
			   		 		FileUtils.saveList(ImagesListDetailActivity.this.pathsList, ImagesListDetailActivity.this, "images_list");
			   		 		FileUtils.vibrate(100, ImagesListDetailActivity.this);
	   		 				new LoadFilesTask().execute(currentPath);
	   		 			}
	   		 			catch (Exception e) {}
			 		}
            	 }
        	});
        }
            
        protected void onPreExecute() {}
        
        protected Void deleteSelected(String... address)
        {
        	try
       	 	{
		    	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);	     // Set priority
		    	// Triggers showDeleteProgress on the UI thread, so the bar shows while files are
		    	// removed.
		    	publishProgress();
		    	
                if(selectedPaths != null)
                {
                	// Iterates over a snapshot of the selection taken at this point.
                	for(String f : new ArrayList<String>(selectedPaths))
	                {
                		File file = new File(f);
                		// When a plain File.delete fails, FileDeleter is tried through the content
                		// resolver.
                		if(file.delete() != true)
           				 {
           					FileDeleter d = new FileDeleter(getContentResolver());	
           					d.delete(file);
           				 }
                		
                		// Once the file is gone, removes the matching "parent||path" entry so the
                		// deleted image drops out of the saved list. The list is saved once, in
                		// onDeleteFinished.
                		if(!file.exists())
                			pathsList.remove(file.getParent() + "||" + file.getPath());
                		else
                			failed = true;
	                }
                }
                
                return null;
       	 	}
			catch (Exception e)
       	 	{
				FirebaseCrash.report(e);
       	 		return null;
       	 	}
        }
        
        protected void showDeleteProgress(Void... result)
		{
		 	try
		 	{
	        	if(progressBar != null)
	        	{
	        		progressBar.setVisibility(View.VISIBLE);
	        	}
		 	}
	    	catch (Exception e) {}	
		}
	 }
	 
	 /**
	  * Pastes clipboard files and folders into the current folder
	  */
     class PasteTask extends AsyncTask<String, Void, Void> 
     {
          protected Void doInBackground(String... address) 
          {
         	 return pasteClipboardFiles(address);
          }
              
          protected void onPostExecute(Void result) 
          {
              onPasteDone(result);
          } 
          
          protected void onProgressUpdate(Void... result) 
          {
          	showPasteProgress(result);
          }
              
          protected void onPasteDone(Void result)
          {
         	 // As in DeleteTask, the closing work is skipped when the activity is finishing.
         	 runOnUiThread(new Runnable()
         	 {
     		 		public void run()
     		 		{
     		 			if(isFinishing() != true)
  			 			{
          			 		try
          			 		{
          			 			 if(progressBar != null)
	          		      	 	 {
	          			 			 progressBar.setVisibility(View.GONE);					   // set progress bar again in UI thread
	          		      	 	 }
          			 			 
	          		      	 	 // Shown once the clipboard has been processed; the copy results
	          		      	 	 // are not consulted here.
	          		      	 	 Toast.makeText(ImagesListDetailActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
	          		      	 	 
	          		      	 	 // Clears the stored clipboard and its operation, so a second
	          		      	 	 // paste does nothing.
	          		      	 	 OnClickClipboardClaer(null);
	          		      	 	 FileUtils.vibrate(100, ImagesListDetailActivity.this);
	          		      	 	 new LoadFilesTask().execute(currentPath);
          			 		}
          			 		catch (Exception e) {}
      			 		}
              	 	}
         	});
          }
              
          protected void onPreExecute() {}
              
          protected Void pasteClipboardFiles(String... address)
          {
        	try
          	{
        	    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);	     // Set priority
     	        publishProgress();
     	        
          		// Reads the clipboard list and its operation; -1 or a missing list pastes nothing.
          		ArrayList<String> clipboard = FileUtils.getStringList(ImagesListDetailActivity.this, "sd_card_files");
          		int oper = FileUtils.getIntPref(ImagesListDetailActivity.this, "clipboard_operation", -1);
          		if(oper == 0  && clipboard != null)
                {
          			// copied starts true and is ANDed with each result, so a single failed copy or
          			// an exception keeps the source files.
          			boolean copied = true;
          			try
          			{
		          		for(String f : clipboard)
	       				{
	       					File file = new File(f);
	       					if(file != null && file.isDirectory() == true)
	       					{
	       						// Directories are copied into ImagesListActivity.folderPath with
	       						// copyDirectory, and files into the same folder with copyFile.
	       						copied &= FileUtils.copyDirectory(new File(f), new File(ImagesListActivity.folderPath), ImagesListDetailActivity.this);
	       					}
	       					else
	       					{
	       						copied &= FileUtils.copyFile(new File(f), ImagesListActivity.folderPath);
	       					}
      				  	}
          			}
          			catch(Exception e) {copied = false;}
          			finally
          			{
          				// For clipboard operation 0 the sources are deleted after copying, once
          				// every copy has succeeded. That makes it a move.
          				if(copied == true)
          				for(String f : clipboard)
      			      	{
      						FileUtils.deleteRecursive(new File(f), ImagesListDetailActivity.this);
      				    }
          			}
                }
          		
          		
          		// Operation 1 copies the same way but ignores the results and keeps the sources.
          		if(oper == 1 && clipboard != null)
          		{
          			for(String f : clipboard)
      				{
      					File file = new File(f);
      					if(file != null && file.isDirectory() == true)
      					{
      						FileUtils.copyDirectory(new File(f), new File(ImagesListActivity.folderPath), ImagesListDetailActivity.this);
      					}
      					else
      					{
      						FileUtils.copyFile(new File(f), ImagesListActivity.folderPath);
      					}
     				}
          		}
        	 
          		 return null;
          	}
        	catch (Exception e)
         	{
        		FirebaseCrash.report(e);
              	return null;
        	}
          }
          
          protected void showPasteProgress(Void... result)
  	 	{
  	 		try
  	 		{
  	 			 if(progressBar != null)
   	 			 {
   	 				progressBar.setVisibility(View.VISIBLE);
   	 			 }
  	 		 }
  	 		 catch (Exception e) {}	
  	 	}
     }

     /**
      * Raw Comparator shared by all instances; sortItems uses it to order names
      * case-insensitively. Example: "b.jpg" against "A.png" gives a positive result, so A.png
      * sorts first.
      */
     private static Comparator<FileItem> nameComparator = new Comparator()
	 {
        public int compare(Object f1, Object f2)
		{
			return compareItems((FileItem) f1, (FileItem) f2);
		}
        
		public int compareItems(ImagesListDetailActivity.FileItem f1, ImagesListDetailActivity.FileItem f2)	  // Compare the items by name
		{ 
			int i0 = 0;
			try
    	 	{
    	 		// A null name throws NullPointerException, which this method does not catch; only
    	 		// ArrayIndexOutOfBoundsException leaves the result at 0.
    	 		i0 = f1.name.compareToIgnoreCase(f2.name);
    	 	}
    	 	catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {}
			
			return i0;
		}
	  };
	  
	  @Override
	  protected void onStart() 
	  {
		  super.onStart();
		  // Analytics reporting is on unless the "analytics" preference is false; onStop makes the
		  // same check.
		  if(FileUtils.getBooleanPref(this, "analytics", true) == true)
		  {
			  GoogleAnalytics.getInstance(this).reportActivityStart(this);		// Used for Google Analytics dashboard
		  }
		  
		  // When AppGlobals.imageDeleted is set, returning here reloads the list once and resets
		  // the flag.
		  if(AppGlobals.imageDeleted == true)
		  {
			  AppGlobals.imageDeleted = false;
			  new LoadFilesTask().execute(currentPath);
		  }
	  }

	  @Override
	  public void onStop() 
	  {
		  super.onStop();
		  if(FileUtils.getBooleanPref(this, "analytics", true) == true)
		  {
			  GoogleAnalytics.getInstance(this).reportActivityStop(this);		// Used for Google Analytics dashboard
		  }
	  }
	  
	  /**
	   * Collects the selected items and shows them in the delete confirmation menu
	   */
	  @SuppressLint("NewApi")
	  class PrepareDeleteTask extends AsyncTask<String, Void, Void>
	  {
		        /**
		         * Preview rows for the confirmation list, kept separate from the activity's items.
		         */
		        ArrayList<FileItem> items;
		        /**
		         * This field and the three below shadow the activity's fields of the same names,
		         * so this task's adapter and views belong to the delete overlay only.
		         */
		        FileAdapter adapter;
		        ProgressBar progressBar;
		        ListView listView;
		        Animation fadeAnimation;
	      
		        public PrepareDeleteTask()
		        {
		        	fadeAnimation = AnimationUtils.loadAnimation(ImagesListDetailActivity.this, R.anim.fade_in);
		        }
		        
	            protected Void doInBackground(String... address) 
	            {
	           	 	return collectItems(address);
	            }
	            
	            protected void onPostExecute(Void result) 
	            {
	            	onPrepareDone(result);
	            } 
	            
	            protected void onProgressUpdate(Void... result) 
	            {
	            	// The single publishProgress at the start of collectItems lands here, so the
	            	// overlay appears before the items are gathered.
	            	showDeleteMenu(result);
	            } 
	            
	            protected void onPrepareDone(Void result)
	            {
	            	runOnUiThread(new Runnable()
	            	{
	            		public void run()
	            		{
	            			if(isFinishing() != true)
	  			 			{
			            		try
			            		{
			            			// Sorted the same way as the main list, with type 0 items
			            			// first.
			            			PrepareDeleteTask.this.items = ImagesListDetailActivity.this.sortItems(PrepareDeleteTask.this.items);
			            			
			            			try
			            			{
				            			// The layout id goes only to ArrayAdapter; FileAdapter
				            			// picks its own layout from the stored mode.
				            			PrepareDeleteTask.this.adapter = new FileAdapter(ImagesListDetailActivity.this, R.layout.folder_file_row_list, PrepareDeleteTask.this.items);
					            		if(PrepareDeleteTask.this.listView != null && PrepareDeleteTask.this.adapter != null)
					            		{
					        	        	PrepareDeleteTask.this.listView.setCacheColorHint(0);
					        	        	PrepareDeleteTask.this.listView.setAdapter(PrepareDeleteTask.this.adapter);
					        	        	PrepareDeleteTask.this.listView.setVisibility(View.VISIBLE);
					        	        	PrepareDeleteTask.this.listView.startAnimation(PrepareDeleteTask.this.fadeAnimation);
					            		}
			            			}
			            			catch(Exception e) {}
				            		
				            		
				            		if(PrepareDeleteTask.this.progressBar != null)
			            			{
			            				PrepareDeleteTask.this.progressBar.setVisibility(View.GONE);
			            			}
				            		
				            		((TextView)ImagesListDetailActivity.this.deleteMenu.findViewById(R.id.textView1)).setText(ImagesListDetailActivity.this.getString(R.string.confirm_delete));
				            		FileUtils.applyFont((TextView)ImagesListDetailActivity.this.deleteMenu.findViewById(R.id.textView1), ImagesListDetailActivity.this);
				            		FileUtils.applyFont((Button)ImagesListDetailActivity.this.deleteMenu.findViewById(R.id.button1), ImagesListDetailActivity.this);
				            		FileUtils.applyFont((Button)ImagesListDetailActivity.this.deleteMenu.findViewById(R.id.button2), ImagesListDetailActivity.this);
			            		}
			            		catch(Exception e) {}
	  			 			}
	            		}
	            	});
	            }
	                
	            protected void onPreExecute() {}
	                
	            protected Void collectItems(String... address)
	            {
	          	  try
	          	  {
	        		  Thread.currentThread().setPriority(Thread.NORM_PRIORITY);	 // Set priority
	          		  publishProgress();
	          		  // A new list for each run. addItemTo posts its appends to the UI thread,
	          		  // where they are queued ahead of onPrepareDone.
	          		  items = new ArrayList<FileItem>();
	          		
	          		  String itemString = ImagesListDetailActivity.this.getString(R.string.item);
	                  String itemsString = ImagesListDetailActivity.this.getString(R.string.items);
	                  if(selectedPaths != null)
	                  {
	         			  for(String file : selectedPaths)
		     			  {
	         				  File f = new File(file);
	         				  try
	         				  {
					        	  // A directory shows its child count, with the singular label for
					        	  // 0 or 1 children and the plural for more; for example, 3
					        	  // children give "3" and the plural label. A null listFiles
					        	  // result throws, and that entry is skipped.
					        	  if(f.isDirectory())
								  {
					        		  int length = f.listFiles().length;
					        		  if(length > 1)
					        		  {
					        			  addItemTo(f.getName(), length + " " + itemsString, (String) DateFormat.format("yyyy-MM-dd", f.lastModified()), 0, f.getAbsolutePath(), items);
					        		  }
					        		  else
					        		  {
					        			  addItemTo(f.getName(), length + " " + itemString, (String) DateFormat.format("yyyy-MM-dd", f.lastModified()), 0, f.getAbsolutePath(), items);
					        		  }
								  }
					        	  else
					        	  {
					        		  // A file shows its formatted size. Both kinds use a fixed
					        		  // yyyy-MM-dd date instead of the user's pattern.
					        		  addItemTo(f.getName(), FileUtils.formatSize(f.length(), "#,##0.#"), (String) DateFormat.format("yyyy-MM-dd", f.lastModified()), 1, f.getAbsolutePath(), items);
					        	  }
	         				  }
	         				  catch(Exception e) {}
		     			  }
	        		  }

	                  return null;
	          	  }
	              catch (Exception e)
	          	  {
		        	  FirebaseCrash.report(e);
		          	  return null;
	          	  }
	           }
	           
	           protected void showDeleteMenu(Void... result)
		       {
		           	 try
		           	 {
		           		 // Inflates the confirmation overlay into the content frame, with its list
		           		 // hidden until onPrepareDone fills it.
		           		 FrameLayout main_frame_layout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
		                 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);		     
		                 deleteMenu = (RelativeLayout)View.inflate(ImagesListDetailActivity.this, R.layout.menu_4, null);
		                 listView = (ListView) deleteMenu.findViewById(R.id.listview1);
		                 if(listView != null)
		                 {
		                	 listView.setVisibility(View.GONE);
		                 }
		                 progressBar = (ProgressBar) deleteMenu.findViewById(R.id.progress_loader);
		        		 
		                 // A padding equal to the title bar's current height makes the overlay
		                 // start just below it.
		                 int menuPadding = ((RelativeLayout)findViewById(R.id.maintitlebar)).getHeight();
		        		 deleteMenu.setPadding(0, menuPadding, 0, 0);
		        		 main_frame_layout.addView(deleteMenu, params);
		        		 deleteMenu.startAnimation(AnimationUtils.loadAnimation(ImagesListDetailActivity.this, R.anim.tr_from_right_to_left_1));
		           	 }
		             catch(Exception e) {}
		       }
	}
}
