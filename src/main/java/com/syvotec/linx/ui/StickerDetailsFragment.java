package com.syvotec.linx.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.StickerSet;
import com.syvotec.linx.ui.adapter.GridAdapter;

/**
 * One sticker set as a tab of StickerTabFragment: the set ("sticker_set" argument) in a grid. A
 * tapped sticker goes to the listener as its asset path; with a "contact" argument a frame
 * sticker opens MessageBoxActivity for a framed message instead.
 */
public class StickerDetailsFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

    private GridAdapter.OnStickerItemSelectedListener listener;

    private StickerSet stickerSet;

    private Contact contact;

    public void setOnItemSelectedListener(GridAdapter.OnStickerItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            stickerSet = b.getParcelable("sticker_set");
            contact = b.getParcelable("contact");
        }

        // Mode 1 is the sticker set grid, as in StickerDetailsActivity.
        GridAdapter gridAdapter = new GridAdapter(getActivity(), 1);
        if (stickerSet != null) {
            gridAdapter.setStickerSet(stickerSet);
        }

        GridView gridview = (GridView) getView().findViewById(R.id.gridview);
        gridview.setAdapter(gridAdapter);
        gridview.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is the sticker's asset path, what the chat adapters load a "local" sticker from.
        String path = (String) parent.getItemAtPosition(position);
        if (contact != null && stickerSet.filenames[position].contains("frame")) {
            Intent intent = new Intent(getActivity(), MessageBoxActivity.class);
            intent.putExtra("contact", contact);
            intent.putExtra("url", path);
            startActivity(intent);
        } else if (listener != null) {
            listener.onItemSelected(path);
        }
    }
}
