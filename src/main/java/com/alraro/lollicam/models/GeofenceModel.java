/*
 * Gson model of one geofence in feature form: a geometry that stores coordinates in longitude,
 * latitude order, and a properties block with id, title, radius, message, content lists, an image
 * popup and a display time. The outer class flattens that structure. Its getters and setters
 * forward to the properties object, and its location helpers read the first coordinate pair and
 * swap it into latitude, longitude order. It also builds Google Maps circle and marker options
 * from that pair. Start and end dates and an enabled flag exist only on the outer object and feed
 * isStarted and isAvailable.
 */
package com.alraro.lollicam.models;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.annotations.SerializedName;
import com.alraro.lollicam.R;
import com.alraro.lollicam.data.DisplayTime;
import com.alraro.lollicam.utils.JsonUtils;

import java.util.Date;
import java.util.List;

public class GeofenceModel {

    /**
     * Defaults to a PointGeometry, so setLatLng and the location getters work on a new instance
     * before any JSON is read; typed as the Geometry interface, so either shape can be held here.
     */
    @SerializedName("geometry")
    private Geometry geometry = new PointGeometry();

    /**
     * Created eagerly, so the forwarding accessors for the geo_ values work on a fresh instance.
     */
    @SerializedName("properties")
    private GeofenceProperties properties = new GeofenceProperties();


    /**
     * Set only through setters; isStarted reads the start date and isAvailable the end date.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Outer-level flag, separate from the geo_isValid flag that isValid returns.
     */
    private boolean enabled;


    /**
     * Log summary; coordinates come from the geometry's JSON text and every other value from
     * properties.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("id:");
        builder.append(properties.getGeoId());
        builder.append(", ");
        builder.append("title:");
        builder.append(properties.getTitle());
        builder.append(", ");
        builder.append("lat/lng:");
        builder.append(geometry.coordinatesText());
        builder.append(", ");
        builder.append("radius:");
        builder.append(properties.getRadius());
        builder.append(", ");
        builder.append("geo_version:");
        builder.append(properties.getVersion());
        builder.append(", ");
        builder.append("geo_is_valid:");
        builder.append(properties.isValid());
        builder.append("]");
        return builder.toString();
    }

    /**
     * Builds a map circle centred on the first coordinate pair, swapped from [lng, lat] to
     * LatLng(lat, lng), with the radius from properties in metres and fill and stroke colours from
     * app resources.
     */
    public CircleOptions toCircleOptions(Context context) {
        double[] point = geometry.getCoordinatesAt(0);
        CircleOptions option = new CircleOptions();
        option.center(new LatLng(point[1], point[0]));
        option.fillColor(context.getResources().getColor(R.color.lollicam_red_color));
        option.strokeColor(context.getResources().getColor(R.color.lollicam_key_color));
        option.strokeWidth(2.0F);
        option.radius(properties.getRadius());
        return option;
    }

    /**
     * Marker at the same first coordinate pair, titled with geo_title.
     */
    public MarkerOptions toMarkerOptions() {
        double[] point = geometry.getCoordinatesAt(0);
        MarkerOptions option = new MarkerOptions();
        option.position(new LatLng(point[1], point[0]));
        option.title(properties.getTitle());
        return option;
    }

    /**
     * Returns null instead of a LatLng when there is no pair or it holds fewer than two numbers.
     * Example: coordinates [127.0, 37.5] give LatLng(37.5, 127.0).
     */
    public LatLng getLatLng() {
        double[] point = geometry.getCoordinatesAt(0);
        if(point != null && point.length > 1) {
            return new LatLng(point[1], point[0]);
        } else {
            return null;
        }
    }

    /**
     * Same null rule as getLatLng. The Location is built with the provider name latlng before the
     * check, and only latitude and longitude are set on it.
     */
    public Location getLocation() {
        Location location = new Location("latlng");
        double[] point = geometry.getCoordinatesAt(0);
        if(point != null && point.length > 1) {
            location.setLatitude(point[1]);
            location.setLongitude(point[0]);
            return location;
        } else {
            return null;
        }
    }

    /**
     * Arguments come latitude first, but the geometry stores them reversed as [lng, lat] in slot
     * 0.
     */
    public void setLatLng(double latitude, double longitude) {
        geometry.setCoordinate(0, latitude, longitude);
    }

