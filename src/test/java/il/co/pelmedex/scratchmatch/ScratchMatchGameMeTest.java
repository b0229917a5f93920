/*
 * Tests the screen where the player solves a puzzle. Scratching a pad uncovers the photo and
 * lowers the score, and letter tiles are tapped into board slots. A right answer turns the board
 * green and then opens the result screen; a wrong one turns it red. me() builds the screen with
 * the answer "Go" and an incoming score of 30, scratch() makes one horizontal stroke and returns
 * the score shown, and spell() taps the first visible tile bearing each wanted letter. The first
 * test also feeds the recorded replay to the opponent's replay screen to check that it plays back
 * the same answer.
 */
package il.co.pelmedex.scratchmatch;

import static il.co.pelmedex.scratchmatch.ScratchMatchGameOpTest.bg;
import static il.co.pelmedex.scratchmatch.ScratchMatchGameOpTest.slots;
import static il.co.pelmedex.scratchmatch.ScratchMatchGameVsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchGameMeTest {

	@Before
	public void setUp() {
		TestSupport.host("1001");
		TestSupport.account(1, "Ann", "1001");
	}

	@Test
	public void playedTurnEndsInTheResultWithAReplayThatPlaysBackTheSame() throws Exception {
		String[] ann = ScratchMatchGameVsTest.player("Ann"), bob = ScratchMatchGameVsTest.player("Bob");
		// Bob sends Ann a "Blue Sky" puzzle in a new game, and Ann opens it from the games list
		// through the versus screen.
		String game = ScratchMatchGameVsTest.send(bob, ann, "0", "Blue Sky");
		Activity a = Robolectric.buildActivity(ScratchMatchGameMe.class,
				ScratchMatchGameVsTest.turn(ScratchMatchGameVsTest.versus(ann[0]), "Your turn")).setup().get();
		String shown = scratch(a);
		spell(a, "BLUESKY");
		// Spaces are not tiles, so "Blue Sky" is solved by the seven letters BLUESKY.
		assertEquals(R.drawable.board_green, bg(a.findViewById(R.id.scratch_me_board)));
		// The result screen opens only after a delay, so 1500 ms of looper time passes before it
		// is read.
		idle(1500);
		Intent roo = TestSupport.next(a);

		assertEquals(ScratchMatchRoo.class.getName(), roo.getComponent().getClassName());
		// The score passed on is the one shown after the stroke.
		assertEquals(shown, roo.getStringExtra("score"));
		assertEquals(game + bob[0] + ann[0], roo.getStringExtra("game_id") + roo.getStringExtra("op_ID") + roo.getStringExtra("me_ID"));
		Activity op = Robolectric.buildActivity(ScratchMatchGameOp.class, new Intent().putExtra("prev_description", "Blue Sky")
				.putExtra("prev_language", "en-US").putExtra("replay", roo.getStringExtra("replay"))).setup().get();
		View board = op.findViewById(R.id.scratch_op_board);
		// Enough looper time for the whole replay to play out before the seven slots are read.
		idle(5400);
		assertEquals("BLUESKY", slots(board, 7));
		assertEquals(R.drawable.board_green, bg(board));
	}

	@Test
	public void wrongAnswerTurnsRedUntilALetterIsTakenBack() {
		Activity a = me();
		View board = a.findViewById(R.id.scratch_me_board);
		// The answer is "Go", so "OG" fills both slots wrongly: the board turns red and
		// scratch_me_correct becomes visible.
		spell(a, "OG");
		assertEquals(R.drawable.board_red, bg(board));
		assertEquals(View.VISIBLE, a.findViewById(R.id.scratch_me_correct).getVisibility());

		// Slot views have ids counting up from 1; tapping slot 1 takes its O back, leaving " G",
		// clearing the red board and giving slot 2 the yellow background.
		board.findViewById(1).performClick();
		assertEquals(" G", slots(board, 2));
		assertEquals(R.drawable.board, bg(board));
		assertEquals(R.drawable.button_yellow, bg(board.findViewById(2)));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.scratch_me_correct).getVisibility());
		// Putting O back gives "OG" again, which is still wrong, so the board turns red again.
		spell(a, "O");
		assertEquals(R.drawable.board_red, bg(board));
	}

	@Test
	public void hintShowsAndSkipEndsWithScoreZeroAndAPass() throws Exception {
		Activity a = me();
		a.findViewById(R.id.scratch_me_hint).performClick();
		assertEquals("A pet", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hint)).getText().toString());
		// Relies on the 16 tile ids being consecutive from letter0, and records the tiles in order
		// to compare with the replay's first entry.
		StringBuilder tiles = new StringBuilder();
		for (int k = 0; k < 16; k++) {
			tiles.append(((TextView) a.findViewById(R.id.letter0 + k)).getText());
		}
		a.findViewById(R.id.scratch_me_skip).performClick();
		Intent roo = TestSupport.next(a);
		JSONArray replay = new JSONArray(roo.getStringExtra("replay"));

		assertEquals("0", roo.getStringExtra("score"));
		// total_score is the incoming 30 plus the skipped turn's 0.
		assertEquals(30, roo.getIntExtra("total_score", 0));
		assertEquals(tiles.toString(), replay.getJSONObject(0).getString("string"));
		// The answer's letters G and O must be among the tiles.
		assertTrue(tiles.indexOf("G") >= 0 && tiles.indexOf("O") >= 0);
		assertEquals("pass", replay.getJSONObject(replay.length() - 1).getString("type"));
	}

	@Test
	public void scratchingLowersTheScoreAndIsDrawnAgainWhenTheGameOpensAgain() {
		String shown = scratch(me());
		// The score starts at 100, so any stroke over the photo must bring it below that.
		assertTrue(Integer.parseInt(shown) < 100);
		ScratchMatchDBSource db = new ScratchMatchDBSource(RuntimeEnvironment.getApplication());
		db.open();
		// Actions are stored under the game id, here 5 from me(); the stroke leaves two records,
		// the second being action 1 (MotionEvent.ACTION_UP) at the stroke's end (280, 150).
		List<ScratchMatchAction> stored = db.getActions(5);
		db.close();
		assertEquals(2, stored.size());
		assertEquals("1 280 150", stored.get(1).getAction() + " " + stored.get(1).getXx() + " " + stored.get(1).getYy());

		// Reopening the same game redraws the stored stroke: the same score comes back and the pad
		// pixel at (150, 150) has alpha 0.
		Activity again = me();
		TextView score = again.findViewById(R.id.scratch_me_score);
		TestSupport.waitFor(() -> !score.getText().toString().equals("100"));
		assertEquals(shown, score.getText().toString());
		ImageView pad = again.findViewById(R.id.scratch_me_scratch);
		assertEquals(0, ((BitmapDrawable) pad.getDrawable()).getBitmap().getPixel(150, 150) >>> 24);
	}

	private static Activity me() {
		return Robolectric.buildActivity(ScratchMatchGameMe.class, new Intent().putExtra("description", "Go")
				.putExtra("hint", "A pet").putExtra("language", "en-US").putExtra("language_letters", "ABCDEFGHIJKLMNOPQRSTUVWXYZ")
				.putExtra("game_id", "5").putExtra("score", 30)).setup().get();
	}

	/** One stroke across the pad; the score shown after it. */
	private static String scratch(Activity a) {
		View pad = a.findViewById(R.id.scratch_me_scratch);
		// Pairs of action and x; each event is at y = 150, so the stroke runs from (20, 150) to
		// (280, 150).
		int[] xs = {MotionEvent.ACTION_DOWN, 20, MotionEvent.ACTION_MOVE, 280, MotionEvent.ACTION_UP, 280};
		for (int i = 0; i < xs.length; i += 2) {
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, xs[i], xs[i + 1], 150, 0));
		}
		TextView score = a.findViewById(R.id.scratch_me_score);
		TestSupport.waitFor(() -> !score.getText().toString().equals("100"));
		return score.getText().toString();
	}

	private static void spell(Activity a, String word) {
		for (char c : word.toCharArray()) {
			// k has no bound, so every letter of the word must be on a visible tile.
			for (int k = 0; ; k++) {
				TextView tile = a.findViewById(R.id.letter0 + k);
				if (tile.getVisibility() == View.VISIBLE && tile.getText().charAt(0) == c) {
					tile.performClick();
					break;
				}
			}
		}
	}
}
