/*
 * Tests the screen that plays back the opponent's recorded turn before the player's own. A replay
 * is a JSON array: first an object whose string holds the 16 tiles, then events such as startmove
 * and move on the pad, selected and unselected moves between tiles and slots, and a correct
 * verdict. idle() advances the main looper clock so that the timed playback steps run. The tests
 * check the slots, board background and pad after playback, that a wrong verdict shows red until a
 * letter is taken back, and that after playback or skip the screen announces the player's turn and
 * opens the play screen. slots() and bg() are shared with other tests.
 */
package il.co.pelmedex.scratchmatch;

import static il.co.pelmedex.scratchmatch.ScratchMatchGameVsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchGameOpTest {
	/**
	 * In SEL, from is a tile index and to is a slot index: with these tiles, SEL(7,0) puts O (tile
	 * 7) in slot 0 and SEL(6,1) puts G (tile 6) in slot 1, giving "OG".
	 */
	private static final String TILES = "{\"string\":\"REDCARGOWTYUIOPS\"}", SEL = "{\"type\":\"selected\",\"from\":\"%d\",\"to\":\"%d\"}";

	@Before
	public void setUp() {
		TestSupport.host("1001");
	}

	@Test
	public void recordedTurnPlaysBackThenYourTurnAndThePlayersPuzzle() throws Exception {
		String[] ann = ScratchMatchGameVsTest.player("Ann"), bob = ScratchMatchGameVsTest.player("Bob");
		TestSupport.account(Integer.parseInt(ann[0]), "Ann", ann[1]);
		String game = ScratchMatchGameVsTest.send(ann, bob, "0", "Red Car");
		// A stroke from (20,150) to (280,150), then selections i to i for 0 to 5, which move R, E,
		// D, C, A, R into the first six slots.
		StringBuilder turn = new StringBuilder("[" + TILES + ",{\"type\":\"startmove\",\"x\":\"20\",\"y\":\"150\"},"
				+ "{\"type\":\"move\",\"x\":\"280\",\"y\":\"150\"}");
		for (int i = 0; i < 6; i++) {
			turn.append(',').append(String.format(SEL, i, i));
		}
		ScratchMatchGameVsTest.finish(bob, game, turn + ",{\"type\":\"correct\",\"value\":\"true\"}]");
		// Bob then sends Ann a new puzzle in the same game, so Ann sees Bob's recorded turn before
		// her own.
		ScratchMatchGameVsTest.send(bob, ann, game, "Blue Sky");
		Intent op = ScratchMatchGameVsTest.turn(ScratchMatchGameVsTest.versus(ann[0]), "Bob's turn");
		Activity a = Robolectric.buildActivity(ScratchMatchGameOp.class, op).setup().get();
		View board = a.findViewById(R.id.scratch_op_board);
		TextView score = a.findViewById(R.id.scratch_op_score);
		ImageView pad = a.findViewById(R.id.scratch_op_scratch);
		// 6200 ms of looper time lets the whole playback run; the score is then polled until it
		// has text.
		idle(6200);
		TestSupport.waitFor(() -> score.length() > 0);

		assertEquals("REDCAR", slots(board, 6));
		assertEquals(R.drawable.board_green, bg(board));
		// The replayed stroke has cleared the pad at (150, 150) down to alpha 0.
		assertEquals(0, ((BitmapDrawable) pad.getDrawable()).getBitmap().getPixel(150, 150) >>> 24);
		assertTrue(Integer.parseInt(score.getText().toString()) < 100);
		assertEquals("Your turn", ((TextView) a.findViewById(R.id.turn_name)).getText().toString());
		idle(500);
		Intent me = TestSupport.next(a);
		assertEquals(ScratchMatchGameMe.class.getName(), me.getComponent().getClassName());
		assertEquals("Blue Sky", me.getStringExtra("description"));
		assertEquals(op.getStringExtra("image"), me.getStringExtra("image"));
	}

	@Test
	public void wrongVerdictTurnsTheBoardRedUntilALetterIsTakenBack() {
		Activity a = op("[" + TILES + "," + String.format(SEL, 7, 0) + "," + String.format(SEL, 6, 1)
				+ ",{\"type\":\"correct\",\"value\":\"false\"},{\"type\":\"unselected\",\"from\":\"0\",\"to\":\"7\"}]");
		View board = a.findViewById(R.id.scratch_op_board);
		// After 2000 ms both selections and the false verdict have played: "OG" sits on a red
		// board.
		idle(2000);
		assertEquals("OG", slots(board, 2));
		assertEquals(R.drawable.board_red, bg(board));
		assertEquals(View.VISIBLE, a.findViewById(R.id.scratch_op_correct).getVisibility());

		// The unselected event then takes slot 0's O back to tile 7, which becomes visible again.
		idle(2000);
		assertEquals(" G", slots(board, 2));
		assertEquals(R.drawable.board, bg(board));
		assertEquals(R.drawable.button_yellow, bg(board.findViewById(2)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.letter7).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.scratch_op_correct).getVisibility());
	}

	@Test
	public void skipEndsTheReplayAtOnce() {
		Activity a = op("[" + TILES + "," + String.format(SEL, 6, 0) + "]");
		a.findViewById(R.id.scratch_op_skip).performClick();
		assertEquals("Your turn", ((TextView) a.findViewById(R.id.turn_name)).getText().toString());
		// Even after a skip, the play screen opens only after a delay.
		idle(500);
		assertEquals(ScratchMatchGameMe.class.getName(), TestSupport.next(a).getComponent().getClassName());
	}

	private static Activity op(String replay) {
		TestSupport.account(1, "Ann", "1001");
		return Robolectric.buildActivity(ScratchMatchGameOp.class, new Intent().putExtra("prev_description", "go")
				.putExtra("prev_language", "en-US").putExtra("replay", replay).putExtra("description", "Blue Sky")
				.putExtra("game_id", "1")).setup().get();
	}

	/**
	 * Slot views have ids 1 to n inside the board; an emptied slot reads as a space, as in " G".
	 */
	static String slots(View board, int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			s.append(((TextView) board.findViewById(i)).getText());
		}
		return s.toString();
	}

	/**
	 * Robolectric records the resource id a drawable was created from, so backgrounds are compared
	 * by that id.
	 */
	static int bg(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}
}
