// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity.ai.attributes;

/**
 * A kind of entity attribute: a translation key as its name and a default base value. Values are
 * passed through m_6740_ (sanitizeValue) before use; RangedAttribute clamps there.
 */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    /** getDefaultValue */
    public double m_22082_() { return defaultValue; }

    /** getDescriptionId */
    public String m_22087_() { return descriptionId; }

    /** sanitizeValue */
    public double m_6740_(double value) { return value; }

    @Override
    public String toString() { return descriptionId; }
}
