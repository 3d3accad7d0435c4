/*
 * Checks LocaleController's Russian dialog dates and online statuses. The times are built with
 * Calendar from the current clock, so each case holds whatever day the tests run on.
 */
package org.sytedor.messenger;

import org.junit.Test;
import org.sytedor.AppTestCase;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class LocaleControllerTest extends AppTestCase {

    @Test
    public void dialogDates() {
        Calendar date = Calendar.getInstance();
        // 0:05 today shows as the time, with the hour unpadded.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 5);
        assertEquals("0:05", LocaleController.dialogDate(date.getTimeInMillis() / 1000));
        // The same time a day earlier shows as вчера.
        date.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("вчера", LocaleController.dialogDate(date.getTimeInMillis() / 1000));
        // a day of this year that is neither today nor yesterday
        date = Calendar.getInstance();
        // From March on, January 15 is at least six weeks back, and in January or February
        // December 15 is still ahead, so it is never today or yesterday.
        date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH) >= Calendar.MARCH ? Calendar.JANUARY : Calendar.DECEMBER, 15, 10, 0);
        assertEquals(date.get(Calendar.MONTH) == Calendar.JANUARY ? "15 янв" : "15 дек", LocaleController.dialogDate(date.getTimeInMillis() / 1000));
        // The hour set above is kept; a past year gives the dd.MM.yy form 03.03.17.
        date.set(2017, Calendar.MARCH, 3);
        assertEquals("03.03.17", LocaleController.dialogDate(date.getTimeInMillis() / 1000));
    }

    @Test
    public void onlineStatuses() {
        long now = System.currentTimeMillis() / 1000;
        // The first element 7 or 1 reads as online; -1 below reads as offline, and the second
        // argument picks the form.
        assertEquals("онлайн", LocaleController.userStatus(new Object[]{7, now, 1}, 2));
        assertEquals("онлайн", LocaleController.userStatus(new Object[]{1, now, 1}, 1));
        // offline: last seen, in the female form for sex 1; stored times are Integer or Long
        assertEquals("была в сети 5 минут назад", LocaleController.userStatus(new Object[]{-1, now - 5 * 60 - 10, 1}, 1));
        // The time is cast to an int here to cover stored Integer values.
        assertEquals("был в сети только что", LocaleController.userStatus(new Object[]{-1, (int) now, 2}, 2));
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, -1);
        date.set(Calendar.HOUR_OF_DAY, 9);
        date.set(Calendar.MINUTE, 30);
        assertEquals("был в сети вчера в 9:30", LocaleController.userStatus(new Object[]{-1, date.getTimeInMillis() / 1000, 1}, 2));
        date.set(2017, Calendar.MARCH, 3);
        // A date in another year adds the year, and sex 0 takes the masculine был form.
        assertEquals("был в сети 3 мар 2017", LocaleController.userStatus(new Object[]{-1, date.getTimeInMillis() / 1000, 1}, 0));
        // never seen, and no status data at all
        assertEquals("не в сети", LocaleController.userStatus(new Object[]{-1, 0, 0}, 2));
        // A null array gives an empty string.
        assertEquals("", LocaleController.userStatus(null, 2));
    }
}
