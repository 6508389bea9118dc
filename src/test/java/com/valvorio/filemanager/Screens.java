package com.valvorio.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.valvorio.filemanager.managefiles.PickFolder;
import com.valvorio.filemanager.managefiles.UploadDownloadActivity;
import com.valvorio.filemanager.managefiles.UploadDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

/** Test helpers: wait for background work, follow a started screen, and read what a screen shows. */
public class Screens {

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Builds and shows the activity that the caller started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity caller) throws Exception {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Runs what the system runs on the screen when the screen that it started closes. */
    public static void toFront(Activity screen) {
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(screen);
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(screen);
    }

    /** Clicks the row of the adapter view whose R.id.name shows the name. */
    public static void click(AdapterView<?> view, String name) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            if (name.equals(text(row, R.id.name))) {
                view.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The first text of each row of the adapter view, comma separated. */
    public static String names(AdapterView<?> view) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; view != null && view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            out.append(i > 0 ? ", " : "").append(texts(view.getAdapter().getView(i, null, view)).split("\n")[0]);
        }
        return out.toString();
    }

    /** Waits until the screen's list is loaded and shows these names; returns the list. */
    public static AdapterView<?> rows(Activity screen, String names) throws Exception {
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        View loading = screen.findViewById(R.id.barloading);
        try {
            waitFor(() -> (loading == null || loading.getVisibility() != View.VISIBLE) && names.equals(names(list)));
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + names(list) + (loading != null && loading.isShown() ? " (loading)" : ""));
        }
        return list;
    }

    /** The R.id.description text of each row, separated by "; ". */
    public static String descriptions(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(i > 0 ? "; " : "").append(text(list.getAdapter().getView(i, null, list), R.id.description));
        }
        return out.toString();
    }

    /** The texts of the row, joined by "|". */
    public static String row(AdapterView<?> list, int i) {
        return texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', '|');
    }

    /** Selects the named rows: in select mode where the screen's Select button has one, else by a long press. */
    public static void select(Activity screen, String... names) throws Exception {
        AdapterView<?> list = screen.findViewById(R.id.folder_file_lock_list);
        boolean selectMode = Arrays.stream(screen.getClass().getMethods()).anyMatch(m -> m.getName().equals("OnClickSelectMode"));
        if (selectMode) {
            screen.getClass().getMethod("OnClickSelectMode", View.class).invoke(screen, (View) null);
        }
        String[] shown = names(list).split(", ");
        for (int i = 0; i < shown.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Arrays.asList(names).contains(shown[i])) {
                if (selectMode) list.performItemClick(row, i, i); else list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
            }
        }
    }

    /** Opens the screen's action menu, as its layout's onClick does. */
    public static void showMenu(Activity screen) throws Exception {
        screen.getClass().getMethod("OnClickShowMenu", View.class).invoke(screen, (View) null);
    }

    /** Opens the screen's action menu and taps the item. */
    public static void menu(Activity screen, int item) throws Exception {
        showMenu(screen);
        screen.findViewById(item).performClick();
    }

    /** The shown dialog that holds the view. */
    public static Dialog dialogWith(int id) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view in the shown dialog that holds it. */
    public static void tap(int id) throws Exception {
        dialogWith(id).findViewById(id).performClick();
    }

    /** The text of the dialog's view, its no-break spaces as spaces. */
    public static String dialogText(int id) throws Exception {
        return text(dialogWith(id).getWindow().getDecorView(), id).replace('\u00a0', ' ').trim();
    }

    /** Writes the file, making its folders. */
    public static File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), data).toFile();
    }

    /** Bytes that are the same for the same size. */
    public static byte[] random(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * Connects the clouds in the settings by their connect preferences and leaves the settings, as
     * a user does; a main screen built after this is the one rebuilt on return.
     */
    public static void connect(String... keys) throws Exception {
        ActivityController<PrefsActivity> settings = Robolectric.buildActivity(PrefsActivity.class).setup();
        PrefsActivity prefs = settings.get();
        for (String key : keys) {
            Preference preference = prefs.findPreference(key);
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            waitFor(() -> prefs.getString(R.string.local_account).equals(String.valueOf(preference.getSummary())));
        }
        settings.pause().stop().destroy();
        AppGlobals.restartRequested = false;
    }

    /** Types the text into the field of the dialog that asks for it and confirms it. */
    public static void type(String text) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.editText1) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(text);
        dialog.findViewById(R.id.button1).performClick();
    }

    /** Confirms the folder picked in PickFolder, runs the copy it starts and returns the summary shown, closing it. */
    public static String transfer(PickFolder picker) throws Exception {
        picker.onClickPickFolder(null);
        UploadDownloadActivity screen = next(picker);
        ServiceController<UploadDownloadService> service = Robolectric.buildService(UploadDownloadService.class,
                shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String summary = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dMessage);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (!screen.isFinishing() || FileUtils.getStringList(screen, "show_sumary") != null) {
            throw new AssertionError("the summary stays after OK");
        }
        return summary;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of the shown text views under the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
