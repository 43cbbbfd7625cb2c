/*
 * Callbacks for an incoming chat message with its fields and raw stanza, and for message errors.
 */
package com.syvotec.linx.xmpp;

import org.jivesoftware.smack.packet.Message;

public interface XmppMessageListener
{
	public void newMessage(String from, String name, String message, String id, boolean groupChat, Message.Type type, Message stanza);
	public void messageError(String from, String id, boolean groupChat);
}
