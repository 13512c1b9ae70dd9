/*
 * Drives a full-screen canvas game: it reads packed resources, shows a splash and title, runs
 * menus and help screens, and hands play to GameState. The constructor reads the header of
 * dataPath into offset tables and sprite tables, then starts a thread on run(). run() counts down
 * the splash, builds GameState and loops about every 50 ms, dispatching on screenState. Modal
 * loops (runMenu*, showChoiceMenu, runScreen) block that thread; they set fields that paint()
 * reads and force frames with repaintNow(). keyPressed and keyReleased fill pendingKey and its
 * counters, which pollKey() drains, while updateImageRefs counts image users and loads or drops
 * images.
 */
package MireTec;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    static final byte MODE_CONTINUE = 3;
    static final byte MODE_NEW = 1;
    static final byte MODE_LOAD = 2;
    static final byte MODE_NONE = 0;
    static final byte MODE_OPTIONS = 5;
    static final byte MODE_EXTRA = 3;
    static final byte MODE_SCORES = 4;
    static final byte MODE_QUIT = 6;
    static final byte DIR_UP = 1;
    static final byte DIR_DOWN = 0;
    static final byte MODE_HELP = 7;
    static final byte DIR_LEFT = 2;
    /**
     * Codes as seen after keyMap translation; the modal loops treat -8 like -7 as cancel, and
     * run() opens the in-game menu on -9 like -6.
     */
    static final int KEY_SOFT_LEFT = -8;
    static final int KEY_SOFT_RIGHT = -9;
    /**
     * Starts at 128 but is overwritten by the extended resource header and then by getWidth() in
     * the constructor; static, so the static helpers and every instance share it.
     */
    static short screenWidth = 128;
    static final byte MODE_RESUME = 2;
    /**
     * Final instance fields, given their values in the constructor rather than at declaration.
     */
    public final byte MENU_ABOUT;
    static final byte MODE_SETTINGS = 4;
    public final byte MENU_PLAY;
    public final byte MENU_HOME;
    static final byte STATE_ONE = 1;
    public final byte MENU_SCORE;
    public final byte  MENU_SOUND;
    public final byte MENU_OPTIONS;
    static final byte MODE_PAUSE = 8;
    public final byte MENU_START;
    /** 主界面*/
    public final byte SCREEN_MENU;
    /** 游戏界面*/
    public final byte SCREEN_GAME;
    public final byte MENU_CONTINUE ;
    protected Image images[];
    static short screenHeight = 128;
    protected Font font;
    /**
     * Offset tables from the resource header; each entry is a byte offset skipped from the start
     * of a freshly opened stream. Row 1 indexes string blocks, 2 sounds, 3 image blobs in
     * imageResourcePath, 4 animations and 5 levels. A row stored with length 0 is null.
     */
    public int dataTable[][];
    public boolean allowCancel;
    public boolean wasPaused;
    /**
     * One use count per image; updateImageRefs raises or lowers it, and with bit 2 of its mode
     * drops images whose count is 0 or less and loads missing ones.
     */
    public byte imageRefCount[];
    public Vector backgroundSprites;
    public boolean showProgress;
    public GameState state;
    /**
     * Two ints per sprite id. The first holds the image index in bits 24-31 and source x and y
     * offsets, each biased by 2048, in two 12-bit fields; the second holds the transform in bits
     * 24-31 and width and height in 12-bit fields.
     */
    public int[] spriteData;
    public short panelHeight;
    /**
     * Index of the highlighted entry of subOptions in showChoiceMenu; -1 until a choice panel
     * opens.
     */
    public byte selectedIndex;
    public boolean paused;
    public short panelWidth;
    /** 弹出面板的 Y 坐标*/
    public short panelY;
    /**
     * A packed tile entry with its sign bit set is not drawn directly: its low 31 bits index one
     * of these arrays, whose entries are drawn together as layers.
     */
    protected int[][] tileGroups;
    static byte mapFlag;
    /**
     * Non-null only while a runMenu* loop runs; paint draws it through drawHud.
     */
    public String[] popupLines;
    /**
     * Pairs of bytes, raw code then replacement, searched by keyPressed; null when the header
     * lists no keys.
     */
    public byte keyMap[];
    protected int globalScript[];
    /**
     * Style bits of the open choice panel: 1, 2 and 4 each show a button label, and 0 in those
     * three bits means no buttons; bit 8 makes showChoiceMenu force a full redraw on close.
     */
    public byte menuFlags;
    /**
     * While this is 0 or more, paint covers the screen with black strips of thickness
     * transitionPos; values 1 and 3 give horizontal strips, any other value vertical ones.
     * fadeScreen sets it.
     */
    public byte transitionDir;
    public int highlight[];
    protected String labelTexts[];
    /**
     * Key waiting for pollKey, 0 when none. keyRepeat is -1 for a fresh press and counts
     * suppressed polls when positive; keyCooldown counts polls after a release during which a new
     * press repeats at once, with no initial delay.
     */
    public int pendingKey;
    protected int [][][] frameData;
    protected byte lineHeight;
    /**
     * Loading bar percentage; paint draws the bar only while it is above 0 and showProgress is
     * set, and updateImageRefs sets it to -1 when loading ends.
     */
    public byte progress;
    /**
     * 0 splash countdown, 1 title, 2 scrolling help text, 3 text under a title animation, 100 main
     * menu, 101 game; paint and run() both switch on it.
     */
    public byte screenState;
    /**
     * Number of scroll positions for the current text screen or panel; paint draws the scroll
     * arrows only when menuCursor can still move.
     */
    public int scrollMax;
    /**
     * Visible rows of the popup list, clamped by the menu loops to the item count.
     */
    public byte menuOffset;
    public Vector frameSprites;
    public int menuX;
    public int menuY;
    /**
     * Frame counter for animations; during the splash it is the countdown that keyPressed may
     * shorten.
     */
    public int tickCount;
    /** 按键重复计数*/
    public byte keyRepeat;
    /**
     * Shared by several loops: list selection in runMenu*, first visible line in runScreen and
     * showChoiceMenu. run() also reads it after a menu closes to decide where the main menu
     * reopens.
     */
    public int menuCursor;
    public byte transitionPos;
    public boolean quitting;
    public String[] scrollLines;
    public byte keyCooldown;
    protected Vector titleSprites;
    /**
     * Holds only the length-prefixed image blobs located through dataTable[3]; every other
     * resource comes from dataPath.
     */
    public String imageResourcePath = "/resimg.png";
    public String dataPath = "/res.png";
    protected int kindFlags[];
    public Thread gameThread;
    public String optionLines[];
    public String[] subOptions;
    /**
     * Set to -1 by keyReleased; pollKey still returns the pending key once, then clears all key
     * state.
     */
    public int releasePending;

    /**
     * Reads every index table from dataPath in one pass, in the order the file stores them, so the
     * statements must stay in this order. Any exception ends the try silently, and then the thread
     * is never started. The screen size read from the extended header is replaced by the real
     * canvas size before anything is drawn.
     */
    public GameCanvas() {
        showProgress = true;
        keyMap = null;
        pendingKey = 0;
        keyRepeat = 0;
        keyCooldown = 0;
        releasePending = 0;

        // Matches the countdown length that run() starts the splash with.
        tickCount = 10;
        // 初始化行高
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Row pitch for all text: font height plus 2 pixels of spacing.
        lineHeight = (byte) (font.getHeight() + 2);
        // 初始化 Vector
        frameSprites = new Vector();
        backgroundSprites = new Vector();
        titleSprites = new Vector();
        quitting = false;
        paused = false;
        MENU_START = 0;
        MENU_CONTINUE  = 1;
        SCREEN_MENU=100;
        SCREEN_GAME=101;
        MENU_HOME = 1;
        MENU_OPTIONS = 3;
        MENU_PLAY = 2;
        MENU_SCORE = 4;
        MENU_SOUND = 5;
        MENU_ABOUT = 6;
        allowCancel = true;
        popupLines = null;
        optionLines = null;
        subOptions = null;
        highlight = null;
        selectedIndex = -1;

        wasPaused = false;
        // 获取资源
        try {
            // 读取数据
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(dataPath));

            int header = dataInputStream.readInt();

            // 判断是新的资源头
            boolean newResHeader = (header >> 23 & 1) != 0;
            // The top byte of the header gives the row count, and bit 23 flags the extended header
            // read later; a header of 0x06800000 gives 6 rows with the extended block.
            dataTable = new int[header >> 24][];
            for (int i = 0; i < dataTable.length; i++) {
                // Each row is a short count followed by ints; a count of 0 makes readArray return
                // null for that row.
                dataTable[i] = (int[]) readArray(dataInputStream, 0, 1);
            }

            // 读取图像数据
            images = new Image[dataTable[3].length];
            // One counter per image, one image per entry of dataTable[3]; all start at 0, so no
            // image is loaded yet.
            imageRefCount = new byte[images.length];
            for (int i = 0; i < imageRefCount.length; i++) imageRefCount[i] = 0;
            // 跳过资源名
            dataInputStream.readUTF();
            // 读取字符串集
            labelTexts = (String[]) readArray(dataInputStream, 0, 0);
            // 读取帧索引数据
            globalScript = (int[]) readArray(dataInputStream, 0, 1);

            // The sprite count is read first and doubled, and the array is read with that explicit
            // length, so no count prefix precedes the ints.
            spriteData = new int[dataInputStream.readShort() << 1];
            spriteData = (int[]) readArray(dataInputStream, spriteData.length, 1);

            // 读取精灵分组数据
            short groupCount = dataInputStream.readShort();
            tileGroups = new int[groupCount][];
            for (int i = 0; i < groupCount; i++)
                tileGroups[i] = (int[]) readArray(dataInputStream, 0, 1);

            // 读取动画帧信息
            byte animCount = dataInputStream.readByte();
            // For each animation kind: a flag int, a byte frame count, then one prefixed int array
            // per frame.
            kindFlags = new int[animCount];
            frameData = new int[animCount][][];
            for (int j = 0; j < animCount; j++) {
                kindFlags[j] = dataInputStream.readInt();
                short frameCount = (short) dataInputStream.readByte();
                frameData[j] = new int[frameCount][];
                for (short k = 0; k < frameCount; k++)
                    frameData[j][k] = (int[]) readArray(dataInputStream, 0, 1);
            }

            // The extended block holds a map flag, a screen size and an optional key map.
            if (newResHeader) {
                mapFlag = dataInputStream.readByte();
                screenWidth = dataInputStream.readShort();
                screenHeight = dataInputStream.readShort();
                byte keyCount = dataInputStream.readByte();
                // keyCount pairs are read as raw bytes with no prefix, twice keyCount bytes in
                // all.
                if (keyCount > 0)
                    keyMap = (byte[]) readArray(dataInputStream, keyCount << 1, 3);
            }
            dataInputStream.close();
            // The actual canvas size always wins over the size stored in the header.
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            // Animation 0 is the splash background; keepImages true loads its images now so the
            // first frame can draw them.
            loadAnimation(0, backgroundSprites, true);
            // Started last, so run() sees all tables filled.
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception exception) {
        }
    }

    /**
     * Style 8 has no button bits, so any confirm or cancel key closes the panel with result 4; bit
     * 8 forces a full redraw on close, and timeout 0 disables auto-close.
     */
    void showMessage(String str,  int[] data) {
        // 弹出消息框（文本内容，样式，超时，选项，数据）
        showChoiceMenu(str, 8, 0, null, data);
    }


    /**
     * Style 11 is 8 plus buttons 1 and 2: confirm returns 1 and cancel returns 2, so only confirm
     * gives true.
     */
    boolean askConfirm(String str) {
        // 弹出询问框（文本内容，样式，超时，选项，数据）
        return showChoiceMenu(str, 11, 0, null, null) == 1;
    }

    /**
     * Called before and after every modal loop, so a key held in one screen does not act in the
     * next.
     */
    protected void resetInput() {
        releasePending = 0;
        pendingKey = 0;
        keyRepeat = 0;
        keyCooldown = 0;
    }





    /**
     * Carries out a 1-based menu action: 1 start or restart, 2 help text, 3 animated text screen,
     * 4 save and exit, 5 restart level, 6 pick a level. Other values do nothing.
     */
    public void handleMenuChoice(int choice) {
        switch (choice) {
            case 1:// 开始游戏
                if (screenState == SCREEN_GAME) // SCREEN_GAME 游戏界面
                    state.resetGame();
                else {
                    // The frame is painted before backgroundSprites is released, which lowers the
                    // counts of the title images, and before the game reset runs.
                    repaintNow();
                    releaseVector(backgroundSprites);
                    if (state.resetGame()) // 重置游戏
                        screenState = SCREEN_GAME;
                    else
                        showMessage(getLine(labelTexts[4], 3), null); // 获取配置表的消息
                }
                break;
            case 2:// 滚动文本界面
                int helpPrevScreen = screenState ;
                screenState = 2;
                // Scroll range is the line count plus 5 spare rows minus the rows that fit; 30
                // lines, a 128 px screen and lineHeight 14 give 30 + 5 - 9 = 26 positions.
                int helpScroll = this.scrollLines.length + 5 - screenHeight / lineHeight;
                if (helpScroll < 0) helpScroll = 0;
                // Blocks until the user leaves; runScreen then restores the previous screen state.
                runScreen(helpScroll, (byte) helpPrevScreen);
                break;
            case 3: // 带标题动画的文本界面
                int extraPrevScreen = screenState;
                screenState = 3;
                loadAnimation(3, titleSprites, true);
                short[] bounds = new short[]{0, 0, 0, 0};
                vectorSpriteBounds(0, 0, titleSprites, 0, bounds);
                // Rows taken by the title animation height plus 4 px, plus the text lines, minus
                // the visible rows, plus 1. A 40 px animation, 10 lines, lineHeight 14 and a 128
                // px screen give 3 + 10 - 9 + 1 = 5, and a positive result is raised to 6.
                int extraScroll = (4 + bounds[3] - bounds[1]) / lineHeight + splitLines(labelTexts[2]).length - screenHeight / lineHeight + 1;
                if (extraScroll < 0) extraScroll = 0;
                else extraScroll++;
                runScreen(extraScroll, (byte) extraPrevScreen);
                // Releases the title animation after the screen closes so its image counts drop
                // again.
                releaseVector(titleSprites);
                break;
            case 4: // 退出游戏
                // Progress is saved before exit only when a game state exists.
                if (state != null) state.saveProgress();
                quitting = true;
                CatMID.exitApp();
                break;
            case 5:  // 重新开始本关
                state.loadLevel(state.currentLevel);
                break;
            case 6: { // 选择关卡
                // Only levels up to bestLevel + 1 can be selected, one row visible at a time;
                // cancel is allowed and returns -1, which loads nothing.
                int level = runMenu(splitLines(labelTexts[8]), 1, state.bestLevel + 1, -1, -1, true);
                if (level >= 0) state.loadLevel(level);
                break;
            }
            default:

        }
    }

    /**
     * The shadow is drawn first, one pixel down and right, so the text lands on top of it.
     */
    static void drawShadowText(String str, int drawX, int drawY, Graphics g, int textColor, int shadowColor) {
        g.setColor(shadowColor);
        g.drawString(str, drawX + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(textColor);
        g.drawString(str, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Fills the panel, then draws four corner layers 0-3 of frameSprites frame 0. Layer 4 is
     * repeated every 10 px along the top and bottom edges, and layer 5 every 8 px down both sides.
     * The bottom and right copies sit 4 px further out than the top and left ones.
     */
    protected void drawPanelFrame(Graphics g, int x, int y, int width, int height, int fillColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        drawVectorSprite(g, frameSprites, x, y, 0, 0);
        drawVectorSprite(g, frameSprites, x + width, y, 0, 1);
        drawVectorSprite(g, frameSprites, x + width, y + height, 0, 2);
        drawVectorSprite(g, frameSprites, x, y + height, 0, 3);
        int offset = 10;
        while (offset < width - 10) {
            drawVectorSprite(g, frameSprites, offset + x, y, 0, 4);
            drawVectorSprite(g, frameSprites, offset + x, y + height + 4, 0, 4);
            offset += 10;
        }
        offset = 8;
        while (offset < height - 8) {
            drawVectorSprite(g, frameSprites, x, y + offset, 0, 5);
            drawVectorSprite(g, frameSprites, width + x + 4, y + offset, 0, 5);
            offset += 8;
        }
    }

    /**
     * Picks frame animOffset mod the frame count; 4 frames and animOffset 10 give frame 2. A frame
     * with its sign bit set expands to a tileGroups entry. flag draws one layer, or all layers
     * when negative. Returns the frame index. Java's % keeps the sign, so animOffset must not be
     * negative.
     */
    int drawTileSprite(Graphics g, int[] tiles, int drawX, int drawY, int animOffset, int flag, short[] bounds) {
        int frame = animOffset % tiles.length;
        int[] tileIndexArray = {tiles[frame]};
        // An arithmetic shift by 31 yields -1 for any entry with the sign bit set, so this tests
        // that bit.
        if (tileIndexArray[0] >> 31 != 0) tileIndexArray = tileGroups[tileIndexArray[0] & 0x7fffffff];
        int i = 0;
        while (i < tileIndexArray.length) {
            if (flag < 0 || i == flag)
                drawTile(g, tileIndexArray[i] >> 20 & 0x7FF, drawX + ((tileIndexArray[i] >> 10 & 0x3FF) - 512), drawY + ((tileIndexArray[i] & 0x3FF) - 512), bounds, 0);
            i++;
        }
        return frame;
    }

    /**
     * Draws sprite tileIndex centred on (drawX, drawY), clipped to bounds {x0, y0, x1, y1} when
     * given. flag shifts the source x offset; drawNumber uses it to step through digit glyphs in
     * one strip.
     */
    void drawTile(Graphics g, int tileIndex, int drawX, int drawY, short[] bounds, int flag) {
        // tileIndex is doubled in place, so the lines below index the sprite's two ints.
        Image tileImage = images[spriteData[tileIndex <<= 1] >> 24 & 0xff];
        int imgOffsetX = (spriteData[tileIndex] >> 12 & 0xFFF) - 2048 + flag; // 图像偏移X
        int imgOffsetY = (spriteData[tileIndex] & 0xFFF) - 2048;   // 图像偏移Y
        int transform     = spriteData[tileIndex + 1] >> 24 & 0xff;   // 变换方式
        int width        = spriteData[tileIndex + 1] >> 12 & 0xFFF;  // 宽度
        int height       = spriteData[tileIndex + 1] & 0xFFF;        // 高度
        // An image whose count fell to 0 has been dropped, and its sprites are skipped silently.
        if (tileImage == null) return;
        // 绘制区域，中心对齐
        int drawX1      = drawX - (width >> 1); // 左上角x
        int drawY1      = drawY - (height >> 1); // 左上角y
        int clipDrawX = drawX1;
        int clipDrawY = drawY1;
        int clipW       = drawX1 + width; // 右下角x
        int clipH       = drawY1 + height; // 右下角y
        if (bounds != null) {
            //左上角最小x
            if (clipDrawX < bounds[0]) clipDrawX = bounds[0];
            //左上角最小y
            if (clipDrawY < bounds[1]) clipDrawY = bounds[1];
            //右下角最大x
            if (clipW > bounds[2]) clipW = bounds[2];
            //右下角最大y
            if (clipH > bounds[3]) clipH = bounds[3];
        }
        // Nothing is drawn when the clipped rectangle is empty or lies fully off screen.
        if (clipW <= clipDrawX || clipH <= clipDrawY || clipDrawX >= screenWidth || clipDrawY >= screenHeight || clipW <= 0 || clipH <= 0)
            return;
        // The clip exposes only the sprite's own rectangle; the whole sheet is then positioned so
        // the region at the source offset lands at drawX1, drawY1.
        g.setClip(clipDrawX, clipDrawY, clipW - clipDrawX, clipH - clipDrawY);

        // DirectGraphics is fetched only when a rotation or flip is needed.
        DirectGraphics directG = transform == 0 ? null : DirectUtils.getDirectGraphics(g);
        switch (transform) {
            case 0:
                g.drawImage(tileImage, drawX1 - imgOffsetX, drawY1 - imgOffsetY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                // After each rotation or flip the region's offset is measured from another image
                // edge; for 180 degrees, an image 100 wide with offset 20 and width 10 leaves 70
                // px to its right, so the image is drawn 70 px left of drawX1.
                directG.drawImage(tileImage, drawX1 - imgOffsetY, drawY1 - (tileImage.getWidth() - imgOffsetX - width), Graphics.TOP | Graphics.LEFT, 90);
                break;
            case 2:
                directG.drawImage(tileImage, drawX1 - (tileImage.getWidth() - imgOffsetX - width), drawY1 - (tileImage.getHeight() - imgOffsetY - height), Graphics.TOP | Graphics.LEFT, 180);
                break;
            case 3:
                directG.drawImage(tileImage, drawX1 - (tileImage.getHeight() - imgOffsetY - height), drawY1 - imgOffsetX, Graphics.TOP | Graphics.LEFT, 270);
                break;
            case 4:
                // 0x2000 and 0x4000 are the horizontal and vertical flip flags of DirectGraphics.
                directG.drawImage(tileImage, drawX1 - (tileImage.getWidth() - imgOffsetX - width), drawY1 - imgOffsetY, Graphics.TOP | Graphics.LEFT, 0x2000);
                break;
            case 5:
                directG.drawImage(tileImage, drawX1 - imgOffsetX, drawY1 - (tileImage.getHeight() - imgOffsetY - height), Graphics.TOP | Graphics.LEFT, 0x4000);
                break;
        }
        // Restores the full-screen clip that later drawing expects.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * With style bit 1 the box is raised: a fill, a lighter top-left edge and a darker
     * bottom-right edge, plus a darker outline when bit 2 is set. Without bit 1 it is sunken: a
     * fixed fill with the edge shades swapped.
     */
    void drawBox(int x, int y, int w, int h, Graphics g, int style, int color) {
        if ((style & 1) != 0) {
            if ((style & 2) != 0) {
                setTint(g, color, -120);
                g.drawRect(x - 1, y - 1, w + 1, h + 1);
            }
            g.setColor(color);
            g.fillRect(x, y, w, h);
            setTint(g, color, 40);
            g.fillRect(x, y + 1, 1, h - 2);
            g.fillRect(x + 1, y, w - 2, 1);
            setTint(g, color, -60);
            g.fillRect(x + 1, y + h - 1, w - 2, 1);
            g.fillRect(x + w - 1, y + 1, 1, h - 2);
        } else {
            g.setColor(12079);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            setTint(g, color, -60);
            g.fillRect(x, y + 1, 1, h - 2);
            g.fillRect(x + 1, y, w - 2, 1);
            setTint(g, color, 40);
            g.fillRect(x + 1, y + h - 1, w - 2, 1);
            g.fillRect(x + w - 1, y + 1, 1, h - 2);
        }
    }

    /**
     * (x, y) is the bottom-left corner of the label, or the bottom-right when rightAlign is set;
     * the box is 8 px wider and 4 px taller than one text line.
     */
    void drawLabel(int x, int y, Graphics g, String str, boolean rightAlign, int color) {
        int boxWidth = font.stringWidth(str) + 8;
        int boxHeight = lineHeight + 4;
        if (rightAlign) x -= boxWidth;
        y -= boxHeight;
        drawBox(x, y, boxWidth, boxHeight, g, 3, color);
        drawShadowText(str, x + 4, y + 3, g, 4144959, 16777215);
    }

    /**
     * Draws a framed list centred when x or y is negative, with rows visibleRows high, or all
     * items when that is 0 or less. Arrows around the current item bounce with tickCountOffset / 2
     * % 3.
     */
    protected void drawScrollList(Graphics g, String[] items, int x, int y, int visibleRows, int tickCountOffset) {
        int[] itemWidths = new int[items.length];
        int totalWidth = measureLines(items, itemWidths) + 16;
        if (visibleRows <= 0) visibleRows = items.length;
        int totalHeight = lineHeight * visibleRows;
        // Shift binds looser than minus, so this is half of the free space.
        if (x < 0)  x = screenWidth - totalWidth >> 1;
        if (y < 0) y = screenHeight - totalHeight >> 1;
        drawPanelFrame(g, x, y, totalWidth, totalHeight, 14546175);
        // Keeps the cursor on the last visible row once it passes the window; 5 items, 3 rows and
        // cursor 4 show rows 2, 3 and 4.
        int startIndex = menuCursor - visibleRows + 1;
        if (startIndex < 0) startIndex = 0;
        int lineY = y + 1;
        int centerX = x + totalWidth / 2;
        int row = 0;
        while (row < visibleRows) {
            int item = (row + startIndex) % items.length;
            drawShadowText(items[item], centerX - itemWidths[item] / 2, lineY, g, 26059, 13619151);
            if (row > 0) {
                g.setColor(26059);
                g.drawLine(x, lineY - 1, x + totalWidth - 1, lineY - 1);
            }
            if (item == menuCursor) {
                int arrowOffset = 1 + tickCountOffset / 2 % 3 + itemWidths[item] / 2;
                drawVectorSprite(g, frameSprites, centerX - arrowOffset, lineY + lineHeight / 2, 2, 0);
                drawVectorSprite(g, frameSprites, centerX + arrowOffset, lineY + lineHeight / 2, 2, 1);
            }
            lineY += lineHeight;
            row++;
        }
    }

    /**
     * Draws lines from startLine inside a frame, with an optional icon at the top-left and the
     * text indented by the icon's width. Lines starting with '#' lose the mark and get an
     * alternate colour with a pixel of extra space above and below. A row is reserved for buttons
     * when a choice panel has them.
     */
    void drawTextPanel(Graphics g, int x, int y, int width, int height, String[] lines, int startLine, int[] tileData) {
        drawPanelFrame(g, x, y, width, height, 14546175);
        int textOffset = 0;
        if (tileData != null) {
            short[] sizes = new short[]{0, 0, 0, 0};
            collectBounds(0, 0, tileData[0], sizes, -1);
            // Subtracting the left and top bounds puts the icon's edge at the panel corner instead
            // of its centre.
            drawTileSprite(g, tileData, x - sizes[0], y - sizes[1], tickCount, -1, null);
            textOffset += sizes[2] - sizes[0];
        }
        g.setClip(x, y, width, height);
        int lineY = y + 1;
        int maxLines = height / lineHeight;
        if (optionLines != null && (menuFlags & 7) != 0)
            maxLines--;
        int lineIndex = 0;
        while (lineIndex < maxLines) {
            int actualLine = lineIndex + startLine;
            if (actualLine >= lines.length) break;
            if (lineIndex > 0) {
                g.setColor(13755801);
                g.drawLine(x + textOffset, lineY - 1, (x + width) - 1, lineY - 1);
            }
            if (lines[actualLine].length() > 0 && lines[actualLine].charAt(0) == '#') {
                lineY++;
                drawShadowText(lines[actualLine].substring(1), x + textOffset + 1, lineY, g, 127, 13619151);
                lineY++;
            } else {
                drawShadowText(lines[actualLine], x + textOffset + 1, lineY, g, 24320, 13619151);
            }
            lineY += lineHeight;
            lineIndex++;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Scroll arrows show only while menuCursor can move up or down within scrollMax.
        if (menuCursor > 0)
            drawVectorSprite(g, frameSprites, (screenWidth / 2) + 1, screenHeight - 1, 1, 0);
        if (menuCursor + 1 < scrollMax)
            drawVectorSprite(g, frameSprites, (screenWidth / 2) - 1, screenHeight - 1, 1, 3);
    }

    /**
     * Without a popup it draws soft-key layers 0 and 3; with one it draws layer 1, layer 2 only
     * when cancel is allowed, and then the popup list.
     */
    public void drawHud(Graphics g) {
        if (popupLines == null) {
            drawVectorSprite(g, frameSprites, 1, screenHeight - 1, 1, 0);
            drawVectorSprite(g, frameSprites, screenWidth - 1, screenHeight - 1, 1, 3);
        } else {
            drawVectorSprite(g, frameSprites, 1, screenHeight - 1, 1, 1);
            if (allowCancel)
                drawVectorSprite(g, frameSprites, screenWidth - 1, screenHeight - 1, 1, 2);
            drawScrollList(g, popupLines, menuX, menuY, menuOffset, tickCount);
        }
    }


    /**
     * Draws digits and '-', '/', '+' from a glyph strip found at entry 3 of frameSprites frame 1,
     * advancing 6 px per character. Glyph p is chosen by shifting the source x by 5 * p px. Other
     * characters leave a 6 px gap, and rightAlign moves the start left by 6 px per character.
     */
    protected void drawNumber(Graphics g, int x, int y, String numberStr, boolean rightAlign, short[] bounds) {
        if (rightAlign) x -= numberStr.length() * 6;
        int[] numbers = (int[]) frameSprites.elementAt(1);
        // Without a fourth entry there is no glyph strip, so nothing is drawn.
        if (numbers.length < 4) return;
        int tileIndex = numbers[3] >> 20 & 0x7FF;
        int offsetX = (numbers[3] >> 10 & 0x3FF) - 512;
        int offsetY = (numbers[3] & 0x3FF) - 512;
        int t = 0;
        while (t < numberStr.length()) {
            char ch = numberStr.charAt(t);
            int p = ch - '0';
            switch (ch) {
                case '/':
                    p = 11;
                    break;
                case '+':
                    p = 12;
                    break;
                case '-':
                    p = 10;
                    break;
            }
            if (p >= 0 && p <= 12) {
                int idx = p * 5;
                p <<= 1;
                int oldValue = spriteData[p];
                drawTile(g, tileIndex, offsetX + x, offsetY + y, bounds, idx);
                spriteData[p] = oldValue;
                x += 6;
            } else x += 6;
            t++;
        }
    }

    /**
     * Element 0 of such a vector holds image indices and element 1 the frame entries; both must be
     * present to draw.
     */
    void drawVectorSprite(Graphics g, Vector vec, int x, int y, int frameOffset, int layer) {
        if (vec.size() < 2) return;
        int[] tiles = (int[]) vec.elementAt(1);
        drawTileSprite(g, tiles, x, y, frameOffset, layer, null);
    }

    /**
     * Replaces %d, where d is one digit, with args[d], or with nothing when it is out of range or
     * null; % before any other character keeps that character, so "%%" gives "%". "Lv %0" with
     * {"3"} gives "Lv 3". A '%' at the very end reads past the string and throws.
     */
    String formatString(String format, String[] args) {
        String result = "";
        int i = 0;
        while (i < format.length()) {
            char ch = format.charAt(i);
            if (ch == '%') {
                i++;
                ch = format.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    int argIdx = ch - '0';
                    if (argIdx < args.length && args[argIdx] != null)
                        result += args[argIdx];
                } else result += ch;
            } else {
                result += ch;
            }
            i++;
        }
        return result;
    }

    /**
     * Lowers the counts of the level's images with mode 0, which only counts; the images stay
     * loaded until a later call with bit 2 runs the sync pass.
     */
    void resetGameState(GameState gs) {
        gs.allActors.removeAllElements();
        gs.drawList.removeAllElements();
        updateImageRefs(gs.imageRefs, 0);
        gs.imageRefs = null;
        gs.levelName = null;
        gs.layout = null;
        gs.layerMasks = null;
        gs.overlayTiles = null;
        gs.labelStrings = null;
        gs.scripts = null;
        gs.tileMap = null;
    }

    /**
     * Element 0 holds the image indices that loadAnimation counted; they are released before the
     * vector is emptied.
     */
    void releaseVector(Vector vec) {
        if (vec.size() > 0)
            updateImageRefs((short[]) vec.elementAt(0), 0);
        vec.removeAllElements();
    }

    /**
     * Writes into bounds the union of the rectangles of every selected layer. The first layer
     * overwrites the caller's values and later ones widen them. When no layer matches, or a group
     * is empty, bounds is left as passed.
     */
    void collectBounds(int x, int y, int data, short[] bounds, int layer) {
        short[] tileBounds = new short[]{0, 0, 0, 0};
        int[] tiles = new int[]{data};
        boolean initialized = false;
        int spriteId;
        if (data >> 31 != 0)
            tiles = tileGroups[data & 0x7FFFFFFF];
        if (tiles.length <= 0) return;
        int i = 0;
        while (i < tiles.length) {
            if (layer < 0 || i == layer) {
                spriteId = tiles[i] >> 20 & 0x7FF;
                int offsetX = (tiles[i] >> 10 & 0x3FF) - 512;
                int offsetY = (tiles[i] & 0x3FF) - 512;
                if (!initialized) {
                    spriteBounds(x + offsetX, y + offsetY, spriteId, bounds);
                    initialized = true;
                } else {
                    spriteBounds(x + offsetX, y + offsetY, spriteId, tileBounds);
                    if (bounds[0] > tileBounds[0])
                        bounds[0] = tileBounds[0];
                    if (bounds[1] > tileBounds[1])
                        bounds[1] = tileBounds[1];
                    if (bounds[2] < tileBounds[2])
                        bounds[2] = tileBounds[2];
                    if (bounds[3] < tileBounds[3])
                        bounds[3] = tileBounds[3];
                }
            }
            i++;
        }
    }

    /**
     * Same centred rectangle that drawTile uses, with the right and bottom edges exclusive.
     */
    void spriteBounds(int posX, int posY, int spriteId, short[] outBounds) {
        spriteId <<= 1;
        int spriteW  = (spriteData[spriteId + 1] >> 12 & 0xFFF);
        int spriteH = (spriteData[spriteId + 1] & 0xFFF);
        outBounds[0] = (short) (posX - (spriteW >> 1));
        outBounds[1] = (short) (posY - (spriteH >> 1));
        outBounds[2] = (short) (outBounds[0] + spriteW);
        outBounds[3] = (short) (outBounds[1] + spriteH);
    }

    /**
     * Frame offset wraps modulo the frame count, as in drawTileSprite.
     */
    void vectorSpriteBounds(int x, int y, Vector vec, int offset, short[] bounds) {
        if (vec.size() < 2) return;
        int[] ids = (int[]) vec.elementAt(1);
        int tileId = ids[offset % ids.length];
        collectBounds(x, y, tileId, bounds, -1);
    }

    /**
     * Key polling with repeat. A fresh press (keyRepeat -1) returns the key once, then -1000 for 4
     * polls, which matches no handled key, then the key on every poll while held. A release
     * (releasePending != 0) still delivers the pending key once before clearing.
     */
    protected int pollKey() {
        int key = 0;
        // The cooldown ticks down once per poll, whether or not a key is pending.
        if (keyCooldown > 0)
            keyCooldown--;
        if (keyRepeat > 0) {
            keyRepeat--;
            key = -1000;
        } else if (pendingKey != 0) {
            key = pendingKey;
            if (keyRepeat < 0)
                keyRepeat = 4;
        }
        if (releasePending != 0) resetInput();
        return key;
    }


    /**
     * Returns the widest line width and, when outWidths is given, each line's width; lines must
     * hold at least one element.
     */
    int measureLines(String[] lines, int[] outWidths) {
        if (lines == null) return 0; // 空检查
        int maxWidth = font.stringWidth(lines[0]);
        if (outWidths != null) outWidths[0] = maxWidth;
        int i = 1;
        while (i < lines.length) {
            int w = font.stringWidth(lines[i]);
            if (outWidths != null) outWidths[i] = w;
            if (maxWidth < w)
                maxWidth = w;
            i++;
        }
        return maxWidth;
    }

    /**
     * Returns the chosen index, or -1 when cancel is allowed and used. visibleCount is clamped to
     * count.
     */
    int runMenu(String[] lines, int visibleCount, int count, int x, int y, boolean checkKeys) {
        if (visibleCount > count) visibleCount = count;
        allowCancel = checkKeys;
        popupLines = lines;
        menuCursor = 0;
        tickCount = 0;
        menuOffset = (byte) visibleCount;
        menuX = x;
        menuY = y;
        // state must already exist, because the loop writes its redrawFlags before and after the
        // popup.
        state.redrawFlags = 127;
        resetInput();
        boolean running = true;
        while (running) {
            tickCount++;
            int key = pollKey();
            if (key != 0) {
                // Flags 7 enable both key pairs with wrap-around, so the cursor cycles through
                // count items.
                menuCursor = moveCursor(menuCursor, count, key, 7);
                switch (key) {
                    case KEY_SOFT_LEFT:
                    case -7:
                        if (allowCancel) {
                            running = false;
                            // -1 marks a cancel; confirm keys leave the cursor as the result.
                            menuCursor = -1;
                        }
                        break;

                    case -6:
                    case -5:
                        running = false;
                        break;
                    default:

                }
            }
            if (running) {
                repaintNow();
                // Each pass takes at least 50 ms, which paces cursor movement and the arrow
                // animation.
                sleepFrames(50);
            }
        }
        resetInput();
        popupLines = null;
        state.redrawFlags = 127;
        // On the main menu no repaint is forced here, since run() opens the next menu at once.
        if (screenState != SCREEN_MENU)
            repaintNow();
        return menuCursor;
    }

    /**
     * Same loop as runMenu, but the count is the item count and the cursor starts at
     * selectedIndex.
     */
    int runMenuWithSelection(String[] items, int visibleCount, int x, int y, boolean checkKeys, int selectedIndex) {
        if (visibleCount > items.length) visibleCount = items.length;
        allowCancel = checkKeys;
        popupLines = items;
        menuCursor = selectedIndex;
        tickCount = 0;
        menuOffset = (byte) visibleCount;
        menuX = x;
        menuY = y;
        state.redrawFlags = 127;
        resetInput();
        boolean running = true;
        while (running) {
            tickCount++;
            int key = pollKey();
            if (key != 0) {
                menuCursor = moveCursor(menuCursor, popupLines.length, key, 7);
                switch (key) {
                    case KEY_SOFT_LEFT:
                    case -7:
                        if (allowCancel) {
                            running = false;
                            menuCursor = -1;
                        }
                        break;
                    case -5:
                    case -6:
                        running = false;
                        break;
                }
            }
            if (running) {
                repaintNow();
                sleepFrames(50);
            }
        }
        resetInput();
        popupLines = null;
        state.redrawFlags = 127;
        if (screenState != SCREEN_MENU)
            repaintNow();
        return menuCursor;
    }

    /**
     * Same loop as runMenu, with the count taken from items and the cursor starting at 0.
     */
    int runMenuSimple(String[] items, int visibleCount, int x, int y, boolean checkKeys) {
        if (visibleCount > items.length) visibleCount = items.length;
        menuCursor = 0;
        tickCount = 0;
        allowCancel = checkKeys;
        popupLines = items;
        menuOffset = (byte) visibleCount;
        menuX = x;
        menuY = y;
        state.redrawFlags = 127;
        resetInput();
        boolean running = true;
        while (running) {
            tickCount++;
            int key = pollKey();
            if (key != 0) {
                menuCursor = moveCursor(menuCursor, popupLines.length, key, 7);
                switch (key) {
                    case KEY_SOFT_LEFT:
                    case -7:
                        if (allowCancel) {
                            running = false;
                            menuCursor = -1;
                        }
                        break;
                    case -5:
                    case -6:
                        running = false;
                        break;
                }
            }
            if (running) {
                repaintNow();
                sleepFrames(50);
            }
        }
        resetInput();
        popupLines = null;
        state.redrawFlags = 127;
        if (screenState != SCREEN_MENU)
            repaintNow();
        return menuCursor;
    }

    /**
     * A negative offset returns the whole string; an index outside labelTexts returns null.
     */
    String getText(int line, int offset) {
        if (line >= 0 && line < labelTexts.length) {
            if (offset < 0)
                return labelTexts[line];
            return getLine(labelTexts[line], offset);
        }
        return null;
    }

    /**
     * Returns the 0-based line number offset of text, or "" when it has fewer lines; "a\nb\nc"
     * with 1 gives "b", and with 5 gives "".
     */
    String getLine(String text, int offset) {
        int pos;
        String line;
        while (text.length() > 0) {
            pos = text.indexOf('\n');
            if (pos < 0) {
                line = text;
                text = "";
            } else {
                line = text.substring(0, pos);
                text = text.substring(pos + 1);
            }
            if (offset <= 0) return line;
            offset--;
        }
        return "";
    }

    /**
     * Restores the pause state saved when the canvas was hidden, so a pause the user chose
     * survives hiding.
     */
    protected void showNotify() {
            paused = wasPaused;
    }

    protected void hideNotify() {
            wasPaused = paused;
            paused = true;
    }

    /**
     * Writes the overlap of a and b into b and leaves a untouched. When the x ranges do not
     * overlap it returns false at once, so b may be left partly updated.
     */
    static boolean intersects(short[] a, short[] b) {
        b[0] = (short) Math.max(a[0], b[0]);
        b[2] = (short) Math.min(a[2], b[2]);
        if (b[2] <= b[0]) return false;
        b[1] = (short) Math.max(a[1], b[1]);
        b[3] = (short) Math.min(a[3], b[3]);
        if (b[3] <= b[1]) return false;
        return true;
    }

    /**
     * Translates the code through the first matching keyMap pair; mapped values are signed bytes.
     */
    protected void keyPressed(int keyCode) {
        if (keyMap != null) {
            int i = 0;
            while (i < keyMap.length) {
                if (keyCode == keyMap[i]) {
                    keyCode = keyMap[i + 1];
                    break;
                }
                i += 2;
            }
        }
        // 第一次按键检查
        if (screenState == 0 && tickCount > 1) {
            if (tickCount > 5) tickCount = 5;
            else tickCount = 1;
            return;
        }
        // A repeat press of the pending key changes nothing; a new key starts with the initial
        // repeat delay unless another key is pending or the cooldown runs.
        if (pendingKey != keyCode) {
            if (pendingKey != 0 || keyCooldown > 0) keyRepeat = 0;
            else keyRepeat = -1;
            pendingKey = keyCode;
            releasePending = 0;
        }
    }

    /**
     * The key is not cleared here, so a short tap still reaches pollKey once; the cooldown of 8
     * polls starts only if none is running.
     */
    protected void keyReleased(int keyCode) {
        if (pendingKey == 0) return;
        releasePending = -1;
        if (keyCooldown <= 0) keyCooldown = 8;
    }

    /**
     * A length of 0 or less means a short count is read first; a count of 0 or less then yields
     * null. Modes 0, 1, 2 and 3 read UTF strings, ints, shorts and raw bytes.
     */
    protected Object readArray(DataInputStream dataInputStream, int length, int mode) throws Exception {
        if (length <= 0) length = dataInputStream.readShort();
        if (length <= 0) return null;
        switch (mode) {
            case 0:
                String[] str = new String[length];
                for (int i = 0; i < length; i++) str[i] = dataInputStream.readUTF();
                return str;
            case 1:
                int[] int1 = new int[length];
                for (int i = 0; i < length; i++) int1[i] = dataInputStream.readInt();
                return int1;
            case 2:
                short[] short1 = new short[length];
                for (int i = 0; i < length; i++) short1[i] = dataInputStream.readShort();
                return short1;
            case 3:
                byte[] bytes = new byte[length];
                dataInputStream.read(bytes);
                return bytes;
            default:
                return null;
        }
    }

    /**
     * Draws the current screen, then the loading bar or an open choice panel, then any wipe
     * strips. It is also called through repaintNow from modal loops on the game thread.
     */
    protected void paint(Graphics g) {
        short[] sArr;
        g.setFont(font);
        int temp2=0,temp3=0,row=0;
        boolean running;
        String[] strs;
        int row2, row3;
            switch (screenState) {
                case 0:
                case 1:
                case 100: {
                    if (backgroundSprites.size() > 0) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // During the splash, 10 - tickCount steps the background animation forward
                        // as the countdown falls.
                        drawVectorSprite(g, backgroundSprites, screenWidth / 2, screenHeight / 2, 10 - tickCount, -1);
                    }
                    if (screenState == 100) {
                        drawHud(g);
                    } else {
                        String tipStr;
                        if (screenState == 0) tipStr = formatString(getLine(labelTexts[4], 0), new String[]{""+tickCount});
                        else tipStr = getLine(labelTexts[4], 1);
                        drawShadowText(tipStr, 2, screenHeight - lineHeight, g, 0x305030, 0xE0E0E0);
                    }
                    break;
                }
                case 2: // 滚动文本界面
                    drawTextPanel(g, 4, 4, screenWidth - 8, screenHeight - 8, scrollLines, menuCursor, null);
                    drawVectorSprite(g, frameSprites, screenWidth - 4, screenHeight - 1, 1, 2);
                    break;
                case 3: // 带标题动画的文本界面
                    strs = splitLines(labelTexts[2]);
                    sArr = new short[]{0, 0, 0, 0};
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    vectorSpriteBounds(0, 0, titleSprites, tickCount, sArr);
                    row = 4 + sArr[3] - sArr[1];
                    row += strs.length * lineHeight;
                    // Content taller than the screen scrolls by whole rows with menuCursor;
                    // otherwise it is centred. A 40 px animation plus 5 lines of 14 px is 114 px,
                    // leaving a 7 px top margin on a 128 px screen.
                    if (row > screenHeight) row = -menuCursor * lineHeight + 2;
                    else row = (screenHeight - row) / 2;
                    drawVectorSprite(g, titleSprites, screenWidth / 2, row, tickCount, -1);
                    row += sArr[3] - sArr[1] + 2;
                    g.setColor(0xFFFFE0);
                    for (row3 = 0; row3 < strs.length; row3++) {
                        g.drawString(strs[row3], screenWidth / 2, row, Graphics.HCENTER | Graphics.TOP);
                        row += lineHeight;
                    }
                    drawVectorSprite(g, frameSprites, screenWidth - 1, screenHeight - 1, 1, 2);
                    if (menuCursor > 0) drawVectorSprite(g, frameSprites, (screenWidth / 2) + 1, screenHeight - 1, 1, 0);
                    if (menuCursor + 1 < scrollMax)
                        drawVectorSprite(g, frameSprites, (screenWidth / 2) - 1, screenHeight - 1, 1, 3);
                    break;
                case 101:
                    state.paint(g);
                    // In the game the HUD shows only when not playing or while a popup is open.
                    if (!state.isPlaying() || popupLines != null)
                        drawHud(g);
                    break;
            }
        if (progress > 0 && showProgress) {
            String tipStr = getLine(labelTexts[4], 1);
            row3 = font.stringWidth(tipStr) + 4;
            row = screenWidth - row3 >> 1;
            int _y = (screenHeight - lineHeight) - 16;
            drawPanelFrame(g, row, _y, row3, lineHeight, 15466420);
            g.setColor(12308356);
            // The bar fill is proportional; an 80 px panel at progress 55 fills 44 px.
            g.fillRect(row, _y, (row3 * progress) / 100, lineHeight);
            drawShadowText(tipStr, row + 2, _y + 1, g, 0x5F00, 0xCFCFCF);
        } else {
            if (optionLines != null) {
                temp2 = (screenWidth - panelWidth) / 2;
                temp3 = panelY;
                // row holds the panel bottom; sub-options stop there, so entries that do not fit
                // are cut off.
                row = temp3 + panelHeight;
                drawTextPanel(g, temp2, temp3, panelWidth, panelHeight, optionLines, menuCursor, highlight);
                g.setClip(temp2, temp3, panelWidth, panelHeight);
                if (subOptions != null) {
                    temp3 += (optionLines.length * lineHeight + 2);
                    row3 = temp2 + (panelWidth / 2);
                    row2 = 0;
                    while (row2 < subOptions.length && temp3 < row) {
                        int _sw = font.stringWidth(subOptions[row2]) / 2;
                        drawShadowText(subOptions[row2], row3 - _sw, temp3, g, row2 == selectedIndex ? 0x9200B1 : 0x700088, 0xCFCFCF);
                        if (row2 == selectedIndex) {
                            drawVectorSprite(g, frameSprites, (row3 - _sw) - 2, temp3 + (lineHeight / 2), 2, 0);
                            drawVectorSprite(g, frameSprites, row3 + _sw + 2, temp3 + (lineHeight / 2), 2, 1);
                        }
                        temp3 += lineHeight;
                        row2++;
                    }
                }
                int _y = row - 2;
                g.setClip(0, 0, screenWidth, screenHeight);
                String[] _lines = splitLines(labelTexts[5]);
                // With no buttons a blinking arrow shows in two of every three 3-tick periods.
                if ((menuFlags & 7) == 0 && (tickCount / 3) % 3 != 0)
                    drawVectorSprite(g, frameSprites, screenWidth - 1, row + 2, 1, 3);
                if ((menuFlags & 4) == 4)
                    drawLabel(screenWidth - 8, _y, g, _lines[3], true, 14546333);
                if ((menuFlags & 2) == 2)
                    drawLabel(screenWidth - 8, _y, g, _lines[1], true, 14546333);
                if ((menuFlags & 1) == 1)
                    drawLabel(8, _y, g, _lines[0], false, 14546333);
            }
        }
        // The whole wipe is drawn within one paint call: strips of thickness transitionPos repeat
        // every 10 px across the screen.
        if (transitionDir >= 0) {
            running = true;
            int timer = 0;
            while (running) {
                short w, h;
                switch (transitionDir) {
                    default: {
                        if ((timer + 10) >= screenWidth) running = false;
                        if (transitionDir == 0) temp2 = timer;
                        else temp2 = screenWidth - timer - transitionPos;
                        temp3 = 0;
                        w = transitionPos;
                        h = screenHeight;
                        break;
                    }
                    case 1:
                    case 3: {
                        if ((timer + 10) >= screenHeight) running = false;
                        if (transitionDir == 1) temp3 = timer;
                        else temp3 = (screenHeight - timer) - transitionPos;
                        temp2 = 0;
                        w = screenWidth;
                        h = transitionPos;
                        break;
                    }
                }
                g.setColor(0x000000);
                g.fillRect(temp2, temp3, w, h);
                timer += 10;
            }
        }
    }

    /**
     * Fills output with the main string and int tables, then one string and int table per group,
     * in that order. accessVectorField expects this layout, with the int table at element 1 as
     * field definitions. Always returns true; after a read error output keeps whatever was added.
     */
    boolean loadStrings(int stringId, Vector output) {
        output.removeAllElements();
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(dataPath));
        try {
            try {
                dataInputStream.skip((long)this.dataTable[1][stringId]);
                short _mainLen = dataInputStream.readShort();
                short groupCount = dataInputStream.readShort();
                String[] mainTable = (String[])this.readArray(dataInputStream, _mainLen, 0);
                int[] mainAttrTable = (int[])this.readArray(dataInputStream, _mainLen, 1);
                output.addElement(mainTable);
                output.addElement(mainAttrTable);
                _mainLen = dataInputStream.readShort();
                short _subAttrLen = dataInputStream.readShort();

                for(int group = 0; group < groupCount; ++group) {
                    mainTable = new String[_mainLen];

                    int _i;
                    for(_i = 0; _i < _mainLen; ++_i) {
                        mainTable[_i] = dataInputStream.readUTF();
                    }
                    output.addElement(mainTable);

                    mainAttrTable = new int[_subAttrLen];
                    for(_i = 0; _i < _subAttrLen; ++_i) {
                        mainAttrTable[_i] = dataInputStream.readInt();
                    }
                    output.addElement(mainAttrTable);
                }
            } catch (Exception e) {
            }
            dataInputStream.close();
        } catch (Exception e) {
        }
        return true;
    }


    //加载关卡
    boolean loadLevel(int stage, GameState gm, boolean loadImages) {
        // Releases the previous level's data and image counts before the stage is checked, so even
        // a rejected stage leaves gm empty.
        resetGameState(gm);
        if (dataTable[5] == null || stage < 0 || stage >= dataTable[5].length) {
            return false;
        }

        DataInputStream mainStream = new DataInputStream(getClass().getResourceAsStream(dataPath));

        try {
            try {
                // 跳过到关卡专属数据开始位置
                mainStream.skip(dataTable[5][stage]);

                gm.levelName = mainStream.readUTF();        // 关卡名
                gm.imageRefs    = (short[]) readArray(mainStream, 0, 2);   // 图片索引，短型数据
                String[] levelLabels = (String[]) readArray(mainStream, 0, 0);        // 字符串
                int[]    levelScript = (int[]) readArray(mainStream, 0, 1);           // 整型数据

                // 读取 12 字节关卡参数
                gm.layout           = new byte[12];
                // Exactly 12 bytes with no prefix; layout[6] to layout[9] feed the map size below.
                mainStream.read(gm.layout);
                // layerMasks is always 5 ints with no length prefix.
                gm.layerMasks         = (int[]) readArray(mainStream, 5, 1);                         // 元素数量=5
                // 读取可变长度的短型数据
                int retLen = mainStream.readShort();
                // With a count of 0, overlayTiles stays null from resetGameState; otherwise it
                // holds count pairs of shorts.
                if (retLen > 0) {
                    // 使用readArray加载短型数据，元素数量 * 2
                    gm.overlayTiles = (short[]) readArray(mainStream, retLen * 2, 2);
                }

                // 加载两个字节数据块
                for (int i = 0; i < 2; i++) {
                    retLen = mainStream.readShort();  // 读取字节数据长度
                    // gm.tileKinds must already hold at least 2 slots; each gets a short-prefixed
                    // byte block.
                    gm.tileKinds[i] = new byte[retLen];      // 创建数组
                    mainStream.read(gm.tileKinds[i]);  // 读取数据
                }

                // 读取附加表数量
                retLen = mainStream.readShort();
                // 解析附加表条目
                gm.labelStrings=new String[retLen + 1][];
                // Slot 0 holds the strings and script read at the start of the level; the extra
                // tables follow from slot 1.
                gm.scripts=new int[retLen + 1][];
                gm.labelStrings[0] = levelLabels;
                gm.scripts[0] = levelScript;
                for (int i = 0; i < retLen; i++) {
                    gm.labelStrings[i+1] = (String[])readArray(mainStream, 0, 0);
                    gm.scripts[i+1] = (int[])readArray(mainStream, 0, 1);
                }

                // 读取地图尺寸数据
                int mapCols = mainStream.readByte();  //列数
                int mapRows = mainStream.readByte();  //行数

                // Row-major map of mapRows by mapCols ints with no per-row prefix.
                gm.tileMap = new int[mapRows][];
                for (int row = 0; row < mapRows; row++) {
                    gm.tileMap[row] = (int[]) readArray(mainStream, mapCols, 1);
                }
                // 设置地图相关属性
                gm.cameraState[8] = (short) (mapCols * gm.layout[6] + mapRows * gm.layout[9]);
                gm.cameraState[9] = (short) (mapRows * gm.layout[8] + mapCols * gm.layout[7]);
                gm.cameraState[10] = (short) mapCols;
                gm.cameraState[11] = (short) mapRows;


            } catch (Exception e) {
            }

            // 关闭数据流
            mainStream.close();

            // 更新图片引用计数（模式 3 或 1）
            updateImageRefs(gm.imageRefs, loadImages ? 3 : 1);
        } catch (Exception e) {
        }
        return true;
    }


    /**
     * Reads a short length, then that many bytes; returns null when the read fails early.
     */
    byte[] loadSound(int soundId) {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(dataPath));
        byte[] soundData = null;
        try {
            try {
                dataInputStream.skip((long) dataTable[2][soundId]);
                soundData = new byte[dataInputStream.readShort()];
                dataInputStream.read(soundData);
            } catch (Exception e) {
            }
            dataInputStream.close();
        } catch (Exception e) {
        }
        return soundData;
    }

    /**
     * Element 0 of resultVec becomes the image index list and element 1 the frame entries. Old
     * contents are released first, so their images can be dropped by the sync pass. Always returns
     * true.
     */
    boolean loadAnimation(int animId, Vector resultVec, boolean keepImages) {
        // 1. 释放现有的 动画
        releaseVector(resultVec);

        // 2. 获取资源流
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.dataPath));

        short[] imageIndices = null;
        try {
            try {
                // 跳过到 动画 数据
                dataInputStream.skip(this.dataTable[4][animId]);
                // 读取动画元素
                imageIndices = (short[]) this.readArray(dataInputStream, 0, 2);
                int[] dataValues = (int[]) this.readArray(dataInputStream, 0, 1);
                resultVec.addElement(imageIndices);
                resultVec.addElement(dataValues);
            } catch (Exception e) {
            }

            // 关闭流
            dataInputStream.close();
            // 更新 图像引用
            this.updateImageRefs(imageIndices, keepImages ? 3 : 1);
        } catch (Exception e) {
        }
        return true;
    }


    /**
     * Mode bit 1 adds one to each listed index, otherwise one is subtracted; out-of-range indices
     * are skipped. Bit 2 then runs a sync pass that drops images no longer used and loads those
     * now needed.
     */
    void updateImageRefs(short[] refs, int mode) {
        int i;
        if (refs != null) {
            for (i = 0; i < refs.length; i++) {
                int rIndex = refs[i];
                if (rIndex >= 0 && rIndex < images.length) {
                    if ((mode & 1) != 0)
                        imageRefCount[rIndex]++;
                    else
                        imageRefCount[rIndex]--;
                }
            }
        }
        if ((mode & 2) != 0) {
            int missingCount = 0;
            for (i = 0; i < imageRefCount.length; i++) {
                if (imageRefCount[i] <= 0)
                    images[i] = null;
                else if (images[i] == null)
                    missingCount++;
            }
            if (missingCount > 0) {
                // The loading bar appears only after the title screen; during splash and title
                // loading is silent.
                if (screenState > 1) {
                    progress = 10;
                    repaintNow();
                }
                int count = 0;
                try {
                    DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(imageResourcePath));
                    // Blobs are read in index order from one stream, starting at the first offset.
                    dataInputStream.skipBytes(dataTable[3][0]);
                    for (int index = 0; index < imageRefCount.length; index++) {
                        if (imageRefCount[index] > 0 && images[index] == null) {
                            int length = dataInputStream.readShort();
                            byte[] imageData = new byte[length];
                            dataInputStream.read(imageData);
                            images[index] = Image.createImage(imageData, 0, length);
                            count++;
                            if (screenState > 1) {
                                // Progress runs from 10 to 100; with 4 images to load, the first
                                // one sets 10 + 90 / 4 = 32.
                                progress = (byte) (10 + (90 * count) / missingCount);
                                repaintNow();
                            }
                        } else if (index + 1 < imageRefCount.length)
                            dataInputStream.skipBytes(dataTable[3][index + 1] - dataTable[3][index]);
                    }
                    // Also resets the initial 0 to -1, which keeps the bar hidden later.
                    if (progress >= 0) {
                        progress = -1;
                        repaintNow();
                    }
                    dataInputStream.close();
                } catch (Exception exception) {
                }
            }
        }
    }



    public void run() {
        // 播放声音
        byte[] soundData = loadSound(0);
        if (soundData != null) {
            Sound sound = new Sound(soundData, 1);
            sound.setGain(240);
            sound.play(1);
       }
        // 启动画面倒计时
        tickCount = 10;
        // Ten 500 ms steps, about 5 seconds unless a key shortens it; at 0, animation 1 replaces
        // the background and the title shows briefly before the menu loads.
        while (tickCount > 0) {
            tickCount--;
            if (tickCount <= 0) {
                loadAnimation(1, backgroundSprites, true);
                screenState = 1;
            }
            sleepFrames(500);
            repaintNow();
        }

        loadAnimation(2, frameSprites, true);
        // Help text is wrapped once to the panel width, and the source string is then dropped, so
        // labelTexts[3] must not be read again.
        scrollLines = wrapText(labelTexts[3], screenWidth - 8);
        labelTexts[3] = null;


        // 游戏状态
        int levelCount= dataTable[5] == null ? 0 : dataTable[5].length;
        state = new GameState(this,levelCount);

        state.loadProgress();
        screenState = SCREEN_MENU;
        repaintNow();
        String labelText;
        String[] labels ;
        int tempInput = 0;
        try {
            for (long tickCountStart = System.currentTimeMillis(); !quitting; ++tickCount) {

                if (paused) {
                    sleepFrames(50);
                } else {
                    switch (screenState) {
                        case 100:
                            // labelTexts[10] holds two wordings for the sound setting; the one
                            // matching soundOn replaces %0 in the menu text.
                            labels = new String[]{splitLines(labelTexts[10])[0]};
                            if (!state.soundOn) {
                                labels[0] = splitLines(labelTexts[10])[1];
                            }
                            labelText = formatString(labelTexts[0], labels);
                            String[] strs2 = splitLines(labelText);
                            // After a sound toggle menuCursor is 4, and the menu reopens with
                            // index 3, the sound entry, selected.
                            if (menuCursor == 4) {
                                tempInput = runMenuWithSelection(strs2, 1, -1, screenHeight - lineHeight - 10, false, 3);
                                // Converts the 0-based index to a 1-based choice: 4 toggles sound,
                                // 5 maps to 4 (exit), and 1 to 3 pass straight to
                                // handleMenuChoice. Cancel is off, so -1 cannot occur.
                                tempInput+=1;
                            }
                            else{
                                tempInput = runMenuSimple(strs2, 1, -1, screenHeight - lineHeight - 10, false);
                                tempInput+=1;
                            }
                            //音效播放处理
                            if(tempInput==4)
                            {
                                state.soundOn=!state.soundOn;
                                menuCursor=4;
                            }else if(tempInput==5) handleMenuChoice(tempInput - 1)	;
                            else handleMenuChoice(tempInput);
                            resetInput();
                            break;
                        case 101:
                            tempInput= pollKey();
                            // tick returning true ends the game, going back to the menu with the
                            // title background reloaded.
                            if(state.tick(tempInput)) {
                                screenState=SCREEN_MENU;
                                loadAnimation(1, backgroundSprites, true);
                            }
                            else if(tempInput!=0 && !state.isPlaying())
                            {
                                    // Outside active play, -9 or -6 opens the in-game menu; its
                                    // 0-based choices map to actions 5, 6, 1, sound toggle, 2 and
                                    // 4, and a cancel (-1) does nothing.
                                    switch (tempInput) {
                                        case KEY_SOFT_RIGHT:
                                        case -6: {
                                            int choice;
                                            labels = new String[]{splitLines(labelTexts[10])[0]};
                                            if (state.soundOn)
                                            {
                                                choice = runMenuSimple(splitLines(formatString(labelTexts[1], labels)), 0, -1, -1, true);
                                            }else{
                                                labels[0] = splitLines(labelTexts[10])[1];
                                                choice = runMenuSimple(splitLines(formatString(labelTexts[1], labels)), 0, -1, -1, true);
                                            }
                                            switch (choice) {
                                                case 0:
                                                    //重新开始本关
                                                    handleMenuChoice(5);
                                                    break;
                                                case 1:
                                                    //选择关卡
                                                    handleMenuChoice(6);
                                                    break;
                                                case 2:
                                                    //重新开始游戏
                                                    handleMenuChoice(1);
                                                    break;
                                                case 3:
                                                    // 音效
                                                    state.soundOn=!state.soundOn;
                                                    break;
                                                case 4:
                                                    //滚动文本界面
                                                    handleMenuChoice(2);
                                                    break;
                                                case 5:
                                                    //保存并退出游戏
                                                    handleMenuChoice(4);
                                                    break;
                                            }
                                            resetInput();
                                            break;
                                        }
                                    }
                            }
                            break;
                    }
                }
                long endTimeout = System.currentTimeMillis();
                // Pads each pass to 50 ms; work that took 20 ms sleeps 30.
                if (endTimeout - tickCountStart < 50) {
                    Thread.sleep(50 - (endTimeout - tickCountStart));
                }

                tickCountStart = System.currentTimeMillis();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A positive mode shrinks strips from 9 by mode per frame until below 0, then turns the wipe
     * off; mode 3 gives 9, 6, 3 and 0. Otherwise strips grow from 1 by -mode until above 10 and
     * transitionDir stays set, leaving the screen covered. mode must be nonzero for that branch to
     * end.
     */
    void fadeScreen(int mode)
    {
        transitionDir = (byte) state.nextRandom(4);
        if (mode > 0) {
            transitionPos = 9;
            while (transitionPos >= 0) {
                state.redrawFlags = 127;
                repaintNow();
                sleepFrames(10);
                transitionPos -= mode;
            }
            transitionDir = -1;
            state.redrawFlags = 127;
        } else {
            transitionPos = 1;
            while (transitionPos <= 10) {
                repaintNow();
                sleepFrames(10);
                transitionPos -= mode;
            }
        }
    }

    /**
     * Bit 2 lets -2 move forward and -1 back, bit 1 does the same for -4 and -3, and bit 4 wraps
     * at the ends. Cursor 4 of 5 with key -2 becomes 0 with flags 7 but stays 4 with flags 2.
     */
    static int moveCursor(int cursor, int maxItems, int key, int wrapAround) {
        if (key == -2 && (wrapAround & 2) != 0 || key == -4 && (wrapAround & 1) != 0) {
            if (cursor + 1 < maxItems) cursor++;
            else if ((wrapAround & 4) != 0) cursor = 0;
        }
        if (key == -1 && (wrapAround & 2) != 0 || key == -3 && (wrapAround & 1) != 0) {
            if (cursor > 0) cursor--;
            else if ((wrapAround & 4) != 0) cursor = maxItems - 1;
        }
        return cursor;
    }

    /**
     * Scrolls menuCursor over 0 to maxScroll - 1 with keys -1 and -2, without wrap; -8, -7 or -5
     * restores prevScreen and returns. It repaints only after a key, but polls every 50 ms.
     */
    public void runScreen(int maxScroll, byte prevScreen) {
        scrollMax = (short) maxScroll;
        menuCursor = 0;
        boolean running = true;
        tickCount = 0;
        repaintNow();
        while (running) {
            int key = pollKey();
            if (key != 0) {
                menuCursor = moveCursor(menuCursor, maxScroll, key, 2);
                switch (key) {
                    case KEY_SOFT_LEFT:
                    case -7:
                    case -5:
                        running = false;
                        screenState = prevScreen;
                        resetInput();
                        state.redrawFlags = 127;
                        break;
                }
                repaintNow();
            }
            tickCount++;
            sleepFrames(50);
        }
    }

    /**
     * Returns the chosen index from the high bits of the result, or -1 unless the panel was
     * confirmed.
     */
    int askChoice(String question, String[] choices) {
        int choiceResult = showChoiceMenu(question, 11, 0, choices, null);
        int status = choiceResult & 255;
        return status != 1 ? -1 : choiceResult >> 8;
    }

    /**
     * Shifts each channel by offset and clamps it to 0-255; 0x808080 with offset 40 gives
     * 0xA8A8A8.
     */
    void setTint(Graphics g, int color, int offset) {
        int[] rgb = {0, 0, 0};
        int i = 0;
        while (i < 3) {
            rgb[i] = color >> i * 8 & 255;
            rgb[i] += offset;
            rgb[i] = Math.min(255, Math.max(0, rgb[i]));
            i++;
        }
        g.setColor(rgb[2], rgb[1], rgb[0]);
    }


    /**
     * Sizes a panel for the wrapped text, optional icon dims and choices, slides it up from the
     * bottom edge, then loops until a key sets a result. Results are 1 for confirm, 2 for cancel
     * with button 2, and 4 for dismiss; the selected choice index is added in bits 8 and up.
     */
    int showChoiceMenu(String text, int styleFlags, int timeoutTicks, String[] choices, int[] dims) {
        panelWidth = (short) (screenWidth - 8);
        this.highlight = dims;
        int minWidth = panelWidth - 8;
        int minHeight = lineHeight * 2;
        if (this.highlight != null) {
            short[] bounds = new short[]{0, 0, 0, 0};
            // An icon narrows the wrap width by its width and sets the minimum height to its
            // height.
            collectBounds(0, 0, this.highlight[0], bounds, -1);
            minWidth -= bounds[2] - bounds[0];
            minHeight = (bounds[3] - bounds[1]);
        }
        menuFlags = (byte) styleFlags;
        optionLines = wrapText(text, minWidth);
        panelHeight = (short) Math.max(optionLines.length * lineHeight, minHeight);
        // Buttons add one text row plus 8 px.
        if ((menuFlags & 7) != 0)
            panelHeight += lineHeight + 8;
        if (choices != null) {
            subOptions = choices;
            panelHeight += subOptions.length * lineHeight;
        }
        // The panel is capped at screenHeight - 24 and the overflow becomes scroll rows: 140 px on
        // a 128 px screen with lineHeight 14 gives (140 - 104) / 14 = 2 rows and a height of 104.
        if (panelHeight > screenHeight - 24) {
            scrollMax = (panelHeight - screenHeight + 24) / lineHeight;
            panelHeight = (short) (screenHeight - 24);
            if ((menuFlags & 7) != 0)
                scrollMax += 2;
        } else {
            scrollMax = 0;
        }
        int result = 0;
        menuCursor = 0;
        this.selectedIndex = (byte) 0;
        int step = 4;
        panelY = (short) screenHeight;
        int target = screenHeight - panelHeight - 4;
        // Slides in with growing steps of 4, 8, 12 and so on; from 128 to a target of 60 it passes
        // 124, 116, 104, 88, 68 and 60.
        while (panelY > target) {
            panelY = (short) (panelY - step);
            if (panelY < target)
                panelY = (short) target;
            step += 4;
            repaintNow();
            sleepFrames(10);
        }
        int timeout = 0;
        resetInput();
        while (result == 0) {
            int key = pollKey();
            if (key != 0) {
                if (choices != null) {
                    this.selectedIndex = (byte) moveCursor(this.selectedIndex, choices.length, key, 6);
                    // With choices, the text scrolls one row when the choices after the selection
                    // exceed the scroll room left.
                    if (scrollMax > 0 && choices.length - this.selectedIndex > scrollMax - menuCursor)
                        menuCursor++;
                } else if (scrollMax > 0)
                    menuCursor = moveCursor(menuCursor, scrollMax, key, 2);
                switch (key) {
                    case KEY_SOFT_LEFT:
                    case -7:
                        // Cancel returns 2 with button 2, otherwise 4 with button 4 or with no
                        // buttons; with only button 1, cancel does nothing.
                        if ((menuFlags & 7) == 0)
                            result = 4;
                        if ((menuFlags & 2) == 2)
                            result = 2;
                        else if ((menuFlags & 4) == 4)
                            result = 4;
                        break;
                    case -5:
                    case -6:
                        if ((menuFlags & 7) == 0)
                            result = 4;
                        // Confirm returns 1 with button 1, but button 4, when set, overrides it to
                        // 4.
                        if ((menuFlags & 1) == 1)
                            result = 1;
                        if ((menuFlags & 4) == 4)
                            result = 4;
                        break;
                }
            }
            repaintNow();
            sleepFrames(50);
            timeout++;
            tickCount++;
            // timeoutTicks is compared with loop passes of about 50 ms each. Auto-close applies
            // only to style 0 or to bit 4.
            if (timeoutTicks > 0 && (timeout > timeoutTicks && ((menuFlags & 4) == 4 || menuFlags == 0)))
                result = 1;
        }
        resetInput();
        this.highlight = null;
        if (this.subOptions != null)
            result |= this.selectedIndex << 8;
        this.optionLines = null;
        this.subOptions = null;
        if ((styleFlags & 8) != 0) {
            state.redrawFlags = 127;
            repaintNow();
        }
        return result;
    }

    /**
     * Sleeps the given milliseconds on the calling thread. Interrupts are ignored.
     */
    void sleepFrames(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception exception) {
        }
    }

    /**
     * Breaks per character, not per word, whenever the next character would pass maxWidth. Each
     * '\n' forces a break, and empty lines are kept except a trailing one; "ab\n\ncd" gives "ab",
     * "" and "cd". A character wider than maxWidth on an empty line first emits an empty line.
     */
    String[] wrapText(String str, int maxWidth) {
        Vector strings = new Vector();
        int length = str.length();
        String line = "";
        int i = 0;
        while (i < length) {
            char c = str.charAt(i);
            if (c == '\n') {
                strings.addElement(line);
                line = "";
            } else {
                String candidate = line + c;
                if (font.stringWidth(candidate) > maxWidth) {
                    strings.addElement(line);
                    line = "" + c;
                } else line = candidate;
            }
            i++;
        }
        if (line.length() > 0)
            strings.addElement(line);
        String[] lines = new String[strings.size()];
        i = 0;
        while (i < strings.size()) {
            lines[i] = (String) strings.elementAt(i);
            i++;
        }
        strings.removeAllElements();
        return lines;
    }

    /**
     * Splits only while the next newline is past position 0, so a newline at the start of the
     * remainder stops splitting; "a\n\nb" gives "a" and "\nb". An empty string gives one empty
     * line.
     */
    String[] splitLines(String str) {
        int newline;
        Vector strings = new Vector();
        while ((newline = str.indexOf('\n')) > 0) {
            strings.addElement(str.substring(0, newline));
            str = str.substring(newline + 1);
        }
        strings.addElement(str);
        String[] lines = new String[strings.size()];
        int i = 0;
        while (i < strings.size()) {
            lines[i] = (String) strings.elementAt(i);
            i++;
        }
        strings.removeAllElements();
        return lines;
    }

    /**
     * serviceRepaints blocks until paint has run, so the modal loops on the game thread show each
     * frame before they sleep.
     */
    void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Reads or writes field fieldIndex of record recordIndex in a vector built by loadStrings,
     * where record r has strings at element 2r + 2 and ints at 2r + 3. A definition with low byte
     * 0 names string slot (def >> 16) & 255 through outStr[0]. Otherwise bits 8-15 pick the int,
     * 16-23 the shift and 24-31 the bit length. Returns 0 for writes, strings and out-of-range
     * requests.
     */
    int accessVectorField(Vector vec, int recordIndex, int fieldIndex, int value, String[] outStr, boolean isWrite) {
        int tableIndex = (recordIndex * 2) + 2; // 第 recordIndex 条记录的字符串表位置，整型表紧随其后
        if (tableIndex + 1 >= vec.size()) return 0;
        int[] structDef = (int[]) vec.elementAt(1);
        if (fieldIndex >= structDef.length) return 0;
        int def = structDef[fieldIndex];
        int offsetInVec = def >> 8 & 255;
        int bitShift = def >> 16 & 255;
        int bitLength = def >> 24 & 255;
        boolean stringMode = (def & 255) == 0;
        if (stringMode) {
            if (outStr != null)
                if (isWrite) {
                    ((String[]) vec.elementAt(tableIndex))[bitShift] = outStr[0];
                } else {
                    outStr[0] = ((String[]) vec.elementAt(tableIndex))[bitShift];
                }
        } else {
            int[] arr = (int[]) vec.elementAt(tableIndex + 1);
            if (!isWrite) {
                int result = arr[offsetInVec] >> bitShift;
                if (bitLength < 32) {
                    // Shift 4 and length 3 on the value 0x75 read (0x75 >> 4) & 7 = 7.
                    result &= (1 << bitLength) - 1;
                }
                return result;
            }
            if (bitLength >= 32) {
                arr[offsetInVec] = value;
            } else {
                // Writing 5 with shift 4 and length 3 clears bits 4-6 and sets them, turning 0x75
                // into 0x55.
                int mask = (1 << bitLength) - 1;
                int val = value & mask;
                arr[offsetInVec] &= ~(mask << bitShift);
                arr[offsetInVec] |= val << bitShift;
            }
        }
        return 0;
    }



    /**
     * Writes the format readArray reads, a short count and then the elements; null is written as
     * count 0, which readArray reads back as null.
     */
    protected void writeArray(DataOutputStream dataOutputStream, Object obj, int mode) throws Exception
    {
        int index;
        int[] iArr;
        if(obj == null)
        {
            dataOutputStream.writeShort(0);
            return;
        }
        switch(mode)
        {
            case 0:
                String[] strs = (String[])obj;
                dataOutputStream.writeShort(strs.length);
                for(index = 0; index < strs.length; index++)
                    dataOutputStream.writeUTF(strs[index]);

                break;

            case 1:
                iArr = (int[])obj;
                dataOutputStream.writeShort(iArr.length);
                for(index = 0; index < iArr.length; index++)
                    dataOutputStream.writeInt(iArr[index]);
                break;
            case 2:
                short[] sArr = (short[])obj;
                dataOutputStream.writeShort(sArr.length);
                for(index = 0; index < sArr.length; index++)
                    dataOutputStream.writeShort(sArr[index]);
                break;

            case 3:
                byte[] bArr = (byte[])obj;
                dataOutputStream.writeShort(bArr.length);
                dataOutputStream.write(bArr);
                break;
        }

    }
}
