/*
 * Tests the right-hand and left-hand side-sheet delegates against a real layout. Each test places
 * a 300 px sheet in a 1080 px wide CoordinatorLayout through a SideSheetBehavior, so every
 * position follows from those two widths. The tests then check the edge positions, the open
 * fraction, the fling rules and margin updates.
 */
package com.google.android.material.sidesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SideSheetDelegateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 300 px sheet on the given side, laid out in a 1080 px CoordinatorLayout. */
    private SideSheetBehavior<View> layOutSheet(View sheet, int gravity) {
        CoordinatorLayout parent = new CoordinatorLayout(context);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = gravity;
        SideSheetBehavior<View> behavior = new SideSheetBehavior<>();
        params.setBehavior(behavior);
        parent.addView(sheet, params);
        // Exact measure specs followed by layout give the parent its 1080 px width and the sheet
        // its 300 px, and every expected number below derives from these.
        parent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1080, 1920);
        return behavior;
    }

    @Test
    public void rightSheetPositionsMarginsAndFlings() {
        View sheet = new View(context);
        RightSideSheetDelegate delegate = new RightSideSheetDelegate(layOutSheet(sheet, Gravity.END));

        // On the right, the hidden edge sits at the parent width of 1080, and the fully shown edge
        // at 1080 - 300 = 780.
        assertEquals(1080, delegate.getMinPosition());
        assertEquals(780, delegate.getMaxPosition());
        // 930 lies halfway between 780 and 1080, so the fraction is 0.5.
        assertEquals(0.5f, delegate.computeOffsetFraction(930), 0.001f);
        assertTrue(delegate.isOutwardVelocity(-1));
        // A fling needs horizontal speed to dominate: -5000 with 10 vertical counts as a fling,
        // but -5000 with 6000 vertical does not.
        assertTrue(delegate.isFlingDetected(-5000, 10));
        assertFalse(delegate.isFlingDetected(-5000, 6000));
        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(0, 0);
        // A left edge at 1000 gives rightMargin 1080 - 1000 = 80.
        delegate.updateMargin(margins, 1000, 5);
        assertEquals(80, margins.rightMargin);
        // A left edge of 1100 lies beyond the parent, and the margin keeps its earlier 80.
        delegate.updateMargin(margins, 1100, 5);
        assertEquals(80, margins.rightMargin);
    }

    @Test
    public void leftSheetPositionsMarginsAndFlings() {
        View sheet = new View(context);
        LeftSideSheetDelegate delegate = new LeftSideSheetDelegate(layOutSheet(sheet, Gravity.START));

        // On the left, both the minimum and the hidden position are -300, the sheet's full width
        // past the left edge.
        assertEquals(-300, delegate.getMinPosition());
        assertEquals(-300, delegate.getHiddenPosition());
        // -150 is halfway between -300 and 0.
        assertEquals(0.5f, delegate.computeOffsetFraction(-150), 0.001f);
        assertTrue(delegate.isOutwardVelocity(1));
        assertTrue(delegate.isFlingDetected(5000, 10));
        // Equal speeds of 10 and 10 do not count as a fling.
        assertFalse(delegate.isFlingDetected(10, 10));
        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(0, 0);
        // A left edge at 0 with a margin of 12 gives leftMargin 12.
        delegate.updateMargin(margins, 0, 12);
        assertEquals(12, margins.leftMargin);
    }
}
