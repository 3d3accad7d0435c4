/*
 * Declares how text becomes Date values: a call either throws ParseException on bad input or
 * reports its progress through a ParsePosition. Implementations also expose the pattern, time zone
 * and locale they use.
 */
package org.sytedor.messenger.time;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DateParser {

    Date parse(String s) throws ParseException;

    Date parse(String s, ParsePosition pos) ;

    Object parseObject( String source) throws ParseException;

    Object parseObject( String source, ParsePosition pos);

    String getPattern();

    TimeZone getTimeZone();

    Locale getLocale();

}
