/*
 * Gson adapter for RRTrackModel: writing is left to the model itself, while reading collects one
 * JSON object into a map and then picks values from several alternative key names. Nested objects
 * become string-to-string maps; top-level booleans stay Boolean and every other value is read as a
 * string, so JSON numbers arrive as text and are parsed afterwards. Missing fields fall back to
 * defaults before the model is built.
 */
package com.quatalio.rainrain.models;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RainRainSoundTypeAdapter extends TypeAdapter<RRTrackModel> {

    public static boolean isNumeric(final String str) {
        // Accepts an optional minus sign, digits and an optional fraction: "12" and "-3.5" match,
        // ".5" and "1e3" do not.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    @Override
    public void write(JsonWriter writer, RRTrackModel model) throws IOException {
        model.writeTo(writer);
    }

    @Override
    public RRTrackModel read(JsonReader reader) throws IOException {
        reader.beginObject();
        Map<String, Object> values = new HashMap<>();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                Map<String, Object> nested = new HashMap<>();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // Every nested value is read with nextString, so nested entries can only be
                    // strings or numbers.
                    String value = reader.nextString();
                    nested.put(key, value);

                }
                reader.endObject();
                values.put(name, nested);

            } else {
                if (reader.peek() == JsonToken.BOOLEAN) {
                    boolean flag = reader.nextBoolean();
                    values.put(name, flag);
                } else {
                    // nextString also accepts numbers, returning them as text, such as 0.5 read as
                    // "0.5".
                    String value = reader.nextString();
                    values.put(name, value);
                }
            }

        }
        reader.endObject();
        float volume = 1f;
        // "b" takes priority over "volume"; with neither, volume stays 1.
        if (values.get("b") != null) {
            volume = Float.parseFloat((String) values.get("b"));
        } else if (values.get("volume") != null) {
            volume = Float.parseFloat((String) values.get("volume"));
        }

        float soften = 0f;
        if (values.get("soften") != null) {
            soften = Float.parseFloat((String) values.get("soften"));
        }

        // With no "oscillate" key the value stays -1.
        float oscillate = -1f;
        if (values.get("oscillate") != null) {
            oscillate = Float.parseFloat((String) values.get("oscillate"));
        }

        // The id comes from the "a" or "sound" object if present (in that order), otherwise from a
        // top-level "soundId", otherwise it stays 1.
        int soundId = 1;
        if (values.get("a") != null || values.get("sound") != null) {
            Map<String, Object> soundData = (Map<String, Object>) (values.get("a") != null ? values.get("a") : values.get("sound"));
            // When the nested object has an "a" key, a numeric "a" selects the "d" value and a
            // non-numeric one the "c" value; without "a" its "id" is used.
            if (soundData.get("a") != null) {
                String id = (String) soundData.get("a");
                if (isNumeric(id)) {
                    soundId = Integer.parseInt((String) soundData.get("d"));
                } else {
                    soundId = Integer.parseInt((String) soundData.get("c"));
                }
            } else {
                soundId = Integer.parseInt((String) soundData.get("id"));
            }
        } else if (values.get("soundId") != null) {
            soundId = Integer.parseInt((String) values.get("soundId"));
        }

        Log.e("RRTrackModel", "soundId: " + soundId + ", volume: " + volume);

        // Example: {"volume": 0.5, "soundId": "7"} yields soundId 7, volume 0.5, soften 0 and
        // oscillate -1.
        return new RRTrackModel(soundId, volume, soften, oscillate, false);
    }
}
