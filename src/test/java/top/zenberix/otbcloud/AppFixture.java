package top.zenberix.otbcloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import cloud.CloudServer;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import media.CameraMediaProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs MainActivity against one in-process cloud server stand-in, started before the activity's
 * class reads otbcloud.server, and a Camera folder served as the media store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {
  static final String TOKEN = "good-token";
  static final CloudServer SERVER = startServer();

  @Rule public TemporaryFolder temp = new TemporaryFolder();
  File camera;

  private static CloudServer startServer() {
    try {
      CloudServer server =
          new CloudServer(0, Files.createTempDirectory("otbcloud"), List.of(TOKEN));
      System.setProperty("otbcloud.server", server.url());
      return server;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Before
  public void registerMediaStore() throws IOException {
    camera = temp.newFolder("Camera");
    Robolectric.setupContentProvider(CameraMediaProvider.class, "media").folder = camera;
  }

  static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Writes a file into the Camera folder, added at the given second. */
  File media(String name, long addedSecond) throws IOException {
    File file = new File(camera, name);
    Files.writeString(file.toPath(), "bytes of " + name);
    assertTrue(file.setLastModified(addedSecond * 1000));
    return file;
  }

  /** Runs the main looper until done holds, while the activity's thread works. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static SharedPreferences prefs(MainActivity activity) {
    return activity.getSharedPreferences("otb_cloud_prefs", Context.MODE_PRIVATE);
  }

  static String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static void click(MainActivity activity, int id) {
    activity.findViewById(id).performClick();
  }

  static void activate(MainActivity activity, String token) throws InterruptedException {
    ((TextView) activity.findViewById(R.id.tokenInput)).setText(token);
    click(activity, R.id.activateButton);
    waitFor(() -> activity.findViewById(R.id.activateButton).isEnabled()
        || activity.findViewById(R.id.mediaSection).isShown());
  }

  static void scan(MainActivity activity) throws InterruptedException {
    shadowOf(activity.getApplication()).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    ((TextView) activity.findViewById(R.id.statusText)).setText("");
    click(activity, R.id.runScanButton);
    waitFor(() -> text(activity, R.id.statusText).startsWith("Scan complete"));
  }
}
