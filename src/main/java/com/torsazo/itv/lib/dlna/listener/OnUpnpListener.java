package com.torsazo.itv.lib.dlna.listener;

import java.net.SocketTimeoutException;

import org.cybergarage.upnp.control.ActionResponse;

/**
 * Receives UpnpRequest results. Error code 0 means the search reply could not be parsed, and 1
 * means a control reply was not a valid SOAP envelope.
 */
public interface OnUpnpListener {
    /**
     * Notify the m-search's result: upnp device exist.
     * 
     * @throws SocketTimeoutException
     *             if device do not exist.
     */
    void getUpnpDevice() throws SocketTimeoutException;

    /**
     * Notify the get response of upnp action.
     * 
     * @param response
     *            the response content.
     */
    void onDLNAGetResponse(String response);

    /**
     * UpnpRequest calls this overload with the parsed SOAP envelope of a control reply.
     */
    void onDLNAGetResponse(ActionResponse response);

    /**
     * Notify the error of request.
     * 
     * @param errorCode
     *            the HttpCallback definition error code or normal http request
     *            response code.
     * @param errorMessage
     *            the error description of error.
     */
    void onDLNAGetError(int errorCode, String errorMessage);
}
