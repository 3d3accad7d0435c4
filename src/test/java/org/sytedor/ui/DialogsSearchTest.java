package org.sytedor.ui;

import android.app.Fragment;

import org.junit.Test;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.DialogsAdapter;
import org.sytedor.ui.Adapters.SearchAdapter;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.SearchView;
import org.sytedor.ui.Components.ToolBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The search of the dialogs (the search icon of "Диалоги"): messages.searchDialogs at the
 * stand-in, whose data has Дмитрий Козлов (3) among the user's dialogs.
 */
public class DialogsSearchTest extends ScreenTestCase {

    private LaunchActivity activity;
    private RecyclerListView list;
    private SearchView search;

    /** The dialogs section with its list loaded, and the search field opened by its icon. */
    private void openSearch() {
        // Waiting for a row of the loaded dialogs makes the search open over a filled list. The
        // toolbar's right view is the search icon.
        activity = launch(BaseFragment.DRAWER_DIALOGS);
        Fragment section = section(activity);
        list = find(section.getView(), RecyclerListView.class);
        await("the dialogs", 20000, () -> shown(list, "Вечером созвонимся?") != null);
        ToolBar bar = find(section.getView(), ToolBar.class);
        bar.getRightView().performClick();
        search = find(bar, SearchView.class);
        assertTrue(search.isShown());
    }

    @Test
    public void aSearchFindsAConversationAndATapOpensIt() {
        openSearch();
        search.setText("козлов");
        await("the search", 20000, () -> list.getAdapter() instanceof SearchAdapter && shown(list, "Дмитрий Козлов") != null);
        // Only the one matching conversation is listed, with no header or other row.
        assertEquals(1, list.getAdapter().getItemCount());

        tap(shown(list, "Дмитрий Козлов"));
        await("the chat", 20000, () -> top(activity) instanceof ChatFragment && shown(top(activity).getView(), "Спасибо!") != null);
        // The chat opens for the tapped conversation's peer, 3.
        assertEquals(3, top(activity).getArguments().getInt("peer_id"));
    }

    @Test
    public void anEmptyQueryBringsBackTheDialogsWithoutASearch() {
        openSearch();
        // This adapter is kept to show that clearing the query builds a new dialogs adapter
        // instead of restoring this one.
        RecyclerListView.Adapter dialogs = list.getAdapter();
        search.setText("козлов");
        await("the search", 20000, () -> list.getAdapter() instanceof SearchAdapter);

        search.setText("");
        // a search would answer on the messages thread and put its results in the list
        drain(MessagesController.getInstance());
        // This is checked right after the drain: had the empty query started a search, its answer
        // would already have replaced the adapter.
        assertTrue(list.getAdapter() instanceof DialogsAdapter);
        assertNotSame(dialogs, list.getAdapter());
        await("the dialogs", 5000, () -> shown(list, "Вечером созвонимся?") != null);
        assertNotNull(shown(list, "Кто идёт в кино?"));
    }
}
