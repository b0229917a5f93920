/*
 * Main menu for starting a game, offering three opponent types: Facebook friends, a random player,
 * or the built-in king. Each button opens its own activity. Only the king route forwards name, id,
 * score and coins; the friends and random routes pass just me_ID. Sound and analytics handling
 * follow the same pattern as the other screens: the setting is read once in onCreate, the flip
 * sound plays on create and on resume when enabled, and the player is released on destroy.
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

public class ScratchMatchNewGame extends Activity{
	
	private ScratchMatchAccount account;
	private ScratchMatchDBSource dbSource;
	private String me_ID,me_name,me_id;
	private int score,coins;
	private Boolean sounds;
	private MediaPlayer flip;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.game_new);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		flip = MediaPlayer.create(this, R.raw.flip);
        
        // The database is opened only to read the sound setting and is closed straight after.
        dbSource = new ScratchMatchDBSource(this);
        dbSource.open();	
        account = dbSource.getAccount();
       
        sounds = false;
        if (account.getSounds() == 1){
        	sounds = true;
        	flip.start();	
        }		
        
        dbSource.close();
        
        // These values are kept in fields because the click listeners below run later and read
        // them.
        me_ID = getIntent().getStringExtra("me_ID");  
        me_name = getIntent().getStringExtra("me_name"); 
        me_id = getIntent().getStringExtra("me_id"); 
        score = getIntent().getIntExtra("score", 0);
        coins = getIntent().getIntExtra("coins", 0);
        
		ImageView vsfacebook = (ImageView) findViewById(R.id.vsfacebook);
		ImageView vsrandom = (ImageView) findViewById(R.id.vsrandom);
		ImageView vsking = (ImageView) findViewById(R.id.vsking);
		
		vsfacebook.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {	
				
				// The friends screen receives only me_ID; name, score and coins are not forwarded
				// here.
				Intent sm = new Intent(ScratchMatchNewGame.this, ScratchMatchFriends.class);
				sm.putExtra("me_ID", me_ID);
				startActivity(sm);
			}
		});
		
		vsrandom.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {	
				
				// The random-opponent screen likewise gets only me_ID and fetches everything else
				// from the server.
				Intent sm = new Intent(ScratchMatchNewGame.this, ScratchMatchRandom.class);
				sm.putExtra("me_ID", me_ID);				
				startActivity(sm);
			}
		});	
		
		vsking.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {					
				
				// The king screen needs name, id, score and coins because it passes them straight
				// on to the versus game.
				Intent sm = new Intent(ScratchMatchNewGame.this, ScratchMatchKing.class);
				sm.putExtra("me_ID", me_ID);
				sm.putExtra("me_name", me_name);
				sm.putExtra("me_id", me_id);
				sm.putExtra("score", score);
				sm.putExtra("coins", coins);				
				startActivity(sm);				
			}
		});	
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
        // Releases the sound player created in onCreate.
        flip.release();
    }
	
	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
