/*
 * Registers the /bookwright command tree and implements its branches. open sends an OpenBook
 * packet to each target, give hands each target a guide book stack tagged with the book id, flag
 * reads and edits the per-player flags kept by FlagStore, and sync resends FlagStore state. Every
 * executor resolves the targets selector itself, reports through the command source with a
 * translatable key or a plain line, and returns a count that Brigadier hands back as the command
 * result. The requires predicate on the root node gates every branch beneath it.
 */
package fr.talveno.bookwright.common;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class BookwrightCommands {

    private BookwrightCommands() {}

    /**
     * Resulting syntax: open <targets> <book> [view], give <targets> <book>, flag <targets>
     * set|unset|toggle <flag>, flag <targets> clear|list, and sync <targets>. view and flag are
     * greedy strings, so they must stay the last argument and may contain spaces. A bare open
     * passes an empty view, which the client receives as an empty string.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("bookwright").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("open")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("book", ResourceLocationArgument.m_106984_())
                                        .executes(c -> open(c, ""))
                                        .then(Commands.m_82129_("view", StringArgumentType.greedyString())
                                                .executes(c -> open(c, StringArgumentType.getString(c, "view")))))))
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("book", ResourceLocationArgument.m_106984_())
                                        .executes(BookwrightCommands::give))))
                .then(Commands.m_82127_("flag")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82127_("set").then(Commands.m_82129_("flag", StringArgumentType.greedyString())
                                        .executes(c -> flag(c, 1))))
                                .then(Commands.m_82127_("unset").then(Commands.m_82129_("flag", StringArgumentType.greedyString())
                                        .executes(c -> flag(c, 0))))
                                .then(Commands.m_82127_("toggle").then(Commands.m_82129_("flag", StringArgumentType.greedyString())
                                        .executes(c -> flag(c, 2))))
                                .then(Commands.m_82127_("clear").executes(BookwrightCommands::clear))
                                .then(Commands.m_82127_("list").executes(BookwrightCommands::list))))
                .then(Commands.m_82127_("sync")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_()).executes(c -> {
                            // Sync is pushed to every target whether or not anything changed, and
                            // the result is the number of targets.
                            var targets = EntityArgument.m_91477_(c, "targets");
                            targets.forEach(FlagStore::sync);
                            c.getSource().m_288197_(() -> Component.m_237110_("bookwright.command.synced", targets.size()), true);
                            return targets.size();
                        }))));
    }

    /**
     * One packet goes to each target, but the returned count is the number of targets, not the
     * number reached, because Network.send silently skips players whose connection lacks the
     * channel.
     */
    private static int open(CommandContext<CommandSourceStack> c, String view) throws CommandSyntaxException {
        var targets = EntityArgument.m_91477_(c, "targets");
        ResourceLocation book = ResourceLocationArgument.m_107011_(c, "book");
        for (ServerPlayer p : targets) {
            Network.send(p, new Network.OpenBook(book, view));
        }
        c.getSource().m_288197_(() -> Component.m_237110_("bookwright.command.opened", book.toString(), targets.size()), true);
        return targets.size();
    }

    private static int give(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var targets = EntityArgument.m_91477_(c, "targets");
        ResourceLocation book = ResourceLocationArgument.m_107011_(c, "book");
        for (ServerPlayer p : targets) {
            // A fresh stack is built for each player, so no two inventories share one ItemStack
            // instance.
            ItemStack stack = GuideBookItem.forBook(book);
            // When the first call returns false, the same stack is passed to m_36176_ instead, so
            // the player still gets the book.
            if (!p.m_150109_().m_36054_(stack)) {
                p.m_36176_(stack, false);
            }
        }
        c.getSource().m_288197_(() -> Component.m_237110_("bookwright.command.given", book.toString(), targets.size()), true);
        return targets.size();
    }

    /**
     * mode is 0 for unset, 1 for set and 2 for toggle. The result counts only players whose flags
     * actually changed: setting "met_guide" on three players, two of whom already have it, returns
     * 1.
     */
    private static int flag(CommandContext<CommandSourceStack> c, int mode) throws CommandSyntaxException {
        var targets = EntityArgument.m_91477_(c, "targets");
        // Trimming makes "a " and "a" the same flag, since a greedy string keeps trailing spaces.
        String flag = StringArgumentType.getString(c, "flag").trim();
        int changed = 0;
        for (ServerPlayer p : targets) {
            // Toggle is decided per player: a player holding the flag loses it while one without
            // gains it, all in the same command.
            boolean on = mode == 1 || (mode == 2 && !FlagStore.has(p, flag));
            if (FlagStore.set(p, flag, on)) {
                changed++;
            }
        }
        // changed is modified in the loop, so the lambda needs an effectively final copy; t below
        // exists for the same reason.
        int n = changed;
        // Toggle reports with the flag_set key, even for players whose flag was removed.
        c.getSource().m_288197_(() -> Component.m_237110_(mode == 0 ? "bookwright.command.flag_unset" : "bookwright.command.flag_set", flag, n), true);
        return changed;
    }

    private static int clear(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var targets = EntityArgument.m_91477_(c, "targets");
        int total = 0;
        for (ServerPlayer p : targets) {
            // clearAll returns how many flags the player had, so total is the number of flags
            // removed across all targets; each target is synced even if it had none.
            total += FlagStore.clearAll(p);
        }
        int t = total;
        c.getSource().m_288197_(() -> Component.m_237110_("bookwright.command.flags_cleared", t), true);
        return total;
    }

    private static int list(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var targets = EntityArgument.m_91477_(c, "targets");
        for (ServerPlayer p : targets) {
            String flags = String.join(", ", FlagStore.flags(p));
            // Feedback goes only to the source, one line per target, with "-" standing in for an
            // empty flag set.
            c.getSource().m_288197_(() -> Component.m_237113_(p.m_36316_().getName() + ": " + (flags.isEmpty() ? "-" : flags)), false);
        }
        return targets.size();
    }
}
