package com.bravalio.platform.android.config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Platform settings that the game fills in.
 */
public class XinydConfig {
    /** Platform name to its URLs in failover order, each ending in "/". */
    public static HashMap<String, ArrayList<String>> platformMap = new HashMap<>();
}
