// Stand-in for the game (Minecraft and Forge), for running Bookwright outside it.
// Plays Forge and the game: starts the mod as the physical client with an integrated server, then reads chat and host verbs.
package host;

import fr.talveno.bookwright.Bookwright;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.HostJei;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.advancements.Advancement;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

import org.lwjgl.glfw.GLFW;

public final class Launcher {
    /** The world in the game folder: the player as last saved, read at the first login. */
    public static final String WORLD_FILE = "saves/world/level.dat";
    public final Minecraft mc;
    public final IntegratedServer server = new IntegratedServer("world");
    public final ServerLevel serverLevel = new ServerLevel(false, null);
    public final ClientLevel clientLevel = new ClientLevel(true, serverLevel);
    public final Commands clientCommands = new Commands();
    public ServerPlayer serverPlayer;
    private final List<Path> packs;
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final List<Pack> extraClientPacks = new ArrayList<>(), extraServerPacks = new ArrayList<>();
    private CompoundTag savedPlayerData = new CompoundTag();

    public static void main(String[] args) throws Exception {
        System.getProperties().values().removeIf(""::equals); // a setting the start command leaves empty is unset
        Launcher host = start(Path.of(System.getProperty("bookwright.gamedir", "run")),
                List.of(args).stream().map(Path::of).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; host.mc.running && (line = in.readLine()) != null; ) {
            host.exec(line);
        }
        // The game goes on when nobody types: it ticks until it quits or 10 s of game time have passed.
        for (int i = 0; i < 200 && host.mc.running; i++) host.tick();
        host.logout();
        System.exit(0);
    }

