// Stand-in for the Dropbox SDK entry (file or folder) used under this name, read from the local Dropbox folder.
package com.dropbox.core.e.b;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class ab {

    private final String name;
    private final String path;
    private final String json;

    ab(File file, String path) throws Exception {
        name = file.getName();
        this.path = path;
        JSONObject obj = new JSONObject();
        obj.put(".tag", file.isDirectory() ? "folder" : "file");
        obj.put("name", name);
        obj.put("path_display", path);
        if (!file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            obj.put("size", file.length());
            obj.put("client_modified", format.format(new Date(file.lastModified())));
        }
        json = obj.toString();
    }

    /** The name. */
    public String a() {
        return name;
    }

    /** The path, e.g. "/a/b.txt". */
    public String b() {
        return path;
    }

    /** The entry as JSON: .tag, name, path_display, and for files size and client_modified. */
    @Override
    public String toString() {
        return json;
    }
}
