/*
 * Manages the mod's GPU textures: one body texture per dress, plus atlas textures shared between
 * dresses by hash16 in the static ATLASES map, with reference counts. uploadBody and acquireAtlas
 * either rewrite an existing texture in place or create and register a fresh one. releaseAtlas
 * only lowers the count and stamps idleSince, and tick unloads the entry after the TTL. tick also
 * periodically checks that body and atlas objects are still what the texture manager returns for
 * their ids. It re-uploads lost bodies from their CPU copy and sends lost atlas holders back to
 * SETTLING.
 */
package daldelin.dress.client.skin;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL21;

import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.DressState;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.core.DressLog;
import daldelin.dress.preset.Preset;
import daldelin.dress.skin.SkinImage;

/**
 * Создаёт, обновляет и освобождает текстуры мода в {@code TextureManager} под {@code votivedress:*}:
 * тело {@code votivedress:body/<uuid>} и атласы {@code votivedress:atlas/<hash16>}.
 *
 * <p>Атласы общие по hash16 и считают ссылки; атлас без ссылок выгружается не сразу,
 * а спустя {@link #ATLAS_TTL_NANOS}.
 */
@Environment(EnvType.CLIENT)
public final class DressTextures {

    /** Сколько атлас без ссылок живёт до выгрузки. */
    static final long ATLAS_TTL_NANOS = 10_000_000_000L; // 10 секунд
    /** Раз в сколько тиков перепроверять, не пропали ли наши текстуры из TextureManager. */
    static final int REGISTRATION_CHECK_TICKS = 100;

    /**
     * refs counts the dresses currently holding this atlas through acquireAtlas. idleSince is -1
     * while the atlas is held, and becomes a System.nanoTime stamp once refs reaches zero.
     */
    @Environment(EnvType.CLIENT)
    private static final class AtlasEntry {
        final class_2960 id;
        class_1043 tex;
        // Пресет, которым напечатан текущий контент атласа.
        Preset preset;
        int refs;
        long idleSince = -1;

        AtlasEntry(class_2960 id) {
            this.id = id;
        }
    }

    /** hash16 → запись. */
    private static final HashMap<String, AtlasEntry> ATLASES = new HashMap<>();
    /**
     * Counts tick calls, so the registration check runs on every 100th one.
     */
    private static int ticks;

    private DressTextures() {
    }

    public static void uploadBody(PlayerDress dress, SkinImage body) {
        if (dress.bodyId == null) {
            // The id depends only on the uuid, so it is made once and reused by every later upload
            // for this dress.
            dress.bodyId = class_2960.method_60655("votivedress", "body/" + dress.uuid);
        }
        class_1060 tm = class_310.method_1551().method_1531();
        class_1043 tex = dress.bodyTexture;
        class_1011 img = tex != null ? tex.method_4525() : null;
        class_1044 registered = tm.method_34590(dress.bodyId, null);

        // The in-place path needs three things: an existing image, an exact width and height
        // match, and tex still being the object returned for bodyId.
        if (img != null && img.method_4307() == body.width && img.method_4323() == body.height
            && registered == tex) {
            NativeImages.write(body, img, 0, 0, body.width, body.height);
            tex.method_4524();
        } else {
            // Размер сменился или текстура уже не зарегистрирована: создаём новую.
            class_1043 fresh = create(body);
            tm.method_4616(dress.bodyId, fresh);
            // The old texture is closed only when it is not the object that was registered under
            // bodyId.
            if (tex != null && tex != registered) {
                tex.close();
            }
            dress.bodyTexture = fresh;
        }
        // This is the CPU copy that uploadBodyRegion writes from and that tick uses to re-register
        // a lost body.
        dress.bodyImage = body;
    }

