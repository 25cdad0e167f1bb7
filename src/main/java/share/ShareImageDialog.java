/*
 * Writes a bitmap to a fixed file and shares it. setMode(1) must come before show, because mode
 * starts at 0 and show does nothing until it is set.
 */
package share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hands an image to the system share chooser.
 */
public class ShareImageDialog
{
	private final Activity activity;
	private int mode;

	public ShareImageDialog(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * 1 shares the image; no other mode is defined.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * In mode 1, writes bm as a PNG into the app's external cache and offers it, as a content: URI
	 * of the app's FileProvider that the receiver may read, to the share chooser titled title.
	 * Nothing is offered when the file cannot be written.
	 */
	public void show(String title, Bitmap bm)
	{
		if (mode != 1)
			return;
		// The file name is fixed, so each share overwrites the previous image.
		File file = new File(activity.getExternalCacheDir(), "shared_map.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value of 100 is ignored.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		// The authority must match the FileProvider declared for this package, and the file must
		// lie in one of its paths; otherwise getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// Without this flag, the chosen app could not open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, title));
	}
}
