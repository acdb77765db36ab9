/*
 * Gives a server player the static starter kit and makes it their active chimera. It reads the
 * skin model type from the player's profile textures, builds the kit and assigns stats to each
 * part. It stores separate copies of the parts as the player's starter absorbed parts, then
 * assembles another copy into the active tree. After that it refreshes gameplay attributes and
 * syncs both the inventory and the active chimera to clients. All of this runs only when the
 * player has the chimera data capability.
 */
package net.beldavel.chimerify.morph.starter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.api.chimera.PlayerModelType;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraGameplayAttributeService;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.network.s2c.SyncActiveChimeraS2CPacket;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class StarterKitService {
        /**
         * Nothing happens, and the pending-respawn flag is left as it is, if the CHIMERA_DATA
         * capability is absent.
         */
        public void applyStaticStarterKit(ServerPlayer player) {
            String playerName = player.m_7755_().getString();
            LogUtils.getLogger().debug("[Chimerify] Giving and applying starter kit for {}", playerName);
            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(capability -> {
                ChimerifyData data = (ChimerifyData) capability;

                // The texture is always this fixed location; only the model type is taken from the
                // player's profile.
                ResourceLocation skinTexture = new ResourceLocation("chimerify", "player_skin");
                PlayerModelType modelType = resolvePlayerModelType(player);
                List<ChimerifyPart> starterKit = PlayerStaticPartFactory.createKit(skinTexture, modelType, playerName);
                for (ChimerifyPart part : starterKit) {
                    // Stats are assigned before the stored copies are made, so those copies are
                    // taken from parts that already have stats.
                    ChimeraPartStatService.assignForPartTree(part);
                }

                // Store a dedicated clone set so active chimera part references never
                // alter the stored starter blueprints.
                List<ChimerifyPart> starterKitForBag = new ArrayList<>(starterKit.size());
                for (ChimerifyPart part : starterKit) {
                    starterKitForBag.add(part == null ? null : ChimerifyPart.fromNBT(part.toNBT()));
                }
                // This uses the same "starter_player:" prefix that PlayerStaticPartFactory puts at
                // the start of every element tag.
                data.replaceStarterPlayerAbsorbedParts("starter_player:", starterKitForBag);

                // assembleKit copies the parts again, so the active tree shares no part objects
                // with starterKit or with the stored copies.
                Map<String, ChimerifyPart> assembled = PlayerStaticPartFactory.assembleKit(starterKit);
                ChimeraPartStatService.assignForLoadout(assembled);
                // The player's current ability bindings are passed through unchanged along with
                // the new tree.
                data.applyChimera(assembled, data.getAbilityBindings());
                // Attributes are refreshed only after applyChimera, so they follow the newly
                // applied tree.
                ChimeraGameplayAttributeService.refresh(player, data);
                LogUtils.getLogger().debug("[Chimerify] Starter kit given and applied for {}", playerName);

                // New lists are made from the digesting queue and absorbed parts before they are
                // sent.
                SyncInventoryS2CPacket.sendToPlayerLarge(
                        player,
                        new ArrayList<>(data.getDigestingQueue()),
                        new ArrayList<>(data.getAbsorbedParts()),
                        data.getIncubatingSlot(),
                        data.getFleshStorage().serializeNBT()
                );

                SyncActiveChimeraS2CPacket.sendToTrackingAndSelfLarge(
                        player,
                        player.m_20148_(),
                        data.getSelectedHeadIndex(),
                        data.getActiveChimera()
                );

                // The flag is cleared last, after the kit is applied and both syncs have been
                // sent.
                data.setPendingRespawnStarterKit(false);
            });
        }

        /**
         * Each missing step (player, profile, or "textures" entries) falls back to CLASSIC. The
         * first property whose payload parses to a non-null type wins; properties that return null
         * are skipped.
         */
        private PlayerModelType resolvePlayerModelType(ServerPlayer player) {
            if (player == null) {
                return PlayerModelType.CLASSIC;
            }
            GameProfile profile = player.m_36316_();
            if (profile == null) {
                return PlayerModelType.CLASSIC;
            }

            Collection<Property> properties = profile.getProperties().get("textures");
            if (properties == null || properties.isEmpty()) {
                return PlayerModelType.CLASSIC;
            }

            for (Property property : properties) {
                if (property == null) {
                    continue;
                }
                PlayerModelType parsed = parseModelTypeFromTextures(property.getValue());
                if (parsed != null) {
                    return parsed;
                }
            }
            return PlayerModelType.CLASSIC;
        }

        /**
         * Returns null for a blank or undecodable payload, so the caller moves on to the next
         * property. A payload that parses but has no textures.SKIN.metadata.model returns CLASSIC,
         * which ends the caller's loop. If the model is "slim", the result is whatever
         * PlayerModelType.fromString("slim") returns.
         */
        private PlayerModelType parseModelTypeFromTextures(String encodedTextureJson) {
            if (encodedTextureJson == null || encodedTextureJson.isBlank()) {
                return null;
            }

            try {
                String json = new String(Base64.getDecoder().decode(encodedTextureJson), StandardCharsets.UTF_8);
                // If the root is not a JSON object this throws; the catch logs it and returns
                // null.
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                JsonObject textures = asObject(root.get("textures"));
                JsonObject skin = asObject(textures != null ? textures.get("SKIN") : null);
                JsonObject metadata = asObject(skin != null ? skin.get("metadata") : null);
                if (metadata != null && metadata.has("model")) {
                    return PlayerModelType.fromString(metadata.get("model").getAsString());
                }
                return PlayerModelType.CLASSIC;
            } catch (Exception e) {
                LogUtils.getLogger().debug("[Chimerify] Failed to decode player skin model type from textures payload.", e);
                return null;
            }
        }

        /**
         * Returns null for a missing element or one that is not a JSON object, so the chained
         * lookups above never dereference null.
         */
        private JsonObject asObject(JsonElement element) {
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        }
}
