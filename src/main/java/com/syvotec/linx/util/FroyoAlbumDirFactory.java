package com.syvotec.linx.util;

import android.os.Environment;

import java.io.File;

/**
 * Album directory from Froyo on: a folder of the album's name in the public Pictures directory.
 */
public class FroyoAlbumDirFactory extends ImageUtils.AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
}
