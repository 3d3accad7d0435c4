/*
 * Drives the stickers section and the "Мои стикеры" screen, and checks what the StocksAdapter list
 * shows against the app's stickers table and the test server's packs and products. stickers waits
 * for the dialog list to load, drains MessagesController and opens the section from the side menu;
 * myStickers goes one step further through the toolbar's right icon. Presses and drags are sent as
 * raw MotionEvents, and the main looper is idled for fixed times so that animations and posted
 * work settle before titles reads the laid-out rows. Removals go through MessagesController, so
 * drain is called before the table or the server is checked.
 */
package org.sytedor.ui;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.StocksAdapter;
import org.sytedor.ui.Cells.StickerCell;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.ToolBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker packs: the backend's Мемы (-101) and Собачки (-102), VK's Спотти (1) and Персик (2).
 */
public class StickersFragmentTest extends ScreenTestCase {

    /** The dialogs, whose first load syncs the packs, then the side menu's "Стикеры". */
    private View stickers(LaunchActivity activity) {
        // The dialog list counts as loaded once a known last message is shown anywhere under the
        // decor view.
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        // The drain comes before the menu tap, so the pack sync started by the first load has
        // finished when the section builds its list.
        drain(MessagesController.getInstance());
        drawer(activity, BaseFragment.DRAWER_STICKERS);
        return section(activity).getView();
    }

    /** "Мои стикеры", from the stickers section's right icon. */
    private View myStickers(LaunchActivity activity) {
        // rightIcon first asserts the icon is shown, so a hidden icon fails here instead of the
        // click doing nothing.
        rightIcon(stickers(activity)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof MyStickersFragment);
        return top(activity).getView();
    }

    private static RecyclerView list(View screen) {
        // A screen can hold more than one RecyclerView; the one backed by StocksAdapter is the
        // pack list.
        return find(screen, RecyclerView.class, list -> list.getAdapter() instanceof StocksAdapter);
    }

    /** The pack titles the list shows, top to bottom. */
    private static List<String> titles(RecyclerView list) {
        // 500 ms lets pending item animations and layout finish. Only laid-out children are read,
        // so rows scrolled out of view are not listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((StickerCell) list.getChildAt(i)).title.getText().toString());
        return titles;
    }

    /** The pack titles in the app's table, in its order. */
    private static List<String> stored() throws Exception {
        List<String> titles = new ArrayList<>();
        // The position column orders the table the way the list is expected to be ordered.
        for (String json : rows("SELECT json FROM stickers ORDER BY position")) titles.add(new JSONObject(json).optString("title"));
        return titles;
    }

    /** The toolbar's right icon, which must be there to tap. */
    private static View rightIcon(View screen) {
        View icon = find(screen, ToolBar.class).getRightView();
        assertTrue(icon.isShown());
        return icon;
    }