    /**
     * Reads index 1 of the first pair and returns -1 when the pair is missing or short.
     */
    public double getLatitude() {
        double[] point = geometry.getCoordinatesAt(0);
        if(point != null && point.length > 1) {
            return point[1];
        } else {
            return -1;
        }
    }

    /**
     * Reads index 0 of the first pair, with the same -1 fallback as getLatitude.
     */
    public double getLongitude() {
        double[] point = geometry.getCoordinatesAt(0);
        if(point != null && point.length > 1) {
            return point[0];
        } else {
            return -1;
        }
    }

    /**
     * JSON text of the raw coordinates from JsonUtils, still in [lng, lat] order.
     */
    public String getCoordinatesText() {
        return geometry.coordinatesText();
    }

    /**
     * This getter and the accessors after it, up to setDisplayTime, forward to the properties
     * object without checks.
     */
    public String getGeoId() {
        return properties.getGeoId();
    }

    public void setGeoId(String geoId) {
        properties.setGeoId(geoId);
    }

    public String getTitle() {
        return properties.getTitle();
    }

    public void setTitle(String title) {
        properties.setTitle(title);
    }

    /**
     * passed unchanged to the circle radius in toCircleOptions.
     */
    public float getRadius() {
        return properties.getRadius();
    }

    public void setRadius(float radius) {
        properties.setRadius(radius);
    }

    public String getThumbnailUrl() {
        return properties.getThumbnailUrl();
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        properties.setThumbnailUrl(thumbnailUrl);
    }

    public String getMessage() {
        return properties.getMessage();
    }

    public void setMessage(String message) {
        properties.setMessage(message);
    }

    public int getVersion() {
        return properties.getVersion();
    }

    public void setVersion(int version) {
        properties.setVersion(version);
    }

    public List<ContentItem> getItems() {
        return properties.getItems();
    }

    public void setItems(List<ContentItem> items) {
        properties.setItems(items);
    }

    public List<ContentItem> getWatermarks() {
        return properties.getWatermarks();
    }

    public void setWatermarks(List<ContentItem> watermarks) {
        properties.setWatermarks(watermarks);
    }

    public String getBgColor() {
        return properties.getBgColor();
    }

    public void setBgColor(String bgColor) {
        properties.setBgColor(bgColor);
    }

    public String getBgImage() {
        return properties.getBgImage();
    }

    public void setBgImage(String bgImage) {
        properties.setBgImage(bgImage);
    }

    /**
     * Reports geo_isValid from properties, not the enabled flag.
     */
    public boolean isValid() {
        return properties.isValid();
    }

    public void setValid(boolean valid) {
        properties.setValid(valid);
    }

    /**
     * Null when no popup was set or parsed; isAvailable checks for that.
     */
    public GeofenceImagePopup getImagePopup() {
        return properties.getImagePopup();
    }

    public void setImagePopup(GeofenceImagePopup imagePopup) {
        properties.setImagePopup(imagePopup);
    }

    /**
     * Returns geo_display_time from properties; isAvailable consults the popup's own display_time
     * instead.
     */
    public DisplayTime getDisplayTime() {
        return properties.getDisplayTime();
    }

    public void setDisplayTime(DisplayTime displayTime) {
        properties.setDisplayTime(displayTime);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }


    /**
     * Starts from true. When both a popup and its display_time exist, that schedule's
     * isWithinSchedule result replaces the value; a geofence without either skips the schedule
     * test. The end-date test runs after it and can only turn the result to false.
     */
    public boolean isAvailable() {
        GeofenceImagePopup popup = properties.getImagePopup();
        Date now = new Date();
        boolean available = true;
        if(popup != null && popup.displayTime != null) {
            available = popup.displayTime.isWithinSchedule();
        }
        if(endDate != null && !now.after(endDate)) {
            available = false;
        }
        return available;
    }

    /**
     * True when no start date is set or the current time is strictly after it; at the exact start
     * instant the result is still false.
     */
    public boolean isStarted() {
        Date now = new Date();
        boolean isStarted = true;
        if(startDate != null && !now.after(startDate)) {
            isStarted = false;
        }
        return isStarted;
    }


