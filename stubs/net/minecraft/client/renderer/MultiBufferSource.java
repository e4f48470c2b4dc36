// Stand-in for Minecraft's MultiBufferSource: empty, only named by the port files from another version.
package net.minecraft.client.renderer;

public class MultiBufferSource {
}
