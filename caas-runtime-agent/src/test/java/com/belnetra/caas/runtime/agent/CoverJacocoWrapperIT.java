/*
 * Starts ProbeDemo in a child JVM with the packaged agent jar and the key file from
 * LocalUploadPeer. It then checks the exit code and that exactly one upload arrived carrying
 * ProbeDemo's probes.
 */
package com.belnetra.caas.runtime.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnetra.caas.runtime.LocalUploadPeer;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * After packaging: a program run with the agent jar uploads the probes it set when it exits.
 */
class CoverJacocoWrapperIT {
	@TempDir
	Path dir;

	@Test
	void aProgramRunWithTheAgentJarUploadsItsProbesAtExit() throws Exception {
		Path keyFile = dir.resolve("certificate-key.caas");
		try (LocalUploadPeer peer = new LocalUploadPeer(keyFile)) {
			ProcessBuilder program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-javaagent:" + Paths.get("target", "cover-jacoco-wrapper.jar"),
					"-cp", Paths.get("target", "test-classes").toString(), ProbeDemo.class.getName());
			program.environment().put("CAAS_CONFIG_PATH", keyFile.toString());
			program.inheritIO();

			assertEquals(0, program.start().waitFor());

			assertEquals(1, peer.uploads.size());
			// ProbeDemo sets probes 0 and 2 of its 3.
			assertArrayEquals(new boolean[] { true, false, true }, peer.uploads.get(0).get("ProbeDemo").getProbes());
		}
	}
}
