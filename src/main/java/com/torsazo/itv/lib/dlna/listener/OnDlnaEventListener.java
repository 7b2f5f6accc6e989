package com.torsazo.itv.lib.dlna.listener;

import com.torsazo.itv.lib.dlna.model.MediaProgram;

/**
 * Result callbacks for DLNA requests. succeed tells whether response holds the result or the
 * failure content.
 */
public interface OnDlnaEventListener {
    /**
     * This method is base method.
     * 
     * @param requestCode
     *            the request code
     * @param succeed
     *            the flag to indicate whether the request execute succeed.
     * @param response
     *            the response content,it also is the fail response content.
     */
    void eventCallback(int requestCode, boolean succeed, String response);

    /**
     * Time and metadata arrive as strings; succeed has the same meaning as in eventCallback.
     */
    void eventDlnaGetPositionInfo(boolean succeed, String relTime,
            String trackDuration, String metaData);

    void eventDlnaGetMediaInfo(boolean succeed, MediaProgram programData);
}
