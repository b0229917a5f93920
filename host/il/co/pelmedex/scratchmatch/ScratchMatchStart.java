package il.co.pelmedex.scratchmatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import gameserver.GameServer;

/**
 * The start of the program. Robolectric is the app's host here; this class does the host's part
 * and no more: it starts the game server stand-in, launches the activity that the manifest names
 * MAIN/LAUNCHER, taps the sign-in button as a player would (a cached session signs in without
 * it), and prints what the games list then shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ScratchMatchStart {

	@Test
	public void start() throws Exception {
		if (System.getProperty("facebook.cache") == null) {
			System.setProperty("facebook.cache", new File("target/facebook-session").getAbsolutePath());
		}
		GameServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
		View button = login.findViewById(R.id.fblogin);
		if (button.getVisibility() == View.VISIBLE) {
			System.out.println("Tapping the sign-in button");
			button.performClick();
		} else {
			System.out.println("Signing in from the cached session");
		}
		Intent games = null;
		for (int i = 0; i < 500 && games == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			games = shadowOf(login).getNextStartedActivity();
			Thread.sleep(20);
		}
		if (games == null) {
			throw new IllegalStateException("The games list did not open");
		}
		Activity list = Robolectric.buildActivity(ScratchMatchGames.class, games).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Games list of player " + games.getStringExtra("me_ID") + ": score "
				+ ((TextView) list.findViewById(R.id.score)).getText() + ", coins "
				+ ((TextView) list.findViewById(R.id.coins)).getText());
		ListView rows = (ListView) list.findViewById(R.id.gamesList);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			System.out.println("  " + ((TextView) row.findViewById(R.id.oppName)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.gameButton)).getText());
		}
		if (rows.getAdapter().getCount() == 0) {
			System.out.println("  (no games yet: New game starts one)");
		}
	}
}
