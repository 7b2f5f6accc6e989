/*
 * Stand-in for a DLNA media renderer, a device that can't be had here. It is a CyberLink device on
 * the interface that HostInterface names (127.0.0.1 in the tests and the example): it announces
 * itself by SSDP, serves its description and SCPDs over HTTP, keeps the state that the actions
 * set and answers the Get actions from it. It plays nothing.
 */
package com.torsazo.itv.lib.dlna.stubs;

import java.util.LinkedHashSet;
import java.util.Set;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.control.ActionListener;

public class RendererStub implements ActionListener {
	private static final String AVT = "AVTransport", RCS = "RenderingControl", CM = "ConnectionManager";

	private final Device device = new Device();
	private String uri = "", metaData = "", state = "STOPPED", speed = "1", position = "00:00:00";
	private int volume = 50;
	private boolean mute;

	public RendererStub(String friendlyName) throws Exception {
		device.loadDescription("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
				+ "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
				+ "<friendlyName>" + friendlyName + "</friendlyName><manufacturer>stub</manufacturer>"
				+ "<modelName>RendererStub</modelName><UDN>uuid:" + UPnP.createUUID() + "</UDN><serviceList>"
				+ service(AVT) + service(RCS) + service(CM) + "</serviceList></device></root>");
		scpd(AVT, "SetAVTransportURI InstanceID CurrentURI CurrentURIMetaData", "Play InstanceID Speed",
				"Pause InstanceID", "Stop InstanceID", "Seek InstanceID Unit Target",
				"GetPositionInfo InstanceID >Track >TrackDuration >TrackMetaData >TrackURI >RelTime >AbsTime"
						+ " >RelCount >AbsCount",
				"GetTransportInfo InstanceID >CurrentTransportState >CurrentTransportStatus >CurrentSpeed",
				"GetMediaInfo InstanceID >NrTracks >MediaDuration >CurrentURI >CurrentURIMetaData >NextURI"
						+ " >NextURIMetaData >PlayMedium >RecordMedium >WriteStatus");
		// Every argument is declared as a plain string state variable with no allowed values or
		// range, unlike a real renderer's SCPD, which types InstanceID, volume and mute.
		scpd(RCS, "SetVolume InstanceID Channel DesiredVolume", "GetVolume InstanceID Channel >CurrentVolume",
				"SetMute InstanceID Channel DesiredMute", "GetMute InstanceID Channel >CurrentMute");
		// No actions are given here, while a UPnP ConnectionManager service defines
		// GetProtocolInfo, GetCurrentConnectionIDs and GetCurrentConnectionInfo; any call to it
		// gets 401.
		scpd(CM);
		device.setActionListener(this);
	}

	/** Starts the HTTP server and SSDP, and announces the device. */
	public boolean start() {
		return device.start();
	}

	/** Sends byebye and closes the sockets. */
	public void stop() {
		device.stop();
	}

	public String getDescriptionUrl() {
		return device.getLocationURL("127.0.0.1");
	}

	private static String service(String name) {
		return "<service><serviceType>urn:schemas-upnp-org:service:" + name + ":1</serviceType>"
				+ "<serviceId>urn:upnp-org:serviceId:" + name + "</serviceId><SCPDURL>/" + name + "/scpd.xml"
				+ "</SCPDURL><controlURL>/" + name + "/control</controlURL><eventSubURL>/" + name
				+ "/event</eventSubURL></service>";
	}

	/** Each action is its name, then its arguments; an out argument starts with '>'. */
	private void scpd(String name, String... actions) throws Exception {
		StringBuilder scpd = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
		Set<String> variables = new LinkedHashSet<String>();
		for (String action : actions) {
			String[] words = action.split(" ");
			scpd.append("<action><name>").append(words[0]).append("</name><argumentList>");
			for (int i = 1; i < words.length; i++) {
				boolean out = words[i].startsWith(">");
				String argument = words[i].substring(out ? 1 : 0);
				variables.add("A_ARG_TYPE_" + argument);
				scpd.append("<argument><name>").append(argument).append("</name><direction>")
						.append(out ? "out" : "in").append("</direction><relatedStateVariable>A_ARG_TYPE_")
						.append(argument).append("</relatedStateVariable></argument>");
			}
			scpd.append("</argumentList></action>");
		}
		scpd.append("</actionList><serviceStateTable>");
		for (String variable : variables) {
			scpd.append("<stateVariable sendEvents=\"no\"><name>").append(variable)
					.append("</name><dataType>string</dataType></stateVariable>");
		}
		device.getService("urn:schemas-upnp-org:service:" + name + ":1")
				.loadSCPD(scpd.append("</serviceStateTable></scpd>").toString());
	}

