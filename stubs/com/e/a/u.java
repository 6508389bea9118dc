/*
 * Answers the app's OneDrive requests from a folder on the local disk instead of sending them over
 * the network, unlike the real client: ids are encoded paths inside that folder, and each
 * asynchronous call runs on a new thread and reports to its listener through the main looper.
 */
package com.e.a;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the OneDrive client, doing the app's requests on the folder <cloud.root>/onedrive.
 * Ids: "root" (also "me/skydrive") for the root, named "SkyDrive"; "i" + URL-safe Base64 of the
 * path inside that folder for the rest. Listeners are called on the main thread.
 */
public class u {

    private static final String ROOT_ID = "root";

    /**
     * The session is ignored here, whereas the real client uses the session's access token to
     * authorize each request it sends to the service.
     */
    public u(v session) {
    }

    /** The OneDrive folder on this machine, created when missing. */
    static File root() {
        String base = System.getProperty("cloud.root");
        File dir = new File(base != null ? new File(base) : new File(System.getProperty("java.io.tmpdir"), "clouds"), "onedrive").getAbsoluteFile();
        dir.mkdirs();
        return dir;
    }

    /** Bytes stored in a file or under a folder. */
    static long size(File f) {
        long n = f.isDirectory() ? 0 : f.length();
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                n += size(child);
            }
        }
        return n;
    }

    /** Async GET of an item, a listing or a search. */
    public void a(String path, ab listener) {
        run(() -> new z(get(path)), listener);
    }

    /** Async write: on a file id renames it, on a folder id (or "me/skydrive") creates a folder in it; body {"name"}. */
    public void a(String path, JSONObject body, ab listener) {
        run(() -> new z(write(path, body)), listener);
    }

    /** GET of an item, a listing or a search. */
    public z c(String path) throws aa {
        try {
            return new z(get(path));
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Creates a folder {"name"} in the folder parent (see the async form). */
    public z a(String parent, JSONObject body) throws aa {
        try {
            return new z(write(parent, body));
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Deletes an item, a folder with all it holds. */
    public void a(String id) throws aa {
        delete(file(id));
    }

    /** Copies an item (a folder with all it holds) into the folder dest. */
    public z a(String id, String dest) throws aa {
        return transfer(id, dest, false);
    }

    /** Moves an item into the folder dest. */
    public z b(String id, String dest) throws aa {
        return transfer(id, dest, true);
    }

    /** Async download of "<id>/content" to a local file, with progress. */
    public void a(String path, File local, y listener) {
        x operation = new x(null);
        new Thread(() -> {
            try {
                File source = content(path);
                int total = (int) source.length();
                int remaining = total;
                byte[] buffer = new byte[65536];
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(local)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        remaining -= n;
                        int left = remaining;
                        post(() -> listener.a(total, left, operation));
                    }
                }
                post(() -> listener.a(operation));
            } catch (Exception e) {
                aa error = fail(e);
                post(() -> listener.a(error, operation));
            }
        }).start();
    }

    /** Download of "<id>/content" as a stream. */
    public x b(String path) throws aa {
        try {
            return new x(new FileInputStream(content(path)));
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Uploads a local file into the folder parentId under fileName, replacing one of that name. */
    public z a(String parentId, String fileName, File f) throws aa {
        try {
            File target = new File(file(parentId), fileName);
            Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new z(item(target));
        } catch (Exception e) {
            throw fail(e);
        }
    }

    private static void run(Callable<z> request, ab listener) {
        new Thread(() -> {
            try {
                z result = request.call();
                post(() -> listener.a(result));
            } catch (Exception e) {
                aa error = fail(e);
                post(() -> listener.a(error, null));
            }
        }).start();
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static aa fail(Exception e) {
        return e instanceof aa ? (aa) e : new aa(String.valueOf(e));
    }

    private static String id(File f) {
        String relative = root().toPath().relativize(f.toPath()).toString();
        return relative.isEmpty() ? ROOT_ID : "i" + Base64.getUrlEncoder().withoutPadding().encodeToString(relative.getBytes(StandardCharsets.UTF_8));
    }

    private static File file(String id) throws aa {
        File f = null;
        if (id.equals(ROOT_ID) || id.equals("me/skydrive")) {
            f = root();
        } else if (id.startsWith("i")) {
            try {
                f = new File(root(), new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                f = null;
            }
        }
        if (f == null || !f.exists()) {
            throw new aa("resource_not_found: " + id);
        }
        return f;
    }

    /** The file named by "<id>/content?...". */
    private static File content(String path) throws aa {
        String id = path.split("\\?", 2)[0].replaceFirst("/content$", "");
        File f = file(id);
        if (f.isDirectory()) {
            throw new aa("request_not_supported: " + id + " is a folder");
        }
        return f;
    }

    private static JSONObject item(File f) throws Exception {
        boolean isRoot = f.equals(root());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long created = Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        JSONObject json = new JSONObject();
        json.put("id", id(f));
        json.put("name", isRoot ? "SkyDrive" : f.getName());
        json.put("type", f.isDirectory() ? "folder" : "file");
        json.put("size", String.valueOf(size(f)));
        json.put("created_time", format.format(new Date(created)));
        if (!isRoot) {
            json.put("parent_id", id(f.getParentFile()));
        }
        return json;
    }

    private static JSONObject list(List<File> files) throws Exception {
        JSONArray data = new JSONArray();
        for (File f : files) {
            data.put(item(f));
        }
        return new JSONObject().put("data", data);
    }

    private static JSONObject get(String path) throws Exception {
        String[] parts = path.split("\\?", 2);
        if (parts[0].equals("me/skydrive/search")) {
            String text = "";
            long limit = Long.MAX_VALUE;
            for (String parameter : (parts.length > 1 ? parts[1] : "").split("&")) {
                if (parameter.startsWith("q=")) text = URLDecoder.decode(parameter.substring(2), StandardCharsets.UTF_8).toLowerCase(Locale.US);
                if (parameter.startsWith("limit=")) limit = Long.parseLong(parameter.substring(6));
            }
            String query = text;
            try (Stream<Path> all = Files.walk(root().toPath())) {
                return list(all.skip(1).map(Path::toFile)
                        .filter(f -> f.getName().toLowerCase(Locale.US).contains(query))
                        .limit(limit).collect(Collectors.toList()));
            }
        }
        if (parts[0].endsWith("/files")) {
            File[] children = file(parts[0].substring(0, parts[0].length() - 6)).listFiles();
            if (children == null) {
                throw new aa("request_not_supported: not a folder");
            }
            Arrays.sort(children);
            return list(Arrays.asList(children));
        }
        return item(file(parts[0]));
    }

    private static JSONObject write(String path, JSONObject body) throws Exception {
        File f = file(path);
        File target = new File(f.isDirectory() ? f : f.getParentFile(), body.getString("name"));
        if (target.exists()) {
            throw new aa("resource_already_exists: " + target.getName());
        }
        if (f.isDirectory() ? !target.mkdir() : !f.renameTo(target)) {
            throw new aa("request_failed: " + target.getName());
        }
        return item(target);
    }

    private static z transfer(String id, String dest, boolean move) throws aa {
        try {
            Path source = file(id).toPath();
            Path target = file(dest).toPath().resolve(source.getFileName());
            if (Files.exists(target)) {
                throw new aa("resource_already_exists: " + target.getFileName());
            }
            if (move) {
                Files.move(source, target);
            } else {
                List<Path> paths;
                try (Stream<Path> all = Files.walk(source)) {
                    paths = all.collect(Collectors.toList());
                }
                for (Path p : paths) {
                    Files.copy(p, target.resolve(source.relativize(p)));
                }
            }
            return new z(item(target.toFile()));
        } catch (Exception e) {
            throw fail(e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
