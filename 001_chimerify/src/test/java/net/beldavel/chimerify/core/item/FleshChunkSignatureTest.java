package net.beldavel.chimerify.core.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import net.beldavel.chimerify.core.testsupport.ChimerifyTestWorld;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class FleshChunkSignatureTest {

    private static final ResourceLocation ZOMBIE = new ResourceLocation("minecraft", "zombie");

    /**
     * A signed chunk is accepted again when its parts come back in another key order (as a synced
     * copy may), and refused once a part value is changed, even to the same text in another type.
     */
    @Test
    void aSignedChunkIsAcceptedWhateverItsKeyOrderAndRefusedOnceItsPartsChange() {
        ServerPlayer player = ChimerifyTestWorld.newPlayer("Steve");
        CompoundTag tag = FleshChunkItem.createNBT(ZOMBIE, "Zombie", 60_000L, parts(false, 7), false);
        FleshChunkItem.applyServerSignature(tag, player);
        assertTrue(FleshChunkItem.verifyServerSignature(tag, player));

        tag.m_128365_(FleshChunkItem.NBT_PARTS, parts(true, 7));
        assertTrue(FleshChunkItem.verifyServerSignature(tag, player));

        tag.m_128365_(FleshChunkItem.NBT_PARTS, parts(false, 8));
        assertFalse(FleshChunkItem.verifyServerSignature(tag, player));

        CompoundTag retyped = parts(false, 7);
        retyped.m_128469_("Aa").m_128359_("Aa", "7");
        tag.m_128365_(FleshChunkItem.NBT_PARTS, retyped);
        assertFalse(FleshChunkItem.verifyServerSignature(tag, player));
    }

    /**
     * {Aa: {Aa: level, BB: [{Aa: "skull", BB: 2.5f}]}, BB: {Aa: "torso"}}, each compound filled
     * in either order. "Aa" and "BB" share a hash code, so a hash map keeps them in insertion order
     * and the two orders really differ.
     */
    private static CompoundTag parts(boolean reversed, int level) {
        CompoundTag cube = ordered(reversed, t -> t.m_128359_("Aa", "skull"), t -> t.m_128350_("BB", 2.5f));
        ListTag cubes = new ListTag();
        cubes.add(cube);
        CompoundTag head = ordered(reversed, t -> t.m_128405_("Aa", level), t -> t.m_128365_("BB", cubes));
        CompoundTag body = new CompoundTag();
        body.m_128359_("Aa", "torso");
        return ordered(reversed, t -> t.m_128365_("Aa", head), t -> t.m_128365_("BB", body));
    }

    private static CompoundTag ordered(boolean reversed, Consumer<CompoundTag> first, Consumer<CompoundTag> second) {
        CompoundTag tag = new CompoundTag();
        (reversed ? second : first).accept(tag);
        (reversed ? first : second).accept(tag);
        return tag;
    }
}
