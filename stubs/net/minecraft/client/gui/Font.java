// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A fixed-width font: every character is 6 px wide, lines are 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR = 6;
    public final int lineHeight = 9;

    /**
     * Each visible code point counts 6 px, and a section sign hides itself and the next char; the
     * game sums each glyph's own advance.
     */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) i++;
            else if (!Character.isLowSurrogate(c)) n++;
        }
        return n * CHAR;
    }

    public int m_92852_(FormattedText text) { return m_92895_(plain(text)); }

    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, next(text, end))) <= maxWidth) end = next(text, end);
        return text.substring(0, end);
    }

    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        String s = plain(text);
        if (s.isEmpty()) return out;
        // One style, the outer component's, applies to every line, whereas the game keeps each
        // part's own style.
        Style style = text instanceof Component c ? c.m_7383_() : Style.f_131099_;
        for (String paragraph : s.split("\n", -1)) {
            for (String line : wrap(paragraph, Math.max(CHAR, maxWidth))) out.add(FormattedCharSequence.m_13714_(line, style));
        }
        return out;
    }

    private List<String> wrap(String paragraph, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : paragraph.split(" ", -1)) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (m_92895_(candidate) <= maxWidth) {
                line = candidate;
                continue;
            }
            if (!line.isEmpty()) lines.add(line);
            line = word;
            while (m_92895_(line) > maxWidth) {
                String head = m_92834_(line, maxWidth);
                if (head.isEmpty()) head = line.substring(0, next(line, 0));
                lines.add(head);
                line = line.substring(head.length());
            }
        }
        lines.add(line);
        return lines;
    }

    private static int next(String s, int i) { return s.offsetByCodePoints(i, 1); }

    static String plain(FormattedText text) { return text == null ? "" : text.getString(); }

    static String plain(FormattedCharSequence text) { return text == null ? "" : text.getString(); }
}
