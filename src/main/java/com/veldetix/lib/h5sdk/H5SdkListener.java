package com.veldetix.lib.h5sdk;

/**
 * Receives the page's calls: the page navigates to gmcall://method?a0&a1..., and the args are the
 * raw query split on '&'.
 */
public interface H5SdkListener {
    void onHandler(String method, String[] args);
}
