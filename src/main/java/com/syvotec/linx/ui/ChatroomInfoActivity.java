package com.syvotec.linx.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.MucAsyncTask;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.Affiliate;

/**
 * Room information in action bar tabs: RoomInfoFragment, RoomParticipantsFragment and, once the
 * banned list has been fetched through the service, RoomBannedParticipantsFragment. Each gets this
 * activity's extras as arguments ("room", plus the flag naming the opener).
 */
public class ChatroomInfoActivity extends SherlockFragmentActivity {

	XMPPService mBoundService;
	private boolean mIsBound;

	private ImageFetcher mImageFetcher;

	private Chatroom chatroom;

	private boolean mBannedFetchPending;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((XMPPService.LocalBinder) service).getService();
			// The banned list is fetched once; its tab is added when it arrives.
			if (chatroom.bannedOccupants == null && !mBannedFetchPending) {
				mBannedFetchPending = true;
				AsyncTaskExecutionHelper.executeParallel(new BannedOccupantsTask(mBoundService), chatroom.jid);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
			mIsBound = false;
		}
	};

	/**
	 * Shows its fragment while its tab is selected, keeping it detached otherwise.
	 */
	private class TabListener implements ActionBar.TabListener {
		private final Class<? extends Fragment> clss;
		private Fragment fragment;

		TabListener(Class<? extends Fragment> clss) {
			this.clss = clss;
			// After a re-creation the fragment manager already holds the fragment; it is shown
			// again only when its tab is selected.
			fragment = getSupportFragmentManager().findFragmentByTag(clss.getName());
			if (fragment != null && !fragment.isDetached())
				getSupportFragmentManager().beginTransaction().detach(fragment).commit();
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment == null) {
				Bundle args = new Bundle(getIntent().getExtras());
				args.putParcelable("room", chatroom);
				fragment = Fragment.instantiate(ChatroomInfoActivity.this, clss.getName(), args);
				ft.add(android.R.id.content, fragment, clss.getName());
			} else {
				ft.attach(fragment);
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment != null)
				ft.detach(fragment);
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	private class BannedOccupantsTask extends AsyncTask<String, Void, ArrayList<String>> {
		private final XMPPService service;

		BannedOccupantsTask(XMPPService service) {
			this.service = service;
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> nicks = new ArrayList<String>();
			for (Affiliate affiliate : service.getBannedOccupantsFromRoom(params[0])) {
				if (affiliate.getNick() != null)
					nicks.add(affiliate.getNick());
			}
			return nicks;
		}

		@Override
		protected void onPostExecute(ArrayList<String> nicks) {
			if (isFinishing())
				return;
			chatroom.bannedOccupants = nicks;
			addTab(R.string.chatroom_info_tab_banned, RoomBannedParticipantsFragment.class);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chatroom = getIntent().getParcelableExtra("room");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(chatroom.roomName);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		int imageSize = getResources().getDimensionPixelSize(R.dimen.dp_80);
		mImageFetcher = new ImageFetcher(this, imageSize);
		mImageFetcher.setLoadingRoundedImage(R.drawable.default_chatroom_icon, imageSize);
		mImageFetcher.addImageCache(getSupportFragmentManager(), CoreApplication.getImageCacheParams(this));

		addTab(R.string.chatroom_info_tab_info, RoomInfoFragment.class);
		addTab(R.string.chatroom_info_tab_participants, RoomParticipantsFragment.class);
	}

	private void addTab(int title, Class<? extends Fragment> clss) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new TabListener(clss)));
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(this, XMPPService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	@Override
	protected void onStop() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mImageFetcher.closeCache();
		super.onDestroy();
	}

	public XMPPService getXmppService() {
		return mBoundService;
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	/**
	 * Opens a joined room; a room not joined on the server after all is joined instead.
	 * MucAsyncTask closes this screen once the room is open.
	 */
	public void openChatroom(final Chatroom c) {
		AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(this, MucAsyncTask.MODE_OPEN_ROOM, mBoundService, c.roomName, new Runnable() {
			@Override
			public void run() {
				joinChatroom(c);
			}
		}, null), c.jid);
	}

	/**
	 * Joins the room under the stored username. MucAsyncTask opens it and closes this screen.
	 */
	public void joinChatroom(Chatroom c) {
		AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(this, MucAsyncTask.MODE_JOIN, mBoundService),
				c.jid, JidUtils.getUsername(), c.group.node, c.group.name);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onUserInteraction() {
		// Reset activity updater count down
		UserActivityUpdater.startActivityUpdaterCountDown(this);
		super.onUserInteraction();
	}
}
