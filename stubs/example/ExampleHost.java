// Example host, not part of the mod: plays the game's part (Minecraft client with Fabric Loader and Fabric API)
// over the stand-ins in stubs/, and no more. It starts the mod through its `client` entrypoint, fires the events
// the game fires, keeps a small world of walking players and draws them as the game does with the mod's mixins
// applied (nothing weaves mixins here). Chat goes to stdout (errors marked), the mod's SLF4J log to stderr.
//
// Usage: ExampleHost --game-dir DIR [--player NAME[=SKIN.png[:slim]]]... [--mod ID]... [--resource-pack DIR]
// Input lines: /command · :tab <partial> · :wait N · :join NAME[=SKIN.png[:slim]] · :leave NAME · :disconnect · :connect
package example;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.*;

import org.joml.Quaternionf;

import daldelin.dress.client.render.DressCulling;
import daldelin.dress.client.render.RenderWindow;
import daldelin.dress.client.skin.SkinSubstitution;

/**
 * The example host. In-process use (tests): {@code h = new ExampleHost(null); h.start(args); h.line("/votivedress");
 * h.ticks(40); h.output(); h.stop();}. One host per JVM: the mod keeps its state in statics.
 */
public final class ExampleHost {
    public static final class_2960 STEVE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    static final int FRAMES_PER_TICK = 3;
    static final long TICK_NANOS = 50_000_000L;
    /** Full block and sky light, packed as the lightmap does. */
    static final int FULL_LIGHT = 0xF000F0;

    /** A player as the host knows him: the spec from the command line or :join, and his entity while in the world. */
    static final class Spec {
        final String name; final Path skin; final boolean slim;
        Walker entity;

        Spec(String name, Path skin, boolean slim) { this.name = name; this.skin = skin; this.slim = slim; }
    }

    /** A player entity that walks slowly in a circle around its home, with the game's limb animator. */
    static final class Walker extends class_746 {
        final double homeX, homeZ;
        final float phase;
        int age;
        float limbPos, limbSpeed, prevLimbSpeed;

        Walker(class_638 world, GameProfile profile, class_8685 skin, double homeX, double homeZ, float phase) {
            super(world, profile, skin);
            this.homeX = homeX;
            this.homeZ = homeZ;
            this.phase = phase;
            walk();
            keepLast();
        }

        /** The last tick's position and angles, which rendering interpolates from. */
        private void keepLast() {
            field_6038 = x; field_5971 = y; field_5989 = z;
            field_6220 = field_6283; field_6259 = field_6241; field_6004 = pitch;
        }

        /** Entity tick: last position kept for interpolation, then a step along the circle. */
        void tick() {
            keepLast();
            double ox = x, oz = z;
            age++;
            walk();
            // LimbAnimator.updateLimbs(min(distance * 4, 1), 0.4)
            float target = (float) Math.min(Math.hypot(x - ox, z - oz) * 4.0, 1.0);
            prevLimbSpeed = limbSpeed;
            limbSpeed += (target - limbSpeed) * 0.4F;
            limbPos += limbSpeed;
        }

        private void walk() {
            double a = age * 0.05 + phase;
            setPos(homeX + 0.5 * Math.cos(a), 64.0, homeZ + 0.5 * Math.sin(a));
            // Facing along the circle's tangent (yaw 0 looks toward +z); the head looks around a little.
            field_6283 = (float) Math.toDegrees(Math.atan2(Math.sin(a), Math.cos(a)));
            field_6241 = field_6283 + 20.0F * (float) Math.sin(age * 0.03);
            pitch = 10.0F * (float) Math.sin(age * 0.04);
        }
    }

    private final PrintStream echo;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Spec> specs = new LinkedHashMap<>();
    private final Map<String, class_2960> bodyTextures = new LinkedHashMap<>();
    private final CountingVertexConsumers buffers = new CountingVertexConsumers();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private class_310 client;
    private FabricClientCommandSource source;
    private Path resourcePack;
    private long nextFrameNanos;

    /** @param echo where output lines are printed as they come (stdout in {@code main}); null to only capture them. */
    public ExampleHost(PrintStream echo) {
        this.echo = echo;
    }

    // ---------------------------------------------------------------- start

