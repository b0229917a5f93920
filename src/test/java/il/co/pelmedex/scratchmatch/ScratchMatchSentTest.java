/*
 * Tests the sent screen, which uploads the photo, description and hint, notifies the opponent and
 * offers an invite for a friend who has not registered. The first test walks the whole path from
 * the result screen through photo, describe and hint. It checks each field the server received and
 * that no request ran on the main thread. The others cover the invite toast and a failed upload.
 */
package il.co.pelmedex.scratchmatch;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchSentTest {

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Types text into field of a, taps next and returns the intent a started. */
	private static Intent type(Activity a, int field, String text, int next) {
		((EditText) a.findViewById(field)).setText(text);
		a.findViewById(next).performClick();
		// Waits for the started intent, since work after the click may run off the main thread.
		return TestSupport.next(a);
	}

	private static View shown(Activity a, int id) {
		View v = a.findViewById(id);
		// Gives up silently at TestSupport.waitFor's limit, so callers assert visibility
		// themselves where it matters.
		TestSupport.waitFor(() -> v.getVisibility() == View.VISIBLE);
		return v;
	}

	@Test
	public void nextFromRooThroughPhotoDescribeAndHintSendsThePuzzleWithBothServerIDs() throws Exception {
		String me = TestSupport.signIn("1002").getStringExtra("me_ID");
		String op = new ScratchMatchJSON("register&uid=7003&name=Gil%20Hart&email=g@example.com").readJSON()
				.getJSONObject("data").getJSONObject("account").getString("ID");
		String game = new ScratchMatchJSON("upload&game_id=0&player_id=" + op + "&opponent_id=" + me
				+ "&photo=x.jpg&description=CAT&hint=Pet&lng=en-US").readJSON().getJSONObject("data").getString("game_id");
		Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// The result screen's intent as a finished game would send it, with 8 by 8 bitmaps as the
		// two faces.
		Intent end = new Intent(RuntimeEnvironment.getApplication(), ScratchMatchRoo.class).putExtra("op_photo", face)
				.putExtra("me_photo", face).putExtra("op_name", "Gil Hart").putExtra("me_name", "Ben Carter")
				.putExtra("op_id", "7003").putExtra("op_ID", op).putExtra("me_ID", me).putExtra("game_id", game)
				.putExtra("replay", "[{\"string\":\"ABCDEFGHIJKLMNOP\"}]").putExtra("filename", "x.jpg")
				.putExtra("score", "40").putExtra("total_score", 10);
		ScratchMatchRoo roo = open(ScratchMatchRoo.class, end);
		// next on the result screen leads into the photo screen for a reply.
		shown(roo, R.id.roo_next).performClick();
		ScratchMatchPhoto photo = open(ScratchMatchPhoto.class, TestSupport.next(roo));
		photo.findViewById(R.id.gallery).performClick();
		File picked = ScratchMatchPhotoTest.image(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		Intent toDescribe = TestSupport.next(photo);
		Intent toHint = type(open(ScratchMatchDescribe.class, toDescribe), R.id.describe_text, "Red car", R.id.describe_next);
		Intent toSent = type(open(ScratchMatchHint.class, toHint), R.id.hint_text, "Has wheels", R.id.hint_next);
		// Clearing here limits the main-thread check to requests the sent screen makes.
		TestSupport.ON_MAIN.clear();
		ScratchMatchSent sent = open(ScratchMatchSent.class, toSent);
		View next = shown(sent, R.id.sent_next);
		// An empty list means every upload and notify request ran off the main thread.
		assertEquals("[]", TestSupport.ON_MAIN.toString());

		// The notification goes from me to the opponent, using server IDs.
		assertEquals(Map.of("action", "notify", "from_id", me, "to_id", op), GameServer.lastRequest("notify"));
		// The photo upload names the sender by server ID in sid.
		assertEquals(me, GameServer.lastRequest("upload.php").get("sid"));
		Map<String, String> up = GameServer.lastRequest("upload");
		assertEquals(game, up.get("game_id"));
		assertEquals(me, up.get("player_id"));
		assertEquals(op, up.get("opponent_id"));
		assertEquals("Red car", up.get("description"));
		assertEquals("Has wheels", up.get("hint"));
		assertEquals("en-US", up.get("lng"));
		// Fetches the uploaded photo back from the server by its stored name. Width 40 shows that
		// the picked image was the one sent.
		try (InputStream in = new URL("http://www.game-server.example/photos/" + up.get("photo")).openStream()) {
			assertEquals(40, BitmapFactory.decodeStream(in).getWidth());
		}
		// After a successful upload the local copy is deleted.
		assertFalse(new File(toDescribe.getStringExtra("image")).exists());
		// The opponent is registered, so no invite is offered.
		assertEquals(View.INVISIBLE, sent.findViewById(R.id.sent_invite).getVisibility());
		next.performClick();
		assertEquals(ScratchMatch.class.getName(), TestSupport.next(sent).getComponent().getClassName());
	}

	@Test
	public void inviteShowsForAnUnregisteredFriendAndPostsToTheWall() throws Exception {
		String me = TestSupport.signIn("1001").getStringExtra("me_ID");
		String image = ScratchMatchPhotoTest.image(ScratchMatchPhotoTest.folder(), "photo_1.jpg").getPath();
		ScratchMatchSent sent = open(ScratchMatchSent.class, ScratchMatchPhotoTest.start(ScratchMatchSent.class, "image", image,
				"description", "Sun", "hint", "Hot", "language", "en-US", "op_name", "Zoe Nobody", "op_id", "9910",
				"op_ID", "0", "me_ID", me, "game_id", "0"));
		// op_ID "0" with an op_id the server does not know makes the invite show.
		View invite = shown(sent, R.id.sent_invite);

		assertEquals(View.VISIBLE, invite.getVisibility());
		invite.performClick();
		// Idling runs the work the click posted before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Invite posted to your friend's wall", ShadowToast.getTextOfLatestToast());
		// After posting, the invite is hidden so it cannot be sent twice from this screen.
		assertEquals(View.INVISIBLE, invite.getVisibility());
	}

	@Test
	public void aFailedUploadKeepsThePhotoAndShowsNoSent() throws Exception {
		String me = TestSupport.signIn("1001").getStringExtra("me_ID");
		File image = ScratchMatchPhotoTest.image(ScratchMatchPhotoTest.folder(), "photo_2.jpg");
		// With the server down the upload fails.
		GameServer.down(true);
		ScratchMatchSent sent = open(ScratchMatchSent.class, ScratchMatchPhotoTest.start(ScratchMatchSent.class, "image", image.getPath(),
				"description", "Sun", "hint", "Hot", "language", "en-US", "op_name", "Dan Evans", "op_id", "1004",
				"op_ID", "0", "me_ID", me, "game_id", "0"));
		shown(sent, R.id.sent_next);

		assertEquals("The photo could not be sent", ShadowToast.getTextOfLatestToast());
		// The sent message stays hidden and the photo file is kept.
		assertEquals(View.INVISIBLE, sent.findViewById(R.id.sent_text).getVisibility());
		assertTrue(image.exists());
	}
}
