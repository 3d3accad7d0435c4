/*
 * Checks Helper.truncate with a limit of 12: a longer single word is cut mid-word, while a phrase
 * is cut after its first word.
 */
package org.sytedor.messenger;

import org.junit.Test;
import org.sytedor.AppTestCase;

import static org.junit.Assert.assertEquals;

public class HelperTest extends AppTestCase {

    @Test
    public void aWordLongerThanTheLimitIsCutAtTheLimit() {
        assertEquals("Достопримеча...", Helper.truncate("Достопримечательность", 12));
        assertEquals("Смотри...", Helper.truncate("Смотри достопримечательность", 12));
    }
}