	@Override
	public synchronized boolean actionControlReceived(Action action) {
		String name = action.getName();
		if (!"0".equals(action.getArgumentValue("InstanceID"))) {
			return fail(action, 718, "Invalid InstanceID");
		}
		if (name.equals("SetAVTransportURI")) {
			if (action.getArgumentValue("CurrentURI").length() == 0) {
				return fail(action, UPnPStatus.INVALID_ARGS, "Invalid Args");
			}
			uri = action.getArgumentValue("CurrentURI");
			metaData = action.getArgumentValue("CurrentURIMetaData");
			state = "STOPPED";
			position = "00:00:00";
		} else if (name.equals("Play")) {
			if (uri.length() == 0) {
				return fail(action, 701, "Transition not available");
			}
			// Speed is stored unchecked, where a renderer answers 717 for a play speed it does not
			// support.
			speed = action.getArgumentValue("Speed");
			state = "PLAYING";
		} else if (name.equals("Pause")) {
			// Pause is accepted in any state, even with no URI set, where AVTransport answers 701
			// for a transition that is not available.
			state = "PAUSED_PLAYBACK";
		} else if (name.equals("Stop")) {
			state = "STOPPED";
			position = "00:00:00";
		} else if (name.equals("Seek")) {
			if (!action.getArgumentValue("Target").matches("\\d+:[0-5]\\d:[0-5]\\d")) {
				return fail(action, 711, "Illegal seek target");
			}
			// Only the target's form is checked and Unit is ignored, whereas AVTransport answers
			// 710 for a seek mode it does not support.
			position = action.getArgumentValue("Target");
		} else if (name.equals("GetPositionInfo")) {
			set(action, "Track", uri.length() == 0 ? "0" : "1", "TrackDuration", "00:00:00",
					"TrackMetaData", metaData, "TrackURI", uri, "RelTime", position, "AbsTime", position,
					"RelCount", "2147483647", "AbsCount", "2147483647");
		} else if (name.equals("GetTransportInfo")) {
			set(action, "CurrentTransportState", state, "CurrentTransportStatus", "OK", "CurrentSpeed", speed);
		} else if (name.equals("GetMediaInfo")) {
			set(action, "NrTracks", uri.length() == 0 ? "0" : "1", "MediaDuration", "00:00:00",
					"CurrentURI", uri, "CurrentURIMetaData", metaData, "NextURI", "", "NextURIMetaData", "",
					"PlayMedium", "NETWORK", "RecordMedium", "NOT_IMPLEMENTED", "WriteStatus", "NOT_IMPLEMENTED");
		} else if (name.equals("SetVolume")) {
			String desired = action.getArgumentValue("DesiredVolume");
			if (!desired.matches("\\d{1,3}") || Integer.parseInt(desired) > 100) {
				return fail(action, 601, "Argument Value Out of Range");
			}
			volume = Integer.parseInt(desired);
		} else if (name.equals("GetVolume")) {
			set(action, "CurrentVolume", String.valueOf(volume));
		} else if (name.equals("SetMute")) {
			String desired = action.getArgumentValue("DesiredMute");
			if (!desired.matches("0|1|true|false")) {
				return fail(action, 600, "Argument Value Invalid");
			}
			mute = desired.equals("1") || desired.equals("true");
		} else if (name.equals("GetMute")) {
			set(action, "CurrentMute", mute ? "1" : "0");
		} else {
			return fail(action, 401, "Invalid Action");
		}
		return true;
	}

	private static void set(Action action, String... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			action.setArgumentValue(namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	private static boolean fail(Action action, int code, String description) {
		action.setStatus(code, description);
		return false;
	}
}
