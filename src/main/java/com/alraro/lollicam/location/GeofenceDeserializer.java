package com.alraro.lollicam.location;

import com.google.gson.JsonParseException;
import com.google.gson.i;
import com.google.gson.j;
import com.google.gson.k;
import com.alraro.lollicam.models.GeofenceModel;

import java.lang.reflect.Type;

/**
 * Picks the Geometry subclass from the element's "type" member.
 */
public class GeofenceDeserializer implements j {
    @Override
    public Object b(k jsonElement, Type type, i context) throws JsonParseException {
        return parseGeometry(jsonElement, type, context);
    }

    public GeofenceModel.Geometry parseGeometry(k jsonElement, Type type, i context) throws JsonParseException {
        // The type is converted to ShapeType through the context, then the whole element is parsed
        // again as the matching subclass. Any other shape is rejected.
        k rawType = jsonElement.k().a("type");
        GeofenceModel.Geometry.ShapeType shapeType = (GeofenceModel.Geometry.ShapeType) context.a(rawType, GeofenceModel.Geometry.ShapeType.class);
        switch (shapeType) {
            case Point:
                return (GeofenceModel.Geometry) context.a(jsonElement, GeofenceModel.PointGeometry.class);
            case Polygon:
                return (GeofenceModel.Geometry) context.a(jsonElement, GeofenceModel.PolygonGeometry.class);
            default:
                throw new JsonParseException("Unrecognized shape type: " + shapeType);
        }
    }
}
