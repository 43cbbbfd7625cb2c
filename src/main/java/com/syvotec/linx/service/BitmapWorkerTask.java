/*
 * Turns an image source (a file path string, a Uri or a Bitmap) into a saved image file, computes
 * its MD5 and starts UploadService with the file plus extras that depend on the mode. The
 * background step returns a PhotoFile only when a file exists on disk. For mode 3, onPreExecute
 * first caches the placeholder bitmap under the stanza id and inserts an outgoing "Uploading
 * photo..." row into the group chat or one-to-one chat table. If no PhotoFile comes back,
 * onPostExecute shows a toast for the mode and, in mode 3, deletes that row by the same id. On
 * success the result goes to the gallery preference when one was given.
 */
package com.syvotec.linx.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvotec.linx.R;
import com.syvotec.linx.api.GroupChatItem;
import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.util.BaseAlbumDirFactory;
import com.syvotec.linx.util.FileUtils;
import com.syvotec.linx.util.FroyoAlbumDirFactory;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.CustomImagePreference2;
import com.syvotec.linx.view.GalleryPreference;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.io.File;

import org.jivesoftware.smack.packet.Message;

/**
 * params[0] is the image source, which may be null; params[1], if present, is turned into a string
 * and sent as the chatroom extra, but only in mode 2.
 */
public class BitmapWorkerTask extends AsyncTask<Object, Void, PhotoFile> {
	// Decode image in background
	// Save file and start upload service
	Context mContext;
	CustomImagePreference2 imagePreference; 
	String imagePreferenceFilePath;
	GalleryPreference galleryPreference;

	/**
	 * The GalleryPreference constructor never sets this, so it stays 0; both jid constructors
	 * force 3.
	 */
	int mode = 0; // 0 = upload image, 1 = profile picture, 2 = chatroom picture, 3 = chat image transfer
	
	/**
	 * packetId serves as the disk cache key, the placeholder row's packet_id and url, and the
	 * upload's packet_id extra, so these must all stay the same value.
	 */
	String packetId, jid, name;
	Bitmap fileTransferDefaultBitmap;
	/**
	 * Only the constructor that takes an existing Message sets this; it changes the placeholder's
	 * urlDesc to "preview-failed".
	 */
	boolean isResend = false;

	public BitmapWorkerTask(Context context, int mode) {
		super();
		this.mode = mode;
		this.mContext = context;
	}
	
	public BitmapWorkerTask(Context context, int mode, CustomImagePreference2 photoPreference) {
		super();
		this.mode = mode;
		this.mContext = context;
		this.imagePreference = photoPreference;
	}
	
	public BitmapWorkerTask(Context context, int mode, String path) {
		super();
		this.mode = mode;
		this.mContext = context;
		this.imagePreferenceFilePath = path;
	}

	/**
	 * A Message is built here only to obtain a fresh stanza id; it is not sent from this class.
	 */
	public BitmapWorkerTask(Context context, String jid, String name, Bitmap filetransferDefaultBitmap) {
		super();
		this.mContext = context;
		this.jid = jid;
		this.name = name;
		this.mode = 3;
		this.fileTransferDefaultBitmap = filetransferDefaultBitmap;
		Message packet = new Message(jid);
		this.packetId = packet.getStanzaId();
	}
	
	/**
	 * A resend reuses the stanza id of the given packet, so the cache entry and chat row share the
	 * earlier id.
	 */
	public BitmapWorkerTask(Context context, String jid, String name, Bitmap filetransferDefaultBitmap, Message packet) {
		super();
		this.mContext = context;
		this.jid = jid;
		this.name = name;
		this.mode = 3;
		this.fileTransferDefaultBitmap = filetransferDefaultBitmap;
		this.packetId = packet.getStanzaId();
		this.isResend = true;
	}

