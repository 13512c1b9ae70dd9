/*
 * Holds the state of one tile-puzzle session: a tile map that packs several layers into each int,
 * the actors placed on it, the camera, and small integer registers that a per-level script
 * language reads and writes. tick advances one frame. It runs a status machine kept in packed slot
 * 0 (first-entry and re-entry scripts, then play in which handleKey and the actors take keys),
 * counts down two timers and rebuilds the depth-sorted draw list. paint then draws ground tiles,
 * layer-1 tiles and interleaved actors with the same projection arithmetic as computeCellPos and
 * computeScreenPos. loadLevel has the screen load a level into this object, then builds actors
 * from the map, and runScript decodes 32-bit script words into commands. The sound flag and best
 * level go to a record store, and static helpers rewrite 3-byte entries of a length-prefixed,
 * CRC-checked byte chunk.
 */
package MireTec;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameState {
    static final byte TILE_KIND_1 = 11;
    static final byte TILE_KIND_2 = 8;
    static final byte TILE_KIND_3 = 1;
    static final byte TILE_KIND_4 = 0;
    static final byte TILE_KIND_5 = 9;
    static final byte TILE_KIND_6 = 12;
    static final byte TILE_KIND_7 = 7;
    static final byte TILE_KIND_8 = 14;
    static final byte TILE_KIND_9 = 3;
    static final byte TILE_KIND_10 = 5;
    static final byte TILE_KIND_11 = 4;
    static final byte TILE_KIND_12 = 6;
    static final byte TILE_KIND_13 = 13;
    static final byte TILE_KIND_14 = 10;
    static final byte TILE_KIND_15 = 2;
    static final byte TILE_KIND_16 = 1;
    static final byte TILE_KIND_17 = 5;
    static final byte TILE_KIND_18 = 0;
    static final byte TILE_KIND_19 = 3;
    static final byte TILE_KIND_20 = 2;
    static final byte TILE_KIND_21 = 4;
    static final byte TILE_KIND_22 = 10;
    static final byte TILE_KIND_23 = 9;
    static final byte TILE_KIND_24 = 6;
    static final byte TILE_KIND_25 = 7;
    static final byte TILE_KIND_26 = 1;
    static final byte TILE_KIND_27 = 2;
    static final byte TILE_KIND_28 = 12;
    static final byte TILE_KIND_29 = 3;
    static final byte TILE_KIND_30 = 0;
    static final byte TILE_KIND_31 = 5;
    static final byte TILE_KIND_32 = -1;
    static final byte TILE_KIND_33 = 4;
    static final byte TILE_KIND_34 = 11;
    static final byte TILE_KIND_35 = 8;
    /**
     * Set while a level reload is pending; paint draws nothing and the next tick fades the screen
     * and clears it.
     */
    private boolean loading;
    private boolean ready;
    /**
     * While true, tick returns at once; it starts true, is set again on a failed load and is
     * cleared by resetGame.
     */
    private boolean idle;
    public boolean soundOn = true;
    /**
     * Redraw request bits: bit 0 is set by centerCamera when the scroll changes, and bit 1 makes
     * tick rebuild drawList; 127 sets every bit, and tick repaints whenever any bit is nonzero.
     */
    protected byte redrawFlags;
    Actor goalActor;
    /**
     * CRC-32 lookup table, built by crc32 on first use and shared by all instances.
     */
    private static int[] crcTable;
    int animFrame;
    int cursorCol;
    int cursorRow;
    protected short[] imageRefs;
    protected GameCanvas screen;
    /**
     * Actors to draw, kept in ascending getPriority order by insertSorted so paintTiles can
     * interleave them with its cell scan; actors failing updateVisibility are left out unless
     * selected.
     */
    protected Vector drawList;
    byte[] moveSoundData;
    int hoverCol;
    int hoverRow;
    /**
     * Cells whose layer-1 contents are waiting to be cleared; created by resetGame, and
     * updateFallers does nothing while it is null.
     */
    Vector fallers;
    /**
     * Cell width and height derived from layout in loadLevel; computeScreenPos scales its
     * unclamped numerators by these.
     */
    protected byte[] cellSize;
    byte[] pushSoundData;
    boolean solved;
    int goalCol;
    int goalRow;
    /**
     * Projection and bit layout of the level: [0] is the projection mode (below 2 is a plain grid
     * culled by cell range, 5 staggers even rows), [1]..[5] are the bit shifts of map layers 0..4,
     * [6] and [7] are the x and y steps per column, [8] and [9] the y and x steps per row, and
     * [10] and [11] the cell width and height in pixels.
     */
    protected byte[] layout;
    /**
     * Ground tile ids read in pairs; layer-0 value v draws overlayTiles[2v-2], and a value whose
     * index would pass the array end draws nothing.
     */
    protected short[] overlayTiles;
    /**
     * Step per direction as {column delta, row delta}: 0 is row+1, 1 is column+1, 2 is row-1 and 3
     * is column-1; findFreeCell and tryStep use the same numbering.
     */
    static byte[][] DIRECTIONS = new byte[][]{{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * [0] counts ticks and drives tile animation, [1] holds four byte slots and [2] two 16-bit
     * slots, the last two reached through packedCounter.
     */
    protected int[] registers;
    /**
     * 1024 one-bit switches held in 32 words, set by script command 10 and cleared by resetGame.
     */
    private int[] switchBits;
    protected int[][] scripts;
    /**
     * Map indexed [row][col]; each int packs up to five layers, each read with the shift in
     * layout[layer+1] and the mask in layerMasks[layer].
     */
    protected int[][] tileMap;
    /**
     * Mask per map layer; a zero mask makes getLayerValue read 0 and setLayerValue refuse to write
     * that layer.
     */
    protected int[] layerMasks;
    /**
     * Per-level byte slots, created on the first entry to a level and kept until resetGame; slot 0
     * feeds the level script's ctx0, and command 8 writes the others.
     */
    private byte[][] savedStates;
    /**
     * Sprite kinds for map values: row 0 is indexed by layer-1 value minus 1 (index 15 is the
     * cursor), row 1 by layer-2 value minus 1, and [1][0] is the player's kind.
     */
    protected byte[][] tileKinds;
    private short[] viewBounds;
    /**
     * Shared scratch and camera array: [0],[1] receive positions from computeCellPos and
     * projectCell; [2] and [4] are the first and past-last visible column, [3] and [5] the same
     * for rows; [6],[7] are the scroll offset; [8],[9] are read as the map's pixel extent;
     * [10],[11] are the column and row limits.
     */
    protected short[] cameraState;
    protected Vector allActors;
    /**
     * Highest level entered; loadLevel raises it and saveProgress stores it.
     */
    int bestLevel;
    protected PlayerActor player;
    private Random random;
    byte[] tryAgainSoundData;
    /**
     * Actor under direct control; while it is set, handleKey passes keys through to the actors
     * instead of moving the cursor.
     */
    Actor selectedActor;
    private Sound moveSound;
    private Sound pushSound;
    private Sound tryAgainSound;
    int currentLevel;
    protected String[][] labelStrings;
    protected String levelName;
    /**
     * Name of the record store that holds the sound flag and best level.
     */
    private String recordStoreName = "iceValley";
    /**
     * Cell recorded by tryStep for a step onto layer-1 value 3; loadLevel resets it to -1.
     */
    int targetCol;
    int targetRow;

    public GameState(final GameCanvas screen, final int levelCount) {
        cellSize = new byte[]{24, 24};
        // Every redraw bit is set, so the first running tick rebuilds the draw list and repaints.
        redrawFlags = 127;
        idle = true;
        ready = false;
        // 32 words of 32 bits give the 1024 switch indices that the 10-bit field of script command
        // 10 can address.
        switchBits = new int[32];
        registers = new int[3];
        random = new Random();
        loading = false;
        moveSoundData = new byte[]{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 53, 30, -110, 84, 33, 66, 84, 33, 66, 84, 33, 66,
                -76, 33, 66, -76, 33, 66, -76, 33, 66, -108, 33, 66, -108, 33, 66, -108, 33, 66, 108, 32, 2, 0, 32, 2,
                8, 33, 0, 0, 29, 0};
        tryAgainSoundData = new byte[]{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 57, 40, -109, 52, 53, 69, 21, -95, 40, 32, -43, 18, 86,
                -124, -88, 102, -122, -88, -94, -76, 37, 67, 52, 53, 69, -107, -95, 42, 23, -95, 0, 16, 65, 6, 16, -127,
                10, 0};
        pushSoundData = new byte[]{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 33, 38, -126, 84, 81, -102, 18, -95, -102, 44, -107, 8,
                0, -128, 8, 0, -127, 8, 32, -124, 8, 80, 0, 33, 0};
        this.screen = screen;
        cameraState = new short[12];
        tileKinds = new byte[2][];
        // viewBounds holds the left, top, right and bottom of the drawing area, which starts as
        // the whole screen.
        viewBounds = new short[4];
        viewBounds[0] = 0;
        viewBounds[1] = 0;
        viewBounds[2] = GameCanvas.screenWidth;
        viewBounds[3] = GameCanvas.screenHeight;
        // One slot array per level, filled on demand by loadLevel.
        savedStates = new byte[levelCount][];
        allActors = new Vector<>();
        drawList = new Vector<>();
        player = new PlayerActor(this);
        // Seeded from the clock so nextRandom differs between runs.
        random.setSeed(System.currentTimeMillis());
        // Each Sound is built once from its byte array and replayed by the play methods.
        tryAgainSound = new Sound(tryAgainSoundData, 1);
        moveSound = new Sound(moveSoundData, 1);
        pushSound = new Sound(pushSoundData, 1);
    }

    /**
     * Scans outward from (col,row) in direction dir. It writes into out each empty cell it passes
     * and stops at the first cell with layer 0, 1 or 2 nonzero, so out ends at the farthest empty
     * cell. out is left unchanged when the neighbouring cell is blocked or the start is on the map
     * edge. Example: dir 1 from column 2 on a 10-column map with column 6 blocked writes columns
     * 3, 4 and 5 in turn, leaving out[0]=5.
     */
    public void findFreeCell(final int col, final int row, final int dir, final int[] out) {
        int start = 0;
        int end = 0;
        // start and end bound a step counter, so each direction runs once per cell between the
        // start and the map edge.
        switch (dir) {
            case 0:
                start = row;
                end = tileMap.length - 1;
                break;
            case 1:
                start = col;
                end = tileMap[0].length - 1;
                break;
            case 2:
                start = 0;
                end = row;
                break;
            case 3:
                start = 0;
                end = col;
                break;
        }
        for (int step = start; step < end; ++step) {
            int c = 0;
            int r = 0;
            switch (dir) {
                case 0:
                    c = col;
                    r = step + 1;
                    break;
                case 1:
                    c = step + 1;
                    r = row;
                    break;
                case 2:
                    c = col;
                    r = row - step - 1;
                    break;
                case 3:
                    c = col - step - 1;
                    r = row;
                    break;
            }
            final int layer0 = getLayerValue(c, r, 0);
            final int layer1 = getLayerValue(c, r, 1);
            final int layer2 = getLayerValue(c, r, 2);
            // Returning before the write keeps out at the last empty cell.
            if (layer0 != 0 || layer1 != 0 || layer2 != 0) {
                return;
            }
            out[0] = c;
            out[1] = r;
        }
    }

    /**
     * Has every actor except the player choose its frame again; handleKey calls it after a
     * selection.
     */
    void refreshActors() {
        for (int i = 0; i < allActors.size(); ++i) {
            final Actor actor = (Actor) allActors.elementAt(i);
            if (actor != player) {
                actor.chooseFrame();
            }
        }
    }

    /**
     * crc32 returns the running value without the final inversion, so complementing it gives the
     * CRC-32 value stored after each chunk.
     */
    public static int crc32Complement(final byte[] data, final int start, final int length) {
        return ~crc32(data, start, length);
    }

    /**
     * Clears the layer-1 contents under a faller once the high nibble of its layer-3 value reaches
     * 3. paintTiles writes that nibble from drawTileSprite's return, so the clearing waits for the
     * falling animation to be drawn.
     */
    void updateFallers() {
        if (fallers == null) {
            return;
        }
        // Walking backwards lets removeElement drop the current entry without skipping the next
        // one.
        for (int i = fallers.size() - 1; i >= 0; --i) {
            final Fall fall = (Fall) fallers.elementAt(i);
            if (((getLayerValue(fall.col, fall.row, 3) & 0xF0) >> 4) == 3) {
                fall.done = true;
                setLayerValue(fall.col, fall.row, 1, 0);
                fallers.removeElement(fall);
            }
        }
    }

    /**
     * Moves the map cursor with wrap-around and returns 0 to mark the key as consumed; with an
     * actor selected it returns the key unchanged for the player and actors. Example: on a
     * 10-column map, key -4 takes cursorCol 9 to 10, which wraps to 0.
     */
    int handleKey(final int key) {
        if (selectedActor != null) {
            return key;
        }
        switch (key) {
            // -7 snaps the cursor back to the player's cell.
            case -7:
                cursorCol = player.stats[0];
                cursorRow = player.stats[1];
                centerCamera(cursorCol, cursorRow, true, false);
                break;
            case -4:
                ++cursorCol;
                if (cursorCol >= tileMap[0].length) {
                    cursorCol = 0;
                }
                break;
            case -3:
                --cursorCol;
                if (cursorCol < 0) {
                    cursorCol = tileMap[0].length - 1;
                }
                break;
            case -2:
                ++cursorRow;
                if (cursorRow >= tileMap.length) {
                    cursorRow = 0;
                }
                break;
            case -1:
                --cursorRow;
                if (cursorRow < 0) {
                    cursorRow = tileMap.length - 1;
                }
                break;
            // 53 is the code of the '5' key. It selects the player when the cursor is on it,
            // otherwise the actor on a layer-1 value of 6..12, the range that spawnActors turns
            // into actors.
            case 53:
                if (selectedActor == null) {
                    if (player.stats[0] == cursorCol && player.stats[1] == cursorRow) {
                        selectedActor = player;
                    } else if (getLayerValue(cursorCol, cursorRow, 1) >= 6 && getLayerValue(cursorCol, cursorRow, 1) <= 12) {
                        selectedActor = findActorAt(cursorCol, cursorRow);
                    }
                } else {
                    cursorCol = selectedActor.stats[0];
                    cursorRow = selectedActor.stats[1];
                    player.stats[6] = 0;
                    selectedActor = null;
                }
                refreshActors();
                break;
        }
        // Every key, handled or not, ends with the camera recentred on the cursor and pending
        // input cleared.
        centerCamera(cursorCol, cursorRow, true, false);
        screen.resetInput();
        return 0;
    }

    void onKeyRepeat(final int i) {
    }

    /**
     * Draws ground first, then layer-1 tiles with the actors interleaved, then the cursor only
     * when nothing is selected, then the player on top.
     */
    void paint(final Graphics g) {
        if (loading) {
            return;
        }
        paintBackground(g);
        paintTiles(g);
        if (selectedActor == null) {
            paintCursor(g);
        }
        player.paint(g);
    }

    /**
     * Draws cursor sprite kind tileKinds[0][15] at the cursor cell shifted by the scroll offset;
     * each call alternates animation frames 0 and 1.
     */
    void paintCursor(final Graphics g) {
        final byte kind = tileKinds[0][15];
        final short[] pos = new short[2];
        computeCellPos(cursorCol, cursorRow, pos);
        screen.drawTileSprite(g, (screen.frameData[kind])[0], pos[0] + cameraState[6], pos[1] + cameraState[7], animFrame, -1, null);
        ++animFrame;
        if (animFrame > 1) {
            animFrame = 0;
        }
    }

    private void paintTiles(final Graphics g) {
        if (tileMap == null) {
            return;
        }
        // The scan starts at the rightmost visible column of the top visible row; computeCellPos
        // overwrites cameraState[0] and [1], which are copied out straight away.
        computeCellPos(cameraState[4] - 1, cameraState[3], cameraState);
        int x = cameraState[0] + cameraState[6];
        int y = cameraState[1] + cameraState[7];
        int k = 0;
        final int halfW = layout[10] >> 1;
        final int halfH = layout[11] >> 1;
        for (int row = cameraState[3]; row < cameraState[5]; ++row) {
            int px = x;
            int py = y;
            // Projection 5 shifts even rows by half a cell to stagger them.
            if (layout[0] == 5 && row % 2 == 0) {
                px += layout[10] >> 1;
            }
            for (int col = cameraState[4] - 1; col >= cameraState[2]; --col) {
                boolean visible = false;
                // In projections below 2, centerCamera has already limited the scan to the visible
                // cell range; the other projections test each cell against viewBounds with a
                // half-cell margin.
                if (layout[0] < 2 || (px + halfW > viewBounds[0] && py + halfH > viewBounds[1] && px - halfW < viewBounds[2] && py - halfH < viewBounds[3])) {
                    visible = true;
                    // Layer-1 values 6..12 belong to actors, so only the other nonzero values are
                    // drawn as tiles here.
                    final int id = tileMap[row][col] >> layout[2] & layerMasks[1];
                    if (id > 0 && (id < 6 || id > 12)) {
                        // The low nibble of layer 3 picks the animation frame; drawTileSprite's
                        // return goes into the high bits, where updateFallers reads it, and the
                        // frame nibble is kept.
                        final int frame = getLayerValue(col, row, 3) & 0xF;
                        setLayerValue(col, row, 3, screen.drawTileSprite(g, (screen.frameData[tileKinds[0][id - 1]])[frame], px, py, registers[0], -1, viewBounds) << 4 | frame);
                    }
                }
                // drawList is ordered like the scan, so k only moves forward. After a cell's tile,
                // every actor whose cell the scan has already passed (an earlier row, or this row
                // at this or a further-right column) is drawn, so nearer actors overlap tiles
                // behind them.
                while (k < drawList.size()) {
                    final Actor actor = (Actor) drawList.elementAt(k);
                    if (actor.stats[1] > row || (actor.stats[1] == row && actor.stats[0] < col)) {
                        break;
                    }
                    // Actors on culled cells are still stepped past so k stays in step with the
                    // scan.
                    if (visible) {
                        actor.draw(g, viewBounds);
                    }
                    ++k;
                }
                // One column to the left moves the point by -layout[6] in x and +layout[7] in y,
                // matching computeCellPos.
                px -= layout[6];
                py += layout[7];
            }
            x += layout[9];
            y += layout[8];
        }
        // After the whole tile pass, the player is drawn, then each listed actor's overlay on top
        // of everything.
        player.draw(g, viewBounds);
        for (int i = 0; i < drawList.size(); ++i) {
            ((Actor) drawList.elementAt(i)).drawOverlay(g, viewBounds);
        }
    }

    /**
     * Clears the view to a solid colour and draws the frame sprite centred on the screen. It then
     * draws the layer-0 ground tiles with the same scan and culling as paintTiles.
     */
    private void paintBackground(final Graphics g) {
        g.setColor(3315967);
        g.fillRect(viewBounds[0], viewBounds[1], viewBounds[2] - viewBounds[0], viewBounds[3] - viewBounds[1]);
        final int centerX = GameCanvas.screenWidth / 2;
        screen.drawVectorSprite(g, screen.frameSprites, centerX, GameCanvas.screenHeight / 2, 4, -1);
        if (tileMap == null) {
            return;
        }
        computeCellPos(cameraState[4] - 1, cameraState[3], cameraState);
        int x = cameraState[0] + cameraState[6];
        int y = cameraState[1] + cameraState[7];
        final int halfW = layout[10] >> 1;
        final int halfH = layout[11] >> 1;
        for (int row = cameraState[3]; row < cameraState[5]; ++row) {
            int px = x;
            int py = y;
            if (layout[0] == 5 && row % 2 == 0) {
                px += layout[10] >> 1;
            }
            for (int col = cameraState[4] - 1; col >= cameraState[2]; --col) {
                if (layout[0] < 2 || (px + halfW > viewBounds[0] && py + halfH > viewBounds[1] && px - halfW < viewBounds[2] && py - halfH < viewBounds[3])) {
                    // Layer-0 value v gives index 2v and draws overlayTiles[2v-2], and v=0 draws
                    // nothing; example: v=3 gives index 6 and overlayTiles[4].
                    final int index = (tileMap[row][col] >> layout[1] & layerMasks[0]) * 2;
                    if (index > 0 && index <= overlayTiles.length) {
                        screen.drawTile(g, overlayTiles[index - 2], px, py, viewBounds, 0);
                    }
                }
                px -= layout[6];
                py += layout[7];
            }
            x += layout[9];
            y += layout[8];
        }
    }

    /**
     * Reads one packed layer of a cell; bad layers, masked-off layers and off-map cells read 0, so
     * callers can probe neighbours past the edge. Example: with layout[2]=4 and layerMasks[1]=0xF,
     * a cell holding 0x35 reads 3 on layer 1.
     */
    int getLayerValue(final int col, final int row, final int layer) {
        if (layer < 0 || layer > 4) {
            return 0;
        }
        final int mask = layerMasks[layer];
        if (mask == 0) {
            return 0;
        }
        final byte shift = layout[layer + 1];
        if (col < 0 || row < 0 || row >= tileMap.length || col >= tileMap[row].length) {
            return 0;
        }
        return tileMap[row][col] >> shift & mask;
    }

    /**
     * Offsets a screen point by height cells along direction dir, scaling the projection steps by
     * the cell height layout[11]. The result goes into cameraState[0..1], and the returned array
     * is cameraState itself, so the next computeCellPos with a null target overwrites it.
     */
    short[] projectCell(final int baseX, final int baseY, final int height, final int dir) {
        final int dx = height * DIRECTIONS[dir][0];
        final int dy = height * DIRECTIONS[dir][1];
        final int sx = dx * layout[6] / layout[11] + dy * layout[9] / layout[11];
        final int sy = dy * layout[8] / layout[11] + -dx * layout[7] / layout[11];
        cameraState[0] = (short) (baseX + sx);
        cameraState[1] = (short) (baseY + sy);
        return cameraState;
    }

    /**
     * Linear scan of allActors in insertion order; the first actor on the cell wins, and null
     * means none.
     */
    Actor findActorAt(final int col, final int row) {
        Actor result = null;
        for (int i = 0; i < allActors.size(); ++i) {
            final Actor actor = (Actor) allActors.elementAt(i);
            if (actor.stats[0] == col && actor.stats[1] == row) {
                result = actor;
                break;
            }
        }
        return result;
    }

    /**
     * For positive max the remainder keeps the result within 0..max-1; a max of 0 or less returns
     * the unreduced value.
     */
    protected int nextRandom(final int max) {
        int value = Math.abs(random.nextInt());
        if (max > 0) {
            value %= max;
        }
        return value;
    }

    /**
     * Reads or writes one byte slot of a level's saved states, where a negative level means the
     * active level held in packed slot 2. A level with no array, or an out-of-range slot, returns
     * 7, the ctx0 value for which runScript does nothing. Writes return 0.
     */
    byte savedStateValue(int level, final int x, final int value, final boolean write) {
        if (level < 0) {
            level = packedCounter(2, 0, false);
        }
        byte[] states = savedStates[level];
        if (states == null) {
            return 7;
        }
        if (x < 0 || x >= states.length) {
            return 7;
        }
        if (write) {
            states[x] = (byte) value;
            return 0;
        }
        return states[x];
    }

    // Slots 0-3 are bytes packed into registers[1], higher slots 16-bit fields in registers[2].
    int packedCounter(final int index, final int value, final boolean write) {
        // Slot uses in this class: 0 is the status that tick switches on, 1 the script context, 2
        // the active level, and 4 and 5 countdown timers for the global and level scripts.
        int result = 0;
        if (write) {
            // Byte slot n sits in bits 8n..8n+7; example: writing 5 to slot 2 clears bits 16..23
            // and ORs in 5<<16.
            if (index < 4) {
                final int shift = index * 8;
                registers[1] &= ~(255 << shift);
                // The value is ORed in without masking, so it must fit the slot's width.
                registers[1] |= value << shift;
            } else {
                // An int shift uses only the low five bits of its count, so slot 4 shifts by
                // 64&31=0 (the low half) and slot 5 by 80&31=16 (the high half).
                final int shift = index * 16;
                registers[2] &= ~(0xFFFF << shift);
                registers[2] |= value << shift;
            }
        } else {
            if (index < 4) {
                result = (this.registers[1] >> index * 8) & 0xFF;
            } else {
                result = (this.registers[2] >> index * 16) & 0xFFFF;
            }
        }
        return result;
    }

    /**
     * Reads the sound flag and best level from the first non-empty record. It sets loading, so the
     * next paint draws nothing and the next tick fades the screen. Read and store errors are
     * swallowed, keeping earlier values. The return value is currentLevel when that is positive,
     * otherwise 0.
     */
    int loadProgress() {
        int result = 0;
        try {
            this.loading = true;
            final RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            // Record ids start at 1, and getNextRecordID is one past the highest id issued.
            for (int id = 1; id < store.getNextRecordID(); ++id) {
                if (store.getRecordSize(id) > 0) {
                    final byte[] record = store.getRecord(id);
                    if (record != null) {
                        final ByteArrayInputStream bis = new ByteArrayInputStream(record, 0, record.length);
                        final DataInputStream dis = new DataInputStream(bis);
                        try {
                            this.soundOn = dis.readBoolean();
                            this.bestLevel = dis.readInt();
                        } catch (Exception ex) {
                        }
                        dis.close();
                        break;
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception ex2) {
        }
        if (result < this.currentLevel) {
            result = this.currentLevel;
        }
        return result;
    }

    /**
     * Maps a cell to the pixel centre of its tile before scrolling. x grows by layout[6] per
     * column and layout[9] per row, and y by layout[8] per row and by layout[7] for each column
     * counted from the right through cameraState[10]-col-1. Example: layout[6]=12, layout[7]=6,
     * layout[8]=6, layout[9]=12, 10 columns, 24x24 cells and cell (2,3) give x=24+36+12=72 and
     * y=18+42+12=72.
     */
    short[] computeCellPos(final int col, final int row, short[] out) {
        // A null target falls back to cameraState, the shared scratch array.
        if (out == null) {
            out = cameraState;
        }
        out[0] = (short) (layout[6] * col + layout[9] * row);
        out[1] = (short) (layout[8] * row + layout[7] * (cameraState[10] - col - 1));
        if (this.layout[0] == 5) {
            out[0] += (short) (this.layout[10] >> 1);
        }
        out[0] += (short) (this.layout[10] >> 1);
        out[1] += (short) (this.layout[11] >> 1);
        return out;
    }

    // Binary insertion into drawList ordered by the actor's priority.
    private boolean insertSorted(Actor actor) {
        // Actors that fail updateVisibility are not listed, except the selected one, which stays
        // listed even off-screen.
        if (!actor.updateVisibility(viewBounds)) {
            if (actor != selectedActor) {
                return false;
            }
        }
        if (drawList.size() == 0) {
            drawList.addElement(actor);
        } else {
            final int key = actor.getPriority(layout[0]);
            int min = 0;
            int limit = drawList.size() - 1;
            int middle = (min + limit) / 2;
            // A key at or below the first priority goes to the front and one at or above the last
            // is appended, so the search below only handles keys strictly between the ends.
            if (key <= ((Actor) drawList.elementAt(min)).getPriority(layout[0])) {
                drawList.insertElementAt(actor, min);
            } else if (key < ((Actor) drawList.elementAt(limit)).getPriority(layout[0])) {
                // The loop keeps priority(min) < key < priority(limit) until the two are adjacent,
                // then inserts after min; an equal middle key ends it early and the actor goes
                // right after that entry. Example: priorities [2,5,9] and key 6 give middle 1, min
                // becomes 1, and the actor lands at index 2.
                while (limit - min > 1) {
                    final int midKey = ((Actor) drawList.elementAt(middle)).getPriority(layout[0]);
                    if (key == midKey) {
                        min = middle;
                        break;
                    }
                    if (key > midKey) {
                        min = middle;
                    } else {
                        limit = middle;
                    }
                    middle = (min + limit) / 2;
                }
                drawList.insertElementAt(actor, min + 1);
                return true;
            } else {
                drawList.insertElementAt(actor, limit + 1);
            }
        }
        return true;
    }

    /**
     * True whenever status slot 0 holds anything but 4, the status in which tick hands keys to the
     * cursor and actors.
     */
    protected boolean isPlaying() {
        return packedCounter(0, 0, false) != 4;
    }

    /**
     * Creates an actor, with sprite kind tileKinds[0][value-1] and no saved-state array, for every
     * layer-1 value of 6..12. paintTiles skips those cells, so the actor is what draws them.
     */
    void spawnActors() {
        for (int col = 0; col < tileMap[0].length; ++col) {
            for (int row = 0; row < tileMap.length; ++row) {
                final int layer1 = getLayerValue(col, row, 1);
                if (layer1 >= 6 && layer1 <= 12) {
                    final Actor actor = new Actor(this, 0, 0);
                    final byte kind = tileKinds[0][layer1 - 1];
                    actor.init(col, row, (screen.frameData[kind]), screen.kindFlags[kind], 0, null);
                    actor.setMode(0, 0);
                    allActors.addElement(actor);
                }
            }
        }
    }

    /**
     * On failure, shows labelTexts[9] with the level number and goes idle. The previous level's
     * data is already cleared by then.
     */
    public boolean loadLevel(final int level) {
        if (!screen.loadLevel(level, this, true)) {
            final String[] args = new String[]{"" + level};
            this.screen.showMessage(this.screen.formatString(this.screen.labelTexts[9], args), (int[]) null);
            this.idle = true;
            return false;
        }
        // Entering a level higher than any before saves progress at once.
        currentLevel = level;
        if (currentLevel > bestLevel) {
            bestLevel = currentLevel;
            saveProgress();
        }
        // The cell size for the projection is layout[10] scaled by 24 over a per-mode base width;
        // example: mode 2 with layout[10]=44 gives 24. Other modes take width and height straight
        // from layout.
        switch (layout[0]) {
            case 5: {
                cellSize[0] = (cellSize[1] = layout[10]);
                break;
            }
            case 2: {
                cellSize[0] = (cellSize[1] = (byte) (layout[10] * 24 / 44));
                break;
            }
            case 3: {
                cellSize[0] = (cellSize[1] = (byte) (layout[10] * 24 / 42));
                break;
            }
            case 4: {
                cellSize[0] = (cellSize[1] = (byte) (layout[10] * 24 / 33));
                break;
            }
            default: {
                cellSize[0] = layout[10];
                cellSize[1] = layout[11];
                break;
            }
        }
        // Slot 2 records the active level for savedStateValue and command 8; zeroing registers[2]
        // clears both countdown timers.
        packedCounter(2, level, true);
        registers[2] = 0;
        final byte kind = tileKinds[1][0];
        allActors.removeAllElements();
        // On a first visit every saved slot starts at 1 and status 2 makes tick run trigger 0
        // before trigger 1; a revisit keeps the slots and uses status 1, which runs trigger 1
        // only.
        if (savedStates[level] == null) {
            savedStates[level] = new byte[this.scripts.length + 1];
            for (int i = 0; i < savedStates[level].length; ++i) {
                savedStates[level][i] = 1;
            }
            packedCounter(0, 2, true);
        } else {
            packedCounter(0, 1, true);
        }
        // -1 marks the target, hover and goal cells as unset.
        targetRow = -1;
        targetCol = -1;
        hoverRow = -1;
        hoverCol = -1;
        goalRow = -1;
        goalCol = -1;
        player.hasKey = false;
        player.moving = false;
        player.itemCount = 0;
        selectedActor = null;
        // Layers 2 and 3 place objects: layer-2 value 1 is the player start, which also takes the
        // cursor, and value 2 is the goal, whose column is stored one to its left. Every nonzero
        // cell also gets an Actor; a layer-2 value picks its sprite kind from tileKinds[1], and
        // the layer-3 value and this level's saved slots go to init.
        for (int row = 0; row < tileMap.length; ++row) {
            for (int col = 0; col < tileMap[row].length; ++col) {
                final int kindA = tileMap[row][col] >> layout[3] & layerMasks[2];
                final int kindB = tileMap[row][col] >> layout[4] & layerMasks[3];
                if (kindA > 0 || kindB > 0) {
                    if (kindA == 1) {
                        player.init(col, row, screen.frameData[kind], screen.kindFlags[kind], 0, null);
                        player.setMode(0, 0);
                        player.itemCount = 0;
                        cursorCol = col;
                        cursorRow = row;
                    }
                    final Actor actor = new Actor(this, 0, 0);
                    int flags = 0;
                    int[][] frames = null;
                    if (kindA > 0) {
                        if (kindA == 2) {
                            goalCol = col - 1;
                            goalRow = row;
                            goalActor = actor;
                        }
                        final byte k = tileKinds[1][kindA - 1];
                        flags = screen.kindFlags[k];
                        frames = this.screen.frameData[k];
                    }
                    actor.init(col, row, frames, flags, kindB, savedStates[level]);
                    allActors.addElement(actor);
                }
            }
        }
        spawnActors();
        if (goalActor != null) {
            goalActor.setMode(0, 0);
        }
        // Forced, so the visible range is recomputed even when the scroll offset is unchanged.
        centerCamera(this.player.pos[0], this.player.pos[1], false, true);
        return true;
    }

    /**
     * Builds the reflected CRC-32 table for polynomial 0xEDB88320: each entry is its index shifted
     * right eight times, XORing in the polynomial whenever the dropped bit is 1.
     */
    private static void buildCrcTable() {
        GameState.crcTable = new int[256];
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k) {
                if ((c & 0x1) == 0x1) {
                    c = (int) (0xEDB88320L ^ c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            GameState.crcTable[n] = c;
        }
    }

    /**
     * Limits value to [min,max]; the upper bound is applied last, so if min exceeds max the result
     * is max.
     */
    int clamp(int value, final int min, final int max) {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Starts a new game at level 0 with every saved level state, switch and register cleared,
     * status 4 and global trigger 0 run. Clearing idle is what lets tick run at all.
     */
    boolean resetGame() {
        currentLevel = 0;
        fallers = new Vector<>(5);
        solved = false;
        int i;
        for (i = 0; i < this.savedStates.length; ++i) {
            this.savedStates[i] = null;
        }
        for (i = 0; i < this.switchBits.length; ++i) {
            this.switchBits[i] = 0;
        }
        for (i = 0; i < this.registers.length; ++i) {
            this.registers[i] = 0;
        }
        this.player.reset();
        this.idle = false;
        this.packedCounter(0, 4, true);
        this.runTrigger(0, false);
        return true;
    }

    /**
     * Returns null when the move may go ahead, and returns mover when the target cell stops it.
     * Layer 2 above 1 always stops it.
     */
    Actor tryStep(final int col, final int row, final int dir, final Actor mover) {
        final int nc = col + DIRECTIONS[dir][0];
        final int nr = row + DIRECTIONS[dir][1];
        final int layer0 = getLayerValue(nc, nr, 0);
        final int layer1 = getLayerValue(nc, nr, 1);
        if (getLayerValue(nc, nr, 2) > 1) {
            return mover;
        }
        // Actor values 6..14 let the step go ahead without any pickup.
        if (layer1 >= 6 && layer1 <= 14) {
            return null;
        }
        // Layer-1 value 1 is picked up as the key: the cell is cleared, hasKey is set and the step
        // goes ahead.
        if (layer1 == 1) {
            setLayerValue(nc, nr, 1, 0);
            player.hasKey = true;
            playPushSound();
            return null;
        }
        // Value 15 is collected the same way and raises itemCount.
        if (layer1 == 15) {
            setLayerValue(nc, nr, 1, 0);
            ++player.itemCount;
            playPushSound();
            return null;
        }
        // Value 2 always blocks; with at least one item the player spends one to start a faller
        // there, which updateFallers later clears.
        if (layer1 == 2) {
            if (player.itemCount > 0) {
                addFaller(nc, nr);
                --player.itemCount;
                return mover;
            }
            return mover;
        } else {
            // Value 3 lets the step through. It records in targetCol/targetRow the last value-3
            // cell, in row-major order, whose column and row both differ from the target cell's.
            if (layer1 == 3) {
                for (int r = 0; r < tileMap.length; ++r) {
                    for (int c = 0; c < tileMap[r].length; ++c) {
                        if (getLayerValue(c, r, 1) == 3 && c != nc && r != nr) {
                            targetCol = c;
                            targetRow = r;
                        }
                    }
                }
                return null;
            }
            // Otherwise the step is allowed only onto layer-0 value 1.
            if (layer0 == 1) {
                return null;
            }
            return mover;
        }
    }

    /**
     * Plays the move sound at gain 240 when sound is on; the three play methods differ only in
     * which Sound they use, and each skips playing while getState() is 0.
     */
    void playMoveSound() {
        if (!soundOn) {
            return;
        }
        if (moveSound.getState() == 0) {
            return;
        }
        moveSound.setGain(240);
        moveSound.play(1);
    }

    void playPushSound() {
        if (!soundOn) {
            return;
        }
        if (pushSound.getState() == 0) {
            return;
        }
        pushSound.setGain(240);
        pushSound.play(1);
    }

    void playTryAgainSound() {
        if (!soundOn) {
            return;
        }
        if (tryAgainSound.getState() == 0) {
            return;
        }
        tryAgainSound.setGain(240);
        tryAgainSound.play(1);
    }

    /**
     * Turns a pixel position back into a column (out[0]) and row (out[1]) by solving
     * computeCellPos's linear map. Each numerator is a cross product of the point with a step
     * vector, and both are divided by layout[6]*layout[8]+layout[7]*layout[9]. With clamp, a
     * negative numerator gives -1, marking points beyond the map's near edges. Without clamp, the
     * numerator is first multiplied by the cell size, so the result is in cell-size units.
     */
    short[] computeScreenPos(int sx, final int sy, short[] out, final boolean clamp) {
        if (out == null) {
            out = cameraState;
        }
        int se = layout[7] * sx + layout[6] * sy - cameraState[10] * layout[7] * layout[6];
        if (!clamp) {
            se *= cellSize[1];
        }
        if (se < 0 && clamp) {
            out[1] = -1;
        } else {
            out[1] = (short) (se / (layout[7] * layout[9] + layout[6] * layout[8]));
        }
        // Removes projection 5's extra half-cell x offset from computeCellPos before solving for
        // the column.
        if (layout[0] == 5) {
            sx -= layout[10] >> 1;
        }
        se = layout[8] * sx - layout[9] * sy + layout[9] * layout[7] * cameraState[10];
        if (!clamp) {
            se *= cellSize[0];
        }
        if (se < 0 && clamp) {
            out[0] = -1;
        } else {
            out[0] = (short) (se / (layout[6] * layout[8] + layout[9] * layout[7]));
        }
        return out;
    }

    /**
     * From the button, the exit trigger 3 of the global and level scripts and of the actors runs
     * only if the player confirms text 7. The screen then resets the game state whether or not
     * they confirmed.
     */
    boolean enterLevel(final boolean viaButton) {
        if (viaButton) {
            if (screen.askConfirm(screen.getText(7, -1))) {
                runTrigger(3, false);
                runTrigger(3, true);
                advanceActors(3, 0);
            }
        }
        screen.resetGameState(this);
        return true;
    }

    /**
     * Advances one frame and returns true only while idle. Status 5 returns false before the
     * timers and redraw run.
     */
    boolean tick(final int key) {
        if (idle) {
            return true;
        }
        updateFallers();
        // registers[0] is the tick counter that paintTiles passes to drawTileSprite for animation.
        ++registers[0];
        final int state = packedCounter(0, 0, false);
        // A pending reload from loadProgress or script command 1 ends with a fade out and in, and
        // keys pressed meanwhile are dropped.
        if (loading) {
            screen.fadeScreen(-1);
            loading = false;
            screen.fadeScreen(1);
            screen.resetInput();
        }
        // States 2 and 1 fall through into state 3.
        switch (state) {
            // Status 2 (first visit) runs level trigger 0 and then status 1's work (any entry):
            // trigger 1 plus a request for a draw-list rebuild and repaint. Both end in status 3,
            // which sets status 4.
            case 2:
                runTrigger(0, true);
                advanceActors(0, 0);
            case 1:
                runTrigger(1, true);
                advanceActors(1, 0);
                redrawFlags |= 3;
            case 3: {
                packedCounter(0, 4, true);
                break;
            }
            // Status 4 is play: the cursor takes the key first, and the player and actors get what
            // handleKey returns, 0 when it used the key.
            case 4: {
                final int filtered = handleKey(key);
                player.advance(-1, filtered);
                advanceActors(-1, filtered);
                break;
            }
            case 5: {
                return false;
            }
        }
        int state2;
        // Slots 4 and 5 count down by one per tick while positive and fire trigger 8 on reaching
        // 0: the global script for slot 4, the level script for slot 5, matching how command 2
        // sets them. Example: slot 5 set to 30 fires on the 30th tick after.
        for (int i = 4; i <= 5; ++i) {
            state2 = packedCounter(i, 0, false);
            if (state2 > 0) {
                --state2;
                packedCounter(i, state2, true);
                if (state2 <= 0) {
                    runTrigger(8, i == 5);
                }
            }
        }
        if (redrawFlags != 0) {
            // Bit 1 rebuilds drawList from scratch, player first, so visibility and priority
            // changes take effect.
            if ((redrawFlags & 0x2) != 0x0) {
                drawList.removeAllElements();
                insertSorted(player);
                for (int i = 0; i < allActors.size(); ++i) {
                    insertSorted((Actor) allActors.elementAt(i));
                }
            }
            screen.repaintNow();
        }
        return false;
    }

    /**
     * Passes the trigger and key to each actor in order and stops at the first whose advance
     * returns true, so later actors miss that call.
     */
    private void advanceActors(final int trigger, final int key) {
        for (int i = 0; i < allActors.size(); ++i) {
            if (((Actor) allActors.elementAt(i)).advance(trigger, key)) {
                return;
            }
        }
    }

    /**
     * Writes the sound flag and best level as one record after deleting the whole store, so it is
     * the record loadProgress finds first. A failed delete, such as when no store exists yet, is
     * printed and the write still goes ahead.
     */
    boolean saveProgress() {
        boolean result = false;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        try {
            try {
                dos.writeBoolean(soundOn);
                dos.writeInt(bestLevel);
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            dos.close();
            final byte[] data = bos.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return result;
    }

    /**
     * Scrolls so the point (pixels, or a cell when fromCell) sits at the view centre, clamped to
     * the map, then recomputes the visible cell range. Returns false without touching the range
     * when the offset is unchanged and forceUpdate is off.
     */
    boolean centerCamera(int posX, int posY, final boolean fromCell, final boolean forceUpdate) {
        if (fromCell) {
            computeCellPos(posX, posY, this.cameraState);
            posX = this.cameraState[0];
            posY = this.cameraState[1];
        }
        final short oldX = this.cameraState[6];
        final short oldY = this.cameraState[7];
        // The offset may not exceed the view's left edge, then may not leave the right edge past
        // the map width cameraState[8]; on a map narrower than the view the second rule wins.
        // Example: view 0..176 and x=40 give 88-40=48, clamped to 0.
        cameraState[6] = (short) ((viewBounds[2] + viewBounds[0] >> 1) - posX);
        if (cameraState[6] > viewBounds[0]) {
            cameraState[6] = viewBounds[0];
        }
        if (this.viewBounds[2] - this.cameraState[6] > this.cameraState[8]) {
            this.cameraState[6] = (short) (this.viewBounds[2] - this.cameraState[8]);
        }
        cameraState[7] = (short) ((viewBounds[3] + viewBounds[1] >> 1) - posY);
        if (cameraState[7] > this.viewBounds[1]) {
            this.cameraState[7] = viewBounds[1];
        }
        if (this.viewBounds[3] - this.cameraState[7] > this.cameraState[9]) {
            this.cameraState[7] = (short) (this.viewBounds[3] - this.cameraState[9]);
        }
        if (!forceUpdate) {
            if (oldX == this.cameraState[6] && oldY == this.cameraState[7]) {
                return false;
            }
        }
        // Grid projections divide the scrolled view edges by the cell size, rounding the far edge
        // up, then clamp to the map; the others scan every cell and cull in the paint loops.
        // Example: offset -50, view 0..176, width 24 give columns 50/24=2 up to (226+23)/24=10.
        if (layout[0] < 2) {
            this.cameraState[2] = (short) ((this.viewBounds[0] - this.cameraState[6]) / layout[10]);
            this.cameraState[4] = (short) ((this.viewBounds[2] - this.cameraState[6] + layout[10] - 1) / layout[10]);
            this.cameraState[3] = (short) ((this.viewBounds[1] - this.cameraState[7]) / layout[11]);
            this.cameraState[5] = (short) ((this.viewBounds[3] - this.cameraState[7] + layout[11] - 1) / layout[11]);
            if (this.cameraState[2] < 0) {
                this.cameraState[2] = 0;
            }
            if (this.cameraState[3] < 0) {
                this.cameraState[3] = 0;
            }
            if (this.cameraState[5] > this.cameraState[11]) {
                this.cameraState[5] = this.cameraState[11];
            }
            if (this.cameraState[4] > this.cameraState[10]) {
                this.cameraState[4] = this.cameraState[10];
            }
        } else {
            this.cameraState[3] = 0;
            this.cameraState[2] = 0;
            this.cameraState[4] = this.cameraState[10];
            this.cameraState[5] = this.cameraState[11];
        }
        // Bit 0 tells tick the view changed and needs a repaint.
        this.redrawFlags = (byte) (this.redrawFlags | 0x1);
        return true;
    }

    /**
     * Writes one packed layer of a cell, masking the value to the layer's width so neighbouring
     * layers keep their bits. Returns false for a bad layer, a zero mask or an off-map cell.
     * Example: mask 0xF at shift 4 with value 0x12 stores 2 in bits 4..7.
     */
    boolean setLayerValue(final int col, final int row, final int layer, int value) {
        if (layer < 0 || layer > 4) {
            return false;
        }
        final int mask = layerMasks[layer];
        if (mask == 0) {
            return false;
        }
        final byte shift = layout[layer + 1];
        if (col < 0 || row < 0 || row >= tileMap.length || col >= tileMap[row].length) {
            return false;
        }
        value &= mask;
        tileMap[row][col] &= ~(mask << shift);
        tileMap[row][col] |= value << shift;
        return true;
    }

    // Data length is read at offset 36, data starts at 41 and is followed by a CRC over type and data.
    public static byte[] embedKey(final byte[] original, final int key) {
        final byte len = original[36];
        final byte[] out = new byte[original.length];
        final int off = 41;
        // Entries are three bytes each, so a length that is not a multiple of 3 returns null.
        if (len % 3 != 0) {
            return null;
        }
        int pos = 0;
        final byte[] k = new byte[3];
        // The key's high, middle and low bytes are ORed into the first, second and third byte of
        // every entry, so bits are only ever added; example: key 0x000080 sets bit 7 of each
        // entry's third byte.
        k[0] = (byte) (key >> 16 & 0xFF);
        k[1] = (byte) (key >> 8 & 0xFF);
        k[2] = (byte) (key & 0xFF);
        System.arraycopy(original, 0, out, 0, out.length);
        for (int i = 0; i < len; ++i) {
            out[i + off] |= k[i % 3];
        }
        // The CRC covers the four type bytes before the data and the data itself, and is stored
        // big-endian right after the data.
        final int crc = crc32Complement(out, off - 4, 4 + len);
        out[off + len] = (byte) (crc >> 24 & 0xFF);
        out[off + len + 1] = (byte) (crc >> 16 & 0xFF);
        out[off + len + 2] = (byte) (crc >> 8 & 0xFF);
        out[off + len + 3] = (byte) (crc & 0xFF);
        return out;
    }

    /**
     * Copies the chunk, overwrites entry index with val's three low bytes in big-endian order and
     * recomputes the CRC; example: index 2 writes bytes 47, 48 and 49.
     */
    public static byte[] writeEntry(final byte[] original, final int index, final int val) {
        final byte len = original[36];
        final byte[] out = new byte[original.length];
        final int off = 41;
        System.arraycopy(original, 0, out, 0, out.length);
        out[off + index * 3] = (byte) (val >> 16 & 0xFF);
        out[off + index * 3 + 1] = (byte) (val >> 8 & 0xFF);
        out[off + index * 3 + 2] = (byte) (val & 0xFF);
        final int crc = crc32Complement(out, off - 4, 4 + len);
        out[off + len] = (byte) (crc >> 24 & 0xFF);
        out[off + len + 1] = (byte) (crc >> 16 & 0xFF);
        out[off + len + 2] = (byte) (crc >> 8 & 0xFF);
        out[off + len + 3] = (byte) (crc & 0xFF);
        return out;
    }

    /**
     * Builds a chunk whose data is newData, keeping the bytes before offset 41 and everything
     * after the old data; returns null unless both lengths are multiples of 3.
     */
    public static byte[] replacePayload(final byte[] original, final byte[] newData) {
        final byte oldLen = original[36];
        // The size changes by the difference in data lengths; example: old 6 and new 9 make the
        // copy 3 bytes longer.
        final byte[] out = new byte[original.length - oldLen + newData.length];
        final int off = 41;
        if (oldLen % 3 != 0) {
            return null;
        }
        final int count = oldLen / 3;
        if (newData.length % 3 != 0) {
            return null;
        }
        System.arraycopy(original, 0, out, 0, off);
        out[36] = (byte) newData.length;
        System.arraycopy(newData, 0, out, off, newData.length);
        // The tail copied after the new data starts with the old CRC, which the following lines
        // overwrite.
        System.arraycopy(original, off + oldLen, out, off + newData.length, original.length - oldLen - off);
        final int crc = crc32Complement(out, off - 4, 4 + newData.length);
        out[off + newData.length] = (byte) (crc >> 24 & 0xFF);
        out[off + newData.length + 1] = (byte) (crc >> 16 & 0xFF);
        out[off + newData.length + 2] = (byte) (crc >> 8 & 0xFF);
        out[off + newData.length + 3] = (byte) (crc & 0xFF);
        return out;
    }

    // Each script word: trigger in bits 28-31, condition in 24-27, command in 20-23, arguments below.
    boolean runScript(final int[] script, final int trigger, final int ctx0, final int ctx1, final String[] texts, final Actor caller) {
        // A ctx0 of 7 is what savedStateValue returns for a level without saved state, and then no
        // command runs.
        if (script == null || ctx0 == 7) {
            return false;
        }
        boolean refreshed = false;
        for (int i = 0; i < script.length; ++i) {
            // Only words whose top four bits equal trigger run, in array order.
            if (((script[i] >> 28 & 0xF) == trigger)) {
                // A zero condition always matches; otherwise bit 27 picks ctx1 or ctx0, and that
                // value must equal the low three bits. Example: 0xA in bits 24..27 compares ctx1
                // with 2.
                final int mode = (script[i] >> 24 & 0x7);
                if (mode != 0) {
                    final int condVal = (((script[i] >> 27 & 0x1) != 0) ? ctx1 : ctx0);
                    if (mode != condVal) {
                        continue;
                    }
                }
                // A trigger-4 word first restores the player's mode from stats[9] and drops input,
                // and makes the call return true.
                if (trigger == 4) {
                    player.setMode(player.stats[9], 0);
                    screen.resetInput();
                    refreshed = true;
                }
                switch (script[i] >> 20 & 0xF) {
                    case 0: {
                        // Command 0 shows text x line by line; a leading '@' anchors a line to the
                        // caller's last frame and '^' to the player's, with the marker removed,
                        // while '@' without a caller is shown as is.
                        final int x = script[i] >> 10 & 0xFF;
                        final String[] lines = screen.splitLines(texts[x]);
                        for (int j = 0; j < lines.length; ++j) {
                            int[] pos = null;
                            switch (lines[j].charAt(0)) {
                                case '@': {
                                    if (caller == null) {
                                        break;
                                    }
                                    pos = caller.getLastFrame();
                                    lines[j] = lines[j].substring(1);
                                    break;
                                }
                                case '^': {
                                    pos = player.getLastFrame();
                                    lines[j] = lines[j].substring(1);
                                    break;
                                }
                            }
                            screen.showMessage(lines[j], pos);
                        }
                        break;
                    }
                    case 1: {
                        // Command 1 runs the exit trigger, reloads the current level with loading
                        // set, rebuilds the draw list and returns at once, so no later word of
                        // this script runs after the reload.
                        final int levelId = this.currentLevel;
                        final int packed = script[i] >> 7 & 0x1F;
                        final int dstCol = script[i] >> 2 & 0x1F;
                        final int dstRow = script[i] & 0x3;
                        runTrigger(3, true);
                        this.advanceActors(3, 0);
                        this.loading = true;
                        this.loadLevel(levelId);
                        this.drawList.removeAllElements();
                        this.insertSorted(this.player);
                        for (int k = 0; k < this.allActors.size(); ++k) {
                            this.insertSorted((Actor) this.allActors.elementAt(k));
                        }
                        this.redrawFlags = 127;
                        return true;
                    }
                    case 2: {
                        // Command 2 sets a 20-bit timer: the caller's pos[2] when there is a
                        // caller, else slot 5 for the level script or slot 4 for any other, which
                        // tick counts down.
                        final int val = script[i] & 0xFFFFF;
                        if (caller != null) {
                            caller.pos[2] = (short) val;
                            break;
                        }
                        if (script == scripts[0]) {
                            packedCounter(5, val, true);
                            break;
                        }
                        packedCounter(4, val, true);
                        break;
                    }
                    case 3: {
                        // Command 3 runs only while bestLevel is not above currentLevel; it moves
                        // the cursor and camera to the encoded cell and shows text x from the low
                        // four bits.
                        if (bestLevel > currentLevel) {
                            break;
                        }
                        cursorCol = ((script[i] >> 12 & 0xFF) - 1);
                        cursorRow = (script[i] >> 4 & 0xFF);
                        final int x = script[i] & 0xF;
                        centerCamera(cursorCol, cursorRow, true, false);
                        for (int k = 0; k < allActors.size(); ++k) {
                            insertSorted((Actor) allActors.elementAt(k));
                        }
                        final String[] lines = screen.splitLines(texts[x]);
                        for (int j = 0; j < lines.length; ++j) {
                            int[] pos = null;
                            switch (lines[j].charAt(0)) {
                                case '@': {
                                    if (caller == null) {
                                        break;
                                    }
                                    pos = caller.getLastFrame();
                                    lines[j] = lines[j].substring(1);
                                    break;
                                }
                                case '^': {
                                    pos = player.getLastFrame();
                                    lines[j] = lines[j].substring(1);
                                    break;
                                }
                            }
                            screen.showMessage(lines[j], pos);
                        }
                        break;
                    }
                    case 4: {
                        // Command 4 writes fixed values into three player stats.
                        player.stats[7] = 4;
                        player.stats[6] = 0;
                        player.stats[10] = 4;
                        break;
                    }
                    case 5: {
                        // Command 5 needs a caller; the 8-bit y field is offset by -25, giving
                        // -25..230, and the low three bits set the caller's mode.
                        if (caller != null) {
                            final int x = script[i] >> 12 & 0xFF;
                            final int y = (script[i] >> 8 & 0xFF) - 25;
                            caller.setTimer(x, y, player.stats[5]);
                            caller.setMode(script[i] & 0x7, 0);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        // Command 6 reads a 10-bit x and a y offset by -500, giving -500..523, and
                        // calls player.canAct with true as its last argument.
                        final int x = script[i] >> 10 & 0x3FF;
                        final int y = (script[i] & 0x3FF) - 500;
                        player.canAct(x, y, true);
                        break;
                    }
                    case 7: {
                        // Command 7 passes a 6-bit x and a 10-bit y to player.onPress.
                        final int x = script[i] >> 14 & 0x3F;
                        final int y = script[i] & 0x3FF;
                        player.onPress(x, y);
                        break;
                    }
                    case 8: {
                        // Command 8 stores a 5-bit value above 0 into a slot of an already visited
                        // level. On the active level, actors whose stats[8] equals the slot get
                        // stats[7] = -1, whether or not anything was stored.
                        final int activeLevel = packedCounter(2, 0, false);
                        final int level = script[i] >> 10 & 0xFF;
                        final int slot = script[i] & 0x1F;
                        final int value = script[i] >> 5 & 0x1F;
                        if (savedStates[level] != null) {
                            if (value > 0) {
                                this.savedStates[level][slot] = (byte) value;
                            }
                            if (level == activeLevel) {
                                for (int k = 0; k < this.allActors.size(); ++k) {
                                    final Actor na = (Actor) allActors.elementAt(k);
                                    if (na.stats[8] == slot) {
                                        na.stats[7] = -1;
                                    }
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 14: {
                        // Command 14 writes a 7-bit value into one layer of the cell with the
                        // given 5-bit column and row.
                        final int col2 = script[i] >> 15 & 0x1F;
                        final int row2 = script[i] >> 10 & 0x1F;
                        final int layer2 = script[i] >> 7 & 0x7;
                        final int y = script[i] & 0x7F;
                        setLayerValue(col2, row2, layer2, y);
                        break;
                    }
                    case 10: {
                        // Command 10 sets or clears one of 1024 switches; example: index 37 is bit
                        // 5 of word 1.
                        final int index = script[i] >> 1 & 0x3FF;
                        final int value = script[i] & 0x1;
                        final int word = index / 32;
                        final int bit = index % 32;
                        this.switchBits[word] &= ~(1 << bit);
                        this.switchBits[word] |= value << bit;
                        break;
                    }
                    case 11: {
                        // Command 11 asks a yes/no question with text stat0. If a nonzero low byte
                        // fails the player.canAct check, the question is skipped and trigger 10
                        // runs; otherwise declining runs trigger 10 and accepting runs trigger 9,
                        // on this same script.
                        final int stat0 = script[i] >> 14 & 0x3F;
                        final int stat1 = script[i] >> 8 & 0x3F;
                        final int minEnergy = script[i] & 0xFF;
                        if (minEnergy > 0 && !player.canAct(stat1, -minEnergy, false) || !screen.askConfirm(texts[stat0])) {
                            runScript(script, 10, ctx0, ctx1, texts, caller);
                            break;
                        }
                        runScript(script, 9, ctx0, ctx1, texts, caller);
                        break;
                    }
                    case 12: {
                        // Command 12 offers a menu whose prompt is the first line of text stat0
                        // and whose options are the rest. A non-negative answer reruns the script
                        // under trigger 11 with the answer as both contexts, so condition fields
                        // pick the branch. A single line, a refused canAct check or a negative
                        // answer does nothing.
                        final int stat0 = script[i] >> 14 & 0x3F;
                        final int stat1 = script[i] >> 8 & 0x3F;
                        final int minEnergy = script[i] & 0xFF;
                        if (minEnergy > 0 && !player.canAct(stat1, minEnergy, false)) {
                            break;
                        }
                        final String[] subLines = screen.splitLines(texts[stat0]);
                        if (subLines.length > 1) {
                            final String prompt = subLines[0];
                            final String[] opts = new String[subLines.length - 1];
                            for (int k = 0; k < opts.length; ++k) {
                                opts[k] = subLines[k + 1];
                            }
                            final int answer = screen.askChoice(prompt, opts);
                            if (answer >= 0) {
                                runScript(script, 11, answer, answer, texts, caller);
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                    case 13: {
                        // Command 13 moves the player to a 6-bit cell and sets its pixel position
                        // through computeCellPos without moving the camera.
                        final byte cx = (byte) (script[i] >> 10 & 0x3F);
                        final byte cy = (byte) (script[i] >> 4 & 0x3F);
                        player.stats[0] = cx;
                        player.stats[1] = cy;
                        computeCellPos(cx, cy, player.pos);
                        break;
                    }
                }
            }
        }
        return refreshed;
    }

    /**
     * Without levelScript, runs the global script from screen.globalScript with labelTexts.
     * Otherwise runs the level's scripts[0], with slot 0 of the active level's saved states as
     * ctx0. Either way the context is packed slot 1.
     */
    private void runTrigger(final int trigger, final boolean levelScript) {
        final int packed = packedCounter(1, 0, false);
        if (!levelScript) {
            runScript(screen.globalScript, trigger, packed, packed, screen.labelTexts, null);
        } else if (scripts != null) {
            // A level loaded without scripts runs nothing here.
            runScript(scripts[0], trigger, savedStateValue(-1, 0, 0, false), packed, labelStrings[0], null);
        }
    }

    /**
     * Table-driven CRC-32 starting from all ones, without the final inversion that crc32Complement
     * applies; the 0xFF mask removes the sign extension of negative bytes.
     */
    private static int crc32(final byte[] data, final int start, final int length) {
        int crc = -1;
        if (GameState.crcTable == null) {
            buildCrcTable();
        }
        for (int i = start; i < length + start; ++i) {
            crc = GameState.crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
        }
        return crc;
    }

    /**
     * Sets the cell's layer 3 to 1 (frame 1, high nibble 0) and queues the cell; updateFallers
     * clears it once paintTiles has written 3 into the high nibble. fallers must already exist,
     * which resetGame sees to.
     */
    void addFaller(final int col, final int row) {
        setLayerValue(col, row, 3, 1);
        final Fall fall = new Fall(col, row);
        fallers.addElement(fall);
    }

    /**
     * A cell being cleared by updateFallers; done is set just before the entry is removed.
     */
    class Fall {
        public boolean done;
        public int col;
        public int row;

        public Fall(final int col, final int row) {
            this.col = col;
            this.row = row;
            done = false;
        }
    }

}
