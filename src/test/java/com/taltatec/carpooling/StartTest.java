/*
 * Drives the launch screens through Robolectric with AppTest's helpers: launch() starts the app,
 * idle() runs the main looper and next() returns the activity last started. On the first launch
 * Home shows a four-page pager whose last page opens MainActivity when tapped; a later launch
 * finishes at once and forwards there. On the role chooser, the passenger tile depends on
 * connectivity, and the driver tile's target depends on which preference keys are stored.
 * chooser() stores "isFirstOpen" so Home skips the intro and the chooser opens directly.
 */
package com.taltatec.carpooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.taltatec.carpooling.driver.DriverVehicleChange;
import com.taltatec.carpooling.driver.HomeDriver;
import com.taltatec.carpooling.passengers.CustomWebView;
import com.taltatec.carpooling.passengers.HomePassengers;
import com.taltatec.entity.Helper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The intro pager, the role chooser and where its tiles lead. */
public class StartTest extends AppTest {

	@Test
	public void firstLaunchShowsTheIntroOnceAndItsLastPageOpensTheChooser() {
		Activity home = launch();
		assertTrue(home instanceof Home);
		ViewPager pager = (ViewPager) home.findViewById(R.id.vp);
		assertEquals(4, pager.getAdapter().getCount());
		// Page 2 of 0..3; idle() lets the page listener run, so dot 2 becomes the focused drawable
		// and dot 0 the normal one.
		pager.setCurrentItem(2);
		idle();
		assertEquals(R.drawable.dot_focused, shadowOf(home.findViewById(R.id.vp_dot2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dot_normal, shadowOf(home.findViewById(R.id.vp_dot0).getBackground()).getCreatedFromResId());
		// A tap while page 2 is current starts nothing, because only the last page reacts.
		pager.getChildAt(pager.getChildCount() - 1).performClick(); // not the last page: ignored
		assertNull(shadowOf(home).getNextStartedActivity());
		pager.setCurrentItem(3);
		idle();
		// Every child is tapped because the pager's child order need not match page order; this
		// guarantees the current last page receives a tap.
		for (int i = 0; i < pager.getChildCount(); i++) {
			pager.getChildAt(i).performClick();
		}
		assertTrue(next(home) instanceof MainActivity);

		// The second launch keeps the preferences stored by the first, so Home finishes and
		// forwards without showing the intro.
		Activity again = launch();
		assertTrue(again.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passengerTileOpensThePassengerHomeOrSaysOffline() {
		Activity chooser = chooser();
		click(chooser, R.id.home5_passengers);
		assertEquals(HomePassengers.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		offline();
		click(chooser, R.id.home5_passengers);
		assertNull(shadowOf(chooser).getNextStartedActivity());
		assertEquals(Helper.NO_INTERNET_CONNECTION, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void driverTileOpensTheLoginPageForTheRoleThatIsMissing() {
		Activity chooser = chooser();
		click(chooser, R.id.home5_driver);
		Intent page = shadowOf(chooser).getNextStartedActivity();
		assertEquals(CustomWebView.class.getName(), page.getComponent().getClassName());
		assertEquals(Helper.getChengkezucheUrl(), page.getStringExtra("mUrl"));

		prefs().edit().putString("id", "7").commit();
		click(chooser, R.id.home5_driver);
		assertEquals(Helper.getSijizucheUrl(), shadowOf(chooser).getNextStartedActivity().getStringExtra("mUrl"));

		prefs().edit().putString("siji_id", "7").commit();
		click(chooser, R.id.home5_driver);
		assertEquals(DriverVehicleChange.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		prefs().edit().putString("cheliang_pp", "大众").putString("chepai_hao", "粤B12345").commit();
		click(chooser, R.id.home5_driver);
		assertEquals(HomeDriver.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void doubleBackWithinTwoSecondsExits() {
		Activity chooser = chooser();
		// The first Back only shows the toast; the second follows at once, well inside two
		// seconds, so the chooser finishes.
		chooser.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(!chooser.isFinishing());
		chooser.onBackPressed();
		assertTrue(chooser.isFinishing());
	}

	private static Activity chooser() {
		prefs().edit().putString("isFirstOpen", "not").commit();
		return next(launch());
	}
}
