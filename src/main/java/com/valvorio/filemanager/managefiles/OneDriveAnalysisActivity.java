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

/**
 * The Activity for displaying files from OneDrive in "Storage analysis" function.
 */
@SuppressLint("NewApi")
public class OneDriveAnalysisActivity extends Activity {

	private ArrayList<FileItem> items;
	private FileAdapter adapter;
	private Drawable folderIcon, defaultAppIcon, videoIcon, audioIcon,
			imageIcon, textIcon, excelIcon, wordIcon, epubIcon, xmlIcon,
			htmlIcon, compressedIcon, zipIcon, pdfIcon, fileIcon, currentIcon;
	private RelativeLayout selectMenuLayout, menuLayout, clipboardMenuLayout,
			deleteMenuLayout;
	private TextView selectedCountView;
	private ProgressBar loadingBar, downloadProgress;
	private Dialog progressDialog;
	private Animation fadeInAnimation;
	private ArrayList<FileItem> selectedItems;
	private ListView listView;
	private GridView gridView;
	private u oneDriveClient;
	private String rootFolderId, dateFormat, currentPath;
	private ArrayList<String> pathStack;
	private Parcelable listState;
	private boolean selectionMode, restoreListState, allSelected, paused;
	private LoadFilesTask folderLoader;
	private int progressCounter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call superclass
		super.onCreate(savedInstanceState);

		// set layout
		setContentView(R.layout.storage_analysis_list);

		// load typeface
		FileUtils.applyFont((TextView) findViewById(R.id.titletext), this);

		// initialize items
		items = new ArrayList<FileItem>();
		selectedItems = new ArrayList<FileItem>();

		// prepare pathStack
		pathStack = new ArrayList<String>();

		// set date format
		dateFormat = "yyyy-MM-dd";

		// load icons
		folderIcon = getResources().getDrawable(R.drawable.folder);
		defaultAppIcon = getResources().getDrawable(R.drawable.default_app_icon);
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

		// set title icon indicator
		try {
			((ImageView) findViewById(R.id.titleicon_ind))
					.setBackgroundResource(R.drawable.onedrive_ind);
		} catch (Exception e) {
		}

