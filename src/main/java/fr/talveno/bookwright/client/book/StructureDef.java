/*
 * Builds a block list and view settings for a structure preview, either from inline JSON or from
 * structure NBT. fromJson reads view overrides first. It then either loads NBT through the
 * caller's loader, or decodes a character palette and layered rows, where each row index becomes
 * z, each character index becomes x and each layer becomes y. sizeX/Y/Z are grown as blocks are
 * placed, so they end as the bounding extent. Problems do not throw: the first message is stored
 * in error, and a partial structure is still returned.
 */
package fr.talveno.bookwright.client.book;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.talveno.bookwright.client.util.BlockSpec;
import fr.talveno.bookwright.client.util.Colors;
import fr.talveno.bookwright.client.util.J;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A loaded structure: an ordered block list plus view defaults.
 * Sources: inline palette/layers or a structure {@code .nbt} file.
 */
public final class StructureDef {
    public final ResourceLocation id;
    public String title;
    /**
     * Bounding extent in blocks. The JSON path grows these from coordinates; the NBT path starts
     * from the declared size when present.
     */
    public int sizeX, sizeY, sizeZ;
    /**
     * Only non-skipped blocks, in the order they were read. Padding cells and skipped NBT states
     * never appear here.
     */
    public final List<Placed> blocks = new ArrayList<>();
    public final List<Annotation> annotations = new ArrayList<>();

    /** Default view. */
    public float yaw = 35f;
    public float pitch = 28f;
    public float zoom = 1f;
    public int viewHeight = 170;
    public boolean autoRotate = true;
    public boolean showMaterials = true;
    public boolean showLayers = true;

    /** Null when the structure parsed cleanly. */
    public String error;

    public StructureDef(ResourceLocation id) {
        this.id = id;
        this.title = id.m_135815_();
    }

    public record Placed(BlockPos pos, BlockSpec block) {}
    public record Annotation(BlockPos pos, String text, int color) {}

    /** A single block wrapped as a structure. */
    public static StructureDef single(BlockSpec spec) {
        // A one-block preview at the origin with a 1×1×1 extent. Materials and layer controls are
        // turned off, and the view is shorter than the default 170.
        StructureDef s = new StructureDef(new ResourceLocation("bookwright", "single"));
        s.sizeX = s.sizeY = s.sizeZ = 1;
        s.blocks.add(new Placed(BlockPos.f_121853_, spec));
        s.showMaterials = false;
        s.showLayers = false;
        s.viewHeight = 80;
        return s;
    }