    private Launcher(Path gameDir, List<Path> packs) throws IOException {
        this.packs = packs;
        FMLPaths.setGameDir(gameDir);
        Bootstrap.bootStrap();
        mc = new Minecraft(gameDir);
        clientLevel.onDisconnect = () -> {
            try {
                logout();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /** Starts the game once: mod construction, mod-bus events, packs, commands, login, title screen. */
    public static Launcher start(Path gameDir, List<Path> packs) throws Exception {
        Launcher host = new Launcher(gameDir, packs);
        ModLoadingContext.constructMod(Bookwright.class);
        for (String mod : System.getProperty("bookwright.mods", "").split(",")) if (!mod.isEmpty()) ModLoadingContext.constructMod(Class.forName(mod));
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ConfigTracker.loadAll(FMLPaths.CONFIGDIR.get());
        modBus.post(new RegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        modBus.post(keys);
        List<KeyMapping> all = new ArrayList<>(List.of(host.mc.f_91066_.f_92059_));
        all.addAll(keys.getMappings());
        host.mc.f_91066_.f_92059_ = all.toArray(KeyMapping[]::new);
        modBus.post(new RegisterColorHandlersEvent.Item());
        RegisterClientReloadListenersEvent listeners = new RegisterClientReloadListenersEvent();
        modBus.post(listeners);
        host.reloadListeners.addAll(listeners.getListeners());
        host.findPacks(modBus, PackType.CLIENT_RESOURCES, host.extraClientPacks);
        host.findPacks(modBus, PackType.SERVER_DATA, host.extraServerPacks);
        host.reloadResources();
        host.models(modBus);
        HostJei.start(HostJei.find(modRoot()));

        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(host.server.commands.getDispatcher(), Commands.CommandSelection.ALL, null));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(host.clientCommands.getDispatcher(), null));
        host.mc.m_91152_(new TitleScreen());
        host.login();
        return host;
    }

    private static Path modRoot() throws URISyntaxException {
        return Path.of(Launcher.class.getClassLoader().getResource("pack.mcmeta").toURI()).getParent();
    }

    private void findPacks(IEventBus modBus, PackType type, List<Pack> out) {
        AddPackFindersEvent event = new AddPackFindersEvent(type);
        modBus.post(event);
        event.getSources().forEach(source -> source.loadPacks(out::add));
    }

    /** Lowest first: the mod's resources, the command-line packs; found packs at the top or bottom they ask for. */
    private List<PackResources> packList(List<Pack> found) throws URISyntaxException {
        List<PackResources> list = new ArrayList<>();
        list.add(new PathPackResources("mod_resources", modRoot(), true));
        for (Path p : packs) list.add(new PathPackResources(p.getFileName().toString(), p, false));
        for (Pack p : found) list.add(p.position() == Pack.Position.TOP ? list.size() : 0, p.open());
        return list;
    }

    /** Reads the packs anew, as the game's resource reload does, and runs the reload listeners. */
    public void reloadResources() throws URISyntaxException {
        MultiPackResourceManager data = new MultiPackResourceManager(PackType.SERVER_DATA, packList(extraServerPacks));
        BuiltInRegistries.f_257033_.bindTags(TagLoader.load(data, BuiltInRegistries.f_257033_, Registries.f_256913_, "items"));
        BuiltInRegistries.f_256975_.bindTags(TagLoader.load(data, BuiltInRegistries.f_256975_, Registries.f_256747_, "blocks"));
        server.recipeManager.load(data);
        serverLevel.world.recipeManager = server.recipeManager;
        server.m_129889_().load(data);
        mc.resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packList(extraClientPacks));
        Language.loadFrom(mc.resourceManager, mc.m_91102_().m_264236_());
        for (PreparableReloadListener l : reloadListeners) l.reload(mc.resourceManager);
    }

    private void models(IEventBus modBus) {
        ModelEvent.RegisterAdditional extra = new ModelEvent.RegisterAdditional();
        modBus.post(extra);
        Map<ResourceLocation, BakedModel> baked = new HashMap<>();
        ItemOverrides none = new ItemOverrides();
        for (ResourceLocation id : BuiltInRegistries.f_257033_.keySet()) {
            if (mc.resourceManager.m_213713_(new ResourceLocation(id.m_135827_(), "models/item/" + id.m_135815_() + ".json")).isPresent()) {
                // Each baked model is a placeholder with empty overrides, not a model baked from
                // the JSON as in the game.
                baked.put(new ModelResourceLocation(id, "inventory"), () -> none);
            }
        }
        for (ResourceLocation id : extra.getRegistered()) baked.put(id, () -> none);
        modBus.post(new ModelEvent.ModifyBakingResult(baked));
        mc.m_91304_().models.putAll(baked);
    }

    /** The player joins the world: the server player (with the data it had), then the client side. */
    public void login() throws IOException {
        ServerPlayer before = serverPlayer;
        serverPlayer = new ServerPlayer(server, serverLevel, "Player");
        if (before == null) load();
        serverPlayer.persistentData = savedPlayerData;
        if (before != null) serverPlayer.inventory = before.inventory; // the saved player keeps its inventory
        serverPlayer.permissionLevel = 4;
        server.players.add(serverPlayer);
        LocalPlayer player = new LocalPlayer(clientLevel, "Player");
        player.inventory = serverPlayer.inventory;
        player.permissionLevel = 4;
        ClientPacketListener connection = new ClientPacketListener(server.recipeManager, new ClientAdvancements(server.m_129889_().list()));
        connection.commandSink = command -> chat("/" + command);
        player.f_108617_ = connection;
        mc.connection = connection;
        mc.singleplayerServer = server;
        mc.f_91073_ = clientLevel;
        mc.f_91074_ = player;
        mc.f_91072_ = new MultiPlayerGameMode(player);
        mc.m_91152_(null); // joining the world closes the title screen
        // The client handles the login packet before anything the server sends from its login event.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        // The joining client then receives the server's tags and recipes.
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        MinecraftForge.EVENT_BUS.post(new RecipesUpdatedEvent());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
    }

    public void logout() throws IOException {
        if (mc.f_91074_ == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        savedPlayerData = serverPlayer.persistentData;
        save();
        server.players.remove(serverPlayer);
        mc.m_91152_(null);
        mc.m_91399_();
    }

    /** Writes the player (persistent data, inventory with tags, completed advancements) into the world's file. */
    private void save() throws IOException {
        CompoundTag player = new CompoundTag(), level = new CompoundTag();
        player.m_128365_("ForgeData", serverPlayer.persistentData);
        ListTag items = new ListTag(), advancements = new ListTag();
        List<NonNullList<ItemStack>> parts = inventoryParts();
        for (int part = 0; part < parts.size(); part++) {
            for (int i = 0; i < parts.get(part).size(); i++) {
                ItemStack s = parts.get(part).get(i);
                if (s.m_41619_()) continue;
                CompoundTag item = new CompoundTag();
                // Slot numbers are part times 100 plus index, so the offhand is 200; the game
                // numbers the offhand slot 150, so the two layouts differ there.
                item.m_128365_("Slot", new NumericTag(3, part * 100 + i));
                item.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString());
                item.m_128365_("Count", new NumericTag(3, s.m_41613_()));
                if (s.m_41783_() != null) item.m_128365_("tag", s.m_41783_());
                items.add(item);
            }
        }
        // Completed advancements are written into level.dat here, whereas the game keeps each
        // player's advancement progress in a separate JSON file in the world's advancements
        // folder.
        server.m_129889_().progress(serverPlayer.m_20148_()).forEach((id, p) -> {
            if (p.m_8193_()) advancements.add(StringTag.m_129297_(id.toString()));
        });
        player.m_128365_("Inventory", items);
        player.m_128365_("Advancements", advancements);
        level.m_128365_("Player", player);
        Path file = FMLPaths.GAMEDIR.get().resolve(WORLD_FILE);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(level, out);
        }
    }

