/*
 * Implements many kinds of on-screen widget in one class, where the `mode` field picks the kind:
 * container, list, sprite, filled rectangle, single-line text that can scroll sideways,
 * bottom-edge button, word-wrapped label, scrollable grid of columns, multi-tap text entry, and
 * numeric spinner. Each public init method sets `mode` and the fields that kind uses. After that,
 * paint, handleKey, update and setPosition switch on `mode` to the matching private handler.
 * Container kinds keep child widgets in `children` and pass paint, update and keys on to them. A
 * key handler returns true when it consumes the key, which ends the search. Text is measured and
 * drawn through DataUtil, whose current font is global state, so every measuring or drawing path
 * calls DataUtil.setFont first.
 */
package fensaro;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import fensaro.mengine.Sprite;

public final class Widget {
    /**
     * Selects the behaviour: 1 container, 2 list, 3 sprite, 4 filled rectangle, 5 single-line
     * text, 6 button, 7 wrapped label, 8 grid, 9 text entry, 11 number spinner. Any other value
     * makes paint, handleKey and update do nothing.
     */
    private int mode;
    private int posX;
    private int posY;
    /**
     * Extra displacement from addOffset; only paintSprite, paintRect and paintScrollText add it
     * when drawing, and it is not passed on to children.
     */
    private int offsetX;
    private int offsetY;
    private int width;
    /**
     * Meaning depends on mode: in text mode it is the clip width for scrolling (0 disables it), in
     * grid mode it is the edge that sideways scrolling must reach, and in text entry it is the
     * largest string width allowed in `font`.
     */
    private int limit;
    private int maxWidth;
    private int height;
    private int clipLeft;
    /**
     * Holds Widgets in container and list mode, one Vector of Widgets per added column in grid
     * mode, and Integer line-end indexes in label mode.
     */
    private Vector children;
    private Sprite sprite;
    private int frame;
    private int colorR;
    private int colorG;
    private int colorB;
    /**
     * Offset of the text in Clock.memory for text, button and label modes; for a button, -1 means
     * the button is hidden.
     */
    private int textOffset;
    private int font;
    private int fontAlt;
    /**
     * Index of the highlighted list row; the list paints it highlighted only when `selectable` is
     * true.
     */
    private int selected;
    private int rowHeight;
    private boolean selectable;
    private int textX;
    private int textY;
    /**
     * First wrapped line drawn by a label; handleLabelKey keeps it from 0 up to the point where
     * the remaining lines just fill the height.
     */
    private int scrollOffset;
    private Sprite scrollArrow;
    /**
     * Index of the first row drawn by a list, or of the first item drawn in each grid column.
     */
    public int firstVisible;
    /**
     * Horizontal scroll of the grid in pixels; it is zero or negative and changes in steps of 20
     * in handleRowKey.
     */
    private int shift;
    private int alignMode;
    private boolean compact;
    private byte[] data;
    private int dataOffset;
    private int cursor;
    private int maxLength;
    private int textWidth;
    private int scrollWrap;
    /**
     * Marquee position in thousandths of a pixel; paintScrollText draws the text starting at minus
     * this value divided by 1000.
     */
    private int scrollPos;
    private boolean scrolling;
    private long lastTime;
    private int lastKey;
    private int repeatCount;
    private int scrollDir;
    private int lastScrollPos;
    private long lastScrollTime;
    /**
     * Held-direction bits shared by all widgets and written by setKeyState: 1 and 2 vertical, 4
     * and 8 horizontal. A label's scrollDir uses the same 1 and 2 values so the two can be ANDed.
     */
    private static int keyState = 0;
    private int endOffset;
    private int value;
    private int minValue;
    private int maxValue;
    private int step;
    private int visibleCount;
    private int arrowX;
    private int indent;
    /**
     * When non-null, paint saves the caller's clip into this six-int buffer and restores it
     * afterwards.
     */
    private int[] clip;
    /**
     * Vertical nudge added only to the grid's upward scroll arrow.
     */
    public int arrowOffset = 0;

