/*
 * Checks the category screens that the main screen's icons open: images (imageView1), music
 * (imageView2), video (imageView3), documents (imageView4), apps (imageView5) and APK files
 * (imageView6). Each test writes files under Robolectric's external storage, opens a screen from a
 * fresh MainActivity, waits for its list to fill and checks what it shows and starts.
 * selectionJobs runs the shared select-bar checks, and its Dropbox copy goes into a temporary
 * folder named by the cloud.root property. The app tests install made packages through
 * ShadowPackageManager, and the APK test packs real APKs with the aapt tool.
 */
package com.valvorio.filemanager.managefiles;

import static com.valvorio.filemanager.managefiles.FileManagerTest.chooserTarget;
import static com.valvorio.filemanager.Screens.transfer;
import static com.valvorio.filemanager.Screens.click;
import static com.valvorio.filemanager.Screens.dialogText;
import static com.valvorio.filemanager.Screens.menu;
import static com.valvorio.filemanager.Screens.names;
import static com.valvorio.filemanager.Screens.select;
import static com.valvorio.filemanager.Screens.write;
import static com.valvorio.filemanager.Screens.next;
import static com.valvorio.filemanager.Screens.tap;
import static com.valvorio.filemanager.Screens.toFront;
import static com.valvorio.filemanager.Screens.text;
import static com.valvorio.filemanager.Screens.texts;
import static com.valvorio.filemanager.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.valvorio.filemanager.MainActivity;
import com.valvorio.filemanager.R;
import com.valvorio.filemanager.Screens;
import com.valvorio.filemanager.manage.AudioPlayService;
import com.valvorio.filemanager.manage.AudioPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

