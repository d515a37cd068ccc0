/*
 * Picks the concrete HistoryElement subclass for each entry of a history change list from the
 * entry's fieldName, then lets Gson fill it in. The checks run in order and the first match wins:
 * the exact point-geometry name, any name containing the custom-fields marker, the four media
 * names, the text name, and then a generic fallback.
 */
package ru.gs.geotasks.history;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class HistoryListDeserializer implements JsonDeserializer<HistoryElement> {

    @Override
    public HistoryElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Every entry must be a JSON object with a string fieldName.
        String fieldName = json.getAsJsonObject().get("fieldName").getAsString();

        if (fieldName.equals(HistoryElementFieldsTranslator.pointGeom)) {
            // The adapter is registered for HistoryElement exactly, so Gson fills the subclass
            // reflectively and does not call this method again.
            return context.deserialize(json, PointItem.class);
        }

        else if (json.getAsJsonObject().get("fieldName").getAsString().contains(HistoryElementFieldsTranslator.customFields))
            return context.deserialize(json, CustomFieldsItem.class);

        else if (fieldName.equals(HistoryElementFieldsTranslator.photos) ||
                 fieldName.equals(HistoryElementFieldsTranslator.videos) ||
                 fieldName.equals(HistoryElementFieldsTranslator.sounds) ||
                 fieldName.equals(HistoryElementFieldsTranslator.files)) {
             // All four media kinds share one class.
             return context.deserialize(json, CommonMediaItem.class);
        }

        else if (fieldName.equals(HistoryElementFieldsTranslator.text))
            return context.deserialize(json, DescriptionItem.class);

        else if (((JsonObject) json).get("newValue") instanceof JsonArray)
            return new EmptyHistoryElement();

            // Reached only when no name matched. An entry whose newValue is a JSON array has
            // already become an empty element with nothing read from it, and every other entry
            // becomes a CommonItem.
            return context.deserialize(json, CommonItem.class);
    }

}
