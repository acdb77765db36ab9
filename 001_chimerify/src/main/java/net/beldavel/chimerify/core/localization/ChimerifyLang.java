package net.beldavel.chimerify.core.localization;

import java.util.Locale;

import net.beldavel.chimerify.api.ChimerifyPlatform;
import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds every piece of player-facing text. Keys are given without the "chimerify." prefix and
 * resolve through assets/chimerify/lang/en_us.json on whichever side shows the text, so the server
 * sends keys and each client reads them in its own language.
 */
public final class ChimerifyLang {

    private static final String KEY_PREFIX = ChimerifyPlatform.NAMESPACE + ".";

    private ChimerifyLang() {
    }

    /**
     * A translatable text for "chimerify." + key. Arguments fill the %s placeholders in order and
     * may be strings, numbers or other components, which are resolved in turn.
     */
    public static MutableComponent tr(String key, Object... args) {
        String fullKey = KEY_PREFIX + key;
        if (args == null || args.length == 0) {
            return Component.m_237115_(fullKey);
        }
        return Component.m_237110_(fullKey, args);
    }

    /**
     * A real name (a player's name, a name tag) is shown as written. A missing name, or one that
     * only spells the type's id path such as "zombie" or "Cave Spider" for cave_spider, is
     * replaced by the game's own entity name, "entity.namespace.path", so it follows the reader's
     * language. FleshChunkItem.normalizeDisplayName stores exactly such fallbacks, "Player" for a
     * player included. Without a type the name is shown as is, or "Unknown" when blank.
     */
    public static Component entityName(ResourceLocation entityType, String displayName) {
        String name = displayName != null ? displayName.trim() : "";
        if (entityType == null || entityType.m_135815_().isEmpty()) {
            return name.isEmpty() ? tr("generic.unknown") : Component.m_237113_(name);
        }
        if (!name.isEmpty() && !spellsIdPath(name, entityType)) {
            return Component.m_237113_(name);
        }
        return Component.m_237115_("entity." + entityType.m_135827_() + "." + entityType.m_135815_());
    }

    /**
     * entityName as plain text, for search matching and sorting.
     */
    public static String entityNameString(ResourceLocation entityType, String displayName) {
        return entityName(entityType, displayName).getString();
    }

    /**
     * The flesh chunk item's name: "Zombie Flesh", or "Steve's Flesh" for a chunk that carries a
     * player's data. A chunk without a readable entity type is "Unknown Flesh Chunk".
     */
    public static Component fleshItemName(ResourceLocation entityType, String displayName, boolean playerData) {
        if (entityType == null || entityType.m_135815_().isEmpty()) {
            return tr("item.flesh_chunk.unknown");
        }
        Component source = entityName(entityType, displayName);
        return playerData
                ? tr("item.flesh_chunk.player", source)
                : tr("item.flesh_chunk.named", source);
    }

    /**
     * The first label that applies: the canonical slot with its index ("Leg 2"), the part's own
     * name (display name, then original name, then source path, then part name), its category, and
     * finally "Part". UNKNOWN counts as no slot.
     */
    public static Component partLabel(ChimerifyPart part) {
        if (part == null) {
            return tr("part.category.part");
        }
        CanonicalPartSlot slot = part.getCanonicalSlot();
        if (slot != null && slot != CanonicalPartSlot.UNKNOWN) {
            return canonicalSlot(slot, part.getCanonicalIndex());
        }
        String name = part.getDisplayName();
        if (name != null && !name.isBlank()) {
            return Component.m_237113_(name.trim());
        }
        return partCategory(part.getPartCategory());
    }

    /**
     * partLabel as plain text, for the editor's bag rows and grouping.
     */
    public static String partLabelString(ChimerifyPart part) {
        return partLabel(part).getString();
    }

    /**
     * The slot's name, with the index added from the second instance on: index 1 (or less) gives
     * "Leg", index 2 gives "Leg 2". A null slot reads as UNKNOWN.
     */
    public static Component canonicalSlot(CanonicalPartSlot slot, int index) {
        CanonicalPartSlot resolved = slot != null ? slot : CanonicalPartSlot.UNKNOWN;
        MutableComponent name = tr("part.slot." + resolved.name().toLowerCase(Locale.ROOT));
        return index > 1 ? tr("part.slot.indexed", name, index) : name;
    }

    /**
     * "Body", "Head" or "Limb"; a part without a category is "Part".
     */
    public static Component partCategory(ChimerifyPart.PartCategory category) {
        if (category == null) {
            return tr("part.category.part");
        }
        return tr("part.category." + category.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Header of a starter-kit group in the editor bag, from an element tag of the form
     * "starter_player:name:part". A null or blank name gives the unnamed label.
     */
    public static Component playerGroupLabel(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return tr("editor.bag.player_group");
        }
        return tr("editor.bag.player_group.named", playerName.trim());
    }

    /**
     * Header for a starter-kit tag whose remainder has no "name:part" shape; the remainder is
     * shown as written.
     */
    public static Component playerGroupOtherLabel(String remainder) {
        return tr("editor.bag.player_group.other", remainder != null ? remainder : "");
    }

    /**
     * True when the name is just the id path written as words: case is ignored and spaces count
     * as underscores, so "Cave Spider" spells cave_spider and "Player" spells player.
     */
    private static boolean spellsIdPath(String name, ResourceLocation entityType) {
        String spelled = name.toLowerCase(Locale.ROOT).replace(' ', '_');
        return spelled.equals(entityType.m_135815_());
    }
}
