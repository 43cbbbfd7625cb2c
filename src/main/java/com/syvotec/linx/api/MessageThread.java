package com.syvotec.linx.api;

import java.util.ArrayList;

/**
 * One row of the message thread list: the thread's last message (chatMessage, or the tail of
 * messages when that list is filled), its unread count and the contact's photo. photoId1 = 1 marks
 * a contact taken from the phone book.
 */
public class MessageThread {
	public ChatMessage chatMessage;
	public ArrayList<ChatMessage> messages;
	public int notificationCount;
	public String photoId;
	public int photoId1;
}
