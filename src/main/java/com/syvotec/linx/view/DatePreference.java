package com.syvotec.linx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.syvotec.linx.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Preference that picks a date in a dialog with a DatePicker. The date is stored as a string in
 * {@link #formatter()} form ("yyyy-MM-dd", the form the profile "dob" uses), shown as the summary
 * in {@link #summaryFormatter()} form, and handed to the OnDateChangedListener when the dialog is
 * confirmed.
 */
public class DatePreference extends DialogPreference {

    private DatePicker datePicker;
    private OnDateChangedListener onDateChangedListener;

    public interface OnDateChangedListener {
        /** @param date the confirmed date in {@link DatePreference#formatter()} form */
        void onDateChanged(String date);
    }

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stored form, e.g. "1990-03-05". It also parses unpadded dates such as "1990-3-5". */
    public static SimpleDateFormat formatter() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /** The shown form, e.g. "March 05, 1990" in an English locale. */
    public static SimpleDateFormat summaryFormatter() {
        return new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        this.onDateChangedListener = onDateChangedListener;
    }

    @Override
    protected View onCreateDialogView() {
        datePicker = new DatePicker(getContext());
        return datePicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The picker starts at the stored date, or at today when none can be read.
        Calendar calendar = Calendar.getInstance();
        String stored = getPersistedString(null);
        if (!TextUtils.isEmpty(stored)) {
            try {
                calendar.setTime(formatter().parse(stored));
            } catch (ParseException e) {
                Logger.e("", e);
            }
        }
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            datePicker.clearFocus();
            Calendar calendar = Calendar.getInstance();
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            String date = formatter().format(calendar.getTime());
            if (callChangeListener(date)) {
                persistString(date);
                setSummary(summaryFormatter().format(calendar.getTime()));
                if (onDateChangedListener != null) {
                    onDateChangedListener.onDateChanged(date);
                }
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }
}
