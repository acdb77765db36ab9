/*
 * Keeps one random hex signing secret per world, stored in a text file under the world's
 * serverconfig folder and cached in memory by the world root path. resolveFor checks the cache,
 * and on a miss it takes a lock and then loads the file or writes a new secret. With no server, or
 * when the write fails, the secret exists only in memory.
 */
package net.beldavel.chimerify.core.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persists and resolves a per-world signing secret.
 */
public final class ServerSigningSecret {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SECRET_FILE_NAME = "chimerify-signing-secret.txt";
    private static final int SECRET_BYTE_LENGTH = 32;

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Keys are absolute, normalized root paths, so different spellings of one world's path share
     * an entry. Nothing removes entries, so a secret lasts for the life of the process.
     */
    private static final Map<String, String> SECRET_CACHE = new ConcurrentHashMap<>();

    private ServerSigningSecret() {
    }

    public static String resolveFor(@Nullable MinecraftServer server) {
        if (server == null) {
            // Nothing is cached here, so each call without a server returns a different secret.
            return generateSecret();
        }
        Path levelRoot = server.m_129843_(LevelResource.f_78182_);
        String cacheKey = levelRoot.toAbsolutePath().normalize().toString();
        String cached = SECRET_CACHE.get(cacheKey);
        if (isValidSecret(cached)) {
            return cached;
        }
        // The second lookup inside the lock keeps two threads that both missed the cache from each
        // reading or creating the file.
        synchronized (SECRET_CACHE) {
            String again = SECRET_CACHE.get(cacheKey);
            if (isValidSecret(again)) {
                return again;
            }
            String loaded = loadOrCreateSecret(levelRoot);
            SECRET_CACHE.put(cacheKey, loaded);
            return loaded;
        }
    }

    private static String loadOrCreateSecret(Path levelRoot) {
        Path secretPath = levelRoot.resolve("serverconfig").resolve(SECRET_FILE_NAME);
        try {
            if (Files.exists(secretPath)) {
                // Trimming drops a trailing newline. Any string of 64 or more characters passes,
                // whether or not it is hex.
                String existing = Files.readString(secretPath, StandardCharsets.UTF_8).trim();
                if (isValidSecret(existing)) {
                    return existing;
                }
                LOGGER.warn("[Chimerify][Security] Signing secret exists but is invalid, regenerating: {}", secretPath);
            }
            Files.createDirectories(secretPath.getParent());
            String generated = generateSecret();
            Files.writeString(
                    secretPath,
                    generated,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
            return generated;
        } catch (IOException e) {
            LOGGER.error("[Chimerify][Security] Failed to persist signing secret, using ephemeral secret.", e);
            // resolveFor caches this fallback, so the world keeps it until restart and then gets a
            // different one.
            return generateSecret();
        }
    }

    private static boolean isValidSecret(String secret) {
        return secret != null && secret.length() >= SECRET_BYTE_LENGTH * 2;
    }

    private static String generateSecret() {
        byte[] bytes = new byte[SECRET_BYTE_LENGTH];
        RANDOM.nextBytes(bytes);
        return toHex(bytes);
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // A byte sign-extends when shifted, so the mask is needed. Example: 0xA3 is -93, -93
            // >> 4 is -6, and -6 & 0x0F is 10, which gives "a"; the low nibble 3 gives "3".
            sb.append(Character.forDigit((value >> 4) & 0x0F, 16));
            sb.append(Character.forDigit(value & 0x0F, 16));
        }
        return sb.toString();
    }
}
