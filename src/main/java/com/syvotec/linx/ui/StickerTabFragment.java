/*
 * Builds a tabbed picker of emoji categories and sticker sets in a ViewPager, with a clickable
 * strip of tab icons and a store button. onActivityCreated creates the TabsAdapter and starts
 * StickerLoaderTask. The task builds one argument Bundle per tab in the background and publishes
 * each as progress, so tabs are added one at a time on the UI thread, emoji categories first and
 * then sticker sets. TabsAdapter keeps its tab list, the icon views in rootView and the pager
 * pages in the same index order. The static tab-selected listener is shared by every instance of
 * the fragment.
 */
package com.syvotec.linx.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.StickerSet;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.ui.adapter.GridAdapter;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StickerUtils;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.emoji.EmojioneUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class StickerTabFragment extends SherlockFragment
{
	TabsAdapter mTabsAdapter;

	ViewPager mViewPager;

	/**
	 * Mode values stored under KEY_MODE in each tab Bundle; the loader, onProgressUpdate and
	 * addTab all switch on them, and a Bundle without KEY_MODE reads 0 and matches neither.
	 */
	private static final int STICKER_MODE = 1;
	private static final int EMOJI_MODE = 2;

	private static final String KEY_MODE = "mode";
	private static final String KEY_BITMAP = "bitmap";
	private static final String KEY_EMOJI_HEADER = "emoji_header";
	public static final String KEY_EMOJIS = "emojis";

	/**
	 * Static, so the last loaded list outlives a single fragment instance; each run of
	 * doInBackground overwrites it.
	 */
	private static ArrayList<StickerSet> stickerSets;

	private Bundle bundle;

	private ViewGroup rootView;

	private RelativeLayout storeTab;

	protected GridAdapter.OnStickerItemSelectedListener listener = null;
	protected EmoticonsFragment.OnEmojiSelectedListener emoticonsListener = null;

	public void setOnItemSelectedListener(GridAdapter.OnStickerItemSelectedListener listener)
	{
		this.listener = listener;
	}

	public void setEmoticonsListener(EmoticonsFragment.OnEmojiSelectedListener emoticonsListener)
	{
		this.emoticonsListener = emoticonsListener;
	}

	// The listener we are to notify when a tab is selected
	private static onStickerTabSelectedListener onStickerTabSelectedListener = null;

	/**
	 * Interface notified when a sticker tab other than the first one is selected.
	 */
	public interface onStickerTabSelectedListener
	{
		/**
		 * Tabs Containers should perform the actions in this method on tab selected.
		 */
		public void onStickerTabSelected();
	}

	public onStickerTabSelectedListener getOnStickerTabSelectedListener()
	{
		return onStickerTabSelectedListener;
	}

	@SuppressWarnings("static-access")
	public void setOnStickerTabSelectedListener(onStickerTabSelectedListener onStickerTabSelectedListener)
	{
		// Assigns the static field, so setting it through one instance replaces the listener for
		// all instances.
		this.onStickerTabSelectedListener = onStickerTabSelectedListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The arguments are kept for onActivityCreated, where an optional "contact" parcelable
		// decides which sticker assets are loaded.
		this.bundle = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_sticker_tabs, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// These views are looked up before TabsAdapter is built, because its constructor binds
		// itself to the pager and addTab puts icon views into rootView.
		this.rootView = (ViewGroup) getView().findViewById(R.id.activity_messaging_root_view);

		this.mViewPager = (ViewPager) getView().findViewById(R.id.pager);

		storeTab = (RelativeLayout) getView().findViewById(R.id.store_tab);
		storeTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent storeIntent = new Intent(getActivity(), StickerShopActivity.class);
				startActivity(storeIntent);
			}
		});

		this.mTabsAdapter = new TabsAdapter(this.mViewPager, this.rootView);

		Contact contact = null;

		if (this.bundle != null)
		{
			contact = this.bundle.getParcelable("contact");
		}

		// Whether a contact is present is passed on as a flag to getStickersFromAssets; the empty
		// string is the task's only parameter and doInBackground does not read it.
		AsyncTaskExecutionHelper.executeParallel(new StickerLoaderTask(contact), "");
	}

	@Override
	public void onDestroyView()
	{
		// Drawables are released while the view hierarchy still exists, before super tears it
		// down.
		ImageUtils.unbindDrawables(getView());
		super.onDestroyView();
	}

	/**
	 * Loads tab data off the UI thread; every tab reaches the adapter through publishProgress, and
	 * onPostExecute runs only after all of them are published.
	 */
	private class StickerLoaderTask extends AsyncTask<Object, Object, Object>
	{
		Contact contact;

		public StickerLoaderTask(Contact contact)
		{
			this.contact = contact;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				// Emoji tabs are built only when TextFormatter reports enabled; each non-empty
				// category gives one tab, in enum order.
				if (TextFormatter.isEnabled())
				{
					EmojioneUtils.EmojiCategory[] emojiCategories = EmojioneUtils.EmojiCategory.values();
					int emojiCategoryLength = emojiCategories.length;

					if (emojiCategoryLength > 0)
					{
						for (EmojioneUtils.EmojiCategory emojiCategory : emojiCategories)
						{
							// Copied into a LinkedHashMap so the category's order is kept and the
							// map can go into the Bundle as a Serializable.
							LinkedHashMap<String, Integer> emojis = new LinkedHashMap<String, Integer>(EmojioneUtils.getEmojiCategory(emojiCategory, EmojioneUtils.EmojiSize.NORMAL));

							if (emojis != null && !emojis.isEmpty())
							{
								Bundle args = new Bundle();
								args.putSerializable(KEY_EMOJIS, emojis);
								args.putInt(KEY_MODE, EMOJI_MODE);

								// The first emoji of the category is used as the tab icon
								args.putInt(KEY_EMOJI_HEADER, emojis.values().iterator().next().intValue());

								publishProgress(args);
							}
						}
					}
				}

				// At this point stickerSets still names the static field, so this logs whether an
				// earlier load left a list.
				Logger.d("stickerSets != null ? " + (stickerSets != null));

				ArrayList<StickerSet> stickerSets = StickerUtils.getStickersFromAssets(getActivity(), contact != null);
				StickerTabFragment.stickerSets = stickerSets;

				if (stickerSets != null && stickerSets.size() > 0)
				{
					for (int i = 0; i < stickerSets.size(); i++)
					{
						Bundle args;
						StickerSet stickerSet = stickerSets.get(i);

						args = new Bundle();

						args.putParcelable("sticker_set", stickerSet);

						Logger.d("(bundle != null) ? " + ((bundle != null)));

						if (contact != null)
						{
							args.putParcelable("contact", contact);
						}

						// A set with no filenames gets no KEY_MODE, so its Bundle reads mode 0 and
						// onProgressUpdate adds no tab for it.
						if (stickerSet.filenames.length > 0)
						{
							String resourseTabIconFilename = null;
							int filenameIndex = 0;
							
							// Picks the first filename that does not contain "frame" as the tab
							// icon; for filenames {"frame_a", "cat"} it yields "cat".
							while (filenameIndex < stickerSet.filenames.length)
							{
								String filename = stickerSet.filenames[filenameIndex];
								if (!filename.contains("frame"))
								{
									resourseTabIconFilename = filename;
									break;
								}
								filenameIndex++;
							}

							int size = CoreApplication.getContext().getResources().getDimensionPixelSize(R.dimen.dp_40);

							// The icon path is built from the set's root and the sticker items
							// folder, and decoded to a square of the dp_40 dimension in pixels.
							Bitmap bitmap = ImageUtils.getBitmapFromAsset(CoreApplication.getContext(), StickerUtils.STICKER_ROOT_DIR + "/" + stickerSet.root + "/" + StickerUtils.STICKER_ITEMS_DIR + "/" + resourseTabIconFilename, size, size);

							args.putParcelable(KEY_BITMAP, bitmap);
							args.putInt(KEY_MODE, STICKER_MODE);
						}

						publishProgress(args);
					}
				}

				return null;
			}
			catch (Exception e)
			{
				// A failure stops further loading; tabs already published stay, and onPostExecute
				// still runs.
				Logger.e("Exception", e);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);

			if (values != null)
			{
				try
				{
					if (values.length > 0 && values[0] instanceof Bundle)
					{
						Bundle args = (Bundle) values[0];
						// The mode decides which page fragment class the tab gets; the whole
						// Bundle becomes that fragment's arguments.
						int mode = args.getInt(KEY_MODE);

						switch (mode)
						{
							case STICKER_MODE:
								mTabsAdapter.addTab(StickerDetailsFragment.class, args);
								break;
							case EMOJI_MODE:
								mTabsAdapter.addTab(EmoticonsFragment.class, args);
								break;
							default:
								break;
						}
					}
				}
				catch (Exception e)
				{
					Logger.e("Exception", e);
				}
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);

			try
			{
				// Marks the first tab selected once all tabs are in; position 0 does not fire the
				// tab-selected listener. With no tabs, getChildAt(0) is null and the resulting
				// exception is logged below.
				mTabsAdapter.onPageSelected(0);
			}
			catch (Exception e)
			{
				Logger.e("Exception", e);
			}
		}
	}

	/**
	 * Pager adapter and page-change listener in one; each addTab appends a TabInfo and an icon
	 * view, so index i of mTabs, child i of rootView and page i refer to the same tab.
	 */
	public class TabsAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
	{
		private final Context mContext;

		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		private final ViewPager mViewPager;

		private final ViewGroup rootView;

		private HorizontalScrollView rootViewHorizontalScrollViewContainer;

		final class TabInfo
		{
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> _class, Bundle _args)
			{
				clss = _class;
				args = _args;
			}
		}

		public TabsAdapter(ViewPager pager, ViewGroup rootViewGroup)
		{
			// Uses the child fragment manager because the pages are fragments nested inside this
			// fragment.
			super(getChildFragmentManager());
			mContext = getActivity();
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			rootView = rootViewGroup;

			// Found through the outer fragment's view, so the adapter can only be created after
			// onCreateView has returned a view.
			rootViewHorizontalScrollViewContainer = (HorizontalScrollView) getView().findViewById(R.id.activity_messaging_horizontal_scrollview);
		}

		public void addTab(Class<? extends Fragment> clss, Bundle args)
		{
			TabInfo info = new TabInfo(clss, args);
			mTabs.add(info);

			RelativeLayout newView = (RelativeLayout) ((Activity) mContext).getLayoutInflater().inflate(R.layout.layout_sticker_tab, this.rootView, false);

			// The tag holds the tab's index, which the click listener reads back to switch the
			// pager to that page.
			newView.setTag(Integer.valueOf(mTabs.size() - 1));

			ImageView imageView = (ImageView) newView.findViewById(R.id.imageView1);

			if (args != null)
			{
				int mode = args.getInt(KEY_MODE);

				switch (mode)
				{
					case STICKER_MODE:
						Bitmap b = args.getParcelable(KEY_BITMAP);

						if (b != null)
						{
							imageView.setImageBitmap(b);
						}
						break;
					case EMOJI_MODE:
						int space = mContext.getResources().getDimensionPixelSize(R.dimen.dp_5);
						int imageResHeader = args.getInt(KEY_EMOJI_HEADER);

						// KEY_EMOJI_HEADER holds the first emoji's value, used as a drawable
						// resource id; a 0 or missing value falls back to a fixed emoji drawable.
						if (imageResHeader != 0)
						{
							imageView.setImageResource(imageResHeader);
						}
						else
						{
							imageView.setImageResource(R.drawable.emo_1f604);
						}
						imageView.setPadding(space, space, space, space);
						break;
					default:
						break;
				}
			}

			newView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mViewPager.setCurrentItem((Integer) v.getTag());
				}
			});

			rootView.addView(newView);

			// Lets the pager pick up the new count; getItem is called only for pages the pager
			// needs.
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			TabInfo info = mTabs.get(position);
			// Each page is created from the stored class and args; the listeners are taken from
			// the outer fragment at the moment the page is created.
			Fragment fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);

			if (fragment instanceof StickerDetailsFragment)
			{
				((StickerDetailsFragment) fragment).setOnItemSelectedListener(listener);
			}
			else if (fragment instanceof EmoticonsFragment)
			{
				((EmoticonsFragment) fragment).setOnEmojiSelectedListener(emoticonsListener);
			}

			return fragment;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			// Scroll the tab strip so that the tab of the current page is centered when it is cut off
			try
			{
				if (rootViewHorizontalScrollViewContainer == null || rootView == null)
				{
					return;
				}

				Rect hsviewRect = new Rect();

				rootViewHorizontalScrollViewContainer.getHitRect(hsviewRect);

				View v = rootView.getChildAt(position);

				if (v != null)
				{
					rootViewHorizontalScrollViewContainer.getHitRect(hsviewRect);

					// Scrolls only when the tab is not visible at all or is narrower on screen
					// than its full width.
					if (!v.getLocalVisibleRect(hsviewRect) || hsviewRect.width() < v.getWidth())
					{
						int scrollX = rootViewHorizontalScrollViewContainer.getWidth();
						// Centers the tab in the container: with a 400 px container, tab left 600
						// and width 80, scrollPos is 600 - (400 - 80) / 2 = 440, so the tab sits
						// at 160 to 240 on screen.
						int scrollPos = v.getLeft() - (scrollX - v.getWidth()) / 2;
						rootViewHorizontalScrollViewContainer.scrollTo(scrollPos, 0);
					}
				}
			}

			catch (Exception e)
			{
				// Layout errors while scrolling are printed and ignored, so paging continues.
				e.printStackTrace();
			}
		}

		@Override
		public void onPageSelected(int position)
		{
			// The listener is skipped for the first tab and called for every other position.
			if (position != 0 && getOnStickerTabSelectedListener() != null)
			{
				getOnStickerTabSelectedListener().onStickerTabSelected();
			}
			onPageSelectedFix(position);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		/**
		 * Selects the child at position and clears the rest, so one icon shows as selected;
		 * position must be a valid child index or getChildAt returns null.
		 */
		public void onPageSelectedFix(int position)
		{
			// update selected state of rootview children
			rootView.getChildAt(position).setSelected(true);
			for (int i = 0; i < rootView.getChildCount(); i++)
			{
				if (i != position)
				{
					rootView.getChildAt(i).setSelected(false);
				}
			}
		}
	}
}
