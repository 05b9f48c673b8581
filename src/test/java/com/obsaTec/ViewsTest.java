/*
 * Checks three views under Robolectric. ColumnGridLayoutManager's span count is checked for a 1200
 * px wide list under different screen qualifiers and densities. DetachingRecyclerView is checked
 * to drop its adapter when removed from its parent. MaxTextureSizeLinearLayout is checked to
 * record the canvas's maximum bitmap sizes into the static BitmapLimits on its draw and then to
 * stop drawing. Layout only happens once the main looper runs, so each test idles it before
 * checking.
 */
package com.obsaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static void layOut() {
        // Runs pending main-thread work, including the layout pass that a view set as content
        // waits for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fixes the list at 1200 px wide, so the span count depends only on the screen qualifiers and
     * density; 3 is the base count the grid is built with.
     */
    private static ColumnGridLayoutManager gridOf1200PxWith3Columns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(grid);
        activity.setContentView(list, new FrameLayout.LayoutParams(1200, ViewGroup.LayoutParams.MATCH_PARENT));
        return grid;
    }

    @Test
    public void gridKeepsTheBaseSpanCountOnAPhone() {
        ColumnGridLayoutManager grid = gridOf1200PxWith3Columns();
        layOut();
        // With the default qualifiers the base count of 3 is kept after layout.
        assertEquals(3, grid.getSpanCount());
    }

    // The comment's example: the 1200 px view is wider than the 750 dp screen, so the desired
    // column is 750 / 3 = 250; counts 3..6 give 400, 300, 240, 200, so 5 is nearest. A view no
    // wider than the screen (in dp) always keeps the base count. Reattached, it starts again from
    // the base count.
    @Test
    @Config(qualifiers = "sw750dp-w750dp-h1000dp-mdpi")
    public void gridOnATabletKeepsTheBaseUntilLaidOutThenPicksTheNearestColumnWidth() {
        ColumnGridLayoutManager grid = gridOf1200PxWith3Columns();
        // Before any layout pass the count is still the base count.
        assertEquals(3, grid.getSpanCount());
        layOut();
        assertEquals(5, grid.getSpanCount());

        // Removing and re-adding the same list runs the detach and attach path; after the next
        // layout the count is 5 again.
        RecyclerView list = grid.recyclerView.get();
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list, new FrameLayout.LayoutParams(1200, ViewGroup.LayoutParams.MATCH_PARENT));
        layOut();
        assertEquals(5, grid.getSpanCount());
    }

    // At twice the baseline density the 1200 px view is 600 dp: 3 columns of 200 dp are nearest
    // the desired 250 dp.
    @Test
    @Config(qualifiers = "sw750dp-w750dp-h1000dp-xhdpi")
    public void gridOnADenseTabletMeasuresTheViewInDp() {
        ColumnGridLayoutManager grid = gridOf1200PxWith3Columns();
        layOut();
        assertEquals(3, grid.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // A minimal adapter with two plain items, enough for the list to lay out and register as
        // an observer.
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 2; }
        };
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(activity));
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        activity.setContentView(root);
        layOut();
        // Attached and laid out, the list observes its adapter.
        assertTrue(adapter.hasObservers());

        // Removing the list from its parent detaches it; the adapter is expected to be cleared and
        // unregistered at once, with no further layout pass.
        root.removeView(list);
        assertNull(list.getAdapter());
        assertFalse(adapter.hasObservers());
    }

    private static Canvas canvas(boolean hardware, int max) {
        return new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            // These overrides report a hardware acceleration and bitmap limits that a plain bitmap
            // canvas cannot.
            @Override public boolean isHardwareAccelerated() { return hardware; }
            @Override public int getMaximumBitmapWidth() { return max; }
            // Height is twice the width, so the assertions show each limit came from its own
            // getter: 2048 wide, 4096 high.
            @Override public int getMaximumBitmapHeight() { return max * 2; }
        };
    }

    /** Draws the laid-out view once, as the window's renderer does. */
    private static MaxTextureSizeLinearLayout drawnLayout(Canvas canvas) {
        // BitmapLimits is static and keeps its values across tests; zeroing it first lets the
        // software test see that nothing was recorded.
        BitmapLimits.maxWidth = 0;
        BitmapLimits.maxHeight = 0;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        activity.setContentView(layout, new FrameLayout.LayoutParams(10, 10));
        layOut();
        // The layout still draws before this call, so the willNotDraw checked afterwards shows the
        // draw itself changed it.
        assertFalse(layout.willNotDraw());
        // Draws on the chosen canvas directly, so the overridden acceleration flag and limits are
        // what the layout sees.
        layout.draw(canvas);
        return layout;
    }

    @Test
    public void hardwareDrawRecordsTheBitmapLimitsThenStopsDrawing() {
        MaxTextureSizeLinearLayout layout = drawnLayout(canvas(true, 2048));
        assertEquals(2048, BitmapLimits.maxWidth);
        assertEquals(4096, BitmapLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void softwareDrawRecordsNothingAndStillStopsDrawing() {
        MaxTextureSizeLinearLayout layout = drawnLayout(canvas(false, 2048));
        // A canvas that is not hardware accelerated leaves the limits at the zeros set before the
        // draw.
        assertEquals(0, BitmapLimits.maxWidth);
        assertEquals(0, BitmapLimits.maxHeight);
        // willNotDraw is set here just as in the hardware case.
        assertTrue(layout.willNotDraw());
    }
}
