/*
 * Tests the games list reached through sign-in. Three players are registered; one game waits on
 * the signed-in player's turn and another waits on the opponent. The sign-in screen is driven to
 * produce the intent for the games screen. The test checks the player's total score, that a Play
 * row opens versus with the full set of extras while a Waiting row opens nothing, that the
 * new-game button opens the new-game screen, and that back returns RESULT_OK so the sign-in screen
 * closes too.
 */
package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchGamesTest {

	@After
	public void tearDown() {
		// Clears the facebook.users system property after each test, so no test starts with the
		// previous one's value.
		System.clearProperty("facebook.users");
	}

	@Test
	public void gameOnThePlayersTurnOpensVersusAndBackClosesSignIn() throws Exception {
		TestSupport.host("8101");
		ScratchMatchNewGameTest.players("8101:Amy Shaw");
		String me = ScratchMatchNewGameTest.register("8101", "Amy Shaw"), bo = ScratchMatchNewGameTest.register("8102", "Bo Reed"),
				cy = ScratchMatchNewGameTest.register("8103", "Cy Todd");
		String boGame = upload(bo, me);
		upload(me, cy);
		// A game_finish with game_id 0 gives the signed-in player a score of 7, which the list
		// shows and passes on to versus as score.
		ScratchMatchNewGameTest.json("game_finish&player_id=" + me + "&game_id=0&score=7");
		ScratchMatch login = Robolectric.buildActivity(ScratchMatch.class).setup().get();
		login.findViewById(R.id.fblogin).performClick();
		Intent in = TestSupport.next(login);
		TestSupport.settle();
		assertTrue(new File(Environment.getExternalStorageDirectory() + "/ScratchMatch", "8102.png").exists()); // opponents' pictures cached at sign-in
		ScratchMatchGames games = Robolectric.buildActivity(ScratchMatchGames.class, in).setup().get();
		ListView list = games.findViewById(R.id.gamesList);

		assertEquals("7", ((TextView) games.findViewById(R.id.score)).getText().toString());
		// Row order is not fixed, so the row of the game sent by Bo Reed is found by its name.
		int boRow = "Bo Reed".equals(((JSONObject) list.getAdapter().getItem(0)).getString("name")) ? 0 : 1;
		Button play = list.getAdapter().getView(boRow, null, list).findViewById(R.id.gameButton);
		assertEquals("Play", play.getText().toString());
		play.performClick();
		Intent vs = TestSupport.next(games);
		assertEquals(ScratchMatchGameVs.class.getName(), vs.getComponent().getClassName());
		// me_ID, me_name, me_id, op_ID, op_name, op_id, game_id, score and coins; coins defaults
		// to -1 here, so 0 means the extra was set.
		assertEquals(me + " Amy Shaw 8101 " + bo + " Bo Reed 8102 " + boGame + " 7 0", String.join(" ", vs.getStringExtra("me_ID"),
				vs.getStringExtra("me_name"), vs.getStringExtra("me_id"), vs.getStringExtra("op_ID"), vs.getStringExtra("op_name"),
				vs.getStringExtra("op_id"), vs.getStringExtra("game_id"), "" + vs.getIntExtra("score", -1), "" + vs.getIntExtra("coins", -1)));

		// The other row waits on the opponent; neither its button nor a click on the row starts
		// any activity.
		assertEquals("Waiting", ((Button) list.getAdapter().getView(1 - boRow, null, list).findViewById(R.id.gameButton)).getText().toString());
		list.performItemClick(list.getAdapter().getView(1 - boRow, null, list), 1 - boRow, 1 - boRow);
		assertNull(shadowOf(games).getNextStartedActivity());

		games.findViewById(R.id.newgame).performClick();
		assertEquals(ScratchMatchNewGame.class.getName(), TestSupport.next(games).getComponent().getClassName());

		// Back finishes with RESULT_OK, and handing that result to sign-in makes it finish as
		// well.
		games.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(games).getResultCode());
		assertTrue(games.isFinishing());
		shadowOf(login).receiveResult(in, shadowOf(games).getResultCode(), shadowOf(games).getResultIntent());
		assertTrue(login.isFinishing());
	}

	/** A new game in which from has sent to a puzzle, as the send screen registers it; its id. */
	private static String upload(String from, String to) throws Exception {
		return ScratchMatchNewGameTest.json("upload&game_id=0&player_id=" + from + "&opponent_id=" + to + "&photo=p.jpg&description=CAT&hint=pet&lng=en-US").getJSONObject("data").getString("game_id");
	}
}
