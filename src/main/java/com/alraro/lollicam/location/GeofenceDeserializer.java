/*
 * Turns a JSON object into the matching GeofenceModel.Geometry subtype. It reads the object's
 * "type" member as a ShapeType, then has Gson deserialize the whole object again as PointGeometry
 * or PolygonGeometry. deserialize only delegates to parseGeometry.
 */
package com.alraro.lollicam.location;

import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.alraro.lollicam.models.GeofenceModel;

import java.lang.reflect.Type;

public class GeofenceDeserializer implements JsonDeserializer<GeofenceModel.Geometry> {
    @Override
    public GeofenceModel.Geometry deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseGeometry(jsonElement, type, context);
    }

    public GeofenceModel.Geometry parseGeometry(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws Gson's IllegalStateException when the element is not a JSON
        // object, so arrays and primitives fail before any shape check.
        JsonElement rawType = jsonElement.getAsJsonObject().get("type");
        GeofenceModel.Geometry.ShapeType shapeType = context.deserialize(rawType, GeofenceModel.Geometry.ShapeType.class);
        // A missing "type" member, or a value Gson cannot map to a ShapeType, gives null here and
        // is reported as a JsonParseException instead of reaching the switch.
        if (shapeType == null) {
            throw new JsonParseException("Unrecognized shape type: " + rawType);
        }
        // Each case re-reads the same element, "type" member included, as the concrete class, so
        // its other fields must match that class.
        switch (shapeType) {
            case Point:
                return context.deserialize(jsonElement, GeofenceModel.PointGeometry.class);
            case Polygon:
                return context.deserialize(jsonElement, GeofenceModel.PolygonGeometry.class);
            default:
                throw new JsonParseException("Unrecognized shape type: " + shapeType);
        }
    }
}
