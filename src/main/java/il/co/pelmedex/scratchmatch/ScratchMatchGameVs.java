/*
 * Shows the versus screen for a game's two players, then loads the game's data in the background
 * and moves on to the next turn screen. onCreate reads the players, game and king mode from the
 * launching Intent, shows each photo from the ScratchMatch folder on external storage or starts a
 * Downloader for it, and starts ReadGame for a regular game or ReadKing for a category challenge.
 * The background task fills the activity's shared fields (description, hint, language, image file
 * and, for ReadGame, the previous turn and its replay). Its onPostExecute swaps in the turn layout
 * and, two seconds later, starts ScratchMatchGameOp or ScratchMatchGameMe with those fields as
 * extras; AsyncTask runs doInBackground before onPostExecute, so the fields are set before they
 * are read.
 */
package il.co.pelmedex.scratchmatch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScratchMatchGameVs extends Activity {

	/**
	 * The upper-case IDs are sent as user_id in the gameplay request and passed on as extras,
	 * while the lower-case me_id and op_id name the cached photo files and the Downloader
	 * requests.
	 */
	private String me_ID;
	private String me_name;
	private String op_ID;
	private String op_name;
	private String me_id;
	private String op_id;
	private String description;
	private String hint;
	private String language;
	private String language_letters;
	private String game_id;
	private int coins;
	private int score;
	/**
	 * Any value other than 0 to 3 starts no task in onCreate, so the loading view stays up.
	 */
	private int king;
	private ProgressBar loading;
	private ImageView me_pic;
	private ImageView op_pic;
	private ImageView turn_picture;
	private TextView turn_name;
	private Bitmap me_photo;
	private Bitmap op_photo;
	private TextView me_name_view;
	private TextView op_name_view;
	private MediaPlayer flip;
	private ScratchMatchDBSource dbSource;
	private ScratchMatchAccount account;
	/**
	 * Read once from the stored account in onCreate and checked before every later playback of
	 * flip.
	 */
	private Boolean sounds;
	/**
	 * The three previous-turn fields are filled only by ReadGame; a prev_language equal to the
	 * string "null" means there is no previous turn, and replay then stays null.
	 */
	private String prev_description;
	private String prev_language;
	private JSONArray replay;
	/**
	 * filename is the last path segment of the image URL, while image and prev_image are the local
	 * cache files game_id.jpg and prev_game_id.jpg.
	 */
	private String filename;
	private File image;
	private File prev_image;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scratch_vs);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The player is created before the account is read so it can start as soon as sounds turn
		// out to be on.
		flip = MediaPlayer.create(this, R.raw.flip);
		
		// The database is opened only long enough to read the account.
		dbSource = new ScratchMatchDBSource(this);
    	dbSource.open();
		account = dbSource.getAccount();
		sounds = false;
		if(account.getSounds()==1) {
			sounds = true;
			flip.start();
		}
    	dbSource.close();
		
        me_ID = getIntent().getStringExtra("me_ID");
        me_name = getIntent().getStringExtra("me_name");
        me_id = getIntent().getStringExtra("me_id");
        op_ID = getIntent().getStringExtra("op_ID");
        op_name = getIntent().getStringExtra("op_name");
        op_id = getIntent().getStringExtra("op_id");
        game_id = getIntent().getStringExtra("game_id");
        coins = getIntent().getIntExtra("coins", 0);
        score = getIntent().getIntExtra("score", 0);
        king = getIntent().getIntExtra("king", 0);
        
        loading = (ProgressBar)findViewById(R.id.progress);
        me_pic = (ImageView)findViewById(R.id.vs_me_picture);
        me_name_view = (TextView)findViewById(R.id.vs_me_name);
        op_pic = (ImageView)findViewById(R.id.vs_op_picture);
        op_name_view = (TextView)findViewById(R.id.vs_op_name);

        // Only the cached-file branch sets me_photo or op_photo; when a Downloader fills the view
        // instead, the field stays null and is passed on as null.
        try {
			File myDirectory = new File(Environment.getExternalStorageDirectory()+"/ScratchMatch");
			File myPath = new File(myDirectory.toString(), me_id+".png");
			// An id that leads out of the folder, such as "../x", resolves outside it, so only an
			// error is logged and no photo is shown.
			if(!isInside(myDirectory, myPath)){
				Log.e(ScratchMatch.class.toString(), "Invalid photo id");
			}
			else if(!myPath.exists()){
				Downloader downloadPhoto = new Downloader(me_pic);
				downloadPhoto.execute(me_id);
			}
			else {
				me_photo = BitmapFactory.decodeFile(myPath.toString());
				me_pic.setImageBitmap(me_photo);
			}
			// In a king game the opponent's photo is the crown drawable, so op_id is not used for
			// a file.
			if (king==0) {   
				myPath = new File(myDirectory.toString(), op_id+".png");
				if(!isInside(myDirectory, myPath)){
					Log.e(ScratchMatch.class.toString(), "Invalid photo id");
				}
				else if(!myPath.exists()){
					Downloader downloadPhoto = new Downloader(op_pic);
					downloadPhoto.execute(op_id);
				}
				else {
					op_photo = BitmapFactory.decodeFile(myPath.toString());
					op_pic.setImageBitmap(op_photo);
				}
			}
			else {
				op_photo = BitmapFactory.decodeResource(getResources(), R.drawable.crown);
				op_pic.setImageBitmap(op_photo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        op_name_view.setText(op_name);
        me_name_view.setText(me_name);
        
        // king 0 is a regular game; 1-3 load a king challenge for a category
        ReadKing readKing = new ReadKing();
        switch (king) {
			case 0:
				ReadGame readGame = new ReadGame();
				readGame.execute(me_ID);
				break;
			case 1:
				readKing.execute("animals");
				break;
			case 2:
				readKing.execute("cities");
				break;
			case 3:
				readKing.execute("tech");
				break;

			default:
				break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
	   return;
	}
	
	/**
	 * Plays the flip sound again each time the screen returns to the foreground, when sounds are
	 * on.
	 */
	@Override
	public void onResume() {
	   super.onResume();
	   if (sounds)
		   flip.start();
	}
	
	
	@Override
	public void onDestroy() {
	   super.onDestroy();
	   flip.release();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics start here and stop in onStop, so each visible period is reported once.
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Both paths are canonicalised, which resolves ".." and symbolic links, and the file must
	 * begin with the folder path plus a separator. The folder itself and a sibling such as
	 * ScratchMatchX are therefore rejected, and an IOException counts as outside.
	 */
	private static boolean isInside(File dir, File file) {
		try {
			return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	

	/**
	 * Fetches a regular game; params[0] is the user id sent along with the field game_id. It
	 * returns the parsed response, or null when the body is not JSON or lacks a required data
	 * field, and onPostExecute treats null as failure.
	 */
	public class ReadGame extends AsyncTask<String, Integer, JSONObject> {
	
    	@Override
    	protected JSONObject doInBackground(String... params) {
			// A non-200 status or an I/O error leaves the builder empty, so parsing "" below
			// throws and JSONGame becomes null.
			StringBuilder builder = new StringBuilder();
        	HttpClient client = new DefaultHttpClient();
		    HttpGet httpGet = new HttpGet("http://www.game-server.example/json.php?action=gameplay&game_id="+game_id+"&user_id="+params[0]);
		    try {
		      HttpResponse response = client.execute(httpGet);
		      StatusLine statusLine = response.getStatusLine();
		      int statusCode = statusLine.getStatusCode();
		      if (statusCode == HttpStatus.SC_OK) {
		        HttpEntity entity = response.getEntity();
		        InputStream content = entity.getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		        String line;
		        while ((line = reader.readLine()) != null) {
		          builder.append(line);
		        }
		        reader.close();
		      } else {
		        Log.e(ScratchMatch.class.toString(), "Failed to download file");
		      }
		    } catch (ClientProtocolException e) {
		      e.printStackTrace();
		    } catch (IOException e) {
		      e.printStackTrace();
		    }
		    JSONObject JSONGame;
			try {
				JSONGame = new JSONObject(builder.toString());
			} catch (Exception e) {
				e.printStackTrace();
				JSONGame = null;
			}
		// A null JSONGame makes getJSONObject throw, and the catch turns that into a null result,
		// just as a missing key would.
		JSONObject gameData = null;
		try {
			gameData = JSONGame.getJSONObject("data");
			description = gameData.getString("description");
			prev_description = gameData.getString("prev_description");
			hint = gameData.getString("hint");
			language = gameData.getString("language");
			prev_language = gameData.getString("prev_language");
			language_letters = gameData.getString("language_letters");
			String image_url = gameData.getString("image");
			// For example ".../pics/abc.jpg" gives "abc.jpg"; a URL with no slash gives
			// lastIndexOf -1, so the whole string is kept.
			filename = image_url.substring(image_url.lastIndexOf('/')+1);
			
	    } catch (Exception e) { e.printStackTrace(); return null; }
				
			// Each image is downloaded only when its cache file is missing and is re-encoded as
			// JPEG at quality 60. Failures here are printed but do not make the result null, so
			// onPostExecute still goes ahead.
			try {
				File myDirectory = new File(Environment.getExternalStorageDirectory()+"/ScratchMatch");
				image = new File(myDirectory.toString(), game_id+".jpg");
				if(!isInside(myDirectory, image))
					throw new IOException("Invalid game id");
				if(!image.exists()) {
					InputStream in = new URL(gameData.getString("image")).openStream();
	  			  	OutputStream out = new FileOutputStream(image);
	  			  	BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 60, out);
	  			  	in.close();
	  			  	out.close();
				}
				if (!prev_language.equals("null")) {
					prev_image = new File(myDirectory.toString(), "prev_"+game_id+".jpg");
					if(!isInside(myDirectory, prev_image))
						throw new IOException("Invalid game id");
					if(!prev_image.exists()) {
						InputStream in = new URL(gameData.getString("prev_image")).openStream();
		  			  	OutputStream out = new FileOutputStream(prev_image);
		  			  	BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 60, out);
		  			  	in.close();
		  			  	out.close();
					}
				}
			} catch (IOException e) { e.printStackTrace(); } 
			catch (Exception e) {e.printStackTrace(); }
		
			
		// The replay URL is fetched only when a previous turn exists; any failure leaves replay
		// null, which makes onPostExecute skip the opponent's replay.
		if (!prev_language.equals("null")) {
			builder = new StringBuilder();
        	client = new DefaultHttpClient();
			try {
				httpGet = new HttpGet(gameData.getString("replay"));
				HttpResponse response = client.execute(httpGet);
			    StatusLine statusLine = response.getStatusLine();
			    int statusCode = statusLine.getStatusCode();
			    if (statusCode == HttpStatus.SC_OK) {
			    	HttpEntity entity = response.getEntity();
			        InputStream content = entity.getContent();
			        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			        String line;
			        while ((line = reader.readLine()) != null) {
			        	builder.append(line);
			        }
			        reader.close();
			    } else {
			    	Log.e(ScratchMatch.class.toString(), "Failed to download file");
			    }
				// After a non-200 response the builder is empty, so this parse throws and replay
				// stays null.
				replay = new JSONArray(builder.toString());
			} catch (ClientProtocolException e) { e.printStackTrace(); } 
			  catch (IOException e) { e.printStackTrace(); }
			  catch (Exception e) {e.printStackTrace(); }
		}
		
        	return JSONGame;
    }
	@Override
    protected void onPostExecute(JSONObject JSONGame) {
		// A game that could not be read closes this screen, whose Back does nothing.
		if (JSONGame == null) {
			finish();
			return;
		}
		loading.setVisibility(View.INVISIBLE);
	
		// The loading layout is replaced by the turn layout, so the turn views must be looked up
		// again below.
		setContentView(R.layout.scratch_turn);
		    
		if (sounds)
	     flip.start();
		    
		turn_picture = (ImageView)findViewById(R.id.turn_picture);
		turn_name = (TextView)findViewById(R.id.turn_name);
		
		  // Without the replay (its download failed) the player's own turn comes straight away.
		  if (!prev_language.equals("null") && replay != null) {
			  turn_picture.setImageBitmap(op_photo);
			  turn_name.setText(op_name+"'s turn");
			  
		  }
		  else {
			  turn_picture.setImageBitmap(me_photo);
			  turn_name.setText("Your turn");
		  }
  
		  
		  // onPostExecute runs on the UI thread, so this Handler posts run() back to that thread
		  // after the delay.
		  Handler handler = new Handler();
		  Runnable run  = new Runnable() {
			   @Override
			   public void run() {
				   
				   // This repeats the label's condition so that the screen launched matches the
				   // name just shown.
				   if (!prev_language.equals("null") && replay != null) {
						   
							Intent launch = new Intent(ScratchMatchGameVs.this, ScratchMatchGameOp.class);
							// The photos travel as Parcelable Bitmap extras and may be null after
							// a download.
							launch.putExtra("op_photo", op_photo);
							launch.putExtra("me_photo", me_photo);
							launch.putExtra("op_name", op_name);
							launch.putExtra("me_name", me_name);
							launch.putExtra("description", description);
							launch.putExtra("hint", hint);
							launch.putExtra("language", language);
							launch.putExtra("language_letters", language_letters);
							launch.putExtra("coins", coins);
							launch.putExtra("score", score);
							launch.putExtra("op_ID", op_ID);
							launch.putExtra("me_ID", me_ID);
							launch.putExtra("game_id", game_id);
							launch.putExtra("op_id", op_id);
							launch.putExtra("prev_description", prev_description);
							launch.putExtra("prev_language", prev_language);
							// replay travels as its JSON text, while image and prev_image travel
							// as path strings.
							launch.putExtra("replay", replay.toString());
							launch.putExtra("filename", filename);
							launch.putExtra("image", image.toString());
							launch.putExtra("prev_image", prev_image.toString());
							startActivity(launch);
						}
					   else {
						   Intent launch = new Intent(ScratchMatchGameVs.this, ScratchMatchGameMe.class);
							launch.putExtra("op_photo", op_photo);
							launch.putExtra("me_photo", me_photo);
							launch.putExtra("op_name", op_name);
							launch.putExtra("me_name", me_name);
							launch.putExtra("description", description);
							launch.putExtra("hint", hint);
							launch.putExtra("language", language);
							launch.putExtra("language_letters", language_letters);
							launch.putExtra("coins", coins);
							launch.putExtra("score", score);
							launch.putExtra("op_ID", op_ID);
							launch.putExtra("me_ID", me_ID);
							launch.putExtra("game_id", game_id);
							launch.putExtra("op_id", op_id);
							launch.putExtra("filename", filename);
							launch.putExtra("image", image.toString());
							startActivity(launch);
					   }
			   }
		   };
		   // The 2000 ms delay keeps the turn screen visible before the next activity starts.
		   handler.postDelayed(run, 2000);     	         
    }
	
	}
	
	
	/**
	 * Fetches a king challenge; params[0] is the category path. No previous turn or replay is
	 * read, so onPostExecute always goes to the player's own turn.
	 */
	public class ReadKing extends AsyncTask<String, Integer, JSONObject> {

    	@Override
    	protected JSONObject doInBackground(String... params) {
			StringBuilder builder = new StringBuilder();
        	HttpClient client = new DefaultHttpClient();
		    HttpGet httpGet = new HttpGet("http://www.game-server.example/json.php?action=king&path="+params[0]);
		    try {
		      HttpResponse response = client.execute(httpGet);
		      StatusLine statusLine = response.getStatusLine();
		      int statusCode = statusLine.getStatusCode();
		      if (statusCode == HttpStatus.SC_OK) {
		        HttpEntity entity = response.getEntity();
		        InputStream content = entity.getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		        String line;
		        while ((line = reader.readLine()) != null) {
		          builder.append(line);
		        }
		        reader.close();
		      } else {
		        Log.e(ScratchMatch.class.toString(), "Failed to download file");
		      }
		    } catch (ClientProtocolException e) {
		      e.printStackTrace();
		    } catch (IOException e) {
		      e.printStackTrace();
		    }
		    JSONObject JSONGame;
			try {
				JSONGame = new JSONObject(builder.toString());
			} catch (Exception e) {
				e.printStackTrace();
				JSONGame = null;
			}
		JSONObject gameData = null;
		try {
			gameData = JSONGame.getJSONObject("data");
			description = gameData.getString("description");
			hint = gameData.getString("hint");
			language = gameData.getString("language");
			language_letters = gameData.getString("language_letters");
			String image_url = gameData.getString("image");
			filename = image_url.substring(image_url.lastIndexOf('/')+1);
	    } catch (Exception e) { e.printStackTrace(); return null; }
				
			try {
				File myDirectory = new File(Environment.getExternalStorageDirectory()+"/ScratchMatch");
				// The challenge image is still cached under the game_id from the Intent.
				image = new File(myDirectory.toString(), game_id+".jpg");
				if(!isInside(myDirectory, image))
					throw new IOException("Invalid game id");
				if(!image.exists()) {
					InputStream in = new URL(gameData.getString("image")).openStream();
	  			  	OutputStream out = new FileOutputStream(image);
	  			  	BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 60, out);
	  			  	in.close();
	  			  	out.close();
				}
			} catch (IOException e) { e.printStackTrace(); } 
			catch (Exception e) {e.printStackTrace(); }
		
		
        	return JSONGame;
    }
	@Override
    protected void onPostExecute(JSONObject JSONGame) {
		// A game that could not be read closes this screen, whose Back does nothing.
		if (JSONGame == null) {
			finish();
			return;
		}
		loading.setVisibility(View.INVISIBLE);
	
		    
		setContentView(R.layout.scratch_turn);
		    
		if (sounds)
	     flip.start();
		    
		turn_picture = (ImageView)findViewById(R.id.turn_picture);
		turn_name = (TextView)findViewById(R.id.turn_name);
		
		turn_picture.setImageBitmap(me_photo);
		turn_name.setText("Your turn");
		  
		
		  Handler handler = new Handler();
		   Runnable run  = new Runnable() {
			   @Override
			   public void run() {
				   
				   
					Intent launch = new Intent(ScratchMatchGameVs.this, ScratchMatchGameMe.class);
					launch.putExtra("op_photo", op_photo);
					launch.putExtra("me_photo", me_photo);
					launch.putExtra("op_name", op_name);
					launch.putExtra("me_name", me_name);
					launch.putExtra("description", description);
					launch.putExtra("hint", hint);
					launch.putExtra("language", language);
					launch.putExtra("language_letters", language_letters);
					launch.putExtra("coins", coins);
					launch.putExtra("score", score);
					launch.putExtra("op_ID", op_ID);
					launch.putExtra("me_ID", me_ID);
					launch.putExtra("game_id", game_id);
					launch.putExtra("op_id", op_id);
					launch.putExtra("image", image.toString());
					launch.putExtra("filename", filename);
					startActivity(launch);

					   
			   }
		   };
		
		   // After the same two-second pause, ScratchMatchGameMe starts without any previous-turn
		   // extras.
		   handler.postDelayed(run, 2000);
		
		  
    }
	
	}
}