    /** A long press on a row, a drag down past the next row's bottom, and the lift. */
    private static void dragDown(RecyclerView list, int row) {
        // Coordinates are relative to the list, using the row's own top.
        View view = list.getChildAt(row);
        float x = view.getWidth() / 3f;
        float y = view.getTop() + view.getHeight() / 2f;
        // Example: rows 100 px tall, row 0 at top 0. The finger starts at y 50 and ends at 50 +
        // 130 = 180, past row 1's middle at 150.
        float dy = view.getHeight() * 1.3f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 700 ms hold is longer than Android's default long-press timeout of 500 ms, so the drag
        // starts before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Ten MOVE events, 13 px apart in the example, each followed by 20 ms of idle so the drag
        // follows the finger step by step.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // One second lets the drop animation end and the new order be handed on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The × of a row. */
    private static void remove(RecyclerView list, int row) {
        ((StickerCell) list.getChildAt(row)).remove.performClick();
        // The removal's work runs through MessagesController, so it is drained before any check.
        drain(MessagesController.getInstance());
    }

    @Test
    public void theSyncedPacksShowInTheStickersSectionAndAPackOpensItsStickers() {
        // Launched on the dialogs section, because stickers waits for the dialog list to load.
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        RecyclerView list = list(stickers(activity));
        assertEquals(Arrays.asList("Мемы", "Собачки", "Спотти", "Персик"), titles(list));

        // Position 2 is "Спотти", the first pack that is not from the backend.
        tap(list, 2);
        View pack = top(activity).getView();
        assertTrue(top(activity) instanceof StickerPackFragment);
        assertNotNull(shown(pack, "Спотти"));
        // The pack screen's grid holds that pack's 4 stickers.
        assertEquals(4, find(pack, GridView.class).getAdapter().getCount());
        rightIcon(pack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof MyStickersFragment);
    }

    @Test
    public void myStickersAreReorderedByDragAndRemovedAtTheBackendAndTheStore() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        RecyclerView list = list(myStickers(activity));
        // Dragging row 0 down one place swaps "Мемы" and "Собачки", both on screen and in the
        // table.
        dragDown(list, 0);
        drain(MessagesController.getInstance());
        assertEquals(Arrays.asList("Собачки", "Мемы", "Спотти", "Персик"), titles(list));
        assertEquals(Arrays.asList("Собачки", "Мемы", "Спотти", "Персик"), stored());

        // Traced: removing row 1 ("Мемы") leaves Собачки, Спотти, Персик, so row 2 is then
        // "Персик".
        remove(list, 1);
        remove(list, 2);
        assertEquals(Arrays.asList("Собачки", "Спотти"), titles(list));
        assertEquals(Arrays.asList("Собачки", "Спотти"), stored());
        // The backend pack list kept under key 1 now holds only -102. Product 2, "Персик", is set
        // inactive rather than deleted.
        assertEquals(1, server.store.packs.get(1).length());
        assertEquals(-102, server.store.packs.get(1).getJSONObject(0).getInt("id"));
        assertEquals(0, server.store.products.get(2).getInt("active"));
        // the stickers section below has taken the change
        StocksAdapter section = (StocksAdapter) list(activity.getFragments().get(0).getView()).getAdapter();
        assertEquals(2, section.getItemCount());
    }

    @Test
    public void theLastPackIsNotRemoved() throws Exception {
        // An empty backend pack list and an inactive product 2 leave only "Спотти" when the app
        // starts.
        server.store.packs.put(1, new JSONArray());
        server.store.products.get(2).put("active", 0);
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        RecyclerView list = list(myStickers(activity));
        assertEquals(Arrays.asList("Спотти"), titles(list));
        remove(list, 0);
        // Removing the only pack is refused with a toast; the screen, the table and product 1's
        // active flag all stay as they were.
        assertEquals("Нельзя убрать последние стикеры", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Спотти"), titles(list));
        assertEquals(Arrays.asList("Спотти"), stored());
        assertEquals(1, server.store.products.get(1).getInt("active"));
    }

    @Test
    public void aRowHeldAndLetGoIsNotLeftPressedAndARemovedPackIsGoneFromTheListOpenedNext() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        RecyclerView list = list(myStickers(activity));
        View row = list.getChildAt(0);
        // A press and lift with no move between them, held past the long-press time.
        float x = row.getWidth() / 3f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The row must not stay in the pressed state after the lift.
        assertFalse(row.isPressed());

        // removed while the messages thread is still busy
        Semaphore busy = new Semaphore(0);
        MessagesController.getInstance().thread.postRunnable(busy::acquireUninterruptibly);
        try {
            ((StickerCell) list.getChildAt(1)).remove.performClick();
            FragmentBase.openFragment(MyStickersFragment.newInstance());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("Мемы", "Спотти", "Персик"), titles(list(top(activity).getView())));
        } finally {
            // Released in finally, so a failed assertion does not leave the messages thread
            // blocked for later tests.
            busy.release();
        }
    }
}
