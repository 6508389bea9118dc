/*
 * Scans the device's storage roots for .apk files, reads each archive's package details and lists
 * them with icon, size and version; tapping a row opens a dialog to install the archive, delete it
 * or view its details. ApkLoadTask does the scan off the UI thread and drives the screen through
 * progress values: -1 finds the views, 0 creates the adapter over apkList, and each later value
 * refreshes the list and shows a percentage. Entries reach apkList through addApk, which adds them
 * on the UI thread. ApkAdapter fills in icons lazily with one small AsyncTask per row. A pop-up
 * menu re-sorts the list by size or by name.
 */
package com.valvorio.filemanager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppFileManager;
import com.valvorio.filemanager.FileDeleter;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.ShellHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class ApksActivity extends Activity {

	// Binds ApkInfo entries to app_row_list rows; the holder field is overwritten on every getView
	// call, so each icon task keeps its own holder reference.
	protected class ApkAdapter extends ArrayAdapter<ApkInfo> {
		private ArrayList<ApkInfo> items;
		/**
		 * Shown while no icon is cached, and returned as the icon when the package is not
		 * installed on the device.
		 */
		private Drawable defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);
		private Drawable loadedIcon;
		private ViewHolder holder;
		/**
		 * Together with loadedIcon, written by every icon-loading task this adapter starts.
		 */
		PackageInfo packageInfo;

		public ApkAdapter(Context context, int textViewResourceId, ArrayList<ApkInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			View v = convertView;
			try {

				// A recycled row already carries the ViewHolder that was stored as its tag when it
				// was inflated.
				if (v != null) {
					holder = (ViewHolder) v.getTag();
				} else {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.app_row_list, parent, false);

					holder = new ViewHolder();

					holder.icon = (ImageView) v.findViewById(R.id.app_icon);
					holder.nameView = (TextView) v.findViewById(R.id.textview1);
					holder.nameView.setSelected(true);
					holder.infoView = (TextView) v.findViewById(R.id.textview3);
					holder.infoView.setSelected(true);
					v.setTag(holder);
				}

				// The ApkInfo is stored as the name view's tag so the click handlers can get back
				// from a row to its entry.
				final ApkInfo apk = items.get(position);
				if ((apk != null)) {

					holder.nameView.setTag(apk);
					// Records which list position this row currently shows, so a late icon result
					// can tell whether the row was reused.
					holder.position = position;
					holder.packageName = apk.packageName;
					holder.versionCode = apk.versionCode;
					holder.apkPath = apk.apkPath;

					if (apk.icon != null) {
						// setBackground exists only from API 16; older versions fall back to
						// setBackgroundDrawable.
						if (Build.VERSION.SDK_INT > 15) {
							holder.icon.setBackground(apk.icon);
						} else {
							holder.icon.setBackgroundDrawable(apk.icon);
						}
					} else {
						if (Build.VERSION.SDK_INT > 15) {
							holder.icon.setBackground(defaultIcon);
						} else {
							holder.icon.setBackgroundDrawable(defaultIcon);
						}
					}

					holder.nameView.setText(apk.label);
					// Size is shown in MB to one decimal: 5,500,000 bytes is 5.245 MB, times 10 is
					// 52.45, rounded to 52, divided by 10 gives 5.2 MB.
					holder.infoView.setText(String.valueOf(Math.round((apk.size / 1024d / 1024d) * 10d) / 10d) + " MB | " + apk.versionName);

					// Icons load only while lowMemory is false; once set, rows keep the default
					// icon.
					if (apk.icon == null && !lowMemory) {

						// loads the icon of the installed package off the UI thread
						new AsyncTask<ViewHolder, Void, Drawable>() {

							private ViewHolder holder;

							@Override
							protected Drawable doInBackground(ViewHolder... h) {

								// Captures the holder that was current when the task started; the
								// row may later be rebound to another position.
								holder = h[0];

								try {
									// The icon comes from the installed package with the same
									// package name, not from the archive; if no such package is
									// installed the default icon is used.
									packageInfo = packageManager.getPackageInfo(holder.packageName, 0);
								} catch (NameNotFoundException e) {
									return defaultIcon;
								}

								try {
									// If loading fails the result is null, which then clears the
									// row's background.
									loadedIcon = packageInfo.applicationInfo.loadIcon(packageManager);
								} catch (final Exception e) {
									loadedIcon = null;
								}

								return loadedIcon;
							}

							protected void onPostExecute(Drawable result) {
								super.onPostExecute(result);

								try {
									// the row may have been recycled for another item meanwhile
									if (holder.position == position) {

										if (Build.VERSION.SDK_INT > 15) {
											holder.icon.setBackground(result);
										} else {
											holder.icon.setBackgroundDrawable(result);
										}
										// Caches the icon on the entry so later getView calls skip
										// the task; a result for a reused row is dropped and not
										// cached.
										apk.icon = result;
									}
								} catch (final OutOfMemoryError o) {
									// An OutOfMemoryError turns icon loading off through the
									// static flag and closes the screen.
									lowMemory = true;
									finish();
								}
							}
						}.execute(holder);
					}
				}

				return v;
			} catch (final Exception e) {
				// Any failure still returns the row view, which is null if inflating failed.
				return v;
			}

		}
	}

	// One archive found on storage; icon stays null until the adapter loads it.
	protected class ApkInfo {
		protected String label;
		protected double size;
		protected String versionName;
		protected int versionCode;
		protected String packageName;
		protected String apkPath;
		protected Drawable icon;
	}

	// progressStep is post-incremented on each publish, so the values sent are -1, then 0, then 1
	// to n, one per archive parsed.
	class ApkLoadTask extends AsyncTask<Void, Integer, Void> {

		int progressStep;
		int totalCount;
		TextView titleView;
		ProgressBar progressBar;

		@Override
		protected void onPreExecute() {
			progressStep = -1;
		}

		protected Void loadApks(Void... voids) {

			// AsyncTask threads run at background priority by default; the scan raises its own
			// thread to normal priority.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			try {

				// Sends -1 so updateProgress looks up the views before anything else is shown.
				publishProgress(progressStep++);

				apkList = new ArrayList<ApkInfo>();
				packageManager = getPackageManager();
				// The "findpath" preference holds the command used for the shell search; if unset,
				// FileUtils.detectFindPath may store one, which is then read again.
				String findPath = FileUtils.getStringPref(ApksActivity.this, "findpath", null);

				if (findPath == null) {

					if (FileUtils.detectFindPath(ApksActivity.this)) {
						findPath = FileUtils.getStringPref(ApksActivity.this, "findpath", null);
					}
				}

				ArrayList<String> searchpath = FileUtils.getStorageRoots(ApksActivity.this);
				ArrayList<String> files = new ArrayList<String>();

				try {
					packageVersions = new HashMap<String, String>();

					// Above API 19 the shell search is skipped and every root is walked with
					// FileUtils.findFiles.
					if (Build.VERSION.SDK_INT > 19) {
						findPath = null;
					}
					try {
						if (findPath != null) {
							if (searchpath != null) {
								for (String fl : searchpath) {
									String[] comand1 = new String[3];
									comand1[0] = "sh";
									comand1[1] = "-c";
									// Each root is single-quoted and any quote inside it becomes
									// '\'' so the path stays one shell argument, e.g. /mnt/it's
									// becomes '/mnt/it'\''s'.
									comand1[2] = findPath + " '" + fl.replace("'", "'\\''") + "' -name '*.apk'";

									List<String> list = ShellHelper.runCommand(comand1);
									files.addAll(list);
								}
							}
						} else {
							if (searchpath != null) {
								for (String fl : searchpath) {
									files.addAll(FileUtils.findFiles(new File(fl), FileUtils.extensionList("apk", ApksActivity.this), new ArrayList<String>()));
								}
							}
						}
					} catch (final Exception e) {
						// a failed search still keeps the files found so far
					} finally {
						if (files != null) {
							for (String path : files) {
								try {
									// getPackageArchiveInfo returns null for files it cannot
									// parse; those are dropped. Setting sourceDir and
									// publicSourceDir to the archive lets later label and icon
									// loading read the archive's own resources.
									PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
									if (packageInfo != null) {

										packageInfo.applicationInfo.sourceDir = path;
										packageInfo.applicationInfo.publicSourceDir = path;

										// Keyed by path, so a path found twice yields one entry;
										// the value looks like "pkg|42", package name and version
										// code.
										packageVersions.put(path, (packageInfo.packageName + "|" + packageInfo.versionCode));
									}
								} catch (final Exception e) {}
							}
						}
					}
				} catch (final Exception e) {
					FirebaseCrash.report(e);
				} finally {

					// Sends 0, which creates the adapter over the still-empty apkList before any
					// entries are added.
					publishProgress(progressStep++);

					// Denominator for the percentage shown during the second pass.
					totalCount = packageVersions.size();

					for (String path : packageVersions.keySet()) {

						try {

							// Each archive is parsed again; the map supplies only the paths
							// collected in the first pass.
							PackageInfo pAPPInfo = packageManager.getPackageArchiveInfo(path, 0);
							if (pAPPInfo != null) {

								pAPPInfo.applicationInfo.sourceDir = path;
								pAPPInfo.applicationInfo.publicSourceDir = path;

								long size = new File(path).length();
								// The label is read from the archive; addApk posts the entry to
								// the UI thread, so it may appear after this loop moves on.
								addApk(pAPPInfo.applicationInfo.loadLabel(packageManager).toString(), size, pAPPInfo.versionName, pAPPInfo.versionCode,
										pAPPInfo.packageName, path);
							}
						} catch (final Exception ef) {}
						// Sends 1 to n; with 4 archives, the second one parsed shows 50 %.
						publishProgress(progressStep++);
					}
				}

			} catch (final Exception e) {
				FirebaseCrash.report(e);
			}
			return null;

		}

		/**
		 * Runs after the scan; it hides the progress bar, restores the title and, only when
		 * entries were found, installs the row click handler.
		 */
		protected void showResult(Void result) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {

						if (apkList != null && !apkList.isEmpty()) {
							if (listView != null) {

								listView.scheduleLayoutAnimation();

								listView.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent, final View row, int position, long id) {

										// The row's tag gives the archive path, and its name
										// view's tag gives the ApkInfo.
										final ViewHolder holder = (ViewHolder) row.getTag();
										if (holder != null) {

											final Dialog d = FileUtils.createDialog(ApksActivity.this, R.layout.custom_dialog_8, true);
											try {

												((TextView) d.findViewById(R.id.app_name)).setText(holder.nameView.getText().toString());
												((TextView) d.findViewById(R.id.app_name)).setSelected(true);

												final ApkInfo apks = (ApkInfo) holder.nameView.getTag();
												if (Build.VERSION.SDK_INT > 15) {
													((ImageView) d.findViewById(R.id.app_icon)).setBackground(apks.icon);
												} else {
													((ImageView) d.findViewById(R.id.app_icon)).setBackgroundDrawable(apks.icon);
												}

												final TextView install_button = (TextView) d.findViewById(R.id.install);
												final TextView uninstall_button = (TextView) d.findViewById(R.id.delete);

												FileUtils.applyFont((TextView) d.findViewById(R.id.app_name), ApksActivity.this);
												FileUtils.applyFont(install_button, ApksActivity.this);
												FileUtils.applyFont(uninstall_button, ApksActivity.this);
												FileUtils.applyFont((TextView) d.findViewById(R.id.apk_info), ApksActivity.this);

												install_button.setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(View v) {

														// Hands the archive path to FileUtils.installApk and
														// closes the dialog.
														FileUtils.installApk(ApksActivity.this, holder.apkPath);
														d.dismiss();
													}
												});

												// This button deletes the archive file from storage;
												// it does not touch any installed package.
												uninstall_button.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {

														try {

															File file = null;
															// From API 19 a failed plain delete is retried
															// through FileDeleter with the content resolver.
															if (Build.VERSION.SDK_INT >= 19) {

																file = new File(holder.apkPath);
																if (!file.delete()) {
																	new FileDeleter(getContentResolver()).delete(new File(holder.apkPath));
																}
															} else {
																file = new File(holder.apkPath);
																file.delete();
															}

															// If the file survived both attempts the dialog
															// closes and the list is left unchanged.
															if (file.exists()) {
																d.dismiss();
																return;
															}

															// The row animates out first; the entry leaves
															// apkList only when the animation ends, so the row
															// is not rebound mid-animation.
															Animation animation = FileUtils.loadRemoveAnimation(ApksActivity.this);
															animation.setAnimationListener(new AnimationListener() {
																@Override
																public void onAnimationStart(Animation animation) {}

																@Override
																public void onAnimationRepeat(Animation animation) {}

																@Override
																public void onAnimationEnd(Animation animation) {

																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {

																			try {

																				final ApkInfo apks = (ApkInfo) holder.nameView.getTag();
																				apkList.remove(apks);
																				adapter.notifyDataSetChanged();

																			} catch (final Exception ex) {}
																		}
																	});
																}
															});
															row.startAnimation(animation);

															// After a delete, the path map built by the scan is
															// cleared and dropped.
															if (packageVersions != null) {
																packageVersions.clear();
															}
															packageVersions = null;

															FileUtils.vibrate(100, ApksActivity.this);

														} catch (final Exception e) {}
														d.dismiss();
													}
												});

												((TextView) d.findViewById(R.id.apk_info)).setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(View v) {

														try {

															// The date pattern comes from preferences,
															// defaulting to "yyyy-MM-dd kk:mm", where kk is the
															// hour from 1 to 24.
															final String dateformat = FileUtils.getStringPref(ApksActivity.this, "list_date_preference",
																	"yyyy-MM-dd kk:mm");
															final ApkInfo apks = (ApkInfo) holder.nameView.getTag();

															// This details dialog shadows the outer d; the
															// dismiss after the try block closes the outer
															// action dialog, leaving this one open.
															final Dialog d = FileUtils.createDialog(ApksActivity.this, R.layout.custom_dialog_2, true);
															final TextView title = (TextView) d.findViewById(R.id.app_name);
															final Button ok = (Button) d.findViewById(R.id.button1);
															ok.setText(R.string.view);
															final Button cancel = (Button) d.findViewById(R.id.button2);
															final TextView msg = (TextView) d.findViewById(R.id.dMessage);

															// Same one-decimal MB rounding as the row text, plus
															// the file's last-modified time, package name,
															// version and full path.
															msg.setText(Html.fromHtml("<br><b>" + getString(R.string.size) + ":</b>&nbsp;" + (Math.round(apks.size * 10d / 1024d / 1024d) / 10d) + " MB" + "<br><b>"
																	+ getString(R.string.created) + ":</b>&nbsp;"
																	+ DateFormat.format(dateformat, new File(apks.apkPath).lastModified()) + "<br><b>"
																	+ getString(R.string.package_name) + ":</b>&nbsp;" + apks.packageName + "<br><b>" + getString(R.string.version) + ":</b>&nbsp;"
																	+ apks.versionName + "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + apks.apkPath + "<br>"));
															title.setText(holder.nameView.getText().toString());
															title.setSelected(true);

															if (apks != null) {
																if (Build.VERSION.SDK_INT > 15) {
																	((ImageView) d.findViewById(R.id.app_icon)).setBackground(apks.icon);
																} else {
																	((ImageView) d.findViewById(R.id.app_icon)).setBackgroundDrawable(apks.icon);
																}
															}

															FileUtils.applyFont(title, ApksActivity.this);
															FileUtils.applyFont(msg, ApksActivity.this);
															FileUtils.applyFont(ok, ApksActivity.this);
															FileUtils.applyFont(cancel, ApksActivity.this);

															ok.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(View view) {

																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {

																			try {
																				final Intent intent = new Intent(ApksActivity.this,
																						ManagerSdCardActivity.class);
																				// Opens ManagerSdCardActivity with the archive path
																				// passed as the "mPath" extra.
																				intent.putExtra("mPath", apks.apkPath);
																				startActivity(intent);
																			} catch (final Exception e) {}
																		}
																	});

																	d.dismiss();
																}
															});

															cancel.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(View v) {
																	d.dismiss();
																}
															});

															d.show();

														} catch (final Exception e) {}
														d.dismiss();
													}
												});

											} catch (final Exception e) {}

											d.show();
										}
									}
								});
							}
						}

						// The progress bar is hidden and the title reset even when no archives
						// were found.
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}

						titleView.setText(getString(R.string.apks));

					} catch (final Exception e) {}
				}
			});
		}

		/**
		 * Dispatches on the progress value: -1 sets up views, 0 builds the adapter, anything else
		 * refreshes the list and the percentage.
		 */
		protected void updateProgress(Integer... mProgress) {

			try {

				// The list stays hidden until step 0 makes it visible with a fade-in.
				if (mProgress[0] == -1) {

					listView = (ListView) findViewById(R.id.listview1);
					listView.setVisibility(View.GONE);

					titleView = (TextView) findViewById(R.id.titletext);
					progressBar = (ProgressBar) findViewById(R.id.progress_loader);
				}

				if (mProgress[0] == 0) {

					progressBar.setVisibility(View.VISIBLE);
					titleView.setText(getString(R.string.loading));

					listView.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(ApksActivity.this, R.anim.fade_in);
					listView.startAnimation(animation);

					// The adapter wraps apkList itself, so entries added by addApk show up on the
					// next notifyDataSetChanged.
					adapter = new ApkAdapter(ApksActivity.this, R.layout.app_row_list, apkList);
					// A transparent cache colour hint keeps the list background from being painted
					// over while scrolling.
					listView.setCacheColorHint(0x00000000);
					listView.setAdapter(adapter);

				} else {

					if (adapter != null) {

						adapter.notifyDataSetChanged();
						long percent = 0;

						if (totalCount > 0) {
							// Computing in long keeps step times 100 from overflowing; with no
							// archives the percentage stays 0.
							percent = mProgress[0] * 100L / totalCount;
						}

						titleView.setText(getString(R.string.loading) + "  " + String.valueOf(Math.round(percent)) + " %");

					}
				}
			} catch (final Exception e) {}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return loadApks(arg0);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... mProgress) {
			updateProgress(mProgress);
		}
	}

	// Cached child views of a row plus identifying data of the entry it last showed.
	class ViewHolder {
		ImageView icon;
		TextView nameView;
		TextView infoView;

		String packageName;
		int versionCode;
		String apkPath;

		int position;
	}

	private ApkAdapter adapter;

	private ArrayList<ApkInfo> apkList;

	private HashMap<String, String> packageVersions;

	private PackageManager packageManager;

	private ListView listView;

	// Static, so it outlives this screen; nothing in this class clears it.
	private static boolean lowMemory;

	private RelativeLayout menu = null;

	// Orders entries by file size, smallest first.
	private static Comparator<ApkInfo> apk_size_asc = new Comparator<ApkInfo>() {
		public int compareApps(ApkInfo o1, ApkInfo o2) {

			final double size1 = o1.size;
			final double size2 = o2.size;

			// Equal sizes return 0, so the order is consistent for Collections.sort.
			return Double.compare(size1, size2);
		}

		@Override
		public int compare(ApkInfo arg0, ApkInfo arg1) {
			return compareApps(arg0, arg1);
		}
	};

	// Orders entries by label, ignoring case.
	private static Comparator<ApkInfo> apk_name_asc = new Comparator<ApkInfo>() {
		public int compareFiles(ApkInfo o1, ApkInfo o2) {

			final String label1 = o1.label;
			final String label2 = o2.label;

			return label1.compareToIgnoreCase(label2);
		}

		@Override
		public int compare(ApkInfo arg0, ApkInfo arg1) {
			return compareFiles(arg0, arg1);
		}
	};

	// Called from the scan thread; building and adding the entry on the UI thread keeps list
	// changes on the same thread as the adapter that reads it.
	private void addApk(final String label, final long size, final String versionName, final int versionCode, final String packageName, final String apkPath) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				try {

					final ApkInfo info = new ApkInfo();

					info.label = label;
					info.size = size;
					info.versionName = versionName;
					info.versionCode = versionCode;
					info.packageName = packageName;
					info.apkPath = apkPath;

					apkList.add(info);
				} catch (final Exception e) {}
			}
		});

	}

	// Each call inflates a new menu overlay over the content frame, padded by the title bar's
	// height so it starts below it.
	public void OnClickShowMenu(View view) {
		try {

			FrameLayout parent = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			menu = (RelativeLayout) View.inflate(this, R.layout.menu_2, null);

			final RelativeLayout topview = (RelativeLayout) findViewById(R.id.maintitlebar);

			menu.setPadding(0, topview.getHeight(), 0, 0);

			parent.addView(menu, params);

			Animation animation = AnimationUtils.loadAnimation(ApksActivity.this, R.anim.fade_in);
			menu.startAnimation(animation);

		} catch (final Exception e) {}

	}

	public void OnClickHideMenu(View view) {

		try {
			if (menu != null) {
				// The menu is removed from its parent right away and the reference cleared, so the
				// next show inflates a fresh one.
				menu.setVisibility(View.INVISIBLE);

				Animation animation = AnimationUtils.loadAnimation(ApksActivity.this, R.anim.fade_out_2);
				menu.startAnimation(animation);

				((ViewManager) menu.getParent()).removeView(menu);
				menu = null;
			}
		} catch (final Exception e) {}

	}

	// Sorts apkList in place by the chosen order, refreshes the list, then closes the menu in
	// either case.
	public void OnClickPrefs(View view) {

		try {

			switch (view.getId()) {

			case R.id.menu_sort_by_size:

				Collections.sort(apkList, ApksActivity.this.apk_size_asc);
				adapter.notifyDataSetChanged();
				break;

			case R.id.menu_sort_by_name:

				Collections.sort(apkList, ApksActivity.this.apk_name_asc);
				adapter.notifyDataSetChanged();
				break;
			}

			OnClickHideMenu(null);
		} catch (final Exception e) {}
	}

	public void goBack(View view) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	// Returning false means no options menu is shown.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		OnClickShowPrefs(null);
		return false;
	}

	public void OnClickShowPrefs(View view) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps_list);
		// Created before the load task starts, so the map is never null while the scan runs.
		packageVersions = new HashMap<String, String>();

		TextView tv = (TextView) findViewById(R.id.titletext);
		FileUtils.applyFont(tv, ApksActivity.this);

		// Starts the scan; the task posts its first progress value before looking for any files.
		new ApkLoadTask().execute();

		try {
			((AppFileManager) this.getApplication()).getTracker(AppFileManager.TrackerType.APP_TRACKER);
			
			// If the "analytics" preference (default true) is off, the app is opted out of Google
			// Analytics.
			if (!FileUtils.getBooleanPref(ApksActivity.this, "analytics", true)) {
				if(!GoogleAnalytics.getInstance(this).getAppOptOut()){
					GoogleAnalytics.getInstance(this).setAppOptOut(true);
				}
			}
		} catch (final Exception e) {}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Screen start and stop are reported only while the "analytics" preference is on.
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
}
