/*
 * A TextView whose text uses one font from the app's assets, in bold. The face is created only on
 * first use and stored in AppGlobals.typeface, where the sibling custom widgets also read and fill
 * it.
 */
package com.valvorio.filemanager.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvorio.filemanager.AppGlobals;

public class CBoldTextView extends TextView {


    public CBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public CBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }

    private void setFont(Context context) {

        if (AppGlobals.typeface == null) {
            AppGlobals.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
        }

        // Passing Typeface.BOLD picks the bold style of the shared face instead of its regular
        // weight.
        setTypeface(AppGlobals.typeface, Typeface.BOLD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
