/*
 * Drives instrumentation of a Java source tree through a remote analysis service, both from the
 * command line and as an object API. The constructors load the key config and build the connector,
 * and main signs in with the API key before calling instrument(). instrument() validates the
 * options, copies the tree to the output or prepares a backup folder for in-place runs, then sends
 * each .java file to the service and writes back the returned source. isSamePath and backupPath
 * are set by copySrcToDst and read by getDstFile and the backup helpers, so each instrument call
 * sets them before any file is handled.
 */
package com.belnetra.caas.jacov.frontend;

import com.belnetra.caas.config.info.CaaSConfig;
import com.belnetra.caas.config.info.CaaSConfigInfo;
import com.belnetra.caas.config.info.exception.InvalidChecksumException;
import com.belnetra.caas.config.info.exception.NotFoundCaaSConfigException;
import com.belnetra.caas.jacov.frontend.connector.JavaAnalysisServiceConnector;
import com.belnetra.caas.jacov.frontend.constant.JavaInstrumentStatus;
import com.belnetra.caas.jacov.frontend.data.JavaFileInstrumentResult;
import com.belnetra.caas.jacov.frontend.data.JavaInstrumentResult;
import com.belnetra.caas.jacov.frontend.dto.JavaInstrumentRequestDTO;
import com.belnetra.caas.jacov.frontend.dto.JavaInstrumentResponseDTO;
import com.belnetra.caas.jacov.frontend.dto.WorkspaceAuthResponseDto;
import com.belnetra.caas.jacov.frontend.exceptions.JavaIntrumentOptionsValidException;
import com.belnetra.caas.jacov.frontend.util.Compressor;
import com.belnetra.caas.jacov.frontend.util.EncodingChecker;
import com.belnetra.caas.jacov.frontend.util.InstrumentLock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaInstrumenter {
    
    private static final Logger logger = LoggerFactory.getLogger(JavaInstrumenter.class);
    private static final String COVER_BACKUP_DIR = ".cover_backup";
    private static final String JAVA_EXTENSION = ".java";
    /**
     * Matches names ending in .java in any letter case, so A.JAVA is included too.
     */
    private static IOFileFilter javaFileFilter = FileFilterUtils.suffixFileFilter(JAVA_EXTENSION, IOCase.INSENSITIVE);
    /**
     * Wrapped in notFileFilter when listing and copying, so any file or folder named .cover_backup
     * is skipped.
     */
    private static IOFileFilter backupDirFilter = FileFilterUtils.nameFileFilter(COVER_BACKUP_DIR);
    
    /**
     * Set at the start of each instrument run; backupPath is assigned only in in-place mode and
     * read only when isSamePath is true.
     */
    private boolean isSamePath;
    private File backupPath;
    private JavaAnalysisServiceConnector connector;
    private CaaSConfigInfo caasConfigInfo;

    /**
     * Uses the cached config when one has been loaded, reading the key file only if none is.
     */
    public JavaInstrumenter () throws NotFoundCaaSConfigException, InvalidChecksumException {
        caasConfigInfo = CaaSConfig.getInstance();
        connector = new JavaAnalysisServiceConnector(caasConfigInfo);
    }

    public JavaInstrumenter (boolean needReadKey) throws NotFoundCaaSConfigException, InvalidChecksumException {
        caasConfigInfo = CaaSConfig.getInstance(needReadKey);
        connector = new JavaAnalysisServiceConnector(caasConfigInfo);
    }

    /**
     * Command line: --source DIR [--output DIR] [--excludes A;B] [--includes A;B] [--replaceSrcDir TEXT].
     * Without --output the source is instrumented in place. Exits non-zero when it cannot sign in
     * or the result failed.
     */
    public static void main(String[] args) throws Exception {
        JavaInstrumentOptions options = new JavaInstrumentOptions();
        // Arguments are taken as name-value pairs: a last name without a value is ignored,
        // repeated --excludes or --includes add up, and other repeated names keep the last value.
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--source":
                    options.setSource(value);
                    break;
                case "--output":
                    options.setOutput(value);
                    break;
                case "--excludes":
                    options.getExcludes().addAll(JavaInstrumentOptions.stringToList(value));
                    break;
                case "--includes":
                    options.getIncludes().addAll(JavaInstrumentOptions.stringToList(value));
                    break;
                case "--replaceSrcDir":
                    options.setReplaceSrcDir(value);
                    break;
                default:
                    System.out.println("Unknown option: " + args[i]);
                    System.exit(1);
            }
        }
        // Checked before the key file is loaded, so a bad source exits without touching the
        // config; instrument() checks it again through validate().
        if (!isVaildSource(options.getSource())) {
            System.exit(1);
        }
        if (options.getOutput() == null) {
            options.setOutput(options.getSource());
        }

        // true rereads and rechecks the key file rather than using any cached config.
        JavaInstrumenter javaInstrumenter = new JavaInstrumenter(true);
        WorkspaceAuthResponseDto workspaceAuthResponseDto = javaInstrumenter.signingByApikey();
        if (!workspaceAuthResponseDto.isSigned()) {
            System.out.println(workspaceAuthResponseDto.getMessage());
            System.exit(1);
        }
        JavaInstrumentResult result = javaInstrumenter.instrument(options);
        System.out.println(result);
        if (!result.isSuccess()) {
            System.exit(1);
        }
    }

    public WorkspaceAuthResponseDto signingByApikey() {
        return connector.signedWorkspaceByApiKey();
    }

    public JavaInstrumentResult instrument(JavaInstrumentOptions options) throws IOException {
        String srcPath = options.getSource();
        String dstPath = options.getOutput();
        JavaInstrumentResult result = new JavaInstrumentResult(srcPath, dstPath);

        try {
            // A validation failure becomes a failed result below, while IOExceptions from copying
            // or file handling propagate to the caller.
            options.validate();

            File fSrcPath = new File(srcPath);
            File fDstPath = new File(dstPath);
            // Must run before isExclude, which compares the filters against slash-normalized
            // paths.
            options.convertSeparator();

            // copy source dir to dest dir, then java file instrument
            copySrcToDst(fSrcPath, fDstPath);

            // Instrument!
            Collection<File> javaFiles = FileUtils.listFiles(fSrcPath, javaFileFilter, FileFilterUtils.notFileFilter(backupDirFilter));
            // Files are listed from the source tree and mapped to the output. Excluded and failed
            // files also get a result entry, and in output mode they stay as the unmodified
            // copies.
            for(File srcFile : javaFiles) {
                File dstFile = getDstFile(srcFile, fSrcPath, fDstPath);
                JavaFileInstrumentResult fileResult = instrumentFile(srcFile, dstFile, options);
                result.getInstrumentResults().add(fileResult);
                printInstrumentResult(fileResult);
            }
            
        } catch (JavaIntrumentOptionsValidException e) {
            result.setSuccess(false);
            result.setException(e);
        }
        
        return result;
    }

    private JavaFileInstrumentResult instrumentFile(File srcFile, File dstFile, JavaInstrumentOptions options) throws IOException {
        String srcCanonicalPath = srcFile.getCanonicalPath();
        String dstCanonicalPath = dstFile.getCanonicalPath();
        // The result is built from the module name, which may carry the replaceSrcDir prefix; the
        // request later reads its path back from this result.
        JavaFileInstrumentResult result = new JavaFileInstrumentResult(options.getModuleName(srcCanonicalPath), dstCanonicalPath);

        byte[] srcBytes = Files.readAllBytes(srcFile.toPath());
        // The encoding is detected from the raw bytes and sent to the service along with them.
        String encoding = EncodingChecker.getEncoding(srcBytes);
        logger.info("{} encoding is {}", srcCanonicalPath, encoding);

        // Excluded and unlockable files are still backed up in in-place mode, so the backup folder
        // holds every listed file, not only the changed ones.
        if(isExclude(srcFile, options)) {
            backupJavaFile(srcFile);
            result.setStatus(JavaInstrumentStatus.EXCLUDED_BY_USER);
        } else if(!InstrumentLock.lock(srcCanonicalPath)) {
            backupJavaFile(srcFile);
            result.setStatus(JavaInstrumentStatus.FAIL_LOCK);
        } else {
            try {
                JavaInstrumentResponseDTO response = instrumentFile(srcBytes, encoding, dstFile, result);
                switch (response.getStatus()) {
                    case SUCCESS:
                        // The backup comes before the write: in place, dstFile is srcFile, and
                        // copying afterwards would back up the instrumented text.
                        backupJavaFile(srcFile);
                        FileUtils.writeByteArrayToFile(dstFile, response.getInstrumentedSourceCode());
                        break;
                    // Any other status is copied into the result with its message, and the
                    // destination file is left as it was.
                    default:
                        result.setStatus(response.getStatus());
                        result.setMessage(response.getMessage());
                        break;
                }
            } finally {
                // Released only after the request and the write, so the same file is not instrumented
                // twice at once; released also when either of them throws.
                InstrumentLock.release(srcCanonicalPath);
            }
        }

        return result;
    }

    private JavaInstrumentResponseDTO instrumentFile(byte[] srcBytes, String encoding,
        File dstFile, JavaFileInstrumentResult result) throws IOException {
        // buildTimestamp is the request time in milliseconds, and the raw bytes go through
        // Compressor.packRaw before sending.
        return connector.requestInstrumentedSource(
            JavaInstrumentRequestDTO.builder()
                    .buildTimestamp(System.currentTimeMillis())
                    .encoding(encoding)
                    .path(result.getSrcFile())
                    .sourceCode(Compressor.packRaw(srcBytes))
                    .build());
    }

    private void copySrcToDst(File srcPath, File dstPath) throws IOException {
        String srcCanonicalPath = srcPath.getCanonicalPath();
        String dstCanonicalPath = dstPath.getCanonicalPath();
        // Canonical paths are compared, so "src" and "./src" count as the same folder and select
        // in-place mode.
        isSamePath = srcCanonicalPath.equals(dstCanonicalPath);
        if(isSamePath) { //in-place instrument mode
            // The backup folder sits beside the source folder: source /w/proj/src gives
            // /w/proj/.cover_backup.
            backupPath = new File(srcPath.getCanonicalFile().getParentFile(), COVER_BACKUP_DIR);
        } else {
            // Copies the whole tree, non-Java files included, so the output is complete before its
            // Java files are overwritten.
            FileUtils.copyDirectory(srcPath, dstPath, FileFilterUtils.notFileFilter(backupDirFilter));
        }
    }

    private File getDstFile(File srcFile, File srcRootPath, File dstRootPath) throws IOException {
        File dstFile = null;
        if(isSamePath) { // in-place instrument mode
            dstFile = srcFile;
        } else {
            // Swaps the source root prefix for the output root: /w/src/a/B.java with output /w/out
            // becomes /w/out/a/B.java.
            String dstFilePath = srcFile
                                        .getCanonicalPath()
                                        .replace(srcRootPath.getCanonicalPath(), dstRootPath.getCanonicalPath());
            dstFile = new File(dstFilePath);
        }
        return dstFile;
    }

    private void backupJavaFile(File srcFile) throws IOException {
        // In output mode the original stays untouched in the source tree, so nothing is copied.
        if(isSamePath) { // in-place instrument mode
            File backupFile = getBackupFile(srcFile);
            FileUtils.copyFile(srcFile, backupFile);
        }
    }

    private File getBackupFile(File srcFile) throws IOException {
        File srcRootPath = backupPath.getParentFile();
        // The sub path is taken relative to the source's parent, so it keeps the source folder
        // name, and the +1 drops the separator. Example: /w/proj/src/a/B.java gives
        // /w/proj/.cover_backup/src/a/B.java.
        String subPath = srcFile.getCanonicalPath().substring(srcRootPath.getCanonicalPath().length() + 1);
        return new File(backupPath, subPath);
    }

    /**
     * Makes the same source checks as validate(), but prints and returns false instead of
     * throwing, so main can use it before any config is loaded.
     */
    private static boolean isVaildSource(String source) {
        boolean valid = true;
        if (source != null) {
            boolean exist = new File(source).exists();
            if(!exist) {
                valid = false;
                System.out.println("error : \"" + source + "\" does not exist\n");
            }
        } else {
            valid = false;
            System.out.println("A required input, source directory, is missing.\n");
        }
        return valid;
    }

    private boolean isExclude(File srcFile, JavaInstrumentOptions options) {
        boolean exclude = false;
        try {
            // Both canonical and absolute paths are tested, so a filter can match either the
            // resolved path or the path as given.
            String canonicalPath = JavaInstrumentOptions.replaceSeparatorWinToUnix(srcFile.getCanonicalPath());
            String absolutePath = JavaInstrumentOptions.replaceSeparatorWinToUnix(srcFile.getAbsolutePath());
            // A file is excluded when any exclude text is a substring of either path; includes
            // only rescue excluded files and never limit others. Example: excludes {/test/} and
            // includes {/test/keep} exclude /p/test/A.java, keep /p/test/keep/B.java, and keep
            // /p/main/C.java.
            for (String excludefilter : options.getExcludes()) {
                exclude = canonicalPath.contains(excludefilter) || absolutePath.contains(excludefilter);
                if(exclude) {
                    break;
                }
            }

            if(exclude) {
                for (String includefilter : options.getIncludes()) {
                    exclude = !canonicalPath.contains(includefilter) && !absolutePath.contains(includefilter);
                    if(!exclude) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
        }
        return exclude;
    }

    private void printInstrumentResult(JavaFileInstrumentResult result) {
        if(result.getStatus().equals(JavaInstrumentStatus.SUCCESS)) {
            // Filename
            System.out.println("[SUCCESS] : " + result.getSrcFile());
        } else {
            String status = "FAILURE";
            // These three statuses are shown as IGNORE rather than FAILURE; the trailing space
            // keeps the label as wide as FAILURE.
            if (result.getStatus().equals(JavaInstrumentStatus.ALREADY_INSTRUMENTED)
                || result.getStatus().equals(JavaInstrumentStatus.EXCLUDED_BY_USER)
                || result.getStatus().equals(JavaInstrumentStatus.FUNCTION_COUNT_ZERO)) {
                status = "IGNORE ";
            }
            
            // Cause
            String failMessage = result.getMessage();
            // Every result that is not a success is both printed and logged at warn level.
            System.out.println(String.format("[%s] : %s (Cause : %s)", status, result.getSrcFile(), failMessage));

            // Log
            logger.warn("- {} / {} (Cause : {})", result.getStatus(), result.getSrcFile(), failMessage);
        }
    }
}
