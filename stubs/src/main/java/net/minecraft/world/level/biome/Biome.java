// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.level.biome;

/** A biome reduced to its climate (the stand-in has one plains-like biome: 0.8 / 0.4). */
public class Biome {
    private final ClimateSettings climate;

    public Biome(ClimateSettings climate) {
        this.climate = climate;
    }

    /** Forge: the climate after biome modifiers (none in the stand-in) */
    public Biome.ClimateSettings getModifiedClimateSettings() { return climate; }

    /** getBaseTemperature */
    public float m_47554_() { return climate.f_47681_(); }

    /** Climate: f_47681_ = temperature, f_47683_ = downfall (the record accessors' names). */
    public record ClimateSettings(float f_47681_, float f_47683_) {
    }
}
