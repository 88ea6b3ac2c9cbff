/*
 * Runs as a Maven goal, by default in process-sources. It first asks Maven3LifecycleAnalyzer which
 * phases this build will run and does nothing unless compile is one of them. Otherwise it hands
 * itself, as the CompilerConfiguration, and the output directory to a MainInstrumenter, which
 * instruments the sources and then redirects the source directories. The getters pass the injected
 * parameters on to the instrumenter.
 */
package com.belnetra.caas.jacov.plugin;

import com.belnetra.caas.jacov.plugin.config.CompilerConfiguration;
import com.belnetra.caas.jacov.plugin.instrumenter.AbstractInstrumenter;
import com.belnetra.caas.jacov.plugin.instrumenter.MainInstrumenter;
import com.belnetra.caas.jacov.plugin.internal.AbstractJacovMojo;
import com.belnetra.caas.jacov.plugin.lifecycle.Maven3LifecycleAnalyzer;
import com.belnetra.caas.jacov.plugin.utils.JacovMavenPluginUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.lifecycle.LifecycleExecutor;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Instruments the main sources before compile and points the compile source roots at the
 * instrumented copies.
 */
@Mojo(
        name = "instrument",
        defaultPhase = LifecyclePhase.PROCESS_SOURCES
)
public class JacovInstrumentMojo extends AbstractJacovMojo implements CompilerConfiguration {
    /**
     * Compared with the phase names that the analyzer returns.
     */
    private static final String COMPILE_PHASE = "compile";

    /**
     * Empty unless set by property or in the POM; like excludes, it is passed on unchanged through
     * its getter.
     */
    @Parameter(property = "maven.jacov.instrument.includes")
    protected Set<String> includes = new HashSet<String>();

    @Parameter(property = "maven.jacov.instrument.excludes")
    protected Set<String> excludes = new HashSet<String>();

    @Parameter(property = "maven.jacov.instrument.includesAllSourceRoots", defaultValue = "false")
    protected boolean includesAllSourceRoots;

    @Parameter(property = "maven.jacov.instrument.jdk")
    protected String jdk;

    @Parameter(property = "maven.jacov.instrument.copyExcludedFiles", defaultValue = "true")
    protected boolean copyExcludedFiles;

    @Parameter(property = "maven.jacov.instrument.replaceSrcDir", defaultValue = JacovMavenPluginUtils.REPLACE_STR_DIR_DEFAULT)
    protected String replaceSrcDir;

    /**
     * Injected read-only; the analyzer needs it together with the project and the lifecycle
     * executor.
     */
    @Parameter(defaultValue = "${session}", readonly = true, required = true)
    protected MavenSession session;

    @Component
    protected LifecycleExecutor lifecycleExecutor;

    @Override
    public void execute() throws MojoExecutionException {
        Set<String> phases;
        try {
            // Any failure of the analyzer stops the build with a MojoExecutionException rather
            // than guessing the phases.
            phases = new Maven3LifecycleAnalyzer(lifecycleExecutor, project, session).getPhasesToBeExecuted();
        } catch (Exception e) {
            throw new MojoExecutionException("COVER(Jacov): could not tell the phases of this build", e);
        }
        // For example, mvn process-sources runs this goal but not compile, so the sources stay as
        // they are.
        if (!phases.contains(COMPILE_PHASE)) {
            getLog().info("COVER(Jacov): instrumentation is skipped, the build does not compile.");
            return;
        }

        AbstractInstrumenter instrumenter = new MainInstrumenter(this, jacovOutputDirectory);
        instrumenter.instrument();
        // Runs after instrument, so an exception from instrument leaves the source roots as they
        // were.
        instrumenter.redirectSourceDirectories();
    }

    @Override
    public Set<String> getIncludes() {
        return includes;
    }

    @Override
    public Set<String> getExcludes() {
        return excludes;
    }

    @Override
    public boolean isIncludesAllSourceRoots() {
        return includesAllSourceRoots;
    }

    @Override
    public String getJdk() {
        return jdk;
    }

    @Override
    public boolean isCopyExcludedFiles() {
        return copyExcludedFiles;
    }

    @Override
    public String getReplaceSrcDir() {
        return replaceSrcDir;
    }
}
