package com.valvorio.filemanager.manage;

import android.app.Activity;
import android.view.View;
import android.view.ViewManager;

/**
 * The favourites popup: the view that shows it while it is open.
 */
public class ManagerFavorites {

    public static View menu_10;

    public static void OnClickHideMenu(Activity activity) {
        if (menu_10 != null) {
            ((ViewManager) menu_10.getParent()).removeView(menu_10);
            menu_10 = null;
        }
    }
}
