/*
 * Implements RongIM's conversation behavior callbacks with both bodies left empty, so tapping a
 * user portrait or a message does nothing in this listener.
 */
package com.taltatec.carpooling.chat;

import android.content.Context;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class ConversationBehaviorListener implements RongIM.ConversationBehaviorListener {

    @Override
    public void onClickUserPortrait (Context context, RongIMClient.ConversationType conversationType, RongIMClient.UserInfo userInfo)
    {

    }

    @Override
    public void onClickMessage(Context context, RongIMClient.Message message) {

    }
}
