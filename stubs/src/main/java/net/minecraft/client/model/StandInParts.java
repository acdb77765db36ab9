// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Package-private builder for the stand-in vanilla models (the game bakes them from layer
 * definitions instead): a part from a pivot, a rotation and its cubes, and a root from named
 * children in order.
 */
final class StandInParts {
    private StandInParts() {
    }

    static ModelPart part(float x, float y, float z, float xRot, ModelPart.Cube... cubes) {
        ModelPart part = new ModelPart(List.of(cubes), Map.of());
        part.m_104227_(x, y, z);
        part.f_104203_ = xRot;
        return part;
    }

    /** A cubeless root at the origin; arguments alternate name, part. */
    static ModelPart root(Object... namesAndParts) {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndParts.length; i += 2) {
            children.put((String) namesAndParts[i], (ModelPart) namesAndParts[i + 1]);
        }
        return new ModelPart(List.of(), children);
    }

    static ModelPart.Cube cube(int texU, int texV, float x, float y, float z, float w, float h, float d,
                               float grow, float texWidth, float texHeight) {
        return new ModelPart.Cube(texU, texV, x, y, z, w, h, d, grow, texWidth, texHeight);
    }
}
