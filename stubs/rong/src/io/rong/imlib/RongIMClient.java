/*
 * Stand-in for the IM SDK's RongIMClient: only the nested types the app names
 * (ConnectCallback with its ErrorCode, UserInfo, ConversationType, Message).
 * There is no IM service here; see io.rong.imkit.RongIM for what connect does.
 */
package io.rong.imlib;

public class RongIMClient {

	/** Told the outcome of RongIM.connect. */
	public interface ConnectCallback {

		void onSuccess(String userId);

		void onError(ErrorCode errorCode);

		/** Why a connect failed. */
		enum ErrorCode {
			/** The token was null or empty. */
			TOKEN_INCORRECT(1);

			private final int value;

			ErrorCode(int value) {
				this.value = value;
			}

			public int getValue() {
				return value;
			}
		}
	}

	/** A chat user as the app describes one: id, display name and portrait URL. */
	public static class UserInfo {
		private final String userId;
		private final String name;
		private final String portraitUri;

		public UserInfo(String userId, String name, String portraitUri) {
			this.userId = userId;
			this.name = name;
			this.portraitUri = portraitUri;
		}

		public String getUserId() {
			return userId;
		}
	}

	/** Kind of conversation; the app only opens private ones. */
	public enum ConversationType {
		PRIVATE
	}

	/** A chat message; the app only receives it in listener callbacks. */
	public static class Message {
	}
}
