package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.api.client.RecipeHelper;
import fr.talveno.bookwright.api.client.RecipeRenderer;
import fr.talveno.bookwright.client.Extensions;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.ItemSpec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;

/**
 * A crafting-family recipe card.
 *
 * <p>Recipes are selected by exact id, by the item they
 * <em>produce</em> or by the items they <em>use</em>, optionally narrowed
 * to one recipe type. When several recipes match, the card cycles
 * through them.</p>
 *
 * <p>The body is drawn in one of four ways, best first:</p>
 * <ol>
 *   <li>a {@code RecipeRenderer} registered for the type;</li>
 *   <li>a data-described {@code RecipeLayout};</li>
 *   <li>a built-in template for the vanilla families;</li>
 *   <li>a generic inputs-to-result strip as the last resort.</li>
 * </ol>
 */
public class RecipeElement implements BookElement {

    private static final int TITLE_H = 14;

    /**
     * Cached {@link Ingredient} fields per smithing recipe class,
     * discovered by reflection once per class.
     */
    private static final java.util.Map<Class<?>, List<java.lang.reflect.Field>>
            SMITHING_FIELDS = new java.util.concurrent.ConcurrentHashMap<>();

    private final List<String> ids;
    private final ItemSpec producing;
    private final ItemSpec using;
    private final ResourceLocation typeFilter;
    private final String title;
    private final int limit;

    private List<Recipe<?>> resolved;
    private Object resolvedFor;
    private int resolvedEpoch = -1;
    private int index;

    public RecipeElement(List<String> ids, ItemSpec producing, ItemSpec using,
                         ResourceLocation typeFilter, String title, int limit) {
        this.ids = ids;
        this.producing = producing;
        this.using = using;
        this.typeFilter = typeFilter;
        this.title = title;
        // Zero or a negative limit means the default of 64.
        this.limit = limit <= 0 ? 64 : limit;
    }

    // -- resolution ------------------------------------------------------------

