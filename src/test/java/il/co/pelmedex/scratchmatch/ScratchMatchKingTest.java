/*
 * Drives the games list through new game and the king choice, then taps each category on the king
 * screen. Each tap must start the versus game with a king number and the signed-in player's stored
 * details.
 */
package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchKingTest {

	@Test
	public void eachCategoryOpensVersusInKingMode() {
		TestSupport.host("1001");
		TestSupport.account(6, "Ben Cole", "8401");
		// The reply gives score 40 and coins 2, and the king screen must pass both on unchanged
		// into every versus intent.
		Intent in = ScratchMatchNewGameTest.choose(
				ScratchMatchNewGameTest.games("6", "{\"data\":{\"score\":40,\"coins\":2,\"games\":[]}}"), R.id.vsking);
		ScratchMatchKing king = Robolectric.buildActivity(ScratchMatchKing.class, in).setup().get();
		int[] categories = {R.id.animals, R.id.cities, R.id.technology};
		for (int i = 0; i < 3; i++) {
			king.findViewById(categories[i]).performClick();
			Intent vs = TestSupport.next(king);

			assertEquals(ScratchMatchGameVs.class.getName(), vs.getComponent().getClassName());
			// Category order maps to king values 1, 2 and 3, so the first button gives king 1.
			assertEquals(i + 1, vs.getIntExtra("king", 0));
			// A king game has no opponent row: op_ID and game_id are both "0", and the opponent
			// name is fixed.
			assertEquals("0 0 Scratch King", vs.getStringExtra("op_ID") + " " + vs.getStringExtra("game_id") + " "
					+ vs.getStringExtra("op_name"));
			assertEquals("6 Ben Cole 8401 40 2", vs.getStringExtra("me_ID") + " " + vs.getStringExtra("me_name") + " "
					+ vs.getStringExtra("me_id") + " " + vs.getIntExtra("score", 0) + " " + vs.getIntExtra("coins", 0));
		}
	}
}
