package top.zenberix.otbcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ListView;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class ScanTest extends AppFixture {

  private static String rows(MainActivity activity) {
    ListView list = activity.findViewById(R.id.mediaListView);
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < list.getCount(); i++) {
      rows.append(list.getItemAtPosition(i)).append('\n');
    }
    return rows.toString();
  }

  @Test
  public void scanListsImagesThenVideosNewestFirst() throws Exception {
    media("old.jpg", 100);
    media("new.png", 300);
    media("clip.mp4", 200);
    media("notes.txt", 400);
    MainActivity activity = launch();
    scan(activity);
    assertEquals("Scan complete: 3 media file(s) found", text(activity, R.id.statusText));
    assertEquals("📷 new.png  (16 B)\n📷 old.jpg  (16 B)\n🎥 clip.mp4  (17 B)\n", rows(activity));

    click(activity, R.id.scanButton);
    scan(activity);
    assertEquals("📷 new.png  (16 B)\n📷 old.jpg  (16 B)\n", rows(activity));
  }

  @Test
  public void deniedPermissionListsNothing() throws Exception {
    media("old.jpg", 100);
    MainActivity activity = launch();
    click(activity, R.id.scanButton);
    click(activity, R.id.runScanButton);
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES},
        request.requestedPermissions);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Storage permission denied", text(activity, R.id.statusText));
    assertEquals("", rows(activity));
  }

  @Test
  public void selectionCountFollowsTapsAndButtons() throws Exception {
    media("a.jpg", 1);
    media("b.jpg", 2);
    media("c.mp4", 3);
    MainActivity activity = launch();
    scan(activity);
    assertEquals("Selected 0 of 3 media file(s)", text(activity, R.id.selectionInfoText));
    ListView list = activity.findViewById(R.id.mediaListView);
    list.performItemClick(null, 1, 0);
    assertEquals("Selected 1 of 3 media file(s)", text(activity, R.id.selectionInfoText));
    list.performItemClick(null, 1, 0);
    assertEquals("Selected 0 of 3 media file(s)", text(activity, R.id.selectionInfoText));
    click(activity, R.id.selectAllButton);
    assertEquals("Selected 3 of 3 media file(s)", text(activity, R.id.selectionInfoText));
    click(activity, R.id.clearAllButton);
    assertEquals("Selected 0 of 3 media file(s)", text(activity, R.id.selectionInfoText));

    click(activity, R.id.selectAllButton);
    scan(activity);
    assertEquals("Selected 0 of 3 media file(s)", text(activity, R.id.selectionInfoText));
  }
}
