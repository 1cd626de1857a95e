/*
 * Wraps a string into lines that fit a box and draws them in a filled frame, either scrolling one
 * line at a time or showing whole pages. The constructor reads flag bits, works out how many lines
 * fit from the glyph height, calls wrapText and then derives pageCount from the line count. draw
 * is called each frame and returns true once the box is finished, while handleKeys moves scrollPos
 * or ends the box. The fields startTime, pageTimer, instant and paged are static, so building a
 * new box resets them for every other instance.
 */
package unnamed;

import IxbeTro.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBox {
    private Image portrait = null;
    private int portraitShift = 0;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int padding;
    private int margin;
    private int lineCount;
    private int linesPerPage;
    private int pageCount;
    private int scrollPos;
    private int dotCount = 0;
    private boolean finished;
    private Font font;
    private int cornerW;
    private int cornerH;
    private boolean hasShadow;
    private boolean rounded;
    private int shadowOffset;
    private Vector lines = new Vector();
    private Vector words = new Vector();
    private static long startTime;
    private static long pageTimer;
    private static boolean instant;
    private static boolean paged;

    public TextBox(String text, int boxX, int boxY, int boxW, int boxH, int padding, int margin, Font font, int flags) {
        // Ignores its position, padding, margin and flags arguments and passes 0, 0, 8, 6, 0x800
        // and no portrait instead, so the result is always an instant box at the origin.
        this(text, 0, 0, boxW, boxH, 8, 6, font, 0x800, null, 0);
    }

    public TextBox(String text, int boxX, int boxY, int boxW, int boxH, int padding, int margin, Font font, int flags, String portraitId, int portraitShift) {
        shadowOffset = 4;
        this.font = font;
        this.boxX = boxX;
        this.boxY = boxY;
        this.boxW = boxW;
        this.boxH = boxH;
        // Both insets grow by 3, so a padding of 8 becomes 11.
        this.padding = padding + 3;
        this.margin = margin + 3;
        scrollPos = 0;
        cornerW = 14;
        cornerH = 10;
        instant = false;
        paged = false;
        hasShadow = false;
        rounded = false;
        // Bit 0x1000 gives rounded corners, 0x100 a drop shadow, 0x200 paged mode and 0x800
        // instant mode, in which draw skips the frame and shows only text.
        if ((flags & 0x1000) > 0) {
            rounded = true;
        }
        if ((flags & 0x100) > 0) {
            hasShadow = true;
        }
        if ((flags & 0x200) > 0) {
            paged = true;
        }
        if ((flags & 0x800) > 0) {
            instant = true;
        }
        GameUtils.selectFont(1);
        // For example, boxH 60 with margin 9 leaves 42 pixels, which at a glyph height of 14 gives
        // 3 lines; the next check keeps at least 1.
        linesPerPage = (boxH - (this.margin << 1)) / GameUtils.glyphHeight;
        if (linesPerPage == 0) {
            linesPerPage++;
        }
        lines.setSize(0);
        wrapText(text);
        // In paged mode pageCount is the rounded-up page count, so 7 lines at 3 per page give 3.
        // In scroll mode it counts the possible first-line positions, 7 + 1 - 3 = 5, with a
        // minimum of 1.
        if (paged) {
            pageCount = lineCount / linesPerPage;
            if (lineCount % linesPerPage > 0) {
                pageCount++;
            }
        } else {
            pageCount = lineCount + 1 - linesPerPage;
            if (pageCount <= 0) {
                pageCount = 1;
            }
        }
        finished = false;
        pageTimer = 0L;
        startTime = 0L;
        this.portraitShift = portraitShift;
        if (portraitId != null) {
            portrait = ImageLoader.getImage(portraitId, JAmain.cacheit);
        }
    }

    /**
     * Clamps scrollPos to the last page. In paged mode, stepping past that page sets finished, so
     * the next draw returns true.
     */
    private void step() {
        scrollPos++;
        if (scrollPos >= pageCount) {
            scrollPos = pageCount - 1;
            if (paged) {
                finished = true;
            }
        }
    }

    /**
     * With flag true, only '|' is removed. With flag false, "^:" drops two characters and a caret
     * before any other character drops itself and the next two. A caret must not be the final
     * character, or charAt throws.
     */
    private static String stripMarkup(String text, boolean flag) {
        int i = 0;
        StringBuffer sb = new StringBuffer();
        while (i < text.length()) {
            if (text.charAt(i) == '^' && !flag) {
                i = (text.charAt(i + 1) != ':') ? i + 2 : i + 1;
            } else if (text.charAt(i) != '|') {
                sb.append(text.charAt(i));
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Splits the text at spaces, keeping each trailing space, then splits each piece after every
     * '|'. It then fills lines greedily by measured width. For example, "a|b c" gives the words
     * "a|", "b " and "c", and so the lines "a" and "b c".
     */
    private void wrapText(String text) {
        GameUtils.selectFont(1);
        words.setSize(0);
        int i = 0;
        int j = 0;
        // When no further space is found, j becomes -1, the rest of the text is taken as the last
        // segment and the loop ends.
        while (j != -1) {
            String segment;
            if ((j = text.indexOf(" ", i)) != -1) {
                segment = text.substring(i, j + 1);
            } else {
                segment = text.substring(i);
            }
            int k = 0;
            int l = 0;
            while (k != -1) {
                if ((k = segment.indexOf("|", l)) != -1) {
                    words.addElement(segment.substring(l, k + 1));
                } else {
                    words.addElement(segment.substring(l));
                }
                l = k + 1;
            }
            i = j + 1;
        }
        StringBuffer line = new StringBuffer();
        StringBuffer lineText = new StringBuffer();
        // For example, a boxW of 200 with padding 11 allows 156 pixels per line.
        int maxWidth = boxW - (padding << 2);
        for (int wordIndex = 0; wordIndex < words.size(); wordIndex++) {
            String segment = (String)words.elementAt(wordIndex);
            String nextSegment = stripMarkup(segment, true);
            String plainSegment = stripMarkup(segment, false);
            // Widths are measured on the caret-free text, but the stored line keeps the carets for
            // drawText. A word that alone reaches maxWidth on an empty line pushes an empty line
            // first.
            if (GameUtils.measureWidth(lineText.toString()) + GameUtils.measureWidth(plainSegment) >= maxWidth) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineText.setLength(0);
            }
            line.append(nextSegment);
            lineText.append(plainSegment);
            // A word ending in '|' closes its line right after being appended, which forces the
            // break.
            if (segment.indexOf("|", 0) != -1) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineText.setLength(0);
            }
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        lineCount = lines.size();
    }

    /**
     * Returns true only after finished is set. Otherwise it paints one frame and returns false.
     */
    public final boolean draw(Graphics g) {
        if (finished) {
            return true;
        }

        g.setFont(font);
        int w = boxW;
        int h = boxH;
        int fillColor = 12255232;
        int shadowColor = 4456448;
        int borderColor = 65280;
        if (!instant) {
            // The shadow is painted first, 4 pixels down and right, so the box fill covers all but
            // its offset edge.
            if (hasShadow) {
                g.setColor(shadowColor);
                if (rounded) {
                    g.fillRoundRect(boxX + shadowOffset, boxY + shadowOffset, w, h, cornerW, cornerH);
                } else {
                    g.fillRect(boxX + shadowOffset, boxY + shadowOffset, w, h);
                }
            }
            g.setColor(fillColor);
            if (rounded) {
                g.fillRoundRect(boxX, boxY, w, h, cornerW, cornerH);
            } else {
                g.fillRect(boxX, boxY, w, h);
            }
            g.setColor(borderColor);
            if (rounded) {
                g.drawRoundRect(boxX, boxY, w - 1, h - 1, cornerW, cornerH);
            } else {
                g.drawRect(boxX, boxY, w - 1, h - 1);
            }
        }
        int visibleLines = lineCount;
        if (visibleLines > linesPerPage) {
            visibleLines = linesPerPage;
        }
        GameUtils.selectFont(1);
        int lineHeight = GameUtils.glyphHeight;
        int lineIndex = 0;
        // Paged mode jumps by whole pages, while scroll mode starts one line further per step.
        int baseLine = paged ? scrollPos * linesPerPage : scrollPos;
        int totalLines = lines.size();
        int i = 0;
        int width = 0;
        // The bound against totalLines stops a short last page. The variables width and lineIndex
        // keep the last drawn line, where the dots are placed.
        for (i = 0; i < visibleLines && baseLine + i < totalLines; i++) {
            lineIndex = i;
            GameUtils.drawText(g, (String)lines.elementAt(baseLine + i), boxX + padding, boxY + margin + lineHeight * i);
            width = GameUtils.measureWidth((String)lines.elementAt(baseLine + i));
        }
        if (pageCount > 1) {
            if (!paged) {
                g.setColor(16755200);
                g.fillRect(boxX + boxW - padding, boxY + margin, margin / 2, boxH - (margin << 1));
                // The thumb height uses 10-bit fixed point. With a 42-pixel track and 5 positions,
                // this is 42 * 1024 / 5 = 8601, giving an 8-pixel thumb that sits 16 pixels down
                // at scrollPos 2.
                int barHeight = ((boxH - (margin << 1)) << 10) / pageCount;
                g.setColor(65280);
                g.fillRect(boxX + boxW - padding, boxY + margin + (scrollPos * barHeight >> 10), margin / 2, barHeight >> 10);
                g.setColor(0);
                g.drawRect(boxX + boxW - padding, boxY + margin, margin / 2 - 1, boxH - (margin << 1) - 1);
            } else if (baseLine + visibleLines < lineCount) {
                char dot = '.';
                int dotWidth = GameUtils.activeAdvance[dot];
                // animated dots after the last line show that more pages follow
                for (int j = 0; j < dotCount; j++) {
                    int dotX = boxX + padding + width + j * dotWidth;
                    int lineY = boxY + margin + lineHeight * lineIndex;
                    GameUtils.drawText(g, String.valueOf(dot), dotX, lineY);
                }
                dotCount++;
                if (dotCount > 3) {
                    dotCount = 0;
                }
            }
        }
        if (portrait != null) {
            // The image is treated as two frames side by side. The clip shows one half-width
            // frame, and portraitShift slides the image left by whole frames to choose which one
            // appears, 10 pixels overlapping the box top.
            int portraitWidth = portrait.getWidth() >> 1;
            g.setClip(boxX + boxW - portraitWidth - margin, boxY - portrait.getHeight() + 10, portraitWidth, portrait.getHeight());
            g.drawImage(portrait, boxX + boxW - portraitWidth - margin - portraitWidth * portraitShift, boxY - portrait.getHeight() + 10, Graphics.LEFT | Graphics.TOP);
        }

        return false;
    }

    /**
     * Bits 256 or 65536 advance a page in paged mode or close a scrolling box. In scroll mode
     * only, bit 2 moves up one line, stopping at 0, and bit 64 moves down through step.
     */
    public final void handleKeys(int keys) {
        if ((keys & 256) == 0 && (keys & 65536) == 0) {
            if (!paged) {
                if ((keys & 2) != 0) {
                    scrollPos--;
                    if (scrollPos <= 0) {
                        scrollPos = 0;
                    }
                } else if ((keys & 64) != 0) {
                    step();
                }
            }
        } else if (paged) {
            step();
        } else {
            finished = true;
        }
    }
}
