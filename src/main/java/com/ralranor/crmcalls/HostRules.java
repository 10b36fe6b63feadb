package com.ralranor.crmcalls;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pure host/URL policy: turning typed company names into hosts, recognising company hosts,
 * and checking that a URL is HTTPS on a given host.
 */
public final class HostRules {
    private HostRules() {}

    public static final String BASE_HOST = "tenantgrid.example";
    public static final String DEMO_NAME = "demoportal";
    /** Parent a bare company name is completed with. */
    public static final String DEFAULT_PARENT = "." + BASE_HOST;
    /** Parent the demo name is completed with. */
    public static final String DEMO_PARENT = "." + BASE_HOST;

    // Label: a-z0-9 plus internal hyphens, 1-63 chars, no leading or trailing hyphen
    private static final Pattern LABEL = Pattern.compile("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$");
    /**
     * Total 4 to 253 chars and each label at most 63. The last label must be 2 to 63 letters, so
     * all-digit endings fail.
     */
    private static final Pattern HOST = Pattern.compile(
            "^(?=.{4,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$");
    /**
     * Checks only the dotted-quad shape, not the range of each part.
     */
    private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

    // Labels that can't be a company even under the base host
    private static final Set<String> NOT_A_COMPANY = new HashSet<>(Arrays.asList(
            "www", "admin", "app", "api", "mail", "webhook", "webhooks", "cdn", "static",
            "assets", "media", "opsdashboard", "reoscenter", "support", "status", "dashboard",
            "login", "signup", "docs", "help", "billing", "test"));

    /** True for "<label>" + DEFAULT_PARENT where the label is valid and not reserved */
    public static boolean isCompanyHost(String host) {
        // Example: "acme.tenantgrid.example" gives the label "acme". A dotted prefix like "a.b"
        // fails LABEL. Upper-case input is not lowered here.
        if (host == null || !host.endsWith("." + BASE_HOST)) return false;
        String label = host.substring(0, host.length() - BASE_HOST.length() - 1);
        return LABEL.matcher(label).matches() && !NOT_A_COMPANY.contains(label);
    }

    /**
     * Turn whatever was typed - a bare name, a host with a trailing dot, or a full URL - into a
     * validated lower-case hostname, or null when it can't be a company domain. A bare name is
     * completed with DEFAULT_PARENT; IP literals and local hosts are rejected.
     */
    public static String normalize(String input) {
        if (input == null) return null;
        String h = input.trim().toLowerCase(Locale.ROOT);
        if (h.isEmpty()) return null;

        h = h.replaceFirst("^[a-z][a-z0-9+.-]*://", "");
        int i = indexOfAny(h, "/?#");
        if (i >= 0) h = h.substring(0, i);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1); // "x." is "x" to a resolver
        // Rejects user-info, ports, IPv6 literals and embedded spaces.
        if (h.isEmpty() || h.contains("@") || h.contains(":") || h.contains(" ")) return null;

        // Only a bare valid label is completed, e.g. " Acme " becomes "acme.tenantgrid.example".
        // "localhost" stays bare so the check below rejects it.
        if (!h.contains(".") && LABEL.matcher(h).matches()
                && !h.equals("localhost")) {
            h = h.equals(DEMO_NAME) ? DEMO_NAME + DEMO_PARENT : h + DEFAULT_PARENT;
        }

        if (IPV4.matcher(h).matches()) return null; // tenants are subdomains, not IP literals
        if (h.equals("localhost")
                || h.endsWith(".localhost") || h.endsWith(".local")) return null;
        return HOST.matcher(h).matches() ? h : null;
    }

    /** Lower-cased host of a URL, or null when it has none */
    public static String hostOfUrl(String url) {
        if (url == null) return null;
        try {
            // A relative URL has no host and gives null. A syntax error also gives null.
            String h = new URI(url.trim()).getHost();
            return h == null ? null : h.toLowerCase(Locale.ROOT);
        } catch (Exception e) { return null; }
    }

    /**
     * True when the URL uses https:// and its host equals the given host (case-insensitive).
     */
    public static boolean isHttpsOnHost(String url, String host) {
        if (url == null || host == null) return false;
        // The scheme check ignores case and surrounding whitespace.
        boolean https = url.trim().toLowerCase(Locale.ROOT).startsWith("https://");
        // A null host from hostOfUrl compares unequal, so an unparseable URL gives false.
        return https && host.equalsIgnoreCase(hostOfUrl(url));
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) if (chars.indexOf(s.charAt(i)) >= 0) return i;
        return -1;
    }
}
