/*
 * Checks how ApiClient falls back across its ordered endpoint list. Both entries are the same
 * server origin, so one server counts every attempt.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixrolio.user.server.ControlPlaneServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ControlPlaneServer server;

    @Before
    public void setUp() throws Exception {
        server = UiWait.signedIn(new ControlPlaneServer());
    }

    @After
    public void tearDown() {
        System.clearProperty("ixrolio.api");
        server.stop();
    }

    @Test
    public void serverErrorMovesToTheNextEndpointAndClientErrorIsFinal() throws Exception {
        String token = RuntimeEnvironment.getApplication()
                .getSharedPreferences(UserReleaseActivity.PREFS, Context.MODE_PRIVATE).getString("token", "");
        UserReleaseActivity.ApiClient api = new UserReleaseActivity.ApiClient(
                Arrays.asList(server.origin(), server.origin()),
                PinnedApiTls.socketFactory(RuntimeEnvironment.getApplication()));
        // Only the first request gets a 503. The get retries on the second endpoint and succeeds,
        // which is why the request count is 2.
        server.failNext(1, 503);
        assertEquals("premium", api.get("/v1/account/subscription", token).getString("effectivePlanCode"));
        assertEquals(2, server.requestCount());
        // A 404 surfaces as ApiError with the server's status and code and is not retried, so the
        // count rises by exactly one, to 3.
        try {
            api.post("/v1/promo/redeem", token, new JSONObject().put("code", "NOPE"));
            fail();
        } catch (UserReleaseActivity.ApiClient.ApiError e) {
            assertEquals(404, e.status);
            assertEquals("promo_invalid", e.code);
        }
        assertEquals(3, server.requestCount());
    }
}
