/*
 * One-method callback that receives a download's result as an untyped Object.
 */
package com.syvotec.linx.util.bitmap;

public interface onBitmapDownloaded
{
	public void onDownloaded(Object result);
}
