/*
 * Lists the sticker sets read from assets and opens a details screen for the one tapped.
 * StickerLoaderTask loads the sets off the main thread behind a progress dialog, then hands them
 * to StickerSetAdapter. A row click runs OpenStickerTask, which waits briefly behind its own
 * dialog and then starts StickerDetailsActivity with the set as a parcelable extra. onDestroyView
 * dismisses whichever task dialogs are still referenced and clears the loaded list.
 */
package com.syvotec.linx.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvotec.linx.R;
import com.syvotec.linx.api.StickerSet;
import com.syvotec.linx.ui.adapter.StickerSetAdapter;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StickerUtils;
import com.syvotec.linx.view.OverScrollListView;

import java.util.ArrayList;

public class StickerFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
    private OverScrollListView list;
    private RelativeLayout searchViewHolder;

    private StickerSetAdapter adapter;

    private ArrayList<StickerSet> stickerSets;

    private StickerLoaderTask loaderTask;
    private OpenStickerTask openTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the messages layout. Views are looked up in onActivityCreated, which needs
        // getView to be non-null, so it runs after this method.
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses each task's dialog still held, so neither outlives the fragment's view.
        // openTask refers only to the most recent click's task.
        if (loaderTask != null && loaderTask.progressDialog != null) {
            loaderTask.progressDialog.dismiss();
        }
        if (openTask != null && openTask.progressDialog != null) {
            openTask.progressDialog.dismiss();
        }
        if (stickerSets != null) {
            // Clears the list held by the fragment. The next onActivityCreated loads a new one.
            stickerSets.clear();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.f("WHAT", "OnActivityCreated");

        /* locate ListView from the layout */
        list = (OverScrollListView) getView().findViewById(R.id.fragment_messages_listView);

        // The adapter stays empty until StickerLoaderTask delivers the sets in onPostExecute.
        adapter = new StickerSetAdapter(getActivity());

        list.setAdapter(adapter);

        /* open the selected sticker set thru ListView's OnItemClickListener */
        list.setOnItemClickListener(this);

        searchViewHolder = (RelativeLayout) getView().findViewById(R.id.layout_search_linearlayout);
        // The layout's search row is hidden for this list.
        searchViewHolder.setVisibility(View.GONE);

        loaderTask = new StickerLoaderTask();
        // The empty-string argument is not read by doInBackground.
        AsyncTaskExecutionHelper.executeParallel(loaderTask, "");
    }

    private class StickerLoaderTask extends AsyncTask<Object, Object, Object> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created and shown on the main thread before the background load begins.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading stickers... ");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                Logger.d("stickerSets != null ? " + ((stickerSets != null) ? true : false));
                // Runs off the main thread and replaces the shared field that onPostExecute later
                // reads and passes to the adapter.
                if (stickerSets != null) {
                    stickerSets.clear();
                }

                stickerSets = StickerUtils.getStickersFromAssets(getActivity(), false);
            } catch (Exception e) {
                // On failure, stickerSets keeps its earlier value, possibly null. The size call in
                // onPostExecute then throws and is caught there.
                Logger.e("Exception", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // A null activity or list here ends in the catch. The dialog is still dismissed below.
            try {
                if (adapter != null && !getActivity().isFinishing()) {

                    Logger.d("WHAT", "StickerSets Size: " + stickerSets.size());
                    adapter.setItems(stickerSets);
                    adapter.notifyDataSetChanged();

                    // The dialog is dismissed here while the activity is alive, and otherwise
                    // below.
                    if (!getActivity().isFinishing() && null != progressDialog) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                Logger.e("Exception", e);
            }
            // Final guard that dismisses the dialog whenever the try block did not, for example
            // when the activity is finishing or an exception was thrown.
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position maps to the adapter item, which is expected to be a StickerSet.
        final StickerSet selectedStickerSet = (StickerSet) adapter.getItem(position);
        openTask = new OpenStickerTask(selectedStickerSet);
        // A new task is started per click and overwrites openTask, so only the latest dialog is
        // reachable from onDestroyView.
        AsyncTaskExecutionHelper.executeParallel(openTask);
    }

    private class OpenStickerTask extends AsyncTask<Object, Void, Object> {

        StickerSet stickerSet;
        ProgressDialog progressDialog;

        public OpenStickerTask(StickerSet stickerSet) {
            this.stickerSet = stickerSet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog shows the set's title while the short background wait runs.
            progressDialog = new ProgressDialog(getSherlockActivity());
            progressDialog.setMessage("Opening " + stickerSet.title + "...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Only a 250 ms pause. An interrupt is ignored, and the task always returns null.
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Starts the details screen only while the fragment is still attached to an activity.
            if (getActivity() != null) {
                Intent stickersIntent = new Intent(getActivity(), StickerDetailsActivity.class);
                stickersIntent.putExtra("sticker_set", stickerSet);
                startActivity(stickersIntent);
            }
            // Dismissed after the details activity has been started, or earlier with the view.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

}
