package org.sytedor.messenger;

/**
 * Compile-only skeleton (toolkit-views branch): the toolkit-ui branch owns this class and its
 * version replaces this file.
 */
public class LinkParser {

    public static String stripMentions(String text) {
        return text;
    }

    public static String truncatePost(String text) {
        return text;
    }
}
