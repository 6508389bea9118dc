package com.valvorio.filemanager.managefiles;

import com.valvorio.filemanager.R;

/** The same jobs as OneDriveManagerTest, on Box: its manager, analysis and folder. */
public class BoxManagerTest extends OneDriveManagerTest {

    {
        name = "box";
        other = "onedrive";
        code = 4;
        copyToOther = R.id.menu_copy_2;
        space = R.id.box_text_space;
        // twelve 8 KB reports: the download dialog draws every twelfth
        progressBytes = 12 * 8192;
    }
}
