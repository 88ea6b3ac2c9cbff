/*
 * Runs coverage instrumentation over one source directory of the current project and then points
 * the project's compile source roots at the instrumented copy. instrument builds
 * JavaInstrumentOptions from the shared CompilerConfiguration, signs in by API key, and writes the
 * instrumented sources to outputSourceDirectory. redirectSourceDirectories then swaps the source
 * directory for that output directory and rebuilds the compile source roots. Subclasses supply the
 * directory, the root list and the generated-source test, so one class serves each kind of source.
 */
package com.belnetra.caas.jacov.plugin.instrumenter;

import com.belnetra.caas.config.info.exception.InvalidChecksumException;
import com.belnetra.caas.config.info.exception.NotFoundCaaSConfigException;
import com.belnetra.caas.jacov.frontend.JavaInstrumentOptions;
import com.belnetra.caas.jacov.frontend.JavaInstrumenter;
import com.belnetra.caas.jacov.frontend.data.JavaInstrumentResult;
import com.belnetra.caas.jacov.frontend.dto.WorkspaceAuthResponseDto;
import com.belnetra.caas.jacov.plugin.config.CompilerConfiguration;
import com.belnetra.caas.jacov.plugin.utils.JacovMavenPluginUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Abstract base class for source instrumenters. This contains some common methods and fields.
 */
public abstract class AbstractInstrumenter {

	protected final String TARGET = "target";
	protected final String JACOV = "jacov";

	private CompilerConfiguration configuration;
	/**
	 * Used both as the instrumenter's output path and as the target that redirectSourceDirectories
	 * switches the source directory to.
	 */
	String outputSourceDirectory;

	/**
	 * Abstract constructor
	 * 
	 * @param configuration The {@link CompilerConfiguration}
	 * @param outputSourceDirectory The directory where to store instrumented sources.
	 */
	public AbstractInstrumenter(CompilerConfiguration configuration, String outputSourceDirectory) {
		this.configuration = configuration;
		this.outputSourceDirectory = outputSourceDirectory;
	}

	/**
	 * Returns the current configuration.
	 * 
	 * @return the current configuration.
	 */
	protected CompilerConfiguration getConfiguration() {
		return configuration;
	}

    /**
     * Do the actual instrumentation.
     *
     * @throws MojoExecutionException If an error occurred during the instrumentation.
     */
    public void instrument() throws MojoExecutionException {
        try {
            JavaInstrumenter javaInstrumenter = new JavaInstrumenter();
            // When the source directory does not exist, the method returns without signing in or
            // instrumenting, and no error is raised.
            if (Files.exists(Paths.get(getSourceDirectory()))) {
            	JavaInstrumentOptions options = new JavaInstrumentOptions();
            	options.setSource(getSourceDirectory());
            	options.setOutput(outputSourceDirectory);
            	// addAll throws NullPointerException if the configuration returns a null set, so
            	// both sets must be non-null, though they may be empty.
            	options.getExcludes().addAll(configuration.getExcludes());
                options.getIncludes().addAll(configuration.getIncludes());
            	// Only a non-default replaceSrcDir is passed on; otherwise the options keep their
            	// own value.
            	if (!JacovMavenPluginUtils.isDefaultReplaceSrcDirValue(configuration.getReplaceSrcDir())) {
            		options.setReplaceSrcDir(configuration.getReplaceSrcDir());
            	}
            	// Sign-in comes before instrumentation, so a failed sign-in stops the build before
            	// any file is written; the wrapped throwable may be null.
            	WorkspaceAuthResponseDto workspaceAuthResponseDto = javaInstrumenter.signingByApikey();
            	if (!workspaceAuthResponseDto.isSigned()) {
            		configuration.getLog().error(String.format("[COVER(Jacov)] %s", workspaceAuthResponseDto.getMessage()));
            		if(workspaceAuthResponseDto.getThrowable() != null) {
            			configuration.getLog().error("[COVER(Jacov)] Exception defailt information", workspaceAuthResponseDto.getThrowable());
            		}
            		throw new MojoExecutionException("[COVER(Jacov)] Failed to authentication. Check the workspace status or modify the maven goal.", workspaceAuthResponseDto.getThrowable());
            	}
            	JavaInstrumentResult javaInstrumentResult = javaInstrumenter.instrument(options);
            	// The result reaches the build output only through its toString.
            	configuration.getLog().info(javaInstrumentResult.toString());
            }
        	
        } catch (IOException e) {
        	// Each checked failure becomes a MojoExecutionException, so the Maven build fails with
        	// a message naming its cause.
        	throw new MojoExecutionException("[COVER(Jacov)] Occured exception: I/O Exception", e);
        } catch (NotFoundCaaSConfigException e) {
        	throw new MojoExecutionException("[COVER(Jacov)] Not found authentication information", e);
		} catch (InvalidChecksumException e) {
			throw new MojoExecutionException("[COVER(Jacov)] certification-key.caas file is invalid data.", e);
		}
    }

