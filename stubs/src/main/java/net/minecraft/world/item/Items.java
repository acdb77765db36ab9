// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.item;

public class Items {
    /** AIR: the item of an empty stack */
    public static final Item f_41852_ = new Item(new Item.Properties());

    private Items() {
    }
}
