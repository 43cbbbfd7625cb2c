/*
 * Shows the heart-links inbox as a list of message threads, colored from stored display
 * preferences, with a search bar hidden until the user overscrolls past the top. The list is
 * filled from two threads built in code and drawn by MessageThreadListAdapter in its heart-links
 * mode. Tapping a row opens MessagingActivity1 in heart-link mode for the contact who sent that
 * thread's latest message.
 */
package com.syvotec.linx.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvotec.linx.R;
import com.syvotec.linx.api.ChatMessage;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.MessageThread;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.ui.adapter.MessageThreadListAdapter;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.OverScrollListView;

import java.util.ArrayList;

public class HeartLinxInboxFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	private SharedPreferences sharedPreferences;
	OverScrollListView list;
	CustomEditText searchEditText;
	RelativeLayout searchViewHolder;
	MessageThreadListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_messages, container, false);
	}

	/**
	 * Runs after onCreateView has returned the inflated layout, so the getView() lookups here find
	 * their views.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		list = (OverScrollListView) getView().findViewById(R.id.fragment_messages_listView);
		// Falls back to the app's default divider color when none has been saved.
		int list_item_divider_bgcolor = sharedPreferences.getInt("display_list_row_items_divider_background_color", CoreApplication.getDefaultColorOrDrawableResource("display_list_row_items_divider_background_color"));
		list.setDivider(new ColorDrawable(list_item_divider_bgcolor));
		list.setDividerHeight(1);
		list.setOnItemClickListener(this);

		adapter = new MessageThreadListAdapter(getActivity(), getDummyMessages(), MessageThreadListAdapter.MODE_HEARTLINKS);
		list.setAdapter(adapter);

		int list_bg_color = sharedPreferences.getInt("display_background_color", getResources().getColor(R.color.light_gray2));
		int height = list.getDividerHeight();
		list.setBackgroundColor(list_bg_color);
		list.setDivider(new ColorDrawable(list_item_divider_bgcolor));
		list.setDividerHeight(height);

		searchViewHolder = (RelativeLayout) getView().findViewById(R.id.layout_search_linearlayout);
		searchEditText = (CustomEditText) getView().findViewById(R.id.search_edittext);
		searchEditText.setHint(getString(R.string.search_messages_hint));

		// The bar starts hidden. Below API 9 no overscroll callback is installed, so it is shown
		// right away instead.
		searchViewHolder.setVisibility(View.GONE);

		if (Build.VERSION.SDK_INT >= 9) {
			list.setOverScrollListener(new OverScrollListView.OverScrollListener() {
				@Override
				public void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
					// Reveals search only when pulled at the very top: scrollY below 1 and the
					// first row visible. Nothing here hides it again once shown.
					if (scrollY < 1 && list.getFirstVisiblePosition() == 0) {
						searchViewHolder.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			searchViewHolder.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds two threads from three contacts. The first holds two messages and points at the
	 * second as its latest; the second holds one. Each thread reports one notification.
	 */
	private ArrayList<MessageThread> getDummyMessages() {
		ArrayList<MessageThread> messageThreads = new ArrayList<MessageThread>();

		Contact c1 = new Contact();
		c1.displayname = "Alex";

		Contact c2 = new Contact();
		c2.displayname = "sam";

		Contact c3 = new Contact();
		c3.displayname = "Jordan";

		ArrayList<ChatMessage> messages1 = new ArrayList<ChatMessage>();
		ChatMessage chatM1 = new ChatMessage();
		chatM1.from = c2;
		chatM1.content = "Hello :)";
		chatM1.timeStamp = "April 7";

		messages1.add(chatM1);

		ChatMessage chatM2 = new ChatMessage();
		chatM2.from = c1;
		chatM2.content = "How's the weather?";
		chatM2.timeStamp = "April 7";

		messages1.add(chatM2);

		MessageThread m1 = new MessageThread();

		m1.messages = messages1;
		m1.chatMessage = chatM2;
		m1.notificationCount = 1;

		messageThreads.add(m1);

		ArrayList<ChatMessage> messages2 = new ArrayList<ChatMessage>();
		ChatMessage chatM3 = new ChatMessage();
		chatM3.from = c3;
		chatM3.content = "How are you doing?";
		chatM3.timeStamp = "April 8";

		messages2.add(chatM3);

		MessageThread m2 = new MessageThread();

		m2.messages = messages2;
		m2.chatMessage = chatM3;
		m2.notificationCount = 1;

		messageThreads.add(m2);

		return messageThreads;
	}

	/**
	 * Passes only the sender of the thread's chatMessage; for the first built thread that is the
	 * sender of its second message.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Intent heartLinxMessaging = new Intent(getActivity(), MessagingActivity1.class);
		heartLinxMessaging.putExtra("messaging_mode", MessagingActivity1.MODE_HEARTLINK);
		heartLinxMessaging.putExtra("contact", ((MessageThread) adapter.getItem(position)).chatMessage.from);
		startActivity(heartLinxMessaging);
	}

}
