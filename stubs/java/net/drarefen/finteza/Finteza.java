// Stand-in for the Finteza analytics SDK (net.drarefen.finteza.Finteza), which is not served.
// It records nothing off the machine: events, variables and session data are kept in memory only.
package net.drarefen.finteza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Finteza {
    public enum CompatMode {
        NO_COMPAT, MT5_PORT
    }

    public static class Banner {
    }

    private static final List<String> events = new ArrayList<>();
    private static final Map<String, String> variables = new HashMap<>();
    /**
     * Unique id of this install; FintezaClient replaces it with the one kept in FintezaStorage.
     */
    static volatile String uniqueId = UUID.randomUUID().toString();

    private static synchronized void record(String name, Map<String, String> params) {
        events.add(params == null ? name : name + " " + params);
    }

    /**
     * Unique id of this install (sent as the "uniq" cookie).
     */
    public static String H() {
        return uniqueId;
    }

    /**
     * Advertising id: the stand-in reads none, so null.
     */
    public static String v() {
        return null;
    }

    /**
     * Affiliate tracking: the stand-in knows no affiliate, so false.
     */
    public static boolean L() {
        return false;
    }

    /**
     * Affiliate of this install, null as L() is false.
     */
    public static String w() {
        return null;
    }

    public static boolean isTracking() {
        return true;
    }

    public static void event(String name) {
        record(name, null);
    }

    public static void trackEventSimple(String name) {
        record(name, null);
    }

    public static void trackEventWithParams(String name, Map<String, String> params) {
        record(name, params);
    }

    public static void trackEventMapAsync(String name, Map<String, String> params) {
        record(name, params);
    }

    public static void logEvent(String name, Map<String, String> params) {
        record(name, params);
    }

    public static synchronized void setVariable(String name, String value) {
        variables.put(name, value);
    }

    public static void setCompany(String company, String website) {
        setVariable("company", company);
        setVariable("website", website);
    }

    /**
     * Server name of the connected account.
     */
    public static void r0(String serverName) {
        setVariable("server_name", serverName);
    }

    public static void setDelivery(String host, int ping) {
        setVariable("delivery", host + " " + ping);
    }

    public static void startSession(String campaign, String source) {
        Map<String, String> params = new HashMap<>();
        params.put("utm_campaign", campaign);
        params.put("utm_source", source);
        record("session", params);
    }

    public static void startSessionFull(String campaign, String source, String company, String website) {
        setCompany(company, website);
        startSession(campaign, source);
    }
}
