package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.Session;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import gameserver.GameServer;

/** The host's part for the tests: the server stand-in, sounds, the signed-in player, waiting. */
final class TestSupport {
	/** The URLs that were opened on the main thread (HttpURLConnection asks the ProxySelector). */
	static final List<URI> ON_MAIN = new CopyOnWriteArrayList<>();

	private TestSupport() {
	}

	/** Starts the server stand-in and makes the next Facebook session sign in as facebookUser. */
	static void host(String facebookUser) {
		GameServer.start();
		GameServer.down(false);
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread())
					ON_MAIN.add(uri);
				return List.of(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		ON_MAIN.clear();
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

	/** Idles the main looper until every AsyncTask started so far has finished. */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> pool.getTaskCount() == pool.getCompletedTaskCount());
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
