/*
 * Store listing of a sticker pack: the nested product is built through VKProduct, and the
 * remaining fields are display strings, a price and demo image URLs read from the same object.
 */
package org.sytedor.api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKStock {
    public VKProduct product;
    public String description;
    public String author;
    public String price_str;
    public String photo_35;
    public String photo_70;
    public String background;

    public boolean can_purchase;
    public boolean free;

    public int price;
    public ArrayList<String> demo_photos_560;

    public VKStock(JSONObject obj) throws JSONException {
        // The product object must carry VKProduct's required keys, or the whole listing throws.
        this.product = new VKProduct(obj.getJSONObject("product"));
        this.description = obj.getString("description");
        this.author = obj.getString("author");
        this.price_str = obj.getString("price_str");
        this.photo_35 = obj.getString("photo_35");
        this.photo_70 = obj.getString("photo_70");
        this.background = obj.getString("background");
        // free and can_purchase default to false when absent; price, demo_photos_560 and every
        // string field here are required.
        this.free = obj.has("free") && obj.getInt("free") == 1;
        this.can_purchase = obj.has("can_purchase") && obj.getInt("can_purchase") == 1;
        this.price = obj.getInt("price");
        this.demo_photos_560 = new ArrayList<>();

        JSONArray demoPhotos = obj.getJSONArray("demo_photos_560");
        for (int i = 0; i < demoPhotos.length(); i++) {
            this.demo_photos_560.add(demoPhotos.getString(i));
        }
    }
}
