package com.a.a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Stand-in for the Box SDK's folder: a folder under the Box folder; iterating it gives its items. */
public class i extends j implements Iterable<j.a_2> {

    public i(b api, String id) {
        super(api, id);
    }

    /** The root folder, id "0". */
    public static i a(b api) {
        return new i(api, "0");
    }

    @Override
    public Iterator<j.a_2> iterator() {
        File[] files = file().listFiles();
        if (files == null) {
            throw new IllegalStateException("no Box folder " + id);
        }
        List<j.a_2> items = new ArrayList<>();
        for (File f : files) {
            items.add(info(f));
        }
        return items.iterator();
    }

    /** Creates a folder named name in this one. */
    public a_2 a(String name) throws IOException {
        File folder = child(file(), name);
        if (!folder.mkdir()) {
            throw new IOException("cannot create Box folder " + name);
        }
        return (a_2) info(folder);
    }

    public void b(String newName) throws IOException {
        rename(newName);
    }

    public void a(boolean recursive) throws IOException {
        File folder = file();
        if (id.equals("0") || !folder.isDirectory() || (!recursive && folder.list().length > 0)) {
            throw new IOException("cannot delete Box folder " + id);
        }
        delete(folder);
    }

    /** Uploads size bytes from in as a new file named name in this folder. */
    public h.a_2 a(InputStream in, String name, long size, x listener) throws IOException {
        File f = child(file(), name);
        try (OutputStream out = new FileOutputStream(f)) {
            transfer(in, out, size, listener);
        } catch (IOException e) {
            f.delete();
            throw e;
        }
        return (h.a_2) info(f);
    }

    /** The items under this folder whose name holds the query, ignoring case. */
    public Iterable<j.a_2> c(String query) {
        List<j.a_2> found = new ArrayList<>();
        search(file(), query.toLowerCase(Locale.ROOT), found);
        return found;
    }

    private void search(File folder, String query, List<j.a_2> found) {
        for (File f : folder.listFiles()) {
            if (f.getName().toLowerCase(Locale.ROOT).contains(query)) {
                found.add(info(f));
            }
            if (f.isDirectory()) {
                search(f, query, found);
            }
        }
    }

    /** Stand-in for a folder's info. */
    public static class a_2 extends j.a_2 {

        a_2(String id, String name) {
            super(id, name);
        }
    }
}
