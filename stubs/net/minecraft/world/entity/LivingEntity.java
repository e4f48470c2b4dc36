// Stand-in for Minecraft's LivingEntity: empty, only named by the port files from another version.
package net.minecraft.world.entity;

public class LivingEntity {
}
