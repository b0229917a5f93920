package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import gameserver.GameServer;

/** The host's part for the tests: the server stand-in, sounds, the signed-in player, waiting. */
final class TestSupport {
	private TestSupport() {
	}

	/** Starts the server stand-in and makes the next Facebook session sign in as facebookUser. */
	static void host(String facebookUser) {
		GameServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		System.setProperty("facebook.user", facebookUser);
		Session.setActiveSession(null);
	}

	/** Idles the main looper until done holds (AsyncTasks run on real threads), at most 15 s. */
	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity that a started, waiting for it. */
	static Intent next(Activity a) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertNotNull("no activity started", next[0]);
		return next[0];
	}

	/** Signs in from the launcher as a player taps it and returns the games list's intent. */
	static Intent signIn(String facebookUser) {
		host(facebookUser);
		ScratchMatch login = Robolectric.buildActivity(ScratchMatch.class).setup().get();
		login.findViewById(R.id.fblogin).performClick();
		return next(login);
	}

	/** A stored account row, as sign-in leaves it (sounds on). */
	static void account(int ID, String name, String uid) {
		ScratchMatchDBSource db = new ScratchMatchDBSource(RuntimeEnvironment.getApplication());
		db.open();
		db.createAccount(new ScratchMatchAccount(ID, name, uid, uid + "@example.com"));
		db.close();
	}
}
