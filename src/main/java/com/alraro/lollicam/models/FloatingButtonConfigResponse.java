/*
 * Binds ApiResponse to FloatingButtonConfig, fixing the payload type in a concrete class.
 */
package com.alraro.lollicam.models;

import com.alraro.lollicam.network.response.ApiResponse;

public class FloatingButtonConfigResponse extends ApiResponse<FloatingButtonConfig> {

}
