// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.util.Locale;

/** Process-wide entry points: setup, locale and the command server factory. */
public final class Libbox {
  private static volatile SetupOptions setupOptions;
  private static volatile String locale = Locale.ROOT.toLanguageTag();

  private Libbox() {
  }

  public static void setup(SetupOptions options) {
    setupOptions = options;
  }

  public static void setLocale(String tag) {
    locale = tag;
  }

  public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
    return new CommandServer(handler, platform);
  }

  static SetupOptions setupOptions() {
    return setupOptions;
  }
}
