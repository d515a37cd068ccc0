/*
 * Shows a DatePickerDialog preset to a stored year, month and day and reports the chosen date to
 * the listener passed at construction. Callers may change the preset and an optional maximum date
 * before the dialog is built, because onCreateDialog reads the fields only at that point.
 */
package ru.gs.geotasks.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.gs.geotasks.R;

public class DatePickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener mDateSetListener;
	private int mYear;
	private int mMonth;
	private int mDay;
	private Long mMaxDate;
	
	public DatePickerFragment(){}
	
	/**
	 * The month is passed unchanged to DatePickerDialog, which counts months from 0.
	 */
	public DatePickerFragment(DatePickerDialog.OnDateSetListener dateSetListener, int year, int month, int day){
		this.mDateSetListener = dateSetListener;
		this.mYear = year;
		this.mMonth = month;
		this.mDay = day;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A picker recreated with the no-argument constructor has no listener, so it is closed
		// instead of showing a date that no one receives.
		if (mDateSetListener == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), 
				R.style.AlertDialogStyle, 
				mDateSetListener, mYear, mMonth, mDay);
		
		// With no max date set, the picker keeps its own default upper limit.
		if (mMaxDate != null) {
			dialog.getDatePicker().setMaxDate(mMaxDate);
		}
		
		return dialog;
	}
	
	/**
	 * The new values apply only to a dialog built after this call; a picker already on screen is
	 * not updated.
	 */
	public void updateDate(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	public void setmYear(int mYear) {
		this.mYear = mYear;
	}

	public void setmMonth(int mMonth) {
		this.mMonth = mMonth;
	}

	public void setmDay(int mDay) {
		this.mDay = mDay;
	}
	
	public void setMaxDate(long millis){
		mMaxDate = millis;
	}
	
	public void clearMaxDate(){
		mMaxDate = null;
	}
}
