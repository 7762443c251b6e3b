/*
 * Supplies shared helpers for deployers. They fetch an instance's formatted configuration from
 * ConfigService, create directories, copy and delete files, write Jetty context files and replace
 * the configuration entry inside a WAR. setConfigService must be called before any configuration
 * lookup, because configService starts null. processConfiguration is a hook that returns its input
 * unchanged unless a subclass overrides it. The JSON helpers reshape jsoniter Any trees by turning
 * a map node into a list of its values.
 */
package com.zalbenix.proiv.configserver.deploy;

import com.jsoniter.any.Any;
import com.zalbenix.proiv.configserver.exceptions.DeploymentException;
import com.zalbenix.proiv.configserver.services.ConfigService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractDeployer implements Deployer {

    private static final Logger log = LogManager.getLogger(AbstractDeployer.class);

    private static final String OS_NAME = "os.name";
    private static final String WINDOWS = "windows";

    protected ConfigService configService;

    public void setConfigService(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * Forwards to ConfigService with PROIV and EMPTY_STRING as the fourth and sixth arguments, and
     * passes configService itself as the last argument.
     */
    protected String getInstanceConfiguration(String identifier, String profile, String application, String format) {
        log.debug("Getting instance configuration for {}-{}-{} formatted as {}", identifier, profile, application, format);
        return configService.getFormattedAppConfig(identifier, profile, application, PROIV, format, EMPTY_STRING, configService);
    }

    /**
     * AbstractWebAppDeployer.deploy calls this between fetching the configuration and writing it
     * into the WAR. Overriding it rewrites the text for the named config.
     */
    protected String processConfiguration(String configName, String configuration) {
        return configuration;
    }

    /**
     * Only existence is checked, so an existing path is returned whatever its kind.
     * createDirectories also builds any missing parent directories.
     */
    protected File createDirectoryIfNonExistant(String path) throws IOException {
        File directory = new File(path);
        if (!directory.exists()) {
            Files.createDirectories(directory.toPath());
        }

        return directory;
    }

    protected void createJettyContextFile(String contextPath, String warPath, String destination, String tempDirectory) throws IOException {
        log.debug("Creating jetty context file - contextPath: {}, warPath: {}, destination: {}, tempDirectory: {}",
                contextPath, warPath, destination, tempDirectory);

        // The format string receives five arguments in this order, with contextPath used twice.
        // Its placeholders must match that order.
        String context = String.format(JETTY_CONTEXT, contextPath, warPath, tempDirectory, File.separator, contextPath);
        // FileWriter truncates an existing file at destination and writes in the platform default
        // charset.
        try (FileWriter fw = new FileWriter(destination)) {
            fw.write(context);
            fw.flush();
        }
    }

    protected void createJettyContextFile(String contextPath, String warPath, String destination) throws IOException {
        log.debug("Creating jetty context file - contextPath: {}, warPath: {}, destination: {}, tempDirectory: {}",
                contextPath, warPath, destination);

        // JETTY_CONTEXT_NO_TEMPDIR takes only the context path and the WAR path.
        String context = String.format(JETTY_CONTEXT_NO_TEMPDIR, contextPath, warPath);
        try (FileWriter fw = new FileWriter(destination)) {
            fw.write(context);
            fw.flush();
        }
    }

    protected void copyFile(File source, File target) throws IOException {
        log.debug("Copying file {} to {}", source.getAbsolutePath(), target.getAbsolutePath());

        // Opening the output stream creates target or empties it. transferFrom then writes the
        // source's bytes starting at position 0.
        try (FileInputStream inputStream = new FileInputStream(source);
             FileOutputStream outputStream = new FileOutputStream(target))
        {
            FileChannel in = inputStream.getChannel();
            FileChannel out = outputStream.getChannel();
            out.transferFrom(in, 0, in.size());
        }
    }

    /**
     * A missing path throws FileNotFoundException, while a failed delete becomes the unchecked
     * DeploymentException. undeploy converts the former into DeploymentException as well.
     * forceDelete also removes directories together with their contents.
     */
    protected void deleteFile(File path) throws FileNotFoundException {
        if (path.exists()) {
            try {
                log.debug("Attempting to delete file {}", path.getAbsolutePath());
                FileUtils.forceDelete(path);
            } catch (IOException ex) {
                log.error("Failed to delete file {}. Exception: {}", path.getAbsolutePath(), ex.getMessage());
                throw new DeploymentException(ex.getMessage());
            }
        } else {
            log.error("File to be deleted was not found - {}", path.getAbsolutePath());
            throw new FileNotFoundException();
        }
    }

    protected void updateWarFile(File target, String configuration) throws IOException {
        // Prefixes the file URI with JAR_URL so that FileSystems opens the WAR through the zip
        // filesystem provider. First, matches of the BLANK_SPACE pattern are replaced with
        // ENCODED_SPACE.
        URI warFileURL = URI.create(JAR_URL + target.toURI().toString().replaceAll(BLANK_SPACE, ENCODED_SPACE));
        log.debug("Updating war file[{}] with configuration: {}", target.getAbsolutePath(), configuration);

        // The changes are written to the WAR when this filesystem closes at the end of the block.
        // The empty environment map means the archive must already exist, which copyFile ensures
        // in deploy.
        try (FileSystem warFile = FileSystems.newFileSystem(warFileURL, Collections.emptyMap())) {
            Path entry = warFile.getPath(WAR_CONFIG_PATH);
            // The write below opens with CREATE but not TRUNCATE_EXISTING. Without this delete, a
            // shorter configuration would leave stale trailing bytes from the old entry.
            Files.deleteIfExists(entry);

            try (Writer writer = Files.newBufferedWriter(entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE)) {
                writer.write(configuration);
            }
        }
    }

    /**
     * Returns null, not an empty collection, when key is absent.
     */
    protected Collection<Any> getMapValues(Any parentNode, String key) {
        return parentNode.asMap().containsKey(key) ? parentNode.get(key).asMap().values() : null;
    }

    /**
     * Replaces a map-valued child with a list of its values and drops the keys. For example,
     * {"a":{"x":1,"y":2}} with name a becomes {"a":[1,2]}, in the map's iteration order. An absent
     * name leaves the node unchanged.
     */
    protected void convertMapNodeToArray(Any parentNode, String mapNodeName) {
        Collection<Any> arrayNode = getMapValues(parentNode, mapNodeName);
        if (arrayNode != null) {
            parentNode.asMap().put(mapNodeName, Any.wrap(arrayNode));
        }
    }

    /**
     * Matches any os.name containing "windows" regardless of case. The English locale keeps the
     * lower-casing independent of the default locale.
     */
    protected boolean isWindowsOS() {
        return System.getProperty(OS_NAME).toLowerCase(Locale.ENGLISH).contains(WINDOWS);
    }
}
