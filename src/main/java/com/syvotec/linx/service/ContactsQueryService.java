/*
 * Reads the device contacts that have phone numbers and keeps, for each contact id, a mobile or
 * fixed-line-or-mobile number. The number is kept as written when it begins with "+" and is
 * otherwise converted to E.164 using the saved region or the user's country. Matches are grouped
 * into batches whose size depends on connection speed. For each batch it starts
 * ContactsUploaderService with the contacts and region as JSON plus the list of contact ids. Any
 * exception ends the scan, and the cursor is always closed.
 */
package com.syvotec.linx.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.syvotec.linx.api.PhoneContact;
import com.syvotec.linx.api.PhoneContacts;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ContactsQueryService extends IntentService {
	
	public static final int U_50 = 50;
	public static final int U_200 = 200;
	
	public ContactsQueryService() {
		super("ContactsQueryService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The batch size is 50 matched numbers, or 200 when the connection is reported as fast.
		int uploadBatchCount = U_50;
		if (Connectivity.isConnectedFast(CoreApplication.getContext())) {
			uploadBatchCount = U_200;
		}
		
		Logger.f("ABM", "uploadBatchCount " + uploadBatchCount);
		
		Cursor cursor = null;
		try {
			// batches maps a batch index to that batch's contact map, and c is the map currently
			// being filled.
			SparseArray<HashMap<String, PhoneContact>> batches = new SparseArray<HashMap<String, PhoneContact>>();
			HashMap<String, PhoneContact> c = new HashMap<String, PhoneContact>();
			
			String region = CoreApplication.getPrefsValue("region");
			if (TextUtils.isEmpty(region)) {
				region = Utils.getUserCountry(CoreApplication.getContext());
			}
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber numberProto = null;

			// Run query
			Uri uri = ContactsContract.Data.CONTENT_URI;
			// A null projection returns all columns, and each value is then read by column name.
			String[] projection = null; 
			
			int phone_count = 0;
			int batch = 0;
			
			// Email and phone data rows are selected, but only for contacts whose HAS_PHONE_NUMBER
			// is not zero.
			String selection = "(" 
					+ ContactsContract.Data.MIMETYPE + "=? OR " 
					+ ContactsContract.Data.MIMETYPE + "=?" + ") AND "
					+ ContactsContract.Data.CONTACT_ID + " IN " 
					+ "("
					+ "SELECT " + ContactsContract.Contacts._ID + " " 
					+ "FROM" + " contacts" + " " 
					+ "WHERE"  + " " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "!=0"
					+ ")";
			String[] selectionArgs = new String[] { 
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, 
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE 
			};
			// Rows come sorted by display name, so the batches follow name order.
			String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
			cursor = CoreApplication.getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				do {
				    String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					String type = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
				    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				    
					String contactInfo = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
					
					Logger.f("ABM", ("<contact_id> "+contact_id+" <displayName> "+name+" <contactNumber> "+contactInfo+" <MIMETYPE> "+type+" == <Phone.CONTENT_ITEM_TYPE> "+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
					PhoneContact pc;
					// Several rows of one contact update the same object, so a later matching
					// number overwrites min and only one number per contact is kept.
					if (c.containsKey(contact_id)) {
						pc = c.get(contact_id);
					} else {
						pc = new PhoneContact();
					}
				    pc.contact_id = contact_id;
				    pc.display_name = name;

					// Email rows only refresh the id and name; an object created from an email row
					// is never put into the map unless a later phone row matches.
					if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
						try {
							// A number beginning with "+" carries its own country code, so it is
							// parsed with no region and is not checked with
							// isValidNumberForRegion.
							if (contactInfo.startsWith("+")) {
								numberProto = phoneUtil.parse(contactInfo, "");
								if (numberProto != null) {
									PhoneNumberUtil.PhoneNumberType phoneType = phoneUtil.getNumberType(numberProto);
									Logger.d("ABM", "PhoneNumberType: "+ phoneType + " Number: " + contactInfo);
									if (phoneType != null) {
										switch (phoneType) {
											case MOBILE:
											case FIXED_LINE_OR_MOBILE: 
												pc.min = contactInfo;
												c.put(contact_id, pc);
												// This counts matched numbers, not distinct
												// contacts, so a contact with two mobile numbers
												// counts twice but takes only one map entry.
												phone_count++;
												break;
											default: 
												break;
										}
									}
								}
								
							} else {
								// A national-format number is given the region's country code when
								// formatted as E.164, and it is kept only if it is valid for that
								// region.
								numberProto = phoneUtil.parse(contactInfo, region);
								String formattedNum = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
								Logger.f("ABM", "PARSE (numberProto != null) ? "+(numberProto != null) +" <locale> "+region +" <contactInfo> "+contactInfo + " <PhoneNumberFormat> "+formattedNum);
								if (numberProto != null) {
									boolean isValid = phoneUtil.isValidNumberForRegion(numberProto, region);
									Logger.f("ABM", formattedNum + " <isValidNumberForRegion> "+isValid);
									PhoneNumberUtil.PhoneNumberType phoneType = phoneUtil.getNumberType(numberProto);
									Logger.d("ABM", "PhoneNumberType: "+ phoneType + " Number: " + formattedNum);
									if (isValid && phoneType != null) {
										switch (phoneType) {
											case MOBILE:
											case FIXED_LINE_OR_MOBILE: 
												pc.min = formattedNum;
												c.put(contact_id, pc);
												phone_count++;
												break;
											default: 
												break;
										}
									}
								}
							}
						} catch (NumberParseException err) {
							Logger.e("NumberParseException was thrown: " + err.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// The current map is stored again on every row, so a final batch that is only
					// partly full is still registered; with a size of 50, the 50th match moves on
					// to batch 1.
					batches.put(batch, c);
					if (phone_count == uploadBatchCount) {
						phone_count = 0;
						batch++;
						// each batch collects its own contacts
						c = new HashMap<String, PhoneContact>();
					}
					
				} while (cursor.moveToNext());
				
				Logger.f("ABM", "<batches.size()> "+batches.size());
				// One uploader start is made per batch, in batch index order.
				for (int i=0; i<batches.size(); i++) {
					HashMap<String, PhoneContact> batchContacts = batches.valueAt(i);
					Set<String> ids = batchContacts.keySet();
					ArrayList<PhoneContact> arr = new ArrayList<PhoneContact>(batchContacts.values());
					PhoneContacts contacts = new PhoneContacts();
					contacts.contacts = arr;
					contacts.country = region;
					String arrPhoneContacts = new Gson().toJson(contacts);
					Intent i2 = new Intent(this, ContactsUploaderService.class);
					i2.putExtra("data", arrPhoneContacts);
					if (ids != null) {
						ArrayList<String> idArr = new ArrayList<String>(ids);
						// The contact ids are sent alongside the JSON so that each uploader knows
						// which contacts its batch covered.
						i2.putStringArrayListExtra("ids", idArr);
					}
					startService(i2);
				}
			}
		} catch(Exception e) {
			Logger.e("Exception: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
