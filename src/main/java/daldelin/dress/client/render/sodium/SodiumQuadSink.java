package daldelin.dress.client.render.sodium;

import net.caffeinemc.mods.sodium.api.util.ColorABGR;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_290;
import net.minecraft.class_4588;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import daldelin.dress.client.render.PassSink;
import daldelin.dress.client.render.Sinks;
import daldelin.dress.core.DressLog;
import daldelin.dress.mesh.PassAffine;
import daldelin.dress.mesh.QuadBatcher;

/**
 * Запись квадов через {@code VertexBufferWriter} Sodium: вершины собираются в
 * off-heap staging формата EntityVertex и отдаются пачками по
 * {@link #QUADS_PER_PUSH} квадов.
 */
@Environment(EnvType.CLIENT)
public final class SodiumQuadSink implements PassSink {

   /** Квадов в одной пачке push. */
   static final int QUADS_PER_PUSH = 64;

   /** Байт на вершину EntityVertex. */
   static final int STRIDE = EntityVertex.STRIDE;

   /** 64 × 4 × 36. */
   static final int STAGING_BYTES = QUADS_PER_PUSH * 4 * STRIDE;

   /** Код пути, возвращаемый {@link #path()}. */
   static final byte PATH = Sinks.PATH_SODIUM;

   /** Адрес off-heap staging-буфера, общий для всех экземпляров; освобождается {@link #free()}. */
   private static long staging;

   /**
    * The batcher's capacity must equal STAGING_BYTES, which create() checks, because its offsets
    * index straight into the shared staging block.
    */
   private final QuadBatcher batch = new QuadBatcher(QUADS_PER_PUSH, STRIDE);

   private VertexBufferWriter writer;
   private PassAffine xf;
   private int light;
   private int overlay;
   private int quads;

   /** Буферы квада, переиспользуются между {@code quad()}. */
   private final float[] px = new float[12];
   private final float[] pnf = new float[12];
   private final int[] pn = new int[4];

   private SodiumQuadSink() {
   }

   /**
    * Проверяет доступность Sodium API и возвращает готовый sink.
    * При любом сбое пишет предупреждение и возвращает null.
    */
   public static PassSink create() {
      try {
         // Раскладка staging должна совпадать с форматом, который пишет EntityVertex.
         if (EntityVertex.FORMAT != class_290.field_1580) {
            throw new IllegalStateException("EntityVertex.FORMAT не POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL");
         }
         // begin() treats a null from tryOf as "this consumer can't be written to", so tryOf(null)
         // must return null.
         if (VertexBufferWriter.tryOf(null) != null) {
            throw new IllegalStateException("tryOf(null) != null");
         }
         // Проверка доступности стека LWJGL.
         MemoryStack.stackGet();
         SodiumQuadSink sink = new SodiumQuadSink();
         if (sink.batch.capacityBytes() != STAGING_BYTES) {
            throw new IllegalStateException(
                    "QuadBatcher: " + sink.batch.capacityBytes() + " байт, ожидалось " + STAGING_BYTES);
         }
         // Staging is static and allocated once. Later create() calls reuse the block until free()
         // clears it.
         if (staging == 0L) {
            long ptr = MemoryUtil.nmemAlloc(STAGING_BYTES);
            if (ptr == MemoryUtil.NULL) {
               throw new OutOfMemoryError("staging Sodium " + STAGING_BYTES + " байт");
            }
            staging = ptr;
         }
         // Пробная запись одной вершины в staging.
         EntityVertex.write(staging, 0.0F, 0.0F, 0.0F, ColorABGR.pack(255, 255, 255, 255), 0.0F, 0.0F, 0, 0,
                 NormI8.pack(0.0F, 1.0F, 0.0F));
         return sink;
      } catch (Throwable t) {
         DressLog.warnOnce("render.sodium.probe",
                 "Sodium API недоступен — ванильный путь", t);
         // Частичная аллокация могла состояться → не оставляем off-heap.
         try {
            free();
         } catch (Throwable ignored) {
         }
         return null;
      }
   }

