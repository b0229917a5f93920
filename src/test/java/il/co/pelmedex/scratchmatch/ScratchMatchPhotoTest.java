/*
 * Tests the photo screen. A gallery pick or a camera capture is saved into the ScratchMatch folder
 * on external storage, and the describe screen opens with that path plus every opponent extra
 * received. A cancelled or empty result does nothing. The static helpers start, image, folder and
 * assertCarries are also used by the sent-screen tests.
 */
package il.co.pelmedex.scratchmatch;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchPhotoTest {
	/**
	 * These are the extras naming the game and its opponent that each screen on the photo path
	 * must pass on; assertCarries compares them.
	 */
	static final String[] OPPONENT = {"op_name", "op_id", "op_ID", "me_ID", "game_id"};
	private ScratchMatchPhoto photo;

	/** An intent for c with string extras given as name, value pairs. */
	static Intent start(Class<?> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		// Extras come as name, value pairs and k steps by 2, so an odd-length list throws
		// ArrayIndexOutOfBoundsException on its last name.
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	/** A 40x30 JPEG written as dir/name. */
	static File image(File dir, String name) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 40 by 30 bitmap. Tests decode the saved copy and check for width 40 to know
			// the picked file was the one stored.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "ScratchMatch");
	}

	/** Asserts that to carries from's opponent extras and the other extras named. */
	static void assertCarries(Intent from, Intent to, String... more) {
		// Checks OPPONENT and the extra keys in one pass. The key is the assertion message, so a
		// failure names the extra that differs.
		for (String[] keys : new String[][] {OPPONENT, more})
			for (String k : keys)
				assertEquals(k, from.getStringExtra(k), to.getStringExtra(k));
	}

	@Before
	public void setUp() {
		TestSupport.host("1001");
		TestSupport.account(5, "Alice Brown", "1001");
		photo = Robolectric.buildActivity(ScratchMatchPhoto.class, start(ScratchMatchPhoto.class, "op_name", "Dan Evans",
				"op_id", "1004", "op_ID", "9", "me_ID", "5", "game_id", "3")).setup().get();
	}

	private Intent ask(int button) {
		photo.findViewById(button).performClick();
		// The click starts the system request at once, so the intent is read without waiting.
		return shadowOf(photo).getNextStartedActivity();
	}

	private Intent picked() throws IOException {
		return new Intent().setData(Uri.fromFile(image(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg")));
	}

	@Test
	public void galleryPickOpensDescribeWithTheSavedPhotoAndTheOpponent() throws Exception {
		Intent ask = ask(R.id.gallery);
		assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
		assertEquals("image/*", ask.getType());
		// Feeds the result back as the chooser would. TestSupport.next then waits, because saving
		// the file and starting describe may finish after this call.
		shadowOf(photo).receiveResult(ask, RESULT_OK, picked());
		Intent describe = TestSupport.next(photo);

		assertEquals(ScratchMatchDescribe.class.getName(), describe.getComponent().getClassName());
		File saved = new File(describe.getStringExtra("image"));
		// The copy goes to the app's folder, not to the cache directory where picked() wrote it.
		assertEquals(folder(), saved.getParentFile());
		assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertCarries(photo.getIntent(), describe);
	}

	@Test
	public void cameraAsksForACaptureAndSavesItsPicture() {
		Intent ask = ask(R.id.camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ask.getAction());
		// The camera result carries a bitmap in the "data" extra rather than a URI. Width 24 tells
		// it apart from the 40-wide gallery image.
		shadowOf(photo).receiveResult(ask, RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(24, 18, Bitmap.Config.ARGB_8888)));

		assertEquals(24, BitmapFactory.decodeFile(TestSupport.next(photo).getStringExtra("image")).getWidth());
	}

	@Test
	public void cancelledOrEmptyResultLeavesTheScreenAsItIs() throws Exception {
		shadowOf(photo).receiveResult(ask(R.id.gallery), RESULT_CANCELED, picked());
		shadowOf(photo).receiveResult(ask(R.id.camera), RESULT_OK, null);
		// Idling lets any posted work run before the test checks that nothing happened.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(photo).getNextStartedActivity());
		assertFalse(photo.isFinishing());
		// No image was written, so the folder was not created.
		assertFalse(folder().exists());
	}
}
