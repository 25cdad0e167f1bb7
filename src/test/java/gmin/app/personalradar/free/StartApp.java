/*
 * Runs the launcher screen once on a 400 by 900 dp device with native graphics, to look at it
 * rather than assert anything. It grants the permissions the app asks for and creates the main
 * activity, then idles the main looper. It renders the window to target/screen.png and prints
 * every visible text and the first activity the start opened.
 */
package gmin.app.personalradar.free;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part (the user's Allow on each permission request), starts the
 * launcher activity the way Android does, writes the screen to target/screen.png and prints
 * the texts it shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built, so its start records no permission prompts that
		// would hide the real screen.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.READ_CONTACTS, Manifest.permission.NEARBY_WIFI_DEVICES);

		ScanListAct act = Robolectric.buildActivity(ScanListAct.class).setup().get();
		// Runs what the activity posted during its start before the window is drawn.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		View root = act.getWindow().getDecorView();
		// Measured exactly at the decor view's current size, so the layout fills the configured
		// screen before it is drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		// NATIVE graphics mode makes draw() put real pixels into this ARGB_8888 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("== Main screen texts ==\n" + texts);
		// Only the first started activity is printed; any others stay in the queue.
		Intent next = shadowOf(act).getNextStartedActivity();
		if (next != null) System.out.println("== Opened: " + next.getComponent().getShortClassName());
		System.out.println("== Screenshot: " + png.getAbsolutePath());
	}

	private static void collectTexts(View v, StringBuilder out)
	{
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!v.isShown()) return;
		// Depth-first in child index order; TextView subclasses such as Button count too, and
		// empty texts add nothing.
		if (v instanceof TextView && ((TextView)v).getText().length() > 0) out.append(((TextView)v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) collectTexts(((ViewGroup)v).getChildAt(i), out);
	}
}
