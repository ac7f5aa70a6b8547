// Example host, not packaged into the mod's jar: plays Forge and Minecraft for one single-player
// run. It loads the mod as Forge does, builds a world from the stand-ins with a small Immersive
// Vehicles pack made in code, posts the game's events and prints what the client holds and what
// the renderer drew.
package examplehost;

import com.bralalin.client.IvGhostClientRegistry;
import com.bralalin.network.BhIvNetwork;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import mcinterface1201.BuilderEntityExisting;
import mcinterface1201.InterfaceRender;
import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.components.AEntityD_Definable;
import minecrafttransportsimulator.entities.components.AEntityF_Multipart;
import minecrafttransportsimulator.entities.instances.APart;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.items.components.AItemPart;
import minecrafttransportsimulator.items.instances.ItemVehicle;
import minecrafttransportsimulator.jsondefs.JSONAnimationDefinition;
import minecrafttransportsimulator.jsondefs.JSONPart;
import minecrafttransportsimulator.jsondefs.JSONPartDefinition;
import minecrafttransportsimulator.jsondefs.JSONSubDefinition;
import minecrafttransportsimulator.jsondefs.JSONVehicle;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;
import minecrafttransportsimulator.mcinterface.IInterfaceClient;
import minecrafttransportsimulator.mcinterface.IWrapperNBT;
import minecrafttransportsimulator.mcinterface.IWrapperPlayer;
import minecrafttransportsimulator.mcinterface.InterfaceManager;
import minecrafttransportsimulator.packloading.PackParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Matrix4f;

public final class ExampleHost {
    public static final String PACK = "demo";
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(new ResourceLocation("minecraft", "overworld"));
    public static final EntityType<BuilderEntityExisting> IV_ENTITY = new EntityType<>();

    /** The pack: a vehicle with two sub-types and two slots, a lamp part and a propeller part. */
    public static final ItemVehicle CRUISER_RED;
    public static final AItemPart LAMP;
    public static final AItemPart PROPELLER;

    private static final Map<Mod.EventBusSubscriber.Bus, List<Class<?>>> SUBSCRIBERS = new EnumMap<>(Mod.EventBusSubscriber.Bus.class);
    private static Object modInstance;

    static {
        JSONVehicle cruiser = new JSONVehicle();
        cruiser.packID = PACK;
        cruiser.systemName = "cruiser";
        cruiser.definitions.add(new JSONSubDefinition("_red"));
        cruiser.definitions.add(new JSONSubDefinition("_blue"));
        cruiser.animatedObjects.put("door_left", List.of(new JSONAnimationDefinition("door")));
        cruiser.parts.add(new JSONPartDefinition(new Point3D(0, 1, 2)));
        JSONPartDefinition propellerSlot = new JSONPartDefinition(new Point3D(0, 1, -3));
        propellerSlot.animations.add(new JSONAnimationDefinition("!engine_running"));
        cruiser.parts.add(propellerSlot);
        CRUISER_RED = new ItemVehicle(cruiser, cruiser.definitions.get(0), PACK);
        PackParser.addItem(CRUISER_RED);
        PackParser.addItem(new ItemVehicle(cruiser, cruiser.definitions.get(1), PACK));

        JSONPart lamp = new JSONPart();
        lamp.packID = PACK;
        lamp.systemName = "lamp";
        lamp.animatedObjects.put("bulb", List.of(new JSONAnimationDefinition("lamp_brightness"), new JSONAnimationDefinition("vehicle_speed")));
        lamp.parts.add(new JSONPartDefinition(new Point3D(0, 0.5, 0)));
        LAMP = new AItemPart(lamp, new JSONSubDefinition(""), PACK);
        PackParser.addItem(LAMP);

        JSONPart propeller = new JSONPart();
        propeller.packID = PACK;
        propeller.systemName = "propeller";
        propeller.type = "propeller";
        PROPELLER = new AItemPart(propeller, new JSONSubDefinition(""), PACK);
        PackParser.addItem(PROPELLER);
    }

    public final MinecraftServer server;
    public final ServerLevel serverLevel;
    public final ServerPlayer serverPlayer;
    public final AWrapperWorld serverIvWorld = new AWrapperWorld();
    public final Minecraft minecraft;
    public final ClientLevel clientLevel;
    public final LocalPlayer localPlayer;
    public final AWrapperWorld clientIvWorld = new AWrapperWorld();

