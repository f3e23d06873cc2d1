package top.zenberix.otbcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends AppFixture {

  private static final int[] LOCKED = {R.id.uploadSelectedButton, R.id.scanButton,
      R.id.runScanButton, R.id.selectAllButton, R.id.clearAllButton};

  private MainActivity activity;
  private final List<String> statuses = new ArrayList<>();

  private void activateAndScan() throws Exception {
    activity = launch();
    activate(activity, TOKEN);
    scan(activity);
    ((TextView) activity.findViewById(R.id.statusText)).addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable s) {
        statuses.add(s.toString());
      }
    });
  }

  /** Picks an Upload Mode option, with the count for Last X Media, and waits for the end. */
  private String upload(int option, String count) throws Exception {
    ((TextView) activity.findViewById(R.id.statusText)).setText("");
    statuses.clear();
    click(activity, R.id.uploadSelectedButton);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    if (count != null) {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) shadowOf(dialog).getView()).setText(count);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      if (activity.findViewById(R.id.uploadSelectedButton).isEnabled()) {
        return ShadowToast.getTextOfLatestToast();
      }
    }
    for (int id : LOCKED) {
      assertFalse(activity.findViewById(id).isEnabled());
    }
    waitFor(() -> text(activity, R.id.statusText).startsWith("Upload complete"));
    for (int id : LOCKED) {
      assertTrue(activity.findViewById(id).isEnabled());
    }
    return text(activity, R.id.statusText);
  }

  /** The folder where the server keeps this device's files. */
  private Path device() {
    return SERVER.storage.resolve(prefs(activity).getString("relative_path", ""));
  }

  @Test
  public void allMediaUploadsInVideoBatchesThenSkips() throws Exception {
    List<File> files = List.of(media("a.jpg", 1), media("b.jpg", 2), media("c.mp4", 3));
    activateAndScan();
    assertEquals("Upload complete: 3 uploaded, 0 skipped, 0 failed", upload(0, null));
    assertTrue(statuses.contains("Starting batch 2 of 2 (1 file(s))"));
    for (File file : files) {
      assertArrayEquals(Files.readAllBytes(file.toPath()),
          Files.readAllBytes(device().resolve(file.getName())));
    }
    assertEquals("Upload complete: 0 uploaded, 3 skipped, 0 failed", upload(0, null));
  }

  @Test
  public void selectedMediaSendsOnlyCheckedAndAMissingFileFails() throws Exception {
    File oldest = media("a.jpg", 1);
    media("b.jpg", 2);
    media("c.jpg", 3);
    activateAndScan();
    ListView list = activity.findViewById(R.id.mediaListView);
    list.performItemClick(null, 0, 0);
    list.performItemClick(null, 2, 0);
    assertTrue(oldest.delete());
    assertEquals("Upload complete: 1 uploaded, 0 skipped, 1 failed", upload(1, null));
    assertTrue(statuses.contains("Starting batch 1 of 1 (2 file(s))"));
    assertArrayEquals(new String[] {"c.jpg"}, device().toFile().list());
  }

  @Test
  public void lastXMediaSendsTheNewestImagesAndRefusesABadNumber() throws Exception {
    media("a.jpg", 1);
    media("b.jpg", 2);
    media("c.mp4", 3);
    activateAndScan();
    int requests = SERVER.requests.get();
    assertEquals("Invalid number", upload(2, "0"));
    assertEquals("Invalid number", upload(2, ""));
    assertEquals(requests, SERVER.requests.get());
    assertEquals("Upload complete: 1 uploaded, 0 skipped, 0 failed", upload(2, "1"));
    assertArrayEquals(new String[] {"b.jpg"}, device().toFile().list());
  }
}
