/*
 * Tracks the keys of entries placed in two Spring caches and evicts them selectively when a
 * configuration changes. Callers register each key through addKeyToList. evict then picks matching
 * keys with the finder methods and passes each to fullEvict or appEvict, which remove it from its
 * cache and from the tracked set. Two-element keys (identifier, profile) are evicted from the
 * fullconfigs cache. Four-element keys (identifier, profile, application, root object) are evicted
 * from appconfigs.
 */
package com.zalbenix.proiv.configserver.services;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class CacheEvictionService {

    protected static final String APPLICATION = "application";
    protected static final String DEFAULT = "default";

    private CacheManager cacheManager;
    /**
     * Insertion-ordered set of registered keys. Lists compare by content, so adding an equal key
     * again changes nothing, and the Arrays.asList keys built in evict match stored keys.
     */
    protected Set<List<String>> cachedKeys = new LinkedHashSet<>();

    @Autowired
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void addKeyToList(List<String> key) {
        cachedKeys.add(key);
    }

    protected List<List<String>> findKeysByIdentifier(String identifier) {
        return cachedKeys.stream().filter(key -> key.get(0).equals(identifier)).collect(Collectors.toList());
    }

    /**
     * Matches only two-element keys whose second element is the profile, whatever their
     * identifier.
     */
    protected List<List<String>> findFullConfigKeysByProfile(String profile) {
        return cachedKeys.stream()
                .filter(key -> key.size() == 2 && key.get(1).equals(profile))
                .collect(Collectors.toList());
    }

    /**
     * Matches four-element keys by application and root object across every identifier and
     * profile.
     */
    protected List<List<String>> findKeysByApplicationAndRoot(String application, String rootObject) {
        return cachedKeys.stream()
                .filter(key -> key.size() == 4 && key.get(2).equals(application) && key.get(3).equals(rootObject))
                .collect(Collectors.toList());

    }

    protected List<List<String>> findKeysByProfileApplicationAndRoot(String profile, String application,
                                                                            String rootObject) {
        return cachedKeys.stream()
                .filter(key -> key.size() == 4 && key.get(1).equals(profile) &&
                        key.get(2).equals(application) && key.get(3).equals(rootObject))
                .collect(Collectors.toList());
    }

    /**
     * The identifier application with an empty or default profile affects everything, so all full
     * configs are cleared and app keys are matched on application and root alone. A named profile
     * narrows both to that profile. For any other identifier, the default profile evicts all of
     * that identifier's full keys, while a named profile evicts just the exact pair and the exact
     * quadruple.
     */
    public void evict(String identifier, String profile, String application, String rootObject) {
        if (APPLICATION.equals(identifier)) {
            if (profile.isEmpty() || DEFAULT.equals(profile)) {
                clearFullConfigsCache();
                findKeysByApplicationAndRoot(application, rootObject).forEach(this::appEvict);
            } else {
                findFullConfigKeysByProfile(profile).forEach(this::fullEvict);
                findKeysByProfileApplicationAndRoot(profile, application, rootObject).forEach(key -> appEvict(key));
            }
        } else {
            if (profile.isEmpty() || DEFAULT.equals(profile)) {
                List<List<String>> identifierKeys = findKeysByIdentifier(identifier);
                identifierKeys.stream().filter(key -> key.size() == 2).forEach(this::fullEvict);
                identifierKeys.stream()
                        .filter(key -> key.size() == 4 && key.get(2).equals(application) && key.get(3).equals(rootObject))
                        .forEach(key -> appEvict(key));
            } else {
                fullEvict(Arrays.asList(identifier, profile));
                appEvict(Arrays.asList(identifier, profile, application, rootObject));
            }
        }
    }

    public void clearFullConfigsCache() {
        cacheManager.getCache("fullconfigs").clear();
        // Keys are first collected into a separate list and then removed, so the set is not
        // modified while it is being streamed.
        List<List<String>> keys = cachedKeys.stream().filter(key -> key.size() == 2).collect(Collectors.toList());
        keys.forEach(key -> cachedKeys.remove(key));
    }

    public void fullEvict(List<String> key) {
        cacheManager.getCache("fullconfigs").evict(key);
        cachedKeys.remove(key);
    }

    public void appEvict(List<String> key) {
        cacheManager.getCache("appconfigs").evict(key);
        cachedKeys.remove(key);
    }
}
