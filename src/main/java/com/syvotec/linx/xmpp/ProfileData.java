package com.syvotec.linx.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * A user profile, &lt;profile xmlns="urn:xmpp:tmp:profile"&gt;, as published over PEP; kept as
 * the XML it arrived in.
 */
public class ProfileData implements ExtensionElement
{
	public static final String ELEMENT = "profile";
	public static final String NAMESPACE = "urn:xmpp:tmp:profile";

	private final CharSequence xml;

	public ProfileData(CharSequence xml) {
		this.xml = xml;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		return xml;
	}
}
