/*
 * Process-wide settings read by the request code: proxy base URL, Ais- header values, SOAP target,
 * and extra headers for discovery and control requests.
 */
package com.torsazo.itv.lib.dlna.model;

import java.util.HashMap;

public class DlnaGlobal {
    public static boolean remote = true;

    public static String baseUrl = "";

    public static String soap_address = "8.8.8.8";

    public static int soap_port = 0;

    public static String appId, appUserId, stbId;

    public static MediaProgram program = new MediaProgram();

    public static HashMap<String, String> mSearchHeaderParams = new HashMap<>();

    public static HashMap<String, String> controlHeaderParams = new HashMap<>();
}
