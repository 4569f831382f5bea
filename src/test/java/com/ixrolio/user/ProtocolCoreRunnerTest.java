package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrolio.user.host.ShadowVpnServiceBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ProtocolCoreRunnerTest {
  private static final String CONFIG = "{"
    + "\"inbounds\":[{\"type\":\"tun\",\"tag\":\"tun-in\",\"address\":[\"172.19.0.1/30\"],\"mtu\":9000,\"auto_route\":true}],"
    + "\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"},{\"type\":\"block\",\"tag\":\"block\"}],"
    + "\"route\":{\"final\":\"direct\","
    + "\"rule_set\":[{\"tag\":\"adblock\",\"type\":\"local\",\"format\":\"binary\",\"path\":\"rulesets/adblock-active.srs\"}],"
    + "\"rules\":[{\"rule_set\":\"adblock\",\"action\":\"reject\"}]}}";

  private IxroLioService service;
  private ProtocolCoreRunner runner;

  @Before
  public void setUp() throws IOException {
    ShadowVpnServiceBuilder.reset();
    // The user has granted VPN consent (Robolectric's default is "not prepared").
    ShadowVpnService.setPrepareResult(null);
    service = Robolectric.setupService(IxroLioService.class);
    runner = new ProtocolCoreRunner(service);
    File rulesets = new File(service.getFilesDir(), "libbox/rulesets");
    assertTrue(rulesets.mkdirs());
    assertTrue(new File(rulesets, "adblock-active.srs").createNewFile());
  }

  @After
  public void tearDown() {
    runner.stop();
  }

  @Test
  public void startOpensTunThroughBuilder() throws Exception {
    ProtocolCoreRunner.TunnelSettings settings =
      new ProtocolCoreRunner.TunnelSettings("Test", "all", Collections.emptyList(), "10.10.0.53");
    runner.start(CONFIG, settings);

    ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last();
    assertEquals(Collections.singletonList("172.19.0.1/30"), tun.addresses());
    assertEquals(Collections.singletonList("0.0.0.0/0"), tun.routes());
    assertEquals(Collections.singletonList("10.10.0.53"), tun.dnsServers());
    assertEquals(9000, tun.mtu());
    assertTrue(runner.tunSnapshot().established());
  }
}
