/*
 * Replays an opponent's recorded turn so the player can watch it before taking their own turn.
 * onCreate reads the opponent's image, answer text and a JSON replay log from the launching
 * Intent, then builds a scratch pad, a 16-letter board and one answer slot per letter. doReplay
 * walks the log one entry at a time: it redraws scratch strokes, moves letters between board and
 * slots, and shows the verdict. Each step posts a delayed Runnable that calls doReplay for the
 * next entry. The replay ends in next(), which shows a turn screen and then starts
 * ScratchMatchGameMe with the extras for the player's own turn. The static helpers build the pad,
 * the paint and the letter buttons, and lay out the slots.
 */
package il.co.pelmedex.scratchmatch;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScratchMatchGameOp extends Activity {
	/**
	 * scratchBitmap is the 300x300 pad that replayed strokes erase. scoreBitmap records the same
	 * strokes in black on white so the score task can measure how much was scratched.
	 */
	private Bitmap op_photo, me_photo, scratchBitmap, prev_image, scoreBitmap;
	/**
	 * The prev_* values describe the turn being replayed and are used only here. image,
	 * description, hint, language, language_letters, the ids and filename are forwarded unchanged
	 * by next() to the player's own turn.
	 */
	private String image, description, op_name, me_name, hint, language, language_letters, me_ID, op_ID, op_id, game_id, prev_description, filename, prev_language;
	/**
	 * Entry 0 holds the 16-letter board string under "string". Every later entry is an event with
	 * a "type" that doReplay interprets.
	 */
	private JSONArray replay;
	private ImageView imageView, scratchView, photoView, skip_button, correctView, turn_picture;
	private TextView turn_name, scoreView;
	private Canvas canvas, scoreCanvas;
	private Paint paint, scorePaint;
	private ScratchMatchDBSource dbSource;
	private ScratchMatchAccount account;
	private RelativeLayout board, board_top, board_bottom;
	/**
	 * letter holds the 16 board buttons found in the layout. answer_letter holds one generated
	 * slot per letter of prev_description, with spaces removed.
	 */
	private Button letter[], answer_letter[];
	/**
	 * handler and runnable drive the delayed hand-off in next(). The replay_ pair holds only the
	 * most recently scheduled replay step, which next() cancels.
	 */
	Handler handler, replay_handler;
	Runnable runnable, replay_runnable;
	private String random_letters;
	private int coins, score;
	private Path path;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	
	/**
	 * These are keys into soundPoolMap, not SoundPool ids; the map's values are the sample ids
	 * returned by load.
	 */
	private int flip = 1;
	private int scratch = 2;
	private int wrong = 3;
	private int correct = 4;
	private int pop = 5;
	/**
	 * Stream id of the scratch sound that started with the current stroke, kept so the step that
	 * ends the stroke can stop it.
	 */
	private int scratchStreamId;
	/**
	 * Set once in onCreate from the account's sound setting, where 1 means on. The play calls
	 * below check it.
	 */
	private Boolean sounds;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scratch_op);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The pool can play at most 5 streams at once, all on the music stream that the volume
		// keys control from the line above.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC,100);
		soundPoolMap = new HashMap<Integer, Integer>(); 
		soundPoolMap.put(flip, soundPool.load(this, R.raw.flip, 1));
		soundPoolMap.put(scratch, soundPool.load(this, R.raw.scratch, 1));
        soundPoolMap.put(wrong, soundPool.load(this, R.raw.wrong, 1));
        soundPoolMap.put(correct, soundPool.load(this, R.raw.correct, 1));
        soundPoolMap.put(pop, soundPool.load(this, R.raw.pop, 1));
		// The database is opened only to read the account and is closed again before the views are
		// set up.
		dbSource = new ScratchMatchDBSource(this);
		dbSource.open();
		account = dbSource.getAccount();
		sounds = false;
		if (account.getSounds() == 1){
			sounds = true;
			soundPool.play(soundPoolMap.get(flip), 1, 1, 1, 0, 1);
		}
		dbSource.close();
		
		imageView = (ImageView) findViewById(R.id.scratch_op_image);
		scratchView = (ImageView) findViewById(R.id.scratch_op_scratch);
		scoreView = (TextView) findViewById(R.id.scratch_op_score);
		skip_button = (ImageView) findViewById(R.id.scratch_op_skip);
		board = (RelativeLayout) findViewById(R.id.scratch_op_board);
		board_top = (RelativeLayout) findViewById(R.id.scratch_op_board_top);
		board_bottom = (RelativeLayout) findViewById(R.id.scratch_op_board_bottom);
		photoView = (ImageView) findViewById(R.id.scratch_op_photo);
		correctView = (ImageView) findViewById(R.id.scratch_op_correct);
		
		// The photos travel as Parcelable bitmaps. prev_image is decoded from a file path carried
		// in the extra.
		op_photo = getIntent().getParcelableExtra("op_photo");
		me_photo = getIntent().getParcelableExtra("me_photo");
		prev_image = BitmapFactory.decodeFile(getIntent().getStringExtra("prev_image"));
		image = getIntent().getStringExtra("image");
		op_name = getIntent().getStringExtra("op_name");
		me_name = getIntent().getStringExtra("me_name");
		description = getIntent().getStringExtra("description");
		prev_description = getIntent().getStringExtra("prev_description").toUpperCase();
		hint = getIntent().getStringExtra("hint");
		language = getIntent().getStringExtra("language");
		language_letters = getIntent().getStringExtra("language_letters");
		prev_language = getIntent().getStringExtra("prev_language"); 
		op_ID = getIntent().getStringExtra("op_ID");
		me_ID = getIntent().getStringExtra("me_ID");
		op_id = getIntent().getStringExtra("op_id");
		game_id = getIntent().getStringExtra("game_id");
		filename = getIntent().getStringExtra("filename");
		// coins and score default to 0 when they are absent; they are passed on to the next
		// activity.
		coins = getIntent().getIntExtra("coins", 0);
		score = getIntent().getIntExtra("score", 0);
		// A parse failure is printed and not rethrown.
		try {
			replay = new JSONArray(getIntent().getStringExtra("replay"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// The answer is split on single spaces. The words are kept for the per-word layout, and
		// joined without spaces to size the slots: "ICE CREAM" gives ["ICE","CREAM"] and 8 slots.
		String[] temp_words = prev_description.split(" ");
		StringBuilder sb = new StringBuilder();
    	for (int i=0;i<temp_words.length;i++){
    		sb.append(temp_words[i]);
    	}
    	
    	answer_letter = new Button[sb.length()];
    	prev_description = sb.toString();
    	// answer_letter must already be sized here, because initLetters fills it in place before
    	// returning the 16 board buttons.
    	letter = initLetters(this, answer_letter);
    	try {
			// Each board button takes one character of this string, so it needs at least 16
			// characters or subSequence throws.
			random_letters = replay.getJSONObject(0).getString("string");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	for (int k=0;k< 16;k++){
    		letter[k].setText(random_letters.subSequence(k, k+1));
    	}
    	
    	// Slots are added to the two row layouts in the same index order the replay's "to"/"from"
    	// values use.
    	layoutAnswer(temp_words, prev_language, answer_letter, board_top, board_bottom);
        
        // paint uses the CLEAR xfermode, so strokes on canvas set the pad's pixels to transparent
        // and its green color never shows. scorePaint draws the same strokes in black onto the
        // white scoreBitmap.
        scratchBitmap = scratchLayer(getResources());
        scoreBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(scratchBitmap);
        scoreCanvas = new Canvas(scoreBitmap);
        scoreCanvas.drawColor(Color.WHITE);
		paint = strokePaint(Color.GREEN);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        scorePaint = strokePaint(Color.BLACK);
        
		imageView.setImageBitmap(prev_image);
		scratchView.setImageBitmap(scratchBitmap);
		photoView.setImageBitmap(op_photo);
		correctView.setVisibility(View.INVISIBLE);
		
		// Skipping hides the pad and hands off at once; next() cancels the replay step that is
		// pending.
		skip_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				scratchView.setVisibility(View.INVISIBLE);
				next();
			}
		});
		
		// Playback starts at entry 1, because entry 0 is the letter pool read above.
		doReplay(1);
		
	}
	
	/**
	 * Lays the answer slots out on the board's two rows. ScratchMatchGameMe lays its own answer
	 * out through this too, so a recorded turn replays slot for slot.
	 */
	static void layoutAnswer(String[] temp_words, String prev_language, Button[] answer_letter, RelativeLayout board_top, RelativeLayout board_bottom) {
    	// z is the running index into answer_letter across all words. Every slot after the first
    	// in a row is anchored to answer_letter[z-1] by the id set in initLetters, so slots must
    	// be added in order. With "en-US", slots chain left to right from the row's left edge
    	// using RIGHT_OF, with a 15px right margin after each word except the last. Any other
    	// language chains right to left from the parent's right using LEFT_OF and a left margin.
    	int z = 0;
    	// With several words, the size of the first two decides the arrangement: a combined length
    	// over 9, under 6, or from 6 to 9.
    	if (temp_words.length > 1){
    		// Over 9 letters combined, only the first word goes on the top row and every later
    		// word goes on the bottom row.
    		if (temp_words[0].length() + temp_words[1].length() > 9){
    			// A first word longer than 6 keeps the default 40px slots.
    			if (temp_words[0].length() > 6){
    				for (int j=0;j<temp_words[0].length();j++){
    					RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(40,40);
    					if (prev_language.equals("en-US")){
    						if (j == 0){
    	            			params.addRule(RelativeLayout.ALIGN_LEFT, board_top.getId());
    	            		}
    	            		else {
    	            			params.addRule(RelativeLayout.RIGHT_OF, answer_letter[z-1].getId());
    	            		}
    	            		
    					}
    					else {
    						if (j == 0){
    	            			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	            		}
    	            		else {
    	            			params.addRule(RelativeLayout.LEFT_OF, answer_letter[z-1].getId());
    	            		}
    					}
    				
            			board_top.addView(answer_letter[z], params);
            			z++;
    				}
    				// Words from index 1 on share the bottom row. The first slot of word 1 starts
    				// the row, and each later slot chains to the previous one.
    				for (int i=1;i<temp_words.length;i++){
    					for (int l=0;l<temp_words[i].length();l++){
    						RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(40,40);
    						if (prev_language.equals("en-US")){
    							if (l == 0 && i == 1){
    								params.addRule(RelativeLayout.ALIGN_LEFT, board_bottom.getId());
    							}
    							else {
    								params.addRule(RelativeLayout.RIGHT_OF, answer_letter[z-1].getId());
    							}
    							if (i < temp_words.length-1){
    								if (l == temp_words[i].length()-1){
    									params.setMargins(0, 0, 15, 0);
    								}
    							}
    						}
    						else {
    							if (l == 0 && i == 1){
    								params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    							}
    							else {
    								params.addRule(RelativeLayout.LEFT_OF, answer_letter[z-1].getId());
    							}
    							if (i < temp_words.length-1){
    								if (l == temp_words[i].length()-1){
    									params.setMargins(15, 0, 0, 0);
    								}
    							}
    						}
    						
    	        			board_bottom.addView(answer_letter[z], params);
    	        			z++;
    					}
    				}
    			}
    			else {
    				// Slot size grows as the first word shrinks. For a 5-letter word, letter_size
    				// is 10, width is 470/10 = 47px, and text_ratio is 0.9*47/40 ≈ 1.06, so text
    				// is about 19sp instead of 18.
    				int letter_size = 15-temp_words[0].length();
    				int letters_width = 470/letter_size;
    				float text_ratio = 0.9f*letters_width/40;
    				for (int j=0;j<temp_words[0].length();j++){
    					RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(letters_width,letters_width);
    					answer_letter[z].setTextSize(18*text_ratio);
    					if (prev_language.equals("en-US")){
    						if (j == 0){
    	            			params.addRule(RelativeLayout.ALIGN_LEFT, board_top.getId());
    	            		}
    	            		else {
    	            			params.addRule(RelativeLayout.RIGHT_OF, answer_letter[z-1].getId());
    	            		}
    					}
    					else {
    						if (j == 0){
    	            			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	            		}
    	            		else {
    	            			params.addRule(RelativeLayout.LEFT_OF, answer_letter[z-1].getId());
    	            		}
    					}
    					
            			board_top.addView(answer_letter[z], params);
            			z++;
    				}
    				for (int i=1;i<temp_words.length;i++){
    					for (int l=0;l<temp_words[i].length();l++){
    						RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(letters_width,letters_width);
    						answer_letter[z].setTextSize(18*text_ratio);
    						if (prev_language.equals("en-US")){
    							if (l == 0 && i == 1){
    								params.addRule(RelativeLayout.ALIGN_LEFT, board_bottom.getId());
    							}
    							else {
    								params.addRule(RelativeLayout.RIGHT_OF, answer_letter[z-1].getId());
    							}
    							if (i < temp_words.length-1){
    								if (l == temp_words[i].length()-1){
    									params.setMargins(0, 0, 15, 0);
    								}
    							}
    						}
    						else {
    							if (l == 0 && i == 1){
    								params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    							}
    							else {
    								params.addRule(RelativeLayout.LEFT_OF, answer_letter[z-1].getId());
    							}
    							if (i < temp_words.length-1){
    								if (l == temp_words[i].length()-1){
    									params.setMargins(15, 0, 0, 0);
    								}
    							}
    						}
    	        			board_bottom.addView(answer_letter[z], params);
    	        			z++;
    					}
    				}
    			}
    		}
    		else if (temp_words[0].length() + temp_words[1].length() < 6){
    			int letter_size = 15-temp_words[0].length()-temp_words[1].length();
				int letters_width = 470/letter_size;
				float text_ratio = 0.9f*letters_width/40;
    			for (int k=0;k<2;k++){
    				for (int j=0;j<temp_words[k].length();j++){
    					RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(letters_width,letters_width);
    					answer_letter[z].setTextSize(18*text_ratio);
    					if (prev_language.equals("en-US")){
    						if (j == 0 && k == 0){
    	            			params.addRule(RelativeLayout.ALIGN_LEFT, board_top.getId());
    	            		}
    	            		else {
    	            			params.addRule(RelativeLayout.RIGHT_OF, answer_letter[z-1].getId());
    	            		}
    						if (k == 0){
    							if (j == temp_words[0].length()-1){
    	            				params.setMargins(0, 0, 15, 0);
    							}
    						}
    					}
    					else {
    						if (j == 0 && k == 0){
    	            			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	            		}
    	            		else {
    	            			params.addRule(RelativeLayout.LEFT_OF, answer_letter[z-1].getId());
    	            		}
    						if (k == 0){
    							if (j == temp_words[0].length()-1){
    	            				params.setMargins(15, 0, 0, 0);
    							}
    						}
    					}
    					
            			board_top.addView(answer_letter[z], params);
            			z++;
    				}
    			}
    			// Any words from index 2 on go on the bottom row with the same enlarged size.
    			for (int i=2;i<temp_words.length;i++){
					for (int l=0;l<temp_words[i].length();l++){
						RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(letters_width,letters_width);
						answer_letter[z].setTextSize(18*text_ratio);
						if (prev_language.equals("en-US")){
							if (l == 0 && i == 2){
								params.addRule(RelativeLayout.ALIGN_LEFT, board_bottom.getId());
							}
							else {
								params.addRule(RelativeLayout.RIGHT_OF, answer_letter[z-1].getId());
							}
							if (i < temp_words.length-1){
								if (l == temp_words[i].length()-1){
									params.setMargins(0, 0, 15, 0);
								}
							}
						}
						else {
							if (l == 0 && i == 2){
								params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							}
							else {
								params.addRule(RelativeLayout.LEFT_OF, answer_letter[z-1].getId());
							}
							if (i < temp_words.length-1){
								if (l == temp_words[i].length()-1){
									params.setMargins(15, 0, 0, 0);
								}
							}
						}
	        			board_bottom.addView(answer_letter[z], params);
	        			z++;
					}
				}
    		}
    		else {
    			// From 6 to 9 letters combined, the first two words fill the top row and the rest
    			// fill the bottom row, all at 40px.
    			for (int k=0;k<2;k++){
    				for (int j=0;j<temp_words[k].length();j++){
    					RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(40,40);
    					if (prev_language.equals("en-US")){
    						if (j == 0 && k == 0){
    	            			params.addRule(RelativeLayout.ALIGN_LEFT, board_top.getId());
    	            		}
    	            		else {
    	            			params.addRule(RelativeLayout.RIGHT_OF, answer_letter[z-1].getId());
    	            		}
    						if (k == 0){
    							if (j == temp_words[0].length()-1){
    	            				params.setMargins(0, 0, 15, 0);
    							}
    						}
    					}
    					else {
    						if (j == 0 && k == 0){
    	            			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	            		}
    	            		else {
    	            			params.addRule(RelativeLayout.LEFT_OF, answer_letter[z-1].getId());
    	            		}
    						if (k == 0){
    							if (j == temp_words[0].length()-1){
    	            				params.setMargins(15, 0, 0, 0);
    							}
    						}
    					}
    					
            			board_top.addView(answer_letter[z], params);
            			z++;
    				}
    			}
    			for (int i=2;i<temp_words.length;i++){
					for (int l=0;l<temp_words[i].length();l++){
						RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(40,40);
						if (prev_language.equals("en-US")){
							if (l == 0 && i == 2){
								params.addRule(RelativeLayout.ALIGN_LEFT, board_bottom.getId());
							}
							else {
								params.addRule(RelativeLayout.RIGHT_OF, answer_letter[z-1].getId());
							}
							if (i < temp_words.length-1){
								if (l == temp_words[i].length()-1){
									params.setMargins(0, 0, 15, 0);
								}
							}
						}
						else {
							if (l == 0 && i == 2){
								params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							}
							else {
								params.addRule(RelativeLayout.LEFT_OF, answer_letter[z-1].getId());
							}
							if (i < temp_words.length-1){
								if (l == temp_words[i].length()-1){
									params.setMargins(15, 0, 0, 0);
								}
							}
						}
	        			board_bottom.addView(answer_letter[z], params);
	        			z++;
					}
				}
    		}
    	}
    	else {
    		// A single word longer than 9 letters is shrunk to fit one row. For 12 letters the
    		// width is 445/12 = 37px, and text is 18*0.9*37/40 ≈ 15sp.
    		if (temp_words[0].length() > 9){
    			int letters_width = 445/temp_words[0].length();
    			float text_ratio = 0.9f*letters_width/40;
    			for (int j=0;j<temp_words[0].length();j++){
    				RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(letters_width,letters_width);
    				answer_letter[z].setTextSize(18*text_ratio);
    				if (prev_language.equals("en-US")){
    					if (j == 0){
	            			params.addRule(RelativeLayout.ALIGN_LEFT, board_top.getId());
	            		}
	            		else {
	            			params.addRule(RelativeLayout.RIGHT_OF, answer_letter[z-1].getId());
	            		}
    				}
    				else {
    					if (j == 0){
	            			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            		}
	            		else {
	            			params.addRule(RelativeLayout.LEFT_OF, answer_letter[z-1].getId());
	            		}
    				}
        			board_top.addView(answer_letter[z], params);
        			z++;
    			}
    		}
    		else{
    			// A single word of up to 9 letters uses 40px slots on the top row.
    			for (int j=0;j<temp_words[0].length();j++){
    				RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(40,40);
    				if (prev_language.equals("en-US")){
    					if (j == 0){
	            			params.addRule(RelativeLayout.ALIGN_LEFT, board_top.getId());
	            		}
	            		else {
	            			params.addRule(RelativeLayout.RIGHT_OF, answer_letter[z-1].getId());
	            		}
    				}
    				else {
    					if (j == 0){
	            			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            		}
	            		else {
	            			params.addRule(RelativeLayout.LEFT_OF, answer_letter[z-1].getId());
	            		}
    				}
        			board_top.addView(answer_letter[z], params);
        			z++;
    			}
    		}
    	}
	}
	
	/**
	 * The result is always 300x300: an oversized drawable is scaled to 300x300, ignoring its
	 * aspect ratio. A smaller one, such as 200x150, is drawn at the top-left with the rest left
	 * transparent. This fixed size matches the score bitmap the score task scans.
	 */
	static Bitmap scratchLayer(Resources resources) {
        Bitmap temp = BitmapFactory.decodeResource(resources, R.drawable.scratch); 
        if (temp.getHeight() > 300 || temp.getWidth() > 300){
			temp = Bitmap.createScaledBitmap(temp, 300, 300, true);
		}
		// The copy is mutable ARGB_8888 so it can be drawn from, and the decoded temp is recycled
		// right after.
		Bitmap scratchpad = temp.copy(Bitmap.Config.ARGB_8888, true);
        temp.recycle();
        temp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        new Canvas(temp).drawBitmap(scratchpad, 0, 0, null);
        return temp;
	}
	
	/**
	 * One stroke style, 20px wide with round joins and caps, is shared by the erasing paint and
	 * the score paint, so both bitmaps record the same area.
	 */
	static Paint strokePaint(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeWidth(20);
		paint.setAntiAlias(true);
        paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
	}
	
	/**
	 * The slots get ids 1..n so each can serve as a RelativeLayout anchor for the next. Their
	 * LinearLayout params are replaced when layoutAnswer adds them. The text " " marks an empty
	 * slot, which the "unselected" replay step checks for.
	 */
	static Button[] initLetters(Activity activity, Button[] answer_letter){
		Button[] letter = new Button[16];
		for (int i=0;i<answer_letter.length;i++){
			answer_letter[i] = new Button(activity);
        	answer_letter[i].setId(i+1);
        	answer_letter[i].setLayoutParams(new LinearLayout.LayoutParams(40, 40));
        	answer_letter[i].setBackgroundResource(R.drawable.button_white);
        	answer_letter[i].setText(" ");
        	answer_letter[i].setPadding(0, 0, 0, 2);
        	answer_letter[i].setTextColor(Color.BLACK);
        	answer_letter[i].setTextSize(18);
        	answer_letter[i].setGravity(Gravity.CENTER);
		}
		// The 16 board buttons are looked up in the activity's current content view, so
		// setContentView must have run first.
		letter[0] = (Button) activity.findViewById(R.id.letter0);
		letter[1] = (Button) activity.findViewById(R.id.letter1);
		letter[2] = (Button) activity.findViewById(R.id.letter2);
		letter[3] = (Button) activity.findViewById(R.id.letter3);
		letter[4] = (Button) activity.findViewById(R.id.letter4);
		letter[5] = (Button) activity.findViewById(R.id.letter5);
		letter[6] = (Button) activity.findViewById(R.id.letter6);
		letter[7] = (Button) activity.findViewById(R.id.letter7);
		letter[8] = (Button) activity.findViewById(R.id.letter8);
		letter[9] = (Button) activity.findViewById(R.id.letter9);
		letter[10] = (Button) activity.findViewById(R.id.letter10);
		letter[11] = (Button) activity.findViewById(R.id.letter11);
		letter[12] = (Button) activity.findViewById(R.id.letter12);
		letter[13] = (Button) activity.findViewById(R.id.letter13);
		letter[14] = (Button) activity.findViewById(R.id.letter14);
		letter[15] = (Button) activity.findViewById(R.id.letter15);
		return letter;
	}
	
	/**
	 * Returns s without the character at pos: ("ABCD", 1) gives "ACD". pos must be from 0 to
	 * length-1, or substring throws.
	 */
	public static String removeCharAt(String s, int pos) {
	  return new StringBuilder(s).substring(0, pos) + s.substring(pos + 1);
	}
	
	// Plays back the opponent's recorded moves one entry at a time
	private void doReplay(final int i){
		// Each call handles exactly one entry and schedules one Runnable that calls doReplay(i +
		// 1), so entries play strictly in sequence. The chain stops when the index passes the end
		// (the JSONException is caught), when a type matches no branch, or when a "correct" with
		// value true or a "pass" calls next() instead.
		replay_handler = new Handler();
		try {
			final JSONObject line = replay.getJSONObject(i);
			// A "startmove" begins a new stroke at (x, y). After 200ms it starts the scratch sound
			// and stores its stream id for the stroke's last "move".
			if (line.getString("type").equals("startmove")){
				path = new Path();
				int x = Integer.parseInt(line.getString("x"));
				int y = Integer.parseInt(line.getString("y"));
				path.moveTo(x,y);
				replay_runnable = new Runnable() {
					@Override
					public void run() {
						if (sounds){
							scratchStreamId = soundPool.play(soundPoolMap.get(scratch), 1, 1, 1, 0, 1);
						}
						canvas.drawPath( path,  paint);
						scoreCanvas.drawPath( path,  scorePaint);
						scratchView.invalidate();
						doReplay(i + 1);
					}
				};
				replay_handler.postDelayed(replay_runnable, 200);
			}
			else if (line.getString("type").equals("move")){
				int x = Integer.parseInt(line.getString("x"));
				int y = Integer.parseInt(line.getString("y"));
				// The path keeps every point since "startmove", so each step redraws the whole
				// stroke so far. Redrawing cleared pixels on the pad changes nothing, and the
				// score bitmap stays black.
				path.lineTo(x,y);
				replay_runnable = new Runnable() {
					@Override
					public void run() {
						canvas.drawPath(path, paint);
						scoreCanvas.drawPath( path,  scorePaint);
						scratchView.invalidate();
						try {
							// Looks one entry ahead: if the next entry is not a "move", the stroke
							// has ended, so the scratch sound stops and a new score task counts
							// the scratched area. If this is the last entry, the lookup throws and
							// neither runs.
							final JSONObject next = replay.getJSONObject(i + 1);
							if (!next.getString("type").equals("move")){
								soundPool.stop(scratchStreamId);
								new score(scoreView).execute(scoreBitmap);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						doReplay(i + 1);
					}
				};
				replay_handler.postDelayed(replay_runnable, 200);
			}
			else if (line.getString("type").equals("selected")){
				// from is a board index from 0 to 15 and to is a slot index. The board button is
				// hidden and its letter is copied into the slot, marked yellow.
				final int from = Integer.parseInt(line.getString("from"));
				final int to  = Integer.parseInt(line.getString("to"));
				replay_runnable = new Runnable() {
					@Override
					public void run() {
						if (sounds){
							soundPool.play(soundPoolMap.get(pop), 1, 1, 1, 0, 1);
						}
						letter[from].setVisibility(View.INVISIBLE);
		            	answer_letter[to].setText(letter[from].getText());
		            	answer_letter[to].setBackgroundResource(R.drawable.button_yellow);
						doReplay(i + 1);
					}
				};
				replay_handler.postDelayed(replay_runnable, 700);
			}
			else if (line.getString("type").equals("unselected")){
				// The reverse move: here from is the slot index and to is the board index.
				// Clearing a slot also clears any earlier red verdict, and every slot whose text
				// is not " " is colored yellow again.
				final int from = Integer.parseInt(line.getString("from"));
				final int to  = Integer.parseInt(line.getString("to"));
				replay_runnable = new Runnable() {
					@Override
					public void run() {
						if (sounds){
							soundPool.play(soundPoolMap.get(pop), 1, 1, 1, 0, 1);
						}
						letter[to].setVisibility(View.VISIBLE);
		            	letter[to].setText(answer_letter[from].getText());
		            	answer_letter[from].setText(" ");
		    			answer_letter[from].setBackgroundResource(R.drawable.button_white);
		    			board.setBackgroundResource(R.drawable.board);
		    			correctView.setVisibility(View.INVISIBLE);
		    			for (int j=0;j<answer_letter.length;j++){
		    				if (!answer_letter[j].getText().equals(" ")){
		    					answer_letter[j].setBackgroundResource(R.drawable.button_yellow);
		    				}
		    			}
						doReplay(i + 1);
					}
				};
				replay_handler.postDelayed(replay_runnable, 700);
			}
			else if (line.getString("type").equals("currect") || line.getString("type").equals("correct")){
				if (line.getString("value").equals("true")){
					if (sounds){
						soundPool.play(soundPoolMap.get(correct), 1, 1, 1, 0, 1);
					}
					// On a correct answer the board turns green, the pad is hidden so the whole
					// image shows, and next() runs 1.5s later instead of continuing the replay.
					board.setBackgroundResource(R.drawable.board_green);
					correctView.setImageResource(R.drawable.correct);
					correctView.setVisibility(View.VISIBLE);
					scratchView.setVisibility(View.INVISIBLE);
					for (int j=0;j<answer_letter.length;j++){
	    				answer_letter[j].setBackgroundResource(R.drawable.button_green);
					}
					replay_runnable = new Runnable() {
						@Override
						public void run() {
							next();
						}
					};
					replay_handler.postDelayed(replay_runnable, 1500);
				}
				else {
					if (sounds){
						soundPool.play(soundPoolMap.get(wrong), 1, 1, 1, 0, 1);
					}
					// On a wrong answer the replay continues after 1.5s, so later "unselected"
					// steps can clear the red marks.
					board.setBackgroundResource(R.drawable.board_red);
					correctView.setImageResource(R.drawable.wrong);
					correctView.setVisibility(View.VISIBLE);
    				for (int j=0;j<answer_letter.length;j++){
	    				answer_letter[j].setBackgroundResource(R.drawable.button_red);
	    			}
					replay_runnable = new Runnable() {
						@Override
						public void run() {
							doReplay(i + 1);
						}
					};
					replay_handler.postDelayed(replay_runnable, 1500);
				}
			}
			else if (line.getString("type").equals("pass")){
				// A pass ends the replay with a hand-off after 1 second.
				replay_runnable = new Runnable() {
					@Override
					public void run() {
						next();
					}
				};
				replay_handler.postDelayed(replay_runnable, 1000);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void next() {
    	// Replaces the game layout with the turn screen, so the board views built in onCreate are
    	// no longer shown.
    	setContentView(R.layout.scratch_turn);
    	if (sounds){
    		soundPool.play(soundPoolMap.get(flip), 1, 1, 1, 0, 1);
    	}
		turn_picture = (ImageView) findViewById(R.id.turn_picture);
		turn_name = (TextView) findViewById(R.id.turn_name);
		turn_picture.setImageBitmap(me_photo);
		turn_name.setText("Your turn");
		// Only the most recent replay step is cancelled, and the sound pool is released right
		// after the flip sound is started.
		replay_handler.removeCallbacks(replay_runnable);
		soundPool.release();
        handler = new Handler();
		// After 500ms ScratchMatchGameMe starts with the extras for the player's own turn. The
		// prev_* values and the replay log are not passed on, and this activity is not finished
		// here.
		runnable = new Runnable() {
        	public void run() {
    			Intent i = new Intent(ScratchMatchGameOp.this, ScratchMatchGameMe.class);
                i.putExtra("op_photo", op_photo);
                i.putExtra("me_photo", me_photo);
                i.putExtra("op_name", op_name);
                i.putExtra("me_name", me_name);
                i.putExtra("image", image);
                i.putExtra("description", description);
                i.putExtra("hint", hint);
                i.putExtra("language", language);
                i.putExtra("language_letters", language_letters);
                i.putExtra("coins", coins);
                i.putExtra("score", score);
                i.putExtra("op_ID", op_ID);
                i.putExtra("me_ID", me_ID);
                i.putExtra("game_id", game_id);
                i.putExtra("op_id", op_id);
                i.putExtra("filename", filename);
                startActivity(i);
        	}
        };
        handler.postDelayed(runnable, 500);
	}
	
	/**
	 * The empty override swallows the back key, so it does nothing on this screen.
	 */
	public void onBackPressed(){
	}

	public void onResume(){
		super.onResume();
		// The flip sound plays on every resume, including the first, which follows the flip
		// already played in onCreate.
		if (sounds){
			soundPool.play(soundPoolMap.get(flip), 1, 1, 1, 0, 1);
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics tracking is started here and stopped in onStop, matching the activity's
	    // visible lifetime.
	    EasyTracker.getInstance().activityStart(this);
	}
	 
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	// Shows 100 minus the percentage of the pad that has been scratched
	static class score extends AsyncTask<Bitmap, String, Integer>{
		/**
		 * The TextView is kept so onPostExecute, which runs on the UI thread, can show the result.
		 */
		private final TextView scoreView;
		
		score(TextView scoreView) {
			this.scoreView = scoreView;
		}
		 
        @Override
        protected Integer doInBackground(Bitmap... params) {
        	// Counts only pixels that are exactly opaque black; the white background and gray
        	// anti-aliased edges do not count. 27,000 black pixels give 100*27000/90000 = 30,
        	// shown as 70. Integer division rounds down, so fewer than 900 black pixels count as
        	// 0, and the bitmap must be at least 300x300.
        	int rate = 0;
        	for (int i=0;i<300;i++){
        		for (int j=0;j<300;j++){
        			if (params[0].getPixel(i, j) == Color.BLACK){
        				rate++;
        			}
        		}
        	}
            return 100*rate/90000;
        }
 
        @SuppressWarnings("deprecation")
		@Override
        protected void onPostExecute(Integer result) {
        	// The displayed value runs from 100 for an untouched pad down to 0 for a fully
        	// scratched one.
        	Integer final_score = 100-result;
        	scoreView.setText(final_score.toString());
        }
    }
}
