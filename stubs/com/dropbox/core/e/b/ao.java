// Stand-in for the Dropbox SDK search mode used under this name: searches match file names.
package com.dropbox.core.e.b;

public enum ao {
    FILENAME
}
