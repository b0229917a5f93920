/*
 * Tests the random-opponent screen against the local game server. After two players register, the
 * screen loads another player's name and picture, and next opens the photo screen for that
 * opponent. With the server down, next starts nothing.
 */
package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchRandomTest {

	@Test
	public void showsARandomPlayerAndNextOpensThePhotoForThem() throws Exception {
		TestSupport.host("1001");
		// Registering two players gives the random request someone other than me to return.
		String me = ScratchMatchNewGameTest.register("8501", "Cal Hart");
		ScratchMatchNewGameTest.register("8502", "Dot Webb");
		TestSupport.account(Integer.parseInt(me), "Cal Hart", "8501");
		Intent in = ScratchMatchNewGameTest.choose(ScratchMatchNewGameTest.games(me, "{\"data\":{\"games\":[]}}"), R.id.vsrandom);
		ScratchMatchRandom random = Robolectric.buildActivity(ScratchMatchRandom.class, in).setup().get();
		TextView name = random.findViewById(R.id.randomname);
		ImageView pic = random.findViewById(R.id.randompic);
		Drawable placeholder = pic.getDrawable();
		// The name and picture arrive asynchronously. The picture counts as loaded once the
		// drawable is no longer the layout's initial one.
		TestSupport.waitFor(() -> name.getText().length() > 0 && pic.getDrawable() != placeholder);
		random.findViewById(R.id.next).performClick();
		Intent photo = TestSupport.next(random);

		// The random request must carry the player's own server ID.
		assertEquals(me, GameServer.lastRequest("random").get("id"));
		assertEquals(ScratchMatchPhoto.class.getName(), photo.getComponent().getClassName());
		String opID = photo.getStringExtra("op_ID"), opName = photo.getStringExtra("op_name"), opId = photo.getStringExtra("op_id");
		assertNotEquals(me, opID);
		// Looks the opponent up by op_id through the playing request, to check that op_ID and
		// op_name belong to the same server player.
		JSONObject player = new ScratchMatchJSON("playing", opId, me).postJSON().getJSONObject("data").getJSONArray("users").getJSONObject(0);
		assertEquals(opID + " " + opName, player.getString("ID") + " " + player.getString("name"));
		assertEquals("Play against " + opName, name.getText().toString());
		assertEquals(me + " 0", photo.getStringExtra("me_ID") + " " + photo.getStringExtra("game_id"));
		// The picture is cached on disk as op_id.png. Matching the top-left pixel ties the shown
		// drawable to that file.
		File saved = new File(Environment.getExternalStorageDirectory(), "ScratchMatch/" + opId + ".png");
		assertEquals(BitmapFactory.decodeFile(saved.getPath()).getPixel(0, 0),
				((BitmapDrawable) pic.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void withTheServerDownNextOpensNothing() {
		TestSupport.host("1001");
		TestSupport.account(1, "Cal Hart", "8501");
		GameServer.down(true);
		ScratchMatchRandom random = Robolectric.buildActivity(ScratchMatchRandom.class, new Intent().putExtra("me_ID", "1")).setup().get();
		// Waits for every AsyncTask to finish, so the failed load is over before next is tapped.
		TestSupport.settle();
		random.findViewById(R.id.next).performClick();

		assertNull(shadowOf(random).getNextStartedActivity());
	}
}
