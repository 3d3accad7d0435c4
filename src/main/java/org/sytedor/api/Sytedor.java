/*
 * Wraps calls to one HTTP endpoint. get adds method, version, user id and app version to the
 * caller's parameters, sends them as a GET query through VK's shared OkHttp client, and unwraps
 * the "response" object; list then pulls an "items" array out of that. A failure at any step gives
 * null from get and an empty array from list, so callers never see an exception. A lazily created
 * shared instance is reached through getInstance.
 */
package org.sytedor.api;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.Helper;

public class Sytedor {
    /**
     * The host comes from the api.host system property when it is set, otherwise from the default;
     * the "/api.php" path is appended in both cases.
     */
    private String BASE_URL = System.getProperty("api.host", "https://api.example") + "/api.php";

    public JSONObject get(VK.Params params) {
        return get(params, 0);
    }

    // retries after an error response, up to 5 attempts in total
    public JSONObject get(VK.Params params, int att) {
        JSONObject result = null;
        // i counts attempts including this one. The first call passes 0, so i becomes 1, and the
        // fifth attempt runs with i = 5. A call reaching i = 6 returns null without sending
        // anything.
        int i = att;
        i++;
        if (i <= 5) {
            try {
                // String.valueOf(params) becomes the query string in sendRequest, so these keys
                // travel alongside the caller's own parameters.
                params.put("method", params.method_name);
                params.put("version", "1");
                params.put("vk_user_id", VK.getInstance().userId);
                params.put("app_version", Application.context.getPackageManager().getPackageInfo(Application.context.getPackageName(), 0).versionCode);
                // If sendRequest returns null, this constructor throws, and the catch below turns
                // that into a null result with no retry; a reply with neither "response" nor
                // "error" also returns null without a retry.
                JSONObject response = new JSONObject(sendRequest(String.valueOf(params)));
                if (response.has("response")) {
                    result = response.getJSONObject("response");
                } else if (response.has("error")) {
                    // Each error reply blocks the calling thread for 5 seconds. With five error
                    // replies in a row that is 25 seconds before null comes back.
                    Thread.sleep(5000);
                    result = get(params, i);
                }
            } catch (Throwable e) {

            }
        }
        return result;
    }

    /**
     * Returns the "items" array from the unwrapped response, or a new empty array when the call
     * failed or "items" is missing or is not an array.
     */
    public JSONArray list(VK.Params params) {
        JSONObject response = get(params);
        if (response != null) {
            try {
                if (response.has("items") && response.get("items") instanceof JSONArray) {
                    return response.getJSONArray("items");
                }
            } catch (Throwable e) {

            }
        }
        return new JSONArray();
    }

    /**
     * Appends the string as the query of a GET to BASE_URL and returns the body text. An empty
     * body counts as a failure, and every failure is logged and returned as null. The random id
     * ties the request, result and error log lines of one call together.
     */
    private String sendRequest(String post) {
        String res = null;
        int id = Helper.rand();
        try {
            Log.e("SytedorSendRequest", "OkHttp: id=" + id + ": " + "url = " + BASE_URL + "?" + post);
            Request.Builder request = new Request.Builder()
                    .url(BASE_URL + "?" + post)
                    .addHeader("User-Agent", "Sytedor");
            Response response = VK.client.newCall(request.build()).execute();
            res = response.body().string();
            if (TextUtils.isEmpty(res)) throw new Throwable();
            Log.e("SytedorSendRequest", "OkHttp: id=" + id + ": result: " + res);
        } catch (Throwable e) {
            Log.e("SytedorSendRequest", "OkHttp: id=" + id + ": error: " + e);
            res = null;
        }
        return res;
    }

    /**
     * Created on the first getInstance call, with no synchronization.
     */
    private static Sytedor Instance = null;
    public static Sytedor getInstance() {
        if (Instance == null) {
            Instance = new Sytedor();
        }
        return Instance;
    }
}
