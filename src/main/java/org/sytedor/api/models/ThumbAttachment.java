/*
 * Contract for attachments laid out as thumbnails: each reports its URI, size and ratio, and
 * receives back a computed view size plus break and floating flags.
 */
package org.sytedor.api.models;

import android.net.Uri;

public interface ThumbAttachment {

    void setViewSize(float width, float height, boolean breakAfter, boolean floating);
    Uri getThumbURL();

    int getWidth();
    int getHeight();
    float getRatio();

    boolean floating();
    boolean breakAfter();

    int getWidth(char _type);

    Object getThis();
}
