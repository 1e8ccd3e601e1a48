/*
 * Holds one attached browser page at a time in the static current and speaks CDP to it through
 * Chromium. get resolves a target, or the modern UI when the id is null, loading it if needed. It
 * replaces current whenever the target changes or has closed. read renders the accessibility tree
 * through Outline.page and stores the uid map. click, hover, fill and select then resolve those
 * uids to backend node ids, so a read must come before any interaction, and each read invalidates
 * the older uids. Most interactions end with a fixed SETTLE_MS pause.
 */
package com.bratavan.knime.mcp;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of the runtime's Chromium - the modern UI or another window - and
 * its conversation over raw CDP.
 */
final class Page {

    /** Time for a click handler to repaint before the next read looks. */
    private static final long SETTLE_MS = 400L;

    /**
     * Shared across callers; the static synchronized methods read and replace it.
     */
    private static Page current;

    private final Object browser;
    private final String targetId;
    private final boolean main;
    /**
     * Set by close or by send once the target is gone, and never reset; a closed Page is replaced
     * on the next get.
     */
    private volatile boolean closed;
    /**
     * Empty until the first read; each read replaces the whole map.
     */
    private Map<String, Integer> uids = Map.of();

    private Page(Object browser, String targetId, boolean main) throws Exception {
        this.browser = browser;
        this.targetId = targetId;
        this.main = main;
        // These domains are enabled before anything else is sent. If any call throws, the
        // constructor fails and get leaves current null.
        for (String domain : List.of("DOM", "Accessibility", "Page", "Runtime")) {
            send(domain + ".enable", Map.of());
        }
        // Let the page behave as focused even when its window is not.
        send("Emulation.setFocusEmulationEnabled", Map.of("enabled", true));
    }

    /** Sends on this page; fails once the page is gone. */
    Map<?, ?> send(String method, Map<String, Object> params) throws Exception {
        // Fails when the flag is already set or when Chromium.browser returns null for this
        // target, and marks the page closed, so later calls fail at once.
        if (closed || Chromium.browser(targetId) == null) {
            closed = true;
            throw new IllegalStateException("The page closed; knime_ui windows lists what is open.");
        }
        return Chromium.send(browser, method, params);
    }

    /** The page targets of the runtime's CDP port. */
    static List<Map<?, ?>> targets() throws Exception {
        return Chromium.targets();
    }

    /** The modern UI, told apart from other pages by its URL. */
    static boolean isMain(Map<?, ?> target) {
        return String.valueOf(target.get("url")).contains("org.knime.ui");
    }

    /** The page a call speaks to: null names the modern UI, loading it when no
     * page shows it yet; anything else names a page by its target id. */
    static synchronized Page get(String targetId) throws Exception {
        List<Map<?, ?>> targets = targets();
        // Only a request for the modern UI (a null id) may trigger loading it.
        if (targetId == null && noMainPage(targets)) {
            targets = loadModernUi(targets);
        }
        Map<?, ?> target = null;
        for (Map<?, ?> t : targets) {
            // When several targets match, the last one wins.
            if (targetId == null ? isMain(t) : targetId.equals(t.get("id"))) {
                target = t;
            }
        }
        if (target == null && targetId == null && !targets.isEmpty()) {
            target = targets.get(0); // no page with the modern UI's url: fall back to the first one
        }
        if (target == null) {
            throw new IllegalStateException(targetId == null
                ? "The modern UI has no page open."
                : "No page " + targetId + "; knime_ui windows lists what is open.");
        }
        String id = String.valueOf(target.get("id"));
        // Dropping the old page only sets its flag; nothing is sent to detach it.
        if (current != null && (current.closed || !current.targetId.equals(id))) {
            current.close();
            current = null;
        }
        if (current == null) {
            Object browser = Chromium.browser(id);
            if (browser == null) {
                throw new IllegalStateException("The page closed; knime_ui windows lists what is open.");
            }
            // The constructor performs the domain-enable calls described above, so it is run only
            // when no live page for this id exists.
            current = new Page(browser, id, isMain(target));
        }
        return current;
    }

    private static boolean noMainPage(List<Map<?, ?>> targets) {
        return targets.stream().noneMatch(Page::isMain);
    }

