// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Literal, translatable (resolved through Language with %s / %n$s when visited) or empty text, plus siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import org.jetbrains.annotations.Nullable;

/**
 * Holds text, key and args directly instead of the game's separate contents object, and resolves a
 * translation on every visit rather than caching it per language.
 */
public class MutableComponent implements Component {
    @Nullable private final String text;
    @Nullable private final String key;
    @Nullable private final Object[] args;
    private Style style = Style.f_131099_;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(@Nullable String text, @Nullable String key, @Nullable Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent m_130948_(Style s) {
        this.style = s;
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> modifier) {
        return m_130948_(modifier.apply(style));
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return m_130948_(style.applyFormat(format));
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return m_130948_(s);
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String literal) {
        return m_7220_(Component.m_237113_(literal));
    }

    @Override
    public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
        Style s = style.m_131146_(parent);
        Optional<T> r = visitContents(consumer, s);
        for (int i = 0; r.isEmpty() && i < siblings.size(); i++) r = siblings.get(i).m_7451_(consumer, s);
        return r;
    }

    private <T> Optional<T> visitContents(StyledContentConsumer<T> consumer, Style s) {
        if (text != null) return consumer.accept(s, text);
        if (key == null) return Optional.empty();
        String f = Language.getInstance().getOrDefault(key);
        StringBuilder lit = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < f.length()) {
            char c = f.charAt(i);
            if (c == '%' && i + 1 < f.length()) {
                int j = i + 1;
                while (j < f.length() && Character.isDigit(f.charAt(j))) j++;
                int index = -1;
                int end = -1;
                if (f.charAt(i + 1) == '%') {
                    lit.append('%');
                    i += 2;
                    continue;
                } else if (j == i + 1 && f.charAt(j) == 's') {
                    index = next++;
                    end = j + 1;
                } else if (j > i + 1 && j + 1 < f.length() && f.charAt(j) == '$' && f.charAt(j + 1) == 's') {
                    index = Integer.parseInt(f.substring(i + 1, j)) - 1;
                    end = j + 2;
                }
                if (index >= 0 && index < args.length) {
                    Optional<T> r = lit.length() > 0 ? consumer.accept(s, lit.toString()) : Optional.empty();
                    lit.setLength(0);
                    if (r.isPresent()) return r;
                    r = args[index] instanceof Component comp ? comp.m_7451_(consumer, s)
                            : consumer.accept(s, String.valueOf(args[index]));
                    if (r.isPresent()) return r;
                    i = end;
                    continue;
                }
            }
            lit.append(c);
            i++;
        }
        return lit.length() > 0 ? consumer.accept(s, lit.toString()) : Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
                && Arrays.equals(args, m.args) && style.equals(m.style) && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        // Leaves the style out and prints siblings without a label; the game's form also prints
        // the style when it is set.
        String c = text != null ? "literal{" + text + "}" : key != null
                ? "translation{key='" + key + "', args=" + Arrays.toString(args) + "}" : "empty";
        return siblings.isEmpty() ? c : c + siblings;
    }
}
