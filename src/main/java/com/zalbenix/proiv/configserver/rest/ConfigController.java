/*
 * REST endpoints under /config that read, update, create, copy and delete configuration for an
 * instance and profile, and import uploaded files into form data. Storage, merging and
 * change-impact checks are done by ConfigService; listing is done by ConfigFileService. Most
 * instance names from the URL first go through switchBaseIdentifier, which turns the public "base"
 * names into the internal "application" ones. JSON reads and updates get a fieldMeta object of
 * inherited values added before they are returned. An update that would affect child configs needs
 * two calls: the first returns the affected children, and the client repeats the call with
 * confirmed set to true.
 */
package com.zalbenix.proiv.configserver.rest;

import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.zalbenix.proiv.configserver.dto.ConfigDTO;
import com.zalbenix.proiv.configserver.exceptions.ConfigNotFoundException;
import com.zalbenix.proiv.configserver.exceptions.ConfigNotModifiedException;
import com.zalbenix.proiv.configserver.exceptions.InvalidConfigNameException;
import com.zalbenix.proiv.configserver.exceptions.ProfileNotCopiedException;
import com.zalbenix.proiv.configserver.migration.ConfigurationMigrator;
import com.zalbenix.proiv.configserver.migration.ImportData;
import com.zalbenix.proiv.configserver.migration.MigrationException;
import com.zalbenix.proiv.configserver.services.ConfigFileService;
import com.zalbenix.proiv.configserver.services.ConfigService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.validator.constraints.NotBlank;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/config")
public class ConfigController {

    private static final Logger log = LogManager.getLogger(ConfigController.class);

    protected static final String PROIV_ROOT_OBJECT = "proiv";
    protected static final String JSON_FORMAT = "json";
    /**
     * Request header that carries the client's known config version; it is only forwarded on the
     * formatted read path, where a ConfigNotModifiedException becomes a 304.
     */
    protected static final String VERSION_HEADER = "config-version";
    protected static final String ALL_CONFIGS = "all";
    protected static final String RECENT_CONFIGS = "recent";
    /**
     * The four names below map the public "base" naming onto the internal "application" naming in
     * switchBaseIdentifier.
     */
    protected static final String BASE = "base";
    protected static final String APPLICATION = "application";
    protected static final String BASE_PREFIX = "Base-";
    protected static final String APPLICATION_PREFIX = "application-";
    /**
     * Status value sent in ChildListWrapper when an update needs the client to confirm it.
     */
    protected static final String CONFIRM = "confirm";
    protected static final String DEFAULT = "default";
    protected static final String UPDATED_CONFIG_EXPECTED = "Updated config expected";
    /**
     * Prefix and suffix of the temporary file that each uploaded import file is copied into before
     * migration.
     */
    protected static final String TEMP_UPLOAD_FILE_PREFIX = "p4";
    protected static final String TEMP_UPLOAD_FILE_SUFFIX = ".imp";
    protected static final String FAILED_TO_PERFORM_MIGRATION = "Failed to perform migration";
    protected static final String UNABLE_TO_PROCESS_UPLOADED_FILE = "Unable to process uploaded file";
    protected static final String INVALID_NON_UNIQUE_NAME_SPECIFIED = "Invalid/non-unique name specified";
    protected static final String UNABLE_TO_CREATE_CONFIGURATION_FILE = "Unable to create configuration file";
    protected static final String SPECIFIED_CONFIGURATION_WAS_NOT_FOUND = "Specified configuration was not found";
    protected static final String INVALID_INSTANCE_PROFILE_NAME_SPECIFIED = "Invalid instance/profile name specified";
    protected static final String INCORRECT_INSTANCE_SPECIFIED = "Incorrect instance specified";
    protected static final String INVALID_INSTANCE_SPECIFIED = "Invalid instance specified";
    protected static final String INCORRECT_INSTANCE_PROFILE_SPECIFIED = "Incorrect instance/profile specified";
    /**
     * Key under which inherited-value metadata is inserted into the root of a returned JSON
     * config.
     */
    protected static final String FIELD_META = "fieldMeta";

    private ConfigService configService;

    private ConfigFileService configFileService;

    /**
     * Spring can inject through private setters, so these are the only way the two service fields
     * get set.
     */
    @Autowired
    private void setConfigService(ConfigService configService) {
        this.configService = configService;
    }

    @Autowired
    private void setConfigFileService(ConfigFileService configFileService) {
        this.configFileService = configFileService;
    }

