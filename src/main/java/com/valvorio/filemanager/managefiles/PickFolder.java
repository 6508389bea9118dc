/*
 * Lets the user browse local storage or one of four cloud stores, open files, create folders and
 * confirm a target folder; the store is chosen by the integer extra copy_to (0 local, 1 Google
 * Drive, 2 OneDrive, 3 Dropbox, 4 Box). onCreate stores copy_to and copy_from as preferences and
 * starts the matching loader; each loader empties fileItems, adds rows through addItem, then sorts
 * folders first, builds a new FileListAdapter and sends row taps to that mode's open method, which
 * either descends or downloads and opens the file. Local and Dropbox navigation is held in the
 * static currentPath string, while Drive, OneDrive and Box keep a folder id field plus pathStack
 * of "id||name" entries; the back key, the up button and the path bar chips all move through that
 * state. onClickPickFolder leaves the chosen folder path or id in currentPath and starts
 * UploadDownloadActivity. progressDialog, progressBar and progressCounter belong to whichever
 * download or folder creation was started last.
 */
package com.valvorio.filemanager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.x;
import com.dropbox.core.e.b.q;
import com.e.a.aa;
import com.e.a.ab;
import com.e.a.ac;
import com.e.a.r;
import com.e.a.s;
import com.e.a.t;
import com.e.a.u;
import com.e.a.v;
import com.e.a.y;
import com.e.a.z;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.api.services.drive.Drive;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.SdCardDirectoryCreator;
import com.valvorio.filemanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class shows a view to browse through local storage, Google Drive, One Drive, Dropbox or Box and to pick the target folder for a copy. Selected files can be opened from the view.
 */
@SuppressLint("NewApi")
public class PickFolder extends Activity {

    /**
     * The confirm button (button1). Every loader hides it while a folder is loading and fades it
     * back in once the list is shown, so a folder can only be picked after its contents have
     * arrived; connectOneDrive also hides it until the first OneDrive listing finishes.
     */
    private Button actionButton;
    /**
     * Loaded once in onCreate and handed to rows by reference; getFileIcon chooses among them by
     * file suffix. rowIcon is a scratch slot the loaders overwrite for each file before passing
     * its current value to addItem, which captures it in a final parameter, so later overwrites do
     * not change rows already queued.
     */
    private Drawable folderIcon, defaultAppIcon, videoIcon, audioIcon, imageIcon, textIcon, excelIcon, wordIcon, epubIcon, xmlIcon, htmlIcon, compressedIcon, zipIcon, pdfIcon, fileIcon, rowIcon;
    /**
     * Current location: an absolute path in local mode and a "/"-rooted path in Dropbox mode.
     * onClickPickFolder overwrites it with the folder id for Drive, OneDrive and Box before
     * leaving. Being static, the value outlives this activity instance, which is why onCreate
     * resets it to the external storage root before anything reads it.
     */
    protected static String currentPath;
    /**
     * Rows of the folder on screen. Each loader's onPreExecute, or the reset block in
     * loadOneDriveFolder, empties it; addItem appends on the UI thread; sortFoldersFirst reorders
     * it in place. The adapter built afterwards wraps this same list object.
     */
    private ArrayList<FileItem> fileItems;
    /**
     * Rebuilt after every completed load. goUpLocal and goUpDropbox reattach the current one after
     * emptying the list, so the view goes blank while the parent folder loads.
     */
    private FileListAdapter adapter;
    /**
     * Breadcrumb for the id-based modes: one "id||name" entry per folder opened below the top
     * level. The top level itself has no entry, so an empty stack means the root is shown. Drive,
     * OneDrive and Box share it; copyMode is only assigned in onCreate, so only one of them ever
     * uses it in an instance.
     */
    private ArrayList<String> pathStack;
    /**
     * Pattern handed to DateFormat.format for every row date. It is read from the
     * list_date_preference preference, with "yyyy-MM-dd kk:mm" as default, only once in onCreate,
     * so a change made while the picker is open is not picked up.
     */
    private String dateFormat;
    private ListView listView;
    private Animation fadeInAnimation;
    private ProgressBar loadingBar;
    /**
     * Stays -1 when the intent carries no copy_to extra. Then nothing is loaded, onBackPressed
     * falls through to the default behaviour, onClickPickFolder skips every mode branch and the
     * new-folder dialog creates nothing. Values 0 to 4 select the mode as set up in onCreate.
     */
    private int copyMode = -1;
    /**
     * Dialog of the operation started last. Downloads use the progress_1 layout, whose
     * progressBar2 is kept in progressBar; cloud folder creation uses the please_wait layout. Each
     * new operation replaces these fields, and the progress listeners write to whatever
     * progressBar holds at that moment.
     */
    private Dialog progressDialog;
    private ProgressBar progressBar;
    /**
     * Created lazily on the first Drive listing and then reused by DownloadDriveFileTask and
     * CreateDriveFolderTask. A Drive row can only be tapped after a listing, and that listing has
     * filled both fields.
     */
    private DriveHelper driveHelper;
    private Drive driveService;
    /**
     * A null folder id means the top level of that store. driveRootId is taken from the parent of
     * the first item of the first Drive listing. oneDriveRootId comes from the
     * onedrive_root_folder_id preference. driveFileName and boxFileName carry the tapped row's
     * name into the download tasks' background step.
     */
    private String driveFolderId, oneDriveFolderId, boxFolderId, driveRootId, oneDriveRootId, driveFileName, boxFileName;
    /**
     * listState is captured from the list just before descending into a folder. restoreScroll is
     * set false on descent and true on going up, so only a list reached by going up jumps back to
     * that saved position. A single state is held: the one from the most recent descent.
     */
    private boolean restoreScroll;
    private Parcelable listState;
    /**
     * Created on the first Dropbox listing and reused by CreateDropboxFolderTask, which has no
     * creation code of its own.
     */
    private com.dropbox.core.e.a_2 dropboxClient;
    /**
     * Throttle counter for download progress callbacks. downloadOneDriveFile resets it before each
     * OneDrive download; the Box listener resets it itself after each redraw.
     */
    private int progressCounter;
    /**
     * Set only in the CONNECTED branch of the sign-in callback in connectOneDrive.
     * loadOneDriveFolder, createOneDriveFolder and downloadOneDriveFile all call through it.
     */
    private u oneDriveClient;
    /**
     * Created on the first Box listing via ManagerBoxActivity.createBoxClient and reused by
     * CreateBoxFolderTask and DownloadBoxFileTask.
     */
    private com.a.a.b boxClient;

