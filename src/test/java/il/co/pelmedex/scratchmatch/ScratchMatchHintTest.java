/*
 * Tests the hint screen that follows describe. It shows the opponent's name and picture,
 * downloading the picture into the ScratchMatch folder as <op_id>.png when no file is there. Next
 * opens the send screen with the typed hint plus the photo, description and language carried over.
 * setUp builds the starting intent once, and each test builds the screen from it.
 */
package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchHintTest {
	private Intent start;

	@Before
	public void setUp() throws Exception {
		TestSupport.host("1001");
		TestSupport.account(5, "Alice Brown", "1001");
		String image = ScratchMatchPhotoTest.image(ScratchMatchPhotoTest.folder(), "photo_1.jpg").getPath();
		start = ScratchMatchPhotoTest.start(ScratchMatchHint.class, "image", image, "description", "Red car",
				"language", "en-US", "op_name", "Dan Evans", "op_id", "1004", "op_ID", "9", "me_ID", "5", "game_id", "3");
	}

	/**
	 * Width of the bitmap in the photo view, which tells a downloaded picture (200 wide) from a
	 * cached one.
	 */
	private static int shownWidth(ScratchMatchHint hint) {
		return ((BitmapDrawable) ((ImageView) hint.findViewById(R.id.hint_photo)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void showsTheDownloadedPictureAndNameThenNextOpensSentWithTheHint() {
		ScratchMatchHint hint = Robolectric.buildActivity(ScratchMatchHint.class, start).setup().get();
		// The downloaded picture is 200 pixels wide; the test polls until it is drawn.
		TestSupport.waitFor(() -> shownWidth(hint) == 200);

		assertEquals(200, shownWidth(hint));
		// The download is also kept as 1004.png, named after op_id.
		assertTrue(new File(ScratchMatchPhotoTest.folder(), "1004.png").isFile());
		assertEquals("Dan Evans", ((TextView) hint.findViewById(R.id.hint_name)).getText().toString());
		((EditText) hint.findViewById(R.id.hint_text)).setText("Has wheels");
		hint.findViewById(R.id.hint_next).performClick();
		Intent sent = TestSupport.next(hint);
		assertEquals(ScratchMatchSent.class.getName(), sent.getComponent().getClassName());
		assertEquals("Has wheels", sent.getStringExtra("hint"));
		ScratchMatchPhotoTest.assertCarries(start, sent, "image", "description", "language");
	}

	@Test
	public void aCachedPictureIsShownAtOnce() throws Exception {
		// A 7x5 PNG already in the folder under the opponent's id is shown as it is, so its width
		// is 7 without any waiting.
		try (FileOutputStream out = new FileOutputStream(new File(ScratchMatchPhotoTest.folder(), "1004.png"))) {
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ScratchMatchHint hint = Robolectric.buildActivity(ScratchMatchHint.class, start).setup().get();

		assertEquals(7, shownWidth(hint));
	}
}
