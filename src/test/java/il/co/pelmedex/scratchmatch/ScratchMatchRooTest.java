/*
 * Tests the result screen after a turn. It posts the score and replay to game_finish, shows a
 * score, hides next for a king game, and clears the game's stored actions only when the post
 * succeeds. result opens the screen and waits for the home button to show, which the tests treat
 * as the end of the post. actions counts the rows stored for a game.
 */
package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchRooTest {
	private String[] ann;

	@Before
	public void setUp() throws Exception {
		TestSupport.host("1001");
		TestSupport.account(1, "Ann", "1001");
		// For a player, [0] is the server ID and [1] the uid, which is how the op_ID and op_id
		// extras below use them.
		ann = ScratchMatchGameVsTest.player("Ann");
	}

	@Test
	public void postsTheScoreAndTheReplayThatTheOpponentThenSees() throws Exception {
		String[] bob = ScratchMatchGameVsTest.player("Bob");
		// Bob sends Ann a puzzle with game_id "0", and the returned id is the game Ann's turn
		// belongs to.
		String game = ScratchMatchGameVsTest.send(bob, ann, "0", "Blue Sky");
		Activity me = Robolectric.buildActivity(ScratchMatchGameMe.class, new Intent().putExtra("description", "Blue Sky")
				.putExtra("language", "en-US").putExtra("language_letters", "ABCDEFGHIJKLMNOPQRSTUVWXYZ").putExtra("game_id", game)
				.putExtra("me_ID", ann[0]).putExtra("op_ID", bob[0]).putExtra("op_id", bob[1]).putExtra("op_name", "Bob")
				.putExtra("score", 30)).setup().get();
		// One touch on the scratch area stores one action row for the game, which the next line
		// checks.
		me.findViewById(R.id.scratch_me_scratch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 150, 0));
		assertEquals(1, actions(game));
		// Skip ends the turn with a posted score of "0", yet the result screen shows 30, the score
		// passed in.
		me.findViewById(R.id.scratch_me_skip).performClick();
		Intent done = TestSupport.next(me);
		Activity roo = result(done);

		Map<String, String> posted = GameServer.lastRequest("game_finish");
		assertEquals(Arrays.asList(ann[0], game, "0"), Arrays.asList(posted.get("player_id"), posted.get("game_id"), posted.get("score")));
		assertEquals("30", ((TextView) roo.findViewById(R.id.roo_score)).getText().toString());
		assertEquals(View.VISIBLE, roo.findViewById(R.id.roo_next).getVisibility());
		// A successful post clears the game's stored actions.
		assertEquals(0, actions(game));
		ScratchMatchGameVsTest.send(ann, bob, game, "Red Car");
		Intent op = ScratchMatchGameVsTest.turn(ScratchMatchGameVsTest.versus(bob[0]), "Ann's turn");
		// Once Ann answers, Bob's versus screen gets the same replay the result screen was given.
		assertEquals(done.getStringExtra("replay"), op.getStringExtra("replay"));
	}

	@Test
	public void kingGamePostsAHebrewReplayIntactShowsTheTotalHidesNextAndGoesHome() {
		// Hebrew letters check that a non-ASCII replay reaches the server unchanged.
		String replay = "[{\"string\":\"\u05D0\u05D1\u05D2\u05D3\u05D4\u05D5\u05D6\u05D7\u05D8\u05D9\u05DB\u05DC\u05DE\u05E0\u05E1\u05EA\"}]";
		Activity roo = result(new Intent().putExtra("me_ID", ann[0]).putExtra("game_id", "0").putExtra("score", "25")
				.putExtra("total_score", 30).putExtra("replay", replay));

		assertEquals("25", GameServer.lastRequest("game_finish").get("score"));
		assertEquals(replay, GameServer.lastRequest("game_finish").get("gameplay"));
		// The shown total adds the posted score to total_score: 25 + 30 = 55.
		assertEquals("55", ((TextView) roo.findViewById(R.id.roo_score)).getText().toString());
		assertEquals(View.INVISIBLE, roo.findViewById(R.id.roo_next).getVisibility());
		roo.findViewById(R.id.roo_home).performClick();
		Intent home = TestSupport.next(roo);
		assertEquals(ScratchMatch.class.getName(), home.getComponent().getClassName());
		// Home returns to the launcher and clears the activities above it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void aFailedPostKeepsTheGamesImageAndStoredActions() throws Exception {
		File image = new File(Environment.getExternalStorageDirectory(), "ScratchMatch/77.jpg");
		image.getParentFile().mkdirs();
		image.createNewFile();
		ScratchMatchDBSource db = new ScratchMatchDBSource(RuntimeEnvironment.getApplication());
		db.open();
		db.createAction(new ScratchMatchAction(77, 1, 10, 20));
		db.close();
		// The image and one action row exist before a post that fails, and both must survive it.
		GameServer.down(true);
		result(new Intent().putExtra("me_ID", ann[0]).putExtra("game_id", "77").putExtra("score", "25").putExtra("replay", "[]"));

		assertTrue(image.exists());
		assertEquals(1, actions("77"));
	}

	private static Activity result(Intent intent) {
		Activity roo = Robolectric.buildActivity(ScratchMatchRoo.class, intent).setup().get();
		TestSupport.waitFor(() -> roo.findViewById(R.id.roo_home).getVisibility() == View.VISIBLE);
		return roo;
	}

	private static int actions(String game) {
		ScratchMatchDBSource db = new ScratchMatchDBSource(RuntimeEnvironment.getApplication());
		db.open();
		// Game IDs are strings in extras but ints in the database, so a non-numeric id throws
		// NumberFormatException.
		int n = db.getActions(Integer.parseInt(game)).size();
		db.close();
		return n;
	}
}
