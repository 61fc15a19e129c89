package org.test.flashtest.util;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the charset of a file's first bytes with the served universal detector.
 */
public class CharsetDetector {

    /**
     * Returns the detected charset name, or null when the detector finds none.
     */
    public String detectCharset(byte[] buf, int length) {
        UniversalDetector detector = new UniversalDetector();
        detector.handleData(buf, 0, length);
        detector.dataEnd();
        return detector.getDetectedCharset();
    }
}
