// Stand-in for the Dropbox SDK created-folder entry used under this name, in the local Dropbox folder.
package com.dropbox.core.e.b;

import java.io.File;

public class q extends ab {

    q(File file, String path) throws Exception {
        super(file, path);
    }
}
