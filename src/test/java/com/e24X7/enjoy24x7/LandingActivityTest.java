/*
 * Robolectric tests of the launcher, LandingActivity: its title, the no-network toast, the
 * agreement screen leading to registration, the help dialog, and a registered start that shows the
 * categories with an ad. launch() builds a fully set-up activity each time, and shown() idles the
 * main looper so pending fragment transactions commit before it reads the fragment in
 * fragment_container. Settings and registration come from AppTest, so a later launch() in the same
 * test sees what an earlier one stored.
 */
package com.e24X7.enjoy24x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J1 launch, J2 agreement, J8 help, J23 ad footer, from the launcher. */
public class LandingActivityTest extends AppTest {

	LandingActivity launch() {
		// setup() takes the activity through create, start and resume, so its layout, fragments
		// and menu exist when the test reads them.
		return Robolectric.buildActivity(LandingActivity.class).setup().get();
	}

	Fragment shown(LandingActivity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void launchShowsLogoAndName() {
		LandingActivity a = launch();
		// The title is the app name preceded by two spaces.
		assertEquals("  " + a.getString(R.string.app_name), a.getSupportActionBar().getTitle());
		assertTrue(a.getApplication() instanceof ActivatePRNGFixes);
		// With a network available no toast is shown at launch; the next test removes the network
		// to get one.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void launchOfflineToastsNoNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline to the activity launched next.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		assertEquals(app.getString(R.string.no_network_connection_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void agreementLeadsToRegistrationAndIsRemembered() {
		LandingActivity a = launch();
		assertTrue(shown(a) instanceof Eula_Fragement);
		// Agreeing swaps the agreement screen for NewUser and stores isAgree, so a second launch
		// goes straight to NewUser.
		shown(a).getView().findViewById(R.id.agree).performClick();
		assertTrue(shown(a) instanceof NewUser);
		assertTrue(prefs().getBoolean("isAgree", false));
		assertTrue(shown(launch()) instanceof NewUser);
	}

	@Test
	public void helpOpensAndCloses() {
		LandingActivity a = launch();
		// The help menu item shows a HelpDialog tagged "help"; its close button removes the
		// fragment, not just hides the dialog.
		shadowOf(a).clickMenuItem(R.id.action_help);
		shadowOf(Looper.getMainLooper()).idle();
		HelpDialog help = (HelpDialog) a.getSupportFragmentManager().findFragmentByTag("help");
		assertTrue(help.getDialog().isShowing());
		help.getView().findViewById(R.id.help_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("help"));
	}

	@Test
	public void registeredStartShowsCategoriesWithAd() throws Exception {
		register("Asha");
		LandingActivity a = launch();
		assertTrue(shown(a) instanceof Categories);
		// The ad is added to ad_container only after a delay, so a second of simulated time passes
		// before the container is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		ViewGroup ads = (ViewGroup) a.findViewById(R.id.ad_container);
		assertNotNull(ads.getChildAt(0));
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}
}
