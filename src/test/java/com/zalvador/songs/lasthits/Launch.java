/*
 * The test stands in for the system: it registers the service's binder with the shadow
 * application, so a bindService call from the screen to that component gets it, and only then
 * starts the launcher activity. Text is collected depth first from visible views, and the decor
 * view is drawn into a bitmap at the size set by the screen qualifiers.
 */
package com.zalvador.songs.lasthits;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric is the host. Opens the app's launcher screen as the launcher does, prints
 * what the screen shows and saves a picture of it to target/launch.png.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class Launch {

	@Test
	public void launch() throws Exception {
		// the host's part: the system would start AudioService when the screen binds to it
		Application app = RuntimeEnvironment.getApplication();
		// The service must exist before the activity starts, because the binder from onBind(null)
		// is what the shadow hands back when the activity binds.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service.onBind(null));

		Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.zalvador.songs.lasthits");
		// The cast assumes the launcher activity is Audio573906; another class would throw
		// ClassCastException. setup() takes the activity through create, start, resume and
		// visible.
		Audio573906 activity = (Audio573906) Robolectric.buildActivity(Audio573906.class, intent).setup().get();

		System.out.println("Screen: " + activity.getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out are children, so items outside the window are
		// not printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  track: " + texts(list.getChildAt(i)));
		}
		System.out.println("Player: " + texts(activity.findViewById(R.id.music_controls)));

		View root = activity.getWindow().getDecorView();
		// The qualifiers fix the screen at 400 by 700 dp, which at mdpi is 400 by 700 pixels, so
		// the bitmap follows the laid-out decor view size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws FileNotFoundException if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/launch.png");
	}

	/**
	 * A TextView gives its text in brackets; a ViewGroup joins the results of its visible children
	 * in order, skipping hidden subtrees; any other view gives an empty string. The view passed in
	 * is not checked for visibility itself.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder result = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
					result.append(texts(group.getChildAt(i)));
				}
			}
		}
		return result.toString();
	}
}
