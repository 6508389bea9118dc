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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileDeleter;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.ShellHelper;
import com.valvorio.filemanager.manage.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The lint suppression lets calls from newer API levels such as setBackground compile here;
 * FileAdapter picks between them with Build.VERSION checks at run time.
 */
@SuppressLint("NewApi")
public class VideoListDetailActivity extends Activity {

	/**
	 * Cache of found video paths. LoadFilesTask searches only while it is empty, and rename and
	 * DeleteTask edit it directly so that later loads show the change without searching again.
	 */
	public ArrayList<String> videoPaths;
	/**
	 * Starts as the localized label string, not a filesystem path; showPathBar splits it on "/" to
	 * build the breadcrumb, and breadcrumb taps replace it.
	 */
	private String currentPath;
	private ListView listView;
	private GridView gridView;
	private ProgressBar loadingBar;
	private Animation fadeInAnimation;
	private InterstitialAd interstitialAd;
	/**
	 * True from showSelectMenu until OnClickSelectDone. The click listeners read it to decide
	 * between toggling a row's selection and opening the file.
	 */
	private boolean selectMode;
	/**
	 * Flipped by each OnClickSelectAll, so presses alternate between selecting every row and
	 * clearing the selection.
	 */
	private boolean allSelected;
	private RelativeLayout selectBar;
	private RelativeLayout actionMenu;
	private RelativeLayout clipboardMenu;
	/**
	 * Rows behind the adapter. They are cleared in LoadFilesTask.onPreExecute and refilled only on
	 * the UI thread through addItem.
	 */
	private ArrayList<FileItem> items;
	/**
	 * Selected file paths in the order they were picked. Rename, open with and share use element 0
	 * only, which is why the menu hides rename and share when more than one path is selected.
	 */
	public ArrayList<String> selectedPaths;
	private FileAdapter adapter;
	private TextView selectedCountText;
	/**
	 * Non-null only while the delete confirmation overlay is attached; onBackPressed closes that
	 * overlay before anything else.
	 */
	private RelativeLayout deleteDialogLayout;
	/**
	 * Read once here and used by LoadFilesTask to format each row's date.
	 */
	private String datePattern;
	private Parcelable listState;
	private boolean restoreListState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_layout);
        FileUtils.applyFont((TextView) findViewById(R.id.titletext), this);
		currentPath = getString(R.string.video);
		items = new ArrayList<FileItem>();
		selectedPaths = new ArrayList<String>();
		videoPaths = new ArrayList<String>();
		// A changed date preference takes effect only when the activity is created again;
		// showFileInfo reads the preference on its own.
		datePattern = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
		try {
			// A value of 0 means list mode and 1 means grid mode, as written by OnClickSortList
			// and OnClickSortGrid; the button for the mode already active is the one hidden. A
			// missing view only skips this step, through the catch.
			int sortType = FileUtils.getIntPref(this, "sort_type_music", 0);
			if(sortType == 0) {
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			} else {
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			}
		} catch (Exception e1) {}
		
		// Starts the first load; the task reads sort_type_music itself when it is constructed to
		// pick list or grid.
		new LoadFilesTask().execute(currentPath);
        loadAds();
	}
	
	/**
	 * Click handler for the back control; it follows the same ad rule as the final branch of
	 * onBackPressed and then closes the screen.
	 */
	public void goBack(View v) {
		try {
			// AppGlobals.interstitialsShown is shared by the whole process. The interstitial can be
			// shown only while the count is below 2, and each show adds one, so at most two shows
			// pass this check.
			if(AppGlobals.interstitialsShown < 2 && interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.show();
				AppGlobals.interstitialsShown++;
			}
		} catch(Exception ue) {}
		// finish runs whether or not the interstitial was shown; the ad is a separate full-screen
		// display.
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	/**
	 * Does nothing when the "ads" preference is false. Otherwise it prepares an interstitial for
	 * later back navigation and loads the banner in the layout.
	 */
	private void loadAds() {
		if(FileUtils.getBooleanPref(this, "ads", true)) {
			try {
        		// A new interstitial is built only while fewer than two have been shown and there
        		// is no loaded one, so an ad that already loaded is kept for goBack or
        		// onBackPressed.
        		if(FileUtils.getBooleanPref(this, "ads", true) && AppGlobals.interstitialsShown < 2 && (interstitialAd == null || (interstitialAd != null && !interstitialAd.isLoaded()))) {
        			interstitialAd = new InterstitialAd(this);
        			interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    				interstitialAd.loadAd(FileUtils.buildAdRequest());
        		}
        	} catch(Exception e) {}
			try {
				final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);
				adView.setVisibility(View.VISIBLE);
				AdListener adListener = new AdListener(){
					public void onAdLoaded() {}
					public void onAdFailedToLoad(int errorCode) {  
						try {
							// Hiding the banner on a failed load keeps the empty ad view from
							// taking up layout space.
							adView.setVisibility(View.GONE);
						} catch(Exception e) {}
					}
				};
				adView.setAdListener(adListener);
				adView.loadAd(FileUtils.buildAdRequest());
			} catch(Exception e1) {}
		}
	}
	
	/**
	 * Binds a new FileAdapter over items to the list, wires tap and long-press selection, then
	 * swaps the grid out for the list and hides the spinner. Exceptions are swallowed, so a
	 * failure leaves the previous view state in place.
	 */
	private void showListView() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			final int detailColor = getResources().getColor(R.color.f_color_14);
			adapter = new FileAdapter(this, R.layout.folder_file_row_list, items);
			// listView is first assigned in LoadFilesTask.onPreExecute, so before any load runs
			// this returns without binding anything.
			if(listView == null || adapter == null) return;
			listView.setCacheColorHint(0);
			listView.setAdapter(adapter);
			if(listState != null && restoreListState) {
				listView.onRestoreInstanceState(listState);
			}
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View convertView, final int position, long id) {
					// Click listeners already run on the UI thread, so runOnUiThread executes this
					// body at once.
					VideoListDetailActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ViewHolder holder = (ViewHolder) convertView.getTag();
							if(selectMode) {
								// getView stores the row's FileItem as the icon's tag, so the item
								// and holder.path name the same file.
								FileItem item = (FileItem) holder.icon.getTag();
								if(selectedPaths.contains(holder.path)) {
									holder.name.setTextColor(normalColor);
									holder.description.setTextColor(detailColor);
									holder.description2.setTextColor(detailColor);
									selectedPaths.remove(item.path);
								} else {
									holder.name.setTextColor(selectedColor);
									holder.description.setTextColor(selectedColor);
									holder.description2.setTextColor(selectedColor);
									selectedPaths.add(item.path);
								}
								// The counter shows the selection size followed by the localized
								// label, for example 3 after three taps on different rows.
								selectedCountText.setText(selectedPaths.size() + " " + getString(R.string.selected));
							} else {
								openFile(holder.path);
							}
						}
					});
				}
			});
			
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View convertView,
						int position, long id) {
					// Entering selection mode clears selectedPaths, so a long press in normal mode
					// leaves exactly one selected path, the pressed row, and the counter shows 1.
					if(!selectMode) {
						showSelectMenu(null);
					}
					ViewHolder holder = (ViewHolder) convertView.getTag();
					if(holder != null) {
						FileItem item = (FileItem) holder.icon.getTag();
						if(!selectedPaths.contains(item.path)) {
							selectedPaths.add(item.path);
							holder.name.setTextColor(selectedColor);
							holder.description.setTextColor(selectedColor);
							holder.description2.setTextColor(selectedColor);
							selectedCountText.setText(selectedPaths.size() + " " + getString(R.string.selected));
						}
					}
					// Returning true consumes the long press so the row's tap handler does not
					// also fire and toggle it back off.
					return true;
				}
			});
			
			// The grid is hidden before the list is shown because both occupy the same area.
			gridView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			listView.startAnimation(fadeInAnimation);
			
			loadingBar = (ProgressBar) findViewById(R.id.barloading);
			if(loadingBar != null) loadingBar.setVisibility(View.GONE);
		} catch(Exception e) {}
	}
	
	/**
	 * Grid version of showListView. Grid rows have only an icon and a name, so only the name is
	 * recoloured on selection.
	 */
	private void showGridView() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			adapter = new FileAdapter(this, R.layout.folder_file_row_grid, items);
			listView.setVisibility(View.INVISIBLE);
			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.background_v12);
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
					ViewHolder holder = (ViewHolder) convertView.getTag();
					if(selectMode) {
						FileItem item = (FileItem) holder.icon.getTag();
						if(selectedPaths.contains(holder.path)) {
							holder.name.setTextColor(normalColor);
							selectedPaths.remove(item.path);
						} else {
							holder.name.setTextColor(selectedColor);
							selectedPaths.add(item.path);
						}
						selectedCountText.setText(selectedPaths.size() + " " + getString(R.string.selected));
					} else {
						openFile(holder.path);
					}
				}
			});
			
			// Unlike the list version, this only enters selection mode. It adds nothing to
			// selectedPaths and returns false, so the press is not marked as consumed.
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(!selectMode) showSelectMenu(null);
					return false;
				}
			});
			
			loadingBar = (ProgressBar) findViewById(R.id.barloading);
			if(loadingBar != null) loadingBar.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.startAnimation(fadeInAnimation);
		} catch(Exception e) {}
	}
	
	/**
	 * Chooses a viewer from the path's ending with case-sensitive endsWith checks, so "clip.MP4"
	 * or "clip.mkv" falls through to the chooser dialog at the end.
	 */
	private void openFile(final String path) {
		try {
			if(path == null) return;
	    	if (path.endsWith(".apk")) {
				FileUtils.installApk(this, path);
			} else if(path.endsWith(".txt")) {
				FileUtils.openAsText(this, path);
	    	} else if(path.endsWith(".png") || path.endsWith(".jpg")) {
	    		FileUtils.openAsImage(this, path);
	    	} else if(path.endsWith(".mp3") || path.endsWith(".wav")) {
	    		FileUtils.openAsAudio(this, path);
	    	} else if(path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp")) {
	    		// The video player reads its path from AppGlobals.videoPath, which must be set
	    		// before the activity starts.
	    		AppGlobals.videoPath = path;
	    		Intent intent = new Intent(this, VideoPlayerActivity.class);
			    startActivity(intent);
	    	} else if(path.endsWith(".zip")) {
	    		FileUtils.openZip(this, path);
	    	} else {
	    		// Any other extension shows a dialog of viewer choices; each choice opens the file
	    		// with that handler and then dismisses the dialog.
	    		final Dialog dialog = FileUtils.createDialog(this, R.layout.custom_dialog_9, true);
	    		try {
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
							FileUtils.openAsText(VideoListDetailActivity.this, path);
							dialog.dismiss();
						}
	    			});
	    			((TextView) dialog.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FileUtils.openAsImage(VideoListDetailActivity.this, path);
							dialog.dismiss();
						}
	    			});
	    			((TextView) dialog.findViewById(R.id.audio)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FileUtils.openAsAudio(VideoListDetailActivity.this, path);
							dialog.dismiss();
						}
	    			});
	    			((TextView) dialog.findViewById(R.id.video)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FileUtils.openAsVideo(VideoListDetailActivity.this, path);
							dialog.dismiss();
						}
	    			});
	    			((TextView) dialog.findViewById(R.id.general)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FileUtils.openWith(VideoListDetailActivity.this, path);
							dialog.dismiss();
						}
	    			});
		    		dialog.show();
	    		} catch(Exception e) {
	    			// A failure while setting up the dialog is reported, and the dialog is then
	    			// not shown.
	    			FirebaseCrash.report(e);
	    		}
	    	}
		} catch(Exception e) {
			FirebaseCrash.report(e);
		}
	}
	
	/**
	 * Called from LoadFilesTask's background thread. Posting the append to the UI thread keeps
	 * items from changing off the thread the adapter reads it on. These posts are queued before
	 * the task delivers its result, so the rows exist by the time showFiles sorts them.
	 */
	private void addItem(final Drawable drawable, final String fileName, final String formattedSize, final String dateFormat, final String filePath) {
		this.runOnUiThread(new Runnable() {
		    public void run() {
		    	FileItem item = new FileItem();
		    	item.icon = drawable;
		    	item.name = fileName;
		        item.size = formattedSize;
		        item.date = dateFormat;
		        item.path = filePath;
		        items.add(item);
		    }
		});
	}
	
	/**
	 * Same as addItem but appends to the given list; DeleteConfirmTask uses it to fill its own
	 * list.
	 */
	private void addItemToList(final Drawable drawable, final String fileName, final String formattedSize, final String dateFormat, final String filePath, final ArrayList<FileItem> list) {
		this.runOnUiThread(new Runnable() {
		    public void run() {
		    	FileItem item = new FileItem();
		    	item.icon = drawable;
		    	item.name = fileName;
		        item.size = formattedSize;
		        item.date = dateFormat;
		        item.path = filePath;
		        list.add(item);
		    }
		});
	}
	
	/**
	 * Rebuilds the breadcrumb from scratch. The first element returns to the main screen. Each
	 * non-empty segment of currentPath then gets a view tagged with the path accumulated so far,
	 * for example "a/b" gives tags "/a" and "/a/b". A leading "/" yields an empty first segment,
	 * which is skipped.
	 */
	private void showPathBar() {
		try {
			LinearLayout newPath = (LinearLayout) findViewById(R.id.path);
	        if(newPath == null) {
	        	return;
	        }
	        newPath.removeAllViews();
	        if (currentPath != null) {
		        final String[] dirs = currentPath.split("/");
		        if (dirs != null) {
			        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout view = (LinearLayout) inflater.inflate(R.layout.path_elements,
			                (ViewGroup)newPath.getParent(), false);
			        TextView textView = (TextView)view.findViewById(R.id.path_text);
			        textView.setBackgroundResource(R.drawable.background_v11);
			        textView.setTag("MainScreenApp");
			        textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Setting ImagesListActivity.returnToMain before finishing passes the
							// request to return to the main screen on to that class, which reads
							// the flag.
							ImagesListActivity.returnToMain = true;
							VideoListDetailActivity.this.finish();
							overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
						}
			        });
			        newPath.addView(view);
			        String path = null;
			        for(String dir : dirs) {
			        	if(dir == null || dir.contentEquals("")) {
			        		continue;
			        	}
			        	if(path == null)
			        		path = "/" + dir;
			        	else
			        		path = path + "/" + dir;
			            LinearLayout view1 = (LinearLayout) inflater.inflate(R.layout.path_elements,
			                    (ViewGroup)newPath.getParent(), false);
			            TextView textView1 = (TextView)view1.findViewById(R.id.path_text);
			            FileUtils.applyFont(textView1, this);
			            textView1.setText(dir);
			            textView1.setTag(path);
			            // A segment whose text equals the images label behaves like back and
			            // finishes this screen.
			            if(dir.contentEquals(getString(R.string.images))) {
			            	textView1.setOnClickListener(new View.OnClickListener() {
			        			@Override
			        			public void onClick(View arg0) {
			        				VideoListDetailActivity.this.finish();
			        				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			        			}
			                });
			            } else {
			            	// Other segments set currentPath to their tag and reload.
			            	// doInBackground does not read its parameter; it rebuilds rows from
			            	// videoPaths, so only the path bar reflects the new currentPath.
			            	textView1.setOnClickListener(new View.OnClickListener() {
			        			@Override
			        			public void onClick(View arg0) {
			        				try {
			        					currentPath = (String) arg0.getTag();
			        				}  catch(Exception e) {
			        					currentPath = "/";
				        	        	new LoadFilesTask().execute(currentPath);
										return;
			        				}
			        	        	new LoadFilesTask().execute(currentPath);
			        	        }
			                });
			            }
			            newPath.addView(view1);
			        }
		        }
	        }
	        // Scrolling to the right end keeps the last, deepest segment visible when the bar is
	        // wider than the screen.
	        scrollPathToEnd();
		} catch(Exception e) {
			FirebaseCrash.report(e);
		}
    }
	
	/**
	 * The scroll is posted to the view's queue so it runs after the newly added segments are laid
	 * out; the extra thread only performs the post.
	 */
	private void scrollPathToEnd() {
    	final HorizontalScrollView scollView = (HorizontalScrollView) findViewById(R.id.path_scroll);
    	if(scollView != null) {
    		(new Thread(new Runnable() {
        		public void run() {
        			scollView.post(new Runnable() {
        				public void run() {
        					scollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
        				}
        			});
        		}
        	})).start();
    	}
    }
	
	public void OnClickShowPrefs(View v) {}
	
	/**
	 * Handles the action menu items and then closes the menu. Rename, open with and share use the
	 * first selected path. An empty selection makes get(0) throw, which the catch absorbs;
	 * OnClickShowMenu only opens the menu when something is selected.
	 */
	public void OnClickPrefs(View v) {
    	try {
    		switch(v.getId()) {
			case R.id.menu_details:
				showFileInfo();
				break;
			case R.id.menu_copy_to_cloud:
				FileUtils.copyToCloud(this, null, null, this, null);
				break;
			case R.id.menu_delete:
				(new DeleteConfirmTask()).execute();
				break;
			case R.id.menu_rename:
				renameFile(new File(selectedPaths.get(0)));
				break;
			case R.id.menu_zip:
				// This menu entry is relabelled "open with" in OnClickShowMenu and opens the first
				// selected file as video.
				FileUtils.openAsVideo(this, selectedPaths.get(0));
				break;
			case R.id.menu_share:
				FileUtils.shareFile(this, selectedPaths.get(0));
				break;
			}
    		OnClickHideMenu(null);
    	} catch(Exception e) {}
    }
	
    public void OnClickSortList(View v) {
    	try {
    		// The preference must be written before showListView, because the new FileAdapter
    		// reads sort_type_music when it is constructed to pick its row layout.
    		FileUtils.putIntPref(this, "sort_type_music", 0);
    		((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			showListView();
    	} catch(Exception e) {}
    }
    
    public void OnClickSortGrid(View v) {
    	try {
    		// Written before showGridView for the same reason: without it the adapter would still
    		// inflate list rows into the grid.
    		FileUtils.putIntPref(this, "sort_type_music", 1);
    		((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			showGridView();
    	} catch(Exception e) {}
    }
    
    public void OnClickSelectAll(View v) {
    	try {
    		allSelected = !allSelected;
    		selectedPaths.clear();
    		if(allSelected) {
    			for(FileItem item : items) {
    				selectedPaths.add(item.path);
    			}
    		}
    		// Rows are recoloured by getView from selectedPaths, so a data-set-changed notice is
    		// enough to show the new state.
    		adapter.notifyDataSetChanged();
    		selectedCountText.setText(selectedPaths.size() + " " + getString(R.string.selected));
    	} catch(Exception e) {}
    }
    
	/**
	 * Inflates a fresh action menu over the whole content frame, but only when something is
	 * selected. Cut and copy are always hidden, and the zip entry becomes "open with". selectBar
	 * must exist, because its height sets the top padding; without it the exception is caught and
	 * no menu appears.
	 */
	public void OnClickShowMenu(View v) {
		try {
			if(selectedPaths != null && selectedPaths.size() > 0) {
	    		FrameLayout container = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				actionMenu = (RelativeLayout) View.inflate(this, R.layout.menu_1, null);
				FileUtils.applyFont((TextView) actionMenu.findViewById(R.id.menu_cut), this);
				TextView textView = (TextView) actionMenu.findViewById(R.id.menu_copy_to_cloud);
				textView.setText(getString(R.string.copy_to) + " " + getString(R.string.cloud));
				FileUtils.applyFont(textView, this);
				FileUtils.applyFont((TextView) actionMenu.findViewById(R.id.menu_copy), this);
				FileUtils.applyFont((TextView) actionMenu.findViewById(R.id.menu_delete), this);
				FileUtils.applyFont((TextView) actionMenu.findViewById(R.id.menu_zip), this);
				FileUtils.applyFont((TextView) actionMenu.findViewById(R.id.menu_rename), this);
				FileUtils.applyFont((TextView) actionMenu.findViewById(R.id.menu_share), this);
				FileUtils.applyFont((TextView) actionMenu.findViewById(R.id.menu_details), this);
				
				if(selectedPaths != null && selectedPaths.size() > 1) {
					actionMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
					((TextView) actionMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);
					actionMenu.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
					((TextView) actionMenu.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
				}
				
				((TextView) actionMenu.findViewById(R.id.menu_cut)).setVisibility(View.GONE); 
				actionMenu.findViewById(R.id.line_menu_copy).setVisibility(View.GONE); 
				((TextView) actionMenu.findViewById(R.id.menu_copy)).setVisibility(View.GONE);
				((TextView) actionMenu.findViewById(R.id.menu_zip)).setText(R.string.open_with);
				
				// Padding by the select bar's height keeps the bar and its counter visible above
				// the menu.
				actionMenu.setPadding(0, selectBar.getHeight(), 0, 0); 
				container.addView(actionMenu, rlp);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				actionMenu.startAnimation(fadeInAnimation);
    		}
		} catch(Exception e) {}
    }
	
	/**
	 * Detaches the menu and nulls the field, so the next OnClickShowMenu inflates a new one and
	 * repeated calls do nothing.
	 */
	public void OnClickHideMenu(View v) {
		try {
			if(actionMenu != null) {
				actionMenu.setVisibility(View.INVISIBLE);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				actionMenu.startAnimation(fadeOutAnimation);
				((ViewManager)actionMenu.getParent()).removeView(actionMenu);
				actionMenu = null;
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
	
	/**
	 * Enters selection mode by adding a top bar to the content frame and clearing any earlier
	 * selection. Each call inflates another bar, so the callers check selectMode or selectBar
	 * first. selectedCountText must be set here before any selection handler writes to it.
	 */
	public void showSelectMenu(View v) {
    	try {
    		FrameLayout container = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectBar = (RelativeLayout) View.inflate(this, R.layout.select_on_top_elements, null);
			container.addView(selectBar, rlp);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			selectBar.startAnimation(fadeInAnimation);
			selectMode = true;
			if(selectedPaths != null) selectedPaths.clear();
			selectedCountText = (TextView) selectBar.findViewById(R.id.titletext);
			FileUtils.applyFont(selectedCountText, this);
		} catch(Exception e) {}
    }
    
    /**
     * Only enters selection mode when no bar is shown, and resets the counter to zero.
     */
    public void OnClickSelectMode(View v) {
    	try {
    		if(selectBar == null) {
    			showSelectMenu(null);
    			selectedCountText.setText("0 " + getString(R.string.selected));
    		}
		} catch(Exception e) {}
    }
    
	/**
	 * Leaves selection mode: it removes the bar, resets both flags, clears the selection, redraws
	 * the rows in normal colours and closes the action menu. Rename, DeleteTask and back
	 * navigation all end selection through here.
	 */
	public void OnClickSelectDone(View v) {
		try {
			if(selectBar != null) {
				selectBar.setVisibility(View.INVISIBLE);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectBar.startAnimation(fadeOutAnimation);
				((ViewManager)selectBar.getParent()).removeView(selectBar);
			}
			selectBar = null;
			selectMode = false;
			allSelected = false;
			selectedPaths.clear();
			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		} catch(Exception e) {}
	}
	
    /**
     * The DeleteTask constructor copies selectedPaths before the overlay is removed, so later
     * changes to the selection do not affect what is deleted.
     */
    public void OnClickDelete(View v) {
    	(new DeleteTask()).execute();
    	OnClickHideDeleteMenu(null);
    }
    
    public void OnClickHideDeleteMenu(View v) {
    	try {
        	if(deleteDialogLayout != null) {
        		deleteDialogLayout.setVisibility(View.INVISIBLE);
        		deleteDialogLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)deleteDialogLayout.getParent()).removeView(deleteDialogLayout);
				deleteDialogLayout = null;
        	}
    	} catch(Exception e) {}
    }
	
    /**
     * The grid shows 3 columns in landscape and 2 in portrait; other orientation values leave the
     * count unchanged.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    try {
	    	gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
	    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    		gridView.setNumColumns(3);
	    	} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	       		gridView.setNumColumns(2);
	    	}
	    } catch(Exception e) {}
	}
	
	/**
	 * With several selected paths it shows their total size and count. With one path it shows the
	 * name, the last-modified time under the "created" label, the size and the full path.
	 * Directory sizes come from FileUtils.getFolderSize.
	 */
	private void showFileInfo() {
		try {
			// This local copy shadows the field and re-reads the preference, so the dialog uses
			// the current pattern even if it changed after onCreate.
			String datePattern = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
			final Dialog dialog = FileUtils.createDialog(this, R.layout.custom_dialog_22, true);
			TextView appName = (TextView) dialog.findViewById(R.id.app_name);
			Button button = (Button) dialog.findViewById(R.id.button1);
			TextView textView = (TextView) dialog.findViewById(R.id.dMessage);
			if(selectedPaths != null) {
				if(selectedPaths.size() > 1) {
					// Running total in bytes. For example, two files of 1000 and 2500 bytes give
					// 3500, which formatSize renders with the "#,##0.#" pattern.
					long size = 0;
					for(String path : selectedPaths) {
						File file = new File(path);
						if(file.isDirectory()) {
							size += FileUtils.getFolderSize(file);
						} else {
							size += file.length();
						}
					}
					textView.setText(Html.fromHtml(
							"<br><b>" + getString(R.string.size) + ":</b>&nbsp;" + FileUtils.formatSize(size, "#,##0.#") +
							"<br><b>" + getString(R.string.selected) + ":</b>&nbsp;" + selectedPaths.size() + " " + getString(R.string.items)
							));
				} else {
					File file = new File(selectedPaths.get(0));
					if(file.isDirectory()) {
						String date = (String) DateFormat.format(datePattern, file.lastModified());
			    		textView.setText(Html.fromHtml(
			    				"<br><b>" + getString(R.string.name) + ":</b>&nbsp;" + file.getName() +
			    				"<br><b>" + getString(R.string.created) + ":</b>&nbsp;" + date +
			    				"<br><b>" + getString(R.string.size) + ":</b>&nbsp;" + FileUtils.formatSize(FileUtils.getFolderSize(file), "#,##0.#") +
			    				"<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + file.getPath() + "<br>"
			    				));
					} else {
						String date = (String) DateFormat.format(datePattern, file.lastModified());
			    		textView.setText(Html.fromHtml(
			    				"<br><b>" + getString(R.string.name) + ":</b>&nbsp;" + file.getName() +
			    				"<br><b>" + getString(R.string.created) + ":</b>&nbsp;" + date +
			    				"<br><b>" + getString(R.string.size) + ":</b>&nbsp;" + FileUtils.formatSize(file.length(), "#,##0.#") +
			    				"<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + file.getPath() + "<br>"
			    				));
					}
				}
			}
    		FileUtils.applyFont(appName, this);
    		FileUtils.applyFont(textView, this);
    		FileUtils.applyFont(button, this);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch(Exception e) {}
	}
	
	/**
	 * Shows a rename dialog pre-filled with the current name. Confirming always leaves selection
	 * mode, vibrates and reloads, even when the name was blank or the rename failed. Only a
	 * successful rename shows a success message.
	 */
	private void renameFile(final File file) {
		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch(Exception e) {}
		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			final EditText editText = (EditText) dialog.findViewById(R.id.editText1);
			editText.setText(file.getName());
			Button button1 = (Button) dialog.findViewById(R.id.button1);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						String parentPath = file.getParent();
						String path = file.getPath();
						String newFileName = editText.getText().toString().trim();
						if(!newFileName.contentEquals("")) {
							// The new file stays in the same parent folder; only the last path
							// component changes.
							File newFile = new File(file.getParent() + File.separator + newFileName);
							if(FileUtils.renameTo(file, newFile)) {
								Toast.makeText(VideoListDetailActivity.this, getString(R.string.completed_successfully),
										Toast.LENGTH_LONG).show();
								// The cache entry is swapped so the reload shows the new name
								// without searching again. For example, renaming "/s/Movies/a.mp4"
								// to "b.mp4" removes that path and adds "/s/Movies/b.mp4".
								videoPaths.remove(path);
								videoPaths.add(parentPath + "/" + newFileName);
							}
						}
					} catch(Exception e) {
						// Only an exception shows the failure message; a false result from
						// renameTo closes the dialog without any message.
						Toast.makeText(VideoListDetailActivity.this, getString(R.string.failed),
								Toast.LENGTH_LONG).show();
					}
					OnClickSelectDone(null);
					FileUtils.vibrate(100, VideoListDetailActivity.this);
					new LoadFilesTask().execute(currentPath);
					dialog.dismiss();
				}
			});
			Button button2 = (Button) dialog.findViewById(R.id.button2);
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			FileUtils.applyFont(editText, this);
			FileUtils.applyFont(button1, this);
			FileUtils.applyFont(button2, this);
			FileUtils.applyFont((TextView) dialog.findViewById(R.id.textView1), this);
			// Forces the soft keyboard open so the name can be edited at once.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch(Exception e) {}
	}
	
	/**
	 * Orders rows by name with compareToIgnoreCase, so "b.mp4" sorts after "A.mp4". LoadFilesTask
	 * and DeleteConfirmTask both sort with it.
	 */
	private static Comparator<FileItem> nameComparator = new Comparator<FileItem>() {
		public int compare(final FileItem item, final FileItem item2) {
			return compareByName(item, item2);
		}
		private int compareByName(FileItem item, FileItem item2) {
			int result = 0;
			try {
				result = item.name.compareToIgnoreCase(item2.name);
			} catch (ArrayIndexOutOfBoundsException e) {}
			return result;
		}
	};
	
	/**
	 * Lives in each row view's tag. In grid rows only icon, name and path are filled, so code that
	 * touches the description fields must run only for list rows.
	 */
	class ViewHolder {
    	ImageView icon;
    	TextView name;
    	TextView description;
    	TextView description2;
    	String path;
    }
	
	protected class FileItem {
        protected String name;
        protected String size;
        protected String date;
        protected Drawable icon;
        protected String path;
    }
	
	/**
	 * Binds FileItems to rows. It picks the list or grid row layout from sort_type_music read at
	 * construction, not from the layout id passed in, and colours each row by whether its path is
	 * in selectedPaths.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {
        private ArrayList<FileItem> items;
        /**
         * Shared across getView calls; every call reassigns it before use.
         */
        private ViewHolder holder;
        private int sortType = FileUtils.getIntPref(VideoListDetailActivity.this, "sort_type_music", 0);
        final int selectedColor = getResources().getColor(R.color.color_2);
		final int normalColor = getResources().getColor(R.color.color_13);
		final int detailColor = getResources().getColor(R.color.f_color_14);
        public FileAdapter(Context context, int textViewResourceId, ArrayList<FileItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
       
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = convertView;
        	try {
        		if(sortType == 0) {
            		if (v == null) {
            			LayoutInflater vi = (LayoutInflater) VideoListDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.folder_file_row_list, parent, false);
                        holder = new ViewHolder();
	                    holder.icon = (ImageView) v.findViewById(R.id.icon);
	                    holder.name = (TextView) v.findViewById(R.id.name);
	                    holder.name.setSelected(true);
	                    holder.description = (TextView) v.findViewById(R.id.description);
	                    holder.description2 = (TextView) v.findViewById(R.id.description_2);
	                    v.setTag(holder);
            		} else {
            			holder = (ViewHolder) v.getTag();
                	}
                    FileItem item = items.get(position);
                    if (item != null) {
                    	holder.icon.setTag(item);
                    	// View.setBackground needs API 16 or later, which is SDK_INT above 15;
                    	// older devices use setBackgroundDrawable.
                    	if(Build.VERSION.SDK_INT > 15) {
                    		holder.icon.setBackground(item.icon);
                    	} else {
                    		holder.icon.setBackgroundDrawable(item.icon);
                    	}
                        holder.name.setText(item.name);
                        holder.description.setText(item.size);
                        holder.description2.setText(item.date);
                        holder.path = item.path;
                        // Colours are set on every bind because a recycled row view keeps the
                        // colours of the row it last showed.
                        if(selectedPaths != null && selectedPaths.contains(holder.path)) {
            				holder.name.setTextColor(selectedColor);
            				holder.description.setTextColor(selectedColor);
            				holder.description2.setTextColor(selectedColor);
            			} else {
            				holder.name.setTextColor(normalColor);
            				holder.description.setTextColor(detailColor);
            				holder.description2.setTextColor(detailColor);
            			}
                    }
                    return v;
        		} else {
        			if (v == null) {
        				LayoutInflater vi = (LayoutInflater) VideoListDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
                    	if(Build.VERSION.SDK_INT > 15) {
                    		holder.icon.setBackground(item.icon);
                    	} else {
                    		holder.icon.setBackgroundDrawable(item.icon);
                    	}
                        holder.name.setText(item.name);
                        holder.path = item.path;
                        if(selectedPaths != null && selectedPaths.contains(holder.path)) {
            				holder.name.setTextColor(selectedColor);
            			} else {
            				holder.name.setTextColor(normalColor);
            			}
                    }
                    return v;
        		}
        	} catch(Exception e) {
		    	return v;
    		}
        }
    }

	@Override
	public void onBackPressed() {
		// Back first closes any open overlay (the delete one opens in selection mode), then leaves
		// selection mode. Only when none of these apply does it leave the screen.
		if(deleteDialogLayout != null) {
			OnClickHideDeleteMenu(null); 
		} else if(clipboardMenu != null) {
			OnClickHideClipboardMenu(null);
		} else if(selectMode) {
			OnClickSelectDone(null);
		} else {
			try {
				// Uses the same process-wide cap of two interstitials as goBack.
				if(AppGlobals.interstitialsShown < 2 && interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
					AppGlobals.interstitialsShown++;
				}
			} catch(Exception e) {}
			finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	    }
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		// Screen start and stop are reported to analytics only while the "analytics" preference is
		// true, which is the default.
		if(FileUtils.getBooleanPref(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
    }
	
	@Override
    public void onStop() {
		super.onStop();
		if(FileUtils.getBooleanPref(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
    }
    
	/**
	 * Reloads the screen: it clears the views, fills the videoPaths cache if it is empty, builds
	 * rows from the cache, then sorts and shows them. The display mode is captured when the task
	 * is constructed.
	 */
	class LoadFilesTask extends AsyncTask<String, Void, Void> {
		int sortType;
		
		LoadFilesTask() {
			sortType = FileUtils.getIntPref(VideoListDetailActivity.this, "sort_type_music", 0);
		}
		
		/**
		 * Runs on the UI thread before the search. It also looks up listView and gridView, which
		 * the show methods need to be set.
		 */
		protected void onPreExecute() {
			try {
				if(!VideoListDetailActivity.this.isFinishing()) {
		        	try {
		        		fadeInAnimation = AnimationUtils.loadAnimation(VideoListDetailActivity.this, R.anim.fade_in_2);
		        		if(items != null && !items.isEmpty()) {
			    			items.clear();
			    		}
			    		if(adapter != null && !adapter.isEmpty()) {
			    			adapter.clear();
			    		}
					} catch(Exception e) {}
		        	listView = (ListView) findViewById(R.id.folder_file_lock_list);
		    		if(listView != null) listView.setVisibility(View.GONE);
		        	gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
		    		if(gridView != null) gridView.setVisibility(View.INVISIBLE);
		        	loadingBar = (ProgressBar) findViewById(R.id.barloading);
					if(loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
				}
			} catch(Exception e) {}
		}
		
		protected Void doInBackground(String... t) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				Drawable od = getResources().getDrawable(R.drawable.file_video);
				
				// The find command's path is stored as a preference; when it is absent,
				// detectFindPath is asked to look for it, and the preference is read again if
				// detection reports success.
				String findPath = FileUtils.getStringPref(VideoListDetailActivity.this, "findpath", null);
				if(findPath == null && FileUtils.detectFindPath(VideoListDetailActivity.this)) {
					findPath = FileUtils.getStringPref(VideoListDetailActivity.this, "findpath", null);
				}
				
				ArrayList<String> folderPaths = FileUtils.getStorageRoots(VideoListDetailActivity.this);
				// These extension settings build the shell search's arguments, and the folder walk
				// below reads the same setting.
				String fileExts = FileUtils.buildFindArgs(FileUtils.getStringPref(VideoListDetailActivity.this, "video_types", "3g2,3gp,asf,asx,avi,flv,mov,mp4,mpg,rm,swf,vob,wmv"));
				try {
					// Above API 19 the shell search is skipped, and the Java folder walk always
					// runs.
					if(Build.VERSION.SDK_INT > 19) findPath = null;
					// A search runs only while the cache is empty; later loads reuse it, which is
					// why rename and delete must update videoPaths themselves.
					if(videoPaths.size() == 0) {
						// Search through the shell find command when available, otherwise walk the folders
						if(findPath != null) {
							if(folderPaths != null) {
								for(String folderPath : folderPaths) {
									videoPaths.addAll(ShellHelper.runCommand(new String[] {
						    				"sh",
						    				"-c",
						    				findPath + " " + folderPath + " " + fileExts
						    		}));
								}
							}
						} else {
							ArrayList<String> dotExts = FileUtils.extensionList(FileUtils.getStringPref(VideoListDetailActivity.this, "video_types", "3g2,3gp,asf,asx,avi,flv,mov,mp4,mpg,rm,swf,vob,wmv"), VideoListDetailActivity.this);
							for(String folderPath : folderPaths) {
								// The walk searches each root for files whose extensions appear in
								// the same video_types setting that the shell search uses.
								videoPaths.addAll(FileUtils.findFiles(new File(folderPath), dotExts, new ArrayList<String>()));
							}
						}
					}
				} catch(Exception e) {
					FirebaseCrash.report(e);
				} finally {
		    		// Runs even after a search exception, so rows are still built from whatever
		    		// the cache holds. File size and date are read here, off the UI thread, and
		    		// the rows are queued through addItem.
		    		for(final String videoPath : videoPaths) {
		    			File file = new File(videoPath);
		    			final String filePath = file.getPath();
		    			final String fileName = file.getName();
		    			addItem(od, fileName, FileUtils.formatSize(file.length(), "#,##0.#"), (String) DateFormat.format(datePattern,
		    					file.lastModified()), filePath);
		    		}
				}
			} catch(Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}
		
		protected void onPostExecute(Void data) {
			showFiles();
		}

		/**
		 * Skipped when the activity is finishing. Otherwise it sorts the rows by name, shows the
		 * list or grid for the mode captured at construction, and rebuilds the path bar.
		 */
		private void showFiles() {
	        VideoListDetailActivity.this.runOnUiThread(new Runnable(){
				public void run() {
					boolean b = VideoListDetailActivity.this.isFinishing();
					try {
						if(!b) {
				    		Collections.sort(items, nameComparator);
				    		if(sortType == 0) {
				    			showListView();
				    		} else {
				    			showGridView();
				    		}
				    		showPathBar();
				    	}
					} catch(Exception e) {}
				}
		    });
		}
	}
	
	/**
	 * Deletes the selected files in the background, drops each removed path from the cache, then
	 * reports the result and reloads.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> {
		// Paths to delete, copied on the UI thread when the task is created.
		private final ArrayList<String> paths;
		/**
		 * Set when any file still exists after both delete attempts. The message then says failed,
		 * even though the other files were removed and dropped from the cache.
		 */
		private boolean failed;
		
		DeleteTask() {
			paths = selectedPaths != null ? new ArrayList<String>(selectedPaths) : null;
		}
		
		protected void onPreExecute() {}
		
		protected Void doInBackground(String... v) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// An empty progress update makes the UI thread show the loading bar before the
				// deletions start.
				publishProgress();
				if(paths != null) {
					for(String path : paths) {
			    		File file = new File(path);
			    		// When File.delete fails, FileDeleter is tried. Once the file is gone, its
			    		// path is removed from the cache, so the reload stops showing it.
			    		if(!file.delete()) {
			    			FileDeleter deleter = new FileDeleter(getContentResolver());
			    			deleter.delete(file);
			    		}
			    		if(!file.exists()) {
			    			videoPaths.remove(file.getPath());
			    		} else {
			    			failed = true;
			    		}
			    	}
				}
			} catch(Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}
		
		protected void onPostExecute(Void data) {
			showDeleteResult(data);
		}
		
		protected void onProgressUpdate(Void... progress) {
			showDeleteProgress(progress);
        }
		
		protected void showDeleteProgress(Void... data) { 
	    	try {
				// This DeleteTask has no field of its own by this name, so this is the activity's
				// main loading bar.
				if(loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
	    	} catch(Exception e) {}
	    }
		
		/**
		 * Ends selection mode and starts a new LoadFilesTask, which rebuilds the rows from the
		 * trimmed cache.
		 */
		protected void showDeleteResult(final Void data) {
	        VideoListDetailActivity.this.runOnUiThread(new Runnable(){
				public void run() {
					if(!VideoListDetailActivity.this.isFinishing()) {
	    				try {
	            			if(loadingBar != null) {
	        					loadingBar.setVisibility(View.GONE);
	        				}
	            			Toast.makeText(VideoListDetailActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully),
	            					Toast.LENGTH_LONG).show();
	            			OnClickSelectDone(null);
	            			FileUtils.vibrate(100, VideoListDetailActivity.this);
	            			new LoadFilesTask().execute(currentPath);
	    				} catch (Exception e) {}
	    			}
	            }
	        });
		}
	}
	
	
	/**
	 * Fills and shows the delete confirmation overlay. Its fields deliberately shadow the
	 * activity's listView, items, adapter and loading bar, so the overlay's own list and spinner
	 * are used and the main screen's rows stay untouched.
	 */
	class DeleteConfirmTask extends AsyncTask<String, Void, Void> {
		ListView listView;
		Animation fadeInAnimation;
		ArrayList<FileItem> items;
		FileAdapter adapter;
		ProgressBar loadingBar;
		
		DeleteConfirmTask() {
			// The animation is loaded in the constructor, which runs on the UI thread with the
			// execute call.
			fadeInAnimation = AnimationUtils.loadAnimation(VideoListDetailActivity.this, R.anim.fade_in);
		}
		
		protected void onPreExecute() {}
		
		protected Void doInBackground(String... v) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Publishing first makes the UI thread attach the overlay and its spinner while
				// the rows are being built, so deleteDialogLayout is set by the time
				// showDeleteConfirm runs.
				publishProgress();
				Drawable od = getResources().getDrawable(R.drawable.file_video);
				items = new ArrayList<FileItem>();
				if(selectedPaths != null) {
					for(String path : selectedPaths) {
			    		File file = new File(path);
			    		try {
			    			// Dates here always use the fixed "yyyy-MM-dd" pattern, not the list
			    			// preference. The absolute path is stored in each row.
			    			addItemToList(od, file.getName(), FileUtils.formatSize(file.length(), "#,##0.#"), (String) DateFormat.format("yyyy-MM-dd",
			    					file.lastModified()), file.getAbsolutePath(), items);
			    		} catch(Exception e) {}
			    	}
				}
			} catch(Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}
		
		protected void onPostExecute(Void data) {
			showDeleteConfirm();
		}
		
		protected void onProgressUpdate(Void... progress) {
			showDeleteLayout(progress);
        }

		private void showDeleteConfirm() {
			VideoListDetailActivity.this.runOnUiThread(new Runnable(){
				public void run() {
					if(!VideoListDetailActivity.this.isFinishing()) {
						try {
							Collections.sort(items, nameComparator);
				    		try {
				    			// FileAdapter reads sort_type_music itself, so in grid mode the
				    			// overlay's list is filled with grid-style rows.
				    			adapter = new FileAdapter(VideoListDetailActivity.this, R.layout.folder_file_row_list, items);
					    		if(listView != null && adapter != null) {
					    			listView.setCacheColorHint(0);
					    			listView.setAdapter(adapter);
					    			listView.setVisibility(View.VISIBLE);
					    			listView.startAnimation(fadeInAnimation);
					    		}
				    		} catch (Exception e) {}
				    		if(loadingBar != null) loadingBar.setVisibility(View.GONE);
				    		((TextView) deleteDialogLayout.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));
				    		FileUtils.applyFont((TextView) deleteDialogLayout.findViewById(R.id.textView1), VideoListDetailActivity.this);
				    		FileUtils.applyFont((Button) deleteDialogLayout.findViewById(R.id.button1), VideoListDetailActivity.this);
				    		FileUtils.applyFont((Button) deleteDialogLayout.findViewById(R.id.button2), VideoListDetailActivity.this);
				    	} catch(Exception e) {}
					}
		        }
		    });
		}
		
		/**
		 * Adds a full-screen overlay below the title bar and keeps its list hidden until
		 * showDeleteConfirm binds the rows. If inflation or attachment fails, the exception is
		 * swallowed and the confirmation step later finds no overlay.
		 */
		protected void showDeleteLayout(Void... v) {
			try {
				FrameLayout container = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				deleteDialogLayout = (RelativeLayout) View.inflate(VideoListDetailActivity.this, R.layout.menu_4, null);
				listView = (ListView) deleteDialogLayout.findViewById(R.id.listview1);
				if(listView != null) listView.setVisibility(View.GONE);
				loadingBar = (ProgressBar) deleteDialogLayout.findViewById(R.id.progress_loader);
				// The top padding equals the title bar's height, so the title bar stays visible
				// above the confirmation overlay.
				int titleHeight = ((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
				deleteDialogLayout.setPadding(0, titleHeight, 0, 0); 
				container.addView(deleteDialogLayout, rlp);
				deleteDialogLayout.startAnimation(AnimationUtils.loadAnimation(VideoListDetailActivity.this, R.anim.tr_from_right_to_left_1));
			} catch(Exception e) {}
		}
	}
}
