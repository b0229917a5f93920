/*
 * Lets the player pick one of three categories for a game against the fixed "Scratch King"
 * opponent, then opens the versus game with that choice. The player's identity, score and coins
 * arrive as intent extras from the previous screen and are passed on unchanged. The sound setting
 * is read once from the local database in onCreate. When it is on, the flip sound plays on create
 * and again on every resume. The player is released on destroy, and analytics start and stop with
 * the activity.
 */
package il.co.pelmedex.scratchmatch;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

public class ScratchMatchKing extends Activity implements OnClickListener{
	
	private ScratchMatchAccount account;
	private ScratchMatchDBSource dbSource;
	private String me_ID,me_name,me_id;
	private int score,coins;
	private ImageView animals,cities,technology;
	/**
	 * Set only in onCreate from the stored account; onResume reads it, so a changed setting takes
	 * effect only when the activity is recreated.
	 */
	private Boolean sounds;
	private MediaPlayer flip;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.king);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		flip = MediaPlayer.create(this, R.raw.flip);
        
        dbSource = new ScratchMatchDBSource(this);
        // The database is open just long enough to read the account and is closed again at the
        // close call below.
        dbSource.open();	
        account = dbSource.getAccount();
       
        sounds = false;
        if (account.getSounds() == 1){
        	sounds = true;
        	flip.start();	
        }		
        
        dbSource.close();
        
        // Missing string extras come back as null and are forwarded as null; missing int extras
        // default to 0.
        me_ID = getIntent().getStringExtra("me_ID");  
        me_name = getIntent().getStringExtra("me_name"); 
        me_id = getIntent().getStringExtra("me_id"); 
        score = getIntent().getIntExtra("score", 0);
        coins = getIntent().getIntExtra("coins", 0);
        
        animals = (ImageView) findViewById(R.id.animals);
        cities = (ImageView) findViewById(R.id.cities);
        technology = (ImageView) findViewById(R.id.technology); 
        
        animals.setOnClickListener(this);
        cities.setOnClickListener(this);
        technology.setOnClickListener(this);
        
	}	
	
	public void onClick(View view){
		// The opponent and the game are all given the id "0", since this game is against the
		// built-in opponent rather than a stored player.
		Intent gameVS = new Intent(ScratchMatchKing.this, ScratchMatchGameVs.class);
		gameVS.putExtra("me_ID", me_ID);
		gameVS.putExtra("me_name", me_name);
		gameVS.putExtra("me_id", me_id);
		gameVS.putExtra("op_name", "Scratch King");
		gameVS.putExtra("op_ID", "0");
		gameVS.putExtra("op_id", "0");
		gameVS.putExtra("score", score);
		gameVS.putExtra("coins", coins);
		gameVS.putExtra("game_id", "0");	
		gameVS.putExtra("coins", coins);
		gameVS.putExtra("score", score);			
		
		// Maps the tapped image to a category code: animals 1, cities 2, technology 3. Only these
		// three views get this listener, so one code is always set.
		switch (view.getId()){
		case R.id.animals:
			gameVS.putExtra("king", 1);			
			break;	
		case R.id.cities:
			gameVS.putExtra("king", 2);			
			break;	
		case R.id.technology:
			gameVS.putExtra("king", 3);			
			break;	
        }		
		
		startActivity(gameVS);		
	}	
	
	public void onResume(){
		super.onResume();		
		if (sounds){
			flip.start();
		}
	}	
	
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the sound player; flip must not be used after this.
        flip.release();
    }
	
	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
