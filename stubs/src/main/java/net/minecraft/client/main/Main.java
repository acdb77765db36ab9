// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): the game's main class, here a console single-player game. See README.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The stand-in game's main class: loads the mods, starts a single-player world in run/world under
 * the working directory, logs the player in and then reads the player's input one line at a time
 * from standard input (typed or piped), printing what the player would see: chat and action-bar
 * text as it arrives (resolved through the lang files), and on request the open screen. The
 * inputs are listed in USAGE (and the README); an unknown input or a bad argument prints a usage
 * line and the game goes on. End of input quits as "quit" does.
 *
 * Arguments: --name NAME (default Player), --world DIR (default run/world), --trace (stack traces
 * of errors thrown by mods' handlers), --echo (print each input line; on when input is piped).
 */
public final class Main {
    static final String[] USAGE = {
            "/<command>                 run a command typed in chat as the player",
            "tick [n]                   let n game ticks pass (default 1)",
            "spawn <entity type>        spawn a mob in front of the player, e.g. spawn minecraft:pig",
            "kill <entity>              the player kills it: an entity id, a player name or a type",
            "hurt <amount>              the player takes that much damage",
            "die                        the player dies, then respawns",
            "jump                       the player jumps",
            "fall <blocks>              the player lands after falling that far",
            "mine                       the player starts breaking a block (shows the break speed)",
            "use                        right-click with the held item",
            "hold <1-9>                 select a hotbar slot",
            "inv                        show the inventory",
            "key <key mapping name>     press a key, e.g. key key.chimerify.open_digester (or open_digester)",
            "screen                     show the open screen and the HUD",
            "click <x> <y>              left-click the open screen",
            "drag <x1> <y1> <x2> <y2>   drag with the left button on the open screen",
            "scroll <x> <y> <amount>    turn the mouse wheel over the open screen",
            "type <text>                type text into the open screen",
            "close                      close the open screen (Escape)",
            "travel <dimension>         go to another dimension: overworld or the_nether",
            "join <name>                a second player logs in beside the first",
            "quit                       log out, save and leave",
    };
    private static final int KEY_ESCAPE = 256;
    /** Keys that no key mapping names but a screen reads (GLFW key codes). */
    private static final Map<String, Integer> PLAIN_KEYS = Map.of(
            "escape", KEY_ESCAPE, "enter", 257, "backspace", 259, "delete", 261);
    private static final int PRESS = 1;
    private static final int RELEASE = 0;

    private final PrintStream out;
    private final Path worldFolder;
    private final boolean echo;
    private final Session session;
    private boolean running = true;

    /** Loads the mods (once per JVM), starts the world and logs the player in. */
    public Main(Path worldFolder, String playerName, PrintStream out, boolean trace, boolean echo) throws IOException {
        this.out = out;
        this.worldFolder = worldFolder;
        this.echo = echo;
        this.session = new Session(worldFolder, out, trace);
        out.println("Loaded mods: " + String.join(", ", ModLoader.getModIds())
                + " (stand-in mods: " + String.join(", ", standInMods()) + ")");
        session.login(playerName);
        session.flushErrors();
    }

    /**
     * The game's main class parses its launch options and opens the game window. This one starts a
     * headless console world instead and takes only the four options handled below.
     */
    public static void main(String[] args) throws IOException {
        // log4j-api without an implementation: its own simple logger, without the warning line
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Path world = Paths.get("run", "world");
        String name = "Player";
        boolean trace = false;
        boolean echo = System.console() == null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // The game has no --world option; it keeps its worlds in the saves folder under
                // its --gameDir.
                case "--world" -> world = Paths.get(args[++i]);
                case "--name" -> name = args[++i];
                case "--trace" -> trace = true;
                case "--echo" -> echo = true;
                // Any unrecognized argument throws here and stops start-up. The game's option
                // parser accepts unrecognized options and only prints them as ignored.
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        Main game = new Main(world, name, System.out, trace, echo);
        game.out.println("Type help for the list of inputs.");
        game.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Reads inputs until quit or the end of the input (which also quits). */
    public void run(BufferedReader in) throws IOException {
        String line;
        while (running && (line = in.readLine()) != null) {
            handle(line);
        }
        if (running) {
            handle("quit");
        }
    }

    /** Handles one input line; answers false once the player has quit. */
    public boolean handle(String line) {
        String input = line.strip();
        if (!running || input.isEmpty() || input.startsWith("#")) {
            return running;
        }
        if (echo) {
            out.println("> " + input);
        }
        session.guard(input, () -> dispatch(input));
        if (running) {
            session.guard("sync", session::sync);
            respawnTheDead();
        }
        session.flushErrors();
        return running;
    }

    private void dispatch(String input) {
        if (input.startsWith("/")) {
            session.runCommand(input.substring(1));
            return;
        }
        String[] words = input.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        String rest = input.substring(words[0].length()).strip();
        switch (verb) {
            case "help" -> {
                for (String usage : USAGE) out.println(usage);
            }
            case "tick" -> tick(words);
            case "spawn" -> spawn(words);
            case "kill" -> kill(words);
            case "hurt" -> hurt(words);
            case "die" -> die();
            case "jump" -> jump();
            case "fall" -> fall(words);
            case "mine" -> mine();
            case "use" -> use();
            case "hold" -> hold(words);
            case "inv" -> inventory();
            case "key" -> key(words);
            case "screen" -> screen();
            case "click" -> click(words);
            case "drag" -> drag(words);
            case "scroll" -> scroll(words);
            case "type" -> type(rest);
            case "close" -> close();
            case "travel" -> travel(words);
            case "join" -> join(words);
            case "quit" -> quit();
            default -> out.println("Unknown input '" + words[0] + "'. Type help for the list of inputs.");
        }
    }

    // ---------------------------------------------------------------- world verbs

    private void tick(String[] words) {
        Integer n = words.length == 1 ? Integer.valueOf(1) : number(words, 1, 1, 72000);
        if (n == null || words.length > 2) {
            usage("tick [n]   (n from 1 to 72000)");
            return;
        }
        for (int i = 0; i < n && running; i++) {
            session.tick();
            respawnTheDead();
        }
    }

    private void spawn(String[] words) {
        EntityType<?> type = words.length == 2 ? entityType(words[1]) : null;
        if (type == null) {
            usage("spawn <entity type>   one of " + String.join(", ", typeNames()));
            return;
        }
        ServerPlayer player = session.player;
        Entity entity = type.m_20615_(player.m_284548_());
        if (entity == null) {
            out.println("A " + words[1] + " cannot be spawned.");
            return;
        }
        Vec3 look = player.m_20154_();
        entity.m_7678_(player.m_20185_() + look.f_82479_ * 2.0D, player.m_20186_(), player.m_20189_() + look.f_82481_ * 2.0D,
                player.m_146908_() + 180.0F, 0.0F);
        if (!player.m_284548_().m_7967_(entity)) {
            out.println("The " + words[1] + " did not spawn.");
            return;
        }
        out.printf(Locale.ROOT, "Spawned %s at %.1f %.1f %.1f%n", describe(entity), entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    private void kill(String[] words) {
        Entity target = words.length == 2 ? findEntity(words[1]) : null;
        if (!(target instanceof LivingEntity victim) || !victim.m_6084_() || target == session.player) {
            usage("kill <entity>   a living entity's id, a player name or an entity type near you");
            return;
        }
        victim.m_6469_(new DamageSource("player", session.player), Float.MAX_VALUE);
        out.println(victim.m_21224_() ? "You killed " + describe(victim) + "." : describe(victim) + " survived.");
    }

    private void hurt(String[] words) {
        Float amount = words.length == 2 ? decimal(words[1], 0.0F, 10000.0F) : null;
        if (amount == null) {
            usage("hurt <amount>   damage points, e.g. hurt 4");
            return;
        }
        ServerPlayer player = session.player;
        float before = player.m_21223_();
        player.m_6469_(new DamageSource("generic", null), amount);
        out.printf(Locale.ROOT, "Health %.1f -> %.1f / %.1f%n", before, player.m_21223_(), player.m_21233_());
    }

    private void die() {
        session.player.m_6469_(new DamageSource("genericKill", null), Float.MAX_VALUE);
    }

    private void jump() {
        if (session.minecraft.f_91074_ != null) {
            session.minecraft.f_91074_.m_6135_();
        }
        ServerPlayer player = session.player;
        player.m_6135_();
        out.printf(Locale.ROOT, "You jump: upward speed %.3f%n", player.m_20184_().f_82480_);
        player.m_20334_(0.0D, 0.0D, 0.0D);
    }

    private void fall(String[] words) {
        Float blocks = words.length == 2 ? decimal(words[1], 0.0F, 10000.0F) : null;
        if (blocks == null) {
            usage("fall <blocks>   e.g. fall 10");
            return;
        }
        ServerPlayer player = session.player;
        float before = player.m_21223_();
        player.f_19789_ = blocks;
        player.m_142535_(blocks, 1.0F, new DamageSource("fall", null));
        player.f_19789_ = 0.0F;
        out.printf(Locale.ROOT, "You land after %.1f blocks: health %.1f -> %.1f%n", blocks, before, player.m_21223_());
    }

    private void mine() {
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(session.player, 1.0F);
        Session.post(event);
        out.printf(Locale.ROOT, "Break speed %.2f (bare hand %.2f)%n", event.getNewSpeed(), event.getOriginalSpeed());
    }

    private void use() {
        ServerPlayer player = session.player;
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        if (held.m_41619_()) {
            out.println("Your hand is empty.");
            return;
        }
        String name = held.m_41786_().getString();
        InteractionResultHolder<ItemStack> result = held.m_41720_().m_7203_(player.m_284548_(), player, InteractionHand.MAIN_HAND);
        ItemStack after = result.m_19095_();
        player.m_21008_(InteractionHand.MAIN_HAND, after == null || after.m_41619_() ? ItemStack.f_41583_ : after);
        out.println("You use " + name + " (" + result.m_19089_() + ").");
    }

    private void hold(String[] words) {
        Integer slot = words.length == 2 ? number(words, 1, 1, 9) : null;
        if (slot == null) {
            usage("hold <1-9>");
            return;
        }
        session.player.m_150109_().f_35977_ = slot - 1;
        if (session.minecraft.f_91074_ != null) {
            session.minecraft.f_91074_.m_150109_().f_35977_ = slot - 1;
        }
        ItemStack held = session.player.m_150109_().m_36056_();
        out.println("Holding " + (held.m_41619_() ? "nothing" : describe(held)) + " (hotbar " + slot + ").");
    }

    private void inventory() {
        Inventory inventory = session.player.m_150109_();
        out.println("Inventory (hotbar " + (inventory.f_35977_ + 1) + " selected):");
        boolean empty = true;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            empty = false;
            String where = slot < 9 ? "hotbar " + (slot + 1) : slot == Inventory.SLOT_OFFHAND ? "off hand" : "slot " + slot;
            out.println("  " + where + ": " + describe(stack));
            List<Component> tooltip = new ArrayList<>();
            stack.m_41720_().m_7373_(stack, session.player.m_284548_(), tooltip, TooltipFlag.NORMAL);
            for (Component line : tooltip) {
                out.println("      " + line.getString());
            }
        }
        if (empty) {
            out.println("  (empty)");
        }
    }

    private void travel(String[] words) {
        ServerLevel target = null;
        if (words.length == 2) {
            String name = words[1].toLowerCase(Locale.ROOT).replace("minecraft:", "");
            for (ServerLevel level : session.server.m_129785_()) {
                String path = level.m_46472_().m_135782_().m_135815_();
                if (path.equals(name) || path.equals("the_" + name)) {
                    target = level;
                }
            }
        }
        if (target == null) {
            usage("travel <dimension>   overworld or the_nether");
            return;
        }
        if (target == session.player.m_284548_()) {
            out.println("You are already in " + target.m_46472_().m_135782_() + ".");
            return;
        }
        out.println(session.travel(target) ? "You are now in " + target.m_46472_().m_135782_() + "." : "The way is closed.");
    }

    private void join(String[] words) {
        if (words.length != 2 || !words[1].matches("[A-Za-z0-9_]{3,16}")) {
            usage("join <name>   3 to 16 letters, digits or _");
            return;
        }
        if (session.server.m_6846_().m_11255_(words[1]) != null) {
            out.println(words[1] + " is already playing.");
            return;
        }
        session.join(words[1]);
    }

    private void quit() {
        running = false;
        session.quit();
        out.println("Saved the world in " + worldFolder + ". Bye.");
    }

    /** Dead players respawn at once (the local one after "You died!"), as after the death screen. */
    private void respawnTheDead() {
        if (!running) {
            return;
        }
        // The game shows a death screen and respawns a player only when they choose to. Here every
        // dead online player respawns at once after each input line and after each tick of a tick
        // run.
        for (ServerPlayer online : new ArrayList<>(session.server.m_6846_().m_11314_())) {
            if (online.m_21224_()) {
                if (online == session.player) {
                    out.println("You died! Respawning.");
                } else {
                    out.println(online.m_36316_().getName() + " died and respawns.");
                }
                session.guard("respawning " + online.m_36316_().getName(), () -> session.respawn(online));
            }
        }
    }

    // ---------------------------------------------------------------- client verbs

    private void key(String[] words) {
        KeyMapping mapping = words.length == 2 ? keyMapping(words[1]) : null;
        Integer plainKey = words.length == 2 ? PLAIN_KEYS.get(words[1].toLowerCase(Locale.ROOT)) : null;
        if (mapping == null && plainKey != null) {
            pressKey(plainKey, null);
            return;
        }
        if (mapping == null) {
            List<String> names = new ArrayList<>();
            for (KeyMapping known : ModLoader.keyMappings()) names.add(known.m_90860_());
            names.addAll(PLAIN_KEYS.keySet());
            usage("key <key mapping name>   one of " + String.join(", ", names));
            return;
        }
        pressKey(mapping.getDefaultKeyCode(), mapping);
    }

    /** A key goes to the open screen, or else clicks its mapping; InputEvent.Key follows either way. */
    private void pressKey(int keyCode, KeyMapping mapping) {
        Screen screen = session.minecraft.f_91080_;
        if (screen != null) {
            screen.m_7933_(keyCode, 0, 0);
        } else if (mapping != null) {
            mapping.m_7249_(true);
            mapping.click();
        }
        Session.post(new InputEvent.Key(keyCode, 0, PRESS, 0));
        if (mapping != null) {
            mapping.m_7249_(false);
        }
        Session.post(new InputEvent.Key(keyCode, 0, RELEASE, 0));
        session.frame();
        Screen now = session.minecraft.f_91080_;
        if (now != screen) {
            out.println(now == null ? "The screen closed." : "Opened screen: " + now.m_96636_().getString());
        }
    }

    private void screen() {
        session.frame();
        Screen screen = session.minecraft.f_91080_;
        if (screen == null) {
            out.println("No screen is open.");
        } else {
            out.println("Screen \"" + screen.m_96636_().getString() + "\" (" + screen.getClass().getSimpleName() + ", "
                    + screen.f_96543_ + "x" + screen.f_96544_ + ")");
            for (GuiEventListener child : screen.m_6702_()) {
                out.println("  " + describe(child));
            }
            for (String text : session.screenText) {
                out.println("  text: " + text);
            }
        }
        out.println("HUD: " + (session.hudText.isEmpty() ? "(nothing)" : String.join(" | ", session.hudText)));
    }

    private void click(String[] words) {
        Screen screen = openScreen();
        Integer[] at = numbers(words, 2);
        if (screen == null || at == null) {
            if (screen != null) usage("click <x> <y>   screen coordinates (see screen)");
            return;
        }
        pointAt(at[0], at[1]);
        boolean handled = screen.m_6375_(at[0], at[1], 0);
        screen.m_6348_(at[0], at[1], 0);
        reportScreenChange(screen, handled ? "Clicked." : "Nothing there to click.");
    }

    private void drag(String[] words) {
        Screen screen = openScreen();
        Integer[] at = numbers(words, 4);
        if (screen == null || at == null) {
            if (screen != null) usage("drag <x1> <y1> <x2> <y2>");
            return;
        }
        pointAt(at[0], at[1]);
        screen.m_6375_(at[0], at[1], 0);
        pointAt(at[2], at[3]);
        boolean handled = screen.m_7979_(at[2], at[3], 0, at[2] - at[0], at[3] - at[1]);
        screen.m_6348_(at[2], at[3], 0);
        reportScreenChange(screen, handled ? "Dragged." : "Nothing took the drag.");
    }

    private void scroll(String[] words) {
        Screen screen = openScreen();
        Float amount = words.length == 4 ? decimal(words[3], -100.0F, 100.0F) : null;
        Integer[] at = words.length == 4 ? numbers(new String[] {words[0], words[1], words[2]}, 2) : null;
        if (screen == null || at == null || amount == null) {
            if (screen != null) usage("scroll <x> <y> <amount>   amount > 0 scrolls up");
            return;
        }
        pointAt(at[0], at[1]);
        boolean handled = screen.m_6050_(at[0], at[1], amount);
        reportScreenChange(screen, handled ? "Scrolled." : "Nothing there scrolls.");
    }

    private void type(String text) {
        Screen screen = openScreen();
        if (screen == null) {
            return;
        }
        if (text.isEmpty()) {
            usage("type <text>");
            return;
        }
        for (char c : text.toCharArray()) {
            screen.m_5534_(c, 0);
        }
        reportScreenChange(screen, "Typed \"" + text + "\".");
    }

    private void close() {
        if (openScreen() != null) {
            pressKey(KEY_ESCAPE, null);
            if (session.minecraft.f_91080_ != null) {
                out.println("The screen stays open.");
            }
        }
    }

    private Screen openScreen() {
        Screen screen = session.minecraft.f_91080_;
        if (screen == null) {
            out.println("No screen is open.");
        }
        return screen;
    }

    /**
     * Moves the pointer (window pixels) to a point given in screen (GUI) coordinates, then draws a
     * frame, as the game does between a move and the next press or release: screens work out what
     * is under the pointer while drawing.
     */
    private void pointAt(int x, int y) {
        var window = session.minecraft.m_91268_();
        session.minecraft.f_91067_.f_91507_ = x * window.m_85449_();
        session.minecraft.f_91067_.f_91508_ = y * window.m_85449_();
        session.frame();
    }

    /** The game draws a frame after every input; then what changed is told. */
    private void reportScreenChange(Screen before, String done) {
        session.frame();
        out.println(done);
        Screen now = session.minecraft.f_91080_;
        if (now != before) {
            out.println(now == null ? "The screen closed." : "Opened screen: " + now.m_96636_().getString());
        }
    }

    // ---------------------------------------------------------------- lookups and text

    private EntityType<?> entityType(String name) {
        ResourceLocation key = ResourceLocation.m_135820_(name.toLowerCase(Locale.ROOT));
        if (key != null && ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
            return ForgeRegistries.ENTITY_TYPES.getValue(key);
        }
        EntityType<?> found = null;
        for (ResourceLocation known : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (known.m_135815_().equals(name.toLowerCase(Locale.ROOT))) {
                if (found != null) return null;
                found = ForgeRegistries.ENTITY_TYPES.getValue(known);
            }
        }
        return found;
    }

    private List<String> typeNames() {
        List<String> names = new ArrayList<>();
        for (ResourceLocation key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (!key.m_135815_().equals("player")) names.add(key.toString());
        }
        names.sort(null);
        return names;
    }

    /** An entity id, an online player's name, or the nearest living entity of a type. */
    private Entity findEntity(String name) {
        ServerLevel level = session.player.m_284548_();
        if (name.matches("\\d{1,9}")) {
            return level.m_6815_(Integer.parseInt(name));
        }
        ServerPlayer named = session.server.m_6846_().m_11255_(name);
        if (named != null) {
            return named.m_284548_() == level ? named : null;
        }
        EntityType<?> type = entityType(name);
        Entity nearest = null;
        for (Entity entity : level.getAllEntities()) {
            if (entity.m_6095_() == type && entity.m_6084_()
                    && (nearest == null || distanceSq(entity, session.player) < distanceSq(nearest, session.player))) {
                nearest = entity;
            }
        }
        return nearest;
    }

    private static double distanceSq(Entity a, Entity b) {
        double dx = a.m_20185_() - b.m_20185_();
        double dy = a.m_20186_() - b.m_20186_();
        double dz = a.m_20189_() - b.m_20189_();
        return dx * dx + dy * dy + dz * dz;
    }

    private static KeyMapping keyMapping(String name) {
        KeyMapping found = KeyMapping.ALL.get(name);
        if (found != null) {
            return found;
        }
        for (KeyMapping mapping : ModLoader.keyMappings()) {
            if (mapping.m_90860_().endsWith("." + name)) {
                if (found != null) return null;
                found = mapping;
            }
        }
        return found;
    }

    private static List<String> standInMods() {
        List<String> ids = new ArrayList<>();
        for (String id : ModList.get().getModIds()) {
            if (!ModLoader.getModIds().contains(id)) ids.add(id);
        }
        ids.sort(null);
        return ids;
    }

    private static String describe(Entity entity) {
        return entity.m_5446_().getString() + " #" + entity.m_19879_();
    }

    private static String describe(ItemStack stack) {
        return stack.m_41613_() + "x " + stack.m_41786_().getString() + " (" + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + ")";
    }

    private static String describe(GuiEventListener child) {
        if (!(child instanceof AbstractWidget widget)) {
            return child.getClass().getSimpleName();
        }
        String text = widget.m_6035_() == null ? "" : widget.m_6035_().getString();
        String value = widget instanceof EditBox box ? " value=\"" + box.m_94155_() + "\"" : "";
        return widget.getClass().getSimpleName() + " \"" + text + "\"" + value + " at " + widget.m_252754_() + "," + widget.m_252907_()
                + " size " + widget.m_5711_() + "x" + widget.m_93694_()
                + (widget.f_93624_ ? "" : " hidden") + (widget.f_93623_ ? " enabled" : " disabled")
                + (widget.m_93696_() ? " focused" : "");
    }

    private void usage(String text) {
        out.println("Usage: " + text);
    }

    private static Integer number(String[] words, int index, int min, int max) {
        try {
            int value = Integer.parseInt(words[index]);
            return value >= min && value <= max ? value : null;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static Integer[] numbers(String[] words, int count) {
        if (words.length != count + 1) {
            return null;
        }
        Integer[] values = new Integer[count];
        for (int i = 0; i < count; i++) {
            values[i] = number(words, i + 1, -10000, 10000);
            if (values[i] == null) return null;
        }
        return values;
    }

    private static Float decimal(String word, float min, float max) {
        try {
            float value = Float.parseFloat(word);
            return value >= min && value <= max ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