    public static StructureDef fromJson(ResourceLocation id, JsonObject o,
                                        Function<ResourceLocation, CompoundTag> nbtLoader) {
        StructureDef s = new StructureDef(id);
        s.title = J.str(o, "title", id.m_135815_());
        // View keys may sit in a nested "view" object or directly on the root when there is no
        // such object.
        JsonObject view = J.obj(o, "view");
        if (view == null) view = o;
        s.yaw = J.number(view, "yaw", s.yaw);
        s.pitch = J.number(view, "pitch", s.pitch);
        s.zoom = J.number(view, "zoom", s.zoom);
        s.viewHeight = J.integer(view, "height", s.viewHeight);
        s.autoRotate = J.bool(view, "auto_rotate", s.autoRotate);
        s.showMaterials = J.bool(view, "materials", s.showMaterials);
        s.showLayers = J.bool(view, "layers_buttons", s.showLayers);

        String nbt = J.str(o, "nbt", null);
        if (nbt != null) {
            ResourceLocation nbtId = ResourceLocation.m_135820_(nbt);
            // The loader is only consulted when the id parses. A null from it records an error and
            // leaves blocks empty, but annotations are still read below.
            CompoundTag tag = nbtId == null ? null : nbtLoader.apply(nbtId);
            if (tag == null) {
                s.error = "Cannot read structure NBT " + nbt;
            } else {
                s.loadNbt(tag);
            }
        } else {
            Map<Character, BlockSpec> palette = new HashMap<>();
            palette.put(' ', BlockSpec.of(Blocks.f_50016_.m_49966_()));
            palette.put('.', BlockSpec.of(Blocks.f_50016_.m_49966_()));
            palette.put('_', BlockSpec.of(Blocks.f_50016_.m_49966_()));
            JsonObject pal = J.obj(o, "palette");
            if (pal != null) {
                for (Map.Entry<String, JsonElement> e : pal.entrySet()) {
                    // Only the first character of each key is used, so "ab" defines 'a'. Keys
                    // sharing a first character replace one another.
                    if (e.getKey().isEmpty()) continue;
                    String spec;
                    // An array value becomes a bracketed, comma-joined spec string. An object
                    // value uses its "block" field. Any other value is taken as a plain string.
                    if (e.getValue().isJsonArray())
                        spec = "[" + String.join(", ", J.strings(e.getValue())) + "]";
                    else if (e.getValue().isJsonObject())
                        spec = J.str(e.getValue().getAsJsonObject(), "block", "minecraft:air");
                    else
                        spec = e.getValue().getAsString();
                    BlockSpec parsed = BlockSpec.parse(spec);
                    // A palette entry with an error is still registered, and only the first error
                    // in the whole structure is kept.
                    if (parsed.error() != null && s.error == null) s.error = parsed.error();
                    palette.put(e.getKey().charAt(0), parsed);
                }
            }
            JsonArray layers = J.arr(o, "layers");
            if (layers == null) {
                // Returns before annotations are parsed, so this structure has no blocks and no
                // annotations.
                s.error = "Structure has neither 'layers' nor 'nbt'";
                return s;
            }
            // Only the exact string "top_down" reverses the order. With 3 layers it maps li=0 to
            // y=2 and li=2 to y=0; any other value keeps y equal to li.
            boolean topDown = "top_down".equals(J.str(o, "layer_order", "bottom_up"));
            int layerCount = layers.size();
            for (int li = 0; li < layerCount; li++) {
                JsonElement layer = layers.get(li);
                // A non-array layer is skipped but still uses up its y level. That leaves an empty
                // slice, and sizeY is not raised for it here.
                if (!layer.isJsonArray()) continue;
                int y = topDown ? layerCount - 1 - li : li;
                List<String> rows = J.strings(layer);
                for (int z = 0; z < rows.size(); z++) {
                    String row = rows.get(z);
                    for (int x = 0; x < row.length(); x++) {
                        char c = row.charAt(x);
                        BlockSpec block = palette.get(c);
                        if (block == null) {
                            // Cells with no palette entry are skipped without growing the extent.
                            // Only the first unknown character is reported.
                            if (s.error == null) s.error = "Unknown palette character '" + c + "'";
                            continue;
                        }
                        if ((c == ' ' || c == '.' || c == '_') && block.isAir()) {
                            // Air padding extends the footprint but places no block.
                            s.sizeX = Math.max(s.sizeX, x + 1);
                            s.sizeZ = Math.max(s.sizeZ, z + 1);
                            continue;
                        }
                        s.blocks.add(new Placed(new BlockPos(x, y, z), block));
                        s.sizeX = Math.max(s.sizeX, x + 1);
                        s.sizeZ = Math.max(s.sizeZ, z + 1);
                    }
                }
                // Grows per array layer even when it places nothing. For example, three bottom_up
                // layers give sizeY 3 even if the top one is all padding.
                s.sizeY = Math.max(s.sizeY, y + 1);
            }
        }

        // Each annotation needs an object with a "pos" array of at least three values, read as x,
        // y, z. Text defaults to empty and colour to a fixed default value.
        JsonArray notes = J.arr(o, "annotations");
        if (notes != null) {
            for (JsonElement e : notes) {
                if (!e.isJsonObject()) continue;
                JsonObject a = e.getAsJsonObject();
                JsonArray pos = J.arr(a, "pos");
                if (pos == null || pos.size() < 3) continue;
                s.annotations.add(new Annotation(
                        new BlockPos(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt()),
                        J.str(a, "text", ""),
                        Colors.parse(J.str(a, "color", null), 0xFFFFD84A)));
            }
        }
        return s;
    }

    /**
     * No view overrides are applied here, so the preview keeps the field defaults.
     */
    public static StructureDef fromNbt(ResourceLocation id, CompoundTag tag) {
        StructureDef s = new StructureDef(id);
        s.loadNbt(tag);
        return s;
    }

    // NBT tag type ids: 3 = int, 9 = list, 10 = compound
    private void loadNbt(CompoundTag tag) {
        // The declared size is taken only when it has exactly three ints. Block positions below
        // can still enlarge it.
        ListTag size = tag.m_128437_("size", 3);
        if (size.size() == 3) {
            sizeX = size.m_128763_(0);
            sizeY = size.m_128763_(1);
            sizeZ = size.m_128763_(2);
        }
        // Uses a top-level "palette" when present. Otherwise it takes the first list inside
        // "palettes", or an empty list when there is none, which makes every block index out of
        // range.
        ListTag palette = tag.m_128425_("palette", 9)
                ? tag.m_128437_("palette", 10)
                : tag.m_128437_("palettes", 9).isEmpty()
                    ? new ListTag() : tag.m_128437_("palettes", 9).m_128744_(0);
        // Parallel to the palette list: a block's "state" value indexes into it.
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            states.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), palette.m_128728_(i)));
        }
        ListTag list = tag.m_128437_("blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            int index = b.m_128451_("state");
            // Out-of-range state indices are ignored rather than failing the load.
            if (index < 0 || index >= states.size()) continue;
            BlockState state = states.get(index);
            // States for which m_60795_() holds, or that are Blocks.f_50454_, are not placed and
            // do not grow the extent.
            if (state.m_60795_() || state.m_60713_(Blocks.f_50454_)) continue;
            ListTag pos = b.m_128437_("pos", 3);
            // Positions must have exactly three ints; anything else drops the block.
            if (pos.size() != 3) continue;
            BlockPos p = new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2));
            blocks.add(new Placed(p, BlockSpec.of(state)));
            sizeX = Math.max(sizeX, p.m_123341_() + 1);
            sizeY = Math.max(sizeY, p.m_123342_() + 1);
            sizeZ = Math.max(sizeZ, p.m_123343_() + 1);
        }
    }
}