   /** Освободить off-heap staging. */
   public static void free() {
      long ptr = staging;
      if (ptr != 0L) {
         // The field is zeroed before the free, so a repeated free() sees zero and never releases
         // the same address twice.
         staging = 0L;
         MemoryUtil.nmemFree(ptr);
      }
   }

   @Override
   public boolean begin(class_4588 consumer, PassAffine xf, int light, int overlay) {
      // This returns false without touching the current writer or transform. It does so when
      // staging is freed, an argument is null, or Sodium can't wrap the consumer.
      if (staging == 0L || consumer == null || xf == null) {
         return false;
      }
      VertexBufferWriter w = VertexBufferWriter.tryOf(consumer);
      if (w == null) {
         return false;
      }
      this.writer = w;
      this.xf = xf;
      this.light = light;
      this.overlay = overlay;
      // The quad count covers the whole pass and is reset only here. drained() discards anything
      // left over from an aborted pass.
      this.quads = 0;
      batch.drained();
      return true;
   }

   @Override
   public void quad(float[] xyz, float[] uv, float[] nrm, int argb) {
      PassAffine xf = this.xf;
      VertexBufferWriter w = this.writer;
      if (w == null || xf == null) {
         throw new IllegalStateException("SodiumQuadSink.quad без begin");
      }
      float[] px = this.px;
      float[] pnf = this.pnf;
      int[] pn = this.pn;
      for (int v = 0; v < 4; v++) {
         int i3 = 3 * v;
         // xyz and nrm need 12 floats and uv needs 8. Results go into the reused arrays at the
         // same offset.
         xf.pos(xyz[i3], xyz[i3 + 1], xyz[i3 + 2], px, i3);
         xf.normal(nrm[i3], nrm[i3 + 1], nrm[i3 + 2], pnf, i3);
         pn[v] = NormI8.pack(pnf[i3], pnf[i3 + 1], pnf[i3 + 2]);
      }
      // ARGB → ABGR: меняем местами красный и синий каналы.
      int abgr = (argb & ~0x00FF00FF) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
      long base = staging;
      // free() may have run since begin(), and writing to address zero must not happen.
      if (base == 0L) {
         throw new IllegalStateException("staging Sodium освобождён");
      }
      // The batcher returns the byte offset of the next free quad slot inside staging.
      long q = base + batch.reserveQuad();
      // При сбое записи сбрасываем пачку, исключение летит наверх.
      boolean drained = false;
      try {
         for (int v = 0; v < 4; v++) {
            int i3 = 3 * v;
            int i2 = 2 * v;
            EntityVertex.write(q,
                    px[i3], px[i3 + 1], px[i3 + 2], abgr,
                    uv[i2], uv[i2 + 1], overlay, light, pn[v]);
            q += STRIDE;
         }
         // This is set only after all four vertices are written. A partial quad drops the whole
         // batch instead of being pushed half-filled.
         drained = true;
      } finally {
         if (!drained) {
            batch.drained();
         }
      }
      // This counts accepted quads, including those already pushed.
      quads++;
      // The batch is pushed as soon as it is full, so the next reserveQuad stays within
      // STAGING_BYTES.
      if (batch.pending() == QUADS_PER_PUSH) {
         flush();
      }
   }

   @Override
   public void end() {
      try {
         if (writer != null && batch.pending() > 0) {
            flush();
         }
      } finally {
         // The writer is detached even if flush throws, so a later quad() without begin() fails
         // instead of writing to a stale writer.
         writer = null;
         xf = null;
         batch.drained();
      }
   }

   @Override
   public int quads() {
      return quads;
   }

   @Override
   public byte path() {
      return PATH;
   }

   /** Отдать накопленные квады в {@code VertexBufferWriter} и очистить пачку. */
   private void flush() {
      try (MemoryStack stack = MemoryStack.stackPush()) {
         // The vertex count is pending quads × 4. A full batch is 256 vertices, which is 9216
         // bytes.
         writer.push(stack, staging, batch.pending() * 4, EntityVertex.FORMAT);
      } finally {
         // The batch is cleared even when push fails, so staged quads are dropped rather than
         // pushed twice.
         batch.drained();
      }
   }
}
