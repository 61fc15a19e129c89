package org.test.flashtest.util;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the charset of a file's first bytes with the served universal detector.
 */
public class CharsetDetector {

    /**
     * Returns the detected charset name, or null when the detector finds none. Plain ASCII counts
     * as none: the detector names it US-ASCII, and a document kept in that charset would lose any
     * non-ASCII text typed later, so the loader's utf-8 fallback applies.
     */
    public String detectCharset(byte[] buf, int length) {
        UniversalDetector detector = new UniversalDetector();
        detector.handleData(buf, 0, length);
        detector.dataEnd();
        String charset = detector.getDetectedCharset();
        return "US-ASCII".equals(charset) ? null : charset;
    }
}