    /**
     * End point to retrieve application config for instance/profile.
     */
    @GetMapping(value = "/{instance}/{profile}/{application}/{format}", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_PLAIN_VALUE})
    public ResponseEntity<String> getApplicationConfig(@PathVariable String instance,
                                                       @PathVariable String profile,
                                                       @PathVariable String application,
                                                       @PathVariable String format,
                                                       @RequestHeader HttpHeaders httpHeaders) {
        // Maps base names before delegating with the default root object "proiv".
        return getApplicationConfig(switchBaseIdentifier(instance), profile, application, format, PROIV_ROOT_OBJECT, httpHeaders);
    }

    /**
     * End point to retrieve application config within root object for instance/profile.
     */
    @GetMapping(value = "/{instance}/{profile}/{application}/{format}/{rootObject}", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_PLAIN_VALUE})
    public ResponseEntity<String> getApplicationConfig(@PathVariable String instance,
                                                       @PathVariable String profile,
                                                       @PathVariable String application,
                                                       @PathVariable String format,
                                                       @PathVariable String rootObject,
                                                       @RequestHeader HttpHeaders httpHeaders) {
        try {
            // A missing version header gives an empty Optional, which is passed on as an empty
            // string.
            Optional<String> version = Optional.ofNullable(httpHeaders.toSingleValueMap().get(VERSION_HEADER));
            log.debug("Getting {} config for app: {}, instance: {}, profile: {}, format: {}, version: {}", rootObject, application, instance, profile, format, version.orElse(""));
            String appConfig;
            // Non-JSON formats, and the base default (instance "application", profile "default")
            // in any format, use the formatted path. For example, format "JSON" with instance
            // "application" and profile "default" takes this branch, so it gets no fieldMeta.
            // Format "json" with instance "application-x" takes the else branch.
            if(!JSON_FORMAT.equalsIgnoreCase(format) || ( APPLICATION.equalsIgnoreCase(instance) && DEFAULT.equalsIgnoreCase(profile) ) ) {
                appConfig = configService.getFormattedAppConfig(instance, profile, application, rootObject, format, version.orElse(""), configService);
            } else {
                // The service result is turned into text and parsed again so jsoniter gives a
                // mutable Any, which addFieldMetaData can add a key to.
                String appConfigString = configService.getAppConfig(instance, profile, application, rootObject, configService).toString();
                Any appConfigObject = JsonIterator.deserialize(appConfigString);
                addFieldMetaData(appConfigObject, instance, profile, application, rootObject);
                appConfig = JsonStream.serialize(appConfigObject);
            }
            log.trace("Got app[{}] config: {}", application, appConfig);
            // Media type is chosen from the format alone: "json" in any case gives
            // application/json, and anything else gives text/plain.
            MediaType mediaType = JSON_FORMAT.equalsIgnoreCase(format) ? MediaType.APPLICATION_JSON : MediaType.TEXT_PLAIN;
            return new ResponseEntity<>(appConfig, getHttpHeaders(mediaType), HttpStatus.OK);
        } catch (ConfigNotFoundException cnfex) {
            log.error(cnfex.getMessage());
            // A missing config is reported as 404, with the exception message as the body.
            return new ResponseEntity<>(cnfex.getMessage(), HttpStatus.NOT_FOUND);
        } catch (ConfigNotModifiedException cnmex) {
            log.info("Server and client config versions match. Returned 304");
            return new ResponseEntity<>(HttpStatus.NOT_MODIFIED);
        }
    }

    /**
     * End point to update application config.
     */
    @PutMapping(value = "/{instance}/{profile}/{application}/{confirmed}", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> updateAppConfig(@PathVariable String instance,
                                                  @PathVariable String profile,
                                                  @PathVariable String application,
                                                  @PathVariable boolean confirmed,
                                                  @RequestBody String updatedConfig) {
        // The overload below maps the identifier again, which changes nothing: "base" becomes
        // "application", which stays unchanged, and "Base-x" becomes "application-x", which no
        // longer starts with "Base-".
        return updateAppConfig(switchBaseIdentifier(instance), profile, application, confirmed, PROIV_ROOT_OBJECT, updatedConfig);
    }

    /**
     * End point to update application config within root object.
     */
    @PutMapping(value = "/{instance}/{profile}/{application}/{confirmed}/{rootObject}", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> updateAppConfig(@PathVariable String instance,
                                                  @PathVariable String profile,
                                                  @PathVariable String application,
                                                  @PathVariable boolean confirmed,
                                                  @PathVariable String rootObject,
                                                  @RequestBody String updatedConfig) {
        // A null or empty body skips all service calls and falls through to the 400 response at
        // the end.
        if (updatedConfig != null && !updatedConfig.isEmpty()) {
            try {
                String identifier = switchBaseIdentifier(instance);
                // The result maps each child config affected by the change to the JSON path
                // patches it would need; an empty map means no children are affected.
                Map<String, List<ConfigService.JsonPathAndPatch>> impactedChildren = configService.checkChangeImpact(identifier, profile, application, rootObject, updatedConfig, configService);
                // Two-step confirmation: affected children plus an unconfirmed request return 200
                // with the child names and status "confirm", and nothing is written. The client
                // repeats the call with confirmed=true to apply it.
                if (!impactedChildren.isEmpty() && !confirmed) {
                    return new ResponseEntity<>(new ChildListWrapper(CONFIRM, impactedChildren.keySet()), HttpStatus.OK);
                }
                // The impact map is passed on so the service can apply the same patches to the
                // affected children while it writes the new config.
                String newAppConfig = configService.putInstanceConfig(identifier, profile, application, rootObject, updatedConfig, impactedChildren, configService);
                // A null or empty result from the write is treated as a server error rather than
                // an empty config.
                if (newAppConfig != null && !newAppConfig.isEmpty()) {
                    Any newAppConfigJson = JsonIterator.deserialize(newAppConfig);
                    addFieldMetaData(newAppConfigJson, identifier, profile, application, rootObject);
                    // The body is the enriched JSON as text; unlike the GET path, no explicit
                    // content-type header is set here.
                    return new ResponseEntity<>(newAppConfigJson.toString(), HttpStatus.OK);
                }
                return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
            } catch (ConfigNotFoundException cnfex) {
                log.error(cnfex.getMessage());
                return new ResponseEntity<>(cnfex.getMessage(), HttpStatus.NOT_FOUND);
            } catch (ConfigNotModifiedException cnmex) {
                log.error(cnmex.getMessage());
                return new ResponseEntity<>(HttpStatus.NOT_MODIFIED);
            } catch (Exception ex) {
                log.error(ex);
                return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }
        return new ResponseEntity<>(UPDATED_CONFIG_EXPECTED, HttpStatus.BAD_REQUEST);
    }

    /**
     * Changes the parsed config in place by adding the fieldMeta key to its root map. If the
     * config is null or the service returns no inherited values, the config is left unchanged.
     */
    private void addFieldMetaData(Any appConfig, String identifier, String profile, String application, String rootObject) {
        if(appConfig != null) {
            ConfigService.FieldMetaMaps inheritedValues = configService.getInheritedValues(identifier, profile, application, rootObject, configService);
            if(inheritedValues != null) {
                appConfig.asMap().put(FIELD_META, Any.wrap(inheritedValues));
            }
        }
    }

    /**
     * End point to upload, migrate and process p4 configuration into proiv formatted configuration.
     */
    @PutMapping(value = "/import/section", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<String> importSection(@RequestPart("data") @NotNull ImportData importData, @RequestPart("file") @Valid @NotNull @NotBlank MultipartFile[] files) {
        // IOExceptions from creating, copying or deleting temp files are turned into a 500 by the
        // outer catch.
        try {
            // A new migrator is made per request, so no migration state is shared between
            // requests.
            ConfigurationMigrator configurationMigrator = new ConfigurationMigrator();
            // The starting form data comes from the "data" part; with no files, this value is
            // returned unchanged.
            String formData = importData.getFormData();
            // Files are migrated in upload order, and each result is stored back into importData.
            // Each later file therefore builds on the form data from the files before it.
            for (MultipartFile file : files) {
                // Created in the default temp directory with a unique name, so concurrent uploads
                // do not collide.
                Path uploadedFile = Files.createTempFile(TEMP_UPLOAD_FILE_PREFIX, TEMP_UPLOAD_FILE_SUFFIX);
                try (InputStream uploadStream = file.getInputStream()) {
                    // REPLACE_EXISTING is required because createTempFile has already created the
                    // empty file; without it Files.copy would fail with
                    // FileAlreadyExistsException.
                    Files.copy(uploadStream, uploadedFile, StandardCopyOption.REPLACE_EXISTING);
                }
                // The finally block deletes the temp file whether migration succeeds or fails.
                try {
                    formData = configurationMigrator.migrateAndImport(uploadedFile.toFile(), importData);
                    importData.setFormData(formData);
                } catch (MigrationException me) {
                    log.error("Migration failed: " + me.getMessage());
                    // A migration failure returns 500 at once, so files after the failing one are
                    // not processed.
                    return new ResponseEntity<>(FAILED_TO_PERFORM_MIGRATION, HttpStatus.INTERNAL_SERVER_ERROR);
                } finally {
                    Files.deleteIfExists(uploadedFile);
                }
            }
            // Returns the form data produced by the last file.
            return new ResponseEntity<>(formData, HttpStatus.OK);
        } catch (IOException ioex) {
            log.error("Exception processing uploaded rsd file: " + ioex.getMessage());
            return new ResponseEntity<>(UNABLE_TO_PROCESS_UPLOADED_FILE, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * End point to fetch all application config instances and recent names.
     */
    @GetMapping(value = "/list", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<Map<String, List<ConfigDTO>>> listConfigs() {
        // Response has two keys, "all" and "recent"; addNewConfig and removeInstance also return
        // this as their success response.
        Map<String, List<ConfigDTO>> configs = new HashMap<>();
        configs.put(ALL_CONFIGS, configFileService.getConfigList());
        configs.put(RECENT_CONFIGS, configFileService.getRecentConfigList());
        return new ResponseEntity<>(configs, getHttpHeaders(MediaType.APPLICATION_JSON), HttpStatus.OK);
    }

    /**
     * End point to validate a SOAP function name.
     */
    @GetMapping(value = "/validate/soapFunction/{functionName}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<Object> validateSoapFunctionName(@PathVariable String functionName) {
        Map<String, Boolean> isValid = new HashMap<>();
        // Body has the form {"isValid": true|false}.
        isValid.put("isValid", configService.isValidWebServiceFunction(functionName));
        return new ResponseEntity<>(isValid, HttpStatus.OK);
    }

    /**
     * End point to create application config instance.
     */
    @PostMapping(value = "/add", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity addNewConfig(@RequestBody String content) {
        try {
            // On success, the response is the refreshed config list, so the client sees the new
            // instance at once.
            configService.addInstanceConfig(content);
            return listConfigs();
        } catch (InvalidConfigNameException icnex) {
            log.error("Invalid config name specified");
            return new ResponseEntity<>(INVALID_NON_UNIQUE_NAME_SPECIFIED, HttpStatus.BAD_REQUEST);
        } catch (IOException ioex) {
            log.error("Failure creating new config file: {}", ioex.getMessage());
            return new ResponseEntity<>(UNABLE_TO_CREATE_CONFIGURATION_FILE, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * End point to list all profiles associated with application instance.
     */
    @GetMapping(value = "/{instance}/profiles", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<Object> getInstanceProfiles(@PathVariable String instance) {
        // The instance's own profiles are marked true. For any non-base instance, base profiles it
        // lacks are added as false. Example: "Base-x" maps to "application-x"; with its own {dev}
        // and base {default, dev}, the result is {dev: true, default: false}.
        try {
            String identifier = switchBaseIdentifier(instance);
            Map<String, Boolean> profiles = new HashMap<>();
            configFileService.getProfiles(identifier).forEach(profile -> {
                profiles.put(profile, true);
            });
            // This comparison is case-sensitive, but switchBaseIdentifier has already turned
            // "base" in any case into "application".
            if (!identifier.equals(APPLICATION)) {
                configFileService.getProfiles(APPLICATION).forEach(profile -> {
                    // putIfAbsent keeps the true flag for profiles the instance defines itself.
                    profiles.putIfAbsent(profile, false);
                });
            }
            return new ResponseEntity<>(profiles, HttpStatus.OK);
        } catch (ConfigNotFoundException cnfex) {
            log.error("Configuration[{}] was not found", instance);
            return new ResponseEntity<>(SPECIFIED_CONFIGURATION_WAS_NOT_FOUND, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * End point to add new profile for application instance to list of profiles associated with existing instance.
     */
    @PostMapping(value = "/{instance}/{profile}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<Object> addInstanceProfile(@PathVariable String instance, @PathVariable String profile) {
        try {
            String identifier = switchBaseIdentifier(instance);
            configService.addProfileConfig(identifier, profile);
            // The identifier is already mapped; getInstanceProfiles maps it again without changing
            // it.
            return getInstanceProfiles(identifier);
        } catch (InvalidConfigNameException icnex) {
            log.error("Invalid instance[{}] or profile name[{}]: {}", instance, profile, icnex.getMessage());
            return new ResponseEntity<>(INVALID_INSTANCE_PROFILE_NAME_SPECIFIED, HttpStatus.BAD_REQUEST);
        } catch (IOException ioex) {
            log.error("Failure creating new profile config file: {}", ioex.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * End point to copy profile for application instance to list of profiles associated with existing instance.
     */
    @PostMapping(value = "/copy/{instance}/{existingProfile}/{newProfile}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<Object> copyInstanceProfile(@PathVariable String instance, @PathVariable String existingProfile, @PathVariable String newProfile) {
        try {
            String identifier = switchBaseIdentifier(instance);
            configService.copyProfileConfig(identifier, existingProfile, newProfile);
            // The raw instance is passed here, and getInstanceProfiles maps it itself, so the
            // result matches passing the identifier.
            return getInstanceProfiles(instance);
        } catch (InvalidConfigNameException icnex) {
            log.error("Invalid instance[{}] or profile names[{} - {}]: {}", instance, existingProfile, newProfile, icnex.getMessage());
            return new ResponseEntity<>(INVALID_INSTANCE_PROFILE_NAME_SPECIFIED, HttpStatus.BAD_REQUEST);
        } catch (IOException ioex) {
            log.error("Failure creating new profile config file: {}", ioex.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (ProfileNotCopiedException pncex) {
            // A failed copy returns 500 with no body and no log entry.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * End point to remove application instance.
     */
    @DeleteMapping(value = "/{instance}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity removeInstance(@PathVariable String instance) {
        try {
            String identifier = switchBaseIdentifier(instance);
            configService.removeInstanceConfig(identifier);
            // On success, returns the updated config list.
            return listConfigs();
        } catch (ConfigNotFoundException cnfex) {
            log.error("Config instance[{}] was not found", instance);
            return new ResponseEntity<>(INCORRECT_INSTANCE_SPECIFIED, HttpStatus.BAD_REQUEST);
        } catch (InvalidConfigNameException icnex) {
            log.error("Invalid instance[{}]: {}", instance, icnex.getMessage());
            return new ResponseEntity<>(INVALID_INSTANCE_SPECIFIED, HttpStatus.BAD_REQUEST);
        } catch (IOException ioex) {
            log.error("Failure removing config file for instance[{}]: {}", instance, ioex.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * End point to remove application profile for given instance.
     */
    @DeleteMapping(value = "/{instance}/{profile}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<Object> removeInstanceProfile(@PathVariable String instance, @PathVariable String profile) {
        try {
            String identifier = switchBaseIdentifier(instance);
            // Blocks removal of the base default profile. The check is case-sensitive on the
            // profile, so only the exact name "default" is caught.
            if (APPLICATION.equals(identifier) && DEFAULT.equals(profile)) {
                log.error("Prevented attempt to delete base-default");
                return new ResponseEntity<>(INVALID_INSTANCE_PROFILE_NAME_SPECIFIED, HttpStatus.BAD_REQUEST);
            }
            configService.removeProfileConfig(identifier, profile);
            // Returns the instance's remaining profiles, merged with base profiles as in
            // getInstanceProfiles.
            return getInstanceProfiles(identifier);
        } catch (ConfigNotFoundException cnfex) {
            log.error("Config instance[{}] - profile [{}] was not found", instance, profile);
            return new ResponseEntity<>(INCORRECT_INSTANCE_PROFILE_SPECIFIED, HttpStatus.BAD_REQUEST);
        } catch (InvalidConfigNameException icnex) {
            log.error("Invalid instance[{}] or profile name[{}]: {}", instance, profile, icnex.getMessage());
            return new ResponseEntity<>(INVALID_INSTANCE_PROFILE_NAME_SPECIFIED, HttpStatus.BAD_REQUEST);
        } catch (IOException ioex) {
            log.error("Failure removing profile[{}] config file for instance[{}]: {}", profile, instance, ioex.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * "base" in any case becomes "application". Names starting with "Base-" (case-sensitive) have
     * every "Base-" replaced, so "Base-x" becomes "application-x" and "Base-Base-x" becomes
     * "application-application-x". All other names, and null or empty input, are returned as they
     * are.
     */
    private String switchBaseIdentifier(String identifier) throws ConfigNotFoundException {
        if(identifier != null && !identifier.isEmpty()) {
            return identifier.equalsIgnoreCase(BASE) ? APPLICATION : identifier.startsWith(BASE_PREFIX) ? identifier.replace(BASE_PREFIX, APPLICATION_PREFIX) : identifier;
        }
        return identifier;
    }

    /**
     * A new header object is built on each call, with only the content type set.
     */
    private HttpHeaders getHttpHeaders(MediaType mediaType) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(mediaType);
        return httpHeaders;
    }

    /**
     * Response body for an update that needs confirmation: status is "confirm" and children holds
     * the names of the affected configs. The getters expose both fields to the response
     * serializer.
     */
    class ChildListWrapper {
        String status;
        Set<String> children;

        private ChildListWrapper(String status, Set<String> children) {
            this.status = status;
            this.children = children;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Set<String> getChildren() {
            return children;
        }

        public void setChildren(Set<String> children) {
            this.children = children;
        }
    }
}
