/*
 * Holds a poll and its answers parsed from JSON; toJSONObject writes the same keys back, so the
 * constructor can parse a stored poll again. VKPollAnswers does the same for each answer, keeping
 * array order.
 */
package org.sytedor.api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKPoll {
    public int    id;
    public int    owner_id;
    public long   created;
    public String question;
    public int	  votes;
    public int	  answer_id;
    public boolean anonymous;

    public ArrayList<VKPollAnswers> answers;

    /**
     * Every key except anonymous is required, and a missing one throws JSONException; anonymous is
     * true only for the value 1.
     */
    public VKPoll(JSONObject jo) throws JSONException {
        id = jo.getInt("id");
        owner_id = jo.getInt("owner_id");
        created = jo.getLong("created");
        question = jo.getString("question");
        votes = jo.getInt("votes");
        answer_id = jo.getInt("answer_id");
        anonymous = jo.has("anonymous") && jo.getInt("anonymous") == 1;

        answers = new ArrayList<VKPollAnswers>();
        JSONArray jsonArray = jo.getJSONArray("answers");
        for(int i = 0; i < jsonArray.length();i++) {
            answers.add(new VKPollAnswers(jsonArray.getJSONObject(i)));
        }
    }

    public JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        // Any failure is swallowed, and the object filled so far is returned.
        try {
            jo.put("id", id);
            jo.put("owner_id", owner_id);
            jo.put("created", created);
            jo.put("question", question);
            jo.put("votes", votes);
            jo.put("answer_id", answer_id);
            jo.put("anonymous", anonymous?1:0);
            JSONArray array = new JSONArray();
            for(VKPollAnswers ans: answers) {
                array.put(ans.toJSONObject());
            }
            jo.put("answers", array);
        } catch (Throwable ignorable) {}
        return jo;
    }

    public static class VKPollAnswers {
        public int id;
        public int votes;
        public String text;
        public Double rate;

        /**
         * Every key is required; rate is read as a double and boxed.
         */
        public VKPollAnswers(JSONObject jo) throws JSONException {
            id = jo.getInt("id");
            votes = jo.getInt("votes");
            text = jo.getString("text");
            rate = jo.getDouble("rate");
        }

        public JSONObject toJSONObject() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("id", id);
                jo.put("votes", votes);
                jo.put("text", text);
                jo.put("rate", rate);
                return jo;
            } catch (Throwable throwable) {
                return jo;
            }
        }

        @Override
        public String toString() {
            return String.valueOf(toJSONObject());
        }
    }
}
