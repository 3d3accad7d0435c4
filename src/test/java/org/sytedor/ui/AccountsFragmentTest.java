/*
 * Opens the dialogs screen and clicks the last child of the drawer header, a button that is GONE,
 * expecting an accounts screen with a "Аккаунты" title and no account rows.
 */
package org.sytedor.ui;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.Test;
import org.sytedor.ui.Cells.DrawerHeaderCell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsFragmentTest extends ScreenTestCase {

    @Test
    public void theMenuHeadersHiddenCloudButtonOpensAnEmptyAccountsScreen() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        DrawerHeaderCell header = find(activity.getFragments().get(0).getView(), DrawerHeaderCell.class);
        View cloud = header.getChildAt(header.getChildCount() - 1);
        assertEquals(View.GONE, cloud.getVisibility());
        // performClick runs the click listener even though the view is GONE, which is how the
        // hidden button is reached.
        cloud.performClick();
        // Idling the main looper runs the posted work that opens the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof AccountsFragment);
        View screen = top(activity).getView();
        assertNotNull(shown(screen, "Аккаунты"));
        // The ScrollView's single child holds the account rows, so zero children means the list is
        // empty.
        assertEquals(0, ((ViewGroup) find(screen, ScrollView.class).getChildAt(0)).getChildCount());
    }
}
