// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/**
 * Result holder for one DNS request to the platform. The stand-in sends no DNS queries, so the
 * engine never creates one; the class exists because the platform's transport names it.
 */
public final class ExchangeContext {
  private final List<Runnable> cancelHooks = new ArrayList<>();
  private byte[] rawAnswer;
  private String answer;
  private int errorCode = -1;
  private int errno = -1;

  public synchronized void onCancel(Runnable hook) {
    cancelHooks.add(hook);
  }

  public synchronized void rawSuccess(byte[] message) {
    rawAnswer = message;
  }

  public synchronized void success(String addresses) {
    answer = addresses;
  }

  public synchronized void errorCode(int code) {
    errorCode = code;
  }

  public synchronized void errnoCode(int code) {
    errno = code;
  }
}
