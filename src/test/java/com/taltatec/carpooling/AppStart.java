package com.taltatec.carpooling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.taltatec.server.CarpoolServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the replacement server on the port of the setting carpool.port (8080 by
 * default), launches the manifest's LAUNCHER activity under Robolectric and prints what each screen shows.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		CarpoolServer server = CarpoolServer.start(Integer.getInteger("carpool.port", 8080));
		System.setProperty("carpool.server", server.baseUrl());
		try {
			Activity screen = AppTest.launch();
			show(screen);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				show(AppTest.start(next));
			}
		} finally {
			server.stop();
		}
	}

	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getName() + " (server " + System.getProperty("carpool.server") + ")");
		android.view.View pager = screen.findViewById(R.id.vp);
		if (pager instanceof android.support.v4.view.ViewPager) {
			android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) pager;
			System.out.println("intro page " + (vp.getCurrentItem() + 1) + " of " + vp.getAdapter().getCount());
		}
		System.out.print(AppTest.screenText(screen.getWindow().getDecorView()));
	}
}
