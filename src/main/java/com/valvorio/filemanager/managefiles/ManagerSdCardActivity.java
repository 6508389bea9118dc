/*
 * Browses a directory tree on external storage, shows its entries as a list or a grid, and runs
 * file actions on a user selection: cut, copy and paste through a clipboard kept in preferences,
 * plus delete, rename, zip, unzip or unrar, and opening a file by its extension. DirectoryLoadTask
 * fills the shared entries list from a worker thread by posting each row to the UI thread, and
 * refreshList then sorts folders first and rebuilds the adapter. Every action reloads from
 * currentPath, the one shared cursor. pendingArchivePath, returnPath and returnAfterExtract hand
 * an archive to the next load, which extracts it into a temporary folder and lists that folder;
 * going up out of it returns to the folder the archive was opened from. Overlay panels are
 * inflated into the content frame and their fields are set back to null when hidden, and
 * onBackPressed reads those fields to decide what to close.
 */
package com.valvorio.filemanager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileDeleter;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.SdCardDirectoryCreator;
import com.valvorio.filemanager.archive.ArchiveUtils;
import com.valvorio.filemanager.manage.AudioPlayService;
import com.valvorio.filemanager.manage.AudioPlayerActivity;
import com.valvorio.filemanager.manage.DocumentViewActivity;
import com.valvorio.filemanager.manage.TextViewActivity;
import com.valvorio.filemanager.manage.VideoPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lint's NewApi check is turned off for the whole class; calls such as setBackground,
 * getExternalFilesDirs and takePersistableUriPermission are wrapped in Build.VERSION.SDK_INT
 * checks at the points where they are used.
 */
@SuppressLint("NewApi")
public class ManagerSdCardActivity extends Activity {

    /**
     * Rows of the folder on screen. They are appended only on the UI thread (addEntry posts each
     * one), sorted in refreshList, and backed by the adapter that the list and grid views share.
     */
    private ArrayList<FileEntry> entries;
    /**
     * Recreated on every showListView or showGridView call. OnClickSelectAll and OnClickSelectDone
     * call notifyDataSetChanged on it so getView repaints the selection colours.
     */
    private FileAdapter adapter;
    /**
     * Loaded in DirectoryLoadTask.onPreExecute, so it stays null until the first load starts;
     * showListView and showGridView run it on the view they reveal.
     */
    private Animation fadeInAnimation;

    /**
     * Absolute paths of the selected rows, in the order they were picked. Menu actions,
     * DeleteTask, CompressTask and the extract dialogs read it, and several of them use index 0 as
     * "the" selected item, so they rely on at least one entry.
     */
    public ArrayList<String> selectedPaths;
    /**
     * Flip-flop state for OnClickSelectAll: the first press selects every row, the next clears
     * them all, and OnClickSelectDone resets it to false.
     */
    private boolean allSelected;
    /**
     * Overlay panels added to the content frame. A non-null field means the panel is on screen,
     * and each hide method sets its field back to null after removing the view.
     */
    private RelativeLayout contextMenu, selectMenu, clipboardMenu, deleteMenu;
    /**
     * The "N selected" label inside the select bar. It is assigned in showSelectMenu, so it is
     * null until select mode has been entered once.
     */
    private TextView selectionTitle;

    /**
     * Directory being shown, kept as a plain string with "/" as the root. openItem, goUp, the path
     * bar, the go-to button after a failed paste, and DirectoryLoadTask (when it switches into an
     * extracted archive) all change it.
     */
    private String currentPath;
    private boolean selectMode;
    /**
     * Limits crash reporting: every report site tests crashReportCount++ < 1, which is true only
     * for the first test, so each activity instance sends at most one report.
     */
    private int crashReportCount;
    private File initialFile;

    /**
     * Looked up again in every DirectoryLoadTask.onPreExecute. Only one of the two views is
     * visible at a time, chosen by the "sort_type" preference.
     */
    private GridView gridView;
    private ListView listView;

    /**
     * Spinner shown while a task runs; the show methods and several tasks fetch it again with
     * findViewById before using it.
     */
    private ProgressBar loadingBar;

    /**
     * Icons decoded once in onCreate so that every FileEntry refers to the same Drawable
     * instances. currentIcon is a scratch slot that the loading tasks fill from getIconForFile for
     * each file.
     */
    private Drawable currentIcon, folderIcon, apkIcon, videoIcon, audioIcon,
            imageIcon, textIcon, excelIcon, wordIcon, epubIcon, xmlIcon, htmlIcon,
            compressedIcon, zipIcon, pdfIcon, fileIcon;