    /** Waits for the modern UI to show up; if it still has not, asks eclipse to
     * load it and polls for up to half a minute. */
    private static List<Map<?, ?>> loadModernUi(List<Map<?, ?>> blank) throws Exception {
        if (blank.isEmpty()) {
            // With no targets at all there is nothing to wait for, and the empty list goes back to
            // get, which then throws.
            return blank; // no pages at all
        }
        // A fixed 4 s grace period comes first. If the UI is still missing and
        // EclipseInspector.loadModernUi returns true, up to 60 polls of 500 ms follow, about 30 s.
        // The list returned may still lack the UI, and get then falls back to the first target.
        Thread.sleep(4000);
        List<Map<?, ?>> targets = targets();
        if (noMainPage(targets) && EclipseInspector.loadModernUi()) {
            for (int i = 0; i < 60 && noMainPage(targets); i++) {
                Thread.sleep(500);
                targets = targets();
            }
        }
        return targets;
    }

    /** The page the last read touched - interactions and evaluate act on it. */
    static synchronized Page lastRead() throws Exception {
        // Reuses the live current page; otherwise it resolves the modern UI just as get(null)
        // does.
        return current != null && !current.closed ? current : get(null);
    }

    boolean isMain() {
        return main;
    }

    /** Detaches from the current page; reading again attaches fresh. */
    static synchronized void disconnect() {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    private void close() {
        closed = true;
    }

    private static void settle() throws InterruptedException {
        // A fixed sleep; it does not wait on any page event.
        Thread.sleep(SETTLE_MS);
    }

    // ----- Reading ------------------------------------------------------------

    /** A condensed accessibility outline, minting fresh uids for later clicks. */
    String read(int maxChars) throws Exception {
        Map<?, ?> tree = send("Accessibility.getFullAXTree", Map.of());
        List<?> nodes = tree.get("nodes") instanceof List<?> n ? n : List.of();

        // Uids carry the prefix "e" (e1, e2, ...). Storing the map here makes every uid from an
        // earlier read unknown to backendId.
        Outline.PageOutline outline = Outline.page(nodes, "e");
        this.uids = outline.uids();

        Map<?, ?> info = info();
        String header = "Page: " + info.get("title") + " (" + info.get("url") + ")\n";
        String text = outline.text();
        // Only the outline counts toward maxChars; the header is extra. With maxChars 1000 and a
        // 1500-character outline, the first 1000 characters are kept, possibly cutting a line, and
        // the note is appended.
        return header + (text.length() > maxChars
            ? text.substring(0, maxChars) + "\n… truncated at " + maxChars + " characters"
            : text);
    }

    private Map<?, ?> info() throws Exception {
        for (Map<?, ?> t : targets()) {
            if (targetId.equals(t.get("id"))) {
                return t;
            }
        }
        // A target that is no longer listed gives "?" for both title and url rather than failing
        // the read.
        return Map.of("title", "?", "url", "?");
    }

    private int backendId(String uid) {
        Integer id = uids.get(uid);
        if (id == null) {
            // Any uid not minted by the latest read of this page ends up here, including native
            // "s:" and "j:" uids.
            throw new IllegalArgumentException("Unknown uid \"" + uid
                + "\". Read the window again with knime_ui; uids are only valid for the latest read.");
        }
        return id;
    }

    byte[] screenshot(int maxWidth) throws Exception {
        Map<?, ?> metrics = send("Page.getLayoutMetrics", Map.of());
        Map<?, ?> vp = (Map<?, ?>) metrics.get("cssVisualViewport");
        double w = ((Number) vp.get("clientWidth")).doubleValue();
        double h = ((Number) vp.get("clientHeight")).doubleValue();

        Map<String, Object> clip = new LinkedHashMap<>();
        clip.put("x", 0);
        clip.put("y", 0);
        clip.put("width", w);
        clip.put("height", h);
        // The scale never exceeds 1. A viewport 1600 wide with maxWidth 800 is captured at 0.5,
        // while narrower viewports keep their full size.
        clip.put("scale", Math.min(1d, maxWidth / w));

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("format", "jpeg");
        params.put("quality", 70);
        params.put("clip", clip);

        Map<?, ?> shot = send("Page.captureScreenshot", params);
        // CDP returns the JPEG as base64 in "data"; the decoded bytes are returned.
        return Base64.getDecoder().decode(String.valueOf(shot.get("data")));
    }

    /** Centre of the node, scrolled into view first, plus the width and
     * height of its content quad. */
    private double[] center(String uid) throws Exception {
        int backendNodeId = backendId(uid);
        try {
            // Only an IllegalStateException from the scroll is swallowed; other exceptions
            // propagate.
            send("DOM.scrollIntoViewIfNeeded", Map.of("backendNodeId", backendNodeId));
        } catch (IllegalStateException e) {
            // Not every node is scrollable - best effort only.
        }
        Map<?, ?> box = (Map<?, ?>) send("DOM.getBoxModel", Map.of("backendNodeId", backendNodeId)).get("model");
        List<?> quad = (List<?>) box.get("content");
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        // The content quad holds four x,y corners in eight numbers, and their bounding box is
        // taken. Corners (10,20),(50,20),(50,40),(10,40) give centre (30,30) and size 40 by 20.
        for (int i = 0; i < 8; i += 2) {
            double x = ((Number) quad.get(i)).doubleValue();
            double y = ((Number) quad.get(i + 1)).doubleValue();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        return new double[] {
            (minX + maxX) / 2, (minY + maxY) / 2, maxX - minX, maxY - minY };
    }

    private void mouse(String type, double[] at, String button, int clickCount) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("x", at[0]);
        m.put("y", at[1]);
        // Plain moves carry no button or clickCount; presses and releases carry both.
        if (button != null) {
            m.put("button", button);
            m.put("clickCount", clickCount);
        }
        send("Input.dispatchMouseEvent", m);
    }

    void click(String uid, boolean doubleClick, String button) throws Exception {
        double[] c = center(uid);
        // This path applies only to single non-right clicks on nodes under 3 px in either
        // dimension, such as a 1 by 1 checkbox.
        if (!doubleClick && !"right".equals(button) && (c[2] < 3 || c[3] < 3)) {
            // A node too small to hit with the mouse (e.g. a hidden input behind
            // its styled replacement) is clicked in the page instead, through
            // its label when it has one.
            callOn(uid,
                "function () { ((this.labels && this.labels[0]) || this).click(); }", List.of());
            settle();
            return;
        }
        // The pointer moves to the centre first, so hover handlers see it before the press.
        mouse("mouseMoved", c, null, 0);
        // A double click sends two press/release pairs with clickCount 1 and then 2.
        for (int n = 1; n <= (doubleClick ? 2 : 1); n++) {
            mouse("mousePressed", c, button, n);
            mouse("mouseReleased", c, button, n);
        }
        settle();
    }

    void hover(String uid) throws Exception {
        mouse("mouseMoved", center(uid), null, 0);
    }

    // ----- Element operations --------------------------------------------------

    private String objectId(String uid) throws Exception {
        // Turns the backend node id behind the uid into a remote object id for
        // Runtime.callFunctionOn.
        Map<?, ?> resolved = send("DOM.resolveNode", Map.of("backendNodeId", backendId(uid)));
        return String.valueOf(((Map<?, ?>) resolved.get("object")).get("objectId"));
    }

    private Object callOn(String uid, String function, List<Object> args) throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("objectId", objectId(uid));
        params.put("functionDeclaration", function);
        params.put("returnByValue", true);
        List<Object> arguments = new ArrayList<>();
        // Each argument is wrapped as {"value": a}. With returnByValue, the result comes back as a
        // JSON value rather than a remote reference.
        args.forEach(a -> arguments.add(Map.of("value", a)));
        params.put("arguments", arguments);
        Map<?, ?> result = send("Runtime.callFunctionOn", params);
        failOnException(result);
        return ((Map<?, ?>) result.get("result")).get("value");
    }

