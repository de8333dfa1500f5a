package com.bravalio.platform.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydInterface;
import com.bravalio.platform.android.login.model.XinydUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.PlatformServer;

/** The platform network layer, through XinydNetwork, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class XinydNetworkTest {
    private PlatformServer stub;
    private String base;

    @Before
    public void setUp() throws Exception {
        stub = PlatformServer.start(0);
        base = "http://localhost:" + stub.port() + "/";
        Constant.activity = Robolectric.buildActivity(Activity.class).setup().get();
        Constant.gameID = 7;
        Constant.deviceID = "device-1";
        Constant.networkRetry = true;
        Constant.platformURL = Constant.origPlatformURL = Constant.balancePlatformURL = base;
        Constant.platformName = "test";
        Constant.dnsResolverURL = base + "resolve";
        XinydConfig.platformMap.put("test", new ArrayList<>(Arrays.asList(base)));
        // A device's active network names its DNS server.
        ConnectivityManager manager = (ConnectivityManager) Constant.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.53"));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), linkProperties);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void signedPostIsAccepted() throws Exception {
        Map<String, String> payload = new HashMap<>();
        payload.put("role", "knight & mage");
        CommonResult result = CommonResult.parseCommonResult("echo",
                XinydNetwork.makePostRequest(base + "apis/sdk/echo", payload));
        assertTrue(result.toString(), result.isSuccess());
        assertEquals("knight & mage", result.getData().getString("role"));
        assertEquals("7", result.getData().getString("game_id"));
    }

    @Test
    public void signCoversEverySignedValue() throws Exception {
        Map<String, String> payload = new HashMap<>();
        payload.put("role", "knight");
        JSONObject signed = XinydNetwork.addParamToPayload(payload);
        assertTrue(CommonResult.parseCommonResult("echo", post(base + "apis/sdk/echo", signed)).isSuccess());
        signed.put("role", "mage");
        assertFalse(CommonResult.parseCommonResult("echo", post(base + "apis/sdk/echo", signed)).isSuccess());
    }

    @Test
    public void requestFailsOverToTheNextPlatformUrl() {
        String down = "https://localhost:1/";
        XinydConfig.platformMap.put("test", new ArrayList<>(Arrays.asList(down, base)));
        Constant.platformURL = down;
        CommonResult result = XinydNetwork.makeApiRequestCurrThread(new HashMap<String, String>(), "echo");
        assertTrue(result.toString(), result.isSuccess());
        assertEquals(base, Constant.platformURL);
    }

    @Test
    public void noRetryKeepsTheFailedUrlAndNonJsonIsAFailure() {
        String down = "https://localhost:1/";
        XinydConfig.platformMap.put("test", new ArrayList<>(Arrays.asList(down, base)));
        Constant.platformURL = down;
        Constant.networkRetry = false;
        CommonResult result = XinydNetwork.makeApiRequestCurrThread(new HashMap<String, String>(), "echo");
        assertFalse(result.isSuccess());
        assertEquals(0, result.getData().length());
        assertEquals(down, Constant.platformURL);
    }

    @Test
    public void sessionCookiesAreKeptAndNeedNoUser() {
        stub.sessionCookie = "QQWSID=s1";
        Constant.currentUser = new XinydUser();
        assertTrue(XinydNetwork.makeApiRequestCurrThread(new HashMap<String, String>(), "echo").isSuccess());
        assertEquals("s1", Constant.currentUser.getUserSession().getSID());
        Constant.currentUser = null;
        CommonResult result = XinydNetwork.makeApiRequestCurrThread(new HashMap<String, String>(), "echo");
        assertTrue(result.toString(), result.isSuccess());
    }

    @Test
    public void sslFailureFallsBackToHttp() throws Exception {
        // A server that fails every TLS handshake with a fatal handshake_failure alert.
        final ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[512]);
                    socket.getOutputStream().write(new byte[] {0x15, 0x03, 0x03, 0x00, 0x02, 0x02, 0x28});
                } catch (Exception e) {
                    // closed
                }
            }
        }).start();
        Constant.origPlatformURL = "https://localhost:" + server.getLocalPort() + "/";
        XinydNetwork.makeApiRequestCurrThreadOrigUrl(new HashMap<String, String>(), "echo");
        server.close();
        assertEquals("http://localhost:" + server.getLocalPort() + "/", Constant.origPlatformURL);
    }

    @Test
    public void loadBalanceAndOrigUrlReachThePlatform() {
        assertTrue(XinydNetwork.makeApiRequestLoadBalance(new HashMap<String, String>(), "echo", true).isSuccess());
        assertTrue(XinydNetwork.makeApiRequestCurrThreadOrigUrl(new HashMap<String, String>(), "echo").isSuccess());
        assertTrue(XinydNetwork.isJson(XinydNetwork.makeRequest(base, new HashMap<String, String>(), "echo")));
    }

    @Test
    public void serverTurnsRetryOff() throws Exception {
        stub.needTimeOutRetry = false;
        XinydNetwork.phpServerCanRetry();
        await(() -> !Constant.networkRetry);
    }

    @Test
    public void networkStatusFollowsTheActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) Constant.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WiFi", XinydNetwork.getNetworkStatus());
        assertTrue(XinydNetwork.isNetConnection(Constant.activity));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("No_network", XinydNetwork.getNetworkStatus());
        assertFalse(XinydNetwork.isNetConnection(Constant.activity));
    }

    @Test
    public void unmatchedAddressIsReportedWithPingFields() throws Exception {
        String target = base + "cdn/16";
        XinydNetwork.testTargetAddressAvailable(target, null);
        await(() -> stub.reports.size() == 1);
        Map<String, Object> report = stub.reports.get(0);
        assertEquals("game_connect", report.get("type"));
        assertEquals("200 OK", report.get("message"));
        assertEquals(target, report.get("target_domain"));
        assertEquals("127.0.0.53", report.get("dns_ip"));
        assertTrue(report.containsKey("target_ip"));
    }

    @Test
    public void autoCheckSendsHttpPingAndCdnEvents() throws Exception {
        JSONObject args = new JSONObject()
                .put("http", new JSONArray().put(base + "cdn/8"))
                .put("ping", new JSONArray().put("127.0.0.1"))
                .put("cdn", new JSONArray().put(base + "cdn/2048"));
        XinydNetwork.autoCheck(args);
        XinydNetwork.autoCheckCDN();
        await(() -> stub.tracks.size() == 3);
        Map<String, JSONObject> events = new HashMap<>();
        for (Map<String, Object> track : stub.tracks) {
            events.put((String) track.get("event_id"), new JSONObject((String) track.get("event_data")));
        }
        assertEquals(200, events.get("998").getInt("response_code"));
        assertEquals("127.0.0.1", events.get("997").getString("target_ip"));
        assertEquals("0.0", events.get("997").getString("loss_rate"));
        assertEquals(2048, events.get("996").getLong("content_length"));
    }

    @Test
    public void cdnSpeedIsMeasuredForEachUrl() throws Exception {
        final List<Object> answers = new ArrayList<>();
        XinydInterface.onTestCDNSpeedListener listener = new XinydInterface.onTestCDNSpeedListener() {
            @Override
            public void onResult(JSONObject result) {
                answers.add(result);
            }

            @Override
            public void onFailed(String message) {
                answers.add(message);
            }
        };
        XinydNetwork.testSpeedFromUrls(new JSONArray(), listener);
        XinydNetwork.testSpeedFromUrls(new JSONArray().put(base + "cdn/65536").put(base + "cdn/1024"), listener);
        assertEquals("array is null or empty", answers.get(0));
        JSONObject speeds = (JSONObject) answers.get(1);
        assertTrue(Double.parseDouble(speeds.getString(base + "cdn/65536")) > 0);
        assertTrue(speeds.has(base + "cdn/1024"));
        assertEquals("995", stub.tracks.get(0).get("event_id"));
    }

    @Test
    public void errorReportsReachTheReportApi() throws Exception {
        XinydNetwork.reportTPLoginError("token expired", "tp_login");
        await(() -> stub.reports.size() == 1);
        XinydNetwork.reportMessageToBackupPlatform("socket closed", base, true);
        await(() -> stub.reports.size() == 2);
        assertEquals("tp_login", stub.reports.get(0).get("type"));
        assertEquals("token expired", new JSONArray((String) stub.reports.get(0).get("data")).getJSONObject(0).getString("message"));
        JSONObject entry = new JSONArray((String) stub.reports.get(1).get("data")).getJSONObject(0);
        assertEquals("socket closed", entry.getString("message"));
        assertEquals("127.0.0.1", entry.getString("target_ip"));
    }

    @Test
    public void dnsComesFromTheResolverAndTheActiveNetwork() {
        assertEquals("127.0.0.1", XinydNetwork.getGoogleDNS());
        assertEquals("127.0.0.53", XinydNetwork.getDnsFromIp());
    }

    private static String post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return XinydNetwork.readInputStream(connection.getInputStream());
    }

    /** Waits up to 20 s for what a background thread of the library does. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