    /** Захват атласа с этим {@code hash16}. Повтор с тем же {@code hash16} и пресетом
     *  ничего не делает и ссылок не копит. */
    public static void acquireAtlas(PlayerDress dress, SkinImage atlas, String hash16) {
        AtlasEntry cur = dress.atlasHash16 == null ? null : ATLASES.get(dress.atlasHash16);
        if (hash16.equals(dress.atlasHash16) && cur != null && cur.preset == dress.preset
            && cur.tex != null) {
            return;
        }
        // Drops the dress's hold on its previous atlas first. With the same hash but a new preset,
        // this lowers and then restores the same entry. For example, refs 1 goes to 0 and
        // idleSince is stamped, then refs returns to 1 and idleSince to -1.
        releaseAtlas(dress);
        AtlasEntry e = ATLASES.computeIfAbsent(hash16,
            h -> new AtlasEntry(class_2960.method_60655("votivedress", "atlas/" + h)));
        class_1060 tm = class_310.method_1551().method_1531();
        class_1011 img = e.tex != null ? e.tex.method_4525() : null;
        class_1044 registered = tm.method_34590(e.id, null);
        // live means the entry has an image and its texture is still the registered object; only
        // then can it be rewritten in place.
        boolean live = img != null && registered == e.tex;
        if (live && e.preset != dress.preset && img.method_4307() == atlas.width
            && img.method_4323() == atlas.height) {
            // Та же запись под другим пресетом: перепечатываем на месте.
            NativeImages.write(atlas, img, 0, 0, atlas.width, atlas.height);
            e.tex.method_4524();
        } else if (!live || e.preset != dress.preset) {
            class_1043 fresh = create(atlas);
            tm.method_4616(e.id, fresh);
            if (e.tex != null && e.tex != registered) {
                e.tex.close();
            }
            e.tex = fresh;
        }
        e.preset = dress.preset;
        e.refs++;
        e.idleSince = -1;
        dress.atlasId = e.id;
        dress.atlasHash16 = hash16;
    }

