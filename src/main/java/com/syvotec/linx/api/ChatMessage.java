package com.syvotec.linx.api;

/**
 * The newest message of a one-to-one thread as the thread list shows it. timeStamp holds epoch
 * milliseconds as text; direction and delivery_status use the chat message table's values.
 */
public class ChatMessage {
	public Contact from;
	public String content;
	public String timeStamp;
	public int direction;
	public int delivery_status;
}
