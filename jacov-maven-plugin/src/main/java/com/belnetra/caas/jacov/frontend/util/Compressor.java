/*
 * Gzips a whole byte array in memory and returns the result.
 */
package com.belnetra.caas.jacov.frontend.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Packs a source before it is sent for instrumentation.
 */
public class Compressor {
    public static byte[] packRaw(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }
}
