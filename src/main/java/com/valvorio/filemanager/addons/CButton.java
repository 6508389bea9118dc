/*
 * A Button that sets its text to the font held in AppGlobals.typeface, loading it from the assets
 * on first use. The shared face is created once for the process and then reused by this and the
 * other custom text widgets.
 */
package com.valvorio.filemanager.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.valvorio.filemanager.AppGlobals;

public class CButton extends Button {

    public CButton(Context context) {
        super(context);
        setFont(context);
    }

    public CButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public CButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }

    private void setFont(Context context) {

        if (AppGlobals.typeface == null) {
            AppGlobals.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
        }

        // No style argument is given, so the regular weight of the shared face is used.
        setTypeface(AppGlobals.typeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
