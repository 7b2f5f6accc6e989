/*
 * Reads CurrentURI and MediaDuration from a GetMediaInfo response into a new MediaProgram and sets
 * errCode to 0. When there is no such response node, data stays null and errCode stays -1.
 */
package com.torsazo.itv.lib.dlna.parser;

import com.torsazo.itv.lib.dlna.model.MediaProgram;

import org.cybergarage.upnp.control.ActionResponse;
import org.cybergarage.xml.Node;

public class GetMediaInfoParser extends UpnpParser
{
	public MediaProgram data;

	public GetMediaInfoParser(ActionResponse in)
	{
		super(in);
	}

	@Override
	public void parse()
	{
		Node node = actionResponse.getMethodResponseNode("GetMediaInfo");

		if (node != null)
		{
			data = new MediaProgram();
			data.url = node.getNode("CurrentURI").getValue();
			data.programLength = node.getNode("MediaDuration").getValue();

			errCode = 0;
		}
	}
}
