/*
 * Looks up a player's skin by name. A cached entry is returned at once; otherwise a background
 * task asks the profile endpoint for the account id, then asks the session endpoint for that id's
 * properties and keeps the "textures" value. A successful lookup is stored in the skin cache under
 * the name as it was asked. Both base URLs can be replaced through system properties, which are
 * read on every fetch.
 */
package cz.dorrinix.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.dorrinix.cache.SkinCache;
import cz.dorrinix.model.PlayerSkinData;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

/**
 * Fetches player skins from Mojang's profile API and session server, keeping them in the skin cache.
 */
public class SkinFetcherService {

    private static final String MOJANG_PROFILE_URL = "https://api.mojang.com/users/profiles/minecraft/";
    private static final String MOJANG_SESSION_URL = "https://sessionserver.mojang.com/session/minecraft/profile/";

    private final Logger logger;
    private final SkinCache skinCache;
    /**
     * One client serves every fetch; its 6-second connect timeout is separate from the 6-second
     * per-request timeout set in get.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .build();

    public SkinFetcherService(Logger logger, SkinCache skinCache) {
        this.logger = logger;
        this.skinCache = skinCache;
    }

    /**
     * Fetches the skin of a player by name: at once when the cache holds it, otherwise from Mojang off the main thread.
     * A name Mojang doesn't know gives a "Cracked" result without a texture; any other failure completes the future exceptionally.
     */
    public CompletableFuture<Optional<PlayerSkinData>> fetchSkinAsync(String name) {
        Optional<PlayerSkinData> cached = skinCache.get(name);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<String> profile = get(System.getProperty("dorrinix.mojang-profile-url", MOJANG_PROFILE_URL) + name);
                // Either status counts as an unknown name. This result is not cached, so a later
                // call for the same name asks again.
                if (profile.statusCode() == 404 || profile.statusCode() == 204) {
                    return Optional.of(new PlayerSkinData(name, null, null, System.currentTimeMillis(), "Cracked"));
                }
                JsonObject account = parse(profile);
                String id = account.get("id").getAsString();
                JsonObject session = parse(get(System.getProperty("dorrinix.mojang-session-url", MOJANG_SESSION_URL) + id));
                String texture = null;
                // When several properties are named textures, the last one wins; with none,
                // texture stays null and the result is still Premium.
                for (JsonElement property : session.getAsJsonArray("properties")) {
                    if ("textures".equals(property.getAsJsonObject().get("name").getAsString())) {
                        texture = property.getAsJsonObject().get("value").getAsString();
                    }
                }
                // The id comes without hyphens, and the regex regroups its 32 characters as
                // 8-4-4-4-12, so 0123456789abcdef0123456789abcdef becomes
                // 01234567-89ab-cdef-0123-456789abcdef, which UUID.fromString accepts.
                UUID uuid = UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
                PlayerSkinData skin = new PlayerSkinData(account.get("name").getAsString(), uuid, texture, System.currentTimeMillis(), "Premium");
                skinCache.put(name, skin);
                return Optional.of(skin);
            } catch (Exception e) {
                logger.warning("Could not fetch the skin of " + name + ": " + e);
                throw new CompletionException(e);
            }
        });
    }

    private HttpResponse<String> get(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(6))
                .GET()
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A 200 body must be a JSON object, or getAsJsonObject throws.
     */
    private static JsonObject parse(HttpResponse<String> response) throws IOException {
        if (response.statusCode() != 200) {
            throw new IOException("Mojang answered " + response.statusCode() + " for " + response.uri());
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
