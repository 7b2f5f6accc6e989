/*
 * Takes CurrentMute from a GetMute response as text, for example "1". Without that node, result
 * stays null and errCode stays -1.
 */
package com.torsazo.itv.lib.dlna.parser;

import org.cybergarage.upnp.control.ActionResponse;
import org.cybergarage.xml.Node;

public class GetMutParser extends UpnpParser
{
	public String result;

	public GetMutParser(ActionResponse in)
	{
		super(in);
	}

	@Override
	public void parse()
	{
		Node node = actionResponse.getMethodResponseNode("GetMute");

		if (node != null)
		{
			result = node.getNode("CurrentMute").getValue();
			errCode = 0;
		}
	}
}
