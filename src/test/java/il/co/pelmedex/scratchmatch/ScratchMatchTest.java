/*
 * Tests the launcher screen. Signing in registers the player with the game server, stores the
 * account and opens the games list with the server's reply. With the server down, no account is
 * stored and nothing opens. A later start signs in without the button, and a push message becomes
 * a toast.
 */
package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchTest {

	@Test
	public void newPlayerSignsInRegistersAndSeesTheGamesList() throws Exception {
		Intent games = TestSupport.signIn("1003");

		assertEquals(ScratchMatchGames.class.getName(), games.getComponent().getClassName());
		assertEquals("1003", GameServer.lastRequest("register").get("uid"));
		// The registered name comes from the Facebook user that signIn selects by uid.
		assertEquals("Chloe Davis", GameServer.lastRequest("register").get("name"));
		ScratchMatchDBSource db = new ScratchMatchDBSource(RuntimeEnvironment.getApplication());
		db.open();
		ScratchMatchAccount account = db.getAccount();
		db.close();
		assertEquals("1003", account.getUid());
		// The games list gets the same server ID that the account row stores.
		assertEquals(games.getStringExtra("me_ID"), Integer.toString(account.getID()));
		assertNotNull(new JSONObject(games.getStringExtra("Games")).getJSONObject("data").getJSONArray("games"));
		// Sign-in made no network request on the main thread.
		assertEquals("[]", TestSupport.ON_MAIN.toString());
	}

	@Test
	public void withTheServerDownSignInStoresNoAccountAndOpensNothing() {
		TestSupport.host("1005");
		GameServer.down(true);
		ScratchMatch login = Robolectric.buildActivity(ScratchMatch.class).setup().get();
		login.findViewById(R.id.fblogin).performClick();
		// Waits for the sign-in task to end, so the asserts see its final outcome.
		TestSupport.settle();

		assertNull(shadowOf(login).getNextStartedActivity());
		ScratchMatchDBSource db = new ScratchMatchDBSource(RuntimeEnvironment.getApplication());
		db.open();
		assertNull(db.getAccount());
		db.close();
	}

	@Test
	public void cachedSessionSignsInWithoutTheButton() {
		TestSupport.signIn("1004");
		// Dropping the active session makes the next start rely on what sign-in saved.
		Session.setActiveSession(null); // a new start of the app
		ScratchMatch again = Robolectric.buildActivity(ScratchMatch.class).setup().get();

		// The button stays hidden when sign-in goes ahead on its own.
		assertEquals(View.INVISIBLE, again.findViewById(R.id.fblogin).getVisibility());
		assertEquals(ScratchMatchGames.class.getName(), TestSupport.next(again).getComponent().getClassName());
	}

	@Test
	public void pushMessageShowsAToast() {
		TestSupport.host("1001");
		Robolectric.buildActivity(ScratchMatch.class).setup();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your turn");
		// Calls onHandleIntent directly, then waits for the toast to arrive through the main
		// looper.
		Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);

		assertEquals("New Message: Your turn", ShadowToast.getTextOfLatestToast());
	}
}
