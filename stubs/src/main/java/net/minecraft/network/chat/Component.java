// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/**
 * A chat text: its own contents (a literal text or a translation key with arguments) followed by
 * its appended siblings. getString() is the plain text, translations resolved through the
 * classpath's assets/<namespace>/lang/en_us.json files.
 */
public interface Component extends Message, FormattedText {
    /** The plain text of the contents and the siblings. */
    @Override
    String getString();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** translatable(key, args): %s and %1$s take the arguments (a Component argument gives its getString()). */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("", null, new Object[0]);
    }
}
