/*
 * Finds the coverage library jars packaged inside the archive that holds this class. createArchive
 * reads this class's code-source location and opens it as a Spring Boot loader Archive. For a file
 * URI that is a directory or a plain jar; for a jar URI it is either the outer jar or one nested
 * jar inside it. findCoverLibraryURL then collects the URL of each nested archive whose entry name
 * starts with the library path, and it throws if there are none.
 */
package com.belnetra.caas.runtime.probe;

import com.belnetra.caas.runtime.util.Logger;
import com.belnetra.caas.runtime.util.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.loader.archive.Archive;
import org.springframework.boot.loader.archive.ExplodedArchive;
import org.springframework.boot.loader.archive.JarFileArchive;

public class ExecutedJarTracker {

    private static final Logger log = LoggerFactory.getLogger();
    private static final String COVER_LIBRARY_NAME = "cover-jacoco-wrapper.jar";
    private static final String COVER_LIBRARY_PATH = "jacoco-lib";

    public static List<URL> findEmbededLibrary() throws Exception {
        Archive archive = createArchive();
        return findCoverLibraryURL(archive);
    }

    private static Archive createArchive() throws Exception {
        ProtectionDomain protectionDomain = ExecutedJarTracker.class.getProtectionDomain();
        CodeSource codeSource = protectionDomain.getCodeSource();
        URI location = (codeSource != null) ? codeSource.getLocation().toURI() : null;
        log.info(location.toString());
        if(location.getScheme().equals("file")) {
            return createArchiveFromFileScheme(location);
        }else if(location.getScheme().equals("jar")) {
            return createArchiveFromJarScheme(location);
        } else {
            throw new IllegalStateException("Unsuported scheme: " + location.getScheme());
        }
    }

    private static Archive createArchiveFromFileScheme(URI uri) throws IOException {
        String rootPath = (uri != null) ? uri.getSchemeSpecificPart(): null;
        if (rootPath == null)
            throw new IllegalStateException("Unable to determine code source archive");

        // Text after the first '!' is dropped, so a path such as /a/app.jar!/inner opens
        // /a/app.jar.
        File root = new File(rootPath.split("!")[0]);
        if (!root.exists())
            throw new IllegalStateException("Unable to determine code source archive: " + root);

        // A directory becomes an ExplodedArchive; any other existing file is opened as a jar.
        return root.isDirectory() ? new ExplodedArchive(root) : new JarFileArchive(root);
    }

    private static Archive createArchiveFromJarScheme(URI uri) throws Exception {

        // The scheme-specific part of a jar URI is itself a URI. For example,
        // jar:file:/a/app.jar!/lib/n.jar!/ gives file:/a/app.jar!/lib/n.jar!/. Its own
        // scheme-specific part splits at '!' into /a/app.jar, and at "!/" into lib/n.jar as
        // element 1.
        URI fileURI = new URI(uri.getSchemeSpecificPart());
        String rootJar = fileURI.getSchemeSpecificPart().split("!")[0];

        // When the outer jar path already names the library, it is opened directly and no nested
        // lookup happens.
        if(rootJar.contains(COVER_LIBRARY_NAME))
            return new JarFileArchive(new File(rootJar));

        String nestedJar = fileURI.getSchemeSpecificPart().split("!/")[1];

        JarFileArchive rootArchive = new JarFileArchive(new File(rootJar));
        // The entry name must equal the nested path exactly, and only the first match is returned.
        List<Archive> nestedArchive = rootArchive.getNestedArchives(new Archive.EntryFilter() {
            @Override
            public boolean matches(Archive.Entry entry) {
                return entry.getName().equals(nestedJar);
            }
        });

        if (nestedArchive.isEmpty()) {
            throw new IllegalStateException("Can not find nested jar: " + nestedJar);
        }


        return nestedArchive.get(0);
    }

    private static List<URL> findCoverLibraryURL(Archive archive) throws IOException {
        List<Archive> librarys = archive.getNestedArchives(new Archive.EntryFilter() {
            @Override
            public boolean matches(Archive.Entry entry) {
                // This is a prefix match, so every nested entry whose name begins with the library
                // path becomes its own archive.
                return entry.getName().startsWith(COVER_LIBRARY_PATH);
            }
        });
        if (librarys.isEmpty()) {
            throw new IllegalStateException("Can not find coverage library: " + archive.getUrl());
        }

        List<URL> result = new ArrayList<>();
        for(Archive library : librarys) {
            result.add(library.getUrl());
        }

        return result;
    }

}
