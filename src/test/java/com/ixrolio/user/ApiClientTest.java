package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixrolio.user.server.ControlPlaneServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ControlPlaneServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = UiWait.signedIn(new ControlPlaneServer());
        token = RuntimeEnvironment.getApplication().getSharedPreferences(UserReleaseActivity.PREFS, 0)
                .getString("token", "");
    }

    @After
    public void tearDown() {
        System.clearProperty("ixrolio.api");
        server.stop();
    }

    private UserReleaseActivity.ApiClient client(String... endpoints) {
        return new UserReleaseActivity.ApiClient(Arrays.asList(endpoints),
                PinnedApiTls.socketFactory(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void liveStateIsConditionalOnItsEtag() throws Exception {
        UserReleaseActivity.ApiClient api = client(server.origin());
        String[] etag = {""};
        assertNotNull(api.getConditional("/v1/account/live", token, etag));
        String first = etag[0];
        assertNull(api.getConditional("/v1/account/live", token, etag));
        assertEquals(first, etag[0]);
        server.publishNews(new JSONObject().put("id", "n1").put("title", "t"));
        assertNotNull(api.getConditional("/v1/account/live", token, etag));
        assertEquals(1, api.get("/v1/news", token).getJSONArray("news").length());
    }

    @Test
    public void serverErrorMovesToTheNextEndpoint() throws Exception {
        server.failNext(1, 503);
        JSONObject sub = client(server.origin(), server.origin()).get("/v1/account/subscription", token);
        assertEquals("premium", sub.getString("effectivePlanCode"));
        assertEquals(2, server.requestCount());
    }

    @Test
    public void clientErrorIsFinalAndCarriesItsCode() throws Exception {
        int before = server.requestCount();
        try {
            client(server.origin(), server.origin()).post("/v1/promo/redeem", token,
                    new JSONObject().put("code", "NOPE"));
            fail();
        } catch (UserReleaseActivity.ApiClient.ApiError e) {
            assertEquals(404, e.status);
            assertEquals("promo_invalid", e.code);
        }
        assertEquals(before + 1, server.requestCount());
    }

    @Test
    public void overrideIsTheOnlyPinnedOrigin() {
        assertEquals(ApiOriginPolicy.Trust.LEGACY_PINNED, ApiOriginPolicy.trust(server.origin(), 35));
        assertEquals(ApiOriginPolicy.Trust.REJECT, ApiOriginPolicy.trust("https://203.0.113.10:9443", 35));
        System.clearProperty("ixrolio.api");
        assertEquals(ApiOriginPolicy.Trust.LEGACY_PINNED, ApiOriginPolicy.trust("https://203.0.113.10:9443", 35));
    }
}
