// Stand-in for the Dropbox SDK folder listing used under this name, read from the local Dropbox folder.
package com.dropbox.core.e.b;

import java.util.List;

public class x {

    private final List<ab> entries;

    x(List<ab> entries) {
        this.entries = entries;
    }

    /** The folder's entries. */
    public List<ab> a() {
        return entries;
    }
}
