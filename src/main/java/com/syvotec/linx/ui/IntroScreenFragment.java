/*
 * Shows one intro page as a picture: a bundled drawable decoded to roughly screen size, or a
 * remote photo fetched through the shared Volley image loader when the photo file has an id. The
 * owner sets the image id and photo file through the setters. onCreateView binds both image views,
 * and onActivityCreated then makes exactly one of them visible and fills it. The pending network
 * request is held in imageContainer so that onDestroyView can cancel it.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.syvotec.linx.R;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.CustomNetworkImageView;

public class IntroScreenFragment extends Fragment {
	private ImageView imageView;
	private CustomNetworkImageView networkImageView;
	
	int image_id;
    PhotoFile photoFile;
	private ImageContainer imageContainer;
	
	public static Fragment newInstance(Context context) {
		IntroScreenFragment f = new IntroScreenFragment();
		return f;
	}
	
	/**
	 * These values are held in fields, not in the arguments bundle, so they must be set
	 * before onActivityCreated reads them. Both are also kept in the saved instance state.
	 */
	public void setImageIdInfo(int image_id) {
		this.image_id = image_id;
	}
	public void setPhotoFileInfo(PhotoFile photoFile) {
		this.photoFile = photoFile;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState)
    {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_intro_screen,container,false);
		
		imageView = (ImageView) root.findViewById(R.id.imageView1);
		// The network view starts with the contact placeholder, which stays on screen if the photo
		// never arrives or the request throws.
		networkImageView = (CustomNetworkImageView) root.findViewById(R.id.networkImageView1);
		networkImageView.setDefaultImageResId(R.drawable.ic_contact_picture_holo_light);
		networkImageView.setScaleType(ScaleType.FIT_CENTER);
        return root;
    }

    @SuppressLint("NewApi")
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null){
        	// The saved value wins when present, and the field value is only the fallback default,
        	// so a restored fragment keeps its original page image.
        	image_id = savedInstanceState.getInt("image_id", image_id);
        	// Unlike image_id, a photo file already set through the setter takes priority over the
        	// saved one.
        	if(photoFile == null){
        		photoFile = savedInstanceState.getParcelable("photo_file");
        	}
        }
        // A photo file with an empty fileid is treated the same as no photo, so the local resource
        // path is used.
        if(photoFile == null || TextUtils.isEmpty(photoFile.fileid)){
        	networkImageView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
        	Utils.ScreenDimension dimension = Utils.getScreenDimension(getActivity());
        	// Sampling toward the screen width and height keeps the decoded bitmap near display
        	// size instead of full resource resolution.
        	Bitmap b = ImageUtils.decodeSampledBitmapFromResource(
					getResources(), 
					image_id, 
					dimension.width, dimension.height);
			imageView.setImageBitmap(b);
        }else{
        	networkImageView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			String MY_URL = RestUrlGenerator.generatePhotoUrl(photoFile.fileid);
			try{
				// The listener handles responses that arrive later, and the returned container is
				// checked below for a bitmap that is already available.
				imageContainer = VolleySingleton.getInstance(getActivity()).getImageLoader().get(MY_URL, new ImageListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						Logger.f("intro-screen", "error-volley");
					}

					@Override
					public void onResponse(ImageContainer ic, boolean arg1) {
						// Volley can report a response whose bitmap is still null while the
						// request is in flight, so only a real bitmap replaces the placeholder.
						if(ic.getBitmap() != null){
							networkImageView.setLocalImageBitmap(ic.getBitmap());
							networkImageView.setScaleType(ScaleType.FIT_CENTER);
							// setBackground exists only from API 16, which is why the method
							// carries the NewApi suppression; older versions clear the background
							// by resource id 0 instead.
							if(Utils.hasJellyBean()){
								networkImageView.setBackground(null);
							}else{
								networkImageView.setBackgroundResource(0);
							}
						}
					}
				});
				
				// When the image is already cached, the container holds the bitmap at once, so it
				// is shown without waiting for the callback.
				if(imageContainer.getBitmap() != null){
					networkImageView.setLocalImageBitmap(imageContainer.getBitmap());
					networkImageView.setScaleType(ScaleType.FIT_CENTER);
					if(Utils.hasJellyBean()){
						networkImageView.setBackground(null);
					}else{
						networkImageView.setBackgroundResource(0);
					}
				}
			}catch(Exception e){
				// Any failure is only logged; the page keeps the placeholder set in onCreateView.
				Logger.e("Intro", ""+e.getMessage());
			}
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are written so that onActivityCreated can rebuild the same page after
        // recreation.
        outState.putInt("image_id", image_id);
        outState.putParcelable("photo_file", photoFile);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops a late response from writing into the views being torn down; clearing
        // the field prevents a second cancel.
        if(imageContainer != null){
        	imageContainer.cancelRequest();
        	imageContainer = null;
        }
        super.onDestroyView();
    }
}
