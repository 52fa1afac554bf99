package com.veldetix.lib.h5sdk;

/**
 * Receives the page's calls while the Live2D screen is open, besides every H5SdkListener.
 */
public interface Live2dListener {
    void onHandler(String method, String[] args);
}
