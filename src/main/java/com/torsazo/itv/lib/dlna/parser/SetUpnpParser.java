/*
 * Sets errCode from the shape of a reply's SOAP body.
 */
package com.torsazo.itv.lib.dlna.parser;

import org.cybergarage.upnp.control.ActionResponse;
import org.cybergarage.xml.Node;

/**
 * For actions whose response carries no value: errCode 0 for the action's response, the UPnP
 * error code for a SOAP fault.
 */
public class SetUpnpParser extends UpnpParser
{
	public SetUpnpParser(ActionResponse in)
	{
		super(in);
	}

	@Override
	public void parse()
	{
		Node bodyNode = actionResponse.getBodyNode();
		if (bodyNode == null)
		{
			// A reply with no body leaves errCode at -1.
			return;
		}
		// The fault is checked first, so its UPnP code wins, for example 711 for a seek target the
		// renderer refuses.
		if (actionResponse.getFaultNode() != null)
		{
			errCode = actionResponse.getUPnPErrorCode();
		}
		else if (bodyNode.getNodeEndsWith("Response") != null)
		{
			errCode = 0;
		}
	}
}
