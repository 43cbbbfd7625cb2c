/*
 * Computes the elapsed milliseconds between two dates.
 */
package com.syvotec.linx.util;

import java.util.Date;

public class DateUtils {
	
	/**
	 * Returns current minus target, so 1000 and 4000 give 3000; a null date gives 0.
	 */
	public static long getInterval(Date target, Date current) {
		long interval = 0;
		Logger.d("target: "+target+" current: "+current);
		if (target != null && current != null) {
			long lastUpdateMilli = target.getTime();
			long currentMilli = current.getTime();
			interval = (currentMilli - lastUpdateMilli);
		}

		return interval;
	}
}
