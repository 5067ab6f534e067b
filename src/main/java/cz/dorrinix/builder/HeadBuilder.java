/*
 * Static factory for player-head items. Each create method follows the same path: make a
 * PLAYER_HEAD stack, take its SkullMeta (returning the bare item if there is none), fill in
 * defaults for name, ID and account type, and format three date strings. It then applies the skin
 * through applySkinTexture and fills the display name and lore from ConfigManager templates.
 * Finally it writes persistent-data keys marking the item, its ID, target name, type and, when
 * present, the texture. The variants differ in time source (now or a stored timestamp), which
 * config templates they use, and whether the last formatting argument is the profile UUID or the
 * head ID.
 */
package cz.dorrinix.builder;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import cz.dorrinix.config.ConfigManager;
import cz.dorrinix.model.PlayerSkinData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds skull ItemStacks with appropriate textures, display names, and embedded metadata.
 */
public class HeadBuilder {

    /**
     * Public keys in the "dorrinix" namespace so other code can recognise these heads and read
     * them back; requireNonNull makes class initialisation fail if a key string does not parse.
     */
    public static final NamespacedKey KEY_MARKER = Objects.requireNonNull(NamespacedKey.fromString("dorrinix:marker"));
    public static final NamespacedKey KEY_UUID = Objects.requireNonNull(NamespacedKey.fromString("dorrinix:uuid"));
    public static final NamespacedKey KEY_TARGET = Objects.requireNonNull(NamespacedKey.fromString("dorrinix:target"));
    public static final NamespacedKey KEY_TEXTURE = Objects.requireNonNull(NamespacedKey.fromString("dorrinix:texture"));
    public static final NamespacedKey KEY_TYPE = Objects.requireNonNull(NamespacedKey.fromString("dorrinix:type"));

    /**
     * Generates a new 6-digit ID (e.g., "427391").
     */
    public static String generate6DigitId() {
        // nextInt(900000) yields 0 to 899999, so adding 100000 gives 100000 to 999999, always six
        // digits with no leading zero.
        return String.valueOf(100000 + ThreadLocalRandom.current().nextInt(900000));
    }

