// Stand-in for the Flutter engine: the message codec, which encodes values (null, booleans, numbers,
// strings, lists, maps) as UTF-8 JSON.
package messaging;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ChannelCodec {
    public static final ChannelCodec INSTANCE = new ChannelCodec();

    private ChannelCodec() {
    }

    public byte[] encode(Object value) {
        Object wrapped = JSONObject.wrap(value);
        String text;
        // A null value encodes here to the bytes of the text null, while Flutter's JSON codec
        // gives a null message instead.
        if (wrapped == null || wrapped == JSONObject.NULL) {
            text = "null";
        } else if (wrapped instanceof String) {
            text = JSONObject.quote((String) wrapped);
        } else {
            text = wrapped.toString();
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public Object decode(byte[] message) {
        if (message == null) {
            return null;
        }
        try {
            // Text left after the first JSON value is ignored, while Flutter's codec rejects such
            // a message as invalid JSON.
            return unwrap(new JSONTokener(new String(message, StandardCharsets.UTF_8)).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Message is not JSON", e);
        }
    }

    private static Object unwrap(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.get(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.get(key)));
            }
            return map;
        }
        return value;
    }
}
