/*
 * Points AbstractInstrumenter's hooks at the main source set of the Maven project: its build
 * source directory, its compile source roots and the generated-sources folder under the build
 * directory. The source type it reports is main.
 */
package com.belnetra.caas.jacov.plugin.instrumenter;

import com.belnetra.caas.jacov.plugin.config.CompilerConfiguration;

import java.io.File;
import java.util.List;

/**
 * Instruments the project's main sources.
 */
public class MainInstrumenter extends AbstractInstrumenter {

	public MainInstrumenter(CompilerConfiguration configuration, String outputSourceDirectory) {
		super(configuration, outputSourceDirectory);
	}

	@Override
	protected String getSourceDirectory() {
		return getConfiguration().getProject().getBuild().getSourceDirectory();
	}

	@Override
	protected void setSourceDirectory(String sourceDirectory) {
		getConfiguration().getProject().getBuild().setSourceDirectory(sourceDirectory);
	}

	@Override
	protected List<String> getCompileSourceRoots() {
		return getConfiguration().getProject().getCompileSourceRoots();
	}

	@Override
	protected void addCompileSourceRoot(String sourceRoot) {
		// This changes the project's own list, so later plugins in this build see the new root.
		getConfiguration().getProject().addCompileSourceRoot(sourceRoot);
	}

	@Override
	protected boolean isGeneratedSourcesDirectory(String source) {
		// The test is a string prefix: with build directory /w/target,
		// /w/target/generated-sources/annotations counts as generated.
		String generatedSources = getConfiguration().getProject().getBuild().getDirectory() + File.separator + "generated-sources";
		return source.startsWith(generatedSources);
	}

	@Override
	protected String getSourceType() {
		return "main";
	}
}