    /**
     * Sets up the layout, fonts, date pattern, icon cache and sort buttons, then starts the first
     * DirectoryLoadTask for the folder named by the "mPath" extra or for the external storage
     * root.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folder_file_list);

        FileUtils.applyFont((TextView) findViewById(R.id.titletext), this);

        // Default start folder; the intent handling below may replace it.
        currentPath = Environment.getExternalStorageDirectory().toString();

        entries = new ArrayList<FileEntry>();
        selectedPaths = new ArrayList<String>();

        // DateFormat pattern for row dates in the main listing, user-configurable; in the default,
        // "kk" is the hour of day from 1 to 24.
        datePattern = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");

        // The icons must be cached before any DirectoryLoadTask runs, because loadDirectory hands
        // these fields to every row it builds.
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

        currentIcon = fileIcon;

        // sort_type 0 means list view and 1 means grid view. Only one of the two sort buttons is
        // visible at a time, set up the same way OnClickSortList and OnClickSortGrid set them.
        try {
            if (FileUtils.getIntPref(this, "sort_type", 0) == 0) {
                ((ImageButton) findViewById(R.id.imageButton1))
                        .setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.imageButton2))
                        .setVisibility(View.VISIBLE);
            } else {
                ((ImageButton) findViewById(R.id.imageButton1))
                        .setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.imageButton2))
                        .setVisibility(View.INVISIBLE);
            }
        } catch (Exception ignored) {
        }

        // The "mPath" extra may name a folder or a file. For a file the parent folder is listed;
        // for example "/sdcard/Music/a.mp3" loads "/sdcard/Music".
        try {

            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                currentPath = bundle.getString("mPath");

                if (currentPath != null) {
                    initialFile = new File(currentPath);
                    if (initialFile != null && initialFile.isDirectory()) {
                        new DirectoryLoadTask().execute(currentPath);
                    } else {
                        currentPath = new File(currentPath).getParent();
                        new DirectoryLoadTask().execute(currentPath);
                    }
                }
            } else {
                currentPath = Environment.getExternalStorageDirectory().toString();
                new DirectoryLoadTask().execute(currentPath);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Clears the archive extraction folder through FileUtils before finishing, then plays a
     * slide-out transition.
     */
    public void goBack(View view) {
        FileUtils.clearDirectory(this, FileUtils.getExtractPath(this));
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2,
                R.anim.fade_out_500);
    }


    /**
     * Up button in the title bar; it follows the same path as Back once no overlay is open.
     */
    public void onClickBackOneStep(View v) {
        goUp();
    }


    private String datePattern;
    /**
     * Archive name typed into the compress dialog. CompressTask reads it from the worker thread
     * and appends ".zip".
     */
    private String archiveName;
    /**
     * Folder to return to when the user goes up out of an extracted archive; goUp reads it while
     * returnAfterExtract is true.
     */
    private String returnPath;
    /**
     * Archive that the next DirectoryLoadTask must extract and list instead of a plain folder.
     * That task clears it after using it, and so does the cancel button of the password dialog.
     */
    private String pendingArchivePath;
    private boolean returnAfterExtract;

    /**
     * List scroll position saved by openItem before descending into a folder. goUp sets
     * restoreScroll, and showListView restores the position only when restoreScroll is set. Only
     * one level is kept: going two folders deep and back up twice restores the deeper position
     * both times.
     */
    private Parcelable scrollState;
    private boolean restoreScroll;

    /**
     * Picks a row icon from the file name using case-sensitive suffix checks; the first match
     * wins. For example "a.tar.gz" gets the compressed icon through ".gz", while "A.JPG" or
     * "page.htm" get the generic icon. The local variable hides the field, so the generic case
     * reads this.fileIcon.
     */
    private Drawable getIconForFile(String file) {
        Drawable fileIcon = null;
        try {
            if (file.endsWith(".txt")) {
                fileIcon = textIcon;
            } else if (file.endsWith(".jpg") || file.endsWith(".png")) {
                fileIcon = imageIcon;
            } else if (file.endsWith(".mp3") || file.endsWith(".wav")) {
                fileIcon = audioIcon;
            } else if (file.endsWith(".avi") || file.endsWith(".mp4")
                    || file.endsWith(".3gp")) {
                fileIcon = videoIcon;
            } else if (file.endsWith(".apk")) {
                fileIcon = apkIcon;
            } else if (file.endsWith(".xlsx") || file.endsWith(".xls")) {
                fileIcon = excelIcon;
            } else if (file.endsWith(".doc") || file.endsWith(".docx")) {
                fileIcon = wordIcon;
            } else if (file.endsWith(".epub")) {
                fileIcon = epubIcon;
            } else if (file.endsWith(".xml")) {
                fileIcon = xmlIcon;
            } else if (file.endsWith(".html")) {
                fileIcon = htmlIcon;
            } else if (file.endsWith(".gz") || file.endsWith(".tar")
                    || file.endsWith(".rar") || file.endsWith(".bz2")
                    || file.endsWith(".7z") || file.endsWith(".tgz")) {
                fileIcon = compressedIcon;
            } else if (file.endsWith(".zip")) {
                fileIcon = zipIcon;
            } else if (file.endsWith(".pdf")) {
                fileIcon = pdfIcon;
            } else {
                fileIcon = this.fileIcon;
            }
        } catch (Exception ignored) {
        }

        return fileIcon;
    }


    /**
     * Type 0 rows (folders) extend currentPath with the name shown on the row and reload; other
     * rows go to openFile with their stored path.
     */
    private void openItem(final FileItemHolder holder) {
        if (holder != null) {
            try {

                if (holder.type == 0) {
                    // The scroll position must be saved before entries is cleared, because the
                    // list still shows the old rows at this point.
                    this.scrollState = listView.onSaveInstanceState();

                    this.entries.clear();

                    // At the root no separator is added, so "/" plus "sdcard" gives "/sdcard",
                    // while "/sdcard" plus "DCIM" gives "/sdcard/DCIM".
                    if (currentPath.contentEquals("/")) {
                        this.currentPath += holder.nameView.getText();
                    } else {
                        this.currentPath += "/" + holder.nameView.getText();
                    }

                    new DirectoryLoadTask().execute(currentPath);

                    // This is set after execute but still takes effect: refreshList runs later on
                    // this same UI thread, after this handler returns.
                    restoreScroll = false;
                } else {
                    openFile(holder.path);
                }
            } catch (Exception e) {

                // Reports only the first failure of this activity instance; later failures are
                // dropped.
                if (crashReportCount++ < 1) {
                    FirebaseCrash.report(e);
                }
            }
        }
    }

    /**
     * Binds a new list adapter over entries and sets up click handlers that either toggle
     * selection or open the item. It then hides the grid, fades the list in and hides the spinner.
     * Any exception leaves the views as they were.
     */
    private void showListView() {

        try {

            final int selectedColor = getResources().getColor(R.color.color_2);
            final int normalNameColor = getResources().getColor(R.color.color_13);
            final int normalDescriptionColor = getResources().getColor(R.color.f_color_14);

            adapter = new FileAdapter(this, R.layout.folder_file_row_list,
                    entries);

            // listView is null until DirectoryLoadTask.onPreExecute has looked it up, so a call
            // before the first load does nothing.
            if (listView != null && adapter != null) {

                listView.setCacheColorHint(0);

                this.listView.setAdapter(adapter);

                // Restores the position only when goUp asked for it; openItem clears
                // restoreScroll, so a newly opened folder starts at the top.
                if (this.scrollState != null && this.restoreScroll) {
                    this.listView.onRestoreInstanceState(this.scrollState);
                }

                this.listView.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> a, final View v,
                                            int position, long id) {

                        // The listener already runs on the UI thread, so runOnUiThread runs this
                        // Runnable at once instead of queuing it.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                final FileItemHolder holder = (FileItemHolder) v
                                        .getTag();

                                // In select mode a tap toggles the row's membership and recolours
                                // its three text views directly instead of redrawing the whole
                                // list. holder.path and the tagged entry's path are the same
                                // string, because getView copies one into the other.
                                if (selectMode) {

                                    FileEntry entry = (FileEntry) holder.icon
                                            .getTag();

                                    if (selectedPaths.contains(holder.path)) {
                                        holder.nameView
                                                .setTextColor(normalNameColor);
                                        holder.descriptionView
                                                .setTextColor(normalDescriptionColor);
                                        holder.description2View
                                                .setTextColor(normalDescriptionColor);

                                        selectedPaths.remove(entry.path);
                                    } else {
                                        holder.nameView
                                                .setTextColor(selectedColor);
                                        holder.descriptionView
                                                .setTextColor(selectedColor);
                                        holder.description2View
                                                .setTextColor(selectedColor);

                                        selectedPaths.add(entry.path);
                                    }

                                    // Every change rewrites the counter label, for example "3
                                    // selected".
                                    selectionTitle.setText(selectedPaths.size()
                                            + " " + getString(R.string.selected));

                                } else {
                                    openItem(holder);
                                }
                            }

                        });

                    }
                });

                this.listView
                        .setOnItemLongClickListener(new OnItemLongClickListener() {

                            public boolean onItemLongClick(AdapterView<?> a,
                                                           final View v, int position, long id) {

                                // A long press first enters select mode; showSelectMenu clears
                                // selectedPaths, so the pressed row becomes the first item of a
                                // fresh selection.
                                if (!selectMode)
                                    showSelectMenu(null);

                                FileItemHolder holder = (FileItemHolder) v
                                        .getTag();

                                if (holder != null) {
                                    FileEntry entry = (FileEntry) holder.icon
                                            .getTag();

                                    // A long press only adds; unlike a tap, it never removes a row
                                    // that is already selected.
                                    if (!selectedPaths.contains(entry.path)) {
                                        selectedPaths.add(entry.path);

                                        holder.nameView
                                                .setTextColor(selectedColor);
                                        holder.descriptionView
                                                .setTextColor(selectedColor);
                                        holder.description2View
                                                .setTextColor(selectedColor);

                                        selectionTitle.setText(selectedPaths
                                                .size()
                                                + " "
                                                + getString(R.string.selected));
                                    }
                                }

                                // Returning true consumes the long press, so the item click
                                // handler does not also toggle the row.
                                return true;
                            }
                        });

                this.gridView.setVisibility(View.INVISIBLE);
                this.listView.setVisibility(View.VISIBLE);

                listView.startAnimation(fadeInAnimation);

                loadingBar = (ProgressBar) findViewById(R.id.barloading);

                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Grid counterpart of showListView. Rows show only a name, so only the name colour marks
     * selection. The long press here just enters select mode and does not add the pressed item.
     */
    private void showGridView() {

        try {
            final int selectedColor = getResources().getColor(R.color.color_2);
            final int normalNameColor = getResources().getColor(R.color.color_13);

            adapter = new FileAdapter(this, R.layout.folder_file_row_grid,
                    entries);

            this.listView.setVisibility(View.INVISIBLE);

            this.gridView.setAdapter(adapter);
            this.gridView.setSelector(R.drawable.background_v12);

            this.gridView.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v,
                                        int position, long id) {

                    final FileItemHolder holder = (FileItemHolder) v.getTag();

                    if (selectMode) {

                        FileEntry entry = (FileEntry) holder.icon.getTag();

                        if (selectedPaths.contains(holder.path)) {
                            holder.nameView.setTextColor(normalNameColor);
                            selectedPaths.remove(entry.path);
                        } else {
                            holder.nameView.setTextColor(selectedColor);
                            selectedPaths.add(entry.path);
                        }

                        selectionTitle.setText(selectedPaths.size() + " "
                                + getString(R.string.selected));

                    } else {
                        openItem(holder);
                    }
                }
            });

            this.gridView
                    .setOnItemLongClickListener(new OnItemLongClickListener() {

                        public boolean onItemLongClick(AdapterView<?> a,
                                                       final View v, int position, long id) {

                            if (!selectMode)
                                showSelectMenu(null);

                            // Returning false leaves the long press unconsumed, unlike the list
                            // view's handler.
                            return false;
                        }
                    });

            loadingBar = (ProgressBar) findViewById(R.id.barloading);

            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }

            this.gridView.setVisibility(View.VISIBLE);
            this.gridView.startAnimation(fadeInAnimation);

        } catch (Exception e) {
        }
    }

    /**
     * Orders entries by name, ignoring case. It is static and shared by every sort, and only
     * ArrayIndexOutOfBoundsException is caught, so a null name stops the sort with an exception.
     */
    private static Comparator<FileEntry> nameComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry d1, FileEntry d2) {

            int comparison = 0;

            try {
                comparison = d1.name.compareToIgnoreCase(d2.name);
            } catch (ArrayIndexOutOfBoundsException e) {
                // Ignore
            }

            return comparison;
        }
    };

    /**
     * Sorts in place by name, then regroups so folders come before files. Collections.sort is
     * stable and the regrouping keeps the order inside each group, so [b.txt, Docs, a.txt, cam]
     * becomes [cam, Docs, a.txt, b.txt]. The same list object is returned.
     */
    private ArrayList<FileEntry> sortEntries(ArrayList<FileEntry> entries) {

        try {

            Collections.sort(entries, nameComparator);

            ArrayList<FileEntry> dirs = new ArrayList<FileEntry>();
            ArrayList<FileEntry> files = new ArrayList<FileEntry>();

            for (FileEntry entry : entries) {
                if (entry.type == 0)
                    dirs.add(entry);
                else {
                    files.add(entry);
                }
            }

            entries.clear();

            for (FileEntry entry : dirs) {
                entries.add(entry);
            }

            for (FileEntry entry : files) {
                entries.add(entry);
            }

            dirs.clear();
            files.clear();

        } catch (Exception e) {
        }

        return entries;
    }

    /**
     * Builds a row from values read on a worker thread and posts the list change to the UI thread,
     * so entries, which backs the visible adapter, is changed only on the main thread. The posts
     * are queued before doInBackground returns, so they run before onPostExecute sorts and shows
     * the list.
     */
    private void addEntry(final String name, final String description,
                          final String date, final Drawable icon, final int type,
                          final String path) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                FileEntry entry = new FileEntry();
                entry.name = name;
                entry.description = description;
                entry.date = date;
                entry.icon = icon;
                entry.type = type;
                entry.path = path;

                entries.add(entry);
            }
        });
    }

    /**
     * Same as addEntry but appends to the list passed in; DeleteListTask and ClipboardListTask use
     * it so the folder listing in entries is left alone.
     */
    private void addEntryTo(final String name, final String description,
                            final String date, final Drawable icon, final int type,
                            final String path, final ArrayList<FileEntry> list) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                FileEntry entry = new FileEntry();
                entry.name = name;
                entry.description = description;
                entry.date = date;
                entry.icon = icon;
                entry.type = type;
                entry.path = path;

                list.add(entry);
            }
        });
    }

    /**
     * At "/" or "" the activity finishes, after the extraction folder is cleared. Otherwise the
     * last path segment is dropped, the list is emptied, and the parent is loaded, unless the user
     * is leaving an extracted archive, in which case the saved return folder is loaded instead.
     */
    private void goUp() {

        try {
            if (currentPath.contentEquals("/") || currentPath.contentEquals("")) {
                FileUtils.clearDirectory(this, FileUtils.getExtractPath(this));
                finish();
                overridePendingTransition(R.anim.tr_from_left_to_right_2,
                        R.anim.fade_out_500);
            } else {
                // Splitting on one or more slashes and keeping every part except the last gives
                // the parent. "/storage/emulated/0" splits into "", "storage", "emulated", "0" and
                // rebuilds as "/storage/emulated"; "/sdcard" rebuilds as "" and becomes "/" below.
                // Trailing empty parts are dropped by split, so "/a/b/" goes to "/a".
                String[] directories = this.currentPath.split("/+");

                currentPath = "";

                for (int i = 0; i < (directories.length - 1); i++) {
                    if (!directories[i].contentEquals("")) {
                        currentPath += "/" + directories[i];
                    }
                }

                if (!isFinishing()) {

                    // The old rows are removed and the adapter is re-attached at once, so the
                    // stale folder is not visible while the parent loads.
                    entries.clear();
                    this.listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

                if (currentPath.contentEquals("")) {
                    currentPath += "/";
                }

                // Leaving an opened archive returns to the folder it was opened from
                if (this.returnAfterExtract
                        && this.currentPath.contentEquals(FileUtils
                        .getExtractPath(ManagerSdCardActivity.this))) {
                    // For example, after opening "x.zip" from "/sdcard/Download", the listing is
                    // the extraction folder plus "/x.zip". Going up yields the extraction folder,
                    // which this replaces with "/sdcard/Download", and the flag is cleared so only
                    // this one exit is redirected.
                    this.currentPath = this.returnPath;
                    this.returnAfterExtract = false;
                }


                if (!isFinishing()) {
                    new DirectoryLoadTask().execute(currentPath);
                }

                // Set after execute, but the load completes later on the UI thread, so
                // showListView still sees it and restores the saved position.
                restoreScroll = true;

                updatePathBar();

            }
        } catch (Exception e) {
            // Any failure while going up ends the activity, after the extraction folder is
            // cleared.
            FileUtils.clearDirectory(this, FileUtils.getExtractPath(this));
            finish();
        }

    }

    /**
     * Rebuilds the breadcrumb bar: one root element that loads "/", then one element for each
     * non-empty segment, tagged with the cumulative path up to that segment. "/sdcard/DCIM" gives
     * elements "sdcard" (tag "/sdcard") and "DCIM" (tag "/sdcard/DCIM"). Taps are ignored while in
     * select mode.
     */
    private void updatePathBar() {

        try {
            LinearLayout pathView = (LinearLayout) findViewById(R.id.path);

            if (pathView != null) {
                pathView.removeAllViews();

                if (currentPath != null) {

                    String[] pathArray = currentPath.split("/");

                    if (pathArray != null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout view = (LinearLayout) inflater.inflate(
                                R.layout.path_elements,
                                (ViewGroup) pathView.getParent(), false);

                        TextView pathName = (TextView) view
                                .findViewById(R.id.path_text);

                        // The root element shows only its background; no text is set on it.
                        pathName.setBackgroundResource(R.drawable.background_v11);

                        pathName.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // This handler only starts the load; the path bar itself is
                                // rebuilt by refreshList when the load finishes.
                                if (!selectMode) {
                                    currentPath = "/";

                                    new DirectoryLoadTask().execute(currentPath);
                                }
                            }
                        });

                        pathView.addView(view);

                        String name = null;
                        String tagPrev = null;

                        int l = pathArray.length;

                        for (int i = 0; i < l; i++) {
                            name = pathArray[i];

                            if (name != null && !name.contentEquals("")) {

                                // tagPrev grows by one segment each pass, so every element carries
                                // the full path up to and including its own name.
                                if (tagPrev == null) {
                                    tagPrev = "/" + name;
                                } else {
                                    tagPrev += "/" + name;
                                }

                                view = (LinearLayout) inflater.inflate(
                                        R.layout.path_elements,
                                        (ViewGroup) pathView.getParent(), false);

                                final TextView pathElements = (TextView) view
                                        .findViewById(R.id.path_text);

                                pathElements.setText(name);
                                pathElements.setTag(tagPrev);

                                FileUtils.applyFont(pathElements, this);

                                pathElements.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (!selectMode) {
                                            try {
                                                // The tag set above is read back; if the cast fails,
                                                // the root is used instead, and the finally block
                                                // still starts the load in both cases.
                                                currentPath = (String) v
                                                        .getTag();
                                            } catch (Exception e) {
                                                currentPath = "/";
                                            } finally {
                                                new DirectoryLoadTask()
                                                        .execute(currentPath);
                                            }
                                        }
                                    }
                                });

                                pathView.addView(view);
                            }
                        }
                    }
                }
                // Scrolls the bar to its right end so the deepest folder stays in view.
                scrollPathToEnd();
            }
        } catch (Exception e) {
            if (crashReportCount++ < 1) {
                FirebaseCrash.report(e);
            }
        }
    }

    /**
     * The worker thread only posts to the scroll view. The post puts fullScroll on a later pass of
     * the UI message queue rather than running it right away, before the breadcrumb views just
     * added have been laid out.
     */
    private void scrollPathToEnd() {

        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.path_scroll);

        if (scrollView != null) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    scrollView.post(new Runnable() {

                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                    });

                }
            });
            t.start();
        }
    }

    /**
     * Chooses a viewer by case-sensitive file suffix. Most viewers are given the path through
     * static AppGlobals fields rather than Intent extras. Zip files are checked first by
     * ArchiveCheckTask, rar files are listed at once through the archive hand-off, and any other
     * suffix opens an "open as" chooser dialog.
     */
    private void openFile(final String path) {

        try {

            if (path != null) {

                if (path.endsWith(".apk")) {
                    FileUtils.installApk(this, path);
                } else if (path.endsWith(".txt")) {
                    // TextViewActivity is started with no extras; the path travels only through
                    // AppGlobals.pendingPath.
                    AppGlobals.pendingPath = path;
                    startActivity(new Intent(this, TextViewActivity.class));
                } else if (path.endsWith(".xml") || path.endsWith(".html")
                        || path.endsWith(".htm")) {
                    AppGlobals.pendingPath = path;
                    startActivity(new Intent(this, DocumentViewActivity.class));
                } else if (path.endsWith(".png") || path.endsWith(".jpg")) {
                    // Image viewing passes imageSource 0 together with the path through
                    // AppGlobals.
                    AppGlobals.imageSource = 0;
                    AppGlobals.imagePath = path;
                    startActivity(new Intent(this, ImageDetailActivity.class));
                    overridePendingTransition(R.anim.tr_from_right_to_left_2,
                            R.anim.fade_out_500);
                } else if (path.endsWith(".mp3") || path.endsWith(".wav")
                        || path.endsWith(".wma")) {

                    try {
                        // Deletes the saved "audio_list" file in the private "store" directory
                        // before the player starts with this single file.
                        new File(this.getDir("store", 0), "audio_list").delete();
                    } catch (Exception ignored) {
                    }

                    AudioPlayService.audioFileLocation = path;
                    startActivity(new Intent(this, AudioPlayerActivity.class));
                    overridePendingTransition(R.anim.tr_from_right_to_left_2,
                            R.anim.fade_out_500);
                } else if (path.endsWith(".avi") || path.endsWith(".mp4")
                        || path.endsWith(".3gp")) {
                    AppGlobals.videoPath = path;
                    startActivity(new Intent(this, VideoPlayerActivity.class));
                } else if (path.endsWith(".zip")) {
                    // Zip files are first checked in the background for being an archive and for
                    // encryption; ArchiveCheckTask then either asks for a password or sets up the
                    // hand-off.
                    new ArchiveCheckTask().execute(path);
                } else if (path.endsWith(".rar")) {

                    // Rar files skip that check. These three fields tell the next
                    // DirectoryLoadTask to extract the archive into the extraction folder and list
                    // it, and tell goUp where to come back to.
                    returnPath = currentPath;
                    pendingArchivePath = path;
                    returnAfterExtract = true;

                    new DirectoryLoadTask().execute(currentPath);
                } else if (path.endsWith(".pdf")) {
                    FileUtils.openPdf(this, path);
                } else {

                    // For unrecognised suffixes, a dialog offers opening the file as text, image,
                    // audio or video, or with another app. Each choice calls the matching
                    // FileUtils helper and closes the dialog.
                    final Dialog dialog = FileUtils.createDialog(this,
                            R.layout.custom_dialog_9, true);

                    try {

                        ((TextView) dialog.findViewById(R.id.app_name))
                                .setSelected(true);

                        FileUtils
                                .applyFont((TextView) dialog.findViewById(R.id.text),
                                        this);
                        FileUtils
                                .applyFont((TextView) dialog.findViewById(R.id.image),
                                        this);
                        FileUtils
                                .applyFont((TextView) dialog.findViewById(R.id.audio),
                                        this);
                        FileUtils
                                .applyFont((TextView) dialog.findViewById(R.id.video),
                                        this);
                        FileUtils
                                .applyFont((TextView) dialog.findViewById(R.id.general),
                                        this);
                        FileUtils.applyFont(
                                (TextView) dialog.findViewById(R.id.app_name),
                                this);

                        ((TextView) dialog.findViewById(R.id.text))
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FileUtils.openAsText(
                                                ManagerSdCardActivity.this,
                                                path);
                                        dialog.dismiss();
                                    }
                                });

                        ((TextView) dialog.findViewById(R.id.image))
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FileUtils.openAsImage(
                                                ManagerSdCardActivity.this,
                                                path);
                                        dialog.dismiss();
                                    }
                                });

                        ((TextView) dialog.findViewById(R.id.audio))
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FileUtils.openAsAudio(
                                                ManagerSdCardActivity.this,
                                                path);
                                        dialog.dismiss();
                                    }
                                });

                        ((TextView) dialog.findViewById(R.id.video))
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FileUtils.openAsVideo(
                                                ManagerSdCardActivity.this,
                                                path);
                                        dialog.dismiss();
                                    }
                                });

                        ((TextView) dialog.findViewById(R.id.general))
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FileUtils.openWith(
                                                ManagerSdCardActivity.this,
                                                path);
                                        dialog.dismiss();
                                    }
                                });

                        dialog.show();

                    } catch (Exception e) {

                        if (crashReportCount++ < 1) {
                            FirebaseCrash.report(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (crashReportCount++ < 1) {
                FirebaseCrash.report(e);
            }
        }
    }

    /**
     * Back closes the innermost state first: select mode (which also closes the context menu),
     * then the clipboard panel, then the delete panel. Only when none of these is open does it go
     * up a folder.
     */
    @Override
    public void onBackPressed() {
        if (selectMode) {
            OnClickSelectDone(null);
        } else if (clipboardMenu != null) {
            OnClickHideClipboardMenu(null);
        } else if (deleteMenu != null) {
            OnClickHideDeleteMenu(null);
        } else {
            goUp();
        }
    }


    /**
     * Runs the context menu entry that was tapped, identified by view id, then closes the menu.
     * Exceptions are swallowed; OnClickShowMenu only opens the menu when the selection is
     * non-empty, so the get(0) calls have an item to read.
     */
    public void OnClickPrefs(View v) {
        try {
            switch (v.getId()) {
                case R.id.menu_cut: {

                    // Operation code 0 is cut and 1 is copy; PasteTask and ClipboardListTask read
                    // the same codes from the "clipboard_operation" preference.
                    addToClipboard(0);
                }
                break;
                case R.id.menu_copy: {

                    addToClipboard(1);
                }
                break;
                case R.id.menu_copy_to_cloud: {

                    // Hands the copy-to-cloud request to FileUtils with the two contexts and null
                    // for the other three arguments.
                    FileUtils.copyToCloud(
                            ManagerSdCardActivity.this,
                            this, null, null,
                            null);

                }
                break;
                case R.id.menu_delete: {

                    // This only opens the confirmation panel with the selected items; the deletion
                    // itself runs in DeleteTask when OnClickDelete is pressed.
                    new DeleteListTask().execute();
                }
                break;
                case R.id.menu_zip: {

                    // One menu entry serves both archive actions: if the first selected path ends
                    // in ".zip" or ".rar" it extracts, otherwise it compresses.
                    if (selectedPaths.get(0).endsWith(".zip")
                            || selectedPaths.get(0).endsWith(".rar")) {
                        showExtractDialog();
                    } else {
                        showCompressDialog();
                    }
                }
                break;
                case R.id.menu_rename: {

                    showRenameDialog(new File(selectedPaths.get(0)));
                }
                break;
                case R.id.menu_share: {

                    FileUtils.shareFile(this, selectedPaths.get(0));
                }
                break;
                case R.id.menu_details: {

                    showDetailsDialog();
                }
                break;
                case R.id.menu_openwith: {

                    FileUtils
                            .openWith(this, selectedPaths.get(0));
                }
                break;
            }

            OnClickHideMenu(null);

        } catch (Exception e) {
        }
    }

    /**
     * Saves the selection and the cut or copy code in preferences so they outlive this screen. It
     * then shows the paste button and leaves select mode. saveList must run first, because
     * OnClickSelectDone clears selectedPaths.
     */
    private void addToClipboard(int operation) {

        try {

            if (selectedPaths != null && selectedPaths.size() > 0) {

                ((ImageButton) findViewById(R.id.imageButton3))
                        .setVisibility(View.VISIBLE);

                ((ImageButton) findViewById(R.id.imageButton4))
                        .setVisibility(View.INVISIBLE);

                FileUtils.putIntPref(this, "clipboard_operation", operation);
                FileUtils.saveList(selectedPaths, this, "sd_card_files");
                OnClickSelectDone(null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the clipboard panel only when an operation code is stored, a saved list exists, and
     * the panel is not already showing.
     */
    public void OnClickPaste(View v) {
        try {

            if (FileUtils.getIntPref(this, "clipboard_operation", -1) != -1
                    && FileUtils.getStringList(this,
                    "sd_card_files") != null) {

                if (clipboardMenu == null) {
                    new ClipboardListTask().execute();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called after every folder load, so the paste button reflects the clipboard stored in
     * preferences, which may have been filled on another screen.
     */
    private void updateClipboardButtons() {
        try {
            ArrayList<String> list = FileUtils.getStringList(this,
                    "sd_card_files");

            if (FileUtils.getIntPref(this, "clipboard_operation",
                    -1) != -1 && list != null) {

                ((ImageButton) findViewById(R.id.imageButton3))
                        .setVisibility(View.VISIBLE);

                ((ImageButton) findViewById(R.id.imageButton4))
                        .setVisibility(View.INVISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The preference is written before showListView so that the new FileAdapter, which reads
     * sort_type when it is built, renders list rows.
     */
    public void OnClickSortList(View v) {
        try {
            FileUtils.putIntPref(this, "sort_type", 0);

            ((ImageButton) findViewById(R.id.imageButton1))
                    .setVisibility(View.INVISIBLE);
            ((ImageButton) findViewById(R.id.imageButton2))
                    .setVisibility(View.VISIBLE);

            showListView();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same order as OnClickSortList: store 1 first, then build the grid adapter so it reads grid
     * mode.
     */
    public void OnClickSortGrid(View v) {
        try {
            FileUtils.putIntPref(this, "sort_type", 1);

            ((ImageButton) findViewById(R.id.imageButton1))
                    .setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.imageButton2))
                    .setVisibility(View.INVISIBLE);

            showGridView();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each press alternates between selecting every row of the current folder and clearing the
     * selection. Repainting goes through the adapter, because getView colours rows from
     * selectedPaths.
     */
    public void OnClickSelectAll(View v) {
        try {
            allSelected = !allSelected;

            selectedPaths.clear();
            if (allSelected) {
                for (FileEntry entry : entries) {
                    selectedPaths.add(entry.path);
                }
            }
            this.adapter.notifyDataSetChanged();
            selectionTitle.setText(selectedPaths.size() + " "
                    + getString(R.string.selected));
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds the context menu overlay for a non-empty selection and hides entries that do not apply.
     * Share is hidden for a folder, rename and open-with are hidden for several items, open-with
     * is hidden for a single folder, and the zip entry becomes "extract" for a single archive.
     * Only the first selected item is examined for the folder and suffix checks.
     */
    public void OnClickShowMenu(View v) {
        try {
            if (selectedPaths != null && selectedPaths.size() > 0) {
                final FrameLayout rootView = (FrameLayout) getWindow()
                        .getDecorView().findViewById(android.R.id.content);

                LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                contextMenu = (RelativeLayout) RelativeLayout.inflate(this,
                        R.layout.menu_9, null);

                if (selectedPaths != null) {

                    File file = new File(selectedPaths.get(0));

                    if (file.isDirectory()) {
                        contextMenu.findViewById(R.id.line_menu_share)
                                .setVisibility(View.GONE);

                        ((TextView) contextMenu.findViewById(R.id.menu_share))
                                .setVisibility(View.GONE);
                    }

                    if (selectedPaths.size() > 1) {

                        contextMenu.findViewById(R.id.line_menu_rename)
                                .setVisibility(View.GONE);

                        ((TextView) contextMenu.findViewById(R.id.menu_rename))
                                .setVisibility(View.GONE);

                        contextMenu.findViewById(R.id.line_menu_openwith)
                                .setVisibility(View.GONE);

                        ((TextView) contextMenu.findViewById(R.id.menu_openwith))
                                .setVisibility(View.GONE);
                    }

                    if (selectedPaths.size() == 1 && file.isDirectory()) {

                        contextMenu.findViewById(R.id.line_menu_openwith)
                                .setVisibility(View.GONE);

                        ((TextView) contextMenu.findViewById(R.id.menu_openwith))
                                .setVisibility(View.GONE);
                    }

                    if (selectedPaths.size() == 1
                            && (selectedPaths.get(0).endsWith(".zip") || selectedPaths
                            .get(0).endsWith(".rar"))) {

                        ((TextView) contextMenu.findViewById(R.id.menu_zip))
                                .setText(R.string.extract);
                    }
                }

                FileUtils.applyFont(
                        (TextView) contextMenu.findViewById(R.id.menu_cut),
                        this);

                TextView setAsCopyToCloud = (TextView) contextMenu
                        .findViewById(R.id.menu_copy_to_cloud);
                setAsCopyToCloud.setText(getString(R.string.copy_to) + " "
                        + getString(R.string.cloud));

                FileUtils.applyFont(setAsCopyToCloud, this);

                FileUtils.applyFont(
                        (TextView) contextMenu.findViewById(R.id.menu_copy),
                        this);
                FileUtils
                        .applyFont((TextView) contextMenu.findViewById(R.id.menu_delete),
                                this);
                FileUtils.applyFont(
                        (TextView) contextMenu.findViewById(R.id.menu_zip),
                        this);
                FileUtils
                        .applyFont((TextView) contextMenu.findViewById(R.id.menu_rename),
                                this);
                FileUtils
                        .applyFont((TextView) contextMenu.findViewById(R.id.menu_share),
                                this);
                FileUtils
                        .applyFont((TextView) contextMenu
                                        .findViewById(R.id.menu_details),
                                this);
                FileUtils
                        .applyFont((TextView) contextMenu
                                        .findViewById(R.id.menu_openwith),
                                this);



                // The top padding equals the select bar's height so the menu appears below it;
                // this reads selectMenu, so outside select mode the call throws and the catch
                // drops the whole menu.
                contextMenu.setPadding(0, selectMenu.getHeight(), 0, 0);

                rootView.addView(contextMenu, layoutParams);

                Animation rotateImageAnimation = AnimationUtils.loadAnimation(
                        this, R.anim.fade_in);

                contextMenu.startAnimation(rotateImageAnimation);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the context menu view at once and sets the field to null, so OnClickShowMenu and
     * onBackPressed see it as closed.
     */
    public void OnClickHideMenu(View v) {
        try {

            if (contextMenu != null) {
                contextMenu.setVisibility(View.INVISIBLE);

                Animation animTransToLeft = AnimationUtils.loadAnimation(this,
                        R.anim.fade_out_2);
                contextMenu.startAnimation(animTransToLeft);

                ((ViewManager) contextMenu.getParent()).removeView(contextMenu);

                contextMenu = null;

            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Same teardown for the clipboard panel; once the field is null, OnClickPaste can open the
     * panel again.
     */
    public void OnClickHideClipboardMenu(View v) {
        try {
            if (clipboardMenu != null) {
                clipboardMenu.setVisibility(View.INVISIBLE);
                Animation animTransToLeft = AnimationUtils.loadAnimation(this,
                        R.anim.tr_from_left_to_right_1);
                clipboardMenu.startAnimation(animTransToLeft);

                ((ViewManager) clipboardMenu.getParent())
                        .removeView(clipboardMenu);

                clipboardMenu = null;
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * The panel is closed before PasteTask starts; PasteTask reads the clipboard from preferences,
     * not from the panel.
     */
    public void OnClickClipboardPaste(View v) {

        OnClickHideClipboardMenu(null);
        new PasteTask().execute();
    }

    /**
     * Empties the clipboard by deleting the saved "sd_card_files" list in the private "store"
     * directory and storing operation -1, the value OnClickPaste and updateClipboardButtons treat
     * as empty. It then swaps the paste button back. PasteTask also calls it after a successful
     * paste.
     */
    public void OnClickClipboardClaer(View v) {
        try {
            new File(this.getDir("store", 0), "sd_card_files")
                    .delete();

            FileUtils.putIntPref(this, "clipboard_operation", -1);

            ((ImageButton) findViewById(R.id.imageButton3))
                    .setVisibility(View.INVISIBLE);

            ((ImageButton) findViewById(R.id.imageButton4))
                    .setVisibility(View.VISIBLE);

        } catch (Exception ignored) {
        }

        OnClickHideClipboardMenu(null);
    }

    /**
     * Enters select mode with nothing selected; when the select bar is already showing, the call
     * does nothing.
     */
    public void OnClickSelectMode(View v) {

        try {
            if (selectMenu == null) {
                showSelectMenu(null);

                selectionTitle.setText("0 " + getString(R.string.selected));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds the select bar to the top of the content frame, turns on selectMode, empties the
     * selection and binds selectionTitle. The list click handlers and OnClickShowMenu depend on
     * this state.
     */
    public void showSelectMenu(View v) {
        try {
            final FrameLayout rootView = (FrameLayout) getWindow()
                    .getDecorView().findViewById(android.R.id.content);

            LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            selectMenu = (RelativeLayout) RelativeLayout.inflate(this,
                    R.layout.select_on_top_elements, null);

            rootView.addView(selectMenu, layoutParams);

            Animation rotateImageAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.fade_in);

            selectMenu.startAnimation(rotateImageAnimation);

            selectMode = true;

            if (selectedPaths != null) {
                selectedPaths.clear();
            }

            selectionTitle = (TextView) selectMenu.findViewById(R.id.titletext);
            FileUtils.applyFont(selectionTitle, this);

        } catch (Exception ignored) {
        }
    }

    /**
     * Leaves select mode: removes the bar, resets both flags, empties the selection, repaints rows
     * to normal colours and closes the context menu. When selectMenu is already null the first
     * line throws, the catch swallows it, and none of the later resets run.
     */
    public void OnClickSelectDone(View v) {
        try {

            selectMenu.setVisibility(View.INVISIBLE);
            Animation animTransToLeft = AnimationUtils.loadAnimation(this,
                    R.anim.fade_out_2);
            selectMenu.startAnimation(animTransToLeft);

            ((ViewManager) selectMenu.getParent()).removeView(selectMenu);

            selectMenu = null;

            selectMode = false;
            allSelected = false;

            selectedPaths.clear();
            this.adapter.notifyDataSetChanged();

            OnClickHideMenu(null);

        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the deletion of the current selection and closes the confirmation panel at once;
     * DeleteTask reports the result itself.
     */
    public void OnClickDelete(View v) {

        new DeleteTask().execute();

        OnClickHideDeleteMenu(null);
    }

    /**
     * Removes the delete confirmation panel and sets its field to null, which is what
     * onBackPressed checks.
     */
    public void OnClickHideDeleteMenu(View v) {
        try {

            if (deleteMenu != null) {
                deleteMenu.setVisibility(View.INVISIBLE);
                Animation animTransToLeft = AnimationUtils.loadAnimation(this,
                        R.anim.tr_from_left_to_right_1);
                deleteMenu.startAnimation(animTransToLeft);

                ((ViewManager) deleteMenu.getParent()).removeView(deleteMenu);

                deleteMenu = null;
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Asks for a folder name and creates it in currentPath. It first tries a plain mkdir. On API
     * 19 and 20 it then falls back to SdCardDirectoryCreator plus an info dialog, and on API 21
     * and later to the granted document tree. Whatever happens, it then vibrates, reloads the
     * folder and closes the dialog.
     */
    public void OnClickNewFolder(View v) {

        final Dialog dialog = new Dialog(this);
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {
        }
        try {
            dialog.setContentView(R.layout.custom_dialog_12);
            dialog.getWindow().setBackgroundDrawableResource(
                    R.drawable.transp_backgr);

            final TextView title = (TextView) dialog
                    .findViewById(R.id.textView1);
            title.setText(R.string.new_folder);

            final EditText folder = (EditText) dialog
                    .findViewById(R.id.editText1);
            folder.setHint(getString(R.string.folder));
            folder.setHintTextColor(getResources().getColor(R.color.color_5));

            ((Button) dialog.findViewById(R.id.button1))
                    .setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {

                            try {

                                // Surrounding blanks are trimmed, and an empty name skips creation
                                // but still reloads.
                                String name = folder.getText().toString()
                                        .trim();

                                if (!name.contentEquals("")) {

                                    File file = new File(currentPath + "/"
                                            + name);

                                    // If the name is already taken by a file or a folder, nothing
                                    // is created and no message is shown.
                                    if (!file.exists() && !file.isDirectory()) {

                                        if (file.mkdir()) {

                                            Toast.makeText(
                                                    ManagerSdCardActivity.this,
                                                    getString(R.string.completed_successfully),
                                                    Toast.LENGTH_LONG)
                                                    .show();

                                        } else {

                                            if (Build.VERSION.SDK_INT >= 19
                                                    && Build.VERSION.SDK_INT < 21) {

                                                // SD card on KitKat
                                                SdCardDirectoryCreator directoryCreator = new SdCardDirectoryCreator(
                                                        ManagerSdCardActivity.this, file);

                                                directoryCreator
                                                        .createDirectory();

                                                // The info dialog is shown after the creator runs,
                                                // whether or not it succeeded.
                                                FileUtils
                                                        .showInfoDialog(ManagerSdCardActivity.this,
                                                                getString(R.string.sd_card_kitkat_info)
                                                                        + ":<br><br>"
                                                                        + "<a href=\"https://sdcard-info.example/posts/kitkat\">https://sdcard-info.example/posts/kitkat</a>"
                                                                        + "<br>",
                                                                false, true);

                                            }

                                            if (Build.VERSION.SDK_INT >= 21) {

                                                // SD card on Lollipop 5.0+
                                                DocumentFile documentFile = FileUtils
                                                        .getDocumentFile(currentPath,
                                                                ManagerSdCardActivity.this);

                                                // A null DocumentFile means no tree access has been
                                                // granted for this location. The user is asked to
                                                // grant it, and the result comes back through
                                                // onActivityResult; the folder is not created by
                                                // this attempt.
                                                if (documentFile != null) {

                                                    DocumentFile item = documentFile
                                                            .createDirectory(name);

                                                    if (item != null) {
                                                        Toast.makeText(
                                                                ManagerSdCardActivity.this,
                                                                getString(R.string.completed_successfully),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    } else {
                                                        Toast.makeText(
                                                                ManagerSdCardActivity.this,
                                                                getString(R.string.failed),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    }

                                                } else {
                                                    FileUtils
                                                            .requestSdCardAccess(ManagerSdCardActivity.this);

                                                    Toast.makeText(
                                                            ManagerSdCardActivity.this,
                                                            getString(R.string.failed),
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                Toast.makeText(
                                        ManagerSdCardActivity.this,
                                        getString(R.string.failed),
                                        Toast.LENGTH_LONG).show();
                            }

                            FileUtils.vibrate(100, ManagerSdCardActivity.this);
                            new DirectoryLoadTask().execute(currentPath);

                            dialog.dismiss();
                        }
                    });

            ((Button) dialog.findViewById(R.id.button2))
                    .setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            FileUtils.applyFont(folder, this);
            FileUtils.applyFont((Button) dialog.findViewById(R.id.button1),
                    this);
            FileUtils.applyFont((Button) dialog.findViewById(R.id.button2),
                    this);
            FileUtils.applyFont(title, this);

            // The keyboard is forced open so the name can be typed straight away.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks for an archive name and an optional password, then starts CompressTask on the current
     * selection. The name goes through the archiveName field and the password goes in as the task
     * parameter, empty when the checkbox is off.
     */
    private void showCompressDialog() {

        final Dialog dialog = new Dialog(this);
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {
        }
        try {
            dialog.setContentView(R.layout.custom_dialog_23);
            dialog.getWindow().setBackgroundDrawableResource(
                    R.drawable.transp_backgr);

            final EditText name = (EditText) dialog
                    .findViewById(R.id.editText1);

            final EditText password = (EditText) dialog
                    .findViewById(R.id.editText2);

            // A single selection proposes its own file name, so "photo.jpg" becomes the archive
            // "photo.jpg.zip" once CompressTask appends ".zip"; several items propose
            // "my_archive".
            String defName = "my_archive";

            if (selectedPaths != null && selectedPaths.size() == 1) {
                defName = new File(selectedPaths.get(0)).getName();
            }

            CheckBox passwordCheck = (CheckBox) dialog
                    .findViewById(R.id.checkBox1);

            passwordCheck
                    .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            // INVISIBLE rather than GONE keeps the dialog layout the same size
                            // when the field toggles.
                            if (isChecked) {
                                password.setVisibility(View.VISIBLE);
                            } else {
                                password.setVisibility(View.INVISIBLE);
                            }
                        }
                    });

            name.setText(defName);

            ((Button) dialog.findViewById(R.id.button1))
                    .setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {

                            try {

                                archiveName = name.getText().toString().trim();

                                if (!archiveName.contentEquals("")) {

                                    // The password text is used only while the checkbox is ticked,
                                    // so text typed and then unticked is ignored.
                                    String pwd = passwordCheck.isChecked() ? password.getText().toString() : "";

                                    new CompressTask().execute(pwd);
                                }

                            } catch (Exception e) {
                                Toast.makeText(
                                        ManagerSdCardActivity.this,
                                        getString(R.string.failed),
                                        Toast.LENGTH_LONG).show();
                            }

                            dialog.dismiss();
                        }
                    });

            ((Button) dialog.findViewById(R.id.button2))
                    .setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            FileUtils.applyFont(name, this);
            FileUtils.applyFont((Button) dialog.findViewById(R.id.button1),
                    this);
            FileUtils.applyFont((Button) dialog.findViewById(R.id.button2),
                    this);
            FileUtils.applyFont((TextView) dialog
                            .findViewById(R.id.textView1),
                    this);
            FileUtils.applyFont(passwordCheck, this);

            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Renames one file or folder within its parent. FileUtils.renameTo is tried first. If it fails
     * on API 21 or later and the new name is free, the document tree is used. Afterwards the
     * method always leaves select mode, vibrates and reloads.
     */
    private void showRenameDialog(final File file) {
        final Dialog dialog = new Dialog(this);
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {
        }
        try {
            dialog.setContentView(R.layout.custom_dialog_12);
            dialog.getWindow().setBackgroundDrawableResource(
                    R.drawable.transp_backgr);

            final EditText name = (EditText) dialog
                    .findViewById(R.id.editText1);

            name.setText(file.getName());

            ((Button) dialog.findViewById(R.id.button1))
                    .setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {

                            try {

                                String newName = name.getText().toString()
                                        .trim();
                                if (!newName.contentEquals("")) {

                                    // The new name is joined to the original parent with
                                    // File.separator, so the item stays in the same folder.
                                    if (FileUtils.renameTo(file, new File(file.getParent()
                                            + File.separator + newName))) {
                                        Toast.makeText(
                                                ManagerSdCardActivity.this,
                                                getString(R.string.completed_successfully),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        // When the target name already exists, the document route
                                        // is skipped and the failure toast is shown.
                                        if (Build.VERSION.SDK_INT >= 21 && !new File(file.getParent(), newName).exists()) {

                                            DocumentFile documentFile = FileUtils
                                                    .getDocumentFile(file.getPath(),
                                                            ManagerSdCardActivity.this);

                                            if (documentFile != null
                                                    && documentFile
                                                    .renameTo(newName)) {
                                                Toast.makeText(
                                                        ManagerSdCardActivity.this,
                                                        getString(R.string.completed_successfully),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            } else {
                                                Toast.makeText(
                                                        ManagerSdCardActivity.this,
                                                        getString(R.string.failed),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }

                                            // Asks for tree access only when no DocumentFile was
                                            // available; a rename that is refused on a
                                            // DocumentFile just reports failure.
                                            if (documentFile == null) {
                                                FileUtils
                                                        .requestSdCardAccess(ManagerSdCardActivity.this);
                                            }
                                        } else {
                                            Toast.makeText(
                                                    ManagerSdCardActivity.this,
                                                    getString(R.string.failed),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                Toast.makeText(
                                        ManagerSdCardActivity.this,
                                        getString(R.string.failed),
                                        Toast.LENGTH_LONG).show();
                            }

                            OnClickSelectDone(null);
                            FileUtils.vibrate(100, ManagerSdCardActivity.this);
                            new DirectoryLoadTask().execute(currentPath);

                            dialog.dismiss();
                        }
                    });

            ((Button) dialog.findViewById(R.id.button2))
                    .setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            FileUtils.applyFont(name, this);
            FileUtils.applyFont((Button) dialog.findViewById(R.id.button1),
                    this);
            FileUtils.applyFont((Button) dialog.findViewById(R.id.button2),
                    this);
            FileUtils.applyFont((TextView) dialog
                            .findViewById(R.id.textView1),
                    this);

            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();

        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a details dialog. For several items it shows the total size (folders summed by
     * FileUtils.getFolderSize) and the item count. For one item it shows name, last-modified time
     * labelled as created, size and path, formatted with the date pattern preference.
     */
    private void showDetailsDialog() {
        try {

            String timeFormat = FileUtils.getStringPref(this,
                    "list_date_preference", "yyyy-MM-dd kk:mm");

            final Dialog dialog = FileUtils.createDialog(this,
                    R.layout.custom_dialog_22, true);

            TextView title = (TextView) dialog
                    .findViewById(R.id.app_name);
            Button okButton = (Button) dialog.findViewById(R.id.button1);
            TextView message = (TextView) dialog
                    .findViewById(R.id.dMessage);

            if (selectedPaths != null) {
                if (selectedPaths.size() > 1) {
                    File file;
                    // A long total, so large selections do not overflow an int; sizes are
                    // formatted with one optional decimal, such as "1.5".
                    long size = 0;

                    for (String path : selectedPaths) {

                        file = new File(path);

                        if (file.isDirectory()) {
                            size += FileUtils.getFolderSize(file);
                        } else {
                            size += file.length();
                        }
                    }

                    message.setText(Html.fromHtml("<br><b>"

                            + getString(R.string.size)
                            + ":</b>&nbsp;"
                            + FileUtils.formatSize(
                            size, "#,##0.#")
                            + "<br><b>"
                            + getString(R.string.selected)
                            + ":</b>&nbsp;"
                            + (selectedPaths.size() + " " + getString(R.string.items))));

                } else {
                    File file = new File(selectedPaths.get(0));

                    if (file.isDirectory()) {
                        message.setText(Html.fromHtml("<br><b>"
                                + getString(R.string.name) + ":</b>&nbsp;"
                                + file.getName() + "<br><b>"
                                + getString(R.string.created) + ":</b>&nbsp;"
                                + (String) DateFormat.format(timeFormat,
                                file.lastModified()) + "<br><b>"
                                + getString(R.string.size) + ":</b>&nbsp;"
                                + FileUtils.formatSize(
                                FileUtils.getFolderSize(file), "#,##0.#") + "<br><b>"
                                + getString(R.string.path) + ":</b>&nbsp;"
                                + file.getPath()
                                + "<br>"));
                    } else {
                        message.setText(Html.fromHtml("<br><b>"
                                + getString(R.string.name) + ":</b>&nbsp;"
                                + file.getName() + "<br><b>"
                                + getString(R.string.created) + ":</b>&nbsp;"
                                + (String) DateFormat.format(timeFormat,
                                file.lastModified()) + "<br><b>"
                                + getString(R.string.size) + ":</b>&nbsp;"
                                + FileUtils
                                .formatSize(file.length(), "#,##0.#")
                                + "<br><b>"
                                + getString(R.string.path) + ":</b>&nbsp;"
                                + file.getPath()
                                + "<br>"));
                    }
                }
            }

            FileUtils.applyFont(title, this);
            FileUtils.applyFont(message, this);
            FileUtils.applyFont(okButton, this);

            okButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Extracts the first selected archive here or asks for a target folder. Both zip and rar go
     * through ExtractTask.
     */
    private void showExtractDialog() {

        final Dialog dialog = FileUtils.createDialog(this,
                R.layout.custom_dialog_34, true);

        FileUtils.applyFont(
                (TextView) dialog.findViewById(R.id.textView0), this);

        TextView actionHere = (TextView) dialog.findViewById(R.id.textView1);
        TextView actionToFolder = (TextView) dialog
                .findViewById(R.id.textView2);

        FileUtils.applyFont(actionHere, this);
        FileUtils.applyFont(actionToFolder, this);
        FileUtils.applyFont(
                (TextView) dialog.findViewById(R.id.apk_info),
                this);

        actionHere.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The suffix is lower-cased with Locale.US, so "A.ZIP" is matched here even
                    // though openFile's checks are case-sensitive. A path with neither suffix
                    // starts nothing but still leaves select mode.
                    if (selectedPaths.get(0).toLowerCase(Locale.US)
                            .endsWith(".zip"))
                        new ExtractTask().execute(selectedPaths.get(0),
                                currentPath);

                    if (selectedPaths.get(0).toLowerCase(Locale.US)
                            .endsWith(".rar")) {
                        new ExtractTask().execute(selectedPaths.get(0),
                                currentPath);
                    }

                    OnClickSelectDone(null);

                } catch (Exception ignored) {
                }

                dialog.dismiss();
            }
        });

        // The folder dialog is opened before this one is dismissed; each has its own Dialog
        // object.
        actionToFolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showExtractToFolderDialog();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Asks for a subfolder name under currentPath and extracts the first selected archive into it.
     * The default name drops the last four characters, so "photos.zip" proposes "photos", and an
     * empty entry cancels without extracting.
     */
    private void showExtractToFolderDialog() {

        final Dialog dialog = FileUtils.createDialog(this,
                R.layout.custom_dialog_12, true);

        TextView title = (TextView) dialog.findViewById(R.id.textView1);
        title.setText(R.string.new_folder);

        Button okButton = (Button) dialog.findViewById(R.id.button1);
        Button cancelButton = (Button) dialog.findViewById(R.id.button2);
        final EditText folder = (EditText) dialog.findViewById(R.id.editText1);

        String zipName = new File(selectedPaths.get(0)).getName();
        // Dropping four characters matches ".zip" and ".rar", the only suffixes that lead here; a
        // file name shorter than four characters throws.
        zipName = zipName.substring(0, zipName.length() - 4);

        folder.setText(zipName);

        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    String foldername = folder.getText().toString();
                    if (!foldername.contentEquals(""))
                        new ExtractTask().execute(selectedPaths.get(0),
                                currentPath + "/" + foldername);
                } catch (Exception ignored) {
                }

                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        FileUtils.applyFont(folder, this);
        FileUtils.applyFont(okButton, this);
        FileUtils.applyFont(cancelButton, this);
        FileUtils.applyFont(title, this);

        dialog.show();
    }

    // Extracts a RAR archive; encrypted archives and entries are skipped
    private static void extractArchive(File archive, File destination) {

        // The destination is created before the archive is opened; if mkdirs throws, nothing is
        // extracted.
        try {
            if (destination != null && !destination.exists())
                destination.mkdirs();
        } catch (Exception ignored) {
            return;
        }

        Archive zipfile = null;
        try {

            try {
                // If the archive cannot be opened, the reference stays null and the method returns
                // after the finally block without extracting anything or reporting it.
                zipfile = new Archive(archive);
            } catch (RarException ignored) {
            } catch (IOException ignored) {
            }

            if (zipfile != null && !zipfile.isEncrypted()) {

                FileHeader entry;

                // Headers are read in archive order until nextFileHeader returns null. Each entry
                // has its own try, so one failing entry does not stop the ones after it.
                while ((entry = zipfile.nextFileHeader()) != null) {
                    if (!entry.isEncrypted()) {
                        try {
                            if (entry.isDirectory()) {
                                createEntryDirs(entry, destination);
                            } else {
                                // A null result means the entry's name resolved outside the
                                // destination; no file is written for it.
                                File targetFile = resolveEntryFile(entry,
                                        destination);
                                if (targetFile != null) {
                                    // FileOutputStream truncates an existing file, so extracting
                                    // twice into the same place overwrites earlier copies.
                                    OutputStream os = new FileOutputStream(
                                            targetFile);

                                    try {
                                        zipfile.extractFile(entry, os);
                                    } finally {
                                        // The stream is closed whether or not extractFile
                                        // throws.
                                        os.close();
                                    }
                                }
                            }

                        } catch (RarException ignored) {
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

        } catch (Exception ignored) {
        } finally {
            // Closing is in the finally block so the archive is released after a failure as well
            // as after success.
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Maps a rar header to the File it should be written to, or null if the name leads outside the
     * destination. The Unicode name is used when the header carries one. Containment is checked
     * with backslashes turned into the platform separator, so "..\\..\\x" is tested as "../../x"
     * and rejected.
     */
    private static File resolveEntryFile(FileHeader entry,
                                         File destination) {

        boolean noNameProblems = entry.isFileHeader()
                && entry.isUnicode();

        String name = null;

        if (noNameProblems) {
            name = entry.getFileNameW();
        } else {
            name = entry.getFileNameString();
        }

        if (!isWithinDestination(destination, new File(destination,
                name.replace('\\', File.separatorChar)))) {
            return null;
        }

        // This File uses the raw name; for a nested name such as "a\\b.txt" it names a single file
        // that normally does not exist yet, so createEntryFile builds the real folders below. If
        // that throws, this raw-name File is returned.
        File file = new File(destination, name);

        if (!file.exists()) {
            try {
                file = createEntryFile(destination, name);
            } catch (IOException ignored) {
            }
        }

        return file;
    }

    /**
     * Splits a rar entry name on backslashes and creates each parent folder one level at a time,
     * checking each against the destination, then creates the empty file. "docs\\img\\a.png" makes
     * "/docs", then "/docs/img", then the file "/docs/img/a.png". It returns null as soon as any
     * step falls outside the destination.
     */
    private static File createEntryFile(File destination, String name)
            throws IOException {

        File file = null;

        String dirName[] = name.split("\\\\");

        if (dirName != null) {

            // The path is built with a leading separator; java.io.File joins a child beginning
            // with "/" onto the parent, so "/docs" still lands inside the destination.
            String sdCardPath = "";

            if (dirName.length == 1) {
                // A name without backslashes only gets a File object here; the FileOutputStream in
                // extractArchive creates the file itself.
                file = new File(destination, name);

            } else if (dirName.length > 1) {
                for (int i = 0; i < (dirName.length - 1); i++) {

                    sdCardPath += File.separator + dirName[i];

                    File dir = new File(destination, sdCardPath);

                    if (!isWithinDestination(destination, dir)) {
                        return null;
                    }

                    // mkdir creates a single level, which works because the loop visits parents
                    // before their children.
                    dir.mkdir();
                }

                sdCardPath = sdCardPath + File.separator
                        + dirName[dirName.length - 1];

                file = new File(destination, sdCardPath);

                if (!isWithinDestination(destination, file)) {
                    return null;
                }

                file.createNewFile();
            }

        }
        return file;
    }

    /**
     * Creates the folder for a directory header, taking the Unicode name when the header is
     * flagged Unicode, and only when the raw name does not already exist under the destination.
     */
    private static void createEntryDirs(FileHeader entry,
                                        File destination) {

        if (entry.isDirectory()
                && entry.isUnicode()
                && !new File(destination, entry.getFileNameW())
                .exists()) {
            createDirectories(destination, entry.getFileNameW());

        } else if (entry.isDirectory() && !entry.isUnicode()
                && !new File(destination, entry.getFileNameString())
                .exists()) {
            createDirectories(destination, entry.getFileNameString());
        }

    }

    /**
     * Creates every prefix of a backslash-separated folder name in order, stopping at the first
     * prefix that resolves outside the destination. For "a\\..\\..\\b", "/a" is created, "/a/.."
     * resolves to the destination itself and passes, and "/a/../.." resolves above it, so the
     * method returns there.
     */
    private static void createDirectories(File destination, String name) {

        String dirName[] = name.split("\\\\");

        String sdCardPath = "";

        if (dirName != null) {
            for (String dir : dirName) {

                sdCardPath += File.separator + dir;

                File dirF = new File(destination, sdCardPath);

                if (!isWithinDestination(destination, dirF)) {
                    return;
                }

                dirF.mkdir();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The base gets a trailing
     * separator so that "/x/out" does not accept "/x/outside". The destination itself counts as
     * inside, and an IOException counts as outside.
     */
    private static boolean isWithinDestination(File destination, File file) {
        try {
            String base = destination.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base
                    + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Asks for an archive password. Action 0 reopens the archive for browsing through the
     * pendingArchivePath hand-off, passing the password as the second DirectoryLoadTask parameter.
     * Action 1 extracts into the given destination through ExtractTask's three-parameter form. An
     * empty password just closes the dialog, and cancel drops the pending archive and reloads the
     * folder.
     */
    private void showPasswordDialog(final String archivePath,
                                    final String destination, final int action) {

        final Dialog dialog = new Dialog(this);

        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {
        }
        try {
            dialog.setContentView(R.layout.custom_dialog_12);
            dialog.getWindow().setBackgroundDrawableResource(
                    R.drawable.transp_backgr);

            final EditText password = (EditText) dialog
                    .findViewById(R.id.editText1);

            TextView passInfo = (TextView) dialog
                    .findViewById(R.id.textView1);

            passInfo.setText(getString(R.string.password) + ":");

            ((Button) dialog.findViewById(R.id.button1))
                    .setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {

                            try {

                                String pass = password.getText().toString();

                                if (!pass.contentEquals("")) {

                                    if (action == 0) {

                                        returnPath = currentPath;
                                        pendingArchivePath = archivePath;
                                        returnAfterExtract = true;

                                        new DirectoryLoadTask().execute(
                                                currentPath,
                                                pass);
                                    }

                                    if (action == 1) {
                                        new ExtractTask().execute(archivePath,
                                                destination, pass);
                                    }
                                }

                            } catch (Exception ignored) {
                            }

                            dialog.dismiss();
                        }
                    });

            ((Button) dialog.findViewById(R.id.button2))
                    .setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {

                            pendingArchivePath = null;

                            new DirectoryLoadTask().execute(currentPath);

                            dialog.dismiss();
                        }
                    });

            FileUtils.applyFont((Button) dialog.findViewById(R.id.button1),
                    this);
            FileUtils.applyFont((Button) dialog.findViewById(R.id.button2),
                    this);
            FileUtils.applyFont(passInfo, this);

            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();
        } catch (Exception ignored) {

        }
    }

    /**
     * Any RESULT_OK is treated as the reply to an SD card access request. The returned tree URI's
     * read and write grant is made persistable so it outlives a restart, and FileUtils is then
     * told access was granted. A null Intent throws, and the catch ignores it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= 21) {

                    Uri treeUri = data.getData();

                    getContentResolver()
                            .takePersistableUriPermission(
                                    treeUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    FileUtils.onSdCardAccessGranted(this);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports the screen to analytics unless the "analytics" preference, on by default, has been
     * turned off. If AppGlobals marks an image as deleted, the flag and its path are cleared and
     * the folder is reloaded so the listing catches up.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (FileUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }

        if (AppGlobals.imageDeleted) {
            AppGlobals.imageDeleted = false;

            try {
                if (AppGlobals.deletedImagePath != null) {
                    AppGlobals.deletedImagePath = null;
                }
            } catch (Exception ignored) {
            }
            new DirectoryLoadTask().execute(currentPath);
        }
    }

    /**
     * Used only as a hook that opens the clipboard panel when a cut or copy is pending; returning
     * false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (FileUtils.getIntPref(this, "clipboard_operation", -1) != -1) {
            OnClickPaste(null);
        }

        return false;
    }

    /**
     * The grid is looked up again, then gets 5 columns when orientation equals
     * Configuration.ORIENTATION_LANDSCAPE (2) and 3 when it equals ORIENTATION_PORTRAIT (1); other
     * values leave the column count unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {

            gridView = (GridView) findViewById(R.id.folder_file_lock_grid);

            int orientation = newConfig.orientation;

            if (orientation == 2) {
                this.gridView.setNumColumns(5);
            } else if (orientation == 1) {
                this.gridView.setNumColumns(3);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Ends the analytics session started in onStart, under the same preference.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (FileUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    /**
     * One row of data: type 0 is a folder and 1 is a file. description holds either a child count
     * such as "3 items" or a formatted size, and date is already formatted text.
     */
    protected class FileEntry {
        protected String name, description, date, path;
        protected Drawable icon;
        protected int type;
    }

    /**
     * View holder stored as each row's tag. getView copies type and path from the bound entry so
     * click handlers can act without the adapter position, and the icon's own tag holds the
     * FileEntry itself.
     */
    class FileItemHolder {
        ImageView icon;
        TextView nameView;
        TextView descriptionView;
        TextView description2View;
        int type;
        String path;
    }

    /**
     * Adapter that draws FileEntry rows as list rows or grid cells. viewMode is read from
     * sort_type once, when the adapter is built, so changing the mode means building a new
     * adapter. The layout id passed to the constructor is not used for inflating; viewMode picks
     * the layout.
     */
    private class FileAdapter extends ArrayAdapter<FileEntry> {

        private int viewMode = FileUtils.getIntPref(
                ManagerSdCardActivity.this, "sort_type", 0);

        final int selectedNameColor = getResources().getColor(
                R.color.color_2);

        final int nameColor = getResources().getColor(
                R.color.color_13);

        final int descriptionColor = getResources()
                .getColor(R.color.f_color_14);

        private ArrayList<FileEntry> items;
        /**
         * Scratch slot reused by every getView call; it points at the holder of the row currently
         * being bound.
         */
        private FileItemHolder holder;

        public FileAdapter(Context context, int textViewResourceId,
                           ArrayList<ManagerSdCardActivity.FileEntry> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Reuses convertView and its holder when given, otherwise inflates the layout for viewMode
         * and attaches a new holder. It then binds icon, texts, type and path, and colours the row
         * by whether its path is in selectedPaths. Exceptions return the view as far as it was
         * bound.
         */
        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            View v = convertView;

            try {

                if (viewMode == 0) {

                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.folder_file_row_list, parent,
                                false);

                        holder = new FileItemHolder();
                        holder.icon = (ImageView) v.findViewById(R.id.icon);
                        holder.nameView = (TextView) v.findViewById(R.id.name);
                        holder.nameView.setSelected(true);
                        holder.descriptionView = (TextView) v
                                .findViewById(R.id.description);
                        holder.description2View = (TextView) v
                                .findViewById(R.id.description_2);

                        v.setTag(holder);

                    } else {
                        holder = (FileItemHolder) v.getTag();
                    }

                    FileEntry item = items.get(position);
                    if (item != null) {

                        holder.icon.setTag(item);

                        // setBackground needs API 16; older releases use the deprecated
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT > 15) {
                            holder.icon.setBackground(item.icon);
                        } else {
                            holder.icon.setBackgroundDrawable(item.icon);
                        }

                        holder.nameView.setText(item.name);
                        holder.descriptionView.setText(item.description);
                        holder.description2View.setText(item.date);

                        holder.type = item.type;
                        holder.path = item.path;

                        // Both branches set every colour so a recycled row does not keep the
                        // highlight of the row it showed before; contains does a linear scan of
                        // the selection for each bound row.
                        if (selectedPaths != null
                                && selectedPaths.contains(holder.path)) {

                            holder.nameView.setTextColor(selectedNameColor);
                            holder.descriptionView.setTextColor(selectedNameColor);
                            holder.description2View.setTextColor(selectedNameColor);

                        } else {

                            holder.nameView.setTextColor(nameColor);
                            holder.descriptionView.setTextColor(descriptionColor);
                            holder.description2View.setTextColor(descriptionColor);
                        }
                    }

                } else {

                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.folder_file_row_grid, parent, false);

                        holder = new FileItemHolder();
                        holder.icon = (ImageView) v.findViewById(R.id.imageView1);
                        holder.nameView = (TextView) v.findViewById(R.id.textView1);
                        holder.nameView.setSelected(true);

                        v.setTag(holder);

                    } else {
                        holder = (FileItemHolder) v.getTag();
                    }

                    FileEntry item = items.get(position);
                    if (item != null) {

                        holder.icon.setTag(item);

                        if (Build.VERSION.SDK_INT > 15) {
                            holder.icon.setBackground(item.icon);
                        } else {
                            holder.icon.setBackgroundDrawable(item.icon);
                        }

                        holder.nameView.setText(item.name);

                        holder.type = item.type;
                        holder.path = item.path;

                        if (selectedPaths != null
                                && selectedPaths.contains(holder.path)) {
                            holder.nameView.setTextColor(selectedNameColor);
                        } else {
                            holder.nameView.setTextColor(nameColor);
                        }

                    }
                }

            } catch (Exception e) {
            }

            return v;
        }
    }

    /**
     * Checks in the background whether a tapped zip is a readable archive and whether it is
     * encrypted, with a wait dialog shown meanwhile. The result then asks for a password or sets
     * up the archive hand-off directly. The cancel button only closes the dialog; the check keeps
     * running and its result is still used.
     */
    class ArchiveCheckTask extends AsyncTask<Object, Object, String> {

        boolean success;
        boolean needsPassword;
        Dialog progressDialog;

        @Override
        protected String doInBackground(Object... params) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {

                if (ArchiveUtils.isArchive((String) params[0])) {

                    success = true;

                    if (FileUtils.isZipEncrypted(ManagerSdCardActivity.this,
                            new File(((String) params[0])))) {

                        needsPassword = true;
                    }
                }

            } catch (Exception ignored) {
            }

            // The path is returned even when the check failed, so showResult always knows which
            // file was tapped.
            return (String) params[0];
        }

        @Override
        protected void onPostExecute(final String path) {
            showResult(path);
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = FileUtils.createDialog(ManagerSdCardActivity.this,
                        R.layout.please_wait, true);

                Button cancel = (Button) progressDialog
                        .findViewById(R.id.button1);

                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.dismiss();
                    }
                });

                progressDialog.show();
            } catch (Exception ignored) {
            }
        }

        protected void showResult(String path) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }

            if (success) {

                // An encrypted archive goes to the password dialog with action 0. The reload below
                // then only lists the current folder again, because the hand-off is set only after
                // a password is entered.
                if (needsPassword) {
                    showPasswordDialog(path, currentPath, 0);
                } else {

                    returnPath = currentPath;
                    pendingArchivePath = path;
                    returnAfterExtract = true;
                }

                // Without a password, the hand-off fields set just above make this load extract
                // and show the archive.
                new DirectoryLoadTask().execute(currentPath);

            } else {
                Toast.makeText(ManagerSdCardActivity.this,
                        getString(R.string.failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Zips the selection in the background under archiveName plus ".zip", then applies a password
     * when one was given. zipResult becomes null on any failure, including a refused password, and
     * finishCompress reports that. onPreExecute hides the list and shows the spinner; the reload
     * at the end shows the list again.
     */
    class CompressTask extends AsyncTask<String, Object, Void> {

        String zipResult = null;

        @Override
        protected Void doInBackground(String... params) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {

                zipResult = FileUtils.createZip(
                        ManagerSdCardActivity.this, archiveName + ".zip",
                        selectedPaths);

                // Only a non-empty password triggers encryption; the dialog sends "" when the
                // checkbox is off.
                if (params[0] != null && !params[0].contentEquals("")) {
                    if (!ArchiveUtils.applyPassword(zipResult, params[0]))
                        zipResult = null;
                }

            } catch (Exception e) {

                zipResult = null;

                if (crashReportCount++ < 1) {
                    FirebaseCrash.report(e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            finishCompress(result);
        }

        @Override
        protected void onPreExecute() {
            try {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }

                if (listView != null) {
                    listView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ignored) {
            }
        }

        protected void finishCompress(Void result) {

            // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
            // straight away.
            runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }
                    } catch (Exception ignored) {
                    }

                    // Leaves select mode before reloading, so the reloaded rows come up
                    // unselected.
                    OnClickSelectDone(null);

                    FileUtils.vibrate(100, ManagerSdCardActivity.this);

                    new DirectoryLoadTask().execute(currentPath);

                    if (zipResult != null) {
                        Toast.makeText(ManagerSdCardActivity.this,
                                getString(R.string.completed_successfully),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ManagerSdCardActivity.this,
                                getString(R.string.failed), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Extracts an archive into a destination. Parameters are the archive path, the destination,
     * and an optional password. Without a password, an encrypted zip sets needsPassword so
     * finishExtract can ask for one and retry with the same destination.
     */
    class ExtractTask extends AsyncTask<String, Object, Void> {

        boolean needsPassword;
        boolean failed;
        String archivePath = null;
        String destPath;

        @Override
        protected Void doInBackground(String... path) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {

                archivePath = path[0];
                destPath = path[1];

                // With a password, both zip and rar go through ArchiveUtils.extractWithPassword; a
                // result code of 5 is the one reported as failure.
                if (path.length > 2) {

                    int result = ArchiveUtils.extractWithPassword(
                            archivePath, path[1], path[2]);

                    if (result == 5) {
                        failed = true;
                    }

                } else {
                    if (archivePath.toLowerCase(Locale.US).endsWith(".zip")) {

                        if (FileUtils.isZipEncrypted(ManagerSdCardActivity.this,
                                new File(archivePath))) {

                            needsPassword = true;
                        } else {
                            ArchiveUtils.extract(archivePath, path[1]);
                        }
                    }

                    // Rar files without a password go through extractArchive, which skips
                    // encrypted entries without reporting them.
                    if (archivePath.toLowerCase(Locale.US).endsWith(".rar")) {
                        extractArchive(new File(archivePath),
                                new File(path[1]));
                    }
                }

            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            finishExtract(result);
        }

        @Override
        protected void onPreExecute() {
            try {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }

                if (listView != null) {
                    listView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Hides the spinner, leaves select mode and vibrates. It then asks for a password or shows
         * the failure toast, and reloads currentPath in every case so new files appear.
         */
        protected void finishExtract(Void result) {

            runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }
                    } catch (Exception ignored) {
                    }

                    OnClickSelectDone(null);

                    FileUtils.vibrate(100, ManagerSdCardActivity.this);

                    if (needsPassword) {
                        showPasswordDialog(archivePath, destPath, 1);
                    }

                    if (failed) {
                        Toast.makeText(ManagerSdCardActivity.this,
                                getString(R.string.failed), Toast.LENGTH_LONG)
                                .show();
                    }

                    new DirectoryLoadTask().execute(currentPath);
                }
            });
        }
    }

    /**
     * Pastes the saved clipboard into currentPath. Each item is first copied with plain file
     * calls, then, if needed, through the older-release output stream or the document tree, and
     * the first failure stops the loop. A cut then deletes the originals. finishPaste picks the
     * error UI by API level or, on success, empties the clipboard.
     */
    class PasteTask extends AsyncTask<String, Void, Void> {

        boolean failed;

        @Override
        protected Void doInBackground(String... params) {
            try {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                // publishProgress with no values makes onProgressUpdate show the spinner on the UI
                // thread; onPreExecute is left empty.
                publishProgress();

                ArrayList<String> list = FileUtils
                        .getStringList(ManagerSdCardActivity.this,
                                "sd_card_files");

                int clipboardOperation = FileUtils
                        .getIntPref(ManagerSdCardActivity.this,
                                "clipboard_operation", -1);

                // Cut: copy every item, then delete the originals if all copies succeeded
                if (clipboardOperation == 0 && list != null) {

                    try {

                        for (String path : list) {

                            File file = new File(path);

                            if (file != null && file.isDirectory()) {

                                // copyDirectory copies the folder into currentPath; only when it
                                // returns false are the document tree fallbacks tried.
                                if (!FileUtils.copyDirectory(file, new File(
                                        currentPath), ManagerSdCardActivity.this)) {

                                    // SD Card on Lollipop 5.0+
                                    if (Build.VERSION.SDK_INT >= 21) {

                                        DocumentFile documentFile = FileUtils
                                                .getDocumentFile(currentPath,
                                                        ManagerSdCardActivity.this);

                                        if (documentFile != null) {
                                            if (!FileUtils.copyDirectoryToDocument(
                                                    file,
                                                    documentFile,
                                                    ManagerSdCardActivity.this)) {
                                                failed = true;
                                                break;
                                            }
                                        } else {
                                            failed = true;
                                            break;
                                        }
                                    } else {
                                        failed = true;
                                        break;
                                    }
                                }

                            } else {

                                if (!FileUtils.copyFile(new File(path),
                                        currentPath)) {

                                    // SD Card on KitKat
                                    if (Build.VERSION.SDK_INT >= 19
                                            && Build.VERSION.SDK_INT < 21) {

                                        // On API 19 and 20, a FileDeleter built on the content
                                        // resolver supplies an output stream for the target path,
                                        // and the file's bytes are copied into it.
                                        FileDeleter fileDeleter = new FileDeleter(
                                                getContentResolver());

                                        OutputStream output = null;

                                        output = fileDeleter
                                                .getOutputStream(new File(
                                                        currentPath
                                                                + "/"
                                                                + file.getName()));

                                        if (output != null) {
                                            if (!FileUtils.copyStream(new FileInputStream(file),
                                                    output)) {
                                                failed = true;
                                                break;
                                            }
                                        } else {
                                            failed = true;
                                            break;
                                        }
                                    }

                                    // SD Card on Lollipop 5.0+
                                    if (Build.VERSION.SDK_INT >= 21) {

                                        if (!FileUtils
                                                .copyFileToDocument(new File(path),
                                                        currentPath,
                                                        ManagerSdCardActivity.this)) {
                                            failed = true;
                                            break;
                                        }
                                    }

                                    // Releases before 19 have no fallback, so a failed plain copy
                                    // ends the paste as failed.
                                    if (Build.VERSION.SDK_INT < 19) {
                                        failed = true;
                                        break;
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        failed = true;
                    } finally {

                        // For a cut, originals are deleted only when no copy failed, so a failed
                        // paste never loses the source. An exception during copying sets the
                        // flag, so the originals are kept in that case too.
                        if (!failed) {
                            for (String path : list) {

                                // Originals are removed with FileUtils.deleteRecursive first. On
                                // API 21 and later a failed delete is retried through the document
                                // tree; below that it ends the loop as failed.
                                if (!FileUtils.deleteRecursive(new File(path),
                                        ManagerSdCardActivity.this)) {

                                    if (Build.VERSION.SDK_INT < 21) {
                                        failed = true;
                                        break;
                                    } else {
                                        DocumentFile documentFile = FileUtils
                                                .getDocumentFile(path,
                                                        ManagerSdCardActivity.this);
                                        if (documentFile == null
                                                || !documentFile.delete()) {
                                            failed = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // A copy leaves the originals in place; otherwise it follows the same copy steps
                // as a cut.
                if (clipboardOperation == 1 && list != null) {

                    for (String path : list) {

                        File file = new File(path);

                        if (file != null && file.isDirectory()) {

                            if (!FileUtils.copyDirectory(file, new File(currentPath),
                                    ManagerSdCardActivity.this)) {

                                // SD Card on Lollipop 5.0+
                                if (Build.VERSION.SDK_INT >= 21) {

                                    DocumentFile documentFile = FileUtils
                                            .getDocumentFile(currentPath,
                                                    ManagerSdCardActivity.this);

                                    if (documentFile != null) {
                                        if (!FileUtils.copyDirectoryToDocument(file,
                                                documentFile,
                                                ManagerSdCardActivity.this)) {
                                            failed = true;
                                            break;
                                        }
                                    } else {
                                        failed = true;
                                        break;
                                    }
                                }
                            }
                        } else {

                            if (!FileUtils.copyFile(new File(path), currentPath)) {

                                // SD Card on KitKat
                                if (Build.VERSION.SDK_INT >= 19
                                        && Build.VERSION.SDK_INT < 21) {

                                    FileDeleter fileDeleter = new FileDeleter(
                                            getContentResolver());

                                    OutputStream output = null;

                                    output = fileDeleter
                                            .getOutputStream(new File(
                                                    currentPath
                                                            + "/"
                                                            + file.getName()));

                                    if (output != null) {
                                        if (!FileUtils.copyStream(new FileInputStream(file), output)) {
                                            failed = true;
                                            break;
                                        }
                                    } else {
                                        failed = true;
                                        break;
                                    }
                                }

                                // SD Card on Lollipop 5.0+
                                if (Build.VERSION.SDK_INT >= 21) {

                                    if (!FileUtils.copyFileToDocument(new File(path),
                                            currentPath,
                                            ManagerSdCardActivity.this)) {
                                        failed = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                if (crashReportCount++ < 1) {
                    FirebaseCrash.report(e);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            showPasteProgress(values);
        }

        @Override
        protected void onPostExecute(final Void result) {
            finishPaste(result);
        }

        @Override
        protected void onPreExecute() {

        }

        protected void showPasteProgress(Void... values) {
            try {

                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }

            } catch (Exception ignored) {
            }
        }

        protected void finishPaste(Void result) {

            runOnUiThread(new Runnable() {
                public void run() {

                    // isFinishing is read once; a closing activity gets no dialog, toast or
                    // reload.
                    final boolean isFinishing = isFinishing();

                    try {

                        if (!isFinishing) {

                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }

                            if (failed) {

                                if (Build.VERSION.SDK_INT >= 19
                                        && Build.VERSION.SDK_INT < 21) {

                                    final Dialog dialog = FileUtils.createDialog(
                                            ManagerSdCardActivity.this,
                                            R.layout.custom_dialog_33, true);

                                    TextView messageTop = (TextView) dialog
                                            .findViewById(R.id.message_1);

                                    TextView messageBottom = (TextView) dialog
                                            .findViewById(R.id.message_2);

                                    final Button goToButton = (Button) dialog
                                            .findViewById(R.id.go_to_location);

                                    Button okButton = (Button) dialog
                                            .findViewById(R.id.button1);

                                    okButton.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                                        @Override
                                        public boolean onKey(
                                                DialogInterface arg0,
                                                int keyCode, KeyEvent event) {
                                            boolean b = false;
                                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                if (event.getAction() == KeyEvent.ACTION_UP
                                                        && !event.isCanceled()) {
                                                    arg0.cancel();
                                                    b = true;
                                                }
                                            }
                                            return b;
                                        }
                                    });

                                    String info = getString(R.string.sd_card_kitkat_info);
                                    // On API 19 and 20, every app-specific external directory that
                                    // FileUtils.isInternalPath rejects is added to the message and
                                    // the go-to list. The button shows the last such path, and its
                                    // handler opens the first.
                                    File[] externalFilesDirs = getExternalFilesDirs(null);
                                    final ArrayList<String> paths = new ArrayList<String>();

                                    if (externalFilesDirs != null) {
                                        for (File f : externalFilesDirs) {

                                            if (!FileUtils
                                                    .isInternalPath(
                                                            ManagerSdCardActivity.this,
                                                            f.getPath())) {

                                                info += " "
                                                        + getString(R.string.except_for_this_location)
                                                        + ":";

                                                paths.add(f.getPath());

                                                goToButton.setText(f.getPath());
                                            }
                                        }
                                    }

                                    if (paths.isEmpty()) {
                                        goToButton.setVisibility(View.GONE);
                                    } else {
                                        goToButton
                                                .setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            View v) {

                                                        // Jumps the browser to the first listed location and
                                                        // loads it; the dialog closes afterwards.
                                                        currentPath = paths
                                                                .get(0);

                                                        new DirectoryLoadTask()
                                                                .execute(currentPath);

                                                        dialog.dismiss();
                                                    }
                                                });
                                    }

                                    messageTop.setText(Html.fromHtml(info));

                                    messageBottom
                                            .setText(Html
                                                    .fromHtml(getString(R.string.see_more_info_link)
                                                            + ":<br><br>"
                                                            + "<a href=\"https://sdcard-info.example/posts/kitkat\">https://sdcard-info.example/posts/kitkat</a>"
                                                            + "<br>"));

                                    // LinkMovementMethod makes the link in the lower message
                                    // tappable.
                                    messageBottom
                                            .setMovementMethod(LinkMovementMethod
                                                    .getInstance());

                                    dialog.show();
                                } else if (Build.VERSION.SDK_INT >= 21) {
                                    // On API 21 and later a failed paste only asks for SD card
                                    // access; the clipboard is kept so the paste can be tried
                                    // again.
                                    FileUtils
                                            .requestSdCardAccess(ManagerSdCardActivity.this);

                                } else {
                                    Toast.makeText(ManagerSdCardActivity.this,
                                            getString(R.string.failed),
                                            Toast.LENGTH_LONG).show();
                                }

                            } else {

                                Toast.makeText(
                                        ManagerSdCardActivity.this,
                                        getString(R.string.completed_successfully),
                                        Toast.LENGTH_LONG).show();

                                // A successful paste clears the clipboard, so the same cut or copy
                                // cannot be pasted twice.
                                OnClickClipboardClaer(null);
                                FileUtils.vibrate(100, ManagerSdCardActivity.this);
                                new DirectoryLoadTask().execute(currentPath);
                            }
                        }

                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Deletes every selected path in the background, iterating over a copy of selectedPaths. The
     * first path that neither deleteRecursive nor, on API 21 and later, the document tree can
     * remove stops the loop. finishDelete then asks for access, explains the API 19 and 20 limits,
     * or confirms and reloads.
     */
    class DeleteTask extends AsyncTask<String, Void, Void> {

        boolean failed;

        @Override
        protected Void doInBackground(String... path) {
            try {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                publishProgress();

                if (selectedPaths != null) {

                    // Iterating over a copy means changes to selectedPaths on the UI thread cannot
                    // break this loop.
                    for (String p : new ArrayList<String>(selectedPaths)) {

                        File f = new File(p);

                        if (!FileUtils.deleteRecursive(f, ManagerSdCardActivity.this)) {

                            // before Lollipop there is no other way to delete
                            if (Build.VERSION.SDK_INT < 21) {
                                failed = true;
                                break;
                            } else {
                                DocumentFile documentFile = FileUtils.getDocumentFile(p, ManagerSdCardActivity.this);
                                if (documentFile == null
                                        || documentFile.delete() == false) {
                                    failed = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (crashReportCount++ < 1) {
                    FirebaseCrash.report(e);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateDeleteProgress(values);
        }

        @Override
        protected void onPostExecute(final Void result) {
            finishDelete(result);
        }

        @Override
        protected void onPreExecute() {
        }

        protected void updateDeleteProgress(Void... values) {
            try {

                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * On failure, select mode and the selection are kept, so the same items can be deleted
         * again once access is granted.
         */
        protected void finishDelete(Void result) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    boolean isFinishing = isFinishing();

                    try {

                        if (!isFinishing) {

                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }

                            if (failed) {

                                // sd card on lollipop
                                if (Build.VERSION.SDK_INT >= 21) {
                                    FileUtils
                                            .requestSdCardAccess(ManagerSdCardActivity.this);
                                } else {

                                    if (Build.VERSION.SDK_INT >= 19
                                            && Build.VERSION.SDK_INT < 21) {

                                        FileUtils
                                                .showInfoDialog(ManagerSdCardActivity.this,
                                                        getString(R.string.sd_card_kitkat_info)
                                                                + ":<br><br>"
                                                                + "<a href=\"https://sdcard-info.example/posts/kitkat\">https://sdcard-info.example/posts/kitkat</a>"
                                                                + "<br>", false,
                                                        true);

                                    } else {

                                        Toast.makeText(
                                                ManagerSdCardActivity.this,
                                                getString(R.string.failed),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }

                            } else {
                                Toast.makeText(
                                        ManagerSdCardActivity.this,
                                        getString(R.string.completed_successfully),
                                        Toast.LENGTH_LONG).show();

                                OnClickSelectDone(null);

                                FileUtils.vibrate(100, ManagerSdCardActivity.this);
                                new DirectoryLoadTask().execute(currentPath);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Fills the delete confirmation panel with the selected items. The panel is added when the
     * task begins, through publishProgress, and the rows are sorted and bound in onPostExecute.
     * Its fields hide the activity's entries, adapter and listView, so the folder listing
     * underneath is not changed.
     */
    class DeleteListTask extends AsyncTask<String, Void, Void> {

        ArrayList<FileEntry> entries;
        FileAdapter adapter;
        ProgressBar progressBar;
        ListView listView;

        Animation fadeIn = AnimationUtils.loadAnimation(
                ManagerSdCardActivity.this, R.anim.fade_in);

        @Override
        protected Void doInBackground(String... path) {
            try {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                publishProgress();

                entries = new ArrayList<FileEntry>();

                String itemText = getString(R.string.item);
                String itemsText = getString(R.string.items);

                if (selectedPaths != null) {

                    for (String p : selectedPaths) {

                        File f = new File(p);

                        try {

                            if (f.isDirectory()) {

                                // A folder that cannot be read returns null from listFiles, the
                                // exception is caught, and the folder is simply left out of the
                                // panel.
                                int l = f.listFiles().length;

                                // Only counts above one use the plural: 3 gives "3 items", and 1
                                // or 0 give "1 item" or "0 item".
                                if (l > 1) {
                                    // Dates in this panel use the fixed "yyyy-MM-dd" pattern
                                    // rather than the user's pattern.
                                    addEntryTo(
                                            f.getName(),
                                            l + " " + itemsText,
                                            (String) DateFormat
                                                    .format("yyyy-MM-dd",
                                                            f.lastModified()),
                                            folderIcon, 0, f.getAbsolutePath(),
                                            entries);
                                } else {
                                    addEntryTo(
                                            f.getName(),
                                            l + " " + itemText,
                                            (String) DateFormat
                                                    .format("yyyy-MM-dd",
                                                            f.lastModified()),
                                            folderIcon, 0, f.getAbsolutePath(),
                                            entries);
                                }

                            } else {
                                currentIcon = getIconForFile(f.getName());

                                addEntryTo(
                                        f.getName(),
                                        FileUtils
                                                .formatSize(f.length(),
                                                        "#,##0.#"),
                                        (String) DateFormat.format(
                                                "yyyy-MM-dd", f.lastModified()),
                                        currentIcon, 1, f.getAbsolutePath(),
                                        entries);
                            }

                        } catch (Exception ignored) {
                        }
                    }
                }

            } catch (Exception e) {
                if (crashReportCount++ < 1) {
                    FirebaseCrash.report(e);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            showDeleteMenuLoading(values);
        }

        @Override
        protected void onPostExecute(final Void result) {
            showDeleteMenu(result);
        }

        @Override
        protected void onPreExecute() {

        }

        protected void showDeleteMenuLoading(Void... values) {
            try {

                final FrameLayout rootView = (FrameLayout) getWindow()
                        .getDecorView().findViewById(android.R.id.content);

                LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                deleteMenu = (RelativeLayout) RelativeLayout.inflate(
                        ManagerSdCardActivity.this, R.layout.menu_4, null);

                listView = (ListView) deleteMenu.findViewById(R.id.listview1);

                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }

                progressBar = (ProgressBar) deleteMenu
                        .findViewById(R.id.progress_loader);

                // The panel is padded down by the title bar's height so it appears below the title
                // bar.
                int height = ((RelativeLayout) findViewById(R.id.maintitlebar))
                        .getHeight();

                deleteMenu.setPadding(0, height, 0, 0);

                rootView.addView(deleteMenu, layoutParams);

                deleteMenu.startAnimation(AnimationUtils.loadAnimation(
                        ManagerSdCardActivity.this,
                        R.anim.tr_from_right_to_left_1));

            } catch (Exception ignored) {
            }
        }

        protected void showDeleteMenu(final Void result) {

            runOnUiThread(new Runnable() {
                public void run() {

                    if (!isFinishing()) {

                        try {

                            // The rows were posted by addEntryTo before doInBackground returned,
                            // so they are all in the list by the time it is sorted here.
                            entries = sortEntries(entries);

                            try {

                                adapter = new FileAdapter(
                                        ManagerSdCardActivity.this,
                                        R.layout.folder_file_row_list, entries);

                                if (listView != null && adapter != null) {

                                    listView.setCacheColorHint(0);

                                    listView.setAdapter(adapter);

                                    listView.setVisibility(View.VISIBLE);
                                    listView.startAnimation(fadeIn);

                                }

                            } catch (Exception ignored) {
                            }

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            ((TextView) deleteMenu.findViewById(R.id.textView1))
                                    .setText(getString(R.string.confirm_delete));

                            FileUtils.applyFont(
                                    (TextView) deleteMenu
                                            .findViewById(R.id.textView1),
                                    ManagerSdCardActivity.this);
                            FileUtils.applyFont(
                                    (Button) deleteMenu
                                            .findViewById(R.id.button1),
                                    ManagerSdCardActivity.this);
                            FileUtils.applyFont(
                                    (Button) deleteMenu
                                            .findViewById(R.id.button2),
                                    ManagerSdCardActivity.this);

                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the clipboard panel from the saved path list, labels it with the cut or copy
     * operation, and shows the source folder. Like DeleteListTask, it appends to its own fields
     * and leaves the folder listing alone.
     */
    class ClipboardListTask extends AsyncTask<String, Void, Void> {

        ArrayList<FileEntry> entries;
        FileAdapter adapter;
        ProgressBar progressBar;
        ListView listView;
        /**
         * Hides the activity's currentPath; it holds the parent of the first clipboard item, shown
         * as the source folder, and does not change where a paste goes.
         */
        String currentPath;

        Animation fadeIn = AnimationUtils.loadAnimation(
                ManagerSdCardActivity.this, R.anim.fade_in);

        @Override
        protected Void doInBackground(String... path) {
            try {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                publishProgress();

                entries = new ArrayList<FileEntry>();

                String itemText = getString(R.string.item);
                String itemsText = getString(R.string.items);

                ArrayList<String> list = FileUtils.getStringList(ManagerSdCardActivity.this, "sd_card_files");

                if (list != null) {
                    // An empty saved list throws here; the outer catch reports it and the panel
                    // stays empty.
                    currentPath = new File(list.get(0)).getParent();

                    for (String p : list) {

                        File f = new File(p);

                        try {

                            if (f.isDirectory()) {

                                int l = f.listFiles().length;

                                if (l > 1) {
                                    addEntryTo(
                                            f.getName(),
                                            l + " " + itemsText,
                                            (String) DateFormat
                                                    .format("yyyy-MM-dd",
                                                            f.lastModified()),
                                            folderIcon, 0, f.getAbsolutePath(),
                                            entries);
                                } else {
                                    addEntryTo(
                                            f.getName(),
                                            l + " " + itemText,
                                            (String) DateFormat
                                                    .format("yyyy-MM-dd",
                                                            f.lastModified()),
                                            folderIcon, 0, f.getAbsolutePath(),
                                            entries);
                                }

                            } else {
                                currentIcon = getIconForFile(f.getName());

                                addEntryTo(
                                        f.getName(),
                                        FileUtils
                                                .formatSize(f.length(),
                                                        "#,##0.#"),
                                        (String) DateFormat.format(
                                                "yyyy-MM-dd", f.lastModified()),
                                        currentIcon, 1, f.getAbsolutePath(),
                                        entries);
                            }

                        } catch (Exception ignored) {
                        }
                    }

                }

            } catch (Exception e) {
                if (crashReportCount++ < 1) {
                    FirebaseCrash.report(e);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            showClipboardMenuLoading(values);
        }

        @Override
        protected void onPostExecute(final Void result) {
            showClipboardMenu(result);
        }

        @Override
        protected void onPreExecute() {

        }

        protected void showClipboardMenuLoading(Void... values) {
            try {

                final FrameLayout rootView = (FrameLayout) getWindow()
                        .getDecorView().findViewById(android.R.id.content);

                LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                clipboardMenu = (RelativeLayout) RelativeLayout.inflate(
                        ManagerSdCardActivity.this, R.layout.menu_3, null);

                listView = (ListView) clipboardMenu.findViewById(R.id.listview1);

                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }

                progressBar = (ProgressBar) clipboardMenu
                        .findViewById(R.id.progress_loader);

                int height = ((RelativeLayout) findViewById(R.id.maintitlebar))
                        .getHeight();

                clipboardMenu.setPadding(0, height, 0, 0);

                rootView.addView(clipboardMenu, layoutParams);

                clipboardMenu.startAnimation(AnimationUtils.loadAnimation(
                        ManagerSdCardActivity.this,
                        R.anim.tr_from_right_to_left_1));

            } catch (Exception ignored) {
            }
        }

        protected void showClipboardMenu(final Void result) {

            runOnUiThread(new Runnable() {
                public void run() {

                    if (!isFinishing()) {

                        try {

                            entries = sortEntries(entries);

                            try {

                                adapter = new FileAdapter(
                                        ManagerSdCardActivity.this,
                                        R.layout.folder_file_row_list, entries);

                                if (listView != null && adapter != null) {

                                    listView.setCacheColorHint(0);

                                    listView.setAdapter(adapter);

                                    listView.setVisibility(View.VISIBLE);
                                    listView.startAnimation(fadeIn);

                                }

                            } catch (Exception ignored) {
                            }

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            // The title names the stored operation, 0 for cut and 1 for copy; any
                            // other value leaves the layout's default text.
                            int clipboardOperation = FileUtils
                                    .getIntPref(ManagerSdCardActivity.this,
                                            "clipboard_operation", -1);

                            if (clipboardOperation != -1) {

                                if (clipboardOperation == 0) {

                                    ((TextView) clipboardMenu
                                            .findViewById(R.id.textView1))
                                            .setText(getString(R.string.clipboard)
                                                    + ": "
                                                    + getString(R.string.cut));
                                }

                                if (clipboardOperation == 1) {
                                    ((TextView) clipboardMenu
                                            .findViewById(R.id.textView1))
                                            .setText(getString(R.string.clipboard)
                                                    + ": "
                                                    + getString(R.string.copy));
                                }
                            }

                            ((TextView) clipboardMenu
                                    .findViewById(R.id.textView2))
                                    .setText(currentPath);

                            FileUtils.applyFont(
                                    (TextView) clipboardMenu
                                            .findViewById(R.id.textView1),
                                    ManagerSdCardActivity.this);
                            FileUtils.applyFont(
                                    (TextView) clipboardMenu
                                            .findViewById(R.id.textView2),
                                    ManagerSdCardActivity.this);
                            FileUtils.applyFont(
                                    (Button) clipboardMenu
                                            .findViewById(R.id.button1),
                                    ManagerSdCardActivity.this);
                            FileUtils.applyFont(
                                    (Button) clipboardMenu
                                            .findViewById(R.id.button2),
                                    ManagerSdCardActivity.this);

                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads a folder listing in the background and shows it. Parameters are the folder path and an
     * optional archive password. When pendingArchivePath is set, the archive is first extracted
     * into a subfolder of the extraction folder, and that subfolder is listed instead. sort_type
     * is read when the task is built, so refreshList uses the mode in force when the load started.
     */
    class DirectoryLoadTask extends AsyncTask<String, Void, Void> {

        int sortType;
        File currentDir;
        File[] currentFiles;

        boolean failed;
        String archivePath;

        public DirectoryLoadTask() {
            sortType = FileUtils.getIntPref(ManagerSdCardActivity.this,
                    "sort_type", 0);
        }

        @Override
        protected Void doInBackground(String... path) {

            Void result = loadDirectory(path);

            return result;
        }

        /**
         * The extraction folder is cleared first, so at most one extracted archive is kept; the
         * archive goes into a subfolder named after the archive file, such as the extraction
         * folder plus "/x.zip".
         */
        private Void loadDirectory(String... path) {
            try {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                // Extract a pending archive into the temporary folder and list its contents
                if (pendingArchivePath != null) {

                    String archiveName = new File(pendingArchivePath).getName();

                    String extractPath = FileUtils.getExtractPath(ManagerSdCardActivity.this);

                    FileUtils.clearDirectory(ManagerSdCardActivity.this, extractPath);

                    if (archiveName.toLowerCase(Locale.US).endsWith(".zip")) {

                        // A non-empty second parameter selects password extraction; otherwise a
                        // zip is extracted with no password.
                        if (path.length > 1 && path[1] != null
                                && !path[1].contentEquals("")) {

                            int result = ArchiveUtils
                                    .extractWithPassword(
                                            pendingArchivePath, extractPath
                                                    + "/" + archiveName,
                                            path[1]);

                            // Result codes 5 and 3 are both handled as failure: the archive path
                            // is kept for refreshList, the hand-off is cleared, and nothing is
                            // listed; currentPath stays unchanged.
                            if (result == 5) {
                                failed = true;
                                archivePath = pendingArchivePath;
                                pendingArchivePath = null;
                                return null;
                            }

                            if (result == 3) {
                                failed = true;
                                archivePath = pendingArchivePath;
                                pendingArchivePath = null;
                                return null;
                            }

                        } else {

                            ArchiveUtils.extract(pendingArchivePath,
                                    extractPath + "/" + archiveName);
                        }
                    }

                    if (archiveName.toLowerCase(Locale.US).endsWith(".rar")) {
                        extractArchive(new File(pendingArchivePath),
                                new File(extractPath + "/" + archiveName));
                    }

                    // On success both currentPath and this call's path are pointed at the
                    // extracted folder, so the listing below reads it and later actions work
                    // inside it.
                    currentPath = extractPath + "/" + archiveName;

                    path[0] = extractPath + "/" + archiveName;

                    pendingArchivePath = null;
                }

                String itemText = getString(R.string.item);
                String itemsText = getString(R.string.items);

                currentDir = new File(path[0]);
                // listFiles returns null for a missing or unreadable folder; the listing then
                // stays empty instead of failing.
                currentFiles = currentDir.listFiles();

                if (currentFiles != null) {

                    for (File f : currentFiles) {

                        try {

                            if (f.isDirectory()) {

                                // Folder rows show a child count: more than one gives "N items",
                                // while 0 or 1 use the singular label. A child folder that cannot
                                // be read throws here and is left out.
                                int l = f.listFiles().length;

                                if (l > 1) {
                                    addEntry(
                                            f.getName(),
                                            l + " " + itemsText,
                                            (String) DateFormat.format(
                                                    datePattern,
                                                    f.lastModified()),
                                            folderIcon,
                                            0,
                                            f.getAbsolutePath());
                                } else {
                                    addEntry(
                                            f.getName(),
                                            l + " " + itemText,
                                            (String) DateFormat.format(
                                                    datePattern,
                                                    f.lastModified()),
                                            folderIcon,
                                            0,
                                            f.getAbsolutePath());
                                }

                            } else {
                                // The icon is picked by suffix and then handed to addEntry, which
                                // copies it into the row before the next file replaces it.
                                currentIcon = getIconForFile(f.getName());

                                addEntry(
                                        f.getName(),
                                        FileUtils.formatSize(
                                                f.length(), "#,##0.#"),
                                        (String) DateFormat.format(
                                                datePattern,
                                                f.lastModified()), currentIcon,
                                        1,
                                        f.getAbsolutePath());
                            }

                        } catch (Exception ignored) {
                        }
                    }
                }

            } catch (Exception e) {
                if (crashReportCount++ < 1) {
                    FirebaseCrash.report(e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            refreshList(result);
        }

        /**
         * Runs on the UI thread before the worker starts: it loads the fade animation, empties the
         * rows, looks up the list, grid and spinner, hides both views and shows the spinner.
         * listView and gridView are first assigned here, and the rest of the activity relies on
         * that.
         */
        @Override
        protected void onPreExecute() {

            try {

                if (!isFinishing()) {

                    try {

                        fadeInAnimation = AnimationUtils.loadAnimation(
                                ManagerSdCardActivity.this, R.anim.fade_in_2);

                        if (entries != null && !entries.isEmpty()) {
                            entries.clear();
                        }

                        // The adapter is backed by the same list as entries, so once entries has
                        // been cleared it is empty and this branch is skipped.
                        if (adapter != null && !adapter.isEmpty()) {
                            adapter.clear();
                        }

                    } catch (Exception ignored) {
                    }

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

            } catch (Exception ignored) {
            }
        }

        /**
         * Sorts the collected rows folders-first, shows them in the mode captured at construction,
         * and rebuilds the path bar and clipboard buttons. After a failed password extraction it
         * also reloads the current folder and checks the archive again.
         */
        protected void refreshList(Void result) {

            runOnUiThread(new Runnable() {
                public void run() {

                    if (!isFinishing()) {

                        try {

                            entries = sortEntries(entries);

                            if (sortType == 0) {
                                showListView();
                            } else {
                                showGridView();
                            }

                            updatePathBar();

                        } catch (Exception ignored) {
                        }

                        updateClipboardButtons();

                        if (failed) {
                            Toast.makeText(ManagerSdCardActivity.this,
                                    getString(R.string.failed),
                                    Toast.LENGTH_SHORT).show();

                            new DirectoryLoadTask().execute(currentPath);

                            // Checking the archive again leads back to the password prompt, so the
                            // user can try a different password.
                            new ArchiveCheckTask().execute(archivePath);
                        }

                    }
                }
            });
        }
    }
}
