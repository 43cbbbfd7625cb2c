/*
 * Loads sticker set descriptions from the app's assets, where each directory under stickers holds
 * a details.txt JSON file and an items folder of sticker images. Results are cached in two static
 * lists: one keeps every item file for message-box use, the other drops item names containing
 * frame. A list is rebuilt only while it is null or empty, so a scan that finds no sets is
 * repeated on the next call.
 */
package com.syvotec.linx.util;

import android.content.Context;

import com.google.gson.Gson;
import com.syvotec.linx.api.StickerSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerUtils {
	
	public static String STICKER_ROOT_DIR = "stickers";
	public static String STICKER_ITEMS_DIR = "items";
	public static String STICKER_DETAILS_FILE = "details.txt";
	
	public static ArrayList<StickerSet> stickerSetsNoFrame;
	public static ArrayList<StickerSet> stickerSetsWFrame;
	
	/**
	 * Returns the cached list itself, not a copy, so all callers share it. An IOException while
	 * listing ends the scan but keeps the sets added before it.
	 */
	public static ArrayList<StickerSet> getStickersFromAssets(
			Context c, boolean isForMessageBox) {
		Logger.d("enable message box ? " + isForMessageBox);
		if(isForMessageBox){
			if(stickerSetsWFrame==null || stickerSetsWFrame.size()<=0){
				stickerSetsWFrame = new ArrayList<StickerSet>();
				try {
					String[] files = c.getAssets().list(STICKER_ROOT_DIR);
					if(files.length>0){
						for (String filename : files) {
							// only directories hold sticker sets
							if (filename.contains(".")) continue;
							// A directory whose details.txt cannot be read yields null and is left
							// out of the list.
							StickerSet s = getStickerDetails(c, filename);
							if (s == null) continue;
							s.root = filename;
							String[] assets = c.getAssets().list(
									STICKER_ROOT_DIR + "/" + filename + "/" + STICKER_ITEMS_DIR);
							// Message-box sets keep every item filename, frame images included.
							s.filenames = assets;
								
							stickerSetsWFrame.add(s);
							Logger.f("sticker", "CONTENTS " + s.filenames.length);
						}
					}
					
				} catch (IOException e) {
					Logger.e("getStickersFromAssets - IOException", e);
				}
			}
			
			return stickerSetsWFrame;
			
		} else {
			if(stickerSetsNoFrame==null || stickerSetsNoFrame.size()<=0){
				stickerSetsNoFrame = new ArrayList<StickerSet>();
				try {
					String[] files = c.getAssets().list(STICKER_ROOT_DIR);
					if(files.length>0){
						for (String filename : files) {
							// only directories hold sticker sets
							if (filename.contains(".")) continue;
							Logger.f("sticker", "SET FILENAME " + filename);
							StickerSet s = getStickerDetails(c, filename);
							if (s == null) continue;
							s.root = filename;
							String[] assets = c.getAssets().list(
									STICKER_ROOT_DIR + "/" + filename + "/" + STICKER_ITEMS_DIR);
							
							if(!isForMessageBox){
								// filter if not for message box
								List<String> wframe = new ArrayList<String>(Arrays.asList(assets));
								int iCount = 0;
								while(iCount < wframe.size()){
									if(wframe.get(iCount).contains("frame")){
										wframe.remove(iCount);
									} else {
										iCount++;
									}
								}
								String[] notWFrame = wframe.toArray(new String[wframe.size()]);
								s.filenames = notWFrame;
							}else{
								s.filenames = assets;
							}
								
							stickerSetsNoFrame.add(s);
							Logger.f("sticker", "CONTENTS " + s.filenames.length);
						}
					}
					
				} catch (IOException e) {
					Logger.e("getStickersFromAssets - IOException", e);
				}
			}
			
			return stickerSetsNoFrame;
			
		}
		
	}
	
	/**
	 * Sizes the buffer from available(), reads once, then parses the UTF-8 text as JSON into a
	 * StickerSet; returns null on an IOException, for example when the set has no details.txt.
	 */
	public static StickerSet getStickerDetails(Context c, String filename){
		StickerSet s = null;
		
		try {
		    InputStream is = c.getAssets().open(STICKER_ROOT_DIR + "/" + filename + "/" + STICKER_DETAILS_FILE);
	
		    int size = is.available();
	
		    byte[] buffer = new byte[size];
	
		    is.read(buffer);
	
		    is.close();
	
		    String json = new String(buffer, "UTF-8");
	
		    Gson gson = new Gson();
		    s = gson.fromJson(json, StickerSet.class);
		    
		} catch (IOException ex) {
		    ex.printStackTrace();
		    
		}

		return s;
		
	}
}
