/*
 * Runs the in-game menu pages (status, equipment, items and stones, skills, map, tasks, and system
 * with save slots), the shop with its buy, sell and refine tabs, the in-game HUD and a premium
 * item list, all on one shared instance. setState picks screen 100 (menu) or 101 (shop) and calls
 * refresh, which rebuilds the row tables from the Hero's stats, slots, recipes and quests and from
 * GameTables. handleKey routes each key to menuKey or shopKey, which move byte-array cursors, set
 * modal flags and change the Hero; paint then reads the same flags, cursors and rows to draw.
 * Screen positions come from layout boxes inside spriteFrames, turned into rectangles once by
 * buildRectCache and fetched with getRects, while drawFrame draws the image entries of the same
 * frames. Modal flags are tested first in the key handlers, so a pending message or prompt takes
 * every key until cleared, and paint draws them last so they sit on top.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主管理界面——装备、物品、武功、地图、任务、系统设置与存档读档，以及商店与熔炼。
 * 各子页面共用同一个实例。
 */
public final class InventoryScreen implements Fonts {
    // 图块表: {图片编号, 源x, 源y, 宽, 高[, 变换]}；图片编号为负时表示布局矩形
    public static final short[][] spriteRects = {{5, 95, 53, 24, 22, 4}, {5, 0, 84, 35, 14}, {5, 95, 53, 24, 22},
            {5, 76, 27, 24, 24, 2}, {5, 37, 75, 38, 22}, {5, 37, 53, 82, 22}, {5, 0, 98, 109, 22}, {5, 76, 27, 24, 24},
            {5, 37, 53, 12, 22}, {5, 37, 53, 12, 22, 4}, {5, 89, 53, 30, 22, 4}, {5, 39, 29, 37, 15},
            {5, 90, 0, 10, 15}, {5, 90, 0, 10, 15, 4}, {5, 90, 0, 10, 1}, {5, 79, 0, 11, 15}, {5, 51, 19, 10, 7, 5},
            {5, 51, 22, 10, 4}, {5, 51, 19, 10, 7}, {5, 100, 6, 11, 11}, {5, 100, 17, 11, 11}, {5, 101, 0, 9, 6},
            {5, 110, 0, 9, 6}, {5, 25, 30, 13, 23}, {5, 39, 29, 19, 15}, {5, 50, 29, 19, 15}, {5, 51, 29, 19, 15},
            {5, 57, 29, 19, 15}, {-1, 0, 0, 0, 214, 35}, {5, 76, 27, 24, 24, 4}, {5, 76, 27, 24, 24, 1},
            {5, 101, 0, 9, 6, 3}, {5, 0, 29, 24, 24}, {5, 0, 29, 24, 24, 4}, {6, 0, 80, 23, 21}, {6, 23, 86, 23, 15},
            {6, 50, 87, 17, 14}, {6, 78, 73, 26, 28}, {6, 0, 18, 24, 24}, {6, 24, 18, 26, 24}, {6, 52, 17, 21, 25},
            {6, 74, 18, 24, 24}, {6, 0, 60, 19, 20}, {6, 20, 59, 18, 22}, {6, 38, 60, 22, 20}, {6, 75, 53, 23, 20},
            {6, 0, 43, 18, 14}, {6, 42, 43, 18, 16}, {6, 20, 43, 18, 14}, {6, 62, 44, 11, 16}, {6, 0, 0, 18, 18},
            {6, 19, 0, 17, 18}, {6, 37, 0, 17, 16}, {6, 54, 0, 17, 13}, {6, 105, 0, 6, 15}, {6, 98, 58, 10, 15},
            {6, 104, 72, 12, 15}, {6, 99, 0, 6, 15}, {6, 103, 15, 10, 15}, {6, 87, 0, 12, 15}, {6, 97, 45, 16, 13},
            {4, 73, 0, 17, 18}, {4, 91, 0, 17, 18}, {4, 18, 0, 17, 18}, {4, 54, 0, 17, 18}, {4, 36, 0, 17, 18},
            {4, 108, 0, 17, 18}, {4, 0, 0, 17, 18}, {6, 98, 31, 16, 14}, {6, 62, 73, 17, 14}, {7, 97, 1, 11, 10},
            {7, 0, 0, 8, 11}, {7, 8, 0, 11, 11}, {7, 19, 1, 12, 10}, {7, 32, 0, 10, 11}, {7, 41, 1, 12, 10},
            {7, 53, 1, 10, 10}, {7, 65, 0, 11, 11}, {7, 76, 0, 11, 11}, {7, 88, 0, 9, 11}, {8, 0, 0, 10, 13},
            {8, 20, 0, 10, 13}, {8, 30, 0, 10, 13}, {8, 40, 0, 10, 13}, {8, 10, 0, 10, 13}, {-1, 3, 0, 1, 104, 127},
            {-1, 2, 0, 1, 48, 123}, {-1, 0, 59, 22, 30, 44}, {-1, 1, 0, 0, 72, 37}, {-1, 1, 0, 1, 129, 171},
            {-1, 1, 0, 1, 102, 117}, {-1, 1, 0, 1, 52, 124}, {5, 75, 75, 29, 9}, {-1, 3, 0, 0, 26, 23},
            {-1, 0, 59, 22, 26, 40}, {-1, 1, 34, 1, 142, 99}, {-1, 2, 0, 0, 203, 29}, {-1, 1, 0, 0, 175, 117},
            {-1, 2, 0, 0, 26, 23}, {-1, 0, 0, 0, 190, 60}, {-1, 3, 0, 0, 39, 46}, {-1, 1, 34, 1, 139, 95},
            {-1, 2, 45, 8, 131, 20}, {-1, 1, 0, 0, 153, 111}, {-1, 3, 0, 0, 34, 46}, {-1, 1, -1, 0, 176, 30},
            {-1, 2, 0, 0, 230, 66}, {-1, 1, 0, 2, 223, 65}, {-1, 2, 0, 0, 28, 33}, {-1, 0, 0, 0, 174, 173},
            {5, 31, 24, 20, 5}, {5, 0, 0, 24, 28}, {5, 61, 0, 18, 27, 4}, {5, 77, 15, 13, 13, 4}, {5, 77, 15, 13, 13},
            {5, 61, 0, 18, 27}, {-1, 1, 0, 0, 20, 23}, {-1, 1, 0, 0, 22, 23}, {-1, 3, 0, 0, 146, 56},
            {-1, 3, 0, 0, 36, 36}, {-1, 3, 0, 1, 219, 247}, {-1, 1, 0, 0, 202, 205}, {-1, 0, 8, 1, 116, 20},
            {-1, 0, 0, 0, 165, 100}, {-1, 3, 8, 1, 167, 192}, {-1, 1, 0, 6, 36, 20}, {-1, 1, 0, 6, 30, 20},
            {-1, 1, 0, 6, 56, 20}, {-1, 1, 0, 6, 110, 16}, {-1, 1, 0, 6, 75, 60}, {-1, 3, 0, 0, 164, 29},
            {-1, 3, 0, 0, 164, 32}, {-1, 2, 0, 1, 99, 19}, {-1, 1, 0, 1, 112, 20}, {-1, 1, 0, 0, 207, 120},
            {-1, 1, 0, 1, 150, 18}, {-1, 1, 0, -1, 174, 24}, {-1, 1, 0, 0, 218, 95}, {-1, 2, 0, 1, 31, 24},
            {-1, 2, 0, 1, 65, 16}, {-1, 2, 0, 1, 37, 24}, {-1, 2, 0, 1, 24, 16}, {-1, 2, 0, 1, 16, 16},
            {-1, 0, 0, 1, 28, 36}, {-1, 1, 0, 0, 18, 18}, {-1, 1, 0, 0, 18, 18, 4}, {-1, 0, 0, 0, 135, 45},
            {5, 22, 0, 27, 4, 1}, {5, 48, 0, 13, 8}, {9, 0, 0, 176, 27}, {-1, 0, 0, 0, 49, 49}, {5, 22, 0, 27, 4},
            {5, 48, 0, 13, 8, 4}, {5, 48, 0, 13, 8, 2}, {10, 0, 0, 105, 28}, {-1, 1, 0, 0, 70, 2}, {5, 0, 54, 37, 30},
            {-1, 1, 0, 0, 33, 13}, {5, 24, 0, 7, 27}, {5, 31, 0, 18, 21}, {5, 31, 0, 18, 21, 4}, {5, 43, 0, 18, 19},
            {-1, 1, 0, 0, 76, 4}, {5, 87, 53, 32, 22, 4}, {5, 87, 53, 32, 22}, {5, 103, 53, 16, 22},
            {5, 48, 0, 13, 8, 5}, {5, 22, 0, 27, 4, 4}, {-1, 0, 0, 0, 158, 50}, {-1, 0, 0, 0, 158, 65},
            {13, 0, 0, 239, 269}, {12, 0, 134, 176, 11}, {12, 0, 134, 176, 11, 5}, {12, 0, 1, 118, 131},
            {12, 119, 56, 113, 68}, {12, 118, 0, 116, 55}};
    // 帧表: 每帧为 {图块编号, 相对中心的x, 相对中心的y} 的序列
    public static final short[][][][] spriteFrames = {{{{0, -90, -136, 0, 30, 149, 0, 6, 149, 0, 108, -136, 1, -103, -153, 1, -67,
            -153, 2, 107, 149, 1, -102, -153, 2, -108, -136, 0, -77, -136, 0, -3, 149, 3, 108, 148, 4, 85, 149, 0, 54,
            149, 5, -79, 149, 0, -26, 149, 1, -32, -154, 1, 3, -154, 1, 103, -154, 1, 33, -154, 1, -33, -154, 1, 68,
            -154, 6, 0, -136, 7, -108, -136, 8, -60, -136, 9, 60, -136, 10, 81, -136}, {11, 0, 0},
            {12, -17, 0, 13, 18, 0, 14, -8, -7, 14, 8, -7, 14, 8, 7, 14, -9, 7}, {15, -1, 0},
            {16, 0, 27, 17, 0, 2, 17, 0, 6, 17, 0, 10, 17, 0, 18, 17, 0, -2, 17, 0, -6, 17, 0, -10, 17, 0, 14, 17, 0,
            -14, 18, 0, -28, 17, 0, -18, 17, 0, -22, 17, 0, 22}, {19, 0, -1}, {20, 0, -1}, {21, 0, -1}, {22, 0, -1},
            {23, -7, -1, 23, 6, -1}, {24, -29, 0, 25, -10, 0, 26, 9, 0, 27, 28, 0},
            {14, 16, 7, 14, 26, 7, 14, 26, -7, 14, 16, -7, 13, 36, 0, 12, -36, 0, 14, -26, -7, 14, -16, -7, 14, -17, 7,
            14, -27, 7, 14, -6, -7, 14, 6, -7, 14, 6, 7, 14, -7, 7},
            {28, -1, -1, 7, -99, -7, 29, 98, -8, 3, 98, 7, 30, -99, 7},
            {16, 0, 55, 17, 0, 34, 17, 0, 38, 17, 0, 42, 17, 0, 50, 17, 0, 30, 17, 0, 26, 17, 0, 22, 17, 0, 46, 17, 0,
            18, 17, 0, 14, 17, 0, -50, 18, 0, -56, 17, 0, -46, 17, 0, -18, 17, 0, -42, 17, 0, -38, 17, 0, -34, 17, 0,
            10, 17, 0, -22, 17, 0, -26, 17, 0, -30, 17, 0, -14, 17, 0, -10, 17, 0, -6, 17, 0, -2, 17, 0, 2, 17, 0, 6},
            {31, 0, -1},
            {32, 92, 84, 33, 68, 84, 32, -4, 84, 32, 68, 37, 33, -4, 37, 33, 92, 37, 33, -28, 37, 33, -76, 37, 33, 20,
            84, 32, -52, 37, 33, -52, 84, 32, -76, 84, 32, -28, 84, 33, 44, 37, 32, 20, 37, 32, 44, 84, 32, 44, -34, 33,
            20, -34, 32, 20, -57, 33, 44, -57, 32, -28, -34, 32, -76, -34, 33, -52, -34, 32, -52, -57, 33, -76, -57, 33,
            -28, -57, 33, 92, -57, 33, -4, -57, 32, 68, -57, 33, 68, -34, 32, -4, -34, 32, 92, -34, 32, 44, 13, 33, 20,
            13, 32, 20, -10, 33, 44, -10, 32, -28, 13, 32, -76, 13, 33, -52, 13, 32, -52, -10, 33, -76, -10, 33, -28,
            -10, 33, 92, -10, 33, -4, -10, 32, 68, -10, 33, 68, 13, 32, -4, 13, 32, 92, 13, 32, 44, 60, 33, 20, 60, 32,
            -28, 60, 32, -76, 60, 33, -52, 60, 33, 68, 60, 32, -4, 60, 32, 92, 60}},
            {{34, 0, 0}, {35, 0, 0}, {36, 0, 0}, {37, 0, 0}, {37, 0, 0}, {38, 0, 0}, {39, 0, 0}, {40, -1, 0},
            {41, 0, 0}, {41, 0, 0}, {42, -1, 0}, {43, 0, 0}, {44, 0, 0}, {45, -1, 0}, {45, -1, 0}, {46, 0, 0},
            {46, 0, 0, 47, 1, 5}, {48, 0, 0}, {48, 0, 0, 49, -1, 4}, {48, 0, 0, 49, -1, 4}, {50, 0, 0}, {51, -1, 0},
            {52, 0, 0}, {53, 0, 0}, {53, 0, 0}},
            {{54, 0, 0}, {55, 0, 0}, {56, 0, 0}, {57, 0, 0}, {58, 0, 0}, {59, 0, 0}, {60, 0, 0}},
            {{61, -1, 0}, {62, -1, 0}, {63, -1, 0}, {64, -1, 0}, {65, -1, 0}, {66, -1, 0}, {67, -1, 0}},
            {{68, 0, 0}, {69, -1, 0}},
            {{70, 0, 0}, {71, 0, 0}, {72, 0, 0}, {73, 0, 0}, {74, 0, 0}, {75, 0, 0}, {76, 0, 0}, {77, 0, 0}, {78, 0, 0},
            {79, 0, 0}}, {{80, 0, 0}, {81, 0, 0}, {82, 0, 0}, {83, 0, 0}, {84, 0, 0}}},
            {{{85, 66, 72, 86, 93, 72, 87, -95, -87, 88, -28, -83, 89, -55, 38, 90, 67, -65, 91, 41, 72, 10, 81, -136,
            9, 60, -136, 8, -60, -136, 7, -108, -136, 6, 0, -136, 1, 68, -154, 1, -33, -154, 1, 33, -154, 1, 103, -154,
            1, 3, -154, 2, 107, 149, 1, -32, -154, 0, -26, 149, 5, -79, 149, 0, 54, 149, 4, 85, 149, 3, 108, 148, 92,
            -26, -114, 0, -3, 149, 0, -77, -136, 2, -108, -136, 1, -102, -153, 1, -67, -153, 1, -103, -153, 0, 108,
            -136, 0, 6, 149, 0, 30, 149, 0, -90, -136}},
            {{93, 93, -47, 94, -93, -92, 95, 0, -72, 96, -6, -1, 97, 23, 76, 98, -101, 47, 2, -108, -136, 10, 81, -136,
            9, 60, -136, 8, -60, -136, 7, -108, -136, 6, 0, -136, 1, 68, -154, 1, -33, -154, 1, 33, -154, 1, 103, -154,
            1, 3, -154, 1, -32, -154, 2, 107, 149, 0, -26, 149, 5, -79, 149, 0, 54, 149, 4, 85, 149, 3, 108, 148, 92,
            -93, -55, 0, -3, 149, 0, -77, -136, 1, -102, -153, 1, -67, -153, 1, -103, -153, 0, 108, -136, 0, 6, 149, 0,
            30, 149, 0, -90, -136}, {99, 0, 0}, {7, 0, 0}, {29, 0, 0}, {30, 0, 0}, {3, 0, 0}},
            {{100, 165, -45, 94, -95, -94, 101, 23, -69, 102, -20, -1, 103, 17, 72, 98, -94, 62, 2, -108, -136, 10, 81,
            -136, 9, 60, -136, 8, -60, -136, 7, -108, -136, 6, 0, -136, 1, 68, -154, 1, -33, -154, 1, 33, -154, 1, 103,
            -154, 1, 3, -154, 2, 107, 149, 1, -32, -154, 0, -26, 149, 5, -79, 149, 0, 54, 149, 4, 85, 149, 3, 108, 148,
            92, -96, -50, 0, -3, 149, 0, -77, -136, 1, -102, -153, 1, -67, -153, 1, -103, -153, 0, 108, -136, 0, 6, 149,
            0, 30, 149, 0, -90, -136}},
            {{104, 165, -49, 94, -97, -99, 105, 12, -86, 106, 0, -17, 107, -6, 75, 108, 165, 67, 92, -43, -113, 10, 81,
            -136, 2, -108, -136, 9, 60, -136, 8, -60, -136, 7, -108, -136, 6, 0, -136, 1, 68, -154, 1, -33, -154, 1, 33,
            -154, 1, 103, -154, 1, 3, -154, 1, -32, -154, 2, 107, 149, 0, -26, 149, 5, -79, 149, 0, 54, 149, 4, 85, 149,
            3, 108, 148, 0, -3, 149, 0, -77, -136, 1, -102, -153, 1, -67, -153, 1, -103, -153, 0, 108, -136, 0, 6, 149,
            0, 30, 149, 0, -90, -136},
            {109, -1, -4, 29, 77, -81, 7, -76, -81, 110, -15, 63, 110, 11, 63, 110, 40, 63, 110, -45, 63, 111, 0, 80,
            111, -48, 80, 111, 24, 80, 111, -24, 80, 111, 48, 80, 112, 78, 80, 113, 65, 87, 114, -66, 87, 115, -79, 80,
            116, -48, 79, 116, -24, 79, 117, -1, 79, 116, 24, 79, 116, 48, 79}},
            {{118, 208, 16, 2, -108, -135, 119, 151, -52, 10, 81, -135, 9, 60, -135, 8, -60, -135, 7, -108, -135, 6, 0,
            -135, 1, 68, -153, 1, -33, -153, 1, 33, -153, 1, 103, -153, 1, 3, -153, 1, -32, -153, 2, 107, 150, 0, -26,
            150, 5, -79, 150, 0, 54, 150, 4, 85, 150, 3, 108, 149, 0, -3, 150, 0, -77, -135, 1, -102, -152, 1, -67,
            -152, 1, -103, -152, 0, 108, -135, 0, 6, 150, 0, 30, 150, 0, -90, -135}},
            {{120, -3, 9, 121, -11, 19, 122, -49, -101, 10, 81, -136, 9, 60, -136, 2, -108, -136, 8, -60, -136, 7, -108,
            -136, 6, 0, -136, 1, 68, -154, 1, -33, -154, 1, 33, -154, 1, 103, -154, 1, 3, -154, 1, -32, -154, 0, -26,
            149, 2, 107, 149, 5, -79, 149, 0, 54, 149, 4, 85, 149, 3, 108, 148, 0, -3, 149, 0, -77, -136, 1, -102, -153,
            1, -67, -153, 1, -103, -153, 0, 108, -136, 0, 6, 149, 0, 30, 149, 0, -90, -136},
            {123, 0, -6, 29, 74, -46, 7, -72, -45, 30, -72, 34, 3, 73, 34}},
            {{124, 0, -3, 125, -56, -53, 126, 0, -27, 127, 0, 69, 128, 24, -53, 129, -48, 21, 129, 38, 21, 11, -57, -53,
            11, 0, -27, 11, -1, 69, 16, 80, 45, 17, 80, 24, 17, 80, 28, 17, 80, 32, 17, 80, 40, 17, 80, 20, 17, 80, 16,
            17, 80, 12, 17, 80, 36, 17, 80, 8, 18, 80, -2, 17, 80, 4, 15, 80, -1, 17, -5, 4, 18, -5, -2, 17, -5, 8, 15,
            -5, -1, 17, -5, 36, 17, -5, 12, 17, -5, 16, 17, -5, 20, 17, -5, 40, 17, -5, 32, 17, -5, 28, 17, -5, 24, 2,
            -108, -136, 16, -5, 45, 10, 81, -136, 9, 60, -136, 8, -60, -136, 7, -108, -136, 6, 0, -136, 1, 68, -154, 1,
            -33, -154, 1, 33, -154, 1, 103, -154, 1, 3, -154, 1, -32, -154, 0, -26, 149, 2, 107, 149, 5, -79, 149, 0,
            54, 149, 4, 85, 149, 3, 108, 148, 0, -3, 149, 0, -77, -136, 1, -102, -153, 1, -67, -153, 1, -103, -153, 0,
            108, -136, 0, 6, 149, 0, 30, 149, 0, -90, -136}}},
            {{{130, 80, 152, 131, 78, -142, 132, -62, -87, 133, 54, -86, 134, -1, 20, 135, 79, 155, 10, 81, -136, 9, 60,
            -136, 8, -60, -136, 7, -108, -136, 6, 0, -136, 1, 68, -154, 1, -33, -154, 1, 33, -154, 1, 103, -154, 1, 3,
            -154, 1, -32, -154, 0, -26, 149, 5, -79, 149, 0, 54, 149, 4, 85, 149, 3, 108, 148, 0, -3, 149, 0, -77, -136,
            2, -108, -136, 1, -102, -153, 2, 107, 149, 1, -67, -153, 1, -103, -153, 0, 108, -136, 0, 6, 149, 0, 30, 149,
            0, -90, -136},
            {136, -20, -53, 137, -3, 28, 138, -89, -51, 139, -27, -52, 140, 39, -52, 141, 179, -53, 142, 175, -78, 143,
            211, -71, 10, 81, -136, 9, 60, -136, 2, -108, -136, 8, -60, -136, 7, -108, -136, 6, 0, -136, 1, 68, -154, 1,
            -33, -154, 1, 33, -154, 1, 103, -154, 1, 3, -154, 2, 107, 149, 1, -32, -154, 0, -26, 149, 5, -79, 149, 0,
            54, 149, 4, 85, 149, 3, 108, 148, 0, -3, 149, 0, -77, -136, 1, -102, -153, 1, -67, -153, 1, -103, -153, 0,
            108, -136, 0, 6, 149, 0, 30, 149, 0, -90, -136}}},
            {{{144, -79, 148, 144, -55, 148, 145, -31, 149, 144, -7, 148, 144, 17, 148, 146, -50, 109, 147, -107, 90,
            148, -118, 84, 147, -107, 112, 149, -31, 146},
            {150, 91, -133, 147, 77, -156, 147, 77, -133, 151, 77, -106, 151, 104, -106, 147, 129, -156, 147, 129, -130,
            151, 81, -158, 151, 103, -158, 152, 61, -156, 153, 61, -109},
            {154, -67, -146, 116, -108, -147, 155, -61, -155, 155, -61, -151}, {156, 101, -79, 157, 85, -71},
            {147, -107, 34, 148, -114, 28, 147, -107, 56},
            {115, -111, 146, 114, -97, 153, 111, -79, 146, 113, 34, 153, 112, 47, 146, 111, 17, 146, 111, -55, 146, 111,
            -7, 146, 111, -31, 146, 110, -76, 128, 110, 9, 128, 110, -20, 128, 110, -46, 128, 116, -79, 145, 116, -55,
            145, 117, -32, 146, 116, -7, 145, 116, 17, 145, 146, -52, 102, 147, -108, 84, 148, -119, 78, 147, -108, 111},
            {111, -108, -146, 158, -93, -147, 159, -80, -150, 160, -66, -150, 159, -48, -150, 160, -36, -150, 161, -18,
            -151, 116, -108, -147, 162, -60, -154, 162, -60, -147}}},
            {{{163, -54, 149, 164, -104, 149, 164, 81, 149, 2, -108, -136, 165, -69, 149, 165, -81, 149, 10, 81, -136,
            9, 60, -136, 8, -60, -136, 7, -108, -136, 6, 0, -136, 1, 68, -154, 1, -33, -154, 1, 33, -154, 2, 107, 149,
            1, 103, -154, 1, 3, -154, 1, -32, -154, 0, -26, 149, 0, 54, 149, 3, 108, 148, 0, -3, 149, 0, -77, -136, 1,
            -102, -153, 1, -67, -153, 1, -103, -153, 0, 108, -136, 0, 6, 149, 0, 30, 149, 0, -90, -136}}},
            {{{147, -107, 83, 166, 48, 106, 148, 49, 55, 167, 6, 53, 167, 0, 107, 167, -53, 107, 167, -80, 107, 167,
            -27, 107, 167, -104, 107, 167, -53, 53, 167, -26, 53, 167, 0, 53, 167, -80, 53, 167, -107, 53, 111, -108,
            37, 147, 59, 78, 147, 59, 61, 147, -107, 56, 167, 29, 53, 167, 23, 103, 167, 27, 107, 147, 55, 57, 147, 55,
            83, 116, -109, 36, 168, -37, 80},
            {147, -106, 93, 167, 7, 63, 167, 2, 132, 167, -49, 132, 167, -76, 132, 167, -22, 132, 167, -103, 132, 167,
            -52, 63, 167, -25, 63, 167, 1, 63, 167, -79, 63, 167, -106, 63, 111, -107, 47, 147, 60, 69, 147, -106, 66,
            167, 30, 63, 167, 25, 132, 167, 31, 132, 147, 56, 105, 116, -107, 46, 166, 50, 134, 169, -36, 97, 148, 50,
            65, 147, 56, 71, 147, -106, 105, 147, 56, 95, 147, 60, 94, 147, 60, 105}}},
            {{{170, 0, -6},
            {171, -32, 136, 172, -32, 127, 172, -32, -155, 171, -32, -146, 171, -32, 154, 172, -32, 145, 171, 32, -146,
            172, 32, -155, 171, 32, 136, 172, 32, 127, 171, 32, 154, 172, 32, 145}, {173, 65, -9, 174, 67, 91},
            {175, -28, 14}}}};
    /**
     * The Hero whose stats array, slots table, recipes table, quests list and cooldowns the pages
     * read and change. stats[22] to stats[26] hold the slot ids of the five equipped items, and
     * the key handlers treat -1 there as an empty slot.
     */
    public Hero game;
    /**
     * Maps the string form of (group << 16 | sub << 8 | frame) to that frame's layout boxes as
     * {type, x, y, width, height} in screen pixels, in the order the boxes appear in the frame.
     * Layout boxes are the spriteRects rows whose first value is negative, and their fifth and
     * sixth values are width and height. Frames with no box get no entry, so getRects returns null
     * for them.
     */
    public Hashtable rectCache;
    /**
     * Indexed by the first value of a spriteRects row. loadImages fills entries 4 to 13; entries 0
     * to 3 stay null, and no image row of spriteRects points at them.
     */
    public static Image[] images;
    /**
     * 100 selects the menu pages and 101 the shop; for any other value handleKey returns 0 and
     * paint draws only the background. Static, so it is shared by every instance.
     */
    public static byte screenState;
    /**
     * 10 shows the status page with its stat lines and six menu buttons; -1 hands keys and
     * painting to the page chosen by subMode.
     */
    public byte menuState;
    /**
     * Page shown while menuState is -1: 0 equipment, 1 items and stones, 2 skills, 3 map, 4 tasks,
     * 5 system and save slots. It is set to mainCursor[0] - 5, so menu buttons at cursor 5 to 10
     * open pages 0 to 5.
     */
    public byte subMode;
    /**
     * True while the shortcut bar is open to pick a slot; on the items page it opens from the item
     * popup's second action, on the skills page from confirm in shortcut mode.
     */
    public boolean shortcutSelecting;
    /**
     * True while the prompt to put the chosen item or skill on the picked shortcut slot is up;
     * confirm writes GameTables.flags and key 7 just closes it.
     */
    public boolean awaitingInput;
    /**
     * Prompt to drop the selected equipment, opened by the action popup's second choice.
     */
    public boolean dropConfirm;
    /**
     * Message set when a drop is confirmed for an item that is currently equipped; any key other
     * than -128 clears it.
     */
    public boolean equippedWarn;
    /**
     * Skills page mode: false makes confirm spend a skill point on the selected skill, true makes
     * confirm open the shortcut bar. Keys 1 and 2 flip it, and the paint code highlights the name
     * or the value field to match.
     */
    public boolean altToggle;
    /**
     * Message set when skill cursor 3 or higher is chosen for the shortcut bar.
     */
    public boolean skillNotActive;
    /**
     * True while the action popup for the selected list row is open; its two choices follow
     * actionCursor.
     */
    public boolean slotOpen;
    /**
     * Set when the selected item's canEquip refuses the level held in stats[2].
     */
    public boolean levelInsufficient;
    /**
     * Prompt to take off the item in the current tab's slot, opened with key 35.
     */
    public boolean unequipConfirm;
    /**
     * Message set when key 35 is pressed on a tab whose equipped slot id is -1.
     */
    public boolean notEquipped;
    /**
     * Shop sub state; setState(101) sets it to 10, and shopKey handles keys only in that state.
     */
    public byte sectionState;
    /**
     * Purchase prompt; shopKey sets it only after the money check passed, so buyItem does not
     * check money again.
     */
    public boolean buyConfirm;
    public boolean notEnoughMoney;
    public boolean sellConfirm;
    public boolean cannotSell;
    /**
     * True while a shop list row cursor is active and highlighted; false while the refine slot
     * cursor (refineCursor) takes the keys instead.
     */
    public boolean cursorFree = true;
    /**
     * Remembers which list the refine selection came from: true for the stone list (refine slot
     * 0), false for the sell list (refine slot 2).
     */
    public boolean fromSecond;
    /**
     * Set when a row was confirmed in a refine list; the next confirm on the matching refine slot
     * copies that row's id into refineSlots.
     */
    public boolean refineSelect = false;
    // 光标数组: [0]当前项 [1]项数 [2]方向(0横向/1纵向)
    public byte[] mainCursor;
    /**
     * Five shortcut bar slots, moved left and right. The items page keeps it on 0 or 1 and the
     * skills page keeps it at 3 or above, matching the slots paintHud draws for items and skills.
     */
    public byte[] shortcutCursor;
    /**
     * Two entries, left to right: 0 is the popup's first action (equip, or use an item) and 1 the
     * second (drop, or open the shortcut bar).
     */
    public byte[] actionCursor;
    /**
     * Popup labels: [0] and [1] match actionCursor 0 and 1, and [2] is drawn at the popup's right
     * edge with no cursor of its own.
     */
    public static final String[] actionLabels;
    /**
     * Labels for the item popup's two actions, drawn in place of actionLabels[0] and [1] on the
     * items tab.
     */
    public static final String[] useLabels;
    /**
     * Equipment tab 0 to 4, moved left and right; tab n works on stats[22 + n] and on the n-th of
     * the weapon, armor, boots, ring and jade list cursors.
     */
    public byte[] tabCursor;
    // 分页光标: [0]页内位置 [1]页号 [2]页数 [3]每页行数 [4]末页行数
    public byte[] weaponListCursor;
    /**
     * The five equipment lists, the item list and the stone bag page 3 rows at a time; the task,
     * shop and premium lists page 6 rows.
     */
    public byte[] armorListCursor;
    public byte[] bootsListCursor;
    public byte[] ringListCursor;
    public byte[] jadeListCursor;
    /**
     * Tab on the items page: 0 consumable items, 1 the stone bag.
     */
    public byte[] listTab;
    public byte[] itemListCursor;
    public byte[] stoneBagCursor;
    /**
     * Seven skill positions moved left and right: 0 to 3 form the first row (skills 2 to 5) and 4
     * to 6 the second row (skills 6 to 8); the skill number is always the cursor plus 2.
     */
    public byte[] skillCursor;
    /**
     * Moved with up and down, but the map page highlights the label equal to Game.mapIndex rather
     * than this cursor.
     */
    public byte[] mapCursor;
    public byte[] taskCursor;
    /**
     * True while the selected task's description popup is open; any key other than -128 closes it.
     */
    public boolean expandTab;
    /**
     * Vertical, three entries in game: 0 sound, 1 save slots, 2 exit. setState option 2 cuts the
     * count to 2, so the exit line cannot be reached.
     */
    public byte[] systemCursor;
    /**
     * Horizontal: 0 turns music on, 1 turns it off, applied on confirm.
     */
    public byte[] soundCursor;
    /**
     * Slot 0 or 1; save and load calls receive it as slot number cursor + 1.
     */
    public byte[] saveSlotCursor;
    /**
     * 0 buy, 1 sell, 2 refine; in the consumable shop the count is 2, so the refine tab cannot be
     * reached or drawn.
     */
    public byte[] shopTabCursor;
    public byte[] buyListCursor;
    public byte[] sellListCursor;
    /**
     * Pages the stone rows on the refine tab while refineCursor is on slot 0 or 1.
     */
    public byte[] shopStoneCursor;
    /**
     * Refine slot in focus: 0 stone, 1 money stake, 2 equipment. The count is 3, and confirming on
     * the last slot with nothing pending starts the refine.
     */
    public byte[] refineCursor;
    /**
     * Entries 0 to 4 are indexed by the selected item's category(); entry 5 is the prefix written
     * before them in the equipment popup.
     */
    public final String[] activatorSlotNames = {"\u7389\u4f69", "\u9774\u5b50", "\u6307\u73af", "\u6218\u7532", "\u6b66\u5668",
            "\u6fc0\u6d3b\u6761\u4ef6\uff1a"};
    /**
     * Indexed by an item's element to get the element of the item that activates it.
     */
    public final int[] activatorElements = {4, 2, 0, 1, 3};
    /**
     * Description of the selected row, also reused as scratch while the popup lines are drawn; it
     * ends null there, and the next paint sets it again before use.
     */
    public String descText;
    /**
     * Money from stats[12], less any refine stake, followed by a fixed suffix cut from index 3 of
     * a literal; rebuilt whenever the money or the stake changes.
     */
    public String moneyText;
    /**
     * One prompt per equipment tab, indexed by tabCursor[0].
     */
    public static final String[] unequipMessages;
    /**
     * Six button labels; index i is drawn for mainCursor value i + 5.
     */
    public static final String[] menuLabels;
    /**
     * Six "label value" strings for stats[11]/[21], [5]/[7], [6]/[8], [9], [10] and [12].
     * drawLabeledField splits them at the first space, which the trailing space of each statLabels
     * entry provides.
     */
    public String[] playerInfoLines;
    /**
     * statLabels[1] followed by the value in stats[2].
     */
    public String playerTitle;
    /**
     * Five "label value" lines for stats[17], [18], [19], [20] and the point pool stats[15];
     * mainCursor 0 to 4 rests on them, and confirm on 0 to 3 spends one point from stats[15].
     */
    public String[] equipLines;
    /**
     * Tab labels, also used as the prefixes of weaponLine through jadeLine.
     */
    public static final String[] equipSlotLabels;
    /**
     * Tab header: the slot label, a separator and the equipped item's label, or a space when the
     * slot is empty.
     */
    public String weaponLine;
    public String armorLine;
    public String bootsLine;
    public String ringLine;
    public String jadeLine;
    /**
     * Rows built by buildMenuLists as {"id label", description}; the id is the key in game.slots,
     * and parseLeadingInt reads it back when a row is chosen.
     */
    public String[][] weaponRows;
    public String[][] armorRows;
    public String[][] bootsRows;
    public String[][] ringRows;
    public String[][] jadeRows;
    /**
     * Labels of the two tabs on the items page, indexed by listTab[0].
     */
    public static final String[] itemTypeLabels;
    /**
     * [0] is shown when an item's requiredLevel() is 0; otherwise [1] is followed by that level.
     */
    private static final String[] levelReqLabels;
    /**
     * {"id title", body, " count"} for each GameTables counter above zero.
     */
    public String[][] itemRows;
    /**
     * {"key name", description} for each entry in game.recipes; the key is the recipe table key,
     * not the gem index.
     */
    public String[][] stoneRows;
    private static final byte[] mapOrder;
    private static int[][] mapLabelPositions;
    /**
     * {"id title and tags", description} per quest id in game.quests, in list order.
     */
    public String[][] taskRows;
    /**
     * True when the menu was opened from play (setState option 0). False for the load entry, which
     * hides the sound and exit lines and loads instead of saving.
     */
    public boolean inGame;
    /**
     * Save prompt, reached after the save count check or after the purchase dialog accepted.
     */
    public boolean saveConfirm;
    public boolean readConfirm;
    /**
     * True only for the length of the save call inside saveSlotKey.
     */
    public boolean saving;
    public boolean reading;
    /**
     * Message for trying to load an empty slot; the next key clears it.
     */
    public boolean noRecord;
    /**
     * Which of the two save slots hold data, reloaded from Game.loadSaveFlags on each menu
     * refresh.
     */
    public boolean[] saveSlotUsed;
    /**
     * [0] is drawn while saving is true, [1] while reading is true.
     */
    public final String[] busyTexts;
    /**
     * Per slot {map name, level text, hh:mm:ss}; entries stay null for slots that saveSlotUsed
     * marks empty.
     */
    public String[][] saveSlotInfo;
    /**
     * Set when the system page was opened on its own (setState option 2); cancel then returns 2 to
     * the caller instead of going back to the status page.
     */
    public boolean systemOnly;
    /**
     * Set when key 1 or 2 arrives on the system page; those keys move systemCursor, and the flag
     * keeps the same key from also acting on the sound toggle and hides its highlight.
     */
    public boolean keyHeld;
    /**
     * Music on or off, changed from the sound line and stored with Game.saveSettings.
     */
    public static boolean musicOn;
    /**
     * [0] to [2] label the three system lines in game; [3] is drawn in their place out of game.
     */
    public String[] memoryLabels;
    /**
     * Texts for soundCursor 0 and 1.
     */
    public String[] onOffLabels;
    private String exitText;
    /**
     * Prompt to leave to the main menu; confirm makes menuKey return 2.
     */
    private boolean exitConfirm;
    /**
     * Set by setState(101); the next in-game menu refresh resets every equipment, item and stone
     * list to page 0 and clears it again.
     */
    public boolean needsRelayout;
    /**
     * 0 is the equipment shop, 1 the consumable shop; it decides what the buy and sell lists hold
     * and how prices are read.
     */
    public static byte menuMode;
    /**
     * Tab labels for shopTabCursor 0 to 2.
     */
    public static final String[] shopVerbs;
    /**
     * The constructor's one-cell placeholder is replaced by buildBuyList when setState(101) runs.
     */
    public String[][] buyRows;
    /**
     * {"id label", description, " price", " count"}; also serves as the equipment list on the
     * refine tab.
     */
    public String[][] sellRows;
    /**
     * {"key name(text amount)", description, " "}, one row per entry in game.recipes.
     */
    public String[][] shopStoneRows;
    /**
     * {stone recipe key or -1, money stake, equipment slot id or -1}; -1 marks an empty slot and
     * doRefine puts every entry back to empty.
     */
    public int[] refineSlots;
    /**
     * Paints left in the refine countdown; 20 starts it, paintShop lowers it once per paint and
     * calls doRefine when it reaches 1, and shopKey ignores keys while it is above 0.
     */
    public int refineTimer;
    /**
     * Result messages set by doRefine; any key other than -128 clears both.
     */
    public boolean refineOk;
    public boolean refineFail;
    /**
     * Set when refine is started with slot 0 still empty.
     */
    public boolean noStone;
    public boolean noEquip;
    public boolean noSpear;
    private static final String[] statLabels;
    /**
     * True while Game.dialog takes the keys and is painted over the system page.
     */
    public boolean messageBoxOpen;
    /**
     * Animation position returned by the previous drawObjectFrames call and passed back on the
     * next, so the preview moves one step per paint.
     */
    public int previewFrame;
    public int previewAnim;
    /**
     * Percent chance used by doRefine, from 10 with no stake up to 100.
     */
    public int successRate;
    /**
     * Counts up each paint in shortcut mode and down otherwise; its remainder by 4 bobs the skill
     * arrow.
     */
    private int arrowFrame;
    /**
     * killCount seen on the previous HUD paint.
     */
    private int lastCount;
    /**
     * Paints left to show the kill counter; it keeps counting below zero once it has run out.
     */
    private int countTimer;
    /**
     * HUD paint counter; every fifth value nudges the minimap exit arrows by one pixel.
     */
    private int tick;
    /**
     * 0 slides the shortcut bar away, 1 slides it back, -1 leaves it still; paintHud sets it to -1
     * when a slide ends.
     */
    public int scrollDir;
    /**
     * Shortcut bar offset in pixels, 0 (fully shown) to 35 (hidden).
     */
    public int scrollOffset;
    /**
     * Static like premiumRows, so initPremiumList must run before premiumKey or paintPremium use
     * them.
     */
    public static byte[] premiumCursor;
    public static String[][] premiumRows;
    /**
     * One row per premium list row; drawList uses [1] as the icon sub group and [2] as the frame
     * index.
     */
    public static final byte[][] premiumIcons;
    /**
     * Name part for the golden entries, taken in order by initPremiumList.
     */
    public final String[] goldenNames;

