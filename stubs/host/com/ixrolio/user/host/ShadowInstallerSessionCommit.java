// Stand-in for the system installer's answer to a committed PackageInstaller session. Robolectric's
// session reports success with no status at all; Android answers an app that is not its own
// installer of record with STATUS_PENDING_USER_ACTION and the install-confirmation screen's intent.
// This shadow keeps Robolectric's session and gives that answer on commit, nothing more.
package com.ixrolio.user.host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSessionCommit extends ShadowPackageInstaller.ShadowSession {
  @Implementation
  protected void commit(IntentSender statusReceiver) {
    int sessionId = ReflectionHelpers.getField(this, "sessionId");
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL")
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
    Intent status = new Intent()
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm);
    try {
      statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
    } catch (IntentSender.SendIntentException e) {
      throw new IllegalStateException(e);
    }
  }
}
