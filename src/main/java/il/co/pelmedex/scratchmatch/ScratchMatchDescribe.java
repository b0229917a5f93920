/*
 * Shows the photo whose file path arrives in the image extra and asks for a short description of
 * it. It then passes the same game extras on to ScratchMatchHint, together with the description
 * and a language code. Whether the flip sound plays is read once in onCreate from the stored
 * account's sounds flag and kept in sounds, which onResume checks each time the screen returns. An
 * input filter limits the description, and the next button only moves on when the text is 1 to 15
 * characters long. onDestroy releases the views' drawables and the player.
 */
package il.co.pelmedex.scratchmatch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

public class ScratchMatchDescribe extends Activity {
	private ScratchMatchDBSource dbSource;
	private ScratchMatchAccount account;
	private MediaPlayer flip;
	private Boolean sounds;
	private EditText description;
	private String image;
	private String me_ID, op_ID, op_name, op_id;
	private String game_id;
	private String language;
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.describe);
    	
    	// Lets the hardware volume keys control the music stream while this screen is shown.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	//setting sounds
		flip = MediaPlayer.create(this, R.raw.flip);
		dbSource = new ScratchMatchDBSource(this);
		dbSource.open();
		account = dbSource.getAccount();
		sounds = false;
		if (account.getSounds()==1) {
			sounds = true;
			flip.start();
		}
		// The database is only needed for this one read, so it is closed here.
		dbSource.close();
    	
		//getting parameters
		image = getIntent().getStringExtra("image");
		me_ID = getIntent().getStringExtra("me_ID");
		op_ID = getIntent().getStringExtra("op_ID");
		op_name = getIntent().getStringExtra("op_name");
		op_id = getIntent().getStringExtra("op_id");
		game_id = getIntent().getStringExtra("game_id");

		//image
    	ImageView photo = (ImageView) findViewById(R.id.describe_photo);
    	photo.setImageBitmap(BitmapFactory.decodeFile(image));
    	
    	//ui components
    	description = (EditText) findViewById(R.id.describe_text);
    	description.setSingleLine(true);
    	InputFilter filter = new InputFilter() {
		     // Keeps the whole text at 15 characters or fewer, and only letters and spaces. A
		     // disallowed character cuts the input at that point. Pasting "ab1cd" keeps "ab".
		     // Returning null accepts the input unchanged.
		     public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		    	 // keep is how many characters still fit: 15 minus what dest keeps after the
		    	 // replaced range dend-dstart is removed. With 12 characters typed and nothing
		    	 // selected, keep is 3, so pasting "mnop" keeps "mno"; Math.max stops a negative
		    	 // keep from giving a bad range.
		    	 int keep = 15 - (dest.length() - (dend - dstart));
		    	 if (end - start > keep) {
		    		 return source.subSequence(start, start + Math.max(keep, 0));
		    	 }
		         for (int i = start; i < end; i++) {
		             if (!Character.isLetter(source.charAt(i)) && !(source.charAt(i) == ' ')) {
		                 return source.subSequence(0, i);
		             }
		         }
		         return null;
		     }
		 };
		 description.setFilters(new InputFilter[]{filter});
    	ImageView next = (ImageView) findViewById(R.id.describe_next);
    	next.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent(ScratchMatchDescribe.this, ScratchMatchHint.class);
    			intent.putExtra("image", image);
    			intent.putExtra("me_ID", me_ID);
    			intent.putExtra("op_ID", op_ID);
    			intent.putExtra("op_name", op_name);
    			intent.putExtra("op_id", op_id);
    			intent.putExtra("game_id", game_id);
    			// An empty field does nothing on tap; the user must type at least one letter.
    			if ((description.getText().length() > 0) && (description.getText().length() <= 15)) {
    				language = "en-US";
    				String desc = description.getText().toString();
    				intent.putExtra("description", desc);
    				// Only the first character decides the language. If it lies between Hebrew
    				// alef (U+05D0) and tav (U+05EA) the code is he-IL, so "שלום" gives he-IL
    				// while "a שלום" stays en-US.
    				if ((desc.charAt(0)>='\u05D0') && (desc.charAt(0)<='\u05EA'))
    					language = "he-IL";
					// Runs whether or not the Hebrew test matched, so language is always sent.
					intent.putExtra("language", language);
    				startActivity(intent);
    			}
    		}
    	});
    }
	
	
    /**
     * Walks the view tree depth first, clearing each background drawable's callback and then
     * removing a group's children, so the drawables stop pointing back at views of this closed
     * screen.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
        view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.describe_layout));
        // Frees the player; flip must not be started after this.
        flip.release();
        System.gc();
    }

    public void onResume() {
    	super.onResume();
    	if (sounds) {
    		flip.start();
    	}
    }
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
