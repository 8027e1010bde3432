/*
 * Draws an on-screen keypad next to the title image sidebar and highlights the last key pressed,
 * with that key's label in the header. It has a direction pad of four half-diamond arrows around a
 * centre key, and a 4x3 grid of number keys below. Each key is a selection index: 1 to 4 are up,
 * down, left and right, 5 is fire, 6 to 15 are digits 0 to 9, 16 is star and 17 is pound. Index 0
 * shows the screen title instead of a label. clearRunning runs one loop tick at a time: it scrolls
 * labels too wide for the header as a marquee, and once contentReady is set it counts idle ticks
 * and then ends the loop.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class KeypadScreen extends GameScreen {
    /**
     * Holds one string id per selection index. Some ids repeat, so digit 2 shares up's label
     * (171), digit 5 shares fire's (175) and digit 8 shares down's (172).
     */
    static final int[] labelIds = {
            170, 171, 172, 173, 174, 175, 176, 177, 171,
            179, 180, 175, 182, 183, 172, 185, 186, 187 };
    static final char[] keyChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#' };
    static Font font = GameScreen.plainFont;
    /**
     * The font height plus 4, used as the upper limit for keyHeight.
     */
    static final int keySize = 4 + font
            .getHeight();
    static int scrollX, textWidth, selected, keyWidth, keyHeight;
    static int idleTicks;

    KeypadScreen() {
        super.sidebarWidth = StartupCanvas.titleImage.getWidth() + 10;
        super.headerHeight = GameScreen.titleHeight + 7;

        // The width fits three columns with 3-pixel gaps right of the sidebar, capped at 25. The
        // height fits seven rows (three pad rows and four grid rows) with 3-pixel gaps, capped at
        // keySize. For example, a panelHeight of 200 and a headerHeight of 30 give 167/7 - 3 = 20.
        keyWidth = Math.min((
                super.panelWidth - super.sidebarWidth) / 3 - 3, 25);
        keyHeight = Math.min((super.panelHeight - super.headerHeight
                - 3) / 7 - 3, keySize);
    }

    final void show() {
        setContent(
                Golf.strings[169],
                true, 894726, true, false, false, false);
        // Resetting idleTicks restarts the idle timeout. Index 0 puts the screen title in the
        // header.
        idleTicks = 0;
        select(0);
    }

    /**
     * A pressed key gets an inner fill shifted 4 right and 3 down, an outline, and a label nudged
     * 1 pixel right. A raised key gets a shadow 1 pixel down and right, with its label drawn 2
     * pixels higher. A key char of 0 draws no label, which is how the pad's centre key is drawn.
     */
    static final void drawKey(Graphics g, int x, int y, int width, int height, boolean pressed,
            char key,
            Font font) {
        String label = new String(new char[] { key });
        if (pressed) {
            GameScreen.fillBox(g, x, y, width, height, 8403968);
            GameScreen.fillBox(g, x + 4, y + 3, width - 4, height - 3, 11358464);
            GameScreen.drawBox(g, x, y, width, height, 13861120);
            if (key != 0)
                GameScreen.drawShadowedText(
                        label,
                        (1 + GameScreen.centerTextX(x, width, font, label)),
                        GameScreen.centerTextY(y, height, font), g, 20,
                        16777215,
                        8403968);
        } else {
            GameScreen.fillBox(g, x + 1, y + 1, width - 1, height - 1, 11358464);
            GameScreen.fillBox(g, x, y, width - 2, height - 2, 16762124);
            y -= 2;
            if (key != 0)
                GameScreen.drawShadowedText(
                        label,
                        GameScreen.centerTextX(x, width, font, label),
                        (0 + GameScreen.centerTextY(y, height, font)), g, 20, 0,
                        16777215);
        }
    }

    final void drawKeys(Graphics g) {
        // The grid starts below the header text plus 5 pixels and the three pad rows, each
        // keyHeight + 3 tall: font height + 5 + 3 * (keyHeight + 3).
        int y = font.getHeight() + 0 + 5 + (keyHeight + 3)
                * 2
                + keyHeight + 3;
        int keyIndex = 0;
        for (int row = 0; row < 4; row++) {
            // This centres three keys and their two 3-pixel gaps in the space right of the
            // sidebar.
            int x = (super.panelWidth - (3 * keyWidth + 6) - super.sidebarWidth) / 2
                    + super.sidebarWidth;
            for (int col = 0; col < 3; col++) {
                boolean pressed = false;
                // Turns the grid position into a selection index: keys 1 to 9 are indices 7 to 15,
                // then star is 16, zero is 6 and pound is 17.
                if (keyIndex < 9)
                    pressed = selected == keyIndex + 7;
                if (keyIndex == 9)
                    pressed = selected == 16;
                if (keyIndex == 10)
                    pressed = selected == 6;
                if (keyIndex == 11)
                    pressed = selected == 17;
                drawKey(g, x, y, keyWidth, keyHeight + 0, pressed, keyChars[keyIndex],
                        font);
                x += keyWidth + 3;
                keyIndex++;
            }
            y += keyHeight + 0 + 3;
        }
    }

    protected final void paint(Graphics g) {
        int headerY;
        synchronized (super.lock) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            drawBackdrop(g, false);
            if (StartupCanvas.titleImage != null)
                g.drawImage(
                        StartupCanvas.titleImage, 5,
                        super.panelHeight - 10 - StartupCanvas.titleImage.getHeight(),
                        20);
            // Restores the clip saved before the backdrop and title image were drawn, so the rest
            // of the drawing uses the original repaint region.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            headerY = 0 + font.getHeight();
            int dialogY = 0;
            // At index 0 the title is centred. Otherwise a header bar is filled and the selected
            // key's label is drawn at the marquee position scrollX.
            if (selected == 0) {
                dialogY = GameScreen.centerTextY(0, GameScreen.titleHeight, GameScreen.bodyFont);
                if (dialogY < 0)
                    dialogY++;
                GameScreen.drawShadowedText(
                        Golf.strings[labelIds[selected]],
                        (super.panelWidth / 2),
                        (dialogY), g, 17,
                        16777215,
                        10910);
                g.setFont(font);
            } else {
                GameScreen.fillBox(g, 0, 0, GameScreen.screenWidth, super.headerHeight
                        - 7, 10910);
                int i;
                g.setColor(16777215);
                g.setFont(font);
                i = GameScreen.centerTextY(0, headerY + 2 + dialogY,
                        font);
                if (i < 0)
                    i++;
                GameScreen.drawShadowedText(
                        Golf.strings[labelIds[selected]], scrollX,
                        i, g, 20, 16776192, 16776192);
                // Second copy of the label for the wrap-around scroll
                if (scrollX < 0 && scrollX + textWidth + 40 < super.panelWidth)
                    GameScreen.drawShadowedText(
                            Golf.strings[labelIds[selected]],
                            (scrollX
                                    + textWidth
                                    + 40),
                            i, g, 20, 16776192, 16776192);
                // A repaint that covers only the header strip stops here, so marquee ticks do not
                // redraw the pad and keys. That is the case for clearRunning's repaintRegion,
                // whose height titleHeight is less than headerHeight.
                if (g.getClipY() != 0 || g.getClipHeight() > super.headerHeight)
                    ;
                else
                    return;
            }
            int shade;
            int fill;
            // dialogY is reused here as the x of the centre column, which is one key wide and
            // centred right of the sidebar.
            dialogY = (super.panelWidth - keyHeight - super.sidebarWidth) / 2
                    + super.sidebarWidth;
            // Puts the up arrow's base just above the centre key row.
            int middleY = headerY + 5
                    + keyHeight + 3 - keyHeight / 2 - 3 - 1;
            if (selected == 1) {
                shade = 8403968;
                fill = 11358464;
            } else {
                shade = 11358464;
                fill = 16762124;
            }
            // Each arrow is drawn twice: a shade shape one pixel larger and offset by one, then
            // the fill on top. The selected arrow uses the darker pair of colours.
            GameScreen.fillHalfDiamondTop(g, dialogY + 1, middleY + 1, keyHeight - 1, shade);
            GameScreen.fillHalfDiamondTop(g, dialogY, middleY, keyHeight - 2, fill);
            middleY = headerY + 5 + keyHeight + 3;
            drawKey(
                    g,
                    (super.panelWidth - keyHeight - super.sidebarWidth) / 2
                            + super.sidebarWidth,
                    middleY, keyHeight, keyHeight, selected == 5, (char) 0, font);
            // The left arrow sits half a key plus a 3-pixel gap left of the centre key's left
            // edge. The right arrow mirrors it past the right edge.
            int leftX = (super.panelWidth - keyHeight - super.sidebarWidth) / 2 - 3 - keyHeight
                    / 2 - 1 + super.sidebarWidth;
            if (selected == 3) {
                shade = 8403968;
                fill = 11358464;
            } else {
                shade = 11358464;
                fill = 16762124;
            }
            GameScreen.fillHalfDiamondLeft(g, leftX + 1, middleY + 1, keyHeight - 1, shade);
            GameScreen.fillHalfDiamondLeft(g, leftX, middleY, keyHeight - 2, fill);
            int rightX = (super.panelWidth + keyHeight - super.sidebarWidth) / 2 + 3 + super.sidebarWidth;
            if (selected == 4) {
                shade = 8403968;
                fill = 11358464;
            } else {
                shade = 11358464;
                fill = 16762124;
            }
            GameScreen.fillHalfDiamondRight(g, rightX + 1, middleY + 1, keyHeight - 1, shade);
            GameScreen.fillHalfDiamondRight(g, rightX, middleY, keyHeight - 2, fill);
            middleY = (super.panelWidth - keyHeight - super.sidebarWidth) / 2
                    + super.sidebarWidth;
            // The down arrow sits on the third pad row.
            int bottomY = headerY + 5 + (keyHeight + 3) * 2;
            if (selected == 2) {
                shade = 8403968;
                fill = 11358464;
            } else {
                shade = 11358464;
                fill = 16762124;
            }
            GameScreen.fillHalfDiamondBottom(g, middleY + 1, bottomY + 1, keyHeight - 1, shade);
            GameScreen.fillHalfDiamondBottom(g, middleY, bottomY, keyHeight - 2, fill);
            drawKeys(g);
            super.paint(g);
            return;
        }
    }

    /**
     * If the label fits with at least 2 pixels to spare it is centred and the marquee stops. For
     * example, a width of 176 and a label of 100 give scrollX 38. Otherwise it starts at x 30 and
     * the loop runs to scroll it.
     */
    final void select(int index) {
        selected = index;
        textWidth = font.stringWidth(Golf.strings[labelIds[selected]]);
        int residual;
        if ((residual = super.panelWidth - textWidth) >= 2) {
            scrollX = residual / 2;
            stopRunning();
        } else {
            scrollX = 30;
            startRunning();
        }
        repaintIfActive();
    }

    protected final void showNotify() {
        // Reselecting recomputes the label layout after the screen comes back. The loop restarts
        // only when contentReady is set.
        select(selected);
        if (super.contentReady)
            startRunning();
    }

    final void onKey(int keyCode) {
        int keyIndex = -1;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            keyIndex = keyCode - KEY_NUM0 + 6;
        else if (KEY_POUND == keyCode)
            keyIndex = 17;
        else if (KEY_STAR == keyCode) {
            keyIndex = 16;
        } else {
            int gameAction;
            if ((gameAction = getGameAction(keyCode)) == DOWN)
                keyIndex = 2;
            if (gameAction == UP)
                keyIndex = 1;
            if (gameAction == RIGHT)
                keyIndex = 4;
            if (gameAction == LEFT)
                keyIndex = 3;
            // A key code of 0 also selects the centre key.
            if (gameAction == FIRE || keyCode == 0)
                keyIndex = 5;
        }
        if (keyIndex != -1)
            select(keyIndex);
    }

    /**
     * While contentReady is set, each tick sleeps 50 ms, and after 61 ticks (about 3 s) it clears
     * contentReady and running. Otherwise, a label that is too wide moves 1 pixel left per tick.
     */
    public final void clearRunning() {
        if (super.running)
            if (super.contentReady) {
                sleep(50);
                if (++idleTicks > 60) {
                    super.contentReady = false;
                    super.running = false;
                    repaintIfActive();
                }
            } else if (super.panelWidth - textWidth < 2) {
                sleep(GameCanvas.baseDelay > 0 ? GameCanvas.baseDelay : 10);
                // The second copy is drawn at scrollX + textWidth + 40. When scrollX reaches
                // -(textWidth + 41) that copy sits at -1, so the jump to -1 continues the scroll
                // without a visible step.
                if (--scrollX < -(textWidth + 40))
                    scrollX = -1;
                repaintRegion(0, 0, super.panelWidth,
                        GameScreen.titleHeight);
            }
    }
}
