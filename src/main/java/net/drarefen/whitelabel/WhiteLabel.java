/*
 * Static helpers read and write the custom label list stored under the Settings key
 * "WhiteLabel.Servers", and an instance is an API command whose answer replaces that list. A
 * missing list and an empty one both count as no custom labels. setServers also passes the names
 * to ServersBase, whereas clearServers only empties the stored list.
 */
package net.drarefen.whitelabel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.terminal.ServersBase;

import unnamed.UrlParams;

/**
 * White-label state of this install. Custom labels are the broker servers the install is tied to:
 * they come from the campaign decode (setServers/clearServers), or from this command, which asks
 * the web API (GET {api base}whitelabel, identified by the request cookie) when the install has
 * neither custom nor default labels. Its answer has the campaign decode's form, a query string
 * "servers=a,b" (or "server="). Default labels are the broker list of WhiteLabelsLoader.
 */
public class WhiteLabel extends WhiteLabelRequest {
    /**
     * This build takes preferential server labels and allocates a demo account on first start.
     */
    private static final boolean WHITE_LABEL = true;

    /**
     * Preferential server labels are used.
     */
    public static boolean isEnabled() {
        return WHITE_LABEL;
    }

    /**
     * The app runs as a white label: a fast demo account is allocated on first start.
     */
    public static boolean isWhiteLabel() {
        return WHITE_LABEL;
    }

    public static boolean hasCustomLabels() {
        Object servers = Settings.getObject("WhiteLabel.Servers");
        // Anything but a non-empty List, including null, means no custom labels.
        return servers instanceof List && !((List<?>) servers).isEmpty();
    }

    public static boolean hasDefaultLabels() {
        // Default labels count when the loader reports loaded, or otherwise when readLabels
        // returns a non-empty list.
        return WhiteLabelsLoader.isLoaded() || !WhiteLabelsLoader.readLabels().isEmpty();
    }

    /**
     * Stores the servers as the custom labels and adds them to the preferential labels.
     */
    public static void setServers(List<String> servers) {
        // A copy is stored, so later changes to the caller's list don't reach the setting.
        Settings.putObject("WhiteLabel.Servers", new ArrayList<>(servers));
        ServersBase.addLabels(servers);
    }

    public static void clearServers() {
        Settings.putObject("WhiteLabel.Servers", new ArrayList<String>());
    }

    public WhiteLabel() {
        super("whitelabel");
    }

    @Override
    void onText(String text) {
        // The whole answer is parsed as URL parameters after trimming, which drops the trailing
        // newline that readText adds.
        Map<String, String> answer = UrlParams.parse(text.trim());
        String servers = answer.get("servers");
        // Either key is accepted, and "servers" wins when both are present.
        if (servers == null) {
            servers = answer.get("server");
        }
        if (TextUtils.isEmpty(servers)) {
            clearServers();
        } else {
            // An answer of servers=a,b stores [a, b]. The split parts are not trimmed, so spaces
            // around the commas stay in the names.
            setServers(Arrays.asList(servers.split(",")));
        }
    }
}
