/*
 * Fixes ApiResponse's content type to GeofenceSyncModel, so Gson can resolve the content field
 * through this superclass type.
 */
package com.alraro.lollicam.network.response;

import com.alraro.lollicam.models.GeofenceSyncModel;

public class GeofenceListResponse extends ApiResponse<GeofenceSyncModel> {
}
