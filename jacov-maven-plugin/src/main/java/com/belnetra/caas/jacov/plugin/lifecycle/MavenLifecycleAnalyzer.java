/*
 * Base for lifecycle analyzers. It keeps the executor, project and session for subclasses, which
 * say whether they suit the running Maven and list the phases a build will run.
 */
package com.belnetra.caas.jacov.plugin.lifecycle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.lifecycle.LifecycleExecutor;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;

public abstract class MavenLifecycleAnalyzer
{
	protected LifecycleExecutor lifecycleExecutor;
	protected MavenProject mavenProject;
	protected MavenSession mavenSession;

	public MavenLifecycleAnalyzer(LifecycleExecutor lifecycleExecutor, MavenProject mavenProject, MavenSession mavenSession)
	{
		this.lifecycleExecutor = lifecycleExecutor;
		this.mavenProject = mavenProject;
		this.mavenSession = mavenSession;
	}

	public abstract boolean isCompatibleVersion();

	public abstract Set<String> getPhasesToBeExecuted() throws Exception;

	/**
	 * The lifecycle phases the given executions are bound to.
	 */
	protected Set<String> getPhasesFromMojoExecutions(List<MojoExecution> mojoExecutions)
	{
		// A set, so several executions bound to one phase give one entry; an empty list gives an
		// empty set, and order is not kept.
		Set<String> phases = new HashSet<String>();
		for (MojoExecution mojoExecution : mojoExecutions)
		{
			phases.add(mojoExecution.getLifecyclePhase());
		}
		return phases;
	}
}
