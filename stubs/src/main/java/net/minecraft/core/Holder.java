// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.core;

/** A reference to a (registry) value. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    /** direct: a holder of the value itself, outside any registry. */
    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }
    }
}
