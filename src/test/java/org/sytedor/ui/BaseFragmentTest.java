package org.sytedor.ui;

import android.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.sytedor.messenger.AppSettings;
import org.sytedor.ui.Cells.DrawerHeaderCell;
import org.sytedor.ui.Cells.DrawerItemCell;
import org.sytedor.ui.Components.ToolBar;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's side menu: its sections, the dialogs counter, and the support chat.
 */
public class BaseFragmentTest extends ScreenTestCase {

    /** The counter shown on the menu's row with the label ("" for none). */
    private static String counter(DrawerLayout layout, String label) {
        // The label is compared whole with the row's first child, so a label that only starts the
        // same matches no row.
        DrawerItemCell row = find(layout, DrawerItemCell.class, cell -> label.contentEquals(((TextView) cell.getChildAt(0)).getText()));
        TextView counter = (TextView) row.getChildAt(1);
        // A hidden counter reads as "", whatever text the view still holds.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    @Test
    public void aSectionChosenInTheSideMenuReplacesTheMainScreen() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        // The drawer is looked up in the activity's first fragment, not in the section shown
        // inside it.
        DrawerLayout layout = find(activity.getFragments().get(0).getView(), DrawerLayout.class);
        assertTrue(section(activity) instanceof DialogsFragment);
        // No count has come in before the long poll starts, so the counter is hidden.
        assertEquals("", counter(layout, "Диалоги"));
        // the long poll session brings the count of unread dialogs (Мария's and the chat's)
        startLongPoll();

        // the dialogs' menu icon opens the side menu
        ToolBar bar = find(section(activity).getView(), ToolBar.class);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(0).performClick();
        // The open drawer and the "2" are awaited together, since the count can land before or
        // after the drawer ends its slide.
        slide(layout, "the side menu", () -> layout.isDrawerOpen(Gravity.START) && "2".equals(counter(layout, "Диалоги")));

        drawer(activity, BaseFragment.DRAWER_FRIENDS);
        // the section's list comes once the menu has closed
        await("the friends", 10000, () -> section(activity) instanceof FriendsFragment && shown(section(activity).getView(), "Мария Иванова") != null);
        assertFalse(layout.isDrawerOpen(Gravity.START));
        // The chosen section is stored under "active_menu"; -1 stands for a missing entry and
        // fails the check.
        assertEquals(BaseFragment.DRAWER_FRIENDS, AppSettings.getInstance().getInt("active_menu", -1));
        // A section replaces the screen instead of stacking on it, so one fragment remains.
        assertEquals(1, activity.getFragments().size());

        // the active section again: the same screen stays
        Fragment friends = section(activity);
        drawer(activity, BaseFragment.DRAWER_FRIENDS);
        assertSame(friends, section(activity));
    }

    @Test
    public void theSideMenusHeaderShowsTheSignedInUser() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        DrawerLayout layout = find(activity.getFragments().get(0).getView(), DrawerLayout.class);
        layout.openDrawer(Gravity.START, false);
        await("the user's name", 10000, () -> shown(find(layout, DrawerHeaderCell.class), "Андрей Соколов") != null);
    }

    @Test
    public void helpInTheSideMenuOpensTheSupportChatOverTheSection() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        drawer(activity, BaseFragment.DRAWER_SUPPORT);
        await("the support chat", 20000, () -> top(activity) instanceof ChatFragment && shown(top(activity).getView(), "Здравствуйте! Напишите нам, если что-то не работает.") != null);
        // The support chat is always opened with this peer id.
        assertEquals(-129032474, top(activity).getArguments().getInt("peer_id"));
        // a pushed screen: the section under it stays what it was
        assertTrue(section(activity) instanceof DialogsFragment);
        // Opening help does not change the stored section.
        assertEquals(BaseFragment.DRAWER_DIALOGS, AppSettings.getInstance().getInt("active_menu", -1));
    }
}
