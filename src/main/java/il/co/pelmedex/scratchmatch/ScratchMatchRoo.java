/*
 * Shows the result of a finished turn: both players' photos and names, plus the running score. The
 * round score arrives as a string extra and is added to total_score for display. Only the round
 * score, the game id and the replay are posted to the server. The next, Facebook and share buttons
 * stay hidden until PostGame's reply is handled. On a non-null reply, the game's cached images and
 * stored actions are deleted. Buttons are then revealed, with only home shown for game "0", and
 * the result sound plays. Back is disabled, so the player leaves through home or next.
 */
package il.co.pelmedex.scratchmatch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.GraphObject;
import com.facebook.GraphObjectWrapper;
import com.facebook.Request;
import com.facebook.Response;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

//Show the game result, send it to the server and offer sharing it
public class ScratchMatchRoo extends FacebookActivity  {
	private Bitmap op_photo,me_photo;
	private ImageView op_photo_view,me_photo_view;
	private ProgressBar loading;
	private TextView op_name_view,me_name_view,scoreView;
	/**
	 * replay is sent as the "gameplay" form part; filename names the saved picture used in the
	 * share URLs.
	 */
	private String me_name,op_name,op_id,me_ID,op_ID,game_id,filename,replay;
	private int score,total_score;
	private ImageView next,home,fb,shareit;
	private ScratchMatchAccount account;
	private ScratchMatchDBSource dbSource;
	private Boolean sounds;
	private MediaPlayer flip;
	
  	/** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scratch_roo);
                       
        setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		flip = MediaPlayer.create(this, R.raw.flip);
        
        dbSource = new ScratchMatchDBSource(this);
        // The database is opened only for the account read here; PostGame reopens it later to
        // delete actions.
        dbSource.open();	
        account = dbSource.getAccount();
       
        sounds = false;
        if (account.getSounds() == 1){
        	sounds = true;
        	flip.start();	
        }		
        
        dbSource.close();
        loading = (ProgressBar)findViewById(R.id.roo_progress);
    	me_photo_view = (ImageView)findViewById(R.id.roo_me_picture);
    	op_photo_view = (ImageView)findViewById(R.id.roo_op_picture);
    	me_name_view = (TextView)findViewById(R.id.roo_me_name);
    	op_name_view = (TextView)findViewById(R.id.roo_op_name);
    	scoreView = (TextView)findViewById(R.id.roo_score);
    	next = (ImageView)findViewById(R.id.roo_next);
    	home = (ImageView)findViewById(R.id.roo_home);
    	fb = (ImageView)findViewById(R.id.roo_fb);
    	shareit = (ImageView)findViewById(R.id.shareit);
    	
        op_photo = getIntent().getParcelableExtra("op_photo");           
        me_photo = getIntent().getParcelableExtra("me_photo");         
    	op_name = getIntent().getStringExtra("op_name"); 
    	me_name = getIntent().getStringExtra("me_name");    
    	op_ID = getIntent().getStringExtra("op_ID");
    	me_ID = getIntent().getStringExtra("me_ID"); 
    	op_id = getIntent().getStringExtra("op_id"); 
    	game_id = getIntent().getStringExtra("game_id"); 
    	replay = getIntent().getStringExtra("replay");
    	filename = getIntent().getStringExtra("filename");
    	String str_score = getIntent().getStringExtra("score");
    	// The score extra must be a numeric string; a missing or non-numeric value makes parseInt
    	// throw and ends onCreate.
    	score = Integer.parseInt(str_score);
    	total_score = getIntent().getIntExtra("total_score", 0);
    	
    	// Hidden until PostGame's onPostExecute decides which buttons to show.
    	next.setVisibility(View.INVISIBLE);
        home.setVisibility(View.INVISIBLE);
        fb.setVisibility(View.INVISIBLE);
        shareit.setVisibility(View.INVISIBLE);
                           	        	
        op_photo_view.setImageBitmap(op_photo);
    	me_photo_view.setImageBitmap(me_photo);    	
    	me_name_view.setText(me_name);
    	op_name_view.setText(op_name);  
    	// For example, a total_score of 120 and a round score of 35 display "155". The local score
    	// declared next shadows the field, so the field keeps 35, and that is what PostGame sends.
    	total_score += score;
    	String score = total_score+"";
    	scoreView.setText(score);
    	    	
    	home.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				
				// The app's own launch intent with CLEAR_TOP returns to its entry screen, clearing
				// the activities above it in the task.
				Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mStartActivity);	
				
			}
		});	
    	
    	next.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				
				// Continues with the same opponent and game id for the next turn; neither score is
				// passed on.
				Intent sm = new Intent(ScratchMatchRoo.this, ScratchMatchPhoto.class);
				sm.putExtra("op_name", op_name);
				sm.putExtra("op_id", op_id);
				sm.putExtra("op_ID", op_ID);
				sm.putExtra("me_ID", me_ID);
				sm.putExtra("game_id", game_id);				
				startActivity(sm);
				
			}
		});	
    	
    	fb.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {	        			
			
				// filename is used both for the image URL here and for the photo page URL set on
				// the graph object.
				String URL = "http://puzzle-host.example/cache/pictures/"+filename;
				
				GraphObject graphObject = GraphObjectWrapper.createGraphObject();
				graphObject.setProperty("photo", "http://www.puzzle-host.example/photo/?pic="+filename); // URL of the shared photo
				
				// The image URL and its user_generated flag are added to the graph path as
				// query-style parameters.
				String graphPath = "/me/APP_NAMESPACE:scratch&" + 
				"image[0][url]=" + URL + 
				"&image[0][user_generated]=true";
								
				// Posts with the session held by FacebookActivity. The callback shows the error
				// message on failure, or a success toast otherwise.
				Request request = Request.newPostRequest(getSession(), graphPath, graphObject, new Request.Callback(){
				
					public void onCompleted(Response response) {
						
						FacebookException Fbe = response.getError();
						if (Fbe !=null){
							System.out.println(Fbe.getMessage());
							Toast.makeText(ScratchMatchRoo.this, Fbe.getMessage(), Toast.LENGTH_LONG).show();	
						}
				    
				        else{
				        	Toast.makeText(ScratchMatchRoo.this, "Post shared successfuly ...", Toast.LENGTH_LONG).show();
				        }
					}
				});
				
				// Runs the request off the UI thread; the callback reports the outcome.
				Request.executeBatchAsync(request);
				
			}
		});	
    	
    	PostGame game = new PostGame();
		// Started last so that every view and listener exists before onPostExecute touches them;
		// the "" argument is not read.
		game.execute("");    	    			
    }
    
     
    /**
     * An empty body turns off the back button on this screen.
     */
    @Override
    public void onBackPressed() {}
    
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
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
        
