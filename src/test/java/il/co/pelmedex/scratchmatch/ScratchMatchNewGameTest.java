package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchNewGameTest {

	@Before
	public void setUp() {
		TestSupport.host("1001");
		TestSupport.account(5, "Ann Lee", "8301");
	}

	@Test
	public void eachChoiceOpensItsScreenWithTheExtrasPassed() {
		Intent games = games("5", "{\"data\":{\"score\":12,\"coins\":3,\"games\":[]}}");
		Intent friends = choose(games, R.id.vsfacebook), random = choose(games, R.id.vsrandom), king = choose(games, R.id.vsking);

		assertEquals(ScratchMatchFriends.class.getName(), friends.getComponent().getClassName());
		assertEquals("5", friends.getStringExtra("me_ID"));
		assertEquals(ScratchMatchRandom.class.getName(), random.getComponent().getClassName());
		assertEquals("5", random.getStringExtra("me_ID"));
		assertEquals(ScratchMatchKing.class.getName(), king.getComponent().getClassName());
		assertEquals("5 Ann Lee 8301 12 3", king.getStringExtra("me_ID") + " " + king.getStringExtra("me_name") + " "
				+ king.getStringExtra("me_id") + " " + king.getIntExtra("score", 0) + " " + king.getIntExtra("coins", 0));
	}

	// Shared with the other tests of the new-game screens.

	/** The games list's intent as sign-in makes it, from a games reply. */
	static Intent games(String meID, String reply) {
		return new Intent(RuntimeEnvironment.getApplication(), ScratchMatchGames.class).putExtra("me_ID", meID)
				.putExtra("Games", reply);
	}

	/** From the games list, new game, then the given choice: the screen it opens. */
	static Intent choose(Intent games, int button) {
		Activity list = Robolectric.buildActivity(ScratchMatchGames.class, games).setup().get();
		list.findViewById(R.id.newgame).performClick();
		Activity newGame = Robolectric.buildActivity(ScratchMatchNewGame.class, TestSupport.next(list)).setup().get();
		newGame.findViewById(button).performClick();
		return TestSupport.next(newGame);
	}

	static JSONObject json(String action) {
		return new ScratchMatchJSON(action).readJSON();
	}

	/** Registers a player with the server as sign-in does; its server ID. */
	static String register(String uid, String name) throws Exception {
		return json("register&uid=" + uid + "&name=" + name.replace(" ", "%20") + "&email=" + uid + "@example.com")
				.getJSONObject("data").getJSONObject("account").getString("ID");
	}

	/** A Facebook players file ("id:name" each) whose first player has all the others as friends; undo with clearProperty. */
	static void players(String... players) throws Exception {
		JSONArray all = new JSONArray(), friends = new JSONArray();
		for (String p : players) {
			String[] s = p.split(":");
			all.put(new JSONObject().put("id", s[0]).put("name", s[1]).put("friends", all.length() == 0 ? friends : new JSONArray()));
			if (all.length() > 1)
				friends.put(s[0]);
		}
		File file = File.createTempFile("players", ".json");
		file.deleteOnExit();
		Files.writeString(file.toPath(), all.toString());
		System.setProperty("facebook.users", file.getPath());
	}
}
