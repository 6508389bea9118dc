/*
 * Static helpers that the screens call directly; they keep no state of their own beyond the
 * default preferences, files in the app's private "store" folder and a typeface cached in
 * AppGlobals. Local work runs on java.io Files: searches walk folders recursively and fill a list
 * the caller passes in, copies funnel through copyStream, which closes both streams, and folder
 * copies and deletes recurse per child. SD card writes go through persisted document-tree grants,
 * which requestSdCardAccess asks for and getDocumentFile later resolves paths against. Cloud
 * actions test stored account names and number the clouds 1 Google Drive, 2 OneDrive, 3 Dropbox
 * and 4 Box, both when opening a screen and when handing a copy to PickFolder.
 */
package com.valvorio.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.valvorio.filemanager.managefiles.BoxAnalysisActivity;
import com.valvorio.filemanager.managefiles.DocsListDetailActivity;
import com.valvorio.filemanager.managefiles.ImagesListDetailActivity;
import com.valvorio.filemanager.managefiles.ManagerBoxActivity;
import com.valvorio.filemanager.managefiles.ManagerDropboxActivity;
import com.valvorio.filemanager.managefiles.ManagerGoogleDriveActivity;
import com.valvorio.filemanager.managefiles.ManagerOneDriveActivity;
import com.valvorio.filemanager.managefiles.ManagerSdCardActivity;
import com.valvorio.filemanager.managefiles.MusicListDetailActivity;
import com.valvorio.filemanager.managefiles.OneDriveAnalysisActivity;
import com.valvorio.filemanager.managefiles.PickFolder;
import com.valvorio.filemanager.managefiles.SearchResultActivity;
import com.valvorio.filemanager.managefiles.StorageAnalysisActivity;
import com.valvorio.filemanager.managefiles.VideoListDetailActivity;

import net.lingala.zip4j.ZipFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: preferences, stored lists, fonts, dialogs, sizes, storage
 * roots and file search, intents that open or share files, copy/delete/zip, SD card document
 * access and the main screen's actions.
 */
public class FileUtils {

    /**
     * Request code for the document-tree picker, by which the calling activity can tell this
     * result apart in onActivityResult.
     */
    private static final int REQUEST_SD_CARD_ACCESS = 42;

    // ---- preferences (the default SharedPreferences)

