// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class CommandClientOptions {
  final List<Integer> commands = new ArrayList<>();

  /** Command 0 is the log stream, the only one the stand-in serves. */
  public void addCommand(int command) {
    commands.add(command);
  }
}
