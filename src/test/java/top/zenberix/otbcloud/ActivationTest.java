package top.zenberix.otbcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import org.junit.Test;

public class ActivationTest extends AppFixture {

  @Test
  public void goodTokenStoresTheDeviceAndShowsMedia() throws Exception {
    MainActivity activity = launch();
    activate(activity, " " + TOKEN + " ");
    assertTrue(activity.findViewById(R.id.mediaSection).isShown());
    String path = prefs(activity).getString("relative_path", "");
    assertTrue(path, path.startsWith("devices/"));
    assertEquals("Activated to " + prefs(activity).getString("device_name", "?") + "\n" + path,
        text(activity, R.id.deviceInfoText));
    assertTrue(prefs(activity).getInt("device_id", 0) > 0);
    assertEquals(TOKEN, prefs(activity).getString("token", ""));
    assertTrue(launch().findViewById(R.id.mediaSection).isShown());
  }

  @Test
  public void badTokenFailsAndBlankTokenSendsNothing() throws Exception {
    MainActivity activity = launch();
    activate(activity, "wrong-token");
    assertEquals("Activation failed: invalid_token", text(activity, R.id.statusText));
    assertTrue(activity.findViewById(R.id.activateButton).isEnabled());
    assertFalse(prefs(activity).getBoolean("activated", false));

    int requests = SERVER.requests.get();
    activate(activity, "   ");
    assertEquals("Token required", text(activity, R.id.statusText));
    assertEquals(requests, SERVER.requests.get());
  }

  @Test
  public void resetClearsTheActivationAndKeepsTheUuid() throws Exception {
    MainActivity activity = launch();
    String uuidLine = text(activity, R.id.statusText);
    activate(activity, TOKEN);
    media("a.jpg", 1);
    scan(activity);
    click(activity, R.id.resetActivationButton);
    assertTrue(activity.findViewById(R.id.activationSection).isShown());
    assertFalse(activity.findViewById(R.id.mediaSection).isShown());
    assertEquals(uuidLine, text(activity, R.id.statusText));
    assertEquals(0, ((ListView) activity.findViewById(R.id.mediaListView)).getCount());
    assertFalse(prefs(activity).contains("activated"));
    assertFalse(prefs(activity).contains("device_name"));
    assertFalse(launch().findViewById(R.id.mediaSection).isShown());
  }
}
