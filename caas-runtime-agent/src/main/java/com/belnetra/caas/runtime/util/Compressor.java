/*
 * Gzips a whole byte array in memory and returns the compressed bytes.
 */
package com.belnetra.caas.runtime.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Packs the execution data before it is uploaded.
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