	public BitmapWorkerTask(GalleryPreference galleryPreference, Context context) {
		super();
		this.galleryPreference = galleryPreference;
		this.mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	
		Logger.d("thepacketId", ""+packetId);
		// The placeholder row is written only in mode 3 when a default bitmap was supplied; a
		// failure still deletes by packetId in onPostExecute either way.
		if (fileTransferDefaultBitmap != null && mode == 3) {
			VolleySingleton.getInstance(mContext).getDiskLruImageCache().putBitmap(packetId, fileTransferDefaultBitmap);
			
			final long dateTime = StringUtils.getCurrentDeviceDateUTC();
			final String message = "Uploading photo...";
			String urlDescription = "preview";
			if (isResend) urlDescription = "preview-failed";
			// Group rows store the own username as jid and the room in roomJid, while one-to-one
			// rows store the peer jid as both jid and name.
			if (JidUtils.isFromChatroomAndNotWhisper(jid)) {
				GroupChatItem gcItem = new GroupChatItem();
				gcItem.direction = 1; // OUTGOING
				gcItem.jid = JidUtils.getUsername();
				gcItem.roomJid = jid;
				gcItem.message = message;
				gcItem.delivery_status = 1; // SENDING
				gcItem.device_date = dateTime;
				gcItem.server_date = dateTime;
				gcItem.packet_id = packetId;
				// The url is the packet id, so the row's image resolves to the bitmap just stored
				// under that key in the disk cache.
				gcItem.url = packetId;
				gcItem.urlDesc = urlDescription;
				DatabaseUtils.addGroupChatToDB(gcItem);
				Logger.f("pid", "Uploading photo: "+"<packetId> "+packetId);
			} else {
				MessageItem mItem = new MessageItem();
				mItem.direction = 1; // OUTGOING
				mItem.jid = jid;
				mItem.name = jid;
				mItem.message = message;
				mItem.delivery_status = 1; // SENDING
				mItem.device_date = dateTime;
				mItem.server_date = dateTime;
				mItem.packet_id = packetId;
				mItem.url = packetId;
				mItem.urlDesc = urlDescription;
				DatabaseUtils.addChatMessageToDB(mItem);
			}
		}
	}

