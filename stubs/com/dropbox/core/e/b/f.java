// Stand-in for the Dropbox SDK file requests, working on the local Dropbox folder.
package com.dropbox.core.e.b;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public class f {

    private final Path root;

    public f(File root) {
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    /**
     * Where a path lies: "" is the root, "/a/b" lies under it, repeated slashes count as one; a path
     * that leaves the folder is refused.
     */
    private Path resolve(String path) throws IOException {
        Path target = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!(path.isEmpty() || path.startsWith("/")) || !target.startsWith(root)) {
            throw new IOException("malformed_path: " + path);
        }
        return target;
    }

    /** An existing file or folder other than the root. */
    private Path existing(String path) throws IOException {
        Path target = resolve(path);
        if (target.equals(root) || !Files.exists(target)) {
            throw new NoSuchFileException(path);
        }
        return target;
    }

    /** A path nothing holds yet and not inside source, its parent folders made. */
    private Path free(String path, Path source) throws IOException {
        Path target = resolve(path);
        if (source != null && target.startsWith(source)) {
            throw new IOException("cant_move_or_copy_into_itself: " + path);
        }
        if (Files.exists(target)) {
            throw new FileAlreadyExistsException(path);
        }
        Files.createDirectories(target.getParent());
        return target;
    }

    private Path folder(String path) throws IOException {
        Path target = resolve(path);
        if (!Files.isDirectory(target)) {
            throw new NotDirectoryException(path);
        }
        return target;
    }

    private String display(Path target) {
        return "/" + root.relativize(target).toString().replace(File.separatorChar, '/');
    }

    private ab entry(Path target) throws Exception {
        return new ab(target.toFile(), display(target));
    }

    /** Creates a folder. */
    public q a(String path) throws Exception {
        Path target = free(path, null);
        Files.createDirectory(target);
        return new q(target.toFile(), display(target));
    }

    /** Copies a file, or a folder with all it holds. */
    public ab a(String from, String to) throws Exception {
        Path source = existing(from);
        Path target = free(to, source);
        try (Stream<Path> all = Files.walk(source)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Files.copy(p, target.resolve(source.relativize(p)), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return entry(target);
    }

    /** Deletes a file, or a folder with all it holds. */
    public ab b(String path) throws Exception {
        Path target = existing(path);
        ab gone = entry(target);
        try (Stream<Path> all = Files.walk(target)) {
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
        return gone;
    }

    /** Moves or renames a file or folder. */
    public ab b(String from, String to) throws Exception {
        Path source = existing(from);
        Path target = free(to, source);
        Files.move(source, target);
        return entry(target);
    }

    public Download c(String path) {
        return new Download(path);
    }

    public Search c(String path, String query) {
        return new Search(path, query);
    }

    public ListFolder d(String path) {
        return new ListFolder(path);
    }

    public Upload e(String path) {
        return new Upload(path);
    }

    /** Lists a folder ("" for the root). */
    public class ListFolder {

        private final String path;
        private boolean recursive;

        ListFolder(String path) {
            this.path = path;
        }

        public ListFolder b(boolean recursive) {
            this.recursive = recursive;
            return this;
        }

        /** Media info: files here carry none. */
        public ListFolder a(boolean includeMediaInfo) {
            return this;
        }

        public x a() throws Exception {
            List<ab> entries = new ArrayList<ab>();
            try (Stream<Path> all = Files.walk(folder(path), recursive ? Integer.MAX_VALUE : 1)) {
                for (Path p : (Iterable<Path>) all.skip(1)::iterator) {
                    entries.add(entry(p));
                }
            }
            return new x(entries);
        }
    }

    /** Finds the files and folders under a path whose names hold the query, ignoring case. */
    public class Search {

        private final String path;
        private final String query;
        private long max = Long.MAX_VALUE;

        Search(String path, String query) {
            this.path = path;
            this.query = query.toLowerCase(Locale.ROOT);
        }

        /** File names are what is matched. */
        public Search a(ao mode) {
            return this;
        }

        public Search a(long maxResults) {
            max = maxResults;
            return this;
        }

        public SearchResult a() throws Exception {
            List<am> matches = new ArrayList<am>();
            try (Stream<Path> all = Files.walk(folder(path))) {
                for (Path p : (Iterable<Path>) all.skip(1)::iterator) {
                    if (matches.size() >= max) {
                        break;
                    }
                    if (p.getFileName().toString().toLowerCase(Locale.ROOT).contains(query)) {
                        matches.add(new am(entry(p)));
                    }
                }
            }
            return new SearchResult(matches);
        }
    }

    public static class SearchResult {

        private final List<am> matches;

        SearchResult(List<am> matches) {
            this.matches = matches;
        }

        public List<am> a() {
            return matches;
        }
    }

    /** Writes a file's bytes into a stream, which stays open. */
    public class Download {

        private final String path;

        Download(String path) {
            this.path = path;
        }

        public ab a(OutputStream out) throws Exception {
            Path source = existing(path);
            if (Files.isDirectory(source)) {
                throw new IOException("not_file: " + path);
            }
            Files.copy(source, out);
            return entry(source);
        }
    }

    /** Stores a stream's bytes as a file, replacing a file of that name; the stream is closed. */
    public class Upload {

        private final String path;

        Upload(String path) {
            this.path = path;
        }

        public o a(InputStream in) throws Exception {
            Path target = resolve(path);
            if (Files.isDirectory(target)) {
                throw new FileAlreadyExistsException(path);
            }
            Files.createDirectories(target.getParent());
            try (InputStream source = in) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return new o(target.toFile(), display(target));
        }
    }
}
