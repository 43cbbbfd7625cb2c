/*
 * Wraps each server REST call the app makes in a Volley request and queues it on the shared
 * VolleySingleton queue, so every method returns at once and results arrive later through
 * listeners. Most calls build a session-keyed URL with RestUrlGenerator, wrap it in a GsonRequest
 * typed to the expected response class, and pass the caller's listeners through unchanged. Several
 * calls instead use listeners built here that write results into shared preferences or the local
 * database through CoreApplication and DatabaseUtils. Many of these error listeners react to HTTP
 * 401 by calling CoreApplication.openRenewSessionScreenActivity. The contact upload path chains
 * with ContactsUploaderService and ContactsQueryService, using the static ABM_RETRY counter to
 * limit how often a failed upload restarts the query service.
 */
package com.syvotec.linx.rest;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.ChatLinxCandidates;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Chatrooms;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.ContactsResponse;
import com.syvotec.linx.api.EmailRegistrationResponse;
import com.syvotec.linx.api.GameBots;
import com.syvotec.linx.api.GameBots.GameBot;
import com.syvotec.linx.api.MucHistoryResponse;
import com.syvotec.linx.api.MucHistoryResponse.MucHistory;
import com.syvotec.linx.api.PhoneContact;
import com.syvotec.linx.api.PhoneContacts;
import com.syvotec.linx.api.PhotoFiles;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.api.RestResponse.Session;
import com.syvotec.linx.api.SearchRoomResponse;
import com.syvotec.linx.api.SettingsResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.service.ContactsQueryService;
import com.syvotec.linx.service.ContactsUploaderService;
import com.syvotec.linx.ui.UserChatroomsActivity;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RestUtil {
	/**
	 * Counts how many times uploadContactErrorListener has started ContactsQueryService; it is
	 * static and nothing in this class resets it, so with the check `ABM_RETRY < 1` the service is
	 * started at most once per process from that listener.
	 */
	public static int ABM_RETRY = 0;
	
	/**
	 * Authenticate
	 * @param context 
	 * @param listener (optional)
	 * @param errorListener (optional)
	 */
	public static void authenticate(Context context,
									Listener<RestResponse> listener,
									ErrorListener errorListener) {
		String url = RestUrlGenerator.generateAuthUrl();
		
		// Only the error listener gets a default; a null success listener is passed to GsonRequest
		// as given.
		if (errorListener == null) {
			errorListener = authenticateErrorListener();
		}
		
		GsonRequest<RestResponse> gsonRequest =
			new GsonRequest<RestResponse>(Method.POST, url, RestResponse.class, null, listener, errorListener);
		
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}

	public static ErrorListener authenticateErrorListener() {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Logs the error only; unlike the profile and settings listeners it does not look
				// at the HTTP status code.
				Logger.e("authenticateErrorListener - Response: \n"
						+"<error> "+error.toString()+"\n"
						+"<getLocalizedMessage> "+error.getLocalizedMessage()+"\n"
						+"<hashCode> "+error.hashCode());
			}
		};
	}
	
	/**
	 * Sends a PUT whose field name and value are encoded into the URL by generateFieldUrl rather
	 * than sent in a body; failures go to a listener built here, so callers cannot supply their
	 * own.
	 */
	public static void editProfileField(final Context context, final Listener<RestResponse> listener, String field, String value) {
		String url = RestUrlGenerator.generateFieldUrl(RestUrlGenerator.PROFILE_URL, field, value);
		Logger.d("editProfile Field url: "+url);
		GsonRequest<RestResponse> gsonRequest =
				new GsonRequest<RestResponse>(Method.PUT, url, RestResponse.class, null, listener, 
						editProfileFieldErrorListener(context, listener, field, value));
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}
	
	public static ErrorListener editProfileFieldErrorListener(final Context context, final Listener<RestResponse> listener, final String field,  final String value) {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("editProfileFieldListener - Response: \n"
						+"<error> "+error.toString()+"\n"
						+"<getLocalizedMessage> "+error.getLocalizedMessage()+"\n"
						+"<hashCode> "+error.hashCode());
				NetworkResponse response = error.networkResponse;
				// Only a response with a real status code is inspected; a 401 sends the user to
				// the session renewal screen, and any other status is just logged.
				if(response != null && response.statusCode != -1) {
					Logger.d("STATUS CODE "+response.statusCode);
					if (response.statusCode == 401) {
						// Uses the context captured from editProfileField, whereas the other 401
						// handlers in this class use CoreApplication.getContext().
						CoreApplication.openRenewSessionScreenActivity(context);
					}
				}
			}
		};
	}
	
	public static void deletePhoto(Context context, Listener<RestResponse> listener, ErrorListener errorListener, String photoId) {
		String url = RestUrlGenerator.generatePhotoUrl(photoId);
		Logger.d("deletePhoto", "Delete photo url "+url);
		GsonRequest<RestResponse> gsonRequest =
				new GsonRequest<RestResponse>(Method.DELETE, url, RestResponse.class, null, listener, errorListener);
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}
	
	public static void getUserPhotos(final Context context, final Listener<PhotoFiles> listener) {
		// The path is PROFILE_URL, then the current account user name, then "/photos", e.g.
		// PROFILE_URL + "/bob/photos" for user name "bob".
		String url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.PROFILE_URL+"/"+JidUtils.getAccountUserName()+"/photos");		
		Logger.d(url);
		GsonRequest<PhotoFiles> gsonRequest = new GsonRequest<PhotoFiles>(Request.Method.GET, url, PhotoFiles.class, 
				null, listener, getUserPhotosErrorListener(context, listener));
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}
	
	public static ErrorListener getUserPhotosErrorListener(final Context context, final Listener<PhotoFiles> listener) {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("getUserPhotosListener - Response: \n"
						+"<error> "+error.toString()+"\n"
						+"<getLocalizedMessage> "+error.getLocalizedMessage()+"\n"
						+"<hashCode> "+error.hashCode());
				NetworkResponse response = error.networkResponse;
				if(response != null && response.statusCode != -1) {
					Logger.d("STATUS CODE "+response.statusCode);
					if (response.statusCode == 401) {
						CoreApplication.openRenewSessionScreenActivity(CoreApplication.getContext());
					}
				}
			}
		};
	}
	
	/**
	 * Search by UID or MIN
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param query UID or MIN to search for
	 */
	public static void searchByUIDorMIN(Context context, Listener<RestResponse> listener, ErrorListener errorListener, String query) {
		// The third argument false selects the user search form of the URL, with no page;
		// searchChatrooms passes true and a page for room search.
		String url = RestUrlGenerator.generateSearchUrl(query, null, false);
		
		GsonRequest<RestResponse> gsonRequest =
			new GsonRequest<RestResponse>(Method.GET, url, RestResponse.class, null, listener, errorListener);
		
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);		
	}	
	
	public static void searchChatrooms(Context context, Listener<SearchRoomResponse> listener, ErrorListener errorListener, String query, String page) {
		String url = RestUrlGenerator.generateSearchUrl(query, page, true);
		
		GsonRequest<SearchRoomResponse> gsonRequest =
			new GsonRequest<SearchRoomResponse>(Method.GET, url, SearchRoomResponse.class, null, listener, errorListener);
		
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);		
	}
	
	/**
	 * Stores the session returned by the server so later session-keyed URLs and the XMPP login can
	 * use it; all writes go through one editor and one commit.
	 */
	public static void saveNewSession(Session session) {
		SharedPreferences sharedPrefs = 
				PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
		Editor editor = sharedPrefs.edit();
		editor.putString("session_key", session.key);
		// An empty or missing expiry leaves any previously stored "expire_at" untouched instead of
		// clearing it.
		if (!TextUtils.isEmpty(session.expire_at)) {
			editor.putString("expire_at", session.expire_at);
		}
		// The account password is derived from the session key, e.g. key "abc" gives "SKEY:abc";
		// it is both cached in the static JidUtils.PWD and persisted so the two stay equal.
		String pwd = "SKEY:"+session.key;
		JidUtils.PWD = pwd;
		editor.putString("account_password", pwd);
		// commit writes synchronously, so the new values are on disk before this method returns.
		editor.commit();
	}
	
	/**
	 * Search by ChatLinx
	 * @param context
	 * @param listener
	 * @param errorListener
	 */
	public static void getChatlinxCandidates(Context context, Listener<ChatLinxCandidates> listener, ErrorListener errorListener) {
		// Both null arguments produce the candidate listing URL; putChatlinxChoice passes a choice
		// and match id to the same generator.
		String url = RestUrlGenerator.generateChatLinxUrl(null, null);
		
		GsonRequest<ChatLinxCandidates> gsonRequest =
			new GsonRequest<ChatLinxCandidates>(Method.GET, url, ChatLinxCandidates.class, null, listener, errorListener);
		
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);		
	}	
	
	/**
	 * Add choice
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param choice
	 * @param match_id
	 */
	public static void putChatlinxChoice(Context context, Listener<RestResponse> listener, ErrorListener errorListener, String choice, String match_id) {
		String url = RestUrlGenerator.generateChatLinxUrl(choice, match_id);
		Logger.d("putChatlinxChoice: "+url);
		GsonRequest<RestResponse> gsonRequest =
			new GsonRequest<RestResponse>(Method.PUT, url, RestResponse.class, null, listener, errorListener);
		
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);		
	}
	
	
	/**
	 * Fire-and-forget: the response is handled entirely by the private listeners below, which copy
	 * server settings into default shared preferences.
	 */
	public static void getSettings(Context context) {
		String url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.SETTINGS_URL);
		Logger.d(url);
		GsonRequest<SettingsResponse> gsonRequest = new GsonRequest<SettingsResponse>(Request.Method.GET, url, SettingsResponse.class, null, 
								getSettingsListener(), getSettingsErrorListener());
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}
	
	private static Listener<SettingsResponse> getSettingsListener() {
		return new Listener<SettingsResponse>() {
			@Override
			public void onResponse(SettingsResponse response) {
				if(response != null) {
					// The whole handler is in one try block, so any exception stops it before
					// commit and none of the settings from this response are saved.
					try {
					Gson gson = new Gson();
					String jsonResponse = gson.toJson(response);
					Logger.d("getSettingsListener - Response "+jsonResponse);
					if(!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
						//success
						SettingsResponse.Data settings = response.data;
						if (settings != null) {
							SharedPreferences sharedPrefs = 
									PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
							Editor editor = sharedPrefs.edit();
							if (!TextUtils.isEmpty(settings.email)) {
								editor.putString("email", settings.email);
							}
							// auto_invite is written whenever the field is present, as true only
							// for "1"; a missing field leaves the stored value in place.
							if (!TextUtils.isEmpty(settings.autoInvite)) {
								editor.putBoolean("auto_invite", settings.autoInvite.equals("1"));
							}
							// Unlike auto_invite, chatlinx is always written: "1" stores true,
							// while "0", empty or missing stores false.
							editor.putBoolean("chatlinx", !TextUtils.isEmpty(settings.chatLinx) && settings.chatLinx.equals("1"));
							if (!TextUtils.isEmpty(settings.chatLinxGender)) {
								editor.putString("chatlinx_gender", settings.chatLinxGender);
							}
							// isDigitsOnly rejects signs and letters, so "18" is stored as 18 but
							// "-1" or "18y" is skipped; a digits-only value too big for int, such
							// as "99999999999", throws in parseInt and the catch below discards
							// every setting.
							if (!TextUtils.isEmpty(settings.chatLinxMinAge)
									&& TextUtils.isDigitsOnly(settings.chatLinxMinAge)) {
								editor.putInt("chatlinx_min_age", Integer.parseInt(settings.chatLinxMinAge));
								// The max age is nested under the min age check, so with min "abc"
								// and max "30" neither bound is written.
								if (!TextUtils.isEmpty(settings.chatLinxMaxAge)
										&& TextUtils.isDigitsOnly(settings.chatLinxMaxAge)) {
									editor.putInt("chatlinx_max_age", Integer.parseInt(settings.chatLinxMaxAge));
								}
							}

							// Stored as a boolean: true only when the server value is exactly
							// "sms", false for anything else or when absent.
							editor.putBoolean("offline_route", !TextUtils.isEmpty(settings.offline_route) && settings.offline_route.equals("sms"));

							editor.commit();
						}
					}
					else if ("error".equals(response.status)) {
						Logger.e("Failed to get settings");
					} 
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	
	private static ErrorListener getSettingsErrorListener() {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("getSettingsErrorListener - Response: \n"
						+"<error> "+error.toString()+"\n"
						+"<getLocalizedMessage> "+error.getLocalizedMessage()+"\n"
						+"<hashCode> "+error.hashCode());
				NetworkResponse response = error.networkResponse;
				if(response != null && response.statusCode != -1) {
					Logger.d("STATUS CODE "+response.statusCode);
					if (response.statusCode == 401) {
						CoreApplication.openRenewSessionScreenActivity(CoreApplication.getContext());
					}
				}
			}
		};
	}	
	
	/**
	 * Update settings
	 * @param context
	 * @param listener
	 * @param errorListener
	 * @param nameVsOption
	 */
	public static void putSettings(Context context, Listener<RestResponse> listener, 
			ErrorListener errorListener, Map<String, String> nameVsOption) {
		String url = RestUrlGenerator.generateMapUrl(RestUrlGenerator.SETTINGS_URL, nameVsOption, true);
		Logger.d(url);
		GsonRequest<RestResponse> gsonRequest =
			new GsonRequest<RestResponse>(Method.PUT, url, RestResponse.class, null, listener, errorListener);
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}

	/**
	 * Requests the server to route offline messages by SMS; the request is sent only when
	 * Connectivity reports a connection, otherwise a long centered toast is shown and nothing is
	 * queued.
	 */
	public static void setOfflineRouteSettings(Context context) {
		Map<String, String> nameVsOption = new HashMap<>();
		nameVsOption.put("offline_route", "sms");

		if (Connectivity.isConnected(context)) {
			putSettings(context, putOfflineRouteSettingsListener(), putOfflineRouteSettingsErrorListener(), nameVsOption);
		} else {
			CoreApplication.showCenteredToast(context, "Failed to save OfflineRoute settings. "+context.getString(R.string.no_internet1), Toast.LENGTH_LONG);
		}
	}

	private static Listener<RestResponse> putOfflineRouteSettingsListener() {
		return new Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				if(response != null) {
					Gson gson = new Gson();
					String jsonResponse = gson.toJson(response);
					Logger.d("putSettings:OFFLINE_ROUTE - Response "+jsonResponse);
					// On "ok" both offline-route flags are set true; an "error" status is only
					// logged and leaves the flags as they were.
					if(!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
						//success
						CoreApplication.putPrefsValue("offline_route", true);
						CoreApplication.putPrefsValue("set_sms_offline_route", true);
					}
					else if ("error".equals(response.status)) {
						Logger.e("Failed to save OFFLINE_ROUTE settings");
					}
				}
			}
		};
	}

	private static ErrorListener putOfflineRouteSettingsErrorListener() {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("putOfflineRouteSettingsErrorListener - Response: \n"
						+"<error> "+error.toString()+"\n"
						+"<getLocalizedMessage> "+error.getLocalizedMessage()+"\n"
						+"<hashCode> "+error.hashCode());
				// A network-level failure records that the SMS offline route was not set;
				// "offline_route" itself is not changed here.
				CoreApplication.putPrefsValue("set_sms_offline_route", false);
			}
		};
	}	
	
	/**
	 * With an empty jid the URL targets the current user's own profile; otherwise the name part of
	 * the jid is appended to PROFILE_URL.
	 */
	public static void getProfile(String jid, Object tag, Listener<RestResponse> listener, ErrorListener errorListener) {
		String url = "";
		if (TextUtils.isEmpty(jid)) {
			url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.PROFILE_URL);
		} else {
			url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.PROFILE_URL+"/"+JidUtils.getName(jid));
		}
		Logger.f("roster", "GET PROFILE: "+url);
		GsonRequest<RestResponse> gsonRequest = null;
		// No default listeners exist here: when either listener is null no request is built and
		// the method returns without queuing anything.
		if (listener != null && errorListener != null) {
			gsonRequest =
				new GsonRequest<RestResponse>(Method.GET, url, RestResponse.class, null, listener, 
						errorListener);
		} 
		
		if (gsonRequest != null) {
			// The tag lets callers cancel this request through the Volley queue by the same
			// object.
			gsonRequest.setTag(tag);
			VolleySingleton.getInstance(CoreApplication.getContext()).addToRequestQueue(gsonRequest);
		}
	}
	
	/**
	 * Same 401 handling as the other error listeners; the jid argument is captured but not used in
	 * the handler.
	 */
	public static ErrorListener getProfileErrorListener(final String jid) {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("getProfileErrorListener - Response: \n"
						+"<error> "+error.toString()+"\n"
						+"<getLocalizedMessage> "+error.getLocalizedMessage()+"\n"
						+"<hashCode> "+error.hashCode());
				NetworkResponse response = error.networkResponse;
				if(response != null && response.statusCode != -1) {
					Logger.d("STATUS CODE "+response.statusCode);
					if (response.statusCode == 401) {
						CoreApplication.openRenewSessionScreenActivity(CoreApplication.getContext());
					}
				}
			}
		};
	}
	
	public static void getNewPin(String newMobile, String userid, Listener<RestResponse> listener, 
			ErrorListener errorListener, Object tag) {
		String url = RestUrlGenerator.generatePinGetterUrl(newMobile, userid);
		// An empty URL from generatePinGetterUrl means no request is queued and neither listener
		// is called.
		if (!TextUtils.isEmpty(url)) {
			GsonRequest<RestResponse> gsonRequest =
				new GsonRequest<RestResponse>(Method.GET, url, RestResponse.class, null, listener, 
						errorListener);
			gsonRequest.setTag(tag);
			VolleySingleton.getInstance(CoreApplication.getContext()).addToRequestQueue(gsonRequest);
		}
	}
	
	public static void checkEmailVerification(Listener<EmailRegistrationResponse> listener,
			ErrorListener errorListener) {
		String url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.EMAIL_REG_URL);
		// Each null listener is replaced independently, so a caller may supply one and take the
		// default for the other.
		if (listener == null) {
			listener = checkEmailVerificationListener();
		}
		if (errorListener == null) {
			errorListener = errorListener("checkEmailVerification");			
		}
		
		GsonRequest<EmailRegistrationResponse> gsonRequest =
			new GsonRequest<EmailRegistrationResponse>(Method.GET, url, EmailRegistrationResponse.class, null, listener, 
					errorListener);
		VolleySingleton.getInstance(CoreApplication.getContext()).addToRequestQueue(gsonRequest);
	}
	
	private static Listener<EmailRegistrationResponse> checkEmailVerificationListener() {
		return new Listener<EmailRegistrationResponse>() {
			@Override
			public void onResponse(EmailRegistrationResponse response) {
				if (response != null) {
					Gson gson = new Gson();
					String jsonResponse = gson.toJson(response);
					Logger.d("checkEmailVerificationListener - Response "+jsonResponse);
					if(!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
						//success
						EmailRegistrationResponse.Data data = response.data;
						if (data != null) {
							Logger.d("<data.verified> "+data.verified+" <data.email> "+data.email);
							// Both values are written as given, so a null email in an "ok"
							// response is stored as well.
							CoreApplication.putPrefsValue("email_verified", data.verified);
							CoreApplication.putPrefsValue("email", data.email);
						}
					}
				}
			}
		};
	}
	
	/**
	 * Generic error listener that logs with the caller's name as a prefix and also logs the status
	 * code when one exists; it never triggers session renewal.
	 */
	public static ErrorListener errorListener(final String methodName) {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e(methodName+"-errorListener - Response: \n"
						+"<error> "+error.toString()+"\n"
						+"<getLocalizedMessage> "+error.getLocalizedMessage()+"\n"
						+"<hashCode> "+error.hashCode());
				NetworkResponse response = error.networkResponse;
				if(response != null && response.statusCode != -1) {
					Logger.d(methodName+" STATUS CODE "+response.statusCode);
				}
			}
		};
	}
	
	/**
	 * Fetches the room's message history; each returned entry is written to the local group chat
	 * table by getChatroomHistoryListener.
	 */
	public static void getChatroomHistory(Chatroom chatroom) {
		String url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.MUC_URL+"/"+chatroom.roomName+"/history");
		GsonRequest<MucHistoryResponse> gsonRequest = new GsonRequest<MucHistoryResponse>(Request.Method.GET, url, MucHistoryResponse.class, null, 
								getChatroomHistoryListener(chatroom), errorListener("getChatroomHistory"));
		VolleySingleton.getInstance(CoreApplication.getContext()).addToRequestQueue(gsonRequest);
	}
	
	public static Listener<MucHistoryResponse> getChatroomHistoryListener(final Chatroom chatroom) {
		return new Listener<MucHistoryResponse>() {
			@Override
			public void onResponse(MucHistoryResponse response) {
				if(response != null) {
					Gson gson = new Gson();
					String jsonResponse = gson.toJson(response);
					Logger.d("getChatroomHistoryListener - Response "+jsonResponse);
					if(!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
						//success
						if (response.data != null) {
							String myUId = CoreApplication.getPrefsValue("unique_id");
							for (MucHistory history : response.data) {
								if (history != null) {
									// "history_chatroom_msg_date" is set once, on the first
									// history entry ever processed, to the current time; every
									// later history entry on this device reuses that same stored
									// value as its device date.
									long deviceDate = CoreApplication.getPrefsLongValue("history_chatroom_msg_date");
									if (deviceDate == -1) {
										deviceDate = new Date().getTime();
										CoreApplication.putPrefsValue("history_chatroom_msg_date", deviceDate);
									}
									// The server date falls back to that device date unless the
									// timestamp is all digits, e.g. "1500" becomes 1500 while
									// "15:00" keeps the device date; a digits-only value beyond
									// long range throws and is caught, also keeping the fallback.
									long serverDate = deviceDate;
									try {
										if (!TextUtils.isEmpty(history.timestamp) 
												&& TextUtils.isDigitsOnly(history.timestamp)) {
											serverDate = Long.parseLong(history.timestamp);
										}
									}
									catch (NumberFormatException e) {
										Logger.e("NumberFormatException: ", e);
									}
									
									//1=M, 0=P
									int isMe = 0;
									// An entry counts as the user's own message when its nick
									// equals the stored "unique_id"; such entries get isMe = 1 and
									// skip the photo lookup.
									if (myUId.equals(history.nick)) {
										isMe = 1;
									}
									else {
										//Query this participant's profile to get pic id
										String photo_id = DatabaseUtils.getCDataDbValue(history.nick);
										String room_name = JidUtils.getName(chatroom.jid);
										Logger.d("Get chatter's profile & pic: <photoId> "+photo_id+"<roomName> "+room_name+"<item.nick> "+history.nick);
										// A profile request is queued only when no photo id is
										// cached for this nick and both nick and room name are
										// present; passing null listeners makes getMucProfile use
										// its default pair, which stores the photo id.
										if (TextUtils.isEmpty(photo_id)
												&& !TextUtils.isEmpty(history.nick) && !TextUtils.isEmpty(room_name)) {
											getMucProfile(history.nick, room_name, null, null);
										}
									}
									// The message is stored whether or not the profile request was
									// made, so a photo may arrive after the message is already in
									// the database.
									DatabaseUtils.addGroupChatToDB(isMe, history.nick, 
											chatroom.jid, history.msg, 1, deviceDate, serverDate, "", "", "");
								}
							}	
						}
					}
				}
			}
		};
	}
	
	public static void getMucProfile(String uid, String roomName, Listener<RestResponse> listener, 
			ErrorListener errorListener) {
		String url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.MUC_URL+"/"+roomName+"/profile/"+uid);
		
		Logger.d("GET MUC PROFILE: "+url);
		GsonRequest<RestResponse> gsonRequest = null;
		// The caller's listeners are used only when both are given; otherwise both are replaced by
		// the defaults, which cache the participant's photo id and log errors.
		if (listener != null && errorListener != null) {
			gsonRequest = new GsonRequest<RestResponse>(Request.Method.GET, url, RestResponse.class, null, 
							listener, errorListener); 
		}
		else {
			gsonRequest = new GsonRequest<RestResponse>(Request.Method.GET, url, RestResponse.class, null, 
									getMucProfileListener(uid, roomName), errorListener("getMucProfile"));
		}
		
		VolleySingleton.getInstance(CoreApplication.getContext()).addToRequestQueue(gsonRequest);
	}
	
	private static Listener<RestResponse> getMucProfileListener(final String uid, final String roomName) {
		return new Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				if(response != null) {
					Gson gson = new Gson();
					String jsonResponse = gson.toJson(response);
					Logger.d("getMucProfileListener - Response "+jsonResponse);
					if(!TextUtils.isEmpty(response.status) && response.status.equalsIgnoreCase("ok")) {
						//success
						RestResponse.Data data = response.data;
						// Nothing is stored unless the response has a non-empty photo id; the
						// status check here ignores case, unlike the other listeners in this
						// class.
						if (data != null && !TextUtils.isEmpty(data.photoId) && !TextUtils.isEmpty(roomName)) {
							Logger.d("<photoId> "+data.photoId);
							//Insert into local db
							DatabaseUtils.addOrUpdatePhotoIdMap(uid, data.photoId);
						}
					}
					else if ("error".equals(response.status)) {
						Logger.e("Failed to get muc profile of "+uid);
					}
				}
			}
		};
	}
	
	/**
	 * Uploads the JSON contact payload in value; JsonObjectRequest with a non-null body sends a
	 * POST to the address book URL.
	 */
	public static void uploadContact(final Context context, final String value, final ArrayList<String> contactIds, final boolean reUpload) {
		String url = RestUrlGenerator.generateFieldUrl(RestUrlGenerator.ABM_URL, null, null);
		JsonObjectRequest jsonObjectRequest = null;
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(value);
		}
		catch (JSONException e) {
			Logger.e("JSONException", e);
		}
		Logger.f("ABM", "<url> "+url);
		if (jsonObj != null) {
			// The flag is inverted for the listener: a first upload (reUpload false) lets the
			// listener start one re-upload, while a re-upload (reUpload true) does not, so the
			// server is retried for missing contacts at most once per chain.
			if (reUpload) {
				Logger.f("ABM", " w/ REUPLOAD");
				jsonObjectRequest = new JsonObjectRequest(url, jsonObj, uploadContactListener(value, contactIds, context, false),
						uploadContactErrorListener(context));
			}
			else {
				jsonObjectRequest = new JsonObjectRequest(url, jsonObj, uploadContactListener(value, contactIds, context, true), 
						uploadContactErrorListener(context));
			}
		}
		VolleySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
	}
	
	private static Listener<JSONObject> uploadContactListener(final String value, final ArrayList<String> contactIds, final Context context, final boolean shouldReUpload) {
		return new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					Gson gson = new Gson();
					ContactsResponse contactsResponse = gson.fromJson(response.toString(), ContactsResponse.class); 
					try {
						Logger.f("ABM", "uploadContactListener - <response> "+response.toString()+" (contactsResponse != null) ? "+(contactsResponse != null));
						if (contactsResponse == null) {
							return;
						}
						if (!TextUtils.isEmpty(contactsResponse.status) && contactsResponse.status.equals("ok")) {
							//Success, set upload contact off
							CoreApplication.putPrefsValue("abm", false);
							if (!shouldReUpload) {
								return; //Nothing else to do here
							}
							//handle re-upload logic here
							ArrayList<String> uploadedContactIds = contactsResponse.contacts;
							if (uploadedContactIds != null) {
								Logger.f("ABM", "uploadedContacts: "+uploadedContactIds.toString()+" contactIds:"+contactIds.toString());
								/*Get the uploaded contacts, remove them fr. the Contacts captured in the phone, the ones remaining get re-uploaded */ 
								Gson gson2 = new Gson();//2 for service's use
								PhoneContacts pc = gson2.fromJson(value, PhoneContacts.class);
								if (pc.contacts != null) {
									Logger.f("ABM", "query-Contacts: "+pc.contacts.size());
									// contactIds is changed in place, e.g. sent ids [a, b, c] with
									// accepted ids [a, c] leaves [b]; that trimmed list is also
									// passed on in the "ids" extra.
									boolean modified = contactIds.removeAll(uploadedContactIds);
									Logger.f("ABM", "modified ? "+modified+" contactIds-reupload:"+contactIds.toString());
									// A CopyOnWriteArrayList lets the loop remove items while
									// iterating, because its iterator walks a snapshot; in the
									// example only the contact with id b stays in the list.
									List<PhoneContact> pcLst = new CopyOnWriteArrayList<PhoneContact>(pc.contacts);
									for (PhoneContact phoneContact : pcLst) {
										if (phoneContact != null) {
											Logger.f("ABM", "phoneContact "+phoneContact.contact_id);
											//retain phoneContact
											if (contactIds.contains(phoneContact.contact_id)) {
												Logger.f("ABM", "reupload "+phoneContact.contact_id);
											}
											//remove phoneContact
											else {
												pcLst.remove(phoneContact);
											}
										}
									}
									Logger.f("ABM", "reupload: "+pcLst.toString());
									//call upload service
									Intent intent = new Intent(context, ContactsUploaderService.class);
									// The payload keeps every other field of the parsed
									// PhoneContacts and replaces only its contact list, so the
									// service receives the same JSON shape as the first upload.
									pc.contacts = new ArrayList<PhoneContact>(pcLst); //Contact array is converted back into simple java list
									String phoneContactsJson = gson2.toJson(pc);
									intent.putExtra("data", phoneContactsJson);
									// The "reupload" extra is true here, matching the reUpload
									// flag that stops a further re-upload round.
									intent.putExtra("reupload", true);
									intent.putStringArrayListExtra("ids", contactIds);
									Logger.f("ABM", "call upload service <data> "+phoneContactsJson+" <contactIds> "+contactIds);
									context.startService(intent);
								}
							}
						} 
						else if ("error".equals(contactsResponse.status)) {
							Logger.e("Failed to upload Contact ");
						}
					} catch (Exception e) {
						Logger.e("Exception", e);
					}
				}
			}
		};
	}
	
	private static ErrorListener uploadContactErrorListener(final Context context) {
		return new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("uploadContactErrorListener - Response: \n"
						+"<error> "+error.toString()+"\n"
						+"<getLocalizedMessage> "+error.getLocalizedMessage()+"\n"
						+"<hashCode> "+error.hashCode());
				NetworkResponse response = error.networkResponse;
				// Only failures with a real HTTP status can restart the query; errors without a
				// response, such as timeouts, are just logged.
				if(response != null && response.statusCode != -1) {
					Logger.e("STATUS CODE "+response.statusCode);					
					// "abm" defaults to true, so the query service is restarted unless a previous
					// upload succeeded and turned it off, and only while ABM_RETRY is still 0.
					boolean abmOn = CoreApplication.getBooleanPrefsValue("abm", true);
					Logger.f("ABM", "start abm service, runAbm ? "+abmOn+" ABM_RETRY: "+ABM_RETRY);
					if (abmOn && ABM_RETRY < 1) {
						//Call abm service
						Intent intent = new Intent(context, ContactsQueryService.class);
						context.startService(intent);
						ABM_RETRY++;
					}
				}
			}
		};
	}
	
	/**
	 * Deletes the account named by the stored "userid"; when that preference is empty no request
	 * is sent and neither listener is called.
	 */
	public static void deleteAccount(Context context, Listener<RestResponse> listener, ErrorListener errorListener) {
		String userid = CoreApplication.getPrefsValue("userid");
		if (!TextUtils.isEmpty(userid)) {
			String url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.PROFILE_URL+"/"+userid);
			Logger.d("Delete acct url "+url);
			GsonRequest<RestResponse> gsonRequest =
					new GsonRequest<RestResponse>(Method.DELETE, url, RestResponse.class, null, listener, errorListener);
			VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
		}
	}
	
	public static void getGameBots(Context context) {
		String url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.GAMEBOTS_URL);
		Logger.d(url);	
		GsonRequest<GameBots> gameBotRequest =
				new GsonRequest<GameBots>(Method.GET, url, GameBots.class, null, new Listener<GameBots>() {
					@Override
					public void onResponse(GameBots response) {
					if (response != null) {
						Gson gson = new Gson();
						String jsonResponse = gson.toJson(response);
						Logger.f("bot", "getGameBots - Response "+jsonResponse);
						// Only an "ok" response is cached; the stored value is the re-serialized
						// response, not the raw server text.
						if(!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
							// Save game bots response as json in db for later use
							ContentValues cv = new ContentValues();
							cv.put("KEY", "gamebots");
							cv.put("VALUE", jsonResponse);
							DatabaseUtils.addOrUpdateCData("gamebots", cv);
							// Save game bot pics in db
							ArrayList<GameBot> results = response.data;
							if (results != null) {
								for (GameBot gameBot : results) {
									if (!TextUtils.isEmpty(gameBot.photo_id) && !TextUtils.isEmpty(gameBot.userid)) {
										ContentValues cv2 = new ContentValues();
										cv2.put("KEY", gameBot.userid);
										cv2.put("VALUE", gameBot.photo_id);
										DatabaseUtils.addOrUpdateCData(gameBot.userid, cv2);
									}
								}
							}
						}
					}
				}
				}, errorListener("getGameBots"));
		VolleySingleton.getInstance(context).addToRequestQueue(gameBotRequest);
	}
	
	public static void postGameBot(Context context, String botUid, String cmd, String roomName, Listener<RestResponse> listener, ErrorListener errorListener) {		
		// Every part of the path is appended as given, in the order bot id, command, room name,
		// current user name.
		String url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.GAMEBOTS_URL+"/"+botUid+"/"+cmd+"/"+roomName+"/"+JidUtils.getUsername());
		GsonRequest<RestResponse> gsonRequest = new GsonRequest<RestResponse>(Request.Method.POST, url, RestResponse.class, null, listener, errorListener);
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}	
	
	public static void sendSMS(Context context, Listener<RestResponse> listener, ErrorListener errorlistener,
			String recipients, String message) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", recipients);
		params.put("message", message);
		// Recipients and message text are passed to generateMapUrl as parameters of the SMS URL
		// rather than as a request body.
		String url = RestUrlGenerator.generateMapUrl(RestUrlGenerator.SMS_URL, params, true);
		GsonRequest<RestResponse> gsonRequest =
				new GsonRequest<RestResponse>(Method.POST, url, RestResponse.class, null, listener, errorlistener);
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}
	
	public static void getRemainingSMS(Context context, Listener<RestResponse> listener, ErrorListener errorListener, String userId) {
		String url = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.SMS_URL+"/"+userId);
		GsonRequest<RestResponse> gsonRequest =
				new GsonRequest<RestResponse>(Method.GET, url, RestResponse.class, null, listener, errorListener);
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}	
	
	public static void downloadAndDisplayNotificationBitmap(Context context, String url,
													float height, float width, final Listener<Bitmap> bitmapListener, ErrorListener errorListener) {
		// The wrapper forwards the decoded bitmap only when a listener was given, so a null
		// bitmapListener is allowed.
		ImageRequest imageRequest = 
				new ImageRequest(url, new Listener<Bitmap>() {

					@Override
					public void onResponse(Bitmap bitmap) {
						if (bitmapListener != null) {
							bitmapListener.onResponse(bitmap);
						}
					}
				}, (int) width, (int) height, ScaleType.FIT_XY,
					null, errorListener);
		VolleySingleton.getInstance(context).addToRequestQueue(imageRequest);
	}	
	
	/**
	 * Register email
	 * @param context
	 * @param email
	 * @param pwd
	 * @param resendPin
	 * @param registerEmailListener
	 * @param errorListener
	 */
	public static void registerEmail(Context context, String email, String pwd, 
			boolean resendPin, Listener<EmailRegistrationResponse> registerEmailListener, 
			ErrorListener errorListener) {
		Map<String, String> nameVsOption = new HashMap<String, String>();
		nameVsOption.put("email", email);

		// The email goes into the URL through generateMapUrl, while the password is handed to
		// GsonRequest in a separate single-entry map.
		String url = RestUrlGenerator.generateMapUrl(RestUrlGenerator.EMAIL_REG_URL, nameVsOption, true);
		GsonRequest<EmailRegistrationResponse> gsonRequest =
				new GsonRequest<EmailRegistrationResponse>(Method.POST, url, EmailRegistrationResponse.class, 
						null, Collections.singletonMap("password", pwd), registerEmailListener, errorListener);
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}	
	
	/**
	 * Get the chatrooms of a contact
	 * @param context
	 * @param contact
	 * @param listener
	 * @param errorListener
	 */
	public static void getUserChatrooms(final Context context, final Contact contact, Listener<Chatrooms> listener, 
			ErrorListener errorListener) {
		String url = RestUrlGenerator.generateGetChatRoomsUrl(JidUtils.getName(contact.jid));
		GsonRequest<Chatrooms> gsonRequest = null;
		// Caller listeners are used only when both are given; otherwise a built-in flow runs that
		// shows a progress dialog and either opens UserChatroomsActivity or shows a toast.
		if (listener != null && errorListener != null) {
			gsonRequest = new GsonRequest<Chatrooms>(Method.GET, url, Chatrooms.class, null, listener, errorListener);
		} else {
			// The dialog is shown right away and cancelled in both the success and error
			// listeners, so each completed request closes it.
			final ProgressDialog pDialog = new ProgressDialog(context);
			pDialog.setMessage("Getting rooms...");
			pDialog.show();
			gsonRequest = new GsonRequest<Chatrooms>(Method.GET, url, Chatrooms.class, null, new Listener<Chatrooms>() {
				@Override
				public void onResponse(Chatrooms response) {
					boolean nullData = true;
					if(response != null) {
						try {
							Gson gson = new Gson();
							String jsonResponse = gson.toJson(response);
							Logger.d("getUserChatrooms - Response "+jsonResponse);
							if(!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
								//success
								Logger.jsonToString(response);
								// An "ok" response with an empty room list counts the same as a
								// failed parse or a non-ok status and leads to the "no active chat
								// rooms" toast.
								if (response.data != null && response.data.size() > 0) {
									nullData = false;
									//show rooms
									Intent intent = new Intent(context, UserChatroomsActivity.class);
									intent.putExtra("contact", contact);
									intent.putExtra("room", response); 
									context.startActivity(intent);
								} 
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
					if (nullData) {
						// The message names the contact when a display name exists, otherwise it
						// addresses the user, e.g. an empty display name gives "You do not have
						// active chat rooms."
						CoreApplication.showCenteredToast(context, (!TextUtils.isEmpty(contact.displayname) ? contact.displayname + " does" : "You do")
								+" not have active chat rooms.", Toast.LENGTH_SHORT);
					}
					// Cancelling is wrapped in try/catch so an exception from the dialog, such as
					// one thrown when its window is gone, does not escape the listener.
					try {
					if (pDialog != null) {
						pDialog.cancel();
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					try {
					if (pDialog != null) {
						pDialog.cancel();
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Any network or parse error shows the same generic failed-request toast,
					// whatever the status code.
					CoreApplication.showCenteredToast(context, context.getString(R.string.failed_request), Toast.LENGTH_SHORT);
				}
			});
		} 
		VolleySingleton.getInstance(context).addToRequestQueue(gsonRequest);
	}
}