    /** A single-player world: the player near the origin on the server, and its client side. */
    public ExampleHost(int renderDistanceChunks) {
        serverLevel = new ServerLevel(OVERWORLD);
        server = new MinecraftServer(serverLevel);
        // Only the about-to-start hook runs here; the starting and started server events that
        // Forge posts afterwards are never posted by this host.
        ServerLifecycleHooks.handleServerAboutToStart(server);
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Dev");
        serverPlayer = new ServerPlayer(serverLevel, profile);
        serverPlayer.setPos(0, 64, 0);

        minecraft = new Minecraft(new Options(renderDistanceChunks));
        clientLevel = new ClientLevel(OVERWORLD);
        localPlayer = new LocalPlayer(clientLevel, profile);
        localPlayer.setPos(0, 64, 0);
        minecraft.f_91073_ = clientLevel;
        minecraft.f_91074_ = localPlayer;
        minecraft.m_91290_().f_114358_.setPosition(new Vec3(0, 65.5, 0));
        clientIvWorld.skyLight = 12;
        IWrapperPlayer clientIvPlayer = new IWrapperPlayer() {};
        InterfaceManager.clientInterface = new IInterfaceClient() {
            @Override public AWrapperWorld getClientWorld() { return clientIvWorld; }
            @Override public IWrapperPlayer getClientPlayer() { return clientIvPlayer; }
        };
        InterfaceManager.coreInterface = () -> new IWrapperNBT() {};
        InterfaceManager.renderingInterface = new InterfaceRender();
    }

    /**
     * Loads the mod as Forge does, once: finds the mod's file by its mods.toml, constructs its
     * Mod class, registers each Mod.EventBusSubscriber class found in it for the client dist, then
     * posts common setup on the MOD bus.
     */
    public static synchronized void loadMod() throws IOException, URISyntaxException, ReflectiveOperationException {
        if (modInstance != null) return;
        ClassLoader loader = ExampleHost.class.getClassLoader();
        Path root = Path.of(loader.getResource("META-INF/mods.toml").toURI()).getParent().getParent();
        List<String> classNames;
        try (Stream<Path> files = Files.walk(root)) {
            classNames = files.map(p -> root.relativize(p).toString())
                    .filter(n -> n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
                    .toList();
        }
        for (Mod.EventBusSubscriber.Bus bus : Mod.EventBusSubscriber.Bus.values()) SUBSCRIBERS.put(bus, new ArrayList<>());
        Class<?> modClass = null;
        for (String name : classNames) {
            Class<?> c = Class.forName(name, false, loader);
            // When several classes carry @Mod, only the last one found is constructed, whereas
            // Forge constructs each mod that the mods.toml declares.
            if (c.isAnnotationPresent(Mod.class)) modClass = c;
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null && List.of(sub.value()).contains(Dist.CLIENT)) SUBSCRIBERS.get(sub.bus()).add(c);
        }
        if (modClass == null) throw new IllegalStateException("no @Mod class in " + root);
        modInstance = modClass.getDeclaredConstructor().newInstance();
        System.out.println("[host] constructed @Mod(\"" + modClass.getAnnotation(Mod.class).value() + "\") " + modClass.getName()
                + "; subscribers " + SUBSCRIBERS);
        postMod(new FMLCommonSetupEvent());
    }

    public static <E extends Event> E post(E event) { return post(Mod.EventBusSubscriber.Bus.FORGE, event); }

    public static <E extends Event> E postMod(E event) { return post(Mod.EventBusSubscriber.Bus.MOD, event); }

    /** Calls every static @SubscribeEvent method on the bus whose parameter takes the event. */
    private static <E extends Event> E post(Mod.EventBusSubscriber.Bus bus, E event) {
        for (Class<?> c : SUBSCRIBERS.get(bus)) {
            // Listeners run in whatever order getDeclaredMethods returns, which Java leaves
            // unspecified. Forge's bus orders them by EventPriority and skips a cancelled event
            // for listeners that don't receive cancelled events; neither happens here.
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers())) continue;
                if (m.getParameterCount() != 1 || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.setAccessible(true);
                    m.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return event;
    }

    /**
     * Spawns a vehicle of the pack at the position with its two parts installed and its variables
     * set, and posts its join.
     */
    public BuilderEntityExisting spawnVehicle(double x, double y, double z) {
        EntityVehicleF_Physics vehicle = new EntityVehicleF_Physics(serverIvWorld, null, CRUISER_RED, null);
        vehicle.orientation.setToAngles(new Point3D(0, 90, 0));
        vehicle.getOrCreateVariable("door").setTo(1);
        vehicle.getOrCreateVariable("engine_running").setTo(0);
        vehicle.getOrCreateVariable("textureIndex").setTo(1);
        install(vehicle, 0, LAMP).getOrCreateVariable("lamp_brightness").setTo(0.75);
        APart propeller = install(vehicle, 1, PROPELLER);
        propeller.getOrCreateVariable("propeller_rpm").setTo(1200);
        propeller.getOrCreateVariable("propeller_rotation").setTo(90);

        BuilderEntityExisting builder = new BuilderEntityExisting(IV_ENTITY, serverLevel);
        builder.entity = vehicle;
        moveVehicle(builder, x, y, z);
        serverLevel.addFreshEntity(builder);
        // The join is posted after the level has already taken the entity, and a cancelled result
        // is ignored. In Forge the event fires while the level adds the entity, and cancelling it
        // keeps the entity out.
        post(new EntityJoinLevelEvent(builder, serverLevel));
        return builder;
    }

