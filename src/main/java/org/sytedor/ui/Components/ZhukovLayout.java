package org.sytedor.ui.Components;

import org.sytedor.api.models.ThumbAttachment;
import org.sytedor.api.models.VKAttachment;

import java.util.ArrayList;

/**
 * Lays out the photos and videos of one message or post in a grid no wider than maxW and no
 * higher than maxH. Items go in justified rows, and the last item of a row gets breakAfter. A tall
 * first item of a small set is "floating": it fills a left column as high as the items stacked
 * beside it. Sizes are given in the units of maxW and maxH.
 */
public class ZhukovLayout {

    public static void processThumbs(int maxW, int maxH, ArrayList<VKAttachment> media) {
        ArrayList<ThumbAttachment> thumbs = new ArrayList<>();
        for (VKAttachment attachment : media) {
            if (attachment instanceof ThumbAttachment) {
                thumbs.add((ThumbAttachment) attachment);
            }
        }
        int count = thumbs.size();
        if (count == 0) {
            return;
        }
        float[] ratios = new float[count];
        for (int i = 0; i < count; i++) {
            float ratio = thumbs.get(i).getRatio();
            ratios[i] = Float.isNaN(ratio) || Float.isInfinite(ratio) || ratio <= 0 ? 1f : Math.max(0.5f, Math.min(3f, ratio));
        }

        if (count == 1) {
            float w = maxW, h = w / ratios[0];
            if (h > maxH) {
                h = maxH;
                w = h * ratios[0];
            }
            thumbs.get(0).setViewSize(w, h, true, false);
        } else if (count == 2 && ratios[0] > 1.2f && ratios[1] > 1.2f) {
            // two wide items: one above the other
            float scale = Math.min(1f, maxH / (maxW / ratios[0] + maxW / ratios[1]));
            for (int i = 0; i < 2; i++) {
                thumbs.get(i).setViewSize(maxW * scale, maxW / ratios[i] * scale, true, false);
            }
        } else if (count >= 3 && count <= 4 && ratios[0] < 0.8f) {
            // a tall first item beside a column of the others
            float inverse = 0;
            for (int i = 1; i < count; i++) {
                inverse += 1f / ratios[i];
            }
            float height = maxW * inverse / (1f + ratios[0] * inverse);
            float scale = Math.min(1f, maxH / height);
            float left = height * ratios[0];
            float right = maxW - left;
            thumbs.get(0).setViewSize(left * scale, height * scale, false, true);
            for (int i = 1; i < count; i++) {
                thumbs.get(i).setViewSize(right * scale, right / ratios[i] * scale, true, false);
            }
        } else {
            layoutRows(maxW, maxH, thumbs, ratios);
        }
    }

    /**
     * Fills rows of up to three items until their ratios add up to two or more, then gives each
     * row the height at which its items fill the width exactly.
     */
    private static void layoutRows(int maxW, int maxH, ArrayList<ThumbAttachment> thumbs, float[] ratios) {
        ArrayList<int[]> rows = new ArrayList<>();
        int start = 0;
        float sum = 0;
        for (int i = 0; i < ratios.length; i++) {
            sum += ratios[i];
            if (sum >= 2f || i - start == 2 || i == ratios.length - 1) {
                rows.add(new int[]{start, i});
                start = i + 1;
                sum = 0;
            }
        }
        float total = 0;
        float[] heights = new float[rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            float rowRatio = 0;
            for (int i = rows.get(r)[0]; i <= rows.get(r)[1]; i++) {
                rowRatio += ratios[i];
            }
            heights[r] = maxW / rowRatio;
            total += heights[r];
        }
        float scale = Math.min(1f, maxH / total);
        for (int r = 0; r < rows.size(); r++) {
            for (int i = rows.get(r)[0]; i <= rows.get(r)[1]; i++) {
                thumbs.get(i).setViewSize(heights[r] * ratios[i] * scale, heights[r] * scale, i == rows.get(r)[1], false);
            }
        }
    }
}
