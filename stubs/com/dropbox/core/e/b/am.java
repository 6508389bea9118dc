// Stand-in for the Dropbox SDK search match used under this name, found in the local Dropbox folder.
package com.dropbox.core.e.b;

public class am {

    private final ab entry;

    am(ab entry) {
        this.entry = entry;
    }

    /** The matching entry. */
    public ab a() {
        return entry;
    }
}
