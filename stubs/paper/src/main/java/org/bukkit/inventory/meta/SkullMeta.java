// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: a head's meta with its player profile.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {

    private PlayerProfile profile;

    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }

    /** Sets the owner by name only, with no texture. */
    public boolean setOwner(String owner) {
        profile = new PlayerProfile(null, owner);
        return true;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public String toString() {
        return super.toString() + (profile == null ? "" : " profile=" + profile.getName() + (profile.hasTextures() ? " textured" : " untextured"));
    }
}
