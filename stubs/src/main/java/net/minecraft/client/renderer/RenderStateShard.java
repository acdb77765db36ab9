// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

/**
 * A named piece of render state with set-up/clear actions. Headless: the actions are kept but
 * never run (there is no GL state to change).
 */
public abstract class RenderStateShard {
    protected final String f_110133_;
    private final Runnable f_110131_;
    private final Runnable f_110132_;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.f_110131_ = setupState;
        this.f_110132_ = clearState;
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> { }, () -> { });
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String functionName, int depthFunction) {
            super("depth_test", () -> { }, () -> { });
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final java.util.Optional<Supplier<ShaderInstance>> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> { }, () -> { });
            this.shader = java.util.Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", () -> { }, () -> { });
            this.shader = java.util.Optional.empty();
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> { }, () -> { });
        }
    }
}
