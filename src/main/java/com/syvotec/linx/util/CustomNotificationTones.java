/*
 * Installs the app's bundled tone once per process. initialize creates the singleton, whose
 * constructor captures the context and the public notifications directory, and then runs
 * installToStorage. That step checks a preference flag and, when the flag is not set, copies the
 * raw resource to external storage, replaces its MediaStore row, starts a media scan and stores
 * the new content URI as both chat tone preferences. getAllTones uses the static context saved by
 * initialize, so initialize must run first, while getNotificationSoundContentUri works from the
 * context passed to it.
 */
package com.syvotec.linx.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.syvotec.linx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Copies the app's bundled notification tone to the public notifications directory,
 * registers it in the MediaStore and sets it as the default chat tone.
 */
public class CustomNotificationTones {
    private static final String TAG = "CustomAlarmTones";
    /**
     * Set to true only after copyRawFile returns a URI, so a failed copy is tried again the next
     * time initialize runs in a new process.
     */
    public static final String PREF_KEY_NOTIFICATION_TONES_COPIED = "pref_key_ringtones_copied";
	/**
	 * Captured by the constructor; installToStorage and copyRawFile read this field rather than
	 * their parameters.
	 */
	private static Context sContext;
	private static CustomNotificationTones instance;
	/**
	 * Resolved only once, the first time the context constructor runs; copyRawFile writes the tone
	 * into this directory.
	 */
	private static File notificationTonesDirectoryPath;

	public static void initialize(Context context) {
		// The second and later calls do nothing, so the tone is checked at most once per process.
		if (instance == null) {
			instance = new CustomNotificationTones(context);
			installToStorage(context);
		}
	}
 
	private CustomNotificationTones() {

	}
	private CustomNotificationTones(Context context) {

		sContext = context;
		if (notificationTonesDirectoryPath == null) {
			notificationTonesDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
		}
	}

