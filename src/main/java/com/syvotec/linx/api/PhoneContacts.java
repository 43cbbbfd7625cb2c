/*
 * Pairs a country string with a list of phone contacts.
 */
package com.syvotec.linx.api;

import java.util.ArrayList;

public class PhoneContacts {
	public String country;
	public ArrayList<PhoneContact> contacts;
}
