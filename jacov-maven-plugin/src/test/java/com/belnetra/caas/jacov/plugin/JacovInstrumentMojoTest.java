/*
 * Each test builds a fresh Maven project model in a temporary directory with one source file,
 * p/A.java, and two compile roots, then gives it to a JacovInstrumentMojo and a MainInstrumenter.
 * Calls to instrument() run while a LocalCaasPeer is open. The first test checks the instrumented
 * copy and that the source directories now point at the jacov output. The other two tests check
 * that a refused sign-in and an unwritable output folder each end in MojoExecutionException.
 */
package com.belnetra.caas.jacov.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnetra.caas.jacov.frontend.LocalCaasPeer;
import com.belnetra.caas.jacov.plugin.instrumenter.MainInstrumenter;
import com.belnetra.caas.jacov.plugin.utils.JacovMavenPluginUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The instrument goal's two steps on a project model: instrument the main sources, then compile
 * the instrumented copies instead.
 */
class JacovInstrumentMojoTest {
    private static final String SOURCE = "package p;\npublic class A {}\n";

    @TempDir
    Path dir;

    private Path src;
    private Path generated;
    private String jacov;
    private MavenProject project;
    private MainInstrumenter instrumenter;

    @BeforeEach
    void project() throws Exception {
        src = dir.resolve("src/main/java");
        Files.createDirectories(src.resolve("p"));
        Files.writeString(src.resolve("p/A.java"), SOURCE);
        // This root is only registered, never created; it stands for annotation-processor output
        // that redirection must leave in place.
        generated = dir.resolve("target/generated-sources/annotations");
        jacov = dir.resolve("target/jacov").toString();
        Build build = new Build();
        build.setDirectory(dir.resolve("target").toString());
        build.setSourceDirectory(src.toString());
        Model model = new Model();
        model.setBuild(build);
        project = new MavenProject(model);
        project.addCompileSourceRoot(src.toString());
        project.addCompileSourceRoot(generated.toString());

        JacovInstrumentMojo mojo = new JacovInstrumentMojo();
        JacovCleanMojoTest.set(mojo, "project", project);
        JacovCleanMojoTest.set(mojo, "jacovOutputDirectory", jacov);
        mojo.replaceSrcDir = JacovMavenPluginUtils.REPLACE_STR_DIR_DEFAULT;
        // The instrumenter gets the mojo configured above and the same jacov path the mojo was
        // given.
        instrumenter = new MainInstrumenter(mojo, jacov);
    }

    @Test
    void compilesTheInstrumentedCopiesAndKeepsGeneratedRoots() throws Exception {
        try (LocalCaasPeer peer = new LocalCaasPeer()) {
            instrumenter.instrument();
        }
        // The peer is already closed here, so this shows that redirecting the source directories
        // needs no service.
        String oldSourceDirectory = instrumenter.redirectSourceDirectories();

        assertEquals(src.toString(), oldSourceDirectory);
        // The copy keeps the relative path p/A.java under target/jacov and holds the peer's marker
        // followed by the unchanged source text.
        assertEquals(LocalCaasPeer.MARKER + SOURCE, Files.readString(Path.of(jacov, "p/A.java")));
        assertEquals(jacov, project.getBuild().getSourceDirectory());
        // The original root is swapped for jacov at its own position (first), and the generated
        // root stays second.
        assertEquals(Arrays.asList(jacov, generated.toString()), project.getCompileSourceRoots());
    }

    @Test
    void aRefusedSignInFailsTheBuild() throws Exception {
        try (LocalCaasPeer peer = new LocalCaasPeer()) {
            // A 404 on login makes the peer refuse the sign-in, so instrument() must fail before
            // any output folder is created.
            peer.loginStatus = 404;
            assertThrows(MojoExecutionException.class, instrumenter::instrument);
        }
        assertFalse(Files.exists(Path.of(jacov)));
    }

    @Test
    void anOutputThatCannotBeWrittenFailsTheBuild() throws Exception {
        // A plain file named target blocks creating target/jacov beneath it, and the peer accepts
        // the sign-in, so the failure can only come from writing the output.
        Files.writeString(dir.resolve("target"), "a file where the build folder goes");
        try (LocalCaasPeer peer = new LocalCaasPeer()) {
            assertThrows(MojoExecutionException.class, instrumenter::instrument);
        }
    }
}
