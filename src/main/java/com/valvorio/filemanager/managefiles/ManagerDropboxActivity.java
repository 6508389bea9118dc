/*
 * Shows a Dropbox listing in a list or grid and runs the open, select, cut, copy, paste, rename,
 * delete and new-folder flows on it, or hands a selection to PickFolder. Navigation keeps a
 * slash-separated currentPath. Every load goes through ListFilesTask, which queues rows into the
 * shared items list from a background thread, then sorts them, builds a FileAdapter for the saved
 * sort_type and redraws the breadcrumb bar. Selection lives in selectMode and selectedItems, and
 * each overlay panel is added to the content frame with a null field meaning it is hidden. The
 * create, rename, delete and paste tasks use the dropboxClient made by the first listing and end
 * by reloading currentPath, while tapping a file downloads it to the cache folder and opens it by
 * suffix.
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

import com.dropbox.core.e.b.ab;
import com.dropbox.core.e.b.q;
import com.dropbox.core.e.b.x;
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
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ManagerDropboxActivity  extends  Activity {

    /**
     * The rows currently shown. Each FileAdapter is built over this same list object, so clearing
     * or refilling it is exactly what the adapter displays. Rows are only appended on the main
     * thread, by the Runnables that addLocalItem posts.
     */
    private ArrayList< FileItem> items;
    private FileAdapter adapter;
    /**
     * Looked up again in every ListFilesTask.onPreExecute, so this and gridView stay null until
     * the first listing has started; onConfigurationChanged also refreshes gridView.
     */
    private ListView listView;
    private GridView gridView;
    private ProgressBar loadingBar;
    /**
     * Remote folder being shown: "/" at the root, otherwise "/A/B" with no trailing slash.
     * CreateFolderTask and PasteTask may rewrite the root to "", which navigateUp, updatePathBar
     * and ListFilesTask all treat the same as "/".
     */
    private String currentPath;
    /**
     * Scroll state of the list captured when a folder is entered. showListView applies it only
     * when restoreListState is true and then drops it, so only one level is remembered: after
     * climbing two levels, the position shown is the one saved at the latest descent.
     */
    private Parcelable listState;
    private Animation fadeAnimation;

	private Drawable folderIcon;
	private Drawable appIcon;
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
	 * Scratch slot that the background tasks fill just before each addLocalItem or addItem call.
	 * The value is passed as a final argument at call time, so later overwrites do not change rows
	 * already queued.
	 */
	private Drawable currentFileIcon;


    /**
     * Subtitle text for folder rows, used by addLocalItem when size is -1.
     */
    private String folderLabel;
    /**
     * Set true by navigateUp and false by openItem, so only moving up restores the saved scroll
     * position.
     */
    private boolean restoreListState;
    /**
     * True while the select bar is shown; row taps then toggle selection instead of opening, and
     * breadcrumb taps are ignored.
     */
    private boolean selectMode;
    /**
     * Tracks whether the last OnClickSelectAll selected everything, so consecutive taps alternate
     * between all and none.
     */
    private boolean selectAllFlag;
    private RelativeLayout selectBar;
    private TextView selectedCountText;
    /**
     * Selected rows, matched by object identity because FileItem does not override equals. A
     * reload builds new FileItem objects, so selections from an earlier listing no longer match
     * any row.
     */
    private ArrayList< FileItem> selectedItems;
    /**
     * Snapshot of the selection taken by storeClipboard. It outlives navigation so the items can
     * be pasted into another folder, and it is emptied by OnClickClipboardClaer, which PasteTask
     * calls after a run without errors.
     */
    private ArrayList< FileItem> clipboardItems;
    /**
     * This field and the two panel fields below are null whenever their overlay is not on screen;
     * onBackPressed, OnClickPaste and the hide methods rely on that test.
     */
    private RelativeLayout menuBar;
    private RelativeLayout clipboardBar;
    private RelativeLayout deleteBar;
    /**
     * One dialog slot shared by every task. Each task's onPreExecute overwrites it, so only the
     * most recent dialog can be dismissed through this field.
     */
    private Dialog progressDialog;
    /**
     * Set by the download dialog's cancel button; once set, the progress callback stops posting
     * updates.
     */
    private boolean cancelled;
    private ProgressBar progressBar;
    /**
     * Created lazily by the first ListFilesTask that finds a network. DownloadTask,
     * CreateFolderTask, RenameTask, DeleteTask and PasteTask use it as it is and never create it
     * themselves.
     */
    private com.dropbox.core.e.a_2 dropboxClient;
    /**
     * Row picked for renaming. showRenameDialog sets it only when exactly one row is selected;
     * otherwise the previous value is kept.
     */
    private FileItem renameTarget;
    /**
     * Pattern passed to android.text.format.DateFormat for file dates. It is read once in
     * onCreate, so a changed preference applies the next time this screen is created.
     */
    private String dateFormat;
    /**
     * Name of the file last tapped. DownloadTask uses it as the file name inside the cache folder,
     * so it must be set before that task starts.
     */
    private String selectedName;


    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.folder_file_list);	
    	FileUtils.applyFont((TextView)findViewById(R.id.titletext), this);
 
		items = new ArrayList<FileItem>();
		selectedItems = new ArrayList<FileItem>();	
		clipboardItems = new ArrayList<FileItem>();
		
        // Every session starts at the account root.
        currentPath = "/"; 	
	 
        dateFormat = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");   
        
        
        folderIcon= getResources().getDrawable(R.drawable.folder);
        appIcon= getResources().getDrawable(R.drawable.default_app_icon); 
        videoIcon= getResources().getDrawable(R.drawable.file_video); 
        audioIcon= getResources().getDrawable(R.drawable.file_audio); 
        imageIcon= getResources().getDrawable(R.drawable.file_image);; 
        textIcon= getResources().getDrawable(R.drawable.file_txt); 
        excelIcon= getResources().getDrawable(R.drawable.file_excel); 
        wordIcon= getResources().getDrawable(R.drawable.file_msword); 
        epubIcon= getResources().getDrawable(R.drawable.file_epub); 
        xmlIcon= getResources().getDrawable(R.drawable.file_xml); 
        htmlIcon= getResources().getDrawable(R.drawable.file_html); 
        compressedIcon= getResources().getDrawable(R.drawable.file_compressed); 
        zipIcon= getResources().getDrawable(R.drawable.file_zip); 
        pdfIcon= getResources().getDrawable(R.drawable.file_pdf); 
        fileIcon= getResources().getDrawable(R.drawable.file);  
        // Default icon until a listing assigns a suffix-specific one.
        currentFileIcon=fileIcon;
        folderLabel=getString(R.string.folder);
        
    try  {
	// Preference value 0 gives the same button state that OnClickSortList leaves, and any other
	// value gives the state OnClickSortGrid leaves, so the toggle matches the layout the first
	// listing will pick. Exceptions here are swallowed so that a missing view cannot stop
	// creation.
	if (FileUtils.getIntPref(this, "sort_type", 0)==0) {
	 ((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
	 ((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);		
	} else  {	
	 ((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
	 ((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
	 }
	  ((ImageView)findViewById(R.id.titleicon_ind)).setBackgroundResource(R.drawable.dropbox_ind);
    } catch (Exception e) { }
	
    try {
     // The first listing starts only when the launching intent carries no extras; with extras
     // nothing is loaded here and dropboxClient stays null.
     if (getIntent().getExtras() == null) {
     new ListFilesTask().execute(currentPath);	
	  }} catch (Exception e) { }

          }

    /**
     * Leaves the screen the same way navigateUp does at the root: FileUtils.beforeExit, then
     * finish, then the slide-out transition.
     */
    public void goBack(View v) {
       		 FileUtils.beforeExit(this);
       		finish(); 	
           	 overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);		
    }

    public void onClickBackOneStep(View v) {
	 navigateUp();
		
     }

	 /**
	  * Picks a row icon from the first matching suffix in the chain. The match is case-sensitive,
	  * so "photo.JPG" gets the generic fileIcon, and "a.tar.gz" gets compressedIcon through its
	  * ".gz" ending. A null name throws inside the try, and the method then returns null.
	  */
	 private Drawable  getFileIcon(String lname) {
		 Drawable  llicon=null;
		try {
			if (lname.endsWith(".txt"))
			{	
				llicon= textIcon;
			}
			else	if (lname.endsWith(".jpg") || lname.endsWith(".png"))
			{
			llicon=imageIcon;	
			}
			else if (lname.endsWith(".mp3") || lname.endsWith(".wav"))
			{
				llicon=audioIcon;	
			}
			else
				if (lname.endsWith( ".avi") || lname.endsWith( ".mp4") || lname.endsWith( ".3gp"))
				{
					llicon=videoIcon;
				}
				else if (lname.endsWith( ".apk")) 
				{
					llicon=appIcon;	
				}
				else if (lname.endsWith( ".xlsx") ||  lname.endsWith( ".xls"))
				{
					llicon=excelIcon;
				}
				else if (lname.endsWith( ".doc") || lname.endsWith( ".docx"))
				{
					llicon=wordIcon;
				}
				else if (lname.endsWith( ".epub"))
				{
					llicon=epubIcon;
				}
				else if (lname.endsWith( ".xml"))
				{
					llicon=xmlIcon;
				}		
				else if (lname.endsWith( ".html"))
				{
					llicon=htmlIcon;
				}
				else if (lname.endsWith( ".gz") || lname.endsWith( ".tar")  || lname.endsWith( ".rar")  || lname.endsWith( ".bz2")  || lname.endsWith( ".7z")  || lname.endsWith( ".tgz"))
				{
					llicon=compressedIcon;
				}
				else if (lname.endsWith( ".zip"))
				{
					llicon=zipIcon;
				}
				else if (lname.endsWith( ".pdf"))
				{
					llicon=pdfIcon;
				}
				else {
					llicon=fileIcon;
				}	

		} catch (Exception e) { }
		return llicon;
		 }
	 
	 
	 /**
	  * Handles a tap outside select mode. Rows whose type is 0 are folders and are opened in
	  * place; any other row is downloaded by DownloadTask and then opened by openFile.
	  */
	 private void openItem(ViewHolder holder) {
	     try	{	     
	      if (holder != null) {
	       if (holder.type == 0) {   
        // The scroll position is saved before the rows are cleared so that navigateUp can put it
        // back.
        listState = listView.onSaveInstanceState();      	     	
	       items.clear();
            // Joins the tapped name onto currentPath without doubling the slash: "/" plus "Docs"
            // gives "/Docs", and "/Docs" plus "Sub" gives "/Docs/Sub".
            if (currentPath.contentEquals("/")){
                currentPath+=  holder.name.getText();                                        
            } else {
            	currentPath+=  "/"+holder.name.getText();            	
            }
           new ListFilesTask().execute(currentPath);


           // Entering a folder always starts at the top of the new list.
           restoreListState=false;
	       }
	      else {        	
	      // Must be set before DownloadTask starts, because its background step names the cache
	      // file from this field.
	      selectedName=holder.name.getText().toString();    	
	     new DownloadTask().execute(holder);  	    
	       }
	      }
	     }
	    catch (Exception e)	{	FirebaseCrash.report(e); }
	     }
	 
    /**
     * Binds items to a fresh list-row adapter and wires the tap and long-press handlers. It is
     * called from ListFilesTask after each load and from OnClickSortList. The whole body is
     * guarded, so a failure leaves the previous view state on screen.
     */
    private void showListView() {   	
	   try {		
		  final int selectedColor=getResources().getColor(R.color.color_2);
		  final int unselectedColor=getResources().getColor(R.color.color_13);
		  final int unselectedColor2=getResources().getColor(R.color.f_color_14);
			 adapter=new FileAdapter(this,R.layout.folder_file_row_list,items);
			if (listView!=null && adapter!=null) {			
			listView.setCacheColorHint(0);
			listView.setAdapter(adapter);
	         // Applies the saved scroll position only when coming back up, and clears it so that
	         // it is used once.
	         if ((listState!=null) && (restoreListState))
	         {
	              listView.onRestoreInstanceState(listState);
	              listState=null;
	         }	
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		    {
				@Override
				public void onItemClick(AdapterView<?> arg0, final View view, int arg2, long arg3) {
		
					// Click callbacks already arrive on the main thread, so this Runnable runs at
					// once.
					runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
					ViewHolder holder=(ViewHolder)view.getTag();	
        			FileItem item;
        			if (selectMode)     {
        				// The FileItem behind the row is read from the icon's tag, which getView
        				// sets on each bind, so it matches the row even after views are recycled.
        				item=(FileItem) holder.icon.getTag();    				
        			// Tapping a selected row deselects it and restores the two unselected colors;
        			// tapping any other row selects it and gives all three texts the highlight
        			// color.
        			if (selectedItems.contains(item)) {
        				holder.name.setTextColor(unselectedColor);
        				holder.description.setTextColor(unselectedColor2);
        				holder.description2.setTextColor(unselectedColor2);	
        				selectedItems.remove(item);
        			} else {
                		holder.name.setTextColor(selectedColor);
                		holder.description.setTextColor(selectedColor);
                		holder.description2.setTextColor(selectedColor);
                		selectedItems.add(item);        				
        			}
        			selectedCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
        			} else  {            		
        		     openItem(holder);
   
        			}}});					
				} 
		    });
					
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		      {	
				public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
		       {			
					// A long press outside select mode first opens the select bar. showSelectMenu
					// clears selectedItems, so the pressed row becomes the only selection.
					if (!selectMode) {
					showSelectMenu(null);
					}
			
		        ViewHolder holder=(ViewHolder)view.getTag();
		        if (holder != null) {
					FileItem item=(FileItem) holder.icon.getTag();
		       // The contains check keeps repeated long presses from adding the same item twice.
		       if (!selectedItems.contains(item))   {		        	
		    	 selectedItems.add(item);
		    	 holder.name.setTextColor(selectedColor);
		 		holder.description.setTextColor(selectedColor);
		 		holder.description2.setTextColor(selectedColor);
		 		selectedCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
		         }
		       }
		      // Returning true consumes the long press, so the list does not also deliver a tap
		      // for it.
		      return true;
		    }
		  });
			// The grid is hidden rather than removed so that showGridView can reuse it.
			gridView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			listView.startAnimation(fadeAnimation);
			// The loading bar is looked up again and hidden here, which ends the spinner that
			// ListFilesTask showed.
			loadingBar=(ProgressBar) findViewById(R.id.barloading);
			if (loadingBar != null) {
		    loadingBar.setVisibility(View.GONE);
			}
			}} catch (Exception e) { }	
		}
	
	    
	    /**
	     * Grid counterpart of showListView. Only the name text is colored, since grid rows have no
	     * description views, and a long press enters select mode without selecting the pressed
	     * cell itself.
	     */
	    private void showGridView() {      	
		   try {
				  final int selectedColor=getResources().getColor(R.color.color_2);
				  final int unselectedColor=getResources().getColor(R.color.color_13);
				  adapter=new FileAdapter(this,R.layout.folder_file_row_grid,items);	
				listView.setVisibility(View.INVISIBLE);				
				gridView.setAdapter(adapter);
				gridView.setSelector(R.drawable.background_v12);
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			    {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
						
						ViewHolder holder=(ViewHolder)view.getTag();	
	        			FileItem item;
	        			if (selectMode)     {
	        				item=(FileItem) holder.icon.getTag();    				
	        			if (selectedItems.contains(item)) {
	        				holder.name.setTextColor(unselectedColor);
	        				selectedItems.remove(item);
	        			} else {
		                		holder.name.setTextColor(selectedColor);
		                		selectedItems.add(item);        				
	        			}
	        			selectedCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
	        			} else  {            		
	        		     openItem(holder);
	   
	        			}					
					} 
			    });
						
				gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			      {	
					public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
			       {
					if (!selectMode) {
					showSelectMenu(null);
					}
					// Returning false leaves the long press unconsumed.
					return false;		        	
			       }});
				loadingBar=(ProgressBar) findViewById(R.id.barloading);	
				if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
				}
				gridView.setVisibility(View.VISIBLE);
	            gridView.startAnimation(fadeAnimation);  
				} catch (Exception e) {	}
				}
	
	/**
	 * Orders a listing with folders first and files after, each group by name ignoring case.
	 * Example: b.txt (file), A (folder), c (folder) sorts by name to A, b.txt, c, and the split
	 * then gives A, c, b.txt. Collections.sort is stable, so the name order survives the
	 * partition. The same list object is returned.
	 */
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> items2) {
		 try {	 
		Collections.sort(items2, NAME_COMPARATOR);		
		ArrayList<FileItem> lockedDirectories2 = new ArrayList<FileItem>();
		ArrayList<FileItem> lockedFiles2 = new ArrayList<FileItem>();
		
		for (FileItem temp : items2) {
		// isFolder 0 marks a folder; every other value is treated as a file.
		if (temp.isFolder==0) {
			lockedDirectories2.add(temp );
		} else {
			lockedFiles2.add(temp );
		}
		}
			// The input list is emptied and refilled in place, so anything holding it, such as the
			// adapter, sees the new order. If an exception is thrown, the list is returned in
			// whatever state it had reached.
			items2.clear();
			for (FileItem temp : lockedDirectories2) {
				items2.add(temp);
				}
				for (FileItem temp : lockedFiles2) {
					items2.add(temp);
					}
		lockedDirectories2.clear();
		lockedFiles2.clear();
	
	
		
		 } catch (Exception e) { }
		return items2;
		}

	
	/**
	 * One row of a listing or panel. isFolder is 0 for folders and 1 for files, size is -1 for
	 * folders from a listing, and date holds the ".tag" string from ListFilesTask rather than a
	 * date. path is what the client calls receive.
	 */
	protected class FileItem {
		 protected String name;
		 protected String subtitle;
		 protected String detail;
		 protected String date;
		 protected Drawable icon;
	 protected int isFolder;
		 protected String path;
		 protected long size;
		}

   /**
    * Adapter shared by the list, the grid and the clipboard and delete panels; it picks the row
    * layout from the sort_type preference.
    */
   private  class FileAdapter extends ArrayAdapter<FileItem> {    
       private ArrayList<FileItem> items;
       /**
        * One holder field reused across calls; it only points at the holder of the row being bound
        * at that moment.
        */
       private ViewHolder holder;
       /**
        * Read once when the adapter is built, so sort_type must be written before a new adapter is
        * created. OnClickSortList and OnClickSortGrid write it before showing their view.
        */
       private int mode = FileUtils.getIntPref(ManagerDropboxActivity.this, "sort_type", 0);
       final int selectedColor=getResources().getColor(R.color.color_2);
	   final int unselectedColor=getResources().getColor(R.color.color_13);
	   final int unselectedColor2=getResources().getColor(R.color.f_color_14);
	

       public FileAdapter(Context context, int layoutResrw, ArrayList<FileItem> data) {
           super(context, layoutResrw, data);        
           items=data;
       }

       @Override  
       public View getView(int pos, View converV, ViewGroup parent) {       	
       	// If binding throws, the method returns null for this row.
       	View view = null;
       	
       	try {
       		
       		if (mode==0)
       		{
           		// A new row is inflated only when there is no recycled view; otherwise the holder
           		// stored in that view's tag is reused.
           		if (converV == null) {
                   	LayoutInflater vi = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                   	view = vi.inflate(R.layout.folder_file_row_list, parent, false);
               	  	 holder = new ViewHolder(); 
               	  	 holder.icon = (ImageView) view.findViewById(R.id.icon);
               	  	holder.name = (TextView) view.findViewById(R.id.name);
               	  	holder.name.setSelected(true);        		   
               	 holder.description=(TextView) view.findViewById(R.id.description);
               	 holder.description2=(TextView) view.findViewById(R.id.description_2);
               	 holder.description2.setSelected(true);        		    
               	 view.setTag(holder);
           		} else {
           			view=converV;
           		    holder=(ViewHolder)view.getTag();
           		}   			
           		    	 FileItem app = items.get(pos);
           		if (app!=null) {
           		   holder.icon.setTag(app);
				// View.setBackground exists from API 16; older releases use the deprecated
				// setBackgroundDrawable.
				if (android.os.Build.VERSION.SDK_INT >15) {
           		 holder.icon.setBackground(app.icon);
				} else {
           		 holder.icon.setBackgroundDrawable(app.icon);	
				}
           		 holder.name.setText(app.name);
           		 holder.description.setText(app.subtitle);
           		holder.description2.setText(app.detail);
           		// Copies isFolder into the holder so that openItem can tell folders (0) from files
           		// without reading the tag.
           		holder.type=app.isFolder;
           		holder.path=app.path;  
           		holder.size=app.size;
            // Colors are set on every bind because recycled row views keep the colors of the row
            // they showed before.
            if (selectedItems!=null && selectedItems.contains(app))   {      	
				 holder.name.setTextColor(selectedColor);
				 holder.description.setTextColor(selectedColor);
				 holder.description2.setTextColor(selectedColor);
        			} else  {
				holder.name.setTextColor(unselectedColor);
				holder.description.setTextColor(unselectedColor2);
				holder.description2.setTextColor(unselectedColor2);
        		 	} 

           	}
       	} else {
       		// Grid rows use different view ids and have only an icon and a name.
       		if (converV==null)  {         			 
        		   LayoutInflater vi = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                   view = vi.inflate(R.layout.folder_file_row_grid, parent, false);
               	  holder = new ViewHolder();
               	holder.icon = (ImageView) view.findViewById(R.id.imageView1);
               	 holder.name=(TextView) view.findViewById(R.id.textView1);
               	holder.name.setSelected(true);  
               	view.setTag(holder);
       		} else {
       			view=converV;
       		    holder=(ViewHolder)view.getTag();	        		   
       		}
 		        		  		      		 
           		 FileItem app = items.get(pos);      		  
                    if (app!=null) {      
                   	holder.icon.setTag(app);
                   	
				if (android.os.Build.VERSION.SDK_INT >15) {
           		 holder.icon.setBackground(app.icon);
				} else {
           		 holder.icon.setBackgroundDrawable(app.icon);	
				}      		 

                   	holder.type=app.isFolder;
                    holder.path=app.path; 
                    holder.size=app.size;
                   	holder.name.setText(app.name); 	
                   	if (selectedItems!=null && selectedItems.contains(app))   {      	
           			holder.name.setTextColor(selectedColor);
           			} else  {
           			holder.name.setTextColor(unselectedColor);
           			 	} 
              }           		 
       		
       		}
       	} catch (Exception e) { }
  		      
           return view;
       	}
        }
   
   /**
    * Per-row view references plus a copy of the item's type, path and size; openItem and
    * DownloadTask read these copies.
    */
   class ViewHolder {
       ImageView icon;
       TextView name;
       TextView description;
       TextView description2;
       int type;
       String path;
       long size;
   }
   
   
   /**
    * Case-insensitive name order used by sortItems. Only ArrayIndexOutOfBoundsException is caught
    * here, so a null name still throws out of the sort and ends in sortItems' own catch.
    */
   private static Comparator<FileItem> NAME_COMPARATOR = new Comparator<FileItem>() {

       public int compare(FileItem object1, FileItem object2)
       {
           return compareNames(object1, object2);
       }

       public int compareNames(FileItem object1, FileItem object2)
       {
           // Stays 0, meaning equal, when the catch is hit.
           int value=0;
           try {
           value = object1.name.compareToIgnoreCase(object2.name);
           } catch(ArrayIndexOutOfBoundsException e) {}
           return value;
       }
   };

    /**
     * Queues one listing row for the main thread. A size of -1 marks a folder and shows
     * folderLabel as the subtitle; any other size is formatted by FileUtils.formatSize with
     * "#,##0.#". The type argument is stored in date. Because the add runs later on the main
     * thread, items is never changed from the background thread.
     */
    private void addLocalItem(final String name,final int size, final String detail,final Drawable icon,final int isFolder,final String path, final String type) {
    	runOnUiThread(new Runnable() {
            public void run() {
				FileItem temp = new FileItem();
              				
				temp.name = name;
				if (size==-1) {
					temp.subtitle=folderLabel;
				}
				else {temp.subtitle=FileUtils.formatSize(size, "#,##0.#");}
				temp.size=size;
				temp.detail = detail;
				temp.icon = icon;
				temp.isFolder = isFolder;
				temp.path = path;
				temp.date = type;
				// Rows are appended in arrival order; sortItems orders them once the listing ends.
				items.add(temp);

    }});}
    
    /**
     * Queues a row for the main thread into the given list instead of items; the clipboard and
     * delete panels use it. Size and date are not set, so size stays 0.
     */
    private void addItem(final String name,final String subtitle, final String detail,final Drawable icon,final int isFolder,final String path, final ArrayList<FileItem> dispitems) {
    	runOnUiThread(new Runnable() {
            public void run() {
				FileItem temp = new FileItem();            				
				temp.name = name;
				temp.subtitle = subtitle;
				temp.detail = detail;
				temp.icon = icon;
				temp.isFolder = isFolder;
				temp.path = path;
				dispitems.add(temp);

    }});}
    
    /**
     * Moves to the parent folder, or leaves the screen when already at the root ("/" or ""). Any
     * exception also finishes the activity.
     */
    private void navigateUp() {
    	try	{
     if (currentPath.contentEquals("/") || currentPath.contentEquals("")) { 
     
    		 FileUtils.beforeExit(this);
    		finish(); 	
        	 overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
         } else {

     		// Drops the last segment. Example: "/Docs/Sub" splits to "", "Docs", "Sub"; the loop
     		// keeps the first two, skips the empty one and builds "/Docs". From "/Docs" only "" is
     		// kept, giving "", which the check below turns into "/".
     		String[] oldPathItems = currentPath.split("/+");
     		int endloop=oldPathItems.length;
     		currentPath="";
     		for (int i = 0; i < endloop-1; i++) {
     			if (!oldPathItems[i].contentEquals(""))
     			{	
     				currentPath+="/"+oldPathItems[i];
     			}
     		}
    		
             // Empties the view at once so that old rows do not stay on screen while the parent
             // loads.
             if (!isFinishing())
             {
                 items.clear();
                 listView.setAdapter(adapter);
                 adapter.notifyDataSetChanged();
             }
        	 
        	 if (currentPath.contentEquals(""))    { 
         		currentPath+=  "/";
         	}

        	 if (!isFinishing())
             {
        		new ListFilesTask().execute(currentPath);
             }
    		
        	 // Set after execute but still on the main thread, so it is in place before
        	 // onPostExecute runs showListView.
        	 restoreListState=true;
        	 // Redraws the breadcrumbs now; refreshList redraws them again after the load.
        	 updatePathBar();
           }}
    			 catch (Exception e) {
    				 finish(); 
    			 }
  		
}



    /**
     * Rebuilds the breadcrumb bar from currentPath: a root element that jumps to "/", then one
     * element per segment that jumps to the path up to that segment. It returns early if the bar
     * view is missing.
     */
    private void updatePathBar() {
    try	{
    	final LinearLayout pathLayout = (LinearLayout) findViewById(R.id.path);
    	if (pathLayout != null) {
            pathLayout.removeAllViews();
    	}
    	else	{
    		return;
    	}

    	if (currentPath != null) {
    		// Splitting "/Docs/Sub" on "/" gives "", "Docs", "Sub". Empty parts are skipped below,
    		// so a leading or doubled slash adds no element.
    		final String[] currentPathElements = currentPath.split("/");

    		if (currentPathElements != null) {
    			
    		
    			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflating against the parent without attaching gives the element its layout
                // params; it is added explicitly further down.
                final   LinearLayout rootElement = (LinearLayout) inflater.inflate(
                        R.layout.path_elements, (ViewGroup) pathLayout.getParent(), false);
                TextView rootElementName =(TextView) rootElement.findViewById(R.id.path_text);
    			rootElementName.setBackgroundResource(R.drawable.background_v11);
    			rootElementName.setOnClickListener(new View.OnClickListener() {

    					@Override
    					public void onClick(View v) {
                   // Breadcrumb taps are ignored in select mode so that a reload does not discard
                   // the selection.
                   if (!selectMode) {
    					currentPath = "/";
    					new ListFilesTask().execute(currentPath);
                   }
                    }});			
    			pathLayout.addView(rootElement);

    			String path = null;
    			for (String currentPathElement : currentPathElements) {
    				if (currentPathElement != null && !currentPathElement.contentEquals("")) {
    					if (path == null) {
    						path = "/" + currentPathElement;
    					} else {
    						path += "/" + currentPathElement;
    					}

    				
    	                final LinearLayout pathElement = (LinearLayout) inflater.inflate(
    	                        R.layout.path_elements, (ViewGroup) pathLayout.getParent(), false);
    	                TextView pathElementText = (TextView) pathElement.findViewById(R.id.path_text);
    	                
    	            	pathElementText.setText(currentPathElement);

    					// The tag carries the cumulative path: for "/Docs/Sub" the elements are
    					// "Docs" with tag "/Docs" and "Sub" with tag "/Docs/Sub".
    					pathElementText.setTag(path);
    					FileUtils.applyFont(pathElementText,this);
    					
    					pathElementText.setOnClickListener(new View.OnClickListener() {
    						
    						@Override
    						public void onClick(View v) {
                               if (!selectMode) {
    							String path;
    							try {
    								// If the tag cannot be cast, navigation falls back to the
    								// root.
    								path = (String) v.getTag();
    							} catch (Exception e) {
    								currentPath = "/";
    								new ListFilesTask().execute(currentPath);
    								return;
    							}
        						currentPath = path;
        						new ListFilesTask().execute(currentPath);	
                               }}});
    					
    					pathLayout.addView(pathElement);
    				}
    			}
    			
    		}}
    	// Keeps the deepest segment visible in the scroll view.
    	scrollPathToEnd();
    } catch (Exception e) {FirebaseCrash.report(e); }	
    }

    /**
     * Scrolls the breadcrumb bar fully right. The scroll itself is queued with post and runs on
     * the main thread as a later message, not within the current update.
     */
    private void scrollPathToEnd() {
        final HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.path_scroll);
        if (scroll != null) {

            new Thread(new Runnable() {
                public void run() {
                    scroll.post(new Runnable() {
                        public void run() {
                            scroll.fullScroll(View.FOCUS_RIGHT);
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * Opens a downloaded file with the matching viewer; other file types
     * get a dialog to choose how to open them.
     * @param path
     *            the file to open
     */
    private void openFile(final String path) {
    	try	{
    		if (path!=null) {    		
        // Dispatch is by suffix and case-sensitive. The first match wins, and anything unmatched
        // falls through to the chooser dialog.
        if (path.endsWith(".apk")) {
            FileUtils.installApk(this, path); 

        } else
            if (path.endsWith(".txt")) {
                FileUtils.openAsText(this, path); 

            } else
                if (path.endsWith(".png") || path.endsWith(".jpg")) {
                	// The image screen reads its source and path from these globals, so both are
                	// set before it starts.
                	AppGlobals.imageSource=1; 
        			AppGlobals.imagePath=path; 
        			final Intent detailIntent = new Intent(this, ImageDetailActivity.class);
        			detailIntent.putExtra("hideMenu", true);
        			startActivity(detailIntent);
       			overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);				


                } else
                    if (path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".wma")) {
    					// ".wma" is matched here but not in getFileIcon, so such files show the
    					// generic icon yet still open in the audio player.
    					try {
    				        // Deletes "audio_list" in the private "store" folder before starting
    				        // the player; any failure is ignored.
    				        File lver=new File(getDir("store", MODE_PRIVATE),"audio_list");
    				        lver.delete();
    					 } catch (Exception e) { }
    					// The player takes its file from this static field, which is set before
    					// the activity starts.
    					AudioPlayService.audioFileLocation=path;
    					final Intent detailIntent = new Intent(this, AudioPlayerActivity.class);
						
    					startActivity(detailIntent);
						overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);				

                    }

                    else
                        if (path.endsWith( ".avi") || path.endsWith( ".mp4") || path.endsWith( ".3gp")) {
                        	// The video screen reads its file from AppGlobals.videoPath, set just
                        	// before it starts.
                        	AppGlobals.videoPath=path;
     						final Intent detailIntent = new Intent(this, VideoPlayerActivity.class);
    						startActivity(detailIntent);
                        }
                        else
                            if (path.endsWith( ".zip")) {
                                FileUtils.openZip(this, path);
                            } else {
                            	// Fallback for unknown suffixes: a dialog offering text, image,
                            	// audio, video or a general chooser. Each choice opens the file
                            	// through FileUtils and closes the dialog.
                            	final Dialog dialog= FileUtils.createDialog(this, R.layout.custom_dialog_9,true); 
                            	try	{   ((TextView) dialog.findViewById(R.id.app_name)).setSelected(true);
            					FileUtils.applyFont((TextView) dialog.findViewById(R.id.text),this);
                				FileUtils.applyFont((TextView)dialog.findViewById(R.id.image),this);
                				FileUtils.applyFont((TextView)dialog.findViewById(R.id.audio),this);
                				FileUtils.applyFont((TextView)dialog.findViewById(R.id.video),this);
                				FileUtils.applyFont((TextView)dialog.findViewById(R.id.general),this);
                				FileUtils.applyFont((TextView)dialog.findViewById(R.id.app_name),this);
                                  ((TextView)dialog.findViewById(R.id.text)).setOnClickListener(new View.OnClickListener() {
                               	   
                                       @Override
                                       public void onClick(View v) {                                        	   
                                      	 FileUtils.openAsText(ManagerDropboxActivity.this, path);
                                     	 dialog.dismiss();	
                                       	}               	   
                                       });	
                           
                                  ((TextView)dialog.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                  	 FileUtils.openAsImage(ManagerDropboxActivity.this, path);
                                 	 dialog.dismiss();


                                       	}               	   
                                       });	

                                  ((TextView)dialog.findViewById(R.id.audio)).setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {                                        	   
                                      	 FileUtils.openAsAudio(ManagerDropboxActivity.this, path);
                                     	 dialog.dismiss();


                                       	}               	   
                                       });	           

                                  ((TextView)dialog.findViewById(R.id.video)).setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {                                        	   
                                      	 FileUtils.openAsVideo(ManagerDropboxActivity.this, path);
                                     	 dialog.dismiss();


                                       	}               	   
                                       });
                                  ((TextView)dialog.findViewById(R.id.general)).setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {                                        	   
                                      	 FileUtils.openWith(ManagerDropboxActivity.this, path);
                                     	 dialog.dismiss();
                                       	}               	   
                                       });

                                  dialog.show();
                           	} catch (Exception e) {FirebaseCrash.report(e); }      
                                
                                  }  
							        		 
        }   } catch (Exception e) {FirebaseCrash.report(e); }  
    }

    /**
     * Back unwinds the innermost state first. It ends select mode, otherwise closes the clipboard
     * panel, otherwise the delete panel, and only then goes up a folder or leaves.
     */
    @Override
    public void onBackPressed() {
    	if (selectMode) {     		
    		OnClickSelectDone(null);
    	} else if (clipboardBar!= null) {
        	OnClickHideClipboardMenu(null);
        	
    	} else if (deleteBar!= null) {
        	OnClickHideDeleteMenu(null);
    		
    	} else {
            navigateUp();
        }
    }

    /**
     * Dispatches menu entries by view id. Cut and copy store operation 0 or 1 for the clipboard,
     * and the four copy_N entries hand the selection to PickFolder with a destination code. The
     * menu is hidden after any entry, and all exceptions are swallowed.
     */
    public void OnClickPrefs(View v) {
    	try  { 	
    		switch (v.getId()) { 
    		case R.id.menu_cut:
    	    	storeClipboard( 0);
    			break;		
    		case R.id.menu_copy:
    	    	storeClipboard( 1);
    			break;
    		
  		
    		case R.id.menu_delete:
    	    	new DeleteMenuTask().execute();
    			break;	
    		case R.id.menu_rename:
    			showRenameDialog();
    			break;	
    		case R.id.menu_copy_1:
    	    	try	{
    		// Serializes each selected row for PickFolder as path||kind||name||size. Example: a
    		// file row with path "/Docs/a.txt", name "a.txt" and size 120 becomes
    		// "/Docs/a.txt||file||a.txt||120", while a folder row gets kind folder and size -1.
    		ArrayList<String> elements = new ArrayList<String>(); 
    		for (FileItem element :selectedItems) {
    			if (element.isFolder==0) {
    		  elements.add(element.path+"||folder||"+element.name+"||-1");    				
    			} else {
      		  elements.add(element.path+"||file||"+element.name+"||"+element.size);      				
    			}}
    		// The list is stored under "files_to_copy", and copy_from 3 is passed along with it.
    		FileUtils.saveList(elements, this, "files_to_copy"); 
    	    	Intent chs=new Intent(this, PickFolder.class);
    	    	// The copy_to values 0, 1, 2 and 4 go with the entries that OnClickShowMenu labels
    	    	// with the sd_card, google_drive, onedrive and box strings.
    	    	chs.putExtra("copy_from",3);
    	    	chs.putExtra("copy_to",0);
    	    	startActivity(chs);
    	    	// Select mode ends as soon as PickFolder is launched.
    	    	OnClickSelectDone(null);
     			} catch (Exception e) {
     				
     			}
    	    	
    			break;	
    		case R.id.menu_copy_2:
    	    	try	{
    		ArrayList<String> elements = new ArrayList<String>(); 
    		for (FileItem element :selectedItems) {
    			if (element.isFolder==0) {
    		  elements.add(element.path+"||folder||"+element.name+"||-1");    				
    			} else {
      		  elements.add(element.path+"||file||"+element.name+"||"+element.size);      				
    			}}
    		FileUtils.saveList(elements, this, "files_to_copy"); 
    	    	Intent chs=new Intent(this, PickFolder.class);
    	    	chs.putExtra("copy_from",3);
    	    	chs.putExtra("copy_to",1);
    	    	startActivity(chs);
    	    	OnClickSelectDone(null);

     			} catch (Exception e) {
     				
     			}
    	    	
    			break;	
    			
    		case R.id.menu_copy_3:
    	    	try	{
    		ArrayList<String> elements = new ArrayList<String>(); 
    		for (FileItem element :selectedItems) {
    			if (element.isFolder==0) {
    		  elements.add(element.path+"||folder||"+element.name+"||-1");    				
    			} else {
      		  elements.add(element.path+"||file||"+element.name+"||"+element.size);      				
    			}}
    		FileUtils.saveList(elements, this, "files_to_copy"); 
    	    	Intent chs=new Intent(this, PickFolder.class);
    	    	chs.putExtra("copy_from",3);
    	    	chs.putExtra("copy_to",2);
    	    	startActivity(chs);
    	    	OnClickSelectDone(null);
     			} catch (Exception e) {
     				
     			} 
    	    	
    			break;	
    			
    		case R.id.menu_copy_4:
    	    	try	{
    		ArrayList<String> elements = new ArrayList<String>(); 
    		for (FileItem element :selectedItems) {
    			if (element.isFolder==0) {
    		  elements.add(element.path+"||folder||"+element.name+"||-1");    				
    			} else {
      		  elements.add(element.path+"||file||"+element.name+"||"+element.size);      				
    			}}
    		FileUtils.saveList(elements, this, "files_to_copy"); 
    	    	Intent chs=new Intent(this, PickFolder.class);
    	    	chs.putExtra("copy_from",3);
    	    	chs.putExtra("copy_to",4);
    	    	startActivity(chs);
    	    	OnClickSelectDone(null);
     			} catch (Exception e) {
     				
     			} 
    	    	
    			break;	
    			
   		}   	
    	// Runs after every entry, including the copy_N ones that already ended select mode.
    	OnClickHideMenu(null);
    	    	} catch (Exception e) {
    				
    			}
    	
    }

    /**
     * Moves the current selection into clipboardItems and saves operation 0 or 1 in the
     * "clipboard_operation" preference. Nothing happens when nothing is selected.
     */
    private void storeClipboard( int operation) {
    	try 	{
        	if (selectedItems!=null && selectedItems.size()>0) {  
        ((ImageButton)findViewById(R.id.imageButton3)).setVisibility(View.VISIBLE);
	 	((ImageButton)findViewById(R.id.imageButton4)).setVisibility(View.INVISIBLE);
    // PasteTask reads the operation from this preference, not from a field.
    FileUtils.putIntPref(this, "clipboard_operation",operation);	
			if (selectBar != null) {
	            selectBar.setVisibility(View.INVISIBLE);
	            final Animation animPush2 = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
	            selectBar.startAnimation(animPush2);	
	            ((ViewManager)selectBar.getParent()).removeView(selectBar);
	            selectBar=null;
	            }	
			selectMode=false;
			selectAllFlag=false;
	        adapter.notifyDataSetChanged();  
	        clipboardItems.clear();
	        // Copied before OnClickSelectDone below clears selectedItems; reversing the two steps
	        // would leave the clipboard empty.
	        clipboardItems.addAll(selectedItems);
	        OnClickHideMenu(null);
	        OnClickSelectDone(null);
 
  	
        	}
    	} catch (Exception e) { }
      	
    }

    /**
     * Opens the clipboard panel only when an operation is stored, the clipboard has items and the
     * panel is not already shown.
     */
    public void OnClickPaste(View v) {
    try {	
	 if (FileUtils.getIntPref(ManagerDropboxActivity.this, "clipboard_operation", -1)!= -1) {
	 			            	
		 if (clipboardItems!=null && clipboardItems.size()>0 && clipboardBar == null) {
		     
			   new ClipboardMenuTask().execute();
		         		}
	        }
    } catch (Exception e) { }
    }
    
    /**
     * Writes sort_type before building the view, because FileAdapter and the next ListFilesTask
     * read the mode from it.
     */
    public void OnClickSortList(View v) {
    	try {
    	 	FileUtils.putIntPref(this, "sort_type",0);	
	    	 	((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
			 	((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
					showListView();
	    	
    		} catch (Exception e) { }  	
    }

    /**
     * Same as OnClickSortList, but for grid mode.
     */
    public void OnClickSortGrid(View v) {
    	try {
	    	 	FileUtils.putIntPref(this, "sort_type",1);	 		 
	            ((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
				 ((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
	            	showGridView();
    		} catch (Exception e) { }  	
    }
    
    /**
     * Toggles between selecting every row in items and selecting none; notifyDataSetChanged then
     * repaints the highlight colors.
     */
    public void OnClickSelectAll(View v) {  	
    try	{
     selectAllFlag=!selectAllFlag;
     selectedItems.clear();
     if (selectAllFlag) {
		for (FileItem p : items) {
	    	 selectedItems.add(p);	 
		    	 }
		    	}  
      adapter.notifyDataSetChanged();  
	    selectedCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
		    	
    } catch (Exception e) {	}
    }
    
    /**
     * Shows the action menu over the content frame, but only when something is selected. The
     * menu's top padding is taken from the select bar's height, so the select bar must be showing.
     * Without it the exception is swallowed and no menu appears.
     */
    public void OnClickShowMenu(View v) {
    	try	{
    		if (selectedItems!=null && selectedItems.size()>0) { 
    			final FrameLayout rootView = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
    			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
    			menuBar =(RelativeLayout) View.inflate(this, R.layout.menu_6, null);
    		    
    			FileUtils.applyFont((TextView)menuBar.findViewById(R.id.menu_cut),this);
    			FileUtils.applyFont((TextView)menuBar.findViewById(R.id.menu_copy),this);
    			TextView tView=(TextView)menuBar.findViewById(R.id.menu_copy_1);
    			String poo=getString(R.string.copy_to);
    			 tView.setText(poo+" "+getString(R.string.sd_card));
    			 tView=(TextView)menuBar.findViewById(R.id.menu_copy_2);
    			 tView.setText(poo+" "+getString(R.string.google_drive));
    			 tView=(TextView)menuBar.findViewById(R.id.menu_copy_3);
       			 tView.setText(poo+" "+getString(R.string.onedrive));
       			 tView=(TextView)menuBar.findViewById(R.id.menu_copy_4);
       			 tView.setText(poo+" "+getString(R.string.box));
       			 FileUtils.applyFont((TextView)menuBar.findViewById(R.id.menu_copy_1),this);
    			FileUtils.applyFont((TextView)menuBar.findViewById(R.id.menu_copy_2),this);
    			FileUtils.applyFont((TextView)menuBar.findViewById(R.id.menu_copy_3),this);
    			FileUtils.applyFont((TextView)menuBar.findViewById(R.id.menu_copy_4),this);
    			FileUtils.applyFont((TextView)menuBar.findViewById(R.id.menu_delete),this);
    FileUtils.applyFont((TextView)menuBar.findViewById(R.id.menu_rename),this);
    			
    			// Rename works on one row only, so its entry and divider are hidden when more than
    			// one row is selected.
    			if (selectedItems!=null && selectedItems.size()>1) {
    			 (	(TextView)menuBar.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
    			 menuBar.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
    		}
    		// Padding by the select bar's height keeps that bar visible above the menu.
    		int paddingTop=selectBar.getHeight();
    		menuBar.setPadding(0,paddingTop,0, 0);  
    		rootView.addView(menuBar, params); 	
    		final Animation animPush = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    		menuBar.startAnimation(animPush);		    		
    	

    		}} catch (Exception e) {
				
			}	
    }
    
    /**
     * Removes the menu overlay and nulls the field; it does nothing when no menu is shown.
     */
    public void OnClickHideMenu(View v) {
    try	{
   if (menuBar != null) {
    menuBar.setVisibility(View.INVISIBLE);
    final Animation animPush = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
    menuBar.startAnimation(animPush);
    ((ViewManager)menuBar.getParent()).removeView(menuBar);
    menuBar=null;

    	
    }

       }catch (Exception e) {    }
    }
    
    /**
     * Same removal pattern for the clipboard panel; the null field is what OnClickPaste and
     * onBackPressed test.
     */
    public void OnClickHideClipboardMenu(View v) {
    try	{
   if (clipboardBar != null) {
    clipboardBar.setVisibility(View.INVISIBLE);
    clipboardBar.startAnimation(AnimationUtils.loadAnimation(this,R.anim.tr_from_left_to_right_1));
    ((ViewManager)clipboardBar.getParent()).removeView(clipboardBar);
    clipboardBar=null;
    }
       }catch (Exception e) { }
    }
    
    /**
     * The panel is closed before the paste starts; PasteTask works from clipboardItems, not from
     * the panel's list.
     */
    public void OnClickClipboardPaste(View v) {
    	OnClickHideClipboardMenu(null);
    	new PasteTask().execute();
    }
    
    /**
     * Empties the selection and the clipboard, stores operation -1 so that OnClickPaste does
     * nothing, and returns the two buttons to their state before storeClipboard.
     */
    public void OnClickClipboardClaer(View v) {
    try	{
    selectedItems.clear();
 	clipboardItems.clear();
 	 	FileUtils.putIntPref(this, "clipboard_operation",-1);
	 	((ImageButton)findViewById(R.id.imageButton3)).setVisibility(View.INVISIBLE);
	 	((ImageButton)findViewById(R.id.imageButton4)).setVisibility(View.VISIBLE);
    }catch (Exception e) {    }
    OnClickHideClipboardMenu(null);
    }
    
    
    /**
     * Entering select mode empties the clipboard first. The bar is opened only if it is not
     * already shown, and the counter then starts at zero.
     */
    public void OnClickSelectMode(View v) {
    try	{
        	OnClickClipboardClaer(null);  
  	    	if (selectBar == null)
  	    	{showSelectMenu(null);
  	     selectedCountText.setText("0"+" "+getString(R.string.selected));
       	  }
	  	    	} catch (Exception e) {
				
			}	
    }
    
    /**
     * Adds the select bar at the top of the content frame, sets selectMode and clears the
     * selection. selectedCountText points to the bar's title, which the tap handlers update.
     */
    public void showSelectMenu(View v) {  
    	
    	try	{
        	final FrameLayout rootView = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
        	final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        	params.addRule(RelativeLayout.ALIGN_PARENT_TOP);  	
          	selectBar = (RelativeLayout) View.inflate(this, R.layout.select_on_top_elements, null);
          	
        	rootView.addView(selectBar, params); 
        	final Animation animPush = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    		selectBar.startAnimation(animPush);			
    		selectMode=true;
    		if (selectedItems!=null) {
    		selectedItems.clear();
    		}
          	selectedCountText=(TextView) selectBar.findViewById(R.id.titletext);        	
          	FileUtils.applyFont(selectedCountText,this);
  	    	} catch (Exception e) {	}	
    }
    
    /**
     * Leaves select mode: removes the bar, clears the flags and the list, repaints the rows in
     * unselected colors and hides the menu.
     */
    public void OnClickSelectDone(View v) {
 
    try	{
    	
    	if (selectBar != null) {
            selectBar.setVisibility(View.INVISIBLE);
            final Animation animPush2 = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
            selectBar.startAnimation(animPush2);	
            ((ViewManager)selectBar.getParent()).removeView(selectBar);
            selectBar=null;

            }
		selectMode=false;
		selectAllFlag=false;
		selectedItems.clear();
        // Before the first listing adapter is null; the exception is then swallowed and the menu
        // stays as it is.
        adapter.notifyDataSetChanged();  
        OnClickHideMenu(null);
  	
    } catch (Exception e) {	}
    	
    }
    
    /**
     * DeleteTask reads selectedItems in the background. The selection is cleared only in
     * finishDelete, after that loop has ended.
     */
    public void OnClickDelete(View v) {
    new DeleteTask().execute();
   	 
    OnClickHideDeleteMenu(null);
    
    }
    
    public void OnClickHideDeleteMenu(View v) {
    try	{
   if (deleteBar != null) {
    deleteBar.setVisibility(View.INVISIBLE);
    deleteBar.startAnimation(AnimationUtils.loadAnimation(this,R.anim.tr_from_left_to_right_1));
    ((ViewManager)deleteBar.getParent()).removeView(deleteBar);
    deleteBar=null;
    }
       }catch (Exception e) { }
    }
  
    /**
     * Opens the name editor for the single selected row, prefilled with its name. The entered name
     * is trimmed, an empty result starts nothing, and any other result starts RenameTask. If
     * renameTarget is still null, the prefill throws, the exception is swallowed and no dialog
     * appears.
     */
    private void showRenameDialog() {
        final Dialog dialog = new Dialog(this);
              			try {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      } catch (Exception e) { }
        try  {
        	dialog.setContentView(R.layout.custom_dialog_12);
        	dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr); 
           final EditText et=(EditText) dialog.findViewById(R.id.editText1);
             	  if (selectedItems!=null && selectedItems.size()==1) {
            		  renameTarget=selectedItems.get(0);
            		  
            	  }
            	  et.setText(renameTarget.name);
        	(   (Button)dialog.findViewById(R.id.button1)).setOnClickListener(new
        	    View.OnClickListener() {
			@Override
			public void onClick(View v) {
        	try {
		     String nname=et.getText().toString().trim();
		     if (!nname.contentEquals("")) {
			    new RenameTask().execute(nname);
		      }
        	 } catch (Exception e) { }
        	dialog.dismiss();
			}        		
        	 });
        	((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new
        	   View.OnClickListener() {
			@Override
		 		public void onClick(View v) {

		 		dialog.dismiss();
		 	  }        		
		 	 });    
        		FileUtils.applyFont(et,this);
				FileUtils.applyFont((Button)dialog.findViewById(R.id.button1),this);
				FileUtils.applyFont((Button)dialog.findViewById(R.id.button2),this);
				FileUtils.applyFont((TextView)dialog.findViewById(R.id.textView1),this);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	 	  		dialog.show();
        }catch (Exception e) { }  

    }
    
    /**
     * Reuses the rename dialog layout, retitled for a new folder. A trimmed empty name is ignored;
     * any other name starts CreateFolderTask.
     */
    public void OnClickNewFolder(View v) {
        
        final Dialog dialog = new Dialog(this);
  			try {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      } catch (Exception e) { }
        try  {
        	dialog.setContentView(R.layout.custom_dialog_12);
        	dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr); 
        	       	TextView tView=(TextView) dialog.findViewById(R.id.textView1);
        	      tView.setText(R.string.new_folder);
        	      final EditText et=(EditText) dialog.findViewById(R.id.editText1);
        	et.setHint(getString(R.string.folder));
		   	    et.setHintTextColor(getResources().getColor(R.color.color_5));
            (   (Button)dialog.findViewById(R.id.button1)).setOnClickListener(new
        	   
        	      View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
		            String nname=et.getText().toString().trim();
		            if (!nname.contentEquals("")) {
				    new CreateFolderTask().execute(nname);
					        	  }
						} catch (Exception e){
        	       Toast.makeText(ManagerDropboxActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
        	}
     			dialog.dismiss();

			    	  }        		
			    	 });
					 	((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new
       	  
        		 	       		 	      View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						dialog.dismiss();
						
						
						}        		
						 	 });    

				FileUtils.applyFont(et,this);
				FileUtils.applyFont((Button)dialog.findViewById(R.id.button1),this);
				FileUtils.applyFont((Button)dialog.findViewById(R.id.button2),this);
				FileUtils.applyFont(tView,this);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			    	 	  		dialog.show();

        		
        		
        }catch (Exception e) { }  
  	  		 	  	
    }

    /**
     * Sets 5 grid columns in landscape and 3 in portrait; other orientation values keep the
     * current count.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            gridView=((GridView) findViewById(R.id.folder_file_lock_grid));
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gridView.setNumColumns(5);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridView.setNumColumns(3);
            }
        } catch (Exception e) { }
    }

    /**
     * Activity start and stop are reported only while the "analytics" preference is true, which is
     * its default.
     */
    @Override
    protected void onStart() {
        super.onStart();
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
     * Downloads the tapped file into the app cache folder while a cancellable progress dialog is
     * shown, then opens it with openFile. failed is set by any exception in the background step.
     */
    class DownloadTask extends AsyncTask<ViewHolder, Void, Void> {
    	boolean failed;
      	File file;

    	@Override
    	protected void onPreExecute() {
    		try {   
            	// Reset for each download, since the field is shared with earlier runs.
            	cancelled = false;
            	progressDialog= FileUtils.createDialog(ManagerDropboxActivity.this, R.layout.progress_1,true);
            			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new
            	          View.OnClickListener() {
            	        	  @Override
            				public void onClick(View v) {
            		 		  // After AsyncTask.cancel, onPostExecute is not called, so a
            		 		  // cancelled download is never opened; the dialog is dismissed here
            		 		  // instead.
            		 		  cancelled = true;
            		 		  DownloadTask.this.cancel(true);
            		 		  progressDialog.dismiss();
            		 	  }        		
            		 	 });    
            			// The progress callback sets this bar to whole percentages.
            			progressBar= (ProgressBar) progressDialog.findViewById(R.id.progressBar2);
         			 progressDialog.show(); 
            } catch (Exception e) {  }	
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		finishDownload(result);
    	}

    	/**
    	 * Opens the file only when no step failed, then dismisses the dialog in either case.
    	 */
    	protected void finishDownload(Void success) {
			if (failed) {
		         Toast.makeText(ManagerDropboxActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();				
			  }  else  {
				 openFile(file.getPath());
			 }
			try {   
			 if (progressDialog != null )
			 {
				 progressDialog.dismiss();
			 }
			} catch (Exception e) {
				
			}			 
  	    	
    	}

    	@Override
    	protected Void doInBackground(ViewHolder... args) {  
    		try {
            	// First lets clean our cache folder before downloading
            	File cache = new File(FileUtils.getCachePath(ManagerDropboxActivity.this));
            	// Only direct children are deleted; File.delete fails on a non-empty subfolder and
            	// that failure is ignored. When the folder is missing, mkdir creates only that
            	// last level.
            	if (cache.exists() && cache.isDirectory()) {
            		File[] files = cache.listFiles();
            		for (File temp : files) {
            			try  { temp.delete(); }
            			catch  (Exception e)  {  }
            		}
            	} else {
            		cache.mkdir();
            	}
            	// Earlier downloads were just removed, so the cache folder holds the files of one
            	// download at a time.
            	file = new File(cache, selectedName);

            	FileOutputStream stream = null;
            	try {
            		stream = new FileOutputStream(file);
            			// The file stream is wrapped in ProgressOutputStream with the row's size
            			// as the total. Whatever the client call writes into the wrapper lands in
            			// the cache file and drives onProgress.
            			dropboxClient.a().c(args[0].path).a(new ProgressOutputStream(args[0].size,stream, new ProgressOutputStream.ProgressListener() {		
                    	@Override
            public void onProgress(long current, long total) {
            // A zero total would divide by zero, so no progress is shown for a size of 0.
            if (total!=0)
            {
            	// Example: total 3,000,000 and current 1,530,000 give (100 × 1,530,000) /
            	// 3,000,000 = 51. The product is computed in long arithmetic.
            	final int percent=(int)((100*current)/(total));
            // Only multiples of 3 are posted, which thins the main-thread updates: 51 is posted,
            // while 50 and 52 are not. Nothing is posted after a cancel.
            if (percent%3==0 && !cancelled) 	{
			runOnUiThread(new Runnable() {
                    	@Override
            public void run() {
                        	try {            
                            progressBar.setProgress(percent);
                        
                        	} catch (Exception e){    }
                         }
                    	});}
            	}
            }          	
            	}));
            		

            	} catch (final Exception e) {
            		 FirebaseCrash.report(e);
            		failed = true;
            	} finally {
            		// The file stream is closed here because ProgressOutputStream does not
            		// override close.
            		if (stream != null) {
            		try {
            			stream.close();
            			} catch (IOException e) {
            			}
            		}
            	}
            	
            	

        	} catch (Exception e) {
                failed = true;
            }
            return null;
        }
    }
    /**
     * Loads one folder listing. The layout is fixed by the sort_type read when the task is
     * created. onPreExecute clears the view and shows the spinner, the background step queues rows
     * through addLocalItem, and refreshList sorts them and shows the list or grid plus the
     * breadcrumbs.
     */
    class ListFilesTask extends AsyncTask<String, Void, Void> {  	
    	private int sortType;
    	public ListFilesTask() {
    		sortType = FileUtils.getIntPref(ManagerDropboxActivity.this, "sort_type", 0);  
    	}
    	@Override
    	protected void onPreExecute() {  
    	try	{
    		if (!isFinishing())
            {
     // The fade used by showListView and showGridView is loaded again for each load.
     fadeAnimation=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_in_2);
    try	{ 
           // items and the adapter's list are normally the same object, so the second clear runs
           // only when the adapter holds a different, non-empty list.
           if (items!=null && !items.isEmpty()) {
         	  items.clear();                            
         	    }
           if (adapter!=null && !adapter.isEmpty()) {
        	    	adapter.clear();             
         	    }
    } catch (Exception e) {
     }
	// Both views are looked up again and hidden so that nothing stale shows during the load.
	listView=((ListView) findViewById(R.id.folder_file_lock_list));
	if (listView!=null) {
	listView.setVisibility(View.GONE);
	}
	gridView=((GridView) findViewById(R.id.folder_file_lock_grid));
	if (gridView!=null) {
	gridView.setVisibility(View.INVISIBLE);	
	}
    loadingBar=(ProgressBar) findViewById(R.id.barloading);	
	if (loadingBar != null) {
    loadingBar.setVisibility(View.VISIBLE);
	}
		}
    	} catch (Exception e) {
     }}

    	@Override
    	protected void onPostExecute(Void result) {
    		refreshList(result);
    	}

    	/**
    	 * onPostExecute already runs on the main thread, so this Runnable runs at once. The
    	 * Runnables that addLocalItem queued during the background step were posted before the
    	 * result, so items is complete when it is sorted here.
    	 */
    	protected void refreshList(Void success) {

            runOnUiThread(new Runnable() {
            public void run() {
          	boolean activityFinished = isFinishing();
            try {
            
                    if (!activityFinished)
                    {
                    	// sortItems returns the same list, so the adapter built next wraps the
                    	// shared items object.
                    	items=sortItems(items);
            			if (sortType==0)   {
            			showListView();
            		} else {
            			showGridView();
            		}
                        // The breadcrumbs are rebuilt after every load, including loads started
                        // from breadcrumb taps.
                        updatePathBar();
                        }} catch (Exception e) {      }
          }});
    	}
    	 @Override
         protected Void doInBackground(String... args) {
		try	{
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);     
            // Without a network the task ends with no rows; refreshList still runs and shows the
            // empty list.
            if (!FileUtils.isNetworkAvailable(ManagerDropboxActivity.this))
            {
            	return null;
            }
            if (dropboxClient == null) {
            dropboxClient = FileUtils.getDropboxClient(ManagerDropboxActivity.this);	
            }
    		// The root is requested as an empty string. args[0] is the task's own array slot, so
    		// currentPath keeps "/".
    		if (args[0].contentEquals("/")) { 
    		args[0]="";                                        
    		}  
    		x listing =
                    dropboxClient.a()  
    		    .d(args[0])
    		    .b(false)
                .a(false)
                    .a();

            // An empty folder returns early and leaves the list empty.
            List<ab> entries= listing.a();
            if (listing == null || entries.isEmpty()) {
            	return null;
            }
                          JSONObject jsonObj;
                          String tag;
            // Each entry is handled in its own try, so one bad entry drops only its own row.
            for (ab entry: entries) {
        try {
                          // The entry's string form is parsed as JSON. Its ".tag" decides between
                          // folder and file, and for files "size" and "client_modified" give the
                          // subtitle and the date text.
                          jsonObj = new JSONObject(entry.toString());
                          tag=jsonObj.getString(".tag");

                              if (tag.contentEquals("folder"))   {
                            	  // Folders are added with size -1, which makes addLocalItem show
                            	  // folderLabel, and with isFolder 0; entry.a() and entry.b() are
                            	  // passed in as the name and the path.
                            	  addLocalItem(entry.a(),-1,"",folderIcon,0,entry.b(),tag);
                              }  else  {
                          
                            	  int size=0;
                            	  Date modified=null;
                            	  try {
                            		  // The size is parsed as an int, falling back to 0, and that
                            		  // int is what ProgressOutputStream later receives as its
                            		  // total.
                            		  size=FileUtils.parseInt(jsonObj.getString("size"), 0);
                            		  modified=FileUtils.parseDropboxDate(jsonObj.getString("client_modified"));
                            		  // The icon is chosen by suffix from the entry name.
                            		  currentFileIcon=getFileIcon(entry.a());}
                              catch (Exception e)     {        }        
                            	  
                            // If the size or date could not be read, modified is still null here.
                            // The resulting exception is caught below and that file is left out of
                            // the list.
                            addLocalItem(entry.a(),size,(String) DateFormat.format(dateFormat, modified.getTime()),currentFileIcon,1, entry.b(),tag);                             
                                                                                                    
                              } 
                           
                         
         } catch (Exception e) {     
        }

            }

			} catch (Exception e) {
				// A failure of the whole listing is reported and the task still ends normally, so
				// refreshList shows whatever rows were queued.
				FirebaseCrash.report(e);
			 }

            return null;
        }

    }

    /**
     * Creates a folder with the user's name under currentPath behind a wait dialog, then reloads.
     * result keeps the client's return value for the success check.
     */
    class CreateFolderTask extends AsyncTask<String, Void, Void> {
    	q result;
    	@Override
    	protected void onPreExecute() {
    		try {   
            	progressDialog= FileUtils.createDialog(ManagerDropboxActivity.this, R.layout.please_wait,true);
            			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new
            	          View.OnClickListener() {
            	        	  @Override
            				public void onClick(View v) {
            					
            	        	  // The dialog's button only dismisses the dialog; the task keeps
            	        	  // running.
            	        	  progressDialog.dismiss();
            		 	  }        		
            		 	 });    
            			progressDialog.show(); 
            } catch (Exception e) {  }	
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		finishCreateFolder(result);
    	}

    	protected void finishCreateFolder(Void success) {

                // Called from onPostExecute, already on the main thread, so this runs at once.
                runOnUiThread(new Runnable() {
                public void run() {
                	try   {
                  	    if (progressDialog!=null) {
                	    	
                	     progressDialog.dismiss();
                	    }} catch (Exception e) { }
                	FileUtils.vibrate(100,ManagerDropboxActivity.this);
                new ListFilesTask().execute(currentPath);
                	// The success toast appears only when result and its a() value are non-null;
                	// otherwise no message is shown.
                	if (result!=null && result.a()!=null) {
                  Toast.makeText(ManagerDropboxActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
                	}
       
              	   }});
		}

    	@Override
        protected Void doInBackground(String... args) {
    		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);     
    	try	{
    		if (currentPath.length()==1 &&       
    	    currentPath.indexOf(0)==47) {
    		currentPath="";                                        
    		} 	
            // At the root currentPath becomes "", so the join below gives "/New" rather than
            // "//New". This rewrites the shared field, and "" is handled as the root elsewhere.
            if (currentPath.contentEquals("/")) { 
            	currentPath="";                                        
                }       
    		 // Example: currentPath "/Docs" and the name "New" give "/Docs/New".
    		 result =dropboxClient.a().a(currentPath + "/" + args[0]);
    		 

			} catch (Exception e) { 
			 FirebaseCrash.report(e);}
    		return null;
    	}

    }
    
    
    /**
     * Passes renameTarget's path and a new path in the current folder, built from the entered
     * name, to the client. A non-null entry triggers the success toast, and the finish step ends
     * select mode and reloads in every case.
     */
    class RenameTask extends AsyncTask<String, Void, Void> {
    	ab entry;
    	@Override
    	protected void onPreExecute() {
    		try {   
            	progressDialog= FileUtils.createDialog(ManagerDropboxActivity.this, R.layout.please_wait,true);
            			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new
            	          View.OnClickListener() {
            	        	  @Override
							public void onClick(View v) {
							 
            	        	  progressDialog.dismiss();
            		 	  }        		
            		 	 });    
            			progressDialog.show(); 
            } catch (Exception e) {  }	
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		finishRename(result);
    	}

    	protected void finishRename(Void success) {

                runOnUiThread(new Runnable() {
                public void run() {
            try	{
            	if (progressDialog != null) {
                progressDialog.dismiss();
            	}
            		} catch   (Exception e) {
						
					}
                	OnClickSelectDone(null);
                	FileUtils.vibrate(100,ManagerDropboxActivity.this);
               new ListFilesTask().execute(currentPath);

                    if (entry!=null)   {
               Toast.makeText(ManagerDropboxActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
                    }    
              	   }});
		}

    	@Override
        protected Void doInBackground(String... args) {    		
    		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);    
    	try	{

    		// The new path is currentPath plus "/" plus the name, with the root treated as "":
    		// "/Docs" with "b.txt" gives "/Docs/b.txt", and the root gives "/b.txt". currentPath
    		// itself is not rewritten here.
    		entry=dropboxClient.a().b(renameTarget.path, (currentPath.contentEquals("/") ? "" : currentPath) + "/" + args[0]);
    		 

			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
    		return null;
    	}

    }
    
    
    /**
     * Fills the clipboard panel. Its fields shadow the activity's items, adapter, progressBar and
     * listView, so every use inside this task refers to the panel's own list and views and leaves
     * the main listing untouched.
     */
    class ClipboardMenuTask extends AsyncTask<String, Void, Void> {
    	ArrayList<FileItem> items;
      	FileAdapter adapter;
       	ProgressBar progressBar; 
		ListView listView;
        Animation fadeIn= AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_in);
        
    	@Override
    	protected void onPreExecute() {  

    	}
    	
     	@Override
    	protected void onProgressUpdate(Void... md) {
       	// publishProgress in doInBackground lands here on the main thread, so the panel appears
       	// with its spinner before the rows are built.
       	showClipboardMenu(md); 			 			
     }

    	@Override
    	protected void onPostExecute(Void result) {
    		finishLoad(result);
    	}

    	     	/**
    	     	 * Sorts the panel rows, shows them and labels the panel with the stored operation:
    	     	 * 0 appends the cut string to the clipboard string, 1 the copy string. Any other
    	     	 * value leaves the label as inflated.
    	     	 */
    	     	protected void finishLoad(Void success) {
                 runOnUiThread(new Runnable() {
                 public void run() {
                 	 boolean activityFinished = isFinishing();
                 try {
                     if (!activityFinished)
                     {     
                    	    items=sortItems(items);
                    	    try	{
                            // This adapter also picks its row layout from sort_type, like the main
                            // listing.
                            adapter=new ManagerDropboxActivity.FileAdapter(ManagerDropboxActivity.this,R.layout.folder_file_row_list,items);
                    	     if (listView!=null && adapter!=null) {
                     			listView.setCacheColorHint(0);
                     			listView.setAdapter(adapter);
                     			listView.setVisibility(View.VISIBLE);
                     			listView.startAnimation(fadeIn);
                     					}
                     	 	
                             } catch (Exception e) { 
                             }     
                            if (progressBar!=null)  {
                     		progressBar.setVisibility(View.GONE);
                            } 
                     	    int operation= FileUtils.getIntPref(ManagerDropboxActivity.this, "clipboard_operation",-1);	           	
                         	if (operation!=-1) {           		 	
                         	if (operation==0) {
                 	    	((TextView) clipboardBar.findViewById(R.id.textView1)).setText(getString(R.string.clipboard)+": "+ getString(R.string.cut));	 
                         	}
                         	if (operation== 1) {
                         		((TextView) clipboardBar.findViewById(R.id.textView1)).setText(getString(R.string.clipboard)+": "+ getString(R.string.copy));	          		  
                         	}
                         	   
                         	}
                         	((TextView) clipboardBar.findViewById(R.id.textView2)).setVisibility(View.GONE);
   				         FileUtils.applyFont((TextView) clipboardBar.findViewById(R.id.textView1),ManagerDropboxActivity.this);
   				         FileUtils.applyFont((TextView) clipboardBar.findViewById(R.id.textView2),ManagerDropboxActivity.this);
						 FileUtils.applyFont((Button) clipboardBar.findViewById(R.id.button1),ManagerDropboxActivity.this);
						 FileUtils.applyFont((Button) clipboardBar.findViewById(R.id.button2),ManagerDropboxActivity.this);
                   }} catch (Exception e) {}            	           
                 }});
         	 
 		}
     	
    	
    	 @Override
         protected Void doInBackground(String... args) {
    		try	{
    			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);  
    	       	// publishProgress comes first so that the panel appears while the rows are being
    	       	// built.
    	       	publishProgress();      
    	      	items = new ArrayList<FileItem>();
    	       	items= new ArrayList<FileItem>();
    	       	if (clipboardItems != null && clipboardItems.size()>0 ) {
    	       	// Folder rows get the folder icon and other rows a suffix icon. Rows are queued
    	       	// through addItem into this task's own list, ahead of onPostExecute.
    	       	for (FileItem temp :clipboardItems) {	
    	     		 if (temp.isFolder==0) {
    	       		addItem(temp.name, temp.subtitle, temp.detail,folderIcon, 0,temp.path,items);
    	       	
    	           	    	  } else  {
    	           	    		  currentFileIcon=getFileIcon(temp.name);
    	           	    		  addItem(temp.name, temp.subtitle, temp.detail,currentFileIcon,1, temp.path,items);
    	           	    	  }
    	           			}
    	       	}
    	       	} catch (Exception e) {
	       	    FirebaseCrash.report(e);
    		}			
     	
            return null;
    	 }
    	 
 
        /**
         * Adds the panel full size over the content frame, padded by the title bar's height so the
         * title stays visible, with its list hidden until finishLoad.
         */
        protected void showClipboardMenu(Void... md) {
        	try	{
            final FrameLayout rootView = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
         	final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);    	
           	clipboardBar = (RelativeLayout) View.inflate(ManagerDropboxActivity.this, R.layout.menu_3, null);
           	listView=(ListView)clipboardBar.findViewById(R.id.listview1);
           	if (listView!=null) {
           	listView.setVisibility(View.GONE);
           	}
           	progressBar=(ProgressBar)clipboardBar.findViewById(R.id.progress_loader);
     		int paddingTop=((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
     		clipboardBar.setPadding(0,paddingTop,0, 0);  
    		rootView.addView(clipboardBar, params); 	
          	clipboardBar.startAnimation(AnimationUtils.loadAnimation(ManagerDropboxActivity.this,R.anim.tr_from_right_to_left_1));  
       
       } catch (Exception e) {
    	  
       }			
      
           
       }
     }
    

    /**
     * Same flow as ClipboardMenuTask for the confirmation panel, listing selectedItems instead of
     * clipboardItems and titled with the confirm_delete string. The rows are only shown; the work
     * starts from OnClickDelete.
     */
    class DeleteMenuTask extends AsyncTask<String, Void, Void> {
    	ArrayList<FileItem> items;
      	FileAdapter adapter;
       	ProgressBar progressBar; 
		ListView listView;
        Animation fadeIn= AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_in);
        
    	@Override
    	protected void onPreExecute() {  

    	}
    	
     	@Override
    	protected void onProgressUpdate(Void... md) {
       			showDeleteMenu(md); 			
       		}

    	@Override
    	protected void onPostExecute(Void result) {
    		finishLoad(result);
    	}

    	     	protected void finishLoad(Void success) {
                 runOnUiThread(new Runnable() {
                 public void run() {
                 	 boolean activityFinished = isFinishing();
                 try {
                     if (!activityFinished)
                     {     
                    	    items=sortItems(items);
                    	    try	{
                              adapter=new ManagerDropboxActivity.FileAdapter(ManagerDropboxActivity.this,R.layout.folder_file_row_list,items);
                    	     if (listView!=null && adapter!=null) {
                     			listView.setCacheColorHint(0);
                     			listView.setAdapter(adapter);
                     			listView.setVisibility(View.VISIBLE);
                     			listView.startAnimation(fadeIn);
                     					}
                     	 	
                             } catch (Exception e) { 
                             }     
                            if (progressBar!=null)  {
                     		progressBar.setVisibility(View.GONE);
                            } 
           	    	((TextView) deleteBar.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));
   				         FileUtils.applyFont((TextView) deleteBar.findViewById(R.id.textView1),ManagerDropboxActivity.this);
						 FileUtils.applyFont((Button) deleteBar.findViewById(R.id.button1),ManagerDropboxActivity.this);
						 FileUtils.applyFont((Button) deleteBar.findViewById(R.id.button2),ManagerDropboxActivity.this);   	    	
                   }} catch (Exception e) {}            	           
                 }});
         	 
 		}
     	
    	
    	 @Override
         protected Void doInBackground(String... args) {
    		try	{
    			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);  
    	       	publishProgress();      
    	      	items = new ArrayList<FileItem>();
    	       	if (selectedItems != null )   	{
        	       	for (FileItem temp :selectedItems) {	
    	       	   		 if (temp.isFolder==0) {
    	       		    addItem(temp.name, temp.subtitle, temp.detail,folderIcon, 0,temp.path,items);
    	       	  
    	           	            } else  {
    	           	            	currentFileIcon=getFileIcon(temp.name);
    	           	            	addItem(temp.name, temp.subtitle, temp.detail,currentFileIcon,1, temp.path,items);
    	           	            }
    	           		       	} 	    
    	       	}
    	       	}
    	 catch (Exception e) {
	       	    FirebaseCrash.report(e);
    		}
     	
            return null;
    	 }
 
        protected void showDeleteMenu(Void... md) {
        	try	{
            final FrameLayout rootView = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
         	final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);    	
           	deleteBar = (RelativeLayout) View.inflate(ManagerDropboxActivity.this, R.layout.menu_4, null);
           	listView=(ListView)deleteBar.findViewById(R.id.listview1);
           	if (listView!=null) {
           	listView.setVisibility(View.GONE);
           	}
           	progressBar=(ProgressBar)deleteBar.findViewById(R.id.progress_loader);
     		int paddingTop=((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
     		deleteBar.setPadding(0,paddingTop,0, 0);  
    		rootView.addView(deleteBar, params); 	
    		deleteBar.startAnimation(AnimationUtils.loadAnimation(ManagerDropboxActivity.this,R.anim.tr_from_right_to_left_1));  
       
       } catch (Exception e) {
    	  
       }			
      
           
       }
     }

    /**
     * Runs one client call per selected path behind a wait dialog, then reports the outcome, ends
     * select mode and reloads. failed collects any per-item error.
     */
    class DeleteTask extends AsyncTask<String, Void, Void> {
    	boolean failed;
    	@Override
    	protected void onPreExecute() {
    	try	{   	
            progressDialog= FileUtils.createDialog(ManagerDropboxActivity.this, R.layout.please_wait,true);
            		((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new
            	          View.OnClickListener() {
            	        	  @Override
							public void onClick(View v) {
      					
            	        	  progressDialog.dismiss();
            		 	  }        		
            		 	 });    
            		progressDialog.show(); 
            } catch (Exception e) {  }	
    	}
    	
     	@Override
    	protected void onProgressUpdate(Void... md) {  	
        	showDeleteProgress(md);
     }

    	@Override
    	protected void onPostExecute(Void result) {
    		finishDelete(result);
    	}
     	
  	protected void finishDelete(Void result) {
 		runOnUiThread(new Runnable() {
        	  public void run() {
              	 boolean activityFinished = isFinishing();
              if (!activityFinished)
              {                          
        try {         	
        if (progressDialog != null )
		 {
		progressDialog.dismiss();
		 }
		 // Success is reported only when every delete went through.
		 Toast.makeText(ManagerDropboxActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
		 OnClickSelectDone(null);
		 FileUtils.vibrate(100,ManagerDropboxActivity.this);
 	     new ListFilesTask().execute(currentPath);
   	} catch (Exception e){ }}
       	}});
 	}

  	@Override
        protected Void doInBackground(String... args) {        
 		try	{  		
 			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
 			// Shows the activity's loading bar through onProgressUpdate while the loop runs.
 			publishProgress();
        	// Items are removed one by one. A failed delete is noted and the loop goes on.
        	if (selectedItems != null && selectedItems.size()>0) {
    	    for (FileItem temp :selectedItems) {
    		    try {
    		    	dropboxClient.a().b(temp.path);
    		    } catch (Exception e) {
    		    	failed = true;
    		    	FirebaseCrash.report(e);
    		    }
    		    }
        	}} catch (Exception e)     {  
        		FirebaseCrash.report(e);
         	 }
 			
 	                return null;
 	    	}
 	    	
 	    	/**
 	    	 * Runs on the main thread through publishProgress.
 	    	 */
 	    	protected void showDeleteProgress(Void... md) {
   		 try	{
                if (loadingBar != null) {
   		 loadingBar.setVisibility(View.VISIBLE);
                }} catch (Exception e) { } 
 	    	
 	    	}
 	    	
 	}
    
    /**
     * Applies the stored clipboard operation to every clipboard item, targeting the current
     * folder, then reports the outcome and reloads. Operation 0, stored by the cut entry, uses one
     * client call and operation 1, stored by the copy entry, uses another; each call gets the
     * item's path and the target path.
     */
    class PasteTask extends AsyncTask<String, Void, Void> {  	

    	@Override
    	protected void onPreExecute() {

    	try {
	            progressDialog= FileUtils.createDialog(ManagerDropboxActivity.this, R.layout.please_wait,true);
     		((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new
     	          View.OnClickListener() {
     	        	  @Override
						public void onClick(View v) {
     		progressDialog.dismiss();
     		 	  }        		
     		 	 });    
     		progressDialog.show(); 
     } catch (Exception e) {  }		
    	} 
    @Override
	protected void onProgressUpdate(Void... md) {		
    	showPasteProgress(md);    
    }

    	@Override
    	protected void onPostExecute(Void result) {
    		finishPaste(result);
    	}

    	/**
    	 * Written in the background loop and read by finishPaste on the main thread after the loop
    	 * has ended.
    	 */
    	boolean failed;

    	protected void finishPaste(Void result) {
   		runOnUiThread(new Runnable() {
			public void run() {
			boolean activityFinished = isFinishing();
			if (!activityFinished)
			{
     		try	{
        	if (progressDialog != null )
			{
			progressDialog.dismiss();
			}   
		     Toast.makeText(ManagerDropboxActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
			// After a failure the clipboard is kept so the paste can be tried again; only a run
			// without errors empties it.
			if (!failed) {
			OnClickClipboardClaer(null);
			}
			FileUtils.vibrate(100,ManagerDropboxActivity.this);
	     	new ListFilesTask().execute(currentPath);
             	} catch (Exception e) { }	 	   
			 }}
			});	

		}

    	 @Override
         protected Void doInBackground(String... args) {        
    		 try {
    		 	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);     
  	        	publishProgress();  	
  	       // The operation is read from the preference at run time, so the -1 stored by
  	       // OnClickClipboardClaer stops any later paste.
  	       int operation= FileUtils.getIntPref(ManagerDropboxActivity.this, "clipboard_operation",-1);        
  	       // With an empty clipboard, or an operation other than 0 or 1, no call is made and
  	       // failed stays false.
  	       if (clipboardItems!=null && clipboardItems.size()>0) {	  	     	
  	       if (operation==0) {
      			// One try wraps the whole loop, so the first failure skips the remaining items;
      			// unlike DeleteTask, later items are not attempted.
      			try	{
      	     for (FileItem temp :clipboardItems) {
      	         // At the root currentPath is rewritten to "" so that the target path gets a
      	         // single slash.
      	         if (currentPath.contentEquals("/")) { 
       	    	        currentPath="";                                        
       	    	        }        	         		
      		   // Example: an item named "x.txt" pasted while in "/B" targets "/B/x.txt"; at the
      		   // root it targets "/x.txt".
      		   dropboxClient.a().b(temp.path, currentPath + "/" + temp.name);
      		   }
      			} catch (Exception e) {	failed = true; }		   
      		   } 
  	       if (operation==1) {
       			      try   {
         	     for (FileItem temp :clipboardItems) {
      	         if (currentPath.contentEquals("/")) { 
       	    	        currentPath="";                                        
       	    	        }             	         	
      			  dropboxClient.a().a(temp.path, currentPath + "/" + temp.name);
      			      }
         	     } catch (Exception e)	{
				failed = true;
    	           	} }
  	       }} catch (Exception e) {
  			FirebaseCrash.report(e);
		}
   		 		    				
        return null;
      }
      	   /**
      	    * Main-thread step of publishProgress; it shows the activity's loading bar.
      	    */
      	   protected void showPasteProgress(Void... md) {
    		 try      {
                 if (loadingBar != null) {
    		 loadingBar.setVisibility(View.VISIBLE);
                 }   } catch (Exception e) { }       	    	
    	    	}
    	    	
    	}

    // Wraps an output stream and reports the number of bytes written so far.
    public static class ProgressOutputStream extends OutputStream {
		 
		  public interface ProgressListener {  
		    void onProgress(long current, long max);  
		  }  

		  /**
		   * Expected byte count, passed through to the listener unchanged and never compared with
		   * written.
		   */
		  private long total;  
		  /**
		   * Running count of bytes handed to out since construction.
		   */
		  private long written;  
		  private OutputStream out;  
		  private ProgressListener listener;  


		  /**
		   * total may be 0; DownloadTask shows no progress in that case.
		   */
		  public ProgressOutputStream(long total, OutputStream out, ProgressListener listener) {  
		    this.out = out;  
		    this.listener = listener;  
		    this.written = 0;  
		    this.total = total;  
		  }  

		  @Override
		  public void write(byte[] buf, int off, int len) throws IOException {  
		    // The count is added only after the write returns, so a write that throws is not
		    // counted.
		    out.write(buf, off, len);  
		    progress(len);  
		  }  

		  @Override
		  public void write(byte[] buf) throws IOException {  
		    out.write(buf);  
		    progress(buf.length);  
		  }  

		  @Override
		  public void write(int oneByte) {	
			  // Unlike the array overloads, errors from out are swallowed here and the byte is
			  // still counted.
			  try { out.write(oneByte); }
			  catch (Exception e) {}
		    progress(1);  
		  }  

		  /**
		   * Calls the listener on every write with the cumulative count. Example: with total 1000,
		   * writes of 400 and 600 report (400, 1000) and then (1000, 1000).
		   */
		  private void progress(int count) {  
		    written += count;  
		    listener.onProgress(written, total);  
		  }  
		}

    
}
