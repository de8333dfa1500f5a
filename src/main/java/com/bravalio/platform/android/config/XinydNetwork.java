/*
 * Sends signed JSON POST requests to the platform servers, falls back step by step when a call
 * fails, and runs network checks (HTTP probes, pings, CDN downloads, DNS lookups) whose results go
 * to SdkReport or BigDataTrack. Every API call passes through addParamToPayload, which adds the
 * default fields and an MD5 sign, and then through makeRequestWithException, which turns each
 * outcome into one string. makeRequest and makeRequestOnlyBalance read that string to pick plain
 * HTTP, the next platform URL or a resolved address, and they save the chosen URL into Constant.
 * Failures collect in errorLogs until reportNetworkErrorLog sends them, and autoCheck stores the
 * CDN list that autoCheckCDN needs.
 */
package com.bravalio.platform.android.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydInterface;
import com.bravalio.platform.android.log.SDKErrorData;
import com.bravalio.platform.android.log.SDKLog;
import com.bravalio.platform.android.log.SdkReport;
import com.bravalio.platform.android.login.model.XinydUserSession;
import com.bravalio.platform.android.ping.Ping;
import com.bravalio.platform.android.ping.PingResult;
import com.bravalio.platform.android.track.BigDataTrack;
import com.bravalio.platform.android.utils.XinydFileUtils;
import com.bravalio.platform.android.utils.XinydUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the three fields below are shared by every caller and every thread in
 * the process.
 */
public class XinydNetwork {

    /**
     * Set only by autoCheck from its "cdn" entry and read by autoCheckCDN, so autoCheckCDN does
     * nothing until autoCheck has run with a non-empty list.
     */
    private static JSONArray cdnArray;

    /**
     * Gets one JSON entry per failed call from logNetworkErrorLog; reportNetworkErrorLog sends the
     * whole array as one message and then replaces it with an empty one.
     */
    private static JSONArray errorLogs = new JSONArray();

    /**
     * Maps each URL tested by testSpeedFromUrls to its speed text, or to 0 after a failed
     * download; DownloadFromCDNTask writes it from the pool thread, and the listener receives it
     * once the pool has ended.
     */
    private static JSONObject testSpeedResult = new JSONObject();

    /**
     * Asks the load-balance server on a new thread whether timed-out calls may be retried, and
     * stores the answer in Constant.networkRetry, which turns the whole fallback chain in
     * makeRequest on or off. A missing key counts as true, and a failed call leaves the flag
     * unchanged.
     */
    public static void phpServerCanRetry() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // An empty map still gets the default fields and the sign from addParamToPayload.
                CommonResult commonResult = makeApiRequestLoadBalance(new HashMap<String, String>(), "need_timeout_retry");

                XinydUtils.logE(commonResult.toString());

