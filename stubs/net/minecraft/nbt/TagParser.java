// Stand-in for the game (Minecraft), for running Bookwright outside it.
// SNBT text -> tags: {k:v}, [list], [B;..]/[I;..]/[L;..], quoted strings, typed numbers (1b 2s 3 4L 5f 6d), true/false.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT_D = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[df]", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bslBSL]?");
    private final String s;
    private int pos;

    private TagParser(String s) {
        this.s = s;
    }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.ws();
        if (p.pos < text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(null, new LiteralMessage(message), s, Math.min(pos, s.length()));
    }

    private void ws() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private char peek() {
        return pos < s.length() ? s.charAt(pos) : '\0';
    }

    private void expect(char c) throws CommandSyntaxException {
        ws();
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag value() throws CommandSyntaxException {
        ws();
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return pos + 2 < s.length() && s.charAt(pos + 2) == ';' && "BIL".indexOf(s.charAt(pos + 1)) >= 0 ? array() : list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        String t = unquoted();
        if (t.isEmpty()) throw error("Expected value");
        return typed(t);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        ws();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            ws();
            String key = peek() == '"' || peek() == '\'' ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, value());
            ws();
            if (peek() == ',') {
                // After a comma this parser requires another key, so "{a:1,}" fails with "Expected
                // key"; the game's parser accepts that trailing comma.
                pos++;
            } else {
                expect('}');
                return tag;
            }
        }
    }

    private ListTag list() throws CommandSyntaxException {
        expect('[');
        ListTag list = new ListTag();
        ws();
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            Tag t = value();
            if (!list.isEmpty() && t.getId() != list.elementType()) throw error("Can't insert a tag of type " + t.getId() + " into a list of type " + list.elementType());
            list.add(t);
            ws();
            if (peek() == ',') {
                // A comma right before ']' fails here because value() finds nothing, while the
                // game's parser accepts "[1,]".
                pos++;
            } else {
                expect(']');
                return list;
            }
        }
    }

    private ArrayTag array() throws CommandSyntaxException {
        char kind = s.charAt(pos + 1);
        pos += 3;
        int id = kind == 'B' ? 7 : kind == 'I' ? 11 : 12;
        List<Long> values = new ArrayList<>();
        ws();
        if (peek() != ']') {
            while (true) {
                // Any byte, short, int or long element is accepted here, such as [B;1,2]. The game
                // requires each element to match the array type exactly, such as 1b in a byte
                // array.
                if (!(value() instanceof NumericTag n) || n.getId() > 4) throw error("Invalid array element");
                values.add(n.value().longValue());
                ws();
                if (peek() != ',') break;
                pos++;
            }
        }
        expect(']');
        return new ArrayTag(id, values.stream().mapToLong(Long::longValue).toArray());
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '\\') {
                if (pos >= s.length()) break;
                char e = s.charAt(pos++);
                if (e != q && e != '\\') throw error("Invalid escape sequence '\\" + e + "' in quoted string");
                sb.append(e);
            } else if (c == q) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String unquoted() {
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return s.substring(start, pos);
    }

    private static Tag typed(String t) {
        try {
            if (FLOAT_D.matcher(t).matches()) {
                String num = t.substring(0, t.length() - 1);
                return Character.toLowerCase(t.charAt(t.length() - 1)) == 'f'
                        ? new NumericTag(5, Float.parseFloat(num)) : new NumericTag(6, Double.parseDouble(num));
            }
            if (DOUBLE.matcher(t).matches()) return new NumericTag(6, Double.parseDouble(t));
            if (INTEGER.matcher(t).matches()) {
                char last = Character.toLowerCase(t.charAt(t.length() - 1));
                String num = Character.isDigit(last) ? t : t.substring(0, t.length() - 1);
                return switch (last) {
                    case 'b' -> new NumericTag(1, Byte.parseByte(num));
                    case 's' -> new NumericTag(2, Short.parseShort(num));
                    case 'l' -> new NumericTag(4, Long.parseLong(num));
                    default -> new NumericTag(3, Integer.parseInt(num));
                };
            }
        } catch (NumberFormatException e) {
            return StringTag.m_129297_(t);
        }
        String lower = t.toLowerCase(Locale.ROOT);
        if (lower.equals("true")) return new NumericTag(1, 1);
        if (lower.equals("false")) return new NumericTag(1, 0);
        return StringTag.m_129297_(t);
    }
}