    /**
     * Shape contract for the geometry field: getCoordinatesAt returns one [lng, lat] pair or null,
     * setCoordinate takes latitude before longitude, and coordinatesText renders the coordinates
     * as JSON.
     */
    public interface Geometry {
        /**
         * Shape tags; PointGeometry carries Point in a final field.
         */
        enum ShapeType {Point, Polygon}

        double[] getCoordinatesAt(int index);
        void setCoordinate(int index, double lat, double lng);
        String coordinatesText();
    }

    /**
     * Single-point shape holding one [lng, lat] array read from the coordinates key.
     */
    public class PointGeometry implements Geometry {

        @SerializedName("type")
        private String type;

        @SerializedName("coordinates")
        private double[] coordinates;

        /**
         * Final and fixed to Point for each instance.
         */
        private final Geometry.ShapeType shapeType = Geometry.ShapeType.Point;

        @Override
        public String toString() {

            StringBuilder builder = new StringBuilder();
            builder.append("[");
            builder.append("type: ");
            builder.append(type);
            builder.append(", ");
            builder.append("coordinates: ");
            builder.append(coordinatesText());
            builder.append("]");
            return builder.toString();
        }

        /**
         * A point has only one pair, so the index is ignored and the whole array comes back, null
         * if never set.
         */
        @Override
        public double[] getCoordinatesAt(int index) {
            return coordinates;
        }

        /**
         * The index is ignored here too. The array is reallocated when it is missing or not
         * exactly two long, then filled as [lng, lat]. Example: setCoordinate(0, 37.5, 127.0)
         * leaves [127.0, 37.5].
         */
        @Override
        public void setCoordinate(int index, double lat, double lng) {
            if(coordinates == null || coordinates.length != 2) {
                coordinates = new double[2];
            }
            coordinates[0] = lng;
            coordinates[1] = lat;
        }

        @Override
        public String coordinatesText() {
            return JsonUtils.toJson(coordinates);
        }
    }

    /**
     * Multi-point shape holding an array of [lng, lat] pairs read from the coordinates key.
     */
    public class PolygonGeometry implements Geometry {
        @SerializedName("type")
        private String type;

        @SerializedName("coordinates")
        private double[][] coordinates;

        @Override
        public String toString() {

            StringBuilder builder = new StringBuilder();
            builder.append("[");
            builder.append("type: ");
            builder.append(type);
            builder.append(", ");
            builder.append("coordinates: ");
            builder.append(coordinatesText());
            builder.append("]");

            return builder.toString();
        }

