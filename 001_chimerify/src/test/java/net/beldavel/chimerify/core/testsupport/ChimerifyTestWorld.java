package net.beldavel.chimerify.core.testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.player.capability.CapabilityEvents;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Test wiring as the core's bootstrap leaves it: the packet channel registered and CapabilityEvents
 * on the Forge bus, so every new player gets its ChimerifyData attached. Each player gets its own
 * server over a fresh temporary world folder.
 */
public final class ChimerifyTestWorld {

    private ChimerifyTestWorld() {
    }

    public static synchronized ServerPlayer newPlayer(String name) {
        ModMessages.register();
        ServerPlayer player = spawn(name);
        // Another test (or a loaded core) may already have put CapabilityEvents on the shared bus;
        // registering it twice would attach the provider twice.
        if (!player.getCapability(ChimerifyProvider.CHIMERA_DATA).isPresent()) {
            MinecraftForge.EVENT_BUS.register(CapabilityEvents.class);
            player = spawn(name);
        }
        return player;
    }

    public static ChimerifyData data(ServerPlayer player) {
        return player.getCapability(ChimerifyProvider.CHIMERA_DATA).orElse(null);
    }

    /**
     * A zombie stomach entry with one root part per name, keyed as the stomach keys roots.
     */
    public static DigestingEntry zombieEntry(long requiredMs, String... rootNames) {
        ResourceLocation zombie = new ResourceLocation("minecraft", "zombie");
        CompoundTag parts = new CompoundTag();
        for (String root : rootNames) {
            parts.m_128365_(root, new ChimerifyPart(root, zombie, null).toNBT());
        }
        return new DigestingEntry(zombie, "Zombie", parts, requiredMs);
    }

    private static ServerPlayer spawn(String name) {
        try {
            MinecraftServer server = new MinecraftServer(Files.createTempDirectory("chimerify-test-world"));
            return new ServerPlayer(server, server.m_129783_(), new GameProfile(UUID.randomUUID(), name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
