package com.ixrolio.user;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DiagnosticSanitizerTest {
    @Test
    public void masksSecretsAndAddressesButKeepsFrames() {
        assertEquals("", DiagnosticSanitizer.redact(null));
        assertEquals("password=[redacted]&short_id=[redacted]",
                DiagnosticSanitizer.redact("password=hunter2&short_id=ab12"));
        assertEquals("user [uuid] at [ip]:443 and [ipv6]",
                DiagnosticSanitizer.redact("user 123e4567-e89b-12d3-a456-426614174000 at 192.0.2.1:443 and 2001:db8::1"));
        String frame = "com.ixrolio.user.ProtocolCoreRunner.start(ProtocolCoreRunner.java:181)";
        assertEquals(frame, DiagnosticSanitizer.redact(frame));
    }
}
