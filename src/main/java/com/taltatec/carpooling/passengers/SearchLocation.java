/*
 * Lets the user pick an address from map suggestions and returns it to the launching screen.
 * initFun reads the city, a request type and the current address from the extras, binds the views
 * and sends a first query. Later queries come from each edit of the title field or the search
 * button. Answers arrive asynchronously in onGetSuggestionResult, which rebuilds mStrSuggestions
 * and the list. Tapping a row returns that text under "locationText" with a result code derived
 * from the request type.
 */
package com.taltatec.carpooling.passengers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

public class SearchLocation extends Activity implements
		OnGetSuggestionResultListener {
	/**
	 * Rows currently shown in the list, replaced as a whole by each suggestion result; onItemClick
	 * indexes into it by list position.
	 */
	String[] mStrSuggestions;
	Intent mIntent;
	int nSize, type;
	String cityName;
	String locationText;
	private SuggestionSearch mSuggestionSearch = null;

	private EditText mTitle_Text;
	private LinearLayout mTitle_Search;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_location);
		// Created before initFun because initFun already sends the first query through it.
		mSuggestionSearch = SuggestionSearch.newInstance();
		mSuggestionSearch.setOnGetSuggestionResultListener(this);
		initFun(getIntent().getExtras());
		mTitle_Text.addTextChangedListener(new TextWatcher() {
			private ArrayAdapter<String> adapter;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
								// Each text change sends the whole field text, not just the
								// changed span, limited to cityName; the list shows whichever
								// response is handled last.
								mSuggestionSearch
								.requestSuggestion((new SuggestionSearchOption())
										.keyword(
												mTitle_Text.getText().toString())
										.city(cityName));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					adapter.notifyDataSetInvalidated();
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The placeholder row set when nothing is found is ignored, so the screen
					// stays open; the second placeholder row, the original address, can still be
					// chosen.
					if (!mStrSuggestions[position].toString().trim()
							.contains("未搜索到结果")) {
						mIntent = new Intent();
						mIntent.putExtra("locationText",
								mStrSuggestions[position]);

						// The result code is the request type plus two: 10 gives 12, 11 gives 13,
						// 14 gives 15 and 16 gives 17; any other type finishes without a result.
						if (type == 10) {
							setResult(12, mIntent);
						}
						if (type == 11) {
							setResult(13, mIntent);
						}
						if (type == 14) {
							setResult(15, mIntent);
						}
						if (type == 16) {
							setResult(17, mIntent);
						}
						finish();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Finishing without setResult gives the caller RESULT_CANCELED with a null intent.
		finish();
	}

	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		try {
			// A null result or list falls back to two rows: the placeholder and the address this
			// screen was opened with.
			if (res != null && res.getAllSuggestions() != null) {
				nSize = res.getAllSuggestions().size();
				mStrSuggestions = new String[nSize];
				for (int i = 0; i < nSize; i++) {
					// City and key are joined with no separator, so city "A" with key "B" shows
					// and returns as "AB".
					mStrSuggestions[i] = res.getAllSuggestions().get(i).city
							+ res.getAllSuggestions().get(i).key;
				}
			} else {
				mStrSuggestions = new String[2];
				mStrSuggestions[0] = "未搜索到结果";
				mStrSuggestions[1] = locationText;
			}

			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
					getApplicationContext(), R.layout.search_location_item,
					R.id.search_location_item_text, mStrSuggestions);
			mListView.setAdapter(mAdapter);

		} catch (Exception e) {
		}
	}

	private void initFun(Bundle mBundle) {
		try {
			cityName = mBundle.getString("cityName");
			type = mBundle.getInt("type");
			mTitle_Text = (EditText) findViewById(R.id.mTitle_Text);
			mTitle_Search = (LinearLayout) findViewById(R.id.mTitle_Search);
			mListView = (ListView) findViewById(R.id.searchListView);
			locationText = mBundle.getString("locationText");
			mTitle_Search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mTitle_Text.getText().length() < 1)
						Toast.makeText(SearchLocation.this, "请输入地址后搜索",
								Toast.LENGTH_LONG).show();
					else {
						try {
														mSuggestionSearch
									.requestSuggestion((new SuggestionSearchOption())
											.keyword(
													mTitle_Text.getText()
															.toString())
											.city(cityName));
						} catch (Exception e) {
						}
					}

				}
			});
			// Only a real address is copied into the field; when the caller passed
			// Helper.searchLocationText the field stays empty.
			if (locationText != null
					&& !locationText.equals(Helper.searchLocationText)) {
				mTitle_Text.setText(locationText);
			}
						// The opening query uses locationText as passed, even when it equals
						// Helper.searchLocationText.
						mSuggestionSearch
					.requestSuggestion((new SuggestionSearchOption())
							.keyword(locationText).city(cityName));
		} catch (Exception e) {
		}

	}

	/**
	 * 退出时释放地址检索
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSuggestionSearch.destroy();
	}
}
