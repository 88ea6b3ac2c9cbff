/*
 * Works out which lifecycle phases the current build will run. It asks the lifecycle executor for
 * the full execution plan of the session's requested goals, then hands that plan's mojo executions
 * to the base class to map into phase names.
 */
package com.belnetra.caas.jacov.plugin.lifecycle;

import com.google.common.collect.Iterables;

import java.util.Set;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.lifecycle.LifecycleExecutor;
import org.apache.maven.lifecycle.MavenExecutionPlan;
import org.apache.maven.project.MavenProject;

public class Maven3LifecycleAnalyzer extends MavenLifecycleAnalyzer
{
	public Maven3LifecycleAnalyzer(LifecycleExecutor lifecycleExecutor, MavenProject mavenProject, MavenSession mavenSession)
	{
		super(lifecycleExecutor, mavenProject, mavenSession);
	}

	@Override
	public boolean isCompatibleVersion()
	{
		return true;
	}

	@Override
	public Set<String> getPhasesToBeExecuted() throws Exception
	{
		// calculateExecutionPlan takes the tasks as a String array, so the session's goal list is
		// copied into one.
		String[] tasks = Iterables.toArray(mavenSession.getGoals(), String.class);
		MavenExecutionPlan plan = lifecycleExecutor.calculateExecutionPlan(mavenSession, tasks);

		return getPhasesFromMojoExecutions(plan.getMojoExecutions());
	}
}
