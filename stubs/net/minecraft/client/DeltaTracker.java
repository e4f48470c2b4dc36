// Stand-in for Minecraft's DeltaTracker: empty, only named by the port files from another version.
package net.minecraft.client;

public class DeltaTracker {
}
