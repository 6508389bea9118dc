// Stand-in for the Dropbox SDK account requests, working on the local Dropbox folder.
package com.dropbox.core.e.g;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class u {

    private final File root;

    public u(File root) {
        this.root = root;
    }

    /** Space usage: the bytes stored in the folder, and its disk's total space as the allocation. */
    public i b() throws Exception {
        try (Stream<Path> all = Files.walk(root.toPath())) {
            long used = all.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
            return new i(used, root.getTotalSpace());
        }
    }
}