    static {
        String[] confirmPrompts = {"\u662f\u5426\u88c5\u5907\uff1f", "\u662f\u5426\u6254\u6389\uff1f"};
        // These label tables are final and shared by every instance; each is built once when the
        // class loads.
        actionLabels = new String[]{"\u88c5\u5907", "\u6254\u6389", "\u8fd4\u56de"};
        useLabels = new String[]{"\u5403\u6389", "\u5feb\u6377\u952e"};
        unequipMessages = new String[]{"\u5378\u8f7d\u6b66\u5668\u5417\uff1f", "\u8131\u6389\u6218\u7532\u5417\uff1f",
                "\u8131\u6389\u9774\u5b50\u5417\uff1f", "\u53d6\u4e0b\u6307\u73af\u5417\uff1f",
                "\u53d6\u4e0b\u7389\u4f69\u5417\uff1f"};
        menuLabels = new String[]{"\u88c5\u5907", "\u7269\u54c1", "\u6b66\u529f", "\u5730\u56fe", "\u4efb\u52a1",
                "\u7cfb\u7edf"};
        equipSlotLabels = new String[]{"\u6b66\u5668", "\u6218\u7532", "\u9774\u5b50", "\u6307\u73af", "\u7389\u4f69"};
        itemTypeLabels = new String[]{"\u666e\u901a\u7269\u54c1", "\u77f3\u5934\u680f"};
        levelReqLabels = new String[]{"\u65e0\u7b49\u7ea7\u9700\u6c42", "\u7b49\u7ea7\u9700\u6c42"};
        mapOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        mapLabelPositions = new int[][]{{100, 37}, {51, 37}, {1, 37}, {78, 57}, {39, 65}, {1, 85}, {24, 106}, {45, 127},
                {10, 147}, {50, 167}, {120, 149}, {111, 104}};
        // 坐标按 176x208 设计，缩放到 240x320
        for (int i = 0; i < mapLabelPositions.length; i++) {
            // Integer scaling truncates: label 0 at {100, 37} moves to 24000/176 = 136 and
            // 11840/208 = 56.
            mapLabelPositions[i][0] = mapLabelPositions[i][0] * 240 / 176;
            mapLabelPositions[i][1] = mapLabelPositions[i][1] * 320 / 208;
        }
        shopVerbs = new String[]{"\u8d2d\u4e70", "\u51fa\u552e", "\u7194\u70bc"};
        // Each entry passed to drawLabeledField ends in a space, which that method needs to find
        // where the label stops.
        statLabels = new String[]{"\u8d75\u4e91", "\u7b49\u7ea7 ", "\u7ecf\u9a8c ", "\u751f\u547d ", "\u771f\u6c14 ",
                "\u653b\u51fb ", "\u95ea\u907f ", "\u91d1\u94b1 ", "\u529b\u91cf ", "\u8eab\u6cd5 ", "\u5185\u529f ",
                "\u5916\u529f ", "\u6f5c\u80fd ", "\u9632\u5fa1 ", "\u6280\u80fd ", ""};
        // Rows are read by premium list row number: the two fixed rows first, then the golden rows
        // initPremiumList adds.
        premiumIcons = new byte[][]{{0, 2, 6}, {0, 4, 1}, {0, 1, 4}, {0, 1, 9}, {0, 1, 14}, {0, 1, 19}, {0, 1, 24}};
    }

    /**
     * Fills slots 4 to 13 in order; an exception from any load stops the rest, so later slots stay
     * null.
     */
    private static void loadImages(Image[] imgs) throws Exception {
        imgs[4] = Image.createImage("/UIres/ui2.png");
        imgs[5] = Image.createImage("/UIres/uitukuai.png");
        imgs[6] = Image.createImage("/UIres/daoju.png");
        imgs[7] = Image.createImage("/UIres/sum.png");
        imgs[8] = Image.createImage("/UIres/stone.png");
        imgs[9] = Image.createImage("/UIres/ui111.png");
        imgs[10] = Image.createImage("/UIres/ui2222.png");
        imgs[11] = Image.createImage("/UIres/shizi.png");
        imgs[12] = Image.createImage("/UIres/f1.png");
        imgs[13] = Image.createImage("/UIres/f4.png");
    }

