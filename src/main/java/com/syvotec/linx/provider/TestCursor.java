package com.syvotec.linx.provider;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.syvotec.linx.util.Logger;

/**
 * Cursor handed out by CoreDatabase.query. It wraps the query cursor unchanged and, to trace cursor
 * leaks, remembers where it was opened: a cursor that is garbage collected without having been
 * closed logs that place.
 */
public class TestCursor extends CursorWrapper {

	private final Throwable openedAt = new Throwable("cursor opened here");
	private boolean closed;

	public TestCursor(Cursor c) {
		super(c);
	}

	@Override
	public void close() {
		closed = true;
		super.close();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (!closed) {
				Logger.e("TestCursor", "cursor finalized without close()", openedAt);
			}
		} finally {
			super.finalize();
		}
	}
}
