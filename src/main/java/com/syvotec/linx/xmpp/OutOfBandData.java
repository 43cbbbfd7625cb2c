package com.syvotec.linx.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * XEP-0066 out-of-band data, &lt;x xmlns="jabber:x:oob"&gt; with a url and a desc, that carries
 * a file, sticker or emoji reference with a message.
 */
public class OutOfBandData implements ExtensionElement
{
	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "jabber:x:oob";

	private final String url;
	private final String desc;

	public OutOfBandData(String url, String desc) {
		this.url = url;
		this.desc = desc;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return desc;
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
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngleBracket();
		xml.optElement("url", url);
		xml.optElement("desc", desc);
		xml.closeElement(this);
		return xml;
	}
}
