/*
 * Builds a json.php URL from SERVER plus the action text and sends it through the one private
 * request method. The request is a GET, or a form POST when there is a body, and the whole reply
 * is parsed as a single JSON object. readJSON needs only the action. postJSON also uses the queue
 * and me_ID that only the three-argument constructor sets.
 */
package il.co.pelmedex.scratchmatch;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Talks to the game server's json.php. The action may carry its own parameters, e.g.
 * "games&id=7", already encoded by the caller.
 */
public class ScratchMatchJSON {
	private static final String SERVER = "http://www.game-server.example/json.php?action=";
	private String action;
	private String queue;
	private String me_ID;

	public ScratchMatchJSON (String action) {
		this.action = action;
	}
	public ScratchMatchJSON (String action, String queue, String me_ID) {
		this.action = action;
		this.queue = queue;
		this.me_ID = me_ID;
	}

	/** GETs json.php?action=<action>; the parsed reply, or null on any failure. */
	public JSONObject readJSON () {
		return request(null);
	}

	/** POSTs ids=<queue>&id=<me_ID> to json.php?action=<action>; the parsed reply, or null. */
	public JSONObject postJSON () {
		try {
			return request("ids=" + URLEncoder.encode(queue, "UTF-8") + "&id=" + URLEncoder.encode(me_ID, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private JSONObject request (String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(SERVER + action).openConnection();
			if (body != null) {
				// A body turns the request into a form POST. Without one, the connection stays a
				// GET.
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 gives null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(ScratchMatch.class.toString(), "Failed to read " + action);
				return null;
			}
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			// readLine drops the line breaks, so the lines are joined without them; JSON needs
			// none between tokens.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			// A reply that is not a single JSON object throws, and the catch below turns that into
			// null.
			return new JSONObject(builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The connection is disconnected on every path, early returns included.
			if (connection != null)
				connection.disconnect();
		}
	}
}
