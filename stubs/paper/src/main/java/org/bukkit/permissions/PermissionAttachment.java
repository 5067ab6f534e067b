// Stand-in for Bukkit's org.bukkit.permissions.PermissionAttachment: what Player.addAttachment hands back.
package org.bukkit.permissions;

public class PermissionAttachment {
}
