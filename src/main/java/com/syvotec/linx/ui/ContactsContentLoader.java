/*
 * Loads a list of Contact objects off the main thread in one of three modes: roster entries added
 * in the last hour (mode 3), all roster entries (mode 4), or address-book people who have a phone
 * number (mode 6). loadInBackground queries the matching content provider and turns each row into
 * a Contact. It applies the optional case-insensitive substring filter and the optional size
 * limit, then returns the list. The lifecycle callbacks cache the last delivered list and register
 * content observers once, so that roster or address-book changes call forceLoad. They also close
 * the shared cursor on cancel or reset.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

import org.jivesoftware.smack.roster.packet.RosterPacket;

public class ContactsContentLoader extends AsyncTaskLoader<ArrayList<Contact>> {
	Context mContext;
	ContactListIntentReceiver contactObserver;
	/**
	 * Mode 3, 4 or 6 selects the query in loadInBackground, and any other value yields an empty
	 * list; both constructors overwrite this default.
	 */
	private int mode = 6;
	/**
	 * Null means no filtering; otherwise rows are kept only if the literal text appears, ignoring
	 * case, in the display name (or, in mode 6, also in the number).
	 */
	private String filter = null;
	/**
	 * -1 means unlimited; any other value stops reading once the result holds exactly that many
	 * entries, so 0 or a negative other than -1 never triggers the stop.
	 */
	private int limit = -1;
	/**
	 * Kept as a field rather than a local so onCanceled and onReset can close the cursor a
	 * background load still has open.
	 */
	private Cursor cursor = null;
	/**
	 * Last list passed to deliverResult; onStartLoading redelivers it and onReset clears it.
	 * loadInBackground builds into a local of the same name, not into this field.
	 */
	ArrayList<Contact> contacts;

	/**
	 * Both observers post onChange through a Handler bound to the Looper of the constructing
	 * thread, so the loader must be created on a thread that has one; every change reloads at
	 * once.
	 */
	private final ContentObserver rosterObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			forceLoad();
		}
	};

	private final ContentObserver contactsOserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			forceLoad();
		}
	};

	/**
	 * Filter stays null, so every row passes.
	 */
	public ContactsContentLoader(Context context, int mode) {
		super(context);
		mContext = context;
		setMode(mode);
	}

	public ContactsContentLoader(Context context, int mode, String filter) {
		super(context);
		mContext = context;
		setMode(mode);
		this.filter = filter;
	}
	

	public int getLimit() {
		return limit;
	}
	
	public void setLimit(int limit){
		this.limit = limit;
	}
	
	/**
	 * Opaque colour (alpha 255) with each RGB channel drawn from 0 to 255; mode 4 uses it as the
	 * placeholder background for entries without a photo.
	 */
	private int getRandomColor(){
		Random rnd = new Random();
		return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
	}

	/* (non-Javadoc)
	 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
	 */
	@SuppressLint("InlinedApi")
	@Override
	public ArrayList<Contact> loadInBackground() {
		// Shadows the field; mode 6 replaces it wholesale, and an unknown mode or a query that
		// throws returns it empty rather than null.
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Uri uri;
		String selection;

		switch(getMode()) {
			// Roster buddies added within the last hour
			case 3:
				try {
					uri = DatabaseClassifier.RosterDB.CONTENT_URI;
					// Compares TIME_ADDED with SQLite's datetime('now', '-1 hour'), which is in
					// UTC; TYPE 0 and a non-null UNIQUE_ID restrict both roster modes to the same
					// kind of entry.
					selection = "TIME_ADDED > datetime('now', '-1 hour') AND TYPE IS 0 AND UNIQUE_ID IS NOT NULL";
					
					cursor = CoreApplication.getContext().getContentResolver().query(uri, null, selection, null, "DISPLAYNAME ASC");
					
					if (cursor != null) {
						Logger.f("time_added", ">>>>> MODE_NEW_BUDDIES: (cursor.moveToFirst()) ? " + cursor.moveToFirst() + " getCount: " + cursor.getCount());

						if (cursor.moveToFirst()) {
							boolean isLinxF2f = false;
							do {
								int xmppGroupColumn = cursor.getColumnIndex("GROUP_XMPP");
								String xmppGroup = cursor.getString(xmppGroupColumn);
								
								// True only when GROUP_XMPP is non-empty and contains the group
								// name as a substring; the value goes to the debug log.
								if (!TextUtils.isEmpty(xmppGroup)) {
									if (xmppGroup.contains("Linx Buddies")) {
										isLinxF2f = true;
									} else {
										isLinxF2f = false;
									}
								} else {
									isLinxF2f = false;
								}
								
								Logger.d("<addedViaLinx> " + isLinxF2f);
								int displayNameColumn = cursor.getColumnIndex("DISPLAYNAME");
								String displayName = cursor.getString(displayNameColumn);
	
								int jidColumn = cursor.getColumnIndex("JID");
								int photoIdColumn = cursor.getColumnIndex("PHOTOID");
								int timeAddedColumn = cursor.getColumnIndex("TIME_ADDED");
	
								String jid = cursor.getString(jidColumn);
								String photoId = cursor.getString(photoIdColumn);
								
								int statusColumn = cursor.getColumnIndex("STATUS");
								String status = cursor.getString(statusColumn);
								
								int rosterTypeColumn = cursor.getColumnIndex("ROSTER_TYPE");
								String rosterType = cursor.getString(rosterTypeColumn);
								
								int fNameColumn = cursor.getColumnIndex("FNAME");
								String fName = cursor.getString(fNameColumn);
	
								int lNameColumn = cursor.getColumnIndex("LNAME");
								String lName = cursor.getString(lNameColumn);
						
								int uniqueIdColumn = cursor.getColumnIndex("UNIQUE_ID");
								String uniqueId = cursor.getString(uniqueIdColumn);
								
								int aboutColumn = cursor.getColumnIndex("ABOUT");
								String about = cursor.getString(aboutColumn);
								
								String timeAdded = cursor.getString(timeAddedColumn);
								
								int autoAcceptedColumn = cursor.getColumnIndex("ROSTER_TYPE_AUTO_ACCEPT");
								String autoAccepted = cursor.getString(autoAcceptedColumn);
								
								Logger.f("time_added", " <uniqueId> " + uniqueId + " <timeAdded> " + timeAdded);
								
								Contact contact = new Contact();
								
								// Name priority: if both first and last names are set the result
								// is "First Last", else the unique id, which the query makes
								// non-null but may be empty, else DISPLAYNAME.
								if (!TextUtils.isEmpty(fName) && !TextUtils.isEmpty(lName)) { 
									contact.displayname = fName + " " + lName;
								} else if(!TextUtils.isEmpty(uniqueId)) { 
									contact.displayname = uniqueId;
								} else {
									contact.displayname = displayName;
								}
								
								contact.jid = jid;
								contact.about = about;
								contact.status = status;
								contact.unique_id = uniqueId;
								
								if(!TextUtils.isEmpty(photoId)) {
									contact.photoId = photoId;
								} else {
									// "NONE" marks an entry without a photo id.
									contact.photoId = "NONE";
								}
	
								contact.roster_entry_type = rosterType;
								
								// If both request and accept are sent, set entry as both...
								if (!TextUtils.isEmpty(autoAccepted)){
									// A roster type of "from" with any non-empty auto-accept value
									// becomes "both"; types such as "to" or "none" stay unchanged.
									if (rosterType.equals(RosterPacket.ItemType.from.toString())) { 
										contact.roster_entry_type = RosterPacket.ItemType.both.toString();
									}
								}

								if (filter != null) {
									// Pattern.quote makes the filter literal, so "a.b" matches
									// only that exact text; with CASE_INSENSITIVE, "ann" matches
									// "Joanne".
									if (Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE).matcher(contact.displayname).find()
											|| filter.equals("")) { 
										contacts.add(contact);
										
										if (limit != -1) {
											// The break leaves the do-while and the finally block
											// closes the cursor; with limit 2, the second added
											// contact ends the scan.
											if (contacts.size() == limit) {
												break;
											}
										}
									} 
								} else {
									contacts.add(contact);
									
									if (limit != -1) {
										if (contacts.size() == limit) {
											break;
										}
									}
								}
									
	
							} while (cursor.moveToNext());
						}
					
						}
				} catch (Exception e) {
					Logger.e("ContactsContentLoader-loadInBackground: MODE_BUDDIES ",e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				break;
			
			// All roster buddies
			case 4: 
				try {
					uri = DatabaseClassifier.RosterDB.CONTENT_URI;
					// Same roster query as mode 3 without the one-hour window, still sorted by
					// DISPLAYNAME.
					selection = "TYPE IS 0 AND UNIQUE_ID IS NOT NULL";
					
					cursor = CoreApplication.getContext().getContentResolver().query(uri, null, selection, null, "DISPLAYNAME ASC");
					
					if (cursor != null ) {
						if (cursor.moveToFirst()) {
							do {
								int displayNameColumn = cursor.getColumnIndex("DISPLAYNAME");
								String displayName = cursor.getString(displayNameColumn);
	
								int jidColumn = cursor.getColumnIndex("JID");
								int photoIdColumn = cursor.getColumnIndex("PHOTOID");
	
								String jid = cursor.getString(jidColumn);
								String photoId = cursor.getString(photoIdColumn);
								
								int statusColumn = cursor.getColumnIndex("STATUS");
								String status = cursor.getString(statusColumn);
								
								int rosterTypeColumn = cursor.getColumnIndex("ROSTER_TYPE");
								String rosterType = cursor.getString(rosterTypeColumn);
								
								int fNameColumn = cursor.getColumnIndex("FNAME");
								String fName = cursor.getString(fNameColumn);
	
								int lNameColumn = cursor.getColumnIndex("LNAME");
								String lName = cursor.getString(lNameColumn);
						
								int uniqueIdColumn = cursor.getColumnIndex("UNIQUE_ID");
								String uniqueId = cursor.getString(uniqueIdColumn);
								
								int aboutColumn = cursor.getColumnIndex("ABOUT");
								String about = cursor.getString(aboutColumn);
								
								int autoAcceptedColumn = cursor.getColumnIndex("ROSTER_TYPE_AUTO_ACCEPT");
								String autoAccepted = cursor.getString(autoAcceptedColumn);
								
								Contact contact = new Contact();
								
								if (!TextUtils.isEmpty(fName) && !TextUtils.isEmpty(lName)) { 
									contact.displayname = fName + " " + lName;
								} else if(!TextUtils.isEmpty(uniqueId)) { 
									contact.displayname = uniqueId;
								} else { 
									contact.displayname = displayName;
								} 
	
								contact.jid = jid;
								contact.status = status;
								contact.unique_id = uniqueId;
								
								contact.about = about;
	
								if (!TextUtils.isEmpty(photoId)) {
									contact.photoId = photoId;
								} else { 
									contact.photoId = "NONE";
									// A new colour is drawn on every load, so the placeholder
									// colour of a photo-less entry changes between reloads.
									contact.photoBgColor = getRandomColor();
								}
	
								contact.roster_entry_type = rosterType;
								
								// If both request and accept are sent, set entry as both...
								if (!TextUtils.isEmpty(autoAccepted)){
									if (rosterType.equals(RosterPacket.ItemType.from.toString())) { 
										contact.roster_entry_type = RosterPacket.ItemType.both.toString();
									}
								}
	
								if (filter != null) {
									if (Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE).matcher(contact.displayname).find()
											|| filter.equals("")) { 
										contacts.add(contact);
										
										if (limit != -1) {
											if (contacts.size() == limit) {
												break;
											}
										}
									} 
								} else {
									contacts.add(contact);
									
									if (limit != -1) {
										if (contacts.size() == limit) {
											break;
										}
									}
								}
								
							} while (cursor.moveToNext());
						}
					
						}
				} catch (Exception e) {
					Logger.e("ContactsContentLoader-loadInBackground: MODE_BUDDIES ",e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				break;
				
			// Phone contacts with a phone number, e-mail and phone rows merged per contact
			case 6:
				try {
					HashMap<String, Contact> contactMapping = new HashMap<String, Contact>();
					
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					String locale = Utils.getUserCountry(mContext);

					// Reads the Data table so that each e-mail and phone row arrives separately.
					// The subquery keeps only contacts flagged as having a phone number, and the
					// two selection args fill the MIMETYPE placeholders.
					cursor = CoreApplication.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
							null,
							"(" + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?) AND " + ContactsContract.Data.CONTACT_ID+ " IN (SELECT "+ContactsContract.Contacts._ID+" FROM contacts WHERE "+ContactsContract.Contacts.HAS_PHONE_NUMBER+"!=0)",
							new String []{ 
									ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, 
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
								},
							ContactsContract.Data.DISPLAY_NAME+" ASC");
					
					if (cursor != null && cursor.moveToFirst()) do {
						String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						String mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
						String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
						// Phone.NUMBER and Email.ADDRESS name the same generic data column, so on
						// e-mail rows this holds the address.
						String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));						
						
						Contact contact;
						// Rows are merged per CONTACT_ID, and later rows overwrite earlier fields.
						// An e-mail row sets number to empty only while no phone row has set it.
						if(contactMapping.containsKey(contact_id)) {
							contact = contactMapping.get(contact_id);
						} else {
							contact = new Contact();
						}
						contact.displayname = displayName;

						if(mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
							contact.email = contactNumber;
							// Keeps number non-null for the filter match below without erasing a
							// number that an earlier phone row set.
							if (contact.number == null) contact.number = "";
						} else if(mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
							contact.number = contactNumber;
							// jid keeps the raw string as typed, while number may be normalized
							// below.
							contact.jid = new String(contactNumber);
		
							try {
								// The user's country is the default region, so a number without a
								// leading + is read as a national number of that country.
								Phonenumber.PhoneNumber numberProto = phoneUtil.parse(contactNumber, locale);
								String formattedNum = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

								if (numberProto != null && phoneUtil.isValidNumberForRegion(numberProto, locale)) {
									// Only numbers valid for that region are replaced: E.164
									// output such as +<country code><national number> is stored
									// without the plus. Otherwise, or when parsing throws, number
									// keeps the raw string.
									contact.number = formattedNum.replace("+", "");
								}
							} catch (NumberParseException e) {
								Logger.e("NumberParseException was thrown: " + e.toString());
							}
						}
						
						if (filter != null) {
							
							// Here the filter also matches the number, e.g. "555" selects any
							// contact whose current number contains those digits.
							if (Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE).matcher(contact.displayname).find() 
									|| Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE).matcher(contact.number).find()
									|| filter.equals("")) {
								
								// A row that fails the filter is not put, but a contact already
								// stored from an earlier row stays in the map, already updated by
								// that row.
								contactMapping.put(contact_id, contact);
								
								if (limit != -1) {
									// The limit counts distinct contacts, not rows, so several
									// rows of one contact count once.
									if (contactMapping.size() == limit){
										break;
									}
								}
							}
						} else {
							contactMapping.put(contact_id, contact);
							
							if (limit != -1) {
								if (contactMapping.size() == limit){
									break;
								}
							}
						}

					} while (cursor.moveToNext());

					// HashMap order is arbitrary, so the values are sorted with
					// Contact.CustomComparator and the query's DISPLAY_NAME order is not kept.
					contacts = new ArrayList<Contact>(contactMapping.values());
					Collections.sort(contacts, new Contact.CustomComparator()); 

				} catch (Exception e) {
					Logger.e("ContactsContentLoader-loadInBackground: MODE_PHONE ",e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				break;

			default:
				break;
		}

		return contacts;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.content.Loader#deliverResult(java.lang.Object)
	 */
	@Override
	public void deliverResult(ArrayList<Contact> data) {
		// The result is cached before the isStarted check, so one that arrives while stopped is
		// kept for onStartLoading to hand out later.
		contacts = data;
		// Only deliver the data while the loader is started.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (contacts != null) {
			// Deliver existing results immediately.
			deliverResult(contacts);
		}
		// A non-null contactObserver marks both content observers as registered, so repeated
		// starts do not register them twice. The roster URI is watched exactly and the Contacts
		// URI together with its descendants.
		if (contactObserver == null) {
			// Start monitoring the underlying data.
			contactObserver = new ContactListIntentReceiver(this);
			mContext.getContentResolver().registerContentObserver(DatabaseClassifier.RosterDB.CONTENT_URI, false, rosterObserver);
			mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsOserver);
		}

		// Reloads if a change was flagged while stopped or nothing has been loaded yet; otherwise
		// only the cached list is shown.
		if (takeContentChanged() || contacts == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Cancels a running load only; cached data and observers remain until onReset.
		cancelLoad();
	}

	@Override
	public void onCanceled(ArrayList<Contact> data) {
		// Closes the cursor that a cancelled background load may still hold.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (contacts != null) {
			contacts = null;
		}
		
		// Undoes the registration made in onStartLoading; nulling contactObserver lets the next
		// start register again.
		if (contactObserver != null) {
			contactObserver = null;
			mContext.getContentResolver().unregisterContentObserver(rosterObserver);
			mContext.getContentResolver().unregisterContentObserver(contactsOserver);
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();

		}
		// Dropping the reference after closing leaves no cursor for later callbacks to act on.
		cursor = null;
	}

	/**
	 * Forwards any received broadcast to onContentChanged, which reloads a started loader or flags
	 * the change for takeContentChanged in onStartLoading.
	 */
	public class ContactListIntentReceiver extends BroadcastReceiver {
		final ContactsContentLoader mLoader;

		public ContactListIntentReceiver(ContactsContentLoader loader) {
			mLoader = loader;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d("ContactListIntentReceiver-onReceive");
			mLoader.onContentChanged();
		}
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(int mode) {
		// Takes effect on the next loadInBackground; setting the mode does not start a reload by
		// itself.
		this.mode = mode;
	}
}