    public static APart install(AEntityF_Multipart<?> on, int slot, AItemPart item) {
        APart part = item.createPart(on, null, on.definition.parts.get(slot), null);
        on.addPart(part, false);
        return part;
    }

    public static void moveVehicle(BuilderEntityExisting builder, double x, double y, double z) {
        builder.entity.position.set(x, y, z);
        builder.setPos(x, y, z);
    }

    /** The player enters the server level and logs in. */
    public void login() {
        serverLevel.addFreshEntity(serverPlayer);
        post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
    }

    /** One server tick: the level tick, then the server tick, each at END. */
    public void serverTick() {
        serverLevel.setGameTime(serverLevel.m_46467_() + 1);
        // Only END is posted for the level and server ticks. The game also posts a START event
        // before each, so listeners that act only on START never run here.
        post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, serverLevel));
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    public void clientTick() {
        clientLevel.setGameTime(serverLevel.m_46467_());
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One frame's AFTER_PARTICLES stage with a 70 degree perspective projection. */
    public void renderFrame(float partialTick) {
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 1024f);
        // Only the AFTER_PARTICLES stage is posted, and it gets a fresh identity PoseStack,
        // whereas the game's pose for that stage already carries the camera's rotation.
        post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), projection, partialTick));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        loadMod();
        ExampleHost host = new ExampleHost(12);
        host.clientTick();
        BuilderEntityExisting vehicle = host.spawnVehicle(600, 64, 0);
        host.login();
        System.out.println("[host] on login the client received: "
                + BhIvNetwork.CHANNEL.received.stream().map(m -> m.getClass().getSimpleName()).toList());
        for (int i = 1; i <= 3; i++) {
            moveVehicle(vehicle, 600 + i, 64, 0);
            host.serverTick();
        }
        host.clientTick();
        host.renderFrame(0.5f);

        System.out.println("[host] client ghosts:");
        for (IvGhostClientRegistry.GhostEntry ge : IvGhostClientRegistry.get().debugGhosts()) {
            System.out.printf("  ghost %s at (%.1f, %.1f, %.1f) yaw %.1f entity id %d%n", ge.uuid, ge.x, ge.y, ge.z, ge.yaw, ge.vehicleEntityId);
            if (!(ge.ivEntity instanceof AEntityF_Multipart<?> model)) continue;
            System.out.println("    model " + model.definition.packID + ":" + model.definition.systemName + model.subDefinition.subName
                    + " door=" + value(model, "door") + " !door=" + value(model, "!door")
                    + " engine_running=" + value(model, "engine_running") + " textureIndex=" + value(model, "textureIndex"));
            for (int slot = 0; slot < model.partsInSlots.size(); slot++) {
                APart part = model.partsInSlots.get(slot);
                if (part == null) continue;
                System.out.println("    part [" + slot + "] " + part.definition.packID + ":" + part.definition.systemName
                        + " lamp_brightness=" + value(part, "lamp_brightness") + " !lamp_brightness=" + value(part, "!lamp_brightness")
                        + " propeller_rpm=" + value(part, "propeller_rpm") + " propeller_rotation=" + value(part, "propeller_rotation"));
            }
        }
        int radius = host.minecraft.f_91066_.m_231984_().m_231551_() * 16 + 48;
        System.out.println("[host] renderer drew (R = " + radius + "), in " + InterfaceRender.batches.size() + " batches:");
        for (InterfaceRender.Draw d : InterfaceRender.batches.stream().flatMap(List::stream).toList()) {
            System.out.printf("  %s %s at (%.1f, %.1f, %.1f), %.1f blocks from the camera, scale %.3f, light 0x%X%n",
                    d.blending() ? "translucent" : "opaque     ", ((AEntityD_Definable<?>) d.entity()).definition.systemName,
                    d.at().x, d.at().y, d.at().z, d.at().length(), d.scale(), d.light());
        }
    }

    private static double value(AEntityD_Definable<?> entity, String name) {
        return entity.getOrCreateVariable(name).getValue();
    }
}
