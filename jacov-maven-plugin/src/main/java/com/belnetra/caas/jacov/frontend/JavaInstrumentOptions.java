/*
 * Holds the options of one instrumentation run and the rules on them. validate() checks the source
 * and the replaceSrcDir text, convertSeparator() rewrites backslashes in the filters to slashes,
 * and getModuleName() maps a file path under the source onto the replaceSrcDir prefix. Lombok
 * @Data supplies the other accessors, while the replaceSrcDir setter is written by hand and the
 * cached source canonical path stays private.
 */
package com.belnetra.caas.jacov.frontend;

import com.belnetra.caas.jacov.frontend.exceptions.JavaIntrumentOptionsValidException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class JavaInstrumentOptions {
    
    private final static Logger logger = LoggerFactory.getLogger(JavaInstrumentOptions.class);

    private static final int REPLACE_CHAR_LENGTH = 50;
    /**
     * Checked with String.contains, so these are literal text: two backslashes, two slashes,
     * backslash-slash and slash-backslash.
     */
    private static final String[] REPLACE_FORBIDDEN_STRINGS = new String[]{"\\\\", "//", "\\/", "/\\"};
    /**
     * As Java text this is two backslashes, but replaceSeparatorWinToUnix uses it as a regex,
     * where it matches a single backslash.
     */
    public static final String WINDOWS_SEPARATOR = "\\\\";
    public static final String UNIX_SEPARATOR = "/";
    public static final String SPLIT_STR = ";";
    
    private String source;
    private String output;
    private Set<String> excludes = new HashSet<String>();
    private Set<String> includes = new HashSet<String>();
    private String replaceSrcDir;

    /**
     * Filled on the first getModuleName call made with replaceSrcDir set and reused afterwards, so
     * a later change of source does not update it.
     */
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    private String sourceCanonicalPath;

    /**
     * Trims the value; a null argument is ignored and keeps any earlier value.
     */
    public void setReplaceSrcDir(String replaceSrcDir) {
        if(replaceSrcDir != null) {
            this.replaceSrcDir = replaceSrcDir.trim();
        }
    }

    public void convertSeparator() {
        convertSeparator(excludes);
        convertSeparator(includes);
    }

    /**
     * Entries are copied out and the set refilled because set elements cannot be changed in place;
     * entries that become equal collapse, so "a\b" and "a/b" leave one "a/b".
     */
    private void convertSeparator(Set<String> items) {
        if(items != null) {
            List<String> orgItems = new ArrayList<>();
            orgItems.addAll(items);
            items.clear();
            for (int i = 0; i < orgItems.size(); ++i) {
                String item = orgItems.get(i);
                items.add(replaceSeparatorWinToUnix(item));
            }
        }
    }

    /**
     * Splits on ";" and drops trailing empty parts: "a;b;" gives [a, b] while "a;;b" keeps an
     * empty middle entry. The returned list is fixed-size.
     */
    public static List<String> stringToList(String str) {
        return Arrays.asList(str.split(SPLIT_STR));
    }

    public static String replaceSeparatorWinToUnix (String path) {
        return path != null ? path.replaceAll(WINDOWS_SEPARATOR, UNIX_SEPARATOR) : path;
    }

    public String getModuleName(String fileCanonicalPath) throws IOException {
        if(replaceSrcDir != null) {
            if(sourceCanonicalPath == null) {
                sourceCanonicalPath = new File(source).getCanonicalPath();
            }
            // Replaces every occurrence of the source root text. Example: source canonical path
            // /w/src, file /w/src/a/B.java and replaceSrcDir "mod" give "mod/a/B.java"; a path not
            // under the root comes back unchanged.
            String replacedCanonicalPath = fileCanonicalPath.replace(sourceCanonicalPath, replaceSrcDir);
            logger.info("module name is replace from '{}' to '{}'", fileCanonicalPath, replacedCanonicalPath);
            return replacedCanonicalPath;
        } else {
            return fileCanonicalPath;
        }
    }

    /**
     * Stops at the first problem: source must be given and exist, and replaceSrcDir, when set,
     * must be at most 50 characters with no doubled separators.
     */
    public void validate() throws JavaIntrumentOptionsValidException {
        if (source != null) {
            boolean exist = new File(source).exists();
            if(!exist) {
                String msg = String.format("[JACOV ERROR] : \"%s\" does not exist\n", source);
                throwException(msg);
            }
        } else {
            String msg = "[JACOV ERROR] : A required input, source directory, is missing.\n";
            throwException(msg);
        }

        if(replaceSrcDir != null) {
            if(replaceSrcDir.length() > REPLACE_CHAR_LENGTH) {
                String msg = String.format("[JACOV ERROR] : The input 'replaceSrcDir' must be %d characters or less. (input length: %d)", REPLACE_CHAR_LENGTH, replaceSrcDir.length());
                throwException(msg);
            } else if (matchesAnyOfString(replaceSrcDir, REPLACE_FORBIDDEN_STRINGS)) {
                String msg = String.format("[JACOV ERROR] : The 'replaceSrcDir' option cannot contain continously path separators(\"\\\\\", \"//\", \"\\/\", \"/\\\"). (input value: %s)", replaceSrcDir);
                throwException(msg);
            }
        }
    }

    private boolean matchesAnyOfString(String input, String[] matchStrs) {
        for (String matchStr : matchStrs) {
            boolean match = input.contains(matchStr);
            if(match) {
                return true;
            }
        }
        return false;
    }

    public void throwException(String msg) throws JavaIntrumentOptionsValidException {
        logger.error(msg);
        throw new JavaIntrumentOptionsValidException(msg);
    }

}
