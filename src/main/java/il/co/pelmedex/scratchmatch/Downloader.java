/*
 * Fetches a profile picture on a background thread, writes it as a PNG into the ScratchMatch
 * folder of external storage, and hands the bitmap to onPostExecute on the UI thread, which puts
 * it on the ImageView if one was given. A null result leaves the view as it was. This happens when
 * the id is rejected, the bytes do not decode, or an IOException occurs.
 */
package il.co.pelmedex.scratchmatch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads a Facebook profile picture, caches it as <external storage>/ScratchMatch/<id>.png
 * and shows it in the ImageView given, if any.
 */
public class Downloader extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;

	public Downloader () {
	}
	public Downloader (ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... ids) {
		try {
			File myDirectory = new File(Environment.getExternalStorageDirectory()+"/ScratchMatch");
			// Only ids[0] is used. The file name takes the id as it stands, so the folder check
			// below runs before anything is created or fetched.
			File myPath = new File(myDirectory.toString(), ids[0]+".png");
			// The id must name a file right inside the folder.
			if (!myPath.getCanonicalFile().getParentFile().equals(myDirectory.getCanonicalFile())) {
				Log.e(ScratchMatch.class.toString(), "Invalid photo id");
				return null;
			}
			if (!myDirectory.exists())
				myDirectory.mkdirs();
			// The id is URL-encoded only for the request; the file name above uses it raw.
			InputStream in = new URL("http://graph.facebook.com/"+URLEncoder.encode(ids[0], "UTF-8")+"/picture?type=large").openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream gives null for bytes that are not an image, and then no file is
			// written.
			if (bitmap == null)
				return null;
			FileOutputStream out = new FileOutputStream(myPath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A Downloader made without a view only fills the cache.
		if (imageView != null && bitmap != null)
			imageView.setImageBitmap(bitmap);
	}
}
