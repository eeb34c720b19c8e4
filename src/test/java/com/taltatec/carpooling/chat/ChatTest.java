/*
 * Checks the chat screens against the server that Helper calls. user() logs each person in and
 * places them with HttpGet. chat() then opens Chat with the extras and "currType" preference that
 * the personal centres set, and tabs, lists and dialogs are checked while their loads run on other
 * threads. Three shadows let the real TabHost run with real tab activities; FinishResult is
 * switched on for one test only. waitFor and waitForToast poll until replies reach the main
 * thread. Several checks sleep and then compare ListView.getCount with the adapter's count, which
 * shows that rows are replaced only on the main thread.
 */
package com.taltatec.carpooling.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.taltatec.carpooling.AppTest;
import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import io.rong.imkit.veiw.ActionBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowToast;

/** The chat room, a user's profile, friend requests and the private conversation. */
@Config(shadows = {ChatTest.RealTabHost.class, ChatTest.RealTabSpec.class, ChatTest.TabActivities.class})
public class ChatTest extends AppTest {

	/** Robolectric's own TabHost shadow keeps tabs in a list of its own; these empty shadows let Android's TabHost run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Like RealTabHost, this shadow has no @Implementation methods, so every TabSpec call runs
	// Android's own code and builds the indicator views that tab() taps.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Android's ActivityThread can't launch an embedded activity here: Robolectric builds it, and the tab shows its window. */
	@Implements(android.app.LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * The activity most recently built for a tab, kept in a static so a check can read it
		 * after Chat has opened.
		 */
		static Activity started;

		@Implementation
		protected android.view.Window startActivity(String id, Intent intent) throws Exception {
			// The class comes from the intent's component, so each tab intent must name its class
			// explicitly; the activity is driven to resumed before the tab takes its window. The
			// id argument is not used.
			started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.create().start().resume().get();
			return started.getWindow();
		}
	}

	/** On a device the first finish() sends the result set so far to the caller: this keeps it. */
	@Implements(Activity.class)
	public static class FinishResult extends ShadowActivity {
		/**
		 * Static so it can be read after the activity is gone; it holds the code from the first
		 * finish() only.
		 */
		static int sent;

		@Implementation
		protected void finish() {
			// A later finish() after the result changed must not overwrite what the caller would
			// have received.
			if (!isFinishing()) {
				sent = getResultCode();
			}
			super.finish();
		}
	}

	/** Logs in on this device (passenger "0" or driver "1"), then names the user and places it on the server. */
	private String user(String mobile, String role, String nick, double lat, double lng) {
		// login() stores the id under the role's preference key, so the passenger key ends up
		// holding the last passenger logged in.
		String id = login(mobile, role);
		Helper.HttpGet(Helper.get_gerenxinximod(id, nick, nick, "1"));
		// Longitude is passed before latitude, the same order that ride() uses for this call.
		Helper.HttpGet(Helper.get_weizhixinxi(id, "", String.valueOf(lng), String.valueOf(lat), ""));
		return id;
	}

	/** Chat with the intent the personal centres build (passengers/PersonalCenter.java:292-296, driver/DriverCenter.java:248-251). */
	private static Chat chat(int currType) {
		// 1 makes Chat act as the driver (the "siji_id" user) and 0 as the passenger (the "id"
		// user).
		prefs().edit().putInt("currType", currType).commit(); // as HomePassengers.java:172 / HomeDriver.java:100 store it
		// Clears earlier toasts so a waitForToast after this call cannot match a message from
		// before Chat opened.
		ShadowToast.reset();
		Intent intent = new Intent(app(), Chat.class);
		// These coordinates are Bob's place, so Alice at 22.55/114.05 appears nearby and Carol in
		// Beijing does not.
		intent.putExtra("jd", "114.06");
		intent.putExtra("wd", "22.54");
		Chat chat = start(intent);
		idle();
		return chat;
	}

