/*
 * Keeps the UPnP services and actions of the current renderer in one lazily created shared
 * instance, along with the SOAPACTION header value for each request type. UpnpRequest loads the
 * RCS and AVT descriptions into the services, then initDlnaAction looks up the actions by name and
 * sets initActionDone. DLNA_post_type picks which SOAPACTION value the next control request sends.
 */
package com.torsazo.itv.lib.dlna.model;

import android.annotation.SuppressLint;

import java.util.HashMap;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Service;

@SuppressLint("UseSparseArrays")
public class DlnaData {
    /**
     * Created on the first call to current() and reused after that.
     */
    private static DlnaData current;

    // UPnP services
    public Service CM, AVT, RCS, XCTC;

    public Action getAllowedTransforms, getVolume, setVolume, getMute, setMute,
            prepareForConnection, getProtocolInfo, connectionComplete,
            stop, setTransportURL, play, pause, seek, getTransportInfo,
            getPositionInfo, getMediaInfo, getProductInfo, order;
    /**
     * Key into soapActionValueList; UpnpRequest.controlRequest reads it when its thread runs, not
     * when it is called.
     */
    public int DLNA_post_type;
    /**
     * Only keys 1 to 12 have a SOAPACTION entry below; lookups for GETPRODUCTINFO and ORDER return
     * null.
     */
    public static final int GET_MUTE_TYPE = 1, GET_VOLUME_TYPE = 2,
            GET_POSITION_INFO_TYPE = 3, GET_TRANSPORT_INFO_TYPE = 4,
            GET_MEDIA_INFO_TYPE = 5, SETVOLUME = 6, SETMUTE = 7,
            SETTRANSPORTURL = 8, PLAY = 9, PAUSE = 10, STOP = 11, SEEK = 12,
            GETPRODUCTINFO = 13, ORDER = 14;

    public HashMap<Integer, String> soapActionValueList;

    {
        // Each value keeps its surrounding double quotes as part of the header text; for example,
        // PLAY (9) maps to the quoted AVTransport Play URN. SETTRANSPORTURL maps to the
        // SetAVTransportURI action.
        soapActionValueList = new HashMap<>();
        soapActionValueList
                .put(GET_MUTE_TYPE,
                        "\"urn:schemas-upnp-org:service:RenderingControl:1#GetMute\"");
        soapActionValueList
                .put(GET_VOLUME_TYPE,
                        "\"urn:schemas-upnp-org:service:RenderingControl:1#GetVolume\"");
        soapActionValueList
                .put(GET_POSITION_INFO_TYPE,
                        "\"urn:schemas-upnp-org:service:AVTransport:1#GetPositionInfo\"");
        soapActionValueList
                .put(GET_TRANSPORT_INFO_TYPE,
                        "\"urn:schemas-upnp-org:service:AVTransport:1#GetTransportInfo\"");
        soapActionValueList
                .put(GET_MEDIA_INFO_TYPE,
                        "\"urn:schemas-upnp-org:service:AVTransport:1#GetMediaInfo\"");

        soapActionValueList
                .put(SETVOLUME,
                        "\"urn:schemas-upnp-org:service:RenderingControl:1#SetVolume\"");
        soapActionValueList
                .put(SETMUTE,
                        "\"urn:schemas-upnp-org:service:RenderingControl:1#SetMute\"");

        soapActionValueList
                .put(SETTRANSPORTURL,
                        "\"urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI\"");
        soapActionValueList
                .put(PLAY, "\"urn:schemas-upnp-org:service:AVTransport:1#Play\"");
        soapActionValueList
                .put(PAUSE,
                        "\"urn:schemas-upnp-org:service:AVTransport:1#Pause\"");
        soapActionValueList
                .put(STOP, "\"urn:schemas-upnp-org:service:AVTransport:1#Stop\"");
        soapActionValueList
                .put(SEEK, "\"urn:schemas-upnp-org:service:AVTransport:1#Seek\"");
    }

    /**
     * Set to true only at the end of initDlnaAction, so it stays false until both RCS and AVT
     * descriptions have loaded and the actions are looked up.
     */
    public boolean initActionDone = false;

    private static final String URN_SERVICE = "\"urn:schemas-upnp-org:service:";

    public int PlayResultCode = 0;

    /**
     * Reads the services through current(), so RCS and AVT must already hold their loaded SCPDs;
     * the actions are stored on this instance, while the flag is set on current().
     */
    public void initDlnaAction() {
        this.setVolume = DlnaData.current().RCS.getAction("SetVolume");
        this.getVolume = DlnaData.current().RCS.getAction("GetVolume");
        this.setMute = DlnaData.current().RCS.getAction("SetMute");
        this.getMute = DlnaData.current().RCS.getAction("GetMute");
        this.setTransportURL = DlnaData.current().AVT
                .getAction("SetAVTransportURI");
        this.seek = DlnaData.current().AVT.getAction("Seek");
        this.stop = DlnaData.current().AVT.getAction("Stop");
        this.play = DlnaData.current().AVT.getAction("Play");
        this.pause = DlnaData.current().AVT.getAction("Pause");
        this.getPositionInfo = DlnaData.current().AVT
                .getAction("GetPositionInfo");
        this.getMediaInfo = DlnaData.current().AVT.getAction("GetMediaInfo");
        this.getTransportInfo = DlnaData.current().AVT
                .getAction("GetTransportInfo");
        // XCTC is optional; when it is null, getProductInfo and order stay unset.
        if (DlnaData.current().XCTC != null) {
            this.getProductInfo = DlnaData.current().XCTC
                    .getAction("GetProductInfo");
            this.order = DlnaData.current().XCTC
                    .getAction("Order");
        }
        DlnaData.current().initActionDone = true;// 标识，完成了DLNA所需action的获取
    }

    /**
     * Lazily creates the single shared instance on first use.
     */
    public static DlnaData current() {
        if (current == null) {
            current = new DlnaData();
        }
        return current;
    }
}
