/*
 * Builds the client-side /bwc command tree. It reloads, validates, lists, opens and exports books,
 * reports undocumented ids for a namespace, resets reading progress and toggles author settings.
 * Each branch reads from BookRegistry, Diagnostics, Progress or BookwrightConfig and reports back
 * through say. Opening screens and HTML export are handed to ClientHooks.later or
 * ClientInit.openLater instead of running inside the handler, so those commands return before the
 * work happens. Export therefore reports its outcome to the local player directly.
 */
package fr.talveno.bookwright.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.talveno.bookwright.Bookwright;
import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Condition;
import fr.talveno.bookwright.client.book.Diagnostics;
import fr.talveno.bookwright.client.export.HtmlExporter;
import fr.talveno.bookwright.client.screen.LibraryScreen;
import fr.talveno.bookwright.common.ConfigPack;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

/**
 * /bwc — client-side commands for managing books from chat.
 */
public final class ClientCommands
{
    /**
     * Suggests the id of every loaded book; it is evaluated on each request, so it reflects the
     * registry after a reload.
     */
    private static final SuggestionProvider<CommandSourceStack> BOOKS =
            (ctx, b) -> SharedSuggestionProvider.m_82957_(BookRegistry.all().stream().map(Book::id), b);

    /**
     * Suggests the id of every loaded mod as a namespace for /bwc undocumented.
     */
    private static final SuggestionProvider<CommandSourceStack> NAMESPACES =
            (ctx, b) -> SharedSuggestionProvider.m_82981_(
                    ModList.get().getMods().stream().map(m -> m.getModId()), b);

    private ClientCommands()
    {
    }

    /**
     * Wraps the source's feedback call, so every message is built lazily from its supplier.
     */
    private static void say(CommandContext<CommandSourceStack> c, Supplier<Component> msg)
    {
        c.getSource().m_288197_(msg, false);
    }

