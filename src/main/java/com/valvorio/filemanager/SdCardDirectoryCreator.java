package com.valvorio.filemanager;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;

/**
 * Creates a folder on a KitKat SD card, where mkdirs is refused, by writing a file into it
 * through the media store and removing that file again.
 */
public class SdCardDirectoryCreator {

    private final Context context;
    private final File directory;

    public SdCardDirectoryCreator(Context context, File directory) {
        this.context = context;
        this.directory = directory;
    }

    public boolean createDirectory() {
        if (directory.isDirectory() || directory.mkdirs()) {
            return true;
        }
        FileDeleter deleter = new FileDeleter(context.getContentResolver());
        File placeholder = new File(directory, ".placeholder");
        try {
            OutputStream out = deleter.getOutputStream(placeholder);
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
        }
        deleter.delete(placeholder);
        return directory.isDirectory();
    }
}
