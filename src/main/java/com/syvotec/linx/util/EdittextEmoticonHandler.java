package com.syvotec.linx.util;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.syvotec.linx.util.emoji.EmojioneUtils;

/**
 * Shows emoji shortnames (":smile:") typed or inserted into a message EditText as their small
 * emoji images, and reports every change of the text to a listener. The text itself keeps the
 * shortnames, so what is sent is plain text.
 */
public class EdittextEmoticonHandler {

	public interface onTextChangeListener {
		void onTextChanged(CharSequence text);
	}

	private final EditText mEditText;
	private onTextChangeListener mTextListener;

	private final TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Spans do not change the text, so setting them here does not call this watcher again.
		 * The old spans are dropped first, since an edit may have broken the shortname under one.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
				s.removeSpan(span);
			}
			Spannable smiled = TextFormatter.getSmiledText(mEditText.getContext(), s.toString(), 0, 0,
					"", EmojioneUtils.EmojiSize.SMALL);
			for (ImageSpan span : smiled.getSpans(0, smiled.length(), ImageSpan.class)) {
				s.setSpan(span, smiled.getSpanStart(span), smiled.getSpanEnd(span),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (mTextListener != null) {
				mTextListener.onTextChanged(s);
			}
		}
	};

	public EdittextEmoticonHandler(EditText editText) {
		mEditText = editText;
		mEditText.addTextChangedListener(mTextWatcher);
	}

	public void setTextListener(onTextChangeListener listener) {
		mTextListener = listener;
	}

	/**
	 * Puts the text (an emoji shortname) in place of the selection, or at the cursor; the cursor
	 * ends up after it.
	 */
	public void insert(String text) {
		Editable editable = mEditText.getText();
		int start = Math.max(mEditText.getSelectionStart(), 0);
		int end = Math.max(mEditText.getSelectionEnd(), 0);
		editable.replace(Math.min(start, end), Math.max(start, end), text);
	}
}
