/*
 * Checks a loaded Preset against the numbered v1 rules and reports every broken rule as a section
 * tag plus a message that starts with the rule number. collect runs the section checks in a fixed
 * order: header, maps, cloth, hair, ribbons, eyes/retouch/atlas, then counters. Each check appends
 * to one Ctx list created for that call, so calls share no state. Most checks count the bad
 * elements for a rule and emit one message carrying that count, which keeps the list short for
 * large arrays. validate and check differ only in how they present the list, and the counter rule
 * compares the stored CNTR block with what recount derives from the same arrays.
 */
package daldelin.dress.preset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Проверка инвариантов формата v1 — пункты 1–35, у каждого нарушения
 * свой тег раздела и текст с номером пункта.
 *
 * <p>Два метода. {@link #validate(Preset)} бросает исключение с первым
 * нарушением и общим их числом. {@link #check(Preset)} возвращает все
 * собранные нарушения строками.
 *
 * <p>Пункт 35 сверяет CNTR с {@link #recount(Preset)}.
 */
public final class PresetValidator {

    /**
     * Only static members; the class is never instantiated.
     */
    private PresetValidator() {
    }

    /** Бросает {@link PresetFormatException} с первым нарушением. */
    public static void validate(Preset p) throws PresetFormatException {
        // The first violation is whichever collect emitted first, so a header fault always
        // outranks any map or cloth fault.
        List<Violation> errs = collect(p);
        if (errs.isEmpty()) return;
        Violation first = errs.get(0);
        // Example: three violations give the first one's text followed by " (всего нарушений 3)".
        // Because Ctx stops at MAX_VIOLATIONS, the reported total never exceeds 400.
        String extra = errs.size() > 1 ? " (всего нарушений " + errs.size() + ")" : "";
        // The exception carries the section tag of the first violation only.
        throw new PresetFormatException(first.tag, first.text + extra);
    }

    /** Собранные нарушения. Пустой список — нарушений нет. */
    public static List<String> check(Preset p) {
        List<Violation> errs = collect(p);
        List<String> out = new ArrayList<>(errs.size());
        // Each entry has the form "TAG: text", for example "HEAD: п.1 variant 7".
        for (Violation v : errs) out.add(v.tag + ": " + v.text);
        return out;
    }

    /**
     * Every section object is dereferenced without a null test, so a preset with a null section
     * throws NullPointerException here instead of producing a violation.
     */
    private static List<Violation> collect(Preset p) {
        Ctx ctx = new Ctx();
        PresetHeader h = p.header;
        // The call order fixes both the order of messages and which one validate reports as the
        // first.
        head(ctx, h);
        maps(ctx, p, h);
        cloth(ctx, p, h);
        hair(ctx, p);
        ribbons(ctx, p);
        eyesRetouchAtlas(ctx, p, h);
        counters(ctx, p);
        return ctx.out;
    }

    // --- пункты 1–5: заголовок -------------------------------------------

    private static void head(Ctx ctx, PresetHeader h) {
        // Rule 1 fixes the version at 1, allows only the two known variants, and requires the
        // vanilla hat mode.
        if (h.formatVersion != 1) ctx.add("HEAD", "п.1 formatVersion " + h.formatVersion + " ≠ 1");
        if (h.variant != PresetFormat.VARIANT_A && h.variant != PresetFormat.VARIANT_B) ctx.add("HEAD", "п.1 variant " + h.variant);
        if (h.hatMode != PresetFormat.HAT_VANILLA) {
            ctx.add("HEAD", "п.1 hatMode " + h.hatMode + ": в v1 HAIR построен под ванильную шапку (1)");
        }

        // The skin must be square and a multiple of 64 wide, and su must equal skinW/64. For
        // example, 128x128 requires su 2.
        if (h.skinW != h.skinH) ctx.add("HEAD", "п.2 скин " + h.skinW + "x" + h.skinH + " не квадрат");
        if (h.skinW % 64 != 0) ctx.add("HEAD", "п.2 skinW " + h.skinW + " не кратен 64");
        if (h.su != h.skinW / 64) ctx.add("HEAD", "п.2 su " + h.su + " ≠ skinW/64 = " + (h.skinW / 64));

        // With the grid fixed at 96x96, the chained rules below force unit 4, pin 6 (torsoRows
        // 12), c 48, r 22 and nr 23.
        if (h.tw != 96 || h.th != 96) ctx.add("HEAD", "п.3 сетка " + h.tw + "x" + h.th + " ≠ 96x96");
        if (h.unit != h.tw / 24) ctx.add("HEAD", "п.3 unit " + h.unit + " ≠ tw/24");
        if (h.torsoRows != 12) ctx.add("HEAD", "п.3 torsoRows " + h.torsoRows);
        if (h.pin != h.torsoRows / 2) ctx.add("HEAD", "п.3 pin " + h.pin + " ≠ torsoRows/2");
        if (h.c != 48) ctx.add("HEAD", "п.3 c " + h.c);
        if (h.r != h.pin + 16) ctx.add("HEAD", "п.3 r " + h.r + " ≠ pin + 16");
        if (h.nr != h.r + 1) ctx.add("HEAD", "п.3 nr " + h.nr + " ≠ r + 1");
        // kt, the number of cloth tiers, is limited to 1..3; the maps rule accepts tier values
        // below kt.
        if (h.kt < 1 || h.kt > 3) ctx.add("HEAD", "п.3 kt " + h.kt);
        if (h.sign != 1 && h.sign != -1) ctx.add("HEAD", "п.3 sign " + h.sign);

        // Both skin digests must be 32 bytes long, the size of a SHA-256 digest.
        if (h.skinSha256Full.length != 32 || h.skinSha256Region.length != 32) {
            ctx.add("HEAD", "п.4 хэши скина не по 32 байта");
        }
        // Each key in PresetFormat.SLIDER_KEYS is read through h.slider, and NaN or infinite
        // values are reported.
        for (String k : PresetFormat.SLIDER_KEYS) {
            float v = h.slider(k);
            if (Float.isNaN(v) || Float.isInfinite(v)) {
                ctx.add("HEAD", "п.4 ползунок " + k + " = " + v);
            }
        }

        // A count mismatch is reported once, and the loop below still walks every expected key so
        // each position is checked.
        if (h.provenanceKeys.length != PresetFormat.PROVENANCE_KEYS.length) {
            ctx.add("HEAD", "п.5 ключей провенанса " + h.provenanceKeys.length);
        }
        for (int i = 0; i < PresetFormat.PROVENANCE_KEYS.length; i++) {
            String want = PresetFormat.PROVENANCE_KEYS[i];
            // A header with fewer keys yields null here, so want.equals fails and the message
            // shows «null».
            String key = i < h.provenanceKeys.length ? h.provenanceKeys[i] : null;
            if (!want.equals(key)) {
                ctx.add("HEAD", "п.5 ключ провенанса " + i + " «" + key + "» ≠ «" + want + "»");
            }
            String md5 = i < h.provenanceMd5.length ? h.provenanceMd5[i] : null;
            // The md5 passes when it is 32 lowercase hex digits. It may also be empty, but only if
            // the key at that position is present and PresetFormat.optionalInput accepts it. A
            // null md5 always fails.
            boolean ok = md5 != null
                    && (isMd5(md5) || (md5.isEmpty() && key != null && PresetFormat.optionalInput(key)));
            if (!ok) ctx.add("HEAD", "п.5 md5 входа " + want + ": «" + md5 + "»");
        }
    }

    // --- пункты 6–9: ранжированные карты ---------------------------------

    private static void maps(Ctx ctx, Preset p, PresetHeader h) {
        TextureMaps m = p.maps;
        RibbonData rb = p.ribbons;
        int locks = rb.locks;
        // The expected length uses the maps' own tw and th, not the header's grid fields.
        int px = m.tw * m.th;
        if (m.tiers.length != px || m.strands.length != px || m.leg.length != px) {
            ctx.add("MAPS", "п.6 длина карт ≠ tw·th = " + px);
        }

        int badTiers = 0;
        int badBin = 0;
        for (int i = 0; i < m.tiers.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, so TIER_NONE and TIER_HAIR
            // compare as unsigned values; any other value must be below kt.
            int t = m.tiers[i] & 0xFF;
            if (t >= h.kt && t != PresetFormat.TIER_HAIR && t != PresetFormat.TIER_NONE) badTiers++;
            // strands and leg are per-pixel 0/1 masks, and one pixel counts once even if both are
            // bad.
            if ((m.strands[i] & 0xFF) > 1 || (m.leg[i] & 0xFF) > 1) badBin++;
        }
        if (badTiers != 0) ctx.add("MAPS", "п.6 tiers вне {0.." + (h.kt - 1) + ", 3, 255}: " + badTiers + " px");
        if (badBin != 0) ctx.add("MAPS", "п.6 strands или leg не 0/1: " + badBin + " px");

        // The six maps are grouped as the base triple followed by the over triple, so 3*side picks
        // the owner, and +1 and +2 pick n1 and n2.
        short[][] triples = {m.ownerBase, m.n1Base, m.n2Base, m.ownerOver, m.n1Over, m.n2Over};
        int[] wantSrc = {PresetFormat.SRC_BASE, PresetFormat.SRC_OVER};
        String[] labels = {"Base", "Over"};
        for (int side = 0; side < 2; side++) {
            short[] owner = triples[3 * side];
            short[] n1 = triples[3 * side + 1];
            short[] n2 = triples[3 * side + 2];
            int range = 0;
            int wrongSrc = 0;
            int rel = 0;
            for (int i = 0; i < owner.length; i++) {
                short[] three = {owner[i], n1[i], n2[i]};
                for (short v : three) {
                    // -1 means "no ribbon" and valid indices lie below locks. Only in-range
                    // non-negative values reach the rb.src lookup, which demands that base maps
                    // point at SRC_BASE ribbons and over maps at SRC_OVER ribbons.
                    if (v < -1 || v >= locks) range++;
                    else if (v >= 0 && (rb.src[v] & 0xFF) != wantSrc[side]) wrongSrc++;
                }
                // сосед не повторяет владельца и другого соседа, n2 только при n1,
                // соседи только при владельце
                if (n1[i] == owner[i] && n1[i] >= 0) {
                    // Because the branches form an else-if chain, a pixel adds at most one to rel.
                    // Examples: owner 5 with n1 5 hits this branch; owner 3, n1 -1, n2 4 hits the
                    // third; owner -1 with n1 2 hits the last.
                    rel++;
                } else if (n2[i] >= 0 && (n2[i] == owner[i] || n2[i] == n1[i])) {
                    rel++;
                } else if (n1[i] == -1 && n2[i] != -1) {
                    rel++;
                } else if (owner[i] == -1 && (n1[i] != -1 || n2[i] != -1)) {
                    rel++;
                }
            }
            // One message per side per rule, so a bad map gives at most six rule 7–8 messages in
            // all.
            if (range != 0) {
                ctx.add("MAPS", "п.7 " + labels[side] + ": значений вне [−1, " + locks + ") — " + range);
            }
            if (wrongSrc != 0) {
                ctx.add("MAPS", "п.7 " + labels[side] + ": лент чужого источника — " + wrongSrc);
            }
            if (rel != 0) {
                ctx.add("MAPS", "п.8 " + labels[side] + ": нарушений owner/n1/n2 — " + rel);
            }
        }

        int noOwnerHair = 0;
        int noOwnerStrand = 0;
        int strandOutside = 0;
        // Pixels are stored row-major, so index i = y*tw + x.
        for (int y = 0; y < m.th; y++) {
            for (int x = 0; x < m.tw; x++) {
                int i = y * m.tw + x;
                // Rows above lockH form the lock map. There, a hair-tier pixel needs a base owner
                // and a strand pixel needs an over owner; below it, no strand pixel is allowed.
                if (y < m.lockH) {
                    if ((m.tiers[i] & 0xFF) == PresetFormat.TIER_HAIR && m.ownerBase[i] < 0) noOwnerHair++;
                    if ((m.strands[i] & 0xFF) == 1 && m.ownerOver[i] < 0) noOwnerStrand++;
                } else if ((m.strands[i] & 0xFF) == 1) {
                    strandOutside++;
                }
            }
        }
        if (noOwnerHair != 0) {
            ctx.add("MAPS", "п.9 пикселей волос (tiers = 3) без ownerBase: " + noOwnerHair);
        }
        if (noOwnerStrand != 0) {
            ctx.add("MAPS", "п.9 пикселей прядей без ownerOver: " + noOwnerStrand);
        }
        if (strandOutside != 0) {
            ctx.add("MAPS", "п.9 пикселей прядей ниже карты локонов (y ≥ " + m.lockH + "): " + strandOutside);
        }
    }

    // --- пункты 10–19: ткань ---------------------------------------------

    private static void cloth(Ctx ctx, Preset p, PresetHeader h) {
        ClothData cl = p.cloth;

        int flagsBad = 0;
        int freeNoAlive = 0;
        for (int i = 0; i < cl.n; i++) {
            int f = cl.flags[i] & 0xFF;
            // Only the ALIVE and FREE bits may be set; any other bit counts the node once.
            if ((f & ~(PresetFormat.CLOTH_ALIVE | PresetFormat.CLOTH_FREE)) != 0) flagsBad++;
            // FREE implies ALIVE, so a free node that is not alive is reported.
            if ((f & PresetFormat.CLOTH_FREE) != 0 && (f & PresetFormat.CLOTH_ALIVE) == 0) freeNoAlive++;
        }
        if (flagsBad != 0) ctx.add("CLTH", "п.10 флаги вне {1, 2}: " + flagsBad);
        if (freeNoAlive != 0) ctx.add("CLTH", "п.10 FREE без ALIVE: " + freeNoAlive);

        // names and arrays are parallel by position; a reordering in one without the other
        // mislabels the messages.
        String[] names = {"rl", "kf", "ks", "uu", "edge", "fullc", "frontW", "leftW",
                "rowTorsoF", "cks", "ckc", "cr"};
        float[][] arrays = {cl.rl, cl.kf, cl.ks, cl.uu, cl.edge, cl.fullc, cl.frontW, cl.leftW,
                cl.rowTorsoF, cl.cks, cl.ckc, cl.cr};
        for (int a = 0; a < names.length; a++) {
            // Only the first non-finite index of each array is reported.
            int i = firstNotFinite(arrays[a]);
            if (i >= 0) {
                ctx.add("CLTH", "п.11 " + names[a] + "[" + i + "] = " + arrays[a][i] + " — не конечное");
            }
        }

        int ksBad = 0, kfBad = 0, uuBad = 0, edgeBad = 0;
        for (int i = 0; i < cl.n; i++) {
            // The negated comparisons are also true for NaN, so NaN counts as out of range here
            // and in the similar tests below.
            if (!(cl.uu[i] >= 0f) || !(cl.uu[i] <= 1f)) uuBad++;
            if (!isEdge(cl.edge[i])) edgeBad++;
            // у свободных узлов kf > 0 и ks = √kf
            if ((cl.flags[i] & PresetFormat.CLOTH_FREE) != 0) {
                // The ks test on the next line uses a relative tolerance of KS_EPS*max(1, ks). For
                // example, kf 4 needs ks within 2e-6 of 2, and any ks at or below 1 gets an
                // absolute 1e-6.
                if (!(cl.kf[i] > 0f)) kfBad++;
                else if (Math.abs(cl.ks[i] - Math.sqrt(cl.kf[i])) > KS_EPS * Math.max(1.0, cl.ks[i])) ksBad++;
            }
        }
        if (kfBad != 0) ctx.add("CLTH", "п.12 у свободных узлов kf ≤ 0: " + kfBad);
        if (ksBad != 0) ctx.add("CLTH", "п.12 у свободных узлов ks ≠ √kf: " + ksBad);
        if (uuBad != 0) ctx.add("CLTH", "п.13 uu вне [0, 1]: " + uuBad);
        if (edgeBad != 0) ctx.add("CLTH", "п.13 edge не из {0.4, 0.6, 0.8, 1}: " + edgeBad);

        // topk holds one entry per column of tier 0. Every value must lie in [-1, nr), and entries
        // at index c and beyond must be -1.
        int topkBad = 0;
        int topkTier = 0;
        for (int j = 0; j < cl.topk.length; j++) {
            if (cl.topk[j] < -1 || cl.topk[j] >= h.nr) topkBad++;
            if (j >= h.c && cl.topk[j] != -1) topkTier++;
        }
        if (topkBad != 0) ctx.add("CLTH", "п.14 topk вне [−1, nr): " + topkBad);
        if (topkTier != 0) ctx.add("CLTH", "п.14 topk ярусов ≥ 1 не −1: " + topkTier);

        int fullcBad = 0;
        int wBad = 0;
        for (float v : cl.fullc) if (!(v >= 0f)) fullcBad++;
        // The loop stops at the shortest of c, frontW and leftW, so short arrays are not indexed
        // past their ends here.
        for (int j = 0; j < h.c && j < cl.frontW.length && j < cl.leftW.length; j++) {
            if (!(cl.frontW[j] >= 0f) || !(cl.frontW[j] <= 1f)) wBad++;
            if (!(cl.leftW[j] >= 0f) || !(cl.leftW[j] <= 1f)) wBad++;
        }
        if (fullcBad != 0) ctx.add("CLTH", "п.15 fullc < 0: " + fullcBad);
        if (wBad != 0) ctx.add("CLTH", "п.15 frontW или leftW вне [0, 1]: " + wBad);
        // Float.compare is bitwise, so -0.0 differs from 0.0 and NaN equals NaN; the stored value
        // must be exactly what PresetFormat.rowTorsoF gives for that row and pin.
        for (int r = 0; r < h.nr && r < cl.rowTorsoF.length; r++) {
            float want = PresetFormat.rowTorsoF(r, h.pin);
            // сравнение побитовое: значение обязано совпасть с формулой
            if (Float.compare(cl.rowTorsoF[r], want) != 0) {
                ctx.add("CLTH", "п.15 rowTorsoF[" + r + "] = " + cl.rowTorsoF[r] + " ≠ " + want);
            }
        }

        // The unused tail bits of the last words must be zero. Bit q lives in word q>>>6 at
        // position q&63; for example, q 70 is word 1, bit 6. Only the first set bit is reported.
        for (long q = cl.quadBitCount; q < cl.quadBits.length * 64L; q++) {
            if (((cl.quadBits[(int) (q >>> 6)] >>> (q & 63)) & 1) == 1) {
                ctx.add("CLTH", "п.16 бит " + q + " ≥ quadBitCount взведён");
                break;
            }
        }

        // The ALIVE and FREE flags are recomputed from the quad bits and compared with the stored
        // flags. per = nr*c is the number of nodes in one tier.
        int aliveBad = 0;
        int freeBad = 0;
        int per = h.nr * h.c;
        for (int k = 0; k < h.kt; k++) {
            for (int r = 0; r <= h.r; r++) {
                for (int c = 0; c < h.c; c++) {
                    // Node index is k*per + r*c + column. With c 48 and nr 23, per is 1104, so
                    // tier 1, row 2, column 5 is node 1205. Indices outside [0, n) are skipped.
                    int i = k * per + r * h.c + c;
                    if (i < 0 || i >= cl.n) continue;
                    // Columns wrap around: column 0 pairs with column c-1 (47 for c 48), so each
                    // tier is treated as a closed ring.
                    int cm = (c - 1 + h.c) % h.c;
                    // A node is alive when any of the up to four quads touching it is set: rows
                    // r-1 and r, columns cm and c.
                    boolean alive = cl.quad(k, r - 1, cm) || cl.quad(k, r - 1, c)
                            || cl.quad(k, r, cm) || cl.quad(k, r, c);
                    if (alive != ((cl.flags[i] & PresetFormat.CLOTH_ALIVE) != 0)) aliveBad++;
                    int topk = c < cl.topk.length ? cl.topk[c] : -1;
                    // Tier 0 pins rows 0..max(1, topk[c]) of each column, and every other alive
                    // node must be FREE. Rows 0 and 1 are always pinned, even when topk is -1;
                    // topk 4 pins rows 0..4.
                    boolean free = alive && !(k == 0 && r <= Math.max(1, topk));
                    if (free != ((cl.flags[i] & PresetFormat.CLOTH_FREE) != 0)) freeBad++;
                }
            }
        }
        if (aliveBad != 0) ctx.add("CLTH", "п.17 ALIVE ≠ объединению квадов узла: " + aliveBad);
        if (freeBad != 0) ctx.add("CLTH", "п.18 FREE ≠ правилу яруса: " + freeBad);

        int linkBad = 0;
        int linkStiff = 0;
        int linkRest = 0;
        int ctBad = 0;
        // A link needs distinct endpoints in [0, n), both ALIVE, and at least one FREE. A bad end
        // counts once, and the stiffness, rest and type tests run only when both indices are in
        // range.
        for (int q = 0; q < cl.links; q++) {
            int a = cl.ca[q];
            int b = cl.cb[q];
            if (a < 0 || a >= cl.n || b < 0 || b >= cl.n || a == b) {
                linkBad++;
            } else {
                if ((cl.flags[a] & PresetFormat.CLOTH_ALIVE) == 0 || (cl.flags[b] & PresetFormat.CLOTH_ALIVE) == 0) {
                    linkBad++;
                } else if ((cl.flags[a] & PresetFormat.CLOTH_FREE) == 0 && (cl.flags[b] & PresetFormat.CLOTH_FREE) == 0) {
                    linkBad++;
                }
                // cks and ckc must lie in [0, 1]; NaN fails too.
                if (!(cl.cks[q] >= 0f) || !(cl.cks[q] <= 1f)
                        || !(cl.ckc[q] >= 0f) || !(cl.ckc[q] <= 1f)) linkStiff++;
                if (!(cl.cr[q] > 0f)) linkRest++;
                // ct must be 0 or 1; recount treats any non-zero value as a structural link.
                if ((cl.ct[q] & 0xFF) > 1) ctBad++;
            }
        }
        if (linkBad != 0) ctx.add("CLTH", "п.19 связи с плохими концами: " + linkBad);
        if (linkStiff != 0) ctx.add("CLTH", "п.19 cks или ckc вне [0, 1]: " + linkStiff);
        if (linkRest != 0) ctx.add("CLTH", "п.19 cr ≤ 0 или не конечна: " + linkRest);
        if (ctBad != 0) ctx.add("CLTH", "п.19 ct вне {0, 1}: " + ctBad);
    }

    // --- пункты 20–26: волосы --------------------------------------------

    private static void hair(Ctx ctx, Preset p) {
        HairData hr = p.hair;

        int hFlags = 0;
        int hGroup = 0;
        int anchorMix = 0;
        for (int i = 0; i < hr.n; i++) {
            // Only the low four flag bits are allowed.
            if ((hr.flags[i] & ~0b0000_1111) != 0) hFlags++;
            // Groups above GROUP_ANCHOR are invalid; recount likewise drops them from its
            // histogram.
            if ((hr.group[i] & 0xFF) > PresetFormat.GROUP_ANCHOR) hGroup++;
            boolean flagAnchor = (hr.flags[i] & PresetFormat.HAIR_ANCHOR) != 0;
            // The ANCHOR flag must be set exactly on the nodes whose group is GROUP_ANCHOR.
            if (flagAnchor != ((hr.group[i] & 0xFF) == PresetFormat.GROUP_ANCHOR)) anchorMix++;
        }
        if (hFlags != 0) ctx.add("HAIR", "п.20 флаги вне 15: " + hFlags);
        if (hGroup != 0) ctx.add("HAIR", "п.20 группа вне [0, 5]: " + hGroup);
        if (anchorMix != 0) ctx.add("HAIR", "п.21 ANCHOR ≠ группе ANCHOR: " + anchorMix);
        // якоря идут подряд в начале: [0, anchors)
        int anchors = 0;
        for (int i = 0; i < hr.n; i++) {
            if ((hr.group[i] & 0xFF) == PresetFormat.GROUP_ANCHOR) anchors++;
        }
        // Reports the first node whose position disagrees with its group. Example: groups A, A, B,
        // A give anchors 3, and node 2 is flagged because it sits inside [0, 3) but is not an
        // anchor.
        for (int i = 0; i < hr.n; i++) {
            if ((i < anchors) != ((hr.group[i] & 0xFF) == PresetFormat.GROUP_ANCHOR)) {
                ctx.add("HAIR", "п.21 якоря не занимают [0, " + anchors + ") подряд: узел " + i);
                break;
            }
        }
        int bond = 0;
        int project = 0;
        for (int i = 0; i < hr.n; i++) {
            int g = hr.group[i] & 0xFF;
            int f = hr.flags[i] & 0xFF;
            boolean free = (f & PresetFormat.HAIR_FREE) != 0;
            boolean hf = (f & PresetFormat.HAIR_HEADFULL) != 0;
            // ANCHOR and BAND nodes carry neither FREE nor HEADFULL, BASE and OVER are FREE
            // without HEADFULL, and HF_BACK and CHEST need both. The groups are disjoint, so each
            // node adds at most one.
            if ((g == PresetFormat.GROUP_ANCHOR || g == PresetFormat.GROUP_BAND) && (free || hf)) bond++;
            if ((g == PresetFormat.GROUP_BASE || g == PresetFormat.GROUP_OVER) && (!free || hf)) bond++;
            if ((g == PresetFormat.GROUP_HF_BACK || g == PresetFormat.GROUP_CHEST) && (!free || !hf)) bond++;
            // PROJECT must be set for exactly the BASE, OVER and HF_BACK groups.
            boolean wantProject = (g == PresetFormat.GROUP_BASE || g == PresetFormat.GROUP_OVER || g == PresetFormat.GROUP_HF_BACK);
            if (wantProject != ((f & PresetFormat.HAIR_PROJECT) != 0)) project++;
        }
        if (bond != 0) ctx.add("HAIR", "п.22 связь флагов и групп нарушена: " + bond);
        if (project != 0) ctx.add("HAIR", "п.22 PROJECT ≠ {BASE, OVER, HF_BACK}: " + project);

        // Parallel to arrays below; the order must match for the messages to name the right array.
        String[] names = {"rl", "kf", "ks", "aer", "uu", "wYaw", "wDown", "wUp",
                "rn", "lks", "lkc", "lcr"};
        float[][] arrays = {hr.rl, hr.kf, hr.ks, hr.aer, hr.uu, hr.wYaw, hr.wDown, hr.wUp,
                hr.rn, hr.lks, hr.lkc, hr.lcr};
        for (int a = 0; a < names.length; a++) {
            int i = firstNotFinite(arrays[a]);
            if (i >= 0) {
                ctx.add("HAIR", "п.23 " + names[a] + "[" + i + "] = " + arrays[a][i] + " — не конечное");
            }
        }

        int hKf = 0, hKs = 0, hAer = 0, hUu = 0, hW = 0, hWeights = 0, rnBad = 0;
        for (int i = 0; i < hr.n; i++) {
            if ((hr.flags[i] & PresetFormat.HAIR_FREE) != 0) {
                if (!(hr.kf[i] > 0f)) hKf++;
                else if (Math.abs(hr.ks[i] - Math.sqrt(hr.kf[i]))
                        > KS_EPS * Math.max(1.0, hr.ks[i])) hKs++;
            }
            // aer must be positive on every node, not only on free ones.
            if (!(hr.aer[i] > 0f)) hAer++;
            if (!(hr.uu[i] >= 0f) || !(hr.uu[i] <= 1f)) hUu++;
            // The three weights are yaw, down and up, in that order; the group rule below reads
            // them by position.
            float[] w = {hr.wYaw[i], hr.wDown[i], hr.wUp[i]};
            for (float v : w) if (!(v >= 0f) || !(v <= 1f)) hW++;

            // веса задаются правилом группы, поэтому сравниваются точно
            int g = hr.group[i] & 0xFF;
            // BAND and ANCHOR need all three weights equal to 1. CHEST needs yaw 1 and down 0,
            // with up free. HF_BACK needs yaw 1 and down equal to up. Every other group needs all
            // three equal.
            if (g == PresetFormat.GROUP_BAND || g == PresetFormat.GROUP_ANCHOR) {
                if (w[0] != 1f || w[1] != 1f || w[2] != 1f) hWeights++;
            } else if (g == PresetFormat.GROUP_CHEST) {
                if (w[0] != 1f || w[1] != 0f) hWeights++;
            } else if (g == PresetFormat.GROUP_HF_BACK) {
                if (w[0] != 1f || Float.compare(w[1], w[2]) != 0) hWeights++;
            } else if (Float.compare(w[0], w[1]) != 0 || Float.compare(w[1], w[2]) != 0) {
                hWeights++;
            }

            // rn stores three components per node at offset 3*i, and the vector must have unit
            // length within RN_EPS.
            double x = hr.rn[3 * i];
            double y = hr.rn[3 * i + 1];
            double z = hr.rn[3 * i + 2];
            double len = Math.sqrt(x * x + y * y + z * z);
            // The negated form also counts a NaN length as bad.
            if (!(Math.abs(len - 1.0) <= RN_EPS)) rnBad++;
        }
        if (hKf != 0) ctx.add("HAIR", "п.23 у свободных узлов kf ≤ 0: " + hKf);
        if (hKs != 0) ctx.add("HAIR", "п.23 у свободных узлов ks ≠ √kf: " + hKs);
        if (hAer != 0) ctx.add("HAIR", "п.23 aer ≤ 0: " + hAer);
        if (hUu != 0) ctx.add("HAIR", "п.23 uu вне [0, 1]: " + hUu);
        if (hW != 0) ctx.add("HAIR", "п.23 веса вне [0, 1]: " + hW);
        if (hWeights != 0) ctx.add("HAIR", "п.24 веса не по правилу группы: " + hWeights);
        if (rnBad != 0) ctx.add("HAIR", "п.25 | |rn| − 1 | > 1e−4: " + rnBad);

        int hlBad = 0, hlKind = 0, hlSig = 0, hlRest = 0;
        for (int q = 0; q < hr.links; q++) {
            int a = hr.la[q];
            int b = hr.lb[q];
            if (a < 0 || a >= hr.n || b < 0 || b >= hr.n || a == b) {
                hlBad++;
                continue;
            }
            // A link between two non-free nodes is counted here even when its indices are valid.
            if ((hr.flags[a] & PresetFormat.HAIR_FREE) == 0 && (hr.flags[b] & PresetFormat.HAIR_FREE) == 0) {
                hlBad++;
            }
            int kd = hr.kind[q] & 0xFF;
            // kind indexes KIND_SIGNATURE, and each kind fixes (lks, lkc) exactly. An out-of-range
            // kind skips the signature and rest tests.
            if (kd >= PresetFormat.KIND_SIGNATURE.length) {
                hlKind++;
            } else {
                float[] sig = PresetFormat.KIND_SIGNATURE[kd];
                if (Float.compare(hr.lks[q], sig[0]) != 0 || Float.compare(hr.lkc[q], sig[1]) != 0) {
                    hlSig++;
                }
                // A rest length of exactly 0 is allowed; recount reports such links as zeroRest.
                if (!(hr.lcr[q] >= 0f)) hlRest++;
            }
        }
        if (hlBad != 0) ctx.add("HAIR", "п.26 связи с плохими концами: " + hlBad);
        if (hlKind != 0) ctx.add("HAIR", "п.26 kind вне [0, 9): " + hlKind);
        if (hlSig != 0) ctx.add("HAIR", "п.26 (lks, lkc) ≠ сигнатуре вида: " + hlSig);
        if (hlRest != 0) ctx.add("HAIR", "п.26 lcr < 0 или не конечна: " + hlRest);
    }

    // --- пункты 27–31: риббоны -------------------------------------------

    private static void ribbons(Ctx ctx, Preset p) {
        RibbonData rb = p.ribbons;
        HairData hr = p.hair;
        AtlasLayout at = p.atlas;
        TextureMaps m = p.maps;

        // rowStart must be the running sum of the previous rowCounts. Example: counts 3, 2, 4
        // require starts 0, 3, 5 and rows 9.
        int start = 0;
        int rowsBad = 0;
        for (int i = 0; i < rb.locks; i++) {
            int src = rb.src[i] & 0xFF;
            // A bad src gets its own message per ribbon rather than a count.
            if (src != PresetFormat.SRC_BASE && src != PresetFormat.SRC_OVER) ctx.add("RIBN", "п.27 лента " + i + ": src " + src);
            if (rb.rowStart[i] != start) rowsBad++;
            if (rb.rowCount[i] < 2) {
                ctx.add("RIBN", "п.27 лента " + i + ": рядов " + rb.rowCount[i] + " < 2");
            }
            start += rb.rowCount[i];
        }
        if (rowsBad != 0) ctx.add("RIBN", "п.27 rowStart не накопительный: " + rowsBad);
        if (start != rb.rows) ctx.add("RIBN", "п.27 сумма rowCount " + start + " ≠ rows " + rb.rows);

        // каждый не-якорный узел входит ровно в один ряд без SHARED;
        // ряды SHARED стоят первыми и лежат на якорях
        int[] seen = new int[hr.n];
        // seen, defined above, counts how many non-SHARED rows reference each hair node.
        int flagsR = 0, sharedBad = 0, anchorRow = 0, nodeBad = 0;
        int halfBad = 0, lineBad = 0, uxBad = 0;
        for (int rid = 0; rid < rb.locks; rid++) {
            int from = rb.rowStart[rid];
            int cnt = rb.rowCount[rid];
            for (int k = 0; k < cnt; k++) {
                int j = from + k;
                // A row index outside [0, rows) counts as a bad node and skips that row's other
                // tests.
                if (j < 0 || j >= rb.rows) {
                    nodeBad++;
                    continue;
                }
                int a = rb.nodeL[j];
                int b = rb.nodeR[j];
                int f = rb.rowFlags[j] & 0xFF;
                // Only the low three row flag bits are allowed.
                if ((f & ~0b111) != 0) flagsR++;
                if (a < 0 || a >= hr.n || b < 0 || b >= hr.n || a == b) {
                    nodeBad++;
                    continue;
                }
                if ((f & PresetFormat.ROW_SHARED) != 0) {
                    // A SHARED row must be the ribbon's first row and lie on two anchors; one row
                    // can add two.
                    if (k != 0) sharedBad++;
                    if (!hr.isAnchor(a) || !hr.isAnchor(b)) sharedBad++;
                } else {
                    // A non-SHARED row that touches an anchor is counted, and its nodes are then
                    // left out of seen.
                    if (hr.isAnchor(a) || hr.isAnchor(b)) {
                        anchorRow++;
                    } else {
                        seen[a]++;
                        seen[b]++;
                    }
                }
                // HALF_TEXEL_V must be set exactly when the next row of the same ribbon has the
                // same line, so a ribbon's last row never carries it.
                boolean want = k + 1 < cnt && j + 1 < rb.rows
                        && rb.line[j + 1] == rb.line[j];
                if (want != ((f & PresetFormat.ROW_HALF_TEXEL_V) != 0)) halfBad++;
                // line must lie within [l0, l0 + cellH], inclusive at both ends.
                if (rb.line[j] < rb.l0[rid] || rb.line[j] > rb.l0[rid] + rb.cellH[rid]) lineBad++;
                // ux0 and ux1 must fall inside the ribbon's source cell horizontally, with UX_EPS
                // slack on each side.
                double lo = rb.cu0[rid] - UX_EPS;
                double hi = rb.cu0[rid] + rb.cellW[rid] + UX_EPS;
                if (!(rb.ux0[j] >= lo) || !(rb.ux0[j] <= hi)
                        || !(rb.ux1[j] >= lo) || !(rb.ux1[j] <= hi)) uxBad++;
            }
        }
        if (flagsR != 0) ctx.add("RIBN", "п.28 rowFlags вне 7: " + flagsR);
        if (sharedBad != 0) ctx.add("RIBN", "п.28 SHARED не в первом ряду или не на якорях: " + sharedBad);
        if (anchorRow != 0) ctx.add("RIBN", "п.28 ряд без SHARED на якоре: " + anchorRow);
        if (nodeBad != 0) ctx.add("RIBN", "п.28 узлы ряда вне [0, n) или nodeL = nodeR: " + nodeBad);
        int once = 0;
        // Starts from hr.anchors rather than the anchor count computed in hair(). A non-anchor
        // seen zero times or twice counts once.
        for (int v = hr.anchors; v < hr.n; v++) if (seen[v] != 1) once++;
        if (once != 0) ctx.add("RIBN", "п.28 не-якорей не ровно в одном ряду без SHARED: " + once);
        if (halfBad != 0) ctx.add("RIBN", "п.29 HALF_TEXEL_V ≠ (line[k] = line[k+1]): " + halfBad);
        if (lineBad != 0) ctx.add("RIBN", "п.30 line вне [l0, l0 + cellH]: " + lineBad);
        if (uxBad != 0) ctx.add("RIBN", "п.30 ux вне ячейки: " + uxBad);

        // резервы атласа с отступом в 1 пиксель не должны пересекаться
        // и выходить за атлас (пункт 31)
        List<Rect> rects = new ArrayList<>(at.tierX.length + 2 * rb.locks);
        // One reserve per atlas tier cell, followed by two per ribbon.
        for (int j = 0; j < at.tierX.length; j++) {
            rects.add(new Rect("ярус " + j, at.tierX[j], at.tierY[j], at.tierW[j], at.tierH[j]));
        }
        for (int rid = 0; rid < rb.locks; rid++) {
            // ячейка источника должна лежать в карте локонов
            boolean inside = rb.cu0[rid] >= 0 && rb.cu0[rid] + rb.cellW[rid] <= m.tw
                    && rb.l0[rid] >= 0 && rb.l0[rid] + rb.cellH[rid] <= m.lockH;
            // The ribbon's source cell must fit in [0, tw) × [0, lockH) of the maps.
            if (!inside) {
                ctx.add("RIBN", "п.31 лента " + rid + ": ячейка источника вне ["
                        + 0 + ", " + m.tw + ") × [0, " + m.lockH + ")");
            }
            // Each ribbon reserves its own cell and a second cell of the same size shifted down by
            // gapDy.
            rects.add(new Rect("лента " + rid + " свои", rb.cellX[rid], rb.cellY[rid], rb.cellW[rid], rb.cellH[rid]));
            rects.add(new Rect("лента " + rid + " щель", rb.cellX[rid], rb.cellY[rid] + rb.gapDy[rid], rb.cellW[rid], rb.cellH[rid]));
        }
        int outside = 0;
        int cross = 0;
        for (int i = 0; i < rects.size(); i++) {
            Rect a = rects.get(i);
            // With the 1-pixel margin, a reserve needs x ≥ 1 and x + w + 1 ≤ width. Example: width
            // 256 with x 250 passes for w 5 and fails for w 6.
            if (a.w < 1 || a.h < 1 || a.x - 1 < 0 || a.y - 1 < 0
                    || a.x + a.w + 1 > at.width || a.y + a.h + 1 > at.height) outside++;
            for (int j = i + 1; j < rects.size(); j++) {
                Rect b = rects.get(j);
                // Both rectangles are grown by one pixel per side before the overlap test. So with
                // a at x 1, w 4 (pixels 1..4), b must start at x 7 or later, which leaves pixels 5
                // and 6 as their two gutters.
                if (a.x - 1 < b.x + b.w + 1 && b.x - 1 < a.x + a.w + 1
                        && a.y - 1 < b.y + b.h + 1 && b.y - 1 < a.y + a.h + 1) {
                    // Only the first five overlapping pairs are named; each pair is compared once,
                    // so the cost grows with the square of the reserve count.
                    if (cross < 5) {
                        ctx.add("RIBN", "п.31 резервы пересекаются: " + a.name + " и " + b.name);
                    }
                    cross++;
                }
            }
        }
        if (outside != 0) ctx.add("RIBN", "п.31 резервов вне атласа: " + outside);
    }

    // --- пункты 32–34 ----------------------------------------------------

    private static void eyesRetouchAtlas(Ctx ctx, Preset p, PresetHeader h) {
        // лицо в развёртке скина занимает [8·su, 16·su)
        int face0 = 8 * h.su;
        // With su 1 the face range is [8, 16); with su 2 it is [16, 32).
        int face1 = 16 * h.su;
        for (int i = 0; i < p.eyes.length; i++) {
            EyeSpec e = p.eyes[i];
            // Horizontal bounds must nest as x0 ≤ o0 ≤ ix0 ≤ ix1 ≤ o1 ≤ x1.
            if (!(e.x0 <= e.o0 && e.o0 <= e.ix0 && e.ix0 <= e.ix1 && e.ix1 <= e.o1 && e.o1 <= e.x1)) {
                ctx.add("EYES", "п.32 глаз " + i + ": порядок x");
            }
            if (!(e.lash <= e.lid && e.lid <= e.iy)) {
                ctx.add("EYES", "п.32 глаз " + i + ": порядок строк");
            }
            // roomL and roomR are derived gaps. For example, o0 10 and ix0 13 require roomL 3.
            if (e.roomL != e.ix0 - e.o0 || e.roomR != e.o1 - e.ix1) {
                ctx.add("EYES", "п.32 глаз " + i + ": roomL/roomR");
            }
            // All nine coordinates, columns and rows alike, are tested against the same face
            // range, and only the first one outside it is reported per eye.
            int[] all = {e.x0, e.x1, e.o0, e.o1, e.ix0, e.ix1, e.lash, e.lid, e.iy};
            for (int v : all) {
                if (v < face0 || v >= face1) {
                    ctx.add("EYES", "п.32 глаз " + i + ": " + v + " вне лица [" + face0 + ", " + face1 + ")");
                    break;
                }
            }
        }

        // Each retouch op must be one of the two known ops at a position inside the tw×th grid,
        // and LERP additionally needs a < x < b.
        for (int i = 0; i < p.retouch.length; i++) {
            RetouchOp o = p.retouch[i];
            if (o.op != RetouchOp.LERP_HALF_EVEN && o.op != RetouchOp.COPY) ctx.add("RTCH", "п.33 операция " + i + ": op " + o.op);
            if (o.x < 0 || o.x >= h.tw || o.y < 0 || o.y >= h.th) {
                ctx.add("RTCH", "п.33 операция " + i + ": (" + o.x + ", " + o.y + ") вне развёртки");
            }
            if (o.op == RetouchOp.LERP_HALF_EVEN && !(o.a < o.x && o.x < o.b)) {
                ctx.add("RTCH", "п.33 LERP " + i + ": не a < x < b");
            }
        }

        AtlasLayout at = p.atlas;
        if (at.width < 1 || at.height < 1) ctx.add("ATLS", "п.34 размер " + at.width + "x" + at.height);
        if (at.gutter != 1) ctx.add("ATLS", "п.34 gutter " + at.gutter);
        if (at.gutterMode != PresetFormat.GUTTER_TRANSPARENT && at.gutterMode != PresetFormat.GUTTER_EXTRUDE) ctx.add("ATLS", "п.34 gutterMode " + at.gutterMode);
        if (at.alphaThreshold < 1 || at.alphaThreshold > 255) {
            ctx.add("ATLS", "п.34 alphaThreshold " + at.alphaThreshold);
        }
        for (int j = 0; j < at.tierX.length; j++) {
            // Cells come in pairs: j 0 and 1 give k 0, which needs full height th at v0 0; later
            // pairs need th/2 at v0 th/2, which is 48 and 48 for th 96.
            int k = j >> 1;
            if (at.tierW[j] != h.tw) ctx.add("ATLS", "п.34 ячейка " + j + ": w " + at.tierW[j] + " ≠ tw");
            int wantH = k == 0 ? h.th : h.th / 2;
            int wantV0 = k == 0 ? 0 : h.th / 2;
            if (at.tierH[j] != wantH || at.tierV0[j] != wantV0) {
                ctx.add("ATLS", "п.34 ячейка " + j + ": h " + at.tierH[j] + ", v0 " + at.tierV0[j]
                        + " ≠ " + wantH + ", " + wantV0);
            }
        }
    }

    // --- пункт 35 --------------------------------------------------------

    private static void counters(Ctx ctx, Preset p) {
        // A preset without CNTR skips rule 35. Keys present in CNTR but absent from recount are
        // never reported, because only recount's keys are walked.
        if (p.counters == null) return;
        Map<String, Long> want = recount(p);
        for (Map.Entry<String, Long> e : want.entrySet()) {
            // A negative index from indexOf is treated as a missing key.
            int i = p.counters.indexOf(e.getKey());
            if (i < 0) {
                ctx.add("CNTR", "п.35 нет ключа " + e.getKey());
            } else if (p.counters.values[i] != e.getValue()) {
                ctx.add("CNTR", "п.35 " + e.getKey() + ": в CNTR " + p.counters.values[i]
                        + ", пересчёт " + e.getValue());
            }
        }
    }

    /**
     * Пересчёт счётчиков CNTR по массивам пресета; ключи идут в порядке
     * добавления.
     */
    public static Map<String, Long> recount(Preset p) {
        // Derives every counter from the arrays alone. It does not depend on the checks above
        // passing and tolerates out-of-range indices by skipping them.
        PresetHeader h = p.header;
        TextureMaps m = p.maps;
        ClothData cl = p.cloth;
        HairData hr = p.hair;
        RibbonData rb = p.ribbons;
        AtlasLayout at = p.atlas;

        // LinkedHashMap keeps insertion order, so CNTR messages follow the put order below.
        Map<String, Long> c = new LinkedHashMap<>();

        c.put("format.version", (long) h.formatVersion);
        c.put("head.variant", (long) h.variant);
        c.put("head.hatMode", (long) h.hatMode);
        c.put("skin.w", (long) h.skinW);
        c.put("skin.h", (long) h.skinH);
        c.put("skin.su", (long) h.su);
        c.put("skin.slim", h.slim ? 1L : 0L);
        c.put("grid.tw", (long) h.tw);
        c.put("grid.th", (long) h.th);
        c.put("grid.unit", (long) h.unit);
        c.put("grid.torsoRows", (long) h.torsoRows);
        c.put("grid.pin", (long) h.pin);
        c.put("grid.c", (long) h.c);
        c.put("grid.r", (long) h.r);
        c.put("grid.nr", (long) h.nr);
        c.put("grid.kt", (long) h.kt);
        c.put("sign", (long) h.sign);

        // --- карты ---------------------------------------------------------
        long[] tv = new long[256];
        // Histogram over all 256 unsigned byte values, of which only five are reported.
        for (byte b : m.tiers) tv[b & 0xFF]++;
        c.put("maps.tiers.t0.px", tv[0]);
        c.put("maps.tiers.t1.px", tv[1]);
        c.put("maps.tiers.t2.px", tv[2]);
        c.put("maps.tiers.hair.px", tv[PresetFormat.TIER_HAIR]);
        c.put("maps.tiers.none.px", tv[PresetFormat.TIER_NONE]);
        c.put("maps.strands.px", nonZero(m.strands));
        c.put("maps.leg.px", nonZero(m.leg));
        // Counts pixels with an assigned ribbon, meaning any value other than -1.
        c.put("maps.ownerBase.px", atLeastZero(m.ownerBase));
        c.put("maps.n1Base.px", atLeastZero(m.n1Base));
        c.put("maps.n2Base.px", atLeastZero(m.n2Base));
        c.put("maps.ownerOver.px", atLeastZero(m.ownerOver));
        c.put("maps.n1Over.px", atLeastZero(m.n1Over));
        c.put("maps.n2Over.px", atLeastZero(m.n2Over));

        // --- ткань по ярусам владельца -------------------------------------
        int kt = h.kt;
        int per = h.nr * h.c;
        // Quads per tier is r*c, one row fewer than the nr*c nodes. With r 22 and c 48 that is
        // 1056 quads against 1104 nodes.
        int qpt = h.r * h.c;
        long[] alive = new long[kt];
        long[] free = new long[kt];
        long[] quads = new long[kt];
        long[] links = new long[kt];
        long[] struct = new long[kt];
        for (int i = 0; i < cl.n; i++) {
            // The per > 0 guard avoids division by zero, and nodes beyond kt*per are left
            // uncounted.
            int k = per > 0 ? i / per : -1;
            if (k < 0 || k >= kt) continue;
            if ((cl.flags[i] & PresetFormat.CLOTH_ALIVE) != 0) alive[k]++;
            if ((cl.flags[i] & PresetFormat.CLOTH_FREE) != 0) free[k]++;
        }
        // Only bits below quadBitCount are counted, and each set bit's tier is q/qpt.
        for (int q = 0; q < cl.quadBitCount; q++) {
            if ((cl.quadBits[q >>> 6] >>> (q & 63) & 1L) == 0) continue;
            int k = qpt > 0 ? q / qpt : -1;
            if (k >= 0 && k < kt) quads[k]++;
        }
        for (int q = 0; q < cl.links; q++) {
            // A link is assigned to the tier of its ca endpoint.
            int k = per > 0 ? cl.ca[q] / per : -1;
            if (k < 0 || k >= kt) continue;
            links[k]++;
            if (cl.ct[q] != 0) struct[k]++;
        }
        c.put("cloth.nodes", (long) cl.n);
        c.put("cloth.alive", sum(alive));
        for (int k = 0; k < kt; k++) c.put("cloth.alive.t" + k, alive[k]);
        c.put("cloth.free", sum(free));
        for (int k = 0; k < kt; k++) c.put("cloth.free.t" + k, free[k]);
        // Pinned tier-0 nodes are those alive but not free.
        c.put("cloth.pinned.t0", kt > 0 ? alive[0] - free[0] : 0L);
        c.put("cloth.quads", sum(quads));
        for (int k = 0; k < kt; k++) c.put("cloth.quads.t" + k, quads[k]);
        c.put("cloth.links", (long) cl.links);
        for (int k = 0; k < kt; k++) c.put("cloth.links.t" + k, links[k]);
        c.put("cloth.links.struct", sum(struct));
        for (int k = 0; k < kt; k++) c.put("cloth.links.struct.t" + k, struct[k]);
        // Negative entries are skipped; if every entry is -1, min stays Long.MAX_VALUE and max
        // stays Long.MIN_VALUE.
        long tmin = Long.MAX_VALUE;
        long tmax = Long.MIN_VALUE;
        for (short v : cl.topk) {
            if (v < 0) continue;
            tmin = Math.min(tmin, v);
            tmax = Math.max(tmax, v);
        }
        c.put("cloth.topk.min", tmin);
        c.put("cloth.topk.max", tmax);

        // --- волосы -------------------------------------------------------
        c.put("hair.nodes", (long) hr.n);
        c.put("hair.free", flagged(hr.flags, PresetFormat.HAIR_FREE));
        c.put("hair.headfull", flagged(hr.flags, PresetFormat.HAIR_HEADFULL));
        c.put("hair.project", flagged(hr.flags, PresetFormat.HAIR_PROJECT));
        // One bucket per entry in GROUP_NAMES; group values past the end are dropped.
        long[] g = new long[PresetFormat.GROUP_NAMES.length];
        for (byte b : hr.group) {
            int k = b & 0xFF;
            if (k < g.length) g[k]++;
        }
        for (int k = 0; k < PresetFormat.GROUP_NAMES.length; k++) {
            c.put("hair.group." + PresetFormat.GROUP_NAMES[k], g[k]);
        }
        c.put("hair.links", (long) hr.links);
        long[] kinds = new long[PresetFormat.KIND_NAMES.length];
        for (int q = 0; q < hr.links; q++) {
            int k = hr.kind[q] & 0xFF;
            if (k < kinds.length) kinds[k]++;
        }
        for (int k = 0; k < PresetFormat.KIND_NAMES.length; k++) {
            c.put("hair.links." + PresetFormat.KIND_NAMES[k], kinds[k]);
        }
        long anchorLinks = 0;
        long zeroRest = 0;
        for (int q = 0; q < hr.links; q++) {
            int a = hr.la[q];
            int b = hr.lb[q];
            // A link counts as an anchor link if either in-range endpoint carries the ANCHOR flag.
            boolean anchor = (a >= 0 && a < hr.n && (hr.flags[a] & PresetFormat.HAIR_ANCHOR) != 0)
                    || (b >= 0 && b < hr.n && (hr.flags[b] & PresetFormat.HAIR_ANCHOR) != 0);
            if (anchor) anchorLinks++;
            // Only an exact 0 rest length counts.
            if (hr.lcr[q] == 0f) zeroRest++;
        }
        c.put("hair.links.anchor", anchorLinks);
        c.put("hair.links.zeroRest", zeroRest);

        // --- риббоны -------------------------------------------------------
        long base = 0, over = 0, rowsBase = 0, rowsOver = 0, quadsR = 0, reversed = 0;
        // Ribbons with a src other than BASE or OVER add to neither source count, but still add to
        // quads and reversed.
        for (int r = 0; r < rb.locks; r++) {
            int src = rb.src[r] & 0xFF;
            if (src == PresetFormat.SRC_BASE) { base++; rowsBase += rb.rowCount[r]; }
            else if (src == PresetFormat.SRC_OVER) { over++; rowsOver += rb.rowCount[r]; }
            // A ribbon with k rows forms k-1 quads, so 3 rows give 2.
            quadsR += rb.rowCount[r] - 1;
            for (int k = 0; k + 1 < rb.rowCount[r]; k++) {
                int j = rb.rowStart[r] + k;
                // Counts consecutive rows within a ribbon whose line decreases.
                if (j >= 0 && j + 1 < rb.rows && rb.line[j + 1] < rb.line[j]) reversed++;
            }
        }
        c.put("ribbons", (long) rb.locks);
        c.put("ribbons.base", base);
        c.put("ribbons.over", over);
        c.put("ribbons.rows", (long) rb.rows);
        c.put("ribbons.rows.base", rowsBase);
        c.put("ribbons.rows.over", rowsOver);
        c.put("ribbons.rows.ext", flagged(rb.rowFlags, PresetFormat.ROW_EXT));
        c.put("ribbons.rows.shared", flagged(rb.rowFlags, PresetFormat.ROW_SHARED));
        c.put("ribbons.quads", quadsR);
        c.put("ribbons.intervals.halfTexelV", flagged(rb.rowFlags, PresetFormat.ROW_HALF_TEXEL_V));
        c.put("ribbons.intervals.reversed", reversed);

        // --- глаза, ретушь, атлас ------------------------------------------
        c.put("eyes", (long) p.eyes.length);
        long lerp = 0, copy = 0;
        // Ops of any other kind are counted in neither total.
        for (RetouchOp o : p.retouch) {
            if (o.op == RetouchOp.LERP_HALF_EVEN) lerp++;
            else if (o.op == RetouchOp.COPY) copy++;
        }
        c.put("retouch.lerp", lerp);
        c.put("retouch.copy", copy);
        c.put("atlas.w", (long) at.width);
        c.put("atlas.h", (long) at.height);
        c.put("atlas.gutter", (long) at.gutter);
        return c;
    }

    // --- мелочи ----------------------------------------------------------

    private static boolean isMd5(String s) {
        // Accepts only lowercase hex, so an uppercase digest fails.
        if (s == null || s.length() != 32) return false;
        for (int i = 0; i < 32; i++) {
            char ch = s.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) return false;
        }
        return true;
    }

    /**
     * Exact float equality, so the stored value must be the float nearest each literal.
     */
    private static boolean isEdge(float v) {
        return v == 0.4f || v == 0.6f || v == 0.8f || v == 1f;
    }

    /**
     * Returns the first NaN or infinite index, or -1 when every value is finite.
     */
    private static int firstNotFinite(float[] a) {
        for (int i = 0; i < a.length; i++) {
            if (Float.isNaN(a[i]) || Float.isInfinite(a[i])) return i;
        }
        return -1;
    }

    private static long nonZero(byte[] a) {
        long s = 0;
        for (byte b : a) if (b != 0) s++;
        return s;
    }

    private static long atLeastZero(short[] a) {
        long s = 0;
        for (short v : a) if (v >= 0) s++;
        return s;
    }

    /**
     * Counts entries with any bit of the mask set.
     */
    private static long flagged(byte[] a, int bit) {
        long s = 0;
        for (byte b : a) if ((b & bit) != 0) s++;
        return s;
    }

    private static long sum(long[] a) {
        long s = 0;
        for (long v : a) s += v;
        return s;
    }

    /** Предел числа собираемых нарушений. */
    private static final int MAX_VIOLATIONS = 400;

    /**
     * Relative tolerance for ks against √kf, used by both the cloth and hair checks; RN_EPS bounds
     * the unit-normal length and UX_EPS the horizontal cell slack.
     */
    private static final double KS_EPS = 1e-6;
    private static final double RN_EPS = 1e-4;
    private static final double UX_EPS = 1e-4;

    /**
     * One violation: the section tag and the message text that starts with the rule number.
     */
    private static final class Violation {
        final String tag;
        final String text;

        Violation(String tag, String text) {
            this.tag = tag;
            this.text = text;
        }
    }

    /**
     * Accumulator that collect creates fresh for each call; add silently drops anything past
     * MAX_VIOLATIONS.
     */
    private static final class Ctx {
        final List<Violation> out = new ArrayList<>();

        void add(String tag, String text) {
            if (out.size() < MAX_VIOLATIONS) out.add(new Violation(tag, text));
        }
    }

    /**
     * An atlas reserve with a label for overlap messages; x and y are the top-left corner, and w
     * and h the size in atlas pixels.
     */
    private static final class Rect {
        final String name;
        final int x;
        final int y;
        final int w;
        final int h;

        Rect(String name, int x, int y, int w, int h) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }
}
