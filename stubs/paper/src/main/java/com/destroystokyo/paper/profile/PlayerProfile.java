// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: a name, a uuid and properties.
package com.destroystokyo.paper.profile;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerProfile {

    private final UUID id;
    private final String name;
    private final Set<ProfileProperty> properties = new HashSet<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }

    /** Sets a property, replacing the one of the same name. */
    public void setProperty(ProfileProperty property) {
        properties.removeIf(p -> p.name().equals(property.name()));
        properties.add(property);
    }

    public boolean hasTextures() {
        return properties.stream().anyMatch(p -> p.name().equals("textures"));
    }
}