        /**
         * An out-of-range index, negative or too large, yields null, because the
         * ArrayIndexOutOfBoundsException that array access throws is a subclass of the caught
         * IndexOutOfBoundsException.
         */
        @Override
        public double[] getCoordinatesAt(int index) {
            try {
                return coordinates[index];
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        /**
         * The array only grows when it is null or empty; the method then allocates index + 1
         * zeroed pairs. Example: index 2 on an empty shape makes three pairs and fills the third.
         * On a non-empty array, an index at or past its length is dropped without error.
         */
        @Override
        public void setCoordinate(int index, double lat, double lng) {
            if(coordinates == null || coordinates.length < 1) {
                coordinates = new double[index + 1][];
                for(int i = 0; i< coordinates.length; i++) {
                    coordinates[i] = new double[2];
                }
            }

            if(coordinates.length <= index) {
                return;
            } else {
                coordinates[index][0] = lng;
                coordinates[index][1] = lat;
            }
        }

        @Override
        public String coordinatesText() {
            return JsonUtils.toJson(coordinates);
        }
    }

    /**
     * Properties block under the properties key; the outer class reaches it only through its
     * forwarding accessors.
     */
    private class GeofenceProperties {

        @SerializedName("geo_id")
        private String geoId;

        @SerializedName("geo_title")
        private String title;

        @SerializedName("radius")
        private float radius;

        @SerializedName("geo_thumbnail_url")
        private String thumbnailUrl;

        @SerializedName("geo_message")
        private String message;

        @SerializedName("geo_version")
        private int version;

        /**
         * Items and watermarks have no default here and stay null until JSON or a setter fills
         * them.
         */
        @SerializedName("items")
        private List<ContentItem> items;

        @SerializedName("watermarks")
        private List<ContentItem> watermarks;

        @SerializedName("geo_bgcolor")
        private String bgColor;

        @SerializedName("geo_bgimage")
        private String bgImage;

        /**
         * geo_isValid flag, reported by the outer isValid.
         */
        @SerializedName("geo_isValid")
        private boolean valid;

        @SerializedName("geo_image_popup")
        private GeofenceImagePopup imagePopup;

        /**
         * Separate from the popup's display_time: this one is what getDisplayTime returns, and
         * isAvailable does not consult it.
         */
        @SerializedName("geo_display_time")
        private DisplayTime displayTime;


        /**
         * A fresh instance starts with a new DisplayTime rather than null.
         */
        public GeofenceProperties() {
            displayTime = new DisplayTime();
        }


        /**
         * Stickers and watermarks print as list sizes; display time and popup print through their
         * own toString.
         */
        @Override
        public String toString() {

            StringBuilder builder = new StringBuilder();
            builder.append("[");
            builder.append("id: ");
            builder.append(geoId);
            builder.append(", ");
            builder.append("title: ");
            builder.append(title);
            builder.append(", ");
            builder.append("radius: ");
            builder.append(radius);
            builder.append(", ");
            builder.append("geo_thumbnail_url: ");
            builder.append(thumbnailUrl);
            builder.append(", ");
            builder.append("message: ");
            builder.append(message);
            builder.append(", ");
            builder.append("geo_version: ");
            builder.append(version);
            builder.append(", ");
            builder.append("geo_stickers(size): ");
            builder.append(items.size());
            builder.append(", ");
            builder.append("geo_watermarks(size): ");
            builder.append(watermarks.size());
            builder.append(", ");
            builder.append("geo_bgcolor: ");
            builder.append(bgColor);
            builder.append(", ");
            builder.append("geo_bgimage: ");
            builder.append(bgImage);
            builder.append(", ");
            builder.append("geo_is_valid: ");
            builder.append(valid);
            builder.append(", ");
            builder.append("geo_display_time: ");
            builder.append(displayTime);
            builder.append(", ");
            builder.append("geo_image_popup: ");
            builder.append(imagePopup);

            builder.append("]");
            return builder.toString();
        }

        public String getGeoId() {
            return geoId;
        }

        public void setGeoId(String geoId) {
            this.geoId = geoId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public float getRadius() {
            return radius;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public List<ContentItem> getItems() {
            return items;
        }

        public void setItems(List<ContentItem> items) {
            this.items = items;
        }

        public String getBgColor() {
            return bgColor;
        }

        public void setBgColor(String bgColor) {
            this.bgColor = bgColor;
        }

        public String getBgImage() {
            return bgImage;
        }

        public void setBgImage(String bgImage) {
            this.bgImage = bgImage;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public DisplayTime getDisplayTime() {
            return displayTime;
        }

        public void setDisplayTime(DisplayTime displayTime) {
            this.displayTime = displayTime;
        }

        public GeofenceImagePopup getImagePopup() {
            return imagePopup;
        }

        public void setImagePopup(GeofenceImagePopup imagePopup) {
            this.imagePopup = imagePopup;
        }

        public List<ContentItem> getWatermarks() {
            return watermarks;
        }

        public void setWatermarks(List<ContentItem> watermarks) {
            this.watermarks = watermarks;
        }
    }

    /**
     * Image popup for a geofence: an image url, a scheme and its own display_time schedule, which
     * the outer isAvailable reads directly.
     */
    public class GeofenceImagePopup {

        @SerializedName("display_time")
        private DisplayTime displayTime;

        @SerializedName("url")
        private String url;

        @SerializedName("scheme")
        private String scheme;


        @Override
        public String toString() {

            StringBuilder builder = new StringBuilder();
            builder.append("[");
            builder.append("url: ");
            builder.append(url);
            builder.append(", ");
            builder.append("scheme: ");
            builder.append(scheme);
            builder.append(", ");
            builder.append("geo_display_time: ");
            builder.append(displayTime);
            builder.append("]");

            return builder.toString();
        }

        /**
         * Only the url has a getter.
         */
        public String getUrl() {
            return url;
        }
    }
}
