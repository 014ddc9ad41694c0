// Stand-in for androidx.core's ContextCompat (androidx.core is not served by Maven Central); see
// README. Only checkSelfPermission, handed on to Context.checkPermission as androidx does.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
  private ContextCompat() {}

  public static int checkSelfPermission(Context context, String permission) {
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