    /**
     * buildRectCache reads Game.halfWidth and Game.halfHeight, so the screen size must be set
     * before this runs; the layout boxes are not recomputed afterwards.
     */
    public InventoryScreen(Hero game) {
        String[] taskLabels = {"\u4efb\u52a1", "\u540d\u79f0:", "\u8bf4\u660e:", "\u5df2\u5b8c\u6210"};
        // Placeholder only; refresh replaces it with Game.loadSaveFlags whenever the menu screen
        // refreshes.
        this.saveSlotUsed = new boolean[]{true, false};
        String[] slotNames = {"\u5929\u5fc6", "\u5730\u5fc6"};
        String[] savePrompts = {"\u0110\u1ec3 ghi \u0111\u00e8 l\u00ean b\u1ea3n ghi hi\u1ec7n t\u1ea1i?",
                "\u4fdd\u5b58\u5417\uff1f"};
        this.busyTexts = new String[]{"\u4fdd\u5b58\u4e2d\u2026\u2026", "\u8bfb\u53d6\u4e2d\u2026\u2026"};
        this.keyHeld = false;
        this.memoryLabels = new String[]{"\u58f0\u97f3", "\u8bb0\u5fc6", "\u9000\u51fa", "Sao l\u01b0u:"};
        this.onOffLabels = new String[]{"\u5f00\u542f", "\u5173\u95ed"};
        this.exitText = "\u9000\u51fa\u5e76\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f";
        this.buyRows = new String[][]{{"\u5546\u5e97\u7684 \u88c5\u5907\u7684\u8be6\u7ec6\u4fe1\u606f"}};
        this.sellRows = new String[][]{{"\u4eba\u7269\u53e3\u888b\u4e2d\u88c5\u5907\u7684\u8be6\u7ec6\u4fe1\u606f"}};
        this.shopStoneRows = new String[][]{{"\u77f3\u5934"}};
        // Stone and equipment start empty (-1) and the stake at 0.
        this.refineSlots = new int[]{-1, 0, -1};
        this.refineTimer = 0;
        this.previewFrame = 0;
        this.successRate = 0;
        // -1 means the shortcut bar is not sliding.
        this.scrollDir = -1;
        this.goldenNames = new String[]{"\u9ec4\u91d1\u6b66\u5668", "\u9ec4\u91d1\u94e0\u7532", "\u9ec4\u91d1\u6218\u9774",
                "\u9ec4\u91d1\u7389\u4f69", "\u9ec4\u91d1\u6307\u73af"};
        this.game = game;
        this.init();
    }

    /**
     * Images load first, then the layout rectangles, then the cursors. The cursors start sized for
     * empty lists; setState and refresh fill in the real counts.
     */
    private void init() {
        initImages();
        buildRectCache();
        initCursors();
    }

    /**
     * A failed load is swallowed here, so the array exists but the entries from the failing image
     * on are null.
     */
    private static void initImages() {
        images = new Image[14];
        try {
            loadImages(images);
        } catch (Exception e) {
            return;
        }
    }

    // 把帧中引用布局矩形的条目换算成屏幕坐标，按 (组<<16 | 子组<<8 | 帧) 缓存
    private void buildRectCache() {
        // Built once per instance; frames are scanned in group, sub, frame order and only layout
        // boxes are converted.
        rectCache = new Hashtable();
        // Keys are spriteRects row numbers as strings, so a frame entry's sprite id can be looked
        // up directly.
        Hashtable boxes = new Hashtable();
        for (int i = 0; i < spriteRects.length; i++) {
            if (spriteRects[i][0] < 0) {
                boxes.put(String.valueOf(i), spriteRects[i]);
            }
        }
        // With no layout rows in spriteRects the cache stays empty and every getRects call returns
        // null.
        if (boxes.size() == 0) {
            return;
        }
        for (int group = 0; group < spriteFrames.length; group++) {
            for (int sub = 0; sub < spriteFrames[group].length; sub++) {
                for (int frame = 0; frame < spriteFrames[group][sub].length; frame++) {
                    Vector rects = new Vector();
                    // Each frame is a flat run of triples {sprite, dx, dy}, so the entry count is
                    // the length divided by 3.
                    int count = spriteFrames[group][sub][frame].length / 3;
                    if (count == 0) {
                        count = 1;
                    }
                    for (int k = 0; k < count; k++) {
                        String key = String.valueOf(spriteFrames[group][sub][frame][k * 3]);
                        if (boxes.containsKey(key)) {
                            short[] box = (short[]) boxes.get(key);
                            short type = box[0];
                            short width = box[4];
                            short height = box[5];
                            short dx = spriteFrames[group][sub][frame][k * 3 + 1];
                            short dy = spriteFrames[group][sub][frame][k * 3 + 2];
                            // dx and dy place the box's centre relative to the screen centre; the
                            // top-left is found by taking off half the size. Box 28 (214 by 35) at
                            // {-1, -1} in frame 12 of group 0, sub 0, with halfWidth 120 and
                            // halfHeight 160, gives x = -1 - 107 + 120 = 12 and y = -1 - 17 + 160
                            // = 142.
                            int x = dx - (width >> 1) + Game.halfWidth;
                            int y = dy - (height >> 1) + Game.halfHeight;
                            rects.addElement(new int[]{type, x, y, width, height});
                        }
                    }
                    // Frames holding only images add nothing, which is why getRects is only called
                    // for frames known to hold boxes.
                    if (rects.size() != 0) {
                        int[][] result = new int[rects.size()][5];
                        for (int k = 0; k < result.length; k++) {
                            result[k] = (int[]) rects.elementAt(k);
                        }
                        // sub and frame each take 8 bits of the key: group 1, sub 3, frame 1 is
                        // stored under 65536 + 768 + 1 = 66305.
                        rectCache.put(String.valueOf(group << 16 | sub << 8 | frame), result);
                    }
                }
            }
        }
    }

    private void initCursors() {
        initMenuCursors();
        initShopCursors();
    }

    /**
     * Returns the cached array itself, not a copy; the popup code writes into the returned rows,
     * and those changes remain for later calls.
     */
    public final int[][] getRects(int group, int sub, int frame) {
        return (int[][]) rectCache.get(String.valueOf(group << 16 | sub << 8 | frame));
    }

    /**
     * The shop lists start at zero rows with 6 rows per page; setState(101) sets the real counts
     * before the shop is shown.
     */
    private void initShopCursors() {
        shopTabCursor = new byte[3];
        setCursorWindow(shopTabCursor, 3, 0);
        buyListCursor = new byte[5];
        setupPaging(buyListCursor, 0, 6);
        sellListCursor = new byte[5];
        setupPaging(sellListCursor, 0, 6);
        shopStoneCursor = new byte[5];
        setupPaging(shopStoneCursor, 0, 6);
        refineCursor = new byte[3];
        setCursorWindow(refineCursor, 3, 0);
    }

    /**
     * Menu cursors get their item counts and directions here: mainCursor has 11 vertical entries,
     * the equipment, item and stone lists page 3 rows, and the task list pages 6.
     */
    private void initMenuCursors() {
        mainCursor = new byte[3];
        setCursorWindow(mainCursor, 11, 1);
        shortcutCursor = new byte[3];
        setCursorWindow(shortcutCursor, 5, 0);
        tabCursor = new byte[3];
        setCursorWindow(tabCursor, 5, 0);
        actionCursor = new byte[3];
        setCursorWindow(actionCursor, 2, 0);
        weaponListCursor = new byte[5];
        setupPaging(weaponListCursor, 0, 3);
        armorListCursor = new byte[5];
        setupPaging(armorListCursor, 0, 3);
        bootsListCursor = new byte[5];
        setupPaging(bootsListCursor, 0, 3);
        ringListCursor = new byte[5];
        setupPaging(ringListCursor, 0, 3);
        jadeListCursor = new byte[5];
        setupPaging(jadeListCursor, 0, 3);
        listTab = new byte[3];
        setCursorWindow(listTab, 2, 0);
        itemListCursor = new byte[5];
        setupPaging(itemListCursor, 0, 3);
        stoneBagCursor = new byte[5];
        setupPaging(stoneBagCursor, 0, 3);
        skillCursor = new byte[3];
        setCursorWindow(skillCursor, 7, 0);
        mapCursor = new byte[3];
        // mapOrder is the identity, so label i shows map i. Game.mapIndex is compared with i
        // directly.
        setCursorWindow(mapCursor, mapOrder.length, 1);
        taskCursor = new byte[5];
        setupPaging(taskCursor, 0, 6);
        saveSlotCursor = new byte[3];
        setCursorWindow(saveSlotCursor, 2, 0);
        systemCursor = new byte[3];
        setCursorWindow(systemCursor, 3, 1);
        soundCursor = new byte[3];
        setCursorWindow(soundCursor, 2, 0);
    }

    /**
     * Sets the screen and prepares it, then refresh rebuilds its data. For 100, option 0 opens the
     * status page in game, option 1 the load view of the system page out of game, and option 2 the
     * system page alone.
     */
    public final void setState(int state, int option) {
        screenState = (byte) state;
        switch (state) {
            case 100:
                systemOnly = false;
                systemCursor[0] = 0;
                systemCursor[1] = 3;
                if (option == 0) {
                    menuState = 10;
                    inGame = true;
                    break;
                }
                // Option 1 opens page 5 with the save slot line selected; with inGame false,
                // menuKey sends every key to saveSlotKey.
                if (option == 1) {
                    screenState = 100;
                    menuState = -1;
                    subMode = 5;
                    systemCursor[0] = 1;
                    inGame = false;
                    break;
                }
                // Option 2 drops the count to 2 so only sound and save slots can be chosen.
                if (option == 2) {
                    screenState = 100;
                    menuState = -1;
                    subMode = 5;
                    systemOnly = true;
                    systemCursor[0] = 0;
                    systemCursor[1] = 2;
                }
                break;
            case 101:
                // In the equipment shop all three tabs show and refine starts on the stone slot;
                // the consumable shop shows only buy and sell.
                sectionState = 10;
                menuMode = (byte) option;
                needsRelayout = true;
                shopTabCursor[0] = 0;
                if (menuMode == 0) {
                    shopTabCursor[1] = 3;
                    refineCursor[0] = 0;
                } else {
                    shopTabCursor[1] = 2;
                }
                // The buy list is built only here, so the random element suffix on each equipment
                // row stays the same for the whole visit; refresh rebuilds only the sell and stone
                // lists.
                buildBuyList();
                buildSellLists();
                // Both lists restart on page 0; refresh then builds the sell list a second time,
                // with the same content.
                setupPaging(buyListCursor, buyRows.length, 6);
                setupPaging(sellListCursor, sellRows.length, 6);
                break;
            default:
                break;
        }
        refresh();
    }

