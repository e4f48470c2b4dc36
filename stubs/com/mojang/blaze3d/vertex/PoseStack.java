// Stand-in for Minecraft's PoseStack: empty, only named by the port files from another version.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
