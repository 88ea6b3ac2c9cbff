/*
 * Static helpers that write a classpath resource or any input stream to a file, creating the
 * parent directories first, plus a check for whether a source-directory setting still holds its
 * placeholder default.
 */
package com.belnetra.caas.jacov.plugin.utils;

import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JacovMavenPluginUtils
{
	public static final String REPLACE_STR_DIR_DEFAULT = "$QS_COVER_REPLACE_SRC_DIR$";

	public static void inputStreamToFile(InputStream in, File outFile) throws IOException
	{
		OutputStream out = null;
		File parentDir = outFile.getParentFile();
		if (parentDir != null)
		{
			parentDir.mkdirs();
		}

		try
		{
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			ByteStreams.copy(in, out);
		}
		finally
		{
			// The caller's input stream is closed here too, whether or not the copy succeeds.
			closeStream(in);
			closeStream(out);
		}
	}

	public static void resourceToFile(ClassLoader classLoader, String resourcePath, File outputFile) throws IOException
	{
		InputStream res = classLoader.getResourceAsStream(resourcePath);

		// A missing resource yields null, which is reported as an IOException naming the path.
		if (res == null)
		{
			throw new IOException("Resource not found: " + resourcePath);
		}

		inputStreamToFile(res, outputFile);
	}

	public static void closeStream(Closeable stream) throws IOException
	{
		if (stream != null)
		{
			stream.close();
		}
	}

	public static boolean isDefaultReplaceSrcDirValue(String replaceSrcDir)
	{
		// The constant is the receiver, so a null argument returns false.
		return REPLACE_STR_DIR_DEFAULT.equals(replaceSrcDir);
	}
}
