/*
 * Holds a head's trigger name, activation radius and list of command entries, re-sorting the list
 * by ascending id after construction and after each add, replace or remove so callers see entries
 * in id order. Entries are identified by id: adding replaces any entry with the same id, and
 * getCommands hands out a copy so outside code cannot alter the stored list.
 */
package cz.dorrinix.command.headcmd;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class HeadCommandData {

    private String trigger;
    private double radius;
    private final List<HeadCommandEntry> commands;

    public HeadCommandData(String trigger, double radius, List<HeadCommandEntry> commands) {
        // A null trigger becomes "CLICK" and a radius of 0 or below becomes 3.0, the same defaults
        // the setters apply.
        this.trigger = trigger != null ? trigger.toUpperCase() : "CLICK";
        this.radius = radius > 0 ? radius : 3.0;
        this.commands = commands != null ? new ArrayList<>(commands) : new ArrayList<>();
        sortCommands();
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger != null ? trigger.toUpperCase() : "CLICK";
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius > 0 ? radius : 3.0;
    }

    public List<HeadCommandEntry> getCommands() {
        return new ArrayList<>(commands);
    }

    public void addCommand(HeadCommandEntry entry) {
        commands.removeIf(c -> c.id() == entry.id());
        commands.add(entry);
        sortCommands();
    }

    public boolean setCommand(HeadCommandEntry entry) {
        // Unlike addCommand, this only replaces an existing id and returns false instead of
        // inserting a new one.
        if (!hasCommand(entry.id())) return false;
        commands.removeIf(c -> c.id() == entry.id());
        commands.add(entry);
        sortCommands();
        return true;
    }

    public boolean hasCommand(int id) {
        return commands.stream().anyMatch(c -> c.id() == id);
    }

    public boolean removeCommand(int id) {
        boolean removed = commands.removeIf(c -> c.id() == id);
        if (removed) {
            sortCommands();
        }
        return removed;
    }

    public void clearCommands() {
        commands.clear();
    }

    public boolean isEmpty() {
        return commands.isEmpty();
    }

    public int getNextAvailableId() {
        if (commands.isEmpty()) return 1;
        int max = 0;
        for (HeadCommandEntry c : commands) {
            // Gaps are not reused: with ids 1 and 4 the next id is 5.
            if (c.id() > max) max = c.id();
        }
        return max + 1;
    }

    public List<String> getExistingIdStrings() {
        List<String> list = new ArrayList<>();
        for (HeadCommandEntry c : commands) {
            list.add(String.valueOf(c.id()));
        }
        return list;
    }

    private void sortCommands() {
        commands.sort(Comparator.comparingInt(HeadCommandEntry::id));
    }
}
