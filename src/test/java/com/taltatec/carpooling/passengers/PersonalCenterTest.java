/*
 * Opens the passenger's personal centre from a located home and checks three things. It fetches a
 * 32-hex-digit chat token into prefs, it shows the real name or else the phone number, and each
 * menu row starts the expected screen. Later starts reuse the same opening intent with the server
 * stopped, showing that a cached token survives and that a missing one leads to a toast.
 */
package com.taltatec.carpooling.passengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.taltatec.carpooling.R;
import com.taltatec.carpooling.chat.Chat;
import com.taltatec.carpooling.common.Line;
import com.taltatec.carpooling.common.More;
import com.taltatec.carpooling.common.MyOrder;
import com.taltatec.carpooling.common.MyWallet;
import com.taltatec.carpooling.common.PeopleUpdate;
import com.taltatec.entity.Helper;

import org.junit.Test;

/** The passenger's personal centre, its menu and the chat token. */
public class PersonalCenterTest extends PassengerTest {

	@Test
	public void centreGetsAndKeepsAChatTokenShowsTheNameAndOpensItsMenu() {
		HomePassengers home = home("13800000031");
		click(home, R.id.mTitle_right);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(String.valueOf(LNG), open.getStringExtra("jd"));
		assertEquals("深圳市", open.getStringExtra("cityName"));
		// Before the centre starts, the token pref holds the literal string "null", which stands
		// for no token.
		assertEquals("null", prefs().getString("token", ""));
		PersonalCenter pc = start(open);
		waitFor("the chat token", () -> prefs().getString("token", "").matches("[0-9a-f]{32}"));
		String token = prefs().getString("token", "");
		assertEquals("张三", text(pc, R.id.personal_info_text));

		assertEquals(MyOrder.class, opened(pc, R.id.personal_order));
		assertEquals(Line.class, opened(pc, R.id.personal_line));
		assertEquals(More.class, opened(pc, R.id.personal_more));
		assertEquals(PeopleUpdate.class, opened(pc, R.id.personal_info_img));
		assertEquals(MyWallet.class, opened(pc, R.id.personal_money));
		assertEquals(Chat.class, opened(pc, R.id.personal_msg));
		click(pc, R.id.personal_other);
		assertEquals(Helper.get_gzh(), shadowOf(pc).getNextStartedActivity().getStringExtra("mUrl"));

		// Without a real name the phone shows; the cached token is kept even with the server gone.
		prefs().edit().putString("zhenshi_xm", "").commit();
		// With the server stopped, any token request fails.
		server.stop();
		PersonalCenter again = start(open);
		assertEquals("13800000031", text(again, R.id.personal_info_text));
		idle();
		assertEquals(token, prefs().getString("token", ""));

		// With no token cached and no server, it says so.
		prefs().edit().putString("token", "null").commit();
		start(open);
		waitForToast("无法连接聊天服务器");
		assertEquals("null", prefs().getString("token", ""));
	}

	/**
	 * Clicks the row and resolves the started intent's class name to a Class; an unknown name
	 * fails the test with an AssertionError.
	 */
	private static Class<?> opened(Activity from, int row) {
		click(from, row);
		try {
			return Class.forName(shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
