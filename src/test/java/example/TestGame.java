package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import daldelin.dress.client.DressIo;
import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.PlayerDress;

/** Test helper: skins, baked presets and one example host per JVM (the mod keeps its state in statics). */
public final class TestGame {
    public final Path dir;
    public final ExampleHost host = new ExampleHost(null);

    public TestGame(Path dir) {
        this.dir = dir;
    }

    /** An opaque random skin of that side, written to {@code dir/name.png}. */
    public Path skin(String name, int seed, int side) throws IOException {
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        Random r = new Random(seed);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                img.setRGB(x, y, 0xFF000000 | r.nextInt(0xFFFFFF));
        Path p = dir.resolve(name + ".png");
        ImageIO.write(img, "png", p.toFile());
        return p;
    }

    /** Bakes a preset for the skin into {@code config/votivedress/presets/<name>}. */
    public void preset(String name, Path skin) throws Exception {
        PresetBaker.bake(skin, dir.resolve("config/votivedress/presets").resolve(name));
    }

    /** Starts the host on this thread with {@code --game-dir dir} and the given arguments. */
    public TestGame start(String... args) throws IOException {
        String[] all = new String[args.length + 2];
        all[0] = "--game-dir";
        all[1] = dir.toString();
        System.arraycopy(args, 0, all, 2, args.length);
        host.start(all);
        return this;
    }

    /** Runs the input lines and returns the output lines they produced. */
    public List<String> run(String... lines) throws IOException {
        int from = host.output().size();
        for (String l : lines) host.line(l);
        List<String> out = host.output();
        return out.subList(from, out.size());
    }

    /** The dress of the named player, or null. */
    public PlayerDress dress(String name) {
        return DressRegistry.get(host.player(name).method_5667());
    }

    /** Ticks one at a time until the condition holds; fails past maxTicks. */
    public void until(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) host.ticks(1);
        assertTrue(done.getAsBoolean(), "not within " + maxTicks + " ticks");
    }

    /** The IO executor is one thread in submission order: after this every earlier IO task has run. */
    public static void flushIo() throws Exception {
        CompletableFuture.runAsync(() -> { }, DressIo.executor()).get(5, TimeUnit.SECONDS);
    }

    /** From now on the mod's log (slf4j-simple writes to System.err at each line) is also copied here. */
    public static ByteArrayOutputStream captureLog() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) { log.write(b); err.write(b); }
            @Override public void write(byte[] b, int off, int len) { log.write(b, off, len); err.write(b, off, len); }
        }, true, StandardCharsets.UTF_8));
        return log;
    }
}
