package top.zenberix.otbcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppFixture {

  @Test
  public void freshStartShowsTheFormAndKeepsItsUuid() {
    MainActivity activity = launch();
    assertTrue(activity.findViewById(R.id.activationSection).isShown());
    assertFalse(activity.findViewById(R.id.mediaSection).isShown());
    String status = text(activity, R.id.statusText);
    assertTrue(status, status.matches("Device UUID: [0-9a-f-]{36}"));
    assertEquals(status, text(launch(), R.id.statusText));
  }

  @Test
  public void activatedStartShowsTheMediaSection() {
    prefs(launch()).edit()
        .putBoolean("activated", true)
        .putString("device_name", "Kitchen phone")
        .putString("relative_path", "devices/7")
        .commit();
    MainActivity activity = launch();
    assertTrue(activity.findViewById(R.id.mediaSection).isShown());
    assertFalse(activity.findViewById(R.id.activationSection).isShown());
    assertEquals("Activated to Kitchen phone\ndevices/7", text(activity, R.id.deviceInfoText));
  }

  @Test
  public void modeButtonCyclesItsLabel() {
    MainActivity activity = launch();
    assertEquals("Mode: Images + Videos", text(activity, R.id.scanButton));
    click(activity, R.id.scanButton);
    assertEquals("Mode: Images", text(activity, R.id.scanButton));
    click(activity, R.id.scanButton);
    assertEquals("Mode: Videos", text(activity, R.id.scanButton));
    click(activity, R.id.scanButton);
    assertEquals("Mode: Images + Videos", text(activity, R.id.scanButton));
  }
}
