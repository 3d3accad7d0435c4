/*
 * Declares how a moment, given as epoch milliseconds, a Date or a Calendar, is rendered as text,
 * either as a new String or appended to a caller's StringBuffer, and exposes the pattern, time
 * zone and locale in use.
 */
package org.sytedor.messenger.time;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DatePrinter {

    String format(long millis);

    String format(Date date);

    String format(Calendar calendar);

    StringBuffer format(long millis, StringBuffer buf);

    StringBuffer format(Date date, StringBuffer buf);

    StringBuffer format(Calendar calendar, StringBuffer buf);

    StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);

    String getPattern();

    TimeZone getTimeZone();

    Locale getLocale();

}
