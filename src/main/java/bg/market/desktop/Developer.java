/*
 * Holds the developer flag and developer module list. MODULES is read once at class load from a
 * bundled text file; detect asks the server once whether this user is an editor, caching the
 * answer in memory and in LocalPreferences, and is() reports it.
 */
package bg.market.desktop;

import bg.market.desktop.api.ApiClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Developer {

    private static final String KEY = "developer.licence.ticked";

    public static final Set<String> MODULES =
            modules(Developer.class.getResourceAsStream("/developer-modules.txt"));

    /**
     * Null until detect runs, so is() stays false before then.
     */
    private static Boolean known;

    private Developer() {}

    static Set<String> modules(InputStream in) {
        if (in == null) return Set.of();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            Set<String> ids = new LinkedHashSet<>();
            reader.lines()
                    .map(String::strip)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .forEach(line -> ids.add(line.split("\\s+", 2)[0]));
            return Collections.unmodifiableSet(ids);
        } catch (IOException | UncheckedIOException e) {
            return Set.of();
        }
    }

    public static synchronized void detect(ApiClient api) {
        if (known != null) return;
        try {
            JsonNode body = api.agent("GET", "/agent/articles/editor", null, 6);
            known = body.path("editor").asBoolean(false);
            LocalPreferences.set(KEY, String.valueOf(known));
        } catch (RuntimeException e) {

            // When the server call fails, falls back to the last stored answer, or false if none
            // was stored.
            known = Boolean.parseBoolean(LocalPreferences.get(KEY, "false"));
        }
    }

    public static synchronized boolean is() {
        return known != null && known;
    }
}
