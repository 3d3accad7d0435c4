package org.sytedor.messenger;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sytedor.ui.Components.ExpandTextSpan;
import org.sytedor.ui.Components.LinkSpan;

/**
 * VK text markup: mentions ("[id1|Name]", "[club1|Name]", "[post1|Name]" in public chats) and
 * web addresses.
 */
public class LinkParser {

    private static final Pattern mention = Pattern.compile("\\[([a-z]+\\d+)\\|([^\\]\\[]+)\\]");
    /**
     * Posts and comments longer than this, in characters or lines, are cut in lists.
     */
    private static final int maxChars = 300, maxLines = 8;

    public static String stripMentions(String text) {
        return mention.matcher(text).replaceAll("$2");
    }

    /**
     * Cuts a long text at the last space before the limit and adds "Показать полностью…", an
     * ExpandTextSpan that holds the whole text. A short text comes back as it is.
     */
    public static CharSequence truncatePost(String text) {
        int cut = -1;
        int lines = 0;
        for (int i = 0; i < text.length() && cut == -1; i++) {
            if (i == maxChars || (text.charAt(i) == '\n' && ++lines == maxLines)) {
                cut = i;
            }
        }
        if (cut == -1) {
            return text;
        }
        int space = Math.max(text.lastIndexOf(' ', cut), text.lastIndexOf('\n', cut));
        if (space > cut / 2) {
            cut = space;
        }
        // a mention is never cut in two
        Matcher matcher = mention.matcher(text);
        while (matcher.find() && matcher.start() < cut) {
            if (matcher.end() > cut) {
                cut = matcher.start();
            }
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text.substring(0, cut).trim());
        builder.append("…\n");
        int start = builder.length();
        builder.append("Показать полностью…");
        builder.setSpan(new ExpandTextSpan(text, null), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Replaces each mention with its name linked to the page of the user or community, and links
     * every web address. Spans already in the text are kept. Public-chat replies ("post" mentions)
     * keep only the name.
     */
    public static SpannableStringBuilder parse(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = mention.matcher(builder);
        int from = 0;
        while (matcher.find(from)) {
            String target = matcher.group(1);
            String name = matcher.group(2);
            int start = matcher.start();
            builder.replace(start, matcher.end(), name);
            if (!target.startsWith("post")) {
                builder.setSpan(new LinkSpan("https://m.vk.com/" + target, null), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            from = start + name.length();
            matcher = mention.matcher(builder);
        }
        matcher = Patterns.WEB_URL.matcher(builder);
        while (matcher.find()) {
            if (builder.getSpans(matcher.start(), matcher.end(), LinkSpan.class).length != 0) {
                continue;
            }
            String url = matcher.group();
            if (!url.matches("(?i)[a-z]+://.*")) {
                url = "http://" + url;
            }
            builder.setSpan(new LinkSpan(url, null), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
