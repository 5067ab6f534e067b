package cz.dorrinix.model;

import java.util.UUID;

/**
 * Immutable data class representing a player skin fetch result.
 *
 * @param username          the player's Minecraft username
 * @param uuid              the player's UUID
 * @param textureBase64     the Base64 encoded texture value (null if fetch failed)
 * @param fetchedAtTimestamp the timestamp when this data was fetched (milliseconds)
 * @param accountType       "Premium" or "Cracked"
 */
public record PlayerSkinData(
        String username,
        UUID uuid,
        String textureBase64,
        long fetchedAtTimestamp,
        String accountType) {

    /**
     * Creates a new PlayerSkinData with default account type "Premium".
     */
    public PlayerSkinData(String username, UUID uuid, String textureBase64, long fetchedAtTimestamp) {
        // Callers that omit the account type get "Premium", so isPremium() returns true for them.
        this(username, uuid, textureBase64, fetchedAtTimestamp, "Premium");
    }

    /**
     * Returns true if the texture data is valid.
     */
    public boolean hasTexture() {
        // A blank string counts as no texture, the same as null.
        return textureBase64 != null && !textureBase64.isBlank();
    }

    /**
     * Returns true if this is a premium (online-mode) account.
     */
    public boolean isPremium() {
        // Case is ignored and a null accountType gives false. Any value other than the two names
        // makes both isPremium() and isCracked() false.
        return "Premium".equalsIgnoreCase(accountType);
    }

    /**
     * Returns true if this is a cracked (offline-mode) account.
     */
    public boolean isCracked() {
        return "Cracked".equalsIgnoreCase(accountType);
    }
}
