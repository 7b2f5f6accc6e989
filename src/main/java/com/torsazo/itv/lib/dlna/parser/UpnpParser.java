/*
 * Holds the SOAP response that a subclass's parse() reads, along with the error code it leaves.
 */
package com.torsazo.itv.lib.dlna.parser;

import java.io.InputStream;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.control.ActionResponse;

/**
 * Base of the action response parsers: errCode stays -1 until parse() finds the response.
 */
public abstract class UpnpParser
{
	public ActionResponse actionResponse;

	public int errCode = -1;

	/**
	 * Builds the envelope from raw XML. Malformed input throws ParserException here, before
	 * parse() can run.
	 */
	public UpnpParser(InputStream in) throws org.cybergarage.xml.ParserException
	{
		actionResponse = new ActionResponse();
		actionResponse.setEnvelopeNode(UPnP.getXMLParser().parse(in));
	}

	public UpnpParser(ActionResponse in)
	{
		actionResponse = in;
	}

	public abstract void parse();
}
