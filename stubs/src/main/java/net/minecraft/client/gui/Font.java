// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

/**
 * A fixed-pitch stand-in font: every character is 6 pixels wide and a line is 9 pixels high.
 * Widths of components are taken from their plain text (getString()).
 */
public class Font {
    private static final int CHAR_WIDTH = 6;

    /** lineHeight. */
    public final int f_92710_ = 9;

    /** width(String). */
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** width(FormattedText). */
    public int m_92852_(FormattedText text) {
        return m_92895_(plain(text));
    }

    /** plainSubstrByWidth: the longest prefix whose width does not exceed maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        int chars = Math.max(0, maxWidth) / CHAR_WIDTH;
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    static String plain(FormattedText text) {
        if (text == null) {
            return "";
        }
        return text instanceof Component component ? component.getString() : text.toString();
    }
}
