/*
 * Drives one cast session from start to end. A search through the proxy selects the renderer, then
 * each control action runs on it in turn and the event it raised is printed. Last, the device list
 * is emptied and a second search runs on the LAN, listing every renderer it keeps.
 */
package com.torsazo.itv.lib.dlna.example;

import com.torsazo.itv.lib.dlna.AppHost;
import com.torsazo.itv.lib.dlna.engine.DlnaEngine;
import com.torsazo.itv.lib.dlna.model.DeviceProxy;
import com.torsazo.itv.lib.dlna.model.DlnaGlobal;
import com.torsazo.itv.lib.dlna.service.DlnaService;

import org.cybergarage.upnp.Device;
import org.junit.Test;

/**
 * The library run as an app runs it, under Robolectric: AppHost is the app's part (its DlnaService
 * subclass, a registered DeviceSearchReceiver, an OnDlnaEventListener on DlnaCotroller, and
 * DlnaInit pointed at the set-top box proxy stand-in). Not part of the default test run:
 * mvn -B test -Dtest=DlnaExample -Durl=http://127.0.0.1:8080/movie.mp4
 */
public class DlnaExample extends AppHost {

	@Test
	public void castThroughTheSetTopBoxThenSearchTheLan() {
		// A -Durl system property replaces the default address.
		String url = System.getProperty("url", "http://127.0.0.1:8080/movie.mp4");
		startService(DlnaService.SEARCH_DEVICES);
		// nextEvent waits up to 15 s for the search result, so the friendly name is read only
		// after the search has reported.
		print("search through the proxy", nextEvent() + ": "
				+ DeviceProxy.getInstance().getSelectedDevice().getFriendlyName());
		// Each action is followed by one nextEvent, so every printed line pairs an action with its
		// own event, failed or not.
		DlnaEngine.serviceDlnaSetUrl(url, app);
		print("cast " + url, nextEvent());
		DlnaEngine.serviceDlnaPlay(1, app);
		print("play", nextEvent());
		DlnaEngine.serviceDlnaGetPositionInfo(app);
		print("position", nextEvent());
		DlnaEngine.serviceDlnaGetTransportInfo(app);
		print("transport state", nextEvent());
		DlnaEngine.serviceDlnaGetVolume(app);
		print("volume", nextEvent());
		DlnaEngine.serviceGetMediaInfo(app);
		print("media info", nextEvent());

		DeviceProxy.getInstance().clear();
		// With the list cleared and remote off, the next search goes out over SSDP instead of
		// through the proxy.
		DlnaGlobal.remote = false;
		startService(DlnaService.SEARCH_DEVICES);
		print("search on the LAN", nextEvent());
		for (Device device : DeviceProxy.getInstance().getDeviceList()) {
			print("renderer", device.getFriendlyName() + " at " + device.getLocation());
		}
	}

	private static void print(String what, String result) {
		System.out.println("[DlnaExample] " + what + " -> " + result);
	}
}
