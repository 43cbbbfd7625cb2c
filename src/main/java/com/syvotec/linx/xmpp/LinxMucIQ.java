package com.syvotec.linx.xmpp;

import org.jivesoftware.smack.packet.IQ;

/**
 * &lt;query xmlns="linx:muc"/&gt;: sent by the room from room@muc/nick to tell an occupant that
 * nick has muted it (stanza id starting with "mute").
 */
public class LinxMucIQ extends IQ
{
	public static final String ELEMENT = "query";
	public static final String NAMESPACE = "linx:muc";

	public LinxMucIQ() {
		super(ELEMENT, NAMESPACE);
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.setEmptyElement();
		return xml;
	}
}
