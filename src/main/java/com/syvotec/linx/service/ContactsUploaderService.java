/*
 * Takes a contacts JSON payload, its id list and a re-upload flag from the start intent and passes
 * them to RestUtil.uploadContact on the IntentService worker thread; any exception is logged and
 * not rethrown.
 */
package com.syvotec.linx.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.util.Logger;

import java.util.ArrayList;

public class ContactsUploaderService extends IntentService {

	public ContactsUploaderService() {
		super("ContactsUploaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			try {
				String jsn = intent.getStringExtra("data");
				// "reupload" marks the one re-upload pass; a first upload (ContactsQueryService)
				// does not set it.
				boolean reupload = intent.getBooleanExtra("reupload", false);
				ArrayList<String> ids = intent
						.getStringArrayListExtra("ids");
				// A missing or empty payload skips the upload, so no request is made and the id
				// list is never read.
				if (!TextUtils.isEmpty(jsn)) {
					Logger.longInfo("ABM", "ContactsUploaderService: **** <ids> " + ids.size()+" <json> "+jsn+" <reupload> "+reupload);
					RestUtil.uploadContact(this, jsn, ids,reupload);
				}
			} catch (Exception e) {
				Logger.e("Exception", e);
			}
		}
	}
}
