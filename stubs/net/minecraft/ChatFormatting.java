// Stand-in for Minecraft's ChatFormatting: the two colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
	AQUA, RED
}