    /**
     * Заливает на GPU только прямоугольник тела. Затронутое состояние GL восстанавливается.
     */
    public static void uploadBodyRegion(PlayerDress dress, int x, int y, int w, int h) {
        class_1043 tex = dress.bodyTexture;
        class_1011 img = tex != null ? tex.method_4525() : null;
        SkinImage src = dress.bodyImage;
        // A missing texture, a missing CPU copy or an empty rectangle is a silent no-op. A
        // non-empty rectangle outside either image throws instead.
        if (img == null || src == null || w <= 0 || h <= 0) {
            return;
        }
        if (x < 0 || y < 0 || x + w > img.method_4307() || y + h > img.method_4323()
            || x + w > src.width || y + h > src.height) {
            throw new IllegalArgumentException("uploadBodyRegion: прямоугольник " + x + "," + y
                + " " + w + "x" + h + " вне тела " + img.method_4307() + "x" + img.method_4323());
        }
        NativeImages.write(src, img, x, y, w, h);
        // The active unit, the bound texture and the unpack buffer are captured before binding, so
        // the finally block can put them back.
        int prevUnit = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int prevTex = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
        int pbo = GlStateManager._getInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            if (pbo != 0) {
                // Привязанный PBO исказил бы источник заливки.
                GlStateManager._glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            }
            tex.method_23207();
            img.method_22619(0, x, y, x, y, w, h, false, false, false, false);
        } finally {
            // Unpack row length and skips are reset to zero after the upload, whether or not it
            // succeeded.
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
            if (pbo != 0) {
                GlStateManager._glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            }
            GlStateManager._bindTexture(prevTex);
            GlStateManager._activeTexture(prevUnit);
        }
    }

    public static void release(PlayerDress dress) {
        class_1043 tex = dress.bodyTexture;
        // The fields are cleared before destroying. Even if destroy throws, the dress no longer
        // points at the old texture, and the finally block still gives up the atlas.
        dress.bodyTexture = null;
        dress.bodyImage = null;
        try {
            if (tex != null) {
                destroy(class_310.method_1551().method_1531(), dress.bodyId, tex);
            }
        } finally {
            releaseAtlas(dress);
        }
    }

    private static void releaseAtlas(PlayerDress dress) {
        if (dress.atlasHash16 == null) {
            return;
        }
        AtlasEntry e = ATLASES.get(dress.atlasHash16);
        // Clamps the count at zero and stamps idleSince, which starts the TTL countdown that tick
        // checks.
        if (e != null && --e.refs <= 0) {
            e.refs = 0;
            e.idleSince = System.nanoTime(); // free-list
        }
        dress.atlasId = null;
        dress.atlasHash16 = null;
    }

    public static void tick() {
        class_1060 tm = class_310.method_1551().method_1531();
        // Выгрузка атласов, простоявших без ссылок дольше TTL.
        long now = System.nanoTime();
        Iterator<AtlasEntry> it = ATLASES.values().iterator();
        while (it.hasNext()) {
            AtlasEntry e = it.next();
            // Example: an entry released at time T with no new holder is removed on the first tick
            // after T plus 10 seconds. Any acquireAtlas before then resets idleSince to -1 and
            // keeps the entry.
            if (e.refs == 0 && e.idleSince >= 0 && now - e.idleSince > ATLAS_TTL_NANOS) {
                // The entry leaves the map before destroy runs, so a failure in destroy still
                // leaves no entry behind.
                it.remove();
                destroy(tm, e.id, e.tex);
            }
        }
        if (++ticks % REGISTRATION_CHECK_TICKS != 0) {
            return;
        }
        List<PlayerDress> all = DressRegistry.all();
        int n = all.size();
        for (int i = 0; i < n; i++) {
            PlayerDress dress = all.get(i);
            class_1043 tex = dress.bodyTexture;
            if (tex != null && dress.bodyId != null
                && tm.method_34590(dress.bodyId, null) != tex) {
                // Тело пропало из TextureManager: регистрируем заново из CPU-копии.
                DressLog.warnOnce("body-lost",
                    "текстура тела пропала из TextureManager — перерегистрирую", null);
                SkinImage body = dress.bodyImage;
                // Clearing bodyTexture makes uploadBody see no image and take the create-new path.
                dress.bodyTexture = null;
                tex.close();
                if (body != null) {
                    uploadBody(dress, body);
                }
            }
        }
        for (AtlasEntry e : ATLASES.values()) {
            if (e.tex != null && tm.method_34590(e.id, null) != e.tex) {
                // Атлас пропал: сбрасываем запись, носители уходят на пересборку.
                DressLog.warnOnce("atlas-lost",
                    "атлас " + e.id + " пропал из TextureManager — носители пересобираются", null);
                e.tex.close();
                // With tex and preset cleared, the next acquireAtlas for this hash cannot take the
                // early return and creates a fresh texture.
                e.tex = null;
                e.preset = null;
                int size = all.size();
                for (int i = 0; i < size; i++) {
                    PlayerDress dress = all.get(i);
                    if (e.id.equals(dress.atlasId)) {
                        // Bumping generation makes DecodeJob.stale true for jobs already queued
                        // for this dress.
                        dress.generation++;
                        dress.track.settle.clearReady();
                        dress.state = DressState.SETTLING;
                    }
                }
            }
        }
    }

    /**
     * Destroys every atlas entry without looking at refs, and leaves body textures alone. The map
     * is emptied even if a destroy throws.
     */
    public static void clearAll() {
        class_1060 tm = class_310.method_1551().method_1531();
        try {
            for (AtlasEntry e : ATLASES.values()) {
                destroy(tm, e.id, e.tex);
            }
        } finally {
            ATLASES.clear();
        }
    }

    private static class_1043 create(SkinImage src) {
        // Allocates a native image of the source size and copies the pixels into it. If the copy
        // fails, the image is closed before rethrowing so it does not leak.
        class_1011 fresh = new class_1011(class_1011.class_1012.field_4997, src.width, src.height, true);
        try {
            NativeImages.write(src, fresh, 0, 0, src.width, src.height);
            return new class_1043(fresh);
        } catch (RuntimeException e) {
            fresh.close();
            throw e;
        }
    }

    /** Снимает регистрацию {@code id} и закрывает {@code own}, если под {@code id} был не он. */
    private static void destroy(class_1060 tm, class_2960 id, class_1044 own) {
        // A null id skips the lookup; anything registered under the id is passed to method_4615.
        class_1044 registered = id == null ? null : tm.method_34590(id, null);
        if (registered != null) {
            tm.method_4615(id);
        }
        if (own != null && own != registered) {
            own.close();
        }
    }
}
