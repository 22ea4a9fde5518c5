package daldelin.dress.client.runtime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4184;

/**
 * Монотонный счётчик кадров мира, момент начала текущего кадра и позиция камеры.
 * До первого кадра мира координаты камеры — {@code Double.NaN}.
 */
@Environment(EnvType.CLIENT)
public final class FrameClock {

   /**
    * These are plain static fields with no synchronization. Since frame starts at 0, the first
    * world frame is 1.
    */
   private static long frame;
   private static long frameNanos;
   private static boolean inWorld;
   private static double camX = Double.NaN;
   private static double camY = Double.NaN;
   private static double camZ = Double.NaN;

   private FrameClock() {}

   public static long frame() {
      return frame;
   }

   public static boolean inWorld() {
      return inWorld;
   }

   /** Значение {@code System.nanoTime()} на последнем {@link #onWorldStart}. */
   public static long frameNanos() {
      return frameNanos;
   }

   public static double camX() {
      return camX;
   }

   public static double camY() {
      return camY;
   }

   public static double camZ() {
      return camZ;
   }

   /**
    * Старт world-render pass: ++frame + обновление позиции камеры.
    * Без камеры координаты становятся {@code Double.NaN}.
    */
   public static void onWorldStart(class_4184 cam) {
      ++frame;
      frameNanos = System.nanoTime();
      inWorld = true;
      class_243 pos = cam != null ? cam.method_19326() : null;
      if (pos != null) {
         camX = pos.field_1352;
         camY = pos.field_1351;
         camZ = pos.field_1350;
      } else {
         // Every comparison with NaN is false, so callers must test for NaN before using distances
         // to the camera.
         camX = camY = camZ = Double.NaN;
      }
   }

   /** Конец world-render pass. */
   public static void onWorldEnd() {
      // Only the flag resets here. The frame number, timestamp and camera position keep their last
      // values.
      inWorld = false;
   }
}