    private static void failOnException(Map<?, ?> result) {
        if (result.get("exceptionDetails") instanceof Map<?, ?> details) {
            Object exception = details.get("exception");
            String text = exception instanceof Map<?, ?> ex && ex.get("description") != null
                ? String.valueOf(ex.get("description"))
                : String.valueOf(details.get("text"));
            // The exception description is preferred over the details text. Only its first line is
            // kept, with a leading "Error: " removed, so a script's Error('No option 5') surfaces
            // as "No option 5".
            throw new IllegalArgumentException(text.split("\n")[0].replaceFirst("^Error: ", ""));
        }
    }

    /** Focuses the element and selects its content, then replaces it with the
     * text - or deletes it when the text is empty. */
    void fill(String uid, String text) throws Exception {
        // select() covers inputs and textareas; other focusable content falls back to
        // execCommand('selectAll'). The insertText or Delete that follows then replaces or removes
        // the selection.
        callOn(uid,
            "function () { this.focus(); if (typeof this.select === 'function') { this.select(); } "
                + "else { document.execCommand('selectAll'); } }", List.of());
        if (text.isEmpty()) {
            pressKey("Delete");
        } else {
            send("Input.insertText", Map.of("text", text));
        }
        settle();
    }

    /** Types into the focused element. */
    void type(String text) throws Exception {
        // Nothing is focused first; the text goes wherever focus already is.
        send("Input.insertText", Map.of("text", text));
        settle();
    }

