/*
 * Sends UPnP requests for a set-top box through an HTTP proxy endpoint and hands the results to an
 * OnUpnpListener. Each of the three request methods starts its own thread. It copies the shared
 * Ais- headers, adds a message type and sends through the single HttpUtils instance, whose
 * callback reports back through onSucceed or onError. Which success handler runs depends on the
 * flags initService and isMS, checked in that order: a discovery reply is read as a JSON list, a
 * description reply loads a service SCPD, and anything else is parsed as a SOAP envelope. Service
 * setup is a chain: the RCS description reply starts the AVT fetch, and the AVT reply ends by
 * building the action table in DlnaData.
 */
package com.torsazo.itv.lib.dlna.engine;

import com.torsazo.itv.lib.dlna.listener.OnUpnpListener;
import com.torsazo.itv.lib.dlna.model.DlnaData;
import com.torsazo.itv.lib.dlna.model.DlnaGlobal;
import com.torsazo.itv.lib.dlna.parser.AllUrlParser;
import com.torsazo.itv.lib.dlna.util.DlnaLog;
import com.torsazo.itv.lib.dlna.util.HttpCallback;
import com.torsazo.itv.lib.dlna.util.HttpCallbackListener;
import com.torsazo.itv.lib.dlna.util.HttpUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.control.ActionResponse;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.json.JSONArray;

/**
 * This class is used to send http request to stb and notify the result to
 * OnUpnpListener.
 *
 */
public class UpnpRequest implements HttpCallbackListener {
    /**
     * Values for initType that choose whose SCPD URL the description request fetches; any other
     * value falls back to DlnaGlobal.soap_address.
     */
    public static final int GET_RCS = 1, GET_AVT = 2;

    protected OnUpnpListener listener;

    private HttpUtils httpUtils;

    /**
     * Once set, onSucceed sends every later success to initServiceHandler, ahead of the isMS and
     * SOAP branches.
     */
    private boolean initService = false;

    private int initType = 0;
    private boolean isMS;

    /**
     * Built once per instance from DlnaGlobal, so stbId, appId, appUserId and soap_port must be
     * set before the constructor runs; later changes to them are not seen.
     */
    private List<Header> commonHeaders;

    public UpnpRequest() {
        initHeader();
        initHttp(null);
    }

    /**
     * Add the common headers to the request
     */
    private void initHeader() {
        if (commonHeaders == null) {
            commonHeaders = new ArrayList<Header>();
            commonHeaders.add(new BasicHeader("Ais-StbId", DlnaGlobal.stbId));
            commonHeaders.add(new BasicHeader("Ais-AppId", DlnaGlobal.appId));
            commonHeaders.add(new BasicHeader("Ais-AppUserId",
                    DlnaGlobal.appUserId));
            commonHeaders.add(new BasicHeader("Ais-OrigPort", String.valueOf(DlnaGlobal.soap_port)));
        }
    }

    /**
     * Does anything only while httpUtils is null. With a null url the target is DlnaGlobal.baseUrl
     * plus StbProxy.do, so baseUrl must be set first; an empty baseUrl gives just StbProxy.do.
     */
    private void initHttp(String url) {
        if (httpUtils == null) {
            if (url == null) {
                httpUtils = new HttpUtils(DlnaGlobal.baseUrl + "StbProxy.do");
            } else {
                httpUtils = new HttpUtils(url);
            }
            HttpCallback httpCallback = new HttpCallback(this);
            httpUtils.setCallback(httpCallback);
            // The listener is handed on again when setUpnpListener sets it.
            httpUtils.setUpnpListener(listener);
        }
    }

    /**
     * Relies on httpUtils, which the constructor always creates, and passes the listener on so
     * HttpUtils holds the same one.
     */
    public void setUpnpListener(OnUpnpListener listener) {
        this.listener = listener;
        httpUtils.setUpnpListener(listener);
    }

