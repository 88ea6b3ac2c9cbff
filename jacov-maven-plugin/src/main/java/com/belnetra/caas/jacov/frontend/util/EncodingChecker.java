package com.belnetra.caas.jacov.frontend.util;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Encoding checker
 * Uses universal-chardet.
 */
public class EncodingChecker {
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Returns a charset name that Charset.forName accepts; falls back to UTF-8 when detection
     * finds nothing or names a charset this JVM lacks.
     */
    public static String getEncoding(byte[] contents) {

        // (1) create an instance of UniversalDetector object
        UniversalDetector detector = new UniversalDetector(null);

        // (2) Feed the Detector with the input text.
        detector.handleData(contents, 0, contents.length);

        // (3) data is end.
        detector.dataEnd();

        String encoding = detector.getDetectedCharset();

        // (4) if encoding exist, then check Encoding
        if (encoding == null){
            // Short or plain ASCII input often yields no detection result, so a null here is
            // routine.
            encoding = DEFAULT_ENCODING;
        }else{
            try{
                Charset.forName(encoding);
            }catch (UnsupportedCharsetException e){
                encoding = DEFAULT_ENCODING; // set default encoding if we cannot get a valid encoding.
            }
        }

        return encoding;
    }
}
