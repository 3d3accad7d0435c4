/*
 * Checks AttachAdapter's selection limits against documents built from minimal JSON, and that
 * VideoCell's title is capped at two lines.
 */
package org.sytedor.ui.Adapters;

import org.json.JSONObject;
import org.junit.Test;
import org.sytedor.AppTestCase;
import org.sytedor.api.models.VKDoc;
import org.sytedor.messenger.Application;
import org.sytedor.ui.Cells.VideoCell;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class AttachAdapterTest extends AppTestCase {

    private static VKDoc doc(int id) throws Exception {
        // Only the fields the document model reads are given; the id also goes into the title so
        // each document can be told apart.
        return new VKDoc(new JSONObject("{\"id\":" + id + ",\"owner_id\":1,\"type\":1,\"size\":10,\"date\":0,"
                + "\"title\":\"d" + id + "\",\"ext\":\"txt\",\"url\":\"\"}"));
    }

    @Test
    public void onlyNewlyPickedItemsAreHandedOnAndNoMoreThanTheFreeSlots() throws Exception {
        // As the picker sets it up: one document is already attached and one slot is free.
        AttachAdapter adapter = new AttachAdapter(true);
        // One free slot, with doc1_1 already selected, as the picker sets it up for a message that
        // already has one attachment.
        adapter.maxItems = 1;
        adapter.setSelectIds(new ArrayList<>(Arrays.asList("doc1_1")));
        ArrayList<Object> page = new ArrayList<>(Arrays.asList(doc(1), doc(2), doc(3)));
        adapter.addItems(page);

        adapter.setClickItem("doc1_1");
        adapter.setClickItem("doc1_2");
        adapter.setClickItem("doc1_3");

        // Clicking the preselected doc1_1 keeps it, doc1_2 takes the free slot, and doc1_3 is
        // refused; getItems holds only doc1_2, the newly picked item.
        assertEquals(Arrays.asList("doc1_1", "doc1_2"), adapter.getSelectIds());
        assertEquals(Arrays.asList((Object) page.get(1)), adapter.getItems());
    }

    @Test
    public void aVideosTitleTakesNoMoreThanItsTwoLines() {
        VideoCell cell = new VideoCell(Application.context);
        assertEquals(2, cell.title.getMaxLines());
    }
}
