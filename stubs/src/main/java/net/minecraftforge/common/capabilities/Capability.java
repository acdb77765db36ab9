// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.common.capabilities;

/**
 * A capability key: one instance per capability type, handed out by CapabilityManager.get and
 * compared by identity. The name is the type's name.
 */
public class Capability<T> {
    private final String name;

    Capability(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return "Capability[" + name + "]"; }
}
