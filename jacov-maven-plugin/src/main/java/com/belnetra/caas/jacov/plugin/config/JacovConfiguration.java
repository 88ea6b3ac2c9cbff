package com.belnetra.caas.jacov.plugin.config;

import java.util.List;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;

/** Base interface for all plugin configurations.
 */
public interface JacovConfiguration {

	/**
	 * Gets the log.
	 * 
	 * @return the log
	 */
	public Log getLog();
	
	/**
     * Returns the reference to the current project.
     * 
     * @return the reference to the current project.
     */
	public MavenProject getProject();
	
	/** Returns the reference to the all projects.
	 * 
	 * @return the reference to the all projects.
	 */
	public List<MavenProject> getReactorProjects();
}
