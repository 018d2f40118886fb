#!/usr/bin/env python3
"""Writes the game's jar resources into src/main/resources: /db, /en, /fnt, /outfits, /images,
/levels, /logo.png and /logo.png2, in the formats their loaders in Main read. Run it after
changing anything here: python3 data/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def u16(v): return struct.pack('>H', v)

# ---------------------------------------------------------------------------------------------
# /db: integer tables. Header of 3 bytes, table count, then per table: column count, the byte
# width of each column, the row count, and the rows.
def table(widths, rows):
    out = bytes([len(widths) & 0xff]) + bytes(w & 0xff for w in widths) + u16(len(rows))
    for r in rows:
        assert len(r) == len(widths), r
        for w, v in zip(widths, r):
            if w:
                out += (v & ((1 << (8 * w)) - 1)).to_bytes(w, 'big')
    return out

# Screens (table 0): once-per-visit action, worker, timeout, repaint each frame, kind (1 pager,
# 2 list), enter action, per-frame action, leave action, pager slot, text (n: string 43 + n).
SCREENS = {
    39: dict(timeout=1, enter=6),                       # boot: game init
    37: dict(worker=1, repaint=1),                      # logos; the loader runs meanwhile
    18: dict(repaint=1, enter=8, frame=28),             # reading the saved game
    3: dict(repaint=1, enter=10, frame=31),             # loading images and strings
    6: dict(enter=22),                                  # main menu; 80 ms frames
    7: dict(kind=2),                                    # help topics
    9: dict(kind=1, slot=2),                            # help page
    10: dict(kind=2),                                   # help topics, in game
    12: dict(kind=1, slot=2),                           # help page, in game
    14: dict(kind=1, slot=3),                           # about
    15: {},                                             # options
    16: dict(kind=1, slot=3),                           # credits
    17: {},                                             # new game? (alert)
    19: {},                                             # exit? (alert)
    20: dict(repaint=1, enter=8, frame=33),             # saving
    25: dict(repaint=1, once=23, enter=5, frame=30, leave=22),  # level loading, 10 ms frames
    27: dict(timeout=1, enter=21),                      # next level
    29: dict(repaint=1, frame=26),                      # playing
    32: {},                                             # quit to menu? (during play)
    33: {},                                             # in-game menu
    34: dict(kind=1, slot=0, leave=24),                 # in-game message
    35: {},                                             # game completed
    36: {},                                             # level failed
    40: dict(kind=2),                                   # level list
    41: dict(timeout=2000),                             # goodbye
}
def screen_rows():
    rows = []
    for s in range(44):
        d = SCREENS.get(s, {})
        rows.append([d.get('once', 0), d.get('worker', 0), d.get('timeout', 0), d.get('repaint', 0),
                     d.get('kind', 0), d.get('enter', 0), d.get('frame', 0), d.get('leave', 0),
                     d.get('slot', 0), d.get('text', 0)])
    return rows

# Commands: soft-key slot (0 left, 5 left fallback and FIRE, 1 right, 3 right fallback, 2 menu
# list, 4 never shown) and label (string 14 + command).
COMMANDS = {
    0: (5, 'OK'), 1: (0, 'Yes'), 2: (1, 'No'), 3: (1, 'Back'), 6: (5, 'Select'), 7: (1, 'Back'),
    9: (2, 'New game'), 10: (1, 'Menu'), 12: (5, 'More'), 13: (0, 'Switch'), 14: (5, 'Play'),
    15: (0, 'Yes'), 16: (1, 'No'), 17: (3, 'Cancel'), 18: (2, 'Resume'), 19: (2, 'Restart'),
    20: (2, 'Continue'), 22: (2, 'Help'), 23: (2, 'Main menu'), 24: (2, 'About'),
    26: (2, 'Options'), 28: (2, 'Sound on/off'), 29: (2, 'Music on/off'),
}
# Conditional commands 44...: rows of (command, condition, effect); the first row whose condition
# holds runs. Conditions: 1 saved game, 2 sound on, 3 music on, negated when negative, 0 always.
CONDITIONAL = {
    44: [(-3, 2, 41), (-3, 0, 40)],                     # sound off when on, else on
    45: [(-3, 3, 43), (-3, 0, 42)],                     # music likewise
    46: [(17, 1, 0), (20, 0, 17)],                      # new game: ask first if a game is saved
}
# Events: (screen, command, target, action, condition). Targets: -4 back, -3 stay, -2 the
# highlighted menu item, -1 quit, 1..43 a screen, 44.. a conditional command.
EVENTS = [
    (39, 31, 37, 0, 0),
    (37, 33, 18, 0, 0),
    (18, 38, 3, 0, 0),
    (3, 38, 6, 0, 0),
    (6, 3, 19, 0, 0), (6, -8, -2, 0, 0), (6, 9, 46, 0, 0), (6, 20, 40, 0, 1), (6, 22, 7, 0, 0),
    (6, 24, 14, 0, 0), (6, 26, 15, 0, 0),
    (19, 1, 41, 0, 0), (19, 2, -4, 0, 0), (19, 17, -4, 0, 0),
    (41, 31, -1, 0, 0),
    (17, 1, 20, 17, 0), (17, 2, -4, 0, 0), (17, 17, -4, 0, 0),
    (7, 6, 9, 0, 0), (7, 3, -4, 0, 0),
    (9, 7, -4, 0, 0), (9, 17, -4, 0, 0),
    (14, 7, -4, 0, 0), (14, 17, -4, 0, 0),
    (16, 7, -4, 0, 0), (16, 17, -4, 0, 0),
    (15, 3, -4, 0, 0), (15, 6, -2, 0, 0), (15, 28, 44, 0, 0), (15, 29, 45, 0, 0),
    (40, 14, 25, 15, 0), (40, 7, -4, 0, 0),
    (20, 38, 25, 0, 0),
    (25, 38, 29, 24, 0),
    (29, 10, 33, 16, 0), (29, 13, -3, 1, 0), (29, 37, 34, 16, 0), (29, 36, 36, 16, 0),
    (29, 35, 35, 16, 0), (29, 39, 27, 14, 0),
    (27, 31, 20, 15, 0),
    (34, 0, -4, 2, 0),
    (33, 3, 29, 19, 0), (33, 6, -2, 0, 0), (33, 18, 29, 19, 0), (33, 19, -3, 18, 0), (33, 39, 25, 0, 0),
    (33, 22, 10, 0, 0), (33, 23, 32, 0, 0),
    (10, 6, 12, 0, 0), (10, 3, -4, 0, 0),
    (12, 7, -4, 0, 0), (12, 17, -4, 0, 0),
    (32, 15, 6, 14, 0), (32, 16, -4, 0, 0),
    (36, 1, -3, 18, 0), (36, 17, -3, 18, 0), (36, 39, 25, 0, 0), (36, 2, 6, 14, 0),
    (35, 1, 40, 14, 0), (35, 2, 6, 14, 0), (35, 17, 6, 14, 0),
]

# Terrain (table 8): height level, extra height in percent of a level, colour (0..6) and the
# frame of outfit 36 per drawing layer (-1: plain colour).
LEVELS = {}
for c in range(89):
    LEVELS[c] = 0
for c, l in {4: 1, 5: 2, 7: 1, 8: 2, 9: 1, 10: 2, 11: 1, 12: 2, 14: 1, 15: 2, 16: 1, 17: 2, 18: 2,
             19: 2, 21: 1, 22: 2, 24: 1, 25: 2, 28: 1, 29: 2, 30: 1, 31: 2, 33: 1, 34: 2, 36: 1,
             37: 2, 26: 1, 27: 2, 39: 1, 41: 1, 43: 1, 45: 1, 48: 1, 49: 1, 50: 2, 51: 2, 54: 1, 55: 2, 56: 2, 57: 2, 64: 1,
             65: 2, 67: 1, 68: 2, 71: 1, 72: 1, 73: 2, 74: 2, 85: 2, 86: 2}.items():
    LEVELS[c] = l
COLOURS = {0: 0, 6: 4, 26: 5, 27: 5, 38: 6, 39: 6, 40: 6, 41: 6, 42: 6, 43: 6, 44: 6, 45: 6}
def tile_rows():
    rows = []
    for c in range(89):
        colour = COLOURS.get(c, 2 if 46 <= c <= 51 else 4 if 69 <= c <= 74 else 3)
        rows.append([LEVELS[c], 0, colour, -1, -1, -1])
    return rows

# Unit kinds (table 9): width and height (16 = one tile), speed, first command, animation ms.
UNITS = [
    [11, 11, 150, 1, 150],     # 0: the engineer, who works switches
    [11, 11, 150, 1, 150],     # 1: the leader, who pushes blocks
    [11, 11, 150, 1, 150],     # 2: the gunner
    [12, 12, 100, 43, 200],    # 3: enemy guard, patrolling
    [12, 12, 100, 0, 200],
    [8, 8, 100, 0, 200],
    [16, 16, 100, 0, 200],     # 6: sliding door
    [16, 16, 100, 0, 200],     # 7: lift platform
    [12, 12, 100, 0, 200],
]
# Map-object kinds (table 10): lifetime in game ms (0: none).
EFFECTS = [600, 1500, 3000, 400, 600, 250, 250, 500, 500, 500,
           500, 200, 200, 200, 200, 700, 9000, 9000, 500, 500]

def build_db():
    tables = [
        table([1, 1, 2, 1, 1, 1, 1, 1, 1, 1], screen_rows()),
        table([1], [[COMMANDS.get(c, (4, ''))[0]] for c in range(30)]),
    ]
    t2, t3 = [], []
    for cmd in sorted(CONDITIONAL):
        assert cmd == 44 + len(t2)
        t2.append([len(t3)])
        t3 += [list(r) for r in CONDITIONAL[cmd]]
    tables += [table([1], t2), table([1, 1, 1], t3), table([1, 1, 1, 1, 1], [list(e) for e in EVENTS]),
               table([1], [[-1]] * 67), table([1], [[-1]] * 68), table([], []),
               table([1] * 6, tile_rows()), table([1, 1, 2, 1, 2], UNITS), table([2], [[v] for v in EFFECTS])]
    data = b'\0\0\0' + bytes([len(tables)]) + b''.join(tables)
    assert len(data) <= 3929, len(data)
    return data

# ---------------------------------------------------------------------------------------------
# /en: the strings, each an id and a writeUTF record.
STRINGS = {
    0: '', 1: '',
    2: 'Credits',
    3: 'Saving',
    4: 'Quit to the menu?',
    5: 'Choose a level',
    6: 'Loading',
    7: 'Exit the game?',
    8: 'Level failed. Again?',
    9: 'All done! Again?',
    10: 'Start a new game?',
    11: 'Controls', 12: 'The team', 13: 'Puzzles',
    44: 'Arrows or 2, 4, 6, 8 walk. Fire, 5 or * acts: push a block, work a switch or shoot.{p}|'
        'The left soft key switches to the next member of the team, the right one opens the menu.',
    45: 'Max pushes blocks. Pip works the door and lift switches. Vera shoots, and guards the '
        'others while you lead someone else.{p}|{h}Health|Hits and grabs cost health. At zero, '
        'or when one of you falls, the level is lost.',
    46: 'Stand on every plate to raise the bridges. A block slides until something stops it, and '
        'can hold a plate down or fill a hole. Shoot pillars and nests. Then reach the exit.',
    47: 'Made with care by the team.',
    48: 'Version {0}',
    49: 'Pip joins you!', 50: 'Max joins you!', 51: 'Vera joins you!',
    52: 'A map: the exit is near.', 53: '',
    54: 'A note: blocks fill holes.', 55: 'A note: plates raise bridges.',
    56: 'A note: doors crush.', 57: 'A note: lifts carry you up.',
    58: 'A note: guards hear shots.', 59: 'A note: shoot the nests.',
    60: 'A note: pillars break.', 61: 'A note: keep together.',
    62: 'Walk with the arrows and reach the exit marker.',
    63: 'You made it through every level!',
    64: 'Nobody else to switch to.',
    65: 'OK',
    66: 'Level {0}',
}
def build_en():
    for c, (slot, label) in COMMANDS.items():
        STRINGS[14 + c] = label
    out = b''
    n = 0
    for i in range(67):
        s = STRINGS.get(i, '')
        enc = s.encode('utf-8')
        rec = u16(len(enc)) + enc
        out += u16(i) + u16(len(rec)) + rec
        n += 1
    return b'\0\0\0' + u16(n) + out

# /fnt: no bitmaps, three system font styles: type 0, face|style|size, RGB, spacing, y shift.
def build_fnt():
    styles = [bytes([0, 8, 255, 255, 255, 0, 0]),    # 0: small, lists and soft keys
              bytes([0, 8, 255, 255, 255, 0, 0]),    # 1: small, text pages
              bytes([0, 9, 255, 221, 119, 0, 0])]    # 2: small bold, headings
    return b'\0\0\0' + bytes([0, 3]) + b''.join(u16(len(s)) + s for s in styles)

# ---------------------------------------------------------------------------------------------
# /outfits and /images: every outfit the game draws gets flat placeholder images, one colour
# each. Outfit 15 has no images: drawing it draws the current map object instead.
# id: (anchor, dx, dy, [(w, h, rgb), ...])
TL, CENTRE, BOTTOM = 20, 3, 33
OUTFITS = {
    0: (CENTRE, 0, 0, [(5, 5, 0xffff00)]),            # marker over the selected character
    16: (17, 0, 1, [(6, 6, 0x00ffff), (6, 6, 0xff00ff)]),  # door and lift switch
    17: (CENTRE, 0, 0, [(4, 6, 0xffffff), (4, 6, 0xff4040)]),  # ? and ! over units
    18: (CENTRE, 0, 0, [(5, 5, 0x40ff40), (5, 5, 0x208020)]),  # push hint
    20: (CENTRE, 0, 0, [(7, 7, 0xff3030)]),           # health icon
    21: (CENTRE, 0, 0, [(8, 8, 0xc0a000), (8, 8, 0x606000)]),  # plate up / down
    23: (BOTTOM, 0, 0, [(12, 12, 0x808080)]),         # lift
    24: (BOTTOM, 0, 0, [(12, 12, 0xa0a0a0)]),
    25: (BOTTOM, 0, 6, [(6, 24, 0x8b4513)]),          # door panel
    26: (BOTTOM, 0, 5, [(8, 5, 0x303060)]),           # legs
    27: (BOTTOM, 0, 0, [(8, 8, 0xe03030)]),           # guard
    28: (CENTRE, 0, 0, [(3, 3, 0xffffff)]),
    29: (CENTRE, 0, 0, [(2, 2, 0xffff80)]),           # sparks
    30: (BOTTOM, 0, 5, [(8, 5, 0x606030)]),
    31: (BOTTOM, 0, 0, [(8, 8, 0xf0c000)]),           # gunner
    32: (BOTTOM, 0, 0, [(8, 8, 0x4080ff)]),           # leader
    33: (BOTTOM, 0, 5, [(8, 11, 0x40c040)]),          # engineer
    34: (BOTTOM, 0, 5, [(10, 10, 0xc0c0c0)]),
    35: (BOTTOM, 0, -3, [(10, 2, 0x202020)]),         # gun
    36: (TL, 5, 5, [(2, 2, 0x000000)]),               # tile detail dot
    38: (CENTRE, 0, 0, [(6, 6, 0x9040c0)]),
    39: (TL, 0, 0, [(6, 6, 0x506070)]),               # ground, level 0
    40: (TL, 0, 0, [(6, 6, 0x6d88a4)]),               # ground, level 1
    41: (TL, 0, 0, [(6, 6, 0x90aac4)]),               # ground, level 2
    42: (TL, 0, 0, [(6, 6, 0xa05050)]),               # barriers
    43: (TL, 0, 0, [(6, 6, 0x101010)]),               # holes
    44: (TL, 0, 0, [(6, 6, 0x404048)]),               # walls
    45: (TL, 0, 0, [(6, 6, 0x505058)]),
    46: (TL, 0, 0, [(6, 6, 0x606068)]),
    47: (TL, 0, 0, [(6, 6, 0xa07040)]),               # blocks
    48: (TL, 0, 0, [(6, 6, 0xb08050)]),
    49: (TL, 0, 0, [(6, 6, 0xc09060)]),
    50: (TL, 0, 0, [(6, 6, 0x8a6a40)]),
    51: (TL, 0, 0, [(6, 6, 0x9a7a50)]),
    52: (TL, 0, 0, [(6, 6, 0xaa8a60)]),
    53: (TL, 0, 0, [(6, 6, 0xc0c0a0)]),               # pillars
    54: (TL, 2, 2, [(2, 2, 0x302010)]),
    55: (TL, 0, 0, [(6, 6, 0x806030)]),               # bridges
    56: (TL, 0, 0, [(6, 6, 0x907040)]),
    57: (CENTRE, 0, 0, [(8, 8, 0x00ff80)]),           # exit
    63: (CENTRE, 0, 0, [(48, 14, 0x3060c0)]),         # title logo
}
def build_outfits_images():
    palettes, pindex, images = [], {}, []
    out = b''
    entries = []
    for oid in range(68):
        if oid in OUTFITS:
            anchor, dx, dy, imgs = OUTFITS[oid]
            ids = []
            for (w, h, rgb) in imgs:
                if rgb not in pindex:
                    pindex[rgb] = len(palettes)
                    palettes.append(rgb)
                ids.append(len(images))
                images.append((w, h, pindex[rgb]))
            header = bytes([anchor, 1, dx & 0xff, dy & 0xff, 0, 0, 0])
        else:
            ids, header = [], bytes(7)
        entries.append(u16(oid) + u16(len(header)) + header + u16(len(ids)) + b''.join(u16(i) for i in ids))
    out = b'\0\0\0' + u16(len(entries)) + b''.join(entries)
    # palettes: entry 0 is transparent, entry 1 the colour
    out += u16(len(palettes))
    for rgb in palettes:
        out += u16(2) + bytes([0, 0, 0, rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff])
    out += u16(len(images))
    blocks = b'\0' * 5
    for i, (w, h, p) in enumerate(images):
        out += u16(p) + bytes([0]) + u16(i)      # palette, no transform, own group
        blocks += bytes([2]) + u16(w) + u16(h) + bytes([1]) * (w * h)
    return out, blocks

# ---------------------------------------------------------------------------------------------
# Blank placeholder logos.
def png(w, h, rgb):
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes([rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff]) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

# ---------------------------------------------------------------------------------------------
# /levels: entry 0, then one entry per level: width, height, two unused bytes, the number of
# pushable blocks, the terrain layer and the object layer, row by row.
from levels import LEVELS_DATA, level_entry

def build_levels():
    entries = [b'\0'] + [level_entry(l) for l in LEVELS_DATA]
    assert len(entries) == 19, len(entries)
    out = b''
    for e in entries:
        assert 0 < len(e) <= 3929
        out += u16(len(e)) + e
    return out + u16(0)

def main():
    os.makedirs(OUT, exist_ok=True)
    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    write('db', build_db())
    write('en', build_en())
    write('fnt', build_fnt())
    outfits, images = build_outfits_images()
    write('outfits', outfits)
    write('images', images)
    write('levels', build_levels())
    write('logo.png', png(64, 32, 0x203050))
    write('logo.png2', png(64, 32, 0x502030))

if __name__ == '__main__':
    main()