/** The jobs of the category screens that the main screen's icons open. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * Holds the cloud folders; JUnit removes it after each test, so each copy lands in an empty
     * tree.
     */
    @Rule
    public TemporaryFolder clouds = new TemporaryFolder();

    /**
     * Robolectric's external storage, where every made file goes and where the category screens
     * look.
     */
    private final File sd = Environment.getExternalStorageDirectory();

    /**
     * Opens the screen behind the icon from a new MainActivity; T is taken from the variable the
     * caller assigns the result to.
     */
    private static <T extends Activity> T open(int icon) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.OnClickMainIcon(main.findViewById(icon));
        return next(main);
    }

    /** Calls the screen's click handler, as its layout's onClick does. */
    private static void call(Activity screen, String handler) throws Exception {
        // The (View) cast passes null as the one argument; a bare null would be taken as the whole
        // argument array, and invoke would then find no argument for the one-parameter handler.
        screen.getClass().getMethod(handler, View.class).invoke(screen, (View) null);
    }

    /**
     * The select bar's jobs on a category list: details, share, open with (when the screen offers
     * it) and copy to Dropbox of the first file, then its rename, then the second file's delete,
     * whose confirmation Back closes first.
     */
    private void selectionJobs(Activity screen, AdapterView<?> list, File first, String renamed, File second, String openType) throws Exception {
        select(screen, first.getName());
        menu(screen, R.id.menu_details);
        // Both lines are checked as substrings, so other lines in the details can change without
        // breaking this check.
        assertTrue(dialogText(R.id.dMessage).contains("Name: " + first.getName() + "\n") && dialogText(R.id.dMessage).contains("Path: " + first.getPath()));
        menu(screen, R.id.menu_share);
        assertEquals(Uri.fromFile(first), chooserTarget(screen).getParcelableExtra(Intent.EXTRA_STREAM));
        if (openType != null) {
            // menu_zip is the item this test uses for open with; screens that do not offer it pass
            // a null openType.
            menu(screen, R.id.menu_zip);
            Intent view = chooserTarget(screen);
            assertEquals(Uri.fromFile(first) + " " + openType, view.getData() + " " + view.getType());
        }

        // cloud.root points the cloud copies at the temporary folder, where the check below looks
        // for dropbox/ and the file name.
        System.setProperty("cloud.root", clouds.getRoot().getPath());
        Screens.connect("connect_dropbox");
        menu(screen, R.id.menu_copy_to_cloud);
        // Item 2 of the cloud choice dialog is taken as Dropbox, the one connected just above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        PickFolder picker = next(screen);
        transfer(picker);
        assertTrue(new File(clouds.getRoot(), "dropbox/" + first.getName()).exists());

        menu(screen, R.id.menu_rename);
        // The rename dialog is the latest one shown: the new name is typed into editText1 and
        // button1 confirms it.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText(renamed);
        rename.findViewById(R.id.button1).performClick();
        assertTrue(new File(first.getParent(), renamed).exists());
        // names joins names with ", ", so wrapping both sides in ", " matches whole names only;
        // "c.mp3" will not match inside "abc.mp3".
        waitFor(() -> (", " + names(list) + ", ").contains(", " + renamed + ", "));

        select(screen, second.getName());
        menu(screen, R.id.menu_delete);
        waitFor(() -> texts(screen).contains("Delete these items?\n" + second.getName()));
        // Back must close the confirmation without deleting anything, so the second open and
        // OnClickDelete are what remove the file.
        screen.onBackPressed();
        assertFalse(texts(screen).contains("Delete these items?"));
        menu(screen, R.id.menu_delete);
        waitFor(() -> texts(screen).contains("Delete these items?\n" + second.getName()));
        call(screen, "OnClickDelete");
        // The check passes only when both the file on disk and its row are gone.
        waitFor(() -> !second.exists() && !(", " + names(list) + ", ").contains(", " + second.getName() + ", "));
    }

    @Test
    public void musicListsOpensInThePlayerAndActsOnTheAudioFiles() throws Exception {
        File song = write(new File(sd, "Songs/a.mp3"), new byte[1000]);
        File other = write(new File(sd, "Songs/b.wav"), new byte[1000]);
        MusicListDetailActivity music = open(R.id.imageView2);
        AdapterView<?> list = music.findViewById(R.id.folder_file_lock_list);
        // A .wav file counts as music along with the .mp3, and the two come sorted by name.
        waitFor(() -> names(list).equals("a.mp3, b.wav"));
        // OnClickSortGrid shows the same two files in the grid; OnClickSortList switches back, so
        // selectionJobs works on the list.
        music.OnClickSortGrid(null);
        AdapterView<?> grid = music.findViewById(R.id.folder_file_lock_grid);
        assertEquals(View.VISIBLE + " a.mp3, b.wav", grid.getVisibility() + " " + names(grid));
        music.OnClickSortList(null);

        click(list, "a.mp3");
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
        // The click also leaves the clicked path in AudioPlayService.audioFileLocation.
        assertEquals(song.getPath(), AudioPlayService.audioFileLocation);
        selectionJobs(music, list, song, "c.mp3", other, "audio/*");
    }

    @Test
    public void videoListsOpensInThePlayerAndActsOnTheVideoFiles() throws Exception {
        File clip = write(new File(sd, "Movies/clip.mp4"), new byte[1000]);
        File film = write(new File(sd, "Movies/film.avi"), new byte[1000]);
        VideoListDetailActivity video = open(R.id.imageView3);
        AdapterView<?> list = video.findViewById(R.id.folder_file_lock_list);
        waitFor(() -> names(list).equals("clip.mp4, film.avi"));

        click(list, "clip.mp4");
        // The clip opens in a screen whose videoView1 holds the file's path.
        assertEquals(clip.getPath(), shadowOf((VideoView) next(video).findViewById(R.id.videoView1)).getVideoPath());
        selectionJobs(video, list, clip, "trip.mp4", film, "video/*");
    }

    @Test
    public void documentsOpenByTheirTypeAndTakeTheSelectionJobs() throws Exception {
        File readme = write(new File(sd, "Docs/readme.txt"), new byte[1000]);
        write(new File(sd, "Docs/page.html"), new byte[1000]);
        File report = write(new File(sd, "Docs/report.pdf"), new byte[1000]);
        DocsListDetailActivity docs = open(R.id.imageView4);
        AdapterView<?> list = docs.findViewById(R.id.folder_file_lock_list);
        waitFor(() -> names(list).equals("page.html, readme.txt, report.pdf"));

        click(list, "readme.txt");
        // Text and HTML files open in a screen titled with the file name.
        assertEquals("readme.txt", text(next(docs).getWindow().getDecorView(), R.id.titletext));
        click(list, "page.html");
        assertEquals("page.html", text(next(docs).getWindow().getDecorView(), R.id.titletext));
        click(list, "report.pdf");
        // A PDF instead offers a choice, and its general entry sends the file to the system
        // chooser.
        tap(R.id.general);
        assertEquals(Uri.fromFile(report), chooserTarget(docs).getData());
        selectionJobs(docs, list, readme, "todo.txt", report, "text/plain");
    }

    /** The size of the picture the image view shows, "none" before one is decoded. */
    private static String picture(ImageView view) {
        // Any other drawable, or no drawable at all, counts as "none".
        Bitmap shown = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return shown == null ? "none" : shown.getWidth() + "x" + shown.getHeight();
    }

    private static String picture(AdapterView<?> list, int row, int id) {
        // Builds a fresh row view with nothing to reuse, so the check reads the adapter's current
        // state rather than a child that is already laid out.
        return picture((ImageView) list.getAdapter().getView(row, null, list).findViewById(id));
    }

    @Test
    public void imagesOfAFolderShowThumbnailsTakeTheSelectionJobsAndTheCrumbLeadsHome() throws Exception {
        File beach = write(new File(sd, "Holiday/beach.png"), new byte[0]);
        File sea = write(new File(sd, "Holiday/sea.png"), new byte[0]);
        File wave = write(new File(sd, "Holiday/wave.png"), new byte[0]);
        for (File image : new File[] {beach, sea, wave}) {
            // The empty files are replaced by 40x30 PNGs, the size the thumbnail checks expect.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.OnClickMainIcon(main.findViewById(R.id.imageView1));
        // The folder screen is kept as a controller, so it can be paused, stopped and restarted at
        // the end.
        ActivityController<ImagesListActivity> folders = Robolectric.buildActivity(ImagesListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AdapterView<?> list = folders.get().findViewById(R.id.folder_file_lock_list);
        waitFor(() -> names(list).equals("Holiday"));
        click(list, "Holiday");
        ImagesListDetailActivity images = next(folders.get());

        // The grid shows first, with the button that switches to the list
        AdapterView<?> grid = images.findViewById(R.id.folder_file_lock_grid);
        waitFor(() -> names(grid).equals("beach.png, sea.png, wave.png"));
        // Thumbnails may decode after the names appear, so the test waits for the picture
        // separately.
        waitFor(() -> picture(grid, 0, R.id.imageView1).equals("40x30"));
        // Position and id 2 are wave.png, the third file in name order.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        ImageDetailActivity image = next(images);
        assertEquals("wave.png 40x30", text(image.getWindow().getDecorView(), R.id.titletext) + " " + picture(image.findViewById(R.id.imageView1)));
        // button2, then the dialog's button1, deletes the shown picture, and the file must be gone
        // at once.
        image.findViewById(R.id.button2).performClick();
        tap(R.id.button1);
        assertFalse(wave.exists());
        // Once it is back in front, the grid drops the deleted picture.
        toFront(images);
        waitFor(() -> names(grid).equals("beach.png, sea.png"));
        images.findViewById(R.id.imageButton1).performClick();
        AdapterView<?> rows = images.findViewById(R.id.folder_file_lock_list);
        // imageButton1 switches to the list, and row 1 (sea.png) must show its 40x30 thumbnail in
        // the icon view.
        waitFor(() -> picture(rows, 1, R.id.icon).equals("40x30"));

        // Images pass no openType, so this screen gets no open-with check.
        selectionJobs(images, rows, beach, "shore.png", sea, null);
        ((ViewGroup) images.findViewById(R.id.path)).getChildAt(0).findViewById(R.id.path_text).performClick();
        // The first crumb finishes the images screen, and the folder screen finishes once it is
        // restarted, which leads back to the main screen.
        assertTrue(images.isFinishing());
        folders.pause().stop().restart();
        assertTrue(folders.get().isFinishing());
    }

    /** What a category list shows, opened from its icon on the main screen. */
    private static String listed(int icon) throws Exception {
        AdapterView<?> list = ((Activity) open(icon)).findViewById(R.id.folder_file_lock_list);
        // Waits only until an adapter is set, then reads the names it holds at that moment.
        waitFor(() -> list.getAdapter() != null);
        return names(list);
    }

    @Test
    public void eachListTakesTheExtensionsOfItsKind() throws Exception {
        // Thirteen files in one folder: each list must take only its own extensions, whatever
        // their case, as B.MP3 shows.
        for (String name : "a.mp3 B.MP3 c.m4a d.mp4 e.avi f.3gp g.txt h.pdf i.html j.png k.gif l.zip m.xyz".split(" ")) {
            write(new File(sd, "Mixed/" + name), new byte[10]);
        }
        // d.mp4 appears in both the music list and the video list, while l.zip and m.xyz appear in
        // no list.
        assertEquals("a.mp3, B.MP3, c.m4a, d.mp4", listed(R.id.imageView2));
        assertEquals("d.mp4, e.avi, f.3gp", listed(R.id.imageView3));
        assertEquals("g.txt, h.pdf, i.html", listed(R.id.imageView4));
        AdapterView<?> folders = ((Activity) open(R.id.imageView1)).findViewById(R.id.folder_file_lock_list);
        waitFor(() -> folders.getAdapter().getCount() == 1);
        // The images screen lists folders, so Mixed is its only row, counting its two pictures,
        // j.png and k.gif.
        assertEquals("2 items", text(folders.getAdapter().getView(0, null, folders), R.id.description));
    }

    /** Sorts the list from the title bar's menu by size, then by name, and tells the orders. */
    private static String sorted(Activity screen, AdapterView<?> list) throws Exception {
        menu(screen, R.id.menu_sort_by_size);
        String bySize = names(list);
        menu(screen, R.id.menu_sort_by_name);
        // Returns the size order and then the name order, for example "Notes, Apple / Apple,
        // Notes" when Notes is the smaller file.
        return bySize + " / " + names(list);
    }

    /** Clicks the row and, in the dialog it opens, the item. */
    private static void act(AdapterView<?> list, int row, int item) {
        // Idling first lets the list lay out its rows, since getChildAt returns only views already
        // attached.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(row), row, row);
        // The latest dialog is the one the row click just opened.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /** A user's app whose APK is a made file of the size, for installPackage. */
    private PackageInfo app(String packageName, String label, int size) throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.versionName = "1.2";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.nonLocalizedLabel = label;
        // The APK's byte size is what the list shows and sorts by; 1000 bytes shows as "0.0 MB".
        app.applicationInfo.publicSourceDir = write(new File(sd, "app/" + packageName + "/base.apk"), new byte[size]).getPath();
        return app;
    }

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private static AdapterView<?> apps(AppsActivity apps) throws Exception {
        AdapterView<?> list = apps.findViewById(R.id.listview1);
        waitFor(() -> list.getAdapter() != null && text(apps.getWindow().getDecorView(), R.id.titletext).equals("Apps"));
        return list;
    }

    @Test
    public void appsListsTheUsersAppsSortsSharesAndOpensThem() throws Exception {
        // Apple's APK has 2000 bytes and Notes' has 1000, so size order puts Notes first.
        packages().installPackage(app("org.example.apple", "Apple", 2000));
        PackageInfo notes = app("org.example.notes", "Notes", 1000);
        packages().installPackage(notes);
        ComponentName launch = new ComponentName("org.example.notes", "org.example.notes.Main");
        packages().addActivityIfNotPresent(launch);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only Notes gets a launcher activity, so opening it has a component to start.
        packages().addIntentFilterForActivity(launch, launcher);

        AppsActivity apps = open(R.id.imageView5);
        AdapterView<?> list = apps(apps);
        assertEquals("Notes, Apple / Apple, Notes", sorted(apps, list));
        // After the name sort, row 1 is Notes, showing its label, size and version "1.2".
        assertEquals("Notes\n0.0 MB | 1.2\n", texts(list.getAdapter().getView(1, null, list)));
        // textView1 in the row's dialog shares the APK through the chooser, and textView2 starts
        // the launcher activity.
        act(list, 1, R.id.textView1);
        assertEquals(Uri.fromFile(new File(notes.applicationInfo.publicSourceDir)), chooserTarget(apps).getParcelableExtra(Intent.EXTRA_STREAM));
        act(list, 1, R.id.textView2);
        assertEquals(launch, shadowOf(apps).getNextStartedActivity().getComponent());
    }

    @Test
    public void appsLeaveOutSystemAppsThisAppAndPackagesWithoutAnApk() throws Exception {
        packages().installPackage(app("org.example.notes", "Notes", 1000));
        PackageInfo system = app("org.example.clock", "Clock", 1000);
        // Each of these must be left out: a system app, an updated system app, an app whose source
        // dir is a folder, and this app itself with a made APK.
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        PackageInfo updated = app("org.example.maps", "Maps", 1000);
        updated.applicationInfo.flags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        PackageInfo unpacked = app("org.example.split", "Split", 1000);
        unpacked.applicationInfo.publicSourceDir = new File(unpacked.applicationInfo.publicSourceDir).getParent();
        PackageInfo self = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.valvorio.filemanager", 0);
        self.applicationInfo.publicSourceDir = write(new File(sd, "app/self/base.apk"), new byte[1000]).getPath();
        for (PackageInfo app : new PackageInfo[] {system, updated, unpacked, self}) {
            packages().installPackage(app);
        }
        // Only the plain user app remains in the list.
        assertEquals("Notes", names(apps(open(R.id.imageView5))));
    }

    /** An APK that aapt packs from a manifest with the label and version, padded with an asset. */
    private File apk(String name, String label, String version, int padding) throws Exception {
        // The manifest and the asset go into a temporary folder for aapt to read.
        File dir = Files.createTempDirectory("apk").toFile();
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"org.example."
                + name + "\" android:versionName=\"" + version + "\"><application android:label=\"" + label + "\" /></manifest>").getBytes());
        new File(dir, "assets").mkdir();
        byte[] pad = new byte[padding];
        // Seeded random bytes are the same on every run and do not shrink when packed, so the
        // padding decides which APK is larger.
        new Random(1).nextBytes(pad);
        Files.write(new File(dir, "assets/pad").toPath(), pad);
        File apk = write(new File(sd, "Download/" + name + ".apk"), new byte[0]);
        // Needs aapt on the path and the framework resources at that file; -f lets aapt overwrite
        // the empty file just made.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-A", dir + "/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit code from aapt fails the test here.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    @Test
    public void apkFilesListSortInstallShowTheirInfoAndDelete() throws Exception {
        File apple = apk("apple", "Apple", "2.0", 5000);
        File notes = apk("notes", "Notes", "1.2", 10);
        // broken.apk is not a real package: it stays out of the APK list but shows in the folder.
        write(new File(sd, "Download/broken.apk"), new byte[10]);
        ApksActivity apks = open(R.id.imageView6);
        AdapterView<?> list = apks.findViewById(R.id.listview1);
        waitFor(() -> text(apks.getWindow().getDecorView(), R.id.titletext).equals("APK files") && names(list).length() > 0);
        // A padding of 5000 makes Apple larger than Notes, so size order puts Notes first.
        assertEquals("Notes, Apple / Apple, Notes", sorted(apks, list));
        assertEquals("Notes\n0.0 MB | 1.2\n", texts(list.getAdapter().getView(1, null, list)));

        act(list, 1, R.id.install);
        Intent install = chooserTarget(apks);
        // Install sends the file to the chooser with the package-archive type.
        assertEquals(Uri.fromFile(notes) + " application/vnd.android.package-archive", install.getData() + " " + install.getType());
        act(list, 1, R.id.apk_info);
        assertTrue(dialogText(R.id.dMessage).contains("Package: org.example.notes\nVersion: 1.2\nPath: " + notes.getPath()));
        // The info dialog's button1 opens the screen listing all three files in the Download
        // folder.
        tap(R.id.button1);
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> files = ((Activity) next(apks)).findViewById(R.id.folder_file_lock_list);
        waitFor(() -> names(files).equals("apple.apk, broken.apk, notes.apk"));

        // After the name sort, row 0 is Apple, and delete removes both its file and its row.
        act(list, 0, R.id.delete);
        assertFalse(apple.exists());
        waitFor(() -> names(list).equals("Notes"));
    }
}
