/*
 * Copies the GetPositionInfo action response held by the UpnpParser base into a new PositionInfo,
 * and sets errCode to 0 only when that response node is found.
 */
package com.torsazo.itv.lib.dlna.parser;

import com.torsazo.itv.lib.dlna.model.PositionInfo;

import java.io.InputStream;

import org.cybergarage.upnp.control.ActionResponse;
import org.cybergarage.xml.Node;

public class GetPositonInfoParser extends UpnpParser
{
	public PositionInfo data = null;

	public GetPositonInfoParser(InputStream in)
			throws org.cybergarage.xml.ParserException
	{
		super(in);
	}

	public GetPositonInfoParser(ActionResponse in)
	{
		super(in);
	}

	@Override
	public void parse()
	{
		// If the node is absent, data stays null and errCode keeps whatever value it had.
		Node node = actionResponse.getMethodResponseNode("GetPositionInfo");

		if (node != null)
		{
			data = new PositionInfo();
			data.Track = node.getNode("Track").getValue();
			data.TrackURI = node.getNode("TrackURI").getValue();
			data.TrackMetaData = node.getNode("TrackMetaData").getValue();
			data.TrackDuration = node.getNode("TrackDuration").getValue();
			data.RelTime = node.getNode("RelTime").getValue();
			data.AbsTime = node.getNode("AbsTime").getValue();

			// This is reached only after all six fields are read, so errCode 0 means data is
			// filled.
			errCode = 0;
		}
	}
}
