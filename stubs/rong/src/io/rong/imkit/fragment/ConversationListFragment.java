/*
 * Stand-in for the IM UI kit's conversation-list fragment, held by the
 * chat_custom_conversation_list layout. There is no IM service, so there are
 * no conversations: it shows a plain line saying so.
 */
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ConversationListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setText("Conversation list (shown by the chat stand-in)");
		return text;
	}
}
