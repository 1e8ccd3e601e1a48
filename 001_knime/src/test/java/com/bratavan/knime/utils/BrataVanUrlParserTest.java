/*
 * Parses one install link and checks its action, its percent-decoded parameters and the refusal of
 * any other scheme.
 */
package com.bratavan.knime.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URISyntaxException;

import org.junit.jupiter.api.Test;

import com.bratavan.knime.utils.BrataVanUrlParser.BrataVanUrl;

/** The install links' form: the host is the action, the query its decoded parameters; other schemes are refused. */
class BrataVanUrlParserTest {

    @Test
    void anInstallLinkGivesItsActionAndParameters() throws Exception {
        // The updateSiteUrl value is percent-encoded, so its expected value shows decoding, and
        // "a,b" shows that commas are kept; "flag" has no "=" and so is expected to give null
        // rather than an empty string.
        final BrataVanUrl url = BrataVanUrlParser
            .parseUrl("bratavan://install?updateSiteUrl=http%3A%2F%2F127.0.0.1%3A8080%2Fupdate&featureIds=a,b&flag");
        assertEquals("install", url.actionName);
        assertEquals("http://127.0.0.1:8080/update", url.getParameter("updateSiteUrl"));
        assertEquals("a,b", url.getParameter("featureIds"));
        assertNull(url.getParameter("flag"));
        assertThrows(URISyntaxException.class, () -> BrataVanUrlParser.parseUrl("https://install?featureIds=a"));
    }
}
