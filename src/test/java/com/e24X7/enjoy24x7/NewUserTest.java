/*
 * Robolectric tests of the NewUser registration screen reached from the launcher once the
 * agreement is accepted. start() stores isAgree so the launcher opens NewUser directly, enter()
 * types a name and presses the OK menu item of the activity kept in a, and storedId() reads the id
 * from the local database. registerAndReinstall() mimics a reinstall: it registers, then deletes
 * the local user row and every setting except SERVER while the saved registration file stays, so
 * later starts test how an earlier identity is recovered.
 */
package com.e24X7.enjoy24x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J3 register and J4 returning user, on the registration screen after the agreement. */
public class NewUserTest extends AppTest {

	/**
	 * Set by start() and used by enter(), so start() must run before enter().
	 */
	LandingActivity a;

	NewUser start() {
		// commit() writes at once, so the activity built on the next line already reads the
		// agreement as accepted.
		prefs().edit().putBoolean("isAgree", true).commit();
		a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (NewUser) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	void enter(NewUser n, String name) {
		n.name.setText(name);
		shadowOf(a).clickMenuItem(R.id.new_user_item_action_ok);
	}

	int storedId() {
		Cursor c = DBLoader.db.getUserID();
		// Gives 0 when no user row is stored, which the failure test uses to show nothing was
		// saved.
		return c.getCount() > 0 ? c.getInt(0) : 0;
	}

	/** Registers through the screen, then a new install on the same device: the database and
	 * settings are gone, the file stays. */
	int registerAndReinstall() throws Exception {
		NewUser n = start();
		enter(n, "Ravi");
		// Waits until NewUser holds an id above 999, taken here as the registration reply having
		// arrived.
		waitFor(() -> n.userId > 999);
		DBLoader.db.drop("UserInfo");
		String server = prefs().getString("SERVER", null);
		// SERVER is put back after clearing so the next start still reaches the test server.
		prefs().edit().clear().putString("SERVER", server).commit();
		return n.userId;
	}

	@Test
	public void registersThenShowsCategories() throws Exception {
		NewUser n = start();
		enter(n, "Ravi");
		waitFor(() -> n.userId > 999);
		assertEquals(n.userId, storedId());
		assertTrue(text(n.getView(), R.id.user_id).endsWith("" + n.userId));
		// Registration also writes a non-empty pref file in newUserDir(), the file a reinstall
		// keeps.
		assertTrue(new File(newUserDir() + "pref").length() > 0);
		// The switch to the categories screen happens on a delay, so 3.5 simulated seconds pass
		// before it is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Categories);
	}

	@Test
	public void emptyNameAndServerFailure() throws Exception {
		NewUser n = start();
		// A name of only spaces counts as empty and is refused with the add_name toast.
		enter(n, "  ");
		assertEquals(app.getString(R.string.add_name), ShadowToast.getTextOfLatestToast());
		// With the server stopped, the name box is locked while the request runs and unlocked when
		// it fails, and no id is stored.
		server.stop(0);
		enter(n, "Ravi");
		assertFalse(n.name.isEnabled());
		waitFor(() -> n.name.isEnabled());
		assertEquals(0, storedId());
	}

	@Test
	public void savedFileRestoresIdWithoutServer() throws Exception {
		int id = registerAndReinstall();
		// The server is down, so the id can only come from the saved file.
		server.stop(0);
		NewUser again = start();
		enter(again, "Ravi");
		// Shown once the loader is done (it sets userId before it stores it).
		waitFor(() -> text(again.getView(), R.id.user_id).endsWith("" + id));
		assertEquals(id, storedId());
	}

	@Test
	public void closeNameAsksOldOrNewUser() throws Exception {
		int id = registerAndReinstall();
		NewUser again = start();
		// A name close to the saved "Ravi" but not equal asks whether this is the old user, with
		// "_" in match_found replaced by the saved name; the positive button takes back the old id
		// and puts the saved name back in the name box.
		enter(again, "Ravi K");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.match_found).replace("_", "Ravi"), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> again.userId == id);
		assertEquals("Ravi", ((EditText) again.getView().findViewById(R.id.edit_name)).getText().toString());
	}
}
