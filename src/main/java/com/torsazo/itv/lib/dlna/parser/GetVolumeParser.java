/*
 * Takes CurrentVolume from a GetVolume response as text, for example "35". Without that node,
 * result stays null and errCode stays -1.
 */
package com.torsazo.itv.lib.dlna.parser;

import org.cybergarage.upnp.control.ActionResponse;
import org.cybergarage.xml.Node;

public class GetVolumeParser extends UpnpParser
{
	public String result;

	public GetVolumeParser(ActionResponse in)
	{
		super(in);
	}

	@Override
	public void parse()
	{
		Node node = actionResponse.getMethodResponseNode("GetVolume");

		if (node != null)
		{
			result = node.getNode("CurrentVolume").getValue();
			errCode = 0;
		}
	}
}
