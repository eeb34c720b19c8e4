/*
 * Lets the driver type a new price for the order and returns it to the screen that started it. It
 * shows the start point, end point and current price from the launching extras. On submit the text
 * is checked: it must not be empty, "0" or contain "-", and it must pass Helper.isPrice. A valid
 * price is returned as extra "mPrice" with result code 13. The back button finishes without a
 * result, so the caller's price is unchanged.
 */
package com.taltatec.carpooling.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

public class DriverOrderOfferPrice extends Activity {

	private TextView driver_order_offer_price_begin;
	private TextView driver_order_offer_price_end;
	private TextView driver_order_offer_price_juli;
	private EditText driver_order_offer_price_text;
	private Button driver_order_offer_price_submit;
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_order_offer_price);
		initFun(DriverOrderOfferPrice.this.getIntent().getExtras());
	}

	private void initFun(Bundle mBundle) {
		LinearLayout mLeftbtn = (LinearLayout) DriverOrderOfferPrice.this
				.findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DriverOrderOfferPrice.this.finish();
			}
		});
		
		driver_order_offer_price_begin = (TextView) findViewById(R.id.driver_order_offer_price_begin);
		driver_order_offer_price_end = (TextView) findViewById(R.id.driver_order_offer_price_end);
		driver_order_offer_price_juli = (TextView) findViewById(R.id.driver_order_offer_price_juli);
		driver_order_offer_price_text = (EditText) findViewById(R.id.driver_order_offer_price_text);
		driver_order_offer_price_submit = (Button) findViewById(R.id.driver_order_offer_price_submit);
		
		driver_order_offer_price_begin.setText(mBundle.getString("qidian"));
		driver_order_offer_price_end.setText(mBundle.getString("zhongdian"));
		driver_order_offer_price_text.setText(mBundle.getString("baojia"));
		driver_order_offer_price_submit.setOnClickListener(new View.OnClickListener() {
			private Intent mIntent;
			@Override
			public void onClick(View arg0) {
				if(driver_order_offer_price_text.getText().toString().trim().length()<=0){
					mToash("拼车价格不能为空");
				}else if(driver_order_offer_price_text.getText().toString().trim().equals("0")||driver_order_offer_price_text.getText().toString().trim().contains("-")){
					mToash("拼车价格不能少于1元");
				}else if(!Helper.isPrice(driver_order_offer_price_text.getText().toString().trim())){
					mToash("拼车价格错误(正确格式如：99.99)");
				}else{
					mIntent = new Intent();
					mIntent.putExtra("mPrice",driver_order_offer_price_text.getText().toString().trim());
					// 13 is the result code DriverOrderOffer.onActivityResult looks for; any other
					// code is ignored there.
					DriverOrderOfferPrice.this.setResult(13, mIntent);
					DriverOrderOfferPrice.this.finish();
				}	
			}
		});
	}

	/**
	 * Cancels any earlier toast so repeated validation errors do not queue up.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

}
