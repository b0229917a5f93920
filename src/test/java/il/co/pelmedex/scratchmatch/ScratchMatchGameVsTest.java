/*
 * Tests the versus screen, which sits between the games list and a turn. It shows whose turn it
 * is, then after a pause opens either the opponent's replay screen, when the opponent's last turn
 * has a readable replay, or the play screen. Its static helpers are the shared setup for the game
 * tests: player registers an account, send runs a photo puzzle through the send screen, finish
 * stores a played turn, versus opens the screen the way a tap in the games list does, and turn
 * checks the banner and returns the next activity. Puzzle images are expected in the ScratchMatch
 * folder on external storage, named by game id.
 */
package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchGameVsTest {
	/**
	 * Sixteen tiles followed by a single pass.
	 */
	static final String REPLAY = "[{\"string\":\"REDCARQWERTYUIOP\"},{\"type\":\"pass\"}]";
	private String[] ann, bob;

	@Before
	public void setUp() throws Exception {
		TestSupport.host("1001");
		ann = player("Ann");
		bob = player("Bob");
		// Ann is the local account in every test; Bob exists only on the server.
		TestSupport.account(Integer.parseInt(ann[0]), "Ann", ann[1]);
	}

	@Test
	public void regularGameWithoutReplayShowsYourTurnThenThePlay() throws Exception {
		String game = send(bob, ann, "0", "Blue Sky");
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Collects the shadow of each MediaPlayer the screen creates, so their state checks can be
		// tightened below.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		Activity vs = versus(ann[0]);
		Intent me = turn(vs, "Your turn");
		sounds.forEach(s -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)); // as on a device
		((ScratchMatchGameVs) vs).onResume(); // the player comes back: the turn sound plays again

		assertEquals(ScratchMatchGameMe.class.getName(), me.getComponent().getClassName());
		// The image extra is the game's file in the ScratchMatch folder, which must exist and be
		// non-empty.
		assertEquals(Arrays.asList("Blue Sky", "A hint", "en-US", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", image(game)),
				Arrays.asList(me.getStringExtra("description"), me.getStringExtra("hint"), me.getStringExtra("language"),
						me.getStringExtra("language_letters"), me.getStringExtra("image")));
		assertTrue(new File(image(game)).length() > 0);
	}

	@Test
	public void regularGameWithReplayShowsTheOpponentsTurnThenTheReplay() throws Exception {
		String game = send(ann, bob, "0", "Red Car");
		finish(bob, game, REPLAY);
		send(bob, ann, game, "Blue Sky");
		Activity vs = versus(ann[0]);
		// ON_MAIN is emptied before the turn and must still be empty after it, so this path adds
		// nothing to it.
		TestSupport.ON_MAIN.clear();
		Intent op = turn(vs, "Bob's turn");
		assertEquals("[]", TestSupport.ON_MAIN.toString());

		assertEquals(ScratchMatchGameOp.class.getName(), op.getComponent().getClassName());
		assertEquals(Arrays.asList("Red Car", "en-US", REPLAY, "Blue Sky"), Arrays.asList(op.getStringExtra("prev_description"),
				op.getStringExtra("prev_language"), op.getStringExtra("replay"), op.getStringExtra("description")));
		assertTrue(new File(op.getStringExtra("prev_image")).length() > 0);
		assertEquals(image(game), op.getStringExtra("image"));
	}

	@Test
	public void aBrokenReplayGoesStraightToThePlayAndAGameThatCannotBeReadCloses() throws Exception {
		String game = send(ann, bob, "0", "Red Car");
		// An empty replay cannot be read, so Ann's turn goes straight to the play screen.
		finish(bob, game, "");
		send(bob, ann, game, "Blue Sky");
		assertEquals(ScratchMatchGameMe.class.getName(), turn(versus(ann[0]), "Your turn").getComponent().getClassName());

		// With the game server down the game cannot be read, and the versus screen finishes itself
		// once pending work has settled.
		GameServer.down(true);
		Activity vs = Robolectric.buildActivity(ScratchMatchGameVs.class, new Intent().putExtra("me_ID", ann[0]).putExtra("game_id", game)).setup().get();
		TestSupport.settle();
		assertTrue(vs.isFinishing());
	}

	@Test
	public void kingCategoryLoadsTheKingsPuzzle() {
		Activity king = Robolectric.buildActivity(ScratchMatchKing.class, new Intent().putExtra("me_ID", ann[0]).putExtra("me_id", ann[1])).setup().get();
		king.findViewById(R.id.cities).performClick();
		Intent me = turn(Robolectric.buildActivity(ScratchMatchGameVs.class, TestSupport.next(king)).setup().get(), "Your turn");

		// The tapped category reaches the server as the king request's path.
		assertEquals("cities", GameServer.lastRequest("king").get("path"));
		assertEquals(ScratchMatchGameMe.class.getName(), me.getComponent().getClassName());
		assertTrue(Arrays.asList("Paris", "New York", "Tokyo", "Rio de Janeiro").contains(me.getStringExtra("description")));
		// The king's puzzle image is stored under game id 0.
		assertTrue(new File(image("0")).length() > 0);
	}

	static Intent turn(Activity vs, String whose) {
		// Polls until the layout with the turn banner exists.
		TestSupport.waitFor(() -> vs.findViewById(R.id.turn_name) != null);
		assertEquals(whose, ((TextView) vs.findViewById(R.id.turn_name)).getText().toString());
		// 2000 ms of looper time covers the pause before the next screen starts.
		idle(2000);
		return TestSupport.next(vs);
	}

	private static String image(String game) {
		return Environment.getExternalStorageDirectory() + "/ScratchMatch/" + game + ".jpg";
	}

	static void idle(long ms) {
		// idleFor advances the main looper's clock and runs every task that falls due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Shared with the other game tests: a new registered player {ID, uid, name}. */
	static String[] player(String name) throws Exception {
		// nanoTime gives each call a new uid, so repeated runs register separate accounts.
		String uid = Long.toString(System.nanoTime());
		JSONObject account = new ScratchMatchJSON("register&uid=" + uid + "&name=" + name + "&email=e").readJSON();
		// Returns {data.account.ID, uid, name}; the ID is what games and turns refer to.
		return new String[] {account.getJSONObject("data").getJSONObject("account").getString("ID"), uid, name};
	}

	/** Sends a photo puzzle from me to op through ScratchMatchSent; the game's ID. */
	static String send(String[] me, String[] op, String game, String description) throws Exception {
		// Writes a 60x60 JPEG as the puzzle photo for the send screen to upload.
		File photo = new File(Environment.getExternalStorageDirectory(), "ScratchMatch/photo.jpg");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(60, 60, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Activity sent = Robolectric.buildActivity(ScratchMatchSent.class, new Intent().putExtra("image", photo.toString())
				.putExtra("description", description).putExtra("hint", "A hint").putExtra("language", "en-US")
				.putExtra("me_ID", me[0]).putExtra("op_ID", op[0]).putExtra("op_name", op[2]).putExtra("op_id", op[1])
				.putExtra("game_id", game)).setup().get();
		// Polls until the send screen shows its next button before asking the server for the game.
		TestSupport.waitFor(() -> sent.findViewById(R.id.sent_next).getVisibility() == View.VISIBLE);
		JSONArray games = new ScratchMatchJSON("games&id=" + me[0]).readJSON().getJSONObject("data").getJSONArray("games");
		// Relies on the server listing the newest game last, taking that one as the game just
		// sent.
		return games.getJSONObject(games.length() - 1).getString("ID");
	}

	/** Stores a played turn's replay as ScratchMatchRoo does (game_finish). */
	static void finish(String[] p, String game, String replay) throws Exception {
		// Score 40; the replay is URL-encoded because it travels as a query parameter.
		new ScratchMatchJSON("game_finish&player_id=" + p[0] + "&game_id=" + game + "&score=40&gameplay="
				+ URLEncoder.encode(replay, "UTF-8")).readJSON();
	}

	/** The versus screen as the games list opens it for the player's game. */
	static Activity versus(String meID) {
		// Passes the server's games response as the Games extra of the list screen.
		Intent games = new Intent().putExtra("me_ID", meID)
				.putExtra("Games", new ScratchMatchJSON("games&id=" + meID).readJSON().toString());
		Activity list = Robolectric.buildActivity(ScratchMatchGames.class, games).setup().get();
		// Clicks the first row, so the player's game must come first in the list.
		shadowOf((ListView) list.findViewById(R.id.gamesList)).performItemClick(0);
		return Robolectric.buildActivity(ScratchMatchGameVs.class, TestSupport.next(list)).setup().get();
	}
}
