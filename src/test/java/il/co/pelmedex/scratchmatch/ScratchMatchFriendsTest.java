/*
 * Exercises the friends picker opened from the games screen's play-against-Facebook choice. The
 * first test registers some players, signs one in and gives one of them a game against the
 * signed-in player. It then reads the list rows as "name: status" strings and checks search
 * filtering, the toggle between all friends and playing friends, and the extras a tapped row hands
 * to the photo screen. The second test checks that an account with no friends, and a failed
 * friends request, both end in an empty list with no dialog left showing.
 */
package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchFriendsTest {
	private ListView list;

	/**
	 * Clears the facebook.users system property after each test, so no test starts with the
	 * previous one's value.
	 */
	@After
	public void tearDown() {
		System.clearProperty("facebook.users");
	}

	@Test
	public void friendsListFilterToggleAndPick() throws Exception {
		TestSupport.host("8201");
		ScratchMatchNewGameTest.players("8201:Xia Moss", "8202:Ann Lee", "8203:Bob Kay", "8204:Cid Moor", "8205:Dee Ann");
		String ann = ScratchMatchNewGameTest.register("8202", "Ann Lee"), bob = ScratchMatchNewGameTest.register("8203", "Bob Kay");
		Intent games = TestSupport.signIn("8201");
		String me = games.getStringExtra("me_ID");
		ScratchMatchNewGameTest.json("upload&game_id=0&player_id=" + bob + "&opponent_id=" + me
				+ "&photo=p.jpg&description=CAT&hint=pet&lng=en-US");
		Intent in = ScratchMatchNewGameTest.choose(games, R.id.vsfacebook);
		// ON_MAIN is emptied just before the picker opens and must still be empty afterwards, so
		// opening the picker adds nothing to it.
		TestSupport.ON_MAIN.clear();
		ScratchMatchFriends friends = open(in);
		assertEquals("[]", TestSupport.ON_MAIN.toString());
		// The signed-in player is not listed, and neither is Bob Kay, who already has a game with
		// that player from the upload above; registered Ann is "Is Playing" and the unregistered
		// Cid and Dee are "Invite".
		String all = "[Ann Lee: Is Playing, Cid Moor: Invite, Dee Ann: Invite]";

		assertEquals(all, rows().toString());

		((EditText) friends.findViewById(R.id.search)).setText("aNN");
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("[Ann Lee: Is Playing, Dee Ann: Invite]", rows().toString());
		// An unregistered friend gives op_ID 0, and game_id is 0 because no game exists yet.
		assertEquals("Dee Ann 8205 0 " + me + " 0", pick(friends, 1));

		// The toggle keeps the "aNN" search, so only Ann Lee, the playing match, is left.
		friends.findViewById(R.id.friends_toggle).performClick();
		assertEquals("[Ann Lee: Is Playing]", rows().toString());
		assertEquals("Displaying playing friends", ShadowToast.getTextOfLatestToast());
		assertEquals("Ann Lee 8202 " + ann + " " + me + " 0", pick(friends, 0));

		// Toggling back also empties the search field, so the full three-row list returns.
		friends.findViewById(R.id.friends_toggle).performClick();
		assertEquals("", ((EditText) friends.findViewById(R.id.search)).getText().toString());
		assertEquals(all, rows().toString());
	}

	@Test
	public void noFriendsOrAFailedFriendsRequestShowsAnEmptyList() throws Exception {
		ScratchMatchNewGameTest.players("8206:Eve Lone");
		Intent games = TestSupport.signIn("8206");
		open(ScratchMatchNewGameTest.choose(games, R.id.vsfacebook));

		assertEquals(0, list.getAdapter().getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ScratchMatchNewGameTest.players("8207:Not Eve"); // Facebook no longer knows 8206: the request fails
		open(ScratchMatchNewGameTest.choose(games, R.id.vsfacebook));
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Waits until the list has an adapter, because only then can rows be read; the empty-list test
	 * relies on this too.
	 */
	private ScratchMatchFriends open(Intent in) {
		ScratchMatchFriends friends = Robolectric.buildActivity(ScratchMatchFriends.class, in).setup().get();
		list = friends.findViewById(R.id.facebook_friends);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		return friends;
	}

	/**
	 * Builds each row view from the adapter with no recycled view, so the texts are exactly those
	 * the adapter sets for that position.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.fb_friend_name)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.fb_friend_status)).getText());
		}
		return rows;
	}

	/** Taps a row; the photo screen's extras op_name, op_id, op_ID, me_ID, game_id. */
	private String pick(ScratchMatchFriends friends, int row) {
		// The click is performed on a freshly built row view, so the row view has to handle the
		// click itself; no ListView item click is involved.
		list.getAdapter().getView(row, null, list).performClick();
		Intent photo = TestSupport.next(friends);
		assertEquals(ScratchMatchPhoto.class.getName(), photo.getComponent().getClassName());
		return String.join(" ", photo.getStringExtra("op_name"), photo.getStringExtra("op_id"), photo.getStringExtra("op_ID"),
				photo.getStringExtra("me_ID"), photo.getStringExtra("game_id"));
	}
}
