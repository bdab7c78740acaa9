/*
 * Turns a book resource into a scrollable page on an MIDP canvas and runs a settings menu over it.
 * The worker thread in run first reads the menu tree, the menu items and the book list from the
 * resource stream that the constructor opened, and restores saved settings. After that it lays
 * lines out ahead of time and drives auto-scrolling every 100 ms. Text passes from layoutLine,
 * which packs each line's extent and size into a ring of cache slots, to drawLine, which paints it
 * into the back buffer. renderView moves the view and redraws the buffer under drawLock, and paint
 * copies the buffer to the screen rotated. Key presses go through keyPressed to handleAction and
 * openNode, which switch between the text mode (1), the menu (2) and the clock (3); persistState
 * saves and loads settings in a RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * This display shows the book's text (using the book object) and the menu.
 * The text is drawn into a separate back buffer image which is then painted
 * onto the canvas.
 *
 * The line cache may contain more lines than are currently on-screen
 * because this helps with reducing the rendering latency while the user
 * is scrolling through the text.
 */
public final class ReaderCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Source of every character index used here: all layout and search stays between
     * book.firstChar (inclusive) and book.endChar (exclusive).
     */
    public Book book = null;
    /**
     * Left open by the constructor after the splash image has been read, because run keeps reading
     * the same stream in order; run sets it to null once loading is done.
     */
    private BitReader reader;

    // These store the order of the font and language files in their
    // listings so that the setting can easily be saved.
    private Vector fontFiles;
    /**
     * Resource names "l0", "l1", ... in the order settings[21] indexes them; persistState also
     * stores the chosen name so the choice can be found again by name.
     */
    private Vector languageFiles;
    /**
     * Name of the language file whose strings are currently in strings; loadLanguage does nothing
     * when the selected file equals it.
     */
    private String loadedLanguage = null;

    /**
     * Stays -1 until the first paint call sets it; the loading branch of run waits on this before
     * it starts.
     */
    public int viewWidth     = -1;    // The width and height of the canvas that is available for
    public int viewHeight    = -1;    // displaying in pixels. These are read from getWidth etc.

    /**
     * Never smaller than 32 pixels, and swapped with contentHeight when the rotation setting is a
     * quarter or three-quarter turn.
     */
    public int contentWidth;          // After the margins are subtracted this is the area
    public int contentHeight;         // that can show book content on-screen.

    /**
     * Set once in the constructor and passed to book.allocateBuffer on every relayout.
     */
    public int cacheSize;             // The number of bytes that can be used in the cache.

    public Graphics bufferGraphics;   // Graphics of the back buffer.
    /**
     * Replaced by relayout whenever the content size changes; it must match contentWidth by
     * contentHeight for the clearing and drawing code.
     */
    public Image    backBuffer;       // The back buffer (holds the splash image until the first layout).

    /**
     * 0 = splash and loading, 1 = reading the text, 2 = menu, 3 = clock, matching the cases in
     * paint and keyPressed.
     */
    public int      mode;             // What mode the canvas is currently in.
    /**
     * All line cache arrays have one slot per pixel row of contentHeight and are used as a ring:
     * currentLine and lastLine wrap from contentHeight-1 back to 0, and -1 in lineStart/lineEnd
     * marks an empty slot.
     */
    public int[]    lineStart;        // First and last character of each line
    public int[]    lineEnd;          // stored in the line cache.
    /**
     * Written only by layoutLine and read by drawLine, which takes the paragraph bit, the space
     * count and the indent bit from here.
     */
    public int[]    lineFlags;        // bit 31 is set if the line ends a paragraph
                                      // bits 16-30 are the number of space characters
                                      // bit 15 is set if the line is indented
                                      // bits 0-14 are the number of characters in the line
    public int[]    lineSizes;        // bits 16-31 are the width of the line in pixels
                                      // bits 0-15 are the height of the line in pixels
    public int[]    lineOffsets;      // bits 16-31 are the characters skipped before the drawn part
                                      // bits 0-15 are the number of characters that are drawn
    public int      currentLine;      // The index of the topmost visible line.
    /**
     * After a redraw this is the slot after the last line that fits fully, or the slot of the line
     * cut off at the bottom; the next-page step in renderView relies on this.
     */
    public int      lastLine;         // The index of the bottommost visible line.
    /**
     * The y position below the last drawn line after a redraw; renderView also reuses it as a
     * height accumulator when paging backward.
     */
    public int      pixelsUsed;
    /**
     * How many pixels of the top line are scrolled off above the view; drawing starts at
     * -scrollPixels.
     */
    public int      scrollPixels;

    /**
     * Holds the glyph widths and heights per text style (widths[style][code], heights[style],
     * minHeight) that layout and drawing both use.
     */
    public FontRenderer typesetter = new FontRenderer();

    /**
     * -1 until the first layout, which makes relayout load the stored position for the book
     * instead of keeping one.
     */
    public int      savedPosition;    // The character offset (within the file) that is
                                      // at the top of the screen.
    public int      linesPerPage;

    // guards the line cache and the back buffer
    private Object   drawLock = new Object();
    /**
     * The single worker thread; it runs run for the life of the canvas.
     */
    public Thread   thread = null;

    // this lock must be grabbed before modifying autoScrollTimer or autoScroll
    private Object   autoScrollLock = new Object();
    /**
     * Turned off by renderView when scrolling hits the end of the book.
     */
    public boolean  autoScroll;
    /**
     * Milliseconds left until the next auto-scroll step; run subtracts 100 per tick.
     */
    public int      autoScrollTimer;

    /**
     * Menu texts from the current language file; any label that starts with '#' is replaced by the
     * entry whose index follows it.
     */
    public String[] strings;

    public int      menuScroll;       // The node number that is at the top of the screen.
    public int      selectedIndex;    // The node number that is currently selected.
    public int      textScroll;       // Ticks used to scroll the menu title.
    public int      tickCounter;      // Ticks used to scroll the item texts and blink the hex cursor.

    /**
     * Allows at most 45 menu levels; openNode stores the parent's selection in the high half
     * before it descends.
     */
    private int[]   menuCursors = new int[45];  // menu path: bits 0-15 the node index,
                                                // bits 16-31 the selection saved when descending
    private int     menuDepth = -1; // The index in menuCursors that the menu is currently at.

    private int     currentFile;    // The settings index that contains the filename

    /**
     * Pairs of words per menu node: the even word packs the index of the first child (bits 16-31)
     * and the child count (bits 0-15), and the odd word is the node's id, which findNodeIndex
     * searches and which also indexes strings for the node's title.
     */
    public int[]    menuNodes;
    /**
     * Type of each child entry: 0 header, 1 menu item, 2 submenu, 3 action, 4 chapter with
     * subchapters, 5 chapter.
     */
    public byte[]   nodeTypes;
    /**
     * Meaning depends on the entry's type: an action number for headers, an item index for menu
     * items, a menuNodes index for submenus, a string index for actions, a reference index for
     * chapters.
     */
    public int[]    nodeValues;
    /**
     * Set when a setting that affects layout changes; openNode clears it when the menu opens from
     * the text and runs relayout on the way out if it is set.
     */
    private boolean dirty;
    /**
     * Menu items read from the resource plus one item per book found.
     */
    public int      itemCount;
    /**
     * Bits 0-5 are the item's kind (string, boolean, number, enum, color, key binding, book,
     * bookmark, info, key code); bits 6-7 select the persistence group 0x40 (per book) or 0x80
     * (application).
     */
    public byte[]   itemTypes;
    /**
     * For key bindings the bound key code, for bookmarks 1 once stored, and for most others the
     * strings index of the label.
     */
    public int[]    itemExtra;
    /**
     * Current value of every item, and indexed directly by the code: 0-3 margins, 4 font, 9
     * rotation, 10 text color, 11 background, 12 word wrap, 13 line spacing, 14 justify, 15
     * indent, 17/18 position marks, 19/20 auto-scroll kind and delay, 21 language, 37 reading
     * position, 42 backlight.
     */
    public int[]    settings;
    /**
     * Per item strings: enum choices, number bounds (minimum at 0, maximum at 1), or text values,
     * depending on the item kind.
     */
    public String[][] itemStrings;
    /**
     * Reference index whose subchapters the chapter list shows, or -1 for the top level.
     */
    public int      savedNode = -1;
    /**
     * Child index at which chapter list entries begin; dynamicLabels[n - dynamicCount] is the
     * label for entry n.
     */
    public int      dynamicCount;
    public String[] dynamicLabels;
    /**
     * Maps an action number to its label's index in strings, for headers and key binding texts.
     */
    public int[]    stringIndices;

    /**
     * While a number is being edited, the step size, kept a power of two by LEFT/RIGHT; while a
     * color is being edited, the 1-based hex digit position 1..6. Reset to 1 each time an item is
     * chosen.
     */
    private int     sliderStep;

    /**
     * True while keys edit the selected item in place instead of moving the selection.
     */
    public boolean  editing;


    /**
     * Starts in splash mode, loads the logo into backBuffer so paint can show it during loading,
     * and starts the worker that does the rest.
     */
    public ReaderCanvas() {
        this.book = new Book();
        this.savedPosition = -1;
        this.linesPerPage = 0;
        this.autoScroll = false;
        // Measured once; for example 10,000,000 bytes free gives a cacheSize of 2,000,000 after
        // the next line.
        this.cacheSize = (int) Runtime.getRuntime().freeMemory();
        this.cacheSize = this.cacheSize * 2 / 10; // <- only 20% available to use!
        this.mode = 0;   // start in splash-screen mode.

        // Load the logo image used on the splash screen.
        try {
            // The same reader continues at run, which reads the menu data that follows the image,
            // so nothing may be read from it in between.
            this.reader = new BitReader();
            this.reader.open("m");
            // A 4-byte length prefix gives the size of the image block.
            byte[] buffer = new byte[this.reader.readInt(4)];
            this.reader.readBytes(buffer, buffer.length);
            // The key is the XOR of the four bytes of the block length; a length of 0x0102, for
            // example, gives 0x01 ^ 0x02 = 0x03.
            byte key = (byte)(buffer.length ^ (buffer.length >> 8) ^ (buffer.length >> 16) ^ (buffer.length >> 24));
            for (int i = 0; i < buffer.length; i++)
                buffer[i] = (byte)(buffer[i] ^ key);
            // The last four bytes of the block are not passed to the image decoder.
            this.backBuffer = Image.createImage(buffer, 0, buffer.length-4);
        } catch (Exception ex) {}
        // Full screen mode makes getWidth and getHeight cover the whole display, which paint reads
        // as the view size.
        this.setFullScreenMode(true);

        // Started only after reader has been opened and positioned, since run reads from it at
        // once.
        this.thread = new Thread(this);
        this.thread.start();
    }


    /**
     * Recreate the back buffer and line cache for the current view size
     * and (re)open the selected document.
     */
    private void relayout() {
        // The worker thread lays out ahead under drawLock, so the line cache, the back buffer and
        // the book's decoding are replaced under it too.
        synchronized (this.drawLock) {
            // Create the content area rectangle.
            this.contentWidth = Math.max(32, this.viewWidth - (this.settings[0] + this.settings[1]));
            // Margins come from settings[0..3]; for example a 240-pixel view with 4-pixel left and
            // right margins gives a content width of 232, and anything below 32 is raised to 32.
            this.contentHeight = Math.max(32, this.viewHeight - (this.settings[2] + this.settings[3]));
            // Swap content W and H when rotated.
            if ((this.settings[9] & 1) == 1) {
                // An odd rotation setting turns the buffer a quarter turn when drawRotated paints
                // it, so the text area is laid out with width and height exchanged.
                int t = this.contentWidth;
                this.contentWidth = this.contentHeight;
                this.contentHeight = t;
            }

            // Create a new back buffer if the size changed. On running
            // out of memory, retry with one pixel less height.
            boolean oom = !(this.backBuffer.getWidth() == this.contentWidth
                        && this.backBuffer.getHeight() == this.contentHeight);
            // Each OutOfMemoryError takes one row off contentHeight and tries again, so the line
            // cache below is sized to the height that actually fit.
            while (oom) {
                oom = false;
                try {
                    try {
                        // Other failures of createImage are swallowed here, and getGraphics then
                        // runs on whatever image backBuffer holds.
                        this.backBuffer = Image.createImage(this.contentWidth, this.contentHeight);
                    } catch (Exception ex) { }
                    this.bufferGraphics = this.backBuffer.getGraphics();
                }
                catch (OutOfMemoryError oome) {
                    oom = true;
                    this.contentHeight--;
                    // The reference is dropped before the retry so the failed allocation's memory
                    // can be collected.
                    this.backBuffer = null;        // release the image reference for GC
                }
            }

            // Every slot array gets contentHeight entries, which also makes contentHeight the
            // wrap-around point of the ring.
            this.lineStart = new int[this.contentHeight];
            this.lineEnd   = new int[this.contentHeight];
            for (int i = 0; i < this.contentHeight; i++) {
                // -1 makes the cache test at the top of layoutLine miss for every fresh slot.
                this.lineStart[i] = -1;
                this.lineEnd[i] = -1;
            }
            this.lineFlags   = new int[this.contentHeight];
            this.lineSizes   = new int[this.contentHeight];
            this.lineOffsets = new int[this.contentHeight];

            // A different file is about to be opened, so the reading position is saved while book
            // still identifies the old document, since persistState names the store after the open
            // book.
            if (!this.itemStrings[this.currentFile][6].equals(this.book.resourceName)) {
                // save the reading position for the *previous* document
                this.persistState((byte)64, true);
            }

            // A result of 0 means nothing is laid out below; 1, or a position not yet known, makes
            // the stored position be loaded.
            int openResult = this.book.openResource(this.itemStrings[this.currentFile][6]);
            if (openResult == 1 || this.savedPosition < 0) {
                // Loading the per-book group restores settings[37]; if no store exists for this
                // book the view starts at the book's first character.
                if (this.persistState((byte)64, false))
                    this.savedPosition = this.settings[37];
                else
                    this.savedPosition = this.book.firstChar;
            }

            if (openResult != 0) {
                this.book.colors[0] = this.settings[10];         // text color
                // settings[4] indexes fontFiles, whose first three entries are the fixed choices;
                // the next four settings are passed through to the typesetter, and a zero result
                // skips the layout.
                if (this.typesetter.setup(this.book.symbolCodes, this.book.colors, (String)this.fontFiles.elementAt(this.settings[4]),
                        this.settings[5], this.settings[6], this.settings[7], this.settings[8]) != 0) {
                    // The book's decoding buffer is sized from one line's worth of pixels at the
                    // smallest glyph height and the memory budget.
                    this.book.allocateBuffer(this.contentWidth*this.typesetter.minHeight, this.cacheSize);
                    // renderView takes drawLock again, which is fine because Java monitors are
                    // re-entrant.
                    this.renderView(0, this.savedPosition);
                }
            }
        }
    }


    /**
     * rotations (settings[9]) must be 0-3; the buffer's top-left corner is placed at (x, y), which
     * paint sets to the left and top margins.
     */
    private static void drawRotated(Graphics g, int x, int y, Image backBuffer, int rotations) {
        int[] rotLookup = new int[] { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
        g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                     rotLookup[rotations], x, y, Graphics.LEFT|Graphics.TOP);
    }


    /**
     * Format one line of text (starting or ending at the specified character
     * index) and return the line's pixel height. A line's height is determined
     * by the largest character used on the line.
     *
     * @param lineNum The line slot in the line cache arrays.
     * @param direction (1) for downward or (-1) for upward.
     * @param charNum The character in the book text to begin processing at.
     * @return  height in pixels of the line.
     */
    private int layoutLine(int lineNum, int direction, int charNum) {
        // -1 means the slot did not hold this line yet; any other value comes from the cache.
        int lineHeight = -1;

        // Reuse the cached layout if the slot already starts (or ends) at the character.
        if (direction > 0) {
            // Laid out downward, a slot matches when it starts at charNum; laid out upward it must
            // end at charNum.
            if (this.lineStart[lineNum] == charNum) {
                lineHeight = this.lineSizes[lineNum] & 0xFFFF;     // bits 0-15 are height
            }
        }
        else if (this.lineEnd[lineNum] == charNum) {
            lineHeight = this.lineSizes[lineNum] & 0xFFFF;         // bits 0-15 are height
        }

        // Cache miss: the line is scanned one character at a time in the given direction.
        if (lineHeight < 0) {
            // startChar walks through the text; currentPixel is the width of the drawn part so
            // far.
            int startChar     = charNum;
            int textStyle     = 0;
            int currentPixel  = 0;
            lineHeight        = 0;
            int spaceCount    = 0;          // number of spaces on the line
            int wordCount     = 0;          // characters of the current word
            int wordWidth     = 0;          // pixel width of the current word
            // section 0 skips leading spaces, 1 collects the drawn characters, 2 collects spaces
            // after the break, and 3 ends the scan.
            int section       = 0;

            // The array has 3 entries to store values for the three
            // sections that a single line could be divided into:
            // 0: characters skipped before the drawn part
            // 1: the drawn part of the line
            // 2: characters skipped after the drawn part
            int sectionChars[] = new int[3];
            for (int i = 0; i < sectionChars.length; i++)
                sectionChars[i] = 0;

            // -1 if the line starts a paragraph and gets the indent.
            int indentFlag = 0;
            // Downward, a line is indented when it is the book's first line or when the last
            // non-space character before it is a line break.
            if (direction > 0) {
                if (charNum == this.book.firstChar) {
                    indentFlag = -1;
                }
                else if (charNum > this.book.firstChar) {
                    int lastChar = charNum;
                    int prevCode;
                    do {
                        lastChar--;
                    } while ((prevCode = this.book.getChar(lastChar)) == this.book.spaceCode);
                    if (prevCode == this.book.newlineCode)
                        indentFlag = -1;
                }
            }
            // indentFlag is 0 or -1 (all bits set), so the AND gives either 0 or the indent width
            // from settings[15]; with settings[15] = 12 a paragraph start is indented by 12
            // pixels.
            int indent = indentFlag & this.settings[15];
            if (startChar >= this.book.firstChar || this.book.endChar <= startChar) {
                boolean leadingLineBreak = false;
                // Laying out backward from a newline consumes that newline first, counting it as
                // skipped, so the line ends at the break.
                if (direction < 0 && (this.book.getChar(startChar) & 0xFF) == this.book.newlineCode) {
                    sectionChars[0] += 1;
                    startChar--;
                    leadingLineBreak = true;
                }

                // Also stops when the scan leaves the book, below firstChar going backward or at
                // endChar going forward.
                while (section != 3 && this.book.firstChar <= startChar && startChar < this.book.endChar) {
                    // getChar packs a character: bits 0-7 are the glyph code and bits 12-13 the
                    // text style.
                    int character = this.book.getChar(startChar);
                    int code = character & 0xFF;
                    textStyle = (character >>> 12) & 0x0003;
                    if (code != this.book.newlineCode) {
                        // Each space that the loop reads is counted, and spaces that are read
                        // again after a break are subtracted further down.
                        if (code == this.book.spaceCode)
                            spaceCount++;
                        if (section == 1) {
                            int charWidth;
                            int charHeight;
                            // An image character measures as the pixel size of its frame, fitted
                            // to the content area by getFrame.
                            if (code != this.book.imageCode) {
                                charWidth = this.typesetter.widths[textStyle][code] & 0xFFFF;
                                charHeight = this.typesetter.heights[textStyle];
                            }
                            else {
                                Image image = this.book.getFrame(startChar, this.contentWidth, this.contentHeight);
                                charWidth = image.getWidth();
                                charHeight = image.getHeight();
                            }
                            // Going backward, the line's first character changes with every step,
                            // so whether the line is a paragraph start is tested again for the
                            // current character.
                            if (direction < 0) {
                                indentFlag = 0;
                                if (startChar == this.book.firstChar)
                                    indentFlag = -1;
                                else if (startChar > this.book.firstChar) {
                                    int lastChar = startChar;
                                    int prevCode;
                                    do {
                                        lastChar--;
                                    } while ((prevCode = this.book.getChar(lastChar)) == this.book.spaceCode);
                                    if (prevCode == this.book.newlineCode)
                                        indentFlag = -1;
                                }
                                indent = indentFlag & this.settings[15];
                            }

                            // A character that would reach or cross the right edge ends the drawn
                            // part; for example with contentWidth 100, currentPixel 90 and a
                            // 10-pixel glyph, 100 >= 100 breaks the line.
                            if (currentPixel + charWidth + indent >= this.contentWidth) {
                                section++;
                                if (sectionChars[1] == 0) {
                                    // Always keep at least one character on the line.
                                    sectionChars[1]++;
                                    currentPixel = charWidth;
                                    lineHeight = charHeight;
                                }
                                // Going backward the char is left to the line above, and with it
                                // the paragraph start that was tested for it.
                                else if (direction < 0)
                                    indentFlag = 0;
                                // The space is read again in section 2 on the next pass without
                                // advancing, so its count is taken back here to avoid counting it
                                // twice.
                                if (code == this.book.spaceCode) {
                                    spaceCount--;
                                    continue;
                                }
                                // With settings[12] = 0 the partial word is removed from the drawn
                                // part and the scan ends, so the word starts the next line; a line
                                // holding only that word keeps it and splits it. Any other value
                                // breaks between characters.
                                if (this.settings[12] == 0) {
                                    // Move the unfinished word to the next line.
                                    if (sectionChars[1] != wordCount) {
                                        sectionChars[1] -= wordCount;
                                        currentPixel -= wordWidth;
                                    }
                                    section = 3;
                                }
                                continue;
                            }
                            wordCount++;
                            wordWidth += charWidth;
                            // Codes below breakLimit are word boundaries, so the partial-word
                            // counters restart after them; going backward punctuation starts the
                            // word it ends, so they restart before it.
                            if (code < this.book.breakLimit) {
                                // For example, going backward past a comma sets wordCount to 1 and
                                // wordWidth to the comma's width, while a space resets both to 0.
                                wordCount = (direction < 0 && code != this.book.spaceCode) ? 1 : 0;
                                wordWidth = wordCount * charWidth;
                            }
                            // direction is +1 or -1, so the scan moves forward or backward in the
                            // text.
                            startChar += direction;
                            currentPixel += charWidth;
                            // The tallest character or image on the line sets its height.
                            lineHeight = Math.max(lineHeight, charHeight);
                            sectionChars[section]++;
                            continue;
                        }
                        if (code == this.book.spaceCode) {        // 'space'
                            startChar += direction;
                            sectionChars[section]++;
                            continue;
                        }
                        if (code == this.book.newlineCode) {
                            startChar += direction;
                            sectionChars[section]++;
                        }
                        // In section 0 the first printable character switches to the drawn part
                        // without being used up; in section 2 it ends the line and belongs to the
                        // next one.
                        section++;
                        continue;
                    }
                    // line break
                    if (sectionChars[0] + sectionChars[1] == 0 || leadingLineBreak)
                        lineHeight = Math.max(lineHeight, 8);
                    // The line break is counted into the line so lineEnd covers it; going backward
                    // from inside the drawn part it belongs to the line above and is left out.
                    if (!leadingLineBreak) {
                        if (section != 1)
                            sectionChars[section]++;
                        else if (direction > 0)
                            sectionChars[2]++;
                    }
                    // A line break always ends the line.
                    section = 3;
                }
            }
            if (lineHeight != 0) {
                // Line spacing from settings[13] is added and the result kept at least 1; for
                // example height 14 with spacing -3 gives 11, and height 2 with spacing -5 gives
                // 1.
                lineHeight += this.settings[13];
                if (lineHeight <= 0)
                    lineHeight = 1;
            }
            else if (sectionChars[0]+sectionChars[2] > 0) {
                // A line made only of skipped spaces or breaks still gets 8 pixels.
                lineHeight = 8;
            }

            // Going backward charNum was the line's last character, so it is moved to the first;
            // for example charNum 500 with 40 scanned characters becomes 461.
            if (direction == -1)
                charNum -= ((sectionChars[0] + sectionChars[1] + sectionChars[2]) - 1);

            // sectionChars[1 - direction] is the section before the drawn part in text order
            // (section 0 downward, section 2 upward), so this is the index of the last drawn
            // character; downward from 100 with 2 skipped and 30 drawn it is 131.
            int lastOffset = charNum + sectionChars[1 - direction] + sectionChars[1] - 1;
            int visible = sectionChars[0] + sectionChars[1] + sectionChars[2];
            boolean hasLineBreak = false;
            // The line ends a paragraph when its last character in text order is a line break.
            if (visible > 0 && (this.book.getChar(charNum+sectionChars[0]+sectionChars[1]+sectionChars[2]-1) & 0xFF) == this.book.newlineCode)
                hasLineBreak = true;
            // The width of a space in the style of the last character read is taken off for every
            // space trimmed below.
            int spacePixel = this.typesetter.widths[textStyle][this.book.spaceCode] & 0xFFFF;
            // Spaces at the edges of the line are not drawn.
            if (charNum < lastOffset) {
                // Spaces at the right end of the drawn part move into the section after it in text
                // order (2 downward, 0 upward), and their width comes off the line width.
                while (((this.book.getChar(lastOffset) & 0xFF) == this.book.spaceCode) && lastOffset < this.book.endChar) {
                    sectionChars[1] += -1;
                    sectionChars[1 + direction]++;
                    lastOffset--;
                    spaceCount--;
                    currentPixel += -spacePixel;
                }
            }
            // Going backward the left end can also start with spaces, which move into section 2;
            // downward, section 0 has already taken them.
            if (direction < 0) {
                // Section 2 lies before the drawn part in text order when scanning backward, so
                // the first drawn character is found after it.
                int firstOffset = charNum+sectionChars[2];
                while (((this.book.getChar(firstOffset) & 0xFF) == this.book.spaceCode) && firstOffset < this.book.endChar) {
                    sectionChars[1] += -1;
                    sectionChars[2]++;
                    firstOffset++;
                    spaceCount--;
                    currentPixel += -spacePixel;
                }
            }
            // A line also ends a paragraph when the character right after it is a line break or
            // the end of the book.
            if ((visible=sectionChars[0]+sectionChars[1]+sectionChars[2]) > 0) {
                if (charNum+visible >= this.book.endChar ||
                    (this.book.getChar(charNum+visible) & 0xFF) == this.book.newlineCode) {
                    hasLineBreak = true;
                }
            }
            int visibleChars = sectionChars[0] + sectionChars[1] + sectionChars[2];
            this.lineStart[lineNum]    = charNum;
            this.lineEnd[lineNum]      = charNum + visibleChars - 1;
            // Bits 0-14 hold the total of skipped and drawn characters and bits 16-30 the space
            // count.
            this.lineFlags[lineNum]    = (spaceCount << 16) | visibleChars;
            this.lineSizes[lineNum]    = (currentPixel << 16) | lineHeight;
            // For example a downward line with 2 leading spaces and 30 drawn characters stores (2
            // << 16) | 30.
            this.lineOffsets[lineNum]  = (sectionChars[1 - direction] << 16) | sectionChars[1];
            // Bit 31 marks the paragraph end that turns off justification in drawLine.
            if (hasLineBreak == true)
                this.lineFlags[lineNum] |= 0x80000000;
            // Bit 15 tells drawLine to start the line at the indent width.
            if (indentFlag != 0)
                this.lineFlags[lineNum] |= 0x8000;
        }
        // else the line was already in the cache.
        return lineHeight;
    }


    /**
     * Always draws exactly one line using the values in the line cache data
     * structures.
     *
     * @param lineNum The line's index in the line cache arrays
     * @param yOffset The pixel y-offset in the back buffer to draw the line at
     */
    private int drawLine(int lineNum, int yOffset) {
        // Determine how much spacing to apply to each space character
        // if the line is justified.
        int lineFlags = this.lineFlags[lineNum] >> 16;
        // Bit 31 of the flags, reached by the shift of 16 above and this shift of 15; the AND
        // removes the sign bits that the shifts copy.
        int endsParagraph = (lineFlags >> 15) & 0x1;
        // Only the low 7 bits of the stored space count are used.
        int spaceCount = lineFlags & 0x7F;

        int lineHeight = this.lineSizes[lineNum] & 0xFFFF;
        int lineWidth = (this.lineSizes[lineNum] >> 16);
        // nextOffset is the running x position and starts at the indent width when bit 15 is set.
        int nextOffset = (((this.lineFlags[lineNum] >> 15) & 1) * this.settings[15]);
        int spaceDiff = 0;
        int lastDiff = 0;
        // The free pixels are shared among the spaces; for example contentWidth 100, lineWidth 83,
        // no indent and 4 spaces give spaceDiff 4 and lastDiff 17 - 12 = 5.
        if (spaceCount > 0) {
            spaceDiff = (this.contentWidth - lineWidth - nextOffset) / spaceCount;
            lastDiff  = (this.contentWidth - lineWidth - nextOffset) - (spaceCount - 1) * spaceDiff;
        }

        // Skips the characters before the drawn part; limit is one past the last drawn character.
        int firstChar = this.lineStart[lineNum] + (this.lineOffsets[lineNum] >> 16);
        int limit     = firstChar + (this.lineOffsets[lineNum] & 0xFFFF);

        System.out.println("startChar="+firstChar);
        System.out.println("endChar="+limit);
        int pixelWidth = 0;
        for (int i = firstChar; i < limit; i++) {
            int character = this.book.getChar(i);
            int code = character & 0xFF;
            // Shifting by 8 brings the style bits 12-13 down to bits 4-5, which the style
            // extraction below uses, the same style layoutLine measured.
            int attributes = character >> 8;

            if (code != this.book.newlineCode) {

                if (code != this.book.imageCode) {
                    int style = (attributes >>> 4) & 0x0003;
                    pixelWidth = this.typesetter.widths[style][code] & 0xFFFF;
                    int charHeight = this.typesetter.heights[style];

                    // Smaller glyphs are centered vertically on the line; a 14-pixel glyph on a
                    // 20-pixel line is drawn 3 pixels down.
                    this.typesetter.drawGlyph(this.bufferGraphics, code, attributes, nextOffset, yOffset + (Math.max(0, lineHeight - charHeight) >>> 1));
                }
                else {
                    Image imageChar = this.book.getFrame(i, this.contentWidth, this.contentHeight);

                    pixelWidth = imageChar.getWidth();
                    int imageHeight = imageChar.getHeight();

                    this.bufferGraphics.drawImage(imageChar, nextOffset, yOffset +
                        (Math.max(0, lineHeight - imageHeight) >>> 1), Graphics.TOP|Graphics.LEFT);
                }
            }

            nextOffset += pixelWidth;
            // Spaces get extra width only when justification (settings[14] = 1) is on, the line
            // does not end a paragraph, and the drawn part stops before the end of the book.
            if (code == this.book.spaceCode) {

                if (this.settings[14] == 1 && endsParagraph == 0 && limit < this.book.endChar) {

                    // The last space gets lastDiff and every other one spaceDiff; with spaceDiff 4
                    // and lastDiff 5 for 4 spaces, the spaces get 4, 4, 4 and 5 extra pixels, 17
                    // in total, so the line ends at the right edge.
                    if (spaceCount != 1) {
                        nextOffset += spaceDiff;
                        if (lastDiff == spaceCount-1 && lastDiff > 0) {
                            nextOffset++;
                            lastDiff--;
                        }
                    }
                    else
                        nextOffset += lastDiff;
                }
                // Counting down makes spaceCount reach 1 at the line's last space.
                spaceCount--;
            }
        }
        return lineHeight;
    }


    /**
     * Moves the view and redraws the back buffer.
     *
     * @param direction negative=toggle auto-scroll, 0=go to a character,
     *        1=scroll by pixels, 2=scroll by lines, 3=scroll by a page
     * @param cursorPos The position in the book to go to (or the scroll amount).
     */
    private void renderView(int direction, int cursorPos) {
        // A negative direction only toggles auto-scroll and draws nothing; a timer of 0 makes the
        // worker's next tick scroll at once.
        if (direction < 0) {
            synchronized (this.autoScrollLock) {
                this.autoScroll = !this.autoScroll;
                if (this.autoScroll == true)
                    this.autoScrollTimer = 0;
            }
            return;
        }
        // The whole move and redraw runs under drawLock so the worker cannot lay out ahead into
        // the slots in the middle of it.
        synchronized (this.drawLock) {

            // Clear the buffer to the background color.
            int oldColor = this.bufferGraphics.getColor();
            // The buffer is cleared with the background color settings[11], and the previous
            // drawing color is put back afterwards.
            this.bufferGraphics.setColor(this.settings[11]);
            this.bufferGraphics.fillRect(0, 0, this.contentWidth, this.contentHeight);
            this.bufferGraphics.setColor(oldColor);

            switch (direction) {
                case 0:   // Start the view at the given character.
                          // Going to a character resets the ring: slot 0 becomes the top line,
                          // laid out from cursorPos.
                          this.currentLine = 0;
                          this.scrollPixels = 0;
                          this.layoutLine(0, 1, cursorPos);
                          // One more line than fit at the smallest glyph height; with
                          // contentHeight 320 and minHeight 16 this is 21, the number of lines the
                          // worker lays out ahead.
                          this.linesPerPage = (this.contentHeight / this.typesetter.minHeight) + 1;
                          break;
                case 1:   if (cursorPos >= 0) {
                              // When the top line already reaches the end of the book, the scroll
                              // is limited to what still overhangs the bottom, and auto-scroll
                              // stops.
                              if ((this.lineEnd[this.currentLine] + 1 >= this.book.endChar)) {
                                  cursorPos = Math.min(this.pixelsUsed-this.contentHeight, cursorPos);
                                  synchronized (this.autoScrollLock) {
                                      this.autoScroll = false;
                                  }
                              }
                              if (cursorPos > 0) {
                                  // Whole lines that have scrolled off the top are dropped one by
                                  // one; for example a 20-pixel top line with scrollPixels 18
                                  // scrolled by 3 gives 21, so the line is dropped and 1 pixel of
                                  // the next line stays hidden.
                                  this.scrollPixels += cursorPos;
                                  while ((this.lineSizes[this.currentLine] & 0xFFFF) <= this.scrollPixels) {
                                      this.scrollPixels -= (this.lineSizes[this.currentLine] & 0xFFFF);

                                      int nextChar = this.lineEnd[this.currentLine] + 1;
                                      this.currentLine++;
                                      // Wraps around the ring.
                                      if (this.currentLine == this.contentHeight)
                                          this.currentLine = 0;
                                      this.layoutLine(this.currentLine, 1, nextChar);
                                  }
                              }
                              break;
                          }
                          // Scrolling up: while the view starts above the top line, the line
                          // before it is laid out upward into the previous slot and its height is
                          // added back.
                          this.scrollPixels += cursorPos;
                          int offset = 1;
                          while ((this.scrollPixels < 0) && offset > 0) {
                              // At the first character of the book there is nothing above, so the
                              // scroll is clamped to 0 and the loop test then ends the loop.
                              if (this.lineStart[this.currentLine] == this.book.firstChar) {
                                  // Already at top, but we kept trying to scroll up.
                                  this.scrollPixels = 0;
                                  continue;
                              }

                              int oldLine = this.currentLine;

                              if (this.currentLine == 0)
                                  this.currentLine = this.contentHeight-1;
                              else
                                  this.currentLine--;
                              // The new line must end right before the old top line starts; a
                              // height of 0 ends the loop.
                              offset = this.layoutLine(this.currentLine, -1, this.lineStart[oldLine]-1);
                              this.scrollPixels += offset;
                          }
                          break;
                // Moves by whole lines; forward, each step lays out the line after the top line
                // and makes it the new top.
                case 2:   int savedChar = this.savedPosition;
                          if (cursorPos >= 0) {
                              for (; cursorPos > 0; cursorPos--) {
                                  int ce = this.lineEnd[this.currentLine]+1;
                                  if (ce < this.book.endChar) {
                                      this.currentLine++;
                                      if (this.currentLine == this.contentHeight)
                                          this.currentLine = 0;
                                      this.layoutLine(this.currentLine, 1, ce);
                                  }
                                  else {
                                      // Reaching the end of the book cancels the remaining steps
                                      // and stops auto-scroll.
                                      cursorPos = 0;
                                      synchronized (this.autoScrollLock) {
                                          this.autoScroll = false;
                                      }
                                  }
                              }
                          }
                          else {
                              // Backward: savedChar becomes the last character above the top line;
                              // a partly hidden top line uses one step just to show it in full,
                              // since scrollPixels is reset to 0 below.
                              savedChar--;
                              if (this.scrollPixels != 0)
                                  cursorPos++;
                              // Each step lays out the line that ends at savedChar and then moves
                              // savedChar in front of the new top line, stopping at the book's
                              // first character.
                              for (; cursorPos < 0 && savedChar > this.book.firstChar; savedChar = this.lineStart[this.currentLine]-1, cursorPos++) {
                                  this.currentLine--;
                                  if (this.currentLine == -1)
                                      this.currentLine = this.contentHeight-1;
                                  this.layoutLine(this.currentLine, -1, savedChar);
                              }
                          }
                          // Line moves always leave the top line fully visible.
                          this.scrollPixels = 0;
                          break;
                // Next page: the line before lastLine is the last line that fit fully, so the page
                // starts right after it, in lastLine's slot, which also turns a cut-off last line
                // into the new top line.
                case 3:   if (cursorPos > 0) {
                              int ce;
                              int oldLine = this.lastLine;
                              this.lastLine--;
                              if (this.lastLine < 0)
                                  this.lastLine = this.contentHeight-1;
                              if ((ce=this.lineEnd[this.lastLine]+1) < this.book.endChar) {
                                  this.currentLine = oldLine;
                                  this.layoutLine(this.currentLine, 1, ce);
                              }
                              else {
                                  synchronized (this.autoScrollLock) {
                                      this.autoScroll = false;
                                  }
                              }
                          }
                          else {
                              // Previous page: lines are laid out upward in front of the top line
                              // and their heights summed until a screen's worth is collected or
                              // the book's start is reached.
                              this.pixelsUsed = 0;
                              int oldLine = this.currentLine;
                              int ce = this.lineStart[oldLine]-1;
                              while (this.pixelsUsed < this.contentHeight && ce >= this.book.firstChar) {
                                  this.currentLine = oldLine;
                                  oldLine--;                       // move to the previous line's cached slot index
                                  if (oldLine < 0)
                                      oldLine = this.contentHeight-1;
                                  int lineHeight = this.layoutLine(oldLine, -1, ce);
                                  ce = this.lineStart[oldLine]-1;
                                  this.pixelsUsed += (lineHeight+this.settings[13]);
                              }
                              // A line taller than the screen becomes the top line by itself.
                              if (this.pixelsUsed < this.contentHeight || this.lineStart[this.currentLine] == this.savedPosition)
                                  this.currentLine = oldLine;
                          }
                          // Page moves, like line moves, start the new view at a line's top edge.
                          this.scrollPixels = 0;
                          break;
                default:
                          break;
            }

            // Draw each line from the top of the view, starting at the current line.
            int lastChar = this.lineStart[this.currentLine];
            // The top line is drawn shifted up by its hidden part; with scrollPixels 6 it starts
            // at y = -6.
            this.pixelsUsed = -this.scrollPixels;
            this.lastLine = this.currentLine;
            // Lines are laid out (or taken from the cache) and drawn until the view is full or the
            // book ends.
            while (this.pixelsUsed < this.contentHeight && lastChar < this.book.endChar) {
                int lineHeight = this.layoutLine(this.lastLine, 1, lastChar);
                lastChar = this.lineEnd[this.lastLine] + 1;

                // A line that is cut off by the bottom edge by at most a
                // quarter of its height still counts as visible.
                int overflow = (this.pixelsUsed + lineHeight) - this.contentHeight;
                // For example a 20-pixel line that overflows by 5 pixels still counts as visible,
                // while one that overflows by 6 does not, and lastLine then stays on it.
                if (overflow > 0 && overflow <= lineHeight >>> 2)
                    overflow = -1;
                // A cut-off line is drawn anyway and is clipped by the buffer's edge.
                this.drawLine(this.lastLine, this.pixelsUsed);
                if (overflow <= 0) {
                    this.lastLine++;
                    if (this.lastLine == this.contentHeight)
                        this.lastLine = 0;
                }
                this.pixelsUsed += (lineHeight + this.settings[13]);
            }

            // The top line's first character is the reading position, copied to settings[37] so
            // persistState saves it with the book.
            this.savedPosition = this.lineStart[this.currentLine];
            this.settings[37] = this.savedPosition;
            if ((this.settings[17] | this.settings[18]) != 0) {
                // Draw the position indicators over the other text.
                oldColor = this.bufferGraphics.getColor();
                this.bufferGraphics.setColor(this.settings[16]);
                // ic is the distance from the book's start; for example contentHeight 300, ic 5000
                // and totalPackedSize 20000 put the 4-pixel mark at y = 75.
                int ic = this.savedPosition - this.book.firstChar;
                if (this.settings[17] == 1) {
                    int addy = (this.contentHeight * ic) / this.book.totalPackedSize;
                    this.bufferGraphics.drawLine(this.contentWidth-1, addy, this.contentWidth-1, addy+3);
                }
                if (this.settings[18] == 1) {
                    // The same proportion along the width places the mark on the bottom row.
                    int addx = (this.contentWidth * ic) / this.book.totalPackedSize;
                    this.bufferGraphics.drawLine(addx, this.contentHeight-1, addx+3, this.contentHeight-1);
                }
                this.bufferGraphics.setColor(oldColor);
            }
            // repaint only schedules paint, which then copies the finished buffer.
            repaint();
        } // end-synchronized
    }


    /**
     * Worker loop that wakes about every 100 ms: in mode 0 it loads everything once and leaves
     * that mode, and in the other modes it lays out ahead, drives auto-scroll and advances the
     * menu animation counters.
     */
    public final void run() {
        while (true) {
            if (this.mode == 0) {
                // Wait until the width and height are set by the painter.
                while (this.viewWidth < 0) {
                    try {
                        Thread.yield();
                        Thread.sleep(100);
                    } catch (Exception e) {}
                }

                // Loop through all of the files.
                Hashtable items = new Hashtable();
                // the maximum number of labels that'll be needed.
                int stringCount = 0;

                // Holds a single empty name, so fileCount is 1 and the book is opened from that
                // name.
                Vector fns = new Vector(); // file names

                fns.addElement("");

                int fileCount = fns.size();
                for (int i=0; i < fileCount; i++) {
                    // Only books that open add entries; texts 0-5, the size, the character range
                    // and the file name are kept for the menu item built below.
                    if (this.book.openResource((String)fns.elementAt(i)) != 0) {
                        String postfix = Integer.toString(i);

                        items.put("a".concat(postfix), this.book.getText(0));
                        items.put("n".concat(postfix), this.book.getText(1));
                        items.put("c".concat(postfix), this.book.getText(2));
                        items.put("l".concat(postfix), this.book.getText(3));
                        items.put("sn".concat(postfix), this.book.getText(4));
                        items.put("nn".concat(postfix), this.book.getText(5));

                        items.put("s".concat(postfix), new Integer(this.book.size));
                        items.put("v".concat(postfix), Integer.toString(this.book.firstChar)+"-"+Integer.toString(this.book.endChar));
                        items.put("f".concat(postfix), fns.elementAt(i));

                        // Sized for the book with the most strings, because dynamicLabels holds
                        // one chapter list label per string.
                        stringCount = Math.max(stringCount, this.book.stringCount);
                    }
                }
                stringCount += 1;

                this.dynamicLabels = new String[stringCount];

                // The rest of the resource stream follows the splash image and is read strictly in
                // order: action labels, menu nodes, node entries, menu items, then the font and
                // language counts.
                int actionCount = this.reader.readInt(1);
                this.stringIndices = new int[actionCount+1];
                for (int i=0; i < actionCount; i++) {
                    this.stringIndices[i] = this.reader.readInt(4);
                }

                // Two words per node, so the count read is doubled.
                int nodeLeafCount = this.reader.readInt(2) << 1;
                this.menuNodes    = new int[nodeLeafCount];
                for (int i=0; i < nodeLeafCount; i++) {
                    this.menuNodes[i] = this.reader.readInt(4);
                }

                // The number of node entries stored in the resource; book entries and chapter
                // entries come after them.
                int futureSubnodes = this.reader.readInt(2);
                // Node 62, the book list, gets its children at index futureSubnodes with one per
                // book; with 40 stored entries and one book it becomes (40 << 16) | 1.
                this.menuNodes[this.findNodeIndex(62)] = futureSubnodes << 16 | fileCount;
                this.dynamicCount = futureSubnodes+fileCount;
                // Node 24, the chapter list, starts after the book entries with no children;
                // openNode fills it when it is shown.
                this.menuNodes[this.findNodeIndex(24)] = this.dynamicCount << 16;

                // Entries for the stored nodes, the books and all chapter labels.
                int totalDynamicNodes = this.dynamicCount+stringCount;
                this.nodeTypes = new byte[totalDynamicNodes];
                this.nodeValues = new int[totalDynamicNodes];
                for (int i=0; i < futureSubnodes; i++) {
                    this.nodeTypes[i] = this.reader.readByte();
                    this.nodeValues[i] = this.reader.readInt(4);
                }
                // first add all of the menu items in this file.
                int menuItemCount = this.reader.readInt(1);
                this.itemCount = menuItemCount + fileCount;

                this.itemTypes = new byte[this.itemCount];
                this.itemExtra = new int[this.itemCount];   // 32-bit
                this.settings = new int[this.itemCount];
                this.itemStrings = new String[this.itemCount][];
                // Each stored item is a type byte, a 4-byte extra value, a 4-byte default value
                // and a 2-byte count of strings.
                for (int i=0; i < menuItemCount; i++) {

                    this.itemTypes[i] = this.reader.readByte();
                    this.itemExtra[i] = this.reader.readInt(4);
                    this.settings[i]     = this.reader.readInt(4);

                    int sc = this.reader.readInt(2);
                    this.itemStrings[i] = new String[sc];
                    for (int j=0; j < sc; j++) {
                        this.itemStrings[i][j] = this.reader.readString(1);
                    }
                }
                // add the books found above.
                int offset = menuItemCount;
                int menuNodeCount = futureSubnodes;
                for (int i=0; i < fileCount; i++) {
                    String postfix = Integer.toString(i);
                    // Strings 0-5 hold the book's texts, 6 the resource name relayout opens, and 7
                    // the character range.
                    this.itemStrings[offset] = new String[8];
                    this.itemStrings[offset][6] = (String)items.get("f".concat(postfix));
                    this.itemTypes[offset] = 6;
                    this.settings[offset]     = (Integer)items.get("s".concat(postfix));
                    this.itemStrings[offset][0] = (String)items.get("a".concat(postfix));
                    this.itemStrings[offset][1] = (String)items.get("n".concat(postfix));
                    this.itemStrings[offset][2] = (String)items.get("c".concat(postfix));
                    this.itemStrings[offset][3] = (String)items.get("l".concat(postfix));
                    this.itemStrings[offset][4] = (String)items.get("sn".concat(postfix));
                    this.itemStrings[offset][5] = (String)items.get("nn".concat(postfix));
                    this.itemStrings[offset][7] = (String)items.get("v".concat(postfix));

                    // Type 1 entries show a menu item; kind 6 draws it as a book.
                    this.nodeTypes[menuNodeCount] = 1;   // a menu item
                    this.nodeValues[menuNodeCount] = offset;

                    // The last book found becomes the one relayout opens.
                    this.currentFile = offset;
                    menuNodeCount += 1;
                    offset++;
                }

                int fontFileCount = this.reader.readInt(4);
                int langFileCount = this.reader.readInt(4);

                // The menu data is fully read; the same reader then opens the font and language
                // files one at a time.
                this.reader.close();

                // Item 4's choices are three fixed entries followed by one name per font file,
                // matching the three placeholders inserted at the front of fontFiles.
                this.itemStrings[4] = new String[3+fontFileCount];
                // Labels starting with '#' are strings indexes, resolved when drawText shows them.
                this.itemStrings[4][0] = "#133";
                this.itemStrings[4][1] = "#134";
                this.itemStrings[4][2] = "#135";

                this.fontFiles = new Vector();
                // Font files are named "f0", "f1", ...; each display name follows a field that is
                // read and discarded.
                for (int i=0; i < fontFileCount; i++)
                    this.fontFiles.insertElementAt("f".concat(Integer.toString(i)), i);
                // Read the display name of each font file.
                for (int i=0; i < this.fontFiles.size(); i++) {
                    if (this.reader.open((String)this.fontFiles.elementAt(i))) {
                        this.reader.readInt(7);
                        this.itemStrings[4][3+i] = this.reader.readString(1);
                        this.reader.close();
                    }
                }
                // Three fixed entries go in front so a settings[4] value of 3+i selects "f" + i,
                // matching itemStrings[4][3+i].
                this.fontFiles.insertElementAt("?-3", 0);
                this.fontFiles.insertElementAt("?-2", 1);
                this.fontFiles.insertElementAt("?-1", 2);

                // Language files get no fixed entries, so settings[21] indexes the names directly.
                this.itemStrings[21] = new String[langFileCount];
                this.languageFiles = new Vector();
                for (int i=0; i < langFileCount; i++)
                    this.languageFiles.insertElementAt("l".concat(Integer.toString(i)), i);
                for (int i=0; i < this.languageFiles.size(); i++) {
                    if (this.reader.open((String)this.languageFiles.elementAt(i))) {
                        this.reader.readInt(5);
                        this.itemStrings[21][i] = this.reader.readString(1);
                        this.reader.close();
                    }
                }

                // Free up the memory used during load.
                this.reader = null;

                // Application settings are restored before the language is loaded, because
                // settings[21] chooses the language file; with no saved store the resource
                // defaults stay.
                this.persistState((byte)-128, false);

                loadLanguage();
                // With one book the reader opens straight into the text; otherwise the book list
                // node 62 is shown.
                if (fileCount == 1) {
                    this.relayout();
                    this.mode = 1;
                }
                else {
                    this.openNode(62);
                }
            }
            else {
                // Menu and clock are repainted every tick so scrolling labels, the blinking cursor
                // and the time keep moving.
                if (this.mode == 2 || this.mode == 3)
                    repaint();
                // Lay out the lines below the screen ahead of time.
                synchronized (this.drawLock) {
                    // Lays out linesPerPage lines after lastLine so the next page is already in
                    // the cache when it is needed.
                    int lastLine = this.lastLine;

                    for (int offset = this.linesPerPage; offset > 0; offset--) {
                        int ce = this.lineEnd[lastLine]+1;
                        lastLine++;
                        if (lastLine == this.contentHeight)
                            lastLine = 0;
                        this.layoutLine(lastLine, 1, ce);
                    }
                }
                // Number of steps for this tick's auto-scroll.
                int amount = 1;
                boolean runRenderer;
                synchronized (this.autoScrollLock) {
                    if (this.mode == 1) {
                        runRenderer = this.autoScroll;
                        if (runRenderer) {
                            // Each 100 ms tick counts down the auto-scroll delay from setting 20;
                            // when overdue, a delay shorter than the tick takes 100/delay steps at
                            // once so it still advances roughly on time.
                            this.autoScrollTimer -= 100;
                            if (this.autoScrollTimer <= 0) {
                                if (this.autoScrollTimer < 0)
                                    amount = Math.max(1, 100/this.settings[20]);
                                this.autoScrollTimer = this.settings[20];
                            }
                            else runRenderer = false;
                        }
                    }
                    else runRenderer = false;
                }
                // settings[19] 0, 1 or 2 selects scrolling by pixels, lines or pages (renderView
                // directions 1-3).
                if (runRenderer)
                    renderView(this.settings[19] + 1, amount);

                // The counters are read by paint and reset by keyPressed and openNode under the
                // same monitor.
                synchronized (this) {
                    this.tickCounter++;
                    this.textScroll++;
                }
            }
            // settings[42] = 1 asks for the backlight for the longest duration on every tick, 2
            // passes zero, and other values leave it alone.
            switch (this.settings[42]) {
                case 1: SeBook.m_Display.flashBacklight(Integer.MAX_VALUE); break;
                case 2: SeBook.m_Display.flashBacklight(0); break;
                default: break;
            }
            // Sets the 100 ms tick that the auto-scroll timer assumes.
            try {
                Thread.yield();
                Thread.sleep(100);
            } catch (Exception e) {}
        }
    }


    /**
     * Finds the next place where every character of searchString matches, by glyph code, and moves
     * the view there; returns whether a match was found.
     */
    private boolean search(int direction, String searchString, boolean matchcase) {
        boolean found = false;
        if (searchString.length() > 0) {
            int from;

            synchronized (this.drawLock) {
                // Two acceptable codes for each searched character.
                int[] codes = new int[searchString.length() << 1];

                for (int i = 0; i < searchString.length(); i++) {
                    char searchChar = searchString.charAt(i);
                    // The typesetter's code for the character is the first choice.
                    int index = this.typesetter.indexOfChar(searchChar);
                    codes[i << 1] = index;

                    if (matchcase) {
                        try {
                            // With matchcase the second code becomes the position of the exact
                            // character in book.symbolValues; otherwise both codes are the same.
                            for (index = 0; this.book.symbolValues[index] != searchChar; index++) { }
                        } catch (Exception e) {}
                    }

                    codes[(i << 1) + 1] = index;
                }

                // A new search starts at the book's start; search-again starts one character past
                // the top of the view so the current match is skipped.
                from = this.book.firstChar;
                if (direction == 1)
                    from = this.savedPosition + 1;

                // The last start position is endChar minus the string length, so the whole string
                // fits before the end.
                while (from < this.book.endChar - searchString.length() + 1
                    && found == false) {
                    found = true;
                    for (int i = 0; i < (searchString.length() << 1) && found; i += 2) {
                        // Only the glyph code bits are compared, so the text style does not
                        // matter.
                        int val = this.book.getChar(from+(i>>>1)) & 0xFF;
                        found = val == codes[i] || val == codes[i + 1];
                    }

                    if (!found) {
                        from++;
                    }
                }
            }
            if (found) {
                // Called after drawLock is released; renderView takes the lock itself.
                this.renderView(0, from);
            }
        }
        return found;
    }


    public final void paint(Graphics g) {
        // A size change is picked up here; in text mode it rebuilds the layout at once.
        int nw = getWidth(), nh = getHeight();
        if (nw != this.viewWidth || nh != this.viewHeight) {
            this.viewWidth  = getWidth();
            this.viewHeight = getHeight();
            if (this.mode == 1)
                relayout();
        }
        switch (this.mode) {
            // Splash: the logo centered on white.
            case 0: g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, nw, nh);
                    g.drawImage(this.backBuffer, nw>>>1, nh>>>1, Graphics.VCENTER | Graphics.HCENTER);
                    break;

            case 1: g.setColor(0x00FF00);
                    g.fillRect(0, 0, this.viewWidth, this.viewHeight);
                    // Margins are filled with the background color, then the text buffer is
                    // painted at the left/top margin in the rotation settings[9].
                    g.setColor(this.settings[11]);
                    if (this.settings[0] > 0)                // left
                        g.fillRect(0, 0,                     this.settings[0],  this.viewHeight);
                    if (this.settings[1] > 0)                // right
                        g.fillRect(this.viewWidth-this.settings[1], 0,       this.viewWidth, this.viewHeight);
                    if (this.settings[2] > 0)                // top
                        g.fillRect(0,  0,  this.viewWidth, this.settings[2]);
                    if (this.settings[3] > 0)                // bottom
                        g.fillRect(0, this.viewHeight-this.settings[3], this.viewWidth, this.viewHeight);
                    drawRotated(g, this.settings[0], this.settings[2], this.backBuffer, this.settings[9]);
                    break;

            case 2: {
                    // At the current depth the cursor holds only the node index, since the high
                    // bits are cleared when a level is entered or restored.
                    int thisNodeIndex = this.menuCursors[this.menuDepth];

                    // bits 16-31 are the first child node.
                    int firstIndexOfNext = this.menuNodes[thisNodeIndex] >>> 16;

                    // bits 0-15 are the number of items in the menu.
                    int lastIndexOfNext = firstIndexOfNext + (this.menuNodes[thisNodeIndex] & 0xFFFF);

                    Font f       = Font.getDefaultFont();
                    g.setFont(f);
                    // Rows are one font height tall plus a separator line.
                    int itemHeight = f.getHeight();
                    int nh2 = itemHeight + 1;
                    int my = itemHeight-1;

                    // Row height of each node type.
                    int[]  menuPageLengths = { nh2, (itemHeight<<1)+1, nh2, itemHeight+4, nh2, nh2 };
                    int pageHeight = nh2;
                    // Scrolls up until the selected entry is not above the first row.
                    while (this.selectedIndex < this.menuScroll)
                        this.menuScroll--;
                    // Height of the rows above the selected one, starting with the title row.
                    for (int n = this.menuScroll; n < lastIndexOfNext && n != this.selectedIndex; n++)
                        pageHeight += menuPageLengths[this.nodeTypes[n]];
                    int selectedHeight = menuPageLengths[this.nodeTypes[this.selectedIndex]];

                    // Scroll down until the selected item fits on the screen.
                    while (nh < pageHeight + selectedHeight) {
                        // Drops rows at the top until the selected row fits; for example with nh
                        // 320, pageHeight 300 and a 33-pixel selected row the first row is
                        // dropped.
                        pageHeight -= menuPageLengths[this.nodeTypes[this.menuScroll]];
                        this.menuScroll++;
                    }

                    // Fill the title with a blue box.
                    g.setColor(0x0000FF);
                    g.fillRect(0, 0, nw, nh2);
                    // The node id in the odd word indexes the title string, and textScroll scrolls
                    // it when it is too wide.
                    drawText(g, this.strings[this.menuNodes[this.menuCursors[this.menuDepth]+1]], this.textScroll, 0, 0, nw, nh2, 0xFFFFFF, true);
                    int i = nh2;
                    int rightMargin = 0;

                    int lineHeight;
                    // Rows are drawn from menuScroll until the screen is full or the node's
                    // children end.
                    for (int n = this.menuScroll; n < lastIndexOfNext && i < nh; i += lineHeight, n++) {
                        boolean selected = n == this.selectedIndex;
                        lineHeight = menuPageLengths[this.nodeTypes[n]];

                        int background = 0xFFFFFF;
                        int foreground = 0x000000;
                        int accent = 0x00C000;
                        if (selected) {
                            background = 0x000000;
                            foreground = 0xFFFFFF;
                            accent = 0x00FF00;
                        }
                        g.setColor(background);
                        g.fillRect(0, i, nw, i+lineHeight);
                        String drawString = "";

                        int xOffset = 0;
                        switch (this.nodeTypes[n]) {
                            case 0:   // String header
                                // Header: the entry's action number picks the label index through
                                // stringIndices.
                                drawString = this.strings[this.stringIndices[this.nodeValues[n]]];
                                break;

                            case 1: { // Menu item
                                int valueNumber = this.nodeValues[n];
                                // Key binding items build their own label below; the other kinds
                                // use the strings entry named by itemExtra.
                                if ((this.itemTypes[valueNumber] & 0x3F) != 5)
                                    drawString = this.strings[this.itemExtra[this.nodeValues[n]]];

                                int textX = 3;
                                // The value field sits on the second row of the entry.
                                int textY = i+my;
                                int boxWidth = nw-6;
                                g.setColor(foreground);
                                g.drawRect(3, textY, boxWidth, itemHeight);

                                textX++;
                                textY++;
                                // The field leaves a square at its right end for the kind's icon.
                                int fieldWidth = boxWidth - itemHeight;
                                // White marks the field being edited, grey the others.
                                if (this.editing && n == this.selectedIndex)
                                    g.setColor(0xFFFFFF);
                                else
                                    g.setColor(0xC0C0C0);
                                g.fillRect(4, textY, fieldWidth, my);
                                int iconX = 4 + fieldWidth;
                                int iconY = textY;
                                g.setColor(0x808080);
                                g.fillRect(iconX, iconY, my, my);
                                g.setColor(0xCCCCCC);
                                String valueText = "";
                                int aw = my-4;
                                int aw2 = aw>>>1;
                                switch (this.itemTypes[valueNumber] & 0x3F) {
                                    case 0:  // String
                                             valueText = this.itemStrings[valueNumber][0];
                                             g.drawString("T", iconX+(nh2>>>1), iconY, Graphics.TOP|Graphics.HCENTER);
                                             break;

                                    case 1:  // Boolean
                                             iconX += 2;
                                             iconY += 2;
                                             g.drawRect(iconX, iconY, aw, aw);
                                             g.drawLine(iconX, iconY, iconX+aw, iconY+aw);
                                             g.drawLine(iconX, iconY+aw, iconX+aw, iconY);
                                             g.setColor(0x00000A);
                                             g.drawRect(6, textY+2, aw, aw);
                                             valueText = "Off";
                                             // Booleans show a crossed box and "On" only for the
                                             // value 1.
                                             if (this.settings[valueNumber] == 1) {
                                                 g.drawLine(6, textY+2, 6+aw, textY+2+aw);
                                                 g.drawLine(6, textY+2+aw, 6+aw, textY+2);
                                                 valueText = "On";
                                             }
                                             // The value text starts after the checkbox.
                                             textX = 4+(aw<<1);
                                             break;

                                    case 2: { // Number
                                             valueText = Integer.toString(this.settings[valueNumber]);
                                             iconX += 2;
                                             iconY += 2;
                                             // Two triangles form up and down arrows for the
                                             // number slider.
                                             drawTriangle(g, iconX,    iconY+aw2-1,
                                                             iconX+aw, iconY+aw2-1,
                                                             iconX+aw2, iconY-1);
                                             int bottom = iconY + aw;
                                             drawTriangle(g, iconX, bottom-aw2+1, iconX+aw, bottom-aw2+1, iconX+aw2, bottom);
                                             // Show the step size while editing.
                                             if (this.editing & selected) {
                                                 String stepstr = "("+Integer.toString(this.sliderStep)+")";
                                                 g.setColor(0x808080);
                                                 g.drawString(stepstr, 4+fieldWidth, textY, Graphics.TOP|Graphics.RIGHT);
                                                 fieldWidth -= f.stringWidth(stepstr);
                                             }
                                             break;
                                    }

                                    case 3:  // Enum
                                             // An enum's value is the index of its choice in
                                             // itemStrings.
                                             valueText = this.itemStrings[valueNumber][this.settings[valueNumber]];
                                             iconX += 2;
                                             iconY += 2;
                                             drawTriangle(g, iconX,    iconY,
                                                          iconX+aw, iconY,
                                                          iconX+(aw>>>1), iconY+aw);
                                             break;

                                    case 4: { // Hex color
                                             int xc = aw/3;
                                             iconX += 2;
                                             iconY += 2;
                                             // Colors are shown as six hex digits, for example
                                             // 0xFF as "0000FF".
                                             valueText = Integer.toHexString(this.settings[valueNumber]).toUpperCase();
                                             while (valueText.length() < 6)
                                                 valueText = "0".concat(valueText);
                                             // Draw the flashing position cursor over it.
                                             if (this.editing & selected && (this.tickCounter & 1) == 0) {
                                                 // sliderStep (1-6) is the digit being edited; the
                                                 // highlight covers that one character and blinks
                                                 // with tickCounter.
                                                 g.fillRect(4+f.substringWidth(valueText, 0, this.sliderStep-1), textY, f.substringWidth(valueText, this.sliderStep-1, 1), my);
                                             }
                                             g.drawRect(iconX, iconY, aw, aw);
                                             iconX += 1;
                                             iconY += 1;
                                             aw -= 1;
                                             g.setColor(0x00FF00);
                                             g.fillRect(iconX, iconY, aw, aw);
                                             g.setColor(0xFF0000);
                                             // The icon shows red, green and blue stripes.
                                             g.fillRect(iconX, iconY, xc, aw);
                                             g.setColor(0x0000FF);
                                             g.fillRect(iconX+aw-xc, iconY, xc, aw);
                                             int textWidth = f.stringWidth(valueText);
                                             g.setColor(this.settings[valueNumber]);
                                             // a sample of the color next to the value
                                             g.fillRect(4+textWidth+2, textY+2, (fieldWidth-textWidth-4), my-4);
                                             break;
                                    }

                                    case 5:  // Key binding
                                             if (this.itemStrings[valueNumber][0].length() > 0) {
                                                 // Label and key code, for example "Left={52}"; the
                                                 // value shows the four actions bound for rotations 0
                                                 // to 3, one byte each, each looked up through
                                                 // stringIndices.
                                                 drawString = this.itemStrings[valueNumber][0]+"={"+Integer.toString(this.itemExtra[valueNumber])+"}";
                                                 int value = this.settings[valueNumber];
                                                 valueText = this.strings[this.stringIndices[(value&0xFF)]]+" / "+this.strings[this.stringIndices[(value>>8)&0xFF]]+" / "+this.strings[this.stringIndices[(value>>16)&0xFF]]+" / "+this.strings[this.stringIndices[(value>>24)&0xFF]];
                                             }
                                             else {
                                                 drawString = "";
                                                 valueText = "";
                                             }
                                             // 3D box
                                             iconX += 2;
                                             iconY += 2;
                                             g.drawRect(iconX, iconY, aw, aw);
                                             iconX += 1;
                                             iconY += 1;
                                             aw -= 2;
                                             g.setColor(0x606060);
                                             g.drawRect(iconX, iconY, aw, aw);
                                             g.setColor(0xE0E0E0);
                                             g.drawLine(iconX, iconY, iconX+aw, iconY);
                                             g.drawLine(iconX, iconY, iconX, iconY+aw);
                                             break;

                                    case 6:  // Book
                                             // Book entries show texts 0 and 1 of the book.
                                             drawString = this.itemStrings[valueNumber][0];
                                             valueText = this.itemStrings[valueNumber][1];
                                             iconX += 2;
                                             iconY += 2;
                                             g.fillRect(iconX, iconY, aw, aw);
                                             g.setColor(0x808080);
                                             g.drawLine(iconX+(aw>>>1), iconY, iconX+(aw>>>1), iconY+aw);
                                             break;

                                    case 7: { // Bookmark
                                             drawString = this.itemStrings[valueNumber][0];
                                             // itemExtra 1 marks a stored bookmark, shown as its
                                             // name and position.
                                             if (this.itemExtra[valueNumber] == 1) {
                                                 valueText = this.itemStrings[valueNumber][1]+"="+Integer.toString(this.settings[valueNumber]);
                                             }
                                             else {
                                                 valueText = "";
                                             }
                                             iconX += 2;
                                             iconY += 2;
                                             int m = iconX+(aw>>>1);
                                             drawTriangle(g, m, iconY, iconX+aw, iconY, iconX, iconY+aw);
                                             drawTriangle(g, iconX, iconY+aw,
                                                          m, iconY+aw,
                                                          iconX+aw, iconY);
                                             break;
                                    }

                                    case 8:  // Info
                                             valueText = this.itemStrings[valueNumber][0];
                                             g.drawString("i", iconX+(nh2>>>1), iconY, Graphics.TOP|Graphics.HCENTER);
                                             break;

                                    case 9:  // Key code
                                             if (this.editing & selected) {
                                                 // While waiting for a key the prompt strings[143] is
                                                 // shown.
                                                 valueText = this.strings[143];
                                                 g.drawString("?", iconX+(nh2>>>1), iconY, Graphics.TOP|Graphics.HCENTER);
                                                 break;
                                             }
                                             valueText = Integer.toString(this.settings[valueNumber]);
                                             g.drawString("#", iconX+(nh2>>>1), iconY, Graphics.TOP|Graphics.HCENTER);
                                             break;

                                    default:
                                             break;
                                }
                                // The value text scrolls with tickCounter when the entry is
                                // selected and too wide.
                                drawText(g, valueText, this.tickCounter, textX, textY, fieldWidth, my, 0, selected);
                                break;
                            }

                            case 2:    // Submenu
                                // The node id at the submenu's menuNodes index also names its
                                // label.
                                drawString  = this.strings[this.menuNodes[this.nodeValues[n]]];
                                xOffset = itemHeight>>>1;
                                g.setColor(accent);
                                drawTriangle(g, 0, i, 0, i+itemHeight, xOffset, i+xOffset);
                                break;

                            case 3: {  // Action
                                // An action entry's value is used both as its label index and as
                                // the action number FIRE runs.
                                drawString = this.strings[this.nodeValues[n]];
                                // button widget
                                int radius = itemHeight>>>1;
                                if (selected)
                                    g.setColor(0x808080);
                                else
                                    g.setColor(0xCCCCCC);
                                g.fillRoundRect(radius, i+1, nw-2*radius, itemHeight, radius, radius);
                                if (selected)
                                    g.setColor(0xF0F0F0);
                                else
                                    g.setColor(0x808080);
                                g.drawRoundRect(radius, i+1, nw-2*radius, itemHeight, radius, radius);
                                // Labels on button rows stop short of the rounded right end.
                                rightMargin = radius;
                                xOffset = radius+radius;
                                break;
                            }

                            case 4:   // Chapter with subchapters
                                xOffset = itemHeight>>>1;
                                g.setColor(accent);
                                drawTriangle(g, 0, i, 0, i+itemHeight, xOffset, i+xOffset);
                                // fall through
                            case 5:   // Chapter
                                // Chapter labels were filled by openNode, counting from
                                // dynamicCount.
                                drawString = this.dynamicLabels[n-this.dynamicCount];
                                break;

                            default:
                                break;
                        }
                        xOffset += 1;
                        // xOffset leaves room for the triangle or button drawn before the label.
                        drawText(g, drawString, this.tickCounter, xOffset, i, nw-xOffset-rightMargin, itemHeight, foreground, selected);

                        g.setColor(0x00000A);
                        g.drawLine(0, i+lineHeight-1, nw, i+lineHeight-1);
                        // The selected row also gets a red frame.
                        if (selected) {
                            g.setColor(255, 0, 0);
                            g.drawRect(0, i, nw-1, lineHeight-1);
                        }
                    }

                    // Whatever has not already been drawn is filled to the bottom.
                    if (i < nh) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, i, nw, nh-i);
                    }
                    break;
            }

            case 3: {
                    Calendar time = Calendar.getInstance();
                    int hours = time.get(Calendar.HOUR_OF_DAY);
                    int mins  = time.get(Calendar.MINUTE);
                    int secs  = time.get(Calendar.SECOND);
                    // For example 9:05:07 becomes "09:05:07".
                    String timeStr = padNumber(hours, 2)+":"+padNumber(mins, 2)+":"+padNumber(secs, 2);
                    g.setColor(this.settings[11]);
                    g.fillRect(0, 0, nw, nh);
                    g.setColor(this.settings[10]);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.drawString(timeStr, nw>>>1, nh>>>1, Graphics.BASELINE | Graphics.HCENTER);
                    break;
            }

            default:
                    break;
        }
    }


    /**
     * Text mode maps keys through the key binding items, the menu moves or edits the selection,
     * and the clock goes back to the text on any key.
     */
    public final void keyPressed(int keyCode) {
        switch (this.mode) {
            case 1: {
                int value = 0;
                // The first key binding item whose key code matches and that has a nonzero action
                // for the current rotation wins.
                for (int i=0; i < this.itemCount && value == 0; i++) {
                    if ((this.itemTypes[i] & 0x3F) == 5 && keyCode == this.itemExtra[i]) {
                        // pick the action byte for the current rotation
                        value = (this.settings[i] >>> (8*this.settings[9])) & 0xFF;
                    }
                }
                // 0 means the key has no action in this rotation.
                if (value > 0)
                    this.handleAction(value);
                break;
            }

            case 2: {
                int gameAction = getGameAction(keyCode);
                if (this.editing == true) {
                    // Process the keystroke for the property editor.
                    int valueNumber = this.nodeValues[this.selectedIndex];
                    int value = this.settings[valueNumber];
                    switch (this.itemTypes[valueNumber] & 0x3F) {
                        // UP and DOWN change the value by sliderStep within the bounds in
                        // itemStrings (minimum at 0, maximum at 1); LEFT halves the step, RIGHT
                        // doubles it while four times the step is below the maximum, so with
                        // maximum 100 a step of 16 becomes 32 and 32 stays.
                        case 2: // Number
                                switch (gameAction) {
                                    case Canvas.UP: {
                                                       value += this.sliderStep;
                                                       int bound = Integer.parseInt(this.itemStrings[valueNumber][1]);
                                                       if (value > bound)
                                                           value = bound;
                                                       break;
                                    }
                                    case Canvas.LEFT:  if (this.sliderStep > 1)
                                                           this.sliderStep >>= 1;
                                                       break;
                                    case Canvas.RIGHT: if ((this.sliderStep << 2) < Integer.parseInt(this.itemStrings[valueNumber][1]))
                                                           this.sliderStep <<= 1;
                                                       break;
                                    case Canvas.DOWN: {
                                                       value -= this.sliderStep;
                                                       int bound = Integer.parseInt(this.itemStrings[valueNumber][0]);
                                                       if (value < bound)
                                                           value = bound;
                                                       break;
                                    }
                                    case Canvas.FIRE:  this.editing = false;
                                                       break;
                                    default:
                                                       break;
                                }
                                break;

                        // UP and DOWN cycle through the choices and wrap at both ends.
                        case 3: { // Enum
                                int last = this.itemStrings[valueNumber].length-1;
                                switch (gameAction) {
                                    case Canvas.UP:    if (value > 0)
                                                           value -= 1;
                                                       else value = last;
                                                       break;
                                    case Canvas.DOWN:  if (value < last)
                                                           value += 1;
                                                       else value = 0;
                                                       break;
                                    case Canvas.FIRE:  this.editing = false;
                                                       break;
                                    default:
                                                       break;
                                }
                                break;
                        }

                        case 4: { // Hex
                                // Digit position 1 is the most significant of six; position 1
                                // gives a shift of 20 and position 6 a shift of 0.
                                int offset = (6-this.sliderStep) << 2;
                                int digit = (value >> offset);
                                int mask = 0xF << offset;
                                switch (gameAction) {
                                    case Canvas.UP:    digit += 1;
                                                       break;
                                    case Canvas.LEFT:  if (this.sliderStep > 1)
                                                           this.sliderStep -= 1;
                                                       else this.sliderStep = 6;
                                                       break;
                                    case Canvas.RIGHT: if (this.sliderStep < 6)
                                                           this.sliderStep += 1;
                                                       else this.sliderStep = 1;
                                                       break;
                                    case Canvas.DOWN:  digit -= 1;
                                                       break;
                                    case Canvas.FIRE:  this.editing = false;
                                                       break;
                                    default:
                                                       break;
                                }
                                // Only the low four bits of the changed digit are kept, so F+1
                                // wraps to 0 and 0-1 to F without touching the other digits.
                                value = (value & ~mask) | ((digit & 0xF) << offset);
                                break;
                        }

                        case 9: // Key code
                                // Any key, including FIRE, is stored as the new key code and ends
                                // editing.
                                value = keyCode;
                                this.editing = false;
                                break;

                        default:
                                break;
                    }
                    // A changed value marks the layout dirty, except key codes, which do not
                    // affect the text.
                    boolean requestRelayout = this.settings[valueNumber] != value;
                    this.settings[valueNumber] = value;
                    if (requestRelayout && (this.itemTypes[valueNumber] & 0x3F) != 9) {
                        this.dirty = true;
                    }
                    // Item 21 is the language, so the menu texts are reloaded at once.
                    if (valueNumber == 21 && requestRelayout) {
                        this.loadLanguage();
                    }
                }
                else {
                    int thisNodeIndex = this.menuCursors[this.menuDepth];
                    int firstIndexOfNext = this.menuNodes[thisNodeIndex] >>> 16;
                    int lastIndexOfNext = firstIndexOfNext + (this.menuNodes[thisNodeIndex] & 0xFFFF);
                    switch (gameAction) {
                        // Moves up and wraps to the last child; an empty menu keeps its index.
                        case Canvas.UP:    if (firstIndexOfNext != lastIndexOfNext)
                                               this.selectedIndex -= 1;
                                           if (this.selectedIndex < firstIndexOfNext)
                                               this.selectedIndex = lastIndexOfNext-1;
                                           // Resets the label scroll so the newly selected text
                                           // starts from its beginning.
                                           synchronized (this) {
                                               this.tickCounter = 0;
                                           }
                                           break;
                        // In the chapter list, going back first moves savedNode to its parent
                        // reference, so the list shown after the pop is rebuilt one level up.
                        case Canvas.LEFT:  if (this.savedNode >= 0)
                                               this.savedNode = this.book.refIndex[this.savedNode];
                                           this.openNode(-1);
                                           break;
                        // A submenu opens its node; a chapter with subchapters becomes savedNode
                        // and the chapter list node 24 is opened for it.
                        case Canvas.RIGHT: switch (this.nodeTypes[this.selectedIndex]) {
                                               case 2: this.openNode(this.menuNodes[this.nodeValues[this.selectedIndex]]);
                                                       break;
                                               case 4: this.savedNode = this.nodeValues[this.selectedIndex];
                                                       this.openNode(24);
                                                       break;
                                               default:
                                                       break;
                                           }
                                           break;
                        case Canvas.DOWN:  this.selectedIndex += 1;
                                           if (this.selectedIndex >= lastIndexOfNext)
                                               this.selectedIndex = firstIndexOfNext;
                                           synchronized (this) {
                                               this.tickCounter = 0;
                                           }
                                           break;
                        case Canvas.FIRE:  switch (this.nodeTypes[this.selectedIndex]) {
                                               // Headers run the action stored as their value.
                                               case 0: this.handleAction(this.nodeValues[this.selectedIndex]);
                                                       break;

                                               case 1: { // Regular value
                                                         int valueNumber = this.nodeValues[this.selectedIndex];
                                                         switch (this.itemTypes[valueNumber] & 0x3F) {
                                                             case 0: { // String
                                                                     // The edited text comes back through commandAction,
                                                                     // which writes it to the item of the entry still
                                                                     // selected.
                                                                     TextBox input = new TextBox("Name", this.itemStrings[valueNumber][0], 256, TextField.ANY);
                                                                     input.addCommand(new Command("Ok", Command.OK, 1));
                                                                     input.addCommand(new Command("Cancel", Command.CANCEL, 2));
                                                                     input.setCommandListener(this);
                                                                     SeBook.m_Display.setCurrent(input);
                                                                     break;
                                                             }

                                                             case 1: // Boolean
                                                                     // Adding 1 and keeping bit 0 toggles between 0 and
                                                                     // 1.
                                                                     this.settings[valueNumber] += 1;
                                                                     this.settings[valueNumber] &= 1;
                                                                     this.dirty = true;
                                                                     break;

                                                             case 2: // Number
                                                             case 3: // Enum
                                                             case 4: // Hex
                                                             case 9: // Key code
                                                                     // These kinds are changed in place by the editing
                                                                     // branch above until FIRE.
                                                                     this.editing =  true;
                                                                     break;

                                                             case 5: // Key binding
                                                                     // The binding is copied into items 26-31 for node
                                                                     // 122 to edit; action 123 packs them back into the
                                                                     // original item.
                                                                     this.itemStrings[26][0] = this.itemStrings[valueNumber][0];
                                                                     this.settings[27] = this.itemExtra[valueNumber];
                                                                     this.settings[28] = this.settings[valueNumber] & 0xFF;
                                                                     this.settings[29] = (this.settings[valueNumber] >> 8) & 0xFF;
                                                                     this.settings[30] = (this.settings[valueNumber] >> 16) & 0xFF;
                                                                     this.settings[31] = (this.settings[valueNumber] >> 24) & 0xFF;

                                                                     this.openNode(122);
                                                                     break;

                                                             case 6: // Book
                                                                     // The book's texts are copied into the info items
                                                                     // shown by node 147, where action 144 opens that
                                                                     // book.
                                                                     this.itemStrings[32][0] = this.itemStrings[valueNumber][0];
                                                                     this.itemStrings[33][0] = this.itemStrings[valueNumber][1];
                                                                     this.itemStrings[34][0] = this.itemStrings[valueNumber][2];
                                                                     this.itemStrings[43][0] = this.itemStrings[valueNumber][3];
                                                                     this.itemStrings[44][0] = this.itemStrings[valueNumber][4];
                                                                     this.itemStrings[45][0] = this.itemStrings[valueNumber][5];
                                                                     this.itemStrings[35][0] = Integer.toString(this.settings[valueNumber]);
                                                                     this.itemStrings[36][0] = this.itemStrings[valueNumber][7];
                                                                     this.openNode(147);
                                                                     break;

                                                             case 7: // Bookmark
                                                                     // The bookmark's name and position go into items 24
                                                                     // and 25 for node 115, where actions 120 and 121
                                                                     // store or use it.
                                                                     this.itemStrings[24][0] = this.itemStrings[valueNumber][1];
                                                                     this.itemStrings[25][0] = Integer.toString(this.settings[valueNumber]);
                                                                     this.openNode(115);
                                                                     break;

                                                             default:
                                                                     break;
                                                         }
                                                         // Every item chosen with FIRE starts editing with
                                                         // step 1 or the first hex digit.
                                                         this.sliderStep = 1;
                                                         break;
                                               }

                                               case 3: { // Action
                                                       // the item that the parent menu was opened from
                                                       int parentItem = 0;
                                                       if (this.menuDepth > 0) {
                                                           // The parent level's cursor keeps the selected entry
                                                           // in its high 16 bits, and that entry's value is the
                                                           // item the current menu was opened for.
                                                           parentItem = this.nodeValues[this.menuCursors[this.menuDepth-1] >>> 16];
                                                       }
                                                       switch (this.nodeValues[this.selectedIndex]) {
                                                           case 80:          // search
                                                                             // On a match the menu closes to the text; menuDepth
                                                                             // -1 makes the next openNode start a new menu path.
                                                                             if (this.search(0, this.itemStrings[22][0], this.settings[23] == 1)) {
                                                                                 this.mode = 1;
                                                                                 this.menuDepth = -1;
                                                                             }
                                                                             break;

                                                           case 81:          // search-again
                                                                             this.handleAction(10);
                                                                             break;

                                                           case 108:         // go to the entered position
                                                                             // settings[38] is the position entered in node 108,
                                                                             // bounded by the book's range.
                                                                             this.renderView(0, this.settings[38]);
                                                                             this.mode = 1;
                                                                             this.menuDepth = -1;
                                                                             break;

                                                           case 120: {       // store the bookmark
                                                                             this.itemExtra[parentItem] = 1;
                                                                             Calendar time = Calendar.getInstance();
                                                                             // The label is the current date and time in
                                                                             // day/month/year hours:minutes:seconds form.
                                                                             this.itemStrings[parentItem][0] = padNumber(time.get(Calendar.DATE), 2)+"/"+padNumber(time.get(Calendar.MONTH)+1, 2)+"/"+padNumber(time.get(Calendar.YEAR), 2)+"  "+padNumber(time.get(Calendar.HOUR_OF_DAY), 2)+":"+padNumber(time.get(Calendar.MINUTE), 2)+":"+padNumber(time.get(Calendar.SECOND), 2);
                                                                             this.itemStrings[parentItem][1] = this.itemStrings[24][0];
                                                                             // The bookmark takes the current reading position.
                                                                             this.settings[parentItem] = this.settings[37];
                                                                             this.openNode(-1);
                                                                             break;
                                                           }

                                                           case 121:         // go to the bookmark
                                                                             this.renderView(0, this.settings[parentItem]);
                                                                             this.mode = 1;
                                                                             this.menuDepth = -1;
                                                                             break;

                                                           case 123:         // store the key binding
                                                                             this.itemStrings[parentItem][0] = this.itemStrings[26][0];
                                                                             this.itemExtra[parentItem] = this.settings[27];
                                                                             // The four edited action bytes are packed back,
                                                                             // rotation 0 in the low byte.
                                                                             this.settings[parentItem]  = this.settings[28] | (this.settings[29] << 8) | (this.settings[30] << 16) | (this.settings[31] << 24);
                                                                             this.openNode(-1);
                                                                             break;

                                                           case 144:         // open the book
                                                                             // The book item becomes current; relayout saves the
                                                                             // old book's position and opens this one.
                                                                             this.currentFile = parentItem;
                                                                             this.relayout();
                                                                             this.mode = 1;
                                                                             this.menuDepth = -1;
                                                                             break;

                                                           default:
                                                                             break;
                                                       }
                                                       break;
                                               }

                                               case 5: // Chapter
                                                       // The low 31 bits of refFlags give the chapter's
                                                       // character position; the sign bit marks
                                                       // subchapters.
                                                       this.renderView(0, this.book.refFlags[this.nodeValues[this.selectedIndex]] & 0x7FFFFFFF);
                                                       this.mode = 1;
                                                       this.menuDepth = -1;
                                                       break;

                                               default:
                                                       break;
                                           }
                                           break;
                        default:
                                           break;
                    }
                }
                // Every menu key press redraws the menu.
                repaint();
                break;
            }

            // Any key leaves the clock.
            case 3:
                this.mode = 1;
                repaint();
                break;

            default:
                break;
        }
    }


    /**
     * Draws one line of text clipped to a box, and scrolls it like a marquee when it is selected
     * and wider than the box.
     */
    private void drawText(Graphics g, String drawString, int tickCounter, int x, int y, int width, int height, int color, boolean selected) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        Font oldFont = g.getFont();

        // Texts that don't fit scroll when selected.
        g.setClip(x, y, width, height);
        // For example "#133" is replaced by strings[133].
        if (drawString.length() > 0 && drawString.charAt(0) == '#')
            drawString = this.strings[Integer.parseInt(drawString.substring(1))];

        // Four spaces separate the end of the text from its repeat while scrolling.
        String padded = drawString + "    ";
        g.setColor(color);
        int drawLength = padded.length();
        // The start moves one character every 3 ticks and cycles over the padded length plus 4,
        // and the first 4 positions of each cycle hold the text still; for "Hello", tick 15 gives
        // offset 5, so drawing starts at character 1.
        int offset = (tickCounter / 3) % (drawLength + 4);
        int stringLength = oldFont.stringWidth(drawString);
        if (selected && offset >= 4 && stringLength > width) {
            offset -= 4;
            int end = drawLength - offset;
            // The rest of the padded text is drawn from the offset, and a second copy follows
            // right after it so the text wraps around.
            g.drawSubstring(padded, offset, end, x, y, Graphics.TOP | Graphics.LEFT);
            if (offset > 0) {
                int newX = x + oldFont.substringWidth(padded, offset, end);
                g.drawString(padded, newX, y, Graphics.TOP | Graphics.LEFT);
            }

        }
        else
            g.drawString(drawString, x, y, Graphics.TOP | Graphics.LEFT);
        // The caller's clip is restored so later drawing is not cut to this box.
        g.setClip(oldX, oldY, oldW, oldH);
    }


    /**
     * Pushes the menu node with the given id, or pops one level for -1, then shows the menu or, at
     * the top, returns to the text or exits.
     */
    private void openNode(int newIndex) {
        int nodePending = 0;

        // The menu cursor is changed under the same monitor as the tick counters.
        synchronized (this) {
            if (newIndex >= 0) {
                // The pair index of the node; its even word gives the children.
                nodePending = this.findNodeIndex(newIndex);
                // The parent's selection is kept in the high half of its cursor; opening from the
                // text clears dirty so only changes made in this menu trigger a relayout.
                if (this.menuDepth >= 0)
                    this.menuCursors[this.menuDepth] |= (this.selectedIndex << 16);    // selected node
                else
                    this.dirty = false;
                this.menuDepth++;
                this.menuCursors[this.menuDepth] = nodePending;
                // The first child is selected.
                this.selectedIndex = this.menuNodes[nodePending] >>> 16;
            }
            else {
                // go up one level
                this.menuDepth--;
                if (this.menuDepth >= 0) {
                   nodePending = this.menuCursors[this.menuDepth] & 0xFFFF;
                   // The restored node's id is fetched so a chapter list is rebuilt when going
                   // back into one.
                   newIndex = this.menuNodes[nodePending+1];

                   // bits 16-31 of cursors are the selected node.
                   this.selectedIndex = this.menuCursors[this.menuDepth] >>> 16;
                   // The high half is cleared so the cursor holds only the node index again.
                   this.menuCursors[this.menuDepth] &= 0xFFFF;
                }
            }
        }

        if (this.menuDepth >= 0) {
            if (newIndex == 24) {        // 24 is the chapter list
                // Chapter entries are written from dynamicCount on; references below
                // Book.STRING_COUNT are not chapters.
                int nextNode = this.dynamicCount;

                if (Book.STRING_COUNT < this.book.refIndex.length) {
                    // Inside a chapter, the first entry is that chapter itself so it can be opened
                    // directly.
                    if (this.savedNode != -1) {
                        this.nodeValues[nextNode] = this.savedNode;
                        this.nodeTypes[nextNode] = 5;
                        this.dynamicLabels[nextNode-this.dynamicCount] = this.book.getText(this.savedNode);
                        nextNode++;
                    }

                    for (int i=Book.STRING_COUNT; i < this.book.refIndex.length; i++) {
                        // Lists every reference whose parent in refIndex is savedNode.
                        if (this.savedNode == this.book.refIndex[i]) {
                            // A negative refFlags value marks a chapter with subchapters, shown as
                            // type 4.
                            if (this.book.refFlags[i] < 0)
                                this.nodeTypes[nextNode] = 4;
                            else
                                this.nodeTypes[nextNode] = 5;

                            this.nodeValues[nextNode] = i;
                            this.dynamicLabels[nextNode-this.dynamicCount] = this.book.getText(i);
                            nextNode++;
                        }
                    }
                }
                // zero out the lower-16 bits
                this.menuNodes[nodePending] &= 0xFFFF0000;
                // The child count becomes the number of entries just written.
                this.menuNodes[nodePending] |= (nextNode-this.dynamicCount);
            }
            // The list is shown from its first child.
            this.menuScroll = this.menuNodes[nodePending] >>> 16;
            this.textScroll = 0;
            this.tickCounter = 0;
            this.editing = false;
            this.mode = 2;
        }
        else if (this.book.resourceName != null) {
            // Closing the menu with a book open returns to the text, laid out again if a setting
            // changed.
            this.mode = 1;
            if (this.dirty) {
                this.relayout();
                this.renderView(0, this.savedPosition);
            }
        }
        else {
            // Closing the menu with no book open runs the exit action.
            this.handleAction(13);
        }
        repaint();
    }


    public final void commandAction(Command cmd, Displayable d) {
        // The entry that opened the text box is still selected.
        int valueNumber = this.nodeValues[this.selectedIndex];
        switch (cmd.getCommandType()) {
            case Command.OK:
                this.itemStrings[valueNumber][0] = ((TextBox)d).getString();
                // A changed item 41 needs a new layout.
                if (valueNumber == 41)
                    this.dirty = true;
                break;
            default:
                break;
        }
        // Shows the canvas again after either command.
        SeBook.m_Display.setCurrent(this);
    }


    /**
     * Runs one of the reader's actions (from a menu item or a key binding).
     *
     * @param type the action number
     */
    public final void handleAction(int type) {
        switch (type) {
            case 1:                        // open the menu
                                           // Node 64 is the menu opened from the text.
                                           this.openNode(64);
                                           break;

            case 2:                        // previous line
                                           this.renderView(2, -1);
                                           break;

            case 3:                        // next line
                                           this.renderView(2, 1);
                                           break;

            case 4:                        // previous page
                                           this.renderView(3, -1);
                                           break;

            case 5:                        // next page
                                           this.renderView(3, 1);
                                           break;

            case 6:                        // scroll up by a pixel
                                           this.renderView(1, -1);
                                           break;

            case 7:                        // scroll down by a pixel
                                           this.renderView(1, 1);
                                           break;

            case 8:                        // toggle auto-scroll
                                           this.renderView(-1, 0);
                                           break;

            case 9:                        // search
                                           this.openNode(80);
                                           break;

            case 10:                       // search again
                                           // Searches from just past the current top line.
                                           if (this.search(1, this.itemStrings[22][0], this.settings[23] == 1)) {
                                               if (this.mode == 2) {
                                                   this.mode = 1;
                                                   this.menuDepth = -1;
                                               }
                                               repaint();
                                           }
                                           break;

            case 11:                       // go to position
                                           // Prepares the go-to node 108: item 38 starts at the
                                           // current position and its bounds are the book's first
                                           // and end character, which the number editor keeps the
                                           // value within.
                                           this.itemStrings[36][0] = Integer.toString(this.book.firstChar)+"-"+Integer.toString(this.book.endChar);
                                           this.itemStrings[37][0] = Integer.toString(this.settings[37]);
                                           this.settings[38] = this.settings[37];
                                           this.itemStrings[38][0] = Integer.toString(this.book.firstChar);
                                           this.itemStrings[38][1] = Integer.toString(this.book.endChar);
                                           this.openNode(108);
                                           break;

            case 12:                       // book info
                                           this.itemStrings[32][0] = this.book.getText(0);
                                           this.itemStrings[33][0] = this.book.getText(1);
                                           this.itemStrings[34][0] = this.book.getText(2);
                                           this.itemStrings[43][0] = this.book.getText(3);
                                           this.itemStrings[44][0] = this.book.getText(4);
                                           this.itemStrings[45][0] = this.book.getText(5);
                                           this.itemStrings[35][0] = Integer.toString(this.book.size);
                                           this.itemStrings[36][0] = Integer.toString(this.book.firstChar)+"-"+Integer.toString(this.book.endChar);
                                           this.openNode(109);
                                           break;

            case 13:                       // exit
                                           // Application and per-book settings are saved before
                                           // the application ends.
                                           this.persistState((byte)0x80, true);
                                           this.persistState((byte)0x40, true);
                                           SeBook.m_Midlet.notifyDestroyed();
                                           SeBook.m_Midlet = null;
                                           SeBook.m_Display = null;
                                           break;

            case 14:                       // redraw at the current position
                                           this.renderView(0, this.savedPosition);
                                           break;

            case 15:                       // show the clock
                                           if (this.mode == 1)
                                               this.mode = 3;
                                           repaint();
                                           break;

            default:
                                           break;
        }
    }


    /**
     * Loads the menu texts from the language file settings[21] selects, unless it is already
     * loaded.
     */
    private void loadLanguage() {
        String fileName = (String)this.languageFiles.elementAt(this.settings[21]);
        BitReader sfile;
        if (!fileName.equals(this.loadedLanguage) && (sfile = new BitReader()).open(fileName)) {
            // A header field is skipped whose length comes from a 4-byte count.
            sfile.readInt(1);
            sfile.readInt(sfile.readInt(4) + 5);

            // Load the string resources for use in the menu.
            int strings = sfile.readInt(4);
            this.strings = new String[strings];
            for (int i = 0; i < strings; i++) {
                char[] chars = new char[sfile.readInt(2)];
                for (int j=0; j < chars.length; j++)
                    chars[j] = (char)sfile.readInt(2);
                this.strings[i] = new String(chars);
            }
            // Recorded only after a full load, so a file that fails to open is tried again next
            // time.
            this.loadedLanguage = fileName;
            sfile.close();
        }
    }


    /**
     * Returns the even index of the pair whose odd word equals the id, or -1; with menuNodes [x,
     * 64, y, 62] the id 62 gives 2.
     */
    private int findNodeIndex(int node) {
        int nodeCursor = -1;

        for (int i=1; i < this.menuNodes.length && nodeCursor < 0; i += 2) {
            if (this.menuNodes[i] == node)
               nodeCursor = i-1;
        }
        return nodeCursor;
    }


    /**
     * @param rmsPrefix The 2 high bits of the itemType that will be saved
     *   (0x40 for book properties, 0x80 for app properties).
     */
    private boolean persistState(byte rmsPrefix, boolean save) {
        // Saves or loads all items of one persistence group in a single record, and returns false
        // if the store cannot be used.
        boolean success = true;
        RecordStore rs = null;
        try {
            String rmsName = "p";
            // The application store is "p"; a book's store adds its two ids in hex, for example
            // "p1a.2b".
            if (rmsPrefix == 0x40)
                rmsName = rmsName+Integer.toHexString(this.book.idHigh)+"."+Integer.toHexString(this.book.idLow);
            // A store is created only when saving, so loading for a book with no saved data fails
            // and leaves the settings as they are.
            rs = RecordStore.openRecordStore(rmsName, save);

            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            DataInputStream  dis = null;

            if (save) {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
            }
            else {
                // All values of the group live in record 1.
                dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            }
            for (int i=0; i < this.itemCount; i++) {
                // The byte is sign-extended, so items marked 0x80 compare as -128, the same as
                // (byte)0x80.
                if ((this.itemTypes[i] & ~0x3F) == rmsPrefix) {
                    byte type = (byte)(this.itemTypes[i] & 0x3F);
                    boolean saveExtra = false;
                    // String, key binding and bookmark items also keep their extra value and
                    // strings.
                    switch (type) {
                        case 0:
                        case 5:
                        case 7: saveExtra = true;
                                break;
                        default:
                                break;
                    }

                    // Font and language choices are stored by file name.
                    Vector indexedStrings;
                    // Font and language choices are also written by file name, so the saved choice
                    // is found by name rather than by position.
                    switch (i) {
                        case 4:  indexedStrings = this.fontFiles;
                                 break;

                        case 21: indexedStrings = this.languageFiles;
                                 break;

                        default: indexedStrings = null;
                                 break;
                    }
                    if (save) {
                        dos.writeInt(this.settings[i]);
                        if (saveExtra) {
                            dos.writeInt(this.itemExtra[i]);
                            dos.writeByte(this.itemStrings[i].length);
                            for (int j = 0; j < this.itemStrings[i].length; j++)
                                dos.writeUTF(this.itemStrings[i][j]);
                        }
                        if (indexedStrings != null)
                            dos.writeUTF((String)indexedStrings.elementAt(this.settings[i]));
                    }
                    else {
                        // The current value is kept in case the saved file name is no longer in
                        // the list.
                        int value = this.settings[i];
                        this.settings[i] = dis.readInt();
                        if (saveExtra) {
                            this.itemExtra[i] = dis.readInt();
                            int sc = dis.readUnsignedByte();

                            // The saved strings are read into the item's existing array.
                            for (int j = 0; j < sc; j++) {
                                this.itemStrings[i][j] = dis.readUTF();
                            }
                        }
                        if (indexedStrings != null) {
                            this.settings[i] = indexedStrings.indexOf(dis.readUTF());
                            // reset to default if setting file cannot be found
                            if (this.settings[i] < 0)
                                this.settings[i] = value;
                        }
                    }
                }
            }
            if (save) {
                byte[] b = baos.toByteArray();

                // The first save creates record 1; later saves overwrite it.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(b, 0, b.length);
                }
                else {
                    rs.setRecord(1, b, 0, b.length);
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            success = false;
            // A store that opened is closed again.
            try {
                // rs is null when opening failed, and that exception is swallowed too.
                rs.closeRecordStore();
            } catch (Exception ex) {}
        }
        return success;
    }


    /**
     * Fills the triangle; used for the menu arrows and icons.
     */
    private static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }


    /**
     * Adds leading zeros up to the given width, for example 7 with 2 digits gives "07", while 123
     * stays "123".
     */
    private static String padNumber(int number, int digits) {
        String result = Integer.toString(number);
        while (result.length() < digits)
            result = "0"+result;
        return result;
    }
}
