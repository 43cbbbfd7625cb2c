package com.syvotec.linx.rest;

import android.text.TextUtils;

import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds every REST URL of the app. All paths hang off BASE_URL, which the linx_api_url setting
 * replaces (see updateAPIUrls). Parameters travel in the query string; calls made for a signed-in
 * account carry the stored session key as the session_key parameter.
 */
public class RestUrlGenerator {
	public static String BASE_URL;
	public static String REGISTER_URL;
	public static String PROFILE_URL;
	public static String PHOTO_URL;
	public static String MUC_URL;
	public static String MUC_ICON_URL;
	public static String EMAIL_REG_URL;
	public static String EMAIL_AUTH_URL;
	public static String SETTINGS_URL;
	public static String ABM_URL;
	public static String GAMEBOTS_URL;
	public static String SMS_URL;

	static {
		setBaseUrl("https://api.chat.example/");
	}

	private static void setBaseUrl(String baseUrl) {
		BASE_URL = baseUrl;
		REGISTER_URL = BASE_URL + "register";
		PROFILE_URL = BASE_URL + "profile";
		PHOTO_URL = BASE_URL + "photo";
		MUC_URL = BASE_URL + "muc";
		// Room icons are uploaded to MUC_URL/<room>/icon/ and read back from the same place.
		MUC_ICON_URL = MUC_URL;
		EMAIL_REG_URL = BASE_URL + "email";
		EMAIL_AUTH_URL = BASE_URL + "email/auth";
		SETTINGS_URL = BASE_URL + "settings";
		ABM_URL = BASE_URL + "abm";
		GAMEBOTS_URL = BASE_URL + "gamebots";
		SMS_URL = BASE_URL + "sms";
	}

	/**
	 * Points every URL at the server named by the linx_api_url setting (it ends with "/"). An empty
	 * setting keeps the current URLs. The XMPP host (linx_xmpp_host) is read by the XMPP side itself.
	 */
	public static void updateAPIUrls() {
		String apiUrl = CoreApplication.getPrefsValue(CoreApplication.KEY_API_URL);
		String xmppHost = CoreApplication.getPrefsValue(CoreApplication.KEY_XMPP_HOST);
		if (!TextUtils.isEmpty(apiUrl)) {
			setBaseUrl(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/");
		}
		Logger.f("linx-app", "updateAPIUrls <BASE_URL> " + BASE_URL + " <linx_xmpp_host> " + xmppHost);
	}

	/**
	 * Appends the stored session key, e.g. PROFILE_URL gives ".../profile?session_key=abc".
	 */
	public static String generateURLWithSessionKey(String url) {
		return url + (url.contains("?") ? "&" : "?") + "session_key=" + encode(CoreApplication.getSessionKey());
	}

	/**
	 * base with one query parameter, or base alone when field is null. No session key.
	 */
	public static String generateUrl(String base, String field, String value) {
		if (field == null) {
			return base;
		}
		return base + "?" + field + "=" + encode(value);
	}

	/**
	 * As generateUrl, plus the session key.
	 */
	public static String generateFieldUrl(String base, String field, String value) {
		return generateURLWithSessionKey(generateUrl(base, field, value));
	}

	public static String generateMapUrl(String base, Map<String, String> params, boolean withSessionKey) {
		StringBuilder url = new StringBuilder(base);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				url.append(url.indexOf("?") < 0 ? "?" : "&").append(param.getKey()).append("=").append(encode(param.getValue()));
			}
		}
		return withSessionKey ? generateURLWithSessionKey(url.toString()) : url.toString();
	}

	public static String generateAuthUrl() {
		return generateUrl(BASE_URL + "auth", "key", CoreApplication.getAuthKey());
	}

	/**
	 * Email sign-in with the email setting; the password goes in the request body.
	 */
	public static String generateEmailAuthUrl() {
		return EMAIL_AUTH_URL + "?email=" + encode(CoreApplication.getPrefsValue(CoreApplication.PREF_KEY_EMAIL));
	}

	public static String generatesubmitRegistrationUrl(String token, String min) {
		return REGISTER_URL + "?token=" + encode(token) + "&min=" + encode(min);
	}

	/**
	 * Asks for a new PIN for min; empty when there is no number.
	 */
	public static String generatePinGetterUrl(String min, String userid) {
		if (TextUtils.isEmpty(min)) {
			return "";
		}
		String url = REGISTER_URL + "/pin?min=" + encode(min);
		return userid == null ? url : url + "&userid=" + encode(userid);
	}

	public static String generateValidateMinUrl(String min, String userid, String tuserid, String pin) {
		return REGISTER_URL + "?min=" + encode(min) + "&userid=" + encode(userid)
				+ "&tuserid=" + encode(tuserid) + "&pin=" + encode(pin);
	}

	public static String generateCreateProfileUrl(String firstName, String lastName, String uniqueId) {
		return generateURLWithSessionKey(PROFILE_URL + "?first_name=" + encode(firstName)
				+ "&last_name=" + encode(lastName) + "&unique_id=" + encode(uniqueId));
	}

	/**
	 * User search by unique_id or mobile number, or (rooms true) a paged room search.
	 */
	public static String generateSearchUrl(String query, String page, boolean rooms) {
		String url = BASE_URL + (rooms ? "search/rooms" : "search") + "?query=" + encode(query);
		if (page != null) {
			url += "&page=" + encode(page);
		}
		return generateURLWithSessionKey(url);
	}

	/**
	 * HeartLinks: without a choice the candidate list, with one the choice ("yes"/"no") for the
	 * candidate whose unique_id is matchId.
	 */
	public static String generateChatLinxUrl(String choice, String matchId) {
		String url = BASE_URL + "chatlinx";
		if (choice != null) {
			url += "?choice=" + encode(choice) + "&match_id=" + encode(matchId);
		}
		return generateURLWithSessionKey(url);
	}

	public static String generateGetChatRoomsUrl(String user) {
		return generateURLWithSessionKey(PROFILE_URL + "/" + user + "/rooms");
	}

	/**
	 * Empty without a photo id: ImagePreviewFragment loads a photo remotely only when this is not.
	 */
	public static String generatePhotoUrl(String photoId) {
		if (TextUtils.isEmpty(photoId)) {
			return "";
		}
		return generateURLWithSessionKey(PHOTO_URL + "/" + photoId);
	}

	public static String generatePhotoPreviewUrl(String photoId) {
		return generateURLWithSessionKey(PHOTO_URL + "/" + photoId + "/preview");
	}

	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
