package il.co.pelmedex.scratchmatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.FacebookActivity;
import com.facebook.GraphUser;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Check for Facebook LogIn, register with GCM and load the user's games
 */
public class ScratchMatch extends FacebookActivity {
	private RelativeLayout layout;
	private RotateAnimation animation;
	private ImageView wheel;
	private ImageView login;
	private final int REQUEST_CODE = 1000;
	private String me_name;
	private String me_id;
	private String me_email;
	private JSONObject JSONUser;
	private JSONObject JSONGames;
	private JSONArray gamesList;
	private String me_ID;
    private String AppId = "YOUR_FACEBOOK_APP_ID";
    private String[] permissions = new String[] {"email", "publish_stream", "publish_actions"};
    private String GCMregId = "";
	private Boolean start;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Layout choice is by raw display width in pixels: under 720 uses login, 720 and up uses
    	// login_large.
    	super.onCreate(savedInstanceState);
    	
    	Display display = getWindowManager().getDefaultDisplay(); 
    	if (display.getWidth() < 720) {
    		setContentView(R.layout.login);
    	}
    	else {
    		setContentView(R.layout.login_large);
    	}
    	
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);
        // Make sure the manifest was properly set - comment out this line
        // while developing the app, then uncomment it when it is ready.
        GCMRegistrar.checkManifest(this);
        // Receives the DISPLAY_MESSAGE broadcasts handled by handleMessageReceiver. It stays
        // registered until onDestroy unregisters it.
        registerReceiver(handleMessageReceiver, new IntentFilter("il.co.pelmedex.scratchmatch.DISPLAY_MESSAGE"));
        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(this);
        // If registration was only just requested above, this stays the empty string for this
        // activity, and that empty token is what gets sent later.
        GCMregId = regId;
        // Check if regid already presents
        if (regId.equals("")) {
        	// Registration is not present, register now with GCM			
        	GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
        	// Device is already registered on GCM
        	Log.v("GCMIntentService", "Already registered");
        }
        EasyTracker.getInstance().setContext(this);
        // While true, a finished /me request opens the games screen. onBackPressed clears it so a
        // late callback does nothing.
        start = true;
        layout = (RelativeLayout) findViewById(R.id.login);
        login = (ImageView) findViewById(R.id.fblogin);
		wheel = (ImageView) findViewById(R.id.wheel);
		wheel.setVisibility(View.INVISIBLE);
		login.setVisibility(View.INVISIBLE);
		
		// Runs only on API levels above 9 (Gingerbread). permitAll lifts every StrictMode check for this thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
		
		Session session = Session.getActiveSession();
		
		// Reuse an open or cached session. A closed or missing one is replaced so the state checks
		// below always have a session.
		if (session == null || session.getState().isClosed()) {
			session = new Session(this);
		    Session.setActiveSession(session);
		}
		
		// One full turn every 3000 ms about the image centre. It repeats without end, so it spins
		// until the view goes away.
		animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	animation.setDuration(3000);
    	animation.setRepeatCount(Animation.INFINITE);
    	animation.setInterpolator(this, android.R.anim.linear_interpolator);
		
    	// A cached token means the user logged in before. Open it straight away and never show the
    	// login button.
    	if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
    	{
    		wheel.startAnimation(animation);
    		wheel.setVisibility(View.VISIBLE);
    		layout.setBackgroundResource(R.drawable.loading);
    		session.openForRead(this);
    	}
    	else
    	{
    		login.setVisibility(View.VISIBLE);
    		login.setOnClickListener(new ImageView.OnClickListener()
			  {public void onClick(View v)
			    {
			    	login.setVisibility(View.INVISIBLE);
		    		wheel.startAnimation(animation);
		    		wheel.setVisibility(View.VISIBLE);
		    		layout.setBackgroundResource(R.drawable.loading);
		    		// The wheel and loading background stay up until onSessionStateChange opens
		    		// the games screen.
		    		openSessionForPublish(AppId, Arrays.asList(permissions));
			    }
			});
    	}
    }

    
	/**
	 * Called on each Facebook session state change. Only an opened session triggers the /me
	 * request; other states are ignored.
	 */
	protected void onSessionStateChange(SessionState state, Exception exception)
	{
		if (state.isOpened()) {
			// make request to the /me API
			Request request = Request.newMeRequest(getSession(), new Request.GraphUserCallback() {

				// callback after Graph API response with user object
				public void onCompleted(GraphUser user, Response response)
				{
					// A null user means the /me request failed, and nothing further happens.
					if (user != null) {
						me_id = user.getId();
						me_name = user.getName();
						me_email = (String)user.getProperty("email");
						
						// The server calls run off the main thread; the pictures' downloads start and the games
						// screen opens on it, as AsyncTasks must.
						new AsyncTask<Void, Void, JSONObject>() {
							@Override
							protected JSONObject doInBackground(Void... params) {
								// Create or read Account
								ScratchMatchDBSource dbSource;
								dbSource = new ScratchMatchDBSource(ScratchMatch.this);
								dbSource.open();
								ScratchMatchAccount Maccount = dbSource.getAccount();
								// The server account is created only when the local table has no row.
								// Later launches reuse the stored ID.
								if (Maccount == null) {	
									try {
										// The name and email are URL-encoded, so a character such as & or + reaches the server as typed.
										JSONUser = new ScratchMatchJSON("register&uid="+me_id+"&name="+URLEncoder.encode(me_name, "UTF-8")+"&email="+URLEncoder.encode(String.valueOf(me_email), "UTF-8")).readJSON();
				    			    	JSONObject account = JSONUser.getJSONObject("data").getJSONObject("account");
				    			    	Maccount = new ScratchMatchAccount(Integer.parseInt(account.getString("ID")), account.getString("name"), account.getString("uid"), account.getString("email"));
				    			    	dbSource.createAccount(Maccount);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								dbSource.close();
								// Without an account (the server did not answer) sign-in goes no further.
								if (Maccount == null)
									return null;
						
								// me_ID is the server account ID, not the Facebook id in me_id.
								me_ID = Integer.toString(Maccount.getID());
								System.out.println("android_token&id="+me_ID);
								new ScratchMatchJSON("android_token&id="+me_ID+"&token="+GCMregId).readJSON();
		    			    	JSONGames = new ScratchMatchJSON("games&id="+me_ID).readJSON();
		    			    	return JSONGames;
							}

							@Override
							protected void onPostExecute(JSONObject JSONGames) {
								if (JSONGames == null)
									return;
								// Download all user games images and ready properties
		    			    	try {
		    			    		gamesList = JSONGames.getJSONObject("data").getJSONArray("games");
		    			    		// Starts one Downloader per game, each given that game's uid.
		    			    		for (int i=0;i<gamesList.length();i++) {
		    			    			Downloader loadme = new Downloader();
		    			    			loadme.execute(gamesList.getJSONObject(i).getString("uid"));
		    			    		}
		    			    	} catch (Exception e) {
		    			    		e.printStackTrace();
		    			    	}
		    			    	if (start) {
		    			    		Intent intent = new Intent(ScratchMatch.this, ScratchMatchGames.class);
					    			intent.putExtra("Games",JSONGames.toString());
					    			intent.putExtra("me_ID",me_ID);
		    			    		startActivityForResult(intent, REQUEST_CODE);
		    			    	}
							}
						}.execute();
					}
				}
			});
			Request.executeBatchAsync(request);
		}
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// When the games screen returns RESULT_OK, this login screen closes too.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			finish();
		}
	}

	public void onBackPressed () {
		start = false;
		finish();
		super.onBackPressed();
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

	
	@Override
	public void onDestroy() {
	    try {
	        // The catch keeps super.onDestroy running even if unregistering fails.
	        unregisterReceiver(handleMessageReceiver);
	        GCMRegistrar.onDestroy(this);
	    } catch (Exception e) {
	        Log.e("UnRegister Receiver Error", "> " + e.getMessage());
	    }
	    super.onDestroy();
	}
	
	private final BroadcastReceiver handleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");
            // Waking up mobile if it is sleeping
            GCMWakeLocker.acquire(getApplicationContext());
			Log.i("Scratch Match GCM", "Push Received");
            Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();
            GCMWakeLocker.release();
        }
    };

    
}
