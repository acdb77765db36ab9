// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * A change to an attribute, identified by its UUID. ADDITION adds the amount to the base;
 * MULTIPLY_BASE adds base × amount; MULTIPLY_TOTAL multiplies the running total by (1 + amount).
 */
public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, AttributeModifier.Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    /** getId */
    public UUID m_22209_() { return id; }

    /** getName */
    public String m_22214_() { return name; }

    /** getAmount */
    public double m_22218_() { return amount; }

    /** getOperation */
    public Operation m_22217_() { return operation; }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier other && other.id.equals(id);
    }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + id + "}";
    }

    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;
    }
}
