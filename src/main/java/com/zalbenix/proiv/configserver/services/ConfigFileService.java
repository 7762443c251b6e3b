/*
 * Reads, writes, lists, copies, backs up and deletes JSON configuration files kept in one
 * directory. Files are named identifier.json for the default profile and identifier-profile.json
 * otherwise. Each path built from a caller's name goes through resolveConfigFile, which rejects
 * names resolving outside that directory, and instanceExists treats an identifier as present when
 * either its plain file or its -default file exists. putConfiguration copies an existing file into
 * a timestamped backup folder under the app home before overwriting it, and that backup step
 * prunes older copies. The listing methods scan the directory and derive instance and profile
 * names by splitting file names on the dash.
 */
package com.zalbenix.proiv.configserver.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalbenix.proiv.configserver.dto.ConfigDTO;
import com.zalbenix.proiv.configserver.exceptions.ConfigNotFoundException;
import com.zalbenix.proiv.configserver.exceptions.ConfigNotModifiedException;
import com.zalbenix.proiv.configserver.exceptions.ConfigParseException;
import com.zalbenix.proiv.configserver.exceptions.InvalidConfigNameException;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ConfigFileService {

    private static final Logger log = LogManager.getLogger(ConfigFileService.class);

    private static final String DASH = "-";
    private static final String FILE_EXTENSION = ".json";
    private static final String DEFAULT_PROFILE = "default";
    private static final String DEFAULT_IDENTIFIER = "application";
    private static final String DEFAULT_BASE = "base";
    /**
     * Number of backup copies kept for each prefix checked in deleteBackupFiles; matches beyond
     * this count are deleted.
     */
    private static final int NUMBER_FILES_RETAIN = 6;

    protected static final String BACKUP_FOLDER_NAME = "backup";

    /**
     * Directory holding the live configuration files; every lookup and listing resolves against
     * it.
     */
    @Value("${PROIV_CFG_HOME}")
    private String configDirectory;
    /**
     * Application home; backups go into its backup subfolder.
     */
    @Value("${app.home}")
    private String appDirectory;

    private ObjectMapper objectMapper;

    @Autowired
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public JsonNode getConfiguration(String identifier, String profile) throws ConfigNotFoundException,
            ConfigParseException {
        log.debug("Getting config for {}-{}", identifier, profile);

        File configFile = getConfigFile(identifier, profile);

        // An absent or unreadable file ends in ConfigNotFoundException; only a read or JSON parse
        // failure becomes ConfigParseException.
        if (Files.isReadable(configFile.toPath())) {
            try {
                log.info("Reading config file: {}", configFile.getAbsolutePath());
                return objectMapper.readTree(configFile);
            } catch (IOException ioex) {
                log.error("Failed to read/parse config file[{}-{}: {}", identifier, profile, ioex.getMessage());
                throw new ConfigParseException(ioex.getMessage());
            }
        } else {
            log.error("Configuration file [{}-{}] not found", identifier, profile);
            throw new ConfigNotFoundException(configFile.getPath() + " was not found");
        }
    }

    /**
     * Splits a combined name such as foo-test into identifier foo and profile test. A name with no
     * dash, or with more than one dash, reads the default profile of the part before the first
     * dash.
     */
    public JsonNode getConfiguration(String identifierHyphenProfile) {
        String[] id_profile = identifierHyphenProfile.split(DASH);
        String profile = id_profile.length == 2 ? id_profile[1] : DEFAULT_PROFILE;
        return getConfiguration(id_profile[0], profile);
    }

    /**
     * Synchronized on the service, so the backup and the overwrite of one write do not interleave
     * with another write through this instance.
     */
    public synchronized void putConfiguration(String identifier, String profile, JsonNode configuration) {
        log.debug("Writing config for {}-{}", identifier, profile);

        File configFile = getConfigFile(identifier, profile);

        //Backup existing file
        if (configFile.exists()) {
            // backupConfigFile logs its own IO errors without rethrowing them, so a failed backup
            // does not stop the write below.
            backupConfigFile(configFile);
        }

        try {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(configFile, configuration);
        } catch (IOException ioex) {
            log.error("Failed to save new config - IO Exception");
            log.trace(ioex);
            // The method declares no checked exceptions, so write failures reach the caller as
            // this unchecked exception.
            throw new ConfigNotModifiedException(ioex.getMessage());
        }
    }

    /**
     * The profile is compared case-insensitively, so default and DEFAULT both map to
     * identifier.json. For example, (foo, test) gives foo-test.json.
     */
    protected File getConfigFile(String instance, String profile) {
        return resolveConfigFile(
                instance + (profile.equalsIgnoreCase(DEFAULT_PROFILE) ? "" : DASH + profile) +
                        FILE_EXTENSION);
    }

    /**
     * Normalizes the directory and the candidate to absolute paths, then rejects a candidate that
     * equals the directory or lies outside it, such as a name containing ../ that climbs out. On
     * success the File built from the raw name is returned.
     */
    private File resolveConfigFile(String fileName) {
        Path base = Paths.get(configDirectory + File.separator).toAbsolutePath().normalize();
        File file = new File(configDirectory + File.separator + fileName);
        Path resolved = file.toPath().toAbsolutePath().normalize();
        if (resolved.equals(base) || !resolved.startsWith(base)) {
            throw new ConfigNotFoundException(fileName + " is not a valid configuration name");
        }
        return file;
    }

    public List<ConfigDTO> getConfigList() throws ConfigNotFoundException {
        List<ConfigDTO> configs = new ArrayList<>();
        Path configPath = new File(configDirectory).toPath();

        // The glob matches only *.json directly in the directory. Names equal to application or
        // base, or containing a dash (profile files), are skipped, leaving one entry per instance
        // base file.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(configPath, "*" + FILE_EXTENSION)) {
            for (Path item : stream) {
                String configName = FilenameUtils.removeExtension(item.toFile().getName());
                if (!configName.equalsIgnoreCase(DEFAULT_IDENTIFIER) && !configName.equalsIgnoreCase(DEFAULT_BASE) &&
                        !configName.contains(DASH)) {
                    configs.add(new ConfigDTO(configName));
                }
            }
        } catch (IOException ioex) {
            log.error("Failed to generate list of configs", ioex);
            throw new ConfigNotFoundException(ioex.getMessage());
        }
        return configs;
    }

    /**
     * Lists the files affected by a change to the given configuration. With files application,
     * application-test, foo, foo-test and bar-test: (application, test) yields foo-test and
     * bar-test. (application, default) yields every file except application and
     * application-default. (foo, default) yields foo-test. Any other identifier with a named
     * profile yields nothing.
     */
    public List<ConfigDTO> getConfigsAffectedByChangesTo(String identifier, String profile) {
        List<ConfigDTO> configs = new ArrayList<>();
        if (identifier == null) {
            return configs;
        }
        Path configPath = new File(configDirectory).toPath();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(configPath, "*" + FILE_EXTENSION)) {
            for (Path item : stream) {
                String configName = FilenameUtils.removeExtension(item.toFile().getName());
                String[] id_profile = configName.split(DASH);
                // Names with no dash or with several dashes get an empty profile, so they never
                // match a named profile below.
                String fileProfileName = id_profile.length == 2 ? id_profile[1] : "";
                if (identifier.equalsIgnoreCase(DEFAULT_IDENTIFIER)) {
                    if (profile != null && !profile.isEmpty() && !profile.equalsIgnoreCase(DEFAULT_PROFILE)) {
                        if (!profile.isEmpty() && fileProfileName.equalsIgnoreCase(profile) &&
                                !configName.equalsIgnoreCase(DEFAULT_IDENTIFIER + DASH + profile)) {
                            configs.add(new ConfigDTO(configName));
                        }
                    } else if (!configName.equalsIgnoreCase(DEFAULT_IDENTIFIER) && !configName.equalsIgnoreCase(
                            DEFAULT_IDENTIFIER + DASH + DEFAULT_PROFILE)) {
                        configs.add(new ConfigDTO(configName));
                    }

                } else if ((profile == null || profile.isEmpty() || profile.equalsIgnoreCase(DEFAULT_PROFILE)) &&
                        id_profile[0].equalsIgnoreCase(identifier) &&
                        !fileProfileName.isEmpty() && !fileProfileName.equalsIgnoreCase(DEFAULT_PROFILE)) {
                    configs.add(new ConfigDTO(configName));
                }
            }
        } catch (IOException ioex) {
            log.error("Failed to generate affect list of configs for Identifier: " + identifier + " and/or Profile: " + profile, ioex);
            throw new ConfigNotFoundException(ioex.getMessage());
        }
        return configs;
    }

    /**
     * Builds every identifier-profile combination. Each instance contributes its own profiles, and
     * each instance other than application also gets every profile application defines, skipping
     * duplicates. For example, application with default and test, plus foo with only default,
     * gives foo, foo-test, application, application-test.
     */
    public List<String> getAllConfigs() {
        List<String> configs = new ArrayList<>();
        List<String> baseProfiles = getProfiles(DEFAULT_IDENTIFIER);

        List<ConfigDTO> configDTOs = getConfigList();
        // application is appended because getConfigList filters it out, so its combinations come
        // after all listed instances.
        configDTOs.add(new ConfigDTO(DEFAULT_IDENTIFIER));

        for (ConfigDTO dto : configDTOs) {
            String configName = dto.getId();

            for (String profile : getProfiles(configName)) {
                configs.add(configName + (profile.equalsIgnoreCase(DEFAULT_PROFILE) ? "" : DASH + profile));
            }

            if (!configName.equalsIgnoreCase(DEFAULT_IDENTIFIER)) {
                for (String profile : baseProfiles) {
                    String instance = configName + (profile.equalsIgnoreCase(DEFAULT_PROFILE) ? "" : DASH + profile);
                    if (!configs.contains(instance)) {
                        configs.add(instance);
                    }
                }
            }

        }
        return configs;
    }

    /**
     * Groups files by the part of the name before the last dash, keeps the newest modification
     * time per group, sorts the groups newest first and returns at most three names.
     */
    public List<ConfigDTO> getRecentConfigList() throws ConfigNotFoundException {
        Path configPath = new File(configDirectory).toPath();
        Map<String, ConfigFile> configFiles = new HashMap<>();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(configPath, "*" + FILE_EXTENSION)) {
            for (Path item : stream) {
                ConfigFile configFile = new ConfigFile(item.toFile());
                // The filter checks the grouped name, so profile files such as application-test
                // and base-test are excluded as well.
                if (!configFile.configName.equalsIgnoreCase(DEFAULT_IDENTIFIER) &&
                        !configFile.configName.equalsIgnoreCase(DEFAULT_BASE)) {
                    // computeIfPresent keeps the stored file only when it is strictly newer, so a
                    // tie switches to the current file; putIfAbsent then records the first file
                    // seen for a name.
                    configFiles.computeIfPresent(configFile.configName,
                            (k, v) -> v.lastModified > configFile.lastModified ? v : configFile);
                    configFiles.putIfAbsent(configFile.configName, configFile);
                }
            }
        } catch (IOException ioex) {
            log.error("Failed to generate list of recent configs", ioex);
            throw new ConfigNotFoundException(ioex.getMessage());
        }
        List<ConfigDTO> recentConfigs = new ArrayList<>();
        configFiles.entrySet().stream()
                .sorted((k1, k2) -> -k1.getValue().compareLastModifiedTo(k2.getValue()))
                .forEach(k -> recentConfigs.add(new ConfigDTO(k.getKey())));

        // Caps the result at three entries; fewer files give a shorter list.
        return recentConfigs.subList(0, recentConfigs.size() > 3 ? 3 : recentConfigs.size());
    }

    /**
     * Files.walk descends into subfolders too, and every regular file starting with identifier-
     * counts, whatever its extension. The profile is everything after the first dash of the name,
     * and default is inserted first when no such file provides it. For example, foo.json and
     * foo-test.json give [default, test].
     */
    public List<String> getProfiles(String identifier) throws ConfigNotFoundException {
        Path configPath = new File(configDirectory).toPath();
        List<String> profiles = new ArrayList<>();

        if (instanceExists(identifier)) {
            try (Stream<Path> paths = Files.walk(configPath)) {
                paths
                        .filter(file -> Files.isRegularFile(file))
                        .filter(path -> path.getFileName().toString().startsWith(identifier + DASH))
                        .forEach(path -> {
                            String name = FilenameUtils.removeExtension(path.getFileName().toString());
                            profiles.add(name.substring(name.indexOf(DASH) + 1));
                        });
                if (!profiles.contains(DEFAULT_PROFILE)) {
                    profiles.add(0, DEFAULT_PROFILE);
                }
            } catch (IOException ioex) {
                log.error("Failed to generate list of profiles for instance[{}]: {}", identifier, ioex.getMessage());
                throw new ConfigNotFoundException(ioex.getMessage());
            }
        } else {
            log.error("Could not find base configuration file for selected instance[{}]", identifier);
            throw new ConfigNotFoundException("Base configuration file for " + identifier + " not found");
        }
        return profiles;
    }

    /**
     * With a non-empty profile, the instance must already exist, and the file written is
     * identifier-profile.json even when the profile is default. Without a profile, the plain
     * identifier.json is written with no existence check. Any existing file is overwritten here
     * without a backup.
     */
    public void createConfigFile(String identifier, String profile, JsonNode config) throws IOException {
        if (profile != null && !profile.isEmpty()) {
            if (instanceExists(identifier)) {
                identifier += DASH + profile;
            } else {
                throw new ConfigNotFoundException("No configuration file found for " + identifier);
            }
        }
        File configFile = resolveConfigFile(identifier + FILE_EXTENSION);
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(configFile, config);
    }

    /**
     * Copies a profile file to identifier-newProfile.json. A default source falls back to the
     * plain identifier.json when identifier-default.json is absent. Files.copy without options
     * throws FileAlreadyExistsException when the target already exists.
     */
    public void copyConfigFile(String identifier, String existingProfile, String newProfile) throws IOException {
        if (existingProfile == null || existingProfile.isEmpty() || newProfile == null || newProfile.isEmpty()) {
            throw new ConfigNotFoundException("Invalid profile specified");
        }

        if (!instanceExists(identifier)) {
            throw new ConfigNotFoundException("No configuration file found for " + identifier);
        }

        File existingConfigFile = resolveConfigFile(identifier + DASH + existingProfile + FILE_EXTENSION);
        if (!existingConfigFile.exists()) {
            if (DEFAULT_PROFILE.equalsIgnoreCase(existingProfile)) {
                existingConfigFile = resolveConfigFile(identifier + FILE_EXTENSION);
            } else {
                throw new ConfigNotFoundException("No configuration file found for " + identifier + DASH + existingProfile);
            }
        }
        File newConfigFile = resolveConfigFile(identifier + DASH + newProfile + FILE_EXTENSION);

        Files.copy(existingConfigFile.toPath(), newConfigFile.toPath());
    }

    /**
     * Backup names take the form name_yyyy_MM_dd_HHmmssSSS.json, with millisecond precision. IO
     * errors are only logged, so callers continue regardless.
     */
    public void backupConfigFile(File configFile) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmssSSS");
        String backupDirPath = appDirectory + File.separator + BACKUP_FOLDER_NAME;
        String timeStamp = dateFormat.format(Calendar.getInstance().getTime());
        File backupDir = new File(backupDirPath);
        String backupFileName = FilenameUtils.removeExtension(configFile.getName()) + "_" + timeStamp + FILE_EXTENSION;
        File backupConfigFile = new File(backupDirPath + File.separator + backupFileName);
        try {
            if (!backupDir.isDirectory()) {
                Files.createDirectories(Paths.get(backupDirPath));
            }
            // Files.copy refuses an existing target, so a backup taken in the same millisecond is
            // deleted first.
            Files.deleteIfExists(backupConfigFile.toPath());
            Files.copy(configFile.toPath(), backupConfigFile.toPath());
            deleteBackupFiles(backupFileName, backupDir);
        } catch (IOException ioex) {
            log.error("Failed to backup configs: {}", ioex.getMessage());
        }
    }

    /**
     * A reverse sort puts the newest names first, because the zero-padded timestamp fields run
     * from year down to millisecond. Cutting at the last underscore drops the time of day, so the
     * retention limit applies per config and per day.
     */
    private void deleteBackupFiles(String backupFileName, File backupDir) throws IOException {
        //Backup files are named <config>_yyyy_MM_dd_HHmmssSSS.json
        String[] filesInDir = backupDir.list();
        //sorts in reverse order
        Arrays.sort(filesInDir, Collections.reverseOrder());
        int filterFiles = 0;
        //Backup file name up to the last underscore (config name and date)
        String fileNameIdentifier = backupFileName.substring(0, backupFileName.lastIndexOf("_"));
        for (String filename : filesInDir) {
            // Short-circuit evaluation increments the counter only for matching names, so the
            // seventh and later matches, which are the oldest, are deleted.
            if (filename.startsWith(fileNameIdentifier) && ++filterFiles > NUMBER_FILES_RETAIN) {
                try {
                    log.info("deleting:" + filename);
                    Files.deleteIfExists(Paths.get(backupDir + File.separator + filename));
                } catch (IOException ioex) {
                    log.error("deleting error:" + ioex.toString());
                    throw new IOException(ioex);
                }
            }
        }
    }

    /**
     * Deleting a default profile is refused for application and base. It is also refused when
     * getProfiles returns more than one entry; since that list always contains default, this means
     * another profile still exists. getProfiles itself throws when the instance has neither base
     * file.
     */
    public void removeConfigFile(String identifier, String profile) throws ConfigNotFoundException,
            InvalidConfigNameException, IOException {
        if (identifier == null || identifier.isEmpty() || profile == null || profile.isEmpty()) {
            throw new ConfigNotFoundException("Instance and profile must be specified");
        }

        //Refuse to delete the default profile of application, base, or an instance that still has other profiles
        if (DEFAULT_PROFILE.equalsIgnoreCase(profile) &&
                (DEFAULT_IDENTIFIER.equalsIgnoreCase(identifier) || DEFAULT_BASE.equalsIgnoreCase(identifier)
                        || getProfiles(identifier).size() > 1)) {

            throw new InvalidConfigNameException();
        }
        // The default profile maps to the plain identifier.json, mirroring getConfigFile.
        File configFile = resolveConfigFile(identifier +
                (DEFAULT_PROFILE.equalsIgnoreCase(profile) ? "" : DASH + profile) + FILE_EXTENSION);
        if (configFile.exists()) {
            try {
                FileUtils.forceDelete(configFile);
            } catch (IOException ioex) {
                throw new IOException(ioex);
            }
        } else {
            throw new ConfigNotFoundException();
        }
    }

    /**
     * Both candidate names go through resolveConfigFile, so an identifier that escapes the
     * directory throws instead of returning false.
     */
    private boolean instanceExists(String identifier) {

        File baseFile = resolveConfigFile(identifier +
                FILE_EXTENSION);
        File defaultFile = resolveConfigFile(identifier + DASH + DEFAULT_PROFILE +
                FILE_EXTENSION);
        return (baseFile.exists() || defaultFile.exists());
    }

    /**
     * Pairs a file's group name, the part before its last dash, with its modification time for
     * getRecentConfigList; for example, foo-test.json groups under foo.
     */
    private class ConfigFile {
        String configName;
        long lastModified;

        public ConfigFile(File configFile) {
            this.configName = getConfigName(configFile);
            this.lastModified = configFile.lastModified();
        }

        private String getConfigName(File f) {
            String name = FilenameUtils.removeExtension(f.getName());
            return name.contains(DASH) ? name.substring(0, name.lastIndexOf(DASH)) : name;
        }

        public int compareLastModifiedTo(ConfigFile other) {
            return Long.compare(this.lastModified, other.lastModified);
        }
    }

}
