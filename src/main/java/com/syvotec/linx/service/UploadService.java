/*
 * Runs one upload request per intent on the IntentService worker thread. It reads the file and
 * mode from the extras, posts the file with its MD5 checksum to a REST endpoint chosen by mode,
 * and checks the reply. On success it broadcasts ACTION_UPLOAD_RESULT with the returned PhotoFile
 * or chatroom node, may make the photo the profile picture through setProfilePhotoListener, or for
 * file transfers caches the bitmap and starts a service that sends the file id; the local file is
 * then removed. When the reply is empty, not JSON, not HTTP 200, or lacks an ok status or file, it
 * broadcasts the failed MD5 and, for file transfers, stores a failed outgoing message. In the
 * upload and profile modes it finally drops the matching entry from the shared
 * CoreApplication.photoFiles list.
 */
package com.syvotec.linx.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.syvotec.linx.api.GroupChatItem;
import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestClient;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.util.FileUtils;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {

    public static final String ACTION_UPLOAD_PROGRESS = "com.syvotec.linx.service.ACTION_UPLOAD_PROGRESS";
    /**
     * Sent for both outcomes: success carries "result" (a PhotoFile) or "result_node", failure
     * carries "failed_md5".
     */
    public static final String ACTION_UPLOAD_RESULT = "com.syvotec.linx.service.ACTION_UPLOAD_RESULT";

    /**
     * Values of the "mode" extra; they pick the endpoint and the follow-up work after a successful
     * upload.
     */
    public static final int MODE_UPLOAD = 0;
    public static final int MODE_SET_PROFILE_PIC = 1;
    public static final int MODE_SET_CHATROOM_PIC = 2;
    public static final int MODE_FILE_TRANSFER = 3;

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All extras are optional; without a usable file the method only logs and returns.
        File file = null;
        String jid = null;
        String name = null;
        String packetId = null;
        String result = null;
        int mode = MODE_UPLOAD;

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                file = (File) bundle.getSerializable("file");
                // The chatroom node is kept in result, used to build the icon URL and echoed back
                // as "result_node".
                result = bundle.getString("chatroom");
                // Bundle.getInt returns 0 for a missing key, so an intent without "mode" runs as
                // MODE_UPLOAD.
                mode = bundle.getInt("mode");
                jid = bundle.getString("jid");
                name = bundle.getString("name");
                packetId = bundle.getString("packet_id");
            }

        }

        try {
            Logger.f("upload-service", "file ? " + (file != null) +
                    " file exists ? " + (file != null && file.exists())
                    + " <mode> " + mode + " [MODE_UPLOAD = " + MODE_UPLOAD +
                    "; MODE_SET_PROFILE_PIC = " + MODE_SET_PROFILE_PIC +
                    ";  MODE_SET_CHATROOM_PIC = " + MODE_SET_CHATROOM_PIC +
                    "; MODE_FILE_TRANSFER = " + MODE_FILE_TRANSFER + "]");

            // A missing or already deleted file sends nothing and broadcasts nothing.
            if (file != null && file.exists()) {
                String uploadUrl = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.PHOTO_URL);

                // Only MODE_SET_CHATROOM_PIC changes the URL; MODE_SET_PROFILE_PIC and
                // MODE_FILE_TRANSFER keep the PHOTO_URL set above, for example a chatroom node
                // "room1" gives MUC_URL + "/room1/icon/".
                switch (mode) {
                    case MODE_UPLOAD:
                        uploadUrl = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.PHOTO_URL);
                        break;
                    case MODE_SET_CHATROOM_PIC:
                        uploadUrl = RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.MUC_URL + "/" + result + "/icon/");
                        break;
                }


                Logger.f("upload-service", "photo_upload URL: " + uploadUrl);

                Intent intentProgress;
                String md5Desc = null;
                // finish is set only on an HTTP 200 reply, so the logged upload time is measured
                // from here to that point.
                long start = System.currentTimeMillis(), finish = 0;
                RestClient client = new RestClient(uploadUrl);
                Logger.f("upload-service", uploadUrl + " Size: " + file.length() + " Mode: " + mode);

                client.setFile(file);
                client.AddParam("filename", file.getName());

                if (mode == MODE_FILE_TRANSFER) {
                    client.AddParam("transfer", "1");
                }

                Uri uri = Uri.fromFile(file);
                //Get the MD5 hash of uploaded file
                String md5 = null;
                // A checksum failure leaves md5 null but the upload still goes ahead; md5Desc is
                // later used both to report a failure and to find the entry in photoFiles.
                try {
                    md5 = FileUtils.getMD5Checksum(uri);
                } catch (Exception e) {
                    Logger.e("Checksum-Exception: ", e);
                }
                md5Desc = md5;
                client.AddParam("md5sum", md5);

                // Blocking call; it runs on the IntentService worker thread, so intents are
                // handled one after another.
                String response = client.executeFileUploadRequest(RestClient.RequestMethod.POST_FILE);

                int responseCode = client.getResponseCode();
                Logger.f("upload-service", "Response: " + response + " <responseCode> " + responseCode);
                // Despite the name this is the single failure flag: it starts true so an empty
                // reply counts as a failure, and every check below sets it back to true when the
                // HTTP code, status or file is wrong.
                boolean isJsonError = true;

                if (!TextUtils.isEmpty(response)) {
                    //The response may be either a JSON object or a JSON array
                    try {
                        // The parsed object is discarded; this only tests whether the text is
                        // valid JSON before Gson maps it.
                        new JSONObject(response);
                        isJsonError = false;
                    } catch (JSONException ex) {

                        try {
                            new JSONArray(response);
                            isJsonError = false;
                        } catch (JSONException ex1) {
                            isJsonError = true;
                        }
                    }

                    if (!isJsonError) {
                        Gson gson = new Gson();
                        RestResponse restResponse = gson.fromJson(response, RestResponse.class);
                        Logger.f("upload-service", "Result: <response> " + response + " <responseCode> " + responseCode + " <len in bytes> " + file.length() + " <RestResponse> " + restResponse);

                        // Only status 200 counts; any other code is treated as a failure even if
                        // the body is valid JSON.
                        if (responseCode == 200) {
                            finish = System.currentTimeMillis();

                            if (restResponse != null) {
                                Logger.jsonToString(restResponse);

                                if (!TextUtils.isEmpty(restResponse.status)) {
                                    if (restResponse.status.equals("ok")) {
                                        isJsonError = false;
                                        PhotoFile photoFile = restResponse.file;

                                        if (photoFile != null) {
                                            Logger.f("upload-service", "photoFile: " + photoFile + " mode: " + mode);
                                            if (!TextUtils.isEmpty(photoFile.fileid)) {
                                                intentProgress = new Intent(ACTION_UPLOAD_RESULT);

                                                switch (mode) {
                                                    case MODE_UPLOAD:
                                                        intentProgress.putExtra("result", photoFile);
                                                        //set photo as profile pic if none is set yet
                                                        String prevPhotoId = CoreApplication.getPrefsValue("photo_id");

                                                        if (TextUtils.isEmpty(prevPhotoId)) {
                                                            Logger.f("upload-service", "set pic as profile pic");
                                                            RestUtil.editProfileField(getApplicationContext(), setProfilePhotoListener(photoFile), "photo_id", photoFile.fileid);
                                                        }
                                                        break;
                                                    case MODE_SET_PROFILE_PIC:
                                                        intentProgress.putExtra("result", photoFile);
                                                        Logger.f("profile", "Set uploaded photo as profile pic <photoFile.fileid> " + photoFile.fileid);
                                                        RestUtil.editProfileField(getApplicationContext(), setProfilePhotoListener(photoFile), "photo_id", photoFile.fileid);
                                                        break;
                                                    // For a chatroom icon the broadcast carries only the
                                                    // node name, not the PhotoFile.
                                                    case MODE_SET_CHATROOM_PIC:
                                                        intentProgress.putExtra("result_node", result);
                                                        break;
                                                    case MODE_FILE_TRANSFER:

                                                        Logger.f("upload-service", "MODE: MODE_FILE_TRANSFER jid: " + jid + " name: " + name + " packetId: " + packetId + " desc:" + "fileid" + " url:" + photoFile.fileid);
                                                        // This new bundle is handed to the SEND_FILE_URL
                                                        // service; "desc" holds the literal "fileid" and
                                                        // "url" holds the server file id, not a full URL.
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("jid", jid);
                                                        bundle.putString("name", name);
                                                        bundle.putString("packet_id", packetId);
                                                        bundle.putString("desc", "fileid");
                                                        bundle.putString("url", photoFile.fileid);

                                                        if (file != null && file.exists()) {
                                                            // The decoded bitmap is put in the disk cache under
                                                            // the server file id, so it can later be looked up
                                                            // by that id; a file that cannot be decoded is
                                                            // simply not cached.
                                                            Bitmap bitmap = ImageUtils.decodeBitmapFromFile(file.getAbsolutePath());

                                                            if (bitmap != null) {
                                                                VolleySingleton.getInstance(CoreApplication.getContext()).
                                                                        getDiskLruImageCache().
                                                                        putBitmap(photoFile.fileid, bitmap);

                                                            }
                                                        }

                                                        CoreApplication.startServiceIntent(CoreApplication.getContext(), "com.syvotec.linx.action.LINX.SEND_FILE_URL", bundle);
                                                        break;
                                                }
                                                // The result broadcast goes out for every mode once
                                                // the server returned a non-empty fileid.
                                                sendBroadcast(intentProgress);
                                            }
                                        } else {
                                            isJsonError = true;
                                        }
                                    } else isJsonError = true;
                                } else {
                                    isJsonError = true;
                                }
                            } else {
                                isJsonError = true;
                            }
                        } else {
                            isJsonError = true;
                        }
                    }
                }

                // Failure path: every listener gets the MD5 so it can tell which pending upload
                // failed.
                if (isJsonError) {
                    intentProgress = new Intent(ACTION_UPLOAD_RESULT);
                    intentProgress.putExtra("failed_md5", md5Desc);
                    sendBroadcast(intentProgress);
                    if (mode == MODE_FILE_TRANSFER) {
                        // Chatroom messages are stored in the group chat table and the rest as
                        // one-to-one messages; both rows use the local file path as url and
                        // "preview-failed" as urlDesc.
                        if (JidUtils.isFromChatroomAndNotWhisper(jid)) {
                            Logger.f("upload-service", "isFromChatroomAndNotWhisper");
                            GroupChatItem groupChatItem = new GroupChatItem();
                            groupChatItem.jid = JidUtils.getUsername();
                            groupChatItem.roomJid = jid;
                            groupChatItem.url = file.getAbsolutePath();
                            groupChatItem.urlDesc = "preview-failed";
                            groupChatItem.message = "Failed uploading photo... ";
                            groupChatItem.device_date = System.currentTimeMillis();
                            // The stored row is matched by packetId, so the message already shown
                            // for this transfer is updated rather than duplicated.
                            groupChatItem.packet_id = packetId;
                            groupChatItem.direction = 1;
                            groupChatItem.delivery_status = 3;
                            Logger.f("pid", "Failed uploading photo: <packetId> " + packetId);
                            DatabaseUtils.addOrUpdateGroupChatViaPacketId(groupChatItem);
                        } else {
                            Logger.f("upload-service", "MessageItem");
                            MessageItem messageItem = new MessageItem();
                            messageItem.jid = jid;
                            messageItem.name = name;
                            messageItem.url = file.getAbsolutePath();
                            messageItem.urlDesc = "preview-failed";
                            messageItem.message = "Failed uploading photo... ";
                            messageItem.device_date = System.currentTimeMillis();
                            messageItem.packet_id = packetId;
                            messageItem.direction = 1;
                            messageItem.delivery_status = 3;
                            DatabaseUtils.addOrUpdateMessageViaPacketId(messageItem);
                        }
                    }


                } else {
                    //This is done so as to make sure the image is deleted from the default storage
                    Logger.d("upload-service", "Should delete file path: " + file.getAbsolutePath());
                    // Runs only when the upload succeeded; a failed upload keeps its local file.
                    boolean isDel = ImageUtils.galleryDeletePic(CoreApplication.getContext(), file.getAbsolutePath());
                    Logger.f("upload-service", "#####  Upload time: " + (finish - start) + " Deleted: " + isDel + " isError: " + isJsonError);
                }

                //Remove from the Static list of PhotoFiles
                if (CoreApplication.photoFiles != null && (mode == MODE_SET_PROFILE_PIC || mode == MODE_UPLOAD)) {
                    PhotoFile photo;
                    for (int i = 0; i < CoreApplication.photoFiles.size(); i++) {
                        photo = CoreApplication.photoFiles.get(i);
                        if (!TextUtils.isEmpty(md5Desc) && !TextUtils.isEmpty(photo.md5sum) && (photo.md5sum.equals(md5Desc))) {
                            CoreApplication.photoFiles.remove(photo);
                            break;
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // Any exception, including one thrown by Gson on a JSON array reply, is only logged;
            // steps after the throw, including the broadcasts, are skipped.
            Logger.e("upload-service", "Exception: ", ex);
        }
    }

    /**
     * Builds the Volley callback for the profile edit request; photoFile is captured so the reply
     * can be tied to the uploaded photo.
     */
    private Response.Listener<RestResponse> setProfilePhotoListener(final PhotoFile photoFile) {
        return new Response.Listener<RestResponse>() {

            @Override
            public void onResponse(RestResponse response) {
                if (response != null) {
                    Gson gson = new Gson();
                    String responseString = gson.toJson(response);
                    Logger.f("profile", "setProfilePhoto - Response: " + responseString);

                    if (!TextUtils.isEmpty(response.status)) {
                        // Only an "ok" status stores the file id in "photo_id", which stops
                        // MODE_UPLOAD from setting the profile picture again.
                        if (response.status.equals("ok")) {
                            if (photoFile != null && !TextUtils.isEmpty(photoFile.fileid)) {
                                Logger.f("upload-service", "save photo file id");
                                CoreApplication.putPrefsValue("photo_id", photoFile.fileid);
                            }

                            // Listeners of "profile_update" receive the same PhotoFile that was
                            // uploaded.
                            Intent intentSuccess = new Intent("profile_update");
                            intentSuccess.putExtra("result", photoFile);
                            sendBroadcast(intentSuccess);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reports whether this service is running by scanning every running service for a matching
     * class name.
     */
    public static boolean isRunning() {
        ActivityManager manager = (ActivityManager) CoreApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The class name is compared as a literal string, so renaming or moving the class
            // makes this return false.
            if ("com.syvotec.linx.service.UploadService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
