// Stand-in for androidx.viewbinding, which no registry here serves: only what the generated
// binding calls.
package androidx.viewbinding;

import android.view.View;

/** A binding that holds the views of one layout. */
public interface ViewBinding {

  /** The layout's root view. */
  View getRoot();
}
