/*
 * Tests JavaInstrumenter end to end against LocalCaasPeer. Before each test a new peer starts,
 * writes the key file and reloads CaaSConfig, and a source tree app/p is laid down with A.java,
 * Skip.java and notes.txt; after each test the peer stops. The tests cover writing to a separate
 * output, in-place mode with its backup, options rejected before anything is written, sign-in
 * results, a key file whose checksum fails, lock files, and the command line run in a child JVM.
 */
package com.belnetra.caas.jacov.frontend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnetra.caas.config.info.CaaSConfig;
import com.belnetra.caas.config.info.exception.InvalidChecksumException;
import com.belnetra.caas.jacov.frontend.constant.JavaInstrumentStatus;
import com.belnetra.caas.jacov.frontend.data.JavaInstrumentResult;
import com.belnetra.caas.jacov.frontend.dto.WorkspaceAuthResponseDto;
import com.belnetra.caas.jacov.frontend.util.InstrumentLock;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaInstrumenterTest {
    /**
     * Instrumented copies are expected to be MARKER followed by this text, since the peer only
     * adds the marker in front.
     */
    private static final String SOURCE = "package p;\npublic class A {}\n";

    @TempDir
    Path dir;

    private LocalCaasPeer peer;
    private Path src;

    @BeforeEach
    void startPeer() throws Exception {
        peer = new LocalCaasPeer();
        src = dir.resolve("app");
        Files.createDirectories(src.resolve("p"));
        Files.writeString(src.resolve("p/A.java"), SOURCE);
        // Same text as A.java, so any difference in the output comes from the exclusion alone.
        Files.writeString(src.resolve("p/Skip.java"), SOURCE);
        // Not a Java file; it is expected to be copied unchanged and to appear in no count.
        Files.writeString(src.resolve("p/notes.txt"), "notes");
    }

    @AfterEach
    void stopPeer() {
        peer.close();
    }

    private JavaInstrumentResult instrument(JavaInstrumentOptions options) throws Exception {
        JavaInstrumenter instrumenter = new JavaInstrumenter(true);
        // Sign-in must succeed first; asserting here makes a sign-in failure show up as such
        // rather than as a failed instrumentation.
        assertTrue(instrumenter.signingByApikey().isSigned());
        return instrumenter.instrument(options);
    }

    @Test
    void writesInstrumentedCopiesAndLeavesExcludedFilesAsTheyWere() throws Exception {
        JavaInstrumentOptions options = new JavaInstrumentOptions();
        options.setSource(src.toString());
        options.setOutput(dir.resolve("out").toString());
        options.getExcludes().add("Skip.java");

        JavaInstrumentResult result = instrument(options);

        assertTrue(result.isSuccess());
        assertEquals(LocalCaasPeer.MARKER + SOURCE, Files.readString(dir.resolve("out/p/A.java")));
        assertEquals(SOURCE, Files.readString(dir.resolve("out/p/Skip.java")));
        assertEquals("notes", Files.readString(dir.resolve("out/p/notes.txt")));
        // Three files but only two counted: A succeeded and Skip was ignored.
        assertTrue(result.toString().contains("[ SUCCESS ] : 1\n[ FAILURE ] : 0\n[ IGNORE  ] : 1"));
        // Skip's result has no message of its own, so getMessage falls back to the status's fixed
        // text.
        assertTrue(result.getInstrumentResults().stream().anyMatch(r -> r.getStatus() == JavaInstrumentStatus.EXCLUDED_BY_USER
                && r.getMessage().equals(JavaInstrumentStatus.getMessage(JavaInstrumentStatus.EXCLUDED_BY_USER))));
    }

    @Test
    void inPlaceModeKeepsTheOriginalsInABackupBesideTheSource() throws Exception {
        JavaInstrumentOptions options = new JavaInstrumentOptions();
        options.setSource(src.toString());
        // Source and output are the same folder, which is in-place mode.
        options.setOutput(src.toString());

        assertTrue(instrument(options).isSuccess());

        assertEquals(LocalCaasPeer.MARKER + SOURCE, Files.readString(src.resolve("p/A.java")));
        // The backup sits beside the source folder: dir/app/p/A.java is kept as
        // dir/.cover_backup/app/p/A.java.
        assertEquals(SOURCE, Files.readString(dir.resolve(".cover_backup/app/p/A.java")));
    }

    @Test
    void invalidOptionsGiveAFailedResultAndTouchNothing() throws Exception {
        JavaInstrumentOptions missing = new JavaInstrumentOptions();
        missing.setSource(dir.resolve("nowhere").toString());
        missing.setOutput(dir.resolve("out").toString());
        JavaInstrumentOptions doubleSlash = new JavaInstrumentOptions();
        doubleSlash.setSource(src.toString());
        doubleSlash.setOutput(dir.resolve("out").toString());
        doubleSlash.setReplaceSrcDir("module//src");

        JavaInstrumentResult missingResult = instrument(missing);
        JavaInstrumentResult doubleSlashResult = instrument(doubleSlash);

        assertFalse(missingResult.isSuccess());
        assertTrue(missingResult.toString().contains("does not exist"));
        assertFalse(doubleSlashResult.isSuccess());
        assertTrue(doubleSlashResult.toString().contains("replaceSrcDir"));
        // Neither rejected run created the output folder, so options are checked before any write.
        assertFalse(Files.exists(dir.resolve("out")));
    }

    @Test
    void signingNeedsTheSessionCookieAndAnOkStatus() throws Exception {
        peer.setCookie = false;
        WorkspaceAuthResponseDto noCookie = new JavaInstrumenter(true).signingByApikey();
        peer.setCookie = true;
        // The cookie is set again, so only the 404 status makes this sign-in fail.
        peer.loginStatus = 404;
        WorkspaceAuthResponseDto refused = new JavaInstrumenter(true).signingByApikey();

        assertFalse(noCookie.isSigned());
        assertTrue(noCookie.getMessage().contains("Cookie is empty"));
        assertFalse(refused.isSigned());
        // The message is expected to carry both the HTTP status and the error code the peer sent
        // as its body.
        assertTrue(refused.getMessage().contains("StatusCode: 404, ErrorCode: AUTH-TOKEN-LOGIN-WORKSPACE-NOT-FOUND"));
    }

    @Test
    void aSignInResultReadsBackFromItsJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        WorkspaceAuthResponseDto signed = new JavaInstrumenter(true).signingByApikey();

        // Written and read with a plain ObjectMapper, so the DTO must round-trip through Jackson's
        // defaults.
        WorkspaceAuthResponseDto read = mapper.readValue(mapper.writeValueAsString(signed), WorkspaceAuthResponseDto.class);

        assertTrue(read.isSigned());
        assertEquals(signed.getMessage(), read.getMessage());
    }

    @Test
    void aRefusedKeyFileDoesNotReplaceTheKeyReadBefore() throws Exception {
        Path keyFile = Paths.get(System.getenv("CAAS_CONFIG_PATH"));
        // Editing the key text leaves the stored checksum stale.
        Files.writeString(keyFile, Files.readString(keyFile).replace("test-key", "edited-key"));

        assertThrows(InvalidChecksumException.class, () -> new JavaInstrumenter(true));
        // A plain getInstance still returns the key the peer loaded, so the failed read did not
        // replace it.
        assertEquals("test-key", CaaSConfig.getInstance().getApiKey());
    }

    /** The lock files this process holds open (Linux). */
    private static long openLockFiles() throws Exception {
        // Each entry of /proc/self/fd is a link to a file this process holds open.
        try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
            return files.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith(".cvlock");
                } catch (IOException e) {
                    // A descriptor that closes during the walk cannot be read and is not counted.
                    return false;
                }
            }).count();
        }
    }

    @Test
    void theLockClosesItsFileWhenReleasedOrRefused() throws Exception {
        String path = src.resolve("p/A.java").toString();
        // The baseline is taken first, so lock files held elsewhere in the process do not skew the
        // comparison.
        long open = openLockFiles();

        assertTrue(InstrumentLock.lock(path));
        // A second lock on a held path is refused, and that attempt must not leave a file open
        // either.
        assertFalse(InstrumentLock.lock(path));
        InstrumentLock.release(path);

        // Returning to the baseline means both the refused attempt and the release closed their
        // files.
        assertEquals(open, openLockFiles());
    }

    /** Runs the command line in its own JVM; it reads the key file the peer wrote. */
    private static String commandLine(String... args) throws Exception {
        // Same java binary and class path as this test. The child inherits the environment, so it
        // reads the key file at CAAS_CONFIG_PATH that the peer wrote.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), JavaInstrumenter.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Standard error is merged in and read to the end before waitFor, so a child that prints a
        // lot cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        return "exit " + process.waitFor() + ": " + output;
    }

    @Test
    void theCommandLineStopsOnAMissingSourceAndPrintsAFailedResult() throws Exception {
        String missing = commandLine("--source", dir.resolve("nowhere").toString());
        String doubleSlash = commandLine("--source", src.toString(), "--output", dir.resolve("out").toString(),
                "--replaceSrcDir", "module//src");

        // The output is passed as the assertion message, so a failure shows what the child
        // printed.
        assertTrue(missing.startsWith("exit 1: error : \"" + dir.resolve("nowhere") + "\" does not exist"), missing);
        assertTrue(doubleSlash.startsWith("exit 1: "), doubleSlash);
        assertTrue(doubleSlash.contains("[JACOV ERROR] : The 'replaceSrcDir' option cannot contain"), doubleSlash);
        assertFalse(Files.exists(dir.resolve("out")));
    }
}