    /** Chooses by index: native selects set and fire events, anything else
     * clicks the i-th option, tab, row or list entry inside the element. */
    String select(String uid, int index) throws Exception {
        // Native SELECT elements are set by index and fire bubbling input and change events. Other
        // elements click the index-th matching descendant, in document order. An out-of-range
        // index throws an Error listing the valid entries, which callOn surfaces as
        // IllegalArgumentException.
        Object chosen = callOn(uid,
            "function (index) {"
                + " if (this.tagName === 'SELECT') {"
                + "  if (index < 0 || index >= this.options.length) { throw new Error("
                + "'No option ' + index + '. Options: ' + [...this.options].map((o, i) => i + '=' + o.text).join(' ')); }"
                + "  this.selectedIndex = index;"
                + "  this.dispatchEvent(new Event('input', { bubbles: true }));"
                + "  this.dispatchEvent(new Event('change', { bubbles: true }));"
                + "  return this.options[index].text; }"
                + " const items = [...this.querySelectorAll('option, [role=option], [role=tab], [role=row], [role=listitem], li')];"
                + " if (index < 0 || index >= items.length) { throw new Error("
                + "'No entry ' + index + '. Entries: ' + items.map((o, i) => i + '=' + o.textContent.trim()).join(' ')); }"
                + " items[index].click(); return items[index].textContent.trim(); }",
            List.of(index));
        settle();
        return String.valueOf(chosen);
    }

    /** Presses and releases one key, with modifiers, as parsed from the spec. */
    void pressKey(String spec) throws Exception {
        Keys.Key key = Keys.parse(spec);
        // rawKeyDown for named keys, keyDown when text must be produced.
        Map<String, Object> down = new LinkedHashMap<>(key.event());
        // "keyDown" is used when the event carries text and "rawKeyDown" otherwise.
        down.put("type", key.event().containsKey("text") ? "keyDown" : "rawKeyDown");
        down.put("modifiers", key.modifiers());
        send("Input.dispatchKeyEvent", down);
        Map<String, Object> up = new LinkedHashMap<>(key.event());
        // The key-up event carries no text, so the key produces its character only once.
        up.remove("text");
        up.put("type", "keyUp");
        up.put("modifiers", key.modifiers());
        try {
            send("Input.dispatchKeyEvent", up);
        } catch (IllegalStateException e) {
            // The key closed the page - a normal ending, not a failure.
            if (!closed) {
                throw e;
            }
            return;
        }
        // Reached only when the page is still open after the key-up.
        settle();
    }

    Object evaluate(String expression) throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("expression", expression);
        params.put("returnByValue", true);
        // awaitPromise lets async expressions resolve before the value returns; script exceptions
        // become IllegalArgumentException through failOnException.
        params.put("awaitPromise", true);
        Map<?, ?> result = send("Runtime.evaluate", params);
        failOnException(result);
        return ((Map<?, ?>) result.get("result")).get("value");
    }
}
