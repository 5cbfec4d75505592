/*
 * Decodes, chunk by chunk, a byte stream of nested tag-length-value records and reports them to a
 * TokenHandler as element starts and ends, attribute values and character data. A partly read
 * header (header, fill) and the stack of open records persist between decode calls, so input may
 * be split at any byte. In the header state, parseHeader reads one header and emitToken pushes a
 * Frame whose end is an absolute position in consumed; in the data state, copyData passes the
 * contents on. popFinished closes each frame ending at the current position and stops the decoder
 * when the outermost one closes. setSink installs the handler and resets all decoding state.
 */
package com.fenlerel.text;

import com.fenlerel.util.Assertions;
import java.util.Vector;

public class StreamDecoder {

    /**
     * Bytes of the header being parsed, with fill of them used. A header longer than eight bytes
     * stops decoding.
     */
    byte        header[] = new byte [8];
    int         fill;
    /**
     * Running count of bytes taken from the stream; each Frame's end is compared against it.
     */
    int         consumed;
    /**
     * Collects the contents of a kind 1 record, with textLen bytes in use.
     */
    byte        buffer[] = new byte [128];
    int         textLen;
    Vector<Frame> stack = new Vector<>();
    TokenHandler sink;
    int         state;

    private static final int STATE_HEADER  = 0;
    private static final int STATE_DATA    = 1;
    private static final int STATE_STOPPED = 2;

    private static final byte[] EMPTY_BYTES = new byte[0];

    static class Frame {
        Code    code;
        int     end;
    }

    public static class Code {
        int   value;
        int   kind;

        public Code () {
            this (0, 0);
        }

        public Code (int value, int kind) {
            this.value = value;
            this.kind  = kind;
        }
    }

    public StreamDecoder () {
    }

    public void reset () {
        if (stack != null)
            stack.removeAllElements ();
        state    = STATE_HEADER;
        textLen  = 0;
        fill     = 0;
        consumed = 0;
    }

    public void setSink (TokenHandler s) {
        reset ();
        sink = s;
    }

    public boolean decode (byte input[]) {
        return decode (input, input.length);
    }

    /**
     * Returns true while records are still open. After the outermost record closes or a header
     * overflows, it resets and returns false, and any later bytes in input are ignored.
     */
    public boolean decode (byte input[], int len) {
    	boolean rc = false;
        int i = 0;
        while (i < len) {
            switch (state) {
            case STATE_HEADER:
                i += parseHeader (input, len, i);
                break;
            case STATE_DATA:
                i += copyData (input, len, i);
                break;
            case STATE_STOPPED:
                reset ();
                return rc;
            default:
                Assertions.check (false);
            }
        }
        if (STATE_STOPPED == state) {
            reset ();
        } else {
            rc = true;
        }
        return rc;
    }

    /*
     * A header is a tag byte (low 5 bits: kind, 0x1F means the kind follows
     * in 7-bit groups) and a length in 7-bit groups; the high bit is set on
     * every group except the last one.
     */
    int parseHeader (byte input[], int len, int off) {
        int  i = off;
        int  value;
        int  kind;
        int  j;
        while (i < len) {
            if (fill >= header.length) {
                state = STATE_STOPPED;
                return i - off;
            }
            header[fill ++] = input[i ++];
            // Example: 0x41 0x03 gives kind 1 and length 3, and 0x5F 0x81 0x02 0x04 gives kind (1
            // << 7) | 2 = 130 and length 4. While the kind or length groups are unfinished, the
            // outer loop reads another byte.
            if (fill >= 2) {
                if (0x1F == (header[0] & 0x1F)) {
                    value = 0;
                    j     = 1;
                    kind  = 0;
                    while (j < fill) {
                        kind = ((kind << 7) | (header[j] & 0x7F));
                        if ((header[j ++] & 0x80) == 0)
                            break;
                    }
                } else {
                    kind = header[0] & 0x1F;
                    value = 0;
                    j = 1;
                }
                while (j < fill) {
                    value = ((value << 7) | (header[j] & 0x7F));
                    if ((header[j] & 0x80) == 0) {
                        // consumed must include the header before emitToken, so that the frame's
                        // end lands just past the contents.
                        consumed += fill;
                        emitToken (header[0]&0xE0, kind, value);
                        fill = 0;
                        // A non-empty record without bit 0x20 has raw contents; with bit 0x20 set,
                        // its contents are parsed as further headers.
                        if (0 != value && 0 == (header[0] & 0x20))
                            state = STATE_DATA;
                        return i - off;
                    }
                    j ++;
                }
            }
        }
        return i - off;
    }

    /**
     * Takes at most the bytes left in the innermost frame and returns that count to decode.
     * Reaching the frame's end switches back to header parsing.
     */
    int copyData (byte input[], int len, int off) {
        Assertions.check (stack.size () > 0);

        Frame frame;
        int   count = len - off;
        frame = stack.lastElement ();
        if (consumed + count >= frame.end) {
            count = frame.end - consumed;
            state = STATE_HEADER;
        }
        consumed += count;
        if (sink != null) {
            // kind 1 collects its bytes until the frame ends
            if (frame.code == null ||
                frame.code.kind != 1) {
                sink.characters (input, off, count);
            } else {
                // Grows to one byte more than needed, so that popFinished can store a terminating
                // 0 after the text.
                if (buffer.length <= textLen + count) {
                    byte t[] = new byte[textLen + count + 1];
                    System.arraycopy (buffer, 0, t, 0, textLen);
                    buffer = t;
                }
                System.arraycopy (input, off, buffer, textLen, count);
                textLen += count;
            }
        }

        if (state != STATE_DATA)
            popFinished ();

        return count;
    }

    /**
     * A zero-length record is reported at once, as an empty element or an empty attribute, and may
     * close enclosing frames. Otherwise a frame ending value bytes after the header is pushed, and
     * for an element code its start is sent.
     */
    void emitToken (int type, int kind, int value) {
        Code code;

        code = lookupCode (type, kind);
        if (0 == value) {
            if (sink != null  &&  null != code) {
                if (code.kind == 0) {
                    sink.startElement (code.value);
                    sink.endElement (code.value);
                } else if (code.kind == 1) {
                    sink.attribute (code.value, EMPTY_BYTES, 0, 0);
                }
            }
            popFinished ();
        } else {
            Frame frame = new Frame ();
            frame.code = code;
            frame.end  = consumed + value;
            stack.addElement (frame);
            if (null != code && code.kind == 0) {
                sink.startElement (code.value);
            }
        }
    }

    /**
     * Closes, innermost first, every frame that ends exactly at consumed, so nested records ending
     * on the same byte close together. An empty stack means the top-level record is complete.
     */
    void popFinished () {
        while (stack.size () > 0) {
            Frame frame = stack.lastElement ();
            if (frame.end != consumed)
                break;
            if (frame.code != null) {
                switch (frame.code.kind) {
                case 0:
                    sink.endElement (frame.code.value);
                    break;
                case 1:
                    buffer[textLen] = 0;
                    sink.attribute (frame.code.value, buffer, 0, textLen);
                    textLen = 0;
                    break;
                default:
                    break;
                }
            }
            stack.removeElementAt (stack.size () - 1);
        }
        if (stack.size () == 0)
            state = STATE_STOPPED;
    }

    /**
     * Only tags whose two high bits are 01 are mapped through the sink. Other tags get no code,
     * and their raw contents go out as characters.
     */
    Code lookupCode (int type, int kind) {
        switch (type & 0xC0) {
        case 0x40:
            return sink.codeFor (kind);
        }
        return null;
    }
}
