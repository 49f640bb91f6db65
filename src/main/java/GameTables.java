/*
 * Holds the game's static lookup tables and the helpers that read them: skill values and damage
 * formulas keyed by a type id, loot rolls from spawnRules into an Item, quest progress flags,
 * counters and hint text, plus random rolls, bounds tests, outlined text and sprite drawing. Each
 * skill accessor passes the type id through toIndex before indexing stats or descriptions, so they
 * all share that mapping. Loot and chance helpers draw on randomInt and rollChance, which build a
 * fresh Random on every call. Sprite drawing needs loadItemData to have filled itemData and
 * mapObjects first; drawObjectFrames then picks a frame from Midlet.frameDurations and draws each
 * part through drawImageRegion, which turns a stored flip code into a drawRegion transform. Many
 * tables are public and not final, so quest, counter and skill state is changed in place and seen
 * by every caller.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the class is used only as a shared table holder and is
 * never instantiated for state.
 */
public final class GameTables implements Fonts{

   
    public static final long[] imageOffsets = {0L, 13041L, 15753L, 22831L, 29300L, 31210L, 37839L, 40482L, 49441L, 50013L, 50899L, 53302L, 55037L, 56893L, 58849L, 59198L, 59901L, 60041L, 61877L};

    public static int[] spriteIds = {13408, 75976, 76294, 77352, 77582, 77624, 77854, 77896,
                                      78126, 78158, 78384, 78426, 78752, 78882, 79208, 79360,
                                      79650, 79846, 80136, 80558, 80884, 80998, 81288, 81726,
                                      82016, 82454};

    public static int[] textOffsets = {20, 4555, 6, 4978, 2, 5061, 1, 5063, 1, 5065, 15, 8912, 1, 8914, 1, 8916, 1, 8918, 2, 9532, 1, 9534, 0, 0};

    public static short[] levelTable = {18, 13, 14, 14, 10, 15, 12, 8, 11, 16, 18, 9, 11, 17, 5, 6, 3, 4};

    public static short[] costTable = {20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 25};

    public static short[] weights = {27, 20, 20, 20, 20, 22, 22, 20, 22, 20, 27, 20, 20, 22, 22, 22, 20, 22, 27, 20, 22, 22, 20, 20, 22, 22, 20, 22};

    public static short[] rates = {20, 20, 20, 22, 22, 20, 22, 22, 22, 20, 22, 20, 22, 22, 20, 20, 22};

    public static short[] heights = {21, 21, 20, 21, 21, 22, 21, 22, 22, 21, 21, 21, 21,
                                      22, 21, 22, 21, 21, 22, 22, 21, 21, 21, 21, 21, 21,
                                      22, 22, 21};

    public static short[] ranks = {4, 3, 6, 17, 8, 9, 10, 14};

    public static short[] tiers = {22, 21, 21, 21, 22, 22, 21, 21, 22, 21, 22, 21, 22, 21};

    public static short[] durations = {21, 24, 22, 21, 24, 22, 21, 24, 22, 21, 24, 22,
                                        21, 21, 24, 22, 24, 21};

    public static short[] skillLevels = {28, 28, 29, 29, 22, 28, 28, 21, 21, 24, 24, 24,
                                          22, 21, 21, 22, 26, 28, 28, 21, 24, 22, 24, 28,
                                          28, 28, 28, 28, 28, 21, 22, 24, 21, 24, 22, 28,
                                          28, 21, 28, 28, 28, 24, 21};

    public static short[] categories = {19};

    public static short[] counts = {21, 21, 21, 21, 24, 23, 23, 24, 24, 28, 28, 24, 24,
                                     21, 21, 24, 24, 24, 23, 28, 23, 28, 29, 29, 29, 29,
                                     28, 21, 24, 24, 23, 24, 28, 28, 28, 28, 28, 21, 24,
                                     23, 24, 23};

    public static short[] bonuses = {23, 25, 23, 23, 24, 24, 24, 24, 24, 23, 24, 24, 24, 23,
                                      24, 23, 24, 24, 24, 24, 24, 29, 29, 24, 24, 24, 23,
                                      24, 23, 24, 24, 23, 23, 23, 29, 29};

    public static short[][] statBase = {{48, 40, 64, 64, 264, 312, 2, 352, 416}, {48, 40, 64, 64, 264, 312, 2, 352, 416}, {88, 104, 64, 64, 264, 312, 3, 352, 416}, {88, 104, 64, 64, 264, 312, 3, 352, 416}, {52, 44, 64, 64, 264, 312, 3, 352, 416}, {50, 48, 64, 64, 264, 312, 5, 352, 416}, {66, 70, 64, 64, 264, 312, 4, 352, 416}, {48, 40, 64, 64, 264, 312, 3, 352, 416}, {48, 40, 64, 64, 264, 312, 3, 352, 416}, {48, 40, 64, 64, 264, 312, 3, 352, 416}};

