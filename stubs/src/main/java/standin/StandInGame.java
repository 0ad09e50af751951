// Stand-in host: the game. It loads the mod as Forge would, runs an integrated server with the overworld and the
// nether and one client player, reads the player's actions from standard input and prints what the player sees.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.item.ItemProperties;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegisterEvent;

public final class StandInGame {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    /** Extra words after `hold ITEM COUNT`, by item id, for items that carry data (the other mods' stand-ins add to it). */
    public static final Map<ResourceLocation, BiConsumer<ItemStack, List<String>>> ITEM_DATA = new HashMap<>();
    private static String modId;

    private final PrintStream out;
    private final Map<ResourceKey<Level>, World> worlds = new LinkedHashMap<>();
    private final Body body = new Body(UUID.fromString("00000000-0000-0000-0000-00000000cafe"));
    private final Map<ResourceKey<Level>, ClientLevel> clientLevels = new HashMap<>();
    private MinecraftServer server;
    private ServerPlayer serverPlayer;
    private LocalPlayer localPlayer;
    private ResourceKey<Level> dimension = OVERWORLD;
    private long gameTime;

    private record World(Map<BlockPos, BlockState> states, Map<BlockPos, BlockEntity> blockEntities, Map<String, CompoundTag> saved) {
    }

    public StandInGame(PrintStream out) {
        this.out = out;
        boot();
        Screen.setModifiers(false, false, false);
        worlds.put(OVERWORLD, new World(new HashMap<>(), new HashMap<>(), new HashMap<>()));
        worlds.put(NETHER, new World(new HashMap<>(), new HashMap<>(), new HashMap<>()));
        leaveWorld();
        startServer();
        out.println("boot: mod " + modId + " loaded; " + describeBoot());
    }

    public static void main(String[] args) throws Exception {
        StandInGame game = new StandInGame(System.out);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            game.execute(line);
        }
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public LocalPlayer localPlayer() {
        return localPlayer;
    }

    /** The saved data of the overworld, as `save` wrote it and `restart` reads it. */
    public Map<String, CompoundTag> savedData() {
        return worlds.get(OVERWORLD).saved();
    }

