/*
 * Stand-in for the IM UI kit's ActionBar (package spelled "veiw" as the app
 * names it): a horizontal bar with a back control and a title TextView.
 */
package io.rong.imkit.veiw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

	private final TextView back;
	private final TextView title;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		back = new TextView(context);
		back.setText("<");
		back.setPadding(24, 12, 24, 12);
		back.setClickable(true);
		addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/** The listener runs when the back control is tapped. */
	public void setOnBackClick(View.OnClickListener listener) {
		back.setOnClickListener(listener);
	}

	public TextView getTitleTextView() {
		return title;
	}
}
