package com.syvotec.linx.util;

import android.os.Environment;

import java.io.File;

/**
 * Album directory for API levels before Froyo: a folder of the album's name under DCIM on the
 * external storage.
 */
public class BaseAlbumDirFactory extends ImageUtils.AlbumStorageDirFactory {

	private static final String CAMERA_DIR = "/dcim/";

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
	}
}
