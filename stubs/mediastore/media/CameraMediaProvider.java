// Stand-in for the device's media store: registered for authority "media" under Robolectric, it
// serves the files of one folder as MediaStore rows, images or videos as the URI asks. Only what
// the app's queries use.
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CameraMediaProvider extends ContentProvider {

  /** The folder whose files are served; its name is their bucket. */
  public File folder;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // content://media/external/images/media or .../video/media
    String kind = uri.getPathSegments().get(1).equals("images") ? "image/" : "video/";
    List<Map<String, Object>> rows = new ArrayList<>();
    File[] files = folder == null ? null : folder.listFiles();
    for (File file : files == null ? new File[0] : files) {
      String type = URLConnection.guessContentTypeFromName(file.getName());
      if (file.isFile() && type != null && type.startsWith(kind)) {
        rows.add(Map.of(MediaColumns.DATA, file.getAbsolutePath(),
            MediaColumns.DISPLAY_NAME, file.getName(),
            MediaColumns.SIZE, file.length(),
            MediaColumns.BUCKET_DISPLAY_NAME, folder.getName(),
            MediaColumns.DATE_ADDED, file.lastModified() / 1000));
      }
    }
    // The selection is "column = ?", the sort order "column [ASC|DESC]".
    String column = selection.split("=")[0].trim();
    rows.removeIf(row -> !String.valueOf(row.get(column)).equals(selectionArgs[0]));
    String[] order = sortOrder.trim().split("\\s+");
    Comparator<Map<String, Object>> byColumn =
        Comparator.comparing(row -> (Comparable<Object>) row.get(order[0]));
    rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC")
        ? byColumn.reversed() : byColumn);
    MatrixCursor cursor = new MatrixCursor(projection);
    for (Map<String, Object> row : rows) {
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        values[i] = row.get(projection[i]);
      }
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