    /**
     * Clears the shared keyState, so building any widget drops held-key state for all labels;
     * paintNumber saves and restores it around its temporary widget for that reason.
     */
    public Widget() {
        keyState = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Every handler draws at absolute coordinates, because containers already converted child
     * positions to absolute when the children were added or moved.
     */
    public final void paint(Graphics g) {
        // Saving before the mode handler and restoring after keeps any clip set by the handler,
        // such as the narrow marquee clip, from leaking into later drawing.
        if (this.clip != null) {
            DataUtil.saveClip(g, this.clip);
            DataUtil.setClip(g, 0, 0, Clock.getScreenHeight(), Clock.getScreenWidth());
        }
        switch (this.mode) {
            case 1:
                this.paintChildren(g);
                break;
            case 2:
                this.paintList(g);
                break;
            case 3:
                this.paintSprite(g);
                break;
            case 4:
                this.paintRect(g);
                break;
            case 5:
                this.paintScrollText(g);
                break;
            case 6:
                this.paintButton(g);
                break;
            case 7:
                this.paintLabel(g);
                break;
            case 8:
                this.paintGrid(g);
                break;
            case 9:
                this.paintCursor(g);
                break;
            case 11:
                this.paintNumber(g);
        }
        // Uses the same buffer that was filled above, so setClip must not change between the two
        // checks.
        if (this.clip != null) {
            DataUtil.restoreClip(g, this.clip);
        }

    }

    /**
     * Modes 3 to 6 and unknown modes never consume a key; the rest return true only when they
     * acted on it.
     */
    public final boolean handleKey(int key) {
        switch (this.mode) {
            case 1:
                return this.handleChildKey(key);
            case 2:
                return this.handleListKey(key);
            case 3:
            case 4:
            case 5:
            case 6:
            default:
                break;
            case 7:
                return this.handleLabelKey(key, true);
            case 8:
                return this.handleRowKey(key);
            case 9:
                return this.handleCharKey(key);
            case 11:
                return this.handleNumberKey(key);
        }

        return false;
    }

    /**
     * Only container, list, text, label, grid and text-entry modes have time-based work; mode 9
     * falls through to default harmlessly.
     */
    public final void update() {
        switch (this.mode) {
            case 1:
                this.updateChildren();
                return;
            case 2:
                this.updateList();
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                this.updateScrolling();
                return;
            case 6:
                return;
            case 7:
                this.updateLabel();
                return;
            case 8:
                this.updateRows();
                return;
            case 9:
                this.updateCursorBlink();
            default:
        }
    }

    /**
     * Passing -1 for either coordinate keeps its current value, so -1 can never be set as a
     * literal position. Container modes move their children by the same delta.
     */
    public final void setPosition(int x, int y) {
        if (x == -1) {
            x = this.posX;
        }

        if (y == -1) {
            y = this.posY;
        }

        // The grid case moves item X by the delta only, because paintGrid recomputes item Y on
        // every paint.
        switch (this.mode) {
            case 1:
                this.moveChildren(x, y);
                break;
            case 2:
                this.moveChildrenTo(x, y);
                break;
            case 3:
                this.setSpritePos(x, y);
                break;
            case 8:
                this.moveRows(x, y);
                break;
            default:
                this.posX = x;
                this.posY = y;
        }

    }

    /**
     * Accumulates instead of replacing, so repeated calls add up; the constructor is the only
     * place that zeroes it.
     */
    public final void addOffset(int dx, int dy) {
        this.offsetX += dx;
        this.offsetY += dy;
    }

    // false allocates a buffer so painting is clipped to the screen
    public final void setClip(boolean unclipped) {
        if (unclipped) {
            this.clip = null;
            return;
        }
        this.clip = new int[6];
    }

    /**
     * Centres the widget horizontally between two x values given in either order, but never left
     * of the smaller one.
     */
    public final void centerX(int from, int to) {
        if (this.mode == 2) {
            this.adjustList(from, to);
        } else {
            int min = Math.min(from, to);
            // Example: from 0 to 100 with width 40 gives 50 - 20 + 0 = 30; with width 120 it gives
            // -10, so the position is clamped to 0.
            int y = (Math.abs(to - from) >> 1) - (this.width >> 1) + min;
            if (y < min) {
                this.setPosition(min, -1);
            } else {
                this.setPosition(y, -1);
            }

        }
    }

    /**
     * Same rule as centerX but on the y axis using height; list and grid painting call it to
     * centre each item inside its row slot.
     */
    public final void centerY(int min, int max) {
        int minVal = Math.min(min, max);
        int offset = (Math.abs(max - min) >> 1) - (this.height >> 1) + minVal;
        if (offset < minVal) {
            this.setPosition(-1, minVal);
        } else {
            this.setPosition(-1, offset);
        }

    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * A full-screen container; children must be added with addChild after this, since it replaces
     * `children` with an empty Vector.
     */
    public final void initMenu() {
        this.mode = 1;
        this.posX = 0;
        this.posY = 0;
        this.width = Clock.getScreenWidth();
        this.height = Clock.getScreenHeight();
        this.children = new Vector();
    }

    /**
     * The child's current position is read as relative to this container and turned into an
     * absolute one before it is stored. So moving the container later shifts the child through
     * moveChildren rather than re-adding it.
     */
    public final void addChild(Widget child) {
        child.setPosition(child.getX() + this.posX, child.getY() + this.posY);
        this.children.addElement(child);
    }

    /**
     * The deltas must be taken before posX and posY are overwritten; each child then moves through
     * its own setPosition, so nested containers move their own children too.
     */
    private void moveChildren(int newX, int newY) {
        int dx = newX - this.posX;
        this.posX = newX;
        int dy = newY - this.posY;
        this.posY = newY;
        Enumeration enumTmp = this.children.elements();

        while (enumTmp.hasMoreElements()) {
            Widget child = (Widget) enumTmp.nextElement();
            child.setPosition(child.getX() + dx, child.getY() + dy);
        }

    }

    private void paintChildren(Graphics g) {
        Enumeration items = this.children.elements();

        while (items.hasMoreElements()) {
            Widget element = (Widget) items.nextElement();
            element.paint(g);
        }

    }

    /**
     * Children are asked in the order they were added, so an earlier child takes priority for a
     * key that several could handle.
     */
    private boolean handleChildKey(int key) {
        Enumeration enumTmp = this.children.elements();

        while (enumTmp.hasMoreElements()) {
            Widget element = (Widget) enumTmp.nextElement();
            if (element.handleKey(key)) {
                return true;
            }
        }

        return false;
    }

    private void updateChildren() {
        Enumeration enumTmp = this.children.elements();

        while (enumTmp.hasMoreElements()) {
            Widget element = (Widget) enumTmp.nextElement();
            element.update();
        }

    }

    /**
     * Width and height come from the sprite so centering and list width use the image size.
     */
    public final void initSprite(int id, int frame, int posX, int posY) {
        this.mode = 3;
        this.posX = posX;
        this.posY = posY;
        this.sprite = GameController.createSprite(id);
        this.frame = frame;
        this.width = this.sprite.width;
        this.height = this.sprite.height;
        this.sprite.setPosition(posX, posY);
    }

    /**
     * Shifts the sprite by the offset only for this draw and then puts back its stored position,
     * so the offset never piles up in the sprite. A negative frame skips drawing but still
     * restores the position.
     */
    private void paintSprite(Graphics g) {
        int oldX = this.sprite.posX;
        int oldY = this.sprite.posY;
        this.sprite.posX += this.offsetX;
        this.sprite.posY += this.offsetY;
        if (this.frame >= 0) {
            this.sprite.setCurrentFrame(this.frame);
            this.sprite.draw(g);
        }

        this.sprite.posX = oldX;
        this.sprite.posY = oldY;
    }

    private void setSpritePos(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.sprite.setPosition(x, y);
    }

    /**
     * Fills the whole screen with one colour; initFilled is the same with an explicit rectangle.
     */
    public final void initFill(int r, int g, int b) {
        this.mode = 4;
        this.posX = 0;
        this.posY = 0;
        this.width = Clock.getScreenWidth();
        this.height = Clock.getScreenHeight();
        this.colorR = r;
        this.colorG = g;
        this.colorB = b;
    }

    public final void initFilled(int x, int y, int w, int h, int r, int g, int b) {
        this.mode = 4;
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
        this.colorR = r;
        this.colorG = g;
        this.colorB = b;
    }

    private void paintRect(Graphics g) {
        g.setColor(this.colorR, this.colorG, this.colorB);
        g.fillRect(this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height);
    }

    public final void initList(
            Vector elements, int posX, int posY, int rowHeight, int height, boolean fitRows) {
        this.initListFull(elements, posX, posY, rowHeight, height, fitRows, true);
    }

    /**
     * Stores the given Vector itself as `children`, so items added to it or removed from it later
     * affect this list. When the rows do not all fit, two scroll-arrow heights are reserved at the
     * top and bottom.
     */
    public final void initListFull(
            Vector elements, int posX, int posY, int rowHeight, int containerHeight, boolean fitRows, boolean selectable) {
        this.mode = 2;
        this.posX = posX;
        this.posY = posY;
        this.rowHeight = rowHeight;
        this.children = elements;
        this.firstVisible = 0;
        this.selected = 0;
        this.indent = 0;
        this.selectable = selectable;
        this.scrollArrow = GameController.createSprite(7);
        // `height` is the total height of all rows unless the container is shorter.
        int elemHeight = elements.size() * rowHeight;
        this.height = Math.min(elemHeight, containerHeight);
        // With fitRows the inner area is rounded down to whole rows plus room for both arrows.
        // Example: container 100, arrow 8, row 12 gives (100 - 14) / 12 = 7 rows, which is 84 + 16
        // = 100.
        if (fitRows && containerHeight < elemHeight) {
            this.height =
                    (containerHeight - (this.scrollArrow.height - 1) * 2) / rowHeight * rowHeight + this.scrollArrow.height * 2;
        }

        // Width is the widest item plus the distance from posX to the right edge of the screen,
        // and it is also used as the highlight width.
        this.width = 0;

        Enumeration items = elements.elements();
        while (items.hasMoreElements()) {
            Widget item = (Widget) items.nextElement();
            if (this.width < item.getWidth()) {
                this.width = item.getWidth();
            }
        }

        this.width = this.width + (Clock.getScreenWidth() - posX);
        int row = 0;

        Enumeration rows = this.children.elements();
        while (rows.hasMoreElements()) {
            // pozicija X = pozicija X kontrole
            // pozicija Y = pozicija Y kontrole
            Widget element = (Widget) rows.nextElement();
            // Initial slots only: paintList re-centres each visible element vertically on every
            // paint, so only the X of posX + 5 lasts.
            element.setPosition(posX + 5, posY + rowHeight * row);
            ++row;
        }
    }

    public final int getSelected() {
        return this.selected;
    }

    /**
     * Selects a row and scrolls the least needed to show it; newSelected is not range-checked.
     */
    public final void scrollTo(int newSelected) {
        int visibleHeight = this.height;
        if (this.children.size() * this.rowHeight > visibleHeight) {
            visibleHeight -= this.scrollArrow.height * 2;
        }

        if (newSelected < this.firstVisible) {
            this.firstVisible = newSelected;
        } else if (newSelected >= this.firstVisible + visibleHeight / this.rowHeight) {
            // Makes newSelected the last visible row. Example: 5 visible rows, firstVisible 0,
            // select 7: firstVisible becomes 0 + 7 - 4 = 3, showing rows 3 to 7.
            this.firstVisible +=
                    newSelected - (this.firstVisible + visibleHeight / this.rowHeight - 1);
        }

        this.selected = newSelected;
    }

    /**
     * Same delta move as moveChildren, used for lists.
     */
    private void moveChildrenTo(int newX, int newY) {
        int dx = newX - this.posX;
        int dy = newY - this.posY;
        this.posX = newX;
        this.posY = newY;
        Enumeration enumTmp = this.children.elements();

        while (enumTmp.hasMoreElements()) {
            Widget element = (Widget) enumTmp.nextElement();
            element.setPosition(element.getX() + dx, element.getY() + dy);
        }

    }

    /**
     * Same computation as centerX using the list width.
     */
    private void adjustList(int min, int max) {
        int minVal = Math.min(min, max);
        int y = (Math.abs(max - min) >> 1) - (this.width >> 1) + minVal;
        if (y < minVal) {
            this.setPosition(minVal, -1);
        } else {
            this.setPosition(y, -1);
        }

    }

    /**
     * Draws rows from firstVisible until the area is full. When rows overflow, the row area is
     * moved below the top arrow slot and clipped to exclude both arrow slots; the arrows
     * themselves are not drawn here.
     */
    private void paintList(Graphics g) {
        int[] clip = new int[6];
        int yOffset = 0;
        int visibleHeight = this.height;
        if (this.children.size() * this.rowHeight > visibleHeight) {
            visibleHeight -= this.scrollArrow.height * 2;
            yOffset = this.scrollArrow.height;
        }

        int index = 0;
        DataUtil.saveClip(g, clip);
        int bottom = this.height;
        // visibleHeight may already be reduced here, which only makes this test true more often,
        // so it picks the same branch as the test above whenever rows overflow.
        if (this.children.size() * this.rowHeight > visibleHeight) {
            DataUtil.setClip(g, this.posX, this.posY + this.scrollArrow.height, this.width,
                    this.height - this.scrollArrow.height * 2 - 1);
            bottom -= this.scrollArrow.height;
        } else {
            DataUtil.setClip(g, this.posX, this.posY, this.width, this.height - 1);
        }

        try {
            int y;
            // The loop does not count the remaining rows; when the index passes the last element,
            // Vector.elementAt throws ArrayIndexOutOfBoundsException, which the catch below uses
            // to end painting.
            for (y = yOffset; y < bottom; y += this.rowHeight) {
                Widget element = (Widget) this.children.elementAt(this.firstVisible + index);
                int posY = this.posY + y;
                // For the highlight the clip is restored to the caller's, so the outer border,
                // which is one pixel wider and taller than the row, is not cut off. The row clip
                // is then set again before the element draws.
                if (this.selectable && this.firstVisible + index == this.selected) {
                    DataUtil.restoreClip(g, clip);
                    g.setColor(15715139);
                    g.fillRect(this.posX, posY, this.width + 1, this.rowHeight + 1);
                    g.setColor(62, 180, 254);
                    g.fillRect(this.posX + 1, posY + 1, this.width, this.rowHeight - 1);
                    if (this.children.size() * this.rowHeight > visibleHeight) {
                        DataUtil.setClip(g, this.posX, this.posY + this.scrollArrow.height, this.width,
                                this.height - this.scrollArrow.height * 2 - 1);
                    } else {
                        DataUtil.setClip(g, this.posX, this.posY, this.width, this.height - 1);
                    }
                }

                // Centres the element inside its row slot; the +3 moves it slightly down within
                // the slot.
                element.centerY(posY, posY + this.rowHeight + 3);
                element.paint(g);
                ++index;
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }

        DataUtil.restoreClip(g, clip);
    }

    /**
     * Keys 1 or 64 move the selection back and 2 or 4096 move it forward, each wrapping around at
     * the ends and scrolling to keep it visible. Any other key goes to the elements, first
     * consumer wins.
     */
    private boolean handleListKey(int key) {
        int visibleHeight = this.height;
        if (this.children.size() * this.rowHeight > visibleHeight) {
            visibleHeight -= this.scrollArrow.height * 2;
        }

        if (key != 1 && key != 64) {
            if (key != 2 && key != 4096) {
                Enumeration enumTmp = this.children.elements();

                while (enumTmp.hasMoreElements()) {
                    Widget element = (Widget) enumTmp.nextElement();
                    if (element.handleKey(key)) {
                        return true;
                    }
                }

                return false;
            } else {
                // Passing the last row wraps to row 0 and scrolls back to the top; otherwise the
                // view scrolls by one when the selection falls just below it.
                ++this.selected;
                if (this.selected >= this.children.size()) {
                    this.selected = 0;
                    this.firstVisible = 0;
                } else if (this.selected >= this.firstVisible + visibleHeight / this.rowHeight) {
                    ++this.firstVisible;
                }

                return true;
            }
        } else {
            // Going back from row 0 wraps to the last row and scrolls so it is the bottom visible
            // row. Example: 12 rows, 5 visible: selected 11, firstVisible 11 - 4 = 7; with fewer
            // rows than fit, firstVisible clamps to 0.
            --this.selected;
            if (this.selected < 0) {
                this.selected = this.children.size() - 1;
                this.firstVisible = this.selected - (visibleHeight / this.rowHeight - 1);
                if (this.firstVisible < 0) {
                    this.firstVisible = 0;
                }
            } else if (this.selected < this.firstVisible) {
                // Moving above the first visible row makes it the new first row.
                this.firstVisible = this.selected;
            }

            return true;
        }
    }

    private void updateList() {
        Enumeration enumTmp = this.children.elements();

        while (enumTmp.hasMoreElements()) {
            Widget element = (Widget) enumTmp.nextElement();
            element.update();
        }

    }

    /**
     * A limit of 0 makes the text a plain, non-scrolling line.
     */
    public final void initTextSimple(int textId, int font, int x, int y) {
        this.initTextRes(textId, font, x, y, 0, false);
    }

    /**
     * textId is turned into an offset into the shared Clock.memory through
     * GameController.readOffset.
     */
    public final void initTextRes(int textId, int font, int x, int y, int width, boolean scroll) {
        this.textOffset = GameController.readOffset(textId);
        this.initBytesText(Clock.memory, this.textOffset, font, x, y, width, scroll);
    }

    public final void initBytes(byte[] text, int offset, int font, int x, int y) {
        this.initBytesText(text, offset, font, x, y, 0, false);
    }

    /**
     * Measures `text` in the given font, but paintScrollText draws from Clock.memory at the stored
     * offset. A nonzero limit turns on the marquee when the text is wider than the limit or when
     * scroll is set.
     */
    public final void initBytesText(byte[] text, int offset, int font, int x, int y, int limit,
                                    boolean scroll) {
        this.mode = 5;
        this.limit = limit;
        this.posX = x;
        this.posY = y;
        DataUtil.setFont(font);
        this.textOffset = offset;
        this.width = this.textWidth = DataUtil.stringWidth(text, this.textOffset);
        this.scrolling = false;
        // The clip buffer is allocated so paint restores the caller's clip after the marquee's
        // narrow clip.
        if (this.limit != 0 && (this.width > this.limit || scroll)) {
            this.setClip(false);
            this.lastTime = 0L;
            // A negative start delays the text by 30% of the limit. Example: limit 100 gives
            // -30000, so paintScrollText draws the text first at x + 30.
            this.scrollPos = this.limit * -300;
            // Width of the separator string drawn between repeats of the text; together with
            // textWidth it sets the wrap period of the marquee.
            this.scrollWrap = DataUtil.stringWidth(text, GameController.readOffset(48));
            // The widget reports only the limit as its width, while textWidth keeps the full width
            // for tiling.
            if (this.width > this.limit) {
                this.width = this.limit;
            }

            this.scrolling = true;
        }

        this.height = DataUtil.fontHeight(font);
        this.font = font;
    }

    /**
     * In marquee mode draws text and separator again and again from the current position until
     * past the clipped limit, so the strip looks continuous.
     */
    private void paintScrollText(Graphics g) {
        DataUtil.setFont(this.font);
        // Integer division truncates toward zero, so a position is whole pixels of the scroll
        // value.
        int position = -this.scrollPos / 1000;
        if (this.scrolling) {
            DataUtil.setClip(g, this.posX + this.offsetX,
                    this.posY + this.offsetY, this.limit + 1, this.height);

            // Example: textWidth 80, separator 10, limit 60, scrollPos 25000: text at -25,
            // separator at 55, then position 65 ends the loop.
            while (position < this.limit) {
                DataUtil.drawString(g, Clock.memory, this.textOffset,
                        this.posX + this.offsetX + position, this.posY + this.offsetY,
                        0, 20);
                position += this.textWidth;
                DataUtil.drawString(g, Clock.memory, GameController.readOffset(48),
                        this.posX + this.offsetX + position, this.posY + this.offsetY,
                        0, 20);
                position += this.scrollWrap;
            }
        } else {
            DataUtil.drawString(g, Clock.memory, this.textOffset,
                    this.posX + this.offsetX, this.posY + this.offsetY,
                    132, 20);
        }

    }

    /**
     * The first call only records the time. Later calls advance 20 thousandths of a pixel per
     * millisecond, that is 20 pixels per second. The modulo wraps after one text-plus-separator
     * period. Java's % keeps the sign, so the negative start runs down to zero before wrapping
     * begins.
     */
    private void updateScrolling() {
        if (this.scrolling) {
            long time = System.currentTimeMillis();
            if (this.lastTime != 0L) {
                // scroll position is kept in thousandths of a pixel
                this.scrollPos = (this.scrollPos + 20 * (int) (time - this.lastTime))
                        % ((this.textWidth + this.scrollWrap) * 1000);
                this.lastTime = time;
            } else {
                this.lastTime = time;
            }

        }
    }

    /**
     * A text id of -1 hides the button and leaves position and size unset. Otherwise the button is
     * 37x11 at the bottom-left or bottom-right corner, grows to fit the text plus 4 pixels, and is
     * capped at 66 wide.
     */
    public final void initButton(boolean leftSide, int text) {
        this.mode = 6;
        if (text == -1) {
            this.textOffset = -1;
        } else {
            if (leftSide) {
                this.posX = 0;
            } else {
                this.posX = Clock.getScreenWidth() - 37;
            }

            this.font = 3;
            DataUtil.setFont(this.font);
            this.textOffset = GameController.readOffset(text);
            this.width = 37;
            this.height = 11;
            // postavi poziciju Y
            this.posY = Clock.getScreenHeight() - this.height;
            int overflow;
            // A right-side button grows to the left, so its right edge stays at the edge of the
            // screen. Example: text width 45 gives overflow 45 + 4 - 37 = 12, so width 49 and posX
            // shifts left by 12.
            if ((overflow = DataUtil.stringWidth(Clock.memory, this.textOffset) + 4 - this.width) > 0) {
                this.width += overflow;
                if (!leftSide) {
                    this.posX -= overflow;
                }
            }

            // Centres the text in the button; with width 49 and text 45 it sits 2 pixels in from
            // posX.
            this.textX =
                    (this.width - DataUtil.stringWidth(Clock.memory, this.textOffset)) / 2 + this.posX;
            this.textY = (this.height - DataUtil.fontHeight(this.font)) / 2 + this.posY;
            // Past 66 pixels the width is cut to 66; the left button keeps x 0 with text at 2, and
            // the right button is moved to x 67 with text at 68.
            if (this.width > 66 && leftSide) {
                this.width = 66;
                this.textX = 2;
            } else if (this.width > 66 && !leftSide) {
                this.posX = 66;
                this.width = 66;
                ++this.posX;
                this.textX = 68;
            }
        }
    }

    /**
     * Draws nothing for a hidden button; the fill and border start one pixel above posY. The
     * drawString width argument is 66 for a button at x 0 and 132 otherwise.
     */
    public final void paintButton(Graphics g) {
        if (this.textOffset != -1) {
            g.setColor(134754);
            g.fillRect(this.posX, this.posY - 1, this.width - 1, this.height);
            g.setColor(15715390);
            g.drawRect(this.posX, this.posY - 1, this.width - 1, this.height);
            DataUtil.setFont(this.font);
            DataUtil.drawString(g, Clock.memory, this.textOffset,
                    this.textX, this.textY, this.posX == 0 ? 66 : 132, 20);
        }
    }

    public final void initTextWrap(int textId, int font, int x, int y, int maxWidth,
                                   int maxHeight, boolean centered) {
        this.initLabelText(textId, font, x, y, maxWidth, maxHeight, centered, false,
                -1);
    }

    /**
     * Splits the text into lines and stores the end index of each line in `children`. Without an
     * end id it word-wraps a zero-terminated string to maxWidth. With one, every zero byte before
     * the end offset ends a line. The height is the line count times the font height, capped at
     * maxHeight.
     */
    public final void initLabelText(int textId, int font, int x, int y, int maxWidth,
                                    int maxHeight, boolean centered, boolean compact, int endTextId) {
        this.mode = 7;
        this.lastTime = 0L;
        this.scrollDir = 0;
        this.posX = x;
        this.posY = y;
        this.width = maxWidth;
        this.font = font;
        this.textOffset = GameController.readOffset(textId);
        this.endOffset = endTextId == -1 ? -1 : GameController.readOffset(endTextId);
        this.scrollOffset = 0;
        this.lastScrollPos = 0;
        this.scrollArrow = GameController.createSprite(7);
        this.children = new Vector();
        if (centered) {
            this.alignMode = 1;
        } else {
            this.alignMode = 0;
        }

        this.compact = compact;
        DataUtil.setFont(font);
        int lineHeight = DataUtil.fontHeight(font);
        int charPos = 0;
        // Indexes are relative to textOffset. lastWordStart is the separator before the current
        // line (-1 at the start) and wordStart the most recent separator seen.
        byte currentChar = Clock.memory[this.textOffset + 0];
        int lastWordStart = -1;
        int wordStart = -1;
        // children hold the end index of each wrapped line
        if (this.endOffset == -1) {
            // At each space or newline it checks whether the line would be too wide with the word
            // just ended. If so, it breaks at the previous separator. A single word wider than the
            // limit is never split.
            while (currentChar != 0) {
                if (currentChar == 32 || currentChar == 10) {
                    // Example with room for 5 characters, "aa bb cc": the space at 5 measures "aa
                    // bb", which fits; the end at 8 measures "aa bb cc", which is too wide, so
                    // lines end at 5 and 8.
                    if (wordStart != lastWordStart && DataUtil.substringWidth(Clock.memory, this.textOffset,
                            lastWordStart + 1, charPos) > this.width) {
                        this.children.addElement(new Integer(wordStart));
                        lastWordStart = wordStart;
                    }

                    wordStart = charPos;
                }

                // A newline always ends a line, and the next line is measured from just after it.
                if (currentChar == 10) {
                    this.children.addElement(new Integer(charPos));
                    lastWordStart = charPos;
                    wordStart = charPos;
                }

                ++charPos;
                currentChar = Clock.memory[this.textOffset + charPos];
            }

            // The last word gets the same width test as the others, because the loop stops at the
            // terminator without seeing a separator.
            if (wordStart != lastWordStart && DataUtil.substringWidth(Clock.memory, this.textOffset,
                    lastWordStart + 1, charPos) > this.width) {
                this.children.addElement(new Integer(wordStart));
            }

            // The terminator position always closes the last line, so a non-empty label has at
            // least one entry.
            this.children.addElement(new Integer(charPos));
        } else {
            // Each zero byte inside the range ends one line; a string that is not zero-terminated
            // before endOffset gets no entry.
            while (this.textOffset + charPos < this.endOffset) {
                if (currentChar == 0) {
                    this.children.addElement(new Integer(charPos));
                }

                ++charPos;
                currentChar = Clock.memory[this.textOffset + charPos];
            }
        }

        // visibleCount is filled in by paintLabel and read by updateLabel to limit fast scrolling.
        this.height = Math.min(maxHeight, lineHeight * this.children.size());
        this.visibleCount = 0;
    }

    /**
     * Draws the lines that fit from scrollOffset on. Each line starts one byte after the previous
     * end, which skips the separator. It counts the drawn lines into visibleCount, then adds up
     * and down arrows when content is hidden above or below.
     */
    private void paintLabel(Graphics g) {
        DataUtil.setFont(this.font);
        int lineHeight = DataUtil.fontHeight(this.font);
        int index = 0;
        int lineStart = 0;
        int lineWidth = 0;
        boolean moreElements = false;
        this.visibleCount = 0;
        Enumeration lines = this.children.elements();

        while (lines.hasMoreElements()) {
            int endPos = (Integer) lines.nextElement();
            // Shows height / lineHeight lines; with height 50 and line height 10, lines
            // scrollOffset to scrollOffset + 4.
            if (index >= this.scrollOffset && index - this.scrollOffset < this.height / lineHeight) {
                int posX = this.posX;
                if (this.endOffset == -1) {
                    int strWidth;
                    if (this.alignMode == 1) {
                        strWidth = DataUtil.substringWidth(Clock.memory, this.textOffset, lineStart, endPos);
                        posX = (this.width - strWidth) / 2 + this.posX;
                    }

                    DataUtil.drawSubstring(g, Clock.memory, this.textOffset, posX,
                            this.posY + (index - this.scrollOffset) * lineHeight, lineStart, endPos);
                } else {
                    if (this.alignMode == 1) {
                        lineWidth = DataUtil.stringWidth(Clock.memory, this.textOffset + lineStart);
                        posX = (this.width - lineWidth) / 2 + this.posX;
                    }

                    DataUtil.drawString(g, Clock.memory, this.textOffset + lineStart, posX,
                            this.posY + (index - this.scrollOffset) * lineHeight, 0, DataUtil.anchor);
                }

                // moreElements is reset by each drawn line, so it stays true only if lines after
                // the last drawn one were skipped.
                moreElements = false;
                ++this.visibleCount;
            } else {
                moreElements = true;
            }

            lineStart = endPos + 1;
            ++index;
        }

        // Frame 0 marks hidden lines above; compact places it under the text and 3 pixels left of
        // centre, otherwise it sits centred above the text.
        if (this.scrollOffset != 0) {
            if (this.compact) {
                this.scrollArrow.setPosition(
                        this.posX + (this.width >> 1) - (this.scrollArrow.width >> 1) - 3,
                        this.posY + this.visibleCount * lineHeight - 1);
            } else {
                this.scrollArrow.setPosition(
                        this.posX + (this.width >> 1) - (this.scrollArrow.width >> 1),
                        this.posY - 1 - this.scrollArrow.height);
            }

            this.scrollArrow.setCurrentFrame(0);
            this.scrollArrow.draw(g);
        }

        // Frame 1 marks hidden lines below, drawn under the last drawn line; compact moves it 3
        // pixels right so both arrows fit side by side.
        if (moreElements) {
            if (this.compact) {
                this.scrollArrow.setPosition(
                        this.posX + (this.width >> 1) - (this.scrollArrow.width >> 1) + 3,
                        this.posY + this.visibleCount * lineHeight + 1);
            } else {
                this.scrollArrow.setPosition(
                        this.posX + (this.width >> 1) - (this.scrollArrow.width >> 1),
                        this.posY + this.visibleCount * lineHeight + 1);
            }

            this.scrollArrow.setCurrentFrame(1);
            this.scrollArrow.draw(g);
        }

    }

    /**
     * Keys 1 or 64 scroll back and 2 or 4096 forward, returning false at either end so the key can
     * be used elsewhere. When updateScroll is set, it records the direction and time that
     * updateLabel uses for held-key repeat.
     */
    private boolean handleLabelKey(int key, boolean updateScroll) {
        if (key != 1 && key != 64) {
            if (key != 2 && key != 4096) {
                return false;
            } else {
                // The forward step is undone once the remaining lines would fit in the height.
                // Example: 10 lines of 10 pixels, height 50: offset 6 gives (10 - 6 + 1) * 10 =
                // 50, which is refused, so 5 is the maximum.
                ++this.scrollOffset;
                if ((this.children.size() - this.scrollOffset + 1) *
                        DataUtil.fontHeight(this.font) <= this.height) {
                    --this.scrollOffset;
                    return false;
                } else {
                    // The direction values 1 and 2 match the vertical bits of keyState, so
                    // updateLabel can test them with AND.
                    if (updateScroll) {
                        this.scrollDir = 2;
                        this.lastScrollTime = System.currentTimeMillis();
                    }

                    return true;
                }
            }
        } else {
            --this.scrollOffset;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
                return false;
            } else {
                if (updateScroll) {
                    this.scrollDir = 1;
                    this.lastScrollTime = System.currentTimeMillis();
                }

                return true;
            }
        }
    }

    /**
     * While the key that started a scroll is still held, it scrolls further as time passes, faster
     * and faster.
     */
    private void updateLabel() {
        // No keys held ends any held-scroll and resets the step counter.
        if (keyState == 0) {
            this.scrollDir = 0;
            this.lastScrollPos = 0;
        }

        if ((this.scrollDir & keyState) != 0) {
            int elapsedTime = (int) (System.currentTimeMillis() - this.lastScrollTime);
            // scrolling accelerates the longer the key is held
            int newScrollPos = elapsedTime + (elapsedTime * elapsedTime >> 11) >> 8;
            // Only the steps added since the last update are applied; at most half the lines drawn
            // at the last paint are applied, and visibleCount is then zeroed, so further updates
            // move nothing until the next paint.
            int scrollSteps = newScrollPos - this.lastScrollPos;
            if (scrollSteps > this.visibleCount / 2) {
                scrollSteps = this.visibleCount / 2;
                this.visibleCount = 0;
            }

            int remaining;
            // Calls handleLabelKey once per step, stopping early when it reaches an end; false is
            // passed so lastScrollTime is not reset and the speed keeps growing.
            do {
                remaining = scrollSteps;
                scrollSteps = remaining - 1;
            } while (remaining > 0 && this.handleLabelKey(this.scrollDir, false));

            this.lastScrollPos = newScrollPos;
        }

    }

    /**
     * Starts an empty grid with zero width; addRow must add at least one column before paint,
     * since paintGrid and handleRowKey read the first one. itemSize is the slot height for each
     * item.
     */
    public final void initBar(
            int posX, int posY, int limit, int maxSize, int itemSize) {
        this.mode = 8;
        this.posX = posX;
        this.posY = posY;
        this.width = 0;
        this.shift = 0;
        this.limit = limit;
        this.height = maxSize;
        // The original left x, which addRow measures column offsets from; moveRows leaves it
        // unchanged.
        this.clipLeft = posX;
        this.scrollArrow = GameController.createSprite(7);
        this.indent = 0;
        this.rowHeight = itemSize;
        this.children = new Vector();
        this.firstVisible = 0;
    }

    public final void setIndent(int indent) {
        this.indent = indent;
    }

    public final int getIndent() {
        return this.indent;
    }

    /**
     * Each stored Vector is a column: its items share an x and are stacked in itemSize slots from
     * firstVisible down, shifted sideways by `shift`, and drawn clipped to the grid.
     */
    public final void paintGrid(Graphics g) {
        int[] clip = new int[6];
        int maxRowSize = 0;
        DataUtil.saveClip(g, clip);
        DataUtil.setClip(g, this.posX, this.posY, this.width + 1, this.height + 1);
        Enumeration rows = this.children.elements();

        while (rows.hasMoreElements()) {
            Vector row = (Vector) rows.nextElement();
            int offset = 0;
            int index = 0;
            if (row.size() > maxRowSize) {
                maxRowSize = row.size();
            }

            try {
                while (offset < this.height) {
                    Widget element;
                    int elementX;
                    // Running past the end of a column throws ArrayIndexOutOfBoundsException,
                    // which ends that column's loop.
                    element = (Widget) row.elementAt(this.firstVisible +
                            index);
                    elementX = element.getX();
                    // The item is moved into place only for this paint; its X is put back after
                    // painting, but its Y stays at the slot where it was last drawn.
                    element.setPosition(elementX + this.shift,
                            offset + this.posY +
                                    (this.rowHeight - element.height >> 1));
                    element.paint(g);
                    element.setPosition(elementX, -1);
                    offset += this.rowHeight;
                    ++index;
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
        }

        DataUtil.restoreClip(g, clip);
        // The up arrow shows once the grid has scrolled down; indent shifts both arrows sideways.
        if (this.firstVisible != 0) {
            this.scrollArrow.setPosition(
                    this.posX + (this.width >> 1) - (this.scrollArrow.width >> 1) + this.indent,
                    this.posY - this.scrollArrow.height / 2 - 1 + this.arrowOffset);
            this.scrollArrow.setCurrentFrame(0);
            this.scrollArrow.draw(g);
        }

        // Places the first column's last item in a slot starting at 10 to measure it. More content
        // is hidden below when the slots left after firstVisible, plus that item's height, go more
        // than 3 pixels past the grid height; then the down arrow is drawn.
        Vector firstRow;
        Widget last;
        (last = (Widget) (firstRow = (Vector) this.children.elementAt(0)).elementAt(
                firstRow.size() - 1)).centerY(10, this.rowHeight + 10);
        if ((firstRow.size() - this.firstVisible - 1) * this.rowHeight +
                (last.getY() + last.getHeight() - 10) > this.height + 3) {
            this.scrollArrow.setPosition(
                    this.posX + (this.width >> 1) - (this.scrollArrow.width >> 1) + this.indent,
                    this.posY + this.height - this.scrollArrow.height / 2 + 4);
            this.scrollArrow.setCurrentFrame(1);
            this.scrollArrow.draw(g);
        }

    }

    /**
     * Adds a column of items at x offset sep from clipLeft, left-aligned or centred on sep, and
     * widens the grid to cover the widest item. Item Y is left for paintGrid to set.
     */
    public final void addRow(Vector elements, int sep, boolean center) {
        int widest = 0;

        Enumeration items = elements.elements();
        while (items.hasMoreElements()) {
            Widget item = (Widget) items.nextElement();
            int itemWidth;
            if ((itemWidth = item.getWidth()) > widest) {
                widest = itemWidth;
            }
        }

        // The current extent relative to clipLeft, which grows only outward to include the new
        // column.
        int left = this.posX - this.clipLeft;
        int right = left + this.width;
        int halfWidth;
        int oddBit;
        int edge;
        // Centred columns span from sep - widest/2 to sep + widest/2 plus the odd bit. Example:
        // widest 21, sep 30 spans 20 to 41.
        if (center) {
            halfWidth = widest / 2;
            oddBit = widest & 1;
            if (sep - halfWidth < left) {
                left = sep - halfWidth;
            }

            if ((edge = sep + halfWidth + oddBit) > right) {
                right = edge;
            }
        } else {
            if (sep < left) {
                left = sep;
            }

            if ((edge = sep + widest) > right) {
                right = edge;
            }
        }

        // A column reaching left of clipLeft moves the grid's left edge with it.
        if (left < 0) {
            this.posX = this.clipLeft + left;
        }

        this.width = right - left;
        Enumeration placed = elements.elements();

        while (placed.hasMoreElements()) {
            Widget item = (Widget) placed.nextElement();
            int itemWidth = item.getWidth();
            // Centred items are placed by their own width, so narrower items in a column stay
            // centred under the widest.
            if (center) {
                item.setPosition(this.clipLeft + sep - (itemWidth >> 1), -1);
            } else {
                item.setPosition(this.clipLeft + sep, -1);
            }
        }

        this.children.addElement(elements);
    }

    /**
     * Updates every item of every column; the update call sits in the for-loop step.
     */
    private void updateRows() {
        Enumeration rows = this.children.elements();

        while (rows.hasMoreElements()) {
            Vector vector = (Vector) rows.nextElement();

            Widget element;
            for (Enumeration items = vector.elements(); items.hasMoreElements();
                 element.update()) {
                element = (Widget) items.nextElement();
            }
        }

    }

    /**
     * Shifts item X by the delta only and takes the new posY, since paintGrid lays out Y from posY
     * on each paint.
     */
    private void moveRows(int newX, int newY) {
        int dx = newX - this.posX;
        this.posX = newX;
        this.posY = newY;
        Enumeration rows = this.children.elements();

        while (rows.hasMoreElements()) {
            Vector vector = (Vector) rows.nextElement();
            Enumeration items = vector.elements();

            while (items.hasMoreElements()) {
                Widget element = (Widget) items.nextElement();
                element.setPosition(element.getX() + dx, -1);
            }
        }

    }

    /**
     * Keys 1 or 64 scroll up, 2 or 4096 down while content is hidden below, 4 or 256 move right by
     * 20 until shift is back at 0, and 8 or 1024 move left by 20 while shift + width is at least
     * limit. A key refused at an edge, or any other key, is offered to every item.
     */
    private boolean handleRowKey(int key) {
        if (key != 1 && key != 64) {
            if (key != 2 && key != 4096) {
                if (key != 4 && key != 256) {
                    if ((key == 8 || key == 1024) && this.shift + this.width >= this.limit) {
                        this.shift -= 20;
                        return true;
                    }
                } else if (this.shift < 0) {
                    this.shift += 20;
                    return true;
                }
            } else {
                // The same hidden-below test as paintGrid; it also moves the measured item's Y as
                // a side effect.
                Widget element;
                Vector elements;
                (element =
                        (Widget) (elements = (Vector) this.children.elementAt(0)).elementAt(elements.size() -
                                1)).centerY(10, this.rowHeight + 10);
                if ((elements.size() - this.firstVisible - 1) * this.rowHeight +
                        (element.getY() + element.getHeight() - 10) >
                        this.height + 3) {
                    ++this.firstVisible;
                    return true;
                }
            }
        } else if (this.firstVisible > 0) {
            --this.firstVisible;
            return true;
        }

        Enumeration rows = this.children.elements();

        while (rows.hasMoreElements()) {
            Vector vector = (Vector) rows.nextElement();
            Enumeration items = vector.elements();

            while (items.hasMoreElements()) {
                if (((Widget) items.nextElement()).handleKey(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Edits a zero-terminated string in place in data at dataOffset. The buffer needs maxLength +
     * 1 bytes there, because the byte at maxLength is set to 0 here. The cursor starts after the
     * existing text.
     */
    public final void initCursorEdit(
            int font, byte[] data, int dataOffset, int maxLength, int limit,
            int fontAlt, int maxWidth, int posX, int posY) {
        this.mode = 9;
        this.posX = posX;
        this.posY = posY;
        this.width = 0;
        this.limit = limit;
        this.maxWidth = maxWidth;
        this.font = font;
        this.fontAlt = fontAlt;
        // Room for the text line, a 3-pixel underline, a gap of 1 and a line in font 3.
        this.height = DataUtil.fontHeight(font) + 3 + 1 + DataUtil.fontHeight(3);
        this.data = data;
        this.dataOffset = dataOffset;
        this.repeatCount = 0;
        this.lastTime = 0L;
        this.lastKey = 0;
        this.maxLength = maxLength;
        data[dataOffset + maxLength] = 0;
        this.cursor = DataUtil.stringLength(data, dataOffset);
    }

    public final void paintCursor(Graphics g) {
        int lineHeight = DataUtil.fontHeight(this.font);
        DataUtil.setFont(this.font);
        DataUtil.drawString(g, this.data, this.dataOffset, this.posX, this.posY, 0, 20);
        // blinking underline at the cursor
        if ((System.currentTimeMillis() >> 9) % 2L == 0L) {
            // The underline is the width of one fixed character and starts where the text up to
            // the cursor ends. Example: with 3 bytes before the cursor, it starts at posX plus
            // their width.
            int charWidth = DataUtil.charWidth((byte) 104);
            int cursorX = this.posX + DataUtil.substringWidth(this.data, this.dataOffset, 0, this.cursor);
            g.setColor(16777215);
            g.fillRect(cursorX, this.posY + lineHeight, charWidth, 3);
        }

        // The extra line in font 3 appears only once the cursor has moved past the first position.
        if (this.cursor != 0) {
            DataUtil.setFont(3);
            DataUtil.drawString(g, this.data, GameController.readOffset(124), this.posX, this.posY + lineHeight + 4, 0,
                    20);
        }

    }

    /**
     * Despite the name, this commits a pending multi-tap character. After 1000 ms with no key, the
     * cursor moves past it, up to maxLength, and the cycle ends.
     */
    private void updateCursorBlink() {
        if (this.lastTime != 0L &&
                this.lastTime + 1000L < System.currentTimeMillis()) {
            if (this.cursor < this.maxLength) {
                ++this.cursor;
            }

            this.lastTime = 0L;
        }

    }

    // multi-tap text entry: repeated presses of the same key cycle its characters
    private boolean handleCharKey(int key) {
        // lastTime nonzero means a character is pending at the cursor. The same key again cycles
        // it, while a different key commits it by advancing the cursor first.
        int needNewChar = 0;
        if (this.lastTime == 0L) {
            needNewChar = 0;
            this.repeatCount = 0;
        } else {
            needNewChar = 1;
            if (key == this.lastKey) {
                ++this.repeatCount;
            } else {
                ++this.cursor;
                this.repeatCount = 0;
            }
        }

        // Committing at the end can push the cursor past maxLength, so it is pulled back.
        if (this.cursor > this.maxLength) {
            this.cursor = this.maxLength;
        }

        this.lastKey = key;
        this.lastTime = System.currentTimeMillis();
        // At maxLength, only 16384 is still accepted; every other key returns false below.
        if (this.cursor < this.maxLength) {
            byte[] data = this.data;
            switch (key) {
                // Repeated presses of this key alternate the byte between 32 and 48.
                case 16:
                    if (this.repeatCount % 2 == 1) {
                        data[this.dataOffset + this.cursor] = 48;
                    } else {
                        data[this.dataOffset + this.cursor] = 32;
                    }
                    break;
                case 32:
                    data[this.dataOffset + this.cursor] = 49;
                    break;
                // Presses cycle through three consecutive bytes and then a digit byte. Example:
                // repeatCount 0, 1, 2, 3, 4 writes 97, 98, 99, 50, 97.
                case 64:
                    if (this.repeatCount % 4 == 3) {
                        data[this.dataOffset + this.cursor] = 50;
                    } else {
                        data[this.dataOffset + this.cursor] = (byte) (97 + this.repeatCount % 4);
                    }
                    break;
                case 128:
                    if (this.repeatCount % 4 == 3) {
                        data[this.dataOffset + this.cursor] = 51;
                    } else {
                        data[this.dataOffset + this.cursor] = (byte) (100 + this.repeatCount % 4);
                    }
                    break;
                case 256:
                    if (this.repeatCount % 4 == 3) {
                        data[this.dataOffset + this.cursor] = 52;
                    } else {
                        data[this.dataOffset + this.cursor] = (byte) (103 + this.repeatCount % 4);
                    }
                    break;
                case 512:
                    if (this.repeatCount % 4 == 3) {
                        data[this.dataOffset + this.cursor] = 53;
                    } else {
                        data[this.dataOffset + this.cursor] = (byte) (106 + this.repeatCount % 4);
                    }
                    break;
                // This key cycles five values instead of four: three consecutive bytes, then 54,
                // then -15.
                case 1024:
                    if (this.repeatCount % 5 == 4) {
                        data[this.dataOffset + this.cursor] = -15;
                    } else if (this.repeatCount % 5 == 3) {
                        data[this.dataOffset + this.cursor] = 54;
                    } else {
                        data[this.dataOffset + this.cursor] = (byte) (109 + this.repeatCount % 5);
                    }
                    break;
                case 2048:
                    if (this.repeatCount % 5 == 4) {
                        data[this.dataOffset + this.cursor] = 55;
                    } else {
                        data[this.dataOffset + this.cursor] = (byte) (112 + this.repeatCount % 5);
                    }
                    break;
                case 4096:
                    if (this.repeatCount % 4 == 3) {
                        data[this.dataOffset + this.cursor] = 56;
                    } else {
                        data[this.dataOffset + this.cursor] = (byte) (116 + this.repeatCount % 4);
                    }
                    break;
                case 8192:
                    if (this.repeatCount % 5 == 4) {
                        data[this.dataOffset + this.cursor] = 57;
                    } else {
                        data[this.dataOffset + this.cursor] = (byte) (119 + this.repeatCount % 5);
                    }
                    break;
                // 16384 deletes; clearing lastTime makes the delete step below work on the
                // committed text.
                case 16384:
                    this.lastTime = 0L;
                    break;
                // Ends any pending character; with nothing pending the key is not consumed, so the
                // caller can handle it.
                case 65536:
                    this.lastTime = 0L;
                    if (needNewChar == 0) {
                        return false;
                    }
                    break;
                // Any key without a mapping ends the pending character and is not consumed.
                default:
                    this.lastTime = 0L;
                    return false;
            }

            // Terminating right after the pending character makes it visible, and drops any text
            // that was beyond it.
            if (this.lastTime != 0L) {
                data[this.dataOffset + this.cursor + 1] = 0;
            }
        } else if (key != 16384) {
            // At maxLength, other keys are refused without changing anything.
            return false;
        }

        // A delete that arrives while a character is pending first commits it, because the key
        // differs from the last one. The step back then removes that same character, so delete
        // drops the uncommitted character.
        if (key == 16384) {
            --this.cursor;
            if (this.cursor < 0) {
                this.cursor = 0;
            }

            this.data[this.dataOffset + this.cursor] = 0;
            this.lastTime = 0L;
        }

        // The text must fit within limit in the main font and within maxWidth in fontAlt. If it
        // does not, the byte at the cursor is cut off and the pending state dropped, so the last
        // key has no effect. fontAlt stays the current DataUtil font unless that cut happens.
        DataUtil.setFont(this.font);
        this.width = DataUtil.stringWidth(this.data, this.dataOffset);
        DataUtil.setFont(this.fontAlt);
        if (this.width > this.limit ||
                DataUtil.stringWidth(this.data, this.dataOffset) > this.maxWidth) {
            this.data[this.dataOffset + this.cursor] = 0;
            DataUtil.setFont(this.font);
            this.width = DataUtil.stringWidth(this.data, this.dataOffset);
            this.lastTime = 0L;
        }

        return true;
    }

    /**
     * A spinner that writes the value as decimal text into data and shows arrows above and below.
     * The initial value is written before min and max are stored, so it is not clamped.
     */
    public final void initNumber(
            int font, byte[] data, int dataOffset, int posX, int posY, int initialValue,
            int minValue, int maxValue, int step) {
        this.mode = 11;
        this.posX = posX;
        this.posY = posY;
        this.font = font;
        DataUtil.setFont(font);
        this.data = data;
        this.dataOffset = dataOffset;
        this.setNumber(initialValue);
        this.scrollArrow = GameController.createSprite(7);
        // -1 makes paintNumber centre the arrows once, using the width at its first paint; later
        // width changes do not move them.
        this.arrowX = -1;
        this.height = DataUtil.fontHeight(font) + this.scrollArrow.height * 2;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
    }

    /**
     * Writes the digits, with a leading minus sign for negatives, followed by a zero byte. data
     * needs room for the longest value plus one byte, and width is measured in the current
     * DataUtil font.
     */
    private void setNumber(int number) {
        this.value = number;
        String numStr = new String(Integer.toString(this.value));
        int numLength = numStr.length();

        int i;
        for (i = 0; i < numLength; ++i) {
            this.data[this.dataOffset + i] = (byte) numStr.charAt(i);
        }

        this.data[this.dataOffset + numLength] = 0;
        this.width = DataUtil.stringWidth(this.data, this.dataOffset);
    }

    public final int getNumber() {
        return this.value;
    }

    /**
     * Draws the text through a temporary text-mode widget placed below the top arrow slot. The up
     * arrow shows only if one more step stays within maxValue, the down arrow only if one step
     * down stays within minValue.
     */
    public final void paintNumber(Graphics g) {
        // The Widget constructor clears the shared keyState, so it is saved and put back; without
        // this, painting a spinner would stop held-key label scrolling.
        int keys = keyState;
        Widget label = new Widget();
        keyState = keys;
        // pozicija X = pozicija X kontrole
        // pozicija Y = pozicija Y kontrole
        label.initBytes(this.data, this.dataOffset, this.font, this.posX,
                this.posY + this.scrollArrow.height);
        label.paint(g);
        if (this.arrowX == -1) {
            this.arrowX = this.posX + (this.width - this.scrollArrow.width) / 2;
        }

        if (this.value + this.step <= this.maxValue) {
            this.scrollArrow.setPosition(this.arrowX, this.posY);
            this.scrollArrow.setCurrentFrame(0);
            this.scrollArrow.draw(g);
        }

        if (this.value - this.step >= this.minValue) {
            this.scrollArrow.setPosition(this.arrowX,
                    this.posY + this.height - this.scrollArrow.height);
            this.scrollArrow.setCurrentFrame(1);
            this.scrollArrow.draw(g);
        }
    }

    /**
     * Keys 1 or 64 add step and 2 or 4096 subtract it, only when the result stays inside the
     * range. Example: value 5, step 2, max 6 refuses the increase and returns false.
     */
    private boolean handleNumberKey(int key) {
        switch (key) {
            case 1:
            case 64:
                if (this.value + this.step <= this.maxValue) {
                    this.value += this.step;
                    this.setNumber(this.value);
                    return true;
                }
                break;
            case 2:
            case 4096:
                if (this.value - this.step >= this.minValue) {
                    this.value -= this.step;
                    this.setNumber(this.value);
                    return true;
                }
        }

        return false;
    }

    /**
     * Sets the held-direction bits from axis values: -1 and 1 set one bit each, 0 clears both bits
     * of that axis, and any other value leaves it unchanged. Setting one direction does not clear
     * the opposite one.
     */
    public static final void setKeyState(int x, int y) {
        // -13 has every bit set except 4 and 8, so the AND clears just the horizontal pair.
        if (x == 0) {
            keyState &= -13;
        } else if (x == -1) {
            keyState |= 4;
        } else if (x == 1) {
            keyState |= 8;
        }

        // -4 clears bits 1 and 2; y of -1 sets bit 1, the direction a label records for keys 1 or
        // 64, and y of 1 sets bit 2.
        if (y == 0) {
            keyState &= -4;
        } else if (y == -1) {
            keyState |= 1;
        } else if (y == 1) {
            keyState |= 2;
        }

    }
}
