/*
 * Launches Main from the package's launch intent, checks that the IP label shows this device's
 * addresses and that the client and server buttons start their screens. It does not extend
 * AppTestBase, so no statics are reset and no port is set.
 */
package com.pritatia.siclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;


import com.pritatia.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void launcherShowsAddressesAndOpensBothScreens() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pritatia.siclient");
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();

		TextView label = main.findViewById(R.id.myIpLabel);
		// The label is the heading, a line break, then the address text.
		assertEquals(main.getString(R.string.myIp) + "\n" + Util.getAllLocalIPsAsString(), label.getText().toString());

		main.findViewById(R.id.clientButton).performClick();
		// getNextStartedActivity takes started intents in order, so each click is checked against
		// its own intent.
		assertEquals(ClientView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.serverButton).performClick();
		assertEquals(ServerView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
