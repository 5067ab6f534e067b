// Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty: a named profile value such as "textures".
package com.destroystokyo.paper.profile;

public record ProfileProperty(String name, String value) {
}
