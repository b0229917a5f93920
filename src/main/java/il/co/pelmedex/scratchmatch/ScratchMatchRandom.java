/*
 * Finds a random opponent for the player and shows their name and picture before the next step.
 * onCreate shows a modal loading dialog and starts ReadUser with the player's ID. ReadUser fetches
 * a JSON description of the opponent in the background. On the UI thread, onPostExecute then fills
 * in the name and picture and wires the next button to ScratchMatchPhoto with the opponent's ids.
 * The picture comes from a cached file in the ScratchMatch folder on external storage when one
 * exists; otherwise a Downloader task is started for it. The dialog is dismissed only at the end
 * of onPostExecute.
 */
package il.co.pelmedex.scratchmatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ScratchMatchRandom extends Activity{
	private String me_ID;
	private ScratchMatchAccount account;
	private ScratchMatchDBSource dbSource;
	private Boolean sounds;
	private MediaPlayer flip;
	/**
	 * Shown in onCreate and dismissed only at the end of onPostExecute, so the screen stays
	 * blocked until the server request finishes.
	 */
	private Dialog loading;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.random);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		flip = MediaPlayer.create(this, R.raw.flip);
        
        dbSource = new ScratchMatchDBSource(this);
        dbSource.open();	
        account = dbSource.getAccount();
       
        sounds = false;
        if (account.getSounds() == 1){
        	sounds = true;
        	flip.start();	
        }		
        
        dbSource.close();	
        
        loading = new Dialog(ScratchMatchRandom.this);
        loading.setContentView(R.layout.progress_dialog);
        loading.setCanceledOnTouchOutside(false);
        loading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // With both cancel paths turned off, neither an outside touch nor back can close the
        // dialog; only onPostExecute does.
        loading.setCancelable(false);
        loading.show();
        
        me_ID = getIntent().getStringExtra("me_ID");        
        
        //read random player data from server
    	ReadUser read_op = new ReadUser();
		// The player's ID becomes params[0] in doInBackground.
		read_op.execute(me_ID);		        
	}	
	
	public class ReadUser extends AsyncTask<String, Integer, JSONObject>{			
		@Override
		protected JSONObject doInBackground(String... params) {
			
			// The ID is appended to the query string as it is, without URL encoding.
			String insurl = "http://www.puzzle-host.example/json.php?action=random&id="+params[0];
			StringBuilder builder = new StringBuilder();
			JSONObject jsonObj = null;
		
			HttpClient client = new DefaultHttpClient();
	        HttpGet httpInsGet = new HttpGet(insurl);			       
			
			try {
				HttpResponse response = client.execute(httpInsGet);
				StatusLine statusLine = response.getStatusLine();
				
				int statusCode = statusLine.getStatusCode();
			    // Any status other than 200 leaves builder empty, so the parse below fails and
			    // null is returned.
			    if (statusCode == HttpStatus.SC_OK) {
		        	HttpEntity entity = response.getEntity();
		            InputStream content = entity.getContent();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		            String line;
		            
		            while((line = reader.readLine()) != null) {
		                builder.append(line);
		            }	            	
		            // The whole body is joined without line breaks, which JSON parsing tolerates.
		            reader.close();
		        }
			    else {
			        Log.e(ScratchMatch.class.toString(), "Failed to download file");		            
			    }		            		            	            
			} 
			catch (ClientProtocolException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}    		  		      	       
	      	    	
	        try {
	        	// An empty or malformed body throws here; the exception is caught and jsonObj
	        	// stays null.
	        	jsonObj = new JSONObject(builder.toString());
	        } catch (Exception e) {
				e.printStackTrace();
			}
	           
	        return jsonObj;	  
		}
		
		/**
		 * JSONUser is null when the fetch or parse failed. The first dereference then throws, and
		 * the general catch below absorbs it. The name and picture stay unchanged, but the next
		 * listener is still attached and the dialog is still dismissed.
		 */
		protected void onPostExecute(final JSONObject JSONUser) {
	
			TextView name = (TextView) findViewById(R.id.randomname);
			ImageView photo = (ImageView) findViewById(R.id.randompic);
			ImageView next = (ImageView) findViewById(R.id.next);
			
			try {
				// Expects the reply to have the shape data.user with string fields name, uid and
				// ID.
				name.setText("Play against "+JSONUser.getJSONObject("data").getJSONObject("user").getString("name"));
		
			    File sdCardDirectory = new File(
		    			Environment.getExternalStorageDirectory() + "/ScratchMatch");  
		    	
		    	// Cached pictures are stored as the opponent's uid plus ".png" inside the
		    	// ScratchMatch folder.
		    	File image = new File(sdCardDirectory.toString(),
		    		      JSONUser.getJSONObject("data").getJSONObject("user").getString("uid") + ".png");
		    	// The uid comes from the server. If it contains separators or ".." that resolve
		    	// outside the folder, it is rejected, and the picture is left unset.
		    	if (!isInsideFolder(sdCardDirectory, image)) {
		    		Log.e(ScratchMatch.class.toString(), "Invalid picture name");
		    	}
		    	else if (!image.exists()){   		
					  	//Download user picture from server
					  	Downloader pic = new Downloader(photo);			    
					    pic.execute(JSONUser.getJSONObject("data").getJSONObject("user").getString("uid"));	    		         		         		    
		    	}
		    	else {
		    	
			    	 // decodeFile returns null for a file it cannot decode, which leaves the
			    	 // ImageView empty.
			    	 Bitmap bm = BitmapFactory.decodeFile(image.toString());
			         photo.setImageBitmap(bm);
		    	}		    		           
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}	    		
			
			// The opponent's fields are read again at click time. If the reply was null, the catch
			// returns and nothing starts.
			next.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					
					Intent sm = new Intent(ScratchMatchRandom.this, ScratchMatchPhoto.class);
					try {
						sm.putExtra("me_ID", me_ID);
						sm.putExtra("op_ID", JSONUser.getJSONObject("data").getJSONObject("user").getString("ID"));
						sm.putExtra("op_id", JSONUser.getJSONObject("data").getJSONObject("user").getString("uid"));
						sm.putExtra("op_name", JSONUser.getJSONObject("data").getJSONObject("user").getString("name"));
						// Game id "0" starts a new game with this opponent rather than continuing
						// a stored one.
						sm.putExtra("game_id", "0");	
					} catch (Exception e) {
						// No player was read (the server failed): there is no one to send to.
						e.printStackTrace();
						return;
					}
					startActivity(sm);
					
				}
			});			
			// Always reached, because both exceptions above are caught before this point.
			loading.dismiss();	
		}		
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing, and this can throw
	 * IOException. The separator is appended so that a sibling folder sharing the prefix fails.
	 * For example, "/sdcard/ScratchMatchX/a.png" does not start with "/sdcard/ScratchMatch/".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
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
        flip.release();
    }
	
	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