                if (commonResult.isSuccess()) {
                    Constant.networkRetry = commonResult.getData().optBoolean("need_time_out_retry", true);
                }
            }
        }).start();
    }

    /**
     * Looks only at the active network: any type other than Wi-Fi or mobile, such as Ethernet,
     * falls through to "No_network" just as no network does. Constant.activity must be set before
     * this is called.
     */
    public static String getNetworkStatus() {
        ConnectivityManager manager= (ConnectivityManager) Constant.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {  //wifi
                return "WiFi";
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) { //移动
                return "Mobile";
            }
        }
        return "No_network";
    }

    /**
     * Probes targetAddress with a GET on a new thread and counts it as reachable when the response
     * body contains matchStr, or "error_code" when matchStr is empty; a report is sent only when
     * the target is unreachable. The finally block builds that report from the status line, a
     * 20-packet ping result or the resolved IP, and the DNS server.
     */
    public static void testTargetAddressAvailable(final String targetAddress, final String matchStr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;

                boolean isOk = false;
                String match = "error_code";
                if (TextUtils.isEmpty(matchStr)) {
                    match = "error_code";
                } else {
                    match = matchStr;
                }

                String result = "";

                try {
                    URL urlF = new URL(targetAddress);
                    connection = (HttpURLConnection)urlF.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoInput(true);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    result = readInputStream(inputStream);

                    // This is a plain substring test, so any body that contains the match text
                    // counts, whatever its status code.
                    if (result.contains(match)) {
                        isOk = true;
                    } else {
                        isOk = false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // With no connection object, for example after a malformed URL, this return
                    // skips the stream reads below, but the finally block still runs and reports
                    // the fixed -233 message.
                    if (null == connection) {

                        return;
                    }
                    // An HTTP error status makes getInputStream throw, so the body is read from
                    // the error stream; a match there still counts as available.
                    InputStream inputStream = connection.getErrorStream();
                    try {
                        result = readInputStream(inputStream);

                        if (result.contains(match)) {
                            isOk = true;
                        } else {
                            isOk = false;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    // A second try at the normal stream; it can only turn isOk to true and never
                    // back to false.
                    try {
                        inputStream = connection.getInputStream();
                        result = readInputStream(inputStream);

                        if (result.contains(match)) {
                            isOk = true;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } finally {
                    // Runs on every exit path, the early return above included, so each failed
                    // probe produces one report.
                    if (!isOk) {
                        HashMap<String, String> payload = new HashMap<>();
                        payload.put("type", "game_connect");
                        payload.put("device_id", Constant.deviceID);
                        payload.put("game_id", String.valueOf(Constant.gameID));
                        payload.put("dns_ip", getDnsFromIp());
                        String msg = "-233 no network or no connection";
                        if (connection != null) {
                            try {
                                // Asking for the status can throw again when the server never
                                // answered; the message is then left empty.
                                msg = connection.getResponseCode() + " " + connection.getResponseMessage();
                            } catch (Exception e) {
                                e.printStackTrace();
                                msg = "";
                            }
                        }
                        payload.put("message", msg);

                        Ping ping = new Ping();
                        // A count of 20 gives the loss rate and average delay a larger sample than
                        // the single ping used by autoCheckPing.
                        PingResult pingResult = ping.ping(targetAddress, 20);
                        if (pingResult != null) {
                            payload.put("target_ip", pingResult.getTargetIp());
                            payload.put("loss_rate", String.valueOf(pingResult.getLossRate()));
                            payload.put("target_domain", targetAddress);
                            payload.put("delay", String.valueOf(pingResult.getAverageDelay()));
                        } else {
                            // Without a ping result the report still names an address: the
                            // resolved IP, or the target text itself when resolution gives
                            // nothing.
                            String targetIp = Ping.getTargetIP(targetAddress);
                            if (TextUtils.isEmpty(targetIp)) {
                                targetIp = targetAddress;
                            }
                            payload.put("target_ip", targetIp);
                            payload.put("error", "network_error");
                            payload.put("target_domain", targetAddress);
                        }

                        try {
                            SdkReport.receiveSdkErrorInfo(payload);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Adds defaults only for keys the caller left out, so the map must be mutable and is changed
     * in place; os_type is always overwritten. The sign is the MD5 of all pairs sorted by key and
     * joined as a query string, with empty or null values written as empty text. With keys a=1 and
     * b=2 plus the defaults, the signed text begins a=1&b=2&device_id=… in that sorted order.
     */
    public static JSONObject addParamToPayload(Map<String, String> payload) {

        if (!payload.containsKey("device_id")) {
            payload.put("device_id", Constant.deviceID);
        }

        if (!payload.containsKey("game_id")) {
            payload.put("game_id", String.valueOf(Constant.gameID));
        }

        if (!payload.containsKey("lang")) {
            payload.put("lang", Constant.language);
        }

        if (!payload.containsKey("sdk_version")) {
            payload.put("sdk_version", "2.241119.1");
        }

        if (!payload.containsKey("attribute_lang") && !TextUtils.isEmpty(Constant.attributeLang)) {
            payload.put("attribute_lang", Constant.attributeLang);
        }

        if (!payload.containsKey("package_name") && !TextUtils.isEmpty(Constant.packageName)) {
            payload.put("package_name", Constant.packageName);
        }

        if (!payload.containsKey("player_id") && !TextUtils.isEmpty(Constant.currentPlayerID)) {
            payload.put("player_id", Constant.currentPlayerID);
        }

        payload.put("os_type", "android");
        // rTime is a microsecond timestamp from getmicTime and is passed to
        // XinydEncrypt.getHttpRKey; both are computed on every call, even when the caller already
        // supplied its own pair.
        String rTime = getmicTime();
        String rKey = XinydEncrypt.getHttpRKey(rTime);

        //游戏已传入rtime/rkey时不覆盖
        if (!payload.containsKey("rtime") && !payload.containsKey("rkey")) {
            // If the caller supplied only one of the two keys, neither default is added.
            payload.put("rtime", rTime);
            payload.put("rkey", rKey);
        }

        ArrayList<NameValuePair> values = new ArrayList<>();

        Set<String> keys = payload.keySet();
        Object[] keys2 = keys.toArray();

        // Sorting fixes the key order, so the sign does not depend on the iteration order of the
        // map.
        Arrays.sort(keys2);

        for (Object key : keys2) {
            String key1 = String.valueOf(key);
            String value = payload.get(key1);

            if (TextUtils.isEmpty(value)) {
                value = "";
            }

            values.add(new BasicNameValuePair(key1, value));
        }

        // URLEncodedUtils encodes each pair and URLDecoder turns the text back, so the MD5 covers
        // the raw values joined by = and &, not their percent-encoded form.
        String md5 = URLDecoder.decode(URLEncodedUtils.format(values, "utf-8"));

        md5 = XinydUtils.md5(md5);

        JSONObject jsonObject = new JSONObject();

        try {
            // The JSON body uses the unsorted key set, since order does not matter in a JSON
            // object; the sign key is added last, so it is never part of its own hash.
            for (String key : keys) {
                String value = payload.get(key);
                if (TextUtils.isEmpty(value)) {
                    value = "";
                }

                if (value == null) {
                    value = "";
                }

                jsonObject.put(key, value);
            }

            jsonObject.put("sign", md5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Posts the signed payload as JSON to the full url and returns the raw body, or an empty
     * string on any failure, an HTTP error status included. Unlike makeRequestWithException it
     * sends no cookies and does not check the body. The IOException it declares can come only from
     * closing streams in the finally block.
     */
    public static String makePostRequest(String url, Map<String, String> payload) throws IOException {

        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String result = "";
        // The caller's map gains the default fields here, before any connection is opened.
        String payloadStr = String.valueOf(addParamToPayload(payload));
        XinydUtils.logD(url + " : " + payloadStr);

        try{
            URL urlF = new URL(url);
            connection = (HttpURLConnection)urlF.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("xyd-device-id", Constant.deviceID);
            connection.connect();
            outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(payloadStr.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
            // Setting the stream to null after closing it keeps the finally block from flushing a
            // stream that is already closed.
            outputStream = null;

            inputStream = connection.getInputStream();
            result = readInputStream(inputStream);
            XinydUtils.logD("url result: " + result);

        }catch(Exception e){
            e.printStackTrace();
        }finally{

            if(outputStream!=null){
                outputStream.flush();
                outputStream.close();
            }
            if(inputStream!=null){
                inputStream.close();
            }
            if(connection!=null){
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * A single call with reporting off and no NetworkConfig, so getNextPlatformURL never ends the
     * fallback chain early.
     */
    public static String makeRequest(String url, Map<String, String> payload, String apiName) {
        return makeRequest(url, payload, apiName, false, null);
    }

    /**
     * Runs on the caller's thread against Constant.platformURL, which the fallback chain in
     * makeRequest may rewrite for the calls that follow.
     */
    public static CommonResult makeApiRequestCurrThread(Map<String, String> payload, String apiName) {

        String currResult = makeRequest(Constant.platformURL, payload, apiName, false, null);

        return CommonResult.parseCommonResult(apiName, currResult);
    }

    /**
     * Uses Constant.origPlatformURL and never falls back to other servers. Only a TLS handshake
     * failure ("http") causes one retry over plain HTTP, and the downgraded URL is kept in
     * Constant for later calls.
     */
    public static CommonResult makeApiRequestCurrThreadOrigUrl(Map<String, String> payload, String apiName) {

        String origURL = Constant.origPlatformURL;

        String currResult = makeRequestWithException(origURL, payload, apiName, false);

        if (currResult.equals("http")) {
            origURL = origURL.replace("https://", "http://");
            Constant.origPlatformURL = origURL;
            currResult = makeRequestWithException(origURL, payload, apiName, false);
        }

        return CommonResult.parseCommonResult(apiName, currResult);
    }

    public static CommonResult makeApiRequestLoadBalance(Map<String, String> payload, String apiName) {
        return makeApiRequestLoadBalance(payload, apiName, false);
    }

    /**
     * isNewInterface makes makeRequestWithException use the apis/sdk_new/ path instead of
     * apis/sdk/.
     */
    public static CommonResult makeApiRequestLoadBalance(Map<String, String> payload, String apiName, boolean isNewInterface) {

        String currResult = makeRequestOnlyBalance(Constant.balancePlatformURL, payload, apiName, isNewInterface);

        return CommonResult.parseCommonResult(apiName, currResult);
    }

    /**
     * Tries url once. If the result is not a JSON object, it makes exactly one retry on the entry
     * after url in the platform list, and a failed retry is returned unchanged. getNextPlatformURL
     * gives nothing, and so no retry happens, when url sits at index 1 or later and this config's
     * isOnlyLoadBalance is true.
     */
    public static String makeRequestOnlyBalance(String url, Map<String, String> payload, String apiName, boolean isNewInterface) {

        String result = makeRequestWithException(url, payload, apiName, isNewInterface);
        if (!isJson(result)) {
            String nextUrl = getNextPlatformURL(url, new NetworkConfig(true));

            if (TextUtils.isEmpty(nextUrl)) {
                return result;
            }

            // Saved before the retry, so later load-balance calls start from this URL even if the
            // retry also fails.
            Constant.balancePlatformURL = nextUrl;

            //尝试重新执行
            return makeRequestWithException(nextUrl, payload, apiName, isNewInterface);

        } else {
            return result;
        }
    }

    /**
     * 轮询接口
     */
    public static String makeRequest(String url, Map<String, String> payload, String action, boolean needReport, NetworkConfig config) {

        // Fallback order for one call. A 500 or 502 returns at once, and with
        // Constant.networkRetry off any result returns. "http" retries the same URL over plain
        // HTTP. Any other non-JSON result moves to the next platform URL and, once the list is
        // used up, to the address from getGoogleDNS. Each switch is saved in Constant.platformURL
        // before the recursion, which ends because getNextPlatformURL returns nothing after the
        // last entry.
        String returnStr = makeRequestWithException(url, payload, action, false);
        // makeRequestWithException returns the status code as text, so these values mean the
        // server answered with 500 or 502; the call is then not retried on any other address.
        if (returnStr.equals("502") || returnStr.equals("500")) {
            if (needReport) {
                reportNetworkErrorLog();
            }
            return returnStr;
        }

        if (!Constant.networkRetry) {
            // With retries off, a non-JSON result is still reported when needReport is set.
            if (!isJson(returnStr) && needReport) {
                reportNetworkErrorLog();
            }

            return returnStr;
        }

        if (returnStr.equals("http")) {
            //ssl异常，需要修改Constant.platformURL成功的http
            url = url.replace("https://", "http://");
            Constant.platformURL = url;
            returnStr = makeRequest(url, payload, action, needReport, config);
        } else {
            if (!isJson(returnStr)) {
                //如果失败，尝试从容灾地址中获取
                String backupUrl = getNextPlatformURL(url, config);
                if (!TextUtils.isEmpty(backupUrl)) {
                    Constant.platformURL = backupUrl;
                    // The recursion keeps needReport and config, so each list entry is tried in
                    // turn until one returns JSON or the list ends.
                    returnStr = makeRequest(backupUrl, payload, action, needReport, config);
                } else {
                    //IP 地址解析流程
                    String googleRetryUrl = getGoogleDNS();
                    if (TextUtils.isEmpty(googleRetryUrl)) {
                        //说明无法获取IP 地址
                        if (needReport) {
                            reportNetworkErrorLog();
                        }
                    } else {
                        String googleRequestUrl = "http://" + googleRetryUrl + "/";
                        // The resolved address is used as a bare host over plain HTTP, and it is
                        // stored in Constant.platformURL even if this last request fails.
                        Constant.platformURL = googleRequestUrl;
                        // This is the last step, so there is no further recursion and its result
                        // is returned as it is.
                        returnStr = makeRequestWithException(googleRequestUrl, payload, action, false);

                        if (!isJson(returnStr)) {
                            if (needReport) {
                                reportNetworkErrorLog();
                            }
                        }
                    }
                }
            }
        }

        return returnStr;
    }

    /**
     * Posts the signed payload to url + apis/sdk/ (or apis/sdk_new/) + apiName and maps every
     * outcome to one string. That string is the body when it is a JSON object with error_code, the
     * status code when it is JSON without one, "http" after a TLS handshake failure, and otherwise
     * the status code or -9998 if none can be read. The path is appended directly, so url must end
     * with a slash. Each failure also adds an entry to errorLogs.
     */
    private static String makeRequestWithException(String url, Map<String, String> payload, String apiName, boolean isNewInterface) {
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String result = "";
        JSONObject jsonObject = addParamToPayload(payload);

        // A new CookieManager becomes the process-wide default on every call; the cookies it
        // collects from this response are copied into the user session below.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        try {
            URL urlF = null;

            if (isNewInterface) {
                urlF = new URL(url + "apis/sdk_new/" + apiName);
            } else {
                urlF = new URL(url + "apis/sdk/" + apiName);
            }

            connection = (HttpURLConnection)urlF.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("xyd-device-id", Constant.deviceID);

            String cookieInfo = "";
            // The Cookie header carries the four session values only when a user is logged in and
            // all four are non-empty; otherwise an empty Cookie header is sent.
            if (Constant.currentUser != null) {
                XinydUserSession session = Constant.currentUser.getUserSession();
                if (!TextUtils.isEmpty(session.getSID())
                        && !TextUtils.isEmpty(session.getToken())
                        && !TextUtils.isEmpty(session.getUID())
                        && !TextUtils.isEmpty(session.getUNAME()))
                    cookieInfo = "QQWSID=" + session.getSID() + ";" +
                            "QQWTOKEN=" + session.getToken() + ";" +
                            "QQWUID=" + session.getUID() + ";" +
                            "QQWUNAME=" + session.getUNAME();
            }

            connection.setRequestProperty("Cookie", cookieInfo);

            connection.connect();
            outputStream = new BufferedOutputStream(connection.getOutputStream());

            String payloadStr = String.valueOf(jsonObject);
            XinydUtils.logD(urlF.toString() + " : " + payloadStr);
            outputStream.write(payloadStr.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
            outputStream = null;

            // Reading the header fields makes the response headers arrive, so any Set-Cookie
            // values are in the cookie store before it is read.
            connection.getHeaderFields();
            //保存cookie
            List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
            for (HttpCookie cookie : cookies) {
                setCookie(cookie.toString());
            }

            inputStream = connection.getInputStream();
            result = readInputStream(inputStream);

            // A body that is not a JSON object throws here and ends in the generic catch, which
            // returns the status code; a 200 response with an HTML page therefore comes back as
            // "200".
            JSONObject resultJson = new JSONObject(result);
            if (resultJson.has("error_code")) {
                return result;
            } else {
                logNetworkErrorLog(url, getHttpResponseCode(-9996, connection), "json not have errorCode: " + resultJson.toString());
                return "" + getHttpResponseCode(-9996, connection);
            }

        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            SDKLog.writeTOFile(url + "，发生SSL异常", apiName, SDKLog.Level.ERROR);
            logNetworkErrorLog(url, getHttpResponseCode(-9999, connection), url + "，发生SSL异常");

            // "http" tells makeRequest and makeApiRequestCurrThreadOrigUrl to retry the same
            // address over plain HTTP. A server body can never produce this text, because a body
            // is returned only when it is a JSON object.
            return "http";

        } catch (Exception e) {
            e.printStackTrace();
            SDKLog.writeTOFileLog(url + apiName + ": " + getExceptionName(e) + ", result: " + result, apiName);
            logNetworkErrorLog(url, getHttpResponseCode(-9998, connection), url + ", " + getExceptionName(e));
            // This is the status code when the server answered with an error status, since
            // getInputStream throws for those; it is -9998 when no status exists, as after a
            // timeout.
            return "" + getHttpResponseCode(-9998, connection);
        } finally {

            // The return value is already fixed when this runs, and close failures are swallowed
            // so they cannot replace it.
            try {
                if(inputStream != null){
                    inputStream.close();
                }
                if(outputStream!=null){
                    outputStream.flush();
                    outputStream.close();
                }
                if(connection!=null){
                    connection.disconnect();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Joins the lines with no separator, so line breaks in the body are dropped, and decodes with
     * the platform default charset. The stream is closed when reading ends. A null stream, which
     * getErrorStream can return, gives an empty string.
     */
    public static String readInputStream(InputStream inputStream) throws IOException {

        if (null == inputStream) return "";
        StringBuilder result = new StringBuilder();
        String oneLine;

        //使用的是缓冲字符输入流, size = 1024
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);

        while((oneLine = reader.readLine()) != null){
            result.append(oneLine);
        }

        inputStream.close();
        return result.toString();
    }

    /**
     * Builds a microsecond timestamp from wall-clock milliseconds times 1000 plus the
     * sub-millisecond part of System.nanoTime. With currentTimeMillis 1000 and nanoTime 5,123,456,
     * the remainder is 123,456 ns, which adds 123 µs for a result of 1,000,123. The added part is
     * always 0 to 999, so it never carries into the millisecond digits.
     */
    public static String getmicTime() {
        long microTime = System.currentTimeMillis() * 1000;
        long nanoTime = System.nanoTime();
        long nanoTimeSub = nanoTime - ((nanoTime / 1000000) * 1000000);
        long microTimeAll = microTime + (nanoTimeSub / 1000);
        return String.valueOf(microTimeAll);
    }

    private static void setCookie(String cookieStr) {
        // With no user logged in there is no session to keep the cookie in.
        if (Constant.currentUser == null) {
            return;
        }
        XinydUserSession session = Constant.currentUser.getUserSession();
        if (cookieStr.contains("QQWSID")) {
            // HttpCookie.toString gives name=value, and splitting once at the first = keeps any =
            // that appears inside the value.
            String[] strs = cookieStr.split("=", 2);
            session.setSID(strs[1]);
        } else if (cookieStr.contains("QQWUID")) {
            String[] strs = cookieStr.split("=", 2);
            session.setUID(strs[1]);
        } else if (cookieStr.contains("QQWUNAME")) {
            String[] strs = cookieStr.split("=", 2);
            session.setUNAME(strs[1]);
        } else if (cookieStr.contains("QQWTOKEN")) {
            String[] strs = cookieStr.split("=", 2);
            session.setTOKEN(strs[1]);
        }
    }

    private static void logNetworkErrorLog(String url, int errorCode ,String errorMsg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("target_domain", url);
            jsonObject.put("response_code", errorCode);
            jsonObject.put("response_body", errorMsg);
            jsonObject.put("dns_ip", getDnsFromIp());

            if (!TextUtils.isEmpty(url)) {
                String domain = "";
                if(url.contains("https://")){
                    domain = url.substring(8, url.length() - 1);
                }
                String ip = Ping.getTargetIP(domain);
                if(TextUtils.isEmpty(ip)){
                    jsonObject.put("target_ip", domain);
                }else{
                    jsonObject.put("target_ip", ip);
                }
            } else {
                jsonObject.put("target_ip", "");
            }

            errorLogs.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to errorCode whenever no status can be read. A null connection is covered too,
     * because the NullPointerException it raises is caught here.
     */
    private static int getHttpResponseCode(int errorCode, HttpURLConnection connection) {
        try {
            return connection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return errorCode;
    }

    /**
     * Returns the first DNS server found, checking system properties before the connectivity
     * service, or an empty string if none is found. getDnsFromConnectionManager never returns
     * null, so the length check cannot throw.
     */
    public static String getDnsFromIp(){
        String[] dns = getDnsFromCmd();
        if(null == dns || 0 == dns.length){
            dns = getDnsFromConnectionManager(Constant.activity);
        }
        if(0 < dns.length){
            return dns[0];
        }
        return "";
    }

    private static String[] getDnsFromCmd(){
        InputStream inputStream = null;
        LineNumberReader lineNumberReader = null;
        final LinkedList<String> servers = new LinkedList<String>();
        Process exec = null;
        try {
            exec = Runtime.getRuntime().exec("getprop");
            inputStream = exec.getInputStream();
            lineNumberReader = new LineNumberReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = lineNumberReader.readLine()) != null) {
                final int split = line.indexOf("]: [");
                if (split == -1) {
                    continue;
                }
                final String property = line.substring(1, split);

                final int valueStart = split + 4;
                final int valueEnd = line.length() - 1;
                final String value = line.substring(valueStart, valueEnd);

                if ((property.endsWith(".dns"))
                        || (property.endsWith(".dns1")) || (property.endsWith(".dns2"))
                        || (property.endsWith(".dns3")) || (property.endsWith(".dns4"))) {

                    final InetAddress ip = InetAddress.getByName(value);
                    if (ip == null) {
                        continue;
                    }
                    final String hostAddress = ip.getHostAddress();
                    if (hostAddress == null) {
                        continue;
                    }
                    if (hostAddress.length() == 0) {
                        continue;
                    }

                    servers.add(hostAddress);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            // Also closes the process's streams.
            if (exec != null) {
                exec.destroy();
            }
        }

        return servers.isEmpty() ? new String[0] : servers.toArray(new String[servers.size()]);

    }

    /**
     * Collects the DNS servers of every network whose type matches the active one, so two networks
     * of the same type both contribute. It returns an empty array below Lollipop, or when there is
     * no context, service or active network.
     */
    private static String[] getDnsFromConnectionManager(Context context){
        final LinkedList<String> servers = new LinkedList<String>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(context == null){
                return new String[0];
            }
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null){
                return new String[0];
            }
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork == null) {
                return new String[0];
            }
            final Network[] networks = connectivityManager.getAllNetworks();

            for(Network network : networks) {
                final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if(networkInfo == null || networkInfo.getType() != activeNetwork.getType()){
                    continue;
                }
                final LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                final List<InetAddress> dnsServers = linkProperties.getDnsServers();
                for(InetAddress dnsServer : dnsServers){
                    servers.add(dnsServer.getHostAddress());
                }
            }
        }
        return servers.isEmpty() ? new String[0] : servers.toArray(new String[servers.size()]);
    }

    private static String getNextPlatformURL(String url, NetworkConfig config) {

        if (url.startsWith("http://")) {
            url = url.replace("http:", "https:");
        }

        ArrayList<String> platforms = XinydConfig.platformMap.get(Constant.platformName);

        if (null == platforms) {
            return "";
        }

        if (platforms.size() == 0) {
            return "";
        }

        int index = platforms.indexOf(url);

        if (index >= 1) {
            if (null != config) {
                if (config.isOnlyLoadBalance()) {
                    return "";
                }
            }
        }

        if (index == platforms.size() - 1) {
            return "";
        }

        return platforms.get(index + 1);
    }

    /**
     * Sends all stored entries in one report on the caller's thread: the whole errorLogs array
     * becomes text under message, wrapped in a one-item array under data. The report is sent even
     * if building data failed, in which case the payload has no data key.
     */
    private static void reportNetworkErrorLog() {
        HashMap<String, String> payload = new HashMap<>();
        payload.put("type", "web_connect");
        payload.put("device_id", Constant.deviceID);
        payload.put("game_id", String.valueOf(Constant.gameID));
        payload.put("sdk_version", "2.241119.1");
        payload.put("package_name", Constant.packageName);
        try {
            JSONObject jo = new JSONObject();
            jo.put("message", errorLogs.toString());
            // Reported entries are not sent again.
            errorLogs = new JSONArray();

            JSONArray ja = new JSONArray();
            ja.put(jo);
            payload.put("data", ja.toString());

        } catch (Exception e) {

        }

        SdkReport.receiveSdkErrorInfo(payload);
    }

    /**
     * Sends message on a new thread as a one-item data array built by SDKErrorData, under the
     * given report type; any error goes to SDKLog and never reaches the caller.
     */
    public static void reportTPLoginError(String message, final String responseType) {
        new Thread() {
            public void run() {
                try {
                    HashMap<String, String> payload = new HashMap<>();
                    JSONArray ja = new JSONArray();

                    SDKErrorData sdkErrorData = new SDKErrorData();
                    sdkErrorData.setMessage(message);
                    ja.put(sdkErrorData.toJson());

                    payload.put("type", responseType);
                    payload.put("device_id", Constant.deviceID);
                    payload.put("data", String.valueOf(ja));
                    SdkReport.receiveSdkErrorInfo(payload);
                } catch (Exception e) {
                    SDKLog.writeExceptionLog(e);
                }
            }
        }.start();
    }

    public static void reportMessageToBackupPlatform(final String message, final String targetUrl, boolean isNewThread) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject jsonObject = new JSONObject();

                    URL url = null;

                    if (targetUrl != null) {
                        try {
                            url = new URL(targetUrl);
                        } catch (MalformedURLException e) {
                            try {
                                url = new URL("http://" + targetUrl);
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                        }

                        jsonObject.put("target_domain", targetUrl);
                        if (url != null) {
                            jsonObject.put("target_ip", Ping.getTargetIP(url.getHost()));
                        }
                    }

                    jsonObject.put("message", message == null ? "" : message);

                    if (!TextUtils.isEmpty(targetUrl)) {
                        jsonObject.put("dns_ip", getDnsFromIp());
                    }

                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(jsonObject);

                    HashMap<String, String> payload = new HashMap<>();
                    payload.put("type", "game_connect");
                    payload.put("device_id", Constant.deviceID);
                    payload.put("game_id", String.valueOf(Constant.gameID));
                    payload.put("data", String.valueOf(jsonArray));
                    SdkReport.receiveSdkErrorInfo(payload);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (isNewThread) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    public static void reportMessageToBackupPlatform(final String message, boolean isNewThread) {
        reportMessageToBackupPlatform(message, null, isNewThread);
    }

    public static void reportMessageToBackupPlatform(final String message) {
        reportMessageToBackupPlatform(message, true);
    }

    /**
     * Resolves the host of the last URL in the platform list through Constant.dnsResolverURL,
     * passing name and type=A query parameters, and returns the data field from the reply's Answer
     * array, or an empty string. A missing list or a reply without Answer throws inside the try
     * and ends in the catch, which stores an errorLogs entry with code -9997. Only a one-second
     * connect timeout is set.
     */
    public static String getGoogleDNS() {
        String result = "";

        try {
            //IP 地址解析流程
            String currUrl = XinydConfig.platformMap.get(Constant.platformName).get(XinydConfig.platformMap.get(Constant.platformName).size() - 1);
            URL url = new URL(currUrl);
            String hostUrl = url.getHost();

            String str = Constant.dnsResolverURL + "?name=" + hostUrl + "&type=A";
            URL urlF = new URL(str);
            HttpURLConnection connection = (HttpURLConnection)urlF.openConnection();
            connection.setConnectTimeout(1000);

            connection.setRequestMethod("GET");
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            String hostIP = readInputStream(inputStream);
            JSONObject jsonObjectHostIP = new JSONObject(hostIP);
            JSONArray resultJson = jsonObjectHostIP.optJSONArray("Answer");

            for (int i = 0; i < resultJson.length(); i++) {
                JSONObject jsonItem = resultJson.getJSONObject(i);
                String data = jsonItem.optString("data", "");
                XinydUtils.logD("data ---> " + data);
                // Each record overwrites result, so the last entry in Answer is the one returned.
                result = data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logNetworkErrorLog("", -9997, "获取Google DNS 失败");
        }

        return result;
    }

    /**
     * Captures the full stack trace as text by printing it into a memory buffer, then decodes it
     * with the default charset.
     */
    public static String getExceptionAllInfo(Exception e) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream pout = new PrintStream(out);
        e.printStackTrace(pout);
        String ret = new String(out.toByteArray());
        pout.close();
        try {
            out.close();
        } catch (Exception ex) {
        }
        return ret;
    }

    public static String getExceptionName(Exception e) {
        return  e.getClass().getName();
    }

    /**
     * True only for text that parses as a JSON object. A JSON array such as "[1]", or a bare
     * value, counts as not JSON, and the callers treat it as a failed call.
     */
    public static boolean isJson(String str) {
        try {
          new JSONObject(str);
        } catch (JSONException ex) {
          return false;
        }
        return true;
    }

    /**
     * Reads three lists from args: the http and ping checks start at once, while the cdn list is
     * only stored for autoCheckCDN.
     */
    public static void autoCheck(JSONObject args) {
        if (null == args) return;
        try {
            JSONArray httpArr = args.optJSONArray("http");
            JSONArray pingArr = args.optJSONArray("ping");
            cdnArray = args.optJSONArray("cdn");
            autoCheckHttp(httpArr);
            autoCheckPing(pingArr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one thread per non-empty URL, all at the same time, so a long list opens that many
     * connections together. Each thread times a GET and sends the status, body and elapsed
     * milliseconds to BigDataTrack as event 998.
     */
    public static void autoCheckHttp(JSONArray args) {
        if (null == args) return;
        if (0 == args.length()) return;
        for (int i = 0; i < args.length(); i++) {
            try {
                final String url_str = args.getString(i);
                if (TextUtils.isEmpty(url_str)) {
                    continue;
                }
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        long iStartTime = 0;
                        long iEndTime = 0;

                        // Stays -1 when no status could be read, as for an unknown host.
                        int responseCode = -1;
                        String errorMsg = "";
                        HttpURLConnection connection = null;
                        InputStream inputStream = null;

                        iStartTime = System.currentTimeMillis();

                        try {
                            URL urlF = new URL(url_str);
                            connection = (HttpURLConnection)urlF.openConnection();
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);
                            connection.setDoInput(true);
                            connection.setRequestMethod("GET");
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.connect();
                            inputStream = connection.getInputStream();
                            errorMsg = readInputStream(inputStream);
                            responseCode = connection.getResponseCode();
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (connection != null) {
                                try {
                                    responseCode = connection.getResponseCode();
                                } catch (Exception e1) {
                                }
                            }

                            InputStream inputStream2 = null;
                            if (connection != null) {
                                try {
                                    inputStream2 = connection.getErrorStream();
                                } catch (Exception e2) {
                                }
                            }

                            if (inputStream2 != null) {
                                try {
                                    errorMsg = readInputStream(inputStream2);
                                } catch (Exception e3) {
                                }
                            }

                            if (TextUtils.isEmpty(errorMsg)) {
                                // With no error body, the exception text is reported in its place.
                                errorMsg = e.getLocalizedMessage();
                            }
                        }

                        iEndTime = System.currentTimeMillis();

                        try {

                            // The elapsed time covers the connect, the full body read and the
                            // status, or the time until the failure.
                            long iTotal = iEndTime - iStartTime;

                            JSONObject jsObject = new JSONObject();
                            jsObject.put("response_code", responseCode);
                            jsObject.put("response_body", errorMsg);
                            jsObject.put("response_time", iTotal);
                            jsObject.put("dns_ip", getDnsFromIp());
                            jsObject.put("target_domain", url_str);

                            URL url = null;
                            try {
                                url = new URL(url_str);
                            } catch (MalformedURLException e) {
                                try {
                                    url = new URL("http://" + url_str);
                                } catch (MalformedURLException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            if (url != null) {
                                jsObject.put("target_ip", Ping.getTargetIP(url.getHost()));
                            } else {
                                jsObject.put("target_ip", url_str);
                            }

                            BigDataTrack.logGameLoginEvent(jsObject.toString(), 998, "");
                        } catch (Exception e) {
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pings each target once, one after another on a single thread, and sends the IP, loss rate
     * and delay as event 997; without a ping result it sends the resolved IP marked network_error.
     * A failure on one target is dropped, and the loop goes on to the next.
     */
    public static void autoCheckPing(final JSONArray args) {
        if (null == args) return;
        if (0 == args.length()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < args.length(); i++) {
                        try {

                            String ping_str = args.getString(i);
                            if (TextUtils.isEmpty(ping_str)) {
                                continue;
                            }

                            JSONObject jsObject = new JSONObject();
                            jsObject.put("dns_ip", getDnsFromIp());
                            jsObject.put("target_domain", ping_str);

                            Ping ping = new Ping();
                            PingResult pingResult = ping.ping(ping_str, 1);

                            if (pingResult != null) {
                                jsObject.put("target_ip", pingResult.getTargetIp());
                                jsObject.put("loss_rate", String.valueOf(pingResult.getLossRate()));
                                jsObject.put("delay", pingResult.getAverageDelay());
                            } else {
                                String targetIp = Ping.getTargetIP(ping_str);
                                if (TextUtils.isEmpty(targetIp)) {
                                    targetIp = ping_str;
                                }
                                jsObject.put("target_ip", targetIp);
                                jsObject.put("error", "network_error");
                            }

                            XinydUtils.logD("997 pin result: " + jsObject.toString());

                            BigDataTrack.logGameLoginEvent(jsObject.toString(), 997, "");

                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    SDKLog.writeExceptionLog(e);
                }
            }
        }).start();

    }

    /**
     * Downloads each CDN URL stored by autoCheck through a pool and returns at once, since
     * shutdown lets queued tasks finish without waiting for them. With a core size of 0 the pool
     * queues every task and adds threads only when the 100-slot queue is full, so up to 100 URLs
     * download one after another on one thread. Tasks skip URLs whose file already exists and
     * report the rest as event 996.
     */
    public static void autoCheckCDN() {
        if (null == cdnArray) return;
        if (0 == cdnArray.length()) return;

        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, cdnArray.length(),
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(100));

        for (int i = 0; i < cdnArray.length(); i++) {
            try {
                String cdn_url = cdnArray.getString(i);
                DownloadFromCDNTask task = new DownloadFromCDNTask(cdn_url);
                threadPool.execute(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 关闭线程池
        threadPool.shutdown();
    }

    /**
     * Blocks the calling thread until every URL has been downloaded, so calling it on the main
     * thread stalls the UI. Downloads run one at a time on a single pool thread, each cut off
     * after about five seconds. The wait loop checks for termination only between five-second
     * sleeps, so results can arrive up to five seconds after the last task ends. A URL beyond the
     * queue's 100 slots is rejected by execute and skipped by the catch.
     */
    public static void testSpeedFromUrls(JSONArray array, XinydInterface.onTestCDNSpeedListener listener) {
        if (null == array || 0 == array.length()) {
            if (null != listener) {
                listener.onFailed("array is null or empty");
            }

            return;
        }
        // Speeds of earlier calls are not reported again.
        testSpeedResult = new JSONObject();

        // One thread at most, so downloads never overlap and no two measurements share bandwidth.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, 1,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(100));

        for (int i = 0; i < array.length(); i++) {
            try {
                String cdn_url = array.getString(i);
                DownloadFromCDNTask task = new DownloadFromCDNTask(cdn_url, true);
                threadPool.execute(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 关闭线程池
        threadPool.shutdown();

        while (true) {
            if (!threadPool.isTerminated()) {
                try {
                    Thread.sleep(5 * 1000);
                } catch (Exception e) {}
            } else {
                break;
            }
        }

        if (null != listener) {
            // The listener gets the shared object itself, which a later call replaces rather than
            // clears.
            listener.onResult(testSpeedResult);
        }
    }

    /**
     * Downloads one URL into a local file named by the MD5 of the URL and reports its size and
     * time. repeatDownload marks a speed test: it deletes any earlier file, records a speed in
     * testSpeedResult, and reports as event 995 instead of 996.
     */
    public static class DownloadFromCDNTask implements Runnable {
        private String downloadUrl;
        private boolean repeatDownload = false;

        public DownloadFromCDNTask(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public DownloadFromCDNTask(String downloadUrl, boolean needRep) {
            this.downloadUrl = downloadUrl;
            this.repeatDownload = needRep;
        }

        public void run() {

            XinydUtils.logD("downloadFileForTestCDN url: " + downloadUrl);

            long iStartTime = System.currentTimeMillis();

            // The MD5 name ties each URL to one file, which stays on disk after the run, so later
            // runs without repeatDownload skip this URL and send no report.
            String fileName = XinydUtils.md5(downloadUrl);
            File file = XinydFileUtils.getLocalFile(Constant.activity, null, "", fileName);
            if (file.exists()) {
                if (!repeatDownload) {
                    return;
                } else {
                    file.delete();
                }
            }
            FileOutputStream fos = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection)new URL(downloadUrl).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                InputStream is = conn.getInputStream();
                fos = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int ch = -1;

                // The five-second limit counts from before the connection was opened and is
                // checked only after a read returns; the chunk read after the limit is discarded,
                // so the file holds only what arrived in time.
                while( (ch = is.read(buf)) != -1){

                    long iDiffTime = System.currentTimeMillis() - iStartTime;
                    if (iDiffTime > 5 * 1000) {
                        break;
                    }

                    fos.write(buf, 0, ch);
                }
                long iEndTime = System.currentTimeMillis();// 停止计时
                XinydUtils.logE("file length: " + file.length());
                XinydUtils.logE("startTime: " + iStartTime);
                XinydUtils.logE("endTime: " + iEndTime);

                if (repeatDownload) {
                    // Speed is whole kilobytes divided by seconds, connection time included:
                    // 2,621,440 bytes in 2,000 ms gives 2560 / 2.0 = 1280.00. The integer division
                    // drops partial kilobytes, so a 1,500-byte file counts as 1 KB.
                    long fileKBLength = file.length() / 1024;
                    double downloadTime = (iEndTime - iStartTime) / 1000.0;
                    double speed = fileKBLength / downloadTime;
                    XinydUtils.logE("fileKBLength: " + fileKBLength);
                    XinydUtils.logE("downloadTime: " + downloadTime);
                    XinydUtils.logE("speed: " + speed);
                    testSpeedResult.put(downloadUrl, String.format("%.2f", speed));
                }

                // The report carries the exact byte count and the elapsed milliseconds, whatever
                // the speed rounding.
                uploadCDNMessage(downloadUrl, iStartTime, iEndTime - iStartTime, file.length(), repeatDownload ? 995 : 996);

            } catch (Exception e) {
                e.printStackTrace();
                // A failed download is reported with zero length and zero time, and the speed map
                // gets 0 for it even when the task is not a speed test.
                uploadCDNMessage(downloadUrl, iStartTime, 0, 0, repeatDownload ? 995 : 996);
                try {
                    testSpeedResult.put(downloadUrl, 0);
                } catch (Exception ex) {}
            } finally {
                try {
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Also closes the response stream.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Sends one CDN result to BigDataTrack under fromType; the target IP falls back to the raw
         * URL text when no host can be parsed.
         */
        private void uploadCDNMessage(String downloadUrl, long startTime, long responseTime, long length, int fromType) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("dns_ip", getDnsFromIp());
                jsonObject.put("target_domain", downloadUrl);
                jsonObject.put("content_length", length);
                jsonObject.put("response_time", responseTime);
                jsonObject.put("start_time", startTime);
                URL url = null;
                try {
                    url = new URL(downloadUrl);
                } catch (MalformedURLException e) {
                    try {
                        url = new URL("http://" + downloadUrl);
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                }
                if (url != null) {
                    jsonObject.put("target_ip", Ping.getTargetIP(url.getHost()));
                } else {
                    jsonObject.put("target_ip", downloadUrl);
                }

                BigDataTrack.logGameLoginEvent(jsonObject.toString(), fromType, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when an active network exists that is connected and in the CONNECTED state; a null
     * context gives false.
     */
    public static boolean isNetConnection(Context context) {
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获取网络连接管理的对象
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // 判断当前网络是否已经连接
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
