// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in helper (not a host class): writes a tag as SNBT text, e.g. {a:1b,b:"x",c:[1,2],d:[I;1,2]}.
 * Compound keys are sorted, so equal compounds print alike whatever order they were filled in.
 */
final class SnbtWriter {
    private static final Pattern BARE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private SnbtWriter() {
    }

    static String write(Tag tag) {
        StringBuilder out = new StringBuilder();
        append(out, tag);
        return out.toString();
    }

    private static void append(StringBuilder out, Tag tag) {
        if (tag instanceof CompoundTag compound) {
            List<String> keys = new ArrayList<>(compound.m_128431_());
            Collections.sort(keys);
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) out.append(',');
                String key = keys.get(i);
                out.append(BARE_KEY.matcher(key).matches() ? key : quote(key)).append(':');
                append(out, compound.m_128423_(key));
            }
            out.append('}');
        } else if (tag instanceof ListTag list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(',');
                append(out, list.get(i));
            }
            out.append(']');
        } else if (tag instanceof StringTag string) {
            out.append(quote(string.m_7916_()));
        } else if (tag instanceof ByteTag b) {
            out.append(b.m_7063_()).append('b');
        } else if (tag instanceof ShortTag s) {
            out.append(s.m_7053_()).append('s');
        } else if (tag instanceof IntTag i) {
            out.append(i.m_7047_());
        } else if (tag instanceof LongTag l) {
            out.append(l.m_7046_()).append('L');
        } else if (tag instanceof FloatTag f) {
            out.append(f.m_7057_()).append('f');
        } else if (tag instanceof DoubleTag d) {
            out.append(d.m_7061_()).append('d');
        } else if (tag instanceof ByteArrayTag a) {
            out.append("[B;");
            byte[] v = a.m_128227_();
            for (int i = 0; i < v.length; i++) out.append(i > 0 ? "," : "").append(v[i]).append('B');
            out.append(']');
        } else if (tag instanceof IntArrayTag a) {
            out.append("[I;");
            int[] v = a.m_128648_();
            for (int i = 0; i < v.length; i++) out.append(i > 0 ? "," : "").append(v[i]);
            out.append(']');
        } else if (tag instanceof LongArrayTag a) {
            out.append("[L;");
            long[] v = a.m_128851_();
            for (int i = 0; i < v.length; i++) out.append(i > 0 ? "," : "").append(v[i]).append('L');
            out.append(']');
        } else {
            out.append(tag);
        }
    }

    /** Double quotes unless the text holds a double quote and no single one; backslash escapes. */
    static String quote(String text) {
        // Unlike the host's StringTag quoting, which picks the quote opposite to the first quote
        // character it meets, this stub uses single quotes only when the text has a double quote
        // and no single one. So text holding both kinds, with a double quote first, gets double
        // quotes here but single quotes in the host.
        char q = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder sb = new StringBuilder(text.length() + 2).append(q);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == q) sb.append('\\');
            sb.append(c);
        }
        return sb.append(q).toString();
    }
}