	@Override
	protected PhotoFile doInBackground(Object... params) {
		PhotoFile photoFile = null;
		// With no params, photoFile stays null and onPostExecute reports failure.
		if (params != null && params.length > 0) {
			Bitmap bitmap = null;
			File file = null;
			Object object = params[0];
			Object chatroom = null;
			if (params.length > 1) chatroom = params[1];
			
			// A null source is replaced first by the decoded preference file path, and otherwise
			// by the preference's icon bitmap.
			if (object == null && !TextUtils.isEmpty(imagePreferenceFilePath)) {
				object = BitmapFactory.decodeFile(imagePreferenceFilePath);
			} else if (object == null && imagePreference.getIconBitmap() != null) {
				object = imagePreference.getIconBitmap();
			}
			
			Logger.d("Object: "+object);
			if (object != null) {
				// For a string source, the decoded bitmap is only the preview; the file scanned
				// into the gallery and uploaded is ImageUtils.mCurrentPhotoPath.
				if (object instanceof String) {
					Logger.d("String: "+object.toString());
					// Decode errors, including OutOfMemoryError, are only printed, so bitmap can
					// be null while the upload still goes ahead without a preview.
					try {
						bitmap = ImageUtils.decodeBitmapFromFile((String)object);
					} catch (OutOfMemoryError ee) {
						ee.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					ImageUtils.galleryAddPic(CoreApplication.getContext(), ImageUtils.mCurrentPhotoPath);
					file = new File(ImageUtils.mCurrentPhotoPath);
					
				} else if (object instanceof Uri) {
					Logger.d("Uri: "+object.toString());
					bitmap = ImageUtils.decodeBitmapFromUri((Uri)object);
					// A Uri is written to a file only when it decodes, so a failed decode leaves
					// file null and the task returns null.
					if (bitmap != null) {
						file = ImageUtils.convertBitmapToFile(bitmap, Utils.hasFroyo() ? (ImageUtils.AlbumStorageDirFactory) new FroyoAlbumDirFactory() : new BaseAlbumDirFactory());
					}
					
				} else if (object instanceof Bitmap) {
					bitmap = (Bitmap) object;
					Logger.d("Bitmap: "+(bitmap != null));
					// Only chat transfers are resized before saving; profile, chatroom and gallery
					// images are saved at their decoded size.
					if (mode == 3) {
						bitmap = ImageUtils.resizeBitmapIfNeeded(bitmap);
					}
					ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory = null;
					if (Utils.hasFroyo()) {
						mAlbumStorageDirFactory = new FroyoAlbumDirFactory();							
					} else {
						mAlbumStorageDirFactory = new BaseAlbumDirFactory();
					}
					file = ImageUtils.convertBitmapToFile(bitmap, mAlbumStorageDirFactory);
				}
				
				Logger.d("file != null ? "+(file != null));
				// Only an existing file produces a PhotoFile and starts an upload; every other
				// path returns null.
				if (file != null && file.exists()) {
					String md5 = null;
					try {
						// A checksum failure is only logged, and the PhotoFile is still built
						// without md5sum.
						md5 = FileUtils.getMD5Checksum(Uri.fromFile(file));
					} catch (Exception e) {
						Logger.e("Checksum-Exception: ", e);
					}
					Logger.d("<md5> "+md5 +" - "+file.getAbsolutePath()+" (bitmap != null)?  " +(bitmap != null));
					photoFile = new PhotoFile();
					if (bitmap != null) {
						photoFile.preview = bitmap;
					}
					if (!TextUtils.isEmpty(md5)) {
						photoFile.md5sum = md5;
					}
					
					Logger.d("Uploading... " + file.getAbsolutePath());
					Intent uploadIntent = new Intent(mContext, UploadService.class);
					uploadIntent.putExtra("file", file);
					uploadIntent.putExtra("mode", mode);
					// Modes 0 and 1, and mode 2 without a chatroom param, send only the file and
					// the mode.
					if (mode == 2 && chatroom != null) {
						uploadIntent.putExtra("chatroom", chatroom.toString());
					} else if (mode == 3) {
						uploadIntent.putExtra("jid", jid);
						uploadIntent.putExtra("name", name);
						uploadIntent.putExtra("packet_id", packetId);
					}
					
					Logger.d("Starting UploadIntent");
					// The service is started from the background thread, and the task finishes
					// once it has started, not once the upload is done.
					mContext.startService(uploadIntent);
				}
			}
		}
		return photoFile;
	}

	@Override
	protected void onPostExecute(PhotoFile pFile) {
		if (pFile != null) {
			// Only the GalleryPreference constructor sets galleryPreference, so other callers get
			// no success callback here.
			if (galleryPreference != null) {
				galleryPreference.addPhotoFile(pFile);
			}
		} else {
			Context c = CoreApplication.getContext();
			Resources res = c.getResources();
			// Modes outside 0 to 3 have no case and show nothing on failure.
			switch (mode) {
				case 0: CoreApplication.showCenteredToast(CoreApplication.getContext(), res.getString(R.string.error_upload_image), Toast.LENGTH_LONG); break;
				case 1: CoreApplication.showCenteredToast(CoreApplication.getContext(), res.getString(R.string.error_set_profile_pic), Toast.LENGTH_LONG); break;
				case 2: CoreApplication.showCenteredToast(CoreApplication.getContext(), res.getString(R.string.error_set_chatroom_pic), Toast.LENGTH_LONG); break;
				case 3: 
					CoreApplication.showCenteredToast(CoreApplication.getContext(), res.getString(R.string.error_image_transfer), Toast.LENGTH_LONG);
					// The same chatroom test as in onPreExecute picks the table, so the
					// placeholder row is removed from the table it was written to.
					if (!TextUtils.isEmpty(packetId)) {
						if (JidUtils.isFromChatroomAndNotWhisper(jid)) {
							DatabaseUtils.deleteGroupChatMessageByPacketId(packetId);
						} else {
							DatabaseUtils.deleteChatMessagesByPacketId(packetId);
						}
					}
					break;
			}
		}
	}
}
