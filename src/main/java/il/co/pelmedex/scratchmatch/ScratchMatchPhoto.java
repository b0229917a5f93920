/*
 * Lets the player pick a photo with the camera or from the gallery. The result arrives in
 * onActivityResult, which turns it into a bitmap and writes it as a JPEG under a fresh name in the
 * ScratchMatch folder of external storage. It then starts ScratchMatchDescribe with that file's
 * path and the opponent, player and game ids this screen was started with. A flip sound plays on
 * create and on each resume when the stored account has sounds on.
 */
package il.co.pelmedex.scratchmatch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes the photo to send, from the camera or the gallery, saves it under
 * <external storage>/ScratchMatch and opens ScratchMatchDescribe with its path.
 */
public class ScratchMatchPhoto extends Activity {
	/**
	 * The two request codes tell the camera and gallery results apart in onActivityResult.
	 */
	private static final int CAMERA_REQUEST = 1;
	private static final int GALLERY_REQUEST = 2;
	private ScratchMatchDBSource dbSource;
	private ScratchMatchAccount account;
	private MediaPlayer flip;
	private Boolean sounds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);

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

		ImageView camera = (ImageView) findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no output location given, the camera returns a small bitmap in the "data"
				// extra.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
			}
		});
		ImageView gallery = (ImageView) findViewById(R.id.gallery);
		gallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, GALLERY_REQUEST);
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result leaves the screen as it is.
		if (resultCode != RESULT_OK || data == null)
			return;
		Bitmap bitmap = null;
		if (requestCode == CAMERA_REQUEST)
			bitmap = data.getParcelableExtra("data");
		try {
			if (bitmap == null) {
				InputStream in = getContentResolver().openInputStream(data.getData());
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
			File myDirectory = new File(Environment.getExternalStorageDirectory()+"/ScratchMatch");
			if (!myDirectory.exists())
				myDirectory.mkdirs();
			// createTempFile picks a new name starting with photo_ and ending with .jpg, so
			// earlier photos are not overwritten.
			File image = File.createTempFile("photo_", ".jpg", myDirectory);
			FileOutputStream out = new FileOutputStream(image);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();

			Intent intent = new Intent(ScratchMatchPhoto.this, ScratchMatchDescribe.class);
			intent.putExtra("image", image.toString());
			// The ids pass through unchanged from the intent that opened this screen.
			intent.putExtra("op_name", getIntent().getStringExtra("op_name"));
			intent.putExtra("op_id", getIntent().getStringExtra("op_id"));
			intent.putExtra("op_ID", getIntent().getStringExtra("op_ID"));
			intent.putExtra("me_ID", getIntent().getStringExtra("me_ID"));
			intent.putExtra("game_id", getIntent().getStringExtra("game_id"));
			startActivity(intent);
		} catch (IOException e) {
			// An IOException from reading the content or writing the file leaves this screen open
			// without starting the next one.
			e.printStackTrace();
		}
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
