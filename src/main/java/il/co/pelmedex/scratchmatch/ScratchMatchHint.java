/*
 * Lets the player type a one-line hint for the opponent and passes it, with the game details from
 * the launching Intent, on to ScratchMatchSent. onCreate reads the sound setting from the stored
 * account, shows the opponent's cached photo or starts a Downloader for it, and wires the next
 * button, which reads the hint text only at click time. onDestroy detaches the drawables and
 * clears the view tree before releasing the flip sound.
 */
package il.co.pelmedex.scratchmatch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;

public class ScratchMatchHint extends Activity {

	private String me_ID;
	private String op_ID;
	/**
	 * This is the image path string received from the Intent, forwarded unchanged.
	 */
	private String image;
	private String op_name;
	private EditText hintView;
	private String language;
	private String description;
	private String op_id;
	private String game_id;
	private MediaPlayer flip;
	private ScratchMatchDBSource dbSource;
	private ScratchMatchAccount account;
	private Boolean sounds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hint);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		flip = MediaPlayer.create(this, R.raw.flip);
		
		dbSource = new ScratchMatchDBSource(this);
    	dbSource.open();
		account = dbSource.getAccount();
		sounds = false;
		if(account.getSounds()==1) {
			sounds = true;
			flip.start();
		}
    	dbSource.close();
		
        image = getIntent().getStringExtra("image");
        description = getIntent().getStringExtra("description");
        language = getIntent().getStringExtra("language");
        me_ID = getIntent().getStringExtra("me_ID");
        op_ID = getIntent().getStringExtra("op_ID");
        op_name = getIntent().getStringExtra("op_name");
        op_id = getIntent().getStringExtra("op_id");
        game_id = getIntent().getStringExtra("game_id");
        
        ImageView hint_photo = (ImageView)findViewById(R.id.hint_photo);
        File myDirectory = new File(Environment.getExternalStorageDirectory()+"/ScratchMatch");
		File myPath = new File(myDirectory.toString(), op_id+".png");
		// A photo path that escapes the ScratchMatch folder is only logged, leaving the view
		// without a picture.
		if(!isInside(myDirectory, myPath)){
			Log.e(ScratchMatch.class.toString(), "Invalid photo id");
		}
		else if(!myPath.exists()){
			Downloader downloadPhoto = new Downloader(hint_photo);
			downloadPhoto.execute(op_id);
		}
		else
			hint_photo.setImageBitmap(BitmapFactory.decodeFile(myPath.toString()));
        
        TextView hint_name = (TextView)findViewById(R.id.hint_name);
        hint_name.setText(op_name);
        
        hintView = (EditText)findViewById(R.id.hint_text);
        // Single-line mode keeps the hint on one line, so Enter does not add a newline.
        hintView.setSingleLine(true);
        
        ImageView hint_next = (ImageView)findViewById(R.id.hint_next);
        hint_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            // Each click starts a new ScratchMatchSent while this screen stays on the stack.
            Intent launch = new Intent(ScratchMatchHint.this, ScratchMatchSent.class);
			launch.putExtra("image", image);
			launch.putExtra("me_ID", me_ID);
			launch.putExtra("op_name", op_name);
			launch.putExtra("op_ID", op_ID);
			launch.putExtra("op_id", op_id);
			launch.putExtra("game_id", game_id);
			launch.putExtra("description", description);
			// The text is read at click time, so an untouched field sends an empty string.
			launch.putExtra("hint", hintView.getText().toString());
			launch.putExtra("language", language);
			startActivity(launch);
			}
		});
        
	}
	
	/**
	 * Canonical paths resolve ".." and links; the file must start with the folder path plus a
	 * separator, and an IOException counts as outside.
	 */
	private static boolean isInside(File dir, File file) {
		try {
			return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Walks the tree depth-first, clearing each background's callback so it no longer refers to
	 * its view, and then removes every child from each group.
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
        unbindDrawables(findViewById(R.id.hint_layout));
        flip.release();
        // This only asks the VM to collect now that the views and sound are released.
        System.gc();
    }
	
	@Override
	public void onResume() {
	   super.onResume();
	   if (sounds)
		   flip.start();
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
