package cz.dorrinix.history;

/**
 * Represents a single entry in the player's head history.
 */
public record HistoryEntry(
        String targetName,
        String headId,
        String textureBase64,
        long timestamp,
        String accountType
) {
    /** Constructor without accountType (defaults to Warez). */
    public HistoryEntry(String targetName, String headId, String textureBase64, long timestamp) {
        // Callers without an account type get "Warez", the same default the break handler applies
        // when a block lacks one.
        this(targetName, headId, textureBase64, timestamp, "Warez");
    }
}
