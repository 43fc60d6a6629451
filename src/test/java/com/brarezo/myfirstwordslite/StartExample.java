/*
 * Starts the app once under Robolectric with native graphics, so the canvas draws real pixels, and
 * saves the surface's bitmap as a PNG. The extras come from system properties and default to 0.
 * After five frames the activity is destroyed and the holder's bitmap, which it keeps, is written
 * out.
 */
package com.brarezo.myfirstwordslite;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric, the host here, and writes what its screen shows to a PNG:
 * mvn -q test -Dtest=StartExample -Dcategory=0 -Dtypo=0 -Dlevel=0
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	/**
	 * A test only so that the Robolectric runner can start it.
	 */
	@Test
	public void start() throws Exception {
		// The device plays every sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Integer.getInteger gives 0 when the property is missing or not a number.
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("category", Integer.getInteger("category", 0))
				.putExtra("typo", Integer.getInteger("typo", 0))
				.putExtra("level", Integer.getInteger("level", 0));
		final ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, intent).setup();
		final ScreenSwitcher switcher = controller.get().findViewById(R.id.switcher);
		final ShadowCanvasSurfaceView.CanvasHolder holder =
				((ShadowCanvasSurfaceView) Shadow.extract(switcher)).getCanvasHolder();
		// The surface takes the switcher's size after layout.
		holder.create(switcher.getWidth(), switcher.getHeight());
		holder.awaitFrames(5);
		controller.pause().stop().destroy();

		// Resolved against the working directory, usually the project root under Maven.
		final File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			holder.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
	}
}
