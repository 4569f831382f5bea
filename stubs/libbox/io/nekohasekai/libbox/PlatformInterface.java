// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

public interface PlatformInterface {
  void autoDetectInterfaceControl(int fd) throws Exception;

  void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

  ConnectionOwner findConnectionOwner(
    int protocol,
    String sourceAddress,
    int sourcePort,
    String destinationAddress,
    int destinationPort
  ) throws Exception;

  NetworkInterfaceIterator getInterfaces();

  LocalDNSTransport localDNSTransport();

  int openTun(TunOptions options) throws Exception;

  void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

  StringIterator systemCertificates();

  boolean usePlatformAutoDetectInterfaceControl();

  boolean useProcFS();

  boolean underNetworkExtension();

  boolean includeAllNetworks();

  void clearDNSCache();

  WIFIState readWIFIState();

  void sendNotification(Notification notification);
}
