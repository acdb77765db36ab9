// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.fml.config;

/** A config registered by a mod: its type, spec, owning mod id and file name. */
public class ModConfig {
    private final ModConfig.Type type;
    private final IConfigSpec<?> spec;
    private final String modId;
    private final String fileName;

    public ModConfig(ModConfig.Type type, IConfigSpec<?> spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public ModConfig.Type getType() { return type; }

    public IConfigSpec<?> getSpec() { return spec; }

    public String getModId() { return modId; }

    public String getFileName() { return fileName; }

    /** COMMON and CLIENT files live in config/, SERVER files in the world's serverconfig/. */
    public enum Type {
        COMMON, CLIENT, SERVER
    }
}
