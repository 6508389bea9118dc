package com.a.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the Box SDK's file: a file under the Box folder. */
public class h extends j {

    public h(b api, String id) {
        super(api, id);
    }

    public void a(String newName) throws IOException {
        rename(newName);
    }

    public void a() throws IOException {
        File f = file();
        if (!f.isFile()) {
            throw new IOException("no Box file " + id);
        }
        delete(f);
    }

    /** Writes the file's bytes into out. */
    public void a(OutputStream out, x listener) throws IOException {
        File f = file();
        try (InputStream in = new FileInputStream(f)) {
            transfer(in, out, f.length(), listener);
        }
    }

    /** Stand-in for a file's info. */
    public static class a_2 extends j.a_2 {

        a_2(String id, String name) {
            super(id, name);
        }
    }
}
