// Stand-in for Paper's org.bukkit.entity.HumanEntity: what clicks in and closes inventories.
package org.bukkit.entity;

public abstract class HumanEntity {
}
