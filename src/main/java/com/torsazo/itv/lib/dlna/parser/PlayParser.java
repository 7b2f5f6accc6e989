/*
 * Play's reply carries no values, so the inherited check is all it needs.
 */
package com.torsazo.itv.lib.dlna.parser;

import org.cybergarage.upnp.control.ActionResponse;

public class PlayParser extends SetUpnpParser
{
	public PlayParser(ActionResponse in)
	{
		super(in);
	}
}