		// start
		connectOneDrive();
	}

	/** Method executed when icon in top-left corner is pressed. */
	public void goBack(View view) {
		// clear old data
		FileUtils.beforeExit(this);

		// call parent method
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.fade_out_500);
	}

	/** Method executed when back button is clicked, located on top-left corner. */
	public void onClickBackOneStep(View view) {
		navigateBack();
	}

	/** Method for connecting to OneDrive. */
	private void connectOneDrive() {
		loadingBar = (ProgressBar) findViewById(R.id.barloading);
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		// connect to the service
		try {
			// Nothing is attempted while the device is offline.
			if (FileUtils.isNetworkAvailable(this)) {
				// create client instance
				r onedriveConnect = new r(this,
						"YOUR_ONEDRIVE_CLIENT_ID");

				// Sign-in uses the scopes shared through AppGlobals. The callback reports either
				// an error or the resulting connection status.
				onedriveConnect.a(Arrays.asList(AppGlobals.oauthScopes),
						new t() {

							@Override
							public void a(s exception, Object userState) {
								// display error message
								Toast.makeText(
										OneDriveAnalysisActivity.this,
										exception.getMessage(), Toast.LENGTH_LONG)
										.show();
								try {
									if (loadingBar != null) {
										loadingBar.setVisibility(View.GONE);
									}
								} catch (Exception e) {
								}
							}

							@Override
							public void a(ac status,
									v clientSession, Object userState) {
								// check if authorized
								if (status == ac.CONNECTED) {
									// get client
									oneDriveClient = new u(
											clientSession);

									// load root folder id
									rootFolderId = FileUtils.getStringPref(
											OneDriveAnalysisActivity.this,
											"onedrive_root_folder_id", null);

									// start the first execution of task
									if (oneDriveClient != null
											&& rootFolderId != null) {
										// The first listing starts only when a session exists and
										// a root id was saved earlier under
										// "onedrive_root_folder_id". Without a saved id nothing is
										// loaded.
										new LoadFilesTask().execute(rootFolderId);
									}
								} else {
									try {
										if (loadingBar != null) {
											loadingBar.setVisibility(View.GONE);
										}
									} catch (Exception e) {
									}
									// not connected
									Toast.makeText(
											OneDriveAnalysisActivity.this,
											"Not Connected", Toast.LENGTH_LONG)
											.show();
								}
							}

						});
			} else {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.GONE);
				}
				// not connected
				Toast.makeText(this, "Not Connected", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// report the exception
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Determines the icon of the file based on its extension.
	 */
	private Drawable iconForFileName(String filename) {
		// initialize
		Drawable icon = null;
		// Names are matched by exact lower-case extension, so ".JPG" falls through to the generic
		// file icon.
		try {
			// determine the appropriate icon
			if (filename.endsWith(".txt")) {
				icon = textIcon;
			} else if (filename.endsWith(".jpg") || filename.endsWith(".png")) {
				icon = imageIcon;
			} else if (filename.endsWith(".mp3") || filename.endsWith(".wav")) {
				icon = audioIcon;
			} else if (filename.endsWith(".avi") || filename.endsWith(".mp4")
					|| filename.endsWith(".3gp")) {
				icon = videoIcon;
			} else if (filename.endsWith(".apk")) {
				icon = defaultAppIcon;
			} else if (filename.endsWith(".xlsx") || filename.endsWith(".xls")) {
				icon = excelIcon;
			} else if (filename.endsWith(".doc") || filename.endsWith(".docx")) {
				icon = wordIcon;
			} else if (filename.endsWith(".epub")) {
				icon = epubIcon;
			} else if (filename.endsWith(".xml")) {
				icon = xmlIcon;
			} else if (filename.endsWith(".html")) {
				icon = htmlIcon;
			} else if (filename.endsWith(".gz") || filename.endsWith(".tar")
					|| filename.endsWith(".rar") || filename.endsWith(".bz2")
					|| filename.endsWith(".7z") || filename.endsWith(".tgz")) {
				icon = compressedIcon;
			} else if (filename.endsWith(".zip")) {
				icon = zipIcon;
			} else if (filename.endsWith(".pdf")) {
				icon = pdfIcon;
			} else {
				icon = fileIcon;
			}
		} catch (Exception e) {
		}

		return icon;
	}

	/**
	 * Reacts when a list entry is selected.
	 * If the entry contains a folder, then the contents of the folder are loaded,
	 * otherwise the file download process starts and it is opened afterwards.
	 */
	private void openEntry(ViewHolder holder) {
		// load the folder
		try {
			if (holder != null) {
				// Type 0 is a folder and anything else is a file. Folders are loaded in place,
				// while files are downloaded and then opened.
				if (holder.type == 0) {
					// save display location
					listState = listView.onSaveInstanceState();

					// clear old files
					items.clear();

					// add current folder to pathList
					currentPath = holder.id;
					// Each path entry is stored as "id||label". Both the path bar and
					// back-navigation split on the escaped "||" to get the id back, so labels
					// containing "||" would break that split.
					pathStack.add(holder.id + "||"
							+ holder.name.getText().toString());

					// start the execution of another task
					new LoadFilesTask().execute(currentPath);

					// update list restore state
					restoreListState = false;
				} else {
					// download the file
					downloadFile(holder);
				}
			}
		} catch (Exception e) {
		}
	}

	/** Displays the list contents including files and folders. */
	private void showFileList() {
		// display the list
		try {
			// load custom colors
			final int selectedColor = getResources().getColor(R.color.color_2), nameColor = getResources()
					.getColor(R.color.color_13), descriptionColor = getResources()
					.getColor(R.color.f_color_14);

			// update adapter data
			adapter = new FileAdapter(this, R.layout.folder_file_row_list,
					items);

			// update the list
			if (listView != null && adapter != null) {
				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);
				// The saved scroll position is reused only when the folder is reached by going
				// back.
				if (listState != null && this.restoreListState) {
					listView.onRestoreInstanceState(listState);
					listState = null;
				}

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, final View view,
							int position, long id) {
						// perform UI tasks
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// get the selected view
								ViewHolder holder = (ViewHolder) view.getTag();

								if (selectionMode) {
									// The icon's tag holds the row's FileItem, set in getView. The
									// list stores these same objects, so contains and remove match
									// by identity.
									FileItem currentItem = (FileItem) holder.icon
											.getTag();
									// toggle the selection of the item
									if (selectedItems.contains(currentItem)) {
										// deselect
										holder.name.setTextColor(nameColor);
										holder.description
												.setTextColor(descriptionColor);

										selectedItems.remove(currentItem);
									} else {
										// select
										holder.name.setTextColor(selectedColor);
										holder.description
												.setTextColor(selectedColor);

										selectedItems.add(currentItem);
									}

									// update text
									selectedCountView
											.setText(selectedItems.size()
													+ " "
													+ getString(R.string.selected));
								} else {
									openEntry(holder);
								}
							}

						});
					}

				});

				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, final View view,
							int position, long id) {
						// assure that the select menu is shown
						if (!selectionMode) {
							// A long press enters selection mode first if needed. showSelectMenu
							// clears any previous selection before this item is added.
							showSelectMenu(null);
						}

						// select
						ViewHolder holder = (ViewHolder) view.getTag();
						if (holder != null) {
							FileItem currentItem = (FileItem) holder.icon
									.getTag();
							// A long press only ever adds an item. Deselecting is done with a
							// normal tap while selection mode is on.
							if (!selectedItems.contains(currentItem)) {
								// select
								selectedItems.add(currentItem);
								holder.name.setTextColor(selectedColor);
								holder.description.setTextColor(selectedColor);

								// update text
								selectedCountView.setText(selectedItems.size()
										+ " " + getString(R.string.selected));
							}
						}

						return true;
					}

				});

				// update visibility
				gridView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				listView.startAnimation(fadeInAnimation);

				// remove progress indicator
				loadingBar = (ProgressBar) findViewById(R.id.barloading);
				if (loadingBar != null) {
					loadingBar.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
		}
	}

	/** Sorts the specified list based on items size and the items data type (folder or file). */
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> itemsList) {
		// initialize data
		try {
			// sort list
			Collections.sort(itemsList, sizeComparator);

			// sort by data type
			ArrayList<FileItem> dirs = new ArrayList<OneDriveAnalysisActivity.FileItem>();
			ArrayList<FileItem> files = new ArrayList<OneDriveAnalysisActivity.FileItem>();
			for (FileItem item : itemsList) {
				// After the size sort, folders are moved ahead of files. Each group keeps its
				// descending size order.
				if (item.type == 0) {
					dirs.add(item);
				} else {
					files.add(item);
				}
			}

			// clear list
			itemsList.clear();

			// add the directories
			for (FileItem item : dirs) {
				itemsList.add(item);
			}

			// add the files
			for (FileItem item : files) {
				itemsList.add(item);
			}

			dirs.clear();
			files.clear();
		} catch (Exception e) {
		}

		return itemsList;
	}

	/** Method for adding an item to the specified list. */
	private void addItemTo(final String name, final String description,
			final int progress, final long size, final Drawable icon,
			final int type, final String id, final ArrayList<FileItem> list) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FileItem currentItem = new FileItem();
				currentItem.name = name;
				currentItem.description = description;
				currentItem.progress = progress;
				currentItem.size = size;
				currentItem.icon = icon;
				currentItem.type = type;
				currentItem.id = id;
				// Adds to the given list rather than the activity's list. The clipboard and delete
				// menus use this to build their own lists without touching the visible folder
				// list.
				list.add(currentItem);
			}

		});
	}

	/** Method for navigating to the previous path. */
	private void navigateBack() {
		try {
			// An empty stack means the root is already shown, so back leaves the activity instead.
			if (pathStack.size() == 0) {
				// clear old data
				FileUtils.beforeExit(this);

				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2,
						R.anim.fade_out_500);
			} else {
				// remove last item
				if (pathStack.size() > 1) {
					// With a stack like [A||Docs, B||Work], going back loads A and leaves
					// [A||Docs]. The top entry is the folder being left, so the second-to-last
					// entry is the destination.
					currentPath = pathStack.get(pathStack.size() - 2).split(
							"\\|\\|")[0];
					pathStack.remove(pathStack.size() - 1);
				} else {
					// With only one entry left, going back returns to the root, and a null path is
					// loaded as the root folder.
					pathStack.clear();
					currentPath = null;
				}
				restoreListState = true;
				if (!isFinishing()) {
					new LoadFilesTask().execute(currentPath);
				}
			}
		} catch (Exception e) {
			finish();
		}
	}

	/** Method for updating the path bar. */
	private void updatePathBar() {
		// update the path
		try {
			LinearLayout pathLayout = (LinearLayout) findViewById(R.id.path);
			if (pathLayout != null) {
				// remove child views
				pathLayout.removeAllViews();

				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// create the root element
				LinearLayout item = (LinearLayout) inflater.inflate(
						R.layout.path_elements,
						(ViewGroup) pathLayout.getParent(), false);
				TextView text = (TextView) item.findViewById(R.id.path_text);

				// set the background
				text.setBackgroundResource(R.drawable.background_v11);

				// set onclick listener
				text.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Path navigation is ignored while selecting, because selectedItems belong
						// to the current listing.
						if (!selectionMode) {
							// prepare necessary data
							pathStack.clear();
							currentPath = null;

							new LoadFilesTask().execute(currentPath);
						}
					}

				});

				// add the root element
				pathLayout.addView(item);

				// get the pathStack stack
				if (pathStack.size() > 0) {
					// create and add the elements if necessary
					for (String location : pathStack) {
						// get the id/label pair
						String[] components = location.split("\\|\\|");

						// create the path element
						item = (LinearLayout) inflater.inflate(
								R.layout.path_elements,
								(ViewGroup) pathLayout.getParent(), false);
						text = (TextView) item.findViewById(R.id.path_text);
						FileUtils.applyFont(text, this);
						text.setText(components[1]);
						text.setTag(components[0]);

						text.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								try {
									if (!selectionMode) {
										// update the current path
										currentPath = (String) view.getTag();

										// prepare list with new paths
										ArrayList<String> newPathStack = new ArrayList<String>();
										// Keeps the entries up to and including the clicked
										// folder's id and drops everything deeper. Clicking Docs
										// in [A||Docs, B||Work] gives [A||Docs].
										for (int i = 0; i < pathStack.size(); i++) {
											// add it
											newPathStack.add(pathStack.get(i));

											// check if it is the looked item
											if (pathStack.get(i).split(
													"\\|\\|")[0].contentEquals(currentPath)) {
												break;
											}
										}

										// overwrite the list
										pathStack = newPathStack;

										// start the task
										new LoadFilesTask()
												.execute(currentPath);
									}
								} catch (Exception e) {
								}
							}

						});

						// add the element
						pathLayout.addView(item);
					}
				}

				// scroll to the end
				scrollPathToEnd();
			}
		} catch (Exception e) {
			// report the exception
			FirebaseCrash.report(e);
		}

	}

	/** Scrolls the path location bar to the end. */
	private void scrollPathToEnd() {
		// scroll horizontaly to the end
		final HorizontalScrollView horizontalTextView = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (horizontalTextView != null) {
			// The scroll is posted to the view so it runs after the new path elements have been
			// laid out. Scrolling earlier would not reach the end.
			new Thread(new Runnable() {
				public void run() {
					horizontalTextView.post(new Runnable() {
						public void run() {
							horizontalTextView.fullScroll(View.FOCUS_RIGHT);
						}
					});
				}
			}).start();
		}
	}

	/** Opens the specified file. */
	private void openFile(final String path) {
		try {
			if (path != null) {
				// check if the extension is .apk
				if (path.endsWith(".apk")) {
					// install the apk
					FileUtils.installApk(this, path);
				} else if (path.endsWith(".txt")) {
					// open document
					FileUtils.openAsText(this, path);
				} else if (path.endsWith(".png") || path.endsWith(".jpg")) {
					// launch the ImageDetailActivity
					AppGlobals.imageSource = 2;
					// The image viewer takes its path from this shared global field rather than
					// from an intent extra.
					AppGlobals.imagePath = path;
					Intent intent = new Intent(this, ImageDetailActivity.class);
					intent.putExtra("hideMenu", true);
					startActivity(intent);
					overridePendingTransition(R.anim.tr_from_right_to_left_2,
							R.anim.fade_out_500);
				} else if (path.endsWith(".mp3") || path.endsWith(".wav")
						|| path.endsWith(".wma")) {
					// launch the AudioPlayerActivity
					try {
						// The stored audio list is deleted so the player starts from this single
						// file instead of a saved playlist.
						File audioFile = new File(getDir("store",
								Context.MODE_PRIVATE), "audio_list");
						audioFile.delete();
					} catch (Exception ex) {
					}
					AudioPlayService.audioFileLocation = path;
					Intent intent = new Intent(this, AudioPlayerActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.tr_from_right_to_left_2,
							R.anim.fade_out_500);
				} else if (path.endsWith(".avi") || path.endsWith(".mp4")
						|| path.endsWith(".3gp")) {
					// launch the VideoPlayerActivity
					AppGlobals.videoPath = path;
					Intent intent = new Intent(this, VideoPlayerActivity.class);
					startActivity(intent);
				} else if (path.endsWith(".zip")) {
					FileUtils.openZip(this, path);
				} else {
					// create and show the dialog
					final Dialog optionsDialog = FileUtils.createDialog(this,
							R.layout.custom_dialog_9, true);

					try {
						// load the buttons
						TextView optionButton = null;

						// set the title marquee
						((TextView) optionsDialog.findViewById(R.id.app_name))
								.setSelected(true);

						// load typeface and text colors
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.text);
						FileUtils.applyFont(optionButton, this);
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.image);
						FileUtils.applyFont(optionButton, this);
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.audio);
						FileUtils.applyFont(optionButton, this);
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.video);
						FileUtils.applyFont(optionButton, this);
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.general);
						FileUtils.applyFont(optionButton, this);
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.app_name);
						FileUtils.applyFont(optionButton, this);

						// configure buttons
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.text);
						optionButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// open as text document
								FileUtils.openAsText(OneDriveAnalysisActivity.this,
										path);
								optionsDialog.dismiss();
							}

						});
						// configure buttons
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.image);
						optionButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// open as image
								FileUtils.openAsImage(OneDriveAnalysisActivity.this,
										path);
								optionsDialog.dismiss();
							}

						});
						// configure buttons
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.audio);
						optionButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// open as audio
								FileUtils.openAsAudio(OneDriveAnalysisActivity.this,
										path);
								optionsDialog.dismiss();
							}

						});
						// configure buttons
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.video);
						optionButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// open as video
								FileUtils.openAsVideo(OneDriveAnalysisActivity.this,
										path);
								optionsDialog.dismiss();
							}

						});
						// configure buttons
						optionButton = (TextView) optionsDialog
								.findViewById(R.id.general);
						optionButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// open as general file
								FileUtils.openWith(OneDriveAnalysisActivity.this,
										path);
								optionsDialog.dismiss();
							}

						});

						// show the dialog
						optionsDialog.show();
					} catch (Exception e) {
						// report the exception
						FirebaseCrash.report(e);
					}
				}
			}
		} catch (Exception e) {
			// report the exception
			FirebaseCrash.report(e);
		}
	}

	/** Closes the open menus first, otherwise navigates to the previous location. */
	@Override
	public void onBackPressed() {
		// Back closes overlays in a fixed order: selection mode first, then the clipboard menu,
		// then the delete menu. Only when none of these is open does it navigate up a folder.
		if (selectionMode) {
			OnClickSelectDone(null);
		} else if (clipboardMenuLayout != null) {
			OnClickHideClipboardMenu(null);
		} else if (deleteMenuLayout != null) {
			OnClickHideDeleteMenu(null);
		} else {
			navigateBack();
		}
	}

	/** Method is executed when an item of the options menu is clicked. */
	public void OnClickPrefs(View view) {
		// act based on the item id
		try {
			switch (view.getId()) {

			case R.id.menu_cut:
				storeClipboard(0);
				break;
			case R.id.menu_copy:
				storeClipboard(1);
				break;
			case R.id.menu_delete:
				// show the deletion menu
				new PrepareDeleteTask().execute();
				break;
			case R.id.menu_copy_1:
				try {
					// create the list with items to be copied
					ArrayList<String> clipboard = new ArrayList<String>();
					for (FileItem item : selectedItems) {
						if (item.type == 0) {
							// Clipboard entries are saved as "id||folder||name" or
							// "id||file||name" for the folder picker, which reads them from the
							// "files_to_copy" list.
							clipboard.add(item.id + "||" + "folder" + "||"
									+ item.name);
						} else {
							clipboard.add(item.id + "||" + "file" + "||"
									+ item.name);
						}
					}
					FileUtils.saveList(clipboard, this, "files_to_copy");

					// show the dialog for picking the folder
					Intent intent = new Intent(this, PickFolder.class);
					// copy_from 2 marks this source. copy_to selects the destination, matching the
					// menu labels: 0 for the SD card, 1 for Google Drive and 3 for Dropbox.
					intent.putExtra("copy_from", 2);
					intent.putExtra("copy_to", 0);
					startActivity(intent);

					// clear selected items
					OnClickSelectDone(null);
				} catch (Exception e) {
				}
				break;
			case R.id.menu_copy_2:
				try {
					// create the list with items to be copied
					ArrayList<String> clipboard = new ArrayList<String>();
					for (FileItem item : selectedItems) {
						if (item.type == 0) {
							clipboard.add(item.id + "||" + "folder" + "||"
									+ item.name);
						} else {
							clipboard.add(item.id + "||" + "file" + "||"
									+ item.name);
						}
					}
					FileUtils.saveList(clipboard, this, "files_to_copy");

					// show the dialog for picking the folder
					Intent intent = new Intent(this, PickFolder.class);
					intent.putExtra("copy_from", 2);
					intent.putExtra("copy_to", 1);
					startActivity(intent);

					// clear selected items
					OnClickSelectDone(null);
				} catch (Exception e) {
				}
				break;
			case R.id.menu_copy_3:
				try {
					// create the list with items to be copied
					ArrayList<String> clipboard = new ArrayList<String>();
					for (FileItem item : selectedItems) {
						if (item.type == 0) {
							clipboard.add(item.id + "||" + "folder" + "||"
									+ item.name);
						} else {
							clipboard.add(item.id + "||" + "file" + "||"
									+ item.name);
						}
					}
					FileUtils.saveList(clipboard, this, "files_to_copy");

					// show the dialog for picking the folder
					Intent intent = new Intent(this, PickFolder.class);
					intent.putExtra("copy_from", 2);
					intent.putExtra("copy_to", 3);
					startActivity(intent);

					// clear selected items
					OnClickSelectDone(null);
				} catch (Exception e) {
				}
				break;

			default:
				break;
			}

			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}

	/** Stores the clipboard for future usage. */
	private void storeClipboard(int mode) {
		// stores a clipboard
		try {
			if (selectedItems != null && selectedItems.size() > 0) {
				// get the reference to the paste button and show it
				ImageButton pasteButton = (ImageButton) findViewById(R.id.imageButton3);
				pasteButton.setVisibility(View.VISIBLE);

				// Operation 0 means cut and 1 means copy. -1 means the clipboard is empty. The
				// selection itself stays in selectedItems and becomes the clipboard content used
				// by paste.
				FileUtils.putIntPref(this, "clipboard_operation", mode);

				// hide and remove the select menu
				selectMenuLayout.setVisibility(View.INVISIBLE);
				Animation hideAnim = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				selectMenuLayout.startAnimation(hideAnim);
				((ViewManager) selectMenuLayout.getParent())
						.removeView(selectMenuLayout);
				selectMenuLayout = null;

				// reset variables
				selectionMode = false;
				this.allSelected = false;

				// notify adapter that data changed
				adapter.notifyDataSetChanged();

				// hide the menu
				OnClickHideMenu(null);
			}
		} catch (Exception e) {
		}
	}

	/** Pastes the files that are currently in the clipboard to the current directory. */
	public void OnClickPaste(View view) {
		// read the clipboard and show the clipboard menu
		try {
			// Paste only proceeds when an operation is stored and items remain from the cut or
			// copy. The null check on clipboardMenuLayout stops a second menu from being stacked.
			if (FileUtils.getIntPref(this, "clipboard_operation", -1) != -1) {
				if (selectedItems != null && selectedItems.size() > 0
						&& clipboardMenuLayout == null) {
					// show the clipboard menu
					new ClipboardMenuTask().execute();
				}
			}
		} catch (Exception e) {
		}
	}

	/** Selects or deselects all of the files that are currently visible to the user. */
	public void OnClickSelectAll(View view) {
		try {
			// set flag
			this.allSelected = !this.allSelected;

			// clear array
			selectedItems.clear();

			if (this.allSelected) {
				// select all
				for (FileItem item : items) {
					selectedItems.add(item);
				}
			}

			// update adapter
			adapter.notifyDataSetChanged();

			// update text
			selectedCountView.setText(selectedItems.size()
					+ " " + getString(R.string.selected));
		} catch (Exception e) {
		}
	}

	/** Show the options menu on top-right corner. */
	public void OnClickShowMenu(View view) {
		// show the top menu
		try {
			// check if there are some selected files
			if (selectedItems != null && selectedItems.size() > 0) {
				FrameLayout v = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				menuLayout = (RelativeLayout) View.inflate(this, R.layout.menu_6,
						null);

				// load typeface and text colors
				TextView item = null;
				item = (TextView) menuLayout.findViewById(R.id.menu_cut);
				FileUtils.applyFont(item, this);
				item = (TextView) menuLayout.findViewById(R.id.menu_copy);
				FileUtils.applyFont(item, this);
				item = (TextView) menuLayout.findViewById(R.id.menu_copy_1);
				item.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.sd_card));
				FileUtils.applyFont(item, this);
				item = (TextView) menuLayout.findViewById(R.id.menu_copy_2);
				item.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.google_drive));
				FileUtils.applyFont(item, this);
				item = (TextView) menuLayout.findViewById(R.id.menu_copy_3);
				item.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.dropbox));
				FileUtils.applyFont(item, this);
				// this screen offers three places to copy to
				menuLayout.findViewById(R.id.menu_copy_4).setVisibility(View.GONE);
				item = (TextView) menuLayout.findViewById(R.id.menu_delete);
				FileUtils.applyFont(item, this);
				item = (TextView) menuLayout.findViewById(R.id.menu_rename);

				// hide the item
				item.setVisibility(View.GONE);

				// check if more than one item is selected
				if (selectedItems != null && selectedItems.size() > 1) {
					// hide
					menuLayout.findViewById(R.id.line_menu_rename).setVisibility(
							View.GONE);
					item.setVisibility(View.GONE);
				}

				// update the padding to avoid overlapping with the select menu
				menuLayout.setPadding(0, selectMenuLayout.getHeight(), 0, 0);

				// show it to the user!
				v.addView(menuLayout, params);

				// animate menu changes
				Animation fadeIn = AnimationUtils.loadAnimation(this,
						R.anim.fade_in);
				menuLayout.startAnimation(fadeIn);
			}
		} catch (Exception e) {
		}
	}

	/** Hides the menu on top-right corner. */
	public void OnClickHideMenu(View view) {
		// hide the top menu
		try {
			if (menuLayout != null) {
				menuLayout.setVisibility(View.INVISIBLE);
				Animation hideAnim = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				menuLayout.startAnimation(hideAnim);
				((ViewManager) menuLayout.getParent())
						.removeView(menuLayout);
				menuLayout = null;
			}
		} catch (Exception e) {
		}
	}

	/** Hides the clipboard menu. */
	public void OnClickHideClipboardMenu(View view) {
		// hide the clipboard menu
		try {
			if (clipboardMenuLayout != null) {
				clipboardMenuLayout.setVisibility(View.INVISIBLE);
				clipboardMenuLayout.startAnimation(AnimationUtils.loadAnimation(
						this, R.anim.tr_from_left_to_right_1));
				((ViewManager) clipboardMenuLayout.getParent())
						.removeView(clipboardMenuLayout);
				clipboardMenuLayout = null;
			}
		} catch (Exception e) {
		}
	}

	/** Pastes the clipboard. */
	public void OnClickClipboardPaste(View view) {
		// hide the menu
		OnClickHideClipboardMenu(null);

		// perform the paste
		new PasteTask().execute();
	}

	/** Clears the clipboard. */
	public void OnClickClipboardClaer(View view) {
		// clear clipboard
		try {
			selectedItems.clear();

			// Resetting the operation to -1 clears the clipboard, which also disables
			// OnClickPaste.
			FileUtils.putIntPref(this, "clipboard_operation", -1);

			// hide the paste button
			ImageButton pasteButton = (ImageButton) findViewById(R.id.imageButton3);
			pasteButton.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}

		// hide the menu
		OnClickHideClipboardMenu(null);
	}

	/** Shows the select menu. */
	public void showSelectMenu(View view) {
		// setup the select menu
		try {
			FrameLayout v = (FrameLayout) getWindow().getDecorView()
					.findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectMenuLayout = (RelativeLayout) View.inflate(this,
					R.layout.select_on_top_elements, null);

			// show it to the user!
			v.addView(selectMenuLayout, params);

			// animate menu changes
			Animation fadeIn = AnimationUtils.loadAnimation(this,
					R.anim.fade_in);
			selectMenuLayout.startAnimation(fadeIn);

			// update variables
			selectionMode = true;
			if (selectedItems != null) {
				selectedItems.clear();
			}

			// configure view
			selectedCountView = (TextView) selectMenuLayout
					.findViewById(R.id.titletext);
			FileUtils.applyFont(selectedCountView, this);
		} catch (Exception e) {
		}
	}

	/** Hides the select menu. */
	public void OnClickSelectDone(View view) {
		// remove the select on top elements
		try {
			// hide the menu
			selectMenuLayout.setVisibility(View.INVISIBLE);
			Animation hideAnim = AnimationUtils.loadAnimation(this,
					R.anim.fade_out_2);
			selectMenuLayout.startAnimation(hideAnim);
			((ViewManager) selectMenuLayout.getParent())
					.removeView(selectMenuLayout);
			selectMenuLayout = null;

			// reset variables
			selectionMode = false;
			this.allSelected = false;
			selectedItems.clear();

			// notify adapter that data changed
			adapter.notifyDataSetChanged();

			// hide menu if shown
			OnClickHideMenu(null);

			// clear clipboard
			OnClickClipboardClaer(null);
		} catch (Exception e) {
		}
	}

	/** Deletes the currently selected files. */
	public void OnClickDelete(View v) {
		// start the operation
		new DeleteTask().execute();

		// hide the menu
		OnClickHideDeleteMenu(null);
	}

	/** Hides the deletion menu. */
	public void OnClickHideDeleteMenu(View view) {
		// hide the deletion menu
		try {
			if (deleteMenuLayout != null) {
				deleteMenuLayout.setVisibility(View.INVISIBLE);
				deleteMenuLayout.startAnimation(AnimationUtils.loadAnimation(
						this, R.anim.tr_from_left_to_right_1));
				((ViewManager) deleteMenuLayout.getParent())
						.removeView(deleteMenuLayout);
				deleteMenuLayout = null;
			}
		} catch (Exception e) {
		}
	}

	/** Creates an alert and interacts with the user in order to create a new folder. */
	public void OnClickNewFolder(View view) {
		// create the new folder dialog
		final Dialog dialog = new Dialog(this);

		// hide the dialog title
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}

		try {
			// set dialog layout
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.transp_backgr);

			// set the title's text
			final TextView title = (TextView) dialog.findViewById(R.id.textView1);
			title.setText(R.string.new_folder);

			// configure the name input
			final EditText nameInput = (EditText) dialog.findViewById(R.id.editText1);
			nameInput.setHint(getString(R.string.folder));
			nameInput.setHintTextColor(getResources().getColor(R.color.color_5));

			// set button listener
			final Button button1 = (Button) dialog.findViewById(R.id.button1);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// create the directory
						String newFolderName = nameInput.getText().toString()
								.trim();
						// Names that are empty after trimming are ignored, and the dialog simply
						// closes.
						if (!newFolderName.contentEquals("")) {
							createFolder(currentPath, newFolderName);
						}
					} catch (Exception e) {
						Toast.makeText(OneDriveAnalysisActivity.this,
								getString(R.string.failed),
								Toast.LENGTH_LONG).show();
					}

					// exit
					dialog.dismiss();
				}
			});

			// dismiss dialog
			Button button2 = (Button) dialog.findViewById(R.id.button2);
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismiss dialog
					dialog.dismiss();
				}
			});

			// configure buttons
			FileUtils.applyFont(nameInput, this);
			FileUtils.applyFont(button1, this);
			FileUtils.applyFont(button2, this);
			FileUtils.applyFont(title, this);

			// show the IME by default
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			// show
			dialog.show();
		} catch (Exception e) {
		}
	}

	/** Creates the specified folder. */
	private void createFolder(String parentFolder, String foldername) {
		// show progress dialog
		try {
			// The dialog's cancel button only closes the dialog. The create request itself keeps
			// running.
			progressDialog = FileUtils.createDialog(this,
					R.layout.please_wait, true);

			// set button listener
			Button button1 = (Button) progressDialog.findViewById(R.id.button1);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cancel operation
					progressDialog.dismiss();
				}
			});

			// show it to the user
			progressDialog.show();
		} catch (Exception e) {
		}

		// create the folder
		try {
			// correct the parent folder's id
			if (parentFolder == null) {
				// A null parent means the root, and for the create-folder request the root is
				// addressed by this fixed path instead of the stored root id.
				parentFolder = "me/skydrive";
			}

			// create request body
			JSONObject parent = new JSONObject();
			// The request body only carries the new folder's name.
			parent.put("name", foldername);

			// send the request
			oneDriveClient.a(parentFolder, parent,
					new ab() {
						@Override
						public void a(aa exception,
								z operation) {
							// dismiss the progress dialog
							try {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
							} catch (Exception e) {
							}

							// display the error
							Toast.makeText(OneDriveAnalysisActivity.this,
									"Error: " + exception.getMessage(),
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void a(z result) {
							// update file list
							FileUtils.vibrate(100, OneDriveAnalysisActivity.this);
							new LoadFilesTask().execute(currentPath);

							// display the message
							Toast.makeText(
									OneDriveAnalysisActivity.this,
									getString(R.string.completed_successfully),
									Toast.LENGTH_LONG).show();

							// exit
							try {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
							} catch (Exception e) {
							}
						}
					});
		} catch (Exception ex) {
		}
	}

	/** Downloads the file indicated by the specified entry. The file is opened afterwards. */
	private void downloadFile(ViewHolder holder) {
		// show progress dialog
		try {
			// reset the counter
			progressCounter = 0;

			progressDialog = FileUtils.createDialog(this, R.layout.progress_1,
					true);

			// set button listener
			Button button1 = (Button) progressDialog.findViewById(R.id.button1);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cancel operation
					progressDialog.dismiss();
				}
			});

			// get the progress bar
			downloadProgress = (ProgressBar) progressDialog
					.findViewById(R.id.progressBar2);

			// show it to the user
			progressDialog.show();
		} catch (Exception e) {
		}

		// remove existing files
		File dir = new File(FileUtils.getCachePath(this));
		// The download folder is emptied before each download, so only the file just fetched
		// remains there. If the folder does not exist yet it is created.
		if (dir.exists() && dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				try {
					file.delete();
				} catch (Exception e) {

				}
			}
		} else {
			dir.mkdir();
		}

		// prepare file
		final File file = new File(dir, holder.name.getText().toString());

		// download the file
		oneDriveClient.a(holder.id + "/content?download=true",
				file, new y() {
					@Override
					public void a(x result) {
						// dismiss progress dialog
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
						}

						// open the file
						if (!paused) {
							openFile(file.getPath());
						}
					}

					@Override
					public void a(aa exception,
							x result) {
						FileUtils.showInfoDialog(
								OneDriveAnalysisActivity.this,
								getString(
										R.string.failed,
										getString(R.string.onedrive)),
								false, false);
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void a(int totalBytes,
							int bytesRemaining, x result) {
						// update the progress
						try {
							// Progress callbacks can arrive very often, so the bar is only
							// refreshed on every 50th call (counter values 0, 50, 100, ...). The
							// value is the completed share: 250 of 1000 bytes remaining gives 100
							// - 25 = 75.
							if (progressCounter++ % 50 == 0) {
								int value = 100 - Math
										.round(((float) bytesRemaining / (float) totalBytes) * 100);

								// UPDATE UI
								downloadProgress.setProgress(value);
							}
						} catch (Exception e) {
						}
					}
				});
	}

	/**
	 * Method is executed when the orientation of the device is changed in order to change the number of rows/columns
	 * in the gridview.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// update views
		super.onConfigurationChanged(newConfig);

		try {
			// get the GridView
			gridView = (GridView) findViewById(R.id.folder_file_lock_grid);

			// check the orientation mode
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// update the number of columns
				gridView.setNumColumns(5);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// 3 columns
				gridView.setNumColumns(3);
			}
		} catch (Exception e) {
		}
	}

	/** Comparator for sorting the item in descending order by size. */
	private static Comparator<FileItem> sizeComparator = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem first, FileItem second) {
			// compare by size
			return compareBySize(first, second);
		}

		/** Compare the two entries by size. */
		public int compareBySize(FileItem first, FileItem second) {
			// If the comparison throws, the pair is treated as equal.
			int order = 0;

			// determine order
			try {
				// Larger sizes come first, giving a descending order by size.
				order = Long.compare(second.size, first.size);
			} catch (Exception e) {
			}

			return order;

		}
	};

	/** Task for loading files. */
	class LoadFilesTask extends AsyncTask<String, Void, Void> {

		ArrayList<FileItem> loadedItems = new ArrayList<FileItem>();

		@Override
		protected Void doInBackground(String... params) {
			// load files
			return loadFolder(params);
		}

		/** Method is executed when the task finishes. */
		@Override
		protected void onPostExecute(final Void result) {
			// load UI
			onLoadFinished(result);
		}

		/** Updates the view data. */
		protected void onLoadFinished(Void result) {
			// execute operations on UI thread
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// check if the activity is finishing
					if (!isFinishing()) {
						// update UI
						try {
							// sort list
							items.clear();
							items.addAll(loadedItems);
							items = sortItems(items);

							// show list to the user
							showFileList();

							// update the path bar
							updatePathBar();
						} catch (Exception e) {
						}
					}
				}

			});

		}

		@Override
		protected void onPreExecute() {
			// load loading animation and list
			try {
				// check if the activity is finishing
				if (!isFinishing()) {
					// update UI
					try {
						if (folderLoader != null) {
							folderLoader.cancel(false);
						}
						folderLoader = this;

						// create fadein animation
						fadeInAnimation = AnimationUtils.loadAnimation(
								OneDriveAnalysisActivity.this, R.anim.fade_in_2);

						// clear previous files if possible
						if (items != null && !items.isEmpty()) {
							// Old entries are removed before the background load adds new ones, so
							// the listing is not duplicated.
							items.clear();
						}

						if (adapter != null && !adapter.isEmpty()) {
							adapter.clear();
						}

					} catch (Exception e) {
					}
					// The list is hidden and the loading bar shown until onLoadFinished fills the
					// list again.
					listView = (ListView) findViewById(R.id.folder_file_lock_list);
					if (listView != null) {
						listView.setVisibility(View.GONE);
					}
					gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
					if (gridView != null) {
						gridView.setVisibility(View.INVISIBLE);
					}
					loadingBar = (ProgressBar) findViewById(R.id.barloading);
					if (loadingBar != null) {
						loadingBar.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
			}
		}

		/** Loads the folder in background. */
		protected Void loadFolder(String... paths) {
			// set priority
			try {
				// start loading
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				// load using the drive file id
				String fileId = null;
				// A null path means the root, and the root id loaded at connect time is used
				// instead. Back-navigation and the root path button rely on this by passing null.
				if (paths[0] == null) {
					fileId = rootFolderId;
				} else {
					fileId = paths[0];
				}

				// load folder size
				long folderSize = Long.valueOf(oneDriveClient
						.c(fileId).a().optString("size"));

				// load files list
				try {
					JSONObject FileList = oneDriveClient.c(
							fileId + "/files").a();

					// get the file array
					JSONArray files = FileList.getJSONArray("data");

					// add the files to the list
					for (int i = 0; i < files.length(); i++) {
						// get file object
						JSONObject file = (JSONObject) files.get(i);

						// get the name
						String name = file.optString("name");

						// parse date
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
						// The timestamp is parsed with a numeric zone offset such as +0000. A
						// value that does not match throws, and the outer catch stops the
						// remaining entries from being added.
						Date date = format.parse(file.optString("created_time"));

						// Entries of type "album" are treated as folders, so they can be opened
						// and navigated like directories.
						if (file.optString("type").contentEquals("folder")
								|| file.optString("type").contentEquals("album")) {
							long size = Long.valueOf(file.optString("size"));
							// Folders keep one decimal place. Multiplying by 10, rounding, then
							// dividing by 10.0 turns 1000 of 3000 bytes into 333.3 -> 333 -> 33.3.
							double percentage = Math.round((float) size / folderSize * 100 * 10) / 10.0;

							// add directory
							addItemTo(name, percentage
									+ "% | "
									+ FileUtils.formatSize(size,
											"#,##0.#")
									+ " | "
									+ DateFormat.format(dateFormat,
											date.getTime()), (int) percentage,
									size, folderIcon, 0,
									file.optString("id"), loadedItems);
						} else {
							// determine the appropriate icon
							currentIcon = iconForFileName(name);

							long size = Long.valueOf(file.optString("size"));
							// Files are rounded to whole percent, so 1000 of 3000 bytes shows as
							// 33.0. The (int) cast used for the row's progress bar then gives 33.
							double percentage = Math.round((float) size / folderSize * 100);

							// add file
							addItemTo(
									name,
									percentage
									+ "% | "
									+ FileUtils.formatSize(size,
											"#,##0.#")
									+ " | "
									+ DateFormat.format(dateFormat,
											date.getTime()), (int) percentage,
									size, currentIcon, 1, file.optString("id"), loadedItems);
						}
					}
				} catch (Exception e) {
					// report the exception
					FirebaseCrash.report(e);
				}
			} catch (Exception e) {
				// report the exception
				FirebaseCrash.report(e);
			}

			return null;
		}

	}

	/** Task for deleting multiple files. */
	class DeleteTask extends AsyncTask<String, Void, Void> {

		boolean failed;

		@Override
		protected Void doInBackground(String... params) {
			// delete files
			return deleteSelected(params);
		}

		/** Method is executed when the deletion finishes. */
		protected void onDeleteFinished(Void result) {
			// update the UI on the main thread
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// check if the activity is finishing
					if (!isFinishing()) {
						// update UI
						try {
							// exit
							if (progressDialog != null) {
								progressDialog.dismiss();
							}

							// show message
							Toast.makeText(
									OneDriveAnalysisActivity.this,
									failed ? getString(R.string.failed)
											: getString(R.string.completed_successfully),
									Toast.LENGTH_LONG).show();

							// update clipboard
							OnClickSelectDone(null);

							// update files list
							FileUtils.vibrate(100, OneDriveAnalysisActivity.this);
							new LoadFilesTask().execute(currentPath);
						} catch (Exception e) {
						}
					}
				}

			});
		}

		@Override
		protected void onPostExecute(Void result) {
			// load UI
			onDeleteFinished(result);
		}

		@Override
		protected void onPreExecute() {
			// show progress dialog
			try {
				progressDialog = FileUtils.createDialog(
						OneDriveAnalysisActivity.this, R.layout.please_wait,
						true);

				// set button listener
				Button button1 = (Button) progressDialog
						.findViewById(R.id.button1);
				button1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// cancel operation
						progressDialog.dismiss();
					}
				});

				// show it to the user
				progressDialog.show();
			} catch (Exception e) {
			}
		}

		/** Performs the deletion in background. */
		protected Void deleteSelected(String... params) {
			// set priority
			try {
				// start loading
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				// Items are deleted one after another, in selection order, on the background
				// thread.
				if (selectedItems != null && selectedItems.size() > 0) {
					for (FileItem item : selectedItems) {
						// delete file
						oneDriveClient.a(item.id);
					}
				}
			} catch (Exception e) {
				failed = true;
				// report the exception
				FirebaseCrash.report(e);
			}

			return null;
		}

	}

	/** Task for pasting files that are in clipboard. */
	class PasteTask extends AsyncTask<String, Void, Void> {

		boolean failed;

		@Override
		protected Void doInBackground(String... params) {
			// paste files
			return pasteItems(params);
		}

		/** Method is executed when the paste finishes. */
		protected void onPasteFinished(Void result) {
			// update the UI on the main thread
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// check if the activity is finishing
					if (!isFinishing()) {
						// update UI
						try {
							// exit
							if (progressDialog != null) {
								progressDialog.dismiss();
							}

							// show message
							Toast.makeText(
									OneDriveAnalysisActivity.this,
									failed ? getString(R.string.failed)
											: getString(R.string.completed_successfully),
									Toast.LENGTH_LONG).show();

							// update clipboard
							OnClickClipboardClaer(null);

							// update files list
							FileUtils.vibrate(100, OneDriveAnalysisActivity.this);
							new LoadFilesTask().execute(currentPath);
						} catch (Exception e) {
						}
					}
				}

			});
		}

		@Override
		protected void onPostExecute(Void result) {
			// load UI
			onPasteFinished(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showPasteProgress(values);
		}

		@Override
		protected void onPreExecute() {
			// show progress dialog
			try {
				progressDialog = FileUtils.createDialog(
						OneDriveAnalysisActivity.this, R.layout.please_wait,
						true);

				// set button listener
				Button button1 = (Button) progressDialog
						.findViewById(R.id.button1);
				button1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// cancel operation
						progressDialog.dismiss();
					}
				});

				// show it to the user
				progressDialog.show();
			} catch (Exception e) {
			}
		}

		/** Pastes the items in background. */
		protected Void pasteItems(String... params) {
			// set priority
			try {
				// start loading
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				// show indicator
				this.publishProgress();

				// get operation
				int operation = FileUtils.getIntPref(OneDriveAnalysisActivity.this,
						"clipboard_operation", -1);

				if (selectedItems != null && selectedItems.size() > 0) {
					String fileId = null;

					// For a cut (0), each item is copied into the current folder, or into the root
					// when currentPath is null, and then the original is deleted.
					if (operation == 0) {
						// correct the parent folder's id
						if (currentPath == null) {
							fileId = rootFolderId;
						} else {
							fileId = currentPath;
						}

						try {
							// copy the given files to the specified folder
							for (FileItem item : selectedItems) {
								oneDriveClient.a(item.id, fileId);
							}
							// remove the originals, once all are copied
							for (FileItem item : selectedItems) {
								// delete file
								oneDriveClient.a(item.id);
							}
						} catch (Exception e2) {
							failed = true;
						}
					}

					// check if it is necessary to copy the files
					if (operation == 1) {
						// correct the parent folder's id
						if (currentPath == null) {
							fileId = rootFolderId;
						} else {
							fileId = currentPath;
						}

						try {
							// copy the files
							for (FileItem item : selectedItems) {
								oneDriveClient.a(item.id, fileId);
							}
						} catch (Exception e2) {
							failed = true;
						}
					}
				}
			} catch (Exception e) {
				// report the exception
				FirebaseCrash.report(e);
			}

			return null;
		}

		/** Shows the loading indicator. */
		protected void showPasteProgress(Void... values) {
			try {
				// update progress
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e3) {
			}
		}

	}

	/** Task for showing the clipboard menu. */
	class ClipboardMenuTask extends AsyncTask<String, Void, Void> {

		ArrayList<FileItem> items;
		FileAdapter adapter;
		ListView listView;
		ProgressBar progressBar;
		String pathLabel;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(
				OneDriveAnalysisActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... params) {
			// load files
			return loadClipboardItems(params);
		}

		/** Method is executed when the task finishes. */
		protected void updateClipboardMenu(Void result) {
			// update the UI on the main thread
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// check if the activity is finishing
					if (!isFinishing()) {
						// update UI
						try {
							// update adapter data
							items = sortItems(items);
							try {
								adapter = new FileAdapter(
										OneDriveAnalysisActivity.this,
										R.layout.folder_file_row_list, items);
								if (listView != null && adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
							} catch (Exception e) {
							}

							// remove progress indicator
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}

							// configure UI according to the operation
							int operation = FileUtils.getIntPref(
									OneDriveAnalysisActivity.this,
									"clipboard_operation", -1);
							if (operation != -1) {
								if (operation == 0) {
									// cut
									((TextView) clipboardMenuLayout
											.findViewById(R.id.textView1))
											.setText(getString(R.string.clipboard)
													+ ": "
													+ getString(R.string.cut));
								}

								if (operation == 1) {
									// copy
									((TextView) clipboardMenuLayout
											.findViewById(R.id.textView1))
											.setText(getString(R.string.clipboard)
													+ ": "
													+ getString(R.string.copy));
								}
							}

							// configure views and styles
							((TextView) clipboardMenuLayout
									.findViewById(R.id.textView2))
									.setText(pathLabel);
							FileUtils.applyFont(
									(TextView) clipboardMenuLayout
											.findViewById(R.id.textView1),
									OneDriveAnalysisActivity.this);
							FileUtils.applyFont(
									(TextView) clipboardMenuLayout
											.findViewById(R.id.textView2),
									OneDriveAnalysisActivity.this);
							FileUtils.applyFont((Button) clipboardMenuLayout
									.findViewById(R.id.button1),
									OneDriveAnalysisActivity.this);
							FileUtils.applyFont((Button) clipboardMenuLayout
									.findViewById(R.id.button2),
									OneDriveAnalysisActivity.this);

						} catch (Exception e) {
						}
					}
				}

			});
		}

		@Override
		protected void onPostExecute(Void result) {
			// load UI
			updateClipboardMenu(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showClipboardMenu(values);
		}

		@Override
		protected void onPreExecute() {
		}

		/** Loads the clipboard items in background. */
		protected Void loadClipboardItems(String... params) {
			// set priority
			try {
				// start loading
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				// show progress
				this.publishProgress();
				// A fresh list is made for every run, so the clipboard menu only shows the current
				// selection.
				items = new ArrayList<FileItem>();

				if (selectedItems != null && selectedItems.size() > 0) {
					for (FileItem item : selectedItems) {
						if (item.type == 0) {
							addItemTo(item.name, item.description,
									item.progress, item.size, folderIcon, 0,
									item.id, items);
						} else {
							// determine the appropriate icon
							currentIcon = iconForFileName(item.name);

							addItemTo(item.name, item.description,
									item.progress, item.size, currentIcon, 1,
									item.id, items);
						}
					}
				}
			} catch (Exception e) {
				// report the exception
				FirebaseCrash.report(e);
			}

			return null;
		}

		/** Shows the clipboard menu. */
		protected void showClipboardMenu(Void... values) {
			// show the clipboard menu
			try {
				FrameLayout v = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				clipboardMenuLayout = (RelativeLayout) View.inflate(
						OneDriveAnalysisActivity.this, R.layout.menu_3, null);

				// configure views
				listView = (ListView) clipboardMenuLayout
						.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}
				progressBar = (ProgressBar) clipboardMenuLayout
						.findViewById(R.id.progress_loader);

				// calculate the necessary padding
				int height = ((RelativeLayout) findViewById(R.id.maintitlebar))
						.getHeight();

				// update the padding to avoid overlapping with the title bar
				clipboardMenuLayout.setPadding(0, height, 0, 0);

				// show it to the user!
				v.addView(clipboardMenuLayout, params);

				// animate menu changes
				clipboardMenuLayout.startAnimation(AnimationUtils.loadAnimation(
						OneDriveAnalysisActivity.this,
						R.anim.tr_from_right_to_left_1));

			} catch (Exception e) {
			}
		}

	}

	/** Task for showing the deletion confirmation menu. */
	class PrepareDeleteTask extends AsyncTask<String, Void, Void> {

		ArrayList<FileItem> items;
		FileAdapter adapter;
		ListView listView;
		ProgressBar progressBar;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(
				OneDriveAnalysisActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... params) {
			// load files
			return loadDeleteItems(params);
		}

		/** Method is executed when the task finishes. */
		protected void updateDeleteMenu(Void result) {
			// update the UI on the main thread
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// check if the activity is finishing
					if (!isFinishing()) {
						// update UI
						try {
							// update adapter data
							items = sortItems(items);
							try {
								adapter = new FileAdapter(
										OneDriveAnalysisActivity.this,
										R.layout.folder_file_row_list, items);
								if (listView != null && adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
							} catch (Exception e) {
							}

							// remove progress indicator
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}

							// configure UI
							((TextView) deleteMenuLayout
									.findViewById(R.id.textView1))
									.setText(getString(R.string.confirm_delete));

							// configure views and styles
							FileUtils.applyFont(
									(TextView) deleteMenuLayout
											.findViewById(R.id.textView1),
									OneDriveAnalysisActivity.this);
							FileUtils.applyFont((Button) deleteMenuLayout
									.findViewById(R.id.button1),
									OneDriveAnalysisActivity.this);
							FileUtils.applyFont((Button) deleteMenuLayout
									.findViewById(R.id.button2),
									OneDriveAnalysisActivity.this);
						} catch (Exception e) {
						}
					}
				}

			});
		}

		@Override
		protected void onPostExecute(Void result) {
			// load UI
			updateDeleteMenu(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showDeleteMenu(values);
		}

		@Override
		protected void onPreExecute() {
		}

		/** Loads the items to be deleted in background. */
		protected Void loadDeleteItems(String... params) {
			// set priority
			try {
				// start loading
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				// show progress
				this.publishProgress();

				items = new ArrayList<FileItem>();

				if (selectedItems != null) {
					for (FileItem item : selectedItems) {
						if (item.type == 0) {
							addItemTo(item.name, item.description,
									item.progress, item.size, folderIcon, 0,
									item.id, items);
						} else {
							// determine the appropriate icon
							currentIcon = iconForFileName(item.name);

							addItemTo(item.name, item.description,
									item.progress, item.size, currentIcon, 1,
									item.id, items);
						}
					}
				}
			} catch (Exception e) {
				// report the exception
				FirebaseCrash.report(e);
			}

			return null;
		}

		/** Shows the deletion menu. */
		protected void showDeleteMenu(Void... values) {
			// show the deletion menu
			try {
				FrameLayout v = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				deleteMenuLayout = (RelativeLayout) View.inflate(
						OneDriveAnalysisActivity.this, R.layout.menu_4, null);

				// configure views
				listView = (ListView) deleteMenuLayout.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}
				progressBar = (ProgressBar) deleteMenuLayout
						.findViewById(R.id.progress_loader);

				// calculate the necessary padding
				int height = ((RelativeLayout) findViewById(R.id.maintitlebar))
						.getHeight();

				// update the padding to avoid overlapping with the title bar
				deleteMenuLayout.setPadding(0, height, 0, 0);

				// show it to the user!
				v.addView(deleteMenuLayout, params);

				// animate menu changes
				deleteMenuLayout.startAnimation(AnimationUtils.loadAnimation(
						OneDriveAnalysisActivity.this,
						R.anim.tr_from_right_to_left_1));

			} catch (Exception e) {
			}
		}

	}

	/** Handles and holds item properties. */
	protected class FileItem {
		protected String name;
		protected String description;
		protected int progress;
		protected long size;
		protected Drawable icon;
		protected int type;
		protected String id;
	}

	/** Handles and holds view references for the list rows. */
	class ViewHolder {
		ImageView icon;
		TextView name, description;
		ProgressBar progressBar;
		int type;
		String id;
	}

	private class FileAdapter extends ArrayAdapter<FileItem> {

		private ArrayList<FileItem> items;
		private ViewHolder holder;
		final int selectedColor = getResources().getColor(R.color.color_2), nameColor = getResources()
				.getColor(R.color.color_13), descriptionColor = getResources()
				.getColor(R.color.f_color_14);

		public FileAdapter(Context context, int textViewResourceId,
				ArrayList<FileItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			try {
				// A null convertView means a new row must be inflated. A recycled view already
				// carries its ViewHolder in the tag.
				if (v == null) {
					// the view is not a recycled one : we have to inflate
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.storage_analysis_row_list, parent, false);
					holder = new ViewHolder();
					holder.icon = (ImageView) v.findViewById(R.id.icon);
					holder.name = (TextView) v.findViewById(R.id.name);
					holder.name.setSelected(true);
					holder.description = (TextView) v
							.findViewById(R.id.description);
					holder.description.setSelected(true);
					holder.progressBar = (ProgressBar) v
							.findViewById(R.id.progressBar1);

					v.setTag(holder);
				} else {
					// a recycled view, get the holder back...
					holder = (ViewHolder) v.getTag();
				}

				FileItem pa = items.get(position);
				if (pa != null) {
					// store the item inside the view's tag
					holder.icon.setTag(pa);

					// set the icon
					if (Build.VERSION.SDK_INT > 15) {
						holder.icon.setBackground(pa.icon);
					} else {
						holder.icon.setBackgroundDrawable(pa.icon);
					}

					holder.name.setText(pa.name);
					holder.description.setText(pa.description);
					holder.progressBar.setProgress(pa.progress);
					holder.type = pa.type;
					holder.id = pa.id;

					// Colours are set in both branches because recycled rows would otherwise keep
					// the colours of the item shown there before.
					if (selectedItems == null
							|| !selectedItems.contains(pa)) {
						holder.name.setTextColor(nameColor);
						holder.description.setTextColor(descriptionColor);
					} else {
						holder.name.setTextColor(selectedColor);
						holder.description.setTextColor(selectedColor);
					}
				}
			} catch (Exception e) {
			}

			return v;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics reporting is on unless the "analytics" preference has been set to false. The
		// same check is used in onStop, so every reported start has a matching stop.
		if (FileUtils.getBooleanPref(this, "analytics", true)) {
			/* report the activity start */
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (FileUtils.getBooleanPref(this, "analytics", true)) {
			/* report the activity stop */
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