	private static void tab(Chat chat, int index) {
		((TabHost) chat.findViewById(R.id.chat_tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	private static int rows(Activity a, int list) {
		ListView l = (ListView) a.findViewById(list);
		// A list that has no adapter or is not visible counts as zero rows, so waiting for a count
		// also waits for the list to be shown.
		return l.getAdapter() == null || l.getVisibility() != View.VISIBLE ? 0 : l.getAdapter().getCount();
	}

	private static String row(Activity a, int list, int position, int id) {
		ListView l = (ListView) a.findViewById(list);
		// Builds the row afresh through getView with no recycled view, so it works without any
		// layout pass; it then reads one TextView by id.
		return ((TextView) l.getAdapter().getView(position, null, l).findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T open(Activity a, int list, int position) {
		ListView l = (ListView) a.findViewById(list);
		// The handler gets a freshly built row view and the same position; idle() runs it, and
		// next() returns the activity it started, typed by the caller.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, 0);
		idle();
		return next(a);
	}

	private static void friends(String from, String to) throws Exception {
		Helper.HttpGet(Helper.get_haoyou_tj(from, to, "请求加你好友。"));
		// Takes the first entry of the receiver's message list as the request id, so the receiver
		// must have no other pending request.
		String req = new JSONObject(Helper.HttpGet(Helper.get_xiaoxi_lb(to))).getJSONArray("items").getJSONObject(0).getString("id");
		// Confirming the request makes the two users friends without going through any screen.
		Helper.HttpGet(Helper.get_haoyou_tj_qr(req));
	}

	@Test
	public void chatRoomShowsItsTabsNearbyPeopleAndTheRolesOwnProfile() {
		user("13900000003", "0", "Carol", 39.90, 116.40); // Beijing: not nearby
		user("13900000001", "0", "Alice", 22.55, 114.05);
		user("13900000002", "1", "Bob", 22.54, 114.06);
		// Bob is the "siji_id" user, so currType 1 shows his profile and the nearby search around
		// him.
		final Chat chat = chat(1); // Bob, the driver
		// Bob has no friends yet, so this toast comes from the friends tab's load.
		waitForToast("您还没有好友，点击附近添加您的好友吧");
		TabHost host = (TabHost) chat.findViewById(R.id.chat_tabhost);
		assertEquals(4, host.getTabWidget().getTabCount());
		// Chat opens on tab 1, and TabActivities has built the activity shown inside it.
		assertEquals(1, host.getCurrentTab());
		assertEquals("信息", ((TextView) host.getTabWidget().getChildTabViewAt(0).findViewById(R.id.chat_tabs_text)).getText());
		assertTrue(TabActivities.started instanceof ChatCustomConversationList);

		tab(chat, 2);
		// One row: Alice is listed, Carol is too far away, and Bob does not list himself.
		waitFor("people nearby", () -> rows(chat, R.id.chat_near_list) == 1);
		assertEquals("Alice", row(chat, R.id.chat_near_list, 0, R.id.chat_friend_item_name));

		tab(chat, 3);
		waitFor("own profile", () -> text(chat, R.id.chat_people_name).equals("Bob"));
		assertEquals("13900000002", text(chat, R.id.chat_people_tel)); // the driver's phone, not the passenger's
		assertEquals("司机", text(chat, R.id.chat_people_leixin));
		assertEquals("男", text(chat, R.id.chat_people_xinbie));
		// The close control finishes the Chat activity itself, not only the embedded tab.
		click(chat, R.id.chat_personal_close);
		assertTrue(chat.isFinishing());
	}

	@Test
	public void aNearbyUsersProfileSendsAFriendRequestAndAnUnknownOneCloses() {
		final String alice = user("13900000001", "0", "Alice", 22.55, 114.05);
		user("13900000002", "1", "Bob", 22.54, 114.06);
		final Chat chat = chat(1);
		tab(chat, 2);
		waitFor("people nearby", () -> rows(chat, R.id.chat_near_list) == 1);
		final ChatPeople people = open(chat, R.id.chat_near_list, 0);
		// The add button is shown only once the profile's reply has been applied, so its
		// visibility marks the load as finished.
		waitFor("the profile", () -> people.findViewById(R.id.chat_people_add).getVisibility() == View.VISIBLE);
		assertEquals("Alice", text(people, R.id.chat_people_name));
		assertEquals("乘客", text(people, R.id.chat_people_leixin));
		assertEquals("加为好友", text(people, R.id.chat_people_add));
		click(people, R.id.chat_people_add);
		// Sending the request shows this toast and finishes the profile screen.
		waitForToast("发送好友申请成功");
		assertTrue(people.isFinishing());
		assertTrue(Helper.HttpGet(Helper.get_xiaoxi_lb(alice)).contains("请求加你好友。"));

		// No user has id "999", so the load fails, shows its toast and finishes the screen.
		ChatPeople nobody = start(new Intent(app(), ChatPeople.class).putExtra("userid", "999"));
		waitForToast("加载用户信息失败");
		assertTrue(nobody.isFinishing());
	}

	@Test
	public void requestsAreAcceptedOrIgnoredAndFriendsSeeEachOther() throws Exception {
		final String carol = user("13900000003", "0", "Carol", 22.56, 114.04);
		final String alice = user("13900000001", "0", "Alice", 22.55, 114.05);
		final String bob = user("13900000002", "1", "Bob", 22.54, 114.06);
		Chat chat = chat(0); // Alice, the passenger
		click(chat, R.id.chat_friend_notice);
		final ChatRemind none = next(chat);
		// Both the empty text and its visibility are checked, because the view can exist while it
		// is hidden.
		waitFor("no requests", () -> text(none, R.id.chat_remind_nodata).equals("暂无好友申请")
				&& none.findViewById(R.id.chat_remind_nodata).getVisibility() == View.VISIBLE);

		Helper.HttpGet(Helper.get_haoyou_tj(bob, alice, "请求加你好友。"));
		Helper.HttpGet(Helper.get_haoyou_tj(carol, alice, "请求加你好友。"));
		click(chat, R.id.chat_friend_notice);
		final ChatRemind remind = next(chat);
		// Bob's request was sent first and appears in row 0.
		waitFor("two requests", () -> rows(remind, R.id.chat_remind_list) == 2);
		assertEquals("Bob", row(remind, R.id.chat_remind_list, 0, R.id.chat_remind_item_name));
		assertEquals("请求加你好友。", row(remind, R.id.chat_remind_list, 0, R.id.chat_remind_item_msg));
		ShadowToast.reset();
		((ListView) remind.findViewById(R.id.chat_remind_list)).performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 确认添加
		waitForToast("处理成功");
		Thread.sleep(500); // the reload has its reply; the main thread has yet to take it
		ListView list = (ListView) remind.findViewById(R.id.chat_remind_list);
		// ListView's count changes only when the adapter notifies it; equal counts show the reply
		// was not applied off the main thread.
		assertEquals(list.getCount(), list.getAdapter().getCount()); // the rows change only on the main thread
		waitFor("one request left", () -> rows(remind, R.id.chat_remind_list) == 1);
		assertEquals("Carol", row(remind, R.id.chat_remind_list, 0, R.id.chat_remind_item_name));
		ShadowToast.reset();
		((ListView) remind.findViewById(R.id.chat_remind_list)).performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 忽略
		waitForToast("处理成功");
		waitFor("no requests left", () -> remind.findViewById(R.id.chat_remind_nodata).getVisibility() == View.VISIBLE);
		click(remind, R.id.mTitle_back);
		// Leaving through the title's back control also sets result 12 on the screen.
		assertEquals(12, shadowOf(remind).getResultCode());

		final Chat asAlice = chat(0);
		// Accepting Bob made the friendship mutual; ignoring Carol created none, so each side has
		// exactly one friend.
		waitFor("Alice's friends", () -> rows(asAlice, R.id.chat_friend_list) == 1);
		assertEquals("Bob", row(asAlice, R.id.chat_friend_list, 0, R.id.chat_friend_item_name));
		final Chat asBob = chat(1);
		waitFor("Bob's friends", () -> rows(asBob, R.id.chat_friend_list) == 1);
		assertEquals("Alice", row(asBob, R.id.chat_friend_list, 0, R.id.chat_friend_item_name));

		// Two requests handled before the first reply is: each keeps its own reply, and each reload its own dialog.
		Helper.HttpGet(Helper.get_haoyou_tj(alice, carol, "请求加你好友。"));
		Helper.HttpGet(Helper.get_haoyou_tj(bob, carol, "请求加你好友。"));
		// The "user_id" extra picks whose requests are shown, so this screen lists Carol's
		// requests whatever the preferences say.
		final ChatRemind both = start(new Intent(app(), ChatRemind.class).putExtra("user_id", carol));
		waitFor("Carol's two requests", () -> rows(both, R.id.chat_remind_list) == 2);
		ShadowToast.reset();
		// Clears earlier dialogs so getShownDialogs holds only the dialogs this part opens.
		ShadowDialog.reset();
		list = (ListView) both.findViewById(R.id.chat_remind_list);
		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Thread.sleep(500); // the reply waits for the main thread while the second request is ignored
		list.performItemClick(null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Thread.sleep(500);
		// No dialog left showing means each reload closed its own loading dialog and not the other
		// one's.
		waitFor("both reloads done", () -> both.findViewById(R.id.chat_remind_nodata).getVisibility() == View.VISIBLE
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
		// Both replies reached the screen: at least one success toast, and no failure toast.
		assertTrue(ShadowToast.showedToast("处理成功") && !ShadowToast.showedToast("处理失败"));
	}

	@Test
	@Config(shadows = FinishResult.class) // no ActivityGroup here: its own shadow can't take this one's finish()
	public void backOnTheFriendRequestsSendsResult12() {
		// The ChatRemind is started directly rather than inside a tab, so FinishResult's finish()
		// is the one that runs.
		ChatRemind remind = start(new Intent(app(), ChatRemind.class).putExtra("user_id", "1"));
		remind.onBackPressed();
		// onBackPressed sets result 12 before its first finish(), so that is the code a caller
		// would receive.
		assertEquals(12, FinishResult.sent);
	}

	@Test
	public void tabsSwitchedWhileLoadsRunKeepEachReplyAndTheShownRows() throws Exception {
		String carol = user("13900000003", "0", "Carol", 22.56, 114.04);
		String alice = user("13900000001", "0", "Alice", 22.55, 114.05);
		String bob = user("13900000002", "1", "Bob", 22.54, 114.06);
		// Bob is Alice's friend before Chat opens, so the first load shows one row.
		friends(bob, alice);
		final Chat chat = chat(0);
		waitFor("Alice's friends", () -> rows(chat, R.id.chat_friend_list) == 1);
		// Carol becomes a friend only after the list has loaded, so two rows prove that the later
		// reload was applied.
		friends(carol, alice);
		TabWidget tabs = ((TabHost) chat.findViewById(R.id.chat_tabhost)).getTabWidget();
		tabs.getChildTabViewAt(3).performClick(); // 我: the profile's reply comes in
		Thread.sleep(500);
		ShadowDialog.getLatestDialog().onBackPressed(); // Back closes the loading dialog, and 拼友 reloads
		tabs.getChildTabViewAt(1).performClick();
		Thread.sleep(500);
		ListView list = (ListView) chat.findViewById(R.id.chat_friend_list);
		assertEquals(list.getCount(), list.getAdapter().getCount()); // the rows change only on the main thread
		waitFor("own profile", () -> text(chat, R.id.chat_people_name).equals("Alice"));
		// Both replies are applied in the end: the profile reply and the reload started when Back
		// closed the dialog.
		waitFor("two friends", () -> rows(chat, R.id.chat_friend_list) == 2);
	}

	@Test
	public void aFriendsProfileOpensThePrivateConversation() throws Exception {
		String alice = user("13900000001", "0", "Alice", 22.55, 114.05);
		String bob = user("13900000002", "1", "Bob", 22.54, 114.06);
		friends(bob, alice);
		final Chat chat = chat(0);
		waitFor("Alice's friends", () -> rows(chat, R.id.chat_friend_list) == 1);
		final ChatPeople people = open(chat, R.id.chat_friend_list, 0);
		waitFor("the profile", () -> people.findViewById(R.id.chat_people_add).getVisibility() == View.VISIBLE);
		assertEquals("Bob", text(people, R.id.chat_people_name));
		// For a friend the add button reads differently and opens the conversation instead of
		// sending a request.
		assertEquals("发消息", text(people, R.id.chat_people_add));
		click(people, R.id.chat_people_add);
		assertTrue(people.isFinishing());

		Intent view = shadowOf(people).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The title in the URI is the friend's name, and the target id is the friend's user id.
		assertEquals("rong://com.taltatec.carpooling/conversation/private?targetId=" + bob + "&title=Bob", view.getDataString());
		// The view intent names no class, so the manifest's filter for this URI must resolve it to
		// ChatCustomConversation.
		ResolveInfo to = app().getPackageManager().resolveActivity(view, 0);
		assertEquals(ChatCustomConversation.class.getName(), to.activityInfo.name);
		// The resolved class is set on the intent because start() needs an explicit component.
		ChatCustomConversation talk = start(view.setClassName(app(), to.activityInfo.name));
		ActionBar bar = (ActionBar) talk.findViewById(android.R.id.custom);
		assertEquals("Bob", bar.getTitleTextView().getText().toString());
		// The bar's first child acts as its back control, and tapping it finishes the
		// conversation.
		bar.getChildAt(0).performClick(); // the bar's back control
		assertTrue(talk.isFinishing());
	}
}