    /**
     * Call with GET_RCS to fetch both descriptions, because the RCS reply starts the AVT request
     * from initServiceHandler.
     */
    public void initUpnpServiceRequest(final int type) {
        initService = true;
        initType = type;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Header> headers = new ArrayList<Header>();
                headers.addAll(commonHeaders);
                headers.add(new BasicHeader("Ais-MsgType",
                        "Ais-UPnP-Discription"));
                String origPath = DlnaGlobal.soap_address;
                // Switches on the field initType as it stands when the thread runs, not on the
                // type argument.
                switch (initType) {
                case UpnpRequest.GET_RCS:
                    origPath = DlnaData.current().RCS.getSCPDURL();
                    break;
                case UpnpRequest.GET_AVT:
                    origPath = DlnaData.current().AVT.getSCPDURL();
                    break;
                default:
                    break;
                }
                headers.add(new BasicHeader("Ais-OrigPath", AllUrlParser
                        .checkDeviceURL(origPath)));
                httpUtils.setMethod("GET");
                httpUtils.execute(headers, "");
            }
        }).start();
    }

    /**
     * Sets isMS so the reply goes to searchResponseHandler, unless initService is already set.
     */
    public void mSearchRequest() {
        isMS = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Header> headers = new ArrayList<Header>();
                headers.addAll(commonHeaders);
                // Extra headers from mSearchHeaderParams go after the common ones and before
                // Ais-MsgType.
                if (DlnaGlobal.mSearchHeaderParams.size() > 0) {
                    for (String key : DlnaGlobal.mSearchHeaderParams.keySet()) {
                        headers.add(new BasicHeader(key,
                                DlnaGlobal.mSearchHeaderParams.get(key)));
                    }
                }
                headers.add(new BasicHeader("Ais-MsgType", "Ais-UPnP-Discovery"));
                DlnaLog.i("upnpRequest", "m-search");
                httpUtils.setMethod("GET");
                httpUtils.execute(headers, "");
            }
        }).start();
    }

    /**
     * Posts content as the SOAP body. The SOAPACTION value is looked up by DlnaData's
     * DLNA_post_type when the thread runs, so set the type before calling and keep it until the
     * request has gone out.
     */
    public void controlRequest(final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Header> headers = new ArrayList<Header>();
                headers.addAll(commonHeaders);
                if (DlnaGlobal.controlHeaderParams.size() > 0) {
                    for (String key : DlnaGlobal.controlHeaderParams.keySet()) {
                        headers.add(new BasicHeader(key,
                                DlnaGlobal.controlHeaderParams.get(key)));
                    }
                }
                headers.add(new BasicHeader("Ais-MsgType", "Ais-UPnP-Control"));
                // Control requests always target DlnaGlobal.soap_address, whatever initType holds.
                String origPath = DlnaGlobal.soap_address;
                headers.add(new BasicHeader("content-type",
                        "text/xml; charset=\"utf-8\""));
                headers.add(new BasicHeader("Ais-OrigPath", AllUrlParser
                        .checkDeviceURL(origPath)));
                headers.add(new BasicHeader("SOAPACTION", DlnaData.current().soapActionValueList
                        .get(DlnaData.current().DLNA_post_type)));
                httpUtils.setMethod("POST");
                httpUtils.execute(headers, content);
            }
        }).start();
    }

    /**
     * Notify these error messages
     *
     * @param errorMessage
     *            the error description
     * @param errorCode
     *            the error code
     */
    private void notifyError(String errorMessage, int errorCode) {
        DlnaLog.i(UpnpRequest.class.getSimpleName(), "get " + errorCode + " code");
        if (listener != null) {
            listener.onDLNAGetError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSucceed(Header[] headers, String response) {
        if (initService) {
            initServiceHandler(response);
        } else if (isMS) {
            searchResponseHandler(response);
        } else {
            try {
                // Any parse failure, including a body that is not XML, reaches the listener as
                // error code 1 with an empty message.
                ActionResponse ar = new ActionResponse();
                Parser xmlParser = UPnP.getXMLParser();
                // As UTF-8 bytes: CyberLink's parse(String) keeps only each char's low byte.
                Node rootNode = xmlParser.parse(new ByteArrayInputStream(response.getBytes("UTF-8")));
                ar.setEnvelopeNode(rootNode);
                listener.onDLNAGetResponse(ar);
            } catch (Exception e) {
                DlnaLog.i(UpnpRequest.class.getSimpleName(), e.toString());
                listener.onDLNAGetError(1, "");
            }
        }
    }

    @Override
    public void onError(int code, String errResponse) {
        // 404 and 408 reach the listener as a timeout, every other code as an error (500: the
        // renderer's SOAP fault).
        if (code == 404 || code == 408) {
            notifyError("stb response timeout", code);
        } else {
            // errResponse is dereferenced, so it must not be null here.
            if (errResponse.length() > 0) {
                DlnaLog.i(UpnpRequest.class.getSimpleName(), errResponse);
            }
            notifyError("stb response error", code);
        }
    }

    /**
     * Notify the m-search is succeed that the response contains the upnp device
     * description url.
     *
     * @param descriptionUrl
     *            The upnp device's description url.
     */
    private void searchResponseHandler(String descriptionUrl) {
        try {
            JSONArray data = new JSONArray(descriptionUrl);
            String all = data.get(0).toString();
            AllUrlParser.checkDeviceURL(all);
            listener.getUpnpDevice();
        } catch (Exception e) {
            notifyError("search response parser error", 0);
        }
    }

    /**
     * GET_RCS loads the RCS description and starts the AVT fetch, and GET_AVT loads AVT and builds
     * the actions. Failures are only printed, so the listener hears nothing and the chain stops
     * there.
     */
    private void initServiceHandler(String scpdstr) {
        try {
            switch (initType) {
            case UpnpRequest.GET_RCS:
                DlnaData.current().RCS.loadSCPD(scpdstr);
                initType = UpnpRequest.GET_AVT;
                initUpnpServiceRequest(UpnpRequest.GET_AVT);
                break;
            case UpnpRequest.GET_AVT:
                DlnaData.current().AVT.loadSCPD(scpdstr);
                DlnaData.current().initDlnaAction();
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
