/*
 * Maven goal clean, bound by default to the initialize phase, that deletes the directory named by
 * the inherited jacovOutputDirectory field.
 */
package com.belnetra.caas.jacov.plugin;

import com.belnetra.caas.jacov.plugin.internal.AbstractJacovMojo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(
        name = "clean",
        defaultPhase = LifecyclePhase.INITIALIZE
)
public class JacovCleanMojo extends AbstractJacovMojo {
    /**
     * Setting -Dmaven.jacov.clean.skip=true makes execute() return without deleting anything.
     */
    @Parameter(property = "maven.jacov.clean.skip", defaultValue = "false")
    protected boolean skip;

    @Override
    public void execute() throws MojoExecutionException {
        if (skip) {
            return;
        }

        removeDir(new File(jacovOutputDirectory));
    }

    /**
     * Delete the jacov directory of target
     * @param dir
     */
    private void removeDir(File dir) throws MojoExecutionException {
        // A missing path or a regular file is left alone, so only an existing directory is
        // removed.
        if (!dir.exists() || dir.isFile()){
            return;
        }

        getLog().debug("Deleting directory: " + dir.getAbsolutePath());
        try {
            FileUtils.deleteDirectory(dir);
        } catch (IOException e) {
            // A failed delete only logs a warning, so the build continues and execute() does not
            // throw.
            getLog().warn("COVER(Jacov):clean could not delete directory: " + dir);
        }
    }
}
