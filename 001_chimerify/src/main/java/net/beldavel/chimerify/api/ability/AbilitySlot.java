/*
 * Gives each ability slot a fixed integer index from 0 to 2, with ANY as -1; fromIndex maps an
 * index back to its slot.
 */
package net.beldavel.chimerify.api.ability;

/**
 * Typed ability slot binding used by public contracts.
 */
public enum AbilitySlot {
    PRIMARY(0),
    SECONDARY(1),
    TERTIARY(2),
    ANY(-1);

    private final int slotIndex;

    AbilitySlot(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public int slotIndex() {
        return slotIndex;
    }

    public static AbilitySlot fromIndex(int index) {
        return switch (index) {
            case 0 -> PRIMARY;
            case 1 -> SECONDARY;
            case 2 -> TERTIARY;
            // Any index outside 0..2, including -1 or 3, falls back to ANY instead of failing.
            default -> ANY;
        };
    }
}
