/*
 * Pairs a list of photos with a count that is stored as given, not taken from the list size.
 */
package org.sytedor.api.models;

import java.util.ArrayList;

public class VKBlockPhotos {
    public ArrayList<VKPhoto> photos;
    public int count;

    public VKBlockPhotos(ArrayList<VKPhoto> _photos, int _count) {
        photos = _photos;
        count = _count;
    }
}
