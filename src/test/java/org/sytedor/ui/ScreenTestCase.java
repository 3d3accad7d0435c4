package org.sytedor.ui;

import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.sytedor.ServerTestCase;
import org.sytedor.messenger.AppSettings;
import org.sytedor.ui.Adapters.DrawerAdapter;
import org.sytedor.ui.Components.ChatInputText;
import org.sytedor.ui.Components.FragmentBase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: the app started logged in on a drawer section, and the user's taps.
 */
public abstract class ScreenTestCase extends ServerTestCase {

    /** Starts the app logged in, on the given drawer section (BaseFragment.DRAWER_...). */
    protected LaunchActivity launch(int section) {
        // The keys are written before the activity is built, so its first start reads this section
        // and these settings.
        login();
        AppSettings.getInstance().setBoolean("go_play", false);
        AppSettings.getInstance().setInteger("active_menu", section);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // the section's list is asked for 100 ms after it is set
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    /** The first view of the class in the tree, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // The test always passes, so this is the first view of the class in a depth-first walk.
        return find(root, type, view -> true);
    }

    /** The first view of the class in the tree that passes the test, or null. */
    protected static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        // The root is checked before its children, so a matching parent wins over a matching
        // child.
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The side menu's section shown on the main screen. */
    protected static Fragment section(LaunchActivity activity) {
        // The first fragment must be the main screen. A missing "mainFragment" tag gives null.
        return activity.getFragments().get(0).getChildFragmentManager().findFragmentByTag("mainFragment");
    }

    /** The screen on top. */
    protected static FragmentBase top(LaunchActivity activity) {
        List<FragmentBase> screens = activity.getFragments();
        // Fails with IndexOutOfBoundsException when no screen is open.
        return screens.get(screens.size() - 1);
    }

    /**
     * The user's pick in the side menu (BaseFragment.DRAWER_...): the menu open, its row tapped,
     * and the menu slid shut, which is when the chosen section fills its list.
     */
    protected static void drawer(LaunchActivity activity, int item) {
        DrawerLayout layout = find(activity.getFragments().get(0).getView(), DrawerLayout.class);
        // Opened without animation, so the menu's rows are laid out at once.
        layout.openDrawer(Gravity.START, false);
        // In the tap below, an item missing from the order gives index -1, so no row is found and
        // the tap fails.
        RecyclerView menu = find(layout, RecyclerView.class, list -> list.getAdapter() instanceof DrawerAdapter);
        // the menu's rows in BaseFragment's order
        tap(menu, Arrays.asList(0, 9, 1, 2, 10, 7, 8, 5, 6, 3, 4).indexOf(item));
        slide(layout, "the side menu shut", () -> !layout.isDrawerVisible(Gravity.START));
    }

    /**
     * Waits while the side menu slides, as the frames the screen draws move it (computeScroll is
     * what each frame asks; nothing draws here), until the condition holds.
     */
    protected static void slide(DrawerLayout layout, String what, BooleanSupplier condition) {
        // Each poll moves the slide one step. The wait gives up after 10000 ms.
        await(what, 10000, () -> {
            layout.computeScroll();
            return condition.getAsBoolean();
        });
    }

    /** The decor view of the activity's window: every screen and dialog content under it. */
    protected static View decor(LaunchActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The shown TextView with exactly this text, or null. */
    protected static TextView shown(View root, String text) {
        return find(root, TextView.class, view -> view.isShown() && text.contentEquals(view.getText()));
    }

    /** A finger's tap on the list row that holds the view. */
    protected static void tap(View view) {
        View row = view;
        // The view must sit inside a RecyclerView row. The climb stops at the list's direct child,
        // which is what getChildAdapterPosition takes.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView list = (RecyclerView) row.getParent();
        tap(list, list.getChildAdapterPosition(row));
    }

    /** A finger's tap on the list's row at the adapter position, and the click it makes. */
    protected static void tap(RecyclerView list, int position) {
        // Scrolling and idling lay the row out first. Otherwise findViewByPosition gives null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        // The row's centre in the list's coordinates: a row at left 0 and 720 wide gives x 360.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Same point, 50 ms after the down, so this is read as a tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 300 ms of main-looper time lets the work the click posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The chat input bar's text field; the bar's last row is attach, text, emoji and send. */
    protected static EditText input(View screen) {
        ChatInputText bar = find(screen, ChatInputText.class);
        // Index 1 of the last row is the text field, in the order attach, text, emoji, send.
        return (EditText) ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(1);
    }

    /** The chat input bar's send icon. */
    protected static View send(View screen) {
        ChatInputText bar = find(screen, ChatInputText.class);
        // Index 3 of the same row is send.
        return ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(3);
    }

    /** The user's pull of the settled list: its spinner shows and the layout's listener is told. */
    protected static void pull(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing(true) alone never calls the listener, so the listener is read from the
        // private field and called by hand. With no listener set, it is null and the call fails.
        shadowOf(Looper.getMainLooper()).idle();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
