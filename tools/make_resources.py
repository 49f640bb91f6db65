#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources (the jar root).

Standard library only. Every file is laid out the way the code reads it, and every offset and
count is taken from the tables that the code fixes (GameTables, TileMap, Midlet, Game, SmsMenu,
InventoryScreen, SoundManager): the files follow the tables, never the other way round.

  res/mapdata.map        TileMap.readHeader / loadTiles
  res/mapdata.item.bin   GameTables.loadItemData (itemData, mapObjects) and TileMap.loadItems
                         (one block per map at GameTables.spriteIds[2 * map + 1])
  res/mapdata.spg        Game.loadImages: 18 PNGs, image i at GameTables.imageOffsets[i]
  res/mapdata.text.bin   Game.readTexts: writeUTF strings, map m has textOffsets[2m] strings at textOffsets[2m-1]
  res/script.bin         Game.readScriptFile / checkScriptCondition / executeScript
  res/l1                 SmsMenu (and SmsPageScreen): number, SMS texts, send counts, pages
  res/miglogo.png, res/fenmian.png, UIres/*.png, music/*   placeholders

All art is placeholder: flat colour blocks with a grid line, numbered with a tiny digit font so a
screenshot shows which map, tile and unit type is which. All sound is silent.

Run: python3 tools/make_resources.py
"""

import os
import random
import struct
import wave
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------------------------------------
# Tables copied from the code. The files below must agree with them.
# ---------------------------------------------------------------------------------------------

# GameTables.imageOffsets: image i of mapdata.spg is bytes imageOffsets[i] .. imageOffsets[i + 1].
IMAGE_OFFSETS = [0, 13041, 15753, 22831, 29300, 31210, 37839, 40482, 49441, 50013, 50899, 53302,
              55037, 56893, 58849, 59198, 59901, 60041, 61877]

# GameTables.spriteIds: TileMap.loadItems reads map m's block at spriteIds[2m + 1]. The even
# entries are read by nothing; each map's block is kept below the next even entry all the same.
SPRITE_IDS = [13408, 75976, 76294, 77352, 77582, 77624, 77854, 77896, 78126, 78158, 78384, 78426,
              78752, 78882, 79208, 79360, 79650, 79846, 80136, 80558, 80884, 80998, 81288, 81726,
              82016, 82454]

# GameTables.textOffsets: map m has textOffsets[2m] strings starting at byte textOffsets[2m - 1] (map 0 at 0).
TEXT_OFFSETS = [20, 4555, 6, 4978, 2, 5061, 1, 5063, 1, 5065, 15, 8912, 1, 8914, 1, 8916, 1, 8918, 2, 9532,
         1, 9534, 0, 0]

# TileMap.layoutTable: exit arrows per map, (pixel x, pixel y, kind); kind 0 left, 1 right,
# 2 up, 3 down.
LAYOUT = [
    [(40, 392, 0), (344, 984, 3)],
    [(40, 232, 0), (984, 232, 1)],
    [(984, 248, 1), (632, 920, 3)],
    [(152, 40, 2), (472, 40, 2), (280, 856, 3)],
    [(824, 40, 2), (104, 40, 2), (616, 936, 3)],
    [(536, 40, 2), (616, 568, 1)],
    [(200, 136, 0), (984, 408, 1)],
    [(40, 152, 0), (56, 744, 3)],
    [(136, 40, 2), (936, 376, 1), (392, 920, 3)],
    [(136, 40, 2)],
    [(56, 392, 0), (488, 40, 2)],
    [(552, 968, 3)],
]

# TileMap.loadItems picks tileTypes per map; marker -4 - k spawns type tileTypes[k] - 1
# (19 and up an EnemyAi, below that an IdleEntity).
TILE_TYPES = [
    [18, 13, 14, 14, 10, 15, 12, 8, 11, 16, 18, 9, 11, 17, 5, 6, 3, 4],                  # levelTable
    [20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 25],                # costTable
    [27, 20, 20, 20, 20, 22, 22, 20, 22, 20, 27, 20, 20, 22, 22, 22, 20, 22, 27, 20, 22, 22, 20,
     20, 22, 22, 20, 22],                                                                 # weights
    [20, 20, 20, 22, 22, 20, 22, 22, 22, 20, 22, 20, 22, 22, 20, 20, 22],                # rates
    [21, 21, 20, 21, 21, 22, 21, 22, 22, 21, 21, 21, 21, 22, 21, 22, 21, 21, 22, 22, 21, 21, 21,
     21, 21, 21, 22, 22, 21],                                                             # heights
    [4, 3, 6, 17, 8, 9, 10, 14],                                                          # ranks
    [22, 21, 21, 21, 22, 22, 21, 21, 22, 21, 22, 21, 22, 21],                            # tiers
    [21, 24, 22, 21, 24, 22, 21, 24, 22, 21, 24, 22, 21, 21, 24, 22, 24, 21],            # durations
    [28, 28, 29, 29, 22, 28, 28, 21, 21, 24, 24, 24, 22, 21, 21, 22, 26, 28, 28, 21, 24, 22, 24,
     28, 28, 28, 28, 28, 28, 21, 22, 24, 21, 24, 22, 28, 28, 21, 28, 28, 28, 24, 21],    # skillLevels
    [19],                                                                                 # categories
    [21, 21, 21, 21, 24, 23, 23, 24, 24, 28, 28, 24, 24, 21, 21, 24, 24, 24, 23, 28, 23, 28, 29,
     29, 29, 29, 28, 21, 24, 24, 23, 24, 28, 28, 28, 28, 28, 21, 24, 23, 24, 23],        # counts
    [23, 25, 23, 23, 24, 24, 24, 24, 24, 23, 24, 24, 24, 23, 24, 23, 24, 24, 24, 24, 24, 29, 29,
     24, 24, 24, 23, 24, 23, 24, 24, 23, 23, 23, 29, 29],                                # bonuses
]

# GameTables.actionIds (= Game's spriteIdMap): first half marker keys, second half script ids.
ACTION_IDS = [
    [18, 19, 20, 21, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
     1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18],
    [20, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
     1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16],
    [4, 14, 22, 1, 2, 3], [], [], [4, 5, 6, 7, 8, 9, 10, 11, 4, 3, 2, 6, 12, 11, 13, 14], [], [],
    [6, 7, 1, 2], [4, 1], [26, 27, 28, 29, 1, 2, 3, 4], [5, 25, 26, 38, 39, 1, 3, 4, 5, 6],
]

# Midlet.frameDurations row lengths (frames per action) per group; the group of a type is
# Unit.getCategory. mapObjects gives every type, for every action a, as many frames as the longest
# row a of any group, so whatever group a type is put in, its frames are there.
TILE_TABLE_LENGTHS = [
    [1, 1, 1, 6, 6, 6, 3, 3, 3, 10, 10, 10, 2, 2, 2, 1, 1, 1, 2, 2, 2, 4, 4, 4, 4, 1, 1, 1,
     3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1],
    [],
    [1],
    [1, 1, 1, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2, 2, 2, 8, 8, 8, 2, 2, 2, 1, 1, 1],
    [1, 1, 1, 4, 4, 4, 3, 3, 3, 2, 2, 2, 4, 7],
    [],
    [1, 4],
    [],
    [],
    [1, 1, 1, 8],
]
# Hero draws actions 39-41 (dash overlay) and EnemyAi action 42 (boss aura, on object 0); their
# frameDurations rows have one frame today, they get at least EXTRA_FRAMES so a longer row still finds
# its frames.
ACTION_COUNT = 43
EXTRA_FRAMES = 12
# Object types: 0 hero, 1 mounted hero, 2-18 idle units, 19-28 enemies, 29 projectile.
OBJECT_COUNT = 30

# Game.imageDeps rows for maps 0-4: {0,1,3,4} x4 and {0,1,3,5,6}. Everything the maps and units
# draw uses images 0, 1 and 3 only, so it draws on every map whose imageDeps row holds 0, 1, 3.
IMAGE_UNITS, IMAGE_ENEMIES, IMAGE_TILES = 0, 1, 3

# Map sizes in tiles (width, height), from the exit arrows: an arrow of kind 1 at x sits 40 px
# inside the right edge (width = (x + 40) / 16), kind 3 at y 40 px above the bottom; the other
# sides are at least a screen (15 x 20 tiles) and hold every arrow and spawn.
MAP_SIZES = [(32, 64), (64, 30), (64, 60), (36, 56), (56, 61), (41, 40), (64, 30), (30, 49),
             (61, 60), (20, 30), (36, 40), (40, 63)]

# Overlay values: > 0 item group v - 1 (drawn, blocks), -1 the player, -4..-127 spawn markers.
WALL, ROCK = 1, 2
# Base values: v draws itemIds[(v - 1) * 2] (one of the map's tiles below).
GROUND, GROUND2, PATH, EDGE = 1, 2, 3, 4


def h1(v):
    assert 0 <= v < 16
    return '%X' % v


def h2(v):
    assert 0 <= v < 256
    return '%02X' % v


# ---------------------------------------------------------------------------------------------
# PNG writing (palette images, zlib + struct)
# ---------------------------------------------------------------------------------------------

FONT = {
    '0': ('111', '101', '101', '101', '111'), '1': ('010', '110', '010', '010', '111'),
    '2': ('111', '001', '111', '100', '111'), '3': ('111', '001', '111', '001', '111'),
    '4': ('101', '101', '111', '001', '001'), '5': ('111', '100', '111', '001', '111'),
    '6': ('111', '100', '111', '101', '111'), '7': ('111', '001', '010', '010', '010'),
    '8': ('111', '101', '111', '101', '111'), '9': ('111', '101', '111', '001', '111'),
    '-': ('000', '000', '111', '000', '000'),
}


class Canvas(object):
    """A palette image. Colour index 0 is transparent (tRNS is written when it is used)."""

    def __init__(self, w, h, fill=None):
        self.w, self.h = w, h
        self.palette = [(0, 0, 0)]
        self.px = bytearray(w * h)
        if fill is not None:
            self.fill(0, 0, w, h, fill)

    def ink(self, rgb):
        if rgb is None:
            return 0
        rgb = tuple(max(0, min(255, int(c))) for c in rgb)
        if rgb in self.palette[1:]:
            return self.palette.index(rgb, 1)
        assert len(self.palette) < 256
        self.palette.append(rgb)
        return len(self.palette) - 1

    def fill(self, x, y, w, h, rgb):
        c = self.ink(rgb)
        for yy in range(max(0, y), min(self.h, y + h)):
            row = yy * self.w
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[row + xx] = c

    def frame(self, x, y, w, h, rgb):
        self.fill(x, y, w, 1, rgb)
        self.fill(x, y + h - 1, w, 1, rgb)
        self.fill(x, y, 1, h, rgb)
        self.fill(x + w - 1, y, 1, h, rgb)

    def text(self, x, y, s, rgb, scale=1):
        for ch in s:
            glyph = FONT[ch]
            for gy, bits in enumerate(glyph):
                for gx, bit in enumerate(bits):
                    if bit == '1':
                        self.fill(x + gx * scale, y + gy * scale, scale, scale, rgb)
            x += 4 * scale

    def png(self, size=None):
        def chunk(kind, data):
            return (struct.pack('>I', len(data)) + kind + data
                    + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
        raw = b''.join(b'\x00' + bytes(self.px[y * self.w:(y + 1) * self.w]) for y in range(self.h))
        body = (b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', b''.join(struct.pack('BBB', *c) for c in self.palette))
                + (chunk(b'tRNS', b'\x00') if 0 in self.px else b'')
                + chunk(b'IDAT', zlib.compress(raw, 9)))
        end = chunk(b'IEND', b'')
        if size is None:
            return body + end
        # Pads to exactly `size` bytes with a tEXt chunk (ancillary, every decoder skips or keeps
        # it), so the next image of mapdata.spg starts at its imageOffsets entry.
        pad = size - len(body) - len(end)
        if pad == 0:
            return body + end
        if pad < 14:
            raise ValueError('image too close to its slot size: pad %d' % pad)
        key = b'Comment\x00' if pad >= 20 else b'C\x00'
        data = key + b' ' * (pad - 12 - len(key))
        out = body + chunk(b'tEXt', data) + end
        assert len(out) == size
        return out


def hue_rgb(h, s=0.65, v=0.85):
    i = int(h * 6) % 6
    f = h * 6 - int(h * 6)
    p, q, t = v * (1 - s), v * (1 - s * f), v * (1 - s * (1 - f))
    r, g, b = [(v, t, p), (q, v, p), (p, v, t), (p, q, v), (t, p, v), (v, p, q)][i]
    return (r * 255, g * 255, b * 255)


def shade(rgb, k):
    return tuple(c * k for c in rgb)


# ---------------------------------------------------------------------------------------------
# itemData rows and the images they cut from (mapdata.spg images 0, 1 and 3)
# ---------------------------------------------------------------------------------------------

ITEM_DATA = []          # rows {image, srcX, srcY, w, h[, flip]}
# flip codes as GameTables.drawImageRegion reads them: 3 turns a quarter clockwise, 1 a quarter
# anticlockwise, 4 mirrors
FLIP_CW, FLIP_CCW, FLIP_MIRROR = 3, 1, 4


def item_row(image, x, y, w, h, flip=None):
    ITEM_DATA.append([image, x, y, w, h] + ([] if flip is None else [flip]))
    return len(ITEM_DATA) - 1


CELL = 24        # unit sheet cells are CELL x CELL_H
CELL_H = 32


def unit_colour(t):
    return hue_rgb((t * 0.61803) % 1.0, 0.55, 0.9)


FACINGS = 3      # action rows come in threes: facing side (0 left, 1 mirrored), up, down


def draw_body(c, x, y, w, h, rgb, label, facing):
    """A numbered block; the head shows the facing: white eye left (side), yellow cap (up), orange
    face (down)."""
    c.fill(x, y, w, h, rgb)
    c.frame(x, y, w, h, (20, 20, 20))
    head = shade(rgb, 1.25) if max(rgb) < 200 else (250, 230, 200)
    hx = x + (w >> 1) - 3
    c.fill(hx, y + 2, 6, 5, head)
    if facing == 0:
        c.fill(x + 1, y + 3, 3, 3, (255, 255, 255))
    elif facing == 1:
        c.fill(x + 1, y + 1, w - 2, 2, (255, 255, 0))
    else:
        c.fill(hx + 1, y + 4, 4, 2, (255, 128, 0))
    c.text(x + (w - 4 * len(label) + 1) // 2, y + h - 7, label, (255, 255, 255))


def build_unit_images():
    """Image 0: hero, mounted hero and idle units (one cell per facing), projectile, effect, dash
    and aura; image 1: the enemies, one cell per facing."""
    rows = {}
    units = Canvas(8 * CELL, 8 * CELL_H)
    cell = 0
    for t in range(0, 19):
        # about the body box Unit.getBounds uses: 16 x 25 above the tile centre
        if t == 0:
            rgb, (w, h) = (40, 90, 230), (16, 27)
        elif t == 1:
            rgb, (w, h) = (60, 120, 250), (24, 28)
        else:
            rgb, (w, h) = unit_colour(t), (16, 26)
        for f in range(FACINGS):
            cx, cy = (cell % 8) * CELL, (cell // 8) * CELL_H
            cell += 1
            x0, y0 = cx + ((CELL - w) >> 1), cy + 1
            draw_body(units, x0, y0, w, h, rgb, str(t), f)
            rows[('body', t, f)] = item_row(IMAGE_UNITS, x0, y0, w, h)
    # projectile (type 29)
    cx, cy = (cell % 8) * CELL, (cell // 8) * CELL_H
    cell += 1
    units.fill(cx + 2, cy + 10, 18, 4, (240, 240, 120))
    units.fill(cx + 2, cy + 9, 4, 6, (255, 255, 255))
    # pointing left (facing 0; facing 1 draws it mirrored), then up, down, right
    rows['arrow'] = item_row(IMAGE_UNITS, cx + 2, cy + 9, 20, 6)
    rows['arrow_up'] = item_row(IMAGE_UNITS, cx + 2, cy + 9, 20, 6, FLIP_CW)
    rows['arrow_down'] = item_row(IMAGE_UNITS, cx + 2, cy + 9, 20, 6, FLIP_CCW)
    rows['arrow_right'] = item_row(IMAGE_UNITS, cx + 2, cy + 9, 20, 6, FLIP_MIRROR)
    # skill effect star
    cx, cy = (cell % 8) * CELL, (cell // 8) * CELL_H
    cell += 1
    units.fill(cx + 4, cy + 10, 16, 4, (255, 210, 60))
    units.fill(cx + 10, cy + 4, 4, 16, (255, 210, 60))
    units.fill(cx + 9, cy + 9, 6, 6, (255, 255, 255))
    rows['effect'] = item_row(IMAGE_UNITS, cx + 4, cy + 4, 16, 16)
    # dash streak
    cx, cy = (cell % 8) * CELL, (cell // 8) * CELL_H
    cell += 1
    for i in range(5):
        units.fill(cx + 2 + i * 4, cy + 8 + (i % 2) * 6, 3, 2, (200, 230, 255))
    rows['dash'] = item_row(IMAGE_UNITS, cx + 1, cy + 6, 22, 12)
    rows['dash_v'] = item_row(IMAGE_UNITS, cx + 1, cy + 6, 22, 12, FLIP_CW)
    # aura ring
    cx, cy = (cell % 8) * CELL, (cell // 8) * CELL_H
    cell += 1
    units.frame(cx, cy, CELL, CELL_H, (255, 60, 60))
    units.frame(cx + 1, cy + 1, CELL - 2, CELL_H - 2, (255, 160, 60))
    rows['aura'] = item_row(IMAGE_UNITS, cx, cy, CELL, CELL_H)
    assert cell <= 64

    enemies = Canvas(6 * CELL, 5 * CELL_H)
    cell = 0
    for t in range(19, 29):
        k = t - 19
        boss = t in (24, 25)
        w, h = (22, 30) if boss else (16, 26)
        rgb = [(200, 40, 40), (190, 70, 30), (160, 40, 120), (200, 90, 90), (120, 30, 30),
               (90, 20, 110), (70, 20, 20), (170, 110, 30), (130, 60, 60), (150, 30, 80)][k]
        for f in range(FACINGS):
            cx, cy = (cell % 6) * CELL, (cell // 6) * CELL_H
            cell += 1
            x0, y0 = cx + ((CELL - w) >> 1), cy + 1
            draw_body(enemies, x0, y0, w, h, rgb, str(t), f)
            if boss:
                enemies.frame(x0 + 1, y0 + 1, w - 2, h - 2, (255, 215, 0))
            rows[('body', t, f)] = item_row(IMAGE_ENEMIES, x0, y0, w, h)
    return rows, units, enemies


TILE_KINDS = 6   # ground, ground 2, path, edge floor, wall, rock


def map_colour(m):
    return hue_rgb((0.25 + m * 0.083) % 1.0, 0.45, 0.6)


def build_tile_image():
    """Image 3: one row of 16x16 tiles per map, TILE_KINDS tiles per row."""
    rows = {}
    c = Canvas(16 * TILE_KINDS, 16 * 12)
    for m in range(12):
        base = map_colour(m)
        y = m * 16
        # 0 ground: grid line on top and left, so the tiles show
        c.fill(0, y, 16, 16, base)
        c.fill(0, y, 16, 1, shade(base, 0.8))
        c.fill(0, y, 1, 16, shade(base, 0.8))
        # 1 ground 2: darker, with the map number
        c.fill(16, y, 16, 16, shade(base, 0.88))
        c.fill(16, y, 16, 1, shade(base, 0.7))
        c.fill(16, y, 1, 16, shade(base, 0.7))
        c.text(16 + 4 if m < 10 else 16 + 1, y + 5, str(m), shade(base, 0.55))
        # 2 path
        path = (200, 180, 130)
        c.fill(32, y, 16, 16, path)
        c.fill(32, y, 16, 1, shade(path, 0.85))
        c.fill(32, y, 1, 16, shade(path, 0.85))
        # 3 edge floor (under the walls)
        c.fill(48, y, 16, 16, shade(base, 0.45))
        # 4 wall: brick
        c.fill(64, y, 16, 16, (110, 100, 95))
        for by in (0, 4, 8, 12):
            c.fill(64, y + by, 16, 1, (60, 55, 50))
            off = 0 if by % 8 == 0 else 4
            c.fill(64 + off, y + by, 1, 4, (60, 55, 50))
            c.fill(64 + off + 8, y + by, 1, 4, (60, 55, 50))
        c.frame(64, y, 16, 16, (40, 35, 30))
        # 5 rock: transparent corners
        c.fill(83, y + 4, 10, 10, (130, 130, 140))
        c.fill(85, y + 2, 6, 14, (130, 130, 140))
        c.fill(81, y + 6, 14, 6, (130, 130, 140))
        c.fill(85, y + 4, 3, 3, (190, 190, 200))
        for k in range(TILE_KINDS):
            rows[(m, k)] = item_row(IMAGE_TILES, k * 16, y, 16, 16)
    return rows, c


def plain_image(index, w, h):
    """The images no map row draws from today: a numbered coloured block."""
    rgb = hue_rgb((index * 0.13) % 1.0, 0.35, 0.7)
    c = Canvas(w, h, rgb)
    c.frame(0, 0, w, h, (30, 30, 30))
    if w >= 12 and h >= 8:
        c.text(2, 2, str(index), (255, 255, 255))
    return c


# ---------------------------------------------------------------------------------------------
# mapObjects: per object type, per action, per frame the parts (itemData row, dx, dy)
# ---------------------------------------------------------------------------------------------

def frames_for_action(a):
    lengths = [g[a] for g in TILE_TABLE_LENGTHS if a < len(g)]
    if a >= 39:
        lengths.append(EXTRA_FRAMES)
    return max(lengths)


def build_map_objects(rows):
    """One part per frame; even frames stand, odd ones bob a pixel up, so animation shows."""
    objects = []
    for o in range(OBJECT_COUNT):
        actions = []
        for a in range(ACTION_COUNT):
            frames = []
            for f in range(frames_for_action(a)):
                bob = -(f % 2)
                if a == 42:
                    parts = [rows['aura'], 0, -16]                       # boss aura (on object 0)
                elif o == 29:
                    # projectile (MapObject): actions 0-2 fly side, up, down; 3 spins
                    spin = ['arrow', 'arrow_up', 'arrow_right', 'arrow_down'][f % 4]
                    parts = [rows[['arrow', 'arrow_up', 'arrow_down', spin][min(a, 3)]], 0, -12]
                elif o <= 1 and 25 <= a <= 38:
                    parts = [rows['effect'], 0, -16 + bob * 2]           # skill effects (MapObject)
                elif o <= 1 and a == 39:
                    parts = [rows['dash'], 8 + f, -16]                   # dash overlay, behind
                elif o <= 1 and 40 <= a <= 41:
                    parts = [rows['dash_v'], 0, -16 + (f if a == 40 else -f)]
                else:
                    # body centred 17 px above the tile centre: y - 30 .. y - 4
                    parts = [rows[('body', o, a % FACINGS)], 0, -17 + bob]
                frames.append(parts)
            actions.append(frames)
        objects.append(actions)
    return objects


# ---------------------------------------------------------------------------------------------
# Maps
# ---------------------------------------------------------------------------------------------

def arrow_tile(m, i):
    x, y, kind = LAYOUT[m][i]
    return x >> 4, y >> 4, kind


def exit_rect(m, i):
    """Tiles around exit arrow i of map m, inside the wall ring: the script's C condition."""
    w, h = MAP_SIZES[m]
    tx, ty, _ = arrow_tile(m, i)
    return (max(1, tx - 1), max(1, ty - 1), min(w - 2, tx + 1), min(h - 2, ty + 1))


def spawn_at_arrow(m, i):
    """Where the player stands on arriving by arrow i: 3 tiles inside it, facing away from it."""
    tx, ty, kind = arrow_tile(m, i)
    return {0: (tx + 3, ty, 1), 1: (tx - 3, ty, 0), 2: (tx, ty + 3, 3), 3: (tx, ty - 3, 2)}[kind]


# The route: map -> (entry arrow or fixed spawn, forward arrow, next map).
NEW_GAME_SPAWN = (26, 18, 0)          # Game.loadLevel: spawnPlayer(1, 26, 18, 0) on map 0
ROUTE = {
    0: (None, 1, 1),
    1: (0, 1, 2),
    2: (0, 1, 3),
    3: (0, 2, 4),
    4: (0, 2, 5),
    5: (0, 1, 6),
    6: (0, 1, 7),
    7: (0, 1, 8),
    8: (0, 2, 9),
    9: ((10, 25, 2), 0, 10),
    10: (0, 1, 11),
    11: ((20, 4, 3), 0, 0),
}


def arrival_spawn(m):
    """The spawn a map change into map m uses."""
    if m == 0:
        return NEW_GAME_SPAWN
    entry = ROUTE[m][0]
    if isinstance(entry, tuple):
        return entry
    return spawn_at_arrow(m, entry)


# Fixed places for the units the script names (tile x, tile y) by marker.
FIXED_MARKERS = {
    0: {-18: (28, 16),                                  # script id 1: the intro speaker
        -19: (8, 8), -20: (13, 8), -21: (18, 8),          # ids 2-4: the three shopkeepers
        -4: (5, 22)},                                   # id 5: the gatekeeper by the west arrow
    1: {-20: (54, 11)},                                 # script id 1: the boss of map 1 (type 24)
    5: {-6: (34, 12)},                                  # script id 2: the camp officer
}
# Shop trigger tiles on map 0: the tile in front of (below) each shopkeeper.
SHOP_TILES = [(8, 9), (13, 9), (18, 9)]
BOSS_TALK_RECT = (46, 10, 49, 18)                       # map 1
CAMP_TALK_RECT = (31, 9, 39, 10)                        # map 5


def build_map(m):
    w, h = MAP_SIZES[m]
    rng = random.Random(7001 + m)
    base = [[GROUND for _ in range(w)] for _ in range(h)]
    over = [[0 for _ in range(w)] for _ in range(h)]
    for y in range(h):
        for x in range(w):
            if x in (0, w - 1) or y in (0, h - 1):
                base[y][x] = EDGE
                over[y][x] = WALL
            elif rng.random() < 0.18:
                base[y][x] = GROUND2
    # Paths from the arrival spawn to every arrow, and the cells kept clear.
    sx, sy, _ = arrival_spawn(m)
    keep = set()
    points = [(sx, sy)] + [arrow_tile(m, i)[:2] for i in range(len(LAYOUT[m]))]
    if m == 1:
        points.append(spawn_at_arrow(1, 0)[:2])
    if m == 0:
        points += [spawn_at_arrow(0, 1)[:2]] + SHOP_TILES
    for (px, py) in points[1:]:
        x, y = sx, sy
        while x != px:
            base[y][x] = PATH
            keep.add((x, y))
            x += 1 if px > x else -1
        while y != py:
            base[y][x] = PATH
            keep.add((x, y))
            y += 1 if py > y else -1
        base[y][x] = PATH
        keep.add((x, y))
    rects = [exit_rect(m, i) for i in range(len(LAYOUT[m]))]
    for (x1, y1, x2, y2) in rects:
        for y in range(y1 - 1, y2 + 2):
            for x in range(x1 - 1, x2 + 2):
                keep.add((x, y))
    for (px, py) in points:
        for y in range(py - 2, py + 3):
            for x in range(px - 2, px + 3):
                keep.add((x, y))
    # Units first, then rocks.
    markers = {}
    fixed = FIXED_MARKERS.get(m, {})
    for mk, (x, y) in fixed.items():
        assert over[y][x] == 0 and base[y][x] != PATH and (x, y) != (sx, sy), (m, mk)
        over[y][x] = mk
        markers[mk] = (x, y)
    types = TILE_TYPES[m]
    for k in range(len(types)):
        mk = -4 - k
        if mk in markers:
            continue
        enemy = types[k] - 1 >= 19
        for _ in range(5000):
            x, y = rng.randrange(2, w - 2), rng.randrange(2, h - 2)
            if over[y][x] != 0 or (x, y) in keep or base[y][x] == PATH:
                continue
            if enemy and max(abs(x - sx), abs(y - sy)) < 8:
                continue
            if any(over[yy][xx] < 0 for yy in range(y - 1, y + 2) for xx in range(x - 1, x + 2)):
                continue
            break
        else:
            raise RuntimeError('no room for marker %d on map %d' % (mk, m))
        over[y][x] = mk
        markers[mk] = (x, y)
    for y in range(1, h - 1):
        for x in range(1, w - 1):
            if over[y][x] == 0 and (x, y) not in keep and base[y][x] != PATH and rng.random() < 0.04:
                if not any(over[yy][xx] < 0 for yy in range(y - 1, y + 2) for xx in range(x - 1, x + 2)):
                    over[y][x] = ROCK
    # The player marker where the map is first entered (Game.setSpriteTile writes it there too).
    assert over[sy][sx] == 0
    over[sy][sx] = -1
    return base, over, markers


# ---------------------------------------------------------------------------------------------
# Script (res/script.bin)
#
# Syntax, as Game reads it: a line is conditions, '@', commands, '#', with nothing between lines.
# Conditions (each overwrites the result; '&' stops unless the last one passed):
#   Cxaabbccdd  player inside tiles aa,bb .. cc,dd (x is not read)
#   Effv        scriptFlags[ff] == v; flag ff counts how often global line ff has reached '#'
#   Lvii        unit with script id ii exists (v = 1: is gone)
#   Tnn         frame counter == nn
# Commands (one per frame unless joined by '&'):
#   Aiixxyyd place unit ii (0 player)   Ckiiv set facing/action   Dmaabbtt text tt, speakers aa bb
#   Fii camera focus (00 player)        Lii remove unit ii        Pnn wait nn frames
#   Rmmxxyyd go to map mm, tile xx,yy, facing d                   Snn fade (02 to dark, 03 back)
#   X1nn scene title mapNames[nn] during the fade
#   Ynn  screen nn: 00 equipment shop, 01 consumables shop, 02 premium list, 03 the gate
# Any other character makes the parser loop for ever, so validate_line below checks each line.
#
# Game.clearFlags makes scriptFlags 20 bytes, and '#' counts into scriptFlags[global line index]
# (lines of all lower maps before it): a line with global index 20 or more throws there. So all
# maps together hold 20 lines, global index in brackets. The lines as written:
#
#   map  0 [ 0] E000@F01&D0010000F00#                once: focus officer 1, his talk, focus back
#   map  0 [ 1] C008090809@Y00&A00080A2#             tile 8,9: equipment shop, player to 8,10
#   map  0 [ 2] C00D090D09@Y01&A000D0A2#             tile 13,9: consumables shop, player to 13,10
#   map  0 [ 3] C012091209@Y02&A00120A2#             tile 18,9: premium list, player to 18,10
#   map  0 [ 4] C001170319@Y03#                      west arrow 1,23..3,25: the gate
#   map  0 [ 5] C0143C163E@X101&S02R01050E1&S03#     south arrow: fade, title 1, map 1 at 5,14
#   map  1 [ 6] C02E0A3112&L001@D0000000&L01#        near boss (id 1) while there: talk, he leaves
#   map  1 [ 7] C03C0D3E0F@X102&S02R023A0F0&S03#     east arrow: map 2 at 58,15
#   map  1 [ 8] C0010D030F@X100&S02R00153A2&S03#     west arrow: map 0 at 21,58
#   map  2 [ 9] C02638283A@X103&S02R0309053&S03#     south arrow: map 3 at 9,5
#   map  3 [10] C010341236@X104&S02R0433053&S03#     south arrow: map 4 at 51,5
#   map  4 [11] C02539273B@X105&S02R0521053&S03#     south arrow: map 5 at 33,5
#   map  5 [12] C01F09270A&E0C0@D0020000#            once, in front of officer (id 2): his talk
#   map  5 [13] C025222724@X106&S02R060F081&S03#     east arrow: map 6 at 15,8
#   map  6 [14] C03C183E1A@X107&S02R0705091&S03#     east arrow: map 7 at 5,9
#   map  7 [15] C0022D042F@X108&S02R0808053&S03#     south arrow: map 8 at 8,5
#   map  8 [16] C01738193A@X109&S02R090A192&S03#     south arrow: map 9 at 10,25
#   map  9 [17] C007010903@X10A&S02R0A06181&S03#     north arrow: map 10 at 6,24
#   map 10 [18] C01D011F03@X10B&S02R0B14043&S03#     north arrow: map 11 at 20,4
#   map 11 [19] C0213B233D@X100&S02R001A120&S03#     south arrow: back to map 0 at 26,18
# ---------------------------------------------------------------------------------------------

SCRIPT_FLAG_COUNT = 20


def cond_rect(r):
    x1, y1, x2, y2 = r
    return 'C0' + h2(x1) + h2(y1) + h2(x2) + h2(y2)


def map_change(dest, spawn=None):
    """Fade to dark with the destination's title, change map at the darkest point, fade back."""
    x, y, d = spawn or arrival_spawn(dest)
    return 'X1' + h2(dest) + '&S02R' + h2(dest) + h2(x) + h2(y) + h1(d) + '&S03'


def shop_line(n):
    x, y = SHOP_TILES[n]
    return cond_rect((x, y, x, y)) + '@Y' + h2(n) + '&A00' + h2(x) + h2(y + 1) + h1(2) + '#'


def exit_line(m, arrow, dest):
    return cond_rect(exit_rect(m, arrow)) + '@' + map_change(dest) + '#'


def script_lines():
    s = {}
    # Map 0, the town (no fighting).
    s[0] = [
        # [0] once, on the first frame: focus the officer (id 1), his talk (text 0, two-row
        #     pages), focus back on the player.
        'E000@F01&D0010000F00#',
        # [1]-[3] on the tile in front of shopkeepers 2-4: Y00 equipment shop, Y01 consumables
        #     shop, Y02 premium list; the player is put back a tile (facing the shopkeeper), so
        #     the line does not fire again as soon as the screen closes.
        shop_line(0), shop_line(1), shop_line(2),
        # [4] walking into the west arrow: Y03, the gate (SMS dialog mode 0 unless bought; refused,
        #     the hero steps back out of the rect). Nothing lies beyond it yet (line budget).
        cond_rect(exit_rect(0, 0)) + '@Y03#',
        # [5] the south arrow: fade, title "map 1", to map 1 (enemies).
        exit_line(0, 1, 1),
    ]
    # Map 1: enemies and the boss (marker -20, script id 1).
    s[1] = [
        # [6] near the boss while he stands: his words (text 0), then he leaves for good.
        cond_rect(BOSS_TALK_RECT) + '&L001@D0000000&L01#',
        # [7] east arrow: on to map 2.   [8] west arrow: back to the town.
        exit_line(1, 1, 2),
        cond_rect(exit_rect(1, 0)) + '@' + map_change(0, spawn_at_arrow(0, 1)) + '#',
    ]
    # Maps 2-4: forward arrow only. [9] [10] [11]
    for m in (2, 3, 4):
        s[m] = [exit_line(m, ROUTE[m][1], ROUTE[m][2])]
    # Map 5, the camp (no fighting).
    s[5] = [
        # [12] once, in front of the officer (id 2): his talk (text 0).
        cond_rect(CAMP_TALK_RECT) + '&E0C0@D0020000#',
        # [13] east arrow: on to map 6.
        exit_line(5, 1, 6),
    ]
    # Maps 6-10: forward arrow only. [14]-[18]
    for m in (6, 7, 8, 9, 10):
        s[m] = [exit_line(m, ROUTE[m][1], ROUTE[m][2])]
    # Map 11: [19] the south arrow leads back to the town centre.
    s[11] = [exit_line(11, 0, 0)]
    return s


def validate_line(line):
    """Walks a line the way checkScriptCondition and executeScript consume it."""
    assert line.endswith('#') and line.count('#') == 1 and all(ord(ch) < 128 for ch in line)
    i = 0
    cond = {'&': 1, 'C': 10, 'E': 4, 'L': 4, 'T': 3}
    while line[i] != '@':
        n = cond[line[i]]
        if n > 1:
            int(line[i + (2 if line[i] == 'C' else 1):i + n], 16)
        i += n
    i += 1
    cmd = {'&': 1, 'A': 8, 'C': 5, 'D': 8, 'F': 3, 'L': 3, 'P': 3, 'R': 8, 'S': 3, 'X': 4, 'Y': 3}
    while line[i] != '#':
        ch = line[i]
        n = cmd[ch]
        if ch == 'D':
            assert line[i + 1] in '01EF'
        if n > 1:
            int(line[i + 1:i + n], 16)
        i += n
    assert i == len(line) - 1


# ---------------------------------------------------------------------------------------------
# Texts (res/mapdata.text.bin), in the game's own voice
# ---------------------------------------------------------------------------------------------

TEXTS = {
    0: [
        # 0: the intro (script line [0]); '*' ends a two-row page
        '将军，曹军已到长坂，主公的家眷在乱军中失散了！*我这就去寻找，你们守好营门。*'
        '城南出口通往前线，将军一路小心。',
        '兵器铺：上好的长枪宝剑，将军看看吧。',
        '铠甲铺：甲胄护身，刀枪难入。',
        '杂货铺：药材干粮，出门必备。',
        '玉器铺：佩玉戒指，各有妙用。',
        '听说曹军铁骑已过了新野。',
        '将军救救我们的家人吧！',
        '城外到处是曹兵，千万小心。',
        '我家的马跑丢了，唉。',
        '赵将军威名远扬，我们都信得过您。',
        '粮草还够支撑几天。',
        '南边的路已经被堵住了。',
        '百姓们都在往江陵逃。',
        '听说张翼德在长坂桥头。',
        '药要多带一些，路上用得着。',
        '这里暂时还安全。',
        '将军，城门随时为您打开。',
        '夜里风大，多穿点。',
        '我在这里卖了二十年的货了。',
        '祝将军旗开得胜！',
    ],
    1: [
        # 0: the boss (script line [6])
        '张颌：赵子龙，此路不通！*赵云：挡我者死！*张颌：今日暂且放你过去，后会有期。',
        '前面就是曹军大营。',
        '小心埋伏！',
        '杀！',
        '撤退！',
        '救命啊！',
    ],
    2: ['前方就是博望坡。', '小心伏兵。'],
    3: [''], 4: [''],
    5: [
        # 0: the camp officer (script line [12])
        '将军来得正好！主公在长坂坡西，*只是小主人还陷在曹营之中。*往东走就是长坂坡。',
        '军营里伤兵很多。', '弓箭还够用。', '我们在这里等将军的消息。', '马匹都喂饱了。',
        '昨夜曹兵来袭，被我们打退了。', '粮车就在后面。', '听说糜夫人受了伤。', '将军保重！',
        '前面的桥还没断。', '东边烟尘滚滚。', '今晚要加强巡逻。', '军中无戏言。',
        '主公一直在念叨将军。', '此去凶险，多加小心。',
    ],
    6: [''], 7: [''], 8: [''],
    9: ['前面就是虎卫营了。', '将军，小主人就在营中！'],
    10: [''],
    11: [],
}


def utf(s):
    b = s.encode('utf-8')           # no NUL and no supplementary characters: same as modified UTF-8
    assert b'\x00' not in b and all(ord(ch) < 0x10000 for ch in s)
    return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------------------------------------
# SMS data (res/l1), as SmsMenu uses it
#   smsTexts[mode] and sendCounts[mode] are sent by modes 0 gate, 1 buy saves, 2 revive,
#   3 premium list; messages[mode + offset]: 0 gate, 1 saves, 2 revive, 3..9 the seven premium rows
#   (InventoryScreen.initPremiumList: pill, horse, five golden items), 9 also the about page (mode 9).
# ---------------------------------------------------------------------------------------------

SMS_NUMBER = '10000000'              # dummy number; stored with every byte + 7 (SmsMenu.decode)
SMS_TEXTS = ['PAY0', 'PAY1', 'PAY2', 'PAY3']
SMS_COUNTS = [1, 1, 1, 1]
SMS_PAGES = [
    '开启完整游戏/r继续征战需要开启完整游戏，/r发送一条短信即可开启。/r每条1元（不含通信费）。/r按确定发送，按取消返回。',
    '购买存档次数/r发送一条短信可增加存档次数。/r每条1元（不含通信费）。/r按确定发送，按取消返回。',
    '原地复活/r赵云力竭倒下了！/r发送一条短信可原地复活，/r每条1元（不含通信费）。/r按确定发送，按取消退出。',
    '玄天丹/r服下后等级提升一级。/r每条1元（不含通信费）。/r按确定发送，按取消返回。',
    '白龙马/r千里良驹，骑乘后奔走如飞。/r每条1元（不含通信费）。/r按确定发送，按取消返回。',
    '黄金武器/r金光闪闪的神兵。/r每条1元（不含通信费）。/r按确定发送，按取消返回。',
    '黄金铠甲/r刀枪不入的宝甲。/r每条1元（不含通信费）。/r按确定发送，按取消返回。',
    '黄金战靴/r穿上后身轻如燕。/r每条1元（不含通信费）。/r按确定发送，按取消返回。',
    '黄金玉佩/r温润的宝玉，佩戴后内力大增。/r每条1元（不含通信费）。/r按确定发送，按取消返回。',
    # 9: mode 9, the about page; premium row 6 (黄金指环) reads the same entry (3 + 6)
    '关于/r单骑救主，动作角色扮演游戏。/r所有美术和音效均为占位素材。/r按取消返回。',
]
SMS_FLAG = False


# ---------------------------------------------------------------------------------------------
# UI images: sizes cover every region InventoryScreen cuts (spriteRects by image number, the
# cooldown cover of ui2 drawn at up to -161 px, shizi's 8x7 digit cells 0-9 and '-').
# ---------------------------------------------------------------------------------------------

UI_IMAGES = [
    ('ui2', 200, 24), ('uitukuai', 120, 120), ('daoju', 120, 104), ('sum', 112, 12),
    ('stone', 50, 13), ('ui111', 176, 27), ('ui2222', 105, 28), ('shizi', 88, 7),
    ('f1', 240, 146), ('f4', 240, 270),
]


def ui_image(name, w, h):
    if name == 'shizi':
        c = Canvas(w, h)
        for d, ch in enumerate('0123456789-'):
            c.text(d * 8 + 2, 1, ch, (255, 255, 255))
        return c
    rgb = {'f4': (35, 45, 70), 'f1': (50, 60, 90), 'ui111': (70, 60, 40),
           'ui2222': (70, 60, 40)}.get(name, (80, 80, 100))
    c = Canvas(w, h, rgb)
    c.frame(0, 0, w, h, (180, 160, 100))
    return c


# ---------------------------------------------------------------------------------------------
# Sound: silent placeholders
# ---------------------------------------------------------------------------------------------

def silent_wav(path):
    f = wave.open(path, 'wb')
    f.setnchannels(1)
    f.setsampwidth(2)
    f.setframerate(8000)
    f.writeframes(b"\x00\x00" * 800)
    f.close()


def silent_amr():
    # AMR-NB storage format: magic, then frames; 0x7C is a NO_DATA frame (20 ms of nothing).
    return b'#!AMR\n' + b'\x7c' * 25


def silent_midi():
    track = (b'\x00\xff\x51\x03\x07\xa1\x20'      # tempo 500000 us per quarter
             b'\x83\x00\xff\x2f\x00')             # end of track after 384 ticks
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---------------------------------------------------------------------------------------------
# Writing
# ---------------------------------------------------------------------------------------------

def write(rel, data):
    path = os.path.join(OUT, rel)
    d = os.path.dirname(path)
    if not os.path.isdir(d):
        os.makedirs(d)
    with open(path, 'wb') as f:
        f.write(data)


def pad_to(buf, n):
    assert len(buf) <= n, (len(buf), n)
    return buf + b'\x00' * (n - len(buf))


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def main():
    # ---- images and itemData rows ----
    unit_rows, units_img, enemies_img = build_unit_images()
    tile_rows, tiles_img = build_tile_image()
    images = {IMAGE_UNITS: units_img, IMAGE_ENEMIES: enemies_img, IMAGE_TILES: tiles_img}
    spg = b''
    for i in range(len(IMAGE_OFFSETS) - 1):
        size = IMAGE_OFFSETS[i + 1] - IMAGE_OFFSETS[i]
        img = images.get(i)
        if img is None:
            img = plain_image(i, 16 if size < 300 else 32, 16 if size < 300 else 32)
        spg += img.png(size)
        assert len(spg) == IMAGE_OFFSETS[i + 1]
    for row in ITEM_DATA:
        img = images[row[0]]
        assert row[1] + row[3] <= img.w and row[2] + row[4] <= img.h, row
    write('res/mapdata.spg', spg)

    # ---- mapdata.item.bin ----
    objects = build_map_objects(unit_rows)
    item = struct.pack('>h', len(ITEM_DATA))
    for row in ITEM_DATA:
        item += struct.pack('>h', len(row)) + shorts(row)
    item += struct.pack('>h', len(objects))
    for actions in objects:
        item += struct.pack('>h', len(actions))
        for frames in actions:
            item += struct.pack('>h', len(frames))
            for parts in frames:
                item += struct.pack('>h', len(parts)) + shorts(parts)
    for m in range(12):
        start, limit = SPRITE_IDS[2 * m + 1], SPRITE_IDS[2 * m + 2]
        item = pad_to(item, start)
        # itemIds: pairs, base value v draws itemIds[(v - 1) * 2]; the pair's second is 0.
        ids = []
        for k in (0, 1, 2, 3):                   # GROUND, GROUND2, PATH, EDGE
            ids += [tile_rows[(m, k)], 0]
        block = struct.pack('>h', len(ids)) + shorts(ids)
        # item groups: overlay value v draws group v - 1, entry 0 = (itemData row, dx, dy) triples
        groups = [[[tile_rows[(m, 4)], 0, 0]], [[tile_rows[(m, 5)], 0, 0]]]   # WALL, ROCK
        block += struct.pack('>h', len(groups))
        for g in groups:
            block += struct.pack('>h', len(g))
            for entry in g:
                block += struct.pack('>h', len(entry)) + shorts(entry)
        assert start + len(block) <= limit
        item += block
    item = pad_to(item, SPRITE_IDS[-1])
    write('res/mapdata.item.bin', item)

    # ---- mapdata.map ----
    maps = [build_map(m) for m in range(12)]
    data = bytes([12]) + b''.join(bytes([w, h]) for (w, h) in MAP_SIZES)
    for base, over, _ in maps:
        data += b''.join(bytes(v & 0xff for v in row) for row in base)
        data += b''.join(bytes(v & 0xff for v in row) for row in over)
    write('res/mapdata.map', data)

    # ---- script.bin ----
    lines = script_lines()
    total = sum(len(lines[m]) for m in range(12))
    assert total <= SCRIPT_FLAG_COUNT, total
    header = []
    body = b''
    for m in range(12):
        header += [len(body), len(lines[m])]
        for line in lines[m]:
            validate_line(line)
            body += line.encode('ascii')
    write('res/script.bin', struct.pack('>h', len(header)) + b''.join(struct.pack('>i', v) for v in header) + body)

    # ---- mapdata.text.bin ----
    text = b''
    for m in range(12):
        count = TEXT_OFFSETS[2 * m]
        start = 0 if m == 0 else TEXT_OFFSETS[2 * m - 1]
        assert len(TEXTS[m]) == count, m
        if count == 0:
            continue
        text = pad_to(text, start)
        for s in TEXTS[m]:
            text += utf(s)
        nxt = [TEXT_OFFSETS[2 * k - 1] for k in range(m + 1, 12) if TEXT_OFFSETS[2 * k] > 0]
        assert not nxt or len(text) <= nxt[0], (m, len(text))
    write('res/mapdata.text.bin', text)

    # ---- l1 ----
    number = bytes((b + 7) & 0xff for b in SMS_NUMBER.encode('ascii'))
    l1 = struct.pack('>H', len(number)) + number
    l1 += struct.pack('>i', len(SMS_TEXTS)) + b''.join(utf(s) for s in SMS_TEXTS)
    l1 += struct.pack('>i', len(SMS_COUNTS)) + b''.join(struct.pack('>i', n) for n in SMS_COUNTS)
    l1 += struct.pack('>i', len(SMS_PAGES)) + b''.join(utf(s) for s in SMS_PAGES)
    l1 += struct.pack('>?', SMS_FLAG)
    write('res/l1', l1)

    # ---- logo, title, UI ----
    logo = Canvas(160, 80, (20, 20, 20))
    logo.frame(0, 0, 160, 80, (200, 170, 80))
    logo.fill(20, 30, 120, 20, (200, 170, 80))
    write('res/miglogo.png', logo.png())
    title = Canvas(240, 320, (60, 30, 30))
    title.fill(0, 200, 240, 120, (90, 60, 40))
    title.fill(100, 60, 40, 120, (200, 200, 210))
    title.frame(0, 0, 240, 320, (200, 170, 80))
    write('res/fenmian.png', title.png())
    for name, w, h in UI_IMAGES:
        write('UIres/%s.png' % name, ui_image(name, w, h).png())

    # ---- music ----
    d = os.path.join(OUT, 'music')
    if not os.path.isdir(d):
        os.makedirs(d)
    silent_wav(os.path.join(d, 'walk.wav'))
    for name in ('beAttacked', 'maRun', 'shout', 'attack'):
        write('music/%s.amr' % name, silent_amr())
    write('music/bg.mid', silent_midi())

    # ---- summary ----
    print('itemData rows %d, objects %d, item section %d bytes (map 0 block at %d)'
          % (len(ITEM_DATA), len(objects), item_section_size(objects), SPRITE_IDS[1]))
    for m, (base, over, markers) in enumerate(maps):
        enemies = sorted(k for k in markers if TILE_TYPES[m][-k - 4] - 1 >= 19)
        print('map %2d %3dx%-3d spawn %s markers %d (enemies %d) lines %d'
              % (m, MAP_SIZES[m][0], MAP_SIZES[m][1], arrival_spawn(m), len(markers),
                 len(enemies), len(lines[m])))


def item_section_size(objects):
    n = 2 + sum(2 + 2 * len(r) for r in ITEM_DATA) + 2
    for actions in objects:
        n += 2
        for frames in actions:
            n += 2 + sum(2 + 2 * len(p) for p in frames)
    return n


if __name__ == '__main__':
    main()
