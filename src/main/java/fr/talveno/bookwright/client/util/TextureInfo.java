package fr.talveno.bookwright.client.util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Cached natural size (width, height) of texture resources, read straight from the PNG
 *  header (IHDR) off the resource manager. */
public final class TextureInfo {
    /**
     * Caches per location, including failures, until clear(). Lookups are safe from several
     * threads.
     */
    private static final Map<ResourceLocation, int[]> SIZES = new ConcurrentHashMap<>();
    /**
     * Shared array returned to callers, who must not modify it.
     */
    private static final int[] MISSING = {0, 0};

    private TextureInfo() {}

    /** Drops the cache (resources reload and the same location may point at other content). */
    public static void clear() {
        SIZES.clear();
    }

    /** {width, height} of the texture resource, or {0, 0} when missing/unreadable. */
    public static int[] size(ResourceLocation rl) {
        return SIZES.computeIfAbsent(rl, TextureInfo::read);
    }

    /** True when the resource exists and has a readable PNG header. */
    public static boolean exists(ResourceLocation rl) {
        // MISSING has width 0, so only a successfully read header counts.
        return size(rl)[0] > 0;
    }

    private static int[] read(ResourceLocation rl) {
        try {
            Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(rl);
            if (res.isEmpty()) return MISSING;
            try (InputStream in = res.get().m_215507_(); DataInputStream data = new DataInputStream(in)) {
                // After the 8-byte signature and the IHDR length and type, width and height follow
                // at offsets 16 and 20. They are read big-endian, matching the PNG layout.
                byte[] header = new byte[16]; // 8 PNG signature + 4 length + 4 "IHDR"
                data.readFully(header);
                int w = data.readInt();
                int h = data.readInt();
                // Sizes outside 1..16383 are treated as unreadable.
                return (w > 0 && h > 0 && w < 16384 && h < 16384) ? new int[] {w, h} : MISSING;
            }
        } catch (Exception e) {
            // Any failure, including a file shorter than 24 bytes, yields MISSING, and that result
            // is cached too.
            return MISSING;
        }
    }
}
