/*
 * Shows the photos in the shared CoreApplication.photoFiles list as a horizontal strip of
 * thumbnails, with an add button that calls a registered ButtonOnClickListener when a connection
 * is available. onCreateView builds one item per list entry whenever the view is created. The
 * public mutators edit the shared list and then call notifyChanged so the strip is rebuilt.
 * Entries with a local preview are pending uploads. Entries with a fileid load from the server and
 * offer a menu to set them as profile photo or delete them. The profile photo id lives under
 * "photo_id" in default SharedPreferences.
 */
package com.syvotec.linx.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;

import java.util.ArrayList;

public class GalleryPreference extends Preference {

	/**
	 * Receives add-button taps; may stay null, in which case a tap with a connection does nothing.
	 */
	private ButtonOnClickListener buttonOnClickListener;

	public ButtonOnClickListener getButtonOnClickListener() {
		return buttonOnClickListener;
	}

	public void setButtonOnClickListener(
			ButtonOnClickListener buttonOnClickListener) {
		this.buttonOnClickListener = buttonOnClickListener;
	}

	private Context mContext;
	private CustomNetworkImageView addPhotoBtn;
	private LinearLayout container;
	private HorizontalScrollView horizontalScrollView;
	/**
	 * Default SharedPreferences, read for the "photo_id" profile photo id and the one-time info
	 * dialog flag.
	 */
	SharedPreferences sharedPreferences;

