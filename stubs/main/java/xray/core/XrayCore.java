/*
 * Stand-in for the Xray core, a native library in the real build that is not served here. start
 * reads the core's config from a path, checks that it is a JSON object with outbounds, logs what it
 * runs through the given callback and opens the tunnel's file descriptor; it returns "" or the
 * reason it failed. It has no network: statistics count the bytes the device side has written into
 * the tunnel (read from it when asked), and nothing comes back, so the received count stays 0.
 * stop closes what start opened.
 */
package xray.core;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XrayCore {
    public interface Logger {
        void log(String line);
    }

    private static InputStream tun;
    private static long sent;

    private XrayCore() {}

    public static synchronized String start(String configPath, int tunFd, Logger logger) {
        stop();
        JSONArray outbounds;
        // Read as a stream: the path may be a pipe, which cannot seek.
        try (InputStream input = new BufferedInputStream(new FileInputStream(configPath))) {
            outbounds = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                    .optJSONArray("outbounds");
        } catch (IOException | JSONException e) {
            return "Config could not be read: " + e.getMessage();
        }
        if (outbounds == null || outbounds.length() == 0) {
            return "Config has no outbounds";
        }
        try {
            tun = new FileInputStream("/proc/self/fd/" + tunFd);
        } catch (IOException e) {
            return "Tunnel could not be opened: " + e.getMessage();
        }
        StringBuilder protocols = new StringBuilder();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            protocols.append(i == 0 ? "" : ", ").append(outbound == null ? "?" : outbound.optString("protocol"));
        }
        logger.log("Xray core running outbounds [" + protocols + "] on tunnel fd " + tunFd);
        return "";
    }

    /** Received and sent byte counts. */
    public static synchronized long[] statistics() {
        if (tun != null) {
            byte[] buffer = new byte[8192];
            try {
                for (int read; (read = tun.read(buffer)) > 0; ) {
                    sent += read;
                }
            } catch (IOException ignored) {
                // A closed tunnel adds nothing.
            }
        }
        return new long[] {0, sent};
    }

    public static synchronized void stop() {
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
                // Nothing is left to release.
            }
        }
        tun = null;
        sent = 0;
    }
}
