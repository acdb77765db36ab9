// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): the single-player session that the console Main drives (no such class in the game). See README.
package net.minecraft.client.main;

import com.github.alexthe666.alexsmobs.client.render.RenderGrizzlyBear;
import com.github.alexthe666.alexsmobs.entity.EntityGrizzlyBear;
import com.github.alexthe666.iceandfire.client.render.RenderHippogryph;
import com.github.alexthe666.iceandfire.entity.EntityHippogryph;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.StandInNetwork;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One single-player game in one JVM, as the game runs it: an integrated server (MinecraftServer)
 * with its world folder, overworld and nether, and the client (Minecraft) with its ClientLevel and
 * LocalPlayer, joined by StandInNetwork so that SimpleChannel messages cross as bytes both ways.
 *
 * - loadGame (once per JVM): marks the stand-in mods "alexsmobs" and "iceandfire" loaded and
 *   registers their one mob each (alexsmobs:grizzly_bear, iceandfire:hippogryph) with its
 *   renderer, loads the mods for Dist.CLIENT (ModLoader), and hands the renderers the mods
 *   registered to the client's EntityRenderDispatcher.
 * - login: the client opens its level and LocalPlayer (same entity id as the server player) and
 *   posts ClientPlayerNetworkEvent.LoggingIn; then the server reads the player's saved data
 *   (playerdata/UUID.dat) and places the player (PlayerLoggedInEvent). Messages sent during
 *   login therefore find the client ready, as the game's ordered connection guarantees.
 * - sync: what the game's entity tracking sends, done at once: every entity of the player's
 *   server level gets a client copy of the same type, id and UUID (a RemotePlayer for another
 *   player) in the ClientLevel; positions, motion, flags, synched data and health follow; a mob
 *   that died on the server dies on the client (health 0 and die, the game's entity event 3,
 *   which posts the client-side LivingDeathEvent); copies of removed entities are removed.
 * - tick: changed config files reloaded (ModLoader.reloadChangedConfigs), server tick
 *   (ServerTickEvent, LevelTickEvent, entity and PlayerTickEvent, START/END),
 *   sync, client tick (ClientTickEvent START, client LevelTickEvent and entity ticks, the open
 *   screen's tick, ClientTickEvent END), then one frame.
 * - frame: fog events, every client entity through its renderer (RenderLivingEvent, layers), the
 *   RenderLevelStageEvent stages, the registered HUD overlays and the open screen, all drawn
 *   inertly; the text they draw is kept for the console.
 * - respawn, travel, join, logout: PlayerList/ServerPlayer do the server part; the client gets a
 *   new LocalPlayer (and a new ClientLevel when the dimension changes, the old one unloaded with
 *   LevelEvent.Unload) before the server posts its events, as the game's respawn packet does.
 * An exception a mod's handler throws during a tick or a frame step is reported as one line (with
 * the stack trace when trace is on) and the session goes on.
 */
final class Session {
    /** The single-player owner with cheats on may run every command. */
    static final int PERMISSION_LEVEL = 4;
    private static final int FULL_BRIGHT = 0xF000F0;
    private static boolean gameLoaded;

    final MinecraftServer server;
    final Minecraft minecraft = Minecraft.m_91087_();
    private final Path worldFolder;
    private final PrintStream out;
    private final boolean trace;
    private final Map<String, Integer> errorCounts = new LinkedHashMap<>();
    ServerPlayer player;
    private UUID playerId;
    List<String> hudText = List.of();
    List<String> screenText = List.of();

    Session(Path worldFolder, PrintStream out, boolean trace) throws IOException {
        this.worldFolder = worldFolder;
        this.out = out;
        this.trace = trace;
        loadGame();
        Files.createDirectories(worldFolder.resolve("playerdata"));
        this.server = new MinecraftServer(worldFolder);
        ModLoader.registerCommands(server.m_129892_().m_82094_());
        ServerPlayer.setMessageSink((target, text, actionBar) -> {
            if (isLocal(target)) show(text, actionBar);
        });
        LocalPlayer.messageSink = this::show;
        StandInNetwork.localServerPlayer = () -> player;
        StandInNetwork.isLocalClient = target -> isLocal(target);
    }

