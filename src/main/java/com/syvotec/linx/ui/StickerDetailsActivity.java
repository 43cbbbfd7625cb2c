/*
 * Shows one sticker set passed in the "sticker_set" parcelable extra. The header holds the set's
 * first sticker image, its title and its description, and a grid below is filled by GridAdapter.
 * The activity builds one ImageFetcher with an image cache attached through the support fragment
 * manager and hands that same fetcher to the adapter. Up navigation acts as back, and every user
 * interaction restarts the activity-updater countdown.
 */
package com.syvotec.linx.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.api.StickerSet;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.ui.adapter.GridAdapter;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StickerUtils;
import com.syvotec.linx.util.bitmap.ImageFetcher;

public class StickerDetailsActivity extends SherlockFragmentActivity {

    /**
     * Pixel size of the dp_40 dimension, used both as the fetcher's image size and as the size of
     * its rounded loading image.
     */
    private int mImageThumbSize;

    private ImageFetcher mImageFetcher;

    private StickerSet stickerSet;

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    public void setImageFetcher(ImageFetcher mImageFetcher) {
        this.mImageFetcher = mImageFetcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_details);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            stickerSet = (StickerSet) b.getParcelable("sticker_set");
        }

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_40);

        // Must be set before the getImageFetcher calls that follow. The adapter receives this same
        // instance.
        setImageFetcher(new ImageFetcher(getBaseContext(), mImageThumbSize));
        getImageFetcher().setLoadingRoundedImage(R.drawable.spinner_48_inner_holo, mImageThumbSize);

        getImageFetcher().addImageCache(getSupportFragmentManager(),
                CoreApplication.getImageCacheParams(getBaseContext()));

        ImageView icon = (ImageView) findViewById(R.id.activity_grid_sticker_details_imageview);
        TextView title = (TextView) findViewById(R.id.activity_grid_sticker_details_title);
        TextView details = (TextView) findViewById(R.id.activity_grid_sticker_details_details);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        GridAdapter gridAdapter = new GridAdapter(this, 1);
        gridAdapter.setmImageFetcher(getImageFetcher());

        Logger.d("(stickerSet != null) ? " + (stickerSet != null));
        // With no set, the adapter is attached without one, and the icon, title and details keep
        // their layout defaults.
        if (stickerSet != null) {
            // Load the set's icon from assets
            int size = getResources().getDimensionPixelSize(R.dimen.dp_40);
            // The first filename serves as the icon, so a set with an empty filenames array throws
            // here.
            String tabIcon = stickerSet.filenames[0];
            // The asset path is sticker root dir / set root / items dir / file name, decoded at
            // size by size pixels.
            Bitmap bitmap = ImageUtils.getBitmapFromAsset(
                    this,
                    StickerUtils.STICKER_ROOT_DIR + "/" + stickerSet.root + "/"
                            + StickerUtils.STICKER_ITEMS_DIR + "/" + tabIcon, size, size);

            icon.setImageBitmap(bitmap);
            title.setText(stickerSet.title);
            details.setText(stickerSet.description);

            gridAdapter.setStickerSet(stickerSet);
        }

        gridview.setAdapter(gridAdapter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.sticker_details));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is handled as back, and the call still falls through to the superclass,
                // whose result is returned.
                onBackPressed();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserInteraction() {
        Logger.d("");
        // Reset activity updater count down
        UserActivityUpdater.startActivityUpdaterCountDown(this);
        super.onUserInteraction();
    }

}
