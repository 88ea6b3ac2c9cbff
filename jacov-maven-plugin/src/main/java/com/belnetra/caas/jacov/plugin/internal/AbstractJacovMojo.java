/*
 * Shared base of the Jacov goals. Maven injects the current project, the reactor's projects and
 * the Jacov output directory, and the getters expose the first two through JacovConfiguration.
 */
package com.belnetra.caas.jacov.plugin.internal;

import com.belnetra.caas.jacov.plugin.config.JacovConfiguration;

import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Base of the Jacov goals: the project, the reactor and the output directory.
 */
public abstract class AbstractJacovMojo extends AbstractMojo implements JacovConfiguration {
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    protected MavenProject project;

    @Parameter(defaultValue = "${reactorProjects}", readonly = true)
    protected List<MavenProject> reactorProjects;

    /**
     * Defaults to jacov under the build directory, for example target/jacov; subclasses read the
     * field directly.
     */
    @Parameter(defaultValue = "${project.build.directory}/jacov")
    protected String jacovOutputDirectory;

    @Override
    public MavenProject getProject() {
        return project;
    }

    @Override
    public List<MavenProject> getReactorProjects() {
        return reactorProjects;
    }
}
