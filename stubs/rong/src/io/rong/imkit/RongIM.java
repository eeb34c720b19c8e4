/*
 * Stand-in for the IM SDK's RongIM entry point: connect, the user-info provider
 * and opening a private conversation. There is no IM server; connect accepts
 * any non-empty token, and the conversation screen is the app's own activity
 * reached by the rong:// VIEW intent.
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.rong.imlib.RongIMClient;

public class RongIM {

	private static final RongIM INSTANCE = new RongIM();

	private static GetUserInfoProvider userInfoProvider;
	private static boolean userInfoCached;

	private RongIM() {
	}

	public static RongIM getInstance() {
		return INSTANCE;
	}

	/**
	 * Answers at once on the calling thread: onSuccess for a non-empty token,
	 * onError(TOKEN_INCORRECT) otherwise. A token of the form "userId:rest"
	 * names its user; any other token is taken as the user id itself.
	 */
	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		if (token == null || token.length() == 0) {
			callback.onError(RongIMClient.ConnectCallback.ErrorCode.TOKEN_INCORRECT);
			return;
		}
		int colon = token.indexOf(':');
		callback.onSuccess(colon > 0 ? token.substring(0, colon) : token);
	}

	/** Keeps the provider the conversation screens resolve user ids with. */
	public static void setGetUserInfoProvider(GetUserInfoProvider provider, boolean isCacheUserInfo) {
		userInfoProvider = provider;
		userInfoCached = isCacheUserInfo;
	}

	/**
	 * Opens the private conversation with targetId: a VIEW intent on
	 * rong://<package>/conversation/private?targetId=..&title=.., carrying
	 * the title also as the "Title" extra.
	 */
	public void startPrivateChat(Context context, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getPackageName() + "/conversation/private")
				.buildUpon()
				.appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title)
				.build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.putExtra("Title", title);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Resolves a chat user id to the user shown in conversations. */
	public interface GetUserInfoProvider {
		RongIMClient.UserInfo getUserInfo(String userId);
	}

	/** Told of taps inside a conversation. */
	public interface ConversationBehaviorListener {
		void onClickUserPortrait(Context context, RongIMClient.ConversationType conversationType,
				RongIMClient.UserInfo userInfo);

		void onClickMessage(Context context, RongIMClient.Message message);
	}
}
