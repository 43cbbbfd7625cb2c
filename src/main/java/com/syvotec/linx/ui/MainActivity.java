package com.syvotec.linx.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.SmsContentObserver;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.ChatroomsActivityUpdater;
import com.syvotec.linx.service.ContactsQueryService;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.FeedbackThisApp;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.RateThisApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen, reached from the splash, intro and login screens. Action-bar tabs page a
 * ViewPager: messages (MessageThreadFragment), contacts (ContactsFragment), chat rooms
 * (ChatroomCategoriesFragment, which opens ChatroomListActivity per category), more
 * (MoreFragment), and the LinxMatch lists that share the messages list (HeartLinksFragment and
 * HeartLinxInboxFragment). A notification tap made while this screen was not running arrives here
 * with the notification's extras, which are handed on to the screen they name. While it lives it
 * watches the SMS provider for messages sent through Linx and keeps XMPPService bound for its
 * fragments.
 */
public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	/**
	 * True from onCreate to onDestroy. XMPPService opens a notification's screen directly while
	 * this is set, and this activity otherwise.
	 */
	public static boolean isRunning = false;

	private static final int TAB_MESSAGES = 0;
	private static final int TAB_CONTACTS = 1;
	private static final int TAB_CHATROOMS = 2;
	private static final int TAB_MORE = 3;
	private static final int TAB_HEARTLINKS = 4;
	private static final int TAB_HEARTLINX_INBOX = 5;

	private ActionBar actionBar;
	private ViewPager viewPager;
	private SmsContentObserver smsContentObserver;

	private XMPPService mBoundService;
	private boolean mIsBound;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((XMPPService.LocalBinder) service).getService();
			Logger.d("Service connected <status> " + mBoundService.getConnectionStatus());
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
			mIsBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		isRunning = true;
		// The intro has been seen (or skipped) once the home screen is reached.
		CoreApplication.putPrefsValue("first_time", false);

		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		viewPager = (ViewPager) findViewById(R.id.activity_main_pager);
		viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		actionBar.addTab(actionBar.newTab().setText(R.string.tab_messages).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_contacts).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.chat_rooms).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_more).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.pref_heart_links).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_heartlinx_inbox).setTabListener(this));

		// SMS sent through Linx (or its gateway) are copied from the inbox into the conversations.
		smsContentObserver = new SmsContentObserver(new Handler());
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true,
				smsContentObserver);

		// Contacts upload asked for on the profile screen (or in settings), not yet done.
		if (CoreApplication.getBooleanPrefsValue(CoreApplication.PREF_KEY_ABM, false)
				&& !CoreApplication.isABMServiceRunning(this)) {
			startService(new Intent(this, ContactsQueryService.class));
		}

		// SMS is the offline route until the server has stored it once.
		if (!CoreApplication.getBooleanPrefsValue(CoreApplication.PREF_KEY_OFFLINE_ROUTE_DEFAULT, false)) {
			RestUtil.setOfflineRouteSettings(this);
		}

		if (savedInstanceState == null) {
			openNotificationTarget(getIntent());
			// The splash screen counts the launches; the questions are asked here, one at a time.
			if (!RateThisApp.showRateDialogIfNeeded(this)) {
				FeedbackThisApp.showFeedbackDialogIfNeeded(this);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openNotificationTarget(intent);
	}

	/**
	 * Opens the screen a notification names: a conversation ("contact", with "free_sms"), a room
	 * list category ("get_rooms", the invitations) or a room ("chatroom"). Any other intent opens
	 * nothing.
	 */
	private void openNotificationTarget(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		Class<?> target;
		if (extras.containsKey("contact")) {
			target = MessagingActivity1.class;
		} else if (extras.containsKey("get_rooms")) {
			target = ChatroomListActivity.class;
		} else if (extras.containsKey("chatroom")) {
			target = ChatroomActivity2.class;
		} else {
			return;
		}
		Intent targetIntent = new Intent(this, target);
		targetIntent.setData(intent.getData());
		targetIntent.putExtras(extras);
		startActivity(targetIntent);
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
		mBoundService = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(smsContentObserver);
		isRunning = false;
		super.onDestroy();
	}

	/**
	 * The bound service, or null while not bound.
	 */
	public XMPPService getXmppService() {
		return mBoundService;
	}

	/**
	 * Shows the number of unread messages on the messages tab; 0 shows the plain title.
	 */
	public void updateMessageTabCount(int n) {
		ActionBar.Tab tab = actionBar.getTabAt(TAB_MESSAGES);
		if (n > 0) {
			tab.setText(getString(R.string.tab_messages_count, n));
		} else {
			tab.setText(R.string.tab_messages);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onUserInteraction() {
		// Every touch or key restarts the activity-updater countdown.
		UserActivityUpdater.startActivityUpdaterCountDown(this);
		super.onUserInteraction();
	}

	/**
	 * One fragment per tab, in tab order.
	 */
	private static class TabsAdapter extends FragmentPagerAdapter {

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case TAB_MESSAGES:
				return new MessageThreadFragment();
			case TAB_CONTACTS:
				return new ContactsFragment();
			case TAB_CHATROOMS:
				return new ChatroomCategoriesFragment();
			case TAB_HEARTLINKS:
				return new HeartLinksFragment();
			case TAB_HEARTLINX_INBOX:
				return new HeartLinxInboxFragment();
			default:
				return new MoreFragment();
			}
		}

		@Override
		public int getCount() {
			return TAB_HEARTLINX_INBOX + 1;
		}
	}

	/**
	 * The chat rooms tab: the fixed categories of ChatroomListActivity followed by the categories
	 * found on the chat service (ChatroomFragmentContentLoader). A tap opens ChatroomListActivity
	 * on that category; the search item opens ChatroomsSearchActivity. While shown it keeps the
	 * periodic category discovery (ChatroomsActivityUpdater) going.
	 */
	public static class ChatroomCategoriesFragment extends SherlockListFragment implements
			LoaderManager.LoaderCallbacks<Object> {

		private static final List<String> FIXED_CATEGORIES = Arrays.asList("Active", "Invitations",
				"My Chat Rooms");
		private static final int MENU_SEARCH = 1;

		private ArrayAdapter<String> adapter;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setHasOptionsMenu(true);
			adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
					new ArrayList<String>(FIXED_CATEGORIES));
			setListAdapter(adapter);
			getLoaderManager().initLoader(0, null, this);
		}

		@Override
		public void onResume() {
			super.onResume();
			ChatroomsActivityUpdater.getInstance().startActivityUpdaterCountDown(getActivity());
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Intent intent = new Intent(getActivity(), ChatroomListActivity.class);
			intent.putExtra("get_rooms", adapter.getItem(position));
			startActivity(intent);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search)
					.setIcon(R.drawable.ic_action_search)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == MENU_SEARCH) {
				startActivity(new Intent(getActivity(), ChatroomsSearchActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public Loader<Object> onCreateLoader(int id, Bundle args) {
			return new ChatroomFragmentContentLoader(getActivity());
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onLoadFinished(Loader<Object> loader, Object data) {
			adapter.clear();
			for (String category : FIXED_CATEGORIES) {
				adapter.add(category);
			}
			for (String category : (ArrayList<String>) data) {
				if (!FIXED_CATEGORIES.contains(category)) {
					adapter.add(category);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Object> loader) {
		}
	}
}
