package com.renretra.safekeep.port;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

/** World render hooks; only the LAST stage is provided. */
public final class WorldRenderEvents {

	public static final Event<Last> LAST = new Event<>();

	public interface Last {
		void onLast(Context context);
	}

	/**
	 * Holds only the pose stack, camera and buffer source passed to LAST listeners.
	 */
	public record Context(
			PoseStack matrixStack,
			Camera camera,
			MultiBufferSource consumers
	) { }
}
