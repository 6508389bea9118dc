/*
 * Copies files and folders between local storage, Google Drive, OneDrive, Dropbox and Box inside a
 * started foreground service, choosing the route from the "copy_from" and "copy_to" preferences.
 * The first onStartCommand posts the foreground notification and runs runCopyTasks on a new
 * thread. runCopyTasks starts one AsyncTask for the source; routes involving OneDrive first pass
 * through connectAndCopy, whose sign-in callback creates oneDriveClient, and the task then reads
 * its item list from preferences and walks folders recursively. Copies that touch local storage
 * read or write local files directly, while cloud-to-cloud copies download each file into a cache
 * folder, upload it from there, and delete the previous cached file each time. Progress and item
 * names reach the activity as "valvorio.UPLOAD_DOWNLOAD" broadcasts, failures collect by name in
 * failedFiles, and the shared running flag, cleared by notifyFinished from onDestroy, makes every
 * loop return early.
 */
package com.valvorio.filemanager.managefiles;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.a.a.i;
import com.a.a.j;
import com.a.a.x;
import com.dropbox.core.e.b.ab;
import com.dropbox.core.e.b.o;
import com.e.a.ac;
import com.e.a.r;
import com.e.a.s;
import com.e.a.t;
import com.e.a.u;
import com.e.a.v;
import com.e.a.z;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.FileDeleter;
import com.valvorio.filemanager.FileUtils;
import com.valvorio.filemanager.SdCardDirectoryCreator;
import com.valvorio.filemanager.NotificationHelper;
import com.valvorio.filemanager.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UploadDownloadService extends Service {

    /**
     * Google Drive client, built on first use by whichever task needs Drive from the account name
     * stored under "google_drive_username". Later tasks reuse it because every builder checks for
     * null first.
     */
    private Drive driveService;
    /**
     * Call counter for progressListener. It returns to 0 each time a broadcast goes out, so only
     * every twelfth Box progress callback reaches the activity.
     */
    private int progressCounter;
    /**
     * Box client, created again through ManagerBoxActivity.createBoxClient at the start of every
     * task that reads from or writes to Box.
     */
    private com.a.a.b boxClient;
    /**
     * Failure counter. Every report site tests errorCount++ < 5, so only the first five failures
     * (counter values 0 to 4) are sent to FirebaseCrash during the life of this service instance;
     * later ones are counted but not sent.
     */
    private int errorCount;
    /**
     * Cache paths written by the cloud-to-cloud relay methods. Each relay deletes the listed files
     * before caching its own download and then adds that download's path, so the list normally
     * holds only the most recent cached file.
     */
    private ArrayList<String> tempFiles;
    private String googleDriveName;
    private String oneDriveName;
    private String dropboxName;
    private String boxName;
    /**
     * Set by requestPathChange. While it is true, a repeated onStartCommand runs the routing in
     * runCopyTasks again instead of being ignored.
     */
    private boolean askToChangePath;
    /**
     * Target code read from "copy_to" by runCopyTasks (0 local, 1 Google Drive, 2 OneDrive, 3
     * Dropbox, 4 Box). The tasks read it again for every item to decide where to write.
     */
    private int copyTo;
    /**
     * Source code read from "copy_from". Only runCopyTasks reads it; the default of -1 for a
     * missing preference matches no branch, so no task starts.
     */
    private int copyFrom;
    /**
     * Localized prefixes for the "textView1" headline, combined as prefix + " " + service name,
     * sometimes followed by " ...".
     */
    private String downloadingFromText;
    private String uploadingToText;
    /**
     * Helper used for Drive credentials, service creation, child listing, lookup by id and folder
     * creation. It is created lazily on the same pattern as driveService.
     */
    private DriveHelper driveFileServiceFactory;
    /**
     * Top-level Drive item that GoogleDriveCopyTask is currently handling; it is looked up again
     * by id for each entry of "files_to_copy" and overwritten.
     */
    private File driveFile;
    /**
     * Assigned only inside connectAndCopy's sign-in callback when the status is ac.CONNECTED.
     * Every OneDrive call in the tasks depends on that callback having run before the task
     * started.
     */
    private u oneDriveClient;
    /**
     * Shared stop flag: set in onStartCommand and cleared in notifyFinished, which onDestroy
     * calls. Every copy loop tests it before each item and returns once it is false.
     * showSummaryAndStop saves a summary only while it is still true.
     */
    private boolean running;
    /**
     * Summary lines saved under "show_sumary" by showSummaryAndStop: a success line, followed by
     * an HTML block of failed names when there are any.
     */
    private ArrayList<String> completedFiles;
    /**
     * Names, not paths, of items that failed. Every add is guarded by contains, so each name
     * appears once, and same-named files from different folders share one entry. Relay methods
     * skip their upload step for any name already listed.
     */
    private ArrayList<String> failedFiles;
    /**
     * Foreground notification and its tap intent, built once in startForegroundCopy; the intent
     * opens UploadDownloadActivity.
     */
    private Notification notification;
    private PendingIntent pendingIntent;
    /**
     * Dropbox client, taken from FileUtils.getDropboxClient by a task that needs it while it is
     * still null, and then reused.
     */
    private com.dropbox.core.e.a_2 dropboxClient;
    private NotificationManager notificationManager;

    /**
     * Progress callback handed to every Box upload and download call. It throttles broadcasts with
     * progressCounter and turns byte counts into a whole percentage.
     */
    x progressListener =
            new x() {

                // The post-increment compares the old value. Calls 1 to 11 only raise the counter
                // from 0 to 11; call 12 sees 11 > 10, broadcasts and resets it, and the cycle then
                // repeats every 12 calls.
                @Override
                public void a(long bytesRead, long totalBytes) {
                    // only every few callbacks are broadcast
                    if (UploadDownloadService.this.progressCounter++ > 10) {
                        UploadDownloadService.this.progressCounter = 0;
                        // Integer percentage from the byte counts: 512 of 2048 bytes gives 51200 /
                        // 2048 = 25. The division truncates, so 2047 of 2048 gives 99, not 100.
                        int progressInt = (int) ((100L * bytesRead) / totalBytes);
                        // A broadcast failure is swallowed, so a progress update cannot break the
                        // transfer whose callback triggered it.
                        try {
                            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                            intent.putExtra("progressInt", progressInt);
                            // setPackage limits delivery of the broadcast to receivers in the
                            // app's own package; every broadcast in this class does the same.
                            intent.setPackage("com.valvorio.filemanager");
                            sendBroadcast(intent);
                        } catch (Exception e) {}
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService("notification");
        this.completedFiles = new ArrayList<>();
        this.failedFiles = new ArrayList<>();
        this.tempFiles = new ArrayList<>();
        // The localized labels are read once per service instance and reused by every headline
        // broadcast, including those sent from the worker threads.
        this.downloadingFromText = getString(R.string.downloading_from);
        this.uploadingToText = getString(R.string.uploading_to);
        this.googleDriveName = getString(R.string.google_drive);
        this.oneDriveName = getString(R.string.onedrive);
        this.dropboxName = getString(R.string.dropbox);
        this.boxName = getString(R.string.box);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "upldown_service_running" preference is set on every start command, even a repeated
        // one; notifyFinished writes it back to false.
        try {
            FileUtils.putBoolean(this, "upldown_service_running", true);
            // Only the first start launches the transfer. A later start while running does nothing
            // unless requestPathChange has set askToChangePath; in that case runCopyTasks reads
            // the preferences again and routes on the calling thread.
            if (!this.running) {
                this.running = true;
                startForegroundCopy();
            } else if (this.askToChangePath) {
                runCopyTasks();
            }
        } catch (Exception e) {}

        // START_STICKY asks the system to recreate the service after it is killed. A recreated
        // instance starts with running false, so it launches the transfer again from the stored
        // preferences.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every way the service stops ends here, so notifyFinished is what clears running and lets
        // any task still looping return at its next check.
        notifyFinished();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start commands, and it reports back
        // through broadcasts.
        return null;
    }

    /**
     * Builds the foreground notification, promotes the service with startForeground, and starts a
     * separate thread that calls runCopyTasks, which keeps ensureDestinationFolder's file probes
     * off the main thread. running must already be true before this is called, because the tasks
     * it triggers stop as soon as they see false.
     */
    private void startForegroundCopy() {
        String appName = getString(R.string.app_name);
        String copyingText = getString(R.string.copying);
        Intent intent = new Intent(this, UploadDownloadActivity.class);
        notification = new Notification();
        notification.tickerText = appName;
        notification.icon = R.drawable.ic_launcher;
        // FLAG_UPDATE_CURRENT updates an existing PendingIntent for the same activity and request
        // code 0 instead of creating a second one.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // This flag survives only on the pre-API-11 path; the builder branch below replaces
        // notification with a new object.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        // Notification.Builder exists only from API 11, so older releases take the first branch. A
        // failure there is swallowed, and the notification is then posted without its text and tap
        // intent.
        if (Build.VERSION.SDK_INT < 11) {
            // setLatestEventInfo is only reachable by reflection here
            try {
                Method method =
                        notification
                                .getClass()
                                .getMethod(
                                        "setLatestEventInfo",
                                        new Class[] {
                                            Context.class, CharSequence.class, CharSequence.class, PendingIntent.class
                                        });
                method.invoke(
                        notification, new Object[] {this, appName, copyingText, pendingIntent});
            } catch (Exception e) {

            }
        } else {
            // getNotification is used instead of build because build needs API 16, while this
            // branch runs from API 11.
            Notification.Builder builder =
                    new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle((CharSequence) appName)
                            .setContentText((CharSequence) copyingText)
                            .setContentIntent(pendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService("notification");
            notification = builder.getNotification();
        }

        // startForeground runs before the copy thread starts. stopForeground(true) in
        // showSummaryAndStop later removes this notification.
        startForeground(131001, notification);

        // Routing runs on this plain thread rather than the main thread; the AsyncTasks it starts
        // then copy on their own background thread.
        new Thread(
                        new Runnable() {
                            @Override
                            public void run() {

                                runCopyTasks();
                            }
                        })
                .start();
    }

    /**
     * Runs only from onDestroy. It marks the service stopped, both in preferences and in running,
     * then reports the end of the run by broadcast when the activity is, or is assumed to be,
     * open, and by a notification otherwise.
     */
    private void notifyFinished() {
        try {
            FileUtils.putBoolean(this, "upldown_service_running", false);
            this.running = false;
            // The preference defaults to true, so with no stored value the activity is assumed to
            // be open and gets the broadcast instead of a notification.
            if (FileUtils.getBooleanPref(this, "upldown_activity_running", true)) {
                // The extras reset the item text and percentage left by earlier progress
                // broadcasts and add the "finished" flag.
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra("textView2", "");
                intent.putExtra("progressInt", 0);
                intent.putExtra("finished", true);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
                // AppGlobals.restartRequested is raised only on this broadcast path, never when
                // the notification is shown instead.
                AppGlobals.restartRequested = true;
            } else {
                // With no open activity, the outcome becomes a notification. Its text is the fixed
                // completed_successfully string whatever failedFiles holds.
                NotificationHelper notificationHelperClass = new NotificationHelper(this);
                notificationHelperClass.showNotification(
                        getString(R.string.completed_successfully),
                        getString(R.string.app_name),
                        getString(R.string.completed_successfully),
                        1);
            }
        } catch (Exception e) {}
    }

    /**
     * Normal end of a task. It removes the foreground notification, saves the summary list under
     * "show_sumary" while the run is still marked running, and stops the service, which leads to
     * onDestroy and notifyFinished.
     */
    private void showSummaryAndStop() {
        try {
            stopForeground(true);
            // running is false once onDestroy has run, so a task that finishes after a stop saves
            // no summary and only calls stopSelf.
            if (this.completedFiles != null && this.running) {
                this.completedFiles.add(getString(R.string.completed_successfully));
                if (this.failedFiles.size() > 0) {
                    // Failed names are joined into an HTML fragment. With ["a.jpg", "b.txt"] the
                    // added line is "<br><br><b>" + failed text + ":</b><br>a.jpg<br>b.txt<br>".
                    String failed = "";

                    for (String name : this.failedFiles) {
                        failed += name + "<br>";
                    }
                    this.completedFiles.add(
                            "<br><br><b>" + getString(R.string.failed) + ":</b><br>" + failed);
                }
                FileUtils.saveList(this.completedFiles, this, "show_sumary");
                // failedFiles is emptied once its names are saved; each task's onPreExecute also
                // empties it when a new run begins.
                this.failedFiles.clear();
            }
            // stopSelf is reached even when the summary was skipped, so every finished task stops
            // the whole service.
            stopSelf();
        } catch (Exception e) {}
    }

    /**
     * Called from ensureDestinationFolder on API 19 and 20 when the picked local folder cannot be
     * written. It sends the activity the "askToChangePathKitKat" flag and sets askToChangePath, so
     * the next start command runs the routing again. Nothing happens once the run has stopped or
     * when the activity preference is false.
     */
    private void requestPathChange() {
        try {
            if (this.running
                    && FileUtils.getBooleanPref(this, "upldown_activity_running", true)) {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra("askToChangePathKitKat", true);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
                this.askToChangePath = true;
            }
        } catch (Exception e) {}
    }

    // Sources and targets: 0 local storage, 1 Google Drive, 2 OneDrive, 3 Dropbox, 4 Box
    private void runCopyTasks() {
        // Both codes are read fresh on each call, so a second run after a path change uses the
        // latest values. Every route that involves OneDrive goes through connectAndCopy, because
        // oneDriveClient exists only after its sign-in callback; the other routes start their task
        // directly. A missing preference or a pair with no branch starts nothing.
        this.copyTo = FileUtils.getIntPref(this, "copy_to", -1);
        this.copyFrom = FileUtils.getIntPref(this, "copy_from", -1);
        if (this.copyFrom == 0) {
            if (this.copyTo == 2) {
                // The argument of connectAndCopy names the task to start after sign-in, not the
                // target: 0 here starts SdCardCopyTask, which then uploads using copyTo 2.
                connectAndCopy(0);
            }
            if (this.copyTo == 1
                    || this.copyTo == 3
                    || this.copyTo == 4) {
                // The empty ViewHolder array only fills the varargs parameter; the tasks take
                // everything they need from preferences and fields.
                new SdCardCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
            }
        }
        if (this.copyFrom == 1) {
            // For a local destination the task starts only if ensureDestinationFolder accepts the
            // picked folder. When it returns false, it has already saved a failure and stopped the
            // service, or called requestPathChange.
            if (this.copyTo == 0 && ensureDestinationFolder()) {
                new GoogleDriveCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
            }
            // Drive to Dropbox or Box uses the same GoogleDriveCopyTask, which relays each file
            // through the cache; only the OneDrive target needs sign-in first.
            if (this.copyTo == 3 || this.copyTo == 4) {
                new GoogleDriveCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
            }
            if (this.copyTo == 2) {
                connectAndCopy(2);
            }
        }

        // With OneDrive as source, sign-in always comes first; a local target must also pass
        // ensureDestinationFolder before that.
        if (this.copyFrom == 2) {
            if (this.copyTo == 0) {
                if (ensureDestinationFolder()) {
                    connectAndCopy(1);
                }
            } else {
                connectAndCopy(1);
            }
        }

        // The Dropbox and Box source blocks follow the Google Drive pattern: local targets are
        // gated by ensureDestinationFolder, other cloud targets start the task directly, and
        // OneDrive goes through sign-in.
        if (this.copyFrom == 3) {
            if (this.copyTo == 0 && ensureDestinationFolder()) {
                new DropboxCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
            }
            if (this.copyTo == 1 || this.copyTo == 4) {
                new DropboxCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
            }
            if (this.copyTo == 2) {
                connectAndCopy(3);
            }
        }

        // BoxCopyTask creates its own Box client at the start of copyFiles, so nothing has to be
        // prepared here.
        if (this.copyFrom == 4) {
            if (this.copyTo == 0 && ensureDestinationFolder()) {
                new BoxCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
            }
            if (this.copyTo == 3 || this.copyTo == 1) {
                new BoxCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
            }
            if (this.copyTo == 2) {
                connectAndCopy(4);
            }
        }
    }

    // GoogleDrive

    private void uploadFolderToDrive(String remoteParentPath, String parentId) {
        // Recreates one local directory under the Drive folder parentId. It creates a Drive folder
        // with the directory's name, uploads each child file into it, and recurses into child
        // directories using the new folder's id. remoteParentPath is the local directory path
        // here. When the folder cannot be created (null id), the whole subtree is skipped.
        try {
            java.io.File localDirectory = new java.io.File(remoteParentPath);
            String subfolderId = createDriveFolder(localDirectory.getName(), parentId);

            if (subfolderId != null) {
                // listFiles returns null for a directory that cannot be read. The for loop then
                // throws, the outer handler catches it, and the directory is skipped. The upload
                // order follows listFiles, whose order is unspecified.
                for (java.io.File subItem : localDirectory.listFiles()) {
                    // Each child has its own try, so one failed child does not stop its siblings,
                    // and the running check lets a stop end the walk between items.
                    try {
                        if (!this.running) {
                            return;
                        }
                        if (subItem != null) {
                            if (subItem.isDirectory()) {
                                uploadFolderToDrive(subItem.getPath(), subfolderId);
                            } else {
                                uploadFileToDrive(subItem.getName(), subfolderId, subItem.getPath());
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Uploads one local file into the Drive folder parentId, or with no parent list when parentId
     * is null. It returns true on success and false after recording the name in failedFiles; no
     * caller in this class reads the result.
     */
    private boolean uploadFileToDrive(String filename, String parentId, String path) {

        try {
            // The headline and the item name go out before any bytes move, with progress reset to
            // 0; UploadProgressListener then sends only percentages.
            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
            intent.putExtra(
                    "textView1",
                    this.uploadingToText + " " + this.googleDriveName + " ...");
            intent.putExtra("textView2", filename);
            intent.putExtra("progressInt", 0);
            intent.setPackage("com.valvorio.filemanager");
            sendBroadcast(intent);
        } catch (Exception e) {}

        java.io.File localFile = null;
        try {

            localFile = new java.io.File(path);
            // The content type is passed as null. Setting the length matters because
            // MediaHttpUploader can compute getProgress only from a known content length.
            InputStreamContent inputStream =
                    new InputStreamContent(
                            null, new BufferedInputStream(new FileInputStream(localFile)));
            inputStream.setLength(localFile.length());

            File temporaryFile = new File();
            temporaryFile.setName(filename);
            if (parentId != null) {
                temporaryFile.setParents(Arrays.asList(parentId));
            }

            Drive.Files.Create insertRequest =
                    this.driveService.files().create(temporaryFile, inputStream);
            insertRequest.getMediaHttpUploader().setProgressListener(new UploadProgressListener());
            // 262144 bytes is 256 KiB, the smallest chunk MediaHttpUploader accepts, and chunk
            // sizes must be multiples of it. Each finished chunk triggers a progress callback.
            insertRequest.getMediaHttpUploader().setChunkSize(262144);

            if (insertRequest.execute() != null) {
                return true;
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, a network error or an authorization error,
            // reaches the failure recording below. At most five failures are reported across the
            // service's life.
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(e);
            }
        }
        // localFile is null only when building it failed. getName then throws, the catch swallows
        // it, and the method returns true without recording anything.
        try {
            if (!this.failedFiles.contains(localFile.getName())) {
                this.failedFiles.add(localFile.getName());
            }
            return false;
        } catch (Exception e) {}
        return true;
    }

    // OneDrive

    private void uploadFolderToOneDrive(String remoteParentPath, String parentId) {
        // Same walk as uploadFolderToDrive: the folder is created through createOneDriveFolder,
        // files go to uploadFileToOneDrive, and parentId is the OneDrive id used as the new
        // folder's parent.
        try {
            java.io.File localDirectory = new java.io.File(remoteParentPath);
            String subfolderId = createOneDriveFolder(localDirectory.getName(), parentId);

            if (subfolderId != null) {
                for (java.io.File subItem : localDirectory.listFiles()) {
                    try {
                        if (!this.running) {
                            return;
                        }
                        if (subItem != null) {
                            if (subItem.isDirectory()) {
                                uploadFolderToOneDrive(subItem.getPath(), subfolderId);
                            } else {
                                uploadFileToOneDrive(subItem.getName(), subfolderId, subItem.getPath());
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Passes the parent id, the name and the local file to oneDriveClient in a single call, with
     * no byte-level progress. The activity instead sees progress jump to 100 before the call and
     * drop back to 0 after it. A thrown call or a null result records the name; only the thrown
     * case returns false.
     */
    private boolean uploadFileToOneDrive(String filename, String parentId, String path) {

        try {

            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
            intent.putExtra("textView1", this.uploadingToText + " " + this.oneDriveName + " ...");
            intent.putExtra("textView2", filename);
            intent.putExtra("progressInt", 100);
            intent.setPackage("com.valvorio.filemanager");
            sendBroadcast(intent);
        } catch (Exception e) {}

        // Building the File throws only for a null path. That case is reported, nothing is
        // recorded, and the method returns true.
        java.io.File localFile;
        try {
            localFile = new java.io.File(path);
        } catch (Exception e) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(e);
            }
            return true;
        }

        z oneDriveResult;
        try {
            oneDriveResult = this.oneDriveClient.a(parentId, filename, localFile);
        } catch (Exception e1) {
            try {
                if (!this.failedFiles.contains(localFile.getName())) {
                    this.failedFiles.add(localFile.getName());
                }
            } catch (Exception e2) {}
            return false;
        }

        // A null result is recorded as a failure, but unlike the exception case it still reaches
        // the closing broadcast and returns true.
        try {
            if (oneDriveResult == null && !this.failedFiles.contains(localFile.getName())) {
                this.failedFiles.add(localFile.getName());
            }
        } catch (Exception e) {}

        // The closing broadcast sets progress back to 0, so the 100 sent before the call does not
        // stay on screen for the next item.
        try {
            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
            intent.putExtra(
                    "textView1", this.uploadingToText + " " + this.oneDriveName + " ...");
            intent.putExtra("textView2", filename);
            intent.putExtra("progressInt", 0);
            intent.setPackage("com.valvorio.filemanager");
            sendBroadcast(intent);
        } catch (Exception e2) {}

        return true;
    }

    // Dropbox

    private void uploadFolderToDropbox(String remoteParentPath, String parentId) {
        // Dropbox version of the folder walk. Whatever createDropboxFolder returns becomes the
        // parent for the children, and child paths are then built as parent + "/" + name.
        try {
            java.io.File localDirectory = new java.io.File(remoteParentPath);
            String subfolderId = createDropboxFolder(localDirectory.getName(), parentId);

            if (subfolderId != null) {
                for (java.io.File subItem : localDirectory.listFiles()) {
                    try {
                        if (!this.running) {
                            return;
                        }
                        if (subItem != null) {
                            if (subItem.isDirectory()) {
                                uploadFolderToDropbox(subItem.getPath(), subfolderId);
                            } else {
                                uploadFileToDropbox(subItem.getName(), subfolderId, subItem.getPath());
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Sends one file to the Dropbox path parentId + "/" + filename; "/Photos" and "a.jpg" give
     * "/Photos/a.jpg". A non-null result returns true. Any Throwable, including an Error, or a
     * null result records the name and returns false.
     */
    private boolean uploadFileToDropbox(String filename, String parentId, String path) {

        try {

            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
            intent.putExtra(
                    "textView1", this.uploadingToText + " " + this.dropboxName + " ...");
            intent.putExtra("textView2", filename);
            intent.putExtra("progressInt", 0);
            intent.setPackage("com.valvorio.filemanager");
            sendBroadcast(intent);
        } catch (Exception e) {}

        try {
            java.io.File localFile = new java.io.File(path);
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(localFile);
                o uploader =
                        this.dropboxClient.a().e(parentId + "/" + filename).a(inputStream);
                if (uploader != null) {
                    return true;
                }
            } catch (Throwable th) {
                // any upload failure is recorded below
            } finally {
                // finally also runs before the success return, so the file handle is released
                // whether or not the upload worked.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (!this.failedFiles.contains(localFile.getName())) {
                this.failedFiles.add(localFile.getName());
            }
            return false;
        } catch (Exception e) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(e);
            }
        }
        return true;
    }

    // Box

    private void uploadFolderToBox(String remoteParentPath, String parentId) {
        // Box version of the folder walk. createBoxFolder makes the child folder, using the folder
        // from com.a.a.i.a(boxClient) when parentId is null, and the returned id becomes the
        // parent of the children.
        try {
            java.io.File localDirectory = new java.io.File(remoteParentPath);
            String subfolderId = createBoxFolder(localDirectory.getName(), parentId);

            if (subfolderId != null) {
                for (java.io.File subItem : localDirectory.listFiles()) {
                    try {
                        if (!this.running) {
                            return;
                        }
                        if (subItem != null) {
                            if (subItem.isDirectory()) {
                                uploadFolderToBox(subItem.getPath(), subfolderId);
                            } else {
                                uploadFileToBox(subItem.getName(), subfolderId, subItem.getPath());
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Uploads one file into the Box folder parentId, passing its name, its length and the shared
     * progressListener, so throttled percentages reach the activity. An upload exception or a null
     * result records the name and returns false; failing to open the file is only reported and
     * returns true.
     */
    private boolean uploadFileToBox(String filename, String parentId, String path) {

        try {

            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
            intent.putExtra(
                    "textView1", this.uploadingToText + " " + this.boxName + " ...");
            intent.putExtra("textView2", filename);
            intent.putExtra("progressInt", 0);
            intent.setPackage("com.valvorio.filemanager");
            sendBroadcast(intent);
        } catch (Exception e) {}

        try {
            java.io.File localFile = new java.io.File(path);
            // A null parentId selects the folder returned by com.a.a.i.a(boxClient) instead of one
            // built from an id. For top-level files, SdCardCopyTask passes PickFolder.currentPath
            // as parentId.
            com.a.a.i folder =
                    parentId != null
                            ? new com.a.a.i(this.boxClient, parentId)
                            : com.a.a.i.a(this.boxClient);
            FileInputStream inputStream = new FileInputStream(localFile);
            com.a.a.h.a_2 fileInfo;

            try {
                fileInfo = folder.a(inputStream, localFile.getName(), localFile.length(), this.progressListener);
            } catch (Exception localException1) {
                fileInfo = null;
            } finally {
                // The stream is closed in finally, so it is released whether the upload threw or
                // returned normally.
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            if (fileInfo == null) {
                if (!this.failedFiles.contains(localFile.getName())) {
                    this.failedFiles.add(localFile.getName());
                }
                return false;
            }

        } catch (Exception e) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(e);
            }
        }
        return true;
    }

    // Google Drive as source

    private void copyDriveFolderToLocal(String remoteParentPath, File parentDriveFolder) {
        // Downloads a Drive folder tree into the local folder remoteParentPath; the caller has
        // already resolved that path to include this folder's name. getDocumentFolder creates the
        // folder first, and on API 21+ it may return the DocumentFile that files are then written
        // through. Child folders recurse with their own resolved path; files go to
        // copyDriveFileToLocal.
        try {
            android.support.v4.provider.DocumentFile documentFolder = getDocumentFolder(remoteParentPath);
            // Drive v3 query for the direct children of this folder that are not in the trash. The
            // id sits between single quotes, as the query syntax requires.
            String query = "'" + parentDriveFolder.getId() + "' in parents and trashed=false";

            for (File driveItem :
                    this.driveFileServiceFactory.listFiles(this.driveService, query, "nextPageToken, files")) {
                try {
                    if (!this.running) {
                        return;
                    }
                    if (driveItem != null) {
                        // Only Drive's folder MIME type counts as a folder. Every other item,
                        // including one with a null MIME type, is passed on as a file to download.
                        if (driveItem.getMimeType() != null
                                && driveItem
                                        .getMimeType()
                                        .contentEquals("application/vnd.google-apps.folder")) {
                            // resolveChildPath throws for a name that would leave
                            // remoteParentPath, such as "..", and the per-item catch then skips
                            // that child.
                            copyDriveFolderToLocal(
                                    resolveChildPath(remoteParentPath, driveItem.getName()), driveItem);
                        } else {
                            copyDriveFileToLocal(remoteParentPath, driveItem, documentFolder);
                        }
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e1) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(e1);
            }
        }
    }

    /**
     * Downloads one Drive file into remoteParentPath under its Drive name. It tries a plain
     * FileOutputStream first and, if that fails, falls back to FileDeleter on API 19 and 20 or to
     * a new document in documentFolder on API 21+. A download error records the name in
     * failedFiles, and the stream is closed afterwards either way.
     */
    private void copyDriveFileToLocal(
            String remoteParentPath,
            File driveItem,
            android.support.v4.provider.DocumentFile documentFolder) {
        try {
            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
            intent.putExtra(
                    "textView1",
                    this.downloadingFromText + " " + this.googleDriveName + " ...");
            intent.putExtra("textView2", driveItem.getName());
            intent.putExtra("progressInt", 0);
            intent.setPackage("com.valvorio.filemanager");
            sendBroadcast(intent);
        } catch (Exception e) {}

        java.io.File localFile = null;
        try {
            OutputStream outputStream = null;
            // resolveChildPath rejects a name that leaves the folder before any stream is opened.
            // The plain concatenations in the fallbacks below therefore only ever see a name that
            // already passed this check.
            localFile = new java.io.File(resolveChildPath(remoteParentPath, driveItem.getName()));

            try {
                outputStream = new FileOutputStream(localFile);
            } catch (Exception e2) {
                outputStream = null;
            }

            // fall back to the storage access paths when direct writing is not allowed
            if (outputStream == null) {

                // Only API 19 to 20 and API 21+ have a fallback writer. Below API 19, a failed
                // FileOutputStream leaves outputStream null.
                if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                    outputStream =
                            new FileDeleter(this.getContentResolver())
                                    .getOutputStream(new java.io.File(remoteParentPath + "/" + driveItem.getName()));
                }
                if (Build.VERSION.SDK_INT >= 21) {
                    if (documentFolder != null) {
                        android.support.v4.provider.DocumentFile documentFile =
                                documentFolder.createFile("*/*", driveItem.getName());

                        outputStream =
                                this.getContentResolver().openOutputStream(documentFile.getUri());
                    }
                }
            }

            try {
                // The downloader takes driveService's transport and request initializer, so its
                // requests are set up the same way as the service's own Drive requests.
                com.google.api.client.googleapis.media.MediaHttpDownloader downloader =
                        new com.google.api.client.googleapis.media.MediaHttpDownloader(
                                this.driveService.getRequestFactory().getTransport(),
                                this.driveService.getRequestFactory().getInitializer());
                downloader.setProgressListener(new DownloadProgressListener());
                // Downloads go in 262144-byte ranges, and DownloadProgressListener gets a callback
                // after each one.
                downloader.setChunkSize(262144);
                // alt=media on the v3 files endpoint returns the file's content instead of its
                // metadata, and the downloader writes that content straight into outputStream.
                downloader.download(
                        new com.google.api.client.http.GenericUrl(
                                "https://www.googleapis.com/drive/v3/files/"
                                        + driveItem.getId()
                                        + "?alt=media"),
                        outputStream);
            } catch (Exception e) {
                try {
                    if (!this.failedFiles.contains(localFile.getName())) {
                        this.failedFiles.add(localFile.getName());
                    }
                } catch (Exception e1) {}
            }

            if (outputStream != null) {
                outputStream.close();
            }

        } catch (Exception localException1) {
        }
    }

    private void copyDriveFolderToOneDrive(String remoteParentPath, File parentDriveFolder) {
        // Relays a Drive folder tree to OneDrive. It creates a OneDrive folder named after the
        // Drive folder under remoteParentPath, a OneDrive id, then sends each child folder back
        // here and each file to copyDriveFileToOneDrive, both with the new folder's id.
        try {
            String subfolderId = createOneDriveFolder(parentDriveFolder.getName(), remoteParentPath);
            String query = "'" + parentDriveFolder.getId() + "' in parents and trashed=false";

            for (File driveItem :
                    this.driveFileServiceFactory.listFiles(this.driveService, query, "nextPageToken, files")) {
                try {
                    if (!this.running) {
                        return;
                    }
                    if (driveItem != null) {
                        if (driveItem.getMimeType() != null
                                && driveItem
                                        .getMimeType()
                                        .contentEquals("application/vnd.google-apps.folder")) {
                            copyDriveFolderToOneDrive(subfolderId, driveItem);
                        } else {
                            copyDriveFileToOneDrive(subfolderId, driveItem);
                        }
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e1) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(e1);
            }
        }
    }

    private void copyDriveFileToOneDrive(String remoteParentPath, File driveItem) {

        // Relay for one Drive file: it downloads the file into the app's cache folder, uploads the
        // cached copy with uploadFileToOneDrive unless its name is in failedFiles, and adds the
        // cache path to tempFiles so the next relay deletes it.
        try {
            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
            intent.putExtra(
                    "textView1",
                    this.downloadingFromText + " " + this.googleDriveName + " ...");
            intent.putExtra("textView2", driveItem.getName());
            intent.putExtra("progressInt", 0);
            intent.setPackage("com.valvorio.filemanager");
            sendBroadcast(intent);
        } catch (Exception e) {}

        try {
            // FileUtils.getCacheFolder may return null; getDefaultCacheFolder then supplies the
            // folder. mkdir below creates only the last path level.
            String localCacheFolder =
                    FileUtils.getCacheFolder(this);
            if (localCacheFolder == null) {
                localCacheFolder =
                        FileUtils.getDefaultCacheFolder(this);
            }
            java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

            if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                cacheFolderFile.mkdir();
            }

            // remove the files cached for the previous transfer
            if (this.tempFiles.size() > 0) {
                for (String fileToDelete : this.tempFiles) {
                    try {
                        java.io.File tempFile = new java.io.File(fileToDelete);
                        // File.delete can fail for paths the app cannot write directly, so
                        // FileDeleter, built on the content resolver, tries again. If both fail,
                        // the error is ignored.
                        if (!tempFile.delete()) {
                            new FileDeleter(this.getContentResolver()).delete(tempFile);
                        }
                    } catch (Exception localException1) {}
                }
            }
            // The list is emptied even when a deletion failed, so an undeletable cache file is not
            // tried again by later relays.
            this.tempFiles.clear();

            // The cache file takes the Drive name after resolveChildPath checks it against the
            // cache folder. Two relays of the same name write to the same cache path, and
            // FileOutputStream truncates the older content.
            java.io.File localFile = new java.io.File(resolveChildPath(localCacheFolder, driveItem.getName()));
            OutputStream outputStream = null;

            try {
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {}

                try {
                    // The FileDeleter fallback for the cache file applies from API 19 upward with
                    // no upper bound, unlike copyDriveFileToLocal, which uses it only on API 19
                    // and 20.
                    if (outputStream == null && Build.VERSION.SDK_INT >= 19) {
                        outputStream = new FileDeleter(this.getContentResolver()).getOutputStream(localFile);
                    }

                    try {
                        com.google.api.client.googleapis.media.MediaHttpDownloader downloader =
                                new com.google.api.client.googleapis.media.MediaHttpDownloader(
                                        this.driveService.getRequestFactory().getTransport(),
                                        this.driveService.getRequestFactory().getInitializer());
                        downloader.setProgressListener(new DownloadProgressListener());
                        downloader.setChunkSize(262144);
                        downloader.download(
                                new com.google.api.client.http.GenericUrl(
                                        "https://www.googleapis.com/drive/v3/files/"
                                                + driveItem.getId()
                                                + "?alt=media"),
                                outputStream);
                    } catch (Exception e) {
                        try {
                            if (!this.failedFiles.contains(localFile.getName())) {
                                this.failedFiles.add(localFile.getName());
                            }
                        } catch (Exception e1) {
                        }
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {}
            } finally {
                // The upload runs in finally, so it is also tried after an unexpected error in the
                // block above; only the failedFiles check keeps a failed download from being
                // uploaded.
                if (!this.failedFiles.contains(localFile.getName())) {
                    uploadFileToOneDrive(localFile.getName(), remoteParentPath, localFile.getPath());
                }
                // The path is recorded even when the upload was skipped, so a partial download is
                // still deleted by the next relay.
                this.tempFiles.add(localFile.getPath());
            }
        } catch (Exception localException1) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(localException1);
            }
        }
    }

    private void copyDriveFolderToDropbox(String remoteParentPath, File parentDriveFolder) {
        // Same shape as copyDriveFolderToOneDrive, with the folder made by createDropboxFolder.
        // Its result is the parent string that copyDriveFileToDropbox later joins with "/" and the
        // file name.
        try {
            String subfolderId = createDropboxFolder(parentDriveFolder.getName(), remoteParentPath);
            String query = "'" + parentDriveFolder.getId() + "' in parents and trashed=false";

            for (File driveItem :
                    this.driveFileServiceFactory.listFiles(this.driveService, query, "nextPageToken, files")) {
                try {
                    if (!this.running) {
                        return;
                    }
                    if (driveItem != null) {
                        if (driveItem.getMimeType() != null
                                && driveItem
                                        .getMimeType()
                                        .contentEquals("application/vnd.google-apps.folder")) {
                            copyDriveFolderToDropbox(subfolderId, driveItem);
                        } else {
                            copyDriveFileToDropbox(subfolderId, driveItem);
                        }
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e1) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(e1);
            }
        }
    }

    private void copyDriveFileToDropbox(String remoteParentPath, File driveItem) {

        // Dropbox counterpart of copyDriveFileToOneDrive: the same cache cleanup, download and
        // failure checks, followed by uploadFileToDropbox with remoteParentPath as the Dropbox
        // parent.
        try {
            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
            intent.putExtra(
                    "textView1",
                    this.downloadingFromText + " " + this.googleDriveName + " ...");
            intent.putExtra("textView2", driveItem.getName());
            intent.putExtra("progressInt", 0);
            intent.setPackage("com.valvorio.filemanager");
            sendBroadcast(intent);
        } catch (Exception e) {}

        try {
            String localCacheFolder =
                    FileUtils.getCacheFolder(this);
            if (localCacheFolder == null) {
                localCacheFolder =
                        FileUtils.getDefaultCacheFolder(this);
            }
            java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

            if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                cacheFolderFile.mkdir();
            }

            // As in every relay, the cache file from the previous item is deleted before this one
            // is written, which keeps at most one relayed file in the cache at a time.
            if (this.tempFiles.size() > 0) {
                for (String fileToDelete : this.tempFiles) {
                    try {
                        java.io.File tempFile = new java.io.File(fileToDelete);
                        if (!tempFile.delete()) {
                            new FileDeleter(this.getContentResolver()).delete(tempFile);
                        }
                    } catch (Exception localException1) {}
                }
            }
            this.tempFiles.clear();

            java.io.File localFile = new java.io.File(resolveChildPath(localCacheFolder, driveItem.getName()));
            OutputStream outputStream = null;

            try {
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {}

                try {
                    if (outputStream == null && Build.VERSION.SDK_INT >= 19) {
                        outputStream = new FileDeleter(this.getContentResolver()).getOutputStream(localFile);
                    }

                    try {
                        com.google.api.client.googleapis.media.MediaHttpDownloader downloader =
                                new com.google.api.client.googleapis.media.MediaHttpDownloader(
                                        this.driveService.getRequestFactory().getTransport(),
                                        this.driveService.getRequestFactory().getInitializer());
                        downloader.setProgressListener(new DownloadProgressListener());
                        downloader.setChunkSize(262144);
                        downloader.download(
                                new com.google.api.client.http.GenericUrl(
                                        "https://www.googleapis.com/drive/v3/files/"
                                                + driveItem.getId()
                                                + "?alt=media"),
                                outputStream);
                    } catch (Exception e) {
                        try {
                            if (!this.failedFiles.contains(localFile.getName())) {
                                this.failedFiles.add(localFile.getName());
                            }
                        } catch (Exception e1) {
                        }
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {}
            } finally {
                // The check is by name, so either a failed download of this file or an earlier
                // failure of any same-named file skips the upload.
                if (!this.failedFiles.contains(localFile.getName())) {
                    uploadFileToDropbox(localFile.getName(), remoteParentPath, localFile.getPath());
                }
                this.tempFiles.add(localFile.getPath());
            }
        } catch (Exception localException1) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(localException1);
            }
        }
    }

    private void copyDriveFolderToBox(String remoteParentPath, File parentDriveFolder) {
        // Box version of the Drive folder relay. createBoxFolder receives remoteParentPath as the
        // parent Box id, and the id it returns is handed to every child.
        try {
            String subfolderId = createBoxFolder(parentDriveFolder.getName(), remoteParentPath);
            String query = "'" + parentDriveFolder.getId() + "' in parents and trashed=false";

            for (File driveItem :
                    this.driveFileServiceFactory.listFiles(this.driveService, query, "nextPageToken, files")) {
                try {
                    if (!this.running) {
                        return;
                    }
                    if (driveItem != null) {
                        if (driveItem.getMimeType() != null
                                && driveItem
                                        .getMimeType()
                                        .contentEquals("application/vnd.google-apps.folder")) {
                            copyDriveFolderToBox(subfolderId, driveItem);
                        } else {
                            copyDriveFileToBox(subfolderId, driveItem);
                        }
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e1) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(e1);
            }
        }
    }

    private void copyDriveFileToBox(String remoteParentPath, File driveItem) {

        // Box counterpart of the Drive relay. The download leg reports through
        // DownloadProgressListener, and the upload leg in uploadFileToBox then reports through the
        // throttled progressListener.
        try {
            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
            intent.putExtra(
                    "textView1",
                    this.downloadingFromText + " " + this.googleDriveName + " ...");
            intent.putExtra("textView2", driveItem.getName());
            intent.putExtra("progressInt", 0);
            intent.setPackage("com.valvorio.filemanager");
            sendBroadcast(intent);
        } catch (Exception e) {}

        try {
            String localCacheFolder =
                    FileUtils.getCacheFolder(this);
            if (localCacheFolder == null) {
                localCacheFolder =
                        FileUtils.getDefaultCacheFolder(this);
            }
            java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

            if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                cacheFolderFile.mkdir();
            }

            if (this.tempFiles.size() > 0) {
                for (String fileToDelete : this.tempFiles) {
                    try {
                        java.io.File tempFile = new java.io.File(fileToDelete);
                        if (!tempFile.delete()) {
                            new FileDeleter(this.getContentResolver()).delete(tempFile);
                        }
                    } catch (Exception localException1) {}
                }
            }
            this.tempFiles.clear();

            java.io.File localFile = new java.io.File(resolveChildPath(localCacheFolder, driveItem.getName()));
            OutputStream outputStream = null;

            try {
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {}

                try {
                    if (outputStream == null && Build.VERSION.SDK_INT >= 19) {
                        outputStream = new FileDeleter(this.getContentResolver()).getOutputStream(localFile);
                    }

                    try {
                        com.google.api.client.googleapis.media.MediaHttpDownloader downloader =
                                new com.google.api.client.googleapis.media.MediaHttpDownloader(
                                        this.driveService.getRequestFactory().getTransport(),
                                        this.driveService.getRequestFactory().getInitializer());
                        downloader.setProgressListener(new DownloadProgressListener());
                        downloader.setChunkSize(262144);
                        downloader.download(
                                new com.google.api.client.http.GenericUrl(
                                        "https://www.googleapis.com/drive/v3/files/"
                                                + driveItem.getId()
                                                + "?alt=media"),
                                outputStream);
                    } catch (Exception e) {
                        try {
                            if (!this.failedFiles.contains(localFile.getName())) {
                                this.failedFiles.add(localFile.getName());
                            }
                        } catch (Exception e1) {
                        }
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {}
            } finally {
                // Skipping the upload after a recorded failure keeps an empty or partial cache
                // file from being sent to Box.
                if (!this.failedFiles.contains(localFile.getName())) {
                    uploadFileToBox(localFile.getName(), remoteParentPath, localFile.getPath());
                }
                this.tempFiles.add(localFile.getPath());
            }
        } catch (Exception localException1) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(localException1);
            }
        }
    }

    // Others

    // Signs in to OneDrive, then starts the task for the given source (0 local, 1 OneDrive, 2 Google Drive, 3 Dropbox, 4 Box)
    private void connectAndCopy(int copyToTMP) {
        int tmpType = copyToTMP;
        try {
            // The activity first gets the source's name with a please-wait line; code 0 (local
            // source) sets no headline, only the item text and progress.
            Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
            if (tmpType == 1) {
                intent.putExtra(
                        "textView1", this.downloadingFromText + " " + getString(R.string.onedrive));
            }
            if (tmpType == 2) {
                intent.putExtra(
                        "textView1",
                        this.downloadingFromText + " " + getString(R.string.google_drive));
            }
            if (tmpType == 3) {
                intent.putExtra(
                        "textView1", this.downloadingFromText + " " + getString(R.string.dropbox));
            }
            if (tmpType == 4) {
                intent.putExtra(
                        "textView1", this.downloadingFromText + " " + getString(R.string.box));
            }
            intent.putExtra("textView2", getString(R.string.please_wait));
            intent.putExtra("progressInt", 0);
            intent.setPackage("com.valvorio.filemanager");
            sendBroadcast(intent);
            // failedFiles is emptied here before sign-in, and each task empties it again in its
            // own onPreExecute.
            this.failedFiles.clear();
        } catch (Exception e1) {
        }
        try {
            // Without a network connection, no sign-in is attempted and no task starts, so the
            // service stays in the foreground until something stops it.
            if (FileUtils.isNetworkAvailable(this)) {
                // The object built here gets this context and a fixed string; its a call gets the
                // scopes from AppGlobals.oauthScopes and the listener below, which receives the
                // outcome.
                new r(this, "YOUR_ONEDRIVE_CLIENT_ID")
                        .a(
                                Arrays.asList(AppGlobals.oauthScopes),
                                new t() {

                                    // On the error callback, the exception's message is shown as a
                                    // long toast and no task starts.
                                    @Override
                                    public void a(s exception, Object userState) {
                                        Toast.makeText(
                                                        UploadDownloadService.this,
                                                        exception.getMessage(),
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }

                                    @Override
                                    public void a(ac status, v newSession, Object userState) {
                                        // Only the CONNECTED status creates oneDriveClient from
                                        // the new session and starts the chosen task; any other
                                        // status shows "Not Connected" and starts nothing.
                                        if (status == ac.CONNECTED) {
                                            UploadDownloadService.this.oneDriveClient =
                                                    new u(newSession);
                                            // Each task reads copyTo for itself, so with OneDrive
                                            // as the target, the task's copyTo 2 branch uses the
                                            // client assigned just above.
                                            if (tmpType == 0) {
                                                new SdCardCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
                                            }
                                            if (tmpType == 1) {
                                                new OneDriveCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
                                            }
                                            if (tmpType == 2) {
                                                new GoogleDriveCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
                                            }
                                            if (tmpType == 3) {
                                                new DropboxCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
                                            }
                                            if (tmpType == 4) {
                                                new BoxCopyTask().execute(new ManagerGoogleDriveActivity.ViewHolder[0]);
                                            }
                                        } else {
                                            Toast.makeText(
                                                            UploadDownloadService.this,
                                                            "Not Connected",
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                });
            }
        } catch (Exception body) {
            if (this.errorCount++ < 5) {
                FirebaseCrash.report(body);
            }
        }
    }

    /**
     * Makes sure the local folder remoteParentPath exists. It returns a DocumentFile only on API
     * 21+ when plain file calls could not create the folder; the folder is then created inside the
     * granted tree of its parent. In every other case, including a folder that already exists or
     * was created directly, it returns null and callers rely on FileOutputStream. If the parent
     * has no DocumentFile, a failure summary is saved and the service stops.
     */
    private android.support.v4.provider.DocumentFile getDocumentFolder(String remoteParentPath) {
        java.io.File rootFolderWrite = null;
        try {
            rootFolderWrite = new java.io.File(remoteParentPath);
            // mkdirs is tried first and also creates missing parents. The later branches run only
            // while the folder still does not exist.
            if ((!rootFolderWrite.exists()) && (!rootFolderWrite.isDirectory())) {

                rootFolderWrite.mkdirs();

                if ((!rootFolderWrite.exists())
                        && (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21)) {
                    // On API 19 and 20, SdCardDirectoryCreator is the fallback.
                    new SdCardDirectoryCreator(this, rootFolderWrite).createDirectory();
                }

                if (!rootFolderWrite.exists()) {
                    if (Build.VERSION.SDK_INT >= 21) {

                        // For "/storage/card/Music/Album", the parent "/storage/card/Music" is
                        // looked up as a DocumentFile and "Album" is created inside it.
                        android.support.v4.provider.DocumentFile rootSdFolder =
                                FileUtils.getDocumentFile(
                                        new java.io.File(remoteParentPath).getParent(),
                                        this);

                        if (rootSdFolder != null) {
                            // The folder is created in the granted parent tree. This is null if it
                            // can't be.
                            return rootSdFolder
                                    .createDirectory(new java.io.File(remoteParentPath).getName());
                        } else {
                            ArrayList<String> lst = new ArrayList();
                            lst.add(getString(R.string.failed));
                            // The "show_sumary_failed" list holds only the failed text; stopSelf
                            // then ends the run through onDestroy.
                            FileUtils.saveList(lst, this, "show_sumary_failed");

                            stopSelf();
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }
        } catch (Exception localException) {
            return null;
        }
        return null;
    }

    /**
     * Joins parentPath and name with "/" and returns that plain join, but first compares canonical
     * forms and throws IOException when the result would land outside parentPath. "a.txt" under
     * "/sdcard/Download" passes and returns "/sdcard/Download/a.txt"; "../x" resolves to
     * "/sdcard/x" and is rejected.
     */
    private String resolveChildPath(String parentPath, String name) throws IOException {
        String childPath = parentPath + "/" + name;
        String basePath = new java.io.File(parentPath + "/").getCanonicalPath();
        String targetPath = new java.io.File(childPath).getCanonicalPath();
        // getCanonicalPath drops the trailing slash, so one is added back. Without it, the name
        // "../DownloadX/f" would resolve to "/sdcard/DownloadX/f", which starts with
        // "/sdcard/Download" and would pass.
        if (!basePath.endsWith(java.io.File.separator)) {
            basePath += java.io.File.separator;
        }
        // An empty name or "." resolves to the parent itself, "/sdcard/Download", which lacks the
        // trailing separator and is rejected as well.
        if (!targetPath.startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        // The plain join is returned, not the canonical one, so callers get exactly parentPath +
        // "/" + name.
        return childPath;
    }

    // Folder creation

    private String createDriveFolder(String newFolderTitle, String parentId) {
        // Creates a Drive folder by passing the folder MIME type, with no content, to
        // DriveHelper.createFile, and returns the new id. Any exception returns null:
        // uploadFolderToDrive then skips the subtree, while the relay walks pass null on and
        // uploadFileToDrive sets no parent.
        String newFolderId = null;
        try {
            File createdFolder =
                    this.driveFileServiceFactory.createFile(
                            this.driveService,
                            newFolderTitle,
                            null,
                            parentId,
                            "application/vnd.google-apps.folder",
                            null);
            newFolderId = createdFolder.getId();
        } catch (Exception exception) {
            return null;
        }
        return newFolderId;
    }

    private String createOneDriveFolder(String newFolderTitle, String parentId) {
        // Builds the JSON body {"name": title}, passes it with the parent id to oneDriveClient,
        // and reads the new id from the "id" field of the response. Any exception returns null.
        String newFolderId = null;

        try {
            JSONObject folder = new JSONObject();
            folder.put("name", newFolderTitle);
            newFolderId =
                    this.oneDriveClient.a(parentId, folder).a().optString("id");
        } catch (Exception exception) {
            return null;
        }

        return newFolderId;
    }

    private String createDropboxFolder(String newFolderTitle, String parentId) {
        // Creates the Dropbox folder at parentId + "/" + newFolderTitle; "/Backup" and "Photos"
        // give "/Backup/Photos". It returns the string that the call chain ends with, and children
        // build their paths from that string. Any exception returns null.
        String newFolderId = null;
        try {
            newFolderId = this.dropboxClient.a().a(parentId + "/" + newFolderTitle).b();
        } catch (Exception exception) {
            return null;
        }
        return newFolderId;
    }

    private String createBoxFolder(String newFolderTitle, String parentId) {
        // Creates a folder named newFolderTitle inside the Box folder parentId, or inside the
        // folder from com.a.a.i.a(boxClient) when parentId is null, and returns the string read
        // from the created folder. Any exception returns null.
        String newFolderId = null;
        try {
            com.a.a.i rootFolder =
                    parentId != null
                            ? new com.a.a.i(this.boxClient, parentId)
                            : com.a.a.i.a(this.boxClient);
            newFolderId = rootFolder.a(newFolderTitle).c();
        } catch (Exception exception) {
            return null;
        }
        return newFolderId;
    }

    // Checks that the chosen local destination can be written; otherwise asks for another path or fails
    private boolean ensureDestinationFolder() {
        // Probes the picked folder by asking FileUtils.canWriteFile about a "tmpFile" path inside
        // it, and returns true at once if it is writable. Below API 19 an unwritable folder ends
        // the run: summary saved, service stopped, false returned. From API 19, each app-specific
        // external folder that also fails the probe triggers either a path change on API 19–20 or,
        // on API 21+, a failure if the picked folder has no DocumentFile. Everything else returns
        // true.
        try {
            if (!FileUtils.canWriteFile(
                    this, PickFolder.currentPath + "/tmpFile")) {
                if (Build.VERSION.SDK_INT >= 19) {
                    // getExternalFilesDirs returns one app-specific folder per storage volume,
                    // with primary storage first.
                    java.io.File[] externalStorages = getExternalFilesDirs(null);

                    if (externalStorages != null) {
                        for (java.io.File currentFolder1 : externalStorages) {
                            if (!FileUtils.canWriteFile(this, currentFolder1.getPath() + "/tmpFile")) {
                                if (Build.VERSION.SDK_INT >= 19
                                        && Build.VERSION.SDK_INT < 21) {
                                    // On API 19 and 20, the first external folder that fails the
                                    // probe becomes PickFolder.currentPath, and requestPathChange
                                    // asks the activity before any copy starts.
                                    PickFolder.currentPath = currentFolder1.getPath();
                                    requestPathChange();
                                    return false;
                                }
                                if (Build.VERSION.SDK_INT >= 21) {
                                    android.support.v4.provider.DocumentFile rootSdFolder =
                                            FileUtils.getDocumentFile(
                                                    PickFolder.currentPath,
                                                    this);
                                    // When the picked path has no DocumentFile on API 21+, the run
                                    // ends with the failed summary. Otherwise the loop goes on,
                                    // and the method ends in true.
                                    if (rootSdFolder == null) {
                                        ArrayList<String> lst = new ArrayList();
                                        lst.add(getString(R.string.failed));
                                        FileUtils.saveList(lst, this, "show_sumary_failed");

                                        stopSelf();
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                } else {

                    try {
                        ArrayList<String> lst = new ArrayList();
                        lst.add(getString(R.string.failed));
                        FileUtils.saveList(lst, this, "show_sumary_failed");

                        stopSelf();
                        return false;
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e1) {
            // Exceptions count as success, so the caller starts the copy anyway.
            return true;
        }
        return true;
    }

    // Progress listeners

    class DownloadProgressListener implements com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener {
        /**
         * Turns MediaHttpDownloader progress, a fraction from 0 to 1, into whole percentages by
         * truncation: 0.999 becomes 99. Only the in-progress state broadcasts, so completion
         * itself sends nothing.
         */
        @Override
        public void progressChanged(com.google.api.client.googleapis.media.MediaHttpDownloader downloader) {
            switch (downloader.getDownloadState()) {
                case MEDIA_IN_PROGRESS:
                    try {
                        Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                        intent.putExtra("progressInt", (int) (downloader.getProgress() * 100.0));
                        intent.setPackage("com.valvorio.filemanager");
                        UploadDownloadService.this.sendBroadcast(intent);
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    class UploadProgressListener implements com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener {
        /**
         * Rounds the uploader's fraction to two decimals before scaling: 0.4567 × 100 = 45.67,
         * Math.round gives 46, 46 / 100f = 0.46, and × 100 gives 46. Upload states other than
         * in-progress send nothing.
         */
        @Override
        public void progressChanged(com.google.api.client.googleapis.media.MediaHttpUploader uploader) throws IOException {
            switch (uploader.getUploadState()) {
                case MEDIA_IN_PROGRESS:
                    {
                        Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                        intent.putExtra(
                                "progressInt",
                                (int) (Math.round(uploader.getProgress() * 100.0) / 100.0F * 100.0F));
                        intent.setPackage("com.valvorio.filemanager");
                        UploadDownloadService.this.sendBroadcast(intent);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    // Tasks

    class SdCardCopyTask extends AsyncTask {
        /**
         * Set when copyFiles throws outside its per-item handlers. finishCopy then saves the
         * failed summary instead of the normal one.
         */
        boolean failed;

        /**
         * The raw AsyncTask types mean the argument and the result travel as Object and are cast
         * back; the ViewHolder array is never read.
         */
        @Override
        protected Object doInBackground(Object[] paramArrayOfParams) {

            return copyFiles((ManagerGoogleDriveActivity.ViewHolder[]) paramArrayOfParams);
        }

        @Override
        protected void onPostExecute(Object paramObject) {

            // onPostExecute runs on the main thread after doInBackground returns, so summary
            // saving and stopSelf happen there.
            finishCopy((Void) paramObject);
        }

        /**
         * Runs before the background work. It sets the headline for the chosen target, shows
         * please-wait, and empties failedFiles for this run.
         */
        @Override
        protected void onPreExecute() {
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                if (UploadDownloadService.this.copyTo == 1) {
                    intent.putExtra(
                            "textView1",
                            UploadDownloadService.this.uploadingToText
                                    + " "
                                    + UploadDownloadService.this.googleDriveName);
                }
                if (UploadDownloadService.this.copyTo == 2) {
                    intent.putExtra(
                            "textView1",
                            UploadDownloadService.this.uploadingToText
                                    + " "
                                    + UploadDownloadService.this.oneDriveName);
                }
                if (UploadDownloadService.this.copyTo == 3) {
                    intent.putExtra(
                            "textView1",
                            UploadDownloadService.this.uploadingToText
                                    + " "
                                    + UploadDownloadService.this.dropboxName);
                }
                if (UploadDownloadService.this.copyTo == 4) {
                    intent.putExtra(
                            "textView1",
                            UploadDownloadService.this.uploadingToText
                                    + " "
                                    + UploadDownloadService.this.boxName);
                }
                intent.putExtra(
                        "textView2", UploadDownloadService.this.getString(R.string.please_wait));
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
                UploadDownloadService.this.failedFiles.clear();
            } catch (Exception e) {

            }
        }

        /**
         * The failed branch writes "show_sumary_failed" and stops without touching completedFiles;
         * otherwise showSummaryAndStop saves the full summary.
         */
        protected void finishCopy(Void result) {
            if (this.failed) {
                try {
                    ArrayList<String> lst = new ArrayList();
                    lst.add(UploadDownloadService.this.getString(R.string.failed));
                    FileUtils.saveList(lst, UploadDownloadService.this, "show_sumary_failed");
                    UploadDownloadService.this.stopSelf();
                } catch (Exception localException) {}
            } else {

                showSummaryAndStop();
            }
        }

        /**
         * Uploads each local path listed under "sd_card_files" to the target chosen by copyTo:
         * folders through the recursive walkers, files directly, with PickFolder.currentPath as
         * the remote parent. Clients are prepared first: Drive lazily, Dropbox while still null,
         * Box every time; OneDrive relies on connectAndCopy having set oneDriveClient.
         */
        protected Void copyFiles(ManagerGoogleDriveActivity.ViewHolder... params) {
            try {
                // Without a network connection the task returns at once, and finishCopy then takes
                // the normal summary path with nothing copied.
                if (!FileUtils.isNetworkAvailable(UploadDownloadService.this)) {
                    return null;
                }
                if (UploadDownloadService.this.copyTo == 1) {
                    if (driveFileServiceFactory == null) {
                        driveFileServiceFactory = new DriveHelper();
                    }
                    if (driveService == null) {
                        // The account name stored under "google_drive_username", or null when
                        // absent, selects the credential that getDriveService wraps.
                        String username =
                                FileUtils.getStringPref(
                                        UploadDownloadService.this,
                                        "google_drive_username",
                                        null);
                        driveService =
                                driveFileServiceFactory.getDriveService(
                                        driveFileServiceFactory.getCredential(UploadDownloadService.this, username));
                    }
                    ArrayList<String> filesToCopy =
                            FileUtils.getStringList(UploadDownloadService.this, "sd_card_files");

                    // A stop breaks out of the loop, and the remaining paths are left untouched.
                    for (String currentItem : filesToCopy) {
                        try {
                            if (!UploadDownloadService.this.running) {
                                break;
                            }
                            java.io.File localFile = new java.io.File(currentItem);
                            if (localFile != null) {
                                if (localFile.isDirectory()) {

                                    // Top-level items go into the remote folder the user picked;
                                    // uploadFolderToDrive recreates the directory there under its
                                    // own name.
                                    uploadFolderToDrive(localFile.getPath(), PickFolder.currentPath);

                                } else {
                                    uploadFileToDrive(
                                            localFile.getName(),
                                            PickFolder.currentPath,
                                            localFile.getPath());
                                }
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }
                // The OneDrive upload assumes the sign-in callback of connectAndCopy(0) set
                // oneDriveClient before this task started.
                if (UploadDownloadService.this.copyTo == 2) {
                    ArrayList<String> filesToCopy =
                            FileUtils.getStringList(UploadDownloadService.this, "sd_card_files");

                    for (String currentItem : filesToCopy) {
                        try {
                            if (!UploadDownloadService.this.running) {
                                break;
                            }
                            java.io.File localFile = new java.io.File(currentItem);
                            if (localFile != null) {
                                if (localFile.isDirectory()) {
                                    uploadFolderToOneDrive(localFile.getPath(), PickFolder.currentPath);
                                } else {
                                    uploadFileToOneDrive(localFile.getName(), PickFolder.currentPath, localFile.getPath());
                                }
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }

                if (UploadDownloadService.this.copyTo == 3) {
                    if (UploadDownloadService.this.dropboxClient == null) {
                        UploadDownloadService.this.dropboxClient =
                                FileUtils.getDropboxClient(UploadDownloadService.this);
                    }
                    ArrayList<String> filesToCopy =
                            FileUtils.getStringList(UploadDownloadService.this, "sd_card_files");

                    for (String currentItem : filesToCopy) {
                        try {
                            if (!UploadDownloadService.this.running) {
                                break;
                            }
                            java.io.File localFile = new java.io.File(currentItem);
                            if (localFile != null) {
                                if (localFile.isDirectory()) {
                                    uploadFolderToDropbox(localFile.getPath(), PickFolder.currentPath);
                                } else {
                                    uploadFileToDropbox(localFile.getName(), PickFolder.currentPath, localFile.getPath());
                                }
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }

                // The Box client is created anew on every run, unlike the Drive and Dropbox
                // clients, which are reused when present.
                if (UploadDownloadService.this.copyTo == 4) {
                    UploadDownloadService.this.boxClient =
                            ManagerBoxActivity.createBoxClient(UploadDownloadService.this);
                    ArrayList<String> filesToCopy =
                            FileUtils.getStringList(UploadDownloadService.this, "sd_card_files");

                    for (String currentItem : filesToCopy) {
                        try {
                            if (!UploadDownloadService.this.running) {
                                // This branch returns from the task when stopped, where the other
                                // branches break out of their loop; both paths end in finishCopy.
                                return null;
                            }
                            java.io.File localFile = new java.io.File(currentItem);
                            if (localFile != null) {
                                if (localFile.isDirectory()) {
                                    uploadFolderToBox(localFile.getPath(), PickFolder.currentPath);
                                } else {
                                    uploadFileToBox(localFile.getName(), PickFolder.currentPath, localFile.getPath());
                                }
                            }
                        } catch (Exception localException1) {
                        }
                    }
                    return null;
                }
            } catch (Exception localException2) {
                this.failed = true;
            }
            return null;
        }
    }

    class OneDriveCopyTask extends AsyncTask {
        /**
         * Set only when copyFiles throws outside its per-item handlers. finishCopy then saves the
         * failed summary.
         */
        boolean failed;
        /**
         * Evaluated when the task object is created, and used in every download headline of this
         * task.
         */
        String label = getString(R.string.onedrive);

        @Override
        protected Object doInBackground(Object[] paramArrayOfParams) {

            return copyFiles((ManagerGoogleDriveActivity.ViewHolder[]) paramArrayOfParams);
        }

        @Override
        protected void onPostExecute(Object paramObject) {

            finishCopy((Void) paramObject);
        }

        @Override
        protected void onPreExecute() {

            // This task sends no please-wait message of its own; connectAndCopy already sent one
            // before sign-in.
            UploadDownloadService.this.failedFiles.clear();
        }

        protected void finishCopy(Void result) {
            if (this.failed) {
                try {
                    ArrayList<String> lst = new ArrayList();
                    lst.add(getString(R.string.failed));
                    FileUtils.saveList(lst, UploadDownloadService.this, "show_sumary_failed");

                    stopSelf();
                } catch (Exception localException) {}
            } else {
                showSummaryAndStop();
            }
        }

        /**
         * Reads the "files_to_copy" entries and sends each OneDrive item to the copyTo target
         * (local storage, Google Drive, Dropbox or Box), folders through the recursive copiers and
         * files through the single-file ones. The target's client is prepared first: Drive and
         * Dropbox lazily, Box anew.
         */
        protected Void copyFiles(ManagerGoogleDriveActivity.ViewHolder... params) {
            try {
                String[] lineSplit;
                if (UploadDownloadService.this.copyTo == 1) {
                    if (driveFileServiceFactory == null) {
                        driveFileServiceFactory = new DriveHelper();
                    }
                    if (driveService == null) {
                        String username =
                                FileUtils.getStringPref(
                                        UploadDownloadService.this,
                                        "google_drive_username",
                                        null);
                        driveService =
                                driveFileServiceFactory.getDriveService(
                                        driveFileServiceFactory.getCredential(UploadDownloadService.this, username));
                    }
                }
                if (UploadDownloadService.this.copyTo == 3) {
                    if (UploadDownloadService.this.dropboxClient == null) {
                        UploadDownloadService.this.dropboxClient =
                                FileUtils.getDropboxClient(UploadDownloadService.this);
                    }
                }
                if (UploadDownloadService.this.copyTo == 4) {
                    UploadDownloadService.this.boxClient =
                            ManagerBoxActivity.createBoxClient(UploadDownloadService.this);
                }
                ArrayList<String> filesToCopy =
                        FileUtils.getStringList(UploadDownloadService.this, "files_to_copy");

                for (String currentItem : filesToCopy) {
                    try {
                        if (!UploadDownloadService.this.running) {
                            return null;
                        }

                        // entries are "id||type||name"
                        lineSplit = currentItem.split("\\|\\|");
                        // Slot 1 tells folders from files. An entry with fewer than three "||"
                        // parts throws on an index and is skipped by the per-item catch.
                        if (lineSplit[1].contentEquals("folder")) {
                            if (UploadDownloadService.this.copyTo == 0) {
                                // For a local target the folder's own name is appended to the
                                // picked path first, so the copier receives the folder it should
                                // fill.
                                copyOneDriveFolderToLocal(UploadDownloadService.this.resolveChildPath(PickFolder.currentPath, lineSplit[2]), lineSplit);
                            }
                            if (UploadDownloadService.this.copyTo == 1) {
                                copyOneDriveFolderToDrive(PickFolder.currentPath, lineSplit);
                            }
                            if (UploadDownloadService.this.copyTo == 3) {
                                copyOneDriveFolderToDropbox(PickFolder.currentPath, lineSplit);
                            }
                            if (UploadDownloadService.this.copyTo == 4) {
                                copyOneDriveFolderToBox(PickFolder.currentPath, lineSplit);
                            }
                        } else {
                            if (UploadDownloadService.this.copyTo == 0) {
                                // On API 21+, top-level files get a DocumentFile for the picked
                                // folder as their fallback writer; below that the argument is
                                // null.
                                android.support.v4.provider.DocumentFile path =
                                        Build.VERSION.SDK_INT >= 21
                                                ? FileUtils.getDocumentFile(PickFolder.currentPath, UploadDownloadService.this)
                                                : null;
                                copyOneDriveFileToLocal(PickFolder.currentPath, lineSplit, path);
                            }
                            if (UploadDownloadService.this.copyTo == 1) {
                                copyOneDriveFileToDrive(PickFolder.currentPath, lineSplit);
                            }
                            if (UploadDownloadService.this.copyTo == 3) {
                                copyOneDriveFileToDropbox(PickFolder.currentPath, lineSplit);
                            }
                            if (UploadDownloadService.this.copyTo == 4) {
                                copyOneDriveFileToBox(PickFolder.currentPath, lineSplit);
                            }
                        }
                    } catch (Exception localException1) {
                    }
                }
                return null;
            } catch (Exception localException2) {
                if (UploadDownloadService.this.errorCount++ < 5) {
                    FirebaseCrash.report(localException2);
                }
                this.failed = true;
            }
            return null;
        }

        // copyToLocalStorage

        private void copyOneDriveFolderToLocal(String remoteParentPath, String[] linesplittmp) {
            // Fills the local folder remoteParentPath with the contents of the OneDrive folder
            // whose id is linesplittmp[0]. getDocumentFolder prepares the folder, the children
            // come from the "data" array of the id + "/files" listing, folders and albums recurse
            // with their resolved path, and other items go to copyOneDriveFileToLocal.
            try {
                JSONArray folderItems;
                android.support.v4.provider.DocumentFile documentFolder =
                        UploadDownloadService.this.getDocumentFolder(remoteParentPath);
                // Get the files and folders from the parent
                folderItems =
                        UploadDownloadService.this.oneDriveClient
                                .c(linesplittmp[0] + "/files")
                                .a()
                                .getJSONArray("data");
                // One array is reused for every child; each callee is done with it before the next
                // iteration overwrites it, and every recursive level allocates its own.
                String[] currentItem = {"", "", ""};
                for (int i = 0; i < folderItems.length(); i++) {
                    if (!UploadDownloadService.this.running) {
                        return;
                    }
                    JSONObject item = (JSONObject) folderItems.get(i);
                    currentItem[0] = item.optString("id");
                    currentItem[2] = item.optString("name");
                    // Both "folder" and "album" types are walked as folders; every other type is
                    // downloaded as a file.
                    if (item.optString("type").contentEquals("folder")
                            || item.optString("type").contentEquals("album")) {

                        currentItem[1] = "folder";

                        copyOneDriveFolderToLocal(
                                UploadDownloadService.this.resolveChildPath(remoteParentPath, currentItem[2]), currentItem);

                    } else {

                        currentItem[1] = "file";
                        // All files directly in this folder share the documentFolder prepared
                        // above for their storage-access fallback.
                        copyOneDriveFileToLocal(remoteParentPath, currentItem, documentFolder);
                    }
                }
            } catch (Exception e1) {
            }
        }

        private void copyOneDriveFileToLocal(
                String remoteParentPath,
                String[] linesplittmp,
                android.support.v4.provider.DocumentFile documentFolder) {
            // Downloads one OneDrive file into remoteParentPath. It opens a FileOutputStream or a
            // version-specific fallback as in copyDriveFileToLocal, copies the stream obtained for
            // id + "/content?download=true" with FileUtils.copyStream, and records the name when
            // copying returns false or throws. There are no byte-level updates; progress shows 100
            // before the copy and 0 after it.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText + " " + label + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 100);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            java.io.File localFile = null;
            try {
                localFile =
                        new java.io.File(UploadDownloadService.this.resolveChildPath(remoteParentPath, linesplittmp[2]));

                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {
                    outputStream = null;
                }

                if (outputStream == null) {
                    if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                        outputStream =
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .getOutputStream(new java.io.File(remoteParentPath + "/" + linesplittmp[2]));
                    }
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (documentFolder != null) {
                            android.support.v4.provider.DocumentFile documentFile =
                                    documentFolder.createFile("*/*", linesplittmp[2]);
                            outputStream =
                                    UploadDownloadService.this
                                            .getContentResolver()
                                            .openOutputStream(documentFile.getUri());
                        }
                    }
                }

                try {

                    boolean success =
                            FileUtils.copyStream(
                                    UploadDownloadService.this
                                            .oneDriveClient
                                            .b(linesplittmp[0] + "/content?download=true")
                                            .b(),
                                    outputStream);
                    // copyStream reporting false and copyStream throwing are both recorded, so
                    // failedFiles covers either kind of failure.
                    if (!success && !UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                        UploadDownloadService.this.failedFiles.add(localFile.getName());
                    }
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                }

                if (outputStream != null) {
                    outputStream.close();
                }

                // The closing broadcast is reached only when nothing above escaped the inner
                // handlers; otherwise the 100 sent at the start stays until the next item.
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText + " " + label + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception container) {

            }
        }

        // copyToGoogleDrive

        private void copyOneDriveFolderToDrive(String remoteParentPath, String[] linesplittmp) {
            // Creates a Drive folder named linesplittmp[2] under the Drive id remoteParentPath,
            // then walks the OneDrive folder's children as copyOneDriveFolderToLocal does, passing
            // the new Drive id down. A null id from createDriveFolder is passed on, and
            // uploadFileToDrive then sets no parent.
            try {
                String subfolderId =
                        UploadDownloadService.this.createDriveFolder(linesplittmp[2], remoteParentPath);

                JSONArray folderItems;

                // Get the files and folders from the parent
                folderItems =
                        UploadDownloadService.this.oneDriveClient
                                .c(linesplittmp[0] + "/files")
                                .a()
                                .getJSONArray("data");

                String[] currentItem = {"", "", ""};
                for (int i = 0; i < folderItems.length(); i++) {
                    if (!UploadDownloadService.this.running) {
                        return;
                    }
                    JSONObject item = (JSONObject) folderItems.get(i);
                    currentItem[0] = item.optString("id");
                    currentItem[2] = item.optString("name");

                    if (item.optString("type").contentEquals("folder")
                            || item.optString("type").contentEquals("album")) {

                        currentItem[1] = "folder";

                        copyOneDriveFolderToDrive(subfolderId, currentItem);

                    } else {

                        currentItem[1] = "file";
                        copyOneDriveFileToDrive(subfolderId, currentItem);
                    }
                }
            } catch (Exception e1) {
            }
        }

        private void copyOneDriveFileToDrive(String remoteParentPath, String[] linesplittmp) {
            // OneDrive-to-Drive relay for one file: it deletes the previously cached files,
            // downloads into the cache under the item's name, uploads with uploadFileToDrive into
            // remoteParentPath unless the name failed, and records the cache path.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText + " " + label + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 100);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            try {
                OutputStream outputStream = null;
                java.io.File localFile = null;
                String localCacheFolder = null;
                localCacheFolder =
                        FileUtils.getCacheFolder(UploadDownloadService.this);
                if (localCacheFolder == null) {
                    localCacheFolder =
                            FileUtils.getDefaultCacheFolder(UploadDownloadService.this);
                }
                java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

                if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                    cacheFolderFile.mkdir();
                }

                if (UploadDownloadService.this.tempFiles.size() > 0) {
                    for (String fileToDelete : UploadDownloadService.this.tempFiles) {
                        try {
                            java.io.File tempFile = new java.io.File(fileToDelete);
                            if (!tempFile.delete()) {
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .delete(tempFile);
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }
                UploadDownloadService.this.tempFiles.clear();

                localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(localCacheFolder, linesplittmp[2]));

                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {
                    outputStream = null;
                }

                if (outputStream == null) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        outputStream =
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .getOutputStream(new java.io.File(localCacheFolder + "/" + linesplittmp[2]));
                    }
                }

                try {
                    boolean success =
                            FileUtils.copyStream(
                                    UploadDownloadService.this
                                            .oneDriveClient
                                            .b(linesplittmp[0] + "/content?download=true")
                                            .b(),
                                    outputStream);
                    if (!success
                            && (!UploadDownloadService.this.failedFiles.contains(localFile.getName()))) {
                        UploadDownloadService.this.failedFiles.add(localFile.getName());
                    }
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                }

                if (outputStream != null) {
                    outputStream.close();
                }
                // Unlike the Drive relays, this upload comes after the close rather than in
                // finally, so an exception earlier in the block skips both the upload and the
                // tempFiles entry.
                if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                    UploadDownloadService.this.uploadFileToDrive(
                            localFile.getName(), remoteParentPath, localFile.getPath());
                }
                UploadDownloadService.this.tempFiles.add(localFile.getPath());

            } catch (Exception localException1) {

            }
        }

        // copyToDropbox

        private void copyOneDriveFolderToDropbox(String remoteParentPath, String[] linesplittmp) {
            // Dropbox variant of the OneDrive folder relay. The string returned by
            // createDropboxFolder becomes the parent for everything below this folder.
            try {
                String subfolderId =
                        UploadDownloadService.this.createDropboxFolder(linesplittmp[2], remoteParentPath);
                JSONArray folderItems;

                // Get the files and folders from the parent
                folderItems =
                        UploadDownloadService.this.oneDriveClient
                                .c(linesplittmp[0] + "/files")
                                .a()
                                .getJSONArray("data");

                String[] currentItem = {"", "", ""};
                for (int i = 0; i < folderItems.length(); i++) {
                    if (!UploadDownloadService.this.running) {
                        return;
                    }
                    JSONObject item = (JSONObject) folderItems.get(i);
                    currentItem[0] = item.optString("id");
                    currentItem[2] = item.optString("name");

                    if (item.optString("type").contentEquals("folder")
                            || item.optString("type").contentEquals("album")) {
                        currentItem[1] = "folder";

                        copyOneDriveFolderToDropbox(subfolderId, currentItem);

                    } else {
                        currentItem[1] = "file";
                        copyOneDriveFileToDropbox(subfolderId, currentItem);
                    }
                }
            } catch (Exception e1) {
            }
        }

        private void copyOneDriveFileToDropbox(String remoteParentPath, String[] linesplittmp) {
            // Same relay as copyOneDriveFileToDrive, ending with uploadFileToDropbox, which builds
            // the Dropbox path as remoteParentPath + "/" + name.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText + " " + label + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 100);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            try {
                OutputStream outputStream = null;
                java.io.File localFile = null;
                String localCacheFolder = null;
                localCacheFolder =
                        FileUtils.getCacheFolder(UploadDownloadService.this);
                if (localCacheFolder == null) {
                    localCacheFolder =
                            FileUtils.getDefaultCacheFolder(UploadDownloadService.this);
                }
                java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

                if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                    cacheFolderFile.mkdir();
                }

                if (UploadDownloadService.this.tempFiles.size() > 0) {
                    for (String fileToDelete : UploadDownloadService.this.tempFiles) {
                        try {
                            java.io.File tempFile = new java.io.File(fileToDelete);
                            if (!tempFile.delete()) {
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .delete(tempFile);
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }
                UploadDownloadService.this.tempFiles.clear();

                // The cache name is the OneDrive name checked by resolveChildPath. A name such as
                // "../x" throws, and the whole relay for this item is skipped without recording a
                // failure.
                localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(localCacheFolder, linesplittmp[2]));
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {
                    outputStream = null;
                }

                if (outputStream == null) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        outputStream =
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .getOutputStream(new java.io.File(localCacheFolder + "/" + linesplittmp[2]));
                    }
                }

                try {
                    boolean success =
                            FileUtils.copyStream(
                                    UploadDownloadService.this
                                            .oneDriveClient
                                            .b(linesplittmp[0] + "/content?download=true")
                                            .b(),
                                    outputStream);
                    if (!success
                            && (!UploadDownloadService.this.failedFiles.contains(localFile.getName()))) {
                        UploadDownloadService.this.failedFiles.add(localFile.getName());
                    }
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                }

                if (outputStream != null) {
                    outputStream.close();
                }
                if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                    UploadDownloadService.this.uploadFileToDropbox(
                            localFile.getName(), remoteParentPath, localFile.getPath());
                }
                UploadDownloadService.this.tempFiles.add(localFile.getPath());

            } catch (Exception localException1) {

            }
        }

        // copyToBox

        private void copyOneDriveFolderToBox(String remoteParentPath, String[] linesplittmp) {
            // Box variant of the OneDrive folder relay. Folders and albums recurse with the Box id
            // of the folder created here.
            try {
                String subfolderId =
                        UploadDownloadService.this.createBoxFolder(linesplittmp[2], remoteParentPath);

                JSONArray folderItems;

                // Get the files and folders from the parent
                folderItems =
                        UploadDownloadService.this.oneDriveClient
                                .c(linesplittmp[0] + "/files")
                                .a()
                                .getJSONArray("data");

                String[] currentItem = {"", "", ""};
                for (int i = 0; i < folderItems.length(); i++) {
                    if (!UploadDownloadService.this.running) {
                        return;
                    }
                    JSONObject item = (JSONObject) folderItems.get(i);
                    currentItem[0] = item.optString("id");
                    currentItem[2] = item.optString("name");

                    if (item.optString("type").contentEquals("folder")
                            || item.optString("type").contentEquals("album")) {

                        currentItem[1] = "folder";

                        copyOneDriveFolderToBox(subfolderId, currentItem);

                    } else {

                        currentItem[1] = "file";

                        copyOneDriveFileToBox(subfolderId, currentItem);
                    }
                }
            } catch (Exception e1) {
            }
        }

        private void copyOneDriveFileToBox(String remoteParentPath, String[] linesplittmp) {
            // Relays one OneDrive file to Box. The upload leg reports throttled percentages
            // through progressListener, while the download leg shows only the 100 and 0 markers.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText + " " + label + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 100);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            try {
                OutputStream outputStream = null;
                java.io.File localFile = null;
                String localCacheFolder = null;
                localCacheFolder =
                        FileUtils.getCacheFolder(UploadDownloadService.this);
                if (localCacheFolder == null) {
                    localCacheFolder =
                            FileUtils.getDefaultCacheFolder(UploadDownloadService.this);
                }
                java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

                if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                    cacheFolderFile.mkdir();
                }

                if (UploadDownloadService.this.tempFiles.size() > 0) {
                    for (String fileToDelete : UploadDownloadService.this.tempFiles) {
                        try {
                            java.io.File tempFile = new java.io.File(fileToDelete);
                            if (!tempFile.delete()) {
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .delete(tempFile);
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }
                UploadDownloadService.this.tempFiles.clear();

                localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(localCacheFolder, linesplittmp[2]));
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {
                    outputStream = null;
                }

                if (outputStream == null) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        outputStream =
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .getOutputStream(new java.io.File(localCacheFolder + "/" + linesplittmp[2]));
                    }
                }

                try {
                    boolean success =
                            FileUtils.copyStream(
                                    UploadDownloadService.this
                                            .oneDriveClient
                                            .b(linesplittmp[0] + "/content?download=true")
                                            .b(),
                                    outputStream);
                    if (!success
                            && (!UploadDownloadService.this.failedFiles.contains(localFile.getName()))) {
                        UploadDownloadService.this.failedFiles.add(localFile.getName());
                    }
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                }

                if (outputStream != null) {
                    outputStream.close();
                }
                if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                    UploadDownloadService.this.uploadFileToBox(
                            localFile.getName(), remoteParentPath, localFile.getPath());
                }
                UploadDownloadService.this.tempFiles.add(localFile.getPath());

            } catch (Exception localException1) {

            }
        }
    }

    class GoogleDriveCopyTask extends AsyncTask {
        /**
         * Set when an entry's Drive lookup returns null or throws, or when setup fails. A single
         * bad entry marks the whole run as failed, although the loop still copies the later
         * entries.
         */
        boolean failed;
        String label = UploadDownloadService.this.getString(R.string.google_drive);

        @Override
        protected Object doInBackground(Object[] paramArrayOfParams) {

            return copyFiles((ManagerGoogleDriveActivity.ViewHolder[]) paramArrayOfParams);
        }

        @Override
        protected void onPostExecute(Object paramObject) {

            finishCopy((Void) paramObject);
        }

        @Override
        protected void onPreExecute() {
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1", UploadDownloadService.this.downloadingFromText + " " + label);
                intent.putExtra("textView2", UploadDownloadService.this.getString(R.string.please_wait));
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
                UploadDownloadService.this.failedFiles.clear();
            } catch (Exception e) {
            }
        }

        /**
         * A run with any failed lookup ends with only the failed summary; the items it did copy
         * are not listed.
         */
        protected void finishCopy(Void result) {
            if (this.failed) {
                try {
                    ArrayList<String> lst = new ArrayList();
                    lst.add(UploadDownloadService.this.getString(R.string.failed));
                    FileUtils.saveList(lst, UploadDownloadService.this, "show_sumary_failed");
                    UploadDownloadService.this.stopSelf();
                } catch (Exception localException) {}
            } else {

                showSummaryAndStop();
            }
        }

        /**
         * Sets up Drive, plus Dropbox or Box for those targets, then resolves each "files_to_copy"
         * entry (a Drive file id) to a File and dispatches it by MIME type and copyTo. Folders
         * bound for local storage get their own name appended to the picked path; cloud targets
         * receive the picked id or path as the parent, and the folder relays create the named
         * folder there.
         */
        protected Void copyFiles(ManagerGoogleDriveActivity.ViewHolder... params) {
            try {
                if (driveFileServiceFactory == null) {
                    driveFileServiceFactory = new DriveHelper();
                }
                if (driveService == null) {
                    String username =
                            FileUtils.getStringPref(
                                    UploadDownloadService.this,
                                    "google_drive_username",
                                    null);
                    driveService =
                            driveFileServiceFactory.getDriveService(
                                    driveFileServiceFactory.getCredential(UploadDownloadService.this, username));
                }

                if ((UploadDownloadService.this.copyTo == 3)
                        && (UploadDownloadService.this.dropboxClient == null)) {
                    UploadDownloadService.this.dropboxClient =
                            FileUtils.getDropboxClient(UploadDownloadService.this);
                }

                if (UploadDownloadService.this.copyTo == 4) {
                    UploadDownloadService.this.boxClient =
                            ManagerBoxActivity.createBoxClient(UploadDownloadService.this);
                }

                ArrayList<String> lst =
                        FileUtils.getStringList(UploadDownloadService.this, "files_to_copy");

                // entries are Google Drive file ids
                for (String currentItem : lst) {

                    try {
                        if (!UploadDownloadService.this.running) {
                            return null;
                        }

                        // driveFile is overwritten for every entry and holds the item being copied
                        // until the next lookup.
                        UploadDownloadService.this.driveFile =
                                UploadDownloadService.this.driveFileServiceFactory.getFile(
                                        UploadDownloadService.this.driveService, currentItem);
                        if (UploadDownloadService.this.driveFile != null) {
                            if (UploadDownloadService.this.driveFile
                                    .getMimeType()
                                    .contentEquals("application/vnd.google-apps.folder")) {

                                if (UploadDownloadService.this.copyTo == 0) {
                                    copyDriveFolderToLocal(
                                            UploadDownloadService.this.resolveChildPath(PickFolder.currentPath, UploadDownloadService.this.driveFile.getName()),
                                            UploadDownloadService.this.driveFile);
                                }
                                if (UploadDownloadService.this.copyTo == 2) {
                                    copyDriveFolderToOneDrive(PickFolder.currentPath, UploadDownloadService.this.driveFile);
                                }
                                if (UploadDownloadService.this.copyTo == 3) {
                                    copyDriveFolderToDropbox(PickFolder.currentPath, UploadDownloadService.this.driveFile);
                                }
                                if (UploadDownloadService.this.copyTo == 4) {
                                    copyDriveFolderToBox(PickFolder.currentPath, UploadDownloadService.this.driveFile);
                                }
                            } else {
                                if (UploadDownloadService.this.copyTo == 0) {
                                    // On API 21+, a top-level file gets a DocumentFile for the
                                    // picked folder as its fallback writer; below API 21 the
                                    // fallback argument is null.
                                    android.support.v4.provider.DocumentFile path =
                                            Build.VERSION.SDK_INT >= 21
                                                    ? FileUtils.getDocumentFile(PickFolder.currentPath, UploadDownloadService.this)
                                                    : null;
                                    copyDriveFileToLocal(PickFolder.currentPath, UploadDownloadService.this.driveFile, path);
                                }
                                if (UploadDownloadService.this.copyTo == 2) {
                                    copyDriveFileToOneDrive(PickFolder.currentPath, UploadDownloadService.this.driveFile);
                                }
                                if (UploadDownloadService.this.copyTo == 3) {
                                    copyDriveFileToDropbox(PickFolder.currentPath, UploadDownloadService.this.driveFile);
                                }
                                if (UploadDownloadService.this.copyTo == 4) {
                                    copyDriveFileToBox(PickFolder.currentPath, UploadDownloadService.this.driveFile);
                                }
                            }
                        } else {
                            this.failed = true;
                        }
                    } catch (Exception localException2) {
                        this.failed = true;
                    }
                }
            } catch (Exception localException) {
                this.failed = true;
            }
            return null;
        }
    }

    class DropboxCopyTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] paramArrayOfParams) {

            return copyFiles((ManagerGoogleDriveActivity.ViewHolder[]) paramArrayOfParams);
        }

        @Override
        protected void onPostExecute(Object paramObject) {

            finishCopy((Void) paramObject);
        }

        @Override
        protected void onPreExecute() {
            // Announces the Dropbox source with please-wait and empties failedFiles before
            // copyFiles runs.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText
                                + " "
                                + UploadDownloadService.this.dropboxName);
                intent.putExtra("textView2", UploadDownloadService.this.getString(R.string.please_wait));
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
                UploadDownloadService.this.failedFiles.clear();
            } catch (Exception e) {

            }
        }

        /**
         * This task has no failed flag: every outcome, including an early return for no network or
         * a setup exception, ends in showSummaryAndStop.
         */
        protected void finishCopy(Void result) {

            showSummaryAndStop();
        }

        /**
         * Requires a network connection, prepares the Dropbox client plus Drive or Box for those
         * targets, then splits each "files_to_copy" entry and dispatches it by type and copyTo.
         * Setup errors are reported, and the task then returns normally.
         */
        protected Void copyFiles(ManagerGoogleDriveActivity.ViewHolder... params) {

            try {
                if (!FileUtils.isNetworkAvailable(
                        UploadDownloadService.this)) {
                    return null;
                }

                if (UploadDownloadService.this.dropboxClient == null) {
                    UploadDownloadService.this.dropboxClient =
                            FileUtils.getDropboxClient(UploadDownloadService.this);
                }

                if (UploadDownloadService.this.copyTo == 1) {
                    if (driveFileServiceFactory == null) {
                        driveFileServiceFactory = new DriveHelper();
                    }
                    if (driveService == null) {
                        String username =
                                FileUtils.getStringPref(
                                        UploadDownloadService.this,
                                        "google_drive_username",
                                        null);
                        driveService =
                                driveFileServiceFactory.getDriveService(
                                        driveFileServiceFactory.getCredential(UploadDownloadService.this, username));
                    }
                }

                if (UploadDownloadService.this.copyTo == 4) {
                    UploadDownloadService.this.boxClient =
                            ManagerBoxActivity.createBoxClient(UploadDownloadService.this);
                }

                ArrayList<String> lst =
                        FileUtils.getStringList(UploadDownloadService.this, "files_to_copy");
                for (String currentItem : lst) {

                    try {
                        if (!UploadDownloadService.this.running) {
                            return null;
                        }
                        // Entries are "path||type||name||size", the size -1 for a folder.
                        String[] linesplittmp = currentItem.split("\\|\\|");
                        // Folder entries for local storage append the folder's name to the picked
                        // path; cloud targets create that folder inside the picked parent.
                        if (linesplittmp[1].contentEquals("folder")) {
                            if (UploadDownloadService.this.copyTo == 0) {
                                copyDropboxFolderToLocal(
                                        UploadDownloadService.this.resolveChildPath(PickFolder.currentPath, linesplittmp[2]), linesplittmp);
                            }
                            if (UploadDownloadService.this.copyTo == 1) {
                                copyDropboxFolderToDrive(PickFolder.currentPath, linesplittmp);
                            }
                            if (UploadDownloadService.this.copyTo == 2) {
                                copyDropboxFolderToOneDrive(PickFolder.currentPath, linesplittmp);
                            }
                            if (UploadDownloadService.this.copyTo == 4) {
                                copyDropboxFolderToBox(PickFolder.currentPath, linesplittmp);
                            }
                        } else {
                            if (UploadDownloadService.this.copyTo == 0) {
                                android.support.v4.provider.DocumentFile path =
                                        Build.VERSION.SDK_INT >= 21
                                                ? FileUtils.getDocumentFile(PickFolder.currentPath, UploadDownloadService.this)
                                                : null;
                                copyDropboxFileToLocal(PickFolder.currentPath, linesplittmp, path);
                            }
                            if (UploadDownloadService.this.copyTo == 1) {
                                copyDropboxFileToDrive(PickFolder.currentPath, linesplittmp);
                            }
                            if (UploadDownloadService.this.copyTo == 2) {
                                copyDropboxFileToOneDrive(PickFolder.currentPath, linesplittmp);
                            }
                            if (UploadDownloadService.this.copyTo == 4) {
                                copyDropboxFileToBox(PickFolder.currentPath, linesplittmp);
                            }
                        }
                    } catch (Exception localException1) {
                    }
                }
                return null;
            } catch (Exception localException2) {
                if (UploadDownloadService.this.errorCount++ < 5) {
                    FirebaseCrash.report(localException2);
                }
            }
            return null;
        }

        // CopyToLocalStorage

        private void copyDropboxFolderToLocal(String remoteParentPath, String[] linesplittmp) {
            // Lists the Dropbox folder whose path is linesplittmp[0] through the chained call on
            // dropboxClient and copies each entry into remoteParentPath. Entries tagged "folder"
            // recurse with their resolved local path; other entries become files, and their size
            // is read for progress.
            try {
                android.support.v4.provider.DocumentFile documentFolder =
                        UploadDownloadService.this.getDocumentFolder(remoteParentPath);

                // The four-slot array follows the top-level entry layout, so slot 3 carries the
                // size to copyDropboxFileToLocal.
                String[] currentItem = {"", "", "", ""};

                com.dropbox.core.e.b.x result =
                        UploadDownloadService.this
                                .dropboxClient
                                .a()
                                .d(linesplittmp[0])
                                .b(false)
                                .a(Boolean.valueOf(false))
                                .a();

                List<ab> entries = result.a();

                if (result != null && (!entries.isEmpty())) {
                    for (ab entry : entries) {

                        try {

                            // The entry's toString is parsed as JSON only to read its ".tag" and
                            // "size" fields.
                            JSONObject obj = new JSONObject(entry.toString());

                            currentItem[0] = entry.b();
                            currentItem[2] = entry.a();
                            String tag = obj.getString(".tag");
                            if (tag.contentEquals("folder")) {
                                currentItem[1] = "folder";
                                copyDropboxFolderToLocal(
                                        UploadDownloadService.this.resolveChildPath(remoteParentPath, entry.a()), currentItem);
                            } else {
                                try {
                                    currentItem[1] = "file";
                                    // getString throws when "size" is missing; that entry is then
                                    // skipped without being recorded as failed.
                                    currentItem[3] = obj.getString("size");
                                    copyDropboxFileToLocal(remoteParentPath, currentItem, documentFolder);
                                } catch (Exception e2) {

                                }
                            }
                        } catch (Exception e3) {

                        }
                    }
                }
            } catch (Exception localException1) {
                if (UploadDownloadService.this.errorCount++ < 5) {
                    FirebaseCrash.report(localException1);
                }
            }
        }

        private void copyDropboxFileToLocal(
                String remoteParentPath,
                String[] linesplittmp,
                android.support.v4.provider.DocumentFile documentFolder) {
            // Downloads one Dropbox file into remoteParentPath through
            // ManagerDropboxActivity.ProgressOutputStream, which wraps the chosen writer with the
            // expected size and a progress listener. The writer is chosen as in
            // copyDriveFileToLocal.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText
                                + " "
                                + UploadDownloadService.this.dropboxName
                                + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            java.io.File localFile = null;
            try {
                localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(remoteParentPath, linesplittmp[2]));

                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {
                    outputStream = null;
                }

                if (outputStream == null) {
                    if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                        outputStream =
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .getOutputStream(new java.io.File(remoteParentPath + "/" + linesplittmp[2]));
                    }
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (documentFolder != null) {
                            android.support.v4.provider.DocumentFile documentFile =
                                    documentFolder.createFile("*/*", linesplittmp[2]);
                            outputStream =
                                    UploadDownloadService.this
                                            .getContentResolver()
                                            .openOutputStream(documentFile.getUri());
                        }
                    }
                }

                try {
                    // Slot 3 holds the size text, parsed by FileUtils.parseInt with 0 as its
                    // second argument; this value is the total that the listener divides by.
                    int mediafileSize = FileUtils.parseInt(linesplittmp[3], 0);

                    UploadDownloadService.this
                            .dropboxClient
                            .a()
                            .c(linesplittmp[0])
                            .a(
                                    new ManagerDropboxActivity
                                            .ProgressOutputStream(
                                                    mediafileSize,
                                                    outputStream,
                                                    new ManagerDropboxActivity
                                                            .ProgressOutputStream
                                                            .ProgressListener() {
                                                        @Override
                                                        public void onProgress(
                                                                long bytesRead, long totalBytes) {
                                                            // A zero or negative total returns before the
                                                            // division below, which would otherwise divide by
                                                            // zero.
                                                            if (totalBytes <= 0) {
                                                                return;
                                                            }
                                                            int progressInt =
                                                                    (int)
                                                                            ((100L * bytesRead) / totalBytes);
                                                            // Only multiples of 3 are broadcast: 330000 of
                                                            // 1000000 bytes gives 33 and is sent, 340000 gives
                                                            // 34 and is not. 0 and 99 pass, 100 does not.
                                                            if (progressInt % 3 == 0) {
                                                                try {
                                                                    Intent intent =
                                                                            new Intent(
                                                                                    "valvorio.UPLOAD_DOWNLOAD");
                                                                    intent.putExtra(
                                                                            "progressInt", progressInt);
                                                                    intent.setPackage(
                                                                            "com.valvorio.filemanager");
                                                                    sendBroadcast(intent);
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        }
                                                    }));
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                }

                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (Exception localException1) {

            }
        }

        // CopyToGoogleDrive

        private void copyDropboxFolderToDrive(String remoteParentPath, String[] linesplittmp) {
            // Drive relay for a Dropbox folder: it creates the Drive folder under
            // remoteParentPath, lists the Dropbox path, and passes the new Drive id to each child
            // folder and file.
            try {
                String subfolderId =
                        UploadDownloadService.this.createDriveFolder(linesplittmp[2], remoteParentPath);

                String[] currentItem = {"", "", "", ""};

                com.dropbox.core.e.b.x result =
                        UploadDownloadService.this
                                .dropboxClient
                                .a()
                                .d(linesplittmp[0])
                                .b(false)
                                .a(Boolean.valueOf(false))
                                .a();

                List<ab> entries = result.a();

                if (result != null && (!entries.isEmpty())) {
                    for (ab entry : entries) {
                        try {

                            JSONObject obj = new JSONObject(entry.toString());

                            currentItem[0] = entry.b();
                            currentItem[2] = entry.a();
                            String tag = obj.getString(".tag");
                            if (tag.contentEquals("folder")) {
                                currentItem[1] = "folder";
                                copyDropboxFolderToDrive(subfolderId, currentItem);
                            } else {
                                try {
                                    currentItem[1] = "file";
                                    currentItem[3] = obj.getString("size");
                                    copyDropboxFileToDrive(subfolderId, currentItem);
                                } catch (Exception e2) {

                                }
                            }
                        } catch (Exception container) {

                        }
                    }
                }
            } catch (Exception localException1) {
                if (UploadDownloadService.this.errorCount++ < 5) {
                    FirebaseCrash.report(localException1);
                }
            }
        }

        private void copyDropboxFileToDrive(String remoteParentPath, String[] linesplittmp) {
            // Dropbox-to-Drive relay for one file. After the cache cleanup it downloads into the
            // cache through ProgressOutputStream; in finally it closes the stream, uploads unless
            // the name failed, and records the cache path.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText
                                + " "
                                + UploadDownloadService.this.dropboxName
                                + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            try {
                String localCacheFolder = null;
                localCacheFolder =
                        FileUtils.getCacheFolder(UploadDownloadService.this);
                if (localCacheFolder == null) {
                    localCacheFolder =
                            FileUtils.getDefaultCacheFolder(UploadDownloadService.this);
                }
                java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

                if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                    cacheFolderFile.mkdir();
                }

                if (UploadDownloadService.this.tempFiles.size() > 0) {
                    for (String fileToDelete : UploadDownloadService.this.tempFiles) {
                        try {
                            java.io.File tempFile = new java.io.File(fileToDelete);
                            if (!tempFile.delete()) {
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .delete(tempFile);
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }
                UploadDownloadService.this.tempFiles.clear();

                java.io.File localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(localCacheFolder, linesplittmp[2]));

                FileOutputStream outputStream = null;
                try {
                    // There is no fallback writer here. If the cache file cannot be opened, the
                    // catch records the name and the finally block then skips the upload.
                    outputStream = new FileOutputStream(localFile);

                    int mediafileSize = FileUtils.parseInt(linesplittmp[3], 0);

                    UploadDownloadService.this
                            .dropboxClient
                            .a()
                            .c(linesplittmp[0])
                            .a(
                                    new ManagerDropboxActivity
                                            .ProgressOutputStream(
                                                    mediafileSize,
                                                    outputStream,
                                                    new ManagerDropboxActivity
                                                            .ProgressOutputStream
                                                            .ProgressListener() {
                                                        @Override
                                                        public void onProgress(
                                                                long bytesRead, long totalBytes) {
                                                            int progressInt =
                                                                    (int)
                                                                            ((100L * bytesRead) / totalBytes);
                                                            // Same multiple-of-3 throttle as the local Dropbox
                                                            // download.
                                                            if (progressInt % 3 == 0) {
                                                                try {
                                                                    Intent intent =
                                                                            new Intent(
                                                                                    "valvorio.UPLOAD_DOWNLOAD");
                                                                    intent.putExtra(
                                                                            "progressInt",
                                                                            progressInt);
                                                                    intent.setPackage(
                                                                            "com.valvorio.filemanager");
                                                                    sendBroadcast(intent);
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        }
                                                    }));
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    // The upload sits in finally, so it runs after the close even when the
                    // download threw, gated only by failedFiles.
                    if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                        UploadDownloadService.this.uploadFileToDrive(
                                localFile.getName(), remoteParentPath, localFile.getPath());
                    }
                    UploadDownloadService.this.tempFiles.add(localFile.getPath());
                }
            } catch (Exception localException1) {

            }
        }

        // CopyToOneDrive

        private void copyDropboxFolderToOneDrive(String remoteParentPath, String[] linesplittmp) {
            // OneDrive relay for a Dropbox folder. The id from createOneDriveFolder becomes the
            // parent for every child folder and file.
            try {
                String subfolderId =
                        UploadDownloadService.this.createOneDriveFolder(linesplittmp[2], remoteParentPath);

                String[] currentItem = {"", "", "", ""};

                com.dropbox.core.e.b.x result =
                        UploadDownloadService.this
                                .dropboxClient
                                .a()
                                .d(linesplittmp[0])
                                .b(false)
                                .a(Boolean.valueOf(false))
                                .a();

                List<ab> entries = result.a();

                if (result != null && (!entries.isEmpty())) {
                    for (ab entry : entries) {
                        try {

                            JSONObject obj = new JSONObject(entry.toString());

                            currentItem[0] = entry.b();
                            currentItem[2] = entry.a();
                            String tag = obj.getString(".tag");
                            if (tag.contentEquals("folder")) {

                                currentItem[1] = "folder";

                                copyDropboxFolderToOneDrive(subfolderId, currentItem);
                            } else {

                                try {
                                    currentItem[1] = "file";
                                    currentItem[3] = obj.getString("size");
                                    copyDropboxFileToOneDrive(subfolderId, currentItem);
                                } catch (Exception e2) {
                                }
                            }
                        } catch (Exception container) {
                        }
                    }
                }
            } catch (Exception localException1) {
                if (UploadDownloadService.this.errorCount++ < 5) {
                    FirebaseCrash.report(localException1);
                }
            }
        }

        private void copyDropboxFileToOneDrive(String remoteParentPath, String[] linesplittmp) {
            // Dropbox-to-OneDrive relay for one file; it follows copyDropboxFileToDrive step by
            // step and ends with uploadFileToOneDrive.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText
                                + " "
                                + UploadDownloadService.this.dropboxName
                                + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            try {
                String localCacheFolder = null;
                localCacheFolder =
                        FileUtils.getCacheFolder(UploadDownloadService.this);
                if (localCacheFolder == null) {
                    localCacheFolder =
                            FileUtils.getDefaultCacheFolder(UploadDownloadService.this);
                }
                java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

                if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                    cacheFolderFile.mkdir();
                }

                if (UploadDownloadService.this.tempFiles.size() > 0) {
                    for (String fileToDelete : UploadDownloadService.this.tempFiles) {
                        try {
                            java.io.File tempFile = new java.io.File(fileToDelete);
                            if (!tempFile.delete()) {
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .delete(tempFile);
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }
                UploadDownloadService.this.tempFiles.clear();

                java.io.File localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(localCacheFolder, linesplittmp[2]));

                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(localFile);

                    int mediafileSize = FileUtils.parseInt(linesplittmp[3], 0);

                    UploadDownloadService.this
                            .dropboxClient
                            .a()
                            .c(linesplittmp[0])
                            .a(
                                    new ManagerDropboxActivity
                                            .ProgressOutputStream(
                                                    mediafileSize,
                                                    outputStream,
                                                    new ManagerDropboxActivity
                                                            .ProgressOutputStream
                                                            .ProgressListener() {
                                                        @Override
                                                        public void onProgress(
                                                                long bytesRead, long totalBytes) {
                                                            int progressInt =
                                                                    (int)
                                                                            ((100L * bytesRead) / totalBytes);
                                                            if (progressInt % 3 == 0) {
                                                                try {
                                                                    Intent intent =
                                                                            new Intent(
                                                                                    "valvorio.UPLOAD_DOWNLOAD");
                                                                    intent.putExtra(
                                                                            "progressInt",
                                                                            progressInt);
                                                                    intent.setPackage(
                                                                            "com.valvorio.filemanager");
                                                                    sendBroadcast(intent);
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        }
                                                    }));
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    // The OneDrive upload is tried only for names not in failedFiles, and the
                    // cache path is recorded either way.
                    if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                        UploadDownloadService.this.uploadFileToOneDrive(
                                localFile.getName(), remoteParentPath, localFile.getPath());
                    }
                    UploadDownloadService.this.tempFiles.add(localFile.getPath());
                }
            } catch (Exception localException1) {

            }
        }

        // CopyToBox

        private void copyDropboxFolderToBox(String remoteParentPath, String[] linesplittmp) {
            // Box relay for a Dropbox folder. The Box id returned by createBoxFolder becomes the
            // parent for every child.
            try {
                String subfolderId =
                        UploadDownloadService.this.createBoxFolder(linesplittmp[2], remoteParentPath);

                String[] currentItem = {"", "", "", ""};

                com.dropbox.core.e.b.x result =
                        UploadDownloadService.this
                                .dropboxClient
                                .a()
                                .d(linesplittmp[0])
                                .b(false)
                                .a(Boolean.valueOf(false))
                                .a();

                List<ab> entries = result.a();

                if (result != null && (!entries.isEmpty())) {
                    for (ab entry : entries) {
                        try {

                            JSONObject obj = new JSONObject(entry.toString());

                            currentItem[0] = entry.b();
                            currentItem[2] = entry.a();
                            String tag = obj.getString(".tag");
                            if (tag.contentEquals("folder")) {

                                currentItem[1] = "folder";
                                copyDropboxFolderToBox(subfolderId, currentItem);

                            } else {
                                try {
                                    currentItem[1] = "file";
                                    currentItem[3] = obj.getString("size");
                                    copyDropboxFileToBox(subfolderId, currentItem);
                                } catch (Exception e2) {
                                }
                            }
                        } catch (Exception container) {
                        }
                    }
                }
            } catch (Exception localException1) {
                if (UploadDownloadService.this.errorCount++ < 5) {
                    FirebaseCrash.report(localException1);
                }
            }
        }

        private void copyDropboxFileToBox(String remoteParentPath, String[] linesplittmp) {
            // Dropbox-to-Box relay for one file; it follows copyDropboxFileToDrive step by step
            // and ends with uploadFileToBox.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText
                                + " "
                                + UploadDownloadService.this.dropboxName
                                + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            try {
                String localCacheFolder = null;
                localCacheFolder =
                        FileUtils.getCacheFolder(UploadDownloadService.this);
                if (localCacheFolder == null) {
                    localCacheFolder =
                            FileUtils.getDefaultCacheFolder(UploadDownloadService.this);
                }
                java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

                if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                    cacheFolderFile.mkdir();
                }

                if (UploadDownloadService.this.tempFiles.size() > 0) {
                    for (String fileToDelete : UploadDownloadService.this.tempFiles) {
                        try {
                            java.io.File tempFile = new java.io.File(fileToDelete);
                            if (!tempFile.delete()) {
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .delete(tempFile);
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }
                UploadDownloadService.this.tempFiles.clear();

                java.io.File localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(localCacheFolder, linesplittmp[2]));

                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(localFile);

                    int mediafileSize = FileUtils.parseInt(linesplittmp[3], 0);

                    UploadDownloadService.this
                            .dropboxClient
                            .a()
                            .c(linesplittmp[0])
                            .a(
                                    new ManagerDropboxActivity
                                            .ProgressOutputStream(
                                                    mediafileSize,
                                                    outputStream,
                                                    new ManagerDropboxActivity
                                                            .ProgressOutputStream
                                                            .ProgressListener() {
                                                        @Override
                                                        public void onProgress(
                                                                long bytesRead, long totalBytes) {
                                                            int progressInt =
                                                                    (int)
                                                                            ((100L * bytesRead) / totalBytes);
                                                            if (progressInt % 3 == 0) {
                                                                try {
                                                                    Intent intent =
                                                                            new Intent(
                                                                                    "valvorio.UPLOAD_DOWNLOAD");
                                                                    intent.putExtra(
                                                                            "progressInt",
                                                                            progressInt);
                                                                    intent.setPackage(
                                                                            "com.valvorio.filemanager");
                                                                    sendBroadcast(intent);
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        }
                                                    }));
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                        UploadDownloadService.this.uploadFileToBox(
                                localFile.getName(), remoteParentPath, localFile.getPath());
                    }
                    UploadDownloadService.this.tempFiles.add(localFile.getPath());
                }
            } catch (Exception localException1) {

            }
        }
    }

    class BoxCopyTask extends AsyncTask {
        /**
         * Set only when setup in copyFiles throws; errors on single items are swallowed and do not
         * set it.
         */
        boolean failed;

        @Override
        protected Object doInBackground(Object[] paramArrayOfParams) {

            return copyFiles((ManagerGoogleDriveActivity.ViewHolder[]) paramArrayOfParams);
        }

        @Override
        protected void onPostExecute(Object paramObject) {

            finishCopy((Void) paramObject);
        }

        @Override
        protected void onPreExecute() {
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText
                                + " "
                                + UploadDownloadService.this.boxName);
                intent.putExtra(
                        "textView2", UploadDownloadService.this.getString(R.string.please_wait));
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
                // failedFiles is emptied here, so the summary lists only this run's failures.
                UploadDownloadService.this.failedFiles.clear();
            } catch (Exception ex) {

            }
        }

        /**
         * A setup failure saves only the failed summary; otherwise showSummaryAndStop saves the
         * normal one.
         */
        protected void finishCopy(Void voidObject) {
            if (this.failed) {
                try {
                    ArrayList<String> lst = new ArrayList();
                    lst.add(UploadDownloadService.this.getString(R.string.failed));
                    FileUtils.saveList(lst, UploadDownloadService.this, "show_sumary_failed");

                    stopSelf();
                } catch (Exception e) {
                }
            } else {

                showSummaryAndStop();
            }
        }

        /**
         * Creates a new Box client, prepares Drive or Dropbox for those targets, then splits each
         * "files_to_copy" entry on "||": slot 0 is the id passed to the Box calls, slot 1 the type
         * and slot 2 the name. Each entry is dispatched by type and copyTo.
         */
        protected Void copyFiles(ManagerGoogleDriveActivity.ViewHolder... voidArray) {
            try {
                UploadDownloadService.this.boxClient =
                        ManagerBoxActivity.createBoxClient(UploadDownloadService.this);
                if (UploadDownloadService.this.copyTo == 1) {
                    if (driveFileServiceFactory == null) {
                        driveFileServiceFactory = new DriveHelper();
                    }
                    if (driveService == null) {
                        String username =
                                FileUtils.getStringPref(
                                        UploadDownloadService.this,
                                        "google_drive_username",
                                        null);
                        driveService =
                                driveFileServiceFactory.getDriveService(
                                        driveFileServiceFactory.getCredential(UploadDownloadService.this, username));
                    }
                }
                if ((UploadDownloadService.this.copyTo == 3)
                        && (UploadDownloadService.this.dropboxClient == null)) {
                    UploadDownloadService.this.dropboxClient =
                            FileUtils.getDropboxClient(UploadDownloadService.this);
                }
                ArrayList<String> lst =
                        FileUtils.getStringList(UploadDownloadService.this, "files_to_copy");

                for (String currentItem : lst) {
                    try {
                        if (!UploadDownloadService.this.running) {
                            return null;
                        }
                        String[] linesplittmp = currentItem.split("\\|\\|");

                        if (linesplittmp[1].contentEquals("folder")) {
                            if (UploadDownloadService.this.copyTo == 0) {
                                copyBoxFolderToLocal(
                                        UploadDownloadService.this.resolveChildPath(PickFolder.currentPath, linesplittmp[2]), linesplittmp);
                            }
                            if (UploadDownloadService.this.copyTo == 1) {
                                copyBoxFolderToDrive(PickFolder.currentPath, linesplittmp);
                            }
                            if (UploadDownloadService.this.copyTo == 3) {
                                copyBoxFolderToDropbox(PickFolder.currentPath, linesplittmp);
                            }
                            if (UploadDownloadService.this.copyTo == 2) {
                                copyBoxFolderToOneDrive(PickFolder.currentPath, linesplittmp);
                            }
                        } else {
                            if (UploadDownloadService.this.copyTo == 0) {
                                android.support.v4.provider.DocumentFile path =
                                        Build.VERSION.SDK_INT >= 21
                                                ? FileUtils.getDocumentFile(PickFolder.currentPath, UploadDownloadService.this)
                                                : null;
                                copyBoxFileToLocal(PickFolder.currentPath, linesplittmp, path);
                            }
                            if (UploadDownloadService.this.copyTo == 1) {
                                copyBoxFileToDrive(PickFolder.currentPath, linesplittmp);
                            }
                            if (UploadDownloadService.this.copyTo == 3) {
                                copyBoxFileToDropbox(PickFolder.currentPath, linesplittmp);
                            }
                            if (UploadDownloadService.this.copyTo == 2) {
                                copyBoxFileToOneDrive(PickFolder.currentPath, linesplittmp);
                            }
                        }
                    } catch (Exception itemException) {
                    }
                }
            } catch (Exception ex) {
                this.failed = true;
            }

            return null;
        }

        private void copyBoxFolderToLocal(String remoteParentPath, String[] linesplittmp) {
            // Walks a Box folder by iterating the object built from boxClient and the folder id.
            // Items of runtime type i.a_2 recurse as folders with their resolved local path; every
            // other item is downloaded with copyBoxFileToLocal.
            try {
                android.support.v4.provider.DocumentFile documentFolder =
                        UploadDownloadService.this.getDocumentFolder(remoteParentPath);

                // Box downloads take no size, so the array has three slots; as in the OneDrive
                // walkers, it is reused across iterations.
                String[] currentItem = {"", "", ""};

                for (j.a_2 itemInfo : new i(UploadDownloadService.this.boxClient, linesplittmp[0])) {
                    if (!UploadDownloadService.this.running) {
                        return;
                    }
                    currentItem[0] = itemInfo.c();
                    currentItem[2] = itemInfo.a();
                    if (itemInfo instanceof i.a_2) {
                        currentItem[1] = "folder";
                        copyBoxFolderToLocal(
                                UploadDownloadService.this.resolveChildPath(remoteParentPath, currentItem[2]), currentItem);
                    } else {
                        currentItem[1] = "file";
                        copyBoxFileToLocal(remoteParentPath, currentItem, documentFolder);
                    }
                }
            } catch (Exception localException1) {
            }
        }

        private void copyBoxFileToLocal(
                String remoteParentPath, String[] linesplittmp, android.support.v4.provider.DocumentFile documentFolder) {
            // Downloads one Box file into remoteParentPath with the shared throttled
            // progressListener. The writer is chosen as in copyDriveFileToLocal, and the name is
            // recorded if the download throws.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText
                                + " "
                                + UploadDownloadService.this.boxName
                                + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            OutputStream outputStream = null;
            java.io.File localFile = null;
            try {
                localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(remoteParentPath, linesplittmp[2]));
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {
                    outputStream = null;
                }

                if (outputStream == null) {
                    if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                        outputStream =
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .getOutputStream(new java.io.File(remoteParentPath + "/" + linesplittmp[2]));
                    }
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (documentFolder != null) {
                            android.support.v4.provider.DocumentFile documentFile =
                                    documentFolder.createFile("*/*", linesplittmp[2]);
                            outputStream =
                                    UploadDownloadService.this
                                            .getContentResolver()
                                            .openOutputStream(documentFile.getUri());
                        }
                    }
                }
                try {
                    com.a.a.h boxFile =
                            new com.a.a.h(UploadDownloadService.this.boxClient, linesplittmp[0]);
                    boxFile.a(outputStream, UploadDownloadService.this.progressListener);
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                }

                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (Exception localException1) {
            }
        }

        private void copyBoxFolderToDrive(String remoteParentPath, String[] linesplittmp) {
            // Drive relay for a Box folder: it creates the Drive folder under remoteParentPath,
            // then passes the new Drive id to each child folder and file.
            try {
                String subfolderId =
                        UploadDownloadService.this.createDriveFolder(linesplittmp[2], remoteParentPath);

                String[] currentItem = {"", "", ""};

                for (j.a_2 itemInfo : new i(UploadDownloadService.this.boxClient, linesplittmp[0])) {
                    if (!UploadDownloadService.this.running) {
                        return;
                    }
                    currentItem[0] = itemInfo.c();
                    currentItem[2] = itemInfo.a();
                    if (itemInfo instanceof i.a_2) {
                        currentItem[1] = "folder";
                        copyBoxFolderToDrive(subfolderId, currentItem);
                    } else {
                        currentItem[1] = "file";
                        copyBoxFileToDrive(subfolderId, currentItem);
                    }
                }
            } catch (Exception localException1) {
            }
        }

        private void copyBoxFileToDrive(String remoteParentPath, String[] linesplittmp) {
            // Box-to-Drive relay for one file: it deletes the previously cached files, downloads
            // into the cache with progressListener, uploads with uploadFileToDrive unless the name
            // failed, and records the cache path.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText
                                + " "
                                + UploadDownloadService.this.boxName
                                + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            try {

                String localCacheFolder = null;
                localCacheFolder =
                        FileUtils.getCacheFolder(UploadDownloadService.this);
                if (localCacheFolder == null) {
                    localCacheFolder =
                            FileUtils.getDefaultCacheFolder(UploadDownloadService.this);
                }
                java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

                if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                    cacheFolderFile.mkdir();
                }

                if (UploadDownloadService.this.tempFiles.size() > 0) {
                    for (String fileToDelete : UploadDownloadService.this.tempFiles) {
                        try {
                            java.io.File tempFile = new java.io.File(fileToDelete);
                            if (!tempFile.delete()) {
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .delete(tempFile);
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }
                UploadDownloadService.this.tempFiles.clear();

                java.io.File localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(localCacheFolder, linesplittmp[2]));

                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {
                    outputStream = null;
                }

                if (outputStream == null) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        outputStream =
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .getOutputStream(new java.io.File(localCacheFolder + "/" + linesplittmp[2]));
                    }
                }

                // Both legs report through the same progressListener path: the download here
                // through the Box call, the upload through UploadProgressListener.
                try {
                    com.a.a.h boxFile =
                            new com.a.a.h(UploadDownloadService.this.boxClient, linesplittmp[0]);
                    boxFile.a(outputStream, UploadDownloadService.this.progressListener);
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                }

                if (outputStream != null) {
                    outputStream.close();
                }
                if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                    UploadDownloadService.this.uploadFileToDrive(
                            localFile.getName(), remoteParentPath, localFile.getPath());
                }
                UploadDownloadService.this.tempFiles.add(localFile.getPath());

            } catch (Exception localException1) {

            }
        }

        private void copyBoxFolderToDropbox(String remoteParentPath, String[] linesplittmp) {
            // Dropbox relay for a Box folder. The string from createDropboxFolder becomes the
            // parent that child paths are joined to.
            try {
                String subfolderId =
                        UploadDownloadService.this.createDropboxFolder(linesplittmp[2], remoteParentPath);

                String[] currentItem = {"", "", ""};

                for (j.a_2 itemInfo : new i(UploadDownloadService.this.boxClient, linesplittmp[0])) {
                    if (!UploadDownloadService.this.running) {
                        return;
                    }
                    currentItem[0] = itemInfo.c();
                    currentItem[2] = itemInfo.a();
                    if (itemInfo instanceof i.a_2) {
                        currentItem[1] = "folder";
                        copyBoxFolderToDropbox(subfolderId, currentItem);
                    } else {
                        currentItem[1] = "file";
                        copyBoxFileToDropbox(subfolderId, currentItem);
                    }
                }
            } catch (Exception localException1) {
            }
        }

        private void copyBoxFileToDropbox(String remoteParentPath, String[] linesplittmp) {
            // Box-to-Dropbox relay for one file; it follows copyBoxFileToDrive and ends with
            // uploadFileToDropbox.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText
                                + " "
                                + UploadDownloadService.this.boxName
                                + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            try {

                String localCacheFolder = null;
                localCacheFolder =
                        FileUtils.getCacheFolder(UploadDownloadService.this);
                if (localCacheFolder == null) {
                    localCacheFolder =
                            FileUtils.getDefaultCacheFolder(UploadDownloadService.this);
                }
                java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

                if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                    cacheFolderFile.mkdir();
                }

                if (UploadDownloadService.this.tempFiles.size() > 0) {
                    for (String fileToDelete : UploadDownloadService.this.tempFiles) {
                        try {
                            java.io.File tempFile = new java.io.File(fileToDelete);
                            if (!tempFile.delete()) {
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .delete(tempFile);
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }
                UploadDownloadService.this.tempFiles.clear();

                java.io.File localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(localCacheFolder, linesplittmp[2]));

                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {
                    outputStream = null;
                }

                if (outputStream == null) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        outputStream =
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .getOutputStream(new java.io.File(localCacheFolder + "/" + linesplittmp[2]));
                    }
                }

                try {
                    com.a.a.h boxFile =
                            new com.a.a.h(UploadDownloadService.this.boxClient, linesplittmp[0]);
                    boxFile.a(outputStream, UploadDownloadService.this.progressListener);
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                }

                if (outputStream != null) {
                    outputStream.close();
                }
                if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                    UploadDownloadService.this.uploadFileToDropbox(
                            localFile.getName(), remoteParentPath, localFile.getPath());
                }
                UploadDownloadService.this.tempFiles.add(localFile.getPath());

            } catch (Exception localException1) {

            }
        }

        private void copyBoxFolderToOneDrive(String remoteParentPath, String[] linesplittmp) {
            // OneDrive relay for a Box folder. The id from createOneDriveFolder becomes the parent
            // for every child folder and file.
            try {
                String subfolderId =
                        UploadDownloadService.this.createOneDriveFolder(linesplittmp[2], remoteParentPath);

                String[] currentItem = {"", "", ""};

                for (j.a_2 itemInfo : new i(UploadDownloadService.this.boxClient, linesplittmp[0])) {
                    if (!UploadDownloadService.this.running) {
                        return;
                    }
                    currentItem[0] = itemInfo.c();
                    currentItem[2] = itemInfo.a();
                    if (itemInfo instanceof i.a_2) {
                        currentItem[1] = "folder";
                        copyBoxFolderToOneDrive(subfolderId, currentItem);
                    } else {

                        currentItem[1] = "file";
                        copyBoxFileToOneDrive(subfolderId, currentItem);
                    }
                }
            } catch (Exception localException1) {
            }
        }

        private void copyBoxFileToOneDrive(String remoteParentPath, String[] linesplittmp) {
            // Box-to-OneDrive relay for one file; it follows copyBoxFileToDrive and ends with
            // uploadFileToOneDrive, whose progress shows only the 100 and 0 markers.
            try {
                Intent intent = new Intent("valvorio.UPLOAD_DOWNLOAD");
                intent.putExtra(
                        "textView1",
                        UploadDownloadService.this.downloadingFromText
                                + " "
                                + UploadDownloadService.this.boxName
                                + " ...");
                intent.putExtra("textView2", linesplittmp[2]);
                intent.putExtra("progressInt", 0);
                intent.setPackage("com.valvorio.filemanager");
                sendBroadcast(intent);
            } catch (Exception e) {
            }

            try {

                String localCacheFolder = null;
                localCacheFolder =
                        FileUtils.getCacheFolder(UploadDownloadService.this);
                if (localCacheFolder == null) {
                    localCacheFolder =
                            FileUtils.getDefaultCacheFolder(UploadDownloadService.this);
                }
                java.io.File cacheFolderFile = new java.io.File(localCacheFolder);

                if ((!cacheFolderFile.exists()) && (!cacheFolderFile.isDirectory())) {
                    cacheFolderFile.mkdir();
                }

                if (UploadDownloadService.this.tempFiles.size() > 0) {
                    for (String fileToDelete : UploadDownloadService.this.tempFiles) {
                        try {
                            java.io.File tempFile = new java.io.File(fileToDelete);
                            if (!tempFile.delete()) {
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .delete(tempFile);
                            }
                        } catch (Exception localException1) {
                        }
                    }
                }
                UploadDownloadService.this.tempFiles.clear();

                java.io.File localFile = new java.io.File(UploadDownloadService.this.resolveChildPath(localCacheFolder, linesplittmp[2]));

                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(localFile);
                } catch (Exception e2) {
                    outputStream = null;
                }

                if (outputStream == null) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        outputStream =
                                new FileDeleter(UploadDownloadService.this.getContentResolver())
                                        .getOutputStream(new java.io.File(localCacheFolder + "/" + linesplittmp[2]));
                    }
                }

                try {
                    com.a.a.h boxFile =
                            new com.a.a.h(UploadDownloadService.this.boxClient, linesplittmp[0]);
                    boxFile.a(outputStream, UploadDownloadService.this.progressListener);
                } catch (Exception e) {
                    try {
                        if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                            UploadDownloadService.this.failedFiles.add(localFile.getName());
                        }
                    } catch (Exception e1) {
                    }
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                // An exception before this point skips both the upload and the tempFiles entry,
                // because neither sits in a finally block.
                if (!UploadDownloadService.this.failedFiles.contains(localFile.getName())) {
                    UploadDownloadService.this.uploadFileToOneDrive(
                            localFile.getName(), remoteParentPath, localFile.getPath());
                }
                UploadDownloadService.this.tempFiles.add(localFile.getPath());
            } catch (Exception localException1) {

            }
        }
    }
}
