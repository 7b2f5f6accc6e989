/*
 * Runs each DlnaEngine control action against the loopback renderer, mostly through the proxy.
 * Each result is read from the event text AppHost records: event id, success flag, then the
 * response. Further tests cover the LAN path, faults, a renderer that has gone, replies that are
 * not SOAP, control headers, the log switch, the XML the library builds and the JSON program
 * parser.
 */
package com.torsazo.itv.lib.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torsazo.itv.lib.dlna.engine.DlnaEngine;
import com.torsazo.itv.lib.dlna.engine.UpnpCallback;
import com.torsazo.itv.lib.dlna.engine.UpnpRequest;
import com.torsazo.itv.lib.dlna.model.DlnaData;
import com.torsazo.itv.lib.dlna.model.DlnaGlobal;
import com.torsazo.itv.lib.dlna.model.MediaProgram;
import com.torsazo.itv.lib.dlna.parser.GetMediaInfoJsonParser;
import com.torsazo.itv.lib.dlna.util.DlnaXmlUtils;

import org.apache.http.Header;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ControlTest extends AppHost {
	/**
	 * The renderer only stores this URI and echoes it back; nothing fetches it.
	 */
	private static final String URL = "http://127.0.0.1:8080/movie.mp4";

	@Test
	public void castThenReadMediaInfoAndTransportState() {
		// Waiting for "found" first means the renderer is selected before any action is sent.
		findRenderer();
		DlnaEngine.serviceDlnaSetUrl(URL, app);
		// A set action's reply carries no value, so nothing follows the flag: "5 true ".
		assertEquals("5 true ", nextEvent());
		DlnaEngine.serviceGetMediaInfo(app);
		// CurrentURI comes back as it was set, and 00:00:00 is the renderer's fixed MediaDuration.
		assertEquals("15 true " + URL + " 00:00:00", nextEvent());
		DlnaEngine.serviceDlnaPlay(1, app);
		// Play reports null where the other set actions report an empty string.
		assertEquals("2 true null", nextEvent());
		DlnaEngine.serviceDlnaGetTransportInfo(app);
		// PLAYING is the renderer's state after a successful Play.
		assertEquals("12 true PLAYING", nextEvent());
		// a name beyond Latin-1 goes out and comes back whole
		DlnaEngine.serviceDlnaSetUrl("http://127.0.0.1:8080/新闻.mp4", app);
		// The non-Latin-1 path has to survive the request, the proxy and the renderer both ways
		// for the next read-back to match.
		assertEquals("5 true ", nextEvent());
		DlnaEngine.serviceGetMediaInfo(app);
		assertEquals("15 true http://127.0.0.1:8080/新闻.mp4 00:00:00", nextEvent());
	}

	@Test
	public void pauseStopSeekAndThePositionWithItsMetadata() {
		findRenderer();
		DlnaEngine.serviceDlnaSetUrl(URL, app);
		assertEquals("5 true ", nextEvent());
		DlnaEngine.serviceDlnaPause(app);
		assertEquals("3 true ", nextEvent());
		DlnaEngine.serviceDlnaStop(app);
		assertEquals("4 true ", nextEvent());
		// "00:01:30" fits the renderer's H:MM:SS target form, so the seek succeeds and sets the
		// position.
		DlnaEngine.serviceDlnaSeek("00:01:30", true, app);
		assertEquals("8 true ", nextEvent());
		DlnaEngine.serviceDlnaGetPositionInfo(app);
		String position = nextEvent();
		// Stop reset the position and Seek then set it, so 00:01:30 returns as RelTime. The track
		// duration is fixed at 00:00:00, and the metadata is the DIDL-Lite that the cast sent.
		assertTrue(position, position.startsWith("11 true 00:01:30 00:00:00 <DIDL-Lite"));
		assertTrue(position, position.contains("object.item.videoItem"));
	}

	@Test
	public void volumeAndMuteAreSetAndReadBack() {
		findRenderer();
		// 35 lies inside the renderer's 0 to 100 range, and the read-back proves it was stored.
		DlnaEngine.serviceDlnaSetVolmue(35, app);
		assertEquals("7 true ", nextEvent());
		DlnaEngine.serviceDlnaGetVolume(app);
		assertEquals("13 true 35", nextEvent());
		// Mute 1 is read back as "1".
		DlnaEngine.serviceDlnaSetMute(1, app);
		assertEquals("6 true ", nextEvent());
		DlnaEngine.serviceDlnaGetMute(app);
		assertEquals("10 true 1", nextEvent());
	}

	@Test
	public void jsonCastAndMediaInfoGoThroughTheProxy() {
		findRenderer();
		// A different URL is cast first, so reading back URL proves that the JSON cast replaced
		// it.
		DlnaEngine.serviceDlnaSetUrl("http://127.0.0.1:8080/first.mp4", app);
		assertEquals("5 true ", nextEvent());
		MediaProgram program = new MediaProgram();
		program.programId = "42";
		program.programName = "News";
		program.url = URL;
		DlnaEngine.serviceDlnaSetUrlJson(program, app);
		assertEquals("5 true ", nextEvent());
		DlnaEngine.serviceGetMediaInfoJson(app);
		assertEquals("15 true " + URL + " 00:00:00", nextEvent());
	}

	@Test
	public void theSelectedDevicesServicesAreLookedUp() {
		findRenderer();
		// The three services are cleared so the look-up has to fill every one from the selected
		// device.
		DlnaData.current().AVT = DlnaData.current().CM = DlnaData.current().RCS = null;
		DlnaEngine.serviceGetDlnaServer();
		assertEquals("urn:schemas-upnp-org:service:AVTransport:1", DlnaData.current().AVT.getServiceType());
		assertEquals("urn:schemas-upnp-org:service:ConnectionManager:1", DlnaData.current().CM.getServiceType());
		assertEquals("urn:schemas-upnp-org:service:RenderingControl:1", DlnaData.current().RCS.getServiceType());
	}

	@Test
	public void onTheLanActionsGoStraightToTheRendererAndAFaultFails() {
		// With remote off before the search, the renderer is found over SSDP and actions go
		// straight to it. 50 is the renderer's starting volume.
		DlnaGlobal.remote = false;
		findRenderer();
		DlnaEngine.serviceDlnaSetUrl(URL, app);
		assertEquals("5 true ", nextEvent());
		DlnaEngine.serviceDlnaGetVolume(app);
		assertEquals("13 true 50", nextEvent());
		DlnaEngine.serviceDlnaSeek("soon", false, app);
		// The renderer faults "soon" with 711. On the LAN path the event text is empty, unlike the
		// proxy's "stb response error".
		assertEquals("8 false ", nextEvent());
	}

	@Test
	public void aFaultOrARendererThatIsGoneFailsTheAction() {
		findRenderer();
		DlnaEngine.serviceDlnaSeek("soon", false, app);
		// Through the proxy, a SOAP fault becomes the proxy's error text.
		assertEquals("8 false stb response error", nextEvent());
		// Once stopped the renderer no longer answers, and the proxy reports that the same way it
		// reports a fault.
		renderer.stop();
		DlnaEngine.serviceDlnaGetVolume(app);
		assertEquals("13 false stb response error", nextEvent());
		DlnaEngine.serviceDlnaGetPositionInfo(app);
		// A failed position read gives three nulls from DlnaCotroller's empty array.
		assertEquals("11 false null null null", nextEvent());
	}

	@Test
	public void aReplyThatIsNotSoapFailsTheAction() {
		// No network is involved: the HTML reply goes straight into UpnpRequest, has no
		// GetMediaInfo node, and so fails with no program.
		UpnpRequest request = new UpnpRequest();
		request.setUpnpListener(new UpnpCallback(DlnaEngine.EVENT_DLNA_ACTION_GETMEDIAINFO));
		request.onSucceed(new Header[0], "<html>busy</html>");
		assertEquals("15 false", nextEvent());
		// An envelope without a body fails the cast, with null data.
		new UpnpCallback(DlnaEngine.EVENT_DLNA_ACTION_SETTRANSPORTURL).onDLNAGetResponse("<s:Envelope/>");
		assertEquals("5 false null", nextEvent());
	}

	@Test
	public void controlHeadersAndTheLogSwitchReachTheRequests() {
		findRenderer();
		DlnaInit.addControlHeader("X-Session", "s-9");
		DlnaInit.setLogSwitch(false);
		// Clearing the log here means only this request's lines are counted.
		ShadowLog.clear();
		DlnaEngine.serviceDlnaGetMute(app);
		assertEquals("10 true 0", nextEvent());
		assertEquals("s-9", proxy.lastHeaders.getFirst("X-Session"));
		// SOAPACTION carries the quoted service type and action name, as UPnP control requires.
		assertEquals("\"urn:schemas-upnp-org:service:RenderingControl:1#GetMute\"", proxy.lastHeaders.getFirst("SOAPACTION"));
		assertTrue(ShadowLog.getLogsForTag("DlnaManager").isEmpty());
		DlnaInit.setLogSwitch(true);
		DlnaEngine.serviceDlnaGetMute(app);
		assertEquals("10 true 0", nextEvent());
		assertFalse(ShadowLog.getLogsForTag("DlnaManager").isEmpty());
		// The header list is static and outlives the test, so it is emptied for later tests.
		DlnaGlobal.controlHeaderParams.clear();
	}

	@Test
	public void theQueryBodyAndThePurchaseScpdAreWellFormed() throws Exception {
		// Parsing the built body back proves it is well formed and lets its parts be checked.
		Node envelope = UPnP.getXMLParser().parse(DlnaXmlUtils.getActionBody(DlnaXmlUtils.MUTE));
		Node getMute = envelope.getNodeEndsWith("Body").getNode("u:GetMute");
		assertEquals("urn:schemas-upnp-org:service:RenderingControl:1", getMute.getAttributeValue("xmlns:u"));
		assertEquals("0", getMute.getNodeValue("InstanceID"));
		assertEquals("Master", getMute.getNodeValue("Channel"));
		Node position = UPnP.getXMLParser().parse(DlnaXmlUtils.getActionBody(DlnaXmlUtils.POSITION))
				.getNodeEndsWith("Body").getNode("u:GetPositionInfo");
		assertEquals("urn:schemas-upnp-org:service:AVTransport:1", position.getAttributeValue("xmlns:u"));
		// GetPositionInfo is an AVTransport action and takes no Channel, unlike RenderingControl's
		// GetMute.
		assertNull(position.getNode("Channel"));

		Service purchase = new Service();
		// loadSCPD gives false for XML it cannot read, so this checks the purchase SCPD parses at
		// all.
		assertTrue(purchase.loadSCPD(DlnaXmlUtils.createScpdString()));
		assertEquals(8, purchase.getAction("Order").getArgumentList().size());
		assertEquals("A_ARG_TYPE_Products",
				purchase.getAction("GetProductInfo").getArgument("Products").getRelatedStateVariableName());
		assertEquals("1", purchase.getStateVariable("ContentType").getDefaultValue());
	}

	@Test
	public void aJsonProgramIsReadAndAFailedOneIsNot() {
		// The JSON fields map as id to programId, name to programName, url to url, length to
		// programLength and breakPoint to programBreakPoint.
		MediaProgram program = new GetMediaInfoJsonParser().parse("{\"errorcode\":0,\"program\":{\"id\":\"42\","
				+ "\"name\":\"News\",\"url\":\"" + URL + "\",\"length\":\"3600\",\"breakPoint\":\"120\"}}");
		assertEquals("42", program.programId);
		assertEquals("News", program.programName);
		assertEquals(URL, program.url);
		assertEquals("3600", program.programLength);
		assertEquals("120", program.programBreakPoint);
		GetMediaInfoJsonParser failed = new GetMediaInfoJsonParser();
		// A non-zero errorcode gives no program but keeps the code, here 3.
		assertNull(failed.parse("{\"errorcode\":3,\"program\":{\"id\":\"42\"}}"));
		assertEquals(3, failed.errCode);
	}
}
