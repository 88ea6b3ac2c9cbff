/*
 * Loads one CaaSConfigInfo from a YAML file and caches it statically, so later getInstance calls
 * return the same object. The file comes from the environment-variable path if set and present,
 * otherwise from the user's home directory. A file is accepted only if its stored checksum equals
 * the MD5 hex of the API key joined with the issued time. The write methods store that same
 * checksum before serializing, so their output passes this check.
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
     * The same YAML mapper serves reading and writing, so written output parses back in the same
     * format.
     */
    private static ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    private static CaaSConfigInfo _instance;

    /**
     * A failed read leaves the cache null, so the next call tries again.
     */
    public static CaaSConfigInfo getInstance() throws NotFoundCaaSConfigException, InvalidChecksumException {
        if (_instance == null) {
            _instance = readFromYamlFile();
        }
        return _instance;
    }

    private static CaaSConfigInfo readFromYamlFile() throws NotFoundCaaSConfigException, InvalidChecksumException {
        // 1. 우선순위 ENV var > $HOME/.caas/certificate-key.caas
        Path path;
        String configFilePath = System.getenv(ConfigConstants.CAAS_CONFIG_PATH);

        // 2. Read config yaml file
        if (StringUtils.isEmpty(configFilePath) || !Files.exists(Paths.get(configFilePath))) {
            // ENV var에 path가 정의되어 있지 않거나 해당 파일이 없으면 user home dir에서 읽음
            String userHomePath = FileUtils.getUserDirectoryPath();
            // $HOME/.caas 디렉토리에 certificate-key.caas 파일을 불러옴
            path = Paths.get(userHomePath, ConfigConstants.CAAS_DIR, ConfigConstants.CASS_CONFIG_YAML);

            // user home dir에도 없음
            if (!Files.exists(path)) {
                // An environment path naming a missing file is silently skipped, so this fires
                // only when the home-directory file is also absent.
                throw new NotFoundCaaSConfigException(String.format("Not found certificate-key.caas file. (Path: %s)", path));
            }
        } else {
            // ENV var에 정의되어 있음
            path = Paths.get(configFilePath);
        }

        try {
            // Cached only once the checksum check below has passed.
            CaaSConfigInfo info = mapper.readValue(path.toFile(), CaaSConfigInfo.class);
            // 체크썸 검증
            String checksum = DigestUtils.md5Hex(getStringForHash(info));
            // md5Hex yields lowercase hex and equals is case-sensitive, so an uppercase checksum
            // in the file is rejected.
            if (!checksum.equals(info.getChecksum())) {
                throw new InvalidChecksumException(String.format("Invalid checksum value. (Input: %s, Checksum: %s, Path: %s)",
                        checksum, info.getChecksum(), path));
            }
            _instance = info;
        } catch (IOException e) {
            // Parse errors and I/O errors are both reported as a missing config, and the cause is
            // not attached.
            throw new NotFoundCaaSConfigException(String.format("Failed to read certificate-key.caas file. (Path: %s)", path));
        }
        return _instance;
    }

    /**
     * Overwrites the argument's checksum before serializing it.
     */
    public static byte[] writeValueAsBytes(CaaSConfigInfo caasConfigInfo) throws JsonProcessingException {
        String hashData = getStringForHash(caasConfigInfo);
        String md5 = DigestUtils.md5Hex(hashData);
        caasConfigInfo.setChecksum(md5);
        return mapper.writeValueAsBytes(caasConfigInfo);
    }

    public static String writeValueAsString(CaaSConfigInfo caasConfigInfo) throws JsonProcessingException {
        String hashData = getStringForHash(caasConfigInfo);
        String md5 = DigestUtils.md5Hex(hashData);
        caasConfigInfo.setChecksum(md5);
        return mapper.writeValueAsString(caasConfigInfo);
    }

    /**
     * Key "abc" with issued time 42 gives "abc42"; a null API key makes concat throw
     * NullPointerException.
     */
    private static String getStringForHash(CaaSConfigInfo caasConfigInfo) {
        return caasConfigInfo.getApiKey().concat(String.valueOf(caasConfigInfo.getIssuedTime()));
    }
}
