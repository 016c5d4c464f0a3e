/*
 * Maps a streaming response to a Stream with Gson, after handing the unwrapped JSON to StreamDAO.
 */
package net.elrorix.android.data.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.elrorix.android.data.dao.StreamDAO;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public final class StreamParser implements Parser<Stream> {

    @Override
    public Stream parse(JSONObject jsonResponse) throws JSONException {

        JSONObject jo = jsonResponse.has("result") ? jsonResponse.getJSONObject("result") : jsonResponse;
        // The JSON is stored before mapping, so it is kept even if Gson fails to build the Stream.
        StreamDAO.setLastStreamingStartResponse(jo);

        // Date fields in the payload are read with this pattern.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ").create();
        Stream stream = gson.fromJson(jo.toString(), Stream.class);
        return stream;
    }
}
