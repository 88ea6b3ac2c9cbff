/*
 * Loads the CaaS key file as YAML into a CaaSConfigInfo and caches it in a static field. A file is
 * accepted only when its stored checksum equals the MD5 hex of the API key joined with the issued
 * time. getInstance() reads the file once and then serves the cache, while getInstance(true)
 * rereads it on each call. The writeValueAs methods stamp that same checksum onto an object before
 * serializing it, so their output passes the read check.
 */
package com.belnetra.caas.config.info;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.belnetra.caas.config.info.exception.InvalidChecksumException;
import com.belnetra.caas.config.info.exception.NotFoundCaaSConfigException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class CaaSConfig {

    /**
     * One YAML mapper serves both reading and the write helpers, so files they write parse back
     * with the same settings.
     */
    private static ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    /**
     * Cached result of the last file read that passed the checksum check; each such read
     * overwrites it, including the forced re-reads, and a refused file leaves it as it was.
     */
    private static CaaSConfigInfo _instance;

    public static CaaSConfigInfo getInstance() throws NotFoundCaaSConfigException, InvalidChecksumException {
        if(_instance == null) {
            _instance = readFromYamlFile();
        }
        return _instance;
    }

    /**
     * With true the file is reread and checked again, and the fresh value also replaces the cache;
     * with false it behaves as getInstance().
     */
    public static CaaSConfigInfo getInstance(boolean needReadkey) throws NotFoundCaaSConfigException, InvalidChecksumException {
        if(needReadkey) {
            return readFromYamlFile();
        } else {
            return getInstance();
        }
    }

    private static CaaSConfigInfo readFromYamlFile() throws NotFoundCaaSConfigException, InvalidChecksumException {
        String configFilePath = System.getenv("CAAS_CONFIG_PATH");
        Path path;
        // A CAAS_CONFIG_PATH that is unset, empty or names a missing file falls back silently to
        // .caas/certificate-key.caas under the user home; only a missing fallback raises
        // NotFoundCaaSConfigException.
        if(!StringUtils.isEmpty(configFilePath) && Files.exists(Paths.get(configFilePath))) {
            path = Paths.get(configFilePath);
        } else {
            String userHomePath = FileUtils.getUserDirectoryPath();
            path = Paths.get(userHomePath, ".caas", "certificate-key.caas");
            if(!Files.exists(path)){
                throw new NotFoundCaaSConfigException(String.format("Not found certificate-key.caas file. (Path: %s)", path));
            }
        }
        try {
            // Jackson parse errors are IOExceptions too, so a malformed file is reported by the
            // catch below as NotFoundCaaSConfigException, not as a checksum failure.
            CaaSConfigInfo info = mapper.readValue(path.toFile(), CaaSConfigInfo.class);
            String checksum = DigestUtils.md5Hex(getStringForHash(info));
            if(!checksum.equals(info.getChecksum())) {
                throw new InvalidChecksumException(String.format("Invalid checksum value. (Input: %s, Checksum: %s, Path: %s)", checksum, info.getChecksum(), path));
            }
            _instance = info;
            System.out.println(String.format("[CAAS CONFIG] Read key file: %s", path.toFile().getAbsolutePath()));
        } catch (IOException e) {
            throw new NotFoundCaaSConfigException(String.format("Failed to read certificate-key.caas file. (Reason: %s, Path: %s)", e.getMessage(), path));
        }
        return _instance;
    }

    public static byte[] writeValueAsBytes(CaaSConfigInfo caasConfigInfo) 
            throws JsonProcessingException {
        String hashData = getStringForHash(caasConfigInfo);
        String md5 = DigestUtils.md5Hex(hashData);
        // The checksum is set on the caller's object before writing, so the argument is changed as
        // a side effect.
        caasConfigInfo.setChecksum(md5);
        return mapper.writeValueAsBytes(caasConfigInfo);
    }

    public static String writeValueAsString(CaaSConfigInfo caasConfigInfo) 
            throws JsonProcessingException {
        String hashData = getStringForHash(caasConfigInfo);
        String md5 = DigestUtils.md5Hex(hashData);
        caasConfigInfo.setChecksum(md5);
        return mapper.writeValueAsString(caasConfigInfo);
    }

    private static String getStringForHash(CaaSConfigInfo caasConfigInfo) {
        // Example: API key "abc" with issued time 42 hashes the string "abc42"; a null API key
        // makes this throw NullPointerException.
        return caasConfigInfo.getApiKey().concat(String.valueOf(caasConfigInfo.getIssuedTime()));
    }
}
