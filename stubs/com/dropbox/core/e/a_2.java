// Stand-in for the Dropbox SDK client used under this name, working on the local Dropbox folder.
package com.dropbox.core.e;

import java.io.File;

public class a_2 {

    private final File root;

    /**
     * The token only marks a connected account: the local folder <cloud.root>/dropbox needs no
     * sign-in. The folder is created when missing.
     */
    public a_2(String accessToken) {
        root = new File(System.getProperty("cloud.root",
                new File(System.getProperty("java.io.tmpdir"), "clouds").getPath()), "dropbox");
        root.mkdirs();
    }

    /** File requests. */
    public com.dropbox.core.e.b.f a() {
        return new com.dropbox.core.e.b.f(root);
    }

    /** Account requests. */
    public com.dropbox.core.e.g.u b() {
        return new com.dropbox.core.e.g.u(root);
    }
}
