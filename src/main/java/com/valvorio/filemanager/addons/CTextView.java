/*
 * A plain TextView counterpart of the bold one: each of its constructors applies the shared font
 * in its normal style.
 */
package com.valvorio.filemanager.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvorio.filemanager.AppGlobals;

public class CTextView extends TextView {


    public CTextView(Context context) {
        super(context);
        setFont(context);
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public CTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }

    private void setFont(Context context) {

        // The null check means only the first widget of any of these three types reads the font
        // file; later ones reuse the cached face.
        if (AppGlobals.typeface == null) {
            AppGlobals.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
        }

        setTypeface(AppGlobals.typeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
