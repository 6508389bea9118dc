// Stand-in for the Dropbox SDK uploaded-file entry used under this name, in the local Dropbox folder.
package com.dropbox.core.e.b;

import java.io.File;

public class o extends ab {

    o(File file, String path) throws Exception {
        super(file, path);
    }
}