    /**
     * Changes the source directories that are included in the compile phase to the directory with the instrumented
     * sources.
     *
     * @return The old source directory.
     */
    public String redirectSourceDirectories() {
    	return redirectSourceDirectories(outputSourceDirectory);
    }
    	
    /**
     * Returns the source directory.
     *
     * @return The source directory.
     */
    protected abstract String getSourceDirectory();
    
    /**
     * Sets the source directory.
     *
     */
    protected abstract void setSourceDirectory(String sourceDirectory);
    
    /**
     * Returns the all source directories.
     *
     * @return The all source directory
     */
    protected abstract List<String> getCompileSourceRoots();
    
    /**
     * Add the source directory.
     *
     */
    protected abstract void addCompileSourceRoot(String sourceRoot);

    /**
     * Returns whether the source is generated or not.
     *
     * @return isn't original source or not
     */
    protected abstract boolean isGeneratedSourcesDirectory(String source);

    
    /**
     * If the old directory is missing, the source directory stays unchanged, and redirected roots
     * then point back at the old directory. For example, with roots [src/main/java,
     * target/generated-sources/a], where only the second counts as generated and
     * includesAllSourceRoots is false, the new roots are [output, target/generated-sources/a].
     * With includesAllSourceRoots true, each root is replaced by the output directory, which is
     * added once per root.
     */
    private String redirectSourceDirectories(String targetDirectory) {
    	String oldSourceDirectory = getSourceDirectory();
    	if (new File(oldSourceDirectory).exists()) {
    		setSourceDirectory(targetDirectory);
    	}
    	getConfiguration().getLog().debug("Jacov " + getSourceType() + " source directories before change:");
        logSourceDirectories();
        // The roots are copied first because the live list is emptied and then refilled while the
        // loop iterates.
        List<String> sourceRoots = new ArrayList<String>(getCompileSourceRoots());
        getCompileSourceRoots().removeAll(sourceRoots);
        for (String source : sourceRoots) {
            boolean needsRedirection = getConfiguration().isIncludesAllSourceRoots()
                    || !isGeneratedSourcesDirectory(source);
            addCompileSourceRoot(needsRedirection ? getSourceDirectory() : source);
        }
        getConfiguration().getLog().debug("Jacov " + getSourceType() + " source directories after change:");
        logSourceDirectories();
        return oldSourceDirectory;
    }

    private void logSourceDirectories() {
        // The check skips the loop when debug logging is off; the headers at 223 and 232 are still
        // passed to debug, which filters them.
        if (getConfiguration().getLog().isDebugEnabled()) {
        	for (String sourceRoot : getCompileSourceRoots()) {
                getConfiguration().getLog().debug("[Jacov]  source root [" + sourceRoot + "]");
            }
        }
    }

    /**
     * Used only to label the debug messages written during redirection.
     */
    protected abstract String getSourceType();

}