    public static final String[][] itemLabels = {{"\u8fd1\u536b 1-4 1", "\u957f\u67aa 7-12 1", "\u94c1\u9a91 15-20 2"}, {"\u91cd\u7532 24-29 3", "\u9a6f\u864e 34-39 3"}, {"\u5f13\u5175 1-5 1", "\u5f29\u5175 9-14 1", "\u957f\u5f13 17-22 2"}, {"\u98de\u5c04 26-30 3", "\u5de8\u65a7 34-39 4"}, {"\u86ee\u5175 1-5 4", "Beast 8-13 4", "\u94c1\u7532 17-22 4", "\u8c79\u9a91 25-30 4", "\u864e\u9a91 35-39 4"}, {"\u5f20\u988c 60-60 5"}, {"Yanming 45-45 5"}, {" 1-5 1"}, {" 1-5 1"}, {" 1-5 1"}};
    public static final short[][] modifiers = {new short[0], {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 80}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 80}, {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 100, 80}, {2, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 100, 80}, new short[0], {2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 100, 80}, {2, 1, 2, 0, 1, 0, 0, 0, 0, 0, 0, 100, 80}, {2, 1, 2, 0, 2, 0, 0, 0, 0, 0, 0, 100, 80}, {1, 1, 2, 1, 2, 0, 0, 0, 0, 0, 0, 100, 80}, {1, 1, 2, 1, 3, 0, 0, 0, 0, 0, 0, 100, 80}, {1, 1, 2, 1, 4, 0, 0, 0, 0, 0, 0, 100, 80}};
    public static final byte[][] actionIds = {{18, 19, 20, 21, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18}, {20, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, {4, 14, 22, 1, 2, 3}, new byte[0], new byte[0], {4, 5, 6, 7, 8, 9, 10, 11, 4, 3, 2, 6, 12, 11, 13, 14}, new byte[0], new byte[0], {6, 7, 1, 2}, {4, 1}, {26, 27, 28, 29, 1, 2, 3, 4}, {5, 25, 26, 38, 39, 1, 3, 4, 5, 6}};
    /**
     * Five values; reset() points dataBuffer at this same array and sizes flags to its length.
     */
    public static final byte[] keys = {49, 51, 55, 57, 42};
    /**
     * Null until reset() runs.
     */
    public static byte[] dataBuffer;
    public static int[] flags;
    /**
     * Strings come in pairs per skill slot: entry 2n is the name read by getName and entry 2n+1 is
     * the text read by getDescription. Rows are chosen through toIndex.
     */
    public static String[][] descriptions = {{"", "", "", "", "02 th\u00e1ng 2 sao b\u0103ng b\u1eaft",
            "K\u1ef9 n\u0103ng ho\u1ea1t \u0111\u1ed9ng, ch\u1eb3ng h\u1ea1n nh\u01b0 sao b\u0103ng v\u1ed9i v\u00e0ng nh\u01b0 k\u1ebb th\u00f9, c\u0103m gi\u1eadn t\u1edbi 40 \u0111i\u1ec3m, th\u1eddi gian l\u00e0m m\u00e1t c\u1ee7a 10 gi\u00e2y, \u0111\u00e1nh gi\u00e1 hi\u1ec7n h\u00e0nh c\u1ee7a N, N \u0111i\u1ec3m c\u1ee7a cu\u1ed9c t\u1ea5n c\u00f4ng.",
            "03 B\u0103ng tuy\u1ebft l\u00ea",
            "K\u1ef9 n\u0103ng ho\u1ea1t \u0111\u1ed9ng, m\u1ed9t k\u1ef9 n\u0103ng xoay m\u1ea1nh t\u1ea5n c\u00f4ng, c\u0103m gi\u1eadn ti\u00eau th\u1ee5 l\u00e0 80 \u0111i\u1ec3m, th\u1eddi gian l\u00e0m m\u00e1t l\u00e0 20 gi\u00e2y, \u0111\u00e1nh gi\u00e1 hi\u1ec7n t\u1ea1i c\u1ee7a N, N \u0111i\u1ec3m c\u1ee7a cu\u1ed9c t\u1ea5n c\u00f4ng.",
            "04 chi\u1ebfn d\u1ecbch r\u1ed3ng",
            "K\u1ef9 n\u0103ng ho\u1ea1t \u0111\u1ed9ng, g\u1eedi m\u1ed9t k\u1ebb th\u00f9 gi\u1ebft ng\u01b0\u1eddi m\u1ea1nh m\u1ebd ch\u1ed1ng xa, c\u0103m gi\u1eadn ti\u00eau th\u1ee5 c\u1ee7a 20 \u0111i\u1ec3m, l\u00e0m m\u00e1t th\u1eddi gian 5 gi\u00e2y, \u0111\u00e1nh gi\u00e1 hi\u1ec7n t\u1ea1i c\u1ee7a N, N \u0111i\u1ec3m c\u1ee7a cu\u1ed9c t\u1ea5n c\u00f4ng.",
            "05 chi\u1ebfn thu\u1eadt d\u0169ng s\u0129",
            "K\u1ef9 n\u0103ng th\u1ee5 \u0111\u1ed9ng c\u00f3 th\u1ec3 c\u1ea3i thi\u1ec7n t\u1ed1c \u0111\u1ed9 c\u1ee7a h\u1ecd \u0111ang ch\u1ea1y, c\u00e1c \u0111\u00e1nh gi\u00e1 hi\u1ec7n t\u1ea1i c\u1ee7a N, N \u0111i\u1ec3m ch\u1ea1y t\u0103ng t\u1ed1c \u0111\u1ed9",
            "06 thi\u1ec1n \u0111\u1ecbnh t\u00f3m t\u1eaft",
            "K\u1ef9 n\u0103ng th\u1ee5 \u0111\u1ed9ng c\u00f3 th\u1ec3 n\u00e2ng cao gi\u00e1 tr\u1ecb c\u1ee7a cu\u1ed9c s\u1ed1ng, nh\u1eefng \u0111\u00e1nh gi\u00e1 hi\u1ec7n t\u1ea1i c\u1ee7a N, N \u0111i\u1ec3m t\u0103ng trong cu\u1ed9c s\u1ed1ng.",
            "07 \u0111\u00f4 la th\u1ef1c",
            "Th\u1ee5 \u0111\u1ed9ng c\u00f3 th\u1ec3 c\u1ea3i thi\u1ec7n k\u1ef9 n\u0103ng ph\u00f2ng th\u1ee7, \u0111\u00e1nh gi\u00e1 hi\u1ec7n t\u1ea1i c\u1ee7a N, N \u0111i\u1ec3m \u0111\u1ec3 t\u0103ng qu\u1ed1c ph\u00f2ng.",
            "08 r\u1ed3ng phun l\u1eeda",
            "K\u1ef9 n\u0103ng th\u1ee5 \u0111\u1ed9ng c\u00f3 th\u1ec3 t\u0103ng c\u01b0\u1eddng kh\u1ea3 n\u0103ng truy c\u1eadp quan tr\u1ecdng, \u0111\u00e1nh gi\u00e1 hi\u1ec7n h\u00e0nh c\u1ee7a N, N l\u00e0m t\u0103ng kh\u1ea3 n\u0103ng hi\u1ec3u bi\u1ebft m\u1ed9t \u0111i\u1ec3m nh\u1ea5n."}};
    /**
     * Each row is {flag, value, formula inventoryScreen, mana cost, cooldown}, matching hasFlag, getValue,
     * getBaseValue, getManaCost and getCooldown.
     */
    public static short[][][] stats = {{{1, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {1, 1, 9, 40, 500}, {1, 1, 9, 80, 125}, {1, 1, 9, 20, 250}, {1, 1, 4, 0, 0}, {1, 1, 7, 0, 0}, {1, 1, 10, 0, 0}, {1, 1, 27, 0, 0}}};
    /**
     * getEffectClass returns column 0 and getEffectStat column 1 of the row picked by the caller's
     * index.
     */
    public static final short[][] pairs = {{0, 9}, {0, 10}, {0, 4}, {1, 7}, {1, 8}, {2, 28}, {2, 27}, {2, 17}, {2, 18}, {3, 29}, {3, 30}, {3, 31}, {3, 32}, {3, 33}, {3, 34}, {3, 35}, {3, 36}};
    /**
     * One entry per spawn index, each with three rows read by createLoot. Row 0 holds the fixed
     * effect, row 1 the optional pool and row 2 the extra pool. Every row is a run of triples
     * {effect id, low, high}, rolled as 1 + low + randomInt(high - low), so low is exclusive and
     * high inclusive. Rows 0 are empty from index 15 onward.
     */
    public static final short[][][] spawnRules = {{{0, 80, 80}, {3, 0, 100, 4, 0, 50}, {6, 0, 2, 12, 0, 50, 13, 0, 50, 14, 0, 50, 15, 0, 50, 16, 0, 50}}, {{0, 100, 100}, {3, 0, 150, 4, 0, 100}, {6, 0, 4, 12, 0, 60, 13, 0, 60, 14, 0, 60, 15, 0, 60, 16, 0, 60}}, {{0, 160, 160}, {3, 0, 200, 4, 0, 150}, {6, 0, 6, 12, 0, 80, 13, 0, 80, 14, 0, 80, 15, 0, 80, 16, 0, 80}}, {{0, 220, 220}, {3, 0, 300, 4, 0, 200}, {6, 0, 10, 12, 0, 100, 13, 0, 100, 14, 0, 100, 15, 0, 100, 16, 0, 100}}, {{0, 300, 300}, {3, 200, 300, 4, 150, 200}, {6, 5, 12, 12, 80, 100, 13, 80, 100, 14, 80, 100, 15, 80, 100, 16, 80, 100}}, {{1, 20, 20}, {3, 0, 100, 4, 0, 50}, {5, 0, 5, 6, 0, 1, 9, 0, 5, 10, 0, 5, 11, 0, 5}}, {{1, 60, 60}, {3, 0, 150, 4, 0, 100}, {5, 0, 10, 6, 0, 3, 9, 5, 10, 10, 5, 10, 11, 5, 10}}, {{1, 80, 80}, {3, 0, 200, 4, 0, 150}, {5, 0, 15, 6, 0, 4, 9, 11, 20, 10, 11, 20, 11, 11, 20}}, {{1, 100, 100}, {3, 0, 300, 4, 0, 200}, {5, 0, 20, 6, 0, 5, 9, 21, 40, 10, 21, 40, 11, 21, 40}}, {{1, 160, 160}, {3, 200, 300, 4, 150, 200}, {5, 10, 20, 6, 3, 5, 9, 30, 40, 10, 30, 40, 11, 30, 40}}, {{2, 0, 10}, {3, 0, 100, 4, 0, 50}, {5, 0, 5, 6, 0, 1, 9, 0, 5, 10, 0, 5, 11, 0, 5}}, {{2, 0, 20}, {3, 0, 150, 4, 0, 100}, {5, 0, 10, 6, 0, 3, 9, 5, 10, 10, 5, 10, 11, 5, 10}}, {{2, 0, 30}, {3, 0, 200, 4, 0, 150}, {5, 0, 15, 6, 0, 4, 9, 11, 20, 10, 11, 20, 11, 11, 20}}, {{2, 0, 40}, {3, 0, 300, 4, 0, 200}, {5, 0, 20, 6, 0, 5, 9, 21, 40, 10, 21, 40, 11, 21, 40}}, {{2, 30, 40}, {3, 200, 300, 4, 150, 200}, {5, 10, 20, 6, 2, 5, 9, 30, 40, 10, 30, 40, 11, 30, 40}}, {new short[0], {3, 0, 100, 4, 0, 50}, {5, 0, 5, 6, 0, 1, 7, 0, 10, 8, 0, 20, 9, 0, 5, 10, 0, 5, 11, 0, 5}}, {new short[0], {3, 0, 150, 4, 0, 100}, {5, 0, 10, 6, 0, 2, 7, 0, 20, 8, 0, 60, 9, 5, 10, 10, 5, 10, 11, 5, 10}}, {new short[0], {3, 0, 200, 4, 0, 150}, {5, 0, 15, 6, 0, 3, 7, 0, 40, 8, 0, 80, 9, 11, 20, 10, 11, 20, 11, 11, 20}}, {new short[0], {3, 0, 300, 4, 0, 200}, {5, 0, 20, 6, 0, 4, 7, 0, 60, 8, 0, 100, 9, 21, 40, 10, 21, 40, 11, 21, 40}}, {new short[0], {3, 200, 300, 4, 150, 200}, {5, 10, 20, 6, 3, 5, 7, 30, 60, 8, 70, 100, 9, 30, 40, 10, 30, 40, 11, 30, 40}}, {new short[0], {3, 0, 100, 4, 0, 50}, {5, 0, 5, 6, 0, 1, 7, 0, 10, 8, 0, 20, 9, 0, 5, 10, 0, 5, 11, 0, 5}}, {new short[0], {3, 0, 150, 4, 0, 100}, {5, 0, 10, 6, 0, 2, 7, 0, 20, 8, 0, 60, 9, 5, 10, 10, 5, 10, 11, 5, 10}}, {new short[0], {3, 0, 200, 4, 0, 150}, {5, 0, 15, 6, 0, 3, 7, 0, 40, 8, 0, 80, 9, 11, 20, 10, 11, 20, 11, 11, 20}}, {new short[0], {3, 0, 300, 4, 0, 200}, {5, 0, 20, 6, 0, 4, 7, 0, 60, 8, 0, 100, 9, 21, 40, 10, 21, 40, 11, 21, 40}}, {new short[0], {3, 200, 300, 4, 150, 200}, {5, 10, 20, 6, 3, 5, 7, 30, 60, 8, 70, 100, 9, 30, 40, 10, 30, 40, 11, 30, 40}}};
    /**
     * Read directly by getPrice; the caller's index must be below 25.
     */
    public static final int[] prices = {2000, 3200, 4800, 6000, 103, 1800, 2400, 3200, 4800, 108, 1200, 2200, 3200, 4000, 113, 2500, 3600, 4200, 5600, 6400, 2500, 3600, 4200, 5600, 123};
    /**
     * Name and description alternate: getItemName reads entry 2i and getItemDescription entry
     * 2i+1.
     */
    public static final String[] itemNames = {"Pear s\u00fang",
            "Sharp gi\u00e1o, sau khi nh\u1ea3y m\u00faa nh\u01b0 L\u1ec7 Hoa, r\u1ef1c r\u1ee1", "\u9006\u9cde\u67aa",
            "T\u00ean g\u1ecdi c\u1ee7a s\u00fang v\u1edbi m\u1ed9t barb, \u0111\u1ea7y quy\u1ec1n l\u1ef1c",
            "\u0110\u00f3ng tuy\u1ebft s\u00fang",
            "Th\u00f9ng tuy\u1ebft, t\u00ean c\u1ee7a c\u00e1c Antiaris s\u00fang Lesch", "Zi Ji",
            "H\u00ecnh d\u1ea1ng c\u1ee7a con r\u1ed3ng, m\u00e0u t\u00eda s\u1eabm \u00e1nh s\u00e1ng ch\u1ea3y Barrel v\u0169 kh\u00ed",
            "Ya Yun Gun",
            "V\u00f4 song hi\u1ec7n v\u1eadt, c\u00f3 ngh\u0129a l\u00e0 Haijiaotianya kh\u00f4ng c\u00f3 quy\u1ec1n.",
            "Chain mail", "Chu\u1ed7i \u00e1o gi\u00e1p c\u1ee7a h\u1ec7 th\u1ed1ng kh\u00f3a \u0111\u1ec3 ch\u01a1i.",
            "\u9ec4\u91d1\u7532",
            "Golden \u00e1o gi\u00e1p, ch\u1ee7 y\u1ebfu \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng b\u1edfi n\u1ed5i ti\u1ebfng.",
            "\u864e\u8d32\u7532",
            "Con h\u1ed5 tr\u1eafng qu\u00fd hi\u1ebfm v\u00e0 v\u00e0ng tr\u1ed9n l\u1eabn v\u1edbi nhau, r\u1ea5t qu\u00fd gi\u00e1.",
            "M\u1ed9t con s\u01b0 t\u1eed Tang", "R\u1ea5t h\u00f9ng \u00e1o gi\u00e1p, m\u1ea1nh ngo\u1ea1i l\u1ec7.",
            "Mixed ng\u00e0y gi\u00e1p", "M\u1ed9t kho t\u00e0ng v\u00f4 song, v\u00f4 c\u00f9ng r\u1ef1c r\u1ee1.",
            "Blast Boots", "Tr\u1ea3i qua nh\u01b0 gi\u00f3 l\u1edbn \u0111\u1eb7t kh\u1edfi \u0111\u1ed9ng.",
            "\u9f99\u9cde\u9774",
            "Dragonscale gi\u1ed1ng nh\u01b0 h\u00ecnh d\u1ea1ng nh\u01b0 kh\u1edfi \u0111\u1ed9ng.", "V\u00f4 Boots",
            "Th\u1ef1c hi\u1ec7n cho Tiancan Si, r\u1ea5t \u1ee7ng qu\u00fd b\u00e1u.",
            "Ti\u00ean kh\u1edfi \u0111\u1ed9ng",
            "Ng\u01b0\u1eddi ta n\u00f3i r\u1eb1ng, c\u0169ng nh\u01b0 t\u1ed1c \u0111\u1ed9 kh\u1edfi \u0111\u1ed9ng Tengyun Po",
            "Yan Long kh\u1edfi \u0111\u1ed9ng",
            "V\u00e0ng tr\u1ed9n l\u1eabn v\u1edbi v\u1ea3y r\u1ed3ng v\u00e0 l\u00e2u d\u00e0i c\u1ee7a kho t\u00e0ng kh\u1edfi \u0111\u1ed9ng t\u1ed1t nh\u1ea5t.",
            "\u9752\u7389\u7389\u4f69", "\u9752\u7389\u77f3\u5236\u6210\u7684\u7389\u4f69\u3002",
            "\u9ec4\u7389\u7389\u4f69", "Kh\u1ea3m ng\u1ecdc h\u1ed5 ph\u00e1ch.", "\u864e\u6674\u7389\u4f69",
            "\u0110\u00e1 qu\u00fd l\u00e0m b\u1eb1ng m\u1ed9t s\u1ee9c m\u1ea1nh tinh th\u1ea7n m\u1ea1nh m\u1ebd",
            "\u9f99\u6d8e\u7389\u4f69",
            "Huy\u1ec1n tho\u1ea1i c\u1ee7a n\u01b0\u1edbc b\u1ecdt v\u00e0o ng\u1ecdc r\u1ed3ng, bao g\u1ed3m c\u1ea3 s\u1ee9c m\u1ea1nh c\u1ee7a con r\u1ed3ng.",
            "\u9752\u9f99\u7470\u7389",
            "C\u00e1c Dragon Jade, m\u1ed9t trong nh\u1eefng hi\u1ec7n v\u1eadt v\u00f4 song.", "Jade Ring",
            "Jade nh\u1eabn th\u1ef1c hi\u1ec7n, r\u1ea5t hi\u1ebfm.", "T\u00edm v\u00f2ng",
            "Zijin m\u1ebb v\u00f2ng b\u1ea1c h\u1ed7n h\u1ee3p", "\u94bb\u77f3\u6212\u6307",
            "Kh\u1ea3m \u0111\u00e1 v\u00f2ng, r\u1ea5t hi\u1ebfm.", "\u94c2\u91d1\u6212\u6307",
            "\u0110\u01b0\u1ee3c l\u00e0m b\u1eb1ng b\u1ea1ch kim l\u00e0 v\u00f4 c\u00f9ng qu\u00fd gi\u00e1, r\u1ea5t hi\u1ebfm.",
            "\u00c1o gi\u00e1p MGT",
            "Thi\u1ebft l\u1eadp v\u1edbi b\u1ea3y lo\u1ea1i \u0111\u00e1 kh\u00e1c nhau v\u1edbi quy\u1ec1n h\u1ea1n th\u1ea7n b\u00ed"};
    public static final String[] effectNames = {"T\u0103ng s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng",
            "\u9632\u5fa1\u529b\u589e\u52a0", "\u901f\u5ea6\u529b\u589e\u52a0", "T\u0103ng cu\u1ed9c s\u1ed1ng",
            "Gia t\u0103ng n\u1ed9i l\u1ef1c", "\u95ea\u907f\u589e\u52a0", "Crit t\u0103ng",
            "Kh\u1ea3 n\u0103ng t\u0103ng", "\u8eab\u6cd5\u589e\u52a0", "Gi\u1ea3m l\u00e0m ch\u1eadm",
            "B\u1eb1ng c\u00e1ch ch\u00f3ng m\u1eb7t", "B\u1eb1ng c\u00e1ch \u0111\u1ea7u \u0111\u1ed9c",
            "\u0110\u1ec3 gia t\u0103ng thi\u1ec7t h\u1ea1i \u0111\u00e1 t\u1ea5n c\u00f4ng",
            "Ch\u1ea5t \u0111\u1ed9c h\u1ea1i t\u1ea5n c\u00f4ng t\u0103ng",
            "\u0110\u1ec3 gia t\u0103ng thi\u1ec7t h\u1ea1i \u0111\u00e1 t\u1ea5n c\u00f4ng",
            "Thi\u1ec7t h\u1ea1i ch\u00e1y t\u1ea5n c\u00f4ng gia t\u0103ng",
            "T\u0103ng m\u1ecf thi\u1ec7t h\u1ea1i t\u1ea5n c\u00f4ng"};
    /**
     * Mutable rows of three: column 0 is what getCounter returns and decrementCounter lowers,
     * column 1 is returned by getCounterLimit and column 2 by getCounterBonus.
     */
    public static int[][] counters = {{1, 5, 60}, {1, 5, 250}, {1, 5, 500}, {1, 6, 40}, {1, 6, 80}, {1, 6, 120}, {1, 9, 300}};
    /**
     * Seven entries, the same number as counters rows, read by getMaxValue with the same index.
     */
    public static final int[] maxValues = {100, 200, 500, 100, 200, 300, 5000};
    /**
     * Seven title/body pairs, read at 2i and 2i+1 by getHintTitle and getHintBody.
     */
    private static final String[] tooltips = {"\u91d1\u521b\u836f",
            "Th\u01b0\u1eddng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng \u0111\u1ea1i l\u00fd c\u1ea7m m\u00e1u, ph\u1ee5c h\u1ed3i c\u1ee7a cu\u1ed9c s\u1ed1ng 60",
            "Tr\u1edf l\u1ea1i nh\u1eefng ng\u00e0y c\u1ee7a Dan",
            "T\u1ed1t ch\u1ee9c n\u0103ng ch\u1eefa b\u1ec7nh c\u1ee7a y h\u1ecdc \u0111\u1ec3 ph\u1ee5c h\u1ed3i 250 \u0111i\u1ec3m c\u1ee7a cu\u1ed9c s\u1ed1ng",
            "Ch\u00edn chuy\u1ec3n Dan",
            "Ch\u1ee9c n\u0103ng l\u00e0m s\u1ed1ng l\u1ea1i c\u00e1c lo\u1ea1i thu\u1ed1c th\u1ea7n k\u1ef3, kh\u00f4i ph\u1ee5c l\u1ea1i cu\u1ed9c s\u1ed1ng c\u1ee7a 500 \u0111i\u1ec3m",
            "T\u1eadp trung, nh\u1ecf", "Thu h\u1ed3i 40 \u0111i\u1ec3m \u0111\u00e1ng c\u0103m gi\u1eadn",
            "Gi\u1ea3m th\u1eddi gian trong ph\u1ee5c h\u1ed3i",
            "Kh\u00f4i ph\u1ee5c 80 \u0111i\u1ec3m \u0111\u00e1ng c\u0103m gi\u1eadn.",
            "Gi\u1ea3m th\u1eddi gian ph\u1ee5c h\u1ed3i",
            "Thu h\u1ed3i 120 \u0111i\u1ec3m \u0111\u00e1ng c\u0103m gi\u1eadn.", "Dali Wan",
            "Th\u1ef1c hi\u1ec7n m\u1ed9t s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng ngay l\u1eadp t\u1ee9c t\u0103ng 300 \u0111i\u1ec3m"};
    public static final String[] flavorTexts = {"", "", "", "Cu\u1ed9c s\u1ed1ng c\u00f3 ti\u1ec1m n\u0103ng",
            "N\u1ed9i l\u1ef1c ti\u1ec1m n\u0103ng", "", "", "Ti\u1ec1m n\u0103ng s\u1ee9c m\u1ea1nh",
            "\u8eab\u6cd5\u6f5c\u8d28", "", "", "", "Pugong ti\u1ec1m n\u0103ng",
            "Ti\u1ec1m n\u0103ng \u0111\u1ed9c h\u1ea1i t\u1ea5n c\u00f4ng",
            "Khai th\u00e1c ti\u1ec1m n\u0103ng c\u1ee7a n\u01b0\u1edbc \u0111\u00e1",
            "Fire t\u1ea5n c\u00f4ng ti\u1ec1m n\u0103ng", "\u96f7\u653b\u6f5c\u8d28"};
    public static final String[] gemNames = {"Bin \u0111\u00e1", "", "\u8d64\u91d1\u77f3", "", "\u7fe1\u7fe0\u77f3", "",
            "\u9f99\u9cde\u77f3", "", "\u9ed1\u8000\u77f3", ""};
    public static final int[] typeIds = {3, 4, 7, 8, 12, 13, 14, 15, 16};
    public static final int[][] rangeTable = {{0, 10, 0, 500, 1, 20}, {10, 20, 500, 1500, 20, 40}, {20, 30, 1500, 3000, 40, 60}, {30, 40, 3000, 5000, 60, 80}, {40, 50, 5000, 10000, 80, 100}};
    public static short[][] itemData;
    public static short[][][][] mapObjects;
    public static int[] scriptIndex;
    /**
     * Six labels; createLoot only ever stores an element from 0 to 4, and the last entry is blank.
     */
    public static final String[] elementNames = {"(Kim)", "(M\u1ed9c)", "(Thu\u1ef7)", "(Ho\u1ea3)", "(Th\u1ed5)", ""};
    /**
     * Each row lists the four values from 0 to 4 other than its own row number, in a fixed order;
     * findIndex looks a value up within one row.
     */
    private static final byte[][] skillMap = {{1, 3, 2, 4}, {4, 0, 3, 2}, {3, 4, 1, 0}, {0, 2, 4, 1}, {2, 1, 0, 3}};
    public static byte lastRank = 0;
    public static byte lastTier = 0;
    public static boolean[] unlocked = {false, false, false, false, false, false, false, false};

    public static final String[][] questTexts = {{"Ph\u1ea7n c\u00f2n l\u1ea1i",
            "Ph\u1ea7n c\u00f2n l\u1ea1i tr\u01b0\u1edbc khi chi\u1ebfn tranh"},
            {"T\u00edn hi\u1ec7u ch\u00e1y", "D\u1ed1c \u0111\u1ebfn t\u00edn hi\u1ec7u ch\u00e1y s\u00e1ng 3"},
            {"L\u01b0u B\u1ecb \u0111\u00e3 tham gia",
            "Long b\u1ea3ng \u0111\u1ec3 \u0111\u00e1p \u1ee9ng v\u1edbi L\u01b0u B\u1ecb West Slope"},
            {"\u0110i m\u1ed9t m\u00ecnh Ch\u00faa C\u1ee9u Th\u1ebf",
            "Xiao Cao Qiying Nam \u0111\u1ec3 c\u1ee9u k\u1ebb ngu"},
            {"T\u1ea5n c\u00f4ng ch\u00ed m\u1ea1ng",
            "Cao Zhang trong qu\u00e2n \u0111\u1ed9i \u0111\u1ec3 di\u1ec7t c\u00e1c h\u00e0m"}};
    public static byte[] emptySlots = {-1, -1, -1};
    /**
     * One row of progress flags per quest, in the same order as questTexts; rows are written by
     * acceptQuest, completeQuest and claimReward.
     */
    public static byte[][] questStates = {{0, 0, 0, 1, 1}, {0, 0, 0, 1, 1}, {0, 0, 0, 1, 1}, {0, 0, 0, 1, 1}, {0, 0, 0, 1, 1}};
    public static final String[] mapNames = {"New tr\u01b0\u1eddng", "New Wild West", "Bowang Singapore", "New Wild Nam", "White River",
            "\u957f\u5742\u5761\u897f", "\u957f\u5742\u5761", "\u957f\u5742\u5761\u4e1c", "\u9a81\u9a91\u8425",
            "\u9a81\u9a91\u8425\u5357", "\u864e\u536b\u8425",
            "Cao Th\u00e1ng S\u00e1u trong Qu\u00e2n \u0111\u1ed9i"};
    /**
     * 91 rising values from 0 to 10000; getCumulative reads from the front and
     * getCumulativeFromEnd mirrors the index, so getCumulativeFromEnd(0) is 10000 and
     * getCumulativeFromEnd(90) is 0.
     */
    public static int[] percentiles = {0, 174, 348, 523, 697, 871, 1045, 1218, 1391, 1564, 1736, 1908, 2079, 2249, 2419, 2588, 2756, 2923, 3090, 3255, 3420, 3583, 3746, 3907, 4067, 4226, 4383, 4539, 4694, 4848, 4999, 5150, 5299, 5446, 5591, 5735, 5877, 6018, 6156, 6293, 6427, 6560, 6691, 6819, 6946, 7071, 7193, 7313, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8191, 8290, 8386, 8480, 8571, 8660, 8746, 8829, 8910, 8987, 9063, 9135, 9205, 9271, 9335, 9396, 9455, 9510, 9563, 9612, 9659, 9702, 9743, 9781, 9816, 9848, 9876, 9902, 9925, 9945, 9961, 9975, 9986, 9993, 9998, 10000};
    /**
     * 91 rising bounds; findLevelIndex treats each neighbouring pair as a closed band and returns
     * the band's lower position.
     */
    private static int[] thresholds = {0, 17, 35, 52, 70, 87, 105, 123, 140, 158, 176, 194, 212, 231, 249, 267, 286, 305, 324, 344, 364, 384, 404, 424, 445, 466, 487, 509, 531, 554, 577, 600, 625, 649, 674, 700, 726, 753, 781, 809, 839, 869, 900, 932, 965, 1000, 1035, 1072, 1110, 1150, 1191, 1234, 1280, 1327, 1376, 1428, 1482, 1539, 1600, 1664, 1732, 1804, 1880, 1962, 2050, 2144, 2246, 2355, 2475, 2605, 2747, 2904, 3077, 3270, 3487, 3732, 4010, 4331, 4704, 5144, 5671, 6313, 7115, 8144, 9514, 11430, 11480, 12000, 12300, 12600, 12800};
    /**
     * Scratch state shared by drawObjectFrames; it is reset at the start of each call and not
     * meant to carry values between calls.
     */
    private static int accumulator = 0;
    private static int selectedIndex = 0;
    private static int frameCount = 0;

    /**
     * Rebuilds dataBuffer and flags from keys; call before anything reads either array, since both
     * start null.
     */
    public static void reset() {
        dataBuffer = null;
        flags = null;
        dataBuffer = new byte[keys.length];
        // dataBuffer now refers to keys itself, so a write through dataBuffer also changes keys.
        dataBuffer = keys;
        flags = new int[keys.length];
        // One flag per key: the first four start at -1 and the last at 0.
        flags[0] =  -1;
        flags[1] =  -1;
        flags[2] =  -1;
        flags[3] =  -1;
        flags[4] = 0;
    }

    /**
     * Returns the position of j within row bg of skillMap. For example, findIndex(2, 1) scans {3,
     * 4, 1, 0} and returns 2. A value that is not in the row also yields 0, the same as a match at
     * position 0; findIndex(bg, bg) always does this, because no row contains its own number.
     */
    public static int findIndex(int bg, int j) {
        for (int k = 0; k < 4; k++)
            if (skillMap[bg][k] == j) return k;
        return 0;
    }

    /**
     * Type id 0 maps to row 0 and any other id to id - 18, so 19 gives 1 and 20 gives 2. Only ids
     * whose result is a valid row of stats and descriptions may be passed; with a single row in
     * each, that is only 0.
     */
    private static int toIndex(int typeId) {
        return typeId != 0 ? (typeId - 19) + 1 : typeId;
    }

    /**
     * True when column 0 of the slot is 1; slots 0 and 1 of row 0 are the only slots set with
     * value 0 in the value column.
     */
    public static boolean hasFlag(int typeId, int index) {
        int j = toIndex(typeId);
        return stats[j][index][0] == 1;
    }

    /**
     * Writes the level column that getValue and computeDamage read; the int is cast to short, so
     * values outside the short range wrap.
     */
    public static void setValue(int typeId, int index, int value) {
        int j = toIndex(typeId);
        stats[j][index][1] = (short) value;
    }

    public static int getBaseValue(int typeId, int index) {
        int j = toIndex(typeId);
        return stats[j][index][2];
    }

    public static int getCooldown(int typeId, int index) {
        int j = toIndex(typeId);
        return stats[j][index][4];
    }

    /**
     * Number of skill slots for the type, nine for type id 0; valid index values run from 0 to
     * this count minus one.
     */
    public static int getCount(int typeId) {
        int i = toIndex(typeId);
        return stats[i].length;
    }

    public static int getManaCost(int typeId, int index) {
        int j = toIndex(typeId);
        return stats[j][index][3];
    }

    /**
     * Picks a formula from the slot's code in column 2 and feeds it the slot's level l from column
     * 1. Every branch uses integer arithmetic, so the division by 100 truncates.
     */
    public static int computeDamage(int typeId, int index) {
        int j = toIndex(typeId);
        int k = getBaseValue(j, index);
        int l = getValue(j, index);
        // Worked cases: slot 5 has code 4, and with l = 2 it gives 2*2*5/100 = 0, plus 5 = 5. Slot
        // 2 has code 9, and with l = 3 it gives 3*3*40/100 = 3, plus 10 = 13.
        switch (k) {
            case 4: // '\004'
                return ((l * l * 5) / 100) + 5;

            case 9: // '\t'
                // Code 9 is shared by slots 2, 3 and 4, so the slot index chooses among the
                // scales; any other slot with code 9 falls to the default.
                switch (index) {
                    case 2: // '\002'
                        return ((l * l * 40) / 100) + 10;

                    case 3: // '\003'
                        return ((l * l * 60) / 100) + 20;

                    case 4: // '\004'
                        return ((l * l * 20) / 100) + 5;

                    default:
                        return ((l * l * 5) / 100) + 5;
                }

            case 10: // '\n'
                return ((l * l * 30) / 100) + 15;

            case 27: // '\033'
                return ((l * l * 7) / 100) + 1;

            case 7: // '\007'
                // This code is not divided by 100: with l = 2 it gives (4 + 30) * 4 = 136, and
                // with l = 0 it gives 120.
                return (l * l + 30) * 4;
        }
        // Any other code, including 0 in slots 0 and 1, yields 0.
        return 0;
    }

    public static int getValue(int typeId, int index) {
        int j = toIndex(typeId);
        return stats[j][index][1];
    }

    public static String getName(int typeId, int index) {
        int j = toIndex(typeId);
        // Entry 2*index holds the name; substring(2) drops its two leading characters and keeps
        // the rest, including the space that follows them.
        return descriptions[j][index << 1].substring(2);
    }

    public static String getDescription(int typeId, int index) {
        int j = toIndex(typeId);
        return descriptions[j][(index << 1) + 1];
    }

    /**
     * Fills a new Item from spawnRules[spawnIndex] and returns it. Slot 0 takes the fixed effect,
     * then rows 1 and 2 add effects without repeats into the following slots. Item.effects needs
     * at least six rows of three columns: one fixed slot, up to two from row 1 and up to three
     * from row 2. Each effect row stores {effect id, rolled value, pool marker}.
     */
    public static Item createLoot(int spawnIndex, int playerKind) {
        // A playerKind of 5 or more keeps only the fixed effect, skipping both random pools.
        boolean flag = playerKind >= 5;
        Item item = new Item();
        item.type = spawnIndex;
        // -1 picks a random element from 0 to 4, a value of 5 or more is shifted down by 5, and
        // anything else is used as given; for example, 7 gives 2.
        item.element = playerKind != -1 ? ((playerKind >= 5) ? (playerKind - 5) : playerKind) : randomInt(5);
        byte byte0 = 0;
        // Every triple overwrites slot 0, so if a row held several triples only the last would
        // remain; the rows shown hold at most one.
        for (int j = 0; j < spawnRules[spawnIndex][0].length; j += 3) {
            item.effects[0][0] = spawnRules[spawnIndex][0][j];
            // For example, {0, 80, 80} always yields 81 because randomInt(0) returns 0, while {2,
            // 0, 10} yields 1 to 10.
            item.effects[0][1] = 1 + spawnRules[spawnIndex][0][j + 1] + randomInt((spawnRules[spawnIndex][0][j + 2] - spawnRules[spawnIndex][0][j + 1]));
            item.effects[0][2] = 1;
        }

        // Slot 0 is counted even when row 0 is empty (spawn index 15 and up); in that case it
        // keeps whatever the new Item held.
        byte0++;
        if (!flag) {
            // randomInt(n + 1) gives 0 to n picks, where n is the number of triples; every row 1
            // has two triples, so zero, one or two optional effects are added.
            int k = randomInt((spawnRules[spawnIndex][1].length / 3) + 1);
            // The vector acts as a pool of triple numbers stored as strings; removing each pick
            // stops the same triple from being rolled twice.
            Vector vector = new Vector();
            for (int l = 0; l < spawnRules[spawnIndex][1].length / 3; l++)
                vector.addElement(String.valueOf(l));

            for (int i1 = 0; i1 < k; i1++) {
                int k1 = randomInt(vector.size());
                int i2 = Integer.parseInt((String) vector.elementAt(k1));
                vector.removeElementAt(k1);
                int i3 = i2 * 3;
                item.effects[byte0][0] = spawnRules[spawnIndex][1][i3];
                item.effects[byte0][1] = 1 + spawnRules[spawnIndex][1][i3 + 1] + randomInt((spawnRules[spawnIndex][1][i3 + 2] - spawnRules[spawnIndex][1][i3 + 1]));
                // Effects from rows 0 and 1 are marked 1 in column 2, and those from row 2 are
                // marked 0.
                item.effects[byte0][2] = 1;
                byte0++;
            }

            // For spawn indexes 5 and up, row 2 holds five or seven triples, so this gives up to
            // seven picks, which is then capped at three.
            k = randomInt((spawnRules[spawnIndex][2].length / 3) + 1);
            if (k > 3) k = 3;
            vector = new Vector();
            // For the first five spawn rules, the count is recomputed from the row length: one or
            // two of six triples. The first candidate triple is playerKind + 1, so playerKind -1
            // selects triple 0; triple 0 is the second.
            if (spawnIndex < 5) {
                k = randomInt((spawnRules[spawnIndex][2].length / 3) - 4) + 1;
                vector.addElement(String.valueOf(playerKind + 1));
                if (k == 2)
                    vector.addElement(String.valueOf(0));
            } else {
                for (int j1 = 0; j1 < spawnRules[spawnIndex][2].length / 3; j1++)
                    vector.addElement(String.valueOf(j1));
            }

            for (int l1 = 0; l1 < k; l1++) {
                int j2 = randomInt(vector.size());
                int j3 = Integer.parseInt((String) vector.elementAt(j2));
                vector.removeElementAt(j2);
                int k3 = j3 * 3;
                item.effects[byte0][0] = spawnRules[spawnIndex][2][k3];
                item.effects[byte0][1] = 1 + spawnRules[spawnIndex][2][k3 + 1] + randomInt((spawnRules[spawnIndex][2][k3 + 2] - spawnRules[spawnIndex][2][k3 + 1]));
                // Row 2 effects get 0 in column 2, which separates them from the slots filled
                // above.
                item.effects[byte0][2] = 0;
                byte0++;
            }

        }
        // Slots past the last one filled keep their initial contents; the caller can tell how many
        // were filled only from those contents.
        return item;
    }

    /**
     * The caller's index must be below 17, the number of rows in pairs.
     */
    public static int getEffectStat(int i) {
        return pairs[i][1];
    }

    public static int getEffectClass(int i) {
        return pairs[i][0];
    }

    public static String getElementName(int i) {
        return elementNames[i];
    }

    public static int getPrice(int itemIndex) {
        return prices[itemIndex];
    }

    /**
     * Shifting left by one doubles the index, since names sit at even positions; item 3 reads
     * entry 6.
     */
    public static String getItemName(int itemIndex) {
        return itemNames[itemIndex << 1];
    }

    public static String getItemDescription(int itemIndex) {
        return itemNames[(itemIndex << 1) + 1];
    }

    /**
     * Negative indexes are ignored. There is no lower bound, so repeated calls can push column 0
     * below zero.
     */
    public static void decrementCounter(int i) {
        if (i < 0) {
            return;
        } else {
            counters[i][0]--;
            return;
        }
    }

    /**
     * Negative indexes return 0 here and in the three getters below, so callers can pass -1 for
     * "none".
     */
    public static int getCounter(int i) {
        if (i < 0)
            return 0;
        else
            return counters[i][0];
    }

    public static int getCounterLimit(int i) {
        if (i < 0)
            return 0;
        else
            return counters[i][1];
    }

    public static int getCounterBonus(int i) {
        if (i < 0)
            return 0;
        else
            return counters[i][2];
    }

    public static int getMaxValue(int i) {
        if (i < 0)
            return 0;
        else
            return maxValues[i];
    }

    /**
     * A negative index yields an empty string; otherwise entry 2i is the title, so hint 2 reads
     * entry 4.
     */
    public static String getHintTitle(int i) {
        if (i < 0)
            return "";
        else
            return tooltips[i << 1];
    }

    public static String getHintBody(int i) {
        if (i < 0)
            return "";
        else
            return tooltips[(i << 1) + 1];
    }

    /**
     * Column 0 of a quest state marks accepted, column 1 completed and column 2 rewarded.
     * Accepting also records the index as a string in Game.player.quests.
     */
    public static void acceptQuest(int questIndex) {
        // Calling this twice for the same quest adds a second copy of the index to
        // Game.player.quests, while the flag stays 1.
        questStates[questIndex][0] = 1;
        Game.player.quests.addElement(String.valueOf(questIndex));
        Hero.addMessage(0, (new StringBuffer()).append("Nh\u1eadn nhi\u1ec7m v\u1ee5:").append(getQuestTitle(questIndex)).toString());
    }

    /**
     * Sets the completed flag without checking the accepted flag, then posts the message with the
     * quest title.
     */
    public static void completeQuest(int questIndex) {
        questStates[questIndex][1] = 1;
        Hero.addMessage(0, (new StringBuffer()).append("Ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5:").append(getQuestTitle(questIndex)).toString());
    }

    /**
     * Only sets the flag; any reward itself is handled by the caller.
     */
    public static void claimReward(int questIndex) {
        questStates[questIndex][2] = 1;
    }

    public static boolean isAccepted(int questIndex) {
        return questStates[questIndex][0] == 1;
    }

    public static boolean isCompleted(int questIndex) {
        return questStates[questIndex][1] == 1;
    }

    public static boolean isRewarded(int questIndex) {
        return questStates[questIndex][2] == 1;
    }

    public static String getQuestTitle(int questIndex) {
        return questTexts[questIndex][0];
    }

    public static String getQuestDescription(int questIndex) {
        return questTexts[questIndex][1];
    }

    /**
     * Formats i in radix j (only 10 or 16), then left-pads with c to at least k characters. For
     * example, padNumber(255, 16, 4, '0') gives "00ff". Any other radix starts from an empty
     * string, so the result is k copies of c. Strings already k or more characters long are
     * returned unchanged.
     */
    public static String padNumber(int i, int j, int k, char c) {
        String s = "";
        switch (j) {
            case 10: // '\n'
                s = Integer.toString(i);
                break;

            case 16: // '\020'
                s = Integer.toHexString(i);
                break;
        }
        // Each pass prepends one pad character, so the loop runs k - length times.
        if (s.length() < k) {
            for (int l = k - s.length(); l > 0; l--)
                s = (new StringBuffer()).append(c).append(s).toString();

        }
        return s;
    }

    public static boolean rollPercent(int i) {
        return rollChance(i, 100);
    }

    /**
     * Returns true with chance i out of j. The shortcuts compare i against 100 whatever j is, so i
     * of 0 or less is always false and i of 100 or more is always true.
     */
    public static boolean rollChance(int i, int j) {
        if (i <= 0)
            return false;
        if (i >= 100)
            return true;
        return Math.abs((new Random()).nextInt()) % j < i;
    }

    public static int randomInt(int maxvalue) {
        // Guards against a modulo by zero, which would throw ArithmeticException; otherwise the
        // result lies below maxvalue for positive inputs, using a freshly seeded Random on each
        // call.
        if (maxvalue == 0)
            return 0;
        else
            return Math.abs((new Random()).nextInt()) % maxvalue;
    }

    /**
     * Icons load from /res/ and other images from /UIres/, with ".png" added to the name. Any
     * failure is swallowed and null is returned, so callers must check for null.
     */
    public static Image loadImage(String name, boolean isIcon) {
        Image image = null;
        try {
            String path = isIcon ? "/res/" : "/UIres/";
            image = Image.createImage((new StringBuffer()).append(path).append(name).append(".png").toString());
        } catch (Exception _ex) {
        }
        return image;
    }

    /**
     * Draws s four times, one pixel left, right, up and down, in outline colour i1, then once on
     * top in colour l. The Graphics colour is saved first and restored at the end, so the caller's
     * colour is unchanged.
     */
    public static void drawOutlinedString(Graphics g, String s, int i, int j, int k, int l, int i1) {
        int j1 = g.getColor();
        // Anchor 65 is Graphics.BASELINE | HCENTER; only that anchor is shifted by
        // Game.baselineOffset.
        if (k == 65)
            j += Game.baselineOffset;
        g.setColor(i1);
        g.drawString(s, i - 1, j, k);
        g.drawString(s, i + 1, j, k);
        g.drawString(s, i, j - 1, k);
        g.drawString(s, i, j + 1, k);
        g.setColor(l);
        g.drawString(s, i, j, k);
        g.setColor(j1);
    }

    /**
     * Fills the k-by-l rectangle at (i, j) through Nokia DirectGraphics, whose fillPolygon takes
     * i1 as an ARGB value, so the alpha byte applies. The corner arrays list the four corners
     * clockwise from the top left.
     */
    public static void fillQuad(Graphics g, int i, int j, int k, int l, int i1) {
        int ai[] = {
            i, i + k, i + k, i
        };
        int ai1[] = {
            j, j, j + l, j + l
        };
        DirectUtils.getDirectGraphics(g).fillPolygon(ai, 0, ai1, 0, 4, i1);
    }

    // (i, j) must lie between corners (k, l) and (i1, j1), in either order
    public static boolean isInside(int i, int j, int k, int l, int i1, int j1) {
        // All bounds are inclusive; for example, (5, 5) with corners (10, 0) and (0, 10) is
        // inside, and so is any point on an edge.
        if (k > i1) {
            if (i > k || i < i1)
                return false;
        } else if (i < k || i > i1)
            return false;
        if (l > j1) {
            if (j > l || j < j1)
                return false;
        } else if (j < l || j > j1)
            return false;
        return true;
    }

    /**
     * Each array is {x, y, width, height}. The comparisons are inclusive, so rectangles that only
     * touch count as overlapping: {0, 0, 10, 10} and {10, 0, 5, 5} return true. A null argument
     * returns false.
     */
    public static boolean intersects(int ai[], int ai1[]) {
        if (ai == null || ai1 == null)
            return false;
        return ai[0] <= ai1[0] + ai1[2] && ai1[0] <= ai[0] + ai[2] && ai[1] <= ai1[1] + ai1[3] && ai1[1] <= ai[1] + ai[3];
    }

    public static int getCumulative(int i) {
        return percentiles[i];
    }

    /**
     * Reads the table backwards: i = 1 returns entry 89, which is 9998.
     */
    public static int getCumulativeFromEnd(int i) {
        return percentiles[(percentiles.length - 1) - i];
    }

    /**
     * Scans down from position 89 and returns the highest band containing i, so a shared bound
     * such as 17 returns 1 rather than 0. For example, 100 lies in 87..105 and gives 5. A value
     * below 0 or above 12800 matches no band.
     */
    public static int findLevelIndex(int i) {
        for (int j = thresholds.length - 2; j >= 0; j--)
            if (thresholds[j] <= i && i <= thresholds[j + 1])
                return j;

        // 90 is returned when no band matched.
        return 90;
    }

    /**
     * Pixel coordinates are shifted right by 4 to get 16-pixel tiles, and overlayTiles is indexed
     * by row first. For example, (35, 70) reads row 4, column 2. Any nonzero tile counts as
     * blocked.
     */
    public static boolean isBlocked(int i, int j) {
        int k = j >> 4;
        i >>= 4;
        if (TileMap.overlayTiles[k][i] == 0) return false;
        else return true;
    }

    /**
     * Reads big-endian shorts from /res/mapdata.item.bin. First comes a row count, then each
     * itemData row as a length followed by its values. After that mapObjects is read as four
     * nested levels, each prefixed by its length. Any exception is swallowed, which can leave
     * either table null or partly filled.
     */
    public static void loadItemData() {
        DataInputStream datainputstream = null;
        InputStream inputstream = null;
        try {
            // Uses String's class only to reach getResourceAsStream; the leading slash makes the
            // path absolute within the application's resources.
            inputstream = "".getClass().getResourceAsStream("/res/mapdata.item.bin");
            datainputstream = new DataInputStream(inputstream);
            itemData = new short[datainputstream.readShort()][];
            for (int i = 0; i < itemData.length; i++) {
                itemData[i] = new short[datainputstream.readShort()];
                for (int j = 0; j < itemData[i].length; j++)
                    itemData[i][j] = datainputstream.readShort();

            }

            mapObjects = new short[datainputstream.readShort()][][][];
            for (int k = 0; k < mapObjects.length; k++) {
                mapObjects[k] = new short[datainputstream.readShort()][][];
                for (int l = 0; l < mapObjects[k].length; l++) {
                    mapObjects[k][l] = new short[datainputstream.readShort()][];
                    for (int i1 = 0; i1 < mapObjects[k][l].length; i1++) {
                        mapObjects[k][l][i1] = new short[datainputstream.readShort()];
                        for (int j1 = 0; j1 < mapObjects[k][l][i1].length; j1++)
                            mapObjects[k][l][i1][j1] = datainputstream.readShort();

                    }

                }

            }

            // The stream is closed only on this path, after both tables have been read.
            datainputstream.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * The direction is folded and the variant added to pick a column in the object's category row
     * for the given state. Any failure, such as an index past the table, is printed and yields 0.
     */
    public static int getAction(int objectId, int state, int direction, int variant) {
        try {

            // Directions 0 and 1 both map to column 0, and variant steps in blocks of three. For
            // example, direction 2 and variant 1 give column 1 + 3 = 4.
            return Midlet.objectActions[Unit.getCategory(objectId)][state][((direction > 0) ? direction - 1 : direction) + variant * 3];


        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println((new StringBuffer()).append("getObjAction():objectId==").append(objectId).append("  ").append(state).append("   ").append(((direction > 0) ? direction - 1 : direction) + variant * 3).toString());
        }
        return 0;
    }

    /**
     * Picks the frame for the current time, draws its parts and returns the time for the next
     * call, which the caller must pass back in. Requires loadItemData to have run.
     */
    public static int drawObjectFrames(Graphics g, int objectId, int direction, int destX, int destY, int time, boolean mirror) {
        accumulator = 0;
        selectedIndex = 0;
        // Frame durations come from the object's category, but the part lists below are read from
        // mapObjects by the object id itself.
        frameCount = Midlet.frameDurations[Unit.getCategory(objectId)][direction].length;
        // selectedIndex ends as the last frame whose start time is at or before time. With
        // durations {3, 2, 4} the frames start at 0, 3 and 5, so time 4 selects frame 1, and
        // accumulator ends at 9.
        for (int j = 0; j < frameCount; j++) {
            if (time >= accumulator)
                selectedIndex = j;
            accumulator += Midlet.frameDurations[Unit.getCategory(objectId)][direction][j];
        }


        // Time wraps to 0 once it reaches the total minus one, so it cycles through 0..total-1;
        // with a total of 9 it goes 0 through 8.
        if (time >= accumulator - 1) {
            time = 0;
        } else {
            time++;
        }



        // frameCount is reused here as the length of the part list, which holds triples of
        // {itemData row, x offset, y offset}.
        frameCount = mapObjects[objectId][direction][selectedIndex].length;
        int j = 0;
        for (; j < frameCount; ) {


            short dataIndex = mapObjects[objectId][direction][selectedIndex][j++];
            int xOffset = mapObjects[objectId][direction][selectedIndex][j++];
            short yOffset = mapObjects[objectId][direction][selectedIndex][j++];


            // Parts whose image slot is null are skipped without drawing.
            if (Game.mapImages[itemData[dataIndex][0]] != null) {
                // An itemData row holds {image index, source x, source y, width, height} and, when
                // it has six entries, a flip code; shorter rows use flip 0.
                short spriteFlip = itemData[dataIndex].length == 6 ? itemData[dataIndex][5] : 0;
                // Mirroring swaps flip codes 0↔4 and 2↔5, and maps 1 and 3 to 7, a raw
                // TRANS_MIRROR_ROT90. It also negates the x offset so parts mirror around destX.
                if (mirror) {
                    if (spriteFlip == 0) {
                        spriteFlip = 4;
                    } else if (spriteFlip == 4) {
                        spriteFlip = 0;
                    }
                    if (spriteFlip == 2) {
                        spriteFlip = 5;
                    } else if (spriteFlip == 5) {
                        spriteFlip = 2;
                    }
                    if (spriteFlip == 1 || spriteFlip == 3) {
                        spriteFlip = 7;
                    }
                    xOffset = -xOffset;
                }



                // Anchor 20 is TOP | LEFT; subtracting half the width and height centres each part
                // on destX plus its offset and destY plus its offset.
                GameTables.drawImageRegion(g, Game.mapImages[itemData[dataIndex][0]], itemData[dataIndex][1],
                        itemData[dataIndex][2], itemData[dataIndex][3], itemData[dataIndex][4],
                        (destX + xOffset - (itemData[dataIndex][3] >> 1)), (destY + yOffset - (itemData[dataIndex][4] >> 1)), 20, spriteFlip);
            }
        }

        return time;
    }

    public static void drawImageRegion(Graphics g, Image i, int x0, int y0, int w, int h, int x, int y, int anchor, int transform) {
        // Turns the stored flip code into a javax.microedition.lcdui.game.Sprite transform
        // constant: 0 none, 4 TRANS_MIRROR, 2 TRANS_ROT180, 5 TRANS_MIRROR_ROT180, 3 TRANS_ROT90
        // and 1 TRANS_ROT270. This matches the mirroring swaps in drawObjectFrames.
        switch (transform) {
            case 0: // '\0'
                transform = 0;
                break;

            case 5: // '\005'
                transform = 1;
                break;

            case 2: // '\002'
                transform = 3;
                break;

            case 3: // '\003'
                transform = 5;
                break;

            case 4: // '\004'
                transform = 2;
                break;

            case 1: // '\001'
                transform = 6;
                break;

            // Any other code, including 7 from mirroring, reaches drawRegion unchanged as a raw
            // Sprite transform value.
            default:
                break;
        }
        // drawRegion applies the transform to the w-by-h source region before placing it at (x, y)
        // by anchor.
        g.drawRegion(i, x0, y0, w, h, transform, x, y, anchor);
    }
}
