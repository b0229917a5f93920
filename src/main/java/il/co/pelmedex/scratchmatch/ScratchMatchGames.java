/*
 * Parses the games reply from the "Games" extra into the player's score, coins and a list of game
 * objects. GamesAdapter shows that list as rows, each with the opponent's name, photo and a Play
 * or Waiting button. A tap on a row or on its button goes through openGame, which opens
 * ScratchMatchGameVs only for a game whose turn flag is set. The new-game image opens
 * ScratchMatchNewGame. Both screens receive the player's ids, name, score and coins. A flip sound
 * plays on create and on each resume when the stored account has sounds on.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's games, from the "Games" extra (the games reply). Back returns RESULT_OK so the
 * sign-in screen closes too.
 */
public class ScratchMatchGames extends Activity {
	private ScratchMatchDBSource dbSource;
	private ScratchMatchAccount account;
	private MediaPlayer flip;
	private Boolean sounds;
	/**
	 * me_ID comes from the intent; me_name and me_id come from the stored account row.
	 */
	private String me_ID, me_name, me_id;
	private int score, coins;
	/**
	 * This list is filled in onCreate before the adapter is made. The adapter and the click
	 * listener both index into it by position.
	 */
	private List<JSONObject> games = new ArrayList<JSONObject>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.games);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		flip = MediaPlayer.create(this, R.raw.flip);
		dbSource = new ScratchMatchDBSource(this);
		dbSource.open();
		account = dbSource.getAccount();
		sounds = false;
		if (account.getSounds() == 1) {
			sounds = true;
			flip.start();
		}
		dbSource.close();

		me_ID = getIntent().getStringExtra("me_ID");
		me_name = account.getName();
		me_id = account.getUid();
		try {
			// The expected shape is {"data": {"score": n, "coins": n, "games": [...]}}, and score
			// and coins fall back to 0 when absent.
			JSONObject data = new JSONObject(getIntent().getStringExtra("Games")).getJSONObject("data");
			score = data.optInt("score", 0);
			coins = data.optInt("coins", 0);
			JSONArray list = data.getJSONArray("games");
			for (int i = 0; i < list.length(); i++) {
				games.add(list.getJSONObject(i));
			}
		} catch (Exception e) {
			// A failure stops the parse where it happens. Values read before it stay, and the rest
			// keep their defaults.
			e.printStackTrace();
		}

		((TextView) findViewById(R.id.score)).setText(Integer.toString(score));
		((TextView) findViewById(R.id.coins)).setText(Integer.toString(coins));

		ListView gamesList = (ListView) findViewById(R.id.gamesList);
		gamesList.setAdapter(new GamesAdapter());
		gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the index into games, since the adapter is backed by that list.
				openGame(games.get(position));
			}
		});

		ImageView newgame = (ImageView) findViewById(R.id.newgame);
		newgame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ScratchMatchGames.this, ScratchMatchNewGame.class);
				intent.putExtra("me_ID", me_ID);
				intent.putExtra("me_name", me_name);
				intent.putExtra("me_id", me_id);
				intent.putExtra("score", score);
				intent.putExtra("coins", coins);
				startActivity(intent);
			}
		});
	}

	/**
	 * Opens the versus screen for a game whose turn is the player's; other games do nothing.
	 */
	private void openGame(JSONObject game) {
		// optBoolean gives false when turn is missing, so such games do not open either.
		if (!game.optBoolean("turn"))
			return;
		try {
			Intent intent = new Intent(ScratchMatchGames.this, ScratchMatchGameVs.class);
			intent.putExtra("me_ID", me_ID);
			intent.putExtra("me_name", me_name);
			intent.putExtra("me_id", me_id);
			// The game's user_id, name, uid and ID become op_ID, op_name, op_id and game_id. A
			// missing key throws, and the catch below drops the tap.
			intent.putExtra("op_ID", game.getString("user_id"));
			intent.putExtra("op_name", game.getString("name"));
			intent.putExtra("op_id", game.getString("uid"));
			intent.putExtra("game_id", game.getString("ID"));
			intent.putExtra("score", score);
			intent.putExtra("coins", coins);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class GamesAdapter extends ArrayAdapter<JSONObject> {
		GamesAdapter() {
			// Backed by games itself, so the row count is always that list's size.
			super(ScratchMatchGames.this, R.layout.game_item, games);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A row the list hands back for reuse is refilled; otherwise a new one is inflated.
			if (rowView == null)
				rowView = getLayoutInflater().inflate(R.layout.game_item, parent, false);
			final JSONObject game = games.get(pos);
			TextView oppName = (TextView) rowView.findViewById(R.id.oppName);
			ImageView oppPic = (ImageView) rowView.findViewById(R.id.oppPic);
			Button gameButton = (Button) rowView.findViewById(R.id.gameButton);

			oppName.setText(game.optString("name"));
			gameButton.setText(game.optBoolean("turn") ? "Play" : "Waiting");
			// Not focusable, so a tap on the rest of the row still reaches the list.
			gameButton.setFocusable(false);
			gameButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openGame(game);
				}
			});

			// Cached as <external storage>/ScratchMatch/<uid>.png; a Downloader fetches a missing one.
			oppPic.setImageResource(R.drawable.action_people);
			File myDirectory = new File(Environment.getExternalStorageDirectory()+"/ScratchMatch");
			File myPath = new File(myDirectory.toString(), game.optString("uid")+".png");
			// A uid that resolves outside the folder gets only the default picture.
			if (!isInside(myDirectory, myPath))
				Log.e(ScratchMatch.class.toString(), "Invalid photo id");
			else if (!myPath.exists())
				new Downloader(oppPic).execute(game.optString("uid"));
			else
				oppPic.setImageBitmap(BitmapFactory.decodeFile(myPath.toString()));
			return rowView;
		}
	}

	private static boolean isInside(File dir, File file) {
		try {
			// The separator is appended so that a sibling such as ScratchMatchX does not count as
			// inside; the folder itself does not count either. An IOException counts as outside.
			return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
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