    //send game score to server    
	public class PostGame extends AsyncTask<String,Integer,String> {					
			
		@Override
		protected String doInBackground(String... aurl) {
			        
	        // Stays null if any step throws, which is how onPostExecute tells that the post
	        // failed.
	        String res = null;	        
	        //------------------ CLIENT REQUEST			
				try {
		            // Open a HTTP connection to the URL
		            DataOutputStream dos = null;             
		             
		            String lineEnd = "\r\n";
		            String twoHyphens = "--";
		            String boundary =  "*****";
		           		            	           
		            // The player, game and round score travel in the query string; only the replay
		            // goes in the request body.
		            URL url = new URL("http://www.puzzle-host.example/json.php?" +
		            		"action=game_finish&" +
		            		"player_id="+me_ID+"&" +
		            		"game_id="+game_id+"&" +
		            		"score="+score);
		            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();		            
		            httpUrlConnection.setUseCaches(false);
		            httpUrlConnection.setDoOutput(true);
		            
		            httpUrlConnection.setRequestMethod("POST");
		            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
		            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
		            // The boundary declared here must match the "--*****" markers written into the
		            // body below.
		            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
		            
		            dos = new DataOutputStream( httpUrlConnection.getOutputStream() );
		            dos.writeBytes(twoHyphens + boundary + lineEnd);
		            // The body has one form part named gameplay holding the replay as UTF-8,
		            // followed by an empty part and the closing "--*****--" marker.
		            dos.writeBytes("Content-Disposition: form-data; name=\"gameplay\"" + lineEnd + lineEnd);
		            dos.write((replay + lineEnd).getBytes("UTF-8"));                        
		            dos.writeBytes(twoHyphens + boundary + lineEnd);
		            dos.writeBytes(lineEnd);	
		            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

		            dos.flush();
		            dos.close();

		            // For an HTTP error status this throws IOException, so res stays null and
		            // cleanup is skipped.
		            InputStream is = new BufferedInputStream(httpUrlConnection.getInputStream());
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		            String line = null;
		            StringBuilder builder = new StringBuilder();
		            while ((line = reader.readLine()) != null) {
		                // Each line gets a trailing "\n" added back, so a non-empty reply is never
		                // an empty string.
		                builder.append(line).append("\n");
		            }
		            res = builder.toString();		            
		            reader.close();
		            is.close();
		            httpUrlConnection.disconnect();		  		           
		        }		       
		        catch (Exception e) {		           
		            e.printStackTrace();		            
		        }		       		        
		    
		    	return res;		    
		    }
				
		protected void onPostExecute(String reply) {
			
			// A post that failed keeps the game's images and stored actions, so no turn is lost.
			if (reply != null) {
				File sdCardDirectory = new File(
					Environment.getExternalStorageDirectory() + "/ScratchMatch");  						

				// The game's current image and its "prev_" copy are both named after game_id.
				File image = new File(sdCardDirectory.toString(), game_id+".jpg");
				File prev_image = new File(sdCardDirectory.toString(), "prev_"+game_id+".jpg");

				if(image.exists()) {
					image.delete();				        						        	
				}
				if(prev_image.exists()) {
					prev_image.delete();				        						        	
				}
			
				//remove actions from DB
	        	dbSource.open();
	        	// game_id must be numeric, or parseInt throws here on the UI thread.
	        	dbSource.deleteActions(Integer.parseInt(game_id));
	        	dbSource.close();
			}
			
			
			// For game "0", only home is shown; next, Facebook and share are revealed only for
			// other game ids.
			if (!game_id.equals("0")){
				next.setVisibility(View.VISIBLE);
				fb.setVisibility(View.VISIBLE);
				shareit.setVisibility(View.VISIBLE);
		    }
			home.setVisibility(View.VISIBLE);
			// Hidden only after the reply is handled, so the bar spans the whole post.
			loading.setVisibility(View.INVISIBLE);
			if (sounds){
				// A new player is created each time and released in its completion listener, so
				// each playback frees itself.
				MediaPlayer roo = MediaPlayer.create(ScratchMatchRoo.this, R.raw.roo);
				roo.start();
				roo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
			}
		}	      
	}		    	
}