    /**
     * Rebuilds the rows of the current screen from game state. The cursors are clamped with
     * setCursorRange so a selection survives a change in list length; a full paging reset happens
     * only after needsRelayout.
     */
    private void refresh() {
        switch (screenState) {
            case 100: {
                // The list rebuild runs only in game; out of game only the save slot summaries are
                // read below.
                if (inGame) {
                    buildMenuLists();
                    setCursorRange(weaponListCursor, weaponRows.length);
                    setCursorRange(armorListCursor, armorRows.length);
                    setCursorRange(bootsListCursor, bootsRows.length);
                    setCursorRange(ringListCursor, ringRows.length);
                    setCursorRange(jadeListCursor, jadeRows.length);
                    setCursorRange(itemListCursor, itemRows.length);
                    setCursorRange(stoneBagCursor, stoneRows.length);
                    setCursorRange(taskCursor, taskRows.length);
                    if (needsRelayout) {
                        setupPaging(weaponListCursor, weaponRows.length, 3);
                        setupPaging(armorListCursor, armorRows.length, 3);
                        setupPaging(bootsListCursor, bootsRows.length, 3);
                        setupPaging(ringListCursor, ringRows.length, 3);
                        setupPaging(jadeListCursor, jadeRows.length, 3);
                        setupPaging(itemListCursor, itemRows.length, 3);
                        setupPaging(stoneBagCursor, stoneRows.length, 3);
                        needsRelayout = false;
                    }
                }
                // Save slot summaries are read on every menu refresh, in game or not.
                saveSlotUsed = Game.loadSaveFlags();
                saveSlotInfo = new String[2][];
                int playTime = 0;
                byte mapIndex = 0;
                int level = 0;
                // Each used slot's data starts with an int play time in frames, a byte map index,
                // 11 skipped bytes and an int level.
                for (int slot = 0; slot < 2; slot++) {
                    if (saveSlotUsed[slot]) {
                        ByteArrayInputStream stream = new ByteArrayInputStream(Game.saveData[slot]);
                        DataInputStream input = new DataInputStream(stream);
                        // A failed read is printed and the slot still gets a summary built from
                        // whatever values were read last (the zeros set above or the previous
                        // slot's values).
                        try {
                            playTime = input.readInt();
                            mapIndex = input.readByte();
                            input.skip(11L);
                            level = input.readInt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 存档里记录的是帧数，每帧 40 毫秒
                        int seconds = playTime * 40 / 1000;
                        // 90000 frames give 90000 * 40 / 1000 = 3600 seconds, shown as 01:00:00
                        // after padding each part to two digits.
                        int hours = seconds / 3600;
                        int minutes = seconds % 3600 / 60;
                        int secs = seconds % 60;
                        // mapIndex comes straight from the save data and indexes GameTables.mapNames
                        // without a range check.
                        saveSlotInfo[slot] = new String[]{GameTables.mapNames[mapIndex],
                                "\u7b49\u7ea7\uff1a" + String.valueOf(level),
                                "" + GameTables.padNumber(hours, 10, 2, '0') + ":"
                                        + GameTables.padNumber(minutes, 10, 2, '0') + ":"
                                        + GameTables.padNumber(secs, 10, 2, '0')};
                    }
                }
                return;
            }
            case 101:
                // In the shop only the sell and stone lists change after a purchase or sale; the
                // buy list is only clamped.
                buildSellLists();
                setCursorRange(buyListCursor, buyRows.length);
                setCursorRange(sellListCursor, sellRows.length);
                setCursorRange(shopStoneCursor, shopStoneRows.length);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the sell rows and the stone rows, then the money text. Equipment rows are {"id
     * label", description, " price", " 1"} and consumable rows end with the real count; drawList
     * style 3 shows the last two columns.
     */
    private void buildSellLists() {
        Vector sell = new Vector();
        Vector stones = new Vector();
        // The equipment shop lists every slot that is not one of the five equipped ids in
        // stats[22] to stats[26], so worn items cannot be sold.
        if (menuMode == 0) {
            // Hashtable enumeration order is not fixed, so after a rebuild the same cursor index
            // can land on a different item.
            Enumeration keys = game.slots.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Item item = (Item) game.slots.get(key);
                int id = Integer.parseInt(key);
                if (id != game.stats[22] && id != game.stats[23] && id != game.stats[24]
                        && id != game.stats[25] && id != game.stats[26]) {
                    Vector row = new Vector();
                    row.addElement(key + " " + item.label());
                    row.addElement(item.description());
                    // Sale price is half the type's price with integer division: a price of 151
                    // shows 75.
                    row.addElement(" " + String.valueOf(GameTables.getPrice(item.type) / 2));
                    row.addElement(" 1");
                    sell.addElement(row);
                }
            }
        } else {
            // The consumable shop lists every counter above zero, priced at half of getMaxValue
            // with its current count.
            for (int i = 0; i < GameTables.counters.length; i++) {
                if (GameTables.getCounter(i) > 0) {
                    Vector row = new Vector();
                    row.addElement(String.valueOf(i) + " " + GameTables.getHintTitle(i));
                    row.addElement(GameTables.getHintBody(i));
                    row.addElement(" " + String.valueOf(GameTables.getMaxValue(i) / 2));
                    row.addElement(" " + GameTables.getCounter(i));
                    sell.addElement(row);
                }
            }
        }
        Enumeration stoneKeys = game.recipes.keys();
        while (stoneKeys.hasMoreElements()) {
            String key = (String) stoneKeys.nextElement();
            int[] stone = (int[]) game.recipes.get(key);
            Vector row = new Vector();
            // A recipe entry is {gem index, amount, effect ids...}: gemNames[2n] is the name,
            // gemNames[2n + 1] the description, and the label adds flavorTexts[stone[2]] followed
            // by the amount.
            row.addElement(key + " " + GameTables.gemNames[stone[0] << 1] + "("
                    + GameTables.flavorTexts[stone[2]] + stone[1] + ")");
            row.addElement(GameTables.gemNames[(stone[0] << 1) + 1]);
            row.addElement(" ");
            stones.addElement(row);
        }
        // toStringTable empties both vectors while converting them.
        sellRows = toStringTable(sell);
        shopStoneRows = toStringTable(stones);
        moneyText = game.stats[12] + "Ti\u1ec1n: (v\u0103n b\u1ea3n)".substring(3);
    }

    /**
     * Builds the buy rows; setState(101) calls it once per shop visit.
     */
    private void buildBuyList() {
        Vector rows = new Vector();
        if (menuMode == 0) {
            for (int i = 0; i < GameTables.spawnRules.length; i++) {
                // Equipment rows skip every index with i % 5 == 4; those indexes are the golden
                // entries listed by initPremiumList instead.
                if (i % 5 != 4) {
                    Vector row = new Vector();
                    row.addElement(String.valueOf(i) + " " + GameTables.getItemName(i)
                            + GameTables.getElementName(Math.abs(Unit.random.nextInt()) % 5));
                    row.addElement(GameTables.getItemDescription(i));
                    row.addElement(" " + GameTables.getPrice(i));
                    rows.addElement(row);
                }
            }
        } else {
            // The consumable shop lists every counter, at the full getMaxValue price, whatever its
            // current count.
            for (int i = 0; i < GameTables.counters.length; i++) {
                Vector row = new Vector();
                row.addElement(String.valueOf(i) + " " + GameTables.getHintTitle(i));
                row.addElement(GameTables.getHintBody(i));
                row.addElement(" " + GameTables.getMaxValue(i));
                rows.addElement(row);
            }
        }
        buyRows = toStringTable(rows);
    }

    /**
     * Rebuilds every menu page's data in one pass: status lines, equipment header lines, the five
     * equipment lists, items, stones and tasks. Each list row starts with "id " so key handlers
     * can map the cursor back to the slot, counter, recipe or quest.
     */
    private void buildMenuLists() {
        Vector weapons = new Vector();
        Vector armors = new Vector();
        Vector boots = new Vector();
        Vector items = new Vector();
        Vector stones = new Vector();
        Vector rings = new Vector();
        Vector jades = new Vector();
        // Status text uses stats[2] for the level line; the other lines pair stats[11]/[21],
        // [5]/[7] and [6]/[8] and show [9], [10] and [12] alone.
        playerTitle = statLabels[1] + game.stats[2];
        playerInfoLines = new String[6];
        playerInfoLines[0] = statLabels[2] + game.stats[11] + "/" + game.stats[21];
        playerInfoLines[1] = statLabels[3] + game.stats[5] + "/" + game.stats[7];
        playerInfoLines[2] = statLabels[4] + game.stats[6] + "/" + game.stats[8];
        playerInfoLines[3] = statLabels[5] + game.stats[9];
        playerInfoLines[4] = statLabels[13] + game.stats[10];
        playerInfoLines[5] = statLabels[7] + game.stats[12];
        // The weapons vector first collects the five stat lines for equipLines; it is converted
        // and emptied before it collects weapon rows.
        weapons.addElement(statLabels[8] + game.stats[17]);
        weapons.addElement(statLabels[9] + game.stats[18]);
        weapons.addElement(statLabels[10] + game.stats[19]);
        weapons.addElement(statLabels[11] + game.stats[20]);
        weapons.addElement(statLabels[12] + game.stats[15]);
        equipLines = toStringArray(weapons);
        weapons.removeAllElements();
        // getSlot on an empty slot id yields no item here, and the header then shows a space
        // instead of a label.
        Item weapon = game.getSlot(game.stats[22]);
        weaponLine = equipSlotLabels[0] + "\uff1a" + (weapon != null ? weapon.label() : " ");
        Item armor = game.getSlot(game.stats[23]);
        armorLine = equipSlotLabels[1] + "\uff1a" + (armor != null ? armor.label() : " ");
        Item shoes = game.getSlot(game.stats[24]);
        bootsLine = equipSlotLabels[2] + "\uff1a" + (shoes != null ? shoes.label() : " ");
        Item ring = game.getSlot(game.stats[25]);
        ringLine = equipSlotLabels[3] + "\uff1a" + (ring != null ? ring.label() : " ");
        Item jade = game.getSlot(game.stats[26]);
        jadeLine = equipSlotLabels[4] + "\uff1a" + (jade != null ? jade.label() : " ");
        Enumeration keys = game.slots.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) game.slots.get(key);
            int id = Integer.parseInt(key);
            Vector row = new Vector();
            // Equipped items stay in their list with a suffix, so they can be chosen; the drop
            // path then refuses them with equippedWarn.
            if (id != game.stats[22] && id != game.stats[23] && id != game.stats[24] && id != game.stats[25]
                    && id != game.stats[26]) {
                row.addElement(key + " " + item.label());
            } else {
                row.addElement(key + " " + item.label() + "\u5df2\u7a7f");
            }
            row.addElement(item.description());
            Vector target;
            // Each item goes to the first slot type it fits, in weapon, armor, boots, ring, jade
            // order; an item fitting none is left out of every list.
            if (item.fitsSlot((byte) 0)) {
                target = weapons;
            } else if (item.fitsSlot((byte) 1)) {
                target = armors;
            } else if (item.fitsSlot((byte) 2)) {
                target = boots;
            } else if (item.fitsSlot((byte) 3)) {
                target = rings;
            } else {
                if (!item.fitsSlot((byte) 4)) {
                    continue;
                }
                target = jades;
            }
            target.addElement(row);
        }
        // Item rows hold {"id title", body, " count"} for counters above zero; drawList style 0
        // shows the name and then the count column.
        for (int i = 0; i < GameTables.counters.length; i++) {
            if (GameTables.getCounter(i) > 0) {
                Vector row = new Vector();
                row.addElement(String.valueOf(i) + " " + GameTables.getHintTitle(i));
                row.addElement(GameTables.getHintBody(i));
                row.addElement(" " + GameTables.getCounter(i));
                items.addElement(row);
            }
        }
        // Stone rows keep the recipe key as the id, so the items page looks the entry up again in
        // game.recipes for its icon and effects.
        Enumeration stoneKeys = game.recipes.keys();
        while (stoneKeys.hasMoreElements()) {
            String key = (String) stoneKeys.nextElement();
            int[] stone = (int[]) game.recipes.get(key);
            Vector row = new Vector();
            row.addElement(key + " " + GameTables.gemNames[stone[0] << 1]);
            row.addElement(GameTables.gemNames[(stone[0] << 1) + 1]);
            stones.addElement(row);
        }
        weaponRows = toStringTable(weapons);
        armorRows = toStringTable(armors);
        bootsRows = toStringTable(boots);
        ringRows = toStringTable(rings);
        jadeRows = toStringTable(jades);
        itemRows = toStringTable(items);
        stoneRows = toStringTable(stones);
        Vector tasks = new Vector();
        // Quest ids are stored as strings; each title gets the main-line tag from slotTitle, then
        // a completion tag when rewarded or else slotSuffix's progress text.
        for (int i = 0; i < game.quests.size(); i++) {
            int id = Integer.parseInt((String) game.quests.elementAt(i));
            Vector row = new Vector();
            row.addElement(String.valueOf(id) + " " + GameTables.getQuestTitle(id) + slotTitle(id)
                    + (GameTables.isRewarded(id) ? "(\u5b8c\u6210)" : slotSuffix(id)));
            row.addElement(GameTables.getQuestDescription(id));
            tasks.addElement(row);
        }
        taskRows = toStringTable(tasks);
    }

    /**
     * Quest ids 0 to 4 get the main-line tag; drawList also checks this result to draw those rows
     * green.
     */
    private static String slotTitle(int id) {
        if (id != 0 && id != 1 && id != 2 && id != 3 && id != 4) {
            return "";
        }
        return "-\u4e3b\u7ebf";
    }

    /**
     * Only quest 1 shows progress, as GameTables.lastTier out of 3.
     */
    private static String slotSuffix(int id) {
        if (id == 1) {
            return " " + GameTables.lastTier + "/3";
        }
        return "";
    }

    /**
     * Page changes are accepted only on the menu screen.
     */
    private void setSubMode(byte mode) {
        switch (screenState) {
            case 100:
                subMode = mode;
                break;
            default:
                break;
        }
    }

    /**
     * Returns 0 to stay on the screen. 1 comes from cancel on the status page or on a shop list, 2
     * from a confirmed exit, from cancel on a system-only or out-of-game page, or from the load
     * view's cancel, and 3 after a load.
     */
    public final int handleKey(int key) {
        switch (screenState) {
            case 100:
                return menuKey(key);
            case 101:
                return shopKey(key);
            default:
                return 0;
        }
    }

    /**
     * One point raises stats[17] and stats[9] by one each.
     */
    private void addStrength() {
        game.stats[17]++;
        game.stats[9]++;
    }

    /**
     * stats[28] grows by the new stats[18] divided by 20, so raising 19 to 20 adds 1 and raising
     * 39 to 40 adds 2.
     */
    private void addAgility() {
        game.stats[18]++;
        game.stats[28] += game.stats[18] / 20;
    }

    /**
     * Each point raises stats[20] by 1 and stats[7] by 8; clampToMaxima runs after the change.
     */
    private void addExternalPower() {
        game.stats[20]++;
        game.stats[7] += 8;
        game.clampToMaxima();
    }

    /**
     * Each point raises stats[19] by 1 and stats[8] by 4, then clampToMaxima runs.
     */
    private void addInternalPower() {
        game.stats[19]++;
        game.stats[8] += 4;
        game.clampToMaxima();
    }

    /**
     * skill is a skill number, 2 to 8 from the skills page.
     */
    private void addSkill(int skill) {
        game.upgrade(skill);
    }

    /**
     * Handles menu keys. Key codes: 1/50 up, 2/56 down, 3/52 left, 4/54 right, 5, 6 or 53 confirm,
     * 7 cancel, 35 the pound key; -128 is never taken as a key that dismisses a message.
     */
    private int menuKey(int key) {
        if (menuState == 10) {
            int result = readKey(mainCursor, key);
            // mainCursor is vertical, so left and right do not move it in readKey; here they jump
            // between the two button columns, 5 to 7 and 8 to 10. Cursor 6 with right becomes 9.
            if (key == 3 || key == 4) {
                if (mainCursor[0] >= 5 && mainCursor[0] <= 7) {
                    mainCursor[0] += 3;
                } else if (mainCursor[0] >= 8 && mainCursor[0] <= 10) {
                    mainCursor[0] -= 3;
                }
            }
            if (result == -1) {
                if (game.stats[15] > 0 && mainCursor[0] <= 3) {
                    switch (mainCursor[0]) {
                        case 0:
                            addStrength();
                            break;
                        case 1:
                            addAgility();
                            break;
                        case 2:
                            addInternalPower();
                            break;
                        case 3:
                            addExternalPower();
                            break;
                        default:
                            break;
                    }
                    game.stats[15]--;
                    refresh();
                }
                // Confirm on a button opens its page; the page index is the cursor minus 5.
                if (mainCursor[0] >= 5) {
                    menuState = -1;
                    setSubMode((byte) (mainCursor[0] - 5));
                }
            } else if (result == -2) {
                return 1;
            }
        } else {
            switch (subMode) {
                case 0: {
                    // Messages and prompts are checked in a fixed order before the action popup
                    // and the lists, and each returns at once, so only the first set flag sees the
                    // key.
                    if (equippedWarn) {
                        if (key != -128) {
                            equippedWarn = false;
                        }
                        return 0;
                    }
                    if (notEquipped) {
                        if (key != -128) {
                            notEquipped = false;
                        }
                        return 0;
                    }
                    // Confirm takes off whatever the current tab's slot holds; refresh then
                    // rebuilds the lists and headers.
                    if (unequipConfirm) {
                        if (key != 6 && key != 53 && key != 5) {
                            if (key == 7) {
                                unequipConfirm = false;
                            }
                            return 0;
                        }
                        switch (tabCursor[0]) {
                            case 0:
                                game.equipSlot(game.stats[22], false);
                                refresh();
                                break;
                            case 1:
                                game.equipSlot(game.stats[23], false);
                                refresh();
                                break;
                            case 2:
                                game.equipSlot(game.stats[24], false);
                                refresh();
                                break;
                            case 3:
                                game.equipSlot(game.stats[25], false);
                                refresh();
                                break;
                            case 4:
                                game.equipSlot(game.stats[26], false);
                                refresh();
                                break;
                            default:
                                break;
                        }
                        unequipConfirm = false;
                        return 0;
                    }
                    if (levelInsufficient) {
                        if (key != -128) {
                            levelInsufficient = false;
                        }
                        return 0;
                    }
                    // The id is read again from the row under the list cursor, the same row the
                    // popup was opened on.
                    if (dropConfirm) {
                        if (key != 5 && key != 6 && key != 53) {
                            if (key == 7) {
                                dropConfirm = false;
                            }
                            return 0;
                        }
                        int id = 0;
                        switch (tabCursor[0]) {
                            case 0:
                                id = parseLeadingInt(weaponRows[currentIndex(weaponListCursor)][0]);
                                break;
                            case 1:
                                id = parseLeadingInt(armorRows[currentIndex(armorListCursor)][0]);
                                break;
                            case 2:
                                id = parseLeadingInt(bootsRows[currentIndex(bootsListCursor)][0]);
                                break;
                            case 3:
                                id = parseLeadingInt(ringRows[currentIndex(ringListCursor)][0]);
                                break;
                            case 4:
                                id = parseLeadingInt(jadeRows[currentIndex(jadeListCursor)][0]);
                                break;
                            default:
                                break;
                        }
                        // Only an item whose id is not in stats[22] to stats[26] is removed from
                        // game.slots; an equipped one sets equippedWarn instead.
                        if (id != game.stats[22] && id != game.stats[23] && id != game.stats[24]
                                && id != game.stats[25] && id != game.stats[26]) {
                            game.slots.remove(String.valueOf(id));
                            refresh();
                        } else {
                            equippedWarn = true;
                        }
                        dropConfirm = false;
                        return 0;
                    }
                    int id = 0;
                    // Popup keys: confirm on action 0 equips after the level check, confirm on
                    // action 1 asks to drop, cancel closes the popup.
                    if (slotOpen) {
                        int result = readKey(actionCursor, key);
                        if (result == -1) {
                            if (actionCursor[0] == 0) {
                                switch (tabCursor[0]) {
                                    case 0:
                                        id = parseLeadingInt(weaponRows[currentIndex(weaponListCursor)][0]);
                                        break;
                                    case 1:
                                        id = parseLeadingInt(armorRows[currentIndex(armorListCursor)][0]);
                                        break;
                                    case 2:
                                        id = parseLeadingInt(bootsRows[currentIndex(bootsListCursor)][0]);
                                        break;
                                    case 3:
                                        id = parseLeadingInt(ringRows[currentIndex(ringListCursor)][0]);
                                        break;
                                    case 4:
                                        id = parseLeadingInt(jadeRows[currentIndex(jadeListCursor)][0]);
                                        break;
                                    default:
                                        break;
                                }
                                // An item whose canEquip fails for stats[2] is refused, the popup
                                // closes and the level message shows.
                                if (!game.getSlot(id).canEquip(game.stats[2])) {
                                    levelInsufficient = true;
                                    slotOpen = false;
                                    return 0;
                                }
                                equipItem(game, id);
                            } else {
                                dropConfirm = true;
                            }
                            slotOpen = false;
                            return 0;
                        }
                        if (result == -2) {
                            slotOpen = false;
                        }
                        return 0;
                    }
                    // Left and right switch tabs here while up and down move the list below, since
                    // both cursors see the same key.
                    readKey(tabCursor, key);
                    // Key 35 on a tab asks to take off that slot's item, or shows notEquipped when
                    // its id is -1.
                    if (key == 35) {
                        switch (tabCursor[0]) {
                            case 0:
                                id = game.stats[22];
                                break;
                            case 1:
                                id = game.stats[23];
                                break;
                            case 2:
                                id = game.stats[24];
                                break;
                            case 3:
                                id = game.stats[25];
                                break;
                            case 4:
                                id = game.stats[26];
                                break;
                            default:
                                break;
                        }
                        if (id != -1) {
                            unequipConfirm = true;
                            return 0;
                        }
                        notEquipped = true;
                        return 0;
                    }
                    switch (tabCursor[0]) {
                        case 0: {
                            int result = stepCursor(weaponListCursor, key);
                            // The popup opens only when the list has pages (cursor[2] above 0);
                            // cancel falls through and returns to the status page.
                            if (result == -1 && weaponListCursor[2] > 0) {
                                slotOpen = true;
                                return 0;
                            }
                            if (result == -2) {
                                break;
                            }
                            return 0;
                        }
                        case 1: {
                            int result = stepCursor(armorListCursor, key);
                            if (result == -1 && armorListCursor[2] > 0) {
                                slotOpen = true;
                                return 0;
                            }
                            if (result == -2) {
                                break;
                            }
                            return 0;
                        }
                        case 2: {
                            int result = stepCursor(bootsListCursor, key);
                            if (result == -1 && bootsListCursor[2] > 0) {
                                slotOpen = true;
                                return 0;
                            }
                            if (result == -2) {
                                break;
                            }
                            return 0;
                        }
                        case 3:
                        case 4: {
                            byte[] cursor = tabCursor[0] == 3 ? ringListCursor : jadeListCursor;
                            int result = stepCursor(cursor, key);
                            // The ring and jade tabs share one block; the non-empty check uses the
                            // list that belongs to the current tab.
                            if (result == -1 && (ringListCursor[2] > 0 && tabCursor[0] == 3
                                    || jadeListCursor[2] > 0 && tabCursor[0] == 4)) {
                                slotOpen = true;
                                return 0;
                            }
                            if (result == -2) {
                                break;
                            }
                            return 0;
                        }
                        default:
                            return 0;
                    }
                    // Reached from a list cancel: back to the status page.
                    menuState = 10;
                    return 0;
                }
                case 1: {
                    // Confirm stores the selected item id in shortcut slot 0 or 1 and closes both
                    // the prompt and the bar.
                    if (awaitingInput) {
                        if (key != 5 && key != 6 && key != 53) {
                            if (key == 7) {
                                awaitingInput = false;
                            }
                            return 0;
                        }
                        int id = parseLeadingInt(itemRows[currentIndex(itemListCursor)][0]);
                        GameTables.flags[shortcutCursor[0]] = id;
                        awaitingInput = false;
                        shortcutSelecting = false;
                        return 0;
                    }
                    if (shortcutSelecting) {
                        int result = readKey(shortcutCursor, key);
                        // Item shortcuts live in slots 0 and 1 only; any move past 1, including
                        // left from 0 (which wraps to 4), resets to 0.
                        if (shortcutCursor[0] > 1) {
                            shortcutCursor[0] = 0;
                        }
                        if (result == -1) {
                            awaitingInput = true;
                            return 0;
                        }
                        if (result == -2) {
                            shortcutSelecting = false;
                        }
                        return 0;
                    }
                    if (slotOpen) {
                        int result = readKey(actionCursor, key);
                        // Only the item tab reacts to confirm in the popup; on the stone tab
                        // confirm does nothing and cancel closes.
                        if (listTab[0] == 0 && result == -1) {
                            if (actionCursor[0] == 0) {
                                if (itemRows.length != 0) {
                                    int id = parseLeadingInt(itemRows[currentIndex(itemListCursor)][0]);
                                    useItem(game, id);
                                }
                            } else {
                                shortcutSelecting = true;
                                shortcutCursor[0] = 0;
                            }
                            slotOpen = false;
                            return 0;
                        }
                        if (result == -2) {
                            slotOpen = false;
                        }
                        return 0;
                    }
                    // The list tab moves left and right while the list under it moves up and down.
                    readKey(listTab, key);
                    switch (listTab[0]) {
                        case 0: {
                            int result = stepCursor(itemListCursor, key);
                            if (result == -1 && itemListCursor[2] > 0) {
                                slotOpen = true;
                                return 0;
                            }
                            if (result == -2) {
                                break;
                            }
                            return 0;
                        }
                        case 1: {
                            int result = stepCursor(stoneBagCursor, key);
                            if (result == -1 && stoneBagCursor[2] > 0) {
                                slotOpen = true;
                                return 0;
                            }
                            if (result == -2) {
                                break;
                            }
                            return 0;
                        }
                        default:
                            return 0;
                    }
                    menuState = 10;
                    return 0;
                }
                case 2: {
                    // Messages and the shortcut prompt come first, as on the equipment page.
                    if (skillNotActive) {
                        if (key != -128) {
                            skillNotActive = false;
                        }
                        return 0;
                    }
                    if (awaitingInput) {
                        if (key != 5 && key != 6 && key != 53) {
                            if (key == 7) {
                                awaitingInput = false;
                            }
                            return 0;
                        }
                        // Bar slots 3 and 4 map to flags 2 and 3, the same flags paintHud reads as
                        // flags[i - 1] for slot i; the stored value is the skill number (cursor +
                        // 2).
                        GameTables.flags[shortcutCursor[0] - 1] = skillCursor[0] + 2;
                        awaitingInput = false;
                        shortcutSelecting = false;
                        return 0;
                    }
                    if (shortcutSelecting) {
                        int result = readKey(shortcutCursor, key);
                        // Skill shortcuts live in slots 3 and 4; moving left from 3 lands on 2 and
                        // is pushed back to 3.
                        if (shortcutCursor[0] < 3) {
                            shortcutCursor[0] = 3;
                        }
                        if (result == -1) {
                            // Only skill cursor 0 to 2 (skills 2, 3 and 4) can be put on the bar.
                            // paintHud's cooldown overlay has offsets only for these three.
                            if (skillCursor[0] >= 3) {
                                skillNotActive = true;
                                return 0;
                            }
                            awaitingInput = true;
                            return 0;
                        }
                        if (result == -2) {
                            shortcutSelecting = false;
                        }
                        return 0;
                    }
                    int result = readKey(skillCursor, key);
                    // Up and down do not move the horizontal skill cursor; they flip between
                    // upgrade mode and shortcut mode.
                    if (key == 1 || key == 2) {
                        altToggle = !altToggle;
                    }
                    if (result == -1) {
                        if (altToggle) {
                            shortcutSelecting = true;
                            shortcutCursor[0] = 3;
                            return 0;
                        }
                        // In upgrade mode each confirm spends one point from stats[16] on skill
                        // cursor + 2, when any remain.
                        if (game.stats[16] > 0) {
                            addSkill(skillCursor[0] + 2);
                            game.stats[16]--;
                            refresh();
                        }
                        return 0;
                    }
                    if (result == -2) {
                        break;
                    }
                    return 0;
                }
                case 3: {
                    // The map page only waits for cancel; its cursor moves but nothing acts on it.
                    if (readKey(mapCursor, key) == -2) {
                        break;
                    }
                    return 0;
                }
                case 4: {
                    if (expandTab) {
                        if (key != -128) {
                            expandTab = false;
                        }
                        return 0;
                    }
                    // Confirm opens the description popup only when the task list has rows.
                    int result = stepCursor(taskCursor, key);
                    if (result == -1 && taskCursor[2] > 0) {
                        expandTab = true;
                        return 0;
                    }
                    if (result == -2) {
                        break;
                    }
                    return 0;
                }
                case 5: {
                    // Confirm on the exit prompt returns 2; cancel key 7 closes it and any other
                    // key is ignored.
                    if (exitConfirm) {
                        if (key != 6 && key != 53 && key != 5) {
                            if (key == 7) {
                                exitConfirm = false;
                            }
                            return 0;
                        }
                        exitConfirm = false;
                        return 2;
                    }
                    // Up and down move systemCursor; keyHeld marks that so the same key does not
                    // also reach the sound or save line below.
                    keyHeld = key == 1 || key == 2;
                    if ((key != 3 || key != 4) && inGame) {
                        int result = readKey(systemCursor, key);
                        if (result == -1) {
                            if (systemCursor[0] == 2) {
                                exitConfirm = true;
                            }
                        } else if (result == -2) {
                            if (systemOnly) {
                                systemOnly = false;
                                return 2;
                            }
                            menuState = 10;
                        }
                    }
                    if (systemCursor[0] != 2 && (key != 1 || key != 2)) {
                        int result = 0;
                        if (keyHeld) {
                            keyHeld = false;
                            return 0;
                        }
                        switch (systemCursor[0]) {
                            case 0:
                                // Music changes only when the choice differs from musicOn: turning
                                // on plays sound 3 and turning off stops the current sound; the
                                // setting is saved after each confirm.
                                if ((result = readKey(soundCursor, key)) == -1) {
                                    if (!musicOn && soundCursor[0] == 0) {
                                        musicOn = true;
                                        SoundManager.play(3);
                                    } else if (musicOn && soundCursor[0] == 1) {
                                        musicOn = false;
                                        SoundManager.stopCurrent();
                                    }
                                    Game.saveSettings();
                                }
                                break;
                            case 1:
                                // saveSlotKey's return code passes straight to the caller, so 2
                                // and 3 leave the menu from here.
                                return saveSlotKey(key);
                            default:
                                break;
                        }
                        // soundCursor returns -2 on cancel, which leaves the page like cancel on
                        // systemCursor.
                        if (result == -2) {
                            if (systemOnly) {
                                systemOnly = false;
                                return 2;
                            }
                            break;
                        }
                    }
                    return 0;
                }
                default:
                    return 0;
            }
            // Reached by break from a page's cancel: back to the status page.
            menuState = 10;
        }
        return 0;
    }

    // 存档/读档栏的按键处理
    private int saveSlotKey(int key) {
        // While the dialog is open it gets every key: -1 accepts and opens the save prompt, -2
        // closes the dialog and stays on the page.
        if (messageBoxOpen) {
            int result = Game.dialog.handleCommand(key);
            if (result == -1) {
                messageBoxOpen = false;
                saveConfirm = true;
            } else if (result == -2) {
                messageBoxOpen = false;
                menuState = -1;
            }
            return 0;
        }
        if (saveConfirm) {
            if (key != 6 && key != 53 && key != 5) {
                if (key == 7) {
                    saveConfirm = false;
                    menuState = -1;
                }
            } else {
                // Each save uses up one of Game.saveCount; the slot number passed to saveGame is
                // the cursor plus 1, and refresh then rereads the slot summaries.
                Game.saveCount--;
                saveConfirm = false;
                saving = true;
                Midlet.instance.saveGame(saveSlotCursor[0] + 1);
                refresh();
                saving = false;
            }
            return 0;
        }
        // Confirm loads slot cursor + 1 and returns 3; cancel key 7 closes the prompt and other
        // keys are ignored.
        if (readConfirm) {
            if (key != 6 && key != 53 && key != 5) {
                if (key == 7) {
                    readConfirm = false;
                }
                return 0;
            }
            readConfirm = false;
            reading = true;
            Midlet.instance.loadGame(saveSlotCursor[0] + 1);
            reading = false;
            return 3;
        }
        // Any key, even -128, clears the empty-slot message.
        if (noRecord) {
            noRecord = false;
            return 0;
        }
        int result = readKey(saveSlotCursor, key);
        if (result == -1) {
            // In game, a save with Game.saveCount above 0 asks for confirmation; at 0 the purchase
            // dialog opens in mode 1, created on first use.
            if (inGame) {
                if (Game.saveCount > 0) {
                    saveConfirm = true;
                } else {
                    if (Game.dialog == null) {
                        Game.dialog = new SmsMenu(Midlet.instance.game);
                    }
                    Game.dialog.setMode((byte) 1);
                    messageBoxOpen = true;
                }
            } else if (!saveSlotUsed[saveSlotCursor[0]]) {
                noRecord = true;
            } else {
                readConfirm = true;
            }
        } else if (result == -2) {
            // Cancel out of game returns 2; in game it goes back to the status page.
            if (!inGame) {
                return 2;
            }
            menuState = 10;
        }
        return 0;
    }

    // 商店（购买/出售/熔炼）的按键处理
    private int shopKey(int key) {
        // Handles shop keys. Result messages from the refine take the first key; otherwise left
        // and right switch tabs unless a message, a prompt or the refine slot cursor is active.
        if (sectionState == 10) {
            if (refineOk || refineFail) {
                if (key != -128) {
                    refineOk = false;
                    refineFail = false;
                }
                return 0;
            }
            // A left or right key reaches the tab cursor only when nothing is pending and
            // cursorFree is true; every other key goes to the current tab.
            if (key != 3 && key != 4 || notEnoughMoney || buyConfirm || sellConfirm || !cursorFree) {
                switch (shopTabCursor[0]) {
                    case 0: {
                        if (notEnoughMoney) {
                            if (key != -128) {
                                notEnoughMoney = false;
                            }
                            break;
                        }
                        // Confirm buys the row under the cursor; the money check was already done
                        // when the prompt opened.
                        if (buyConfirm) {
                            if (key != 6 && key != 5 && key != 53) {
                                if (key == 7) {
                                    buyConfirm = false;
                                }
                                break;
                            }
                            // In the equipment shop the row's element suffix goes along so the
                            // item is made with the element shown.
                            if (buyRows.length > 0) {
                                String row = buyRows[currentIndex(buyListCursor)][0];
                                // In equipment mode the row's tail from its last '(' is passed
                                // as the quality: the elementNames entry buildBuyList ends it with.
                                buyItem(parseLeadingInt(row), menuMode == 0 ? row.substring(row.lastIndexOf('(')) : null);
                            }
                            buyConfirm = false;
                            break;
                        }
                        int result = stepCursor(buyListCursor, key);
                        if (result == -1 && buyRows.length > 0) {
                            int id = parseLeadingInt(buyRows[currentIndex(buyListCursor)][0]);
                            // The equipment shop compares money in stats[12] with getPrice, the
                            // consumable shop with getMaxValue; too little money shows
                            // notEnoughMoney instead of the prompt.
                            if (menuMode == 0 && game.stats[12] >= GameTables.getPrice(id)
                                    || menuMode == 1 && game.stats[12] >= GameTables.getMaxValue(id)) {
                                buyConfirm = true;
                                break;
                            }
                            notEnoughMoney = true;
                            break;
                        }
                        if (result == -2) {
                            return 1;
                        }
                        break;
                    }
                    case 1: {
                        if (sellConfirm) {
                            // The prompt also refuses when the sell list is empty, leaving it open
                            // until cancel.
                            if (key != 6 && key != 5 && key != 53 || sellRows.length <= 0) {
                                if (key == 7) {
                                    sellConfirm = false;
                                }
                                break;
                            }
                            sellItem(parseLeadingInt(sellRows[currentIndex(sellListCursor)][0]));
                            sellConfirm = false;
                            break;
                        }
                        int result = stepCursor(sellListCursor, key);
                        if (result == -1 && sellRows.length > 0) {
                            sellConfirm = true;
                            break;
                        }
                        if (result == -2) {
                            return 1;
                        }
                        break;
                    }
                    case 2: {
                        // While the refine countdown runs every key is ignored.
                        if (refineTimer > 0) {
                            break;
                        }
                        // With a refine message showing, the next key other than -128 clears it
                        // (see the end of this case).
                        if (!refineOk && !refineFail && !noStone && !noSpear) {
                            // cursorFree false means the keys drive the three refine slots rather
                            // than a list.
                            if (!cursorFree) {
                                int result = readKey(refineCursor, key);
                                // On the stake slot, up and down change it by 1000, kept between 0
                                // and the money in stats[12].
                                if (refineCursor[0] == 1) {
                                    if (key == 1) {
                                        refineSlots[1] += 1000;
                                        if (refineSlots[1] > game.stats[12]) {
                                            refineSlots[1] = game.stats[12];
                                        }
                                    } else if (key == 2) {
                                        refineSlots[1] -= 1000;
                                        if (refineSlots[1] < 0) {
                                            refineSlots[1] = 0;
                                        }
                                    }
                                    moneyText = (game.stats[12] - refineSlots[1])
                                            + "Ti\u1ec1n: (v\u0103n b\u1ea3n)".substring(3);
                                    // 7 percent per 2000 of stake on top of a base of 10: a stake
                                    // of 4000 gives 28000 / 2000 + 10 = 24, and 26000 gives 101,
                                    // capped at 100.
                                    successRate = refineSlots[1] * 7 / 2000 + 10;
                                    if (successRate > 100) {
                                        successRate = 100;
                                    }
                                }
                                if (result == -1) {
                                    // A row chosen in a list is placed only when the slot cursor
                                    // is on that list's slot; otherwise the cursor jumps to that
                                    // slot and waits for another confirm.
                                    if (refineSelect) {
                                        if (fromSecond) {
                                            if (refineCursor[0] == 0) {
                                                refineSelect = false;
                                                // Placing a stone moves focus on to the stake slot.
                                                refineSlots[0] = parseLeadingInt(
                                                        shopStoneRows[currentIndex(shopStoneCursor)][0]);
                                                refineCursor[0]++;
                                                break;
                                            }
                                            refineCursor[0] = 0;
                                            break;
                                        }
                                        if (!fromSecond) {
                                            if (refineCursor[0] == 2) {
                                                refineSelect = false;
                                                refineSlots[2] = parseLeadingInt(
                                                        sellRows[currentIndex(sellListCursor)][0]);
                                                break;
                                            }
                                            refineCursor[0] = 2;
                                        }
                                        break;
                                    }
                                    // Confirm on the last slot starts the refine when a stone and
                                    // an equipment item are placed; a missing stone shows noStone,
                                    // and a missing item sends focus back to the sell list on slot
                                    // 2.
                                    if (refineCursor[0] == refineCursor[1] - 1) {
                                        if (refineSlots[0] < 0) {
                                            noStone = true;
                                            cursorFree = true;
                                            refineCursor[0] = 0;
                                            return 0;
                                        }
                                        if (refineSlots[2] < 0) {
                                            cursorFree = true;
                                            refineSelect = false;
                                            refineCursor[0] = 2;
                                            return 0;
                                        }
                                        // Starts the 20-paint countdown; paintShop runs doRefine
                                        // near its end.
                                        refineTimer = 20;
                                        cursorFree = true;
                                        refineCursor[0] = 0;
                                        break;
                                    }
                                    // Confirm on the stone slot hands the keys back to the stone
                                    // list.
                                    if (refineCursor[0] == 0) {
                                        cursorFree = true;
                                        refineSelect = false;
                                        refineCursor[0] = 0;
                                        break;
                                    }
                                    if (refineCursor[0] == 1) {
                                        refineCursor[0]++;
                                    }
                                    break;
                                }
                                // Cancel on the slot cursor returns to the stone list without
                                // clearing what is already placed.
                                if (result == -2) {
                                    cursorFree = true;
                                    refineSelect = false;
                                    refineCursor[0] = 0;
                                }
                                break;
                            }
                            int result = 0;
                            // The list the keys move follows refineCursor: stones for slot 0, the
                            // sell list for slot 2; confirm on a row hands the keys to the slot
                            // cursor.
                            if (refineCursor[0] == 0) {
                                if ((result = stepCursor(shopStoneCursor, key)) == -1 && shopStoneRows.length > 0) {
                                    refineSelect = true;
                                    cursorFree = false;
                                    fromSecond = true;
                                }
                            } else if (refineCursor[0] == 2 && (result = stepCursor(sellListCursor, key)) == -1
                                    && sellRows.length > 0) {
                                refineSelect = true;
                                cursorFree = false;
                                fromSecond = false;
                            }
                            // Cancel on a refine list clears the stone, stake and item, resets the
                            // money text and closes the shop with 1.
                            if (result == -2) {
                                successRate = 0;
                                refineSlots[0] = -1;
                                moneyText = game.stats[12] + "Ti\u1ec1n: (v\u0103n b\u1ea3n)".substring(3);
                                refineSlots[1] = 0;
                                refineSlots[2] = -1;
                                return 1;
                            }
                            break;
                        }
                        // Clears the refine result and warning messages on any key other than
                        // -128.
                        if (key != -128) {
                            refineOk = false;
                            refineFail = false;
                            noStone = false;
                            noSpear = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Left and right with nothing pending move between tabs.
                readKey(shopTabCursor, key);
            }
        }
        return 0;
    }

    /**
     * equipSlot(id, true) equips the slot; refresh then rebuilds the headers and lists.
     */
    private void equipItem(Hero hero, int id) {
        hero.equipSlot(id, true);
        refresh();
    }

    /**
     * applyItem uses the consumable; refresh then updates counts and status lines.
     */
    private void useItem(Hero hero, int id) {
        hero.applyItem(id);
        refresh();
    }

    /**
     * Money is not checked here; shopKey checked it when the prompt opened.
     */
    private void buyItem(int id, String quality) {
        int cost;
        if (menuMode == 0) {
            int i;
            // Quality is matched against GameTables.elementNames. If nothing matches, the loop ends at
            // elementNames.length, and elementNames.length + 5 is passed on to createLoot.
            for (i = 0; i < GameTables.elementNames.length && !GameTables.elementNames[i].equals(quality); i++) {
            }
            // A matching element name at index i gives createLoot the value i + 5, so
            // elementNames[2] gives 7.
            game.addSlot(GameTables.createLoot(id, i + 5));
            cost = GameTables.getPrice(id);
        } else {
            // The consumable shop adds one to counters[id][0].
            GameTables.counters[id][0]++;
            cost = GameTables.getMaxValue(id);
        }
        // spendMoney takes the same price that shopKey compared against stats[12].
        game.spendMoney(cost);
        refresh();
    }

    /**
     * Pays half the price with a right shift and removes the sold slot or one unit; the sell list
     * in the consumable shop only offers counters above zero.
     */
    private void sellItem(int id) {
        if (menuMode == 0) {
            Item item = game.getSlot(id);
            // Equipment sells for half the price of its type, matching the amount shown in
            // buildSellLists. For example, a price of 150 gives 75.
            game.stats[12] += GameTables.getPrice(item.type) >> 1;
            game.slots.remove(String.valueOf(id));
        } else {
            // Half of getMaxValue by right shift: 75 becomes 37.
            game.stats[12] += GameTables.getMaxValue(id) >> 1;
            GameTables.counters[id][0]--;
        }
        refresh();
    }

    /**
     * Clears to black and draws frame 15 of group 0, sub 0 as the backdrop, then the menu or shop
     * on top.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(smallFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        drawFrame(graphics, 0, 0, 15);
        switch (screenState) {
            case 100:
                paintMenu(graphics);
                return;
            case 101:
                paintShop(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws animation 0 of object 0, centred across the rectangle and 8 pixels above its bottom
     * edge.
     */
    private void drawPreview(Graphics graphics, int[] rect) {
        previewAnim = GameTables.getAction(0, 0, 3, 0);
        previewFrame = GameTables.drawObjectFrames(graphics, 0, previewAnim, rect[1] + (rect[3] >> 1),
                rect[2] + rect[4] - 8, previewFrame, false);
    }

    /**
     * The full-screen frame 0 of group 0, sub 0, drawn after each page's own frame.
     */
    private static void drawBorder(Graphics graphics) {
        drawFrame(graphics, 0, 0, 0);
    }

    /**
     * Layout boxes of group 2, sub 0, frame 0: [2] is where the tab buttons start, [3] places the
     * money text and [4] holds the list.
     */
    private void paintShop(Graphics graphics) {
        int[][] rects = getRects(2, 0, 0);
        drawFrame(graphics, 2, 0, 0);
        drawBorder(graphics);
        // Tab buttons are 35 pixels wide and 37 apart, one per shop tab counted in
        // shopTabCursor[1].
        for (int i = 0; i < shopTabCursor[1]; i++) {
            drawButton(graphics, shopVerbs[i], new int[]{0, rects[2][1] + i * 37, rects[2][2], 35, Game.fontHeight},
                    i == shopTabCursor[0], 0);
        }
        graphics.setColor(16777215);
        // Anchor 40 is BOTTOM | RIGHT, so the money text ends at the right and bottom edge of box
        // 3.
        graphics.drawString(moneyText, rects[3][1] + rects[3][3], rects[3][2] + rects[3][4], 40);
        descText = "";
        switch (shopTabCursor[0]) {
            case 0:
                drawList(graphics, buyListCursor, rects[4], buyRows, 0);
                if (buyRows.length != 0) {
                    descText = buyRows[currentIndex(buyListCursor)][1];
                }
                break;
            case 1:
                drawList(graphics, sellListCursor, rects[4], sellRows, 3);
                if (sellRows.length != 0) {
                    descText = sellRows[currentIndex(sellListCursor)][1];
                }
                break;
            case 2: {
                // Refine layout boxes: [1] the list, [2] to [4] the stone, stake and item slots,
                // and [7] the rectangle that flickers during the countdown.
                int[][] refineRects = getRects(2, 0, 1);
                // The left list follows refineCursor: stones for slots 0 and 1, the sell list for
                // slot 2.
                if (refineCursor[0] <= 1) {
                    drawList(graphics, shopStoneCursor, refineRects[1], shopStoneRows, 0);
                } else {
                    drawList(graphics, sellListCursor, refineRects[1], sellRows, 0);
                }
                for (int i = 0; i < refineSlots.length; i++) {
                    int[] slot = refineRects[i + 2];
                    graphics.setColor(4605745);
                    graphics.fillRect(slot[1], slot[2], slot[3], slot[4]);
                    if (i == 0) {
                        if (refineSlots[i] != -1) {
                            // The stone slot shows the gem icon of the recipe placed, from sub
                            // group 6.
                            drawIconSlot(graphics, slot, 6,
                                    ((int[]) game.recipes.get(String.valueOf(refineSlots[i])))[0]);
                        } else {
                            drawIconSlot(graphics, slot, 6, -1);
                        }
                    } else if (i == 1) {
                        graphics.setColor(13814389);
                        graphics.drawString(String.valueOf(refineSlots[i]), slot[1] + (slot[3] >> 1),
                                slot[2] + (slot[4] >> 1) + Game.baselineOffset, 65);
                        // Frames 7 and 8 of group 0, sub 0 are drawn at the top and bottom right
                        // of the stake box as its up and down marks.
                        drawFrameIcon(graphics, new int[]{0, slot[1] + slot[3], slot[2], 9, 6}, 0, 0, 7);
                        drawFrameIcon(graphics, new int[]{0, slot[1] + slot[3], slot[2] + slot[4] - 9, 9, 6}, 0, 0, 8);
                    } else if (i == 2) {
                        // The item is looked up by slot id each paint, so an item sold since it
                        // was placed shows an empty slot.
                        Item item = (Item) game.slots.get(String.valueOf(refineSlots[i]));
                        drawIconSlot(graphics, slot, 1, item != null ? item.type : -1);
                    } else if (i == 3) {
                        drawButton(graphics, "\u9576\u5d4c", slot, i == refineCursor[0], 0);
                    }
                    // Highlights the slot the slot cursor is on, only while the slot cursor has
                    // the keys.
                    if (i != 3 && i == refineCursor[0] && !cursorFree) {
                        graphics.setColor(8907774);
                        graphics.drawRect(slot[1], slot[2], slot[3], slot[4]);
                    }
                }
                graphics.setColor(13814389);
                // The success rate is drawn just right of box 4, the equipment slot.
                graphics.drawString(String.valueOf(successRate) + "%", refineRects[4][1] + refineRects[4][3] + 3,
                        refineRects[4][2] + refineRects[4][4], 36);
                if (refineTimer > 0) {
                    // During the countdown the rectangle gets a random colour each paint and an
                    // inset from 0 to 4 that follows the timer.
                    graphics.setColor(Math.abs(Unit.random.nextInt()));
                    int inset = refineTimer % 5;
                    graphics.drawRect(refineRects[7][1] + inset, refineRects[7][2] + inset,
                            refineRects[7][3] - 2 * inset, refineRects[7][4] - 2 * inset);
                }
                break;
            }
            default:
                break;
        }
        if (notEnoughMoney) {
            drawMessage(graphics, "\u6ca1\u6709\u8db3\u591f\u7684\u94b1\uff01", Game.halfWidth, Game.halfHeight);
        }
        if (buyConfirm) {
            drawMessage(graphics, "\u786e\u5b9a\u8981\u8d2d\u4e70\u5417\uff1f", Game.halfWidth, Game.halfHeight);
        }
        if (sellConfirm) {
            drawMessage(graphics, "\u786e\u5b9a\u8981\u9500\u552e\u5417\uff1f", Game.halfWidth, Game.halfHeight);
        }
        if (cannotSell) {
            drawMessage(graphics, "\u4e0d\u80fd\u9500\u552e\uff01", Game.halfWidth, Game.halfHeight);
        }
        if (refineOk) {
            drawMessage(graphics, "\u7194\u70bc\u6210\u529f\uff01", Game.halfWidth, Game.halfHeight);
        }
        if (refineFail) {
            drawMessage(graphics, "\u7194\u70bc\u5931\u8d25\uff01", Game.halfWidth, Game.halfHeight);
        }
        if (noStone) {
            drawMessage(graphics, "\u6ca1\u6709\u9009\u62e9\u77f3\u5934\uff01", Game.halfWidth, Game.halfHeight);
        }
        if (noEquip) {
            drawMessage(graphics, "\u6ca1\u6709\u9009\u62e9\u88c5\u5907\uff01", Game.halfWidth, Game.halfHeight);
        }
        if (noSpear) {
            drawMessage(graphics, "\u6ca1\u88c5\u5907\u6daf\u4e91\u67aa\uff01", Game.halfWidth, Game.halfHeight);
        }
        // The timer drops once per paint and the busy message shows while it was above 0. Starting
        // at 20, doRefine runs on the 19th paint and the message shows for 20 paints; the timer
        // then rests below zero.
        if (refineTimer-- > 0) {
            drawMessage(graphics, "\u7194\u70bc\u4e2d...", Game.halfWidth, Game.halfHeight);
            if (refineTimer == 1) {
                doRefine();
            }
        }
    }

    private void doRefine() {
        // Money set aside (refineSlots[1]) is charged and the stone is removed only on success. A
        // failed roll consumes nothing, and an item sold since it was placed fails the same way.
        Item item = (Item) game.slots.get(String.valueOf(refineSlots[2]));
        if (item != null && GameTables.rollPercent(successRate)) {
            int[] stone = (int[]) game.recipes.get(String.valueOf(refineSlots[0]));
            // Each effect id from index 2 on that is not -1 adds the stone's amount to the stat
            // getEffectStat names; stats 7 and 8 get ten times as much, so an amount of 3 adds 30
            // there and 3 elsewhere.
            for (int i = 2; i < stone.length; i++) {
                if (stone[i] != -1) {
                    int type = GameTables.getEffectStat(stone[i]);
                    if (type != 7 && type != 8) {
                        item.addAmount(type, stone[1]);
                    } else {
                        item.addAmount(type, stone[1] * 10);
                    }
                }
            }
            refineOk = true;
            game.spendMoney(refineSlots[1]);
            game.recipes.remove(String.valueOf(refineSlots[0]));
            refresh();
        } else {
            refineFail = true;
        }
        // Success and failure clear the refine state the same way, freeing the stone list again.
        successRate = 0;
        refineSelect = false;
        cursorFree = true;
        refineCursor[0] = 0;
        refineSlots[0] = -1;
        refineSlots[1] = 0;
        refineSlots[2] = -1;
        moneyText = game.stats[12] + "Ti\u1ec1n: (v\u0103n b\u1ea3n)".substring(3);
    }

    // 在矩形中央画出指定帧的第一个图块
    private static void drawFrameIcon(Graphics graphics, int[] rect, int group, int sub, int frame) {
        // Only the frame's first sprite is used; its offsets and transform are ignored. Frame 7 of
        // group 0, sub 0 holds sprite 21, whose 9 by 6 region is centred in the rectangle.
        short sprite = spriteFrames[group][sub][frame][0];
        int cx = rect[1] + (rect[3] >> 1);
        int cy = rect[2] + (rect[4] >> 1);
        // The clip cuts the whole image down to the sprite's region, and the image is shifted so
        // that region lands inside the clip.
        graphics.setClip(cx - (spriteRects[sprite][3] >> 1), cy - (spriteRects[sprite][4] >> 1),
                spriteRects[sprite][3], spriteRects[sprite][4]);
        graphics.drawImage(images[spriteRects[sprite][0]], cx - (spriteRects[sprite][3] >> 1) - spriteRects[sprite][1],
                cy - (spriteRects[sprite][4] >> 1) - spriteRects[sprite][2], 20);
        // The clip is reset to the full screen afterwards, so any earlier clip is dropped.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Two lines, one pixel apart: the lighter one above y, the darker one on y.
     */
    private static void drawDivider(Graphics graphics, int x1, int x2, int y) {
        graphics.setColor(8882054);
        graphics.drawLine(x1, y - 1, x2, y - 1);
        graphics.setColor(4605510);
        graphics.drawLine(x1, y, x2, y);
    }

    // 文本以空格分隔: 左边是标签，右边的值画在圆角框内
    private static void drawLabeledField(Graphics graphics, String text, int x, int y, int width, int height,
                                         boolean selected, int arrow) {
        graphics.setColor(13814389);
        // Text must contain a space. The label is measured as length × wideCharWidth, which assumes
        // fixed-width characters.
        String label = text.substring(0, text.indexOf(32));
        graphics.drawString(label, x, y, 20);
        int labelWidth = label.length() * Game.wideCharWidth;
        // An arrow takes 12 pixels from the width so the icon fits right of the value box.
        if (arrow != 0) {
            width -= 12;
        }
        // The value box starts after the label: a 3-character label with wideCharWidth 12 pushes
        // it 36 pixels right.
        int boxX = x + labelWidth;
        int boxY = y + 2;
        int boxW = width - labelWidth;
        int boxH = height - 4;
        graphics.setColor(4605745);
        graphics.fillRoundRect(boxX, boxY, boxW, boxH, 3, 3);
        int corner;
        // A selected field gets a highlight colour and 2-pixel corner marks, an unselected one
        // black 1-pixel marks.
        if (selected) {
            graphics.setColor(8907774);
            corner = 2;
        } else {
            graphics.setColor(0);
            corner = 1;
        }
        graphics.drawRect(boxX, boxY, boxW, boxH);
        graphics.drawRect(boxX, boxY, corner, corner);
        graphics.drawRect(boxX + boxW - 2, boxY, corner, corner);
        graphics.drawRect(boxX, boxY + boxH - 2, corner, corner);
        graphics.drawRect(boxX + boxW - 2, boxY + boxH - 2, corner, corner);
        // The value is everything after the first space, centred in the box with anchor 65
        // (HCENTER | BASELINE).
        String value = text.substring(text.indexOf(32) + 1);
        graphics.setColor(16777215);
        graphics.drawString(value, boxX + (boxW >> 1), boxY + (boxH >> 1) + Game.baselineOffset, 65);
        // Arrow -1 draws frame 6 and arrow 1 frame 5 of group 0, sub 0; 0 draws none.
        switch (arrow) {
            case -1:
                drawFrameIcon(graphics, new int[]{0, boxX + boxW + 1, boxY, 11, 11}, 0, 0, 6);
                break;
            case 1:
                drawFrameIcon(graphics, new int[]{0, boxX + boxW + 1, boxY, 11, 11}, 0, 0, 5);
                break;
            default:
                return;
        }
    }

    private static void drawButton(Graphics graphics, String text, int[] rect, boolean selected, int style) {
        // Style 1 uses frames 10 and 11 in place of 1 and 2; the selection frame is drawn over the
        // base frame.
        drawFrame(graphics, 0, 0, 1 + (style == 1 ? 9 : 0), rect);
        graphics.setColor(13814389);
        graphics.drawString(text, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1) + Game.baselineOffset + 2, 65);
        if (selected) {
            drawFrame(graphics, 0, 0, 2 + (style == 1 ? 9 : 0), rect);
        }
    }

    /**
     * Frame 9 is the empty slot; a negative index leaves it empty, otherwise the first sprite of
     * frame index in the given sub group is centred on it. Callers use sub 1 for equipment types,
     * 2 for items, 3 for skills, 4 for the mount and 6 for gems.
     */
    private static void drawIconSlot(Graphics graphics, int[] rect, int sub, int index) {
        drawFrame(graphics, 0, 0, 9, rect);
        if (index < 0) {
            return;
        }
        drawFrameIcon(graphics, rect, 0, sub, index);
    }

    // 逐字换行画出说明文字，返回占用的行数
    private static int drawTextBox(Graphics graphics, String title, String text, int[] rect) {
        // The title, when given, counts as one line; each wrap adds one more.
        int lines = 0;
        if (title != null) {
            graphics.setColor(16777215);
            graphics.drawString(title, rect[1] + (rect[3] >> 1), rect[2] + 2, 17);
            lines++;
        }
        graphics.setColor(13814389);
        // The first line is indented three characters and wrapped lines one. Wrapping uses
        // wideCharWidth, not the font's measurements. Nothing is clipped at the bottom.
        int x = rect[1] + 4 + 3 * Game.wideCharWidth;
        int y = rect[2] + 4 + (title == null ? 0 : Game.fontHeight);
        // The wrap test runs before each character. With a rectangle 100 wide and wideCharWidth 12
        // the first line starts at offset 40, takes 5 characters and wraps when x reaches 100, and
        // each later line starts at 16 and takes 7.
        for (int i = 0; i < text.length(); i++) {
            if (x > rect[1] + rect[3] - 4) {
                y += Game.fontHeight;
                x = rect[1] + 4 + Game.wideCharWidth;
                lines++;
            }
            graphics.drawChar(text.charAt(i), x, y, 24);
            x += Game.wideCharWidth;
        }
        return lines;
    }

    /**
     * Paints the status page or the page chosen by subMode; modal messages are drawn last in each
     * page so they cover it.
     */
    private void paintMenu(Graphics graphics) throws NullPointerException {
        int color = graphics.getColor();
        // Status layout from group 1, sub 0, frame 0: [3] title, [4] info lines, [5] stat lines,
        // [6] and [1] the two button columns, [2] the preview and [0] the divider.
        if (menuState == 10) {
            drawFrame(graphics, 1, 0, 0);
            drawBorder(graphics);
            int[][] rects = getRects(1, 0, 0);
            graphics.setColor(13814389);
            drawLabeledField(graphics, playerTitle, rects[3][1], rects[3][2], rects[3][3], rects[3][4], false, 0);
            drawDivider(graphics, rects[4][1], rects[4][1] + rects[4][3], rects[4][2]);
            for (int i = 0; i < playerInfoLines.length; i++) {
                drawLabeledField(graphics, playerInfoLines[i], rects[4][1], rects[4][2] + Game.fontHeight * i,
                        rects[4][3], Game.fontHeight, false, 0);
            }
            graphics.setColor(4605510);
            graphics.drawLine(rects[5][1] - 1, rects[5][2], rects[5][1] - 1, rects[5][4] + rects[6][4] + 4);
            for (int i = 0; i < equipLines.length; i++) {
                drawLabeledField(graphics, equipLines[i], rects[5][1], rects[5][2] + Game.fontHeight * i, rects[5][3],
                        Game.fontHeight, i == mainCursor[0],
                        i != mainCursor[0] && i != 4 || game.stats[15] <= 0 ? -1 : 1);
            }
            drawDivider(graphics, rects[0][1], rects[0][1] + rects[0][3], rects[0][2]);
            // The left column shows menu buttons 0 to 2 for cursor 5 to 7 and the right column
            // buttons 3 to 5 for cursor 8 to 10, matching the column jump in menuKey.
            for (int i = 0; i < 3; i++) {
                drawButton(graphics, menuLabels[i],
                        new int[]{0, rects[6][1], rects[6][2] + i * Game.fontHeight, rects[6][3], 15},
                        i + 5 == mainCursor[0], 0);
                drawButton(graphics, menuLabels[i + 3],
                        new int[]{0, rects[1][1], rects[1][2] + i * Game.fontHeight, rects[1][3], 15},
                        i + 8 == mainCursor[0], 0);
            }
            drawPreview(graphics, rects[2]);
            return;
        }
        graphics.setColor(13814389);
        switch (subMode) {
            case 0: {
                // Equipment layout: [2] the header and stat fields, [4] the list, [5] the selected
                // item's icon, [0] the equipped item's icon, [3] the tab row and [1] the preview.
                int[][] rects = getRects(1, 1, 0);
                drawFrame(graphics, 1, 1, 0);
                drawBorder(graphics);
                Item selected = null;
                descText = "";
                switch (tabCursor[0]) {
                    case 0: {
                        graphics.drawString(weaponLine, rects[2][1], rects[2][2], 20);
                        drawList(graphics, weaponListCursor, rects[4], weaponRows, 0);
                        if (weaponRows.length != 0) {
                            // descText joins the item description with its level requirement; it
                            // feeds the popup text below.
                            selected = game.getSlot(parseLeadingInt(weaponRows[currentIndex(weaponListCursor)][0]));
                            descText = selected.description() + (selected.requiredLevel() == 0
                                    ? levelReqLabels[0] : levelReqLabels[1] + selected.requiredLevel());
                            drawIconSlot(graphics, rects[5], 1, selected.type);
                        } else {
                            drawIconSlot(graphics, rects[5], 1, -1);
                        }
                        Item equipped = game.getSlot(game.stats[22]);
                        drawIconSlot(graphics, rects[0], 1, equipped != null ? equipped.type : -1);
                        break;
                    }
                    case 1: {
                        graphics.drawString(armorLine, rects[2][1], rects[2][2], 20);
                        drawList(graphics, armorListCursor, rects[4], armorRows, 0);
                        if (armorRows.length != 0) {
                            selected = game.getSlot(parseLeadingInt(armorRows[currentIndex(armorListCursor)][0]));
                            descText = selected.description() + (selected.requiredLevel() == 0
                                    ? levelReqLabels[0] : levelReqLabels[1] + selected.requiredLevel());
                            drawIconSlot(graphics, rects[5], 1, selected.type);
                        } else {
                            drawIconSlot(graphics, rects[5], 1, -1);
                        }
                        Item equipped = game.getSlot(game.stats[23]);
                        drawIconSlot(graphics, rects[0], 1, equipped != null ? equipped.type : -1);
                        break;
                    }
                    case 2: {
                        graphics.drawString(bootsLine, rects[2][1], rects[2][2], 20);
                        drawList(graphics, bootsListCursor, rects[4], bootsRows, 0);
                        if (bootsRows.length != 0) {
                            selected = game.getSlot(parseLeadingInt(bootsRows[currentIndex(bootsListCursor)][0]));
                            descText = selected.description() + (selected.requiredLevel() == 0
                                    ? levelReqLabels[0] : levelReqLabels[1] + selected.requiredLevel());
                            drawIconSlot(graphics, rects[5], 1, selected.type);
                        } else {
                            drawIconSlot(graphics, rects[5], 1, -1);
                        }
                        Item equipped = game.getSlot(game.stats[24]);
                        drawIconSlot(graphics, rects[0], 1, equipped != null ? equipped.type : -1);
                        break;
                    }
                    case 3: {
                        graphics.drawString(ringLine, rects[2][1], rects[2][2], 20);
                        drawList(graphics, ringListCursor, rects[4], ringRows, 0);
                        if (ringRows.length != 0) {
                            selected = game.getSlot(parseLeadingInt(ringRows[currentIndex(ringListCursor)][0]));
                            descText = selected.description() + (selected.requiredLevel() == 0
                                    ? levelReqLabels[0] : levelReqLabels[1] + selected.requiredLevel());
                            drawIconSlot(graphics, rects[5], 1, selected.type);
                        } else {
                            drawIconSlot(graphics, rects[5], 1, -1);
                        }
                        Item equipped = game.getSlot(game.stats[25]);
                        drawIconSlot(graphics, rects[0], 1, equipped != null ? equipped.type : -1);
                        break;
                    }
                    case 4: {
                        graphics.drawString(jadeLine, rects[2][1], rects[2][2], 20);
                        drawList(graphics, jadeListCursor, rects[4], jadeRows, 0);
                        if (jadeRows.length != 0) {
                            selected = game.getSlot(parseLeadingInt(jadeRows[currentIndex(jadeListCursor)][0]));
                            descText = selected.description() + (selected.requiredLevel() == 0
                                    ? levelReqLabels[0] : levelReqLabels[1] + selected.requiredLevel());
                            drawIconSlot(graphics, rects[5], 1, selected.type);
                        } else {
                            drawIconSlot(graphics, rects[5], 1, -1);
                        }
                        Item equipped = game.getSlot(game.stats[26]);
                        drawIconSlot(graphics, rects[0], 1, equipped != null ? equipped.type : -1);
                        break;
                    }
                    default:
                        break;
                }
                // The three stat fields under the header show stats[9], stats[10] and stats[28].
                drawLabeledField(graphics, statLabels[5] + String.valueOf(game.stats[9]), rects[2][1],
                        rects[2][2] + Game.fontHeight, rects[2][3], Game.fontHeight, false, 0);
                drawLabeledField(graphics, statLabels[13] + String.valueOf(game.stats[10]), rects[2][1],
                        rects[2][2] + Game.fontHeight * 2, rects[2][3], Game.fontHeight, false, 0);
                drawLabeledField(graphics, statLabels[6] + String.valueOf(game.stats[28]), rects[2][1],
                        rects[2][2] + Game.fontHeight * 3, rects[2][3], Game.fontHeight, false, 0);
                drawDivider(graphics, 0, Game.screenWidth, rects[3][2]);
                drawDivider(graphics, 0, Game.screenWidth, rects[3][2] + rects[3][4]);
                // Tab buttons are 38 pixels wide and 40 apart.
                for (int i = 0; i < equipSlotLabels.length; i++) {
                    drawButton(graphics, equipSlotLabels[i],
                            new int[]{0, rects[3][1] + i * 40, rects[3][2], 38, rects[3][4]}, i == tabCursor[0], 0);
                }
                drawPreview(graphics, rects[1]);
                if (slotOpen) {
                    // 每行首字符是颜色代码: 0普通 1绿 2灰 3白
                    Vector lines = new Vector();
                    // The first character of each line is a colour code and is cut off when drawn;
                    // the item label comes first, inside angle marks.
                    lines.addElement(String.valueOf(0) + "< " + selected.label() + " >");
                    // The description is cut into 9-character lines: 20 characters give 9, 9 and
                    // 2.
                    int chunks = descText.length() / 9;
                    if (descText.length() % 9 != 0) {
                        chunks++;
                    }
                    for (int i = 0; i < chunks; i++) {
                        int start = i * 9;
                        int end = start + 9;
                        lines.addElement(String.valueOf(0)
                                + descText.substring(start, end > descText.length() ? descText.length() : end));
                    }
                    // Ten effect rows are checked; an id above -1 adds a line with effectName and
                    // the value, white for effect class 0, green when effects[i][2] is 1 and grey
                    // otherwise.
                    for (int i = 0; i < 10; i++) {
                        if (selected.effects[i][0] > -1) {
                            int tone;
                            if (GameTables.getEffectClass(selected.effects[i][0]) == 0) {
                                tone = 3;
                            } else if (selected.effects[i][2] == 1) {
                                tone = 1;
                            } else {
                                tone = 2;
                            }
                            lines.addElement(String.valueOf(tone) + Item.effectName(selected.effects[i][0])
                                    + selected.effects[i][1]);
                        }
                    }
                    if (selected.hasInactiveEffect()) {
                        // activatorElements maps elements 0 to 4 to the activating elements 4, 2, 0,
                        // 1 and 3.
                        lines.addElement(String.valueOf(3) + activatorSlotNames[5] + activatorSlotNames[selected.category()]
                                + GameTables.getElementName(activatorElements[selected.element]));
                    }
                    int[][] popup = getRects(1, 1, 1);
                    // One spare line leaves room for the action labels; with 5 lines and
                    // fontHeight 16 the popup is 100 high and starts at (320 - 100) / 2 = 110 on a
                    // 320-pixel screen.
                    int height = (lines.size() + 1) * Game.fontHeight + 4;
                    // These writes go into the cached layout box, so the popup's y and height stay
                    // changed until the next popup sets them.
                    popup[0][2] = (Game.screenHeight - height) >> 1;
                    popup[0][4] = height;
                    GameTables.fillQuad(graphics, popup[0][1], popup[0][2], popup[0][3], popup[0][4], -536264124);
                    descText = null;
                    for (int i = 0; i < lines.size(); i++) {
                        descText = (String) lines.elementAt(i);
                        switch (descText.charAt(0)) {
                            case '0':
                                graphics.setColor(13814389);
                                break;
                            case '1':
                                graphics.setColor(65280);
                                break;
                            case '2':
                                graphics.setColor(8421504);
                                break;
                            case '3':
                                graphics.setColor(16777215);
                                break;
                            default:
                                break;
                        }
                        graphics.drawString(descText.substring(1), popup[0][1] + (popup[0][3] >> 1),
                                popup[0][2] + i * Game.fontHeight, 17);
                    }
                    // The selected action is drawn in the highlight colour with a double rounded
                    // outline; the second label starts after the first one's width plus 6 pixels.
                    graphics.setColor(actionCursor[0] == 0 ? 8907774 : 13814389);
                    graphics.drawString(actionLabels[0], popup[0][1] + 4, popup[0][2] + popup[0][4] - 4, 36);
                    graphics.drawRoundRect(popup[0][1] + 2, popup[0][2] + popup[0][4] - 4 - Game.fontHeight,
                            smallFont.stringWidth(actionLabels[0]) + 4, Game.fontHeight + 2, 4, 4);
                    graphics.drawRoundRect(popup[0][1] + 3, popup[0][2] + popup[0][4] - 3 - Game.fontHeight,
                            smallFont.stringWidth(actionLabels[0]) + 2, Game.fontHeight, 4, 4);
                    graphics.setColor(actionCursor[0] == 1 ? 8907774 : 13814389);
                    graphics.drawString(actionLabels[1], popup[0][1] + 4 + smallFont.stringWidth(actionLabels[0]) + 6,
                            popup[0][2] + popup[0][4] - 4, 36);
                    graphics.drawRoundRect(popup[0][1] + 4 + smallFont.stringWidth(actionLabels[0]) + 4,
                            popup[0][2] + popup[0][4] - 4 - Game.fontHeight, smallFont.stringWidth(actionLabels[1]) + 4,
                            Game.fontHeight + 2, 4, 4);
                    graphics.drawRoundRect(popup[0][1] + 4 + smallFont.stringWidth(actionLabels[0]) + 5,
                            popup[0][2] + popup[0][4] - 3 - Game.fontHeight, smallFont.stringWidth(actionLabels[1]) + 2,
                            Game.fontHeight, 4, 4);
                    graphics.setColor(13814389);
                    graphics.drawString(actionLabels[2], popup[0][1] + popup[0][3] - 4, popup[0][2] + popup[0][4] - 4,
                            40);
                    // Frames 2 to 5 of group 1, sub 1 put a 24-pixel corner piece on each corner
                    // of the popup.
                    drawFrame(graphics, 1, 1, 2, new int[]{0, popup[0][1] - 3, popup[0][2] - 3, 24, 24});
                    drawFrame(graphics, 1, 1, 3, new int[]{0, popup[0][1] + popup[0][3] - 21, popup[0][2] - 3, 24, 24});
                    drawFrame(graphics, 1, 1, 4, new int[]{0, popup[0][1] - 3, popup[0][2] + popup[0][4] - 21, 24, 24});
                    drawFrame(graphics, 1, 1, 5,
                            new int[]{0, popup[0][1] + popup[0][3] - 21, popup[0][2] + popup[0][4] - 21, 24, 24});
                }
                if (dropConfirm) {
                    drawMessage(graphics, "\u4e22\u5f03\u88c5\u5907\u5417\uff1f", Game.halfWidth, Game.halfHeight);
                }
                if (levelInsufficient) {
                    drawMessage(graphics, "\u7b49\u7ea7\u4e0d\u591f\uff01", Game.halfWidth, Game.halfHeight);
                }
                if (unequipConfirm) {
                    drawMessage(graphics, unequipMessages[tabCursor[0]], Game.halfWidth, Game.halfHeight);
                }
                if (notEquipped) {
                    drawMessage(graphics, "\u672a\u88c5\u5907\u53ef\u5378\u8f7d\uff01", Game.halfWidth, Game.halfHeight);
                }
                if (equippedWarn) {
                    drawMessage(graphics, "\u5df2\u88c5\u5907\u4e0d\u53ef\u6254\u6389\uff01", Game.halfWidth,
                            Game.halfHeight);
                }
                break;
            }
            case 1: {
                // Items layout: [2] three status lines, [3] the tab row, [4] the list, [5] the
                // icon and [1] the preview.
                int[][] rects = getRects(1, 2, 0);
                drawFrame(graphics, 1, 2, 0);
                drawBorder(graphics);
                drawLabeledField(graphics, playerTitle, rects[2][1], rects[2][2], rects[2][3], Game.fontHeight, false, 0);
                drawLabeledField(graphics, playerInfoLines[1], rects[2][1], rects[2][2] + Game.fontHeight, rects[2][3],
                        Game.fontHeight, false, 0);
                drawLabeledField(graphics, playerInfoLines[2], rects[2][1], rects[2][2] + Game.fontHeight * 2,
                        rects[2][3], Game.fontHeight, false, 0);
                int itemType;
                if (listTab[0] == 0 && itemRows.length != 0
                        && ((itemType = GameTables.getCounterLimit(parseLeadingInt(itemRows[currentIndex(itemListCursor)][0])))
                        == 6 || itemType == 5)) {
                    drawFrameIcon(graphics, new int[]{0, rects[2][1] + rects[2][3],
                            rects[2][2] + 3 + Game.fontHeight * (itemType == 6 ? 2 : 1), 10, 10}, 0, 0, 7);
                }
                drawDivider(graphics, 0, Game.screenWidth, rects[3][2]);
                drawDivider(graphics, 0, Game.screenWidth, rects[3][2] + rects[3][4]);
                // The two tab buttons use style 1, 76 pixels wide and side by side.
                for (int i = 0; i < itemTypeLabels.length; i++) {
                    drawButton(graphics, itemTypeLabels[i], new int[]{0, rects[3][1] + i * 76, rects[3][2], 76,
                            rects[3][4]}, i == listTab[0], 1);
                }
                int shownId = 0;
                descText = "";
                switch (listTab[0]) {
                    case 0:
                        drawList(graphics, itemListCursor, rects[4], itemRows, 0);
                        if (itemRows.length != 0) {
                            // shownId is the counter id on the item tab and the gem index on the
                            // stone tab; the shortcut bar's title uses it.
                            shownId = parseLeadingInt(itemRows[currentIndex(itemListCursor)][0]);
                            descText = GameTables.getHintBody(shownId);
                            drawIconSlot(graphics, rects[5], 2, shownId);
                            break;
                        }
                        drawIconSlot(graphics, rects[5], 2, -1);
                        break;
                    case 1:
                        drawList(graphics, stoneBagCursor, rects[4], stoneRows, 0);
                        if (stoneRows.length != 0) {
                            // Stone rows carry the recipe key, so the gem index comes from
                            // game.recipes[key][0].
                            int stoneId = parseLeadingInt(stoneRows[currentIndex(stoneBagCursor)][0]);
                            shownId = ((int[]) game.recipes.get(String.valueOf(stoneId)))[0];
                            descText = GameTables.gemNames[(shownId << 1) + 1];
                            drawIconSlot(graphics, rects[5], 6, shownId);
                            break;
                        }
                        drawIconSlot(graphics, rects[5], 6, -1);
                        break;
                    default:
                        break;
                }
                drawPreview(graphics, rects[1]);
                if (slotOpen) {
                    Vector lines = new Vector();
                    int chunks = descText.length() / 9;
                    if (descText.length() % 9 != 0) {
                        chunks++;
                    }
                    for (int i = 0; i < chunks; i++) {
                        int start = i * 9;
                        int end = start + 9;
                        lines.addElement(String.valueOf(0)
                                + descText.substring(start, end > descText.length() ? descText.length() : end));
                    }
                    // Stone popups list one green line per effect id at index 2 and beyond that is
                    // not negative, each with the amount in stone[1].
                    if (listTab[0] == 1) {
                        int[] stone = (int[]) game.recipes.get(String.valueOf(
                                parseLeadingInt(stoneRows[currentIndex(stoneBagCursor)][0])));
                        for (int i = 2; i < stone.length; i++) {
                            if (stone[i] >= 0) {
                                lines.addElement(String.valueOf(1) + GameTables.flavorTexts[stone[i]] + stone[1]);
                            }
                        }
                    }
                    int[][] popup = getRects(1, 1, 1);
                    // Only the item tab gets the spare line for action labels; the stone popup has
                    // no actions.
                    int height = (lines.size() + (listTab[0] == 0 ? 1 : 0)) * Game.fontHeight + 4;
                    popup[0][2] = (Game.screenHeight - height) >> 1;
                    popup[0][4] = height;
                    GameTables.fillQuad(graphics, popup[0][1], popup[0][2], popup[0][3], popup[0][4], -536264124);
                    descText = null;
                    for (int i = 0; i < lines.size(); i++) {
                        descText = (String) lines.elementAt(i);
                        switch (descText.charAt(0)) {
                            case '0':
                                graphics.setColor(13814389);
                                break;
                            case '1':
                                graphics.setColor(65280);
                                break;
                            case '2':
                                graphics.setColor(8421504);
                                break;
                            default:
                                break;
                        }
                        graphics.drawString(descText.substring(1), popup[0][1] + (popup[0][3] >> 1),
                                popup[0][2] + i * Game.fontHeight, 17);
                    }
                    if (listTab[0] == 0) {
                        graphics.setColor(actionCursor[0] == 0 ? 8907774 : 13814389);
                        graphics.drawString(useLabels[0], popup[0][1] + 4, popup[0][2] + popup[0][4] - 4, 36);
                        graphics.drawRoundRect(popup[0][1] + 2, popup[0][2] + popup[0][4] - 4 - Game.fontHeight,
                                smallFont.stringWidth(useLabels[0]) + 4, Game.fontHeight + 2, 4, 4);
                        graphics.drawRoundRect(popup[0][1] + 3, popup[0][2] + popup[0][4] - 3 - Game.fontHeight,
                                smallFont.stringWidth(useLabels[0]) + 2, Game.fontHeight, 4, 4);
                        graphics.setColor(actionCursor[0] == 1 ? 8907774 : 13814389);
                        graphics.drawString(useLabels[1], popup[0][1] + 4 + smallFont.stringWidth(useLabels[0]) + 6,
                                popup[0][2] + popup[0][4] - 4, 36);
                        graphics.drawRoundRect(popup[0][1] + 4 + smallFont.stringWidth(useLabels[0]) + 4,
                                popup[0][2] + popup[0][4] - 4 - Game.fontHeight, smallFont.stringWidth(useLabels[1]) + 4,
                                Game.fontHeight + 2, 4, 4);
                        graphics.drawRoundRect(popup[0][1] + 4 + smallFont.stringWidth(useLabels[0]) + 5,
                                popup[0][2] + popup[0][4] - 3 - Game.fontHeight, smallFont.stringWidth(useLabels[1]) + 2,
                                Game.fontHeight, 4, 4);
                        graphics.setColor(13814389);
                        graphics.drawString(actionLabels[2], popup[0][1] + popup[0][3] - 4,
                                popup[0][2] + popup[0][4] - 4, 40);
                    }
                    drawFrame(graphics, 1, 1, 2, new int[]{0, popup[0][1] - 3, popup[0][2] - 3, 24, 24});
                    drawFrame(graphics, 1, 1, 3, new int[]{0, popup[0][1] + popup[0][3] - 21, popup[0][2] - 3, 24, 24});
                    drawFrame(graphics, 1, 1, 4, new int[]{0, popup[0][1] - 3, popup[0][2] + popup[0][4] - 21, 24, 24});
                    drawFrame(graphics, 1, 1, 5,
                            new int[]{0, popup[0][1] + popup[0][3] - 21, popup[0][2] + popup[0][4] - 21, 24, 24});
                }
                if (shortcutSelecting) {
                    // Bar layout from group 1, sub 3, frame 1: [0] the description box and [i + 1]
                    // shortcut slot i.
                    int[][] bar = getRects(1, 3, 1);
                    GameTables.fillQuad(graphics, bar[0][1], bar[0][2], bar[0][3], bar[0][4], -536264124);
                    drawTextBox(graphics, GameTables.getHintTitle(shownId), descText, bar[0]);
                    for (int i = 0; i < GameTables.flags.length; i++) {
                        // Slots 0 and 1 show items with their counts, slot 2 the mount (frame 0
                        // mounted, 1 not, empty while locked), and slots from 3 on the skill in
                        // flags[i - 1].
                        if (i <= 1) {
                            drawIconSlot(graphics, bar[i + 1], 2, GameTables.flags[i]);
                            if (GameTables.flags[i] >= 0) {
                                graphics.setColor(13814389);
                                graphics.drawString(String.valueOf(GameTables.getCounter(GameTables.flags[i])),
                                        bar[i + 1][1], bar[i + 1][2] + bar[i + 1][4], 36);
                            }
                        } else if (i == 2) {
                            drawIconSlot(graphics, bar[i + 1], 4, Game.mountUnlocked ? game.mounted ? 0 : 1 : -1);
                        } else if (i >= 3) {
                            drawIconSlot(graphics, bar[i + 1], 3, GameTables.flags[i - 1] - 2);
                        }
                        if (i == shortcutCursor[0]) {
                            graphics.setColor(8907774);
                            graphics.drawRect(bar[i + 1][1], bar[i + 1][2], bar[i + 1][3], bar[i + 1][4]);
                        }
                    }
                    // The highlight is drawn again after the bar's frame so it is not covered.
                    drawFrame(graphics, 1, 3, 1);
                    for (int i = 0; i < GameTables.flags.length; i++) {
                        if (i == shortcutCursor[0]) {
                            graphics.setColor(8907774);
                            graphics.drawRect(bar[i + 1][1], bar[i + 1][2], bar[i + 1][3], bar[i + 1][4]);
                            graphics.drawRect(bar[i + 1][1] - 1, bar[i + 1][2] - 1, bar[i + 1][3], bar[i + 1][4]);
                        }
                    }
                }
                if (awaitingInput) {
                    drawMessage(graphics, "\u8bbe\u7f6e\u5feb\u6377\u836f\u54c1\u5417\uff1f", Game.halfWidth,
                            Game.halfHeight);
                }
                break;
            }
            case 2: {
                // Skills layout: [2] the title row, [3] the first skill row and [4] the second;
                // each row is split into quarters.
                int[][] rects = getRects(1, 3, 0);
                drawFrame(graphics, 1, 3, 0);
                drawBorder(graphics);
                drawLabeledField(graphics, playerTitle, rects[2][1], rects[2][2], (rects[2][3] >> 1) - 3,
                        Game.fontHeight, false, 0);
                drawLabeledField(graphics, statLabels[14] + String.valueOf(game.stats[16]),
                        rects[2][1] + (rects[2][3] >> 1), rects[2][2], (rects[2][3] >> 1) - 3, Game.fontHeight, false,
                        0);
                graphics.setColor(13814389);
                graphics.fillRect(rects[3][1], rects[3][2] - 2, rects[3][3], 2);
                graphics.setColor(0);
                graphics.drawRect(rects[3][1], rects[3][2] - 2, rects[3][3], 2);
                // The first skill sits at an eighth of the row width, and each next one a quarter
                // further on.
                int x = rects[3][1] + (rects[3][3] >> 3);
                int y = rects[3][2] + 2;
                for (int i = 0; i < 4; i++) {
                    int skill = 2 + i;
                    // Icons come from sub group 3 at index i, and the skill number is i + 2 for
                    // the first row.
                    drawIconSlot(graphics, new int[]{0, x - 10, y, 20, 20}, 3, i);
                    graphics.setColor(skillCursor[0] == i && altToggle ? 8907774 : 13814389);
                    String name = GameTables.getName(0, skill);
                    // Names longer than 2 characters are cut to 2 plus "..".
                    graphics.drawString(name.length() > 2 ? name.substring(0, 2) + ".." : name, x,
                            y + 20 + (Game.fontHeight >> 1) + Game.baselineOffset, 65);
                    // The value field's text starts with a space, so its label is empty and the
                    // whole field is the value box.
                    drawLabeledField(graphics, " " + GameTables.getValue(0, skill), x - (rects[3][3] >> 3),
                            rects[3][2] + rects[3][4] - Game.fontHeight, (rects[3][3] >> 2) - 3, Game.fontHeight,
                            skillCursor[0] == i && !altToggle,
                            skillCursor[0] == i && !altToggle && game.stats[16] > 0 ? 1 : -1);
                    if (skillCursor[0] == i) {
                        Image image = images[5];
                        // The arrow's offset uses the old arrowFrame; Java's remainder keeps the
                        // sign, so while counting down the offset runs 0 to -3 (arrowFrame -5
                        // gives -1).
                        int frame = arrowFrame;
                        if (altToggle) {
                            arrowFrame = frame + 1;
                        } else {
                            arrowFrame = frame - 1;
                        }
                        GameTables.drawImageRegion(graphics, image, 101, 0, 9, 6, x - 20, y + 10 + frame % 4, 20,
                                altToggle ? 2 : 0);
                    }
                    x += rects[3][3] >> 2;
                }
                graphics.setColor(13814389);
                graphics.fillRect(rects[4][1], rects[4][2] - 2, rects[4][3], 2);
                graphics.setColor(0);
                graphics.drawRect(rects[4][1], rects[4][2] - 2, rects[4][3], 2);
                x = rects[4][1] + (rects[4][3] >> 3);
                y = rects[4][2] + 2;
                // The second row holds skills 6 to 8, selected by skillCursor 4 to 6.
                for (int i = 0; i < 3; i++) {
                    int skill = 6 + i;
                    drawIconSlot(graphics, new int[]{0, x - 10, y, 20, 20}, 3, i + 4);
                    graphics.setColor(skillCursor[0] - 4 == i && altToggle ? 8907774 : 13814389);
                    String name = GameTables.getName(0, skill);
                    graphics.drawString(name.length() > 2 ? name.substring(0, 2) + ".." : name, x,
                            y + 20 + (Game.fontHeight >> 1) + Game.baselineOffset, 65);
                    drawLabeledField(graphics, " " + GameTables.getValue(0, skill), x - (rects[4][3] >> 3),
                            rects[4][2] + rects[4][4] - Game.fontHeight, (rects[4][3] >> 2) - 3, Game.fontHeight,
                            skillCursor[0] - 4 == i && !altToggle,
                            skillCursor[0] - 4 == i && !altToggle && game.stats[16] > 0 ? 1 : -1);
                    if (skillCursor[0] - 4 == i) {
                        Image image = images[5];
                        int frame = arrowFrame;
                        if (altToggle) {
                            arrowFrame = frame + 1;
                        } else {
                            arrowFrame = frame - 1;
                        }
                        GameTables.drawImageRegion(graphics, image, 101, 0, 9, 6, x - 20, y + 10 + frame % 4, 20,
                                altToggle ? 2 : 0);
                    }
                    x += rects[4][3] >> 2;
                }
                if (shortcutSelecting) {
                    int[][] bar = getRects(1, 3, 1);
                    GameTables.fillQuad(graphics, bar[0][1], bar[0][2], bar[0][3], bar[0][4], -536264124);
                    // 说明模板中的两个 'N' 依次替换为等级和数值
                    String template = GameTables.getDescription(0, skillCursor[0] + 2);
                    int first = template.indexOf(78);
                    int last = template.lastIndexOf(78);
                    // The template must hold at least two 'N' characters: the first becomes the
                    // skill's value and the last the computeDamage result.
                    String text = template.substring(0, first) + GameTables.getValue(0, skillCursor[0] + 2)
                            + template.substring(first + 1, last) + GameTables.computeDamage(0, skillCursor[0] + 2)
                            + template.substring(last + 1);
                    drawTextBox(graphics, GameTables.getName(0, skillCursor[0] + 2), text, bar[0]);
                    for (int i = 0; i < GameTables.flags.length; i++) {
                        if (i <= 1) {
                            drawIconSlot(graphics, bar[i + 1], 2, GameTables.flags[i]);
                            if (GameTables.flags[i] >= 0) {
                                graphics.setColor(13814389);
                                graphics.drawString(String.valueOf(GameTables.getCounter(GameTables.flags[i])),
                                        bar[i + 1][1], bar[i + 1][2] + bar[i + 1][4], 36);
                            }
                        } else if (i == 2) {
                            drawIconSlot(graphics, bar[i + 1], 4, Game.mountUnlocked ? game.mounted ? 0 : 1 : -1);
                        } else if (i >= 3) {
                            drawIconSlot(graphics, bar[i + 1], 3, GameTables.flags[i - 1] - 2);
                        }
                    }
                    drawFrame(graphics, 1, 3, 1);
                    for (int i = 0; i < GameTables.flags.length; i++) {
                        if (i == shortcutCursor[0]) {
                            graphics.setColor(8907774);
                            graphics.drawRect(bar[i + 1][1], bar[i + 1][2], bar[i + 1][3], bar[i + 1][4]);
                            graphics.drawRect(bar[i + 1][1] - 1, bar[i + 1][2] - 1, bar[i + 1][3], bar[i + 1][4]);
                        }
                    }
                }
                if (awaitingInput) {
                    drawMessage(graphics, "\u8bbe\u7f6e\u5feb\u6377\u6280\u80fd\u5417\uff1f", Game.halfWidth,
                            Game.halfHeight);
                }
                if (skillNotActive) {
                    drawMessage(graphics, "\u6b64\u6280\u80fd\u4e0d\u662f\u4e3b\u52a8\u6280\u80fd\uff01", Game.halfWidth,
                            Game.halfHeight);
                }
                break;
            }
            case 3: {
                getRects(1, 4, 0);
                for (int i = 0; i < mapLabelPositions.length; i++) {
                    // mapOrder is the identity, so label i is highlighted when i equals
                    // Game.mapIndex.
                    graphics.setColor(i == Game.mapIndex ? 8907774 : 13814389);
                    graphics.drawString(GameTables.mapNames[mapOrder[i]], mapLabelPositions[i][0], mapLabelPositions[i][1],
                            20);
                    graphics.setColor(13814389);
                    graphics.drawRoundRect(mapLabelPositions[i][0] - 1, mapLabelPositions[i][1] - 1,
                            smallFont.stringWidth(GameTables.mapNames[mapOrder[i]]), Game.fontHeight, 4, 4);
                }
                drawBorder(graphics);
                break;
            }
            case 4: {
                // Task layout: [2] the heading, [1] the list panel; the popup box comes from frame
                // 1.
                int[][] rects = getRects(1, 5, 0);
                drawFrame(graphics, 1, 5, 0);
                drawBorder(graphics);
                GameTables.drawOutlinedString(graphics, "\u4efb\u52a1\u5217\u8868:", rects[2][1], rects[2][2] + 3, 20, 13814389, 0);
                drawPanel(graphics, rects[1]);
                // Style 1 shows the title only, grey for rewarded quests and green for main-line
                // ones.
                drawList(graphics, taskCursor, rects[1], taskRows, 1);
                if (expandTab) {
                    int[][] popup = getRects(1, 5, 1);
                    GameTables.fillQuad(graphics, popup[0][1], popup[0][2], popup[0][3], popup[0][4], -1610005948);
                    drawFrame(graphics, 1, 5, 1);
                    drawTextBox(graphics, "\u4efb\u52a1\u8bf4\u660e", taskRows[currentIndex(taskCursor)][1], popup[0]);
                }
                break;
            }
            case 5: {
                // System layout: [1] to [3] the sound, save and exit labels, [4] the sound toggle,
                // [5] and [6] the two save slots.
                int[][] rects = getRects(1, 6, 0);
                drawFrame(graphics, 1, 6, 0);
                drawBorder(graphics);
                drawDivider(graphics, 0, Game.screenWidth, rects[1][2] - 4);
                drawDivider(graphics, 0, Game.screenWidth, rects[2][2] - 4);
                drawDivider(graphics, 0, Game.screenWidth, rects[2][2] + rects[2][4] + 4);
                drawDivider(graphics, 0, Game.screenWidth, rects[3][2] - 4);
                graphics.setColor(13814389);
                // Out of game the load label from memoryLabels[3] takes the sound line's place.
                if (!inGame) {
                    graphics.drawString(memoryLabels[3], rects[4][1], rects[4][2], 20);
                } else {
                    graphics.drawString(memoryLabels[0], rects[1][1] + (rects[1][3] >> 1),
                            rects[1][2] + (rects[1][4] >> 1) + Game.baselineOffset, 65);
                }
                graphics.drawString(memoryLabels[1], rects[2][1] + (rects[2][3] >> 1),
                        rects[2][2] + (rects[2][4] >> 1) + Game.baselineOffset, 65);
                if (inGame) {
                    graphics.drawString(memoryLabels[2], rects[3][1] + (rects[3][3] >> 1),
                            rects[3][2] + (rects[3][4] >> 1) + Game.baselineOffset, 65);
                    if (systemCursor[0] == 2) {
                        graphics.setColor(8907774);
                        graphics.drawRoundRect(rects[3][1], rects[3][2], rects[3][3], rects[4][4], 4, 4);
                    }
                }
                if (inGame) {
                    // Each toggle is two wide characters plus 2 pixels; the second starts three
                    // characters to the right.
                    int toggleWidth = (Game.wideCharWidth << 1) + 2;
                    int boxX;
                    // The filled box sits behind the setting now active; the highlight follows
                    // soundCursor instead.
                    if (musicOn) {
                        graphics.setColor(4605745);
                        graphics.fillRect(rects[4][1], rects[4][2], toggleWidth + 1, rects[4][4] + 1);
                        graphics.setColor(0);
                        boxX = rects[4][1];
                    } else {
                        graphics.setColor(4605745);
                        graphics.fillRect(rects[4][1] + 3 * Game.wideCharWidth, rects[4][2], toggleWidth + 1,
                                rects[4][4] + 1);
                        graphics.setColor(0);
                        boxX = rects[4][1] + 3 * Game.wideCharWidth;
                    }
                    graphics.drawRect(boxX, rects[4][2], toggleWidth + 1, rects[4][4] + 1);
                    graphics.setColor(13814389);
                    graphics.drawString(onOffLabels[0], rects[4][1] + 1, rects[4][2] + 1, 20);
                    graphics.drawString(onOffLabels[1], rects[4][1] + 3 * Game.wideCharWidth + 1, rects[4][2] + 1, 20);
                    // The highlight shows only while systemCursor is on sound and the last key was
                    // not up or down.
                    if (systemCursor[0] == 0 && !keyHeld) {
                        int selX;
                        if (soundCursor[0] == 0) {
                            graphics.setColor(8907774);
                            selX = rects[4][1];
                        } else {
                            graphics.setColor(8907774);
                            selX = rects[4][1] + 3 * Game.wideCharWidth;
                        }
                        graphics.drawRoundRect(selX, rects[4][2], toggleWidth + 1, rects[4][4] + 1, 4, 4);
                    }
                }
                for (int i = 0; i < 2; i++) {
                    int r = 5 + i;
                    drawPanel(graphics, new int[]{0, rects[r][1] - 1, rects[r][2] - 1, rects[r][3] + 2,
                            rects[r][4] + 2});
                    if (systemCursor[0] == 1 && i == saveSlotCursor[0]) {
                        graphics.setColor(8907774);
                        graphics.drawRoundRect(rects[r][1], rects[r][2], rects[r][3], rects[r][4], 4, 4);
                    }
                    // Used slots show the map name centred on top, then the level and play time
                    // lines.
                    if (saveSlotUsed[i]) {
                        graphics.setColor(13814389);
                        graphics.drawString(saveSlotInfo[i][0], rects[r][1] + (rects[r][3] >> 1), rects[r][2], 17);
                        graphics.drawString(saveSlotInfo[i][1], rects[r][1], rects[r][2] + Game.fontHeight, 20);
                        graphics.drawString(saveSlotInfo[i][2], rects[r][1], rects[r][2] + Game.fontHeight * 2, 20);
                    }
                }
                if (messageBoxOpen) {
                    Game.dialog.paint(graphics);
                }
                if (saveConfirm) {
                    String prompt;
                    // The prompt text differs when this save is the last one left (saveCount - 1
                    // at or below 0).
                    if (Game.saveCount - 1 <= 0) {
                        prompt = "\u6709" + Game.saveCount
                                + "\u6b21\u4fdd\u5b58\u673a\u4f1a,\u4e0b\u6b21\u8bf7\u8d2d\u4e70";
                    } else {
                        prompt = "\u6709" + Game.saveCount + "\u6b21\u4fdd\u5b58\u673a\u4f1a";
                    }
                    drawMessage(graphics, prompt, Game.halfWidth, Game.halfHeight);
                }
                if (readConfirm) {
                    drawMessage(graphics, "\u8bfb\u53d6\u5f53\u524d\u8bb0\u5f55\u5417\uff1f", Game.halfWidth,
                            Game.halfHeight);
                }
                if (reading) {
                    drawMessage(graphics, busyTexts[1], Game.halfWidth, Game.halfHeight);
                }
                if (saving) {
                    drawMessage(graphics, busyTexts[0], Game.halfWidth, Game.halfHeight);
                }
                if (noRecord) {
                    drawMessage(graphics, "\u65e0\u8bb0\u5f55\uff0c\u4e0d\u53ef\u8bfb\u53d6\uff01", Game.halfWidth,
                            Game.halfHeight);
                }
                if (exitConfirm) {
                    drawMessage(graphics, exitText, Game.halfWidth, Game.halfHeight);
                }
                break;
            }
            default:
                break;
        }
        graphics.setColor(color);
    }

    /**
     * Filled box with an outline and 1-pixel corner marks, the same look as the list backgrounds.
     */
    private static void drawPanel(Graphics graphics, int[] rect) {
        graphics.setColor(4605745);
        graphics.fillRect(rect[1], rect[2], rect[3], rect[4]);
        graphics.setColor(0);
        graphics.drawRect(rect[1], rect[2], rect[3], rect[4]);
        graphics.drawRect(rect[1], rect[2], 1, 1);
        graphics.drawRect(rect[1] + rect[3] - 2, rect[2], 1, 1);
        graphics.drawRect(rect[1], rect[2] + rect[4] - 2, 1, 1);
        graphics.drawRect(rect[1] + rect[3] - 2, rect[2] + rect[4] - 2, 1, 1);
    }

    // 列表行以 "编号 名称" 开头，取出编号
    private static int parseLeadingInt(String row) {
        // The row must contain a space; the text before it is parsed, so "12 abc" gives 12, and a
        // non-number gives 0 after printing the error.
        try {
            return Integer.parseInt(row.substring(0, row.indexOf(32)), 10);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Left-pads with spaces to width: "75" with width 6 becomes four spaces and "75". Null or
     * empty becomes width spaces, and longer text is returned unchanged.
     */
    private static String padString(String text, int width) {
        if (text == null || text.length() == 0) {
            text = "";
            for (int i = 0; i < width; i++) {
                text = text + " ";
            }
        }
        int length = text.length();
        if (length < width) {
            for (int i = 0; i < width - length; i++) {
                text = " " + text;
            }
            return text;
        }
        return text;
    }

    private static String[] toStringArray(Vector vector) {
        String[] result = new String[vector.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    /**
     * Each element must be a Vector of Strings; the source vector is emptied, so callers must not
     * read it afterwards.
     */
    private String[][] toStringTable(Vector vector) {
        String[][] result = new String[vector.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = toStringArray((Vector) vector.elementAt(i));
        }
        vector.removeAllElements();
        return result;
    }

    // 行尾的数字列（以空格分隔）右对齐画出，前面的文字左对齐
    private void drawRowColumns(Graphics graphics, String text, int x, int y, int rightX) {
        Vector columns = new Vector();
        // Scans from the end for the last character that is not a digit, space or slash; the text
        // up to it is the left part and the rest holds the number columns. Digits at the end of a
        // name therefore move into the columns.
        for (int i = text.length() - 1; i >= 0; i--) {
            char ch = text.charAt(i);
            if (!Character.isDigit(ch) && ch != ' ' && ch != '/') {
                String head = text.substring(0, i + 1);
                if (head.length() != 0) {
                    graphics.drawString(head, x, y, 20);
                }
                String tail = text.substring(i + 1);
                if (tail.length() == 0) {
                    return;
                }
                // The tail is split at spaces from the right. " 3 75" yields "75" then "3".
                int end = tail.length();
                for (int j = tail.length() - 1; j >= 0; j--) {
                    if (tail.charAt(j) == ' ') {
                        columns.addElement(tail.substring(j + 1, end));
                        end = j;
                    }
                }
                String joined = "";
                String[] parts = toStringArray(columns);
                // Columns are joined back in their original order; each plain number is padded to
                // 6, so the two above become five spaces, "3", four spaces, "75".
                for (int j = parts.length - 1; j >= 0; j--) {
                    int slash = parts[j].indexOf(47);
                    // A column with a slash is kept as it is, without padding.
                    if (slash == -1) {
                        parts[j] = padString(parts[j], 6);
                    } else {
                        String left = parts[j].substring(0, slash);
                        String right = parts[j].substring(slash + 1);
                        parts[j] = left + "/" + right;
                    }
                    joined = joined + parts[j];
                }
                // Anchor 24 is TOP | RIGHT, so the joined columns end at rightX.
                graphics.drawString(joined, rightX, y, 24);
                return;
            }
        }
    }

    public final void drawMessage(Graphics graphics, String text, int x, int y) {
        // Only a call at the exact screen centre draws the boxed message from frame 12 of group 0,
        // sub 0; any other point draws plain centred text.
        if (x == Game.halfWidth && y == Game.halfHeight) {
            int[][] rects = getRects(0, 0, 12);
            GameTables.fillQuad(graphics, rects[0][1], rects[0][2], rects[0][3], rects[0][4], -536264124);
            graphics.setColor(16776960);
            graphics.drawRect(rects[0][1], rects[0][2], rects[0][3], rects[0][4]);
            drawFrame(graphics, 0, 0, 12);
            graphics.setColor(16777215);
            if (smallFont.stringWidth(text) > rects[0][3] - (Game.wideCharWidth << 1)) {
                // 过长的文字不换行
            }
            graphics.drawString(text, rects[0][1] + (rects[0][3] >> 1), rects[0][2] + (rects[0][4] >> 1) + Game.baselineOffset,
                    65);
            return;
        }
        graphics.setColor(13814389);
        graphics.drawString(text, x, y + Game.baselineOffset, 65);
    }

    // 游戏中的界面: 快捷栏、头像与血蓝条、小地图、计数显示
    public final void paintHud(Graphics graphics) {
        // Direction 0 hides the bar by 4 pixels a paint and direction 1 shows it by 3; from 0,
        // nine paints reach 36 and clamp at 35.
        switch (scrollDir) {
            case 0:
                scrollOffset += 4;
                if (scrollOffset > 35) {
                    scrollOffset = 35;
                    scrollDir = -1;
                }
                break;
            case 1:
                scrollOffset -= 3;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    scrollDir = -1;
                }
                break;
            default:
                break;
        }
        // The shortcut bar is shifted down by the offset and skipped once it reaches 35; translate
        // is undone after it.
        if (scrollOffset < 35) {
            graphics.translate(0, scrollOffset);
            int[][] rects = getRects(3, 0, 0);
            for (int i = 0; i < GameTables.flags.length; i++) {
                if (i <= 1) {
                    drawIconSlot(graphics, rects[i], 2, GameTables.flags[i]);
                    if (GameTables.flags[i] >= 0) {
                        graphics.setColor(13814389);
                        graphics.drawString(String.valueOf(GameTables.getCounter(GameTables.flags[i])), rects[i][1],
                                rects[i][2] + rects[i][4], 36);
                    }
                } else if (i == 2) {
                    drawIconSlot(graphics, rects[i], 4, Game.mountUnlocked ? game.mounted ? 0 : 1 : -1);
                } else if (i >= 3) {
                    drawIconSlot(graphics, rects[i], 3, GameTables.flags[i - 1] - 2);
                    if (GameTables.flags[i - 1] > 0 && game.cooldowns[GameTables.flags[i - 1]] > 0) {
                        // The cover height is proportional to the cooldown left. For example, 30
                        // of 60 on a 24 px slot gives 12 px. getCooldown must not return 0.
                        int coverHeight = game.cooldowns[GameTables.flags[i - 1]] * rects[i][4]
                                / GameTables.getCooldown(0, GameTables.flags[i - 1]);
                        graphics.setClip(rects[i][1], rects[i][2], rects[i][3], coverHeight);
                        int offset = 0;
                        // The cover image is images[4] shifted left by a per-skill amount for
                        // skills 2, 3 and 4; other values keep 0.
                        switch (GameTables.flags[i - 1]) {
                            case 2:
                                offset = 143;
                                break;
                            case 3:
                                offset = 125;
                                break;
                            case 4:
                                offset = 161;
                                break;
                            default:
                                break;
                        }
                        graphics.drawImage(images[4], rects[i][1] - offset, rects[i][2], 20);
                        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    }
                }
            }
            drawFrame(graphics, 3, 0, 0);
            graphics.translate(0, -scrollOffset);
        }
        // The status block is shifted up by the offset and skipped from 28 on.
        if (scrollOffset < 28) {
            graphics.translate(0, -scrollOffset);
            int[][] rects = getRects(3, 0, 2);
            graphics.setClip(rects[0][1], rects[0][2], rects[0][3], rects[0][4]);
            graphics.setColor(0);
            graphics.fillRect(rects[0][1], rects[0][2], rects[0][3], rects[0][4]);
            graphics.drawImage(Game.statusImage, rects[0][1], rects[0][2], 0);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            drawFrame(graphics, 3, 0, 2);
            graphics.setColor(14753053);
            // Bars fill in proportion: 50 of 200 on an 80-pixel bar gives 20 pixels. stats[7] and
            // stats[8] must not be 0.
            int hpWidth = game.stats[5] * rects[1][3] / game.stats[7];
            graphics.fillRect(rects[1][1], rects[1][2], hpWidth, rects[1][4]);
            graphics.setColor(23295);
            int mpWidth = game.stats[6] * rects[2][3] / game.stats[8];
            graphics.fillRect(rects[2][1], rects[2][2], mpWidth, rects[2][4]);
            graphics.translate(0, scrollOffset);
        }
        // The minimap draws only in Game.gameState 0 or 3; its exit arrows skip while paused, but
        // units and the player dot still draw.
        if (Game.gameState == 0 || Game.gameState == 3) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            int[][] rects = getRects(3, 0, 1);
            graphics.setColor(207146);
            graphics.drawRoundRect(rects[0][1], rects[0][2], rects[0][3], rects[0][4], 8, 8);
            tick++;
            if (!Game.paused) {
                // 出口表: 每项 {x, y, 方向}
                for (int i = TileMap.layoutTable[Game.mapIndex].length - 3; i >= 0; i -= 3) {
                    graphics.setColor(16776960);
                    // Map coordinates are scaled into the minimap rectangle using TileMap.mapPixelWidth
                    // and mapPixelHeight.
                    int ax = rects[0][1] + TileMap.layoutTable[Game.mapIndex][i] * rects[0][3] / TileMap.mapPixelWidth;
                    int ay = rects[0][2] + TileMap.layoutTable[Game.mapIndex][i + 1] * rects[0][4] / TileMap.mapPixelHeight;
                    // Direction 0 draws an arrow pointing left, 1 right, 2 up and 3 down, each 6
                    // pixels long with its tip at the scaled exit point.
                    switch (TileMap.layoutTable[Game.mapIndex][i + 2]) {
                        case 0: {
                            int tip = ax - (tick % 5 == 0 ? 1 : 0);
                            graphics.fillTriangle(tip, ay, tip + 6, ay - 3, tip + 6, ay + 3);
                            break;
                        }
                        case 1: {
                            int tip = ax + (tick % 5 == 0 ? 1 : 0);
                            graphics.fillTriangle(tip, ay, tip - 6, ay - 3, tip - 6, ay + 3);
                            break;
                        }
                        case 2: {
                            int tip = ay - (tick % 5 == 0 ? 1 : 0);
                            graphics.fillTriangle(ax, tip, ax - 3, tip + 6, ax + 3, tip + 6);
                            break;
                        }
                        case 3: {
                            int tip = ay + (tick % 5 == 0 ? 1 : 0);
                            graphics.fillTriangle(ax, tip, ax - 3, tip - 6, ax + 3, tip - 6);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            Enumeration actors = Game.sprites.elements();
            while (actors.hasMoreElements()) {
                Unit actor = (Unit) actors.nextElement();
                // Units with info[5] equal to 7, or info[0] above 26, are not shown.
                if (actor != null && actor.info[5] != 7 && actor.info[0] <= 26) {
                    int px = rects[0][1] + actor.info[1] * rects[0][3] / TileMap.mapPixelWidth;
                    int py = rects[0][2] + actor.info[2] * rects[0][4] / TileMap.mapPixelHeight;
                    // Units that are IdleEntity or have info[0] 26 are drawn as 2 by 2 squares;
                    // the rest get a small cross unless info[0] is 27 or 28.
                    if (!(actor instanceof IdleEntity) && actor.info[0] != 26) {
                        if (actor.info[0] != 27 && actor.info[0] != 28) {
                            graphics.setColor(16711680);
                            graphics.drawLine(px - 1, py - 1, px + 1, py + 1);
                            graphics.drawLine(px + 1, py - 1, px - 1, py + 1);
                        }
                        continue;
                    }
                    graphics.setColor(16711935);
                    graphics.fillRect(px - 1, py - 1, 2, 2);
                }
            }
            // The player dot is 3 by 3 and drawn after the units, so it stays on top.
            int px = rects[0][1] + Game.player.info[1] * rects[0][3] / TileMap.mapPixelWidth;
            int py = rects[0][2] + Game.player.info[2] * rects[0][4] / TileMap.mapPixelHeight;
            graphics.setColor(65280);
            graphics.fillRect(px - 1, py - 1, 3, 3);
            drawFrame(graphics, 3, 0, 1);
        }
        // The counter stays visible for 40 paints after each change to killCount.
        if (lastCount != game.killCount) {
            lastCount = game.killCount;
            countTimer = 40;
        }
        // While shown, each digit of killCount is drawn with frame (digit - '0') of group 0, sub
        // 5, 12 pixels apart; killCount must not be negative, since '-' would give a negative
        // frame.
        if (countTimer-- > 0) {
            int[][] rects = getRects(3, 0, 3);
            drawFrame(graphics, 3, 0, 3);
            String digits = String.valueOf(game.killCount);
            for (int i = 0; i < digits.length(); i++) {
                drawFrame(graphics, 0, 5, digits.charAt(i) - 48,
                        new int[]{0, rects[0][1] + i * 12, rects[0][2], rects[0][3], rects[0][4]});
            }
        }
    }

    // 用数字图片右对齐画出数字串，'-' 为第 10 个字
    public static void drawNumber(Graphics graphics, String text, int[] rect) {
        // Glyphs are 8 by 7 in images[11], digit n at x = 8n and '-' at 80.
        int right = rect[1] + rect[3];
        int top = rect[2];
        for (int i = text.length() - 1; i >= 0; i--) {
            int digit;
            switch (text.charAt(i)) {
                case '-':
                    digit = 10;
                    break;
                default:
                    digit = text.charAt(i) - 48;
                    break;
            }
            // Characters are laid out from the right: for "12" in a box ending at 130, '2' starts
            // at 123 and '1' at 115.
            int dx = right - (text.length() - i) * 8 + 1;
            graphics.setClip(dx, top, 8, 7);
            // The clip shows one glyph cell, and the image is shifted left by digit × 8 so that
            // glyph lands in it.
            graphics.drawImage(images[11], dx - digit * 8, top, 20);
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Fills the screen and draws frame 0 of group 4, sub 0 over it.
     */
    public static void paintBackground(Graphics graphics) {
        graphics.setColor(4605745);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        drawFrame(graphics, 4, 0, 0);
    }

    /**
     * Draws every image entry of the frame around the rectangle's centre; layout boxes are skipped
     * along with their two offsets.
     */
    public static void drawFrame(Graphics graphics, int group, int sub, int frame, int[] rect) {
        int cx = rect[1] + (rect[3] >> 1);
        int cy = rect[2] + (rect[4] >> 1);
        int length = spriteFrames[group][sub][frame].length;
        int i = 0;
        while (i < length) {
            short sprite = spriteFrames[group][sub][frame][i++];
            if (spriteRects[sprite][0] < 0) {
                i++;
                i++;
                continue;
            }
            // A sixth value in the spriteRects row is the transform, else 0. Sprite 0 is a 24 by
            // 22 region of images[5] with transform 4; at offset {-90, -136} its top-left lands at
            // cx - 102, cy - 147.
            short transform = spriteRects[sprite].length > 5 ? spriteRects[sprite][5] : (short) 0;
            short dx = spriteFrames[group][sub][frame][i++];
            short dy = spriteFrames[group][sub][frame][i++];
            GameTables.drawImageRegion(graphics, images[spriteRects[sprite][0]], spriteRects[sprite][1],
                    spriteRects[sprite][2], spriteRects[sprite][3], spriteRects[sprite][4],
                    cx + dx - (spriteRects[sprite][3] >> 1), cy + dy - (spriteRects[sprite][4] >> 1), 20, transform);
        }
    }

    /**
     * Centres the frame on the whole screen.
     */
    public static void drawFrame(Graphics graphics, int group, int sub, int frame) {
        drawFrame(graphics, group, sub, frame, new int[]{0, 0, 0, Game.screenWidth, Game.screenHeight});
    }

    /**
     * Draws the track on the right edge of the rectangle and a thumb whose size and place follow
     * the cursor's position in the list.
     */
    private void drawScrollBar(Graphics graphics, int[] rect, byte[] cursor, int width) {
        int x = rect[1] + rect[3] - width;
        int y = rect[2];
        int height = rect[4];
        // Total rows come back from the paging values, counting at least 1 so an empty list does
        // not divide by zero.
        int total = cursor[2] <= 0 ? 1 : (cursor[2] - 1) * cursor[3] + cursor[4];
        int frame;
        // Task, buy, premium and (outside the refine tab) sell lists use track frame 13; every
        // other list uses frame 4. The premium track starts 40 pixels lower.
        if (cursor != premiumCursor && cursor != taskCursor && cursor != buyListCursor
                && (cursor != sellListCursor || shopTabCursor == null || shopTabCursor[0] == 2)) {
            frame = 4;
        } else {
            if (cursor == premiumCursor) {
                y += 40;
            }
            frame = 13;
        }
        drawFrame(graphics, 0, 0, frame, new int[]{0, x, y, width, height});
        // With 10 rows in a 102-pixel track the thumb is 100 / 10 = 10 high and moves (100 - 10) /
        // 9 = 10 per row, so row 9 sits at offset 90.
        int thumb = (rect[4] - 2) / total;
        int step = total > 1 ? (rect[4] - 2 - thumb) / (total - 1) : thumb;
        x += 2;
        y++;
        int offset = currentIndex(cursor) * step;
        int innerWidth = width - 2;
        // An empty list gets a 10-pixel thumb at the top.
        if (cursor[2] <= 0) {
            drawFrameIcon(graphics, new int[]{0, x, y, innerWidth - 2, 10}, 0, 0, 3);
        } else {
            drawFrameIcon(graphics, new int[]{0, x, y + offset, innerWidth - 2, thumb}, 0, 0, 3);
        }
    }

    /**
     * Puts the cursor at the top and works out pages and rows on the last page: 7 rows at 3 a page
     * give 3 pages with 1 on the last, 6 rows give 2 pages with 3, and 0 rows give 0 pages.
     */
    private static void setupPaging(byte[] cursor, int count, int perPage) {
        cursor[0] = 0;
        cursor[1] = 0;
        byte pages = (byte) (count / perPage);
        if (count % perPage != 0) {
            pages++;
        }
        cursor[2] = pages;
        cursor[3] = (byte) perPage;
        byte last = (byte) (count % perPage);
        // A count that fills its last page exactly keeps a full page there instead of 0.
        if (count != 0 && count % perPage == 0) {
            last = cursor[3];
        }
        cursor[4] = last;
    }

    // 列表项数变化后重新计算页数，并把越界的光标拉回
    private static void setCursorRange(byte[] cursor, int count) {
        // Keeps the current position where it can: an empty list resets to zero pages, and
        // otherwise the cursor steps back when the row it was on has gone.
        byte oldPages = cursor[2];
        if (count == 0) {
            cursor[0] = 0;
            cursor[1] = 0;
            cursor[2] = 0;
            cursor[4] = 0;
            return;
        }
        // On the last row of the last page of a list that shrank, the cursor moves up one,
        // wrapping to the previous page's last slot. With 7 rows at 3 a page and the cursor on row
        // 6, shrinking to 6 moves it to page 1, slot 2, row 5.
        if (cursor[1] == cursor[2] - 1 && count < (cursor[2] - 1) * cursor[3] + cursor[4]
                && cursor[0] == cursor[4] - 1) {
            cursor[0] = --cursor[0] < 0 ? (byte) (cursor[3] - 1) : cursor[0];
        }
        byte pages = (byte) (count / cursor[3]);
        if (count % cursor[3] != 0) {
            pages++;
        }
        cursor[2] = pages;
        // When the page count dropped, the page moves back one, not below 0.
        if (pages < oldPages && count < (oldPages - 1) * cursor[3] + cursor[4]) {
            cursor[1] = --cursor[1] < 0 ? (byte) 0 : cursor[1];
        }
        byte last = (byte) (count % cursor[3]);
        if (count % cursor[3] == 0) {
            last = cursor[3];
        }
        cursor[4] = last;
    }

    // 分页光标的上下移动；确认返回 -1，取消返回 -2
    private int stepCursor(byte[] cursor, int key) {
        // Up from a page's first row goes to the previous page's last row, and from the first page
        // wraps to the last row of the last page; down past the end goes to the next page, and
        // from the last page wraps to the top. With 7 rows at 3 a page, down from page 2 slot 0
        // wraps to page 0.
        switch (key) {
            case 1:
            case 50:
                if (cursor[2] <= 0) {
                    return 0;
                }
                // Movement is ignored on an empty list, but confirm and cancel are still reported,
                // so callers check the row count themselves.
                cursor[0]--;
                if (cursor[0] < 0) {
                    cursor[1]--;
                    if (cursor[1] < 0) {
                        cursor[1] = (byte) (cursor[2] - 1);
                        cursor[0] = (byte) (cursor[4] - 1);
                        break;
                    }
                    cursor[0] = (byte) (cursor[3] - 1);
                }
                break;
            case 2:
            case 56:
                if (cursor[2] <= 0) {
                    return 0;
                }
                cursor[0]++;
                if (cursor[0] > pageSize(cursor) - 1) {
                    cursor[0] = 0;
                    cursor[1]++;
                    if (cursor[1] > cursor[2] - 1) {
                        cursor[1] = 0;
                    }
                }
                break;
            // The 5, 6 and 53 keys report -1 and key 7 reports -2; movement keys report 0.
            case 5:
            case 6:
            case 53:
                return -1;
            case 7:
                return -2;
            default:
                break;
        }
        return 0;
    }

    /**
     * Rows on the current page: the full page size except on the last page.
     */
    private static byte pageSize(byte[] cursor) {
        if (cursor[1] == cursor[2] - 1) {
            return cursor[4];
        }
        return cursor[3];
    }

    /**
     * Page times rows per page plus the slot: page 2, slot 1 at 3 a page gives 7.
     */
    public static byte currentIndex(byte[] cursor) {
        return (byte) (cursor[1] * cursor[3] + cursor[0]);
    }

    /**
     * Draws one page of rows with highlight, colours and a scroll bar. Styles: 0 shows the name
     * and third column, 1 the name with quest colours, 2 and 3 a header with two columns, 255 the
     * name only with premium icons.
     */
    private void drawList(Graphics graphics, byte[] cursor, int[] rect, String[][] rows, int style) {
        int color = graphics.getColor();
        int[] area = rect;
        // Styles 2 and 3 draw a header and a line, and the rows start one font line lower in a
        // copy of the rectangle.
        if (style >= 2 && style != 255) {
            graphics.setColor(13814389);
            String header = "";
            if (style == 2) {
                header = "  \u540d\u79f0           \u719f\u7ec3\u5ea6  \u7b49\u7ea7";
            } else if (style == 3) {
                header = "  \u540d\u79f0           \u3000 \u6570\u91cf  \u4ef7\u683c";
            }
            graphics.drawString(header, area[1], area[2] + 2, 20);
            graphics.drawLine(area[1] + 10, area[2] + Game.fontHeight, area[1] + area[3] - 20, area[2] + Game.fontHeight);
            area = new int[rect.length];
            area[0] = rect[0];
            area[1] = rect[1];
            area[2] = rect[2] + Game.fontHeight + 1;
            area[3] = rect[3] - 2;
            area[4] = rect[4] - Game.fontHeight - 1;
        }
        // An empty list shows a single word at the rectangle's centre, drawn as plain text because
        // that point is not the screen centre.
        if (cursor[2] <= 0) {
            drawMessage(graphics, "\u7a7a", area[1] + (area[3] >> 1), area[2] + (area[4] >> 1));
        } else {
            int x = area[1];
            int y = area[2];
            int first = cursor[1] * cursor[3];
            int last = first + pageSize(cursor) - 1;
            int slot = 0;
            for (int row = first; row <= last; row++, slot++) {
                if (row <= rows.length - 1 && row >= 0) {
                    // The id before the first space is dropped from the shown name.
                    String name = rows[row][0].substring(rows[row][0].indexOf(" ") + 1);
                    String line;
                    if (style != 2 && style != 3) {
                        if (style == 1) {
                            line = name;
                        } else if (style == 255) {
                            line = name;
                        } else {
                            // Rows with fewer than three cells add a space instead of a column.
                            line = name + (rows[row].length >= 3 ? rows[row][2] : " ");
                        }
                    } else {
                        // Style 3 puts the count before the price, matching the sell row layout
                        // {label, description, price, count}.
                        line = name + rows[row][3] + " " + rows[row][2];
                    }
                    if (cursor[0] == slot && cursorFree) {
                        graphics.setColor(4605745);
                        // The width works out to area[3] - 13 pixels wherever x is.
                        graphics.fillRect(x, y, x + area[3] - 8 - 4 - (x + 2) + 1, Game.fontHeight);
                        graphics.setColor(8907774);
                        graphics.drawRect(x, y, x + area[3] - 8 - 4 - (x + 2) + 1, Game.fontHeight);
                    }
                    // Quest rows are grey when rewarded and green for main-line ids; other rows
                    // keep the current colour.
                    if (style == 1) {
                        int id = parseLeadingInt(rows[row][0]);
                        if (GameTables.isRewarded(id)) {
                            graphics.setColor(8947848);
                        } else if (!slotTitle(id).equals("")) {
                            graphics.setColor(65280);
                        }
                    } else if (cursor != weaponListCursor && cursor != armorListCursor && cursor != bootsListCursor
                            && cursor != ringListCursor && cursor != jadeListCursor) {
                        graphics.setColor(13814389);
                    } else {
                        // Equipment lists color by item: grade 5 first, then hasBonusEffect, otherwise the
                        // default.
                        Item item = game.getSlot(parseLeadingInt(rows[row][0]));
                        if (item.grade() == 5) {
                            graphics.setColor(16776960);
                        } else if (item.hasBonusEffect()) {
                            graphics.setColor(65280);
                        } else {
                            graphics.setColor(16777215);
                        }
                    }
                    drawRowColumns(graphics, line, x + 2, y + 2, x + area[3] - 8 - 4);
                    // Premium rows are two font lines high and get an icon 32 pixels to their left
                    // from premiumIcons.
                    if (cursor == premiumCursor) {
                        drawIconSlot(graphics, new int[]{0, x - 32, y, 30, Game.fontHeight}, premiumIcons[row][1],
                                premiumIcons[row][2]);
                        y += Game.fontHeight * 2;
                    } else {
                        y += Game.fontHeight;
                    }
                }
            }
        }
        drawScrollBar(graphics, area, cursor, 8);
        graphics.setColor(color);
    }

    /**
     * Sets the position to 0, the item count and the direction: 0 moves with left and right, 1
     * with up and down.
     */
    private static void setCursorWindow(byte[] cursor, int count, int orientation) {
        cursor[0] = 0;
        cursor[1] = (byte) count;
        cursor[2] = (byte) orientation;
    }

    // 循环移动普通光标；确认返回 -1，取消返回 -2
    private static int readKey(byte[] cursor, int key) {
        // Left or right on a horizontal cursor, or up or down on a vertical one, step the position
        // and wrap at either end; other keys leave it.
        if (cursor[2] == 0 && (key == 3 || key == 52) || cursor[2] == 1 && (key == 1 || key == 50)) {
            cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
        }
        if (cursor[2] == 0 && (key == 4 || key == 54) || cursor[2] == 1 && (key == 2 || key == 56)) {
            cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
        }
        // Confirm and cancel are reported even after a move, and for any item count.
        if (key == 6 || key == 5 || key == 53) {
            return -1;
        }
        if (key == 7) {
            return -2;
        }
        return 0;
    }

    /**
     * Builds the premium list: two fixed rows followed by one golden row per equipment index with
     * i % 5 == 4, each with a random element name like the buy list.
     */
    public final void initPremiumList() {
        premiumCursor = new byte[5];
        setupPaging(premiumCursor, 0, 6);
        Vector rows = new Vector();
        // The fixed rows start with a space, so drawList shows their whole text as the name.
        Vector pill = new Vector();
        pill.addElement(" \u7384\u5929\u4e39\uff08\u7edd\u4e16\u4ed9\u4e39\uff09");
        rows.addElement(pill);
        Vector horse = new Vector();
        horse.addElement(" \u767d\u9f99\u9a6c\uff08\u5343\u91cc\u826f\u9a79\uff09");
        rows.addElement(horse);
        int golden = 0;
        for (int i = 0; i < GameTables.spawnRules.length; i++) {
            if (i % 5 == 4) {
                Vector row = new Vector();
                // One golden name per entry with index % 5 == 4. Five names cover an equipment
                // table of up to 25 entries. premiumIcons needs one row per list row: the two
                // fixed rows plus these.
                row.addElement(String.valueOf(i) + " " + GameTables.getItemName(i) + goldenNames[golden++]
                        + GameTables.getElementName(Math.abs(Unit.random.nextInt()) % 5));
                rows.addElement(row);
            }
        }
        // setCursorRange after setupPaging(0) gives the real page count with the cursor on row 0.
        premiumRows = toStringTable(rows);
        setCursorRange(premiumCursor, premiumRows.length);
    }

    /**
     * Returns the chosen row index on confirm and -2 on cancel; -1 here means no action, unlike
     * stepCursor.
     */
    public final int premiumKey(int key) {
        int result = stepCursor(premiumCursor, key);
        if (result == -1) {
            return currentIndex(premiumCursor);
        }
        if (result == -2) {
            return -2;
        }
        return -1;
    }

    /**
     * Draws the backdrop, the premium list at a fixed rectangle 30 pixels in and 40 down, then the
     * border.
     */
    public final void paintPremium(Graphics graphics) {
        drawFrame(graphics, 0, 0, 15);
        drawList(graphics, premiumCursor, new int[]{0, 30, 40, Game.screenWidth - 50, 140}, premiumRows, 255);
        drawBorder(graphics);
    }
}