    /** The registries the recipes will be rendered against. */
    private static RegistryAccess access() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? RegistryAccess.f_243945_ : mc.f_91073_.m_9598_();
    }

    private static RecipeManager manager() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) return mc.f_91073_.m_7465_();
        // Without a level, fall back to the connection's manager if there is one.
        return mc.m_91403_() == null ? null : mc.m_91403_().m_105141_();
    }

    /** Recipes from the live manager, cached per manager and reload epoch. */
    private List<Recipe<?>> recipes() {
        RecipeManager rm = manager();
        // With no manager the list is empty, and render shows the no-world message rather than
        // "missing".
        if (rm == null) return List.of();
        // The cache is matched on the manager's identity (==), so a new manager instance forces a
        // rebuild even if its contents are equal.
        if (resolved != null && resolvedFor == rm && resolvedEpoch == ItemSpec.epoch()) return resolved;

        List<Recipe<?>> out = new ArrayList<>();
        for (String id : ids) {
            // A bare id gets the "minecraft" namespace: "stick" becomes "minecraft:stick". If it
            // names no recipe, the id text is parsed as an item spec and its producing recipes are
            // used instead.
            ResourceLocation rl = ResourceLocation.m_135820_(id.contains(":") ? id : "minecraft:" + id);
            if (rl == null) continue;
            Optional<? extends Recipe<?>> direct = rm.m_44043_(rl);
            if (direct.isPresent()) out.add(direct.get());
            else out.addAll(producing(rm, ItemSpec.parse(id)));
        }
        // Matches by id come first, then producing, then using; the type filter applies to all
        // three.
        if (producing != null) out.addAll(producing(rm, producing));
        if (using != null) {
            List<ItemStack> stacks = using.stacks();
            for (Recipe<?> r : sorted(rm))
                if (usesAny(r, stacks)) out.add(r);
        }
        if (typeFilter != null)
            out.removeIf(recipe -> !typeFilter.equals(typeId(recipe)));

        List<Recipe<?>> unique = new ArrayList<>();
        for (Recipe<?> r : out)
            if (!unique.contains(r) && unique.size() < limit) unique.add(r);
        resolved = unique;
        // The cache is keyed on both the manager instance and the item-spec epoch.
        resolvedFor = rm;
        resolvedEpoch = ItemSpec.epoch();
        // Re-clamp the carousel position whenever the list is rebuilt, so a shrinking list never
        // leaves it out of range. With index 4 and three recipes it becomes 2; an empty list gives
        // 0.
        index = Math.min(index, Math.max(0, unique.size() - 1));
        return unique;
    }

    /** Stable order — carousels must not reshuffle between frames. */
    private static List<Recipe<?>> sorted(RecipeManager rm) {
        List<Recipe<?>> all = new ArrayList<>(rm.m_44051_());
        // Recipes sort by the typeOrder rank, then by id text. Each call copies the manager's full
        // list.
        all.sort(Comparator.comparing((Recipe<?> r) -> typeOrder(r))
                .thenComparing(r -> r.m_6423_().toString()));
        return all;
    }

    /**
     * Ranks 0 to 2 group the vanilla families; every other type sorts after them in rank 3.
     */
    private static int typeOrder(Recipe<?> r) {
        RecipeType<?> t = r.m_6671_();
        if (t == RecipeType.f_44107_) return 0;
        if (t == RecipeType.f_44108_ || t == RecipeType.f_44109_
                || t == RecipeType.f_44110_ || t == RecipeType.f_44111_) return 1;
        if (t == RecipeType.f_44112_ || t == RecipeType.f_44113_) return 2;
        return 3;
    }

    /** Recipes whose result matches {@code spec}. */
    private static List<Recipe<?>> producing(RecipeManager rm, ItemSpec spec) {
        List<Recipe<?>> out = new ArrayList<>();
        if (spec == null || spec.isEmpty()) return out;
        RegistryAccess ra = access();
        for (Recipe<?> r : sorted(rm)) {
            ItemStack result;
            try {
                // A recipe that fails to report its result is skipped
                // rather than allowed to abort the scan.
                result = r.m_8043_(ra);
            } catch (Exception e) {
                continue;
            }
            // Recipes with an empty result never match a producing spec.
            if (result != null && !result.m_41619_() && spec.matches(result)) out.add(r);
        }
        return out;
    }

    /** Whether the recipe consumes any of {@code stacks}. */
    private static boolean usesAny(Recipe<?> r, List<ItemStack> stacks) {
        for (Ingredient ing : inputs(r))
            for (ItemStack s : stacks)
                // Empty ingredients are skipped before testing.
                if (!ing.m_43947_() && ing.test(s)) return true;
        return false;
    }

    private static ResourceLocation typeId(Recipe<?> r) {
        return BuiltInRegistries.f_256990_.m_7981_(r.m_6671_());
    }

    // -- layout ------------------------------------------------------------------

    /** Ingredients in the slots the recipe actually uses. */
    private static List<Ingredient> inputs(Recipe<?> r) {
        // Smithing recipes are read through their Ingredient fields first.
        if (r instanceof SmithingRecipe) {
            List<Ingredient> s = smithing(r);
            if (!s.isEmpty()) return s;
        }
        // Everything else goes through getIngredients().
        try {
            NonNullList<Ingredient> list = r.m_7527_();
            return list == null ? List.of() : list;
        } catch (Exception e) {
            // A recipe that throws shows no inputs instead of aborting the page.
            return List.of();
        }
    }

    /** The {@code Ingredient} fields of a smithing recipe. */
    private static List<Ingredient> smithing(Recipe<?> r) {
        // Fields are found once per recipe class, from the class itself up through its
        // superclasses. Static fields are excluded.
        List<java.lang.reflect.Field> fields = SMITHING_FIELDS.computeIfAbsent(r.getClass(), cls -> {
            List<java.lang.reflect.Field> found = new ArrayList<>();
            // Walk up the class hierarchy to include inherited fields.
            for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
                for (java.lang.reflect.Field field : k.getDeclaredFields()) {
                    if (field.getType() == Ingredient.class && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        try {
                            field.setAccessible(true);
                            found.add(field);
                        } catch (Exception ignored) {
                            // Inaccessible fields are skipped.
                        }
                    }
                }
            }
            return found;
        });
        List<Ingredient> out = new ArrayList<>();
        for (java.lang.reflect.Field f : fields) {
            try {
                out.add((Ingredient) f.get(r));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private static ItemStack result(Recipe<?> r) {
        try {
            // A recipe that throws here shows an empty result.
            ItemStack s = r.m_8043_(access());
            return s == null ? ItemStack.f_41583_ : s;
        } catch (Exception e) {
            return ItemStack.f_41583_;
        }
    }

    // -- geometry ----------------------------------------------------------------

    /** Which body drawer will handle a recipe — decides every size below. */
    private enum Kind { API, LAYOUT, CRAFTING, COOKING, STONECUTTING, SMITHING, GENERIC }

    private static Kind kind(Recipe<?> r) {
        // Order matters. A registered renderer overrides a data layout, and both override the
        // built-in templates for the vanilla families.
        if (Extensions.recipeRenderer(r, typeId(r)) != null) return Kind.API;
        if (BookRegistry.recipeLayout(typeId(r)) != null) return Kind.LAYOUT;
        if (r instanceof CraftingRecipe) return Kind.CRAFTING;
        if (r instanceof AbstractCookingRecipe) return Kind.COOKING;
        if (r instanceof StonecutterRecipe) return Kind.STONECUTTING;
        if (r instanceof SmithingRecipe) return Kind.SMITHING;
        return Kind.GENERIC;
    }

    /** Generic columns for a recipe with no better template. */
    private static int genericColumns(Recipe<?> r) {
        // No inputs still gives one column, so the arrow and result keep a position.
        return Math.max(1, Math.min(3, inputs(r).size()));
    }

    /** Natural body width for a recipe, before any squeezing by the page. */
    private static int bodyWidth(Recipe<?> r) {
        return switch (kind(r)) {
            // Widths are margin + input area + gap + 28 px arrow + gap + 18 px result + margin.
            // Crafting is 122, cooking 136 (the 46 is the time/xp text column), stonecutting 86
            // and smithing 126.
            case CRAFTING -> 4 + 54 + 8 + 28 + 6 + 18 + 4;
            case COOKING -> 4 + 18 + 8 + 28 + 6 + 18 + 8 + 46;
            case STONECUTTING -> 4 + 18 + 8 + 28 + 6 + 18 + 4;
            case SMITHING -> 4 + 3 * 18 + 4 + 8 + 28 + 6 + 18 + 4;
            case LAYOUT -> BookRegistry.recipeLayout(typeId(r)).width;
            // Contributes 0 + 8 to cardWidth, so a delegated recipe never widens the card past its
            // 150 minimum.
            case API -> 0; // delegated; the renderer gets the full card width
            case GENERIC -> 4 + genericColumns(r) * 18 + 8 + 28 + 6 + 18 + 4;
        };
    }

    private static int bodyHeight(Recipe<?> r, int width) {
        return switch (kind(r)) {
            case CRAFTING -> 4 + 54 + 4;
            case COOKING -> 4 + 18 + 26;
            case STONECUTTING, SMITHING -> 4 + 18 + 6;
            case LAYOUT -> BookRegistry.recipeLayout(typeId(r)).height;
            case API -> Extensions.recipeRenderer(r, typeId(r)).height(r, width);
            // Rows are the input count divided by 3, rounded up, with at least one row. For
            // example, 7 inputs give 3 rows and 3 * 18 + 10 = 64.
            case GENERIC -> Math.max(1, (inputs(r).size() + 2) / 3) * 18 + 10;
        };
    }

    /** The card is as wide as its widest recipe, never wider than the page. */
    private int cardWidth(int width) {
        // Each body gets 8 px of card padding. For a crafting body, 122 + 8 = 130, so the 150
        // minimum applies; the page width caps it.
        int natural = 150;
        for (Recipe<?> r : recipes()) natural = Math.max(natural, bodyWidth(r) + 8);
        return Math.min(width, natural);
    }

    // -- rendering ---------------------------------------------------------------

    @Override
    public int height(PageContext ctx, int width) {
        List<Recipe<?>> list = recipes();
        if (list.isEmpty()) return 24;
        // One pixel of border on each side.
        int inner = cardWidth(width) - 2;
        int h = 0;
        for (Recipe<?> r : list) h = Math.max(h, bodyHeight(r, inner));
        // Header, tallest body, a small gap and the bottom margin.
        return TITLE_H + h + 2 + 6;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        List<Recipe<?>> list = recipes();
        if (list.isEmpty()) {
            Component msg = manager() == null
                    ? Component.m_237115_("bookwright.recipe.no_world")
                    : Component.m_237110_("bookwright.recipe.missing", describe());
            int h = 18;
            g.m_280509_(x, y, x + width, y + h, ctx.color("panel"));
            Ui.border(g, x, y, width, h, ctx.color("panel_border"));
            g.m_280056_(ctx.font(), Ui.ellipsize(ctx.font(), msg.getString(), width - 10),
                    x + 5, y + 5, ctx.color("text_muted"), false);
            return;
        }

        // Clamped again in case the index was changed outside recipes().
        Recipe<?> recipe = list.get(Math.min(index, list.size() - 1));
        int cw = cardWidth(width);
        int cx = x + (width - cw) / 2;
        // Panel height excludes the bottom margin that height() reserves.
        int h = height(ctx, width) - 6;

        g.m_280509_(cx, y, cx + cw, y + h, ctx.color("panel"));
        Ui.border(g, cx, y, cw, h, ctx.color("panel_border"));
        // A header strip separates the recipe's name from its ingredients.
        g.m_280509_(cx + 1, y + 1, cx + cw - 1, y + TITLE_H, ctx.color("panel_header"));

        // Header: catalyst swatch + family title, with a carousel in the
        // corner. The label is clipped so it does not run into the arrows.
        ItemStack catalyst = catalyst(recipe);
        int tx = cx + 4;
        if (!catalyst.m_41619_()) {
            Ui.item(g, catalyst, cx + 3, y + 2, 0.625F);
            // Items are 16 px, so at 0.625 scale the swatch is 10 px; the hover box matches that.
            if (Ui.inside(mouseX, mouseY, cx + 3, y + 2, 10, 10))
                ctx.hoverItem(catalyst);
            // 10 px swatch plus a 2 px gap.
            tx += 12;
        }
        String label = title != null ? title : typeTitle(recipe).getString();
        // The carousel needs 44 px: a 10 px back button at bx, the counter centred at bx + 22 and
        // a 10 px forward button at bx + 34 to bx + 44. mouseClicked hard-codes the same offsets.
        int controls = list.size() > 1 ? 44 : 0;
        // The label gets what remains after the swatch, the carousel controls and 6 px of padding.
        String shown = Ui.ellipsize(ctx.font(), label, cw - (tx - cx) - controls - 6);
        g.m_280056_(ctx.font(), shown, tx, y + 3, ctx.color("panel_title"), false);
        // The clipped tail still has to be readable somewhere.
        if (Ui.inside(mouseX, mouseY, tx, y + 1, ctx.font().m_92895_(shown), 12))
            ctx.hoverText(List.of(
                    Component.m_237113_(label),
                    Component.m_237113_(recipe.m_6423_().toString())
                            .m_130938_(s -> s.m_178520_(0x808080))));

        if (list.size() > 1) {
            int bx = cx + cw - controls - 2;
            Ui.button(ctx, g, bx, y + 2, 10, 10, Component.m_237113_("‹"), true, false, mouseX, mouseY);
            String count = (index + 1) + "/" + list.size();
            g.m_280137_(ctx.font(), count, bx + 22,
                    y + 3, ctx.color("text_muted"));
            Ui.button(ctx, g, bx + 34, y + 2, 10, 10, Component.m_237113_("›"), true, false, mouseX, mouseY);
        }

        int bodyY = y + TITLE_H + 1;
        int inner = cw - 2;
        // Centre the body horizontally so a narrow recipe in a wide card
        // does not hang off the left edge.
        int bw = kind(recipe) == Kind.API ? inner : bodyWidth(recipe);
        // A narrower body is centred in the card, for example (148 - 122) / 2 = 13 px in. A body
        // wider than the card starts at the left edge instead of going negative.
        int bx = cx + 1 + Math.max(0, (inner - bw) / 2);
        renderBody(ctx, g, recipe, bx, bodyY,
                kind(recipe) == Kind.API ? inner : bw, mouseX, mouseY);
    }

    private String describe() {
        if (producing != null) return producing.raw();
        if (using != null) return using.raw();
        return String.join(", ", ids);
    }

    private void renderBody(PageContext ctx, GuiGraphics g, Recipe<?> r, int x, int y, int w, int mx, int my) {
        List<Ingredient> in = inputs(r);
        ItemStack out = result(r);

        switch (kind(r)) {
            case CRAFTING -> {
                int gw = 3;
                boolean shaped = r instanceof net.minecraftforge.common.crafting.IShapedRecipe;
                // The width is kept at least 1 so the packed index stays defined.
                if (shaped) gw = Math.max(1, ((net.minecraftforge.common.crafting.IShapedRecipe<?>) r).getRecipeWidth());
                for (int row = 0; row < 3; row++)
                    for (int col = 0; col < 3; col++) {
                        int sx = x + 5 + col * 18;
                        int sy = y + 5 + row * 18;
                        // Slots outside a shaped recipe's width stay blank.
                        int i = shaped ? (col < gw ? row * gw + col : -1) : row * 3 + col;
                        // Indices past the ingredient list, such as rows below a short recipe,
                        // draw an empty slot.
                        Ingredient ing = (i >= 0 && i < in.size()) ? in.get(i) : Ingredient.f_43901_;
                        RecipeHelper.slot(ctx, g, ing, sx, sy, mx, my);
                    }
                RecipeHelper.arrow(ctx, g, x + 4 + 54 + 8, y + 23);
                bigSlot(ctx, g, out, x + 4 + 54 + 8 + 28 + 6, y + 23, mx, my);
                // Shapeless recipes get a marker so the grid is not read as a fixed layout.
                if (!shaped) {
                    int sx = x + 4 + 54 + 10;
                    g.m_280056_(ctx.font(), "⇄", sx, y + 6, ctx.color("text_muted"), false);
                    if (Ui.inside(mx, my, sx, y + 5, 10, 10))
                        ctx.hoverText(List.of(Component.m_237115_("bookwright.recipe.shapeless")));
                }
            }
            case COOKING -> {
                AbstractCookingRecipe c = (AbstractCookingRecipe) r;
                RecipeHelper.slot(ctx, g, in.isEmpty() ? Ingredient.f_43901_ : in.get(0), x + 5, y + 5, mx, my);
                RecipeHelper.flame(ctx, g, x + 6, y + 25);
                RecipeHelper.arrow(ctx, g, x + 4 + 18 + 8, y + 14);
                bigSlot(ctx, g, out, x + 4 + 18 + 8 + 28 + 6, y + 14, mx, my);
                int tx = x + 4 + 18 + 8 + 28 + 6 + 18 + 8;
                String time = Component.m_237110_("bookwright.recipe.time",
                        formatSeconds(c.m_43753_())).getString();
                // Cooking time is always shown; experience only when there is some.
                g.m_280056_(ctx.font(), time, tx, y + 12, ctx.color("text_muted"), false);
                // Experience is drawn only when it is above zero.
                if (c.m_43750_() > 0) {
                    String xp = Component.m_237110_("bookwright.recipe.xp", formatNumber(c.m_43750_())).getString();
                    g.m_280056_(ctx.font(), xp, tx, y + 23, 0xFF80FF20, false);
                }
            }
            case STONECUTTING -> {
                RecipeHelper.slot(ctx, g, in.isEmpty() ? Ingredient.f_43901_ : in.get(0), x + 5, y + 5, mx, my);
                RecipeHelper.arrow(ctx, g, x + 4 + 18 + 8, y + 5);
                bigSlot(ctx, g, out, x + 4 + 18 + 8 + 28 + 6, y + 5, mx, my);
            }
            case SMITHING -> {
                for (int i = 0; i < 3; i++)
                    RecipeHelper.slot(ctx, g, i < in.size() ? in.get(i) : Ingredient.f_43901_,
                            x + 5 + i * 20, y + 5, mx, my);
                int ax = x + 4 + 54 + 4 + 8;
                RecipeHelper.arrow(ctx, g, ax, y + 5);
                // When the recipe reports no result, cycle through the base
                // ingredient instead.
                ItemStack shown = out;
                // Index 1 is the second Ingredient field found by reflection.
                if (shown.m_41619_() && in.size() >= 2)
                    shown = RecipeHelper.cycle(in.get(1), ctx.time());
                bigSlot(ctx, g, shown, ax + 28 + 6, y + 5, mx, my);
            }
            case LAYOUT -> {
                fr.talveno.bookwright.client.book.RecipeLayout layout =
                        BookRegistry.recipeLayout(typeId(r));
                if (layout.background != null)
                    layout.background.draw(g, x, y, layout.width, layout.height);
                // Only as many inputs are drawn as both the layout positions and the ingredient
                // list allow.
                for (int i = 0; i < layout.inputs.size() && i < in.size(); i++) {
                    int[] p = layout.inputs.get(i);
                    RecipeHelper.slot(ctx, g, in.get(i), x + p[0], y + p[1], mx, my);
                }
                // Only the first output position and the first catalyst are used.
                if (!layout.outputs.isEmpty()) {
                    int[] p = layout.outputs.get(0);
                    RecipeHelper.slot(ctx, g, out, x + p[0], y + p[1], mx, my);
                }
                if (layout.arrow != null)
                    RecipeHelper.arrow(ctx, g, x + layout.arrow[0], y + layout.arrow[1]);
                if (layout.catalystPos != null && !layout.catalysts.isEmpty())
                    RecipeHelper.slot(ctx, g, layout.catalysts.get(0).cycle(ctx.time()),
                            x + layout.catalystPos[0], y + layout.catalystPos[1], mx, my);
            }
            case API -> {
                RecipeRenderer renderer = Extensions.recipeRenderer(r, typeId(r));
                renderer.render(ctx, g, r, x, y, w, mx, my);
            }
            case GENERIC -> {
                // No template fits here, so lay out ingredients in a
                // grid and put the result after an arrow.
                int cols = genericColumns(r);
                for (int i = 0; i < in.size(); i++)
                    RecipeHelper.slot(ctx, g, in.get(i),
                            x + 5 + (i % cols) * 18, y + 5 + (i / cols) * 18, mx, my);
                int rows = Math.max(1, (in.size() + 2) / 3);
                // The arrow and result are centred on the input grid: with 3 rows they sit one row
                // (18 px) down.
                int cy = y + 5 + (rows * 18 - 18) / 2;
                int ax = x + 4 + cols * 18 + 8;
                RecipeHelper.arrow(ctx, g, ax, cy);
                bigSlot(ctx, g, out, ax + 28 + 6, cy, mx, my);
            }
        }
    }

    /** The result slot gets an accented frame — it is the reason to read the card. */
    private static void bigSlot(PageContext ctx, GuiGraphics g, ItemStack stack, int x, int y, int mx, int my) {
        // A 20 px accent square around the 16 px item, 2 px past it on every side.
        g.m_280509_(x - 2, y - 2, x + 18, y + 18, ctx.accent());
        RecipeHelper.slot(ctx, g, stack, x, y, mx, my);
    }

    /** Seconds for a tick count, trimming a redundant ".0". */
    private static String formatSeconds(int ticks) {
        // The tick count is divided by 20: 200 becomes "10" and 150 becomes "7.5".
        return formatNumber(ticks / 20.0F);
    }

    /** {@code %.1f} with a trimmed ".0" for whole values. */
    private static String formatNumber(float f) {
        // Whole values drop the decimal, so 1.0 prints as "1". Other values keep one decimal with
        // root-locale formatting, so the separator is always ".".
        return f == (int) f ? String.valueOf((int) f) : String.format(java.util.Locale.ROOT, "%.1f", f);
    }

    // -- helpers -----------------------------------------------------------------

    /** The machine a recipe is actually made on — empty when unknown. */
    private static ItemStack catalyst(Recipe<?> r) {
        RecipeType<?> t = r.m_6671_();
        if (t == RecipeType.f_44107_) return new ItemStack(net.minecraft.world.item.Items.f_41960_);
        if (t == RecipeType.f_44108_) return new ItemStack(net.minecraft.world.item.Items.f_41962_);
        if (t == RecipeType.f_44109_) return new ItemStack(net.minecraft.world.item.Items.f_42770_);
        if (t == RecipeType.f_44110_) return new ItemStack(net.minecraft.world.item.Items.f_42769_);
        if (t == RecipeType.f_44111_) return new ItemStack(net.minecraft.world.item.Items.f_42781_);
        if (t == RecipeType.f_44112_) return new ItemStack(net.minecraft.world.item.Items.f_42776_);
        if (t == RecipeType.f_44113_) return new ItemStack(net.minecraft.world.item.Items.f_42775_);
        fr.talveno.bookwright.client.book.RecipeLayout layout =
                BookRegistry.recipeLayout(typeId(r));
        if (layout != null) {
            if (layout.icon != null) return layout.icon.firstStack();
            if (!layout.catalysts.isEmpty()) return layout.catalysts.get(0).first();
        }
        return ItemStack.f_41583_;
    }

    private static Component typeTitle(Recipe<?> r) {
        RecipeType<?> t = r.m_6671_();
        fr.talveno.bookwright.client.book.RecipeLayout layout =
                BookRegistry.recipeLayout(typeId(r));
        // A layout's title wins over the built-in family titles. In catalyst(), by contrast, the
        // built-in types are checked before any layout.
        if (layout != null && layout.title != null) return Component.m_237115_(layout.title);

        if (t == RecipeType.f_44107_) return Component.m_237115_("bookwright.recipe.crafting");
        if (t == RecipeType.f_44108_) return Component.m_237115_("bookwright.recipe.smelting");
        if (t == RecipeType.f_44109_) return Component.m_237115_("bookwright.recipe.blasting");
        if (t == RecipeType.f_44110_) return Component.m_237115_("bookwright.recipe.smoking");
        if (t == RecipeType.f_44111_) return Component.m_237115_("bookwright.recipe.campfire");
        if (t == RecipeType.f_44112_) return Component.m_237115_("bookwright.recipe.stonecutting");
        if (t == RecipeType.f_44113_) return Component.m_237115_("bookwright.recipe.smithing");

        ResourceLocation id = typeId(r);
        // A type with no registry id shows "?".
        if (id == null) return Component.m_237113_("?");
        // "create:mixing" → the mod's own translation when it has one, title-cased path otherwise.
        String key = "recipe_type." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        if (net.minecraft.client.resources.language.I18n.m_118936_(key)) return Component.m_237115_(key);
        // Fallback title: a path "stone_saw" becomes "Stone saw". An empty path shows the full id.
        String p = id.m_135815_().replace('_', ' ').replace('/', ' ');
        return Component.m_237113_(p.isEmpty() ? id.toString()
                : Character.toUpperCase(p.charAt(0)) + p.substring(1));
    }

    // -- interaction ---------------------------------------------------------------

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        List<Recipe<?>> list = recipes();
        if (list.size() <= 1) return false;
        int cw = cardWidth(width);
        int cx = x + (width - cw) / 2;
        // The carousel sits in the header row.
        int bx = cx + cw - 44 - 2;
        if (Ui.inside(mouseX, mouseY, bx, y + 2, 10, 10)) {
            // floorMod wraps around, so going back from the first of three recipes lands on index
            // 2.
            index = Math.floorMod(index - 1, list.size());
            ctx.playClick();
            return true;
        }
        if (Ui.inside(mouseX, mouseY, bx + 34, y + 2, 10, 10)) {
            index = Math.floorMod(index + 1, list.size());
            ctx.playClick();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(PageContext ctx, double mouseX, double mouseY, double delta, int x, int y, int width) {
        List<Recipe<?>> list = recipes();
        // Shift + wheel flips through the carousel.
        if (list.size() <= 1 || !Screen.m_96638_()) return false;
        // Wheel up steps back and wheel down steps forward. Without shift it returns false and
        // leaves the event unconsumed.
        index = Math.floorMod(index + (delta > 0 ? -1 : 1), list.size());
        return true;
    }

    @Override
    public void collectText(StringBuilder out) {
        for (Recipe<?> r : recipes()) {
            ItemStack s = result(r);
            // Every matching recipe contributes its result name, not just the one shown.
            if (!s.m_41619_()) out.append(s.m_41786_().getString()).append(' ');
        }
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        List<Recipe<?>> list = recipes();
        if (list.size() <= 1) {
            out.picture(this);
            return;
        }
        // A carousel in print becomes a sequence of pictures.
        int keep = index;
        out.html("<div class=\"carousel\">");
        for (int i = 0; i < list.size(); i++) {
            // Each picture is taken with the carousel turned to recipe i. The saved index is
            // restored afterwards so the on-screen selection is unchanged.
            index = i;
            out.picture(this);
        }
        out.html("</div>");
        index = keep;
    }
}
