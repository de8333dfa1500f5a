/*
 * Runs the system ping binary as a child process and scans its merged output line by line for the
 * resolved address, the loss percentage and the average round trip. Only the address is required;
 * the other two keep their defaults when ping prints no summary. getTargetIP resolves a host
 * through InetAddress instead, without running ping.
 */
package com.bravalio.platform.android.ping;

import com.bravalio.platform.android.utils.XinydUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the system's ping and reads its summary.
 */
public class Ping {
    /** "PING host (1.2.3.4) ..." or, for IPv6, "PING host(host (::1)) ...". */
    private static final Pattern TARGET = Pattern.compile("^PING .*?\\(([^()\\s]+)\\)");
    private static final Pattern LOSS = Pattern.compile("([\\d.]+)% packet loss");
    /**
     * From "rtt min/avg/max/mdev = 0.04/0.05/0.06/0.01 ms" this captures 0.05, the second value.
     */
    private static final Pattern RTT = Pattern.compile("= [\\d.]+/([\\d.]+)/");

    /**
     * Runs "ping -c count host". Null when ping could not run or did not know the host.
     */
    public PingResult ping(String host, int count) {
        Process process = null;
        try {
            // stderr is merged into stdout, so error text is read as well and the child cannot
            // stall on a full stderr pipe.
            process = new ProcessBuilder("ping", "-c", String.valueOf(count), host)
                    .redirectErrorStream(true).start();
            String targetIp = null;
            float lossRate = 100;
            double averageDelay = 0;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher;
                // Each line is tried against one pattern at a time, and the first pattern that
                // matches wins.
                if ((matcher = TARGET.matcher(line)).find()) {
                    targetIp = matcher.group(1);
                } else if ((matcher = LOSS.matcher(line)).find()) {
                    lossRate = Float.parseFloat(matcher.group(1));
                } else if ((matcher = RTT.matcher(line)).find()) {
                    averageDelay = Double.parseDouble(matcher.group(1));
                }
            }
            // Runs only after output reaches its end; finally then destroys the process on every
            // path.
            process.waitFor();
            // An unknown host prints no "PING" line, so targetIp stays null and the method returns
            // null.
            return targetIp == null ? null : new PingResult(targetIp, lossRate, averageDelay);
        } catch (Exception e) {
            XinydUtils.logE("ping " + host + " failed: " + e);
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** The host's address, or "" when it cannot be resolved. */
    public static String getTargetIP(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }
}
