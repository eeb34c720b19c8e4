/*
 * Lets the user pick a date and a time for a booked ride and returns them to the caller as one
 * string. onCreate seeds the fields from the current clock, then initFun replaces them from the
 * incoming mTime extra when it parses. The picker dialogs open at the stored values and update
 * both the fields and the labels. Submit joins the two labels and returns them under result code
 * 17.
 */
package com.taltatec.carpooling.passengers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.taltatec.carpooling.R;

import java.util.Calendar;

/**
 * 预约乘车时间段
 * 
 */
public class LaterCarpoolTime extends Activity implements View.OnClickListener {
	private Calendar c;
	private int mYear;
	private int mMonth;
	/**
	 * Month is kept zero-based, as Calendar and DatePickerDialog use it; one is added only for
	 * display.
	 */
	private int mDay;
	private int mHour;
	private int mMinute;
	private TextView later_carpool_time_rq_text, later_carpool_time_sj_text;
	private String mTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.later_carpool_time);
		c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		initFun(getIntent().getExtras());
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.later_carpool_time_rq:
			DatePickerDialog datePicker = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							mYear = year;
							mMonth = monthOfYear;
							mDay = dayOfMonth;

							// Month and day are zero-padded to two digits: for example, month
							// index 2 and day 5 give 03 and 05.
							later_carpool_time_rq_text
									.setText(new StringBuilder()
											.append(mYear)
											.append("-")
											.append(((mMonth + 1) < 10) ? ("0" + (mMonth + 1))
													: (mMonth + 1))
											.append("-")
											.append((mDay < 10) ? ("0" + mDay)
													: (mDay)));
						}
					}, mYear, mMonth, mDay);
			datePicker.show();
			break;
		case R.id.later_carpool_time_sj:
			// The final argument opens the dialog in 24-hour mode, matching the HOUR_OF_DAY values
			// stored.
			TimePickerDialog time = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							mHour = hourOfDay;
							mMinute = minute;
							// Only minutes are padded, so 9 hours and 5 minutes show as 9:05.
							later_carpool_time_sj_text
									.setText(new StringBuilder()
											.append(mHour)
											.append(":")
											.append((mMinute < 10) ? ("0" + mMinute)
													: (mMinute)));
						}
					}, mHour, mMinute, true);
			time.show();
			break;
		case R.id.later_carpool_time_submit:
			// Joined with one space, the same separator initFun splits on when this screen is
			// reopened with the returned value.
			String mTime = later_carpool_time_rq_text.getText().toString()
					.trim()
					+ " "
					+ later_carpool_time_sj_text.getText().toString().trim();
			Intent mIntent = new Intent();
			mIntent.putExtra("mTime", mTime);
			// LaterCarpool's onActivityResult reads the mTime extra under result code 17.
			setResult(17, mIntent);
			finish();
			break;

		default:
			break;
		}
	}

	private void initFun(Bundle mBundle) {
		// 左上角返回按钮事件
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		RelativeLayout later_carpool_time_rq = (RelativeLayout) findViewById(R.id.later_carpool_time_rq);
		later_carpool_time_rq.setOnClickListener(this);
		RelativeLayout later_carpool_time_sj = (RelativeLayout) findViewById(R.id.later_carpool_time_sj);
		later_carpool_time_sj.setOnClickListener(this);
		TextView later_carpool_time_submit = (TextView) findViewById(R.id.later_carpool_time_submit);
		later_carpool_time_submit.setOnClickListener(this);
		later_carpool_time_rq_text = (TextView) findViewById(R.id.later_carpool_time_rq_text);
		later_carpool_time_sj_text = (TextView) findViewById(R.id.later_carpool_time_sj_text);
		mTime = mBundle.getString("mTime");
		// An empty or short value, such as the empty string sent for the placeholder, skips
		// parsing and shows the current date and time.
		if (mTime.length() > 8) {
			try {
				// Expects year, month and day split by dashes, a space, then hour and minute split
				// by a colon.
				String tmp[] = mTime.split(" ");
				later_carpool_time_rq_text.setText(tmp[0]);
				later_carpool_time_sj_text.setText(tmp[1]);

				String rq[] = tmp[0].split("-");
				// If any part fails to parse, the exception is swallowed. Fields not yet assigned
				// keep the current clock values, and any label already set keeps the raw text.
				mYear = Integer.valueOf(rq[0]);
				// 显示的月份从 1 开始，Calendar 的月份从 0 开始
				mMonth = Integer.valueOf(rq[1]) - 1;
				mDay = Integer.valueOf(rq[2]);
				rq = tmp[1].split(":");
				mHour = Integer.valueOf(rq[0]);
				mMinute = Integer.valueOf(rq[1]);
				mLog(mTime);
				mLog(mYear);
				mLog(mMonth);
				mLog(mDay);
			} catch (Exception e) {

			}

		} else {
			later_carpool_time_rq_text.setText(new StringBuilder()
					.append(mYear)
					.append("-")
					.append(((mMonth + 1) < 10) ? ("0" + (mMonth + 1))
							: (mMonth + 1))
					.append("-").append((mDay < 10) ? ("0" + mDay) : (mDay)));

			later_carpool_time_sj_text.setText(new StringBuilder().append(mHour)
					.append(":")
					.append((mMinute < 10) ? ("0" + mMinute) : (mMinute)));
		}
	}

	/**
	 * Writes debug output under a fixed tag.
	 */
	private void mLog(Object msg) {
		Log.d("LaterCarpoolTime:", msg.toString());
	}

}
