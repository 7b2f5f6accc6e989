/*
 * Static helpers on a found device. One checks its type, and the others pick its standard version
 * 1 services by their full service type. A device whose description lists no such service gives
 * null, so callers must check before invoking its actions.
 */
package com.torsazo.itv.lib.dlna.util;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

/**
 * Device type check and service look-ups on a found device.
 */
public class UpnpUtil {
	private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:";

	public static boolean isMediaRenderDevice(Device device) {
		// This is a prefix match, so any MediaRenderer version passes, whether ":1" or ":2".
		// Device types of any other kind fail.
		return device.getDeviceType().startsWith(MEDIA_RENDERER);
	}

	public static Service getAVTService(Device device) {
		// The exact version 1 type is asked for, so the result depends on the type the renderer's
		// description lists.
		return device.getService("urn:schemas-upnp-org:service:AVTransport:1");
	}

	public static Service getCMService(Device device) {
		return device.getService("urn:schemas-upnp-org:service:ConnectionManager:1");
	}

	public static Service getRCService(Device device) {
		return device.getService("urn:schemas-upnp-org:service:RenderingControl:1");
	}

	/**
	 * The purchase service that DlnaXmlUtils.createScpdString describes; null when the device has
	 * none.
	 */
	public static Service getXCTCService(Device device) {
		return device.getService("urn:schemas-upnp-org:service:X-CTC_Subscribe:1");
	}
}
