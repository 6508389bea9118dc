package com.valvorio.filemanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

/**
 * Deletes and writes files through the media store, for SD card paths that plain file calls may
 * not change on KitKat.
 */
public class FileDeleter {

    private final ContentResolver resolver;

    public FileDeleter(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public boolean delete(File file) {
        try {
            resolver.delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        } catch (Exception e) {
        }
        return !file.exists();
    }

    /** A stream that writes the file, or null when the media store can't make it. */
    public OutputStream getOutputStream(File file) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
            return uri == null ? null : resolver.openOutputStream(uri);
        } catch (Exception e) {
            return null;
        }
    }
}
