// Stand-in for the device that runs the app: under Robolectric it starts the launcher intent's
// activity as Android does, takes the user's taps and typing from -Dsteps, and prints what the
// screen shows after each. -Dcamera=DIR serves that folder as the media store, with the media
// permissions granted. Run: mvn test -Dtest=Launcher [-Dcamera=DIR] [-Dsteps="a;b=text;..."]
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import media.CameraMediaProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

  private String lastToast;

  @Test
  public void start() throws Exception {
    if (System.getProperty("camera") != null) {
      Robolectric.setupContentProvider(CameraMediaProvider.class, "media").folder =
          new File(System.getProperty("camera"));
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
          Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity activity = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup().get();
    show(activity, "start");
    for (String step : System.getProperty("steps", "").split(";")) {
      if (!step.isBlank()) {
        perform(activity, step.trim());
        show(activity, step.trim());
      }
    }
  }

  /**
   * "id" taps that view, "id=text" types into it, "id=N" taps a list's row N; else "=text" types
   * into the open dialog's field and "text" taps its item or button.
   */
  private static void perform(Activity activity, String step) throws InterruptedException {
    String[] parts = step.split("=", 2);
    int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
    View view = id == 0 ? null : activity.findViewById(id);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (view instanceof ListView) {
      ((ListView) view).performItemClick(null, Integer.parseInt(parts[1]), 0);
    } else if (view != null && parts.length > 1) {
      ((TextView) view).setText(parts[1]);
    } else if (view != null) {
      view.performClick();
    } else if (parts.length > 1) {
      ((EditText) shadowOf(dialog).getView()).setText(parts[1]);
    } else {
      ListView items = dialog.getListView();
      for (int i = 0; items != null && i < items.getCount(); i++) {
        if (items.getItemAtPosition(i).toString().equals(step)) {
          shadowOf(dialog).clickOnItem(i);
        }
      }
      for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
        Button button = dialog.getButton(which);
        if (button != null && button.getText().toString().equals(step)) {
          button.performClick();
        }
      }
    }
    // The app works on its own thread: wait until the screen has not changed for two seconds.
    String before = "";
    for (long still = 0; still < 2000; still += 100) {
      shadowOf(Looper.getMainLooper()).idle();
      String now = screen(activity.getWindow().getDecorView(), new StringBuilder()).toString();
      if (!now.equals(before)) {
        still = 0;
        before = now;
      }
      Thread.sleep(100);
    }
  }

  private void show(Activity activity, String step) {
    System.out.println("== " + step);
    System.out.print(screen(activity.getWindow().getDecorView(), new StringBuilder()));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("-- dialog");
      System.out.print(screen(dialog.getWindow().getDecorView(), new StringBuilder()));
    }
    String toast = ShadowToast.getTextOfLatestToast();
    if (toast != null && !toast.equals(lastToast)) {
      System.out.println("toast: " + toast);
      lastToast = toast;
    }
  }

  /** Each shown text, button, field and list row under view, one a line. */
  private static StringBuilder screen(View view, StringBuilder out) {
    if (!view.isShown()) {
      return out;
    }
    if (view instanceof ListView) {
      ListView list = (ListView) view;
      for (int i = 0; i < list.getCount(); i++) {
        out.append(list.isItemChecked(i) ? "  [x] " : "  [ ] ")
            .append(list.getItemAtPosition(i)).append('\n');
      }
    } else if (view instanceof EditText) {
      EditText field = (EditText) view;
      out.append("[field: ").append(field.getText()).append("] ")
          .append(field.getText().length() == 0 && field.getHint() != null ? field.getHint() : "")
          .append('\n');
    } else if (view instanceof Button) {
      out.append(view.isEnabled() ? "[" : "[disabled: ").append(((Button) view).getText())
          .append("]\n");
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        screen(((ViewGroup) view).getChildAt(i), out);
      }
    }
    return out;
  }
}
