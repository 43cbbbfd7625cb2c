/*
 * Fills a grid with game bots, each cell showing a one-line marquee title and a logo that starts
 * as a bundled drawable and is replaced by a remote preview when the bot has a photo id and an
 * ImageFetcher is set. Each cell also gets a state list background: orange while pressed or
 * focused, otherwise the color in parentBackgroundColor. That color is read from the default
 * shared preferences only inside notifyDataSetChanged, so cells drawn before the first call get
 * color 0, which is transparent.
 */
package com.syvotec.linx.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotec.linx.R;
import com.syvotec.linx.api.GameBots;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

public class GameBotsGridAdapter extends BaseAdapter {

    private ImageFetcher mImageFetcher;
    /**
     * setList and addEntry change the data without notifying; the caller must call
     * notifyDataSetChanged for the grid, and the background color, to update.
     */
    List<GameBots.GameBot> list = new ArrayList<>();
    private Context mContext;
    private int parentBackgroundColor;

    private Resources resources;
    private SharedPreferences sharedPreferences;

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.mImageFetcher = imageFetcher;
    }

    public GameBotsGridAdapter (Context c) {
        mContext = c;
        resources = c.getResources();
        // The preferences come from the application context rather than from c.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
    }

    public List<GameBots.GameBot> getList() {
        return list;
    }

    public void setList(List<GameBots.GameBot> list) {
        this.list = list;
    }

    public void addEntry(GameBots.GameBot item) {
        this.list.add(item);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0, so ids can't tell cells apart.
        return 0;
    }


    /**
     * The lint suppression covers setBackground, which is called only behind the API check below.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_item_layout, parent, false);
        }
        // Views are looked up again on every call because no holder is cached.
        TextView textView = (TextView) convertView.findViewById(R.id.grid_title);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_logo);
        try {
            // The default logo is set first so a recycled cell doesn't keep the previous bot's
            // image when this bot has no photo id.
            imageView.setImageResource(R.drawable.extras_games);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A marquee scrolls only while the view is selected, so the title is forced into the
        // selected state.
        textView.setSelected(true);

        GameBots.GameBot gameBot = (GameBots.GameBot) getItem(position);

        if(gameBot != null) {
            textView.setText(gameBot.display_name);
            if (mImageFetcher != null && !TextUtils.isEmpty(gameBot.photo_id)) {
                mImageFetcher.loadImage(RestUrlGenerator.generatePhotoPreviewUrl(gameBot.photo_id), imageView);
            }
        }

        convertView.setBackgroundResource(R.drawable.grid_orange_selector);
        // A StateListDrawable uses the first matching state set, so the empty set goes last as the
        // fallback for the idle state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(resources.getColor(R.color.orange_button_bg)));
        states.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(resources.getColor(R.color.orange_button_bg)));
        states.addState(new int[] { }, new ColorDrawable(parentBackgroundColor));

        // setBackground is only available from API level 16, so older versions get the older
        // setBackgroundDrawable call.
        if (Utils.hasJellyBean()) {
            convertView.setBackground(states);
        } else {
            convertView.setBackgroundDrawable(states);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The super call only asks the views to redraw; they redraw in a later pass, after the new
        // color below has been stored.
        super.notifyDataSetChanged();

        // When the preference is absent, the default comes from CoreApplication for the same key.
        parentBackgroundColor = sharedPreferences.getInt(
                "display_background_color", CoreApplication.getDefaultColorOrDrawableResource("display_background_color"));
    }
}