	public GalleryPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public GalleryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public GalleryPreference(Context context) {
		super(context);
		mContext = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Iterates over a copy of the shared list because the loop moves the profile photo to index 0
	 * of the shared list; the copy keeps the loop index and each captured click position pointing
	 * at the right PhotoFile. The profile item is also moved to child 0, so child order keeps
	 * matching the shared list, which showLoading depends on.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li
				.inflate(R.layout.custom_gallery_preference, parent, false);
		
		horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
		
		container = (LinearLayout) view
				.findViewById(R.id.gallery_container);

		addPhotoBtn = ((CustomNetworkImageView) view
				.findViewById(R.id.add_photo_btn));
		Logger.d("(addPhotoBtn != null) ?"
				+ (addPhotoBtn != null));
		addPhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection only a toast is shown and the listener is not called.
				if (!Connectivity.isConnected(getContext())) {
					CoreApplication.showCenteredToast(getContext(),
							getContext().getString(R.string.no_internet1),
							Toast.LENGTH_SHORT);

				} else {
					if (buttonOnClickListener != null) {
						buttonOnClickListener.onClick();
					}
				}
			}
		});
		addPhotoBtn.setLocalImageResource(R.drawable.icon_message_add);

		Logger.d("(CoreApplication.photoFiles != null) ? "
				+ (CoreApplication.photoFiles != null));
		if (CoreApplication.photoFiles != null) {

			final ArrayList<PhotoFile> photoFiles = new ArrayList<PhotoFile>(
					CoreApplication.photoFiles);
			for (int i = 0; i < photoFiles.size(); i++) {

				RelativeLayout customGalleryItem = (RelativeLayout) View
						.inflate(mContext, R.layout.custom_gallery_item, null);
				container.addView(customGalleryItem);

				LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) customGalleryItem
						.getLayoutParams();
				// A right margin of dp_5 spaces neighbouring thumbnails.
				int dp5 = mContext.getResources()
						.getDimensionPixelSize(R.dimen.dp_5);
				lparams.setMargins(0, 0, dp5, 0);
				customGalleryItem.setLayoutParams(lparams);

				final CustomNetworkImageView photo = (CustomNetworkImageView) customGalleryItem
						.findViewById(R.id.gallery_item_photo);
				RelativeLayout loading = (RelativeLayout) customGalleryItem
						.findViewById(R.id.gallery_item_loading);
				TextView profilePic = (TextView) customGalleryItem
						.findViewById(R.id.gallery_item_profile_pic);
				Utils.setViewAlpha(profilePic, 1.0f, 0.7f);
				
				PhotoFile photoFile = photoFiles.get(i);
				if (photoFile != null) {
					Logger.d("<photoFile.fileid> " + photoFile.fileid
							+ " (photoFile.preview != null) ? "
							+ (photoFile.preview != null));
					// An entry with a fileid is already on the server, so its spinner is hidden
					// and the image is loaded by URL through Volley's shared ImageLoader.
					if (!TextUtils.isEmpty(photoFile.fileid)) {
						loading.setVisibility(View.GONE);
						photo.setImageUrl(RestUrlGenerator
								.generatePhotoUrl(photoFile.fileid), VolleySingleton
								.getInstance(CoreApplication.getContext())
								.getImageLoader());
						
						String profilePicId = sharedPreferences.getString("photo_id", null);
						// When this entry matches the stored profile photo id, its badge is shown
						// and it is moved to the front of both the strip and the shared list.
						if(!TextUtils.isEmpty(profilePicId)) {
							if(photoFile.fileid.equals(profilePicId)) {
								profilePic.setVisibility(View.VISIBLE);
								container.removeView(customGalleryItem);
								container.addView(customGalleryItem, 0);
								CoreApplication.photoFiles.remove(photoFile);
								CoreApplication.photoFiles.add(0, photoFile);
							}
						}
					} else if (photoFile.preview != null) {
						// No fileid but a preview bitmap means an upload in progress, so the local
						// bitmap is shown under the spinner.
						loading.setVisibility(View.VISIBLE);
						photo.setLocalImageBitmap(photoFile.preview);
					}
					// Only items without a preview get the options menu, so a pending upload can
					// be neither set as profile photo nor removed.
					if(photoFile.preview == null) {
						final int position = i;
						customGalleryItem.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										showOptions(photoFiles.get(position));
									}
								});
					}
				}
			}
		}
		return view;
	}

	/**
	 * Uses the photo's index in the shared list directly as the strip's child index, so both must
	 * be in the same order; a photo not in the list (index -1) is ignored.
	 */
	public void showLoading(PhotoFile photoFile, boolean isLoading) {
		int index = CoreApplication.photoFiles
				.indexOf(photoFile);
		Logger.d("CHILD COUNT " + container.getChildCount()
				+ " <index> " + index);
		if (index != -1) {
			RelativeLayout customGalleryItem = (RelativeLayout) container
					.getChildAt(index);
			RelativeLayout loadingProgress = (RelativeLayout) customGalleryItem
					.findViewById(R.id.gallery_item_loading);
			if (isLoading) {
				loadingProgress.setVisibility(View.VISIBLE);
			} else {
				loadingProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Replaces the first match: either a pending entry (with a preview) whose md5sum matches, or a
	 * finished entry whose fileid matches. For example, with [A(fileid "7"), P(preview, md5 "ab")]
	 * and an incoming photo with md5 "ab", P at index 1 is replaced. With no match, or if the scan
	 * throws, the photo is appended. It scrolls to the end when a pending entry is replaced or a
	 * new previewed entry is added, then rebuilds.
	 */
	public void addPhotoFile(PhotoFile photoFile) {
		boolean updated = false;
		try {
			for (int i = 0; i < CoreApplication.photoFiles
					.size(); i++) {
				PhotoFile p = CoreApplication.photoFiles
						.get(i);
				Logger.d("(p.preview != null) ? "
						+ (p.preview != null));
				// Replaces a pending upload with the same md5sum
				if (p.preview != null) {
					if (p.md5sum != null
							&& p.md5sum.equals(photoFile.md5sum)) {
						Logger.f("upload-service",
								"CoreApplication.photoFiles.set i: "
										+ i);
						CoreApplication.photoFiles.set(i,
								photoFile);
						fullScroll();
						updated = true;
						break;
					}
				}
				// updates existing image with fileid
				else if (p.fileid != null && p.fileid.equals(photoFile.fileid)) {
					CoreApplication.photoFiles.set(i, photoFile);

					updated = true;
					break;
				}
			}
		} catch (Exception e) {
			Logger.e("Exception: ", e);
		}

		Logger.f("upload-service", "updated: " + updated);
		// add
		if (!updated) {

			CoreApplication.photoFiles.add(photoFile);
			if (photoFile != null && photoFile.preview != null) {
				fullScroll();
			}
		}
		notifyChanged();
	}
	
	/**
	 * Bound to the Looper of the thread that creates the preference; used only to defer scrolling.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Scrolls the strip to its right end 100 ms later instead of at once.
	 */
	private void fullScroll() {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Logger.d("fullScroll");
				horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}

	/**
	 * Sends the delete request and removes the entry locally straight away, without waiting for
	 * the server; the response only clears the stored profile id if it pointed at this file.
	 */
	public void removePhoto(PhotoFile photoFile) {
		RestUtil.deletePhoto(getContext(),
				photoOperationListener(photoFile, MODE_PHOTO_REMOVE),
				photoOperationErrorListener(photoFile), photoFile.fileid);
		CoreApplication.photoFiles.remove(photoFile);
		notifyChanged();
	}

	/**
	 * Drops the first entry whose md5sum matches and rebuilds; when the shared list is null
	 * nothing happens, not even a rebuild.
	 */
	public void removePending(String md5sum) {
		if (CoreApplication.photoFiles != null) {
			for (int i = 0; i < CoreApplication.photoFiles
					.size(); i++) {
				PhotoFile p = CoreApplication.photoFiles
						.get(i);
				if (p.md5sum != null && p.md5sum.equals(md5sum)) {
					CoreApplication.photoFiles.remove(p);
					break;
				}
			}
			notifyChanged();
		}
	}

	public void notifyGPChanged() {
		notifyChanged();
	}

	public static interface ButtonOnClickListener {
		void onClick();
	}

	/**
	 * Asks the server to set the profile field photo_id to this file and shows the item's spinner.
	 * The reorder and the saved preference follow only when the server answers with status "ok".
	 */
	public void setPrimaryPhoto(PhotoFile photoFile) {
		RestUtil.editProfileField(getContext(),
				photoOperationListener(photoFile, MODE_PHOTO_SET),
				"photo_id", photoFile.fileid);
		showLoading(photoFile, true);
	}

	/**
	 * Tell the shared response listener which operation it is answering.
	 */
	private final int MODE_PHOTO_SET = 0;
	private final int MODE_PHOTO_REMOVE = 1;

	/**
	 * Builds the success listener for set and remove requests; it acts only on a non-null response
	 * whose status is "ok".
	 */
	private Response.Listener<RestResponse> photoOperationListener(
			final PhotoFile photoFile, final int mode) {
		return new Response.Listener<RestResponse>() {

			@Override
			public void onResponse(RestResponse response) {

				if (response != null) {
					String sResponse = new Gson().toJson(response);
					Logger.d("setEditProfileListener - Response "
							+ sResponse
							+ " <mode[MODE_PHOTO_SET=0, MODE_PHOTO_REMOVE=1]> "
							+ mode);
					if (!TextUtils.isEmpty(response.status)) {

						if (response.status.equals("ok")) {
							// For a set, it stores the id, moves the photo to the front of the
							// shared list, rebuilds, hides the spinner and broadcasts a
							// "profile_update" intent carrying the PhotoFile.
							if (mode == MODE_PHOTO_SET) {

								sharedPreferences.edit()
										.putString("photo_id",
												photoFile.fileid).commit();
								CoreApplication.photoFiles.remove(photoFile);
								CoreApplication.photoFiles.add(0, photoFile);
								notifyChanged();
								showLoading(photoFile, false);
								
								Intent intent = new Intent("profile_update");
								intent.putExtra("result", photoFile);
								mContext.sendBroadcast(intent);
									
							} else if (mode == MODE_PHOTO_REMOVE) {
								// For a remove, the stored profile id is cleared only when it
								// equals the removed file's id.
								if (photoFile != null
										&& !TextUtils.isEmpty(photoFile.fileid)) {
									String myPhotoId = CoreApplication
											.getPrefsValue("photo_id");
									if (!TextUtils.isEmpty(myPhotoId)
											&& myPhotoId
													.equals(photoFile.fileid)) {
										CoreApplication
												.removePrefsValue("photo_id");
									}
								}
							}
						}
					} else if ("error".equals(response.status)) {

					}

				}
			}
		};
	}

	/**
	 * Handles failed requests. A 401 opens the renew-session screen and any other status shows a
	 * generic error dialog. An error with no network response or with status -1 is only logged.
	 */
	private Response.ErrorListener photoOperationErrorListener(final PhotoFile photoFile) {
		
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("setEditProfileErrorListener - Response: "
						+ "\n<error> " + error.toString()
						+ "\n<getLocalizedMessage> "
						+ error.getLocalizedMessage() + "\n<hashCode> "
						+ error.hashCode());

				NetworkResponse response = error.networkResponse;
				if (response != null && response.statusCode != -1) {
					Logger.d("STATUS CODE " + response.statusCode);

					if (response.statusCode == 401) {
						CoreApplication
								.openRenewSessionScreenActivity(CoreApplication.getContext());
					} else {
						// A failure while showing the dialog is logged rather than thrown.
						try {
							DialogUtils.showErrorDialog(mContext, "",
									mContext.getString(R.string.error_request_failed));
						} catch (Exception e) {
							Logger.e("Exception",
									e);
						}
					}
				}

			}
		};
	}

	/**
	 * Menu positions 0 and 1 follow the items array: set as profile photo (through the info
	 * dialog) or remove (after a confirmation).
	 */
	public void showOptions(final PhotoFile photoFile) {
		try {
			final String[] items = new String[] {
					"Set as profile photo", "Remove"
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setItems(items,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								showSetProfilePicDialogInfo(photoFile);
								break;
							case 1:
								showConfirmation(photoFile);
								break;
							default:
								break;
							}
						}

					});

			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Logger.e("Exception",
					e);
		}

	}

	/**
	 * Yes deletes through removePhoto and then dismisses, while No only dismisses; any exception
	 * while building the dialog is swallowed.
	 */
	private void showConfirmation(final PhotoFile extra) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getResources().getString(R.string.dialog_confirm_delete_image));
			builder.setPositiveButton(mContext.getResources().getString(R.string.dialog_label_yes),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							removePhoto(extra);
							dialog.dismiss();
						}
					});

			builder.setNegativeButton(mContext.getResources().getString(R.string.dialog_label_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Removes every entry that still has a preview, then rebuilds even when the list is null.
	 */
	public void clearPendingUploads() {
		if (CoreApplication.photoFiles != null) {
			for (int i = 0; i < CoreApplication.photoFiles
					.size(); i++) {
				PhotoFile p = CoreApplication.photoFiles
						.get(i);
				// Removes uploads that still show only a local preview
				if (p.preview != null) {
					CoreApplication.photoFiles.remove(i);
					// remove(i) shifts the next entry into slot i, so stepping back keeps it from
					// being skipped. With [P1, P2, A], both P1 and P2 are removed, leaving [A].
					i--;
				}
			}
		}
		notifyChanged();
	}
	
	/**
	 * While the stored flag is 0, an info dialog is shown before the photo is set. The first
	 * Runnable also stores 1, so later calls go straight to setPrimaryPhoto, while the second only
	 * sets the photo.
	 */
	private void showSetProfilePicDialogInfo(final PhotoFile photoFile) {
		final int KEY_SET_PROFILE_PIC_INFO_DIALOG = sharedPreferences
				.getInt("KEY_SET_PROFILE_PIC_INFO_DIALOG", 0);
		if (KEY_SET_PROFILE_PIC_INFO_DIALOG == 0) {
			DialogUtils.showDialogWithPreference(mContext,
					mContext.getString(R.string.profile_picture),
					mContext.getString(R.string.profile_picture_info),
					new Runnable() {

						@Override
						public void run() {
							SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
									.edit();
							sharedPreferencesEditor.putInt(
									"KEY_SET_PROFILE_PIC_INFO_DIALOG", 1);
							sharedPreferencesEditor.commit();
							setPrimaryPhoto(photoFile);
						}
					}, new Runnable() {
						@Override
						public void run() {
							setPrimaryPhoto(photoFile);
						}
					},
					
					container
					);
		} else {
			setPrimaryPhoto(photoFile);
		}
	}
}
