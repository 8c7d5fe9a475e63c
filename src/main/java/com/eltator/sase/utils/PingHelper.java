/*
 * Set the listener before calling ping. Each call starts one ping process, reads its merged stdout
 * and stderr line by line, and reports through whichever listener is set at that moment. The
 * listener is the only state kept between calls.
 */
package com.eltator.sase.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.callback.StatusListener;

/**
 * Pings a host with the system ping tool and answers, under the caller's key, the average round
 * trip in ms (onValue) or an error text (onMessage). ping blocks, so call it off the main thread.
 */
public class PingHelper {
    /**
     * Captures the middle figure of the summary line. For example, "rtt min/avg/max/mdev =
     * 10.1/12.4/15.0/1.2 ms" gives group 1 = 12.4, the average.
     */
    private static final Pattern RTT = Pattern.compile("= [\\d.]+/([\\d.]+)/");
    private StatusListener listener;

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public void ping(int key, String host, int count) {
        String error;
        // The tool would read a host starting with '-' as an option, so such a host is refused
        // before any process starts.
        if (host == null || host.isEmpty() || host.startsWith("-")) {
            error = "Invalid host: " + host;
        } else {
            try {
                // A colon marks an IPv6 literal, and these go to ping6.
                String tool = host.contains(":") ? "/system/bin/ping6" : "/system/bin/ping";
                Process process = new ProcessBuilder(tool, "-W", "5", "-c", String.valueOf(count), host)
                        .redirectErrorStream(true).start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    // Stays set unless a summary line matches, so a run where every packet is lost
                    // ends in onMessage.
                    error = "No reply from " + host;
                    while ((line = reader.readLine()) != null) {
                        Matcher matcher = RTT.matcher(line);
                        if (matcher.find()) {
                            error = null;
                            if (listener != null) {
                                listener.onValue(key, Double.parseDouble(matcher.group(1)));
                            }
                        }
                    }
                    process.waitFor();
                } finally {
                    process.destroy();
                }
            } catch (Exception e) {
                // An I/O failure after onValue was sent still sets the error, so the listener can
                // get both a value and a message for one key.
                error = "Ping failed: " + e.getMessage();
            }
        }
        if (error != null) {
            AppLogger.error("PingHelper", error);
            if (listener != null) {
                listener.onMessage(key, error);
            }
        }
    }
}
