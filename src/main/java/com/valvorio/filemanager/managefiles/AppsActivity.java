/*
 * Lists installed apps that are not system apps, with each app's APK size and version, and loads
 * them in a background task while showing progress. LoadAppsTask.collectApps scans the package
 * manager off the UI thread. It passes each app through addApp, which adds it to the shared apps
 * list on the UI thread, and it publishes a running index. updateProgress builds the adapter on
 * the first real tick and refreshes it on later ticks. showResults lets a tapped row open a dialog
 * to share its APK or open its package. AppListAdapter loads icons lazily in one task per row, and
 * the back paths may show an interstitial ad, capped by a counter in AppGlobals.
 */
package com.valvorio.filemanager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppFileManager;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Activity for the app list; the lint suppressions cover the API-level checks around setBackground
 * and the HashMap with non-int keys.
 */
@SuppressLint({ "NewApi", "UseSparseArrays" })
public class AppsActivity extends Activity {

    private AppListAdapter adapter;
    // Shared list of scanned apps, created anew by each scan; addApp adds to it only on the UI
    // thread, and the adapter reads it directly, so sorting or adding is followed by
    // notifyDataSetChanged.
    private ArrayList<AppInfo> apps;
    // Set when the user opens an app from the dialog, so that onResume runs a fresh scan once on
    // return and then clears it.
    private boolean reloadNeeded;
    // Filled during a scan with keys of the form "packageName|versionCode", each mapped to true.
    private HashMap<String, Boolean> appKeys;
    private PackageManager packageManager;
    private RelativeLayout menuView;
	private ListView listView;
	// Static, so once an icon load runs out of memory, no later adapter in this process starts
	// icon loads again.
	private static boolean lowMemory;
	private InterstitialAd interstitialAd;

