/*
 * Hosts SearchUsersFragment and adds the user the fragment picks as a contact through a bound
 * XMPPService. The service is bound in onStart and unbound in onStop, and mBoundService holds it
 * while it is connected. The add callback turns the uid into an account with JidUtils.getAccount
 * and runs XmppTask on it in parallel. It then shows a toast and finishes. Each user interaction
 * also restarts the UserActivityUpdater countdown.
 */
package com.syvotec.linx.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.xmpp.util.JidUtils;

public class SearchUsersActivity extends SherlockFragmentActivity
{
	
	private ActionBar actionBar;
	
	/**
	 * Records that bindService was called, so doUnbindService unbinds at most once per bind.
	 */
	private boolean mIsBound = false;
	/**
	 * Null until onServiceConnected and again after a disconnect; XmppTask does nothing while it
	 * is null.
	 */
	private XMPPService mBoundService;
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mBoundService = ((XMPPService.LocalBinder) service).getService();
			Logger.d("Service connected");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never see this happen.
			mBoundService = null;
			Logger.d("Service disconnected");
		}
	};
	
	/**
	 * Adds the first parameter as a buddy through the bound service off the main thread; a missing
	 * service, no parameters or an empty id skip the call, and exceptions are only logged.
	 */
	private class XmppTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				if (mBoundService != null && params!=null && params.length > 0)
				{	
					String userId = params[0];
					if (!TextUtils.isEmpty(userId))
					{
						Logger.d(userId);
						mBoundService.addBuddy(userId);
					}
				}		
				
			}
			catch (Exception e)
			{
				Logger.e("Exception", e);
			}

			return null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(getString(R.string.search));
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// A fragment the framework restored into the content container is reused and only a new
		// one is added; the listener is set on either, so a restored fragment calls back into this
		// instance.
		SearchUsersFragment fragment = (SearchUsersFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		boolean isNewFragment = fragment == null;
		if (isNewFragment)
		{
			fragment = new SearchUsersFragment();
		}
		fragment.setAddButtonClickListener(new SearchUsersFragment.onAddButtonClickListener()
		{
			
			@Override
			public void onAddButtonClick(final String uid )
			{
				// The toast and finish happen right away, without waiting for the background add
				// to complete.
				AsyncTaskExecutionHelper.executeParallel(new XmppTask(), new String[] { JidUtils.getAccount(uid) });
				CoreApplication.showCenteredToast(SearchUsersActivity.this, getString(R.string.buddy_added_to_contacts), Toast.LENGTH_LONG);
				SearchUsersActivity.this.finish();
			}
		});
		
		if (isNewFragment)
		{
			transaction.add(android.R.id.content, fragment);
		}
		transaction.commit();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Binding in onStart and unbinding in onStop ties the service connection to the activity's
		// visible lifetime.
		doBindService();
	}
	
	@Override
	protected void onStop()
	{
		 doUnbindService();
		 super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home :
				onBackPressed();
				break;
		}
		// Home first finishes through onBackPressed, then still passes the item to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		// The reverse slide animations mirror the ones applied in onCreate.
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
	}
	
	void doBindService()
	{
		Intent intent = new Intent(this, XMPPService.class);
		bindService(intent, mConnection,Context.BIND_AUTO_CREATE);
		// mIsBound is set right after bindService is called.
		mIsBound = true;
	}

	void doUnbindService()
	{
		if (mIsBound)
		{
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}


	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// Every touch or key event restarts the countdown below.
		Logger.d("");
		// Resets the UserActivityUpdater
		UserActivityUpdater.startActivityUpdaterCountDown(this);
	}
}
