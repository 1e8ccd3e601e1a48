/*
 * Checks Outline on a hand-built widget tree, with no running program: how nativeTree renders the
 * tree as lines of uid, class and text, and how a uid splits back into toolkit and path.
 */
package com.bratavan.knime.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The outline of a native window: its uids are the widgets' paths, which knime_ui_act routes back by prefix. */
class OutlineTest {

    @Test
    void eachShownWidgetGetsItsPathAsUidBareContainersGiveWayAndHiddenOnesDrop() {
        // The Composite has no text and gives no line, so its children sit one level under the
        // shell. The Text with visible false gives no line, and the Label loses its &.
        final Map<String, Object> shell = Map.of("path", "2", "class", "Shell", "text", "Dialog", "children",
            List.of(Map.of("path", "2/0", "class", "Composite", "children", List.of(
                Map.of("path", "2/0/0", "class", "Label", "text", "&Name"),
                Map.of("path", "2/0/1", "class", "Combo", "text", "b", "items", List.of("a", "b"), "selectedIndex", 1),
                Map.of("path", "2/0/2", "class", "Button", "selected", true),
                Map.of("path", "2/0/3", "class", "Text", "text", "hidden", "visible", false)))));
        assertEquals("uid=s:2 Shell \"Dialog\"\n  uid=s:2/0/0 Label \"Name\"\n"
            + "  uid=s:2/0/1 Combo \"b\" options=[\"a\",\"b\"] selectedIndex=1\n  uid=s:2/0/2 Button selected",
            Outline.nativeTree(shell, "swt"));
        // The s: prefix maps to swt and j: to swing. A uid with neither prefix, such as e12, maps
        // to page.
        assertEquals(List.of("swt", "2/0/1"), List.of(Outline.toolkit("s:2/0/1"), Outline.path("s:2/0/1")));
        assertEquals(List.of("swing", "0/1"), List.of(Outline.toolkit("j:0/1"), Outline.path("j:0/1")));
        assertEquals("page", Outline.toolkit("e12"));
    }
}