	private static void installToStorage(Context context) {
        // Returns early without copying when no instance has set the context.
        if (sContext == null) {
            Logger.e(TAG, "sContext must be set before calling run()");
            return;
        }
    	
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(sContext);

        // Reset the copied flag for old app versions so the tone is copied again
        try {
			PackageManager pm = sContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(sContext.getPackageName(), 0);
			if (pi != null) {
				// An install reporting version code 10 clears the flag and copies the tone again,
				// while 11 keeps the flag.
				if (pi.versionCode <= 10) {
					sharedPrefs.edit().remove(PREF_KEY_NOTIFICATION_TONES_COPIED).commit();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, e.getMessage());
		}
        
		boolean hasAlreadyCopied = sharedPrefs.getBoolean(PREF_KEY_NOTIFICATION_TONES_COPIED, false);
		Uri customNotificationToneUri = null;
		// Copy the notification tone
		if (!hasAlreadyCopied) {
	        customNotificationToneUri = copyRawFile(R.raw.linx_tone, sContext.getString(R.string.notification_tone_linx), true);
		  	if (customNotificationToneUri != null) {
		  		sharedPrefs.edit().putBoolean(PREF_KEY_NOTIFICATION_TONES_COPIED, true).commit();
		  	}
        }
	}

	private static Uri copyRawFile(int resID, String title, boolean setAsDefault) {
		Uri result = null;
		// Get state of primary external file volume (SDCARD)
		String externalStoragePrimaryState = Environment.getExternalStorageState();

		// Only if drive is mounted
		if (externalStoragePrimaryState.equals(Environment.MEDIA_MOUNTED)) {
	        // Create notification tone directory, if necessary
	        if (!notificationTonesDirectoryPath.exists()) {
	           notificationTonesDirectoryPath.mkdirs();
	        }
	        // The file is named after the resource's entry name plus ".mp3", so a resource named
	        // linx_tone becomes linx_tone.mp3 in the notifications directory.
	        String filename = sContext.getResources().getResourceEntryName(resID) + ".mp3";
	        File outFile = new File(notificationTonesDirectoryPath, filename);
	        if(outFile.exists()){
	        	outFile.delete();
	        }

	        InputStream in = null;
	        FileOutputStream out = null;
	        
	        try {
	        	in = sContext.getResources().openRawResource(resID); 
	        	out = new FileOutputStream(outFile);
	            byte[] buff = new byte[1024];
	            int read;
	            
	            // Copies in 1024-byte chunks and writes only the bytes read in each pass; read
	            // returns -1 at the end of the stream.
	            while ((read = in.read(buff, 0, buff.length)) != -1) {
	                out.write(buff, 0, read);    
	            }
	             
	            // Once the file has been copied, register it in the MediaStore database
	            String outAbsPath = outFile.getAbsolutePath();
	            
		    	ContentValues values = new ContentValues();
		    	values.put(MediaStore.MediaColumns.DATA, outAbsPath);
		    	values.put(MediaStore.MediaColumns.TITLE, title);
		    	values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		        values.put(MediaStore.Audio.Media.ARTIST, "Linx Messenger");
		    	values.put(MediaStore.Audio.Media.IS_ALARM, false);
		    	values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		    	values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		    	values.put(MediaStore.Audio.Media.IS_MUSIC, false);

	            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		    	
		        // Removes any existing rows for the same path before inserting, so installing the
		        // tone again leaves one MediaStore entry instead of duplicates; the number of
		        // deleted rows is only logged.
		        int deleted = sContext.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=\"" + outAbsPath + "\"", null);
		    	
		    	// Assigned before the scan and the preference writes, so if a later step throws,
		    	// the catch below logs it and the inserted URI is still returned.
		    	result = sContext.getContentResolver().insert(contentUri, values);

	    		Logger.d(TAG, "Deleted: " + deleted + " NewUri: " + result.toString() + " Abs Path: " + outAbsPath + " Content Uri: " + contentUri.toString());
		    	
                // The scan runs asynchronously, its callback only logs, and nothing here waits for
                // it.
                MediaScannerConnection.scanFile(sContext, new String[] { outAbsPath },
                        new String[] { "audio/mp3" },
                        new MediaScannerConnection.OnScanCompletedListener() {
        
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                        		Logger.d(TAG, "Scan Completed" + " path: " + path + " Uri: " + uri);
                            }
                        });
	            
	            // The chatroom tone and the message tone preferences both receive the same URI
	            // string.
	            if (setAsDefault) {
		            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
		        	prefEditor.putString("notification_chatroom_tone", result.toString());
		        	prefEditor.putString("notification_message_tone", result.toString());
		        	prefEditor.commit();
	            }
	            Logger.d(TAG, "Copied notification tone " + title + " to " + outAbsPath + " With ID: " + result.toString());
	        }
	        catch (Exception e) {
	        	// Any failure in copying, inserting or saving is logged and swallowed, and the
	        	// method returns whatever result holds, which is null if the insert was not
	        	// reached.
	        	Logger.e(TAG, "Error writing " + filename, e);
	        }
	        finally {
	        	// Each stream is closed in its own try, so a failure closing one still lets the
	        	// other close.
	        	if (in != null) {
	                try {
						in.close();
					} catch (IOException e) {
					}
	            }
	            if(out != null) {
	               try {
						out.close();
					} catch (IOException e) {
					}
	            }
	        }
		}

		
	    // Null when external storage is not mounted.
	    return result;
	}

	 /**
	  * Looks up an audio file's MediaStore row by its absolute path and returns its content URI.
	  * When no row exists and the file is present, it inserts a row holding only the path; it
	  * returns null if neither applies or an exception occurs.
	  */
	 public static Uri getNotificationSoundContentUri(
	     Context context,
	     File notificationSoundFile) {
		 Uri result = null;
		 String filePath = notificationSoundFile.getAbsolutePath();

		 Cursor cursor = context.getContentResolver()
		     .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		         new String[] {MediaStore.Audio.Media._ID },
		         MediaStore.Audio.Media.DATA + "=? ",
		         new String[] { filePath }, null);
		 try {
			 if (cursor != null && cursor.moveToFirst()) {
				 int id = cursor.getInt(cursor
						 .getColumnIndex(MediaStore.MediaColumns._ID));
				 Uri baseUri = Uri.parse("content://media/external/audio/media");
				 result = Uri.withAppendedPath(baseUri, "" + id);
			 } else {
				 // add the notification sound to the media content database directly
				 // and return the inserted content uri 
				 if (notificationSoundFile.exists()) {
					 ContentValues values = new ContentValues();
					 values.put(MediaStore.Audio.Media.DATA, filePath);
					 result = context.getContentResolver().insert(
							 MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				 }
			 }
		 } catch (Exception e) {

			 e.printStackTrace();
		 } finally {
			 // The cursor is closed on every path, including after an exception.
			 if (cursor != null) {
				 cursor.close();
			 }
		 }

		 return result;
	 }
    /**
     * Lists the tones of the given RingtoneManager type as a map from title to URI string, in
     * cursor order; it uses sContext, so initialize must have been called earlier.
     */
    public static Map<String, String> getAllTones(int ringtoneManagerType){
    	
    	RingtoneManager rm = new RingtoneManager(sContext);
    	rm.setType(ringtoneManagerType);
        Cursor cursor = rm.getCursor();
        Map<String, String> list = new LinkedHashMap<String, String>();
        while (cursor.moveToNext()) {
            String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String notificationUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            
            // Keyed by title, so a later tone with a duplicate title replaces the earlier one's
            // URI and keeps the earlier position.
            list.put(notificationTitle, notificationUri);
        }
        
        // Only logs each entry; the map is returned as built.
        Iterator<Map.Entry<String, String>> iterator = list.entrySet().iterator();
        while(iterator.hasNext()) {
             Map.Entry<String, String> en = iterator.next();
             String key = en.getKey();
             String value = en.getValue();
             Logger.d("getAllTones-type "+ringtoneManagerType, "key: "+key+" value: "+value);
        }
        return list;
    }

}
