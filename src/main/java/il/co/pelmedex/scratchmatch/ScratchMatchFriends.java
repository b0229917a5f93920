/*
 * Shows the user's Facebook friends, marks which of them are registered players, and opens the
 * photo screen to start a game with the one tapped. onCreate reads the sound setting from the
 * local database, shows a loading dialog and requests the friend list through the Facebook SDK.
 * The callback runs an AsyncTask that tags every friend, posts their comma-joined ids to the game
 * server, and splits them into the all and playing lists. onPostExecute sorts both lists by name
 * and binds them to the adapter, the search box and the toggle. The displayed list is the
 * adapter's data and is refilled whenever the toggle changes.
 */
package il.co.pelmedex.scratchmatch;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.os.Environment;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookActivity;
import com.facebook.GraphUser;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ScratchMatchFriends extends FacebookActivity {

	/**
	 * facebookFriends is the Graph "data" array, with each entry given an "ID" (server id, "0" if
	 * unregistered) and a "status"; Users and Games are the "users" and "games" arrays from the
	 * server reply.
	 */
	private JSONArray facebookFriends, Users, Games;
	private ScratchMatchDBSource dbSource;
	private ScratchMatchAccount account;
	private EditText filterText;
	private ListView list;
	private CheckBox toggle;
	private Dialog loading;
	/**
	 * queue gathers the friends' Facebook ids joined by commas; me_ID is the current user's server
	 * id, taken from the launching intent.
	 */
	private String me_ID, queue;
	private FacebookAdapter adapter;
	/**
	 * all holds every friend except registered ones who already have a game with the user, and
	 * playing holds registered friends without such a game.
	 */
	private List<JSONObject> all = new ArrayList<JSONObject>();
	private List<JSONObject> playing = new ArrayList<JSONObject>();
	/**
	 * ArrayAdapter keeps this list as its data, so the filter's clear() and add() calls rewrite
	 * displayed itself.
	 */
	private List<JSONObject> displayed = new ArrayList<JSONObject>();
	private MediaPlayer flip;
	/**
	 * Set from the account's sound flag, where 1 means on; it is read once here and checked again
	 * in onResume.
	 */
	private Boolean sounds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_friends);
		// permitAll lifts every StrictMode check for this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();

		StrictMode.setThreadPolicy(policy);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		flip = MediaPlayer.create(this, R.raw.flip);
		dbSource = new ScratchMatchDBSource(this);
		// The database is opened only to read the account and is closed right after.
		dbSource.open();
		account = dbSource.getAccount();
		sounds = false;
		if (account.getSounds() == 1) {
			sounds = true;
			flip.start();
		}
		dbSource.close();
		// The dialog stays up until onPostExecute dismisses it, or until the else branch does when
		// there is no open session; a tap outside cannot close it.
		loading = new Dialog(this);
		loading.setContentView(R.layout.progress_dialog);
		loading.setCanceledOnTouchOutside(false);
		loading.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		loading.show();
		queue = "";
		me_ID = getIntent().getStringExtra("me_ID");
		final Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// Make an API call to get the friends list and define a
			// new callback to handle the response.
			Request request = Request.newMyFriendsRequest(session,
					new Request.GraphUserListCallback() {

						@Override
						public void onCompleted(List<GraphUser> users,
								final Response response) {
							// The server call runs off the main thread; the list is built on it.
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									// Only handle the response if the session is still active
									if (session == Session.getActiveSession()) {
										try {
											facebookFriends = response.getGraphObject()
													.getInnerJSONObject()
													.getJSONArray("data");
											// The first friend is handled outside the loop so
											// queue gets no leading comma; ids 11, 22, 33 give
											// "11,22,33". Every friend starts with ID "0" and
											// status "Invite". An empty friend array makes
											// getJSONObject(0) throw JSONException, which is
											// caught below and leaves the lists empty.
											try {
												queue = queue
														+ facebookFriends
																.getJSONObject(0)
																.getString("id");
												facebookFriends.getJSONObject(0)
														.put("ID", "0");
												facebookFriends.getJSONObject(0)
														.put("status", "Invite");
												for (int i = 1; i < facebookFriends
														.length(); i++) {
													queue = queue
															+ ","
															+ facebookFriends
																	.getJSONObject(i)
																	.getString("id");
													facebookFriends.getJSONObject(i)
															.put("ID", "0");
													facebookFriends.getJSONObject(i)
															.put("status", "Invite");
												}
												// The request is sent with the label "playing", the
												// id list and me_ID, and the reply is read as
												// data.users and data.games.
												ScratchMatchJSON json = new ScratchMatchJSON(
														"playing", queue, me_ID);
												JSONObject reply = json.postJSON();
												// check if any of the friends has
												// registered to ScratchMatch
												if (reply != null) {
													Users = reply.getJSONObject("data")
															.getJSONArray("users");
													Games = reply.getJSONObject("data")
															.getJSONArray("games");
													// prepare a list of friends who
													// play ScratchMatch
													boolean All, Playing;
													for (int i = 0; i < facebookFriends
															.length(); i++) {
														All = true;
														Playing = false;
														for (int j = 0; j < Users
																.length(); j++) {
															if (facebookFriends
																	.getJSONObject(i)
																	.getString("id")
																	.equals(Users
																			.getJSONObject(
																					j)
																			.getString(
																					"uid"))) {
																facebookFriends
																		.getJSONObject(
																				i)
																		.put("ID",
																				Users.getJSONObject(
																						j)
																						.getString(
																								"ID"));
																facebookFriends
																		.getJSONObject(
																				i)
																		.put("status",
																				"Is Playing");
																Playing = true;
																// leave out friends that
																// already have a game with the user
																for (int k = 0; k < Games
																		.length(); k++) {
																	if (facebookFriends
																			.getJSONObject(
																					i)
																			.getString(
																					"ID")
																			.equals(Games
																					.getJSONObject(
																							k)
																					.getString(
																							"user_id"))) {
																		Playing = false;
																		All = false;
																	}
																}
															}
														}
														if (Playing)
															playing.add(facebookFriends
																	.getJSONObject(i));
														if (All)
															all.add(facebookFriends
																	.getJSONObject(i));
													}
												} else {
													for (int i = 0; i < facebookFriends
															.length(); i++) {
														all.add(facebookFriends
																.getJSONObject(i));
													}
												}
											} catch (JSONException e) {
												e.printStackTrace();
											} catch (Exception e) {
												e.printStackTrace();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void v) {
									// This runs on the UI thread and repeats the session check;
									// after a session change no views are bound and only the
									// dialog is dismissed.
									if (session == Session.getActiveSession()) {
										// Names are compared with case-sensitive String.compareTo,
										// so "bob" sorts after "Zoe"; a missing name makes the
										// pair compare equal.
										Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
											@Override
											public int compare(JSONObject o1,
													JSONObject o2) {
												int result = 0;
												try {
													result = o1.getString("name")
															.compareTo(
																	o2.getString(
																			"name"));
												} catch (JSONException e) {
													e.printStackTrace();
												}
												return result;
											}

										};
										Collections.sort(all, comparator);
										Collections.sort(playing, comparator);
										displayed.clear();
										displayed.addAll(all);
										adapter = new FacebookAdapter(
												ScratchMatchFriends.this, // context
												R.layout.facebook_friends_item, // layout
																				// for
																				// the
																				// row
												displayed); // the underlying data

										list = (ListView) findViewById(R.id.facebook_friends);
										list.setAdapter(adapter);
										filterText = (EditText) findViewById(R.id.search);
										filterText.setSingleLine(true);
										filterText
												.addTextChangedListener(new TextWatcher() {

													@Override
													public void onTextChanged(
															CharSequence s,
															int start, int before,
															int count) {
														// Each keystroke filters the adapter's own snapshot,
														// so earlier filtering never narrows a later search.
														adapter.getFilter().filter(
																s);
													}

													@Override
													public void beforeTextChanged(
															CharSequence s,
															int start, int count,
															int after) {
													}

													@Override
													public void afterTextChanged(
															Editable s) {
													}
												});
										toggle = (CheckBox) findViewById(R.id.friends_toggle);
										// A new adapter is built so that its snapshot matches the
										// chosen list. Clearing the search text then fires
										// onTextChanged with an empty string, which restores that
										// full list.
										toggle.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												displayed.clear();
												if (toggle.isChecked()) {
													displayed.addAll(playing);
													Toast.makeText(
															ScratchMatchFriends.this,
															"Displaying playing friends",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													displayed.addAll(all);
													Toast.makeText(
															ScratchMatchFriends.this,
															"Displaying all friends",
															Toast.LENGTH_SHORT)
															.show();
												}
												adapter = new FacebookAdapter(
														ScratchMatchFriends.this, // context
														R.layout.facebook_friends_item, // layout
																						// for
																						// the
																						// row
														displayed); // the underlying
																	// data
												list.setAdapter(adapter);
												filterText.setText("");
											}
										});
									}
									// The dialog is dismissed whether or not the session check
									// passed.
									loading.dismiss();
								}
							}.execute();
						}
					});
			Request.executeBatchAsync(request);
		} else {
			// Without an open session no list is ever bound and the screen stays empty.
			loading.dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees this screen's visible span.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flip sound plays again each time the activity comes back to the foreground with
		// sounds on.
		if(sounds) flip.start();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is released here, after which it must not be started again.
		flip.release();
	}

	/**
	 * Filters friends by name. allFriends is a constructor-time snapshot that every search runs
	 * against, and filteredFriends is the list getView indexes into.
	 */
	public class FacebookAdapter extends ArrayAdapter<JSONObject> implements
			Filterable {
		private List<JSONObject> allFriends, filteredFriends;
		private FriendFilter filter;
		private Activity activity;
		private int resource;

		public FacebookAdapter(Activity activity, int resource,
				List<JSONObject> friends) {
			super(activity, resource, friends);
			this.resource = resource;
			this.activity = activity;
			allFriends = new ArrayList<JSONObject>();
			filteredFriends = new ArrayList<JSONObject>();
			for (JSONObject item : friends)
				allFriends.add(item);
			for (JSONObject item : allFriends)
				filteredFriends.add(item);
			// Calling getFilter here creates the single filter up front.
			getFilter();

		}

		@Override
		public Filter getFilter() {

			// The filter is created once per adapter and reused.
			if (filter == null) {
				filter = new FriendFilter();
			}

			return filter;
		}

		private class FriendFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Both sides are lowercased for a substring match, so "an" matches "Dana" and
				// "ANNA".
				constraint = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				if (constraint != null && constraint.toString().length() > 0) {
					ArrayList<JSONObject> filt = new ArrayList<JSONObject>();
					for (int i = 0; i < allFriends.size(); i++) {
						JSONObject friend = allFriends.get(i);
						try {
							if (friend.getString("name").toLowerCase()
									.contains(constraint)) {

								filt.add(friend);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					result.count = filt.size();
					result.values = filt;
				} else {
					// An empty constraint returns the allFriends list object itself rather than a
					// copy.
					synchronized (this) {
						result.values = allFriends;
						result.count = allFriends.size();
					}
				}
				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Runs on the UI thread. The base list is cleared and refilled so that getCount
				// matches filteredFriends, whose indices getView relies on.
				filteredFriends = (ArrayList<JSONObject>) results.values;
				notifyDataSetChanged();
				clear();
				for (JSONObject item : filteredFriends)
					add(item);
				notifyDataSetInvalidated();
			}

		}

		/**
		 * Each row shows the friend's name and status. Its picture comes from
		 * ScratchMatch/<id>.png on external storage, or from a Downloader task given the ImageView
		 * and the id when that file does not exist.
		 */
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			// Get the current friend object
			JSONObject friend = filteredFriends.get(pos);

			// Inflate the views from XML
			View rowView = convertView;
			ViewHolder viewHolder;

			// View recycling
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				// The row layout is inflated into a new LinearLayout wrapper, so the wrapper is
				// the recycled view and findViewById searches its child.
				rowView = new LinearLayout(getContext());
				inflater.inflate(resource, (ViewGroup) rowView, true);

				// cache views for faster access
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) rowView
						.findViewById(R.id.fb_friend_name);
				viewHolder.picture = (ImageView) rowView
						.findViewById(R.id.fb_friend_pic);
				viewHolder.status = (TextView) rowView
						.findViewById(R.id.fb_friend_status);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			try {
				// set values for view
				viewHolder.name.setText(friend.getString("name"));
				viewHolder.status.setText(friend.getString("status"));
				// The default icon is set first so a recycled row does not keep the previous
				// friend's picture while loading.
				viewHolder.picture.setImageResource(R.drawable.action_people);
				File SDCardRoot = new File(
						Environment.getExternalStorageDirectory()
								+ "/ScratchMatch");
				File image = new File(SDCardRoot.toString(),
						friend.getString("id") + ".png");
				if (!(image.exists())) {
					Downloader image_downloader = new Downloader(
							viewHolder.picture);
					image_downloader.execute(friend.getString("id"));
				} else {
					Bitmap bitmap = BitmapFactory.decodeFile(image.toString());
					viewHolder.picture.setImageBitmap(bitmap);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The listener is set again on each bind so it captures this pos. It reads
			// filteredFriends when the row is tapped and sends op_ID "0" for unregistered friends
			// and game_id "0".
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ScratchMatchFriends.this,
							ScratchMatchPhoto.class);
					try {
						intent.putExtra("op_name", filteredFriends.get(pos)
								.getString("name"));
						intent.putExtra("op_id", filteredFriends.get(pos)
								.getString("id"));
						intent.putExtra("op_ID", filteredFriends.get(pos)
								.getString("ID"));
						intent.putExtra("me_ID", me_ID);
						intent.putExtra("game_id", "0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(intent);
				}
			});
			return rowView;

		}
	}

	/**
	 * Holds the row's three views in the row tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView name;
		TextView status;
		ImageView picture;
	}

}
