/*
 * Stand-in for the IM UI kit's conversation fragment, held by the
 * chat_custom_conversation layout. There is no message UI: it shows a line
 * naming the conversation opened by the rong:// VIEW intent, and puts the
 * intent's title into the screen's ActionBar (android.R.id.custom) if any.
 */
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.veiw.ActionBar;

public class ConversationFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Uri data = getActivity().getIntent().getData();
		String targetId = data == null ? null : data.getQueryParameter("targetId");
		TextView text = new TextView(getActivity());
		text.setText("Conversation with " + (targetId == null ? "?" : targetId)
				+ " (shown by the chat stand-in)");
		return text;
	}

	/** The layout's views, the ActionBar among them, are in place only once the activity's onCreate has run. */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Uri data = getActivity().getIntent().getData();
		String title = data == null ? null : data.getQueryParameter("title");
		View bar = getActivity().findViewById(android.R.id.custom);
		if (title != null && bar instanceof ActionBar) {
			((ActionBar) bar).getTitleTextView().setText(title);
		}
	}
}
