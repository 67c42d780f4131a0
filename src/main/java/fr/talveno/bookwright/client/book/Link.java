package fr.talveno.bookwright.client.book;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * A link target parsed from a small string syntax.
 *
 * <ul>
 *   <li>{@code "entry_id"} or {@code "entry:entry_id"} — an entry</li>
 *   <li>{@code "category:cat_id"} — a category</li>
 *   <li>{@code "#anchor"} — an anchor in the current entry</li>
 *   <li>{@code "item:namespace:id"} — an item</li>
 *   <li>{@code "url:https://..."} or a bare {@code "https://..."} — an external URL</li>
 *   <li>{@code "command:<command>"} — a command</li>
 *   <li>{@code "book:namespace:otherbook/entry_id"} — an entry in another book</li>
 * </ul>
 *
 * <p>Anything unparseable becomes {@link Type#INVALID}.</p>
 */
public record Link(Link.Type type, String target, String anchor, ResourceLocation book) {

    public enum Type { ENTRY, ANCHOR, CATEGORY, BOOK, ITEM, URL, COMMAND, LANDING, CLIPBOARD, INVALID }

    public static Link parse(String raw) {
        // Null or blank input gives INVALID with an empty target rather than a null one.
        if (raw == null || raw.isBlank()) return new Link(Type.INVALID, "", null, null);
        String s = raw.trim();
        // Prefixes are tested on the lowercased copy, but targets are cut from s, so their
        // original case is kept.
        String low = s.toLowerCase(Locale.ROOT);

        // URL, command and clipboard links return before the '#' split below, so a fragment stays
        // part of their target.
        if (low.startsWith("http://") || low.startsWith("https://"))
            return new Link(Type.URL, s, null, null);
        if (low.startsWith("url:"))
            return new Link(Type.URL, s.substring(4).trim(), null, null);
        if (low.startsWith("command:"))
            return new Link(Type.COMMAND, s.substring(8).trim(), null, null);
        // The first colon ends either prefix, so one cut serves both. Clipboard text is not
        // trimmed, so its spaces are copied as written.
        if (low.startsWith("copy:") || low.startsWith("clipboard:")) {
            int colon = s.indexOf(':');
            return new Link(Type.CLIPBOARD, s.substring(colon + 1), null, null);
        }
        if (low.equals("home") || low.equals("landing") || low.equals("index"))
            return new Link(Type.LANDING, "", null, null);
        // Only a leading '#' makes an anchor link. A '#' later in the string is handled by the
        // split below.
        if (s.startsWith("#"))
            return new Link(Type.ANCHOR, "", s.substring(1), null);
        if (low.startsWith("item:"))
            return new Link(Type.ITEM, s.substring(5).trim(), null, null);
        if (low.startsWith("category:"))
            return new Link(Type.CATEGORY, s.substring(9).trim(), null, null);

        // optional trailing #anchor, for book: links and entry: / page: prefixes alike
        String anchor = null;
        // Split after the item and category checks, so a '#' in their targets is kept. low still
        // holds the unsplit text, which is harmless because only its prefixes are tested.
        int hash = s.indexOf('#');
        if (hash >= 0) { anchor = s.substring(hash + 1); s = s.substring(0, hash); }
        if (low.startsWith("book:")) {
            String rest = s.substring(5).trim();
            int slash = rest.indexOf('/');
            String bookPart = slash < 0 ? rest : rest.substring(0, slash);
            ResourceLocation bookId = ResourceLocation.m_135820_(bookPart);
            // The raw string is kept as the target so the error message can show it.
            if (bookId == null) return new Link(Type.INVALID, raw, null, null);
            // "book:ns:guide/intro#top" gives book ns:guide, target "intro" and anchor "top". With
            // no slash the target is empty and points at the book itself.
            String entry = slash < 0 ? "" : rest.substring(slash + 1);
            return new Link(Type.BOOK, entry, anchor, bookId);
        }

        if (low.startsWith("entry:")) s = s.substring(6);
        if (low.startsWith("page:")) s = s.substring(5);
        return new Link(Type.ENTRY, s.trim(), anchor, null);
    }

    /**
     * Checks that a link resolves. Returns an error message, or {@code null} if fine.
     */
    public static String check(Book book, Entry from, String raw) {
        Link li = parse(raw);
        // Entry and category lookups get the namespace of the linking entry, or null when there is
        // none.
        String ns = from == null ? null : from.id.m_135827_();
        return switch (li.type) {
            case INVALID -> "Invalid link '" + raw + "'";
            case ENTRY -> book.findEntry(li.target, ns) == null
                    ? "Broken link to entry '" + li.target + "'" : null;
            case CATEGORY -> book.findCategory(li.target, ns) == null
                    ? "Broken link to category '" + li.target + "'" : null;
            case ITEM -> {
                ResourceLocation rl = ResourceLocation.m_135820_(li.target);
                yield rl != null && BuiltInRegistries.f_257033_.m_7804_(rl) ? null
                        : "Link to unknown item '" + li.target + "'";
            }
            case COMMAND -> book.allowCommands() ? null
                    : "Command link '" + raw + "' needs \"allow_commands\": true in book.json";
            case BOOK -> {
                Book other = BookRegistry.book(li.book);
                if (other == null) yield null; // links to books that aren't loaded are not reported
                // An empty target passes whenever the other book is loaded.
                yield li.target.isEmpty() || other.findEntry(li.target, null) != null
                        ? null : "Broken link to " + raw;
            }
            // Anchor, URL, landing and clipboard links are never checked.
            default -> null;
        };
    }
}
