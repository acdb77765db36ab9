// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

/**
 * A named render type. Every factory answers a real (never null) instance so static fields
 * built from them at class-init work; nothing is drawn with them.
 */
public class RenderType extends RenderStateShard {
    private final VertexFormat f_110389_;
    private final VertexFormat.Mode f_110390_;
    private final int f_110391_;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize) {
        super(name, () -> { }, () -> { });
        this.f_110389_ = format;
        this.f_110390_ = mode;
        this.f_110391_ = bufferSize;
    }

    /** entityCutoutNoCull. */
    public static RenderType m_110458_(ResourceLocation texture) {
        // Each call builds a new instance, whereas the game caches these types so that one texture
        // always gets the same instance.
        return new RenderType("entity_cutout_no_cull[" + texture + "]", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256);
    }

    /** entityTranslucent. */
    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType("entity_translucent[" + texture + "]", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256);
    }

    /** lines. */
    public static RenderType m_110504_() {
        return new RenderType("lines", DefaultVertexFormat.f_85815_, VertexFormat.Mode.LINES, 256);
    }

    /** create. */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, RenderType.CompositeState state) {
        // The affectsCrumbling and sortOnUpload flags and the composite state are dropped here,
        // whereas the game's create keeps them in the returned type and applies the state's shards
        // when drawing.
        return new RenderType(name, format, mode, bufferSize);
    }

    /** format. */
    public VertexFormat m_110508_() {
        return f_110389_;
    }

    /** mode. */
    public VertexFormat.Mode m_173186_() {
        return f_110390_;
    }

    /** bufferSize. */
    public int m_110507_() {
        return f_110391_;
    }

    public static final class CompositeState {
        private CompositeState() {
        }

        /** builder. */
        public static RenderType.CompositeState.CompositeStateBuilder m_110628_() {
            return new RenderType.CompositeState.CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            CompositeStateBuilder() {
            }

            /** setCullState. */
            public RenderType.CompositeState.CompositeStateBuilder m_110661_(RenderStateShard.CullStateShard shard) { return this; }
            /** setDepthTestState. */
            public RenderType.CompositeState.CompositeStateBuilder m_110663_(RenderStateShard.DepthTestStateShard shard) { return this; }
            /** setTransparencyState. */
            public RenderType.CompositeState.CompositeStateBuilder m_110685_(RenderStateShard.TransparencyStateShard shard) { return this; }
            /** setWriteMaskState. */
            public RenderType.CompositeState.CompositeStateBuilder m_110687_(RenderStateShard.WriteMaskStateShard shard) { return this; }
            /** setShaderState. */
            public RenderType.CompositeState.CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard shard) { return this; }
            /** createCompositeState(affectsOutline). */
            public RenderType.CompositeState m_110691_(boolean affectsOutline) { return new RenderType.CompositeState(); }
        }
    }
}