    private static synchronized void loadGame() {
        if (gameLoaded) {
            return;
        }
        ModList.addStandInMod("alexsmobs");
        ModList.addStandInMod("iceandfire");
        registerType(new ResourceLocation("alexsmobs", "grizzly_bear"), EntityGrizzlyBear.GRIZZLY_BEAR);
        registerType(new ResourceLocation("iceandfire", "hippogryph"), EntityHippogryph.HIPPOGRYPH);
        ModLoader.loadMods(Dist.CLIENT);
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        dispatcher.registerRenderer(EntityGrizzlyBear.GRIZZLY_BEAR, RenderGrizzlyBear::new);
        dispatcher.registerRenderer(EntityHippogryph.HIPPOGRYPH, RenderHippogryph::new);
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> entry : ModLoader.entityRendererProviders().entrySet()) {
            registerRenderer(dispatcher, entry.getKey(), entry.getValue());
        }
        gameLoaded = true;
    }

    private static void registerType(ResourceLocation key, EntityType<?> type) {
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
            ForgeRegistries.ENTITY_TYPES.register(key, type);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerRenderer(EntityRenderDispatcher dispatcher, EntityType<?> type, EntityRendererProvider<?> provider) {
        dispatcher.registerRenderer((EntityType) type, (EntityRendererProvider) provider);
    }

    private boolean isLocal(ServerPlayer target) {
        return target != null && playerId != null && target.m_20148_().equals(playerId);
    }

    private void show(Component text, boolean actionBar) {
        out.println((actionBar ? "[actionbar] " : "[chat] ") + text.getString());
    }

    // ---------------------------------------------------------------- joining and leaving

    void login(String name) {
        GameProfile profile = new GameProfile(offlineId(name), name);
        ServerPlayer joining = new ServerPlayer(server, server.m_129783_(), profile);
        this.player = joining;
        this.playerId = joining.m_20148_();
        openClient(joining);
        post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.f_91074_));
        placeNewPlayer(joining);
        sync();
    }

    /** A second player logs in beside the first (it has no client of its own). */
    ServerPlayer join(String name) {
        ServerPlayer other = new ServerPlayer(server, player.m_284548_(), new GameProfile(offlineId(name), name));
        other.m_7678_(player.m_20185_() + 1.0D, player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0F);
        placeNewPlayer(other);
        sync();
        return other;
    }

    private void placeNewPlayer(ServerPlayer joining) {
        CompoundTag saved = readPlayerData(joining.m_20148_());
        if (saved != null) {
            loadPlayer(joining, saved);
        }
        server.m_6846_().placeNewPlayer(joining);
        out.println(joining.m_36316_().getName() + " joined the game");
    }

    /** Respawns a dead player in the overworld (the local one gets a new LocalPlayer first). */
    void respawn(ServerPlayer dead) {
        boolean local = dead == player;
        if (local) {
            openClient(dead, Level.OVERWORLD);
        }
        ServerPlayer fresh = server.m_6846_().m_11236_(dead, false);
        if (local) {
            player = fresh;
        }
        sync();
    }

    /** Moves the local player into another dimension; false when the server refused. */
    boolean travel(ServerLevel target) {
        openClient(player, target.m_46472_());
        boolean moved = player.m_5489_(target) != null;
        if (!moved) {
            openClient(player, player.m_284548_().m_46472_());
        }
        sync();
        return moved;
    }

    /** Saves every player to the world folder, logs the client out and every player off. */
    void quit() {
        for (ServerPlayer online : new ArrayList<>(server.m_6846_().m_11314_())) {
            guard("saving " + online.m_36316_().getName(), () -> savePlayer(online));
        }
        guard("closing the screen", () -> minecraft.m_91152_(null));
        guard("logging out", () -> post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91074_)));
        ClientLevel clientLevel = minecraft.f_91073_;
        if (clientLevel != null) {
            guard("unloading the client level", () -> post(new LevelEvent.Unload(clientLevel)));
        }
        for (ServerPlayer online : new ArrayList<>(server.m_6846_().m_11314_())) {
            guard("logging out " + online.m_36316_().getName(), () -> server.m_6846_().m_11286_(online));
        }
        for (ServerLevel level : server.m_129785_()) {
            guard("unloading " + level.m_46472_().m_135782_(), () -> post(new LevelEvent.Unload(level)));
        }
        minecraft.f_91074_ = null;
        minecraft.f_91073_ = null;
        player = null;
    }

    private void openClient(ServerPlayer serverPlayer) {
        openClient(serverPlayer, serverPlayer.m_284548_().m_46472_());
    }

    /**
     * The client's side of joining, respawning or changing dimension: a ClientLevel for the
     * dimension (the old one unloaded when it differs) and a new LocalPlayer with the server
     * player's id, profile and position.
     */
    private void openClient(ServerPlayer serverPlayer, ResourceKey<Level> dimension) {
        ClientLevel level = minecraft.f_91073_;
        if (level == null || level.m_46472_() != dimension) {
            if (level != null) {
                ClientLevel old = level;
                guard("unloading the client level", () -> post(new LevelEvent.Unload(old)));
            }
            level = new ClientLevel(dimension);
            level.setGameTime(server.m_129880_(dimension).m_46467_());
            minecraft.f_91073_ = level;
        }
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_142687_(Entity.RemovalReason.DISCARDED);
        }
        LocalPlayer local = new LocalPlayer(level, serverPlayer.m_36316_());
        local.m_20234_(serverPlayer.m_19879_());
        local.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                serverPlayer.m_146908_(), serverPlayer.m_146909_());
        level.m_7967_(local);
        minecraft.f_91074_ = local;
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- saving

    /** The game's player data file: the entity save plus the inventory and selected slot. */
    private void savePlayer(ServerPlayer saved) {
        CompoundTag tag = saved.m_20240_(new CompoundTag());
        ListTag items = new ListTag();
        Inventory inventory = saved.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (stack.m_41619_() || id == null) {
                continue;
            }
            CompoundTag item = new CompoundTag();
            item.m_128405_("Slot", slot);
            item.m_128359_("id", id.toString());
            item.m_128405_("Count", stack.m_41613_());
            if (stack.m_41783_() != null) {
                item.m_128365_("tag", stack.m_41783_().m_6426_());
            }
            items.add(item);
        }
        tag.m_128365_("Inventory", items);
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        try (OutputStream file = Files.newOutputStream(playerFile(saved.m_20148_()))) {
            NbtIo.m_128947_(tag, file);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save " + playerFile(saved.m_20148_()), e);
        }
    }

    private static void loadPlayer(ServerPlayer loaded, CompoundTag tag) {
        loaded.m_20258_(tag);
        Inventory inventory = loaded.m_150109_();
        ListTag items = tag.m_128437_("Inventory", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            var type = ForgeRegistries.ITEMS.getValue(new ResourceLocation(item.m_128461_("id")));
            if (type == null) {
                continue;
            }
            ItemStack stack = new ItemStack(type, item.m_128451_("Count"));
            if (item.m_128441_("tag")) {
                stack.m_41751_(item.m_128469_("tag"));
            }
            inventory.m_6836_(item.m_128451_("Slot"), stack);
        }
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
    }

    private CompoundTag readPlayerData(UUID id) {
        Path file = playerFile(id);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            return NbtIo.m_128934_(new DataInputStream(in), new NbtAccounter(Long.MAX_VALUE));
        } catch (IOException e) {
            out.println("[error] cannot read " + file + ": " + e);
            return null;
        }
    }

    private Path playerFile(UUID id) {
        return worldFolder.resolve("playerdata").resolve(id + ".dat");
    }

    // ---------------------------------------------------------------- ticks and frames

    void tick() {
        guard("config reload", ModLoader::reloadChangedConfigs);
        guard("server tick", server::tick);
        guard("sync", this::sync);
        guard("client tick", this::clientTick);
        frame();
    }

    private void clientTick() {
        ClientLevel level = minecraft.f_91073_;
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (level != null) {
            post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.START, level));
            level.tick();
            post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.END, level));
        }
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_86600_();
        }
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One frame: the world (fog, entities, level stages), then the HUD overlays and the open screen. */
    void frame() {
        LocalPlayer local = minecraft.f_91074_;
        ClientLevel level = minecraft.f_91073_;
        if (local == null || level == null) {
            return;
        }
        minecraft.setFrameTime(0.0F);
        PoseStack poseStack = new PoseStack();
        Camera camera = new Camera();
        camera.m_90584_(new Vec3(local.m_20185_(), local.m_20188_(), local.m_20189_()));
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        guard("fog", () -> {
            post(new ViewportEvent.ComputeFogColor(0.75F, 0.85F, 1.0F));
            post(new ViewportEvent.RenderFog());
        });
        guard("level stage after_sky", () -> post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, camera)));
        for (Entity entity : level.getAllEntities()) {
            guard("rendering " + entity.m_6095_(), () -> renderEntity(entity, camera, poseStack, buffers));
        }
        guard("level stage after_entities", () -> post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, camera)));
        guard("level stage after_translucent_blocks", () -> post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, camera)));
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        GuiGraphics hud = new GuiGraphics();
        if (!minecraft.f_91066_.f_92062_) {
            for (Map.Entry<String, IGuiOverlay> overlay : ModLoader.guiOverlays().entrySet()) {
                guard("overlay " + overlay.getKey(), () -> overlay.getValue().render(new ForgeGui(), hud, 0.0F, width, height));
            }
        }
        hudText = hud.drawnText();
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            GuiGraphics graphics = new GuiGraphics();
            int mouseX = (int) (minecraft.f_91067_.m_91589_() * width / minecraft.m_91268_().m_85441_());
            int mouseY = (int) (minecraft.f_91067_.m_91594_() * height / minecraft.m_91268_().m_85442_());
            guard("screen " + screen.getClass().getSimpleName(), () -> screen.m_88315_(graphics, mouseX, mouseY, 0.0F));
            screenText = graphics.drawnTextAt();
        } else {
            screenText = List.of();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntity(Entity entity, Camera camera, PoseStack poseStack, MultiBufferSource buffers) {
        EntityRenderer renderer = minecraft.m_91290_().m_114382_(entity);
        if (renderer == null) {
            return;
        }
        Vec3 eye = camera.m_90583_();
        poseStack.m_85836_();
        poseStack.m_252880_((float) (entity.m_20185_() - eye.f_82479_), (float) (entity.m_20186_() - eye.f_82480_),
                (float) (entity.m_20189_() - eye.f_82481_));
        renderer.m_7392_(entity, entity.m_146908_(), 0.0F, poseStack, buffers, FULL_BRIGHT);
        poseStack.m_85849_();
    }

    // ---------------------------------------------------------------- server to client entity sync

    /** Mirrors the local player's server level into the client level (see the class comment). */
    void sync() {
        ClientLevel level = minecraft.f_91073_;
        if (level == null || player == null) {
            return;
        }
        Set<Integer> onServer = new HashSet<>();
        for (Entity entity : player.m_284548_().getAllEntities()) {
            onServer.add(entity.m_19879_());
            Entity copy = level.m_6815_(entity.m_19879_());
            if (copy == null) {
                copy = newClientCopy(entity, level);
                if (copy == null) {
                    continue;
                }
                copy.m_20234_(entity.m_19879_());
                copy.m_20084_(entity.m_20148_());
                copy.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                copy.m_20088_().copyFrom(entity.m_20088_());
                if (entity instanceof ItemEntity item && copy instanceof ItemEntity itemCopy) {
                    itemCopy.m_32045_(item.m_32055_().m_41777_());
                }
                if (!level.m_7967_(copy)) {
                    continue;
                }
            }
            follow(entity, copy);
        }
        for (Entity copy : level.getAllEntities()) {
            if (!onServer.contains(copy.m_19879_()) && copy != minecraft.f_91074_) {
                copy.m_142687_(Entity.RemovalReason.DISCARDED);
            }
        }
    }

    private Entity newClientCopy(Entity entity, ClientLevel level) {
        if (entity instanceof ServerPlayer other) {
            return other == player ? null : new RemotePlayer(level, other.m_36316_());
        }
        return entity.m_6095_().m_20615_(level);
    }

    private static void follow(Entity entity, Entity copy) {
        if (!entity.m_20182_().equals(copy.m_20182_())) {
            copy.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        }
        copy.m_146922_(entity.m_146908_());
        copy.m_146926_(entity.m_146909_());
        copy.m_20256_(entity.m_20184_());
        copy.m_6842_(entity.m_20145_());
        copy.m_20242_(entity.m_20068_());
        copy.m_20088_().copyFrom(entity.m_20088_());
        if (entity instanceof LivingEntity living && copy instanceof LivingEntity livingCopy) {
            if (living.m_21224_() && !livingCopy.m_21224_() && !(livingCopy instanceof Player)) {
                livingCopy.m_21153_(0.0F);
                livingCopy.m_6667_(new DamageSource("generic", null));
            } else {
                livingCopy.m_21153_(living.m_21223_());
            }
        }
    }

    // ---------------------------------------------------------------- commands and errors

    /** Runs a chat command line as the player (the leading "/" optional). */
    void runCommand(String line) {
        server.m_129892_().m_230957_(new CommandSourceStack(player, PERMISSION_LEVEL), line);
    }

    static void post(net.minecraftforge.eventbus.api.Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }

    /** Runs one step; an exception becomes one "[error]" line (repeats counted, see flushErrors). */
    void guard(String what, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError | AssertionError e) {
            String line = "[error] " + what + ": " + e;
            int seen = errorCounts.merge(line, 1, Integer::sum);
            if (seen == 1) {
                out.println(line);
                if (trace) {
                    e.printStackTrace(out);
                }
            }
        }
    }

    /** After one input: says how often an error that was printed once came back. */
    void flushErrors() {
        for (Map.Entry<String, Integer> entry : errorCounts.entrySet()) {
            if (entry.getValue() > 1) {
                out.println(entry.getKey() + " (" + entry.getValue() + " times)");
            }
        }
        errorCounts.clear();
    }
}
