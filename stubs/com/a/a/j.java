/*
 * Maps each item to a file or folder under the connection's root folder: the id is the path
 * relative to that root, URL-encoded, with "0" for the root itself, and file() and id() convert
 * between the two. Details are built as JSON from the disk. Copy, size and delete walk folders
 * recursively, and child rejects empty, slash, dot and taken names. transfer streams 8192-byte
 * chunks, telling the listener the running total after each.
 */
package com.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;

/**
 * Stand-in for the Box SDK's item: a file or folder under the Box folder, whose id is its encoded
 * path there ("0" for the root).
 */
public abstract class j {

    final b api;
    final String id;

    j(b api, String id) {
        this.api = api;
        this.id = id;
    }

    public String c() {
        return id;
    }

    /** The item's details as JSON text, holding the fields asked. */
    public String a(String... fields) throws Exception {
        File f = file();
        if (!f.exists()) {
            throw new IOException("no Box item " + id);
        }
        JSONObject json = new JSONObject();
        for (String field : fields) {
            if (field.equals("size")) {
                json.put("size", size(f));
            } else if (field.equals("created_at")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                long created = Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis();
                json.put("created_at", format.format(new Date(created)));
            } else if (field.equals("name")) {
                json.put("name", f.getName());
            } else if (field.equals("parent")) {
                json.put("parent", id.equals("0") ? JSONObject.NULL : new JSONObject().put("id", id(f.getParentFile())));
            }
        }
        return json.toString();
    }

    /** Copies this item, with all it holds, into the folder dest. */
    public void a(i dest) throws IOException {
        File from = file();
        File into = dest.file();
        if (!from.exists() || into.toPath().startsWith(from.toPath())) {
            throw new IOException("cannot copy Box item " + id);
        }
        copy(from, child(into, from.getName()));
    }

    File file() {
        File root = api.root();
        return id.equals("0") ? root : new File(root, URLDecoder.decode(id, StandardCharsets.UTF_8));
    }

    String id(File f) {
        String path = api.root().toPath().relativize(f.toPath()).toString();
        return path.isEmpty() ? "0" : URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    j.a_2 info(File f) {
        return f.isDirectory() ? new i.a_2(id(f), f.getName()) : new h.a_2(id(f), f.getName());
    }

    void rename(String newName) throws IOException {
        File f = file();
        if (id.equals("0") || !f.exists() || !f.renameTo(child(f.getParentFile(), newName))) {
            throw new IOException("cannot rename Box item " + id);
        }
    }

    /** A new entry of dir; Box refuses names with a slash, dot names and names in use. */
    static File child(File dir, String name) throws IOException {
        File f = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..") || f.exists()) {
            throw new IOException("Box name not allowed or in use: " + name);
        }
        return f;
    }

    static long size(File f) {
        File[] children = f.listFiles();
        if (children == null) {
            return f.length();
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.mkdir()) {
                throw new IOException("cannot create " + to);
            }
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!f.delete()) {
            throw new IOException("cannot delete " + f);
        }
    }

    static void transfer(InputStream in, OutputStream out, long total, x listener) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            done += n;
            listener.a(done, total);
        }
    }

    /** Stand-in for an item's info: its name and id. */
    public static class a_2 {

        private final String id;
        private final String name;

        a_2(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String a() {
            return name;
        }

        public String c() {
            return id;
        }
    }
}