    public static void register(CommandDispatcher<CommandSourceStack> d)
    {
        d.register(Commands.m_82127_("bwc")

                // ----- reload + validate -----
                .then(Commands.m_82127_("reload").executes(c ->
                {
                    // The timing covers the registry reload and the creative tab refresh, not the
                    // diagnostic tally that follows.
                    long start = System.currentTimeMillis();
                    BookRegistry.reload();
                    ClientInit.refreshCreativeTab();
                    long ms = System.currentTimeMillis() - start;

                    // Tallies the diagnostics present after the reload; severities other than
                    // ERROR and WARNING count toward neither total.
                    int errors = 0;
                    int warnings = 0;
                    for (Diagnostics.Problem p : Diagnostics.all())
                    {
                        if (p.severity() == Diagnostics.Severity.ERROR) errors++;
                        else if (p.severity() == Diagnostics.Severity.WARNING) warnings++;
                    }
                    // Copied into effectively final locals so the message lambda can capture them.
                    int e = errors, w = warnings;
                    // The colour is red when any error exists, gold when there are only warnings,
                    // and green otherwise.
                    say(c, () -> Component.m_237110_("bookwright.command.reloaded",
                                    BookRegistry.all().size(), ms, e, w)
                            .m_130940_(e > 0 ? ChatFormatting.RED : w > 0 ? ChatFormatting.GOLD : ChatFormatting.GREEN));
                    return 1;
                }))
                .then(Commands.m_82127_("validate")
                        .executes(c -> validate(c, null))
                        .then(Commands.m_82129_("book", ResourceLocationArgument.m_106984_())
                                .suggests(BOOKS)
                                .executes(c -> validate(c, ResourceLocationArgument.m_107011_(c, "book")))))

                // ----- discovery -----
                .then(Commands.m_82127_("list").executes(c ->
                {
                    // Each line shows the book name in its accent colour and runs /bwc open for
                    // that book when clicked. It is followed by the id, the entry count and a
                    // hidden marker when isAvailable is false.
                    for (Book b : BookRegistry.all())
                    {
                        // Masking with 0xFFFFFF keeps only the low 24 colour bits, so an accent of
                        // 0xFF3366CC becomes 0x3366CC.
                        MutableComponent line = Component.m_237113_(" • ")
                                .m_130940_(ChatFormatting.DARK_GRAY)
                                .m_7220_(Component.m_237113_(b.name())
                                        .m_130938_(s -> s.m_178520_(b.accent() & 0xFFFFFF)
                                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/bwc open " + b.id()))
                                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                                        Component.m_237115_("bookwright.command.click_open")))))
                                .m_7220_(Component.m_237113_("  " + b.id() + "  " + b.entries().size() + " entries"
                                                + (b.isAvailable() ? "" : " (hidden)"))
                                        .m_130940_(ChatFormatting.GRAY));
                        say(c, () -> line);
                    }
                    // An empty registry gets an explicit message rather than no output.
                    if (BookRegistry.all().isEmpty())
                    {
                        say(c, () -> Component.m_237115_("bookwright.gui.no_books").m_130940_(ChatFormatting.GRAY));
                    }
                    // The command result is the number of books listed.
                    return BookRegistry.all().size();
                }))
                .then(Commands.m_82127_("open")
                        .then(Commands.m_82129_("book", ResourceLocationArgument.m_106984_())
                                .suggests(BOOKS)
                                .executes(c ->
                                {
                                    // Passes no view, unlike the branch below that passes the
                                    // typed view.
                                    ClientInit.openLater(ResourceLocationArgument.m_107011_(c, "book"), null);
                                    return 1;
                                })
                                .then(Commands.m_82129_("view", StringArgumentType.greedyString())
                                        .suggests((c, b) ->
                                        {
                                            // View suggestions come from the entry keys of the
                                            // book already typed, and an unknown book yields none.
                                            // The view argument is greedy, so it takes the rest of
                                            // the line, spaces included.
                                            Book book = BookRegistry.book(
                                                    ResourceLocationArgument.m_107011_(c, "book"));
                                            return book == null ? b.buildFuture()
                                                    : SharedSuggestionProvider.m_82926_(book.entries().keySet(), b);
                                        })
                                        .executes(c ->
                                        {
                                            ClientInit.openLater(
                                                    ResourceLocationArgument.m_107011_(c, "book"),
                                                    StringArgumentType.getString(c, "view"));
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("library").executes(c ->
                {
                    // Opening the screen is deferred through ClientHooks.later rather than done
                    // inside the command handler.
                    ClientHooks.later(() ->
                            Minecraft.m_91087_().m_91152_(
                                    new LibraryScreen()));
                    return 1;
                }))

                // ----- coverage -----
                .then(Commands.m_82127_("undocumented")
                        .then(Commands.m_82129_("namespace", StringArgumentType.word())
                                .suggests(NAMESPACES)
                                .executes(c ->
                                {
                                    String ns = StringArgumentType.getString(c, "namespace");
                                    // Ids in the given namespace that BookRegistry reports as
                                    // undocumented.
                                    List<ResourceLocation> missing = BookRegistry.undocumented(ns);
                                    String all = String.join("\n", missing.stream()
                                            .map(ResourceLocation::toString).toList());
                                    // The full list, one id per line, goes to m_90911_, while chat
                                    // shows a summary and at most the first 15 ids. For example,
                                    // 40 missing ids print the summary plus 15 lines.
                                    Minecraft.m_91087_().f_91068_.m_90911_(all);
                                    say(c, () -> Component.m_237110_(
                                                    "bookwright.command.undocumented", missing.size(), ns)
                                            .m_130940_(ChatFormatting.GOLD));
                                    for (int i = 0; i < Math.min(15, missing.size()); i++)
                                    {
                                        String id = missing.get(i).toString();
                                        say(c, () -> Component.m_237113_("  " + id).m_130940_(ChatFormatting.GRAY));
                                    }
                                    // The result is the number of missing ids, or 0 when the
                                    // namespace is fully covered.
                                    return missing.size();
                                })))

                // ----- progress -----
                .then(Commands.m_82127_("progress")
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("book", ResourceLocationArgument.m_106984_())
                                        .suggests(BOOKS)
                                        .executes(c ->
                                        {
                                            ResourceLocation id = ResourceLocationArgument.m_107011_(c, "book");
                                            // Saves straight after the reset rather than waiting
                                            // for a later save.
                                            Progress.get().resetBook(id);
                                            Progress.get().save();
                                            say(c, () -> Component.m_237110_(
                                                    "bookwright.command.progress_reset", id.toString()));
                                            return 1;
                                        }))))

                // ----- export (reuses the HTML exporter) -----
                .then(Commands.m_82127_("export")
                        .then(Commands.m_82129_("book", ResourceLocationArgument.m_106984_())
                                .suggests(BOOKS)
                                .executes(c -> export(c, true))
                                .then(Commands.m_82127_("all").executes(c -> export(c, true)))
                                .then(Commands.m_82127_("readable").executes(c -> export(c, false)))))

                // ----- author mode -----
                .then(Commands.m_82127_("dev")
                        .executes(c -> dev(c, !BookwrightConfig.devMode()))
                        .then(Commands.m_82127_("on").executes(c -> dev(c, true)))
                        .then(Commands.m_82127_("off").executes(c -> dev(c, false))))
                .then(Commands.m_82127_("locks")
                        .executes(c -> locks(c, !BookwrightConfig.ignoreLocks()))
                        .then(Commands.m_82127_("ignore").executes(c -> locks(c, true)))
                        .then(Commands.m_82127_("respect").executes(c -> locks(c, false))))
                .then(Commands.m_82127_("themes").executes(c ->
                {
                    // Lists every registered theme id and returns their count.
                    for (ResourceLocation id : BookRegistry.themes().keySet())
                    {
                        say(c, () -> Component.m_237113_(" • " + id).m_130940_(ChatFormatting.GRAY));
                    }
                    return BookRegistry.themes().size();
                }))
                .then(Commands.m_82127_("folder").executes(c ->
                {
                    // Ensures the config pack folder exists before its absolute path is offered as
                    // a clickable link that opens it.
                    ConfigPack.ensure();
                    String path = ConfigPack.root().toAbsolutePath().toString();
                    say(c, () -> Component.m_237113_(path)
                            .m_130938_(s -> s.m_131162_(true).m_131140_(ChatFormatting.AQUA)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_FILE, path))));
                    return 1;
                })));
    }

    /**
     * A null book, which comes from /bwc validate with no argument, selects every problem;
     * otherwise only that book's problems are shown.
     */
    private static int validate(CommandContext<CommandSourceStack> c, ResourceLocation book)
    {
        List<Diagnostics.Problem> list = book == null ? Diagnostics.all() : Diagnostics.forBook(book);

        // With no problems, it prints a green confirmation and returns 0.
        if (list.isEmpty())
        {
            say(c, () -> Component.m_237115_("bookwright.gui.no_problems").m_130940_(ChatFormatting.GREEN));
            return 0;
        }
        say(c, () -> Component.m_237110_("bookwright.command.problems", list.size())
                .m_130940_(ChatFormatting.GOLD));
        // Shows at most 25 problems. With 30 problems, 25 lines are printed and a trailing " … +5"
        // line follows.
        for (int i = 0; i < Math.min(25, list.size()); i++)
        {
            Diagnostics.Problem p = list.get(i);
            // Errors are red, warnings gold and any other severity gray. The tag before the
            // message is the first letter of the severity name, such as E for ERROR.
            ChatFormatting color = p.severity() == Diagnostics.Severity.ERROR ? ChatFormatting.RED
                    : p.severity() == Diagnostics.Severity.WARNING ? ChatFormatting.GOLD : ChatFormatting.GRAY;
            // A null file prints as an empty string after the message.
            say(c, () -> Component.m_237113_(" " + p.severity().name().charAt(0) + " ")
                    .m_130940_(color)
                    .m_7220_(Component.m_237113_(p.message()).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" " + (p.file() == null ? "" : p.file()))
                            .m_130940_(ChatFormatting.DARK_GRAY)));
        }
        if (list.size() > 25)
        {
            say(c, () -> Component.m_237113_(" … +" + (list.size() - 25)).m_130940_(ChatFormatting.DARK_GRAY));
        }
        return list.size();
    }

    /**
     * The bare /bwc export form and the "all" form both pass everything = true; only "readable"
     * passes false.
     */
    private static int export(CommandContext<CommandSourceStack> c, boolean everything)
    {
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "book");
        Book book = BookRegistry.book(id);
        // An unknown id reports an error and returns 0 without scheduling anything.
        if (book == null)
        {
            say(c, () -> Component.m_237110_("bookwright.message.unknown_book", id.toString())
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        say(c, () -> Component.m_237110_("bookwright.command.exporting", book.name())
                .m_130940_(ChatFormatting.GRAY));
        // The export runs later through ClientHooks, so the command returns 1 before the file
        // exists. Success or failure is then sent to the local player instead of the command
        // source.
        ClientHooks.later(() ->
        {
            Minecraft mc = Minecraft.m_91087_();
            try
            {
                // The measured time covers HtmlExporter.export only.
                long start = System.currentTimeMillis();
                HtmlExporter.Result r =
                        HtmlExporter.export(book, everything);
                long ms = System.currentTimeMillis() - start;

                Path file = r.file();
                // The player may be gone by the time the deferred task runs, so both the success
                // and failure messages check for it.
                if (mc.f_91074_ != null)
                {
                    // The message links the exported file name to its absolute path and includes
                    // the page count, the picture count and the elapsed milliseconds.
                    mc.f_91074_.m_5661_(Component.m_237110_("bookwright.command.exported",
                                    Component.m_237113_(file.getFileName().toString())
                                            .m_130938_(s -> s.m_131162_(true).m_131140_(ChatFormatting.AQUA)
                                                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_FILE,
                                                            file.toAbsolutePath().toString()))),
                                    r.pages(), r.pictures(), ms),
                            false);
                }
            }
            catch (Exception e)
            {
                // Any exception is logged with its stack trace and also echoed to chat, so a
                // failed export does not escape the deferred task.
                Bookwright.LOG.error("Bookwright export failed", e);
                if (mc.f_91074_ != null)
                {
                    mc.f_91074_.m_5661_(Component.m_237113_("Export failed: " + e)
                            .m_130940_(ChatFormatting.RED), false);
                }
            }
        });
        return 1;
    }

    private static int dev(CommandContext<CommandSourceStack> c, boolean on)
    {
        // With no argument, dev receives the opposite of the current setting, so a bare /bwc dev
        // toggles it; locks works the same way.
        BookwrightConfig.setDevMode(on);
        say(c, () -> Component.m_237115_(on ? "bookwright.command.dev_on" : "bookwright.command.dev_off"));
        return 1;
    }

    private static int locks(CommandContext<CommandSourceStack> c, boolean ignore)
    {
        BookwrightConfig.setIgnoreLocks(ignore);
        // Cached condition results are dropped so that locks are checked again under the new
        // setting.
        Condition.clearCache();
        say(c, () -> Component.m_237115_(ignore
                ? "bookwright.command.locks_ignored" : "bookwright.command.locks_respected"));
        return 1;
    }
}
