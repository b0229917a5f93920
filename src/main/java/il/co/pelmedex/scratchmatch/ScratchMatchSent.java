/*
 * Shows the screen a player sees after sending a picture to an opponent. On creation it shows a
 * blocking progress dialog and starts Uploader with the image path taken from the Intent. In the
 * background, Uploader notifies the server, uploads the image as a multipart POST, then registers
 * it with game, player and opponent data, storing the server's JSON reply in the shared response
 * field. Back on the UI thread, onPostExecute deletes the local image and reveals the sent views,
 * plus the invite button when the reply's data.post is "true"; that button posts to the opponent's
 * Facebook feed. Next relaunches the app's launch activity, and Back does nothing.
 */
package il.co.pelmedex.scratchmatch;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchMatchSent extends FacebookActivity {
	
	private ImageView sent_next, sent_hand, sent_invite, sent_text;
	/**
	 * Server reply from register, written on the background thread in doInBackground and read in
	 * onPostExecute; it stays null when the upload or registration failed.
	 */
	private JSONObject response;
	private String image, description, hint, language;
	private String me_ID;
	/**
	 * op_uid comes from the extra "op_id", while op_ID comes from "op_ID"; extra keys are
	 * case-sensitive, and op_uid is the value used as the Facebook feed target and as
	 * opponent_uid.
	 */
	private String op_ID, op_uid, op_name, game_id;
	private Dialog loading;
	private ScratchMatchAccount account;
	private ScratchMatchDBSource dbSource;
	private Boolean sounds;
	private MediaPlayer flip;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sent);
		
		// Lets the UI thread do any operation, including disk and network access, without
		// StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		flip = MediaPlayer.create(this, R.raw.flip);
		
		// The account is read between open and close, so the database stays open only for that
		// query; its sounds setting decides whether the flip sound plays now and on each resume.
		dbSource = new ScratchMatchDBSource(this);
		dbSource.open();
		
		account = dbSource.getAccount();
		
		sounds = false;
		if(account.getSounds()==1)
		{
			sounds = true;
			flip.start();
		}
		
		dbSource.close();
		
		// Neither an outside touch nor Back can dismiss this dialog, so the screen stays covered
		// until onPostExecute dismisses it on either outcome.
		loading = new Dialog(this);
        loading.setContentView(R.layout.progress_dialog);
        loading.setCanceledOnTouchOutside(false);
        loading.setCancelable(false);
        loading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loading.show();
        
        
        image = getIntent().getStringExtra("image");
        description = getIntent().getStringExtra("description");
        hint = getIntent().getStringExtra("hint");
        language = getIntent().getStringExtra("language");
		
        me_ID = getIntent().getStringExtra("me_ID");
        op_ID = getIntent().getStringExtra("op_ID");
        op_name = getIntent().getStringExtra("op_name");
        op_uid = getIntent().getStringExtra("op_id");
        
        
        game_id = getIntent().getStringExtra("game_id");
        
        sent_hand    = (ImageView) findViewById(R.id.sent_hand);
        sent_text    = (ImageView) findViewById(R.id.sent_text);
        sent_next    = (ImageView) findViewById(R.id.sent_next);
        sent_invite  = (ImageView) findViewById(R.id.sent_invite);
        
        // All four views start hidden; onPostExecute chooses which to reveal depending on the
        // upload and registration result.
        sent_hand.setVisibility(View.INVISIBLE);
        sent_text.setVisibility(View.INVISIBLE);
        sent_next.setVisibility(View.INVISIBLE);
        sent_invite.setVisibility(View.INVISIBLE);
        
        
        sent_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
			    // Relaunches this package's launcher activity; CLEAR_TOP finishes any activities
			    // above it if it is already in the task, so the user returns to the start screen.
			    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
			    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(mStartActivity);
			       
				
			   }
		});
       
        
        sent_invite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		
			    Session session = getSession();

			    Bundle postParams = new Bundle();
			    postParams.putString("link", "http://apps.facebook.com/scratchmatchapp");
			    postParams.putString("picture", "http://www.picgame.example/images/icon-512x512.jpg");
			    postParams.putString("name", "Hey, Scratch my picture!");
			    postParams.putString("description", "");

			    Request.Callback callback= new Request.Callback() {  
			        public void onCompleted(Response response) {  
			            FacebookException e = response.getError();
                        if(e != null){
                        	Toast.makeText(ScratchMatchSent.this,e.getMessage(), Toast.LENGTH_LONG).show();
                        }else{
                        	Toast.makeText(ScratchMatchSent.this,"Invite posted to your friend's wall", Toast.LENGTH_LONG).show();
                        }
			            sent_invite.setVisibility(View.INVISIBLE);
			        }
			    };
			    // The Graph path is op_uid + "/feed", so the link, picture and title go to the
			    // opponent's wall; the callback shows a toast and hides the button whether the
			    // post succeeded or failed, so it can be used once.
			    Request request = new Request(session, op_uid+"/feed", postParams, 
			        HttpMethod.POST, callback);
			    
			    Request.executeBatchAsync(request);
			   
				
			   }
		});
        
        
        
        new Uploader().execute(image);

	}
	
	@Override
	public void onBackPressed() { 

        // Back is ignored, so Next is the in-app way off this screen.
        return;

	}
	
	
	@Override
	public void onResume() {
	    super.onResume();
		
		// Replays the flip sound each time the screen returns to the foreground while sounds are
		// on.
		if(sounds)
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
	
	
	public class Uploader extends AsyncTask<String, Integer, String> {

		
	    	@Override
			protected String doInBackground(String... images) {
	    		
	    		// A notify request from me_ID to op_ID is sent before the upload, and its result
	    		// is not used.
	    		ScratchMatchJSON scratchMatchJSON   = new ScratchMatchJSON("notify&from_id=" + me_ID + "&to_id=" + op_ID);	
				scratchMatchJSON.readJSON();
	    		
	    		try {

	    			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// Decodes the file into a bitmap and re-encodes it as JPEG at quality 90; a
					// file that cannot be decoded gives null, and the resulting exception ends in
					// the catch below.
					BitmapFactory.decodeFile(images[0]).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
	    			
	    			String lineEnd = "\r\n";
	    			String twoHyphens = "--";
	    			String boundary =  "*****";
	    			
	    			// Multipart upload of the image; the reply body is the stored photo name
	    			URL url = new URL("http://www.picgame.example/upload.php");
	    			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
	    			httpUrlConnection.setUseCaches(false); 
	    			httpUrlConnection.setDoOutput(true);

	    			httpUrlConnection.setRequestMethod("POST");
	    			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
	    			httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
	    			httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
	    			
	    			
	    			DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

	    			// Each part opens with the boundary line, then its headers, a blank line and
	    			// the value; sid carries me_ID, Filedata carries the JPEG bytes named f.jpg,
	    			// and the boundary followed by "--" closes the body.
	    			request.writeBytes(twoHyphens + boundary + lineEnd);
	    			
	    			request.writeBytes("Content-Disposition: form-data; name=\"sid\"" + "\r\n\r\n");
	    			request.writeBytes(getIntent().getStringExtra("me_ID") + lineEnd);
	    			request.writeBytes(twoHyphens + boundary + lineEnd);
	    			
	    			request.writeBytes("Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + "f.jpg" +"\"" +lineEnd);
	    			request.writeBytes("Content-Type: application/octet-stream" + "\r\n\r\n");
	    			request.write(bytes.toByteArray());
	    			
	    			request.writeBytes(lineEnd);
	    			request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

	    			request.flush();
	    			request.close();
	    			
	    			InputStream responseStream = new BufferedInputStream(httpUrlConnection.getInputStream());

	    			BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
	    			String line = "";
	    			StringBuilder stringBuilder = new StringBuilder();

	    			// Every reply line gets a trailing newline, so the photo name always ends with
	    			// "\n"; register strips newlines before sending it.
	    			while ((line = responseStreamReader.readLine()) != null) {
	    			    stringBuilder.append(line).append("\n");
	    			}
	    			responseStreamReader.close();

	    			String photoName = stringBuilder.toString();

	    			responseStream.close();
	    			httpUrlConnection.disconnect();
	    			
	    			
	    		        
	    		// Registration also runs on the background thread, and its reply is kept in the
	    		// field for onPostExecute.
	    		response = register(photoName);
	    		   return photoName;

	    		} catch(Exception e) {
	    			// Any failure in decoding, uploading, reading or registering lands here, and
	    			// the task returns null, which onPostExecute treats as a failed send.
	    			e.printStackTrace();
	    		}

	    		return null;
		    	
	    	} 

	    	
	    	/** Registers the uploaded photo as the opponent's puzzle; the server's reply, or null. */
	    	private JSONObject register(String photoName) {
	    		// Builds a query of name=value pairs for ScratchMatchJSON; game_id, both ids,
	    		// op_uid and language are appended unencoded, and a null one becomes the text
	    		// "null".
	    		String request = "upload";
	    		request += "&game_id=" + game_id;
	    		request += "&player_id=" + me_ID;
	    		request += "&opponent_id=" + op_ID;
	     		request += "&opponent_uid=" + op_uid;
	    		String photo = photoName.replace("\n", "");
	    		
	    		try {
	    			// URLEncoder turns spaces into "+", so the name's "+" signs are rewritten as
	    			// %20: "Ann Lee" becomes "Ann+Lee", then "Ann%20Lee". The other fields keep
	    			// "+". If encoding throws, the fields after the failing one are skipped, but
	    			// lng is still appended.
	    			request += "&opponent_name=" + URLEncoder.encode(op_name,"UTF-8").replace("+", "%20");
	    			request += "&photo=" + URLEncoder.encode(photo,"UTF-8");
	    			request += "&description=" + URLEncoder.encode(description,"UTF-8");
					request += "&hint=" + URLEncoder.encode(hint,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	    		request += "&lng=" + language;
	    		
	    		
	    		ScratchMatchJSON scratchMatchJSON = new ScratchMatchJSON(request);	
	    		
	    		return scratchMatchJSON.readJSON();
	    	}

	    	@Override
			  protected void onPostExecute(String photoName) {
	    		// A failed upload or registration keeps the photo and shows no "sent"; Next goes back to the start.
	    		if (photoName == null || response == null) {
	    			Toast.makeText(ScratchMatchSent.this, "The photo could not be sent", Toast.LENGTH_LONG).show();
	    			sent_next.setVisibility(View.VISIBLE);
	    			loading.dismiss();
	    			return;
	    		}
	    		
	    		// The local image is deleted only after both upload and registration succeed, so a
	    		// failed send leaves it on disk.
	    		File file = new File(image);
	    		
	    		if(file.exists())
	    			file.delete();
	    		
	    		sent_text.setVisibility(View.VISIBLE);
	    		sent_next.setVisibility(View.VISIBLE);
	    		sent_hand.setVisibility(View.VISIBLE);
	    		
	    		
	    		Boolean post = false; 
	    		
	    		try {
					// post is true only when the reply's data object has post equal to the string
					// "true"; a missing object or key throws JSONException and leaves post false,
					// so the invite button stays hidden.
					post = response.getJSONObject("data").getString("post").equals("true");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		
	    		if(post)
	    			sent_invite.setVisibility(View.VISIBLE);
	    		
	    		
	    		System.out.println(response.toString());
	    		
	    		// Dismissed here as on the failure path, which lifts the blocking dialog shown in
	    		// onCreate.
	    		loading.dismiss();
	    		
			    
	    	} 
	    	
	}

}