    /** Parses the arguments and does what the game does from launch to standing in the world. Call on the thread that then ticks. */
    public void start(String... args) throws IOException {
        Path gameDir = Path.of(".");
        List<String> mods = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[++i] : "";
            switch (a) {
                case "--game-dir" -> gameDir = Path.of(v);
                case "--player" -> addSpec(v);
                case "--mod" -> mods.add(v);
                case "--resource-pack" -> resourcePack = Path.of(v);
                default -> throw new IllegalArgumentException("unknown argument " + a);
            }
        }
        RenderSystem.initRenderThread();
        client = new class_310();
        client.currentFps = 20 * FRAMES_PER_TICK;
        client.singleplayer = true;
        client.field_1705.method_1743().sink = s -> print(s, false);
        source = new FabricClientCommandSource() {
            @Override public void sendFeedback(class_2561 message) { print(message.getString(), false); }
            @Override public void sendError(class_2561 message) { print(message.getString(), true); }
            @Override public class_310 getClient() { return client; }
        };
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        for (String id : mods) FabricLoaderImpl.INSTANCE.addMod(id, "0");

        for (ClientModInitializer e : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            e.onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        for (class_8685.class_7920 model : class_8685.class_7920.values()) {
            class_1007 renderer = new class_1007(new class_5617.class_5618(), model == class_8685.class_7920.field_41122);
            client.entityRenderDispatcher.playerRenderers.put(model, renderer);
            LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(class_1299.field_6097, renderer,
                    new LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper() {
                        @Override
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        public <T extends class_1309> void register(class_3887<T, ? extends class_583<T>> feature) {
                            renderer.field_4738.add((class_3887) feature);
                        }
                    }, new class_5617.class_5618());
        }
        reloadResources();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        connect();
        nextFrameNanos = System.nanoTime();
    }

    /** One resource reload: the synchronous reload listeners apply with a manager serving the resource pack. */
    private void reloadResources() {
        class_3300 manager = id -> {
            if (resourcePack == null) return Optional.empty();
            Path f = resourcePack.resolve("assets").resolve(id.method_12836()).resolve(id.method_12832());
            return Files.isRegularFile(f) ? Optional.of(new class_3298(f)) : Optional.empty();
        };
        for (IdentifiableResourceReloadListener l : ResourceManagerHelper.get(class_3264.field_14188).getReloadListeners()) {
            if (l instanceof class_4013 s) s.method_14491(manager);
        }
    }

    // ---------------------------------------------------------------- world

