/*
 * Robolectric tests of the add-on widgets: the plain text view, the button and the bold text view
 * take the typeface held in AppGlobals (the bold one with bold style), and PulseAnimator builds an
 * endlessly repeating animator on the view it was given. Each test builds a bare Activity that is
 * never set up, only to have a context for the views.
 */
package com.valvorio.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;

import com.valvorio.filemanager.addons.CBoldTextView;
import com.valvorio.filemanager.addons.CButton;
import com.valvorio.filemanager.addons.CTextView;
import com.valvorio.filemanager.addons.animation.PulseAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AddonsTest {

    @Test
    public void textViewsAndButtonShareTheAssetFont() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        CTextView text = new CTextView(activity);
        CButton button = new CButton(activity);
        CBoldTextView bold = new CBoldTextView(activity, null);
        // Checked only after the three views exist, so the test holds whether the typeface was
        // loaded earlier or by their constructors.
        assertNotNull(AppGlobals.typeface);
        assertSame(AppGlobals.typeface, text.getTypeface());
        assertSame(AppGlobals.typeface, button.getTypeface());
        // The bold view is checked by its style only, not by being the same object as the shared
        // typeface.
        assertEquals(android.graphics.Typeface.BOLD, bold.getTypeface().getStyle());
    }

    @Test
    public void pulseRunsEndlesslyOnItsViewAndNeedsOne() {
        View view = new View(Robolectric.buildActivity(Activity.class).get());
        ObjectAnimator animator = PulseAnimator.create().setView(view).start();
        // The pulse lasts 310 ms per cycle, and the shadow reports its repeat count as INFINITE.
        assertEquals(310, animator.getDuration());
        assertEquals(ObjectAnimator.INFINITE, Shadows.shadowOf(animator).getActualRepeatCount());
        assertSame(view, animator.getTarget());
        // Without setView, start() yields null rather than an animator, so callers must set a view
        // first.
        assertNull(PulseAnimator.create().start());
    }
}
