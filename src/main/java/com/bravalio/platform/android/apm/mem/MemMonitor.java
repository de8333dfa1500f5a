/*
 * Reads the device's total memory once, when the class loads, and keeps it in a static field for
 * later reads.
 */
package com.bravalio.platform.android.apm.mem;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The device's memory.
 */
public class MemMonitor {
    /** The device's total memory in kB, from /proc/meminfo; 0 when it cannot be read. */
    public static long memSysTotal = readMemTotal();

    private static long readMemTotal() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Strips every non-digit, so "MemTotal:   3945000 kB" gives 3945000; a failed
                    // parse is caught below and yields 0.
                    return Long.parseLong(line.replaceAll("\\D", ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
