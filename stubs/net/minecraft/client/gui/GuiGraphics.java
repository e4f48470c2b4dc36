// Stand-in for Minecraft's GuiGraphics: empty, only named by the port files from another version.
package net.minecraft.client.gui;

public class GuiGraphics {
}