    private static synchronized void boot() {
        // Booting happens once per JVM, so a second StandInGame reuses the registries, mod
        // instance and event subscribers of the first.
        if (modId != null) {
            return;
        }
        try {
            modId = readModId();
            Items.AIR.getMaxStackSize();
            Fluids.WATER.getClass();
            for (String name : List.of("stone", "cobblestone", "iron_ingot")) {
                // Only these three vanilla items are registered, unlike the game, which registers
                // every vanilla item, so any other vanilla id is unknown here.
                BuiltInRegistries.f_257033_.register(new ResourceLocation(name), new Item(new Item.Properties()));
            }
            CreateBlocks.register();
            StorageBlocks.register();
            ChemicalBlocks.register();
            List<Class<?>> classes = modClasses();
            IEventBus modBus = FMLJavaModLoadingContext.begin().getModEventBus();
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    type.getDeclaredConstructor().newInstance();
                }
            }
            for (Class<?> type : classes) {
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                    (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
                }
            }
            // RegisterEvent is posted only for items and creative tabs, unlike Forge, which posts
            // it once for every registry.
            modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.f_257033_));
            modBus.post(new RegisterEvent(Registries.f_279569_, BuiltInRegistries.CREATIVE_MODE_TAB));
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            modBus.post(setup);
            setup.runEnqueuedWork();
        } catch (Exception e) {
            throw new IllegalStateException("the mod failed to load", e);
        }
    }

    private static String readModId() throws Exception {
        try (InputStream in = StandInGame.class.getResourceAsStream("/META-INF/mods.toml")) {
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The first line whose key is modId wins, read with a plain split and not a TOML
            // parser, unlike Forge, which parses the file and can load several mods from it.
            for (String line : toml.split("\n")) {
                String[] pair = line.split("=", 2);
                if (pair.length == 2 && pair[0].trim().equals("modId")) {
                    String id = pair[1].trim().replace("\"", "");
                    ModList.get().add(id);
                    return id;
                }
            }
        }
        throw new IllegalStateException("mods.toml names no modId");
    }

    private static List<Class<?>> modClasses() throws Exception {
        URL toml = StandInGame.class.getResource("/META-INF/mods.toml");
        Path root = new File(toml.toURI()).toPath().getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                classes.add(Class.forName(name, false, StandInGame.class.getClassLoader()));
            }
        }
        return classes;
    }

    private String describeBoot() {
        List<String> parts = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.f_257033_.keySet()) {
            if (id.getNamespace().equals(modId)) {
                Item item = BuiltInRegistries.f_257033_.get(id);
                parts.add("item " + id + " registered (stacks to " + item.getMaxStackSize() + ")");
                ItemProperties.ClampedItemPropertyFunction mode = ItemProperties.getProperty(item, new ResourceLocation(modId, "mode"));
                if (mode != null) {
                    parts.add("item property " + modId + ":mode registered");
                }
            }
        }
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id);
            parts.add("creative tab " + id + " \"" + tab.getDisplayName().getString() + "\" (icon " + itemId(tab.getIconItem()) + ") holds "
                    + tab.getDisplayItems().stream().map(stack -> itemId(stack).toString()).collect(Collectors.joining(", ")));
        }
        return String.join("; ", parts);
    }

    private void startServer() {
        server = new MinecraftServer();
        for (Map.Entry<ResourceKey<Level>, World> entry : worlds.entrySet()) {
            World world = entry.getValue();
            ServerLevel level = new ServerLevel(server, entry.getKey(), world.states(), world.blockEntities(), () -> gameTime,
                    new DimensionDataStorage(world.saved()));
            world.blockEntities().values().forEach(blockEntity -> blockEntity.setLevel(level));
            server.addLevel(level);
            clientLevels.put(entry.getKey(), new ClientLevel(entry.getKey(), world.states(), world.blockEntities(), () -> gameTime));
        }
        // Both players share one Body, so held items, eye and look are the same objects on both
        // sides at once, with none of the syncing the game does between client and server.
        serverPlayer = new ServerPlayer(server, server.m_129880_(dimension), body);
        localPlayer = new LocalPlayer(clientLevels.get(dimension), body);
        Session.connect(serverPlayer, out);
        Minecraft.getInstance().setLevel(clientLevels.get(dimension), localPlayer);
        updateHit();
    }

    public void execute(String line) {
        String command = line.contains("#") ? line.substring(0, line.indexOf('#')).trim() : line.trim();
        if (command.isEmpty()) {
            return;
        }
        out.println("> " + command);
        List<String> words = Arrays.asList(command.split("\\s+"));
        try {
            run(words.get(0), words.subList(1, words.size()));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("! " + (e.getMessage() == null ? "cannot read that" : e.getMessage()));
        }
    }

    private void run(String command, List<String> args) {
        switch (command) {
            case "place" -> place(args);
            case "put" -> contents(pos(args, 0)).put(args.get(3), args.get(4), Long.parseLong(args.get(5)));
            case "show" -> show(pos(args, 0));
            case "hold" -> hold(args);
            case "aim" -> aim(pos(args, 0), face(args.get(3)));
            case "stand" -> stand(new Vec3(Double.parseDouble(args.get(0)), Double.parseDouble(args.get(1)), Double.parseDouble(args.get(2))));
            case "look" -> look(new Vec3(Double.parseDouble(args.get(0)), Double.parseDouble(args.get(1)), Double.parseDouble(args.get(2))));
            case "keys" -> Screen.setModifiers(args.contains("shift"), args.contains("ctrl"), args.contains("alt"));
            case "use" -> click(false);
            case "attack" -> click(true);
            case "scroll" -> scroll(Double.parseDouble(args.get(0)));
            case "tick" -> tick(args.isEmpty() ? 1 : Integer.parseInt(args.get(0)));
            case "tooltip" -> tooltip();
            case "frame" -> frame();
            case "model" -> model();
            case "dimension" -> dimension(args.get(0));
            case "save" -> save();
            case "restart" -> restart();
            default -> throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static BlockPos pos(List<String> args, int from) {
        try {
            return new BlockPos(Integer.parseInt(args.get(from)), Integer.parseInt(args.get(from + 1)), Integer.parseInt(args.get(from + 2)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("X Y Z must be whole numbers");
        }
    }

    private static Direction face(String name) {
        Direction face = Direction.m_122402_(name);
        if (face == null) {
            throw new IllegalArgumentException("unknown face " + name);
        }
        return face;
    }

    public ServerLevel level() {
        return server.m_129880_(dimension);
    }

    private void place(List<String> args) {
        GameBlocks.Placer placer = GameBlocks.KINDS.get(args.get(3));
        if (placer == null) {
            throw new IllegalArgumentException("unknown block " + args.get(3));
        }
        placer.place(level(), pos(args, 0), args.subList(4, args.size()));
        updateHit();
    }

    private Contents contents(BlockPos pos) {
        if (level().m_7702_(pos) instanceof Contents contents) {
            return contents;
        }
        throw new IllegalArgumentException("nothing to fill at " + pos);
    }

    private void show(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state == null) {
            out.println(pos + ": air");
        } else {
            out.println(pos + ": " + (level().m_7702_(pos) instanceof Contents contents ? contents.show() : state.m_60734_().getName()));
        }
    }

    private void hold(List<String> args) {
        InteractionHand hand = switch (args.get(0)) {
            case "main" -> InteractionHand.MAIN_HAND;
            case "off" -> InteractionHand.OFF_HAND;
            default -> throw new IllegalArgumentException("hold main|off ITEM [COUNT]");
        };
        ItemStack stack = ItemStack.EMPTY;
        if (!args.get(1).equals("empty")) {
            ResourceLocation id = GameBlocks.id(args.get(1));
            Item item = BuiltInRegistries.f_257033_.containsKey(id) ? BuiltInRegistries.f_257033_.get(id) : remapped(id);
            if (item == null) {
                throw new IllegalArgumentException("unknown item " + id);
            }
            stack = new ItemStack(item, args.size() > 2 ? Integer.parseInt(args.get(2)) : 1);
            BiConsumer<ItemStack, List<String>> data = ITEM_DATA.get(itemId(stack));
            if (data != null && args.size() > 3) {
                data.accept(stack, args.subList(3, args.size()));
            }
        }
        body.hands[hand.ordinal()] = stack;
    }

    /** An id that is not registered is offered to the mods through MissingMappingsEvent, as loading a save would. */
    private static Item remapped(ResourceLocation id) {
        MissingMappingsEvent.Mapping<Item> mapping = new MissingMappingsEvent.Mapping<>(id);
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(Registries.ITEM, List.of(mapping)));
        return mapping.getTarget();
    }

    private static ResourceLocation itemId(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    }

    private void aim(BlockPos pos, Direction face) {
        Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
        Vec3 faceCenter = pos.getCenter().add(normal.scale(0.5));
        body.eye = faceCenter.add(normal.scale(2.0));
        body.look = normal.scale(-1);
        updateHit();
    }

    private void stand(Vec3 eye) {
        body.eye = eye;
        updateHit();
    }

    private void look(Vec3 direction) {
        if (direction.lengthSqr() == 0) {
            throw new IllegalArgumentException("look needs a direction");
        }
        body.look = direction.normalize();
        updateHit();
    }

    private void updateHit() {
        Minecraft.getInstance().setHitResult(localPlayer.m_19907_(4.5, 0.0F, false));
    }

    private void click(boolean attack) {
        updateHit();
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(attack))) {
            return;
        }
        HitResult hit = Minecraft.getInstance().hitResult;
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            if (attack) {
                // Only the event is posted and the block is never broken or damaged, unlike the
                // game, which starts destroying the block when the event is not cancelled.
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(localPlayer, block.m_82425_(), block.m_82434_()));
                return;
            }
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(localPlayer, InteractionHand.MAIN_HAND,
                    block.m_82425_(), block.m_82434_());
            if (!MinecraftForge.EVENT_BUS.post(event)) {
                // The item's useOn runs on the client only, with an empty UseOnContext, and the
                // block's own use is never tried, unlike the game, which tries the block first and
                // passes the real hit.
                localPlayer.m_21205_().m_41720_().m_6225_(new UseOnContext());
            }
        } else if (!attack) {
            localPlayer.m_21205_().m_41720_().m_7203_(localPlayer.m_9236_(), localPlayer, InteractionHand.MAIN_HAND);
            serverPlayer.m_21205_().m_41720_().m_7203_(serverPlayer.m_9236_(), serverPlayer, InteractionHand.MAIN_HAND);
        }
    }

    private void scroll(double delta) {
        updateHit();
        if (!MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta))) {
            out.println("(the scroll moves the hotbar)");
        }
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            // Server and client ticks alternate on one thread, one of each per tick, unlike the
            // game, where the integrated server runs on its own thread and client packets arrive
            // whenever they are sent.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            gameTime++;
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            updateHit();
            Session.deliverToClient();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            renderFrame();
        }
    }

    private void renderFrame() {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Only the AFTER_TRANSLUCENT_BLOCKS stage is posted, once per tick, unlike the game, which
        // posts every stage and renders frames apart from ticks.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(),
                new Camera(body.eye), new Frustum(body.eye, 64.0)));
        buffers.endBatch();
        buffers.finishFrame();
    }

    /** What the last rendered frame drew. */
    public MultiBufferSource.BufferSource.Frame lastFrame() {
        return Minecraft.getInstance().renderBuffers().bufferSource().lastFrame();
    }

    private void frame() {
        MultiBufferSource.BufferSource.Frame frame = lastFrame();
        if (frame == null) {
            out.println("frame: none rendered yet");
            return;
        }
        String vertices = frame.vertices().isEmpty() ? "nothing drawn" : frame.vertices().entrySet().stream()
                .map(entry -> entry.getKey() + " " + entry.getValue().size()).collect(Collectors.joining(", "));
        out.println("frame: " + vertices + (frame.items().isEmpty() ? "" : "; items " + String.join(", ", frame.items())));
    }

    /** The model that the main hand's item is drawn with: the last override in its item model whose predicates all hold. */
    private void model() {
        ItemStack stack = localPlayer.m_21205_();
        ResourceLocation id = itemId(stack);
        String path = id.toString().substring(id.getNamespace().length() + 1);
        String model = id.getNamespace() + ":item/" + path;
        InputStream in = StandInGame.class.getResourceAsStream("/assets/" + id.getNamespace() + "/models/item/" + path + ".json");
        if (in != null) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : json.has("overrides") ? json.getAsJsonArray("overrides") : new JsonArray()) {
                JsonObject override = element.getAsJsonObject();
                boolean holds = override.getAsJsonObject("predicate").entrySet().stream().allMatch(predicate -> {
                    ItemProperties.ClampedItemPropertyFunction property = ItemProperties.getProperty(stack.m_41720_(), new ResourceLocation(predicate.getKey()));
                    return property != null && property.call(stack, clientLevels.get(dimension), localPlayer, 0) >= predicate.getValue().getAsFloat();
                });
                if (holds) {
                    model = override.get("model").getAsString();
                }
            }
        }
        out.println("model: " + model);
    }

    private void tooltip() {
        ItemStack stack = localPlayer.m_21205_();
        List<Component> lines = new ArrayList<>();
        stack.m_41720_().m_7373_(stack, localPlayer.m_9236_(), lines, TooltipFlag.NORMAL);
        lines.forEach(line -> out.println("  " + line.getString()));
    }

    private void dimension(String name) {
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, GameBlocks.id(name));
        if (!worlds.containsKey(key)) {
            throw new IllegalArgumentException("unknown dimension " + name);
        }
        dimension = key;
        // No PlayerChangedDimensionEvent or other Forge event is posted, unlike a real change of
        // dimension in the game.
        serverPlayer.setLevel(server.m_129880_(key));
        localPlayer.setLevel(clientLevels.get(key));
        Minecraft.getInstance().setLevel(clientLevels.get(key), localPlayer);
        updateHit();
        out.println("now in " + key.location());
    }

    /** The client leaves the world it had open, which clears what the mod's client side shows. */
    private static void leaveWorld() {
        Minecraft.getInstance().setLevel(null, null);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void save() {
        // Only each level's DimensionDataStorage is written, unlike the game, which also saves
        // chunks and players.
        server.getAllLevels().forEach(level -> level.m_8895_().save());
        out.println("saved");
    }

    public void restart() {
        leaveWorld();
        // Block states and block entities stay in memory and pass to the new levels as the same
        // objects, so only data kept in DimensionDataStorage goes through a real save and load.
        startServer();
        out.println("server restarted from the save");
    }
}