    private static SharedPreferences prefs(Context ctx) {
        // Every preference helper below shares this one default file, so a key means the same
        // thing on every screen.
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean getBooleanPref(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        // commit writes to disk on the calling thread before returning, unlike apply; its success
        // result is dropped here and in the other setters.
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    public static int getIntPref(Context ctx, String key, int def) {
        return prefs(ctx).getInt(key, def);
    }

    public static void putIntPref(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).commit();
    }

    public static String getStringPref(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    public static void setStringPreference(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }

    // ---- stored string lists: one file per list in getDir("store"), one entry a line

    public static void saveList(ArrayList<String> list, Context ctx, String name) {
        try {
            // FileWriter without append replaces the whole stored list each time. An entry holding
            // a line break would come back as several entries, since getStringList splits on
            // lines. Any write error is swallowed.
            FileWriter writer = new FileWriter(new File(ctx.getDir("store", Context.MODE_PRIVATE), name));
            for (String entry : list) {
                writer.write(entry + "\n");
            }
            writer.close();
        } catch (Exception e) {
        }
    }

    /** Returns the stored list, or null when none is stored. */
    public static ArrayList<String> getStringList(Context ctx, String name) {
        try {
            // A missing or unreadable file throws and gives null, while a stored empty list reads
            // back as an empty list, so callers can tell never saved from saved empty.
            BufferedReader reader = new BufferedReader(new FileReader(new File(ctx.getDir("store", Context.MODE_PRIVATE), name)));
            ArrayList<String> list = new ArrayList<String>();
            String line;
            // readLine drops the line ending, so the newline saveList writes after the last entry
            // adds no empty entry.
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
            reader.close();
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- fonts, dialogs, feedback

    public static void applyFont(TextView view, Context ctx) {
        // The font is read from assets only on the first call; later calls reuse the typeface kept
        // in AppGlobals.typeface.
        if (AppGlobals.typeface == null) {
            AppGlobals.typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/Exo2_Regular.ttf");
        }
        view.setTypeface(AppGlobals.typeface);
    }

    /** A dialog with the given layout and no title; the caller fills and shows it. */
    public static Dialog createDialog(Context ctx, int layout, boolean cancelable) {
        Dialog dialog = new Dialog(ctx);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // window feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /** Shows an HTML message with an OK button; links can be followed when clickableLinks is set. */
    public static Dialog showInfoDialog(Activity activity, String html, boolean cancelable, boolean clickableLinks) {
        final Dialog dialog = createDialog(activity, R.layout.custom_dialog_22, cancelable);
        ((TextView) dialog.findViewById(R.id.app_name)).setText(R.string.app_name);
        TextView message = (TextView) dialog.findViewById(R.id.dMessage);
        message.setText(Html.fromHtml(html));
        if (clickableLinks) {
            // Without LinkMovementMethod the links produced by Html.fromHtml are drawn but don't
            // react to taps.
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
        Button ok = (Button) dialog.findViewById(R.id.button1);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Unlike createDialog's result, this one is already shown when returned; the OK button
        // dismisses it.
        dialog.show();
        return dialog;
    }

    public static void vibrate(int milliseconds, Context ctx) {
        // Any failure, such as a missing vibrator service or permission, is caught, so a call
        // never throws.
        try {
            ((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
        } catch (Exception e) {
        }
    }

    public static Animation loadRemoveAnimation(Context ctx) {
        return AnimationUtils.loadAnimation(ctx, R.anim.fade_out_500);
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    public static int parseInt(String text, int def) {
        try {
            // Trims first; null, non-digits and values outside the int range all land in the catch
            // and give def. For example, " 42 " gives 42 and "3000000000" gives def.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    // ---- sizes and storage

    /**
     * Parses a Dropbox client_modified time such as 2000-01-01T10:20:30Z in a fixed US locale, so
     * the device locale does not matter. android.icu is missing below API 24; java.text reads it
     * there.
     */
    public static Date parseDropboxDate(String text) throws ParseException {
        String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        // Both branches parse with the same pattern and throw ParseException on text that doesn't
        // fit it.
        return Build.VERSION.SDK_INT >= 24 ? new android.icu.text.SimpleDateFormat(pattern, Locale.US).parse(text) : new java.text.SimpleDateFormat(pattern, Locale.US).parse(text);
    }

    /** Formats a byte count with the pattern and a unit, e.g. 1536 with "#,##0.#" gives "1.5 KB". */
    public static String formatSize(long size, String pattern) {
        // The guard is needed because log10 of 0 is negative infinity, which casts to
        // Integer.MIN_VALUE and would index units out of range; negative sizes also print as "0
        // B".
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The group is the power of 1024 that fits. 5,000,000 gives a log ratio of 2.23, so group
        // 2, and 5,000,000 / 1,048,576 = 4.77 is shown as "4.8 MB" with "#,##0.#". Because of the
        // min, sizes of 1024^5 and above stay in TB.
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat(pattern).format(size / Math.pow(1024, group)) + " " + units[group];
    }

    public static long getFolderSize(File file) {
        // A plain file, or a path that doesn't exist (length 0), ends the recursion.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles is null for an unreadable folder, which then counts as 0 bytes.
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    public static long getTotalSpace(Context ctx, String path) {
        // StatFs throws for a path that isn't mounted or doesn't exist, and that case reports 0,
        // as in getFreeSpace. Block count times block size is computed in long, so large volumes
        // don't overflow int.
        try {
            StatFs stat = new StatFs(path);
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getFreeSpace(Context ctx, String path) {
        try {
            StatFs stat = new StatFs(path);
            // Available blocks are those an app may use, which can be fewer than the free blocks
            // the system keeps in reserve.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The primary external storage, then each secondary volume that the app can see. */
    public static ArrayList<String> getStorageRoots(Context ctx) {
        ArrayList<String> roots = new ArrayList<String>();
        // The primary storage is added first, so it leads the list whatever the other volumes are.
        roots.add(Environment.getExternalStorageDirectory().getPath());
        File[] dirs = ctx.getExternalFilesDirs(null);
        if (dirs != null) {
            // The first app directory lies on the primary storage; each other one on a volume
            // of its own, under <volume>/Android/data/<package>.
            for (int i = 1; i < dirs.length; i++) {
                // An entry is null for a volume that is currently unavailable.
                if (dirs[i] != null) {
                    String path = dirs[i].getPath();
                    int index = path.indexOf("/Android/data/");
                    // Example: /storage/XXXX-XXXX/Android/data/<pkg>/files is cut at the marker to
                    // /storage/XXXX-XXXX. index > 0 drops paths without the marker (-1), and the
                    // contains test keeps a root from being listed twice.
                    if (index > 0 && !roots.contains(path.substring(0, index))) {
                        roots.add(path.substring(0, index));
                    }
                }
            }
        }
        return roots;
    }

    public static boolean isInternalPath(Context ctx, String path) {
        // A plain prefix test against the primary storage path, so a secondary volume root from
        // getStorageRoots counts as not internal.
        return path.startsWith(Environment.getExternalStorageDirectory().getPath());
    }

    public static boolean isNetworkAvailable(Context ctx) {
        try {
            NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // getActiveNetworkInfo is null when no network is active, which counts as offline.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    // ---- file search

    /** Finds a find binary for the shell search and stores its path as "findpath". */
    public static boolean detectFindPath(Context ctx) {
        // The two locations are tried in order and the first that exists wins; when neither
        // exists, the stored "findpath" is left as it was.
        for (String path : new String[]{"/system/bin/find", "/system/xbin/find"}) {
            if (new File(path).exists()) {
                setStringPreference(ctx, "findpath", path);
                return true;
            }
        }
        return false;
    }

    /** The find arguments that select files with one of the extensions in a comma list. */
    public static String buildFindArgs(String extensions) {
        return "-type f " + findExtensionTest(extensions);
    }

    private static String findExtensionTest(String extensions) {
        // The group is escaped for a shell: "jpg, png" becomes \( -iname '*.jpg' -o -iname '*.png'
        // \), so extensions match regardless of case and -o joins the alternatives, appearing only
        // between tests.
        StringBuilder test = new StringBuilder("\\(");
        String[] exts = extensions.split(",");
        for (int i = 0; i < exts.length; i++) {
            test.append(i == 0 ? "" : " -o").append(" -iname '*.").append(exts[i].trim()).append("'");
        }
        return test.append(" \\)").toString();
    }

    /**
     * The find arguments of a search: the name test (matchOption 0: name contains the text, 1:
     * name is the text; "*" matches every name), then the extensions ("*" for any).
     */
    public static String buildFindPattern(String text, String extensions, int matchOption) {
        // A single quote is escaped the shell way by closing the quote, adding an escaped quote
        // and reopening it: a'b becomes a'\''b inside the quoted name.
        String name = text.replace("'", "'\\''");
        // "*" stays bare for either option instead of becoming "***". Example: text cat, option 0
        // and extensions pdf give -type f -iname '*cat*' \( -iname '*.pdf' \).
        String pattern = "-type f -iname '" + (name.equals("*") || matchOption == 1 ? name : "*" + name + "*") + "'";
        // An empty or "*" extension list adds no type test, so any file type passes.
        return extensions.equals("*") || extensions.equals("") ? pattern : pattern + " " + findExtensionTest(extensions);
    }

    /** ".ext" entries of a comma list of extensions. */
    public static ArrayList<String> extensionList(String extensions, Context ctx) {
        ArrayList<String> list = new ArrayList<String>();
        for (String ext : extensions.split(",")) {
            // Blank entries, such as those from a trailing comma, are dropped: "JPG, png," gives
            // .jpg and .png.
            if (ext.trim().length() > 0) {
                list.add("." + ext.trim().toLowerCase(Locale.US));
            }
        }
        return list;
    }

    /** Adds to found every file under root whose name ends with one of the extensions. */
    public static ArrayList<String> findFiles(File root, ArrayList<String> extensions, ArrayList<String> found) {
        // "*" matches every name, so only the extension test decides.
        return searchFiles("*", root, extensions, found, 0);
    }

    /** Adds to found every file under start whose name matches the text and, if given, an extension. */
    public static ArrayList<String> searchFiles(String text, File start, ArrayList<String> extensions, ArrayList<String> found, int matchOption) {
        // listFiles is null for a file or an unreadable folder, which ends this branch and returns
        // found unchanged. found is filled in place, and the same list is returned.
        File[] children = start.listFiles();
        if (children == null) {
            return found;
        }
        // The needle and each name are lowercased with Locale.US, so matching ignores case. The
        // extensions must already be lowercase and include the dot, as extensionList makes them.
        String needle = text.toLowerCase(Locale.US);
        for (File child : children) {
            // Every folder is descended into whatever its name; only files are added, never
            // folders.
            if (child.isDirectory()) {
                searchFiles(text, child, extensions, found, matchOption);
                continue;
            }
            String name = child.getName().toLowerCase(Locale.US);
            // "*" matches any name. matchOption 1 needs the whole name and any other value a
            // substring: needle cat matches Concatenate.txt with option 0, but only a file named
            // cat with option 1.
            boolean nameMatches = needle.equals("*") || (matchOption == 1 ? name.equals(needle) : name.contains(needle));
            // A null list accepts every type, while a non-null empty list accepts none, since no
            // endsWith ever sets typeMatches.
            boolean typeMatches = extensions == null;
            if (extensions != null) {
                for (String ext : extensions) {
                    typeMatches |= name.endsWith(ext);
                }
            }
            if (nameMatches && typeMatches) {
                found.add(child.getPath());
            }
        }
        return found;
    }

    /**
     * The Drive files.list query of a search: names containing the text (matchOption 0) or equal
     * to it (1), limited to the extensions of a comma list when one is given.
     */
    public static String buildDriveQuery(String text, String extensions, int matchOption) {
        String query = "trashed=false";
        if (text != null && text.length() > 0) {
            // Backslashes are doubled before quotes are escaped; in the other order, the backslash
            // added for a quote would be doubled too. Example: it's with option 0 gives
            // trashed=false and name contains 'it\'s'.
            query += " and name " + (matchOption == 0 ? "contains" : "=") + " '"
                    + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
        }
        String types = "";
        if (extensions != null) {
            for (String ext : extensions.split(",")) {
                if (ext.trim().length() > 0) {
                    // With "pdf, doc" this becomes (name contains '.pdf' or name contains '.doc')
                    // after the name test. Blank entries are skipped, and a null list adds no type
                    // limit.
                    types += (types.length() > 0 ? " or " : "") + "name contains '." + ext.trim() + "'";
                }
            }
        }
        return types.length() > 0 ? query + " and (" + types + ")" : query;
    }

    // ---- opening and sharing files

    private static void openAs(Context ctx, String path, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), type);
        Intent chooser = Intent.createChooser(intent, ctx.getString(R.string.open_with));
        // NEW_TASK lets a Context that isn't an Activity, such as the application, start the
        // chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
    }

    public static void installApk(Context ctx, String path) {
        openAs(ctx, path, "application/vnd.android.package-archive");
    }

    public static void openAsText(Context ctx, String path) {
        openAs(ctx, path, "text/plain");
    }

    public static void openAsHtml(Context ctx, String path) {
        openAs(ctx, path, "text/html");
    }

    public static void openAsImage(Context ctx, String path) {
        openAs(ctx, path, "image/*");
    }

    public static void openAsAudio(Context ctx, String path) {
        openAs(ctx, path, "audio/*");
    }

    public static void openAsVideo(Context ctx, String path) {
        openAs(ctx, path, "video/*");
    }

    public static void openZip(Context ctx, String path) {
        openAs(ctx, path, "application/zip");
    }

    public static void openPdf(Context ctx, String path) {
        openAs(ctx, path, "application/pdf");
    }

    public static void openWith(Context ctx, String path) {
        openAs(ctx, path, "*/*");
    }

    public static void shareFile(Context ctx, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        Intent chooser = Intent.createChooser(intent, ctx.getString(R.string.share));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
    }

    /** Launches the installed app with the package name. */
    public static void openFile(Context ctx, String packageName) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage is null for a package that isn't installed or has no launcher
        // activity, and then nothing happens.
        if (intent != null) {
            ctx.startActivity(intent);
        }
    }

    // ---- copy, delete, archives

    /** Copies the stream into the other and closes both. */
    public static boolean copyStream(InputStream in, OutputStream out) {
        try {
            // An 8 KB buffer; each pass writes only the bytes actually read, so a short final read
            // isn't padded.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Both streams are closed whether or not the copy worked, so callers hand them over
            // and must not close or reuse them.
            try {
                in.close();
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Renames the file unless another file already has the new name, which the rename would
     * replace; a change of case alone is no such clash.
     */
    public static boolean renameTo(File file, File newFile) {
        // On a case-insensitive volume, renaming a.txt to A.txt finds newFile existing because it
        // is the same file, and the equalsIgnoreCase test lets that rename through. The && keeps
        // renameTo from running when the check fails.
        return (!newFile.exists() || newFile.getName().equalsIgnoreCase(file.getName())) && file.renameTo(newFile);
    }

    /** Copies the file into the folder under its own name. */
    public static boolean copyFile(File source, String destFolder) {
        File target = new File(destFolder, source.getName());
        // Copying a file onto itself would truncate the source when the output stream opens,
        // before anything is read, so that case returns false. A different file of that name
        // already in the folder is overwritten.
        if (target.getAbsoluteFile().equals(source.getAbsoluteFile())) {
            return false;
        }
        try {
            FileInputStream in = new FileInputStream(source);
            // The input is opened first. If the output can't be opened, the inner catch closes the
            // input; once copyStream runs, it closes both.
            try {
                return copyStream(in, new FileOutputStream(target));
            } catch (Exception e) {
                in.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Copies the folder with its contents into destParent, which can't lie inside it. */
    public static boolean copyDirectory(File source, File destParent, Context ctx) {
        if (!source.isDirectory()) {
            // A plain file is copied into destParent under its own name, which also ends the
            // recursion.
            return copyFile(source, destParent.getPath());
        }
        // The added slashes keep /a/bc from counting as inside /a/b, while a destParent equal to
        // source or below it is refused. Copying a folder into itself would keep descending into
        // the copies it creates.
        if ((destParent.getAbsolutePath() + "/").startsWith(source.getAbsolutePath() + "/")) {
            return false;
        }
        File target = new File(destParent, source.getName());
        // An existing folder of that name is merged into rather than replaced; if the folder can't
        // be made, the result is false.
        boolean ok = target.isDirectory() || target.mkdirs();
        File[] children = source.listFiles();
        if (children != null) {
            for (File child : children) {
                // &= evaluates both sides, so every child is still copied after a failure, and one
                // failure makes the whole result false.
                ok &= copyDirectory(child, target, ctx);
            }
        }
        return ok;
    }

    public static boolean deleteRecursive(File file, Context ctx) {
        // Children go first because File.delete refuses a non-empty folder; for a plain file
        // listFiles is null and only the delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child, ctx);
            }
        }
        // The children's results are dropped; a child that remains makes this delete fail, and
        // that is the value returned.
        return file.delete();
    }

    /** Empties the folder, keeping the folder itself. */
    public static void clearDirectory(Context ctx, String path) {
        // A missing path or a plain file gives null from listFiles, leaving nothing to do.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child, ctx);
            }
        }
    }

    /** Zips the paths into a new archive beside the first of them; returns its path, or null. */
    public static String createZip(Context ctx, String name, ArrayList<String> paths) {
        try {
            // An empty list throws on get(0), which the catch turns into null. The archive goes in
            // the parent folder of the first path, whatever folders the other paths are in.
            File zip = new File(new File(paths.get(0)).getParentFile(), name);
            ZipFile zipFile = new ZipFile(zip);
            for (String path : paths) {
                File file = new File(path);
                if (file.isDirectory()) {
                    // addFolder stores the folder together with its contents; addFile stores just
                    // the file.
                    zipFile.addFolder(file);
                } else {
                    zipFile.addFile(file);
                }
            }
            zipFile.close();
            return zip.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isZipEncrypted(Context ctx, File zip) {
        try {
            // A file that isn't a readable zip throws and reports false, so false doesn't prove
            // the archive is valid.
            ZipFile zipFile = new ZipFile(zip);
            boolean encrypted = zipFile.isEncrypted();
            zipFile.close();
            return encrypted;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- the app's cache folders

    private static File cacheRoot(Context ctx) {
        File dir = ctx.getExternalCacheDir();
        // The external cache is null while shared storage is unavailable, and the internal cache
        // is the fallback, so the paths below can lie on either.
        return dir != null ? dir : ctx.getCacheDir();
    }

    /** Where opened archives are extracted. */
    public static String getExtractPath(Context ctx) {
        // Neither this nor getCachePath creates the folder; they only build paths.
        return new File(cacheRoot(ctx), "extract").getPath();
    }

    /** Where a cloud file is downloaded to be viewed. */
    public static String getCachePath(Context ctx) {
        return new File(cacheRoot(ctx), "view").getPath();
    }

    /** The transfer cache on external storage, or null when there is none. */
    public static String getCacheFolder(Context ctx) {
        File dir = ctx.getExternalCacheDir();
        // Unlike cacheRoot there is no internal fallback, so callers must handle null.
        return dir == null ? null : dir.getPath();
    }

    public static String getDefaultCacheFolder(Context ctx) {
        return ctx.getCacheDir().getPath();
    }

    /** Deletes the downloads viewed on a cloud screen that is being left. */
    public static void beforeExit(Context ctx) {
        // Only the contents of the view folder are deleted; the folder itself and the extract
        // folder stay.
        clearDirectory(ctx, getCachePath(ctx));
    }

    // ---- SD card access

    /** Probes the folder by creating and deleting the file at path, unless a file is there. */
    public static boolean canWriteFile(Context ctx, String path) {
        try {
            File probe = new File(path);
            // An existing file is only asked about, never opened, so the probe can't truncate a
            // real file at path.
            if (probe.exists()) {
                return probe.canWrite();
            }
            FileOutputStream out = new FileOutputStream(probe);
            out.close();
            // True only when both creating and deleting the probe worked; a read-only folder makes
            // the stream constructor throw, which gives false.
            return probe.delete();
        } catch (Exception e) {
            return false;
        }
    }

    public static void requestSdCardAccess(Activity activity) {
        // Needs API 21. The grant comes back to the activity with REQUEST_SD_CARD_ACCESS, and only
        // a grant made persistent shows up later in getPersistedUriPermissions, which
        // getDocumentFile reads.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SD_CARD_ACCESS);
    }

    public static void onSdCardAccessGranted(Activity activity) {
        Toast.makeText(activity, R.string.sd_card_access_granted, Toast.LENGTH_LONG).show();
    }

    /** The document of path inside a granted SD card tree, or null without a grant. */
    public static DocumentFile getDocumentFile(String path, Context ctx) {
        // Read-only grants are skipped, and the first writable tree whose volume holds the path is
        // used.
        for (UriPermission permission : ctx.getContentResolver().getPersistedUriPermissions()) {
            // A tree of a volume is named "<volume id>:"; the volume is mounted as /storage/<volume id>.
            String volume = DocumentsContract.getTreeDocumentId(permission.getUri()).split(":")[0];
            String root = "/storage/" + volume;
            // The added slashes let the volume root itself match and keep /storage/AB from
            // claiming /storage/ABC.
            if (permission.isWritePermission() && (path + "/").startsWith(root + "/")) {
                DocumentFile document = DocumentFile.fromTreeUri(ctx, permission.getUri());
                // Example: /storage/XXXX-XXXX/DCIM/a.jpg leaves /DCIM/a.jpg, which splits into "",
                // DCIM and a.jpg. The empty first part is skipped, and each other part is looked
                // up by a findFile listing of the folder found before it.
                for (String part : path.substring(root.length()).split("/")) {
                    // Once a part isn't found the document becomes null and stays null, so a
                    // missing file or folder yields null.
                    if (document != null && part.length() > 0) {
                        document = document.findFile(part);
                    }
                }
                return document;
            }
        }
        return null;
    }

    public static boolean copyFileToDocument(File source, String destFolder, Context ctx) {
        try {
            // No grant, a missing folder or a failed createFile leaves a null that throws below
            // and is caught as false.
            DocumentFile folder = getDocumentFile(destFolder, ctx);
            DocumentFile target = folder.createFile("*/*", source.getName());
            return copyStream(new FileInputStream(source), ctx.getContentResolver().openOutputStream(target.getUri()));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean copyDirectoryToDocument(File source, DocumentFile destParent, Context ctx) {
        try {
            if (!source.isDirectory()) {
                DocumentFile target = destParent.createFile("*/*", source.getName());
                FileInputStream in = new FileInputStream(source);
                // As in copyFile, the input is closed here only if opening the output fails; after
                // that, copyStream owns both streams.
                try {
                    return copyStream(in, ctx.getContentResolver().openOutputStream(target.getUri()));
                } catch (Exception e) {
                    in.close();
                    return false;
                }
            }
            // A new folder is created under destParent for each source folder; a null result makes
            // this branch false without visiting the children.
            DocumentFile folder = destParent.createDirectory(source.getName());
            boolean ok = folder != null;
            File[] children = source.listFiles();
            if (ok && children != null) {
                for (File child : children) {
                    // &= again copies every child even after a failure.
                    ok &= copyDirectoryToDocument(child, folder, ctx);
                }
            }
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /** The Dropbox client of the connected account, or null when none is connected. */
    public static com.dropbox.core.e.a_2 getDropboxClient(Context ctx) {
        // No stored token means no connected account, so no client is built.
        String token = getStringPref(ctx, "dropbox_access_token", null);
        return token == null ? null : new com.dropbox.core.e.a_2(token);
    }

    // ---- the main screen and its side menu

    public static void initMainScreen(Activity activity) {
        new StorageSummaryLoader(activity).updateStorageInfo();
    }

    public static void shareLink(Activity activity, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void sendFeedback(Activity activity) {
        // mailto: data with no address limits the chooser to mail apps and leaves the recipient
        // empty. With no such app, startActivity throws and a failure toast is shown instead.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
        }
    }

    /** Lets the user pick one of the four clouds and opens it. */
    public static void showCloudMenu(final Activity activity) {
        String[] clouds = {activity.getString(R.string.google_drive), activity.getString(R.string.onedrive),
                activity.getString(R.string.dropbox), activity.getString(R.string.box)};
        new AlertDialog.Builder(activity).setTitle(R.string.cloud_storage).setItems(clouds, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into clouds, so the order of that array and the order of
                // these tests have to stay in step.
                if (which == 0) openGoogleDrive(activity);
                if (which == 1) openOneDrive(activity);
                if (which == 2) openDropbox(activity);
                if (which == 3) openBox(activity);
            }
        }).show();
    }

    /** Analyses local storage or, with OneDrive or Box connected, the place the user picks. */
    public static void showStorageAnalysis(final Activity activity) {
        // With neither a OneDrive nor a Box account name stored there is nothing to choose, so
        // local analysis opens directly.
        if (getStringPref(activity, "onedrive_owner_name", null) == null && getStringPref(activity, "box_owner_name", null) == null) {
            activity.startActivity(new Intent(activity, StorageAnalysisActivity.class));
            activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
            return;
        }
        String[] places = {activity.getString(R.string.sd_card), activity.getString(R.string.onedrive), activity.getString(R.string.box)};
        new AlertDialog.Builder(activity).setTitle(R.string.storage_analysis).setItems(places, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) activity.startActivity(new Intent(activity, StorageAnalysisActivity.class));
                // 2 and 4 are the same cloud numbers openOneDrive and openBox use; an account that
                // isn't connected gets the not-connected dialog instead.
                if (which == 1) openCloud(activity, "onedrive_owner_name", 2, OneDriveAnalysisActivity.class);
                if (which == 2) openCloud(activity, "box_owner_name", 4, BoxAnalysisActivity.class);
            }
        }).show();
    }

    public static void showAbout(Activity activity) {
        String version = "";
        try {
            // If the package lookup fails, version stays empty and the dialog shows only the app
            // name.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        showInfoDialog(activity, activity.getString(R.string.app_name) + " " + version, true, false);
    }

    private static void openCloud(Activity activity, String accountKey, int cloud, Class<?> manager) {
        // A stored account name under accountKey is the only test of being connected; cloud is
        // used only for the not-connected dialog.
        if (getStringPref(activity, accountKey, null) != null) {
            activity.startActivity(new Intent(activity, manager));
            activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
        } else {
            StorageSummaryLoader.showNotConnectedDialog(cloud, activity);
        }
    }

    public static void openGoogleDrive(Activity activity) {
        openCloud(activity, "google_drive_username", 1, ManagerGoogleDriveActivity.class);
    }

    public static void openOneDrive(Activity activity) {
        openCloud(activity, "onedrive_owner_name", 2, ManagerOneDriveActivity.class);
    }

    public static void openDropbox(Activity activity) {
        openCloud(activity, "dropbox_connected_name", 3, ManagerDropboxActivity.class);
    }

    public static void openBox(Activity activity) {
        openCloud(activity, "box_owner_name", 4, ManagerBoxActivity.class);
    }

    /**
     * Copies the selection of the calling screen to a cloud: the paths are saved as
     * "sd_card_files", the user picks the cloud, and PickFolder asks for the folder there. The
     * screen passes itself first, and again in the slot of its kind.
     */
    public static void copyToCloud(final Activity activity, Activity slot2, Activity slot3, Activity slot4, Activity slot5) {
        ArrayList<String> paths = new ArrayList<String>();
        // Each instanceof test is independent, so the last matching kind decides. For most kinds,
        // paths becomes the screen's own selectedPaths list, while search results are added path
        // by path to the fresh list; any other screen saves an empty list.
        if (activity instanceof ManagerSdCardActivity) paths = ((ManagerSdCardActivity) activity).selectedPaths;
        if (activity instanceof ImagesListDetailActivity) paths = ((ImagesListDetailActivity) activity).selectedPaths;
        if (activity instanceof DocsListDetailActivity) paths = ((DocsListDetailActivity) activity).selectedPaths;
        if (activity instanceof VideoListDetailActivity) paths = ((VideoListDetailActivity) activity).selectedPaths;
        if (activity instanceof SearchResultActivity) {
            for (SearchResultActivity.FileItem item : ((SearchResultActivity) activity).selectedItems) {
                paths.add(item.path);
            }
        }
        if (activity instanceof MusicListDetailActivity) paths = ((MusicListDetailActivity) activity).selectedPaths;
        if (activity instanceof StorageAnalysisActivity) paths = ((StorageAnalysisActivity) activity).selectedPaths;
        // The list is saved before the picker opens, so it stays stored even if the dialog is
        // dismissed.
        saveList(paths, activity, "sd_card_files");

        String[] clouds = {activity.getString(R.string.google_drive), activity.getString(R.string.onedrive),
                activity.getString(R.string.dropbox), activity.getString(R.string.box)};
        new AlertDialog.Builder(activity).setTitle(R.string.copy_to).setItems(clouds, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, PickFolder.class);
                intent.putExtra("copy_from", 0);
                // copy_to is which + 1, so picking Dropbox (index 2) sends 3, matching the cloud
                // numbers of openCloud. No connection check is made here.
                intent.putExtra("copy_to", which + 1);
                activity.startActivity(intent);
            }
        }).show();
    }
}
