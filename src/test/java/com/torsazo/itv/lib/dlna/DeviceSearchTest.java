/*
 * Covers device discovery. Through the proxy it checks the remote search, its headers and each
 * outcome: found, none, 502 and error. Over SSDP it checks the LAN search with its filtering,
 * removal, reset and teardown. It also covers a control point that cannot start, repeated network
 * changes and binding to the service. Each case is judged by the event texts AppHost records.
 */
package com.torsazo.itv.lib.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torsazo.itv.lib.dlna.model.DeviceProxy;
import com.torsazo.itv.lib.dlna.model.DlnaData;
import com.torsazo.itv.lib.dlna.model.DlnaGlobal;
import com.torsazo.itv.lib.dlna.service.DlnaService;
import com.torsazo.itv.lib.dlna.stubs.RendererStub;
import com.torsazo.itv.lib.dlna.stubs.StbProxyStub;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.cybergarage.net.HostInterface;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DeviceSearchTest extends AppHost {

	@Test
	public void remoteSearchListsAndSelectsTheRendererOnceItsActionsAreReady() {
		findRenderer();
		assertEquals(1, DeviceProxy.getInstance().getDeviceList().size());
		assertEquals("Living Room TV", DeviceProxy.getInstance().getSelectedDevice().getFriendlyName());
		// The flag is set only once the renderer's service descriptions have been fetched.
		assertTrue(DlnaData.current().initActionDone);
		// the last request fetched the AVTransport SCPD through the proxy
		assertEquals("Ais-UPnP-Discription", proxy.lastHeaders.getFirst("Ais-MsgType"));
		// The proxy receives the renderer-relative path of the AVTransport SCPD in the
		// Ais-OrigPath header.
		assertEquals("/AVTransport/scpd.xml", proxy.lastHeaders.getFirst("Ais-OrigPath"));
	}

	@Test
	public void aProxyThatKnowsNoRendererGetsTheSearchHeadersAndGivesNoDeviceFound() throws Exception {
		proxy.stop();
		// This proxy has no renderer URL, so a search through it finds nothing.
		proxy = new StbProxyStub();
		DlnaInit.initAppInfo(proxy.getBaseUrl(), "app-2", "user-2", null);
		// An M-SEARCH header added by the app reaches the proxy as a plain HTTP header.
		DlnaInit.addMSearchHeader("X-Area", "north");
		startService(DlnaService.SEARCH_DEVICES);
		assertEquals("none", nextEvent());
		assertEquals("Ais-UPnP-Discovery", proxy.lastHeaders.getFirst("Ais-MsgType"));
		assertEquals("north", proxy.lastHeaders.getFirst("X-Area"));
		assertEquals("app-2", proxy.lastHeaders.getFirst("Ais-AppId"));
		assertEquals("user-2", proxy.lastHeaders.getFirst("Ais-AppUserId"));
		// stb-1 is left from setUp even though initAppInfo got null here, so a null STB id keeps
		// the earlier one.
		assertEquals("stb-1", proxy.lastHeaders.getFirst("Ais-StbId"));
	}

	@Test
	public void aRendererThatTheProxyCannotReachThrows502() throws Exception {
		proxy.stop();
		renderer.stop();
		// The renderer is stopped before this proxy is made, so the proxy cannot reach the
		// description and the search ends in throwError(502).
		proxy = new StbProxyStub(renderer.getDescriptionUrl());
		DlnaInit.initAppInfo(proxy.getBaseUrl(), "app-1", "user-1", "stb-1");
		startService(DlnaService.SEARCH_DEVICES);
		assertEquals("throw 502", nextEvent());
	}

	@Test
	public void aProxyThatCannotBeReachedGivesNoDeviceFound() {
		proxy.stop();
		startService(DlnaService.SEARCH_DEVICES);
		// A proxy that cannot be reached counts as finding nothing, not as an error.
		assertEquals("none", nextEvent());
	}

	@Test
	public void actionsThatNeverBecomeReadyGiveSearchDeviceError() throws Exception {
		// serves the renderer's description, but none of its SCPDs
		InputStream in = new URL(renderer.getDescriptionUrl()).openStream();
		// The "\\A" delimiter makes the whole stream a single token.
		final byte[] description = new Scanner(in, "UTF-8").useDelimiter("\\A").next().getBytes("UTF-8");
		in.close();
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				boolean found = exchange.getRequestURI().getPath().equals("/description.xml");
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? description.length : -1);
				exchange.getResponseBody().write(found ? description : new byte[0]);
				exchange.close();
			}
		});
		server.start();
		proxy.stop();
		proxy = new StbProxyStub("http://127.0.0.1:" + server.getAddress().getPort() + "/description.xml");
		DlnaInit.initAppInfo(proxy.getBaseUrl(), "app-1", "user-1", "stb-1");
		try {
			startService(DlnaService.SEARCH_DEVICES);
			assertEquals("error", nextEvent());
			// When the actions never become ready, no device is left selected.
			assertNull(DeviceProxy.getInstance().getSelectedDevice());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void lanSearchSkipsRoutersAndTheResetEmptiesTheList() throws Exception {
		// A second device of the same MediaRenderer type, so it cannot be dropped by the type
		// check alone.
		RendererStub router = new RendererStub("Wireless Router");
		router.start();
		try {
			DlnaGlobal.remote = false;
			findRenderer();
			// Waiting until the control point has seen both devices shows that the router was left
			// out, not merely not yet found.
			await(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return controlPoint().getDeviceList().size() == 2;
				}
			});
			assertEquals(1, DeviceProxy.getInstance().getDeviceList().size());
			assertEquals("Living Room TV", DeviceProxy.getInstance().getSelectedDevice().getFriendlyName());
			// The reset command empties the list at once, before the call returns.
			startService("com.torsazo.itv.RESET_SEARCH_DEVICES");
			assertTrue(DeviceProxy.getInstance().getDeviceList().isEmpty());
		} finally {
			router.stop();
		}
	}

	@Test
	public void aSelectedRendererLeavingTheLanIsRemovedWithTheFlag() {
		DlnaGlobal.remote = false;
		findRenderer();
		renderer.stop();
		// The renderer's byebye removes the selected device, and the broadcast carries the flag
		// set to true.
		assertEquals("removed true", nextEvent());
		assertTrue(DeviceProxy.getInstance().getDeviceList().isEmpty());
	}

	@Test
	public void aDestroyedServiceNoLongerListensOnTheLan() throws Exception {
		DlnaGlobal.remote = false;
		findRenderer();
		// After onDestroy, the renderer leaving must produce no event within a second.
		service.onDestroy();
		service = null;
		renderer.stop();
		idle(1000);
		assertTrue(events.toString(), events.isEmpty());
	}

	@Test
	public void aControlPointThatCannotStartGivesSearchDeviceError() {
		// With loopback off and an empty interface, the control point has nothing to bind to, so
		// start gives false.
		HostInterface.USE_LOOPBACK_ADDR = false;
		HostInterface.setInterface("");
		DlnaGlobal.remote = false;
		startService(DlnaService.SEARCH_DEVICES);
		assertEquals("error", nextEvent());
	}

	@Test
	public void networkChangesAfterTheFirstGiveOneSearchAgain() throws Exception {
		findRenderer();
		for (int i = 0; i < 3; i++) {
			// Three network broadcasts in a row lead to only one new search and one "found".
			app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		}
		assertEquals("found", nextEvent());
		// A further 1.1 s must pass with no second result.
		idle(1000);
		idle(100);
		assertTrue(events.toString(), events.isEmpty());
	}

	@Test
	public void bindingHandsBackTheService() {
		DlnaService bound = Robolectric.buildService(App.class).create().get();
		// The binder hands back the very service instance that was bound.
		assertSame(bound, ((DlnaService.DlnaServiceBinder) bound.onBind(new Intent())).getService());
	}
}
