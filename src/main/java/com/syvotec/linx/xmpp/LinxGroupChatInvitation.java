/*
 * Holds a room invitation as an immutable value. toXML writes it as one empty element whose
 * attributes carry the fields, and the nested Provider reads the same five attribute names back,
 * so the names used on both sides must stay in step.
 */
package com.syvotec.linx.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Chat room invitation sent in a normal message: &lt;x xmlns="jabber:x:conference"&gt; (XEP-0249)
 * with the room jid, reason, password, and the Linx category node and name.
 */
public class LinxGroupChatInvitation implements ExtensionElement
{
	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "jabber:x:conference";

	private final String roomAddress;
	private final String reason;
	private final String password;
	private final String node;
	private final String category;

	/**
	 * Only roomAddress is written unconditionally by toXML. The other four may be null, and toXML
	 * then leaves them out.
	 */
	public LinxGroupChatInvitation(String roomAddress, String reason, String password, String node, String category) {
		this.roomAddress = roomAddress;
		this.reason = reason;
		this.password = password;
		this.node = node;
		this.category = category;
	}

	public String getRoomAddress() {
		return roomAddress;
	}

	public String getReason() {
		return reason;
	}

	public String getNode() {
		return node;
	}

	public String getCategory() {
		return category;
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
		// jid goes through attribute rather than optAttribute, so it is written every time; the
		// following optAttribute calls skip a null value.
		xml.attribute("jid", roomAddress);
		xml.optAttribute("reason", reason);
		xml.optAttribute("password", password);
		xml.optAttribute("node", node);
		xml.optAttribute("category", category);
		// The invitation has attributes but no children, so the tag is closed as an empty element.
		xml.closeEmptyElement();
		return xml;
	}

	/**
	 * Reads the attributes of &lt;x xmlns="jabber:x:conference"&gt;.
	 */
	public static class Provider extends ExtensionElementProvider<LinxGroupChatInvitation>
	{
		@Override
		public LinxGroupChatInvitation parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
			// getAttributeValue returns null for a missing attribute, so an absent reason,
			// password, node or category becomes a null field.
			LinxGroupChatInvitation invitation = new LinxGroupChatInvitation(parser.getAttributeValue("", "jid"),
					parser.getAttributeValue("", "reason"), parser.getAttributeValue("", "password"),
					parser.getAttributeValue("", "node"), parser.getAttributeValue("", "category"));
			// Advances to the end tag at initialDepth, skipping any child elements, so the caller
			// continues after this element.
			while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
				parser.next();
			}
			return invitation;
		}
	}
}