    /**
     * Creates a player skull from fetched skin data, with generated ID.
     *
     * @param skinData    The fetched skin data (username, UUID, textureBase64).
     * @param config      The configuration manager for formatting.
     * @return            A formatted skull ItemStack.
     */
    public static ItemStack createHead(PlayerSkinData skinData, ConfigManager config) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) {
            return head;
        }

        String name = (skinData != null && skinData.username() != null) ? skinData.username() : "Player";
        UUID profileUuid = (skinData != null && skinData.uuid() != null) ? skinData.uuid() : UUID.randomUUID();
        String headId = generate6DigitId();
        Instant now = Instant.now();

        // Each fallback pattern is used when the configured pattern is null or rejected by
        // formatDate.
        String dateStr = formatDate(now, config.getDateFormat(), "dd.MM.yyyy HH:mm");
        String timeStr = formatDate(now, config.getTimeFormat(), "HH:mm");
        String shortDateStr = formatDate(now, config.getShortDateFormat(), "dd.MM.yy");

        String texture = (skinData != null) ? skinData.textureBase64() : "";
        String type = (skinData != null && skinData.accountType() != null) ? skinData.accountType() : "Warez";

        applySkinTexture(meta, profileUuid, name, texture);

        // Unlike the other factories, this one passes the profile UUID as the last formatting
        // argument instead of the head ID.
        String displayName = config.formatText(config.getHeadDisplayName(), name, headId, dateStr, timeStr, shortDateStr, type, profileUuid.toString());
        List<String> lore = config.formatLore(config.getHeadLore(), name, headId, dateStr, timeStr, shortDateStr, type, profileUuid.toString());

        meta.setDisplayName(displayName);
        meta.setLore(lore);

        // Write PDC keys
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(KEY_MARKER, PersistentDataType.BYTE, (byte) 1);
        pdc.set(KEY_UUID, PersistentDataType.STRING, headId);
        pdc.set(KEY_TARGET, PersistentDataType.STRING, name);
        pdc.set(KEY_TYPE, PersistentDataType.STRING, type);
        if (!texture.isBlank()) {
            pdc.set(KEY_TEXTURE, PersistentDataType.STRING, texture);
        }

        head.setItemMeta(meta);
        return head;
    }

    /**
     * Creates a fallback player skull whose owner is set by the requested name.
     *
     * @param targetUsername The requested player name.
     * @param config         The configuration manager for formatting.
     * @return               A formatted fallback skull ItemStack.
     */
    public static ItemStack createFallbackHead(String targetUsername, ConfigManager config) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) {
            return head;
        }

        String headId = generate6DigitId();
        meta.setOwner(targetUsername); // Try setting original name
        Instant now = Instant.now();

        String dateStr = formatDate(now, config.getDateFormat(), "dd.MM.yyyy HH:mm");
        String timeStr = formatDate(now, config.getTimeFormat(), "HH:mm");
        String shortDateStr = formatDate(now, config.getShortDateFormat(), "dd.MM.yy");
        String type = "Default";

        String displayName = config.formatText(config.getFallbackDisplayName(), targetUsername, headId, dateStr, timeStr, shortDateStr, type, headId);
        List<String> lore = config.formatLore(config.getFallbackLore(), targetUsername, headId, dateStr, timeStr, shortDateStr, type, headId);

        meta.setDisplayName(displayName);
        meta.setLore(lore);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(KEY_MARKER, PersistentDataType.BYTE, (byte) 1);
        pdc.set(KEY_UUID, PersistentDataType.STRING, headId);
        pdc.set(KEY_TARGET, PersistentDataType.STRING, targetUsername);
        pdc.set(KEY_TYPE, PersistentDataType.STRING, type);

        head.setItemMeta(meta);
        return head;
    }

    /**
     * Creates a head from a stored history texture, with existing id and timestamp.
     *
     * @param playerName    Target player username.
     * @param textureBase64 Saved texture string.
     * @param idOrUuid      The saved 6-digit unique ID (or UUID).
     * @param timestamp     Saved timestamp in milliseconds.
     * @param accountType   Saved account type.
     * @param config        The configuration manager for formatting.
     * @return              A formatted skull ItemStack.
     */
    public static ItemStack createHeadFromTexture(String playerName, String textureBase64, String idOrUuid, long timestamp, String accountType, ConfigManager config) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) {
            return head;
        }

        // A random profile UUID is used because only the name and texture are available here.
        UUID profileUuid = UUID.randomUUID(); // Generate a dummy profile UUID for client
        String headId = (idOrUuid != null && !idOrUuid.isBlank()) ? idOrUuid : generate6DigitId();
        Instant timeInstant = (timestamp > 0) ? Instant.ofEpochMilli(timestamp) : Instant.now();

        String dateStr = formatDate(timeInstant, config.getDateFormat(), "dd.MM.yyyy HH:mm");
        String timeStr = formatDate(timeInstant, config.getTimeFormat(), "HH:mm");
        String shortDateStr = formatDate(timeInstant, config.getShortDateFormat(), "dd.MM.yy");
        String type = accountType != null ? accountType : (textureBase64 != null && !textureBase64.isBlank() ? "Warez" : "Default");

        applySkinTexture(meta, profileUuid, playerName, textureBase64);

        String displayName = config.formatText(config.getHeadEntryName(), playerName, headId, dateStr, timeStr, shortDateStr, type, headId);
        List<String> lore = config.formatLore(config.getHeadEntryLore(), playerName, headId, dateStr, timeStr, shortDateStr, type, headId);

        meta.setDisplayName(displayName);
        meta.setLore(lore);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(KEY_MARKER, PersistentDataType.BYTE, (byte) 1);
        pdc.set(KEY_UUID, PersistentDataType.STRING, headId);
        pdc.set(KEY_TARGET, PersistentDataType.STRING, playerName);
        pdc.set(KEY_TYPE, PersistentDataType.STRING, type);
        if (textureBase64 != null && !textureBase64.isBlank()) {
            pdc.set(KEY_TEXTURE, PersistentDataType.STRING, textureBase64);
        }

        head.setItemMeta(meta);
        return head;
    }

    /**
     * Overload that uses "Warez" as the account type.
     */
    public static ItemStack createHeadFromTexture(String playerName, String textureBase64, String idOrUuid, long timestamp, ConfigManager config) {
        return createHeadFromTexture(playerName, textureBase64, idOrUuid, timestamp, "Warez", config);
    }

    /**
     * Creates a new head from a name and texture, stamped with the current time,
     * using the head display name and lore from the config.
     */
    public static ItemStack createHeadFromSkinData(String targetName, String textureBase64, String idOrUuid, String accountType, ConfigManager config) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) {
            return head;
        }

        UUID profileUuid = UUID.randomUUID();
        String headId = (idOrUuid != null && !idOrUuid.isBlank()) ? idOrUuid : generate6DigitId();
        String name = (targetName != null && !targetName.isBlank()) ? targetName : "Player";
        Instant now = Instant.now();

        String dateStr = formatDate(now, config.getDateFormat(), "dd.MM.yyyy HH:mm");
        String timeStr = formatDate(now, config.getTimeFormat(), "HH:mm");
        String shortDateStr = formatDate(now, config.getShortDateFormat(), "dd.MM.yy");
        String type = accountType != null ? accountType : (textureBase64 != null && !textureBase64.isBlank() ? "Warez" : "Default");

        applySkinTexture(meta, profileUuid, name, textureBase64);

        String displayName = config.formatText(config.getHeadDisplayName(), name, headId, dateStr, timeStr, shortDateStr, type, headId);
        List<String> lore = config.formatLore(config.getHeadLore(), name, headId, dateStr, timeStr, shortDateStr, type, headId);

        meta.setDisplayName(displayName);
        meta.setLore(lore);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(KEY_MARKER, PersistentDataType.BYTE, (byte) 1);
        pdc.set(KEY_UUID, PersistentDataType.STRING, headId);
        pdc.set(KEY_TARGET, PersistentDataType.STRING, name);
        pdc.set(KEY_TYPE, PersistentDataType.STRING, type);
        if (textureBase64 != null && !textureBase64.isBlank()) {
            pdc.set(KEY_TEXTURE, PersistentDataType.STRING, textureBase64);
        }

        head.setItemMeta(meta);
        return head;
    }

    /**
     * Passes "Warez" as the account type, like the other overload.
     */
    public static ItemStack createHeadFromSkinData(String targetName, String textureBase64, String idOrUuid, ConfigManager config) {
        return createHeadFromSkinData(targetName, textureBase64, idOrUuid, "Warez", config);
    }

    /**
     * A null pattern uses the fallback directly; a pattern that ofPattern or format rejects throws
     * and is caught, and the fallback is used instead. The fallback call itself is not guarded, so
     * callers pass fixed patterns. Times are rendered in the server's default zone.
     */
    private static String formatDate(Instant instant, String pattern, String fallbackPattern) {
        try {
            return DateTimeFormatter.ofPattern(pattern != null ? pattern : fallbackPattern)
                    .withZone(ZoneId.systemDefault())
                    .format(instant);
        } catch (Exception e) {
            return DateTimeFormatter.ofPattern(fallbackPattern)
                    .withZone(ZoneId.systemDefault())
                    .format(instant);
        }
    }

    /**
     * Applies the texture profile using the Paper profile API, with reflection fallbacks.
     */
    private static void applySkinTexture(SkullMeta meta, UUID uuid, String name, String textureBase64) {
        if (meta == null) return;

        // 1. Try Paper Player Profile API
        try {
            // The Paper profile API sets UUID and name and adds the "textures" property only when
            // a texture is given; without one, the head carries just the name and UUID.
            PlayerProfile profile = Bukkit.createProfile(uuid, name);
            if (textureBase64 != null && !textureBase64.isBlank()) {
                profile.setProperty(new ProfileProperty("textures", textureBase64));
            }
            meta.setPlayerProfile(profile);
            return;
        } catch (Throwable ignored) {
            // Fall through to next strategy if Paper profile API is unavailable or failed
        }

        // 2. Try Spigot setOwnerProfile via Reflection
        try {
            // The Spigot profile is created reflectively with only UUID and name, so this path
            // sets no texture even when one is supplied.
            Method createProfileMethod = Bukkit.class.getMethod("createPlayerProfile", UUID.class, String.class);
            Object spigotProfile = createProfileMethod.invoke(null, uuid, name);

            if (spigotProfile != null) {
                Method setOwnerProfile = meta.getClass().getMethod("setOwnerProfile", spigotProfile.getClass());
                setOwnerProfile.invoke(meta, spigotProfile);
                return;
            }
        } catch (Throwable ignored) {
            // Profile creation failed, try GameProfile
        }

        // 3. Try AuthLib GameProfile reflection (Spigot fallback for texture)
        if (textureBase64 != null && !textureBase64.isBlank()) {
            try {
                Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
                Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");

                Object gameProfile = gameProfileClass.getConstructor(UUID.class, String.class).newInstance(uuid, name);
                Object property = propertyClass.getConstructor(String.class, String.class).newInstance("textures", textureBase64);

                Method getProperties = gameProfileClass.getMethod("getProperties");
                Object propertyMap = getProperties.invoke(gameProfile);

                Method put = propertyMap.getClass().getMethod("put", Object.class, Object.class);
                put.invoke(propertyMap, "textures", property);

                // Inject profile to SkullMeta's private field
                Field profileField = meta.getClass().getDeclaredField("profile");
                // The field is private, so access must be opened before it can be set.
                profileField.setAccessible(true);
                profileField.set(meta, gameProfile);
                return;
            } catch (Throwable ignored) {
                // AuthLib inject failed
            }
        }

        // 4. Last fallback: set owner by name
        try {
            // Last resort: sets the owner by name and ignores any failure, leaving the head
            // without a profile if this also fails.
            meta.setOwner(name);
        } catch (Throwable ignored) {
        }
    }
}
