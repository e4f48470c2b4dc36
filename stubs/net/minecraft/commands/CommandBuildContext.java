// Stand-in for Minecraft's CommandBuildContext: empty, the mod only passes it on.
package net.minecraft.commands;

public class CommandBuildContext {
}