  // This comparator orders ascending by size and returns 0 for equal sizes.
  private static Comparator<AppInfo> sizeComparator = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo object1, AppInfo object2) {
            int result;
            result = Double.compare(object1.size, object2.size);
            return result;
        }
    };
    
    // Orders case-insensitively by the label from the package manager.
    private static Comparator<AppInfo> nameComparator = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo object1, AppInfo object2) {
            return object1.label.compareToIgnoreCase(object2.label);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.apps_list);
		
    	// Tracker setup failures are swallowed so the list still loads.
    	try{
    	// init tracker    
    		AppFileManager application = (AppFileManager) getApplication();
        	application.getTracker(AppFileManager.TrackerType.APP_TRACKER);
        	// Only opts out when the analytics preference is off and the app is not yet opted out;
        	// nothing here opts back in.
        	if(!FileUtils.getBooleanPref(this, "analytics", true)&&!GoogleAnalytics.getInstance(this).getAppOptOut()){
                GoogleAnalytics.getInstance(this).setAppOptOut(true);
            }
    	}   
		catch(Exception e){
		} 
    	TextView tt = (TextView)findViewById(R.id.titletext);
 	   	FileUtils.applyFont(tt,this);
 	   	// The scan starts before the ad request, so the list does not wait on ad setup.
 	   	new LoadAppsTask().execute();
 	   	loadAd();
    }

    private void loadAd() {
	   	if(FileUtils.getBooleanPref(AppsActivity.this, "ads", true)){
	        try{
	     		  // At most two interstitials are shown per run: interstitialsShown is raised each
	     		  // time one is shown in goBack or onBackPressed.
	     		  if(FileUtils.getBooleanPref(AppsActivity.this, "ads", true)&&AppGlobals.interstitialsShown<2){
	     	  			// Keeps an ad that has already loaded and builds a fresh one only when
	     	  			// none exists or the last one has not loaded.
	     	  			if(interstitialAd==null||(interstitialAd!=null && !interstitialAd.isLoaded())){
	     	  				interstitialAd = new InterstitialAd(AppsActivity.this); 
		     	  			 interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		     	  			 interstitialAd.loadAd(FileUtils.buildAdRequest());
	     	  			 
	     	  			}
	     	  		}
	     	   }catch(Exception e){
     	   }
		}   	
	}

    // Called from the background scan; posting to the UI thread keeps every change to apps on the
    // thread where the adapter reads it. The icon is left null so the adapter fetches it later.
    private void addApp(final String label, final long size, final String versionName, final int versionCode, final String pName, final String path) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AppInfo ai = new AppInfo();
                    ai.label = label;
                    ai.size = size;
                    ai.versionName = versionName;
                    ai.versionCode = versionCode;
                    ai.packageName = pName;
                    ai.path = path;
                    apps.add(ai);
                } catch (Exception e) {
                }
            }
        });
    }
    
    // index starts at -1, so the first publish (-1) binds views, the second (0) creates the
    // adapter, and later values are counts used for the percentage.
    class LoadAppsTask extends AsyncTask<Void, Integer, Void> {
        int index;
		int total;
		ProgressBar mProgress;
    	TextView mTitle;

        @Override 
        protected void onPreExecute(){
           // Reset on each run, since onResume can start a new task for a reload.
           index=-1; 
        }  
        
        @Override 
        protected Void doInBackground(Void... res) {
            return collectApps(res);
        }

        @Override 
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override 
        protected void onPostExecute(Void result) {
        	showResults(result);
        }
        
        /**
    	 * Display results Async Task 
    	 */
        protected void showResults(Void result){
       	 // onPostExecute already runs on the UI thread; the clicked row's holder supplies the
       	 // APK path to share and the package name to open.
       	 runOnUiThread(new Runnable() {
                public void run() {
               	 try{
             		   // The click listener is attached only when the scan found at least one app.
             		   if (apps != null && !apps.isEmpty()&&listView!=null) {
             			  	listView.scheduleLayoutAnimation();
             			  	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             		              	@Override
             		              	public void onItemClick(AdapterView<?> arg0, View view, int index, long id) {
             		              		
             		              		final ViewHolder holder = (ViewHolder) view.getTag();
             		              		if (holder != null) {
             		              			final Dialog dialog = FileUtils.createDialog(AppsActivity.this,R.layout.custom_dialog_36, true);
             		              			  try{
									               ((TextView)dialog.findViewById(R.id.textView0)).setText(holder.labelView.getText().toString());
									               ((TextView)dialog.findViewById(R.id.textView0)).setSelected(true);
									               // The AppInfo comes from the tag that getView put on
									               // the label view; its icon may still be null if the
									               // row's icon task has not finished.
									               AppInfo ai = (AppInfo)holder.labelView.getTag();
									               // setBackground needs API 16, so older releases use
									               // the deprecated setBackgroundDrawable.
									               if(Build.VERSION.SDK_INT>15)((ImageView)dialog.findViewById(R.id.app_icon)).setBackground(ai.icon);
									   	  		else ((ImageView)dialog.findViewById(R.id.app_icon)).setBackgroundDrawable(ai.icon);
									   	  	
             		                  		   final TextView pointer1 = (TextView)dialog.findViewById(R.id.textView1);
             		                  		   final TextView pointer2 = (TextView)dialog.findViewById(R.id.textView2);
         									   FileUtils.applyFont((TextView)dialog.findViewById(R.id.textView0),AppsActivity.this);
         									   FileUtils.applyFont(pointer1,AppsActivity.this);
     			                  		   FileUtils.applyFont(pointer2,AppsActivity.this);
             		                 		   pointer1.setOnClickListener(new View.OnClickListener() {
         			                  			@Override
         										public void onClick(View v) {
         											// Shares the APK file whose path was copied into the
         											// holder in getView.
         											FileUtils.shareFile(AppsActivity.this,holder.path);
         			                  				dialog.dismiss();
         										}
             		                  		   });
             		                  		   pointer2.setOnClickListener(new View.OnClickListener() {
         			                  			@Override
         										public void onClick(View v) {
         			                  				FileUtils.openFile(AppsActivity.this,holder.packageName);
         			                  				// Flags a rescan so onResume refreshes the list when
         			                  				// the user comes back.
         			                  				reloadNeeded = true;
         			                  				dialog.dismiss();
         										}
             		                  		   });
             		                 		   ((Button)dialog.findViewById(R.id.button1)).setOnClickListener(new
             		                 				   View.OnClickListener() {
             			                  			@Override
             											public void onClick(View v) {dialog.dismiss();}
             		                 		   		});
             		                 		  
             		              			  }catch(Exception e){
             		              				  
             		              			  }
             		              			dialog.show();	  		
             		              		}
             		              }
             		          });
             		   }
             		   // The spinner hides and the title drops the percentage, whether or not any
             		   // apps were found.
             		   if(mProgress!=null)mProgress.setVisibility(View.GONE);
             		   mTitle.setText(getString(R.string.apps));
            	 }catch(Exception e){
                	 // ignore
                 }
               }
		    });
       }
       
      /**
    	 * Main Async Task for loading apps
    	 * 
    	 */
       protected Void collectApps(Void... res) {
        // AsyncTask threads run at background priority; raising it to normal speeds up the scan.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        try {
            // Publishes -1, which makes updateProgress bind views, and moves index to 0.
            publishProgress(index++);
            apps = new ArrayList<AppInfo>();
            packageManager = getPackageManager();
            appKeys = new HashMap<String, Boolean>();
            // Flag 0 requests no extra metadata; labels and icons are loaded on demand.
            List<ApplicationInfo> packages= packageManager.getInstalledApplications(0);
            total = packages.size();
            for (ApplicationInfo packageInfo : packages){
            	try{ 
            		PackageInfo pi = packageManager.getPackageInfo(packageInfo.packageName, 0);
            		// Apps that are system apps or updated system apps are skipped, but they still
            		// advance the progress count.
            		if ((pi.applicationInfo.flags &(ApplicationInfo.FLAG_UPDATED_SYSTEM_APP |ApplicationInfo.FLAG_SYSTEM)) !=0){
            			// system app, skip.
            			publishProgress(index++);
            			continue;
            		}
            		// The file manager's own package is skipped without publishing progress.
            		if (pi.packageName.contentEquals("com.valvorio.filemanager")) {
            			// excluding ourself
            			continue;
            		} 
                    if (pi.applicationInfo.publicSourceDir.endsWith(".apk")==false){   	        	      
            			publishProgress(index++);
            			continue;
            		}
                    // The APK file's length in bytes becomes the size shown in the row.
                    File file;
                    if (pi.applicationInfo.publicSourceDir != null) {
                        file = new File(pi.applicationInfo.publicSourceDir);
                    } else {
                        file = new File(pi.applicationInfo.sourceDir);
                    }
                    String label = pi.applicationInfo.loadLabel(packageManager).toString();
                    // Key example: version 12 of package a.b gives "a.b|12".
                    appKeys.put(pi.packageName + "|" + pi.versionCode, true);
                    addApp(label, file.length(), pi.versionName, pi.versionCode, pi.packageName, file.getAbsolutePath());
                    // Each published value after 0 is how many packages have been processed so
                    // far, which updateProgress turns into a percentage.
                    publishProgress(index++);
            	}catch(Exception e){
            		// ignore
            	}
            }
        } catch (Exception e) {
			// Outer failures go to crash reporting; the task still returns null, so showResults
			// runs and hides the spinner.
			FirebaseCrash.report(e);
        }
        return null;
    } 
       protected void updateProgress(Integer... values) {
    	   try{
    		   // On -1 the views are looked up and cached in the task, and the list stays hidden
    		   // until data arrives.
    		   if(values[0]==-1){
    		    	listView = (ListView) findViewById(R.id.listview1);
    		    	listView.setVisibility(View.GONE);
    		   	 	mTitle = (TextView)findViewById(R.id.titletext);
    		    	mProgress = (ProgressBar)findViewById(R.id.progress_loader); 
    		   }
    		   // On 0 the adapter is built on the apps list created by this scan, so later
    		   // additions only need a notify.
    		   if(values[0]==0){
    			   mProgress.setVisibility(View.VISIBLE);
    			   mTitle.setText(getString(R.string.loading));
    			   listView.setVisibility(View.VISIBLE);
        	       Animation animation = AnimationUtils.loadAnimation(AppsActivity.this,R.anim.fade_in);
        	       listView.startAnimation(animation);
        		   adapter = new AppListAdapter(AppsActivity.this, R.layout.app_row_list,apps);
                   listView.setCacheColorHint(0);
                   listView.setAdapter(adapter);
        	 }else{
                   if(adapter!=null){
                	   adapter.notifyDataSetChanged();
                	   long percent = 0;
                	   // Example: with total 120 and value 30, 3000/120 gives 25, so the title
                	   // reads the loading text followed by "  25 %"; the total>0 check avoids
                	   // dividing by zero.
                	   if(total>0) percent = values[0]*100L/total;  
                	   mTitle.setText(getString(R.string.loading)+"  "+String.valueOf(Math.round(percent))+" %");
                   }
    		   }
    	   }catch(Exception e){
		       // ignore
		   }
       }
    }
  
    // Overlays the sort menu on the content frame, padded down by the title bar height so the bar
    // stays visible above it.
    public void OnClickShowMenu(View view){
    	try{
    		FrameLayout rootFrame = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
	    	RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
	    	menuView = (RelativeLayout) View.inflate(this, R.layout.menu_2, null);
	    	RelativeLayout maintitlebar = (RelativeLayout)findViewById(R.id.maintitlebar);
	    	menuView.setPadding(0, maintitlebar.getHeight(), 0, 0);
	    	rootFrame.addView(menuView,relativeParams);
	    	Animation animation = AnimationUtils.loadAnimation(this,R.anim.fade_in);
	    	menuView.startAnimation(animation);
    	}catch(Exception e){
    		
    	}
    }
    
    // Sorts the shared list in place; the adapter holds the same list, so a notify redraws it. The
    // menu closes after any click handled here.
    public void OnClickPrefs(View view)
    {
    	try{
    		switch(view.getId()){
    		case R.id.menu_sort_by_name:
    	    	Collections.sort(apps, nameComparator);
    	        adapter.notifyDataSetChanged();
    			break;
    		case R.id.menu_sort_by_size:
    	    	Collections.sort(apps, sizeComparator);
    	        adapter.notifyDataSetChanged();
    			break;
    		}
    		OnClickHideMenu(null);
    	}catch(Exception e){
    		
    	}
    }
    
	 // May show a loaded interstitial before finishing, as long as fewer than two have been shown
	 // per process; the count is shared through AppGlobals with onBackPressed.
	 public void goBack(View view){
		   try{
		   if(AppGlobals.interstitialsShown<2&&interstitialAd!=null&&interstitialAd.isLoaded()){interstitialAd.show();AppGlobals.interstitialsShown++;}
		   }catch(Exception e){}
		   finish();
		   overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	 } 
	    
	 public void OnClickShowPrefs(View view){
	 
	 }
	 
    // Per-app row data; size holds bytes as a double, and icon is filled in lazily by the adapter.
    protected class AppInfo {

        protected String label;
        protected String packageName;
        protected String versionName;
        protected int versionCode;
        protected double size;
        protected Drawable icon;
        protected String path;
    }
	    
    // Returning false means no options menu is shown.
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		OnClickShowPrefs(null);
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This is left intentionally blank
		return false;
	}
	
	// Removes the overlay from its parent and clears the reference, so a second call does nothing.
	public void OnClickHideMenu(View view){
	   	 try{
	   		 if(menuView!=null){
	   			menuView.setVisibility(View.INVISIBLE);
		   		Animation animation = AnimationUtils.loadAnimation(this,R.anim.fade_out_2);
		   		menuView.startAnimation(animation);
		   		((ViewManager)menuView.getParent()).removeView(menuView);
		   		menuView = null;
	   		 }
	   	 }catch(Exception e){
	   			
	   	 }	
    }

	@Override
    public void onBackPressed() 
    {	
    	try{
    		if(AppGlobals.interstitialsShown<2&&interstitialAd!=null&&interstitialAd.isLoaded()){interstitialAd.show();AppGlobals.interstitialsShown++;}
    	}catch(Exception e){}
    	super.onBackPressed();
    	overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }
    
	@Override
    protected void onResume() {
    	 super.onResume();
        // Clearing the flag before starting the task means one return triggers one rescan.
        if (reloadNeeded) {
        	reloadNeeded = false; 
        	new LoadAppsTask().execute();
       }
    }

	@Override
	protected void onStart() {
		super.onStart();
		if(FileUtils.getBooleanPref(this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(FileUtils.getBooleanPref(this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
  
    // Cached on each row view; it copies the package name and path so the click dialog can act
    // without reaching back into the adapter.
    class ViewHolder {
        TextView labelView;
        TextView sizeView;
        ImageView iconView;
        int position;
        String packageName;
        int versionCode;
        String path;
    }
    

    // items is the same list object passed in, which is apps at the time the adapter was built.
    protected class AppListAdapter extends ArrayAdapter<AppInfo> {
			
		private ArrayList<AppInfo> items;
		/**
		 * A single field reused by every getView call; each icon task keeps its own copy of the
		 * holder it started with.
		 */
		private ViewHolder holder;
		PackageInfo packageInfo;
	    private Drawable defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);
	    private Drawable loadedIcon;
		public AppListAdapter(Context context, int textViewResourceId, ArrayList<AppInfo> objects) {
			super(context, textViewResourceId, objects);
			items=objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
   	
		View view=convertView;
		
		try{
			// A recycled row already carries its holder, so inflating and view lookups happen once
			// per row view.
			if (view != null) {
	            holder = (ViewHolder) view.getTag();
	        } else {
	            LayoutInflater vi = (LayoutInflater) AppsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(R.layout.app_row_list, parent,false);
	            holder = new ViewHolder();
	            holder.iconView = (ImageView) view.findViewById(R.id.app_icon);
	            holder.labelView = (TextView) view.findViewById(R.id.textview1);
	            holder.labelView.setSelected(true);
	            holder.sizeView = (TextView) view.findViewById(R.id.textview3);
	            holder.sizeView.setSelected(true);
	            view.setTag(holder);
	        }
			final AppInfo item = items.get(position);
	        if(item!=null){
	        	holder.labelView.setTag(item);
	        	holder.position = position;
	        	holder.packageName = item.packageName;
	        	holder.versionCode = item.versionCode;
	        	holder.path = item.path;
	        	if(item.icon!=null){
		        	 if(Build.VERSION.SDK_INT>15)holder.iconView.setBackground(item.icon);
		   	  		 else holder.iconView.setBackgroundDrawable(item.icon);	  		
	        	}else{
		        	 if(Build.VERSION.SDK_INT>15)holder.iconView.setBackground(defaultIcon);
		   	  		 else holder.iconView.setBackgroundDrawable(defaultIcon);	 
	        	}
	        	holder.labelView.setText(item.label);
	        	// Bytes become megabytes with one decimal: 5,400,000 / 1,048,576 is about 5.15,
	        	// times 10 rounds to 51, and dividing by 10.0 gives "5.1 MB | " plus the version
	        	// name.
	        	holder.sizeView.setText(String.valueOf(Math.round((item.size/1024/1024)*10)/10.0)+" MB | "+item.versionName);
	        	 // An icon is fetched only when none is cached and no earlier load ran out of
	        	 // memory.
	        	 if (item.icon == null && !lowMemory) {
	                 new AsyncTask<ViewHolder, Void, Drawable>() {
	                     private ViewHolder holder;
	                     @Override
	                     protected Drawable doInBackground(ViewHolder... holder) {
	                        // The task keeps the holder it was given, since the adapter's holder
	                        // field changes with every row drawn.
	                        this.holder = holder[0]; 
	                        try {
                            	packageInfo = packageManager.getPackageInfo(this.holder.packageName, 0);
                        	} catch (PackageManager.NameNotFoundException e) {
                        		// A package that has since disappeared gets the default icon.
                        		return defaultIcon;
                        	}
                        	try {
                            	loadedIcon = packageInfo.applicationInfo.loadIcon(packageManager);
                        	} catch (Exception ex) {
                            	loadedIcon = null;
                        	}
	                       return loadedIcon;
	                     }
	                     @Override
	                     protected void onPostExecute(Drawable result) {
	                         super.onPostExecute(result);
	                         int tmp = this.holder.position;
	                         try{
		                         // Rows are recycled, so the icon is applied only if the holder
		                         // still shows the position this task was started for. For
		                         // example, if the row now shows position 7 while a load for
		                         // position 2 finishes, nothing is set and position 2 loads again
		                         // later.
		                         if ((tmp) == position) {
		                             if(Build.VERSION.SDK_INT>15)holder.iconView.setBackground(result);
		   	  						 else holder.iconView.setBackgroundDrawable(result);	
		                             item.icon = result;
		                         }
	                         }catch(OutOfMemoryError e){
	                        	 // After an out-of-memory error, later icon loads are turned off
	                        	 // and the screen closes.
	                        	 lowMemory = true;
		                         finish();	
	                         }
	                     }
	                   }.execute(holder);
	            }
	         }
		}catch(Exception e){
			// ignore
		}
		return view;
	   }
	}
 
}
