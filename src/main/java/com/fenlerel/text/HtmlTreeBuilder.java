/*
 * Receives element, attribute and text events from the StreamDecoder set up in parse and turns
 * them into a tree, tracking the open element in current. Text bytes are buffered and become a
 * text node of the open element only when an element starts or ends.
 */
package com.fenlerel.text;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds an HtmlNode tree from a decoded article. Tag kinds 0..26 are element types (see
 * HtmlNode.tagName); kinds 32..38 are the attribute slots 0..6 of the enclosing element.
 */
public class HtmlTreeBuilder implements TokenHandler {
    public static final int ATTRIBUTE_KIND = 32;

    private HtmlNode root;
    private HtmlNode current;
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();

    /**
     * Decodes one article document.
     */
    public static HtmlNode parse(byte[] document) {
        HtmlTreeBuilder builder = new HtmlTreeBuilder();
        StreamDecoder decoder = new StreamDecoder();
        decoder.setSink(builder);
        decoder.decode(document);
        return builder.getRoot();
    }

    public HtmlNode getRoot() {
        return root;
    }

    @Override
    public StreamDecoder.Code codeFor(int kind) {
        // Element kinds map to a code of their own kind and 0, attribute kinds to their slot and
        // 1, so kind 34 becomes slot 2; other kinds give null.
        if (kind <= 26) {
            return new StreamDecoder.Code(kind, 0);
        }
        if (kind >= ATTRIBUTE_KIND && kind < ATTRIBUTE_KIND + 7) {
            return new StreamDecoder.Code(kind - ATTRIBUTE_KIND, 1);
        }
        return null;
    }

    @Override
    public void startElement(int type) {
        flushText();
        // The first element becomes the root; later ones are added as children of the open element
        // and become open in turn.
        if (current == null) {
            root = current = HtmlNode.create(type);
        } else {
            current = current.addChildOfType(type);
        }
    }

    @Override
    public void endElement(int type) {
        flushText();
        if (current != null) {
            current = current.getParent();
        }
    }

    @Override
    public void attribute(int slot, byte[] b, int off, int len) {
        if (current != null) {
            current.setAttribute(slot, new String(b, off, len, StandardCharsets.UTF_8));
        }
    }

    @Override
    public void characters(byte[] b, int off, int len) {
        // Kept until the element ends, so characters split across chunks decode whole.
        text.write(b, off, len);
    }

    private void flushText() {
        if (text.size() > 0 && current != null) {
            String s = new String(text.toByteArray(), StandardCharsets.UTF_8);
            HtmlNode last = current.getLastChild();
            // Text is appended to the open element's last child when that is already a text node,
            // type 1; otherwise a new text node is added.
            if (last == null || last.getType() != 1) {
                last = current.addChildOfType(1);
            }
            last.appendText(s);
        }
        // The buffer is emptied even when no element is open, so such text is dropped.
        text.reset();
    }
}
