/*
 * Shows one image and lets the user send it to a contact or chatroom, save it, share it, rotate it
 * or view its metadata. onActivityCreated reads the fragment arguments and decodes a local bitmap
 * from a content URI or file path, rotating it if needed. It may then replace that bitmap with one
 * from the Volley disk cache or from a network request built from the photo id. The `bitmap` field
 * holds the current image, and the rotate, share, details, send and save paths all read it.
 * createShareIntent may write a temporary file, which onActivityResult or cleanup later deletes.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.service.BitmapWorkerTask;
import com.syvotec.linx.util.BaseAlbumDirFactory;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.FroyoAlbumDirFactory;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.CustomNetworkImageView;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMuc;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class ImagePreviewFragment extends SherlockFragment implements View.OnClickListener {
	
	/**
	 * Request code for the share chooser; onActivityResult matches it to delete the temporary
	 * share file once the chooser returns.
	 */
	private static final int REQUEST_CODE_SHARE_PICTURE = 5;
	/**
	 * Degrees added by each tap on the rotate menu item.
	 */
	private static final int ANGLE_ROTATION_90 = 90;
	
	private CustomNetworkImageView preview;
	private Button cancel, send;
	/**
	 * tempFilePathForShareOnly is non-empty only while a temporary share file written by
	 * createShareIntent exists; it is reused until deleted and then reset to null.
	 */
	private String url, path, uriString, tempFilePathForShareOnly, cachedImageId, photoId, chatroomName, url_preview;
	/**
	 * Current image. Each load step, rotation and network response replaces it, so every later
	 * action works on the latest assignment.
	 */
	private Bitmap bitmap;
	private Contact contact;
	private Chatroom chatroom;
	/**
	 * From the "mode" argument. Value 13 makes the Send button share; values 12 and 13 make
	 * cleanup delete the file at `path`.
	 */
	private int imgPreviewMode;
	/**
	 * Stays null until onCreateOptionsMenu runs, so the Volley callbacks check it before updating
	 * the share intent.
	 */
	private ShareActionProvider shareActionProvider;
	private LinearLayout progressLayout;
	
	/**
	 * Overwritten from the arguments in onActivityCreated; 1 shows the Send/Cancel buttons, 2
	 * hides them.
	 */
	private int fromActivity = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Without this the rotate, share and details items would never appear or reach
	    // onOptionsItemSelected.
	    setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_image_preview, container, false);

		progressLayout = (LinearLayout) view.findViewById(R.id.progressContainer);
		TextView textViewProgressLoading = (TextView) progressLayout.findViewById(R.id.textViewProgressLoading);
		// The progress block starts hidden and is shown only while a network load with a preview
		// URL is pending.
		textViewProgressLoading.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		
		preview = (CustomNetworkImageView) view.findViewById(R.id.activity_image_prev_imageview);
		preview.setScaleType(ImageView.ScaleType.FIT_CENTER);

		cancel = (Button) view.findViewById(R.id.activity_image_prev_cancel);
		send = (Button) view.findViewById(R.id.activity_image_prev_send);
		
		cancel.setOnClickListener(this);
		send.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Logger.d("preview", "OnActivityCreated");
		
		Bundle args = getArguments();
		// getInt returns 0 when the key is absent, and 0 matches no case in the final visibility
		// switch, so the buttons keep their layout visibility.
		fromActivity = args.getInt("from_activity_name");
		
		url_preview = args.getString("url");
		photoId = args.getString("photoId");
		// The network URL is always derived from photoId; whether it is empty decides the download
		// branch below.
		url = RestUrlGenerator.generatePhotoUrl(photoId);
		cachedImageId = args.getString("cached_id");
		uriString = args.getString("uri");
		path = args.getString("path");
		imgPreviewMode = args.getInt("mode");
		contact = args.getParcelable("contact");
		chatroomName = args.getString("chatroom_name");
		
		chatroom = args.getParcelable("chatroom");
		if (chatroom == null) {
			// Falls back to looking up a joined room by the "chatroom" string key when no Chatroom
			// object was passed.
			chatroom = XmppMuc.joinedRooms.get( args.getString("chatroom") );
		}
		
		// This label is overwritten with "Save" further down whenever `url` is non-empty.
		if (imgPreviewMode == 13)
			send.setText("Share");
		
		try {
			
			Logger.f("preview", "<url_preview> " + url_preview + " (bitmap != null)? " + (bitmap != null) + 
					" uriString: " + uriString + " path: " + path + " <photoId> " + photoId + " <url> " + url);
			
			final CoreApplication.DeviceManufacturer deviceManufacturer = CoreApplication.getDeviceManufacturer();
			  
			  Logger.d("manufacturer", CoreApplication.getDeviceManufacturer().name());
			
			// A content URI takes precedence over a file path; only one local source is decoded.
			if (uriString != null) {
				Logger.f("preview", "WHAT1 " + uriString);
				Uri uri = Uri.parse(uriString);
				bitmap = ImageUtils.getBitmapFromCameraData(uri, getActivity());
				
				int rotate = ImageUtils.getGalleryPhotoOrientation(getActivity(), uri);
				Logger.d("-orientation-", "" + rotate);

				// Only positive angles trigger a rotation, so 0 skips the extra bitmap copy.
				if (rotate > 0) {
					rotateBitmap(rotate);
				}

			} else if (path != null) {
				Logger.f("preview", "WHAT2 " + path);
				
				bitmap = ImageUtils.decodeBitmapFromFile(path);
				
				// Orientation is read from the camera file only for these two manufacturers; on
				// other devices the decoded bitmap is shown as is.
				switch (deviceManufacturer) {
					case SAMSUNG:
					case SONY: {
						int rotate = ImageUtils.getCameraPhotoOrientation(getActivity(), Uri.fromFile(new File(path)), path);
						if (rotate > 0) {
							rotateBitmap(rotate);
						}
					} break;
					default:
						break;
				}
			}
			
			Logger.f("preview", "<url> " + url);
			
			// With neither a photo id nor a cached id, the locally decoded bitmap is shown.
			// Otherwise `bitmap` is reassigned from the disk cache, so it ends null when both
			// lookups miss, even if a local file was decoded above.
			if(TextUtils.isEmpty(photoId) && TextUtils.isEmpty(cachedImageId)) {
				
				if(bitmap != null) {
					Logger.f("preview", "WHAT4");
					preview.setLocalImageBitmap(bitmap);
				}
				
			} else {
				bitmap = VolleySingleton.getInstance(getActivity()).getDiskLruImageCache().getBitmap(url_preview);
				Logger.f("preview", "<bitmap from getDiskLruImageCache> " + (bitmap != null));
				
				if (bitmap == null) {
					// Second chance in the disk cache, keyed by the cached id instead of the
					// preview URL.
					bitmap = VolleySingleton.getInstance(getActivity()).getDiskLruImageCache().getBitmap(cachedImageId);
				}
				
				if (bitmap != null) {
					preview.setLocalImageBitmap(bitmap);
				}
			}

			// Network branch: the buttons become Close/Save, and Save stays disabled until Volley
			// reports success or error.
			if (!TextUtils.isEmpty(url)) {
				cancel.setText("Close");
				send.setText("Save");
				send.setEnabled(false);
				
				// Volley's ImageLoader calls onResponse synchronously with isImmediate true, with
				// a null bitmap on a memory-cache miss, and again later when the download
				// finishes.
				ImageLoader.ImageContainer container = VolleySingleton.getInstance(getActivity()).getImageLoader().get(url, new ImageLoader.ImageListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.f("preview", "error-volley");
						send.setEnabled(true);
						progressLayout.setVisibility(View.GONE);
						
						// On error the share intent is rebuilt from whatever bitmap is already
						// held, so sharing can still use a cached copy.
						if (shareActionProvider != null) {
							Intent shareIntent = createShareIntent();
							if (shareIntent != null) {
								shareActionProvider.setShareIntent(shareIntent);
							}
						}
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						send.setEnabled(true);
						progressLayout.setVisibility(View.GONE);
						
						Logger.f("preview", "<bitmap from volley> " + (response.getBitmap() != null));
						
						// The first immediate callback on a cache miss carries a null bitmap;
						// skipping it keeps the disk-cached preview on screen.
						if (response.getBitmap() != null) {
							bitmap = response.getBitmap();
							preview.setLocalImageBitmap(bitmap);
							
							if (shareActionProvider != null) {
								Intent shareIntent = createShareIntent();
								if (shareIntent != null) {
									shareActionProvider.setShareIntent(shareIntent);
								}
							}
						}
					}
				});
				
				// A non-null bitmap here means a memory-cache hit, so no progress is shown; on a
				// miss the spinner appears only when a preview URL was given.
				if(container.getBitmap() != null) {
					bitmap = container.getBitmap();
					preview.setLocalImageBitmap(bitmap);
					progressLayout.setVisibility(View.GONE);
				} else {
					
					if (!TextUtils.isEmpty(url_preview)) {
						progressLayout.setVisibility(View.VISIBLE);
					}
				}
			} else {
				Logger.f("preview", "WHAT6");
				// No downloadable URL: a placeholder drawable is shown, and the `bitmap` field
				// keeps whatever the local or cache steps produced.
				preview.setImageResource(R.drawable.default_photo);
			}
		} catch (OutOfMemoryError e) {
			Logger.f("preview", "OutOfMemoryError " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Logger.f("preview", "Exception " + e.getMessage());
			e.printStackTrace();
		}
		
		// Runs after the try block, so button visibility is applied even when loading failed.
		switch (fromActivity) {
			case 1:
				send.setVisibility(View.VISIBLE);
				cancel.setVisibility(View.VISIBLE);
			break;

			case 2:
				send.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Sends the current bitmap to the contact, preferred over the chatroom, through
	 * BitmapWorkerTask and finishes the activity. With no bitmap nothing happens. With no usable
	 * jid or display name the activity still finishes without sending.
	 */
	private void sendImage() {
		Logger.f("preview", "(bitmap != null) ? " + (bitmap != null));
		
		if (bitmap != null) {
			String jid = null;
			String displayname = null;
			
			if (contact != null) {
				jid = contact.jid;
				displayname = contact.displayname;
			} else if (chatroom != null) {
				jid = chatroom.jid;
				displayname = chatroom.roomName;
			}
			
			if (!TextUtils.isEmpty(jid) && !TextUtils.isEmpty(displayname)) {
				BitmapWorkerTask task = new BitmapWorkerTask(getActivity(), jid, displayname, bitmap);
				// The bitmap is handed to the task both through its constructor and as the execute
				// parameter.
				task.execute(bitmap);
			}
			
			getActivity().finish();
		}
	}

	/**
	 * Replaces `bitmap` with a rotated copy and redisplays it; the bitmap must be non-null. For
	 * example, 90 degrees on a 400x300 bitmap yields a 300x400 one, and filtering is enabled.
	 */
	private void rotateBitmap(float rotationAngle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotationAngle);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		preview.setLocalImageBitmap(bitmap);
		preview.invalidate(); // needed to mark to bitmap stale
	}
	
    @SuppressLint("InlinedApi")
	private View extractMetadataFromBitmap(Bitmap bitmapToExtract) {
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	
    	// Inflate the custom dialog view
    	final RelativeLayout parent = (RelativeLayout) getActivity().findViewById(R.id.parent);
    	// The activity's parent layout is passed only for layout parameters; attachToRoot is
    	// false, so the dialog owns the view.
    	final ScrollView scrollViewContainer = (ScrollView) inflater.inflate(R.layout.custom_dialog_image_preivew, parent, false);
    	final LinearLayout container = (LinearLayout) scrollViewContainer.findViewById(R.id.container);
    	
    	final TextView textViewImageName = (TextView) container.findViewById(R.id.imagePreviewTitle);
    	textViewImageName.setVisibility(View.GONE);
    	
    	final TextView textViewImageDateTaken = (TextView) container.findViewById(R.id.imagePreviewDateTaken);
    	textViewImageDateTaken.setVisibility(View.GONE);
    	
    	final TextView textViewHeight = (TextView) container.findViewById(R.id.imagePreviewHeight);
    	textViewHeight.setVisibility(View.GONE);
    	final TextView textViewWidth = (TextView) container.findViewById(R.id.imagePreviewWidth);
    	textViewWidth.setVisibility(View.GONE);
    	final TextView textViewDensity = (TextView) container.findViewById(R.id.imagePreviewDensity);
    	textViewDensity.setVisibility(View.GONE);
    	final TextView textViewFileSize = (TextView) container.findViewById(R.id.imagePreviewFileSize);
    	textViewFileSize.setVisibility(View.GONE);
    	
    	final TextView textViewImageMimeType = (TextView) container.findViewById(R.id.imagePreviewMimeType);
    	textViewImageMimeType.setVisibility(View.GONE);
    	
		final TextView textViewImageDesc = (TextView) container.findViewById(R.id.imagePreviewDescription);
		textViewImageDesc.setVisibility(View.GONE);
		final TextView textViewImageLongitude = (TextView) container.findViewById(R.id.imagePreviewLongitude);
		textViewImageLongitude.setVisibility(View.GONE);
		final TextView textViewImageLatitude = (TextView) container.findViewById(R.id.imagePreviewLatitude);
    	textViewImageLatitude.setVisibility(View.GONE);
		final TextView textViewImageOrientation = (TextView) container.findViewById(R.id.imagePreviewOrientation);
		textViewImageOrientation.setVisibility(View.GONE);
		final TextView textViewImagePath = (TextView) container.findViewById(R.id.imagePreviewPath);
		textViewImagePath.setVisibility(View.GONE);

		final TextView textViewImageFlash = (TextView) container.findViewById(R.id.imagePreviewFlash);
		textViewImageFlash.setVisibility(View.GONE);
		final TextView textViewImageAperture = (TextView) container.findViewById(R.id.imagePreviewAperture);
		textViewImageAperture.setVisibility(View.GONE);
		final TextView textViewImageExposureTime = (TextView) container.findViewById(R.id.imagePreviewExposureTime);
		textViewImageExposureTime.setVisibility(View.GONE);
		final TextView textViewImageFocalLength = (TextView) container.findViewById(R.id.imagePreviewFocalLength);
		textViewImageFocalLength.setVisibility(View.GONE);
		final TextView textViewImageIso = (TextView) container.findViewById(R.id.imagePreviewIso);
		textViewImageIso.setVisibility(View.GONE);
		final TextView textViewImageMake = (TextView) container.findViewById(R.id.imagePreviewMake);
		textViewImageMake.setVisibility(View.GONE);
		final TextView textViewImageModel = (TextView) container.findViewById(R.id.imagePreviewModel);
		textViewImageModel.setVisibility(View.GONE);
		final TextView textViewImageWhiteBalance = (TextView) container.findViewById(R.id.imagePreviewWhiteBalance);
		textViewImageWhiteBalance.setVisibility(View.GONE);

    	if (bitmapToExtract != null) {
    		if (uriString == null && path == null) {
    			// no local source, only the bitmap dimensions are known
    			String strHeight = bitmapToExtract.getHeight() + " px";
    			String strWidth = bitmapToExtract.getWidth() + " px";
    			
    			textViewHeight.setText(formatRowDetailItem("Height", strHeight));
    			textViewHeight.setVisibility(View.VISIBLE);
    			textViewWidth.setText(formatRowDetailItem("Width", strWidth));
    			textViewWidth.setVisibility(View.VISIBLE);
    		} else {
    		
	    		// Column order matters: the imageDetails entries below are read by position, 0
	    		// through 10, in this order.
	    		String[] filePathColumn = {
	    				Images.Media.DATE_TAKEN,
	    				Images.Media.DESCRIPTION,
	    				Images.Media.MIME_TYPE,
	    				Images.Media.TITLE,
	    				Images.Media.LATITUDE,
	    				Images.Media.LONGITUDE,
	    				Images.Media.SIZE,
	    				Images.Media.HEIGHT,
	    				Images.Media.WIDTH,
	    				Images.Media.ORIENTATION,
	    				Images.Media.DATA
	    		};
	    		
	    		Uri uriToUse = null;
	    		
	    		if (uriString != null) {
	    			uriToUse = Uri.parse(uriString);
	    		} else if (path != null) {
	    			// A plain file path is mapped to its MediaStore content URI so the same column
	    			// query works for both sources.
	    			uriToUse = ImageUtils.getImageContentUri(getActivity(), path);
	    		}
	    		
	    		if (uriToUse != null) {
		    		String[] imageDetails = ImageUtils.getDetailsFromCameraData(uriToUse, getActivity(), filePathColumn);
		    		String strDateTaken = imageDetails[0];
		    		String strDesc = imageDetails[1];
		    		String strMimeType = imageDetails[2];
		    		String strTitle = imageDetails[3];
		    		String strLat = imageDetails[4];
		    		String strLong = imageDetails[5];
		    		String strSize = imageDetails[6];
		    		// Width and height fall back to the bitmap's own size when the column is null;
		    		// for example, a null WIDTH with a 640-pixel bitmap gives "640 px".
		    		String strWidth = imageDetails[8] != null ? imageDetails[8] + " px" : bitmapToExtract.getWidth() + " px";
		    		String strHeight = imageDetails[7] != null ? imageDetails[7] + " px" : bitmapToExtract.getHeight() + " px";
		    		String strOrientation = imageDetails[9];
		    		String strDensity = String.valueOf(bitmapToExtract.getDensity()) + " dpi";
		    		// The known file path wins over the DATA column for the Path row and for the
		    		// EXIF read.
		    		String strData = path != null ? path : imageDetails[10];
		    		
		    		if (strTitle != null && !TextUtils.isEmpty(strTitle)) {
		    			textViewImageName.setText(formatRowDetailItem("Title", strTitle));
		    			textViewImageName.setVisibility(View.VISIBLE);
		    		}
		    		
		    		if (strDateTaken != null && !TextUtils.isEmpty(strDateTaken)) {
		    			SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.getDefault()); 
			            Calendar calendar = Calendar.getInstance(); 
			            // DATE_TAKEN is parsed as epoch milliseconds; a non-numeric value throws
			            // NumberFormatException, which this method does not catch.
			            calendar.setTimeInMillis(Long.valueOf(strDateTaken)); 
			            String dateString = formatter.format(calendar.getTime());
			            
			    	    textViewImageDateTaken.setText(formatRowDetailItem("Date Taken", dateString));
			    	    textViewImageDateTaken.setVisibility(View.VISIBLE);
		    		}
		    		
		    		if (strHeight != null && !TextUtils.isEmpty(strHeight)) {
		    			textViewHeight.setText(formatRowDetailItem("Height", strHeight));
		    			textViewHeight.setVisibility(View.VISIBLE);
		    		}
		    		
		    		if (strWidth != null && !TextUtils.isEmpty(strWidth)) {
		    			textViewWidth.setText(formatRowDetailItem("Width", strWidth));
		    			textViewWidth.setVisibility(View.VISIBLE);
		    		}
		    		
		    		if (strDensity != null && !TextUtils.isEmpty(strDensity)) {
		    			textViewDensity.setText(formatRowDetailItem("Density", strDensity));
		    			textViewDensity.setVisibility(View.VISIBLE);
		    		}

		    		if (strSize != null && !TextUtils.isEmpty(strSize)) {
		    			// Integer division by 1000, so 2,345,678 bytes becomes 2345; since kbytes
		    			// is a long, the "#.##" pattern never shows decimals.
		    			long kbytes = Long.parseLong(strSize) / 1000;
		    			DecimalFormat dt = new DecimalFormat("#.##");
						strSize = dt.format(kbytes);
						
		    			textViewFileSize.setText(formatRowDetailItem("File Size", strSize + " kb"));
		    			textViewFileSize.setVisibility(View.VISIBLE);
		    		}
		    		
		    		if (strMimeType != null && !TextUtils.isEmpty(strMimeType)) {
		    			textViewImageMimeType.setText(formatRowDetailItem("Mime Type", strMimeType));
		    			textViewImageMimeType.setVisibility(View.VISIBLE);
		    		}
		    		
		    		if (strDesc != null && !TextUtils.isEmpty(strDesc)) {
		    			textViewImageDesc.setText(formatRowDetailItem("Description", strDesc));
		    			textViewImageDesc.setVisibility(View.VISIBLE);
		    		}
		    		if (strLong != null && !TextUtils.isEmpty(strLong)) {
		    			textViewImageLongitude.setText(formatRowDetailItem("Longitude", strLong));
		    			textViewImageLongitude.setVisibility(View.VISIBLE);
		    		}
		    		if (strLat != null && !TextUtils.isEmpty(strLat)) {
		    			textViewImageLatitude.setText(formatRowDetailItem("Latitude", strLat));
		    			textViewImageLatitude.setVisibility(View.VISIBLE);
		    		}
		    		
		    		if (strOrientation != null && !TextUtils.isEmpty(strOrientation)) {
		    			textViewImageOrientation.setText(formatRowDetailItem("Orientation", strOrientation));
		    			textViewImageOrientation.setVisibility(View.VISIBLE);
		    		}
		    		
		    		if (strData != null && !TextUtils.isEmpty(strData)) {
		    			textViewImagePath.setText(formatRowDetailItem("Path", strData));
		    			textViewImagePath.setVisibility(View.VISIBLE);
		    		}
		    		
		    		// EXIF is read from the file path, or from the DATA column when no path was
		    		// given; an IOException leaves all EXIF rows hidden.
		    		try {
		    			String tmpPath = path;
		    			if (tmpPath == null)
		    				tmpPath = strData;
		    			
						ExifInterface exif = tmpPath != null ? new ExifInterface(tmpPath) : null;
						
						if (exif != null) {
							String strFlash = exif.getAttribute(ExifInterface.TAG_FLASH);
							
							String strAperture = null;
							String strExposureTime = null;
							String strISO = null; 
							
							// Aperture, exposure time and ISO are read only when
							// Utils.hasHoneycomb() is true; otherwise those rows stay hidden. The
							// InlinedApi suppression on this method covers these constants.
							if (Utils.hasHoneycomb()) {
								strAperture = exif.getAttribute(ExifInterface.TAG_APERTURE);
								strExposureTime = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
								strISO = exif.getAttribute(ExifInterface.TAG_ISO);
							}

							String strFocalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
							String strMake = exif.getAttribute(ExifInterface.TAG_MAKE);
							String strModel = exif.getAttribute(ExifInterface.TAG_MODEL);
							String strWhiteBalance = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
							
							if (strFlash != null && !TextUtils.isEmpty(strFlash)) {
								textViewImageFlash.setText(formatRowDetailItem("Flash", strFlash));
								textViewImageFlash.setVisibility(View.VISIBLE);
							}
							
							if (strAperture != null && !TextUtils.isEmpty(strAperture)) {
								textViewImageAperture.setText(formatRowDetailItem("Aperture", strAperture));
								textViewImageAperture.setVisibility(View.VISIBLE);
							}
							
							if (strExposureTime != null && !TextUtils.isEmpty(strExposureTime)) {
								textViewImageExposureTime.setText(formatRowDetailItem("Exposure Time", strExposureTime));
								textViewImageExposureTime.setVisibility(View.VISIBLE);
							}
							
							if (strFocalLength != null && !TextUtils.isEmpty(strFocalLength)) {
								textViewImageFocalLength.setText(formatRowDetailItem("Focal Length", strFocalLength));
								textViewImageFocalLength.setVisibility(View.VISIBLE);
							}
							
							if (strISO != null && !TextUtils.isEmpty(strISO)) {
								textViewImageIso.setText(formatRowDetailItem("ISO", strISO));
								textViewImageIso.setVisibility(View.VISIBLE);
							}
							
							if (strMake != null && !TextUtils.isEmpty(strMake)) {
								textViewImageMake.setText(formatRowDetailItem("Make", strMake));
								textViewImageMake.setVisibility(View.VISIBLE);
							}
							
							if (strModel != null && !TextUtils.isEmpty(strModel)) {
								textViewImageModel.setText(formatRowDetailItem("Model", strModel));
								textViewImageModel.setVisibility(View.VISIBLE);
							}
							
							if (strWhiteBalance != null && !TextUtils.isEmpty(strWhiteBalance)) {
								textViewImageWhiteBalance.setText(formatRowDetailItem("White Balance", strWhiteBalance));
								textViewImageWhiteBalance.setVisibility(View.VISIBLE);
							}
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
    		}
    	}
    	
    	return scrollViewContainer;
    }
    
	/**
	 * Bold label, then colon and value, parsed as HTML; ("Width", "640 px") becomes "<b>Width</b>:
	 * 640 px". The detail text is not escaped.
	 */
	private Spanned formatRowDetailItem(String fieldName, String detail) {
		return Html.fromHtml("<b>" + fieldName + "</b>" + ": " + detail);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_activity_image_preview, menu);
		
		Logger.d("preview", "OnCreateOptionsMenu");
		
		MenuItem shareMenu = menu.findItem(R.id.menu_activity_image_preview_share);
		
		if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(uriString)) {
			shareMenu.setVisible(false);
		} 
		
		// Locate MenuItem with ShareActionProvider
	    MenuItem shareActionProviderItem = menu.findItem(R.id.menu_activity_image_preview_share_action_provider);

	    // Fetch and store ShareActionProvider
	    shareActionProvider = (ShareActionProvider) shareActionProviderItem.getActionProvider();
	    // The listener only logs the selection.
	    shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
				
				Logger.d("preview", "ShareActionProvider Selected");
				
				return false;
			}
		});
	    
	    // If the bitmap is already loaded and there is no local file, this call writes the
	    // temporary share file.
	    Intent shareIntent = createShareIntent();
		if (shareIntent != null) {
			shareActionProvider.setShareIntent(shareIntent);
		}

		if (fromActivity == 1 && imgPreviewMode == 13) {
		    if (shareActionProviderItem != null) {
		    	shareActionProviderItem.setVisible(false);
		    }
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Picks the image to share in this order: the file path, then the content URI, then a
	 * temporary file written from the bitmap. The temporary file is created once and reused while
	 * tempFilePathForShareOnly is set. The intent is always returned; without an image URI it
	 * carries no type or stream.
	 */
	private Intent createShareIntent() {
		Uri imageUri = null;
		
		if (!TextUtils.isEmpty(path)) {
			imageUri = Uri.fromFile(new File(path));
		} else if (!TextUtils.isEmpty(uriString)) {
			imageUri = Uri.parse(uriString);
		}

		if (bitmap != null && imageUri == null) {
			// no file to share yet, so write the bitmap to a temporary file
			ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory = null;
			
			if (Utils.hasFroyo()) {
				mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
			} else {
				mAlbumStorageDirFactory = new BaseAlbumDirFactory();
			}
			
			if (TextUtils.isEmpty(tempFilePathForShareOnly)) {
				File tempShareFile = ImageUtils.convertBitmapToFile(bitmap, mAlbumStorageDirFactory);
				
				if (tempShareFile != null && tempShareFile.exists()) {
					// Registers the new file with the gallery so receiving apps can resolve it;
					// its path is remembered for later deletion.
					ImageUtils.refreshGallery(getActivity(), tempShareFile);
					tempFilePathForShareOnly = tempShareFile.getAbsolutePath();
					imageUri = Uri.fromFile(new File(tempFilePathForShareOnly));
				}
			} else {
				imageUri = Uri.fromFile(new File(tempFilePathForShareOnly));
			}
		}
		
		Logger.d("preview", "URI: " + (imageUri == null ? "null" : imageUri) + " tempFilePath: " + tempFilePathForShareOnly + " path: " + path + " uriString: " + uriString);

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		String tags = "#linx_im";
		
		// A chatroom name "team" yields the title "#linx_im #team".
		if (!TextUtils.isEmpty(chatroomName))
			tags += " #" + chatroomName;
	    
		sharingIntent.putExtra(Intent.EXTRA_TITLE, tags);
		
		if (imageUri != null) { 
			sharingIntent.setType("image/*");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		}
		
		return sharingIntent;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Rotate: when no bitmap is held, one is taken from the shown drawable or the view's
		// drawing cache and copied into the field before rotating, so later share, send and
		// details actions use the rotated copy.
		switch(item.getItemId()) {
			case R.id.menu_activity_image_preview_rotate:
				if (bitmap != null) {
					rotateBitmap(ANGLE_ROTATION_90);
				} else {
					BitmapDrawable bitmapDrawable = ((BitmapDrawable) preview.getDrawable());
					Bitmap b = null;
					
					if (bitmapDrawable != null) {
						b = bitmapDrawable.getBitmap();
					} else {
						preview.buildDrawingCache();
	            		b = preview.getDrawingCache();
					}
					
					if (b != null) {
						bitmap = Bitmap.createBitmap(b);
						rotateBitmap(ANGLE_ROTATION_90);
					}
				}
	            break;
			case R.id.menu_activity_image_preview_share:
				// The chooser is started for a result so onActivityResult can delete any temporary
				// share file afterwards.
				startActivityForResult(Intent.createChooser(createShareIntent(), "Share image using"), REQUEST_CODE_SHARE_PICTURE);
	        	break;
			case R.id.menu_activity_image_preview_details:
				View contentLayout;
				
				// Details uses the same fallback as rotate, but without copying; if nothing is
				// found the dialog shows all rows hidden.
				if (bitmap != null) {
					contentLayout = extractMetadataFromBitmap(bitmap);
				} else {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) preview.getDrawable();
					Bitmap b = null;
					
					if (bitmapDrawable != null) {
						b = bitmapDrawable.getBitmap();
					} else {
						preview.buildDrawingCache();
	            		b = preview.getDrawingCache();
					}
					contentLayout = extractMetadataFromBitmap(b);
				}
				
				AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(getActivity());
				aDialogBuilder.setTitle("Image Details");
				aDialogBuilder.setView(contentLayout);
				aDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	
				AlertDialog aDialog = aDialogBuilder.create();
				aDialog.show();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The temporary file is deleted whatever the result code; a later share writes a fresh
		// one, because the path is reset to null.
		switch (requestCode) {
			case REQUEST_CODE_SHARE_PICTURE:
				Logger.d("preview", "Share Picture DONE");
				if (!TextUtils.isEmpty(tempFilePathForShareOnly)) {
					Logger.d("preview", "Deleted temp file path: " + tempFilePathForShareOnly);
					ImageUtils.galleryDeletePic(getActivity(), tempFilePathForShareOnly);
					tempFilePathForShareOnly = null;
				}
			break;
		}
	}

	@Override
	public void onDetach() {
        super.onDetach();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		Logger.d("preview", "Destroyed");
		
		cleanup();
	}
	
	/**
	 * Called from onDestroyView and uses the application context, since the activity may already
	 * be going away. Modes 12 and 13 delete the file at `path`; any leftover temporary share file
	 * is deleted in every mode.
	 */
	private void cleanup() {
		if (imgPreviewMode == 12 || imgPreviewMode == 13) {
			// remove the path of taken photo from local Gallery
			// and delete file
			if (!TextUtils.isEmpty(path)) {
				Logger.f("preview", "WHAT: Should Delete Taken Photo");
				ImageUtils.galleryDeletePic(CoreApplication.getContext(), path);
			}
		}

		if (!TextUtils.isEmpty(tempFilePathForShareOnly)) {
			Logger.d("preview", "Deleted temp file path: " + tempFilePathForShareOnly);
			ImageUtils.galleryDeletePic(CoreApplication.getContext(), tempFilePathForShareOnly);
			tempFilePathForShareOnly = null;
		}
	}

	@Override
	public void onClick(View v) {
		Logger.i("preview", "Request Code: " + imgPreviewMode + " View id: " + v.getId());
		
		// Send does one of three things. Mode 13 opens the share chooser. A set preview URL saves
		// the bitmap to the gallery. Otherwise the image is sent, but only when the XMPP
		// connection is authenticated; if not, a toast is shown.
		switch (v.getId()) {
    	case R.id.activity_image_prev_cancel:
    		getActivity().finish();
			break;

    	case R.id.activity_image_prev_send:
    		
    		Logger.f("preview", "activity_image_prev_send");

    		if(imgPreviewMode == 13) {
    			startActivityForResult(Intent.createChooser(createShareIntent(), "Share image using"), REQUEST_CODE_SHARE_PICTURE);
    		} else {
	    		if (url_preview != null) {
					// save image to local Gallery
					if (bitmap != null) {
						new SavePhotoTask().execute(bitmap);
					}
				}else {
    				if (bitmap != null) {
						boolean isConnectedAndAuthenticated = false; 
						
						if (Connectivity.isConnected(getActivity())) {
							XmppManager xmppMgr = XmppManager.getInstance(CoreApplication.getContext());
							
							if (xmppMgr != null) {
								XMPPTCPConnection xmppTcpConnection = xmppMgr.getXmppTCPConnection();
								
								if (xmppTcpConnection != null) {
									isConnectedAndAuthenticated = xmppTcpConnection.isAuthenticated();
								}
							}
						}
						
						if (isConnectedAndAuthenticated) {
							// In mode 12 the gallery entry for `path` is removed and re-added with
							// the current bitmap before sending, so rotations are kept; cleanup
							// still deletes that file later.
							if(imgPreviewMode == 12) {
								ImageUtils.galleryDeletePic(getActivity(), path);
								ImageUtils.galleryAddPic(getActivity(), path, bitmap);
							}
							sendImage();
				        } else {
	    	           		CoreApplication.showCenteredToast(getActivity(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
				        }
    				}
    			}
    		}
    		break;
    	}
	}
	
	/**
	 * Writes a bitmap to an album file off the UI thread, then registers it in the gallery on the
	 * main thread.
	 */
	class SavePhotoTask extends AsyncTask<Bitmap, String, File> {
		ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory = null;
		
		public SavePhotoTask() {

		}
		
		@Override
		protected File doInBackground(Bitmap... bmp) {
			// The album directory factory is chosen per run from the platform level, as in
			// createShareIntent.
			if (Utils.hasFroyo()) {
				mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
			} else {
				mAlbumStorageDirFactory = new BaseAlbumDirFactory();
			}
			
			// Only the first bitmap passed to execute is saved; a null result means nothing was
			// written and no toast is shown.
			return ImageUtils.convertBitmapToFile(bmp[0], mAlbumStorageDirFactory);
		}
		
		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			
			if (result != null) {
				// list the saved photo in gallery
				ImageUtils.refreshGallery(CoreApplication.getContext(), result);
				// The fragment may be detached when the task finishes, so the toast is skipped
				// when there is no activity; the gallery refresh uses the application context and
				// still runs.
				if (getActivity() != null)
					CoreApplication.showCenteredToast(getActivity(), "Image saved at " + result.getAbsolutePath(), Toast.LENGTH_SHORT);
			}
		}
	}
}
