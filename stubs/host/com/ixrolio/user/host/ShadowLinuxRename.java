// Stand-in for the device's rename(2): Robolectric's libcore.io.Linux leaves Os.rename a silent
// no-op, so files the app writes atomically (write a temporary, rename it over the target) never
// appear. This shadow keeps Robolectric's own Linux shadow and adds rename on the host file system.
package com.ixrolio.user.host;

import android.os.Build;
import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@Implements(className = "libcore.io.Linux", minSdk = Build.VERSION_CODES.O, isInAndroidSdk = false)
public class ShadowLinuxRename extends ShadowLinux {
  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (NoSuchFileException e) {
      throw new ErrnoException("rename", OsConstants.ENOENT);
    } catch (IOException e) {
      throw new ErrnoException("rename", OsConstants.EIO);
    }
  }
}
