package com.fenlerel.text;

/**
 * Receives what StreamDecoder reads: elements, attributes and text.
 */
public interface TokenHandler {
    /**
     * What an application-class tag of this kind stands for, or null to pass its content on as
     * text.
     */
    StreamDecoder.Code codeFor(int kind);

    void startElement(int type);

    void endElement(int type);

    void attribute(int slot, byte[] b, int off, int len);

    /**
     * One piece of text may arrive in several calls; join the bytes before decoding UTF-8.
     */
    void characters(byte[] b, int off, int len);
}
