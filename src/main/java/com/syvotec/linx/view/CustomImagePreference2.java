/*
 * Preference row for editing a chatroom name and description; every text change is saved at once
 * to the default SharedPreferences under "chatroom_name" and "chatroom_desc". onCreateView
 * inflates the layout and attaches both watchers, then loadData restores the saved text, which
 * fires the watchers again. While hasUserInput is false, each title edit redraws the icon as the
 * first letter in white on a random background. That colour is kept in the color field so it stays
 * stable while typing. Tapping the icon forwards to ButtonOnClickListener, and saveIconToFile
 * writes the current bitmap as a JPEG.
 */
package com.syvotec.linx.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvotec.linx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class CustomImagePreference2 extends Preference
{
	private View rootView;
	private RoundedImageView icon;
	private CustomEditText title;
	private CustomEditText summary;

	private Bitmap iconBitmap;

	private ButtonOnClickListener buttonOnClickListener;

	private String iconBitmapFilePath;
	public ButtonOnClickListener getButtonOnClickListener()
	{
		return buttonOnClickListener;
	}

	public void setButtonOnClickListener(ButtonOnClickListener buttonOnClickListener)
	{
		this.buttonOnClickListener = buttonOnClickListener;
	}

	private SharedPreferences sharedPreferences;
	/**
	 * 0 means no colour chosen yet; getRandomColor always sets full alpha, so it never returns 0.
	 */
	int color;
	private TextWatcher titleTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// The colour is chosen before the change so afterTextChanged already has it.
			if (color == 0)
				color = getRandomColor();
		}

		@Override
		public void afterTextChanged(final Editable s)
		{
			final String titleText = s.toString();
			// commit writes synchronously on every keystroke.
			sharedPreferences.edit().putString("chatroom_name", titleText).commit();
			try
			{
				if (s != null)
				{
					if (s.length() > 0)
					{
						if (!hasUserInput)
						{
							// The posted drawing reads s when it runs, not now; if the title was
							// emptied meanwhile, charAt throws, the catch leaves iconBitmap as it
							// was, and that bitmap is shown again.
							icon.post(new Runnable()
							{
								public void run()
								{
									try
									{
										iconBitmap = drawText(s.charAt(0) + "", color, 300);
									}
									catch (IndexOutOfBoundsException e)
									{
									}
									catch (Exception ex)
									{
									}

									icon.setImageBitmap(iconBitmap);
								}
							});
						}
					}
					else
					{
						// Clearing the colour makes the next first letter get a new random
						// background.
						color = 0;
					}
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	private TextWatcher summaryTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(final Editable s)
		{
			sharedPreferences.edit().putString("chatroom_desc", s.toString()).commit();
		}

	};

	public void setIconBitmapFilePath(String iconBitmapFilePath)
	{
		this.iconBitmapFilePath = iconBitmapFilePath;

	}

	public String getIconBitmapFilePath()
	{
		return iconBitmapFilePath;
	}

	public CustomImagePreference2(Context context)
	{
		super(context);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public CustomImagePreference2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public CustomImagePreference2(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// The base view is discarded; only the inflated layout is returned.
		super.onCreateView(parent);
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = layoutInflater.inflate(R.layout.custom_image_preference2, parent, false);
		icon = (RoundedImageView)rootView.findViewById(R.id.custome_preference_image);
		icon.setImageResource(R.drawable.default_chatroom_icon);
		title = (CustomEditText)rootView.findViewById(R.id.custom_preference_edittext_chatroom_name);
		summary = (CustomEditText)rootView.findViewById(R.id.custom_preference_edittext_desc);

		parent.clearChildFocus(title);
		parent.clearChildFocus(summary);
		title.addTextChangedListener(titleTextWatcher);
		summary.addTextChangedListener(summaryTextWatcher);
		// Runs after the watchers are attached, so setText re-saves the same values and may redraw
		// the icon through the title watcher.
		loadData();
		return rootView;
	}

	private void loadData()
	{
		final String titleText = sharedPreferences.getString("chatroom_name", "");
		String summaryText = sharedPreferences.getString("chatroom_desc", "");
		// A set bitmap takes priority over the generated letter icon.
		if (getIconBitmap() != null)
			icon.setImageBitmap(getIconBitmap());
		else if (titleText.length() > 0)
		{
			if (color == 0)
				color = getRandomColor();
			icon.post(new Runnable()
			{
				public void run()
				{
					try
					{
						icon.setImageBitmap(drawText(titleText.charAt(0) + "", color, 300));
					}
					catch (Exception ignore)
					{

					}
				}
			});
		}
		title.setText(titleText);
		title.requestFocus();
		// Places the cursor at the end of the restored name.
		if (titleText.length() > 0)
			title.setSelection(titleText.length());
		summary.setText(summaryText);
		icon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (buttonOnClickListener != null)
					buttonOnClickListener.onClick();
			}
		});
	}

	public interface ButtonOnClickListener
	{
		public void onClick();
	}

	public Bitmap getIconBitmap()
	{
		return iconBitmap;
	}

	public void setIconBitmap(Bitmap iconBitmap)
	{
		this.iconBitmap = iconBitmap;
		// Asks the hosting list to refresh this preference's view.
		notifyChanged();
	}

	@SuppressLint("DefaultLocale")
	public Bitmap drawText(String text, int color, int size)
	{
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawPaint(paint);

		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "essai.ttf");
		TextPaint tp = new TextPaint(); // use a lighter brush to draw text on
		// your then darkend background
		tp.setColor(Color.WHITE);
		tp.setTypeface(tf);
		// Integer division: a size of 300 gives a text size of 200.
		tp.setTextSize(size * 2 / 3);
		float textWidth = tp.measureText(text.toUpperCase());
		Rect textBounds = new Rect();
		paint.getTextBounds(text, 0, 1, textBounds);

		float xPos = (size - textWidth) / 2;
		// ascent is negative and descent positive, so subtracting their average moves the baseline
		// down to centre the glyph. For example, ascent -180 and descent 45 give 150 + 67.5 =
		// 217.5.
		float ycoord = canvas.getHeight() / 2 - ((tp.descent() + tp.ascent()) / 2);

		canvas.drawText(text.toUpperCase(), xPos, ycoord, tp);
		return bitmap;
	}

	public int getRandomColor()
	{
		Random rnd = new Random();
		return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
	}

	/**
	 * When true, title edits no longer regenerate the icon.
	 */
	private boolean hasUserInput;

	public boolean hasUserInput()
	{
		return hasUserInput;
	}

	public void setHasUserInput(boolean hasUserInput)
	{
		this.hasUserInput = hasUserInput;
	}

	/**
	 * Does nothing without a bitmap; otherwise it writes "Chatroom_<millis>.jpg" at quality 80 to
	 * the public Pictures folder. Write errors are swallowed, the caller gets no result, and
	 * iconBitmapFilePath is left unchanged.
	 */
	public void saveIconToFile()
	{
		if (getIconBitmap() != null)
		{
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			path.mkdirs();
			String filename = "Chatroom_" + System.currentTimeMillis() + ".jpg";
			File file = new File(path, filename);

			FileOutputStream os = null;
			try
			{
				os = new FileOutputStream(file);
				getIconBitmap().compress(Bitmap.CompressFormat.JPEG, 80, os);
			}
			catch (Exception e)
			{

			}
			finally
			{
				// The stream is closed even when compress fails.
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
}
