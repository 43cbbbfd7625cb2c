/*
 * Callbacks delivering a received message stanza with its sender and name, or a message error by
 * id.
 */
package com.syvotec.linx.xmpp;

import org.jivesoftware.smack.packet.Message;

public interface XmppNewMessageListener
{
	public void receivedNewMessage(String from,
			String name,
			boolean groupChat,
			Message stanza);
	
	public void receivedMessageError(String from,
			String id,
			boolean groupChat);
}
