package com.renretra.safekeep.port;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Stand-in for Fabric's {@code HudRenderCallback}, fired when the HUD is rendered.
 */
public interface HudRenderCallback {

	/**
	 * Listeners registered here receive the graphics context and tick timing for each HUD render.
	 */
	Event<HudRenderCallback> EVENT = new Event<>();

	void onHudRender(GuiGraphics drawContext, DeltaTracker tickCounter);
}
