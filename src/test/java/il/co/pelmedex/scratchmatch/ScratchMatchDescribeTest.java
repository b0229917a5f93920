/*
 * Drives the describe screen under Robolectric. setUp builds the screen with a saved photo and the
 * opponent and game extras. Each test types into the text field and, through next, taps the next
 * button, drains the main looper and reads the activity that was started. The tests fix three
 * rules: an input filter keeps at most 15 letters and spaces, an empty answer starts nothing, and
 * the language sent on is he-IL when the first character is a Hebrew letter and en-US otherwise.
 */
package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchDescribeTest {
	private ScratchMatchDescribe describe;
	private EditText text;

	@Before
	public void setUp() throws Exception {
		TestSupport.host("1001");
		TestSupport.account(5, "Alice Brown", "1001");
		String image = ScratchMatchPhotoTest.image(ScratchMatchPhotoTest.folder(), "photo_1.jpg").getPath();
		describe = Robolectric.buildActivity(ScratchMatchDescribe.class, ScratchMatchPhotoTest.start(ScratchMatchDescribe.class,
				"image", image, "op_name", "Dan Evans", "op_id", "1004", "op_ID", "9", "me_ID", "5", "game_id", "3")).setup().get();
		text = describe.findViewById(R.id.describe_text);
	}

	/**
	 * Returns null when the tap started no activity, which is how the empty-answer case is
	 * detected; idling the main looper first lets any work the click posted run before the check.
	 */
	private Intent next(String answer) {
		text.setText(answer);
		describe.findViewById(R.id.describe_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(describe).getNextStartedActivity();
	}

	/**
	 * setText passes through the field's input filters, so reading the text back shows only what
	 * the filter let through.
	 */
	private String kept(String typed) {
		text.setText(typed);
		return text.getText().toString();
	}

	@Test
	public void answerOpensHintWithItsLanguageAndTheExtras() {
		Intent hint = next("Red car");

		assertEquals(ScratchMatchHint.class.getName(), hint.getComponent().getClassName());
		assertEquals("Red car", hint.getStringExtra("description"));
		assertEquals("en-US", hint.getStringExtra("language"));
		ScratchMatchPhotoTest.assertCarries(describe.getIntent(), hint, "image");
	}

	@Test
	public void filterKeepsLettersAndSpacesCutsAtOtherCharactersAndStopsAt15() {
		assertEquals("Big red car", kept("Big red car"));
		// Everything from the first non-letter on is dropped, so "ab1cd" keeps only "ab" and not
		// "abcd".
		assertEquals("ab", kept("ab1cd"));
		assertEquals("abcdefghijklmno", kept("abcdefghijklmnopqrst"));
	}

	@Test
	public void nextGoesOnOnlyWith1To15Characters() {
		assertNull(next(""));
		// Appending one character at a time after 14: the 15th is accepted and the 16th refused,
		// so the description sent is exactly "abcdefghijklmno".
		text.setText("abcdefghijklmn");
		text.append("o");
		text.append("p");
		describe.findViewById(R.id.describe_next).performClick();
		assertEquals("abcdefghijklmno", shadowOf(describe).getNextStartedActivity().getStringExtra("description"));
	}

	@Test
	public void aHebrewFirstLetterGivesHebrew() {
		assertEquals("he-IL", next("\u05D0\u05D1\u05D0").getStringExtra("language"));
		assertEquals("he-IL", next("\u05EA\u05D4").getStringExtra("language"));
		// Only the first character decides: a Latin "a" ahead of a Hebrew letter still gives
		// en-US.
		assertEquals("en-US", next("a\u05D1").getStringExtra("language"));
	}
}
