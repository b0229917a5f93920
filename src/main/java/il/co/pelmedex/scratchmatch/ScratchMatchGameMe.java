/*
 * Runs one turn in two halves. Touches erase a scratch layer over the image at the "image" path,
 * and taps move letters between 16 tiles and the answer slots. Each step goes through record into
 * a JSON array. Live scratch points are also saved in the database, so reopening the same game
 * redraws them before play resumes. A right spelling, after a short delay, or the skip button
 * calls end, which sends the array, the score text and the running total to ScratchMatchRoo.
 */
package il.co.pelmedex.scratchmatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's turn: scratches the photo free and spells its description from 16 tiles. Every
 * move is recorded in the replay that ScratchMatchGameOp plays back to the opponent, and each
 * scratched point is kept in the actions table until ScratchMatchRoo ends the game.
 */
public class ScratchMatchGameMe extends Activity {
	/**
	 * scratchBitmap is the layer shown over the image. scoreBitmap is a white 300 by 300 copy of
	 * the same strokes in black, handed to ScratchMatchGameOp.score to set scoreView.
	 */
	private Bitmap op_photo, me_photo, scratchBitmap, scoreBitmap;
	private String image, description, op_name, me_name, hint, language, language_letters, me_ID, op_ID, op_id, game_id, filename;
	private JSONArray replay = new JSONArray();
	private ImageView scratchView, correctView;
	private TextView scoreView;
	private Canvas canvas, scoreCanvas;
	private Paint paint, scorePaint;
	private Path path;
	private ScratchMatchDBSource dbSource;
	private RelativeLayout board;
	/**
	 * letter holds the 16 tiles, and answer_letter holds one slot per non-space character of the
	 * description.
	 */
	private Button letter[], answer_letter[];
	/**
	 * tile_of[slot] is the tile that filled that slot, so unselect can give the letter back.
	 */
	private int tile_of[];
	private String answer, random_letters;
	private int score;
	private SoundPool soundPool;
	private int sound[];
	/**
	 * These are indexes into sound, in the order of the load calls in onCreate.
	 */
	private int flip = 0, scratch = 1, wrong = 2, correct = 3, pop = 4;
	private int scratchStreamId;
	/**
	 * done stops select and unselect once the answer is right or the turn has ended.
	 */
	private boolean sounds, done;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scratch_me);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 100);
		sound = new int[] {soundPool.load(this, R.raw.flip, 1), soundPool.load(this, R.raw.scratch, 1),
				soundPool.load(this, R.raw.wrong, 1), soundPool.load(this, R.raw.correct, 1), soundPool.load(this, R.raw.pop, 1)};
		dbSource = new ScratchMatchDBSource(this);
		dbSource.open();
		// Sounds play only when the stored account's flag is 1.
		sounds = dbSource.getAccount().getSounds() == 1;
		dbSource.close();
		play(flip);

		ImageView imageView = (ImageView) findViewById(R.id.scratch_me_image);
		scratchView = (ImageView) findViewById(R.id.scratch_me_scratch);
		scoreView = (TextView) findViewById(R.id.scratch_me_score);
		board = (RelativeLayout) findViewById(R.id.scratch_me_board);
		correctView = (ImageView) findViewById(R.id.scratch_me_correct);

		op_photo = getIntent().getParcelableExtra("op_photo");
		me_photo = getIntent().getParcelableExtra("me_photo");
		image = getIntent().getStringExtra("image");
		op_name = getIntent().getStringExtra("op_name");
		me_name = getIntent().getStringExtra("me_name");
		// Upper-casing here sets the case of both the answer and the tiles built from it.
		description = getIntent().getStringExtra("description").toUpperCase();
		hint = getIntent().getStringExtra("hint");
		language = getIntent().getStringExtra("language");
		language_letters = getIntent().getStringExtra("language_letters");
		op_ID = getIntent().getStringExtra("op_ID");
		me_ID = getIntent().getStringExtra("me_ID");
		op_id = getIntent().getStringExtra("op_id");
		game_id = getIntent().getStringExtra("game_id");
		filename = getIntent().getStringExtra("filename");
		// score is the player's running total and is passed on unchanged as total_score. The
		// turn's own score is read from scoreView when the turn ends.
		score = getIntent().getIntExtra("score", 0);

		// The slots are made and laid out by ScratchMatchGameOp's code, so the replay fills the
		// same slots there.
		String[] words = description.split(" ");
		// Spaces are dropped, so "RED CAR" gives the answer "REDCAR" with six slots, and the words
		// ["RED", "CAR"] for the layout.
		answer = description.replace(" ", "");
		answer_letter = new Button[answer.length()];
		tile_of = new int[answer.length()];
		letter = ScratchMatchGameOp.initLetters(this, answer_letter);
		ScratchMatchGameOp.layoutAnswer(words, language, answer_letter,
				(RelativeLayout) findViewById(R.id.scratch_me_board_top), (RelativeLayout) findViewById(R.id.scratch_me_board_bottom));

		// The answer's letters plus random letters of the language, shuffled into the 16 tiles.
		// Entry 0 of the replay holds them.
		Random random = new Random();
		String left = answer;
		// A six-letter answer gets ten random language letters to reach 16. The loop adds none
		// when the answer already has 16 or more.
		while (left.length() < 16) {
			left += language_letters.charAt(random.nextInt(language_letters.length()));
		}
		random_letters = "";
		// Each pass moves one letter, picked at random, from left to random_letters, so every
		// letter is used exactly once.
		while (left.length() > 0) {
			int r = random.nextInt(left.length());
			random_letters += left.charAt(r);
			left = ScratchMatchGameOp.removeCharAt(left, r);
		}
		record(new String[] {"string", random_letters});
		for (int k = 0; k < 16; k++) {
			// A final copy per pass gives each listener its own tile index.
			final int tile = k;
			letter[k].setText(random_letters.subSequence(k, k + 1));
			letter[k].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					select(tile);
				}
			});
		}
		for (int k = 0; k < answer_letter.length; k++) {
			final int slot = k;
			answer_letter[k].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					unselect(slot);
				}
			});
		}

		scratchBitmap = ScratchMatchGameOp.scratchLayer(getResources());
		scoreBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(scratchBitmap);
		scoreCanvas = new Canvas(scoreBitmap);
		scoreCanvas.drawColor(Color.WHITE);
		paint = ScratchMatchGameOp.strokePaint(Color.GREEN);
		// CLEAR mode makes each stroke erase the layer to transparent, uncovering the image below;
		// the green colour never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		scorePaint = ScratchMatchGameOp.strokePaint(Color.BLACK);
		// The score shows 100 until the first scoring pass replaces it.
		scoreView.setText("100");

		// Points stored when this game was opened before are scratched again first.
		dbSource.open();
		for (ScratchMatchAction action : dbSource.getActions(Integer.parseInt(game_id))) {
			// recorded is false, so these points are not stored twice. scratchAt still adds them
			// to the replay, after the tile entry.
			scratchAt(action.getAction(), action.getXx(), action.getYy(), false);
		}
		dbSource.close();
		// path is set only if a stored point was redrawn, so the score is recomputed only when
		// something is already scratched.
		if (path != null) {
			new ScratchMatchGameOp.score(scoreView).execute(scoreBitmap);
		}

		imageView.setImageBitmap(BitmapFactory.decodeFile(image));
		scratchView.setImageBitmap(scratchBitmap);
		((ImageView) findViewById(R.id.scratch_me_photo)).setImageBitmap(op_photo);
		correctView.setVisibility(View.INVISIBLE);

		scratchView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touch positions are scaled to the 300 by 300 bitmap grid. On a 600-pixel-wide
				// view, x = 450 becomes 450 * 300 / 600 = 225.
				int x = (int) (event.getX() * 300 / v.getWidth());
				int y = (int) (event.getY() * 300 / v.getHeight());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (sounds) {
						// The stream id is kept so that ACTION_UP can stop this scratch sound.
						scratchStreamId = soundPool.play(sound[scratch], 1, 1, 1, 0, 1);
					}
					scratchAt(0, x, y, true);
					break;
				case MotionEvent.ACTION_MOVE:
					scratchAt(1, x, y, true);
					break;
				case MotionEvent.ACTION_UP:
					soundPool.stop(scratchStreamId);
					// Every lifted finger rescores the whole scratched area.
					new ScratchMatchGameOp.score(scoreView).execute(scoreBitmap);
					break;
				}
				// Returning true keeps the gesture's MOVE and UP events coming to this listener.
				return true;
			}
		});

		findViewById(R.id.scratch_me_skip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skipping records a pass and ends the turn with a score of 0.
				record(new String[] {"type", "pass"});
				end("0");
			}
		});

		findViewById(R.id.scratch_me_hint).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dialog dialog = new Dialog(ScratchMatchGameMe.this);
				dialog.setContentView(R.layout.hint_dialog);
				((TextView) dialog.findViewById(R.id.hint)).setText(hint);
				dialog.show();
			}
		});
	}

	/**
	 * Action 0 starts a stroke at the point, action 1 draws the stroke on to it. A new point is
	 * recorded in the replay and stored for this game.
	 */
	private void scratchAt(int action, int x, int y, boolean recorded) {
		// A continue point with no open path, such as a first stored action of 1, starts a new
		// path instead.
		if (action == 0 || path == null) {
			path = new Path();
			path.moveTo(x, y);
		}
		else {
			path.lineTo(x, y);
		}
		// The whole path so far is drawn on both canvases at every point.
		canvas.drawPath(path, paint);
		scoreCanvas.drawPath(path, scorePaint);
		scratchView.invalidate();
		record(new String[] {"type", action == 0 ? "startmove" : "move", "x", Integer.toString(x), "y", Integer.toString(y)});
		if (recorded) {
			dbSource.open();
			dbSource.createAction(new ScratchMatchAction(Integer.parseInt(game_id), action, x, y));
			dbSource.close();
		}
	}

	// A tile fills the first empty slot; with every slot filled the answer is checked
	private void select(int tile) {
		int slot = 0;
		// An empty slot holds a single space; the loop stops at the first one.
		while (slot < answer_letter.length && !answer_letter[slot].getText().equals(" ")) {
			slot++;
		}
		// With the turn done, or with every slot already filled, the tap does nothing.
		if (done || slot == answer_letter.length) {
			return;
		}
		play(pop);
		tile_of[slot] = tile;
		letter[tile].setVisibility(View.INVISIBLE);
		answer_letter[slot].setText(letter[tile].getText());
		answer_letter[slot].setBackgroundResource(R.drawable.button_yellow);
		record(new String[] {"type", "selected", "from", Integer.toString(tile), "to", Integer.toString(slot)});
		StringBuilder spelled = new StringBuilder();
		for (Button b : answer_letter) {
			spelled.append(b.getText());
		}
		// A space left in the joined slot texts means a slot is still empty, so there is no
		// verdict yet.
		if (spelled.indexOf(" ") >= 0) {
			return;
		}
		// A wrong spelling stays on the board for the player to undo through unselect. Only a
		// right one sets done.
		boolean right = spelled.toString().equals(answer);
		record(new String[] {"type", "correct", "value", Boolean.toString(right)});
		play(right ? correct : wrong);
		board.setBackgroundResource(right ? R.drawable.board_green : R.drawable.board_red);
		correctView.setImageResource(right ? R.drawable.correct : R.drawable.wrong);
		correctView.setVisibility(View.VISIBLE);
		for (Button b : answer_letter) {
			b.setBackgroundResource(right ? R.drawable.button_green : R.drawable.button_red);
		}
		if (right) {
			done = true;
			scratchView.setVisibility(View.INVISIBLE);
			// end runs 1.5 seconds later, with the score text as it reads at that moment.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					end(scoreView.getText().toString());
				}
			}, 1500);
		}
	}

	// A filled slot gives its letter back to its tile and clears a wrong verdict
	private void unselect(int slot) {
		// Taps on an empty slot, or after the turn is done, are ignored.
		if (done || answer_letter[slot].getText().equals(" ")) {
			return;
		}
		play(pop);
		int tile = tile_of[slot];
		letter[tile].setVisibility(View.VISIBLE);
		letter[tile].setText(answer_letter[slot].getText());
		answer_letter[slot].setText(" ");
		answer_letter[slot].setBackgroundResource(R.drawable.button_white);
		// Any verdict is cleared: the board and every slot that is still filled go back to their
		// neutral colours.
		board.setBackgroundResource(R.drawable.board);
		correctView.setVisibility(View.INVISIBLE);
		for (Button b : answer_letter) {
			if (!b.getText().equals(" ")) {
				b.setBackgroundResource(R.drawable.button_yellow);
			}
		}
		// Here from is the slot and to is the tile, the reverse of a selected entry.
		record(new String[] {"type", "unselected", "from", Integer.toString(slot), "to", Integer.toString(tile)});
	}

	/**
	 * entry alternates keys and values, so {"type","pass"} becomes {"type":"pass"}. Every value is
	 * stored as a string.
	 */
	private void record(String[] entry) {
		try {
			JSONObject line = new JSONObject();
			for (int i = 0; i < entry.length; i += 2) {
				line.put(entry[i], entry[i + 1]);
			}
			replay.put(line);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void play(int id) {
		if (sounds) {
			soundPool.play(sound[id], 1, 1, 1, 0, 1);
		}
	}

	private void end(String final_score) {
		// done blocks further taps. The SoundPool is released because the turn is over.
		done = true;
		soundPool.release();
		Intent i = new Intent(ScratchMatchGameMe.this, ScratchMatchRoo.class);
		i.putExtra("op_photo", op_photo);
		i.putExtra("me_photo", me_photo);
		i.putExtra("op_name", op_name);
		i.putExtra("me_name", me_name);
		i.putExtra("op_id", op_id);
		i.putExtra("op_ID", op_ID);
		i.putExtra("me_ID", me_ID);
		i.putExtra("game_id", game_id);
		i.putExtra("replay", replay.toString());
		i.putExtra("filename", filename);
		// score is this turn's score text; total_score is the running total received in the
		// intent.
		i.putExtra("score", final_score);
		i.putExtra("total_score", score);
		startActivity(i);
	}

	/**
	 * Back is ignored during the turn.
	 */
	public void onBackPressed() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking follows the activity's visible lifetime, from onStart to onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
