package org.sytedor.messenger;

import android.text.Spanned;

import org.junit.Test;
import org.sytedor.AppTestCase;
import org.sytedor.ui.Components.ExpandTextSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LinkParserTest extends AppTestCase {

    @Test
    public void mentionsKeepTheirNames() {
        assertEquals("Павел, Клуб и [не упоминание]", LinkParser.stripMentions("[id1|Павел], [club2|Клуб] и [не упоминание]"));
    }

    @Test
    public void longPostsAreCut() {
        String post = "Короткий пост";
        // A short post comes back as the same instance.
        assertSame(post, LinkParser.truncatePost(post));

        // too many characters: cut at the last space before the limit
        StringBuilder words = new StringBuilder();
        // "слово " is 6 characters, so this stops at 67 words, or 402 characters.
        while (words.length() < 400) {
            words.append("слово ");
        }
        String cut = LinkParser.truncatePost(words.toString()).toString();
        // The length includes the "…\nПоказать полностью…" tail.
        assertTrue(cut.length() < 330);
        assertTrue(cut, cut.startsWith("слово слово") && cut.endsWith("слово…\nПоказать полностью…"));

        // too many lines: the eighth line break ends it
        String lines = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10";
        Spanned shown = (Spanned) LinkParser.truncatePost(lines);
        assertEquals("1\n2\n3\n4\n5\n6\n7\n8…\nПоказать полностью…", shown.toString());
        ExpandTextSpan more = shown.getSpans(0, shown.length(), ExpandTextSpan.class)[0];
        assertEquals("Показать полностью…", shown.subSequence(shown.getSpanStart(more), shown.getSpanEnd(more)).toString());
        // The span's link carries the whole text.
        assertEquals(lines, more.getLink());

        // a mention across the limit is left out whole, though a space inside it comes last
        String mention = "слово ".repeat(48) + "ещё [id1|Ян Ли] конец";
        String beforeMention = LinkParser.truncatePost(mention).toString();
        assertTrue(beforeMention, beforeMention.endsWith("слово ещё…\nПоказать полностью…"));
    }
}