    /** Reads the player back from the world's file, if the world has one. */
    private void load() throws IOException {
        Path file = FMLPaths.GAMEDIR.get().resolve(WORLD_FILE);
        if (!Files.exists(file)) return;
        CompoundTag player;
        try (InputStream in = Files.newInputStream(file)) {
            player = NbtIo.m_128939_(in).m_128469_("Player");
        }
        savedPlayerData = player.m_128469_("ForgeData");
        ListTag items = player.m_128437_("Inventory", 10), advancements = player.m_128437_("Advancements", 8);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            ItemStack s = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(item.m_128461_("id"))), item.m_128451_("Count"));
            if (item.m_128441_("tag")) s.m_41751_(item.m_128469_("tag"));
            inventoryParts().get(item.m_128451_("Slot") / 100).set(item.m_128451_("Slot") % 100, s);
        }
        for (int i = 0; i < advancements.size(); i++) serverPlayer.m_8960_().award(new ResourceLocation(advancements.m_128778_(i)));
    }

    /** Main slots at 0-35, armor at 100-103, offhand at 200 in the world's file. */
    private List<NonNullList<ItemStack>> inventoryParts() {
        return List.of(serverPlayer.inventory.f_35974_, serverPlayer.inventory.f_35975_, serverPlayer.inventory.f_35976_);
    }

    /**
     * Client and server tick one after the other on the calling thread; in the game the integrated
     * server ticks on a thread of its own.
     */
    public void tick() {
        for (TickEvent.Phase phase : TickEvent.Phase.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
            if (phase == TickEvent.Phase.START && mc.f_91080_ != null) mc.f_91080_.m_86600_();
        }
        mc.m_91300_().tick();
        for (TickEvent.Phase phase : TickEvent.Phase.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(phase, server));
        }
    }

    /** Typed chat: client commands first, then the server's. */
    public void chat(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (isClientCommand(command)) {
            clientCommands.run(new CommandSourceStack(null, null, 0, true), command);
        } else if (serverPlayer != null && mc.f_91074_ != null) {
            server.commands.run(serverSource(), command);
        }
    }

    /** The last word's completions of a partial typed line, as the chat screen lists them: client commands, then the server's. */
    private List<String> complete(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        List<String> out = new ArrayList<>(clientCommands.complete(new CommandSourceStack(null, null, 0, true), command));
        if (!isClientCommand(command) && serverPlayer != null && mc.f_91074_ != null) {
            out.addAll(server.commands.complete(serverSource(), command));
        }
        return out;
    }

    /** Typed chat whose first word is a client command goes to the client's dispatcher first. */
    private boolean isClientCommand(String command) {
        return clientCommands.getDispatcher().getRoot().getChild(command.split(" ", 2)[0]) != null;
    }

    private CommandSourceStack serverSource() {
        return new CommandSourceStack(serverPlayer, server, serverPlayer.permissionLevel, false);
    }

    /** An effect starts or ends on the player, on both the server's and the client's side. */
    private void effect(MobEffect effect, boolean on) {
        for (Player p : List.of(mc.f_91074_, serverPlayer)) {
            if (on) p.effects.add(effect);
            else p.effects.remove(effect);
        }
    }

    /** Runs one input line: typed chat or a host verb; the game ticks once after it. Returns what it printed. */
    public List<String> exec(String line) throws Exception {
        Console.drain();
        String[] w = line.trim().split("\\s+");
        if (line.startsWith("/")) {
            chat(line);
        } else if (!w[0].isEmpty()) {
            verb(w, line.stripLeading());
        }
        if (mc.running) tick();
        List<String> out = new ArrayList<>(Console.drain());
        return out;
    }

    private void verb(String[] w, String line) throws Exception {
        Screen screen = mc.f_91080_;
        LocalPlayer player = mc.f_91074_;
        switch (w[0]) {
            case "render" -> {
                if (screen == null) { Console.line("(no screen)"); return; }
                GuiGraphics g = frame(screen);
                Console.line("== " + screen.getClass().getSimpleName() + " ==");
                g.drawn.forEach(Console::line);
            }
            case "move" -> pointer(screen, w);
            case "click", "rclick" -> {
                pointer(screen, w);
                double x = mc.f_91067_.x, y = mc.f_91067_.y;
                int button = w.length > 3 ? Integer.parseInt(w[3]) : w[0].equals("click") ? 0 : 1;
                if (screen != null) {
                    screen.m_6375_(x, y, button);
                    screen.m_6348_(x, y, button);
                }
            }
            case "scroll" -> {
                pointer(screen, w);
                if (screen != null) screen.m_6050_(mc.f_91067_.x, mc.f_91067_.y, Double.parseDouble(w[3]));
            }
            case "key" -> key(w);
            case "type" -> {
                if (screen != null) line.substring(4).trim().chars().forEach(c -> mc.f_91080_.m_5534_((char) c, 0));
            }
            case "tick" -> { for (int i = 1; i < (w.length > 1 ? Integer.parseInt(w[1]) : 1) && mc.running; i++) tick(); }
            case "use" -> {
                // Calls the item's use directly on both sides; in the game Forge first posts a
                // RightClickItem event, which can cancel the use, and no such event is posted
                // here.
                ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
                held.m_41720_().m_7203_(clientLevel, player, InteractionHand.MAIN_HAND);
                held.m_41720_().m_7203_(serverLevel, serverPlayer, InteractionHand.MAIN_HAND);
            }
            case "useon" -> useOn(pos(w, 1));
            case "slot" -> player.m_150109_().selected = Integer.parseInt(w[1]);
            case "hold" -> player.m_150109_().f_35974_.set(player.m_150109_().selected,
                    new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(w[1])), w.length > 2 ? Integer.parseInt(w[2]) : 1));
            case "held" -> tooltip(player.m_21120_(InteractionHand.MAIN_HAND), w.length > 1 && w[1].equals("advanced"));
            case "sneak" -> { player.sneaking = !w[1].equals("off"); serverPlayer.sneaking = player.sneaking; }
            case "look" -> mc.f_91077_ = w[1].equals("none") ? null : new BlockHitResult(pos(w, 1), false);
            case "setblock" -> serverLevel.setBlock(pos(w, 1), BlockStateParser.m_245437_(null, w[4], false).f_234748_());
            case "block" -> Console.line(String.valueOf(serverLevel.m_8055_(pos(w, 1))));
            case "inventory" -> player.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_())
                    .forEach(s -> Console.line(s.m_41613_() + " x " + s.m_41786_().getString() + " " + s.m_41783_()));
            case "creative" -> BuiltInRegistries.CREATIVE_MODE_TAB.forEach(t -> t.buildContents().forEach(s -> Console.line(t.title.getString() + ": " + s.m_41786_().getString() + " " + s.m_41783_())));
            case "container" -> mc.m_91152_(new ContainerScreen(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(w[1])))));
            case "jei" -> HostJei.hover(w.length > 2 ? w[2] : "list", w[1].equals("none") ? null : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(w[1]))));
            case "advancement" -> {
                Advancement adv = serverPlayer.m_8960_().award(new ResourceLocation(w[1]));
                if (adv != null) MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementProgressEvent(serverPlayer, adv));
            }
            case "time" -> serverLevel.world.dayTime = Long.parseLong(w[1]);
            case "gamemode" -> { serverPlayer.gameType = GameType.valueOf(w[1].toUpperCase()); player.gameType = serverPlayer.gameType; }
            case "weather" -> { serverLevel.world.raining = !w[1].equals("clear"); serverLevel.world.thundering = w[1].equals("thunder"); }
            case "dimension" -> serverLevel.world.dimension = new ResourceLocation(w[1]);
            case "biome" -> serverLevel.world.biome = new ResourceLocation(w[1]);
            case "effect" -> effect(BuiltInRegistries.f_256974_.m_7745_(new ResourceLocation(w[1])), w[2].equals("on"));
            case "op" -> { serverPlayer.permissionLevel = Integer.parseInt(w[1]); player.permissionLevel = serverPlayer.permissionLevel; }
            case "complete" -> complete(line.substring(w[0].length()).stripLeading()).forEach(Console::line);
            case "respawn" -> {
                // Only the data under the persisted tag carries over, as in Forge; unlike the
                // game, no Clone event is posted and the whole inventory is kept, as with
                // keepInventory on.
                CompoundTag kept = serverPlayer.persistentData.m_128469_(Player.PERSISTED_NBT_TAG);
                server.players.remove(serverPlayer);
                ServerPlayer fresh = new ServerPlayer(server, serverLevel, "Player");
                fresh.inventory = serverPlayer.inventory;
                fresh.permissionLevel = serverPlayer.permissionLevel;
                fresh.persistentData.m_128365_(Player.PERSISTED_NBT_TAG, kept);
                serverPlayer = fresh;
                server.players.add(fresh);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
            }
            case "logout" -> logout();
            case "login" -> { if (mc.f_91074_ == null) login(); }
            case "reload" -> reloadResources();
            case "toasts" -> mc.m_91300_().printAll();
            case "quit" -> mc.m_91395_();
            default -> Console.line("Unknown verb: " + w[0]);
        }
    }

    /** Draws the screen with the pointer where it is, as the game does each frame. */
    private GuiGraphics frame(Screen screen) {
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        if (screen != null) screen.m_88315_(g, (int) mc.f_91067_.x, (int) mc.f_91067_.y, 0);
        return g;
    }

    /** The pointer moves to X Y and a frame is drawn there before a click or scroll reaches the screen. */
    private void pointer(Screen screen, String[] w) {
        mc.f_91067_.x = Double.parseDouble(w[1]);
        mc.f_91067_.y = Double.parseDouble(w[2]);
        frame(screen);
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    /** A right click on a block: the client's side first, then the server's, as the game sends it. */
    private void useOn(BlockPos pos) {
        mc.f_91077_ = new BlockHitResult(pos, false);
        for (Player p : List.of(mc.f_91074_, serverPlayer)) {
            Level level = p == serverPlayer ? serverLevel : clientLevel;
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(p, level, InteractionHand.MAIN_HAND, pos);
            if (MinecraftForge.EVENT_BUS.post(event)) continue;
            // The held item's useOn runs straight after the event; in the game the clicked block's
            // own use is tried before the item's.
            ItemStack held = p.m_21120_(InteractionHand.MAIN_HAND);
            if (!held.m_41619_()) held.m_41720_().m_6225_(new UseOnContext(level, p, InteractionHand.MAIN_HAND, held, pos));
        }
    }

    private void tooltip(ItemStack stack, boolean advanced) {
        List<Component> lines = stack.tooltipLines(clientLevel, advanced);
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, lines));
        Console.line(stack.m_41720_().m_41460_(stack) + (stack.m_41720_().m_5812_(stack) ? " glint" : ""));
        lines.forEach(c -> Console.line(c.getString()));
    }

    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("enter", GLFW.GLFW_KEY_ENTER), Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE),
            Map.entry("left", GLFW.GLFW_KEY_LEFT), Map.entry("right", GLFW.GLFW_KEY_RIGHT), Map.entry("up", GLFW.GLFW_KEY_UP),
            Map.entry("down", GLFW.GLFW_KEY_DOWN), Map.entry("home", GLFW.GLFW_KEY_HOME), Map.entry("end", GLFW.GLFW_KEY_END),
            Map.entry("page_up", GLFW.GLFW_KEY_PAGE_UP), Map.entry("page_down", GLFW.GLFW_KEY_PAGE_DOWN),
            Map.entry("space", GLFW.GLFW_KEY_SPACE), Map.entry("slash", GLFW.GLFW_KEY_SLASH), Map.entry("f5", GLFW.GLFW_KEY_F5),
            Map.entry("kp_enter", GLFW.GLFW_KEY_KP_ENTER), Map.entry("tab", GLFW.GLFW_KEY_TAB));

    /** "key NAME [ctrl] [shift] [alt]": a letter, digit or named key, pressed over the screen or in the world. */
    private void key(String[] w) {
        String name = w[1].toLowerCase();
        int code = name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : KEYS.get(name);
        List<String> mods = List.of(w).subList(2, w.length);
        Screen.controlDown = mods.contains("ctrl");
        Screen.shiftDown = mods.contains("shift");
        Screen.altDown = mods.contains("alt");
        try {
            Screen screen = mc.f_91080_;
            // With the title screen open the key still goes to key mappings here; the game would
            // hand it to the title screen instead.
            if (screen == null || screen instanceof TitleScreen) {
                KeyMapping.click(code);
            } else if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, code, 0, 0))) {
                screen.m_7933_(code, 0, 0);
            }
        } finally {
            Screen.controlDown = Screen.shiftDown = Screen.altDown = false;
        }
    }

    /** An inventory screen whose mouse rests on a slot holding the given item. */
    private static final class ContainerScreen extends AbstractContainerScreen<Object> {
        private final Slot slot;

        ContainerScreen(ItemStack stack) {
            super(Component.m_237113_("Inventory"));
            slot = new Slot(new ArrayList<>(List.of(stack)), 0);
        }

        @Override
        public Slot getSlotUnderMouse() {
            return slot;
        }
    }
}