    /*
     * Listener for the Box download process.
     */
    x progressListener = new x() {

        // Passed together with the output stream in DownloadBoxFileTask's background step, so it
        // is invoked on that task's thread with the bytes received so far and the total.
        @Override
        public void a(long downloadedBytes, long totalBytes) {

            // The post-increment compares the old value. Calls that see 0 through 10 are skipped,
            // and the call that sees 11 redraws the bar and sets the counter back to 0, so one
            // call in twelve redraws. DownloadBoxFileTask does not reset the counter first, so a
            // leftover value can make the first redraw of a Box download come sooner.
            if (progressCounter++ > 10) {
                progressCounter = 0;
                // Multiplying before dividing keeps the percentage exact in long arithmetic. For
                // example, 5,242,880 of 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25.
                int progress = (int) (downloadedBytes * 100 / totalBytes);
                try {
                    // Wrapped so that a missing bar, for example when the progress dialog could
                    // not be built, does not interrupt the download itself.
                    progressBar.setProgress(progress);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pick_folder);//Sets the layout for the view.

        TextView theTitelView = (TextView) findViewById(R.id.titletext);
        // Applies the font from FileUtils.applyFont to the title; the confirm button, path chips
        // and dialogs receive the same treatment below.
        FileUtils.applyFont(theTitelView, this);

        // The static path may still hold a value from an earlier use of the picker, so it is reset
        // to the external storage root before anything else reads it. Local mode resets it once
        // more below.
        currentPath = android.os.Environment.getExternalStorageDirectory().toString();

        fileItems = new ArrayList<FileItem>();
        dateFormat = FileUtils.getStringPref(this, "list_date_preference", "yyyy-MM-dd kk:mm");
        pathStack = new ArrayList<String>();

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
        // Default in case a row is built before getFileIcon has produced an icon.
        rowIcon = fileIcon;

        actionButton = (Button) findViewById(R.id.button1);
        FileUtils.applyFont(actionButton, this);

        /*
         * The following code is called to get information which view should be displayed for a local, Google Drive, One Drive, Dropbox or Box folder and starts the background task to fill the list with the
         * objects for this specific type of folder.
         */
        try {
            // Without extras copyMode stays -1 and no loader starts, so the screen shows only the
            // title and an empty list.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {

                // Each branch below stores copy_to and copy_from as int preferences before it
                // loads anything. This is why openFile can later read copy_from when it launches
                // the image viewer.
                copyMode = extras.getInt("copy_to", -1);

                if (extras.getInt("copy_to", -1) == 0) {
                    FileUtils.putIntPref(PickFolder.this, "copy_to", copyMode);
                    FileUtils.putIntPref(PickFolder.this, "copy_from", extras.getInt("copy_from", -1));
                    // Local browsing starts at the external storage root, not at the filesystem
                    // root.
                    currentPath = android.os.Environment.getExternalStorageDirectory().toString();
                    new LoadLocalFolderTask().execute(currentPath);
                }

                if (copyMode == 1) {
                    FileUtils.putIntPref(PickFolder.this, "copy_to", copyMode);
                    FileUtils.putIntPref(PickFolder.this, "copy_from", extras.getInt("copy_from", -1));
                    // driveFolderId is still null here, so the first Drive listing is the top
                    // level. This is also what lets LoadDriveFolderTask learn driveRootId from
                    // that listing.
                    new LoadDriveFolderTask().execute();
                    ImageView indicationView = (ImageView) findViewById(R.id.titleicon_ind);
                    indicationView.setBackgroundResource(R.drawable.google_drive_ind);
                }

                if (copyMode == 2) {
                    FileUtils.putIntPref(PickFolder.this, "copy_to", copyMode);
                    FileUtils.putIntPref(PickFolder.this, "copy_from", extras.getInt("copy_from", -1));
                    // OneDrive needs a sign-in first. Its first listing is started from the
                    // sign-in callback, not from here.
                    connectOneDrive();
                    ImageView indicationView = (ImageView) findViewById(R.id.titleicon_ind);
                    indicationView.setBackgroundResource(R.drawable.onedrive_ind);
                }

                if (copyMode == 3) {
                    FileUtils.putIntPref(PickFolder.this, "copy_to", copyMode);
                    FileUtils.putIntPref(PickFolder.this, "copy_from", extras.getInt("copy_from", -1));
                    // Dropbox paths are "/"-rooted like local ones; LoadDropboxFolderTask turns
                    // "/" into the empty string for the request.
                    currentPath = "/";
                    new LoadDropboxFolderTask().execute(currentPath);
                    ImageView indicationView = (ImageView) findViewById(R.id.titleicon_ind);
                    indicationView.setBackgroundResource(R.drawable.dropbox_ind);
                }

                if (copyMode == 4) {
                    FileUtils.putIntPref(PickFolder.this, "copy_to", copyMode);
                    FileUtils.putIntPref(PickFolder.this, "copy_from", extras.getInt("copy_from", -1));
                    // boxFolderId is null, so the top-level Box folder is listed.
                    new LoadBoxFolderTask().execute();
                    ImageView indicationView = (ImageView) findViewById(R.id.titleicon_ind);
                    indicationView.setBackgroundResource(R.drawable.box_ind);
                }

            }

            // Deletes both named files from the app's private store directory each time onCreate
            // gets this far without an exception in the mode setup. A missing file is simply
            // skipped.
            File file = new File(this.getDir("store", MODE_PRIVATE), "show_sumary");
            if (file.exists()) {
                file.delete();
            }
            File file2 = new File(this.getDir("store", MODE_PRIVATE), "show_sumary_failed");
            if (file2.exists()) {
                file2.delete();
            }
        } catch (Exception e) {
        }

    }

    /**
     * When button is pushed, the activity is left.
     */
    public void goBack(View view) {
        // Leaves the picker at once, whatever folder is shown, unlike the back key and the up
        // button, which first go up one level.
        finish();
        // The closing transition slides from left to right while the picker fades out, the same
        // pair the goUp methods use when leaving from the top level.
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }

    /**
     * Called if the button to go up in the view hierarchy is pushed. Calls a method to go up in the hierarchy for a specific type of view.
     */
    public void onClickBackOneStep(View view) {
        // The on-screen up button goes up as the system back key does, in all five modes.
        onBackPressed();
    }

    /**
     * Checks the internet connection and starts a background task to load and display the root folder information of the One Drive account.
     */
    private void connectOneDrive() {

        // The loading bar stays up through sign-in and the first listing; loadOneDriveFolder hides
        // it when the list appears.
        loadingBar = (ProgressBar) findViewById(R.id.barloading);
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);

        // Hidden so no folder can be confirmed before a listing exists.
        actionButton.setVisibility(View.INVISIBLE);

        try {
            if (FileUtils.isNetworkAvailable(this)) {
                r authClient = new r(this, "YOUR_ONEDRIVE_CLIENT_ID");
                // The sign-in uses the scope list in AppGlobals.oauthScopes. The listener has two
                // overrides. The one taking a status and a task shows that status's message and
                // hides the bar. The one taking a status, a session and a task builds
                // oneDriveClient from the session, and only when the status is CONNECTED.
                authClient.a(Arrays.asList(AppGlobals.oauthScopes), new t() {

                    @Override
                    public void a(s status, Object task) {

                        Toast.makeText(PickFolder.this, status.getMessage(), Toast.LENGTH_LONG).show();
                        try {
                            if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void a(ac status, v session, Object task) {

                        if (status == ac.CONNECTED) {

                            oneDriveClient = new u(session);

                            // When the onedrive_root_folder_id preference is missing, no listing
                            // is requested and the loading bar stays visible.
                            oneDriveRootId = FileUtils.getStringPref(PickFolder.this, "onedrive_root_folder_id", null);

                            if (oneDriveClient != null && oneDriveRootId != null) {

                                loadOneDriveFolder(oneDriveRootId);
                            }

                        } else {

                            try {
                                if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                            } catch (Exception e) {
                            }

                            Toast.makeText(PickFolder.this, "Not Connected", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {

                // Offline, the sign-in is not attempted at all; the screen shows the no-connection
                // message over an empty list.
                loadingBar.setVisibility(View.GONE);
                Toast.makeText(PickFolder.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();

            }

        } catch (Exception e) {
            // Any exception from the sign-in setup goes to Firebase Crash, and the screen is left
            // as it is.
            FirebaseCrash.report(e);
        }

    }

    /**
     * Displays the contents of a One Drive folder.
     */
    private void loadOneDriveFolder(String folderId) {

        // Callers pass null for the top level: goUpOneDrive when the breadcrumb becomes empty, and
        // the root chip of the path bar. Null is mapped to the root id read at sign-in.
        if (folderId == null) {
            folderId = oneDriveRootId;
        }

        /*
         * Resets the list view before the folder is loaded.
         */
        try {

            // The OneDrive listing does not run through an AsyncTask, so this block does the work
            // an onPreExecute does in the other modes. It shows the loading bar, loads the
            // fade-in, empties fileItems and the adapter, and hides the list and the confirm
            // button. It is skipped once the activity is finishing.
            if (!isFinishing()) {

                try {
                    loadingBar.setVisibility(View.VISIBLE);
                    fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_2);
                    if (fileItems != null && !fileItems.isEmpty()) {
                        fileItems.clear();
                    }
                    if (adapter != null && !adapter.isEmpty()) {
                        adapter.clear();
                    }
                } catch (Exception e) {
                }

                listView = (ListView) findViewById(R.id.folder_file_lock_list);
                if (listView != null) listView.setVisibility(View.GONE);

                actionButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }

        /*
         * Creates and starts a task to get the data of the folder and creates the FileItem objects.
         */
        oneDriveClient.a(folderId + "/files", new ab() {

            // After successfully getting the child collection of the folder
            @Override
            public void a(z response) {

                try {

                    // The response JSON holds the children in a "data" array. Each child object is
                    // read for name, created_time, type, id and size.
                    JSONArray data = response.a().getJSONArray("data");

                    for (int x = 0; x < data.length(); x++) {

                        JSONObject oneDriveFile = (JSONObject) data.get(x);

                        String name = oneDriveFile.optString("name");
                        String createdDate = oneDriveFile.optString("created_time");
                        // created_time must match the pattern with a numeric zone offset such as
                        // +0000. A value that does not match throws, and because the try encloses
                        // the whole loop, the remaining children are dropped. The rows already
                        // added are still shown by the finally block.
                        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(createdDate);

                        // Folder
                        if (oneDriveFile.optString("type").contentEquals("folder") || oneDriveFile.optString("type").contentEquals("album")) {

                            String itemId = oneDriveFile.optString("id");

                            // The size goes through Long.valueOf and FileUtils.formatSize with
                            // pattern "#,##0.#". An empty or missing size makes Long.valueOf throw
                            // and ends the loop, as described above.
                            addItem(name, FileUtils.formatSize(Long.valueOf(oneDriveFile.optString("size")), "#,##0.#"), (String) DateFormat.format(dateFormat, date.getTime()), folderIcon, 0, itemId);
                        } else {  // File

                            String itemId = oneDriveFile.optString("id");

                            // The icon is chosen by the name's suffix.
                            rowIcon = getFileIcon(name);

                            addItem(name, FileUtils.formatSize(Long.valueOf(oneDriveFile.optString("size")), "#,##0.#"), (String) DateFormat.format(dateFormat, date.getTime()), rowIcon, 1, itemId);
                        }
                    }

                } catch (Exception e) {
                } finally {
                    // Runs even after a parse failure, so the list, path bar and confirm button
                    // reappear with whatever rows were collected.
                    try {
                        if (!isFinishing()) {
                            // Folders come first, and each group is in case-insensitive name
                            // order.
                            fileItems = sortFoldersFirst(fileItems);
                            adapter = new FileListAdapter(PickFolder.this, R.layout.folder_file_row_list, fileItems);
                            if (listView != null && adapter != null) {
                                listView.setCacheColorHint(0);
                                listView.setAdapter(adapter);
                                // Restores the scroll position only after going up. After a
                                // descent restoreScroll is false, so the new folder starts at the
                                // top.
                                if (listState != null && restoreScroll) {
                                    listView.onRestoreInstanceState(listState);
                                }
                                // The tapped row's FileRowHolder, stored as the view tag by
                                // FileListAdapter.getView, carries the type and id that
                                // openOneDriveFolder needs.
                                listView.setOnItemClickListener(new OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                FileRowHolder row = (FileRowHolder) view.getTag();
                                                openOneDriveFolder(row);
                                            }
                                        });

                                    }
                                });
                                try {
                                    listView.setVisibility(View.VISIBLE);
                                    listView.startAnimation(fadeInAnimation);
                                    loadingBar = (ProgressBar) findViewById(R.id.barloading);
                                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                }
                            }
                            // The breadcrumb is rebuilt from pathStack, which openOneDriveFolder
                            // or goUpOneDrive has already updated.
                            updateOneDrivePathBar();
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.startAnimation(fadeInAnimation);
                        }
                    } catch (Exception e) {
                    }
                }

            }

            // In case of a error getting the response
            @Override
            public void a(aa ex, z response) {

                // On failure only the bar is hidden and the message shown. The list stays hidden
                // and the confirm button stays invisible until a later load succeeds.
                Toast.makeText(PickFolder.this, "Error reading folder: " + ex.getMessage(), Toast.LENGTH_LONG).show();

                try {
                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

        });

    }

    /**
     * Matching is on the end of the name, is case-sensitive, and the first matching branch wins.
     * For example, "a.tar.gz" ends with ".gz" and gets the compressed icon, while "PHOTO.JPG"
     * matches nothing and gets the generic file icon. A null name throws inside the try, and the
     * method then returns null.
     */
    private Drawable getFileIcon(String name) {

        Drawable icon = null;

        try {
            if (name.endsWith(".txt")) {
                // Text
                icon = textIcon;
            } else if (name.endsWith(".jpg") || name.endsWith(".png")) {
                // Image
                icon = imageIcon;
            } else if (name.endsWith(".mp3") || name.endsWith(".wav")) {
                // Audio
                icon = audioIcon;
            } else if (name.endsWith(".avi") || name.endsWith(".mp4") || name.endsWith(".3gp")) {
                // Video
                icon = videoIcon;
            } else if (name.endsWith(".apk")) {
                // Applications
                icon = defaultAppIcon;
            } else if (name.endsWith(".xlsx") || name.endsWith(".xls")) {
                // MS Excel
                icon = excelIcon;
            } else if (name.endsWith(".doc") || name.endsWith(".docx")) {
                // MS Word
                icon = wordIcon;
            } else if (name.endsWith(".epub")) {
                // Epub
                icon = epubIcon;
            } else if (name.endsWith(".xml")) {
                // Xml
                icon = xmlIcon;
            } else if (name.endsWith(".html")) {
                // Html
                icon = htmlIcon;
            } else if (name.endsWith(".gz") || name.endsWith(".tar") || name.endsWith(".rar") || name.endsWith(".bz2") || name.endsWith(".7z") || name.endsWith(".tgz")) {
                // Compressed
                icon = compressedIcon;
            } else if (name.endsWith(".zip")) {
                // Zip
                icon = zipIcon;
            } else if (name.endsWith(".pdf")) {
                // PDF
                icon = pdfIcon;
            } else {
                // Others
                icon = fileIcon;
            }
        } catch (Exception e) {
        }

        return icon;
    }

    /**
     * Called if the user taps on an entry in the browser view. If the entry is a folder, the view will show the contents of this local folder.
     */
    private void openLocalFolder(FileRowHolder row) {
        // A row without a holder tag arrives as null, and the tap does nothing.
        if (row == null) return;
        try {
            // Type 0 rows are folders; any other type is a file. For local rows itemId holds the
            // absolute path, so a file is handed straight to openFile without copying.
            if (row.type == 0) {
                // Browse into the selected folder
                listState = listView.onSaveInstanceState();
                fileItems.clear();
                // Avoids a double slash at the root. "/" and "DCIM" give "/DCIM", while
                // "/storage/emulated/0" and "DCIM" give "/storage/emulated/0/DCIM". The displayed
                // name is appended rather than itemId, which already holds the full path.
                if (currentPath.contentEquals("/")) {
                    currentPath = currentPath + row.nameView.getText();
                } else {
                    currentPath = currentPath + "/" + row.nameView.getText();
                }
                new LoadLocalFolderTask().execute(currentPath);
                // execute has already run onPreExecute, but onPostExecute comes later on the UI
                // thread, after this method returns. It therefore reads the false set here, and
                // the new folder opens at the top.
                restoreScroll = false;
            } else {
                // Open the selected file
                openFile(row.itemId);
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Called if the user taps on an entry in the view. If the entry is a folder, the view will show the contents of this Google Drive folder.
     */
    private void openDriveFolder(FileRowHolder row) {
        if (row == null) return;
        try {
            if (row.type == 0) {
                listState = listView.onSaveInstanceState();
                fileItems.clear();
                // The tapped id becomes current and is pushed as "id||name"; for example, id "A1"
                // named "Docs" gives "A1||Docs". goUpDrive and the path bar split it back at "||".
                driveFolderId = row.itemId;
                pathStack.add(row.itemId + "||" + row.nameView.getText().toString());
                new LoadDriveFolderTask().execute();
                restoreScroll = false;
            } else {
                // Stored in a field because DownloadDriveFileTask reads it in its background step
                // to name the local copy. The row itself is passed to the task for its id.
                driveFileName = row.nameView.getText().toString();
                new DownloadDriveFileTask().execute(row);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called if the user taps on an entry in the view. If the entry is a folder, the view will show the contents of this One Drive folder.
     */
    private void openOneDriveFolder(FileRowHolder row) {
        // Descending works as in openDriveFolder, except that the listing is started directly
        // instead of through a task. A file row is downloaded into the cache folder by
        // downloadOneDriveFile and opened from there.
        if (row == null) return;
        try {
            if (row.type == 0) {
                listState = listView.onSaveInstanceState();
                fileItems.clear();
                oneDriveFolderId = row.itemId;
                pathStack.add(row.itemId + "||" + row.nameView.getText().toString());
                loadOneDriveFolder(oneDriveFolderId);
                restoreScroll = false;
            } else {
                // Download and open the selected file
                downloadOneDriveFile(row);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called if the user taps on an entry in the view. If the entry is a folder, the view will show the contents of this Dropbox folder.
     */
    private void openDropboxFolder(FileRowHolder row) {
        // Dropbox navigation works on the path string as local mode does. Descending appends the
        // row name to currentPath with the same root special case, and goUpDropbox later strips
        // it. A file row is passed to openFile with the itemId the Dropbox loader stored, with no
        // download step.
        if (row == null) return;
        try {
            if (row.type == 0) {
                // Browse into the selected folder
                listState = listView.onSaveInstanceState();
                fileItems.clear();
                if (currentPath.contentEquals("/")) {
                    currentPath = currentPath + row.nameView.getText();
                } else {
                    currentPath = currentPath + "/" + row.nameView.getText();
                }
                new LoadDropboxFolderTask().execute(currentPath);
                restoreScroll = false;
            } else {
                // Open the selected file
                openFile(row.itemId);
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Called if the user taps on an entry in the view. If the entry is a folder, the view will show the contents of this Box folder.
     */
    private void openBoxFolder(FileRowHolder row) {
        if (row == null) return;
        try {
            if (row.type == 0) {
                listState = listView.onSaveInstanceState();
                fileItems.clear();
                // Same "id||name" push as for Drive. For a file row, boxFileName carries the row's
                // name to DownloadBoxFileTask, which names the local copy with it.
                boxFolderId = row.itemId;
                pathStack.add(row.itemId + "||" + row.nameView.getText().toString());
                new LoadBoxFolderTask().execute();
                restoreScroll = false;
            } else {
                boxFileName = row.nameView.getText().toString();
                new DownloadBoxFileTask().execute(row);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Comparator to sort files alpabetically ignoring upper and lower case.
     */
    private static Comparator<FileItem> nameComparator = new Comparator<FileItem>() {
        // Case-insensitive, so "apple" sorts before "Banana", and "Apple" and "apple" compare
        // equal and keep their earlier relative order because Collections.sort is stable. Only
        // ArrayIndexOutOfBoundsException is caught here. A null name throws NullPointerException,
        // which reaches the catch in sortFoldersFirst before any regrouping.
        @Override
        public int compare(FileItem item, FileItem anotherItem) {

            int reply = 0;

            try {
                reply = item.name.compareToIgnoreCase(anotherItem.name);
            } catch (ArrayIndexOutOfBoundsException e) {
            }

            return reply;
        }
    };

    /**
     * Sorts information objects of the view so that folders stay on the top.
     */
    private ArrayList<FileItem> sortFoldersFirst(ArrayList<FileItem> unsortedList) {

        // Sorts by name, then splits the list into folders (type 0) and everything else while
        // keeping the sorted order inside each group. Folders are then written back ahead of
        // files. For example, [b.txt, Zed(folder), a.txt, Art(folder)] sorts to [a.txt, Art,
        // b.txt, Zed] and ends as [Art, Zed, a.txt, b.txt].
        try {
            Collections.sort(unsortedList, nameComparator);
            ArrayList<FileItem> folders = new ArrayList<FileItem>();
            ArrayList<FileItem> files = new ArrayList<FileItem>();
            for (FileItem item : unsortedList) {
                if (item.type == 0) {
                    folders.add(item);
                } else {
                    files.add(item);
                }
            }
            // Refilled in place, so the returned object is the argument itself, and fileItems and
            // any adapter over it see the new order.
            unsortedList.clear();
            for (FileItem folder : folders) {
                unsortedList.add(folder);
            }
            for (FileItem file : files) {
                unsortedList.add(file);
            }
            folders.clear();
            files.clear();
        } catch (Exception e) {
        }
        // If anything throws, the list is returned in whatever state it reached.
        return unsortedList;
    }

    /**
     * Fill the fileItems list with the data of objects in a folder.
     */
    private void addItem(final String fileName, final String fileSize, final String getDate, final Drawable fileImage, final int Type, final String theItemId) {

        // Activity.runOnUiThread runs the block at once when called on the UI thread and otherwise
        // posts it to the main queue, so fileItems is only changed on the UI thread. The AsyncTask
        // loaders call this from doInBackground, so their posts are queued before the task's
        // result is delivered. The rows are therefore present when the list-loaded handler sorts
        // and shows them.
        runOnUiThread(new Runnable() {
            public void run() {
                FileItem fileItem = new FileItem();
                fileItem.name = fileName;
                fileItem.size = fileSize;
                fileItem.date = getDate;
                fileItem.icon = fileImage;
                fileItem.type = Type;
                fileItem.itemId = theItemId;
                fileItems.add(fileItem);
            }
        });

    }

    /**
     * Go up in the hierarchy of local folders. Not possible for root directory.
     */
    private void goUpLocal() {
        try {
            // At "/" or an empty path there is no parent, so the picker closes after
            // FileUtils.beforeExit. Browsing starts at the external storage root, so going up can
            // climb above it all the way to "/".
            if (currentPath.contentEquals("/") || currentPath.contentEquals("")) {
                FileUtils.beforeExit(PickFolder.this);
                finish();
                overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
            } else {
                // Splits on runs of slashes and rebuilds the path without its last segment.
                // "/storage/emulated/0" gives ["", "storage", "emulated", "0"] and becomes
                // "/storage/emulated". "/DCIM" gives ["", "DCIM"]: the loop adds nothing and the
                // path becomes "", which is fixed below.
                String[] stringArray = currentPath.split("/+");
                currentPath = "";
                for (int x = 0; x < stringArray.length - 1; x++) {
                    if (!stringArray[x].contentEquals("")) currentPath = currentPath + "/" + stringArray[x];
                }
                // Emptying the list and reattaching the adapter clears the view at once, instead
                // of leaving the child's rows up until the parent has loaded.
                if (!isFinishing()) {
                    fileItems.clear();
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                // An empty result means the parent is the filesystem root.
                if (currentPath.contentEquals("")) currentPath = currentPath + "/";
                if (!isFinishing()) {
                    new LoadLocalFolderTask().execute(currentPath);
                }
                // Read when the load finishes, so the parent list returns to the scroll position
                // saved at the last descent.
                restoreScroll = true;
                // Drawn now from the new path; the loader draws it again when it finishes.
                updateLocalPathBar();
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Go up one step in the view hierarchy for Google Drive directories.
     */
    private void goUpDrive() {
        try {
            // An empty stack means the top level is shown, so going up leaves the picker instead.
            if (pathStack.size() == 0) {
                FileUtils.beforeExit(PickFolder.this);
                finish();
                overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
            } else {
                // The new current folder is the id of the second-to-last entry, and then the last
                // entry is popped. For example, ["A1||Docs", "B2||Work"] gives driveFolderId "A1"
                // and leaves ["A1||Docs"].
                if (pathStack.size() > 1) {
                    driveFolderId = pathStack.get(pathStack.size() - 2).split("\\|\\|")[0];
                    pathStack.remove(pathStack.size() - 1);

                } else {
                    // With a single entry the parent is the top level, which is marked by a null
                    // id.
                    pathStack.clear();
                    driveFolderId = null;
                }
                restoreScroll = true;
                if (!isFinishing()) {
                    new LoadDriveFolderTask().execute();
                }
            }

        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Go up one step in the view hierarchy for One Drive directories.
     */
    private void goUpOneDrive() {
        // Same stack handling as goUpDrive. The null id at the top level is turned into
        // oneDriveRootId by loadOneDriveFolder, and the list is reloaded directly instead of
        // through a task.
        try {
            if (pathStack.size() == 0) {
                FileUtils.beforeExit(PickFolder.this);
                finish();
                overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
            } else {
                if (pathStack.size() > 1) {
                    oneDriveFolderId = pathStack.get(pathStack.size() - 2).split("\\|\\|")[0];
                    pathStack.remove(pathStack.size() - 1);

                } else {
                    pathStack.clear();
                    oneDriveFolderId = null;
                }
                restoreScroll = true;
                if (!isFinishing()) {
                    loadOneDriveFolder(oneDriveFolderId);
                }
            }

        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Go up one step in the view hierarchy for Dropbox directories.
     */
    private void goUpDropbox() {
        // Same string handling as goUpLocal, applied to the Dropbox path. "/Photos/Trips" becomes
        // "/Photos"; "/Photos" becomes "" and then "/"; at "/" the picker closes.
        try {
            if (currentPath.contentEquals("/") || currentPath.contentEquals("")) {
                FileUtils.beforeExit(PickFolder.this);
                finish();
                overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
            } else {
                String[] stringArray = currentPath.split("/+");
                currentPath = "";
                for (int x = 0; x < stringArray.length - 1; x++) {
                    if (!stringArray[x].contentEquals("")) currentPath = currentPath + "/" + stringArray[x];
                }
                if (!isFinishing()) {
                    fileItems.clear();
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                if (currentPath.contentEquals("")) currentPath = currentPath + "/";
                if (!isFinishing()) {
                    new LoadDropboxFolderTask().execute(currentPath);
                }
                restoreScroll = true;
                updateDropboxPathBar();
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Go up one step in the view hierarchy for Box directories.
     */
    private void goUpBox() {
        // Same stack handling as goUpDrive. A null boxFolderId makes LoadBoxFolderTask list the
        // top level.
        try {
            if (pathStack.size() == 0) {
                FileUtils.beforeExit(PickFolder.this);
                finish();
                overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
            } else {
                if (pathStack.size() > 1) {
                    boxFolderId = pathStack.get(pathStack.size() - 2).split("\\|\\|")[0];
                    pathStack.remove(pathStack.size() - 1);

                } else {
                    pathStack.clear();
                    boxFolderId = null;
                }
                restoreScroll = true;
                if (!isFinishing()) {
                    new LoadBoxFolderTask().execute();
                }
            }

        } catch (Exception e) {
            finish();
        }
    }

    /**
     * This method will update the path in the action bar for the local view.
     */
    private void updateLocalPathBar() {
        /*
         * Code to enable the display of the current path string in the upper action bar. If the string is to long to be displayed at once, it can be scrolled through by swiping. If one of the list items in
         * the path string is tapped, the view will open the corresponding folder.
         */
        try {
            LinearLayout addpathtext = (LinearLayout) findViewById(R.id.path);
            if (addpathtext != null) {
                // The chips are rebuilt from scratch on every call.
                addpathtext.removeAllViews();

                if (currentPath != null) {

                    // "/storage/emulated/0" splits into ["", "storage", "emulated", "0"]. The
                    // empty first piece is skipped, so the bar shows a root chip followed by
                    // "storage", "emulated" and "0".
                    String[] pathBits = currentPath.split("/");
                    if (pathBits != null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) addpathtext.getParent(), false);
                        final TextView slashView = (TextView) view.findViewById(R.id.path_text);
                        slashView.setBackgroundResource(R.drawable.background_v11);
                        // The root chip reloads "/" directly, leaving restoreScroll and listState
                        // untouched.
                        slashView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                currentPath = "/";
                                new LoadLocalFolderTask().execute(currentPath);
                            }
                        });
                        addpathtext.addView(view);
                        String pathString = null;

                        for (String aBit : pathBits) {
                            if (aBit != null) {
                                // Don't show empty strings in between slashes
                                if (!aBit.contentEquals("")) {
                                    // Builds each chip's cumulative path, "/storage", then
                                    // "/storage/emulated", then "/storage/emulated/0", and stores
                                    // it as that chip's tag.
                                    if (pathString == null) pathString = "/" + aBit;
                                    else pathString = pathString + "/" + aBit;
                                    view = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) addpathtext.getParent(), false);
                                    final TextView pathView = (TextView) view.findViewById(R.id.path_text);
                                    pathView.setText(aBit);
                                    pathView.setTag(pathString);
                                    FileUtils.applyFont(pathView, this);
                                    pathView.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                // A tapped chip loads its stored cumulative path. If
                                                // the tag cannot be read as a string, the root is
                                                // loaded instead.
                                                currentPath = (String) v.getTag();
                                            } catch (Exception e) {
                                                currentPath = "/";
                                            } finally {
                                                new LoadLocalFolderTask().execute(currentPath);
                                            }
                                        }

                                    });
                                    addpathtext.addView(view);
                                }
                            }
                        }
                    }
                }
                // Keeps the deepest folder in view when the bar is wider than the screen.
                scrollPathToEnd();
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * This method will update the path in the action bar for the Google Drive view. If one of the list items in the path string is tapped, the view will open the corresponding folder.
     */
    private void updateDrivePathBar() {

        try {
            LinearLayout addpathtext = (LinearLayout) findViewById(R.id.path);
            if (addpathtext != null) {
                addpathtext.removeAllViews();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) addpathtext.getParent(), false);
                final TextView textView1 = (TextView) view.findViewById(R.id.path_text);
                textView1.setBackgroundResource(R.drawable.background_v11);
                // The root chip empties the breadcrumb and lists the top level.
                textView1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pathStack.clear();
                        driveFolderId = null;
                        new LoadDriveFolderTask().execute();
                    }
                });
                addpathtext.addView(view);
                if (pathStack.size() > 0) {

                    for (String aBit : pathStack) {

                        // Each entry splits at "||" into the id, kept as the chip's tag, and the
                        // name, shown as its text.
                        String[] setTagValue = aBit.split("\\|\\|");
                        view = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) addpathtext.getParent(), false);
                        final TextView pathView = (TextView) view.findViewById(R.id.path_text);
                        FileUtils.applyFont(pathView, this);
                        pathView.setText(setTagValue[1]);
                        pathView.setTag(setTagValue[0]);
                        pathView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    driveFolderId = (String) v.getTag();
                                    // Cuts the breadcrumb just after the tapped entry by copying
                                    // entries up to and including the first whose id matches. With
                                    // [A1, B2, C3] and B2 tapped, the stack becomes [A1, B2] and
                                    // B2 is listed.
                                    ArrayList<String> tempPathStack = new ArrayList<String>();
                                    for (int x = 0; x < pathStack.size(); x++) {
                                        tempPathStack.add(pathStack.get(x));
                                        if (pathStack.get(x).split("\\|\\|")[0].contentEquals(driveFolderId)) {
                                            break;
                                        }
                                    }
                                    pathStack = tempPathStack;
                                    new LoadDriveFolderTask().execute();

                                } catch (Exception e) {
                                }
                            }

                        });
                        addpathtext.addView(view);

                    }

                }
                scrollPathToEnd();
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * This method will update the path in the action bar for the One Drive view. If one of the list items in the path string is tapped, the view will open the corresponding folder.
     */
    private void updateOneDrivePathBar() {

        // Same as the Drive breadcrumb, but taps call loadOneDriveFolder directly. The root chip
        // passes null, which that method maps to oneDriveRootId.
        try {
            LinearLayout addpathtext = (LinearLayout) findViewById(R.id.path);
            if (addpathtext != null) {
                addpathtext.removeAllViews();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) addpathtext.getParent(), false);
                final TextView textView1 = (TextView) view.findViewById(R.id.path_text);
                textView1.setBackgroundResource(R.drawable.background_v11);
                textView1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pathStack.clear();
                        oneDriveFolderId = null;
                        loadOneDriveFolder(oneDriveFolderId);
                    }
                });
                addpathtext.addView(view);
                if (pathStack.size() > 0) {

                    for (String aBit : pathStack) {

                        String[] setTagValue = aBit.split("\\|\\|");
                        view = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) addpathtext.getParent(), false);
                        final TextView pathView = (TextView) view.findViewById(R.id.path_text);
                        FileUtils.applyFont(pathView, this);
                        pathView.setText(setTagValue[1]);
                        pathView.setTag(setTagValue[0]);
                        pathView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    oneDriveFolderId = (String) v.getTag();
                                    ArrayList<String> tempPathStack = new ArrayList<String>();
                                    for (int x = 0; x < pathStack.size(); x++) {
                                        tempPathStack.add(pathStack.get(x));
                                        if (pathStack.get(x).split("\\|\\|")[0].contentEquals(oneDriveFolderId)) {
                                            break;
                                        }
                                    }
                                    pathStack = tempPathStack;
                                    loadOneDriveFolder(oneDriveFolderId);

                                } catch (Exception e) {
                                }
                            }

                        });
                        addpathtext.addView(view);

                    }

                }
                scrollPathToEnd();
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * This method will update the path in the action bar for Dropbox views. If one of the list items in the path string is tapped, the view will open the corresponding folder.
     */
    private void updateDropboxPathBar() {
        // Same chip building as the local bar, applied to the Dropbox path. "/Photos/Trips" gives
        // a root chip plus "Photos" tagged "/Photos" and "Trips" tagged "/Photos/Trips", and each
        // tap starts LoadDropboxFolderTask with that tag.
        try {
            LinearLayout addpathtext = (LinearLayout) findViewById(R.id.path);
            if (addpathtext != null) {
                addpathtext.removeAllViews();

                if (currentPath != null) {

                    String[] pathBits = currentPath.split("/");
                    if (pathBits != null) {

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) addpathtext.getParent(), false);
                        final TextView slashView = (TextView) view.findViewById(R.id.path_text);
                        slashView.setBackgroundResource(R.drawable.background_v11);
                        slashView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                currentPath = "/";
                                new LoadDropboxFolderTask().execute(currentPath);
                            }
                        });
                        addpathtext.addView(view);
                        String pathString = null;

                        for (String aBit : pathBits) {
                            if (aBit != null) {
                                // Don't show empty strings in between slashes
                                if (!aBit.contentEquals("")) {
                                    if (pathString == null) pathString = "/" + aBit;
                                    else pathString = pathString + "/" + aBit;
                                    view = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) addpathtext.getParent(), false);
                                    final TextView pathView = (TextView) view.findViewById(R.id.path_text);
                                    pathView.setText(aBit);
                                    pathView.setTag(pathString);
                                    FileUtils.applyFont(pathView, this);
                                    pathView.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                currentPath = (String) v.getTag();
                                            } catch (Exception e) {
                                                currentPath = "/";
                                            } finally {
                                                new LoadDropboxFolderTask().execute(currentPath);
                                            }
                                        }

                                    });
                                    addpathtext.addView(view);
                                }
                            }
                        }
                    }
                }
                scrollPathToEnd();

            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * This method will update the path in the action bar for Box views. If one of the list items in the path string is tapped, the view will open the corresponding folder.
     */
    private void updateBoxPathBar() {
        // Same breadcrumb logic as Drive. Tapping a chip cuts pathStack after that entry and lists
        // the folder whose id the chip holds; the root chip empties the stack and sets boxFolderId
        // to null.
        try {
            LinearLayout addpathtext = (LinearLayout) findViewById(R.id.path);
            if (addpathtext != null) {
                addpathtext.removeAllViews();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) addpathtext.getParent(), false);
                final TextView textView1 = (TextView) view.findViewById(R.id.path_text);
                textView1.setBackgroundResource(R.drawable.background_v11);
                textView1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pathStack.clear();
                        boxFolderId = null;
                        new LoadBoxFolderTask().execute();
                    }
                });
                addpathtext.addView(view);
                if (pathStack.size() > 0) {

                    for (String aBit : pathStack) {

                        String[] setTagValue = aBit.split("\\|\\|");
                        view = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) addpathtext.getParent(), false);
                        final TextView pathView = (TextView) view.findViewById(R.id.path_text);
                        FileUtils.applyFont(pathView, this);
                        pathView.setText(setTagValue[1]);
                        pathView.setTag(setTagValue[0]);
                        pathView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    boxFolderId = (String) v.getTag();
                                    ArrayList<String> tempPathStack = new ArrayList<String>();
                                    for (int x = 0; x < pathStack.size(); x++) {
                                        tempPathStack.add(pathStack.get(x));
                                        if (pathStack.get(x).split("\\|\\|")[0].contentEquals(boxFolderId)) {
                                            break;
                                        }
                                    }
                                    pathStack = tempPathStack;
                                    new LoadBoxFolderTask().execute();

                                } catch (Exception e) {
                                }
                            }

                        });
                        addpathtext.addView(view);

                    }
                }
                scrollPathToEnd();
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Method scrolls to the end of the action bar path.
     */
    private void scrollPathToEnd() {
        final HorizontalScrollView pathView = (HorizontalScrollView) findViewById(R.id.path_scroll);
        if (pathView != null) {
            // The helper thread only posts a runnable to the scroll view. fullScroll(FOCUS_RIGHT)
            // then runs later on the UI thread, after the method that added the chips has
            // returned.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    pathView.post(new Runnable() {
                        public void run() {
                            pathView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Method to start the activity that opens a selected file.
     */
    private void openFile(final String myFileName) {
        // Picks a viewer by the name's suffix, case-sensitively. Names with any other suffix,
        // including upper-case versions of these, get a dialog offering text, image, audio, video
        // or a general chooser. A null name does nothing.
        try {
            if (myFileName != null) {
                if (myFileName.endsWith(".apk")) {
                    // Package files go to FileUtils.installApk.
                    FileUtils.installApk(PickFolder.this, myFileName);
                } else if (myFileName.endsWith(".txt")) {
                    FileUtils.openAsText(PickFolder.this, myFileName);
                } else if (myFileName.endsWith(".png") || myFileName.endsWith(".jpg")) {
                    // The image viewer receives the path and the copy_from preference through the
                    // static fields AppGlobals.imagePath and AppGlobals.imageSource, not through
                    // intent extras.
                    AppGlobals.imageSource = FileUtils.getIntPref(PickFolder.this, "copy_from", 0);
                    // Set just before launching, so the viewer sees the file chosen now.
                    AppGlobals.imagePath = myFileName;
                    Intent intent = new Intent(this, ImageDetailActivity.class);
                    // hideMenu is passed as true to the image viewer.
                    intent.putExtra("hideMenu", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                } else if (myFileName.endsWith(".mp3") || myFileName.endsWith(".wav")) {
                    FileUtils.openAsAudio(PickFolder.this, myFileName);
                } else if (myFileName.endsWith(".avi") || myFileName.endsWith(".mp4") || myFileName.endsWith(".3gp")) {
                    FileUtils.openAsVideo(PickFolder.this, myFileName);
                } else if (myFileName.endsWith(".zip")) {
                    FileUtils.openZip(PickFolder.this, myFileName);
                } else {
                    // Each choice in this dialog opens the same path with the chosen handler and
                    // then dismisses the dialog; the last one goes through FileUtils.openWith.
                    final Dialog dialog1 = FileUtils.createDialog(PickFolder.this, R.layout.custom_dialog_9, true);
                    try {

                        TextView appNameView = (TextView) dialog1.findViewById(R.id.app_name);
                        appNameView.setSelected(true);
                        FileUtils.applyFont((TextView) dialog1.findViewById(R.id.text), this);
                        FileUtils.applyFont((TextView) dialog1.findViewById(R.id.image), this);
                        FileUtils.applyFont((TextView) dialog1.findViewById(R.id.audio), this);
                        FileUtils.applyFont((TextView) dialog1.findViewById(R.id.video), this);
                        FileUtils.applyFont((TextView) dialog1.findViewById(R.id.general), this);
                        FileUtils.applyFont((TextView) dialog1.findViewById(R.id.app_name), this);
                        ((TextView) dialog1.findViewById(R.id.text)).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Open with Text
                                FileUtils.openAsText(PickFolder.this, myFileName);
                                dialog1.dismiss();
                            }
                        });
                        ((TextView) dialog1.findViewById(R.id.image)).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Open with Image
                                FileUtils.openAsImage(PickFolder.this, myFileName);
                                dialog1.dismiss();
                            }
                        });
                        ((TextView) dialog1.findViewById(R.id.audio)).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Open with Audio
                                FileUtils.openAsAudio(PickFolder.this, myFileName);
                                dialog1.dismiss();
                            }
                        });
                        ((TextView) dialog1.findViewById(R.id.video)).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Open with Video
                                FileUtils.openAsVideo(PickFolder.this, myFileName);
                                dialog1.dismiss();
                            }
                        });
                        ((TextView) dialog1.findViewById(R.id.general)).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                FileUtils.openWith(PickFolder.this, myFileName);
                                dialog1.dismiss();
                            }
                        });
                        dialog1.show();
                    } catch (Exception e) {
                        FirebaseCrash.report(e);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Method to create a new folder in the current view for all view types.
     */
    public void OnClickNewFolder(View view) {

        // One dialog serves all five modes; its confirm button branches on copyMode.
        final Dialog dialog1 = new Dialog(this);
        try {
            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
        }
        try {
            dialog1.setContentView(R.layout.custom_dialog_12);
            dialog1.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
            TextView actionText = (TextView) dialog1.findViewById(R.id.textView1);
            actionText.setText(R.string.new_folder);
            final EditText nameInput = (EditText) dialog1.findViewById(R.id.editText1);
            nameInput.setHint(getString(R.string.folder));
            nameInput.setHintTextColor(getResources().getColor(R.color.color_5));
            ((Button) dialog1.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {

                        // Surrounding spaces are trimmed. A blank name creates nothing, but the
                        // dialog is still dismissed.
                        String newFolder = nameInput.getText().toString().trim();
                        if (!newFolder.contentEquals("")) {
                            if (copyMode == 0) {

                                // In local mode the new folder is a child of currentPath; for
                                // example, "/storage/emulated/0" and "Work" give
                                // "/storage/emulated/0/Work".
                                File afile = new File(currentPath + "/" + newFolder);
                                // If something of that name already exists nothing is created, yet
                                // the vibration and reload below still run.
                                if (!afile.exists() && !afile.isDirectory()) {

                                    if (afile.mkdir()) {
                                        Toast.makeText(PickFolder.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
                                    } else {

                                        // When plain mkdir fails on API 19 and 20, SdCardDirectoryCreator
                                        // is tried and an info dialog is shown.
                                        if (android.os.Build.VERSION.SDK_INT >= 19 && android.os.Build.VERSION.SDK_INT < 21) {

                                            SdCardDirectoryCreator aCopy = new SdCardDirectoryCreator(PickFolder.this, afile);
                                            aCopy.createDirectory();

                                            String sdCardInfotext = getString(R.string.sd_card_kitkat_info) + ":<br><br>" + "<a href=\"https://blog.example/posts/sd-card-kitkat\">" + "https://blog.example/posts/sd-card-kitkat" + "</a><br>";

                                            FileUtils.showInfoDialog(PickFolder.this, sdCardInfotext, false, true);
                                        }
                                        // On API 21 and above, a failed mkdir falls back to the
                                        // storage-access DocumentFile for currentPath. When
                                        // FileUtils.getDocumentFile returns null, access is
                                        // requested from the user and this attempt counts as
                                        // failed.
                                        if (android.os.Build.VERSION.SDK_INT >= 21) {

                                            android.support.v4.provider.DocumentFile pickedDir = FileUtils.getDocumentFile(currentPath, PickFolder.this);
                                            if (pickedDir != null) {
                                                android.support.v4.provider.DocumentFile newDir = pickedDir.createDirectory(newFolder);
                                                if (newDir != null) {
                                                    Toast.makeText(PickFolder.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(PickFolder.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                                                }
                                            } else {

                                                FileUtils.requestSdCardAccess(PickFolder.this);
                                                Toast.makeText(PickFolder.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }

                                }

                                // Runs after every local attempt, whatever its outcome, so the
                                // list shows the folder if it was made.
                                FileUtils.vibrate(100, PickFolder.this);
                                new LoadLocalFolderTask().execute(currentPath);

                            }
                            // Each cloud mode starts its own creation step, which shows a wait
                            // dialog and reloads the folder when it finishes.
                            if (copyMode == 1) {
                                new CreateDriveFolderTask().execute(newFolder);
                            }
                            if (copyMode == 2) {
                                // oneDriveFolderId is null at the top level, and
                                // createOneDriveFolder chooses the parent in that case.
                                createOneDriveFolder(oneDriveFolderId, newFolder);
                            }
                            if (copyMode == 3) {
                                new CreateDropboxFolderTask().execute(newFolder);
                            }
                            if (copyMode == 4) {
                                new CreateBoxFolderTask().execute(newFolder);
                            }
                        }

                    } catch (Exception e) {
                        Toast.makeText(PickFolder.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                    }
                    // Reached after success, failure or an exception.
                    dialog1.dismiss();
                }
            });
            ((Button) dialog1.findViewById(R.id.button2)).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog1.dismiss();
                }
            });
            FileUtils.applyFont(nameInput, this);
            FileUtils.applyFont((Button) dialog1.findViewById(R.id.button1), this);
            FileUtils.applyFont((Button) dialog1.findViewById(R.id.button2), this);
            FileUtils.applyFont(actionText, this);
            // Opens the keyboard together with the dialog, so the name can be typed at once.
            dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog1.show();
        } catch (Exception e) {
        }
    }

    /**
     * Creates a new One Drive folder.
     */
    private void createOneDriveFolder(String folderId, String folderName) {

        try {
            // The wait dialog's button only hides the dialog. The request keeps running and still
            // reloads the list when it completes.
            progressDialog = FileUtils.createDialog(this, R.layout.please_wait, true);
            ((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    progressDialog.dismiss();
                }
            });
            progressDialog.show();

        } catch (Exception e) {
        }

        /*
         * Code to create and start the background task to create a new directory with the name provided earlier.
         */
        try {
            if (folderId == null) {
                // At the top level the parent is the literal "me/skydrive", whereas listing falls
                // back to oneDriveRootId.
                folderId = "me/skydrive";
            }
            JSONObject json = new JSONObject();
            // The request body is {"name": folderName}.
            json.put("name", folderName);
            oneDriveClient.a(folderId, json, new ab() {

                // In case of successful creation of new directory
                @Override
                public void a(z response) {

                    FileUtils.vibrate(100, PickFolder.this);
                    // Reloads the current folder, where null maps to the root id, so the new
                    // folder appears.
                    loadOneDriveFolder(oneDriveFolderId);
                    Toast.makeText(PickFolder.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();

                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                    } catch (Exception e) {
                    }

                }

                // In case of error creating new directory
                @Override
                public void a(aa ex, z response) {
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    Toast.makeText(PickFolder.this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Downloads a One Drive file to a local directory.
     */
    private void downloadOneDriveFile(final FileRowHolder row) {

        /*
         * Code to initialize the progress dialog and start the background task to download the selected file.
         */
        try {
            // Reset so the first progress callback of this download redraws the bar.
            progressCounter = 0;
            progressDialog = FileUtils.createDialog(PickFolder.this, R.layout.progress_1, true);
            ((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    progressDialog.dismiss();
                }
            });
            progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar2);
            progressDialog.show();

        } catch (Exception e) {
        }

        // All downloads share the cache folder from FileUtils.getCachePath. The files directly in
        // it are deleted before each download, so it holds only the file being fetched. If
        // missing, it is created with a single mkdir, so its parent must already exist.
        File downloadViewFolder = new File(FileUtils.getCachePath(this));
        if (downloadViewFolder.exists() && downloadViewFolder.isDirectory()) {

            // If folder already exists, delete files that are in it now
            for (File tempFile : downloadViewFolder.listFiles()) {
                try {
                    tempFile.delete();
                } catch (Exception e) {
                }
            }
        } else {
            downloadViewFolder.mkdir();
        }

        // The local copy takes the row's displayed name.
        final File localFile = new File(downloadViewFolder, row.nameView.getText().toString());

        // Creates and starts the task that downloads the file
        oneDriveClient.a(row.itemId + "/content?download=true", localFile, new y() {

            @Override
            public void a(com.e.a.x operation) {

                try {
                    if (progressDialog != null) progressDialog.dismiss();
                } catch (Exception e) {
                }

                // Opened from the local path, so openFile picks the viewer by the downloaded
                // file's suffix.
                openFile(localFile.getPath());
            }

            @Override
            public void a(aa ex, com.e.a.x operation) {

                // A failure shows an info dialog rather than a toast, and nothing is opened.
                FileUtils.showInfoDialog(PickFolder.this, getString(R.string.failed), false, false);
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            @Override
            public void a(int totalBytes, int bytesRemaining, com.e.a.x operation) {

                try {
                    // The modulo lets calls 0, 50, 100 and so on redraw. The percentage is 100
                    // minus the rounded share still remaining, computed in float; for example,
                    // 2,000 total and 500 remaining gives 100 - 25 = 75. Integer division would
                    // have made the share 0.
                    if ((progressCounter++ % 50) == 0) {
                        progressBar.setProgress(100 - Math.round((float) bytesRemaining / totalBytes * 100.0F));
                    }
                } catch (Exception e) {
                }

            }
        });

    }

    /**
     * This class handles the progress of the download of a file from google drive.
     */
    class DriveDownloadProgressListener implements com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener {
        /**
         * Called by MediaHttpDownloader during DownloadDriveFileTask's background step as chunks
         * arrive. Only the in-progress state moves the bar, using the downloader's progress
         * fraction; for example, 0.42 becomes 42. Other states change nothing here, and the task's
         * completion dismisses the dialog.
         */
        @Override
        public void progressChanged(com.google.api.client.googleapis.media.MediaHttpDownloader downloader) {
            switch (downloader.getDownloadState()) {
                case MEDIA_IN_PROGRESS:

                    try {
                        progressBar.setProgress((int) (downloader.getProgress() * 100.0));
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Button to confirm the selected folder and start the copy process.
     */
    public void onClickPickFolder(View view) {

        // Every cloud mode needs a connection to confirm; local mode does not.
        if (copyMode != 0 && !FileUtils.isNetworkAvailable(PickFolder.this)) {
            Toast.makeText(PickFolder.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        } else {
            // For the id-based modes currentPath is switched from a path to the chosen folder id.
            // At the top level Drive and OneDrive use their root ids, while Box uses null. Dropbox
            // mode has no branch and keeps its path string.
            if (copyMode == 1) {
                if (driveFolderId == null) {
                    // driveRootId is only known once a top-level listing returned at least one
                    // item; until then it is null here.
                    currentPath = driveRootId;
                } else {
                    currentPath = driveFolderId;
                }
            } else if (copyMode == 2) {
                if (oneDriveFolderId == null) {
                    currentPath = oneDriveRootId;
                } else {
                    currentPath = oneDriveFolderId;
                }
            } else if (copyMode == 4) {
                if (boxFolderId == null) {
                    currentPath = null;
                } else {
                    currentPath = boxFolderId;
                }
            } else if (copyMode == 0) {

                try {
                    // Local mode checks writability by testing a file named tmpfile in the chosen
                    // folder with FileUtils.canWriteFile before leaving.
                    File file = new File(currentPath);
                    if (file != null) {
                        if (!FileUtils.canWriteFile(this, currentPath + "/tmpfile")) {
                            // On API 19 and 20 an unwritable folder only shows the SD card info
                            // dialog, and the copy screen is still started.
                            if (android.os.Build.VERSION.SDK_INT >= 19 && android.os.Build.VERSION.SDK_INT < 21) {

                                String sdCardInfotext = getString(R.string.sd_card_kitkat_info) + ":<br><br>" + "<a href=\"https://blog.example/posts/sd-card-kitkat\">" + "https://blog.example/posts/sd-card-kitkat" + "</a><br>";

                                FileUtils.showInfoDialog(PickFolder.this, sdCardInfotext, false, true);
                            }
                            // On API 21 and above, when the folder has no storage-access grant,
                            // access is requested and the picker stays open. The user then has to
                            // confirm again after granting.
                            if (android.os.Build.VERSION.SDK_INT >= 21) {

                                android.support.v4.provider.DocumentFile pickedDir = FileUtils.getDocumentFile(currentPath, PickFolder.this);
                                if (pickedDir == null) {

                                    FileUtils.requestSdCardAccess(PickFolder.this);
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception during the check keeps the picker open.
                    Toast.makeText(PickFolder.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The picker finishes right after starting the next screen, so going back from there
            // does not return here.
            startActivity(new Intent(this, UploadDownloadActivity.class));
            finish();
        }
    }

    /**
     * Override the onActivityResult method to handle the document result from the onActivityResult request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        try {
            // Any successful result on API 21 and above is treated as a granted document tree,
            // whatever the request code. takePersistableUriPermission keeps read and write access
            // to that tree across restarts, and then FileUtils.onSdCardAccessGranted runs. A null
            // intent throws and is swallowed.
            if (resultCode == RESULT_OK && android.os.Build.VERSION.SDK_INT >= 21) {

                //Handle possible result
                Uri treeUri = intent.getData();
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                FileUtils.onSdCardAccessGranted(this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Override onBackPressed to allow the user to browse the hierarchy of subdirectories instead of discarding the current view taped the android back button.
     */
    @Override
    public void onBackPressed() {
        // The back key goes up one level in the active mode; the picker closes only from the top
        // level, inside the goUp methods. With copyMode -1 the default back behaviour applies.
        if (copyMode == 0) {
            goUpLocal();
        } else if (copyMode == 1) {
            goUpDrive();
        } else if (copyMode == 2) {
            goUpOneDrive();
        } else if (copyMode == 3) {
            goUpDropbox();
        } else if (copyMode == 4) {
            goUpBox();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Start Google analytics.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop check the same analytics preference, which defaults to on, so each
        // reported start has a matching stop unless the preference changes while the screen is
        // visible.
        if (FileUtils.getBooleanPref(this, "analytics", true)) {
            // Google analytics
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    /**
     * Stop Google analytics.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (FileUtils.getBooleanPref(this, "analytics", true)) {
            // Google analytics
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    /**********************************************************************************************
     * *******************************************************************************************
     * Holder class for a file item of the browser view.
     */
    protected class FileItem {

        /**
         * Shown as the row title, and also used for sorting and for choosing the icon.
         */
        protected String name;
        /**
         * size and date are display-ready strings. Drive and Dropbox folders carry the folder
         * label instead of a size, local folders carry an item count, and Dropbox folders have an
         * empty date.
         */
        protected String size;
        protected String date;
        protected Drawable icon;
        /**
         * 0 for folders and 1 for files; sortFoldersFirst and every open method test for 0.
         */
        protected int type;
        /**
         * Local rows hold the absolute path. Cloud rows hold whatever the loader passed as
         * theItemId, and that value is what the open and download methods send on.
         */
        protected String itemId;
    }

    /**
     * Holder class for the data of a row item in the view.
     */
    class FileRowHolder {

        ImageView iconView;
        TextView nameView;
        TextView sizeView;
        TextView dateView;
        /**
         * type and itemId are copied from the FileItem in getView, so a tap handler can act on the
         * row without looking up its position.
         */
        int type;
        String itemId;
    }

    /*********************************************************************************************
     **********************************************************************************************
     * Class to fill the view be assigning the data to the elements of the row view.
     */
    private class FileListAdapter extends ArrayAdapter<FileItem> {

        /**
         * The same list object as fileItems, read by position in getView.
         */
        private ArrayList<FileItem> items;
        /**
         * A single field reused by every getView call; it only refers to the right row during the
         * current call.
         */
        private FileRowHolder holder;

        public FileListAdapter(Context context, int textViewResourceId, ArrayList<FileItem> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {

                View rowView;
                // A recycled row already carries its holder as tag, so its child views are not
                // looked up again.
                if (convertView != null) {
                    holder = (FileRowHolder) convertView.getTag();
                    rowView = convertView;
                } else {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = vi.inflate(R.layout.folder_file_row_list, parent, false);
                    try {
                        holder = new FileRowHolder();
                        holder.iconView = (ImageView) rowView.findViewById(R.id.icon);
                        holder.nameView = (TextView) rowView.findViewById(R.id.name);
                        holder.nameView.setSelected(true);
                        holder.sizeView = (TextView) rowView.findViewById(R.id.description);
                        holder.dateView = (TextView) rowView.findViewById(R.id.description_2);

                        rowView.setTag(holder);
                    } catch (Exception e) {
                        // If the holder cannot be set up, the freshly inflated row is returned
                        // without data.
                        return rowView;
                    }
                }
                try {
                    FileItem fileItem = items.get(position);
                    if (fileItem != null) {
                        holder.iconView.setTag(fileItem);

                        // setBackground exists from API 16; older versions use the deprecated
                        // setBackgroundDrawable.
                        if (android.os.Build.VERSION.SDK_INT > 15) {
                            holder.iconView.setBackground(fileItem.icon);
                        } else {
                            holder.iconView.setBackgroundDrawable(fileItem.icon);
                        }

                        holder.nameView.setText(fileItem.name);
                        holder.sizeView.setText(fileItem.size);
                        holder.dateView.setText(fileItem.date);
                        holder.type = fileItem.type;
                        holder.itemId = fileItem.itemId;
                    }
                } catch (Exception e) {
                }
                return rowView;
            } catch (Exception e) {
                // Falls back to the recycled view, which is null when none was offered.
                return convertView;
            }
        }
    }

    /**********************************************************************************************
     * ********************************************************************************************
     * Task that handles the loading of the file data of a local folder in the background.
     */
    class LoadLocalFolderTask extends AsyncTask<String, Integer, Void> {

        /**
         * Filled during the background step from the path passed to execute.
         */
        File[] children;
        File directory;

        protected Void loadLocalFolderInBackground(String... newPaths) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            // Singular and plural labels for the item count shown on folder rows.
            String fileText = getString(R.string.item);
            String itemsText = getString(R.string.items);

            directory = new File(newPaths[0]);

            // listFiles returns null for a path that is not a readable directory; then no rows are
            // added and an empty list is shown.
            children = directory.listFiles();

            if (children != null) {

                for (File file : children) {
                    try {
                        if (file.isDirectory()) {
                            // Counts direct children. More than one uses R.string.items, while
                            // zero or one uses R.string.item; for example, counts 0 and 1 take the
                            // singular and 5 the plural. An unreadable subfolder returns null here
                            // and throws, and only that entry is skipped.
                            int count = file.listFiles().length;
                            if (count > 1) {
                                // itemId is the absolute path, which openLocalFolder hands to
                                // openFile for files.
                                addItem(file.getName(), count + " " + itemsText, (String) DateFormat.format(dateFormat, file.lastModified()), folderIcon, 0, file.getAbsolutePath());
                            } else {
                                addItem(file.getName(), count + " " + fileText, (String) DateFormat.format(dateFormat, file.lastModified()), folderIcon, 0, file.getAbsolutePath());
                            }
                        } else {

                            // Written to the shared field from the background thread, then passed
                            // by value to addItem.
                            rowIcon = getFileIcon(file.getName());

                            addItem(file.getName(), FileUtils.formatSize(file.length(), "#,##0.#"), (String) DateFormat.format(dateFormat, file.lastModified()), rowIcon, 1, file.getAbsolutePath());
                        }

                    } catch (Exception e) {
                    }
                }

            }

            return null;
        }

        /**
         * Called from onPostExecute, which is already on the UI thread, so runOnUiThread runs the
         * block immediately.
         */
        protected void onLocalListLoaded(Void result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Skips all view work once the activity is closing.
                    if (!isFinishing()) {
                        try {
                            fileItems = sortFoldersFirst(fileItems);
                            adapter = new FileListAdapter(PickFolder.this, R.layout.folder_file_row_list, fileItems);
                            if (listView != null && adapter != null) {
                                listView.setCacheColorHint(0);
                                listView.setAdapter(adapter);
                                if (listState != null && restoreScroll) {
                                    listView.onRestoreInstanceState(listState);
                                }
                                // Row taps go to openLocalFolder on the UI thread.
                                listView.setOnItemClickListener(new OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                FileRowHolder row = (FileRowHolder) view.getTag();
                                                openLocalFolder(row);
                                            }
                                        });

                                    }
                                });
                                try {
                                    listView.setVisibility(View.VISIBLE);
                                    listView.startAnimation(fadeInAnimation);
                                    loadingBar = (ProgressBar) findViewById(R.id.barloading);
                                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                }
                            }
                            // The path bar is redrawn after every local load, including loads
                            // started from its own chips.
                            updateLocalPathBar();
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.startAnimation(fadeInAnimation);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            // AsyncTask runs onPreExecute on the UI thread inside execute(), before the background
            // step, so the list is emptied before any new row is posted.
            try {
                if (!isFinishing()) {

                    try {
                        fadeInAnimation = AnimationUtils.loadAnimation(PickFolder.this, R.anim.fade_in_2);
                        if (fileItems != null && !fileItems.isEmpty()) {
                            fileItems.clear();
                        }
                        if (adapter != null && !adapter.isEmpty()) {
                            adapter.clear();
                        }
                    } catch (Exception e) {
                    }

                    listView = (ListView) findViewById(R.id.folder_file_lock_list);
                    if (listView != null) listView.setVisibility(View.GONE);
                    loadingBar = (ProgressBar) findViewById(R.id.barloading);
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Exceptions are reported to Firebase Crash. onPostExecute still runs and shows
            // whatever rows were added.
            try {
                return loadLocalFolderInBackground(params);
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onLocalListLoaded(result);
        }

    }

    /**********************************************************************************************
     * ********************************************************************************************
     * Task that handles the loading of the file data of a Google Drive folder in the background.
     */
    class LoadDriveFolderTask extends AsyncTask<String, Integer, Void> {

        /**
         * Children returned by the query for the folder being listed.
         */
        List<com.google.api.services.drive.model.File> gDriveFileList;

        protected Void loadDriveFolderInBackground(String... params) {

            try {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                // Offline, nothing is queried and the empty list is shown.
                if (FileUtils.isNetworkAvailable(PickFolder.this)) {

                    String folderText = getString(R.string.folder);

                    try {

                        if (driveHelper == null) {
                            driveHelper = new DriveHelper();
                        }

                        // Built once from the account in the google_drive_username preference and
                        // kept for the rest of the picker's life.
                        if (driveService == null) {

                            String accountName = FileUtils.getStringPref(PickFolder.this, "google_drive_username", null);
                            driveService = driveHelper.getDriveService(driveHelper.getCredential(PickFolder.this, accountName));
                        }

                        String parameter = "";
                        // Both top-level branches send the same query, using the 'root' alias;
                        // only a chosen folder is queried by its own id.
                        if (driveFolderId == null) {
                            if (driveRootId == null) {
                                parameter = "'root' in parents and trashed=false";
                                gDriveFileList = driveHelper.listFiles(driveService, parameter, "nextPageToken, files");
                            } else {
                                parameter = "'root' in parents and trashed=false";
                                gDriveFileList = driveHelper.listFiles(driveService, parameter, "nextPageToken, files");
                            }
                        } else {
                            // For example, driveFolderId "A1" gives "'A1' in parents and
                            // trashed=false", which selects the non-trashed direct children of A1.
                            parameter = "'" + driveFolderId + "' in parents and trashed=false";
                            gDriveFileList = driveHelper.listFiles(driveService, parameter, "nextPageToken, files");
                        }

                        for (com.google.api.services.drive.model.File gDriveFile : gDriveFileList) {

                            if (gDriveFile != null) {

                                try {

                                    // Folders are recognised by the Drive folder MIME type.
                                    if (gDriveFile.getMimeType() != null && gDriveFile.getMimeType().contentEquals("application/vnd.google-apps.folder")) {

                                        // Folder rows show the folder label instead of a size.
                                        addItem(gDriveFile.getName(), folderText, (String) DateFormat.format(dateFormat, gDriveFile.getCreatedTime().getValue()), folderIcon, 0, gDriveFile.getId());

                                    } else {

                                        rowIcon = getFileIcon(gDriveFile.getName());

                                        addItem(gDriveFile.getName(), FileUtils.formatSize(gDriveFile.getSize(), "#,##0.#"), (String) DateFormat.format(dateFormat, gDriveFile.getCreatedTime().getValue()), rowIcon, 1, gDriveFile.getId());
                                    }
                                    // Set once, from the first parent of the first item seen. The
                                    // first Drive load lists the top level, so this is the root's
                                    // real id. onClickPickFolder and CreateDriveFolderTask use it
                                    // later at the top level.
                                    if (driveRootId == null) {
                                        driveRootId = gDriveFile.getParents().get(0);
                                    }

                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrash.report(e);
                    }
                }

            } catch (Exception e) {
                FirebaseCrash.report(e);
            }

            return null;
        }

        /**
         * Same display steps as the local loader, with taps sent to openDriveFolder and the Drive
         * breadcrumb redrawn.
         */
        protected void onDriveListLoaded(Void result) {

            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        try {
                            fileItems = sortFoldersFirst(fileItems);
                            adapter = new FileListAdapter(PickFolder.this, R.layout.folder_file_row_list, fileItems);
                            if (listView != null && adapter != null) {
                                listView.setCacheColorHint(0);
                                listView.setAdapter(adapter);
                                if (listState != null && restoreScroll) {
                                    listView.onRestoreInstanceState(listState);
                                }
                                listView.setOnItemClickListener(new OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                FileRowHolder row = (FileRowHolder) view.getTag();
                                                openDriveFolder(row);
                                            }
                                        });

                                    }
                                });
                                try {
                                    listView.setVisibility(View.VISIBLE);
                                    listView.startAnimation(fadeInAnimation);
                                    loadingBar = (ProgressBar) findViewById(R.id.barloading);
                                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                }
                            }
                            updateDrivePathBar();
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.startAnimation(fadeInAnimation);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            try {
                if (!isFinishing()) {

                    try {
                        fadeInAnimation = AnimationUtils.loadAnimation(PickFolder.this, R.anim.fade_in_2);
                        if (fileItems != null && !fileItems.isEmpty()) {
                            fileItems.clear();
                        }
                        if (adapter != null && !adapter.isEmpty()) {
                            adapter.clear();
                        }
                    } catch (Exception e) {
                    }

                    listView = (ListView) findViewById(R.id.folder_file_lock_list);
                    if (listView != null) listView.setVisibility(View.GONE);
                    loadingBar = (ProgressBar) findViewById(R.id.barloading);
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                return loadDriveFolderInBackground(params);
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onDriveListLoaded(result);
        }

    }

    /**********************************************************************************************
     * ********************************************************************************************
     * Task that handles the Download for files from Google Drive in the background.
     */
    class DownloadDriveFileTask extends AsyncTask<FileRowHolder, Integer, Void> {

        /**
         * Set when any step of the download throws, and checked on completion.
         */
        boolean downloadFailed;
        com.google.api.services.drive.model.File driveFile;
        File localFile;

        protected Void downloadDriveFileInBackground(FileRowHolder... params) {

            try {
                // Same cache clearing as in downloadOneDriveFile, done here on the background
                // thread.
                File downloadViewFolder = new File(FileUtils.getCachePath(PickFolder.this));
                if (downloadViewFolder.exists() && downloadViewFolder.isDirectory()) {

                    // If folder already exists, delete files that are in it now
                    for (File tempFile : downloadViewFolder.listFiles()) {
                        try {
                            tempFile.delete();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    downloadViewFolder.mkdir();
                }

                // getName keeps only the last path segment of the displayed name; for example,
                // "a/b.txt" gives "b.txt".
                localFile = new File(downloadViewFolder, new File(driveFileName).getName());
                // Metadata for the tapped row's id is fetched, and its id builds the download
                // address.
                driveFile = driveHelper.getFile(driveService, params[0].itemId);
                // The stream is closed in the finally block even when the download throws.
                FileOutputStream fos = new FileOutputStream(localFile);
                try {

                    // Sets up the progress listener and starts the download of the file
                    com.google.api.client.googleapis.media.MediaHttpDownloader downloader = new com.google.api.client.googleapis.media.MediaHttpDownloader(driveService.getRequestFactory().getTransport(), driveService.getRequestFactory().getInitializer());
                    downloader.setProgressListener(new DriveDownloadProgressListener());
                    // 512 * 1024 = 524,288 bytes per request; the progress listener is notified as
                    // chunks arrive.
                    downloader.setChunkSize(512 * 1024);
                    // Asks the Drive v3 files endpoint for the raw content of the file (alt=media)
                    // and writes it to the stream.
                    com.google.api.client.http.GenericUrl gUrl = new com.google.api.client.http.GenericUrl("https://www.googleapis.com/drive/v3/files/" + driveFile.getId() + "?alt=media");
                    downloader.download(gUrl, fos);
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                downloadFailed = true;
            }
            return null;
        }

        /**
         * Runs on the UI thread. A failure shows a toast, success opens the local copy, and the
         * dialog is dismissed in both cases.
         */
        protected void onDriveDownloadFinished(Void result) {

            // After completed download, open the file
            if (downloadFailed) {
                Toast.makeText(PickFolder.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
            } else {
                openFile(localFile.getPath());
            }

            try {
                if (progressDialog != null) progressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // The dialog's button only hides it; the download continues and still opens the
                // file.
                progressDialog = FileUtils.createDialog(PickFolder.this, R.layout.progress_1, true);
                ((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        progressDialog.dismiss();
                    }
                });
                progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar2);
                progressDialog.show();

            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(FileRowHolder... params) {
            return downloadDriveFileInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDriveDownloadFinished(result);
        }

    }

    /**********************************************************************************************
     * ********************************************************************************************
     * Task that handles the creation of a new folder on Google Drive.
     */
    class CreateDriveFolderTask extends AsyncTask<String, Integer, Void> {

        /**
         * Stays null if creation failed, and decides whether success is reported.
         */
        com.google.api.services.drive.model.File createdDriveFolder = null;

        protected Void createDriveFolderInBackground(String... folderTitel) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {

                String parentId = "";
                // At the top level the folder is created under driveRootId, which the first
                // listing filled in.
                if (driveFolderId == null) {
                    parentId = driveRootId;
                } else {
                    parentId = driveFolderId;
                }
                // The folder MIME type makes the new entry a folder.
                createdDriveFolder = driveHelper.createFile(driveService, folderTitel[0], null, parentId, "application/vnd.google-apps.folder", null);

            } catch (Exception e) {
                FirebaseCrash.report(e);
            }

            return null;
        }

        /**
         * The folder is reloaded whether or not creation succeeded. The success toast appears only
         * when a folder came back.
         */
        protected void onDriveFolderCreated(Void result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    FileUtils.vibrate(100, PickFolder.this);
                    new LoadDriveFolderTask().execute();
                    if (createdDriveFolder != null) {
                        Toast.makeText(PickFolder.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = FileUtils.createDialog(PickFolder.this, R.layout.please_wait, true);
                ((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        progressDialog.dismiss();
                    }
                });
                progressDialog.show();

            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return createDriveFolderInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDriveFolderCreated(result);
        }

    }

    /**********************************************************************************************
     * ********************************************************************************************
     * Task that loads the information of a Dropbox folder and starts the creation of FileItem objects for it.
     */
    class LoadDropboxFolderTask extends AsyncTask<String, Integer, Void> {

        protected Void loadDropboxFolderInBackground(String... params) {
            try {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                if (FileUtils.isNetworkAvailable(PickFolder.this)) {

                    String folderText = getString(R.string.folder);

                    // Creates Dropbox client
                    if (dropboxClient == null) {
                        // Created on first use and kept for later listings and for
                        // CreateDropboxFolderTask.
                        dropboxClient = FileUtils.getDropboxClient(PickFolder.this);
                    }

                    String path = params[0];
                    // Dropbox addresses its root with the empty path, so "/" is sent as "".
                    if (path.contentEquals("/")) path = "";

                    // Asks for the content of the Dropbox folder
                    com.dropbox.core.e.b.x dropboxData = dropboxClient.a().d(path).b(false).a(false).a();
                    List<com.dropbox.core.e.b.ab> dropboxItems = dropboxData.a();

                    // An empty folder adds nothing, and the list is shown empty.
                    if (dropboxData != null && !dropboxItems.isEmpty()) {

                        for (com.dropbox.core.e.b.ab dropboxItem : dropboxItems) {

                            try {
                                // Each entry's string form is parsed as JSON, and its ".tag" value
                                // tells folders from files.
                                JSONObject itemJson = new JSONObject(dropboxItem.toString());

                                if (itemJson.getString(".tag").contentEquals("folder")) {

                                    // Folder rows get the folder label and an empty date.
                                    addItem(dropboxItem.a(), folderText, "", folderIcon, 0, dropboxItem.b());

                                } else {

                                    // Defaults are size 0 and no date. size and client_modified
                                    // are read from the entry's JSON through FileUtils.parseInt
                                    // and FileUtils.parseDropboxDate. When the date cannot be read
                                    // it stays null, the date formatting below throws, and that
                                    // entry is not added.
                                    int size = 0;
                                    Date date = null;

                                    try {

                                        size = FileUtils.parseInt(itemJson.getString("size"), 0);
                                        try {
                                            date = FileUtils.parseDropboxDate(itemJson.getString("client_modified"));

                                            try {
                                                rowIcon = getFileIcon(dropboxItem.a());
                                            } catch (Exception e) {
                                            }

                                        } catch (Exception e) {
                                        }

                                    } catch (Exception e) {
                                    }

                                    addItem(dropboxItem.a(), FileUtils.formatSize(size, "#,##0.#"), (String) DateFormat.format(dateFormat, date.getTime()), rowIcon, 1, dropboxItem.b());
                                }
                            } catch (Exception e) {
                            }

                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
            return null;
        }

        /**
         * Same display steps as the other loaders, with taps sent to openDropboxFolder and the
         * Dropbox path bar redrawn.
         */
        protected void onDropboxListLoaded(Void result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        try {
                            fileItems = sortFoldersFirst(fileItems);
                            adapter = new FileListAdapter(PickFolder.this, R.layout.folder_file_row_list, fileItems);
                            if (listView != null && adapter != null) {
                                listView.setCacheColorHint(0);
                                listView.setAdapter(adapter);
                                if (listState != null && restoreScroll) {
                                    listView.onRestoreInstanceState(listState);
                                }
                                listView.setOnItemClickListener(new OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                FileRowHolder row = (FileRowHolder) view.getTag();
                                                openDropboxFolder(row);
                                            }
                                        });

                                    }
                                });
                                try {
                                    listView.setVisibility(View.VISIBLE);
                                    listView.startAnimation(fadeInAnimation);
                                    loadingBar = (ProgressBar) findViewById(R.id.barloading);
                                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                }
                            }
                            updateDropboxPathBar();
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.startAnimation(fadeInAnimation);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            try {
                if (!isFinishing()) {

                    try {
                        fadeInAnimation = AnimationUtils.loadAnimation(PickFolder.this, R.anim.fade_in_2);
                        if (fileItems != null && !fileItems.isEmpty()) {
                            fileItems.clear();
                        }
                        if (adapter != null && !adapter.isEmpty()) {
                            adapter.clear();
                        }
                    } catch (Exception e) {
                    }

                    listView = (ListView) findViewById(R.id.folder_file_lock_list);
                    if (listView != null) listView.setVisibility(View.GONE);
                    loadingBar = (ProgressBar) findViewById(R.id.barloading);
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return loadDropboxFolderInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDropboxListLoaded(result);
        }

    }

    /**********************************************************************************************
     * ********************************************************************************************
     * Task the handles the creation of a new folder on Dropbox.
     */
    class CreateDropboxFolderTask extends AsyncTask<String, Integer, Void> {

        /**
         * Stays null if creation failed, and decides whether success is reported.
         */
        q createdDropboxFolder = null;

        protected Void createDropboxFolderInBackground(String... folderTitel) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {

                // The new folder's path is currentPath plus "/" plus the name; for example,
                // "/Photos" and "Trips" give "/Photos/Trips".
                createdDropboxFolder = dropboxClient.a().a(currentPath + "/" + folderTitel[0]);

            } catch (Exception e) {
                FirebaseCrash.report(e);
            }

            return null;
        }

        /**
         * Reloads currentPath in every case. The success toast appears only when a result came
         * back.
         */
        protected void onDropboxFolderCreated(Void result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    FileUtils.vibrate(100, PickFolder.this);
                    new LoadDropboxFolderTask().execute(currentPath);
                    if (createdDropboxFolder != null) {
                        Toast.makeText(PickFolder.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = FileUtils.createDialog(PickFolder.this, R.layout.please_wait, true);
                ((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        progressDialog.dismiss();
                    }
                });
                progressDialog.show();

            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return createDropboxFolderInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDropboxFolderCreated(result);
        }

    }

    /**********************************************************************************************
     * *********************************************************************************************
     * Task that loads the information of a Box folder and starts the creation of FileItem objects for it.
     */
    class LoadBoxFolderTask extends AsyncTask<String, Integer, Void> {

        protected Void loadBoxFolderInBackground(String... params) {
            try {

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                if (FileUtils.isNetworkAvailable(PickFolder.this)) {

                    try {
                        if (boxClient == null) {
                            // Created on first use via ManagerBoxActivity.createBoxClient and kept
                            // for later Box work.
                            boxClient = ManagerBoxActivity.createBoxClient(PickFolder.this);
                        }

                        com.a.a.i items;

                        // A null boxFolderId lists the top level. It is null at start and is set
                        // back to null by the root chip and by goUpBox.
                        if (boxFolderId == null) {
                            items = com.a.a.i.a(boxClient);
                        } else {
                            items = new com.a.a.i(boxClient, boxFolderId);
                        }

                        // Entries passing the instanceof test become folder rows (type 0); all
                        // others become file rows (type 1).
                        for (com.a.a.j.a_2 item : items) {

                            if (item instanceof com.a.a.i.a_2) {

                                com.a.a.i tempFolder = new com.a.a.i(boxClient, item.c());

                                // For each entry, a call given the field names size and created_at
                                // returns a string, which is parsed as JSON and read for those two
                                // values.
                                JSONObject folderJson = new JSONObject(tempFolder.a("size", "created_at"));
                                // created_at must match the numeric-offset pattern. A mismatch, or
                                // an empty size in Long.valueOf, throws, and because the try
                                // encloses the loop, the remaining entries are not listed.
                                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(folderJson.optString("created_at"));

                                addItem(item.a(), FileUtils.formatSize(Long.valueOf(folderJson.optString("size")), "#,##0.#"), (String) DateFormat.format(dateFormat, date.getTime()), folderIcon, 0, item.c());

                            } else {

                                com.a.a.h tempFile = new com.a.a.h(boxClient, item.c());

                                JSONObject fileJson = new JSONObject(tempFile.a("size", "created_at"));
                                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(fileJson.optString("created_at"));

                                rowIcon = getFileIcon(item.a());

                                addItem(item.a(), FileUtils.formatSize(Long.valueOf(fileJson.optString("size")), "#,##0.#"), (String) DateFormat.format(dateFormat, date.getTime()), rowIcon, 1, item.c());
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrash.report(e);
                    }

                }
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
            return null;
        }

        /**
         * Same display steps as the other loaders, with taps sent to openBoxFolder and the Box
         * breadcrumb redrawn.
         */
        protected void onBoxListLoaded(Void result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        try {
                            fileItems = sortFoldersFirst(fileItems);
                            adapter = new FileListAdapter(PickFolder.this, R.layout.folder_file_row_list, fileItems);
                            if (listView != null && adapter != null) {
                                listView.setCacheColorHint(0);
                                listView.setAdapter(adapter);
                                if (listState != null && restoreScroll) {
                                    listView.onRestoreInstanceState(listState);
                                }
                                listView.setOnItemClickListener(new OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                FileRowHolder row = (FileRowHolder) view.getTag();
                                                openBoxFolder(row);
                                            }
                                        });

                                    }
                                });
                                try {
                                    listView.setVisibility(View.VISIBLE);
                                    listView.startAnimation(fadeInAnimation);
                                    loadingBar = (ProgressBar) findViewById(R.id.barloading);
                                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                }
                            }
                            updateBoxPathBar();
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.startAnimation(fadeInAnimation);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            try {
                if (!isFinishing()) {

                    try {
                        fadeInAnimation = AnimationUtils.loadAnimation(PickFolder.this, R.anim.fade_in_2);
                        if (fileItems != null && !fileItems.isEmpty()) {
                            fileItems.clear();
                        }
                        if (adapter != null && !adapter.isEmpty()) {
                            adapter.clear();
                        }
                    } catch (Exception e) {
                    }

                    listView = (ListView) findViewById(R.id.folder_file_lock_list);
                    if (listView != null) listView.setVisibility(View.GONE);
                    loadingBar = (ProgressBar) findViewById(R.id.barloading);
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return loadBoxFolderInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onBoxListLoaded(result);
        }

    }

    /**********************************************************************************************
     * *********************************************************************************************
     * Task the handles the creation of a new folder on Box.
     */
    class CreateBoxFolderTask extends AsyncTask<String, Integer, Void> {

        /**
         * Null if creation failed, and checked before success is reported.
         */
        com.a.a.i.a_2 createdBoxFolder;

        protected Void createBoxFolderInBackground(String... folderTitel) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {
                com.a.a.i parentFolder;

                if (boxFolderId == null) {
                    // The parent is the top level when boxFolderId is null, and the current folder
                    // otherwise.
                    parentFolder = com.a.a.i.a(boxClient);
                } else {
                    parentFolder = new com.a.a.i(boxClient, boxFolderId);
                }

                createdBoxFolder = parentFolder.a(folderTitel[0]);

            } catch (Exception e) {
                FirebaseCrash.report(e);
            }

            return null;
        }

        /**
         * Reloads in every case. The success toast appears only when a folder came back.
         */
        protected void onBoxFolderCreated(Void result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    FileUtils.vibrate(100, PickFolder.this);
                    new LoadBoxFolderTask().execute();
                    if (createdBoxFolder != null) {
                        Toast.makeText(PickFolder.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = FileUtils.createDialog(PickFolder.this, R.layout.please_wait, true);
                ((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        progressDialog.dismiss();
                    }
                });
                progressDialog.show();

            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return createBoxFolderInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onBoxFolderCreated(result);
        }

    }

    /**********************************************************************************************
     * ********************************************************************************************
     * Task to download a file from Box the background.
     */
    class DownloadBoxFileTask extends AsyncTask<FileRowHolder, Integer, Void> {

        /**
         * Set when any step throws, and checked on completion.
         */
        boolean downloadFailed;
        File downloadedFile;

        protected Void downloadBoxFileInBackground(FileRowHolder... params) {

            try {
                // Same cache clearing as the other downloads, so only the file being fetched
                // remains in the folder.
                File downloadViewFolder = new File(FileUtils.getCachePath(PickFolder.this));
                if (downloadViewFolder.exists() && downloadViewFolder.isDirectory()) {

                    // If folder already exists, delete files that are in it now
                    for (File tempFile : downloadViewFolder.listFiles()) {
                        try {
                            tempFile.delete();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    downloadViewFolder.mkdir();
                }

                // boxFileName was set from the row's text in openBoxFolder just before this task
                // started.
                downloadedFile = new File(downloadViewFolder, boxFileName);
                FileOutputStream fos = new FileOutputStream(downloadedFile);
                try {

                    // Starts the download of the file
                    com.a.a.h boxFile = new com.a.a.h(boxClient, params[0].itemId);
                    // The content is written to fos, while progressListener receives the byte
                    // counts and redraws the shared progressBar.
                    boxFile.a(fos, progressListener);
                } finally {
                    fos.close();
                }

            } catch (Exception e) {
                downloadFailed = true;
            }
            return null;
        }

        /**
         * Runs on the UI thread. A failure shows a toast, success opens the downloaded copy, and
         * the dialog is dismissed either way.
         */
        protected void onDownloadFinished(Void result) {

            // After completed download, open the file
            if (downloadFailed) {
                Toast.makeText(PickFolder.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
            } else {
                openFile(downloadedFile.getPath());
            }

            try {
                if (progressDialog != null) progressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // The dialog's button only hides it; the download keeps running and still opens
                // the file.
                progressDialog = FileUtils.createDialog(PickFolder.this, R.layout.progress_1, true);
                ((Button) progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        progressDialog.dismiss();
                    }
                });
                progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar2);
                progressDialog.show();

            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(FileRowHolder... params) {
            return downloadBoxFileInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDownloadFinished(result);
        }

    }

}
