package com.syvotec.linx.xmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Told by XmppManager about every new XMPP connection, before it logs in, so stanza listeners
 * are in place for the first stanzas of the session.
 */
public interface XmppConnectionChangeListener
{
	public void newConnection(XMPPConnection connection);
}
