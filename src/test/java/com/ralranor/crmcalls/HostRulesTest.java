/*
 * Pins HostRules' string rules without Android: what normalize accepts or rejects from typed
 * input, which hosts count as a company host, and how a URL's host is read and matched for HTTPS.
 */
package com.ralranor.crmcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostRulesTest {

    @Test
    public void normalizeTurnsWhatWasTypedIntoAHost() {
        // A single label is trimmed, lower-cased and placed under the base host; a full domain
        // keeps its own name and loses scheme, trailing dot, path, query and fragment.
        assertEquals("acme.tenantgrid.example", HostRules.normalize(" Acme "));
        assertEquals("demoportal.tenantgrid.example", HostRules.normalize("demoportal"));
        assertEquals("crm.example.com", HostRules.normalize("HTTPS://CRM.example.com./leads?x=1#top"));
        // Rejected: null, blank, local names, an IP address, user info, a port, a space, a leading
        // hyphen and an all-digit last label.
        for (String bad : new String[]{null, " ", "localhost", "box.local", "x.localhost", "192.168.1.10",
                "user@crm.example.com", "crm.example.com:8080", "crm example.com", "-acme", "crm.example.123"}) {
            assertNull(bad, HostRules.normalize(bad));
        }
    }

    @Test
    public void companyHostsAreValidUnreservedLabelsUnderTheBaseHost() {
        assertTrue(HostRules.isCompanyHost("acme.tenantgrid.example"));
        // Only one lower-case label directly under the base host counts; the base itself, www,
        // deeper names, other domains and a name missing the dot do not.
        for (String no : new String[]{null, "tenantgrid.example", "www.tenantgrid.example", "a.b.tenantgrid.example",
                "Acme.tenantgrid.example", "acme.other.example", "acmetenantgrid.example"}) {
            assertFalse(no, HostRules.isCompanyHost(no));
        }
    }

    @Test
    public void urlsGiveTheirLowerCaseHostAndHttpsMustMatchIt() {
        assertEquals("acme.tenantgrid.example", HostRules.hostOfUrl(" https://ACME.tenantgrid.example/x "));
        // A relative path has no host, so null.
        assertNull(HostRules.hostOfUrl("/leads/7"));
        assertNull(HostRules.hostOfUrl("https://bad host/"));
        // Scheme and host compare without case, and surrounding spaces are ignored.
        assertTrue(HostRules.isHttpsOnHost(" HTTPS://acme.tenantgrid.example/x", "ACME.tenantgrid.example"));
        assertFalse(HostRules.isHttpsOnHost("http://acme.tenantgrid.example/", "acme.tenantgrid.example"));
        assertFalse(HostRules.isHttpsOnHost("https://other.example/", "acme.tenantgrid.example"));
        assertFalse(HostRules.isHttpsOnHost(null, "acme.tenantgrid.example"));
    }
}
