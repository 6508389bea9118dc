/*
 * Robolectric tests that drive MainActivity: the volume and cloud rows of its start screen, the
 * category icons, the side menu and its items, the settings and their effect on the main screen,
 * and leaving by back or exit. Before each test the clouds live in an empty temporary folder
 * passed as "cloud.root", and OneDrive figures come from a local quota server whose address is
 * passed as "onedrive.api.base". The settings() and back() helpers replay the lifecycle of opening
 * the settings and coming back. On that return the main screen finishes and starts itself anew, so
 * tests go on with the rebuilt MainActivity. Cloud connections made up front come from
 * Screens.connect.
 */
package com.valvorio.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.text;
import static com.valvorio.filemanager.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.e.a.OneDriveQuotaServer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.filemanager.managefiles.ApksActivity;
import com.valvorio.filemanager.managefiles.AppsActivity;
import com.valvorio.filemanager.managefiles.DocsListDetailActivity;
import com.valvorio.filemanager.managefiles.ImagesListActivity;
import com.valvorio.filemanager.managefiles.ManagerBoxActivity;
import com.valvorio.filemanager.managefiles.ManagerDropboxActivity;
import com.valvorio.filemanager.managefiles.ManagerGoogleDriveActivity;
import com.valvorio.filemanager.managefiles.ManagerOneDriveActivity;
import com.valvorio.filemanager.managefiles.ManagerSdCardActivity;
import com.valvorio.filemanager.managefiles.MusicListDetailActivity;
import com.valvorio.filemanager.managefiles.StorageAnalysisActivity;
import com.valvorio.filemanager.managefiles.UploadDownloadActivity;
import com.valvorio.filemanager.managefiles.VideoListDetailActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The jobs of the main screen, its side menu and the settings, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The four arrays share one index: entry i is the same cloud's folder under cloud.root, its
     * row, its used/total text and its title, in the order Google Drive, OneDrive, Dropbox, Box.
     */
    private static final String[] CLOUDS = {"googledrive", "onedrive", "dropbox", "box"};
    private static final int[] ROWS = {R.id.google_drive, R.id.onedrive, R.id.dropbox, R.id.box};
    private static final int[] SPACES = {R.id.google_drive_text_space, R.id.onedrive_text_space, R.id.dropbox_text_space, R.id.box_text_space};
    private static final int[] TITLES = {R.id.google_drive_text, R.id.onedrive_text, R.id.dropbox_text, R.id.box_text};

    @Rule
    public TemporaryFolder clouds = new TemporaryFolder();

    @Before
    public void setUp() {
        // The rule makes a new temporary folder for each test, so every test starts with no cloud
        // folders or files.
        System.setProperty("cloud.root", clouds.getRoot().getPath());
        // The address that OneDriveQuotaServer.start() returns is handed on as the OneDrive API
        // base.
        System.setProperty("onedrive.api.base", OneDriveQuotaServer.start());
        // The static flag is cleared so a value set by an earlier test does not carry into this
        // one.
        AppGlobals.restartRequested = false;
    }

    /** Robolectric's context names one app folder; this one adds a second volume's, as a card does. */
    @Implements(className = "android.app.ContextImpl")
    public static class SecondVolume extends ShadowContextImpl {
        /**
         * Set by the test before the activity launches, because the shadow reads it whenever the
         * app asks for its external folders.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is the usual app folder; the second puts the app folder under card,
            // so card itself is the second volume's root and its name is what the second volume
            // row shows.
            return new File[]{getExternalFilesDir(type), new File(card, "Android/data/com.valvorio.filemanager/files")};
        }
    }

    /**
     * setup() carries the activity through create, start and resume, so its rows are filled before
     * any assertion.
     */
    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Looks only at the direct children of the first child of the title bar and matches them by
     * their shown text; throws if no button has that text.
     */
    private static View titleButton(MainActivity main, int text) {
        ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(R.id.maintitlebar)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(main.getString(text))) {
                return row.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + main.getString(text));
    }

    /**
     * Builds the expected cloud figure: the used bytes formatted, " / ", then the total space of
     * that cloud's folder under cloud.root, both with the same "#,##0.##" pattern the screen is
     * expected to use.
     */
    private static String quota(String cloud, long used) {
        return FileUtils.formatSize(used, "#,##0.##") + " / " + FileUtils.formatSize(new File(System.getProperty("cloud.root"), cloud).getTotalSpace(), "#,##0.##");
    }

    @Test
    public void startShowsTheVolumeAndTheUsedAndTotalOfEachConnectedCloud() throws Exception {
        // Cloud i gets one file of 2048 * (i + 1) bytes: 2048 in googledrive, 4096 in onedrive,
        // 6144 in dropbox and 8192 in box.
        for (int i = 0; i < 4; i++) {
            File folder = new File(clouds.getRoot(), CLOUDS[i]);
            folder.mkdirs();
            Files.write(new File(folder, "a.bin").toPath(), new byte[2048 * (i + 1)]);
        }
        Screens.connect("connect_google_drive", "connect_onedrive", "connect_dropbox", "connect_box");
        MainActivity main = launch().get();
        File volume = Environment.getExternalStorageDirectory();
        assertEquals(volume.getName(), text(main.getWindow().getDecorView(), R.id.sdcard_1));
        assertTrue(text(main.getWindow().getDecorView(), R.id.sdcard_1_space).endsWith(" / " + FileUtils.formatSize(volume.getTotalSpace(), "#,##0.##")));
        // Expected used percentage: 100 minus the rounded free share, e.g. 30 free of 100 total
        // gives 100 - 30 = 70; the check allows a difference of 1 for rounding.
        int used = 100 - Math.round(volume.getFreeSpace() / (float) volume.getTotalSpace() * 100);
        assertEquals(used, ((ProgressBar) main.findViewById(R.id.progressBar1)).getProgress(), 1);
        // Without the SecondVolume shadow only one volume exists, so the second storage row stays
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.secondary_storage).getVisibility());
        for (int i = 0; i < 4; i++) {
            final TextView space = main.findViewById(SPACES[i]);
            // The cloud figures are filled in after launch, so the loop runs the main looper until
            // each text is non-empty.
            waitFor(() -> space.getText().length() > 0);
            assertEquals(CLOUDS[i], quota(CLOUDS[i], 2048 * (i + 1)), space.getText().toString());
        }
    }

    @Test
    public void cloudRowIsHiddenWhenSwitchedOffGreyedWhenNotConnectedElseShowsItsFigures() throws Exception {
        // Google Drive and Dropbox are connected but Google Drive is switched off in the settings;
        // OneDrive and Box are not connected.
        Screens.connect("connect_google_drive", "connect_dropbox");
        FileUtils.putBoolean(RuntimeEnvironment.getApplication(), "enable_showm_google_drive", false);
        MainActivity main = launch().get();
        assertEquals(View.GONE, main.findViewById(R.id.google_drive).getVisibility());
        int grey = main.getResources().getColor(R.color.f_color_24);
        for (int i = 1; i < 4; i++) {
            assertEquals(View.VISIBLE, main.findViewById(ROWS[i]).getVisibility());
            Object background = main.findViewById(ROWS[i]).getBackground();
            boolean greyed = background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == grey;
            // Only index 2, Dropbox, is connected among the visible rows, so OneDrive and Box must
            // have the grey background and the f_color_14 title while Dropbox has neither.
            assertEquals(i != 2, greyed);
            assertEquals(i != 2, ((TextView) main.findViewById(TITLES[i])).getCurrentTextColor() == main.getResources().getColor(R.color.f_color_14));
        }
        TextView dropbox = main.findViewById(R.id.dropbox_text_space);
        waitFor(() -> dropbox.getText().length() > 0);
        // No file was written to the Dropbox folder, so the used part is 0.
        assertEquals(quota("dropbox", 0), dropbox.getText().toString());
    }

    @Test
    public void categoryIconsAndTheirLabelsOpenTheirScreens() throws Exception {
        MainActivity main = launch().get();
        int[] views = {R.id.imageView1, R.id.textView1, R.id.imageView2, R.id.textView2, R.id.imageView3, R.id.textView3,
                R.id.imageView4, R.id.textView4, R.id.imageView5, R.id.textView5, R.id.imageView6, R.id.textView6};
        Class<?>[] screens = {ImagesListActivity.class, MusicListDetailActivity.class, VideoListDetailActivity.class,
                DocsListDetailActivity.class, AppsActivity.class, ApksActivity.class};
        // The views list each icon before its label, so i / 2 maps both to one screen; e.g. i = 6
        // and i = 7 both expect DocsListDetailActivity.
        for (int i = 0; i < views.length; i++) {
            main.findViewById(views[i]).performClick();
            assertEquals(screens[i / 2], next(main).getClass());
        }
    }

    @Test
    @Config(shadows = SecondVolume.class)
    public void eachVolumeRowOpensTheFileManagerAtItsPath() throws Exception {
        // The card folder must exist before launch because the main screen asks for the volumes
        // while it is created.
        SecondVolume.card = clouds.newFolder("card");
        // One file on each volume's root, so each manager's listing can be checked for the file of
        // its own volume.
        File[] files = {new File(Environment.getExternalStorageDirectory(), "on-phone.txt"), new File(SecondVolume.card, "on-card.txt")};
        for (File file : files) {
            Files.write(file.toPath(), "x".getBytes());
        }
        MainActivity main = launch().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.secondary_storage).getVisibility());
        assertEquals("card", text(main.getWindow().getDecorView(), R.id.sdcard_2));

        int[] names = {R.id.sdcard_1, R.id.sdcard_2};
        for (int i = 0; i < 2; i++) {
            ((View) main.findViewById(names[i]).getParent()).performClick();
            ManagerSdCardActivity manager = next(main);
            // The manager receives the volume root in the "mPath" extra, which is the parent of
            // that volume's file.
            assertEquals(files[i].getParent(), manager.getIntent().getStringExtra("mPath"));
            AdapterView<?> list = manager.findViewById(R.id.folder_file_lock_list);
            // The listing fills in after the manager shows, so the test waits for at least one
            // row.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            assertTrue(Screens.texts(list).contains(files[i].getName()));
        }
    }

    @Test
    public void cloudsOpenTheirManagersAndANotConnectedOneConnectsFromItsDialog() throws Exception {
        Screens.connect("connect_google_drive", "connect_onedrive", "connect_box");
        ActivityController<MainActivity> main = launch();
        // Dropbox, index 2, is the one not connected; its slot is null and the loop skips it.
        Class<?>[] managers = {ManagerGoogleDriveActivity.class, ManagerOneDriveActivity.class, null, ManagerBoxActivity.class};
        for (int i : new int[]{0, 1, 3}) {
            main.get().findViewById(ROWS[i]).performClick();
            // Only the started intent's class name is checked, so the manager screens are not
            // built here.
            assertEquals(managers[i].getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        }

        // The file is written before connecting Dropbox, so after connecting the row must show
        // 1024 bytes used.
        File folder = new File(clouds.getRoot(), "dropbox");
        folder.mkdirs();
        Files.write(new File(folder, "notes.txt").toPath(), new byte[1024]);
        main.get().findViewById(R.id.dropbox).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Dropbox is not connected. Connect now?", text(dialog.getWindow().getDecorView(), R.id.dMessage));
        // Confirming the dialog opens the settings, where the connection is made; the test waits
        // for the stored Dropbox account name as the sign that it is done.
        dialog.findViewById(R.id.button1).performClick();
        ActivityController<PrefsActivity> prefs = settings(main);
        waitFor(() -> FileUtils.getStringPref(prefs.get(), "dropbox_connected_name", null) != null);

        // The main screen that was paused stays behind; the one rebuilt on return is used from
        // here on.
        MainActivity again = back(main, prefs).get();
        TextView space = again.findViewById(R.id.dropbox_text_space);
        waitFor(() -> space.getText().length() > 0);
        assertEquals(quota("dropbox", 1024), space.getText().toString());
        again.findViewById(R.id.dropbox).performClick();
        ManagerDropboxActivity dropbox = next(again);
        AdapterView<?> list = dropbox.findViewById(R.id.folder_file_lock_list);
        // Exactly one row is expected: the only file in the Dropbox folder.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("notes.txt", text(list.getAdapter().getView(0, null, list), R.id.name));
    }

    @Test
    public void sideMenuOpensByTheMenuButtonAndClosesEachWay() throws Exception {
        MainActivity main = launch().get();
        // The settings item exists in the view tree only while the menu is open, so its presence
        // tells whether the menu shows.
        View menu = titleButton(main, R.string.menu);
        menu.performClick();
        assertNotNull(main.findViewById(R.id.menu_settings));
        menu.performClick();
        assertNull(main.findViewById(R.id.menu_settings));

        menu.performClick();
        // Back with the menu open only closes the menu; the activity must not finish.
        main.onBackPressed();
        assertNull(main.findViewById(R.id.menu_settings));
        assertFalse(main.isFinishing());

        menu.performClick();
        main.findViewById(R.id.right_padding_menu).performClick();
        assertNull(main.findViewById(R.id.menu_settings));

        menu.performClick();
        long now = SystemClock.uptimeMillis();
        // A swipe from x = 300 to x = 40 with y moving 5 pixels, 260 pixels leftward within 100
        // ms, must close the menu.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 40, 305, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 40, 305, 0));
        assertNull(main.findViewById(R.id.menu_settings));
    }

    @Test
    public void sideMenuItemsDoTheirJobs() throws Exception {
        MainActivity main = launch().get();
        View menu = titleButton(main, R.string.menu);
        // Each item must close the menu and start one intent; the intents are kept in the same
        // order as the items.
        int[] items = {R.id.menu_settings, R.id.menu_share, R.id.menu_five_star, R.id.menu_feedback, R.id.menu_storage_analysis};
        ArrayList<Intent> started = new ArrayList<Intent>();
        for (int item : items) {
            menu.performClick();
            main.findViewById(item).performClick();
            assertNull(main.findViewById(R.id.menu_settings));
            started.add(shadowOf(main).getNextStartedActivity());
        }
        assertEquals(PrefsActivity.class.getName(), started.get(0).getComponent().getClassName());
        // The share intent is carried in the started intent's EXTRA_INTENT extra rather than being
        // started directly.
        Intent share = started.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://play.google.com/store/apps/details?id="));
        assertEquals(Intent.ACTION_VIEW, started.get(2).getAction());
        assertTrue(started.get(2).getDataString().startsWith("market://details?id="));
        assertEquals("mailto:", started.get(3).getDataString());
        assertEquals(StorageAnalysisActivity.class.getName(), started.get(4).getComponent().getClassName());

        menu.performClick();
        main.findViewById(R.id.menu_about).performClick();
        assertEquals("Valvorio File Manager 1.0", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dMessage));

        menu.performClick();
        main.findViewById(R.id.menu_cloud).performClick();
        assertEquals("Cloud storage", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entry 3 of the cloud list is Box, which is not connected here, so choosing it shows the
        // connect question.
        choices.performItemClick(choices.getChildAt(3), 3, 3);
        assertEquals("Box is not connected. Connect now?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dMessage));
    }

    /** The settings screen that the main screen started, shown over it. */
    private static ActivityController<PrefsActivity> settings(ActivityController<MainActivity> main) {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup();
        main.stop();
        return prefs;
    }

    /** Back from the settings to the main screen, which starts itself anew when it shows again. */
    private static ActivityController<MainActivity> back(ActivityController<MainActivity> main, ActivityController<PrefsActivity> prefs) {
        // Replays the return: the settings go back and pause, the main screen restarts and
        // resumes, then the settings stop and are destroyed.
        prefs.get().onBackPressed();
        prefs.pause();
        main.restart().start().resume();
        prefs.stop().destroy();
        // On showing again the main screen finishes itself and starts a fresh MainActivity; that
        // started intent builds the screen that is returned.
        assertTrue(main.get().isFinishing());
        return Robolectric.buildActivity(MainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(ActivityController<PrefsActivity> prefs, String key) throws Exception {
        ListView list = prefs.get().getListView();
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the preference object, not by title, and the first
            // match is clicked.
            if (list.getAdapter().getItem(i) == prefs.get().findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static ActivityController<PrefsActivity> openSettings(ActivityController<MainActivity> main) {
        titleButton(main.get(), R.string.menu).performClick();
        main.get().findViewById(R.id.menu_settings).performClick();
        return settings(main);
    }

    @Test
    public void settingsChangeWhatTheMainScreenShowsAndConnectAndDisconnectClouds() throws Exception {
        // Holiday holds one png and one jpg; once the image types are set to "jpg", the images
        // screen must count only one item in that folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "Holiday");
        folder.mkdirs();
        Files.write(new File(folder, "a.png").toPath(), new byte[8]);
        Files.write(new File(folder, "b.jpg").toPath(), new byte[8]);
        ActivityController<MainActivity> main = launch();
        ActivityController<PrefsActivity> prefs = openSettings(main);
        // Tapping the OneDrive switch turns its row off, and tapping analytics opts the app out,
        // both checked after the return.
        tap(prefs, "enable_showm_onedrive");
        tap(prefs, "analytics");
        tap(prefs, "images_types");
        ((EditTextPreference) prefs.get().findPreference("images_types")).getEditText().setText("jpg");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping the connect preferences starts both connections; the test waits for both stored
        // account names before going on.
        tap(prefs, "connect_google_drive");
        tap(prefs, "connect_dropbox");
        PrefsActivity screen = prefs.get();
        waitFor(() -> FileUtils.getStringPref(screen, "google_drive_username", null) != null
                && FileUtils.getStringPref(screen, "dropbox_connected_name", null) != null);
        assertEquals("Local account", prefs.get().findPreference("connect_dropbox").getSummary().toString());

        main = back(main, prefs);
        assertEquals(View.GONE, main.get().findViewById(R.id.onedrive).getVisibility());
        assertTrue(GoogleAnalytics.getInstance(main.get()).getAppOptOut());
        TextView drive = main.get().findViewById(R.id.google_drive_text_space);
        waitFor(() -> drive.getText().length() > 0);
        assertEquals(quota("googledrive", 0), drive.getText().toString());
        main.get().findViewById(R.id.imageView1).performClick();
        AdapterView<?> folders = Screens.<ImagesListActivity>next(main.get()).findViewById(R.id.folder_file_lock_list);
        waitFor(() -> folders.getAdapter().getCount() == 1);
        // The single folder row reads "1 items", since only b.jpg matches the image types now set.
        assertEquals("1 items", text(folders.getAdapter().getView(0, null, folders), R.id.description));

        prefs = openSettings(main);
        // Tapping the connect preferences of connected clouds disconnects them, so Dropbox's
        // summary reads "is not connected".
        tap(prefs, "connect_google_drive");
        tap(prefs, "connect_dropbox");
        assertEquals("is not connected", prefs.get().findPreference("connect_dropbox").getSummary().toString());
        main = back(main, prefs);
        // The disconnected Google Drive row is greyed, and tapping Dropbox asks to connect again.
        assertTrue(((ColorDrawable) main.get().findViewById(R.id.google_drive).getBackground()).getColor() == main.get().getResources().getColor(R.color.f_color_24));
        main.get().findViewById(R.id.dropbox).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dMessage).startsWith("Dropbox is not connected"));
    }

    @Test
    public void backLeavesAndResetsTheCountersExitFinishesAndReturningResumesAWaitingTransfer() throws Exception {
        // The counters start non-zero so the test can see back reset them both to 0.
        AppGlobals.interstitialsShown = 3;
        AppGlobals.backStackIndex = 2;
        MainActivity main = launch().get();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(0, AppGlobals.interstitialsShown);
        assertEquals(0, AppGlobals.backStackIndex);

        MainActivity other = launch().get();
        titleButton(other, R.string.exit).performClick();
        assertTrue(other.isFinishing());

        ActivityController<MainActivity> controller = launch();
        // With no transfer running and no stored summary, launching starts no other screen.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        ArrayList<String> summary = new ArrayList<String>();
        summary.add("Completed successfully");
        // A summary stored under "show_sumary" counts as a waiting transfer, so bringing the main
        // screen back to the front starts UploadDownloadActivity.
        FileUtils.saveList(summary, controller.get(), "show_sumary");
        controller.pause().stop().restart().start().resume();
        assertEquals(UploadDownloadActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
