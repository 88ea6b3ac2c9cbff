/*
 * Checks that JacovCleanMojo deletes its output directory, including nested files, with the
 * parameter set by reflection instead of by Maven.
 */
package com.belnetra.caas.jacov.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belnetra.caas.jacov.plugin.internal.AbstractJacovMojo;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JacovCleanMojoTest {
    /** Sets a parameter the way Maven injects it. */
    static void set(AbstractJacovMojo mojo, String name, Object value) throws Exception {
        // getDeclaredField does not search superclasses, so the lookup must use the class that
        // declares the field.
        Field field = AbstractJacovMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    @TempDir
    Path dir;

    @Test
    void removesTheJacovDirectory() throws Exception {
        // A nested folder and file mean the delete has to remove a non-empty tree.
        Path jacov = dir.resolve("target/jacov");
        Files.createDirectories(jacov.resolve("p"));
        Files.writeString(jacov.resolve("p/A.java"), "class A {}");
        JacovCleanMojo mojo = new JacovCleanMojo();
        set(mojo, "jacovOutputDirectory", jacov.toString());

        mojo.execute();

        assertFalse(Files.exists(jacov));
    }
}