    /** Opens the world: the player list, the local player (ENTITY_LOAD), JOIN, then the other players (ENTITY_LOAD). */
    private void connect() throws IOException {
        if (client.field_1687 != null) return;
        class_634 handler = new class_634();
        class_638 world = new class_638();
        client.networkHandler = handler;
        client.field_1687 = world;
        List<Spec> all = new ArrayList<>(specs.values());
        for (Spec s : all) handler.addEntry(new class_640(profile(s.name)));
        if (!all.isEmpty()) {
            Walker me = spawn(all.get(0), 0);
            client.field_1724 = me;
            client.cameraEntity = me;
        }
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new PacketSender() {}, client);
        for (int i = 1; i < all.size(); i++) spawn(all.get(i), i);
    }

    private Walker spawn(Spec s, int index) throws IOException {
        class_638 world = client.field_1687;
        class_8685 skin = new class_8685(s.skin == null ? STEVE : uploadSkin(s.skin), null, null, null,
                s.slim ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123, false);
        Walker w = new Walker(world, profile(s.name), skin, 2.0 * index, 0.0, index);
        s.entity = w;
        world.method_18456().add(w);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(w, world);
        return w;
    }

    /** A skin as the skin provider leaves it: a texture registered and uploaded under an id from its hash. */
    private class_2960 uploadSkin(Path png) throws IOException {
        byte[] bytes = Files.readAllBytes(png);
        class_2960 id = class_2960.method_60655("minecraft", "skins/" + UUID.nameUUIDFromBytes(bytes).toString().replace("-", ""));
        if (client.method_1531().method_34590(id, null) == null) {
            client.method_1531().method_4616(id, new class_1043(class_1011.method_4309(new ByteArrayInputStream(bytes))));
        }
        return id;
    }

    /** Offline-mode profile: the UUID comes from the name, so a player keeps it across :connect. */
    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private Spec addSpec(String arg) {
        int eq = arg.indexOf('=');
        String name = eq < 0 ? arg : arg.substring(0, eq);
        String file = eq < 0 ? null : arg.substring(eq + 1);
        boolean slim = file != null && file.endsWith(":slim");
        if (slim) file = file.substring(0, file.length() - ":slim".length());
        Spec s = new Spec(name, file == null ? null : Path.of(file), slim);
        specs.put(name.toLowerCase(Locale.ROOT), s);
        return s;
    }

    private void disconnect() {
        class_634 handler = client.networkHandler;
        if (client.field_1687 == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        for (Spec s : specs.values()) s.entity = null;
        client.field_1687 = null;
        client.field_1724 = null;
        client.cameraEntity = null;
        client.networkHandler = null;
    }

    // ---------------------------------------------------------------- input

    /** One input line, as main reads it from stdin. */
    public void line(String line) throws IOException {
        print("> " + line, false);
        // Chat trims what is typed; a Tab request keeps its trailing space (it asks for the next word).
        String l = line.stripLeading();
        if (l.isBlank()) return;
        if (l.startsWith("/")) {
            command(l.strip().substring(1));
            return;
        }
        String[] w = l.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case ":tab" -> {
                String partial = arg.startsWith("/") ? arg.substring(1) : arg;
                List<String> texts = new ArrayList<>();
                for (Suggestion s : dispatcher.getCompletionSuggestions(dispatcher.parse(partial, source)).join().getList()) {
                    texts.add(s.getText());
                }
                print("[tab] " + String.join(" ", texts), false);
            }
            case ":wait" -> ticks(Integer.parseInt(arg.strip()));
            case ":join" -> {
                Spec old = specs.get(arg.strip().split("=", 2)[0].toLowerCase(Locale.ROOT));
                if (old != null && old.entity != null) {
                    print("already in the world: " + old.name, true);
                    return;
                }
                Spec s = addSpec(arg.strip());
                if (client.field_1687 == null) return;
                client.networkHandler.addEntry(new class_640(profile(s.name)));
                spawn(s, specs.size() - 1);
            }
            case ":leave" -> {
                Spec s = specs.get(arg.strip().toLowerCase(Locale.ROOT));
                if (s == null || (s.entity != null && s.entity == client.field_1724)) {
                    print("no other player " + arg.strip(), true);
                    return;
                }
                specs.remove(s.name.toLowerCase(Locale.ROOT));
                if (s.entity == null) return;
                client.field_1687.method_18456().remove(s.entity);
                client.networkHandler.removeEntry(s.entity.method_5667());
                ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(s.entity, client.field_1687);
            }
            case ":disconnect" -> disconnect();
            case ":connect" -> connect();
            default -> print("unknown input " + w[0], true);
        }
    }

    /** A chat command, dispatched on the client thread; syntax errors come back as a red chat line. */
    private void command(String cmd) {
        try {
            dispatcher.execute(cmd, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
        }
    }

    // ---------------------------------------------------------------- game loop

    /** Lets n client ticks pass in real time (20 per second), each followed by its world frames. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            client.runTasks();
            if (client.field_1687 != null) {
                for (class_742 p : List.copyOf(client.field_1687.method_18456())) ((Walker) p).tick();
            }
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            for (int f = 0; f < FRAMES_PER_TICK; f++) {
                nextFrameNanos += TICK_NANOS / FRAMES_PER_TICK;
                long wait = nextFrameNanos - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    nextFrameNanos = System.nanoTime();
                }
                frame((float) f / FRAMES_PER_TICK);
            }
        }
    }

    /** One world frame: the camera follows the local player in third person; START, every player, END. */
    private void frame(float tickDelta) {
        class_638 world = client.field_1687;
        if (world == null) return;
        class_4184 camera = client.field_1773.method_19418();
        class_742 me = client.field_1724;
        if (me != null) {
            double yaw = Math.toRadians(class_3532.method_17821(tickDelta, me.field_6259, me.field_6241));
            // Four blocks behind the eyes, against the look direction (yaw 0 looks toward +z).
            camera.setPos(new class_243(class_3532.method_16436(tickDelta, me.field_6038, me.method_23317()) + 4.0 * Math.sin(yaw),
                    class_3532.method_16436(tickDelta, me.field_5971, me.method_23318()) + 1.62,
                    class_3532.method_16436(tickDelta, me.field_5989, me.method_23321()) - 4.0 * Math.cos(yaw)));
        }
        WorldRenderContext ctx = () -> camera;
        buffers.clear();
        WorldRenderEvents.START.invoker().onStart(ctx);
        for (class_742 p : List.copyOf(world.method_18456())) renderPlayer(p, tickDelta, camera.method_19326());
        WorldRenderEvents.END.invoker().onEnd(ctx);
    }

    /**
     * EntityRenderDispatcher.render and PlayerEntityRenderer/LivingEntityRenderer.render, with the mod's mixins applied
     * by hand: the visibility box through DressCulling.expand, the window around render, getSkinTextures through
     * SkinSubstitution.substitute and the body texture through RenderWindow.recordBodyTexture.
     */
    private void renderPlayer(class_742 p, float td, class_243 cam) {
        Walker w = (Walker) p;
        class_238 box = DressCulling.expand(p, p.method_5830());
        // Frustum stand-in: whatever lies within the render distance around the camera is in view.
        if (box.field_1320 < cam.field_1352 - 128 || box.field_1323 > cam.field_1352 + 128
                || box.field_1324 < cam.field_1350 - 128 || box.field_1321 > cam.field_1350 + 128) return;
        class_1007 renderer = (class_1007) client.method_1561().method_3953(p);
        class_243 off = renderer.method_23169(p, td);
        class_4587 matrices = new class_4587();
        matrices.method_22904(class_3532.method_16436(td, p.field_6038, p.method_23317()) - cam.field_1352 + off.field_1352,
                class_3532.method_16436(td, p.field_5971, p.method_23318()) - cam.field_1351 + off.field_1351,
                class_3532.method_16436(td, p.field_5989, p.method_23321()) - cam.field_1350 + off.field_1350);
        RenderWindow.enter(p, matrices, false);
        try {
            matrices.method_22903();
            float bodyYaw = class_3532.method_17821(td, p.field_6220, p.field_6283);
            float headYaw = class_3532.method_17821(td, p.field_6259, p.field_6241) - bodyYaw;
            float pitch = class_3532.method_16439(td, p.field_6004, p.method_36455());
            float scale = p.method_55693();
            matrices.method_22905(scale, scale, scale);
            matrices.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyYaw)));
            matrices.method_22905(-1.0F, -1.0F, 1.0F);
            matrices.method_22905(0.9375F, 0.9375F, 0.9375F);
            matrices.method_22904(0.0, -1.501, 0.0);
            float limbAngle = w.limbPos - w.limbSpeed * (1.0F - td);
            float limbDistance = Math.min(class_3532.method_16439(td, w.prevLimbSpeed, w.limbSpeed), 1.0F);
            float age = w.age + td;
            class_591<class_742> model = renderer.method_4038();
            model.method_2819(p, limbAngle, limbDistance, age, headYaw, pitch);
            class_2960 body = RenderWindow.recordBodyTexture(p, SkinSubstitution.substitute(p, p.method_52814()).comp_1626());
            bodyTextures.put(p.method_7334().getName(), body);
            for (class_3887<class_742, class_591<class_742>> feature : renderer.field_4738) {
                feature.method_4199(matrices, buffers, FULL_LIGHT, p, limbAngle, limbDistance, td, age, headYaw, pitch);
            }
            matrices.method_22909();
        } finally {
            RenderWindow.exit(p);
        }
    }

    /** The client stops: CLIENT_STOPPING. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
    }

    // ---------------------------------------------------------------- output

    private void print(String text, boolean error) {
        String line = (error ? "[error] " : "") + text.replaceAll("§.", "");
        output.add(line);
        if (echo != null) echo.println(line);
    }

    /** Every output line so far: echoed input ({@code > ...}), chat, errors ({@code [error] ...}) and Tab ({@code [tab] ...}). */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public class_310 client() {
        return client;
    }

    /** The player of that name in the world, or null. */
    public class_742 player(String name) {
        Spec s = specs.get(name.toLowerCase(Locale.ROOT));
        return s == null ? null : s.entity;
    }

    /** The body texture the player was last drawn with. */
    public class_2960 bodyTexture(String name) {
        return bodyTextures.get(name);
    }

    /** What the last world frame drew, per render layer. */
    public CountingVertexConsumers buffers() {
        return buffers;
    }

    // ---------------------------------------------------------------- main

    /** Reads stdin on its own thread; the main thread is the render thread and keeps ticking between lines. */
    public static void main(String[] args) throws Exception {
        // Chat is Russian: UTF-8 whatever the platform encoding.
        ExampleHost host = new ExampleHost(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        host.start(args);
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(Optional.of(l));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                lines.add(Optional.empty());
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        for (Optional<String> l; (l = lines.poll()) == null || l.isPresent(); ) {
            if (l == null) host.ticks(1); else host.line(l.get());
        }
        host.stop();
        System.out.flush();
        System.exit(0);
    }
}
