/*
 * Reads the GetTransportInfo action response held by the UpnpParser base into three public
 * strings: transport state, status and playback speed.
 */
package com.torsazo.itv.lib.dlna.parser;

import java.io.InputStream;

import org.cybergarage.upnp.control.ActionResponse;
import org.cybergarage.xml.Node;

public class GetTransportInfoParser extends UpnpParser
{
	public String currentTransportState; // STOPPED PAUSED_PLAYBACK PLAYING
											// TRANSITIONING
	public String currentTransportStatus; // OK ERROR_OCCURRED
	public String currentSpeed; // 1 and others

	public GetTransportInfoParser(InputStream in)
			throws org.cybergarage.xml.ParserException
	{
		super(in);
	}

	public GetTransportInfoParser(ActionResponse in)
	{
		super(in);
	}

	@Override
	public void parse()
	{
		// When the node is absent, the three fields stay null and errCode is left unchanged.
		Node node = actionResponse.getMethodResponseNode("GetTransportInfo");

		if (node != null)
		{
			currentTransportState = node.getNode("CurrentTransportState")
					.getValue();
			currentTransportStatus = node.getNode("CurrentTransportStatus")
					.getValue();
			currentSpeed = node.getNode("CurrentSpeed").getValue();

			// This is reached only after all three values are read.
			errCode = 0;
		}
	}
}
