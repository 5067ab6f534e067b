/*
 * Immutable command entry: an id, who runs it and the command text.
 */
package cz.dorrinix.command.headcmd;

public record HeadCommandEntry(int id, String executor, String command) {
}
