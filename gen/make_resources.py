#!/usr/bin/env python3
"""Writes the binary resources of issue 4 into ../resources/ in the plainest form that the
loaders of AppTHQsusi read. Run: python3 gen/make_resources.py"""
import os, struct
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
os.makedirs(OUT, exist_ok=True)

def put(name, data):
    open(os.path.join(OUT, name), 'wb').write(data)

def u8(v): return struct.pack('>B', v & 0xff)
def u16(v): return struct.pack('>H', v & 0xffff)
def i32(v): return struct.pack('>i', v)
def utf(s):  # DataOutputStream.writeUTF of ASCII text
    b = s.encode('ascii')
    return u16(len(b)) + b

# /outfits (loadOutfits): 3 lead bytes; image records; sprite records; palettes.
# One blank 8 x 8 picture (mode 0, pixel run 0) that all 171 sprites show whole.
SPRITES = 171
d = b'\0\0\0' + u16(1) + u8(0) + u16(0)
d += u16(SPRITES) + u8(0)
for n in range(SPRITES):
    # header: palette 0 (bytes 0-1), anchor 0, 1 tick per frame, offsets 0, size 0 x 0, kind 0
    header = u16(0) + u8(0) + u8(1) + u16(0) + u16(0) + u16(0) + u16(0) + u8(0)
    d += header + u16(0) + u16(1) + u16(0)          # no frame steps, one sub: picture 0
d += u16(1) + u16(1) + b'\0\0\0' + u16(0)          # palette 0: one colour, no alpha table
put('outfits', d)

# /images (loadNextImage): 5 lead bytes, then width, height and one palette index per pixel.
# Index 0 is transparent, so the picture is blank.
put('images', b'\0' * 5 + u16(8) + u16(8) + b'\0' * 64)

# /fnt (loadFonts): no glyph ranges; six system font descriptors of 14 bytes
# (type 0, face/style/size bits, colour, spacing, y offset, the rest 0).
d = b'\0\0\0' + u8(0) + u8(6)
for f in range(6):
    # white text, font 0 (the selected entry) yellow so a selection can be seen, font 2 (the labels
    # on the light soft key and card panels) black; one pixel of
    # spacing, which keeps measured widths at or above the host fonts' per-character widths
    colour = (255, 255, 0) if f == 0 else (0, 0, 0) if f == 2 else (255, 255, 255)
    desc = bytes((0, 0x08 if f == 1 else 0) + colour + (1, 0)) + b'\0' * 7
    d += b'\0\0' + u16(len(desc)) + desc
put('fnt', d)

# /susi + suffix (readStringIndex, loadNextString): 3 lead bytes, count, then per string its id,
# the record length and the writeUTF bytes. Texts are placeholders: the id, after the language,
# then the "{n}" markers that the code fills in (substituteMarkers) for that id, parted by commas:
# findLineBreak breaks no line at a space between two digits.
MARKERS = {89: [0], 103: [0, 1], 112: [0], 113: [0], 168: [0, 1], 203: [0, 1], 204: [0, 1],
           241: list(range(10)), 242: [1, 2, 3], 260: [0, 1], 261: [0, 1]}
for i in (153, 154, 157, 158, 159, 167, 251, 252, 253, 273, 345, 507, 508) + tuple(range(181, 189)) \
        + tuple(range(263, 267)):
    MARKERS[i] = [0]

def table(prefix):
    d = b'\0\0\0' + u16(514)
    for i in range(514):
        rec = utf(prefix + str(i) + ','.join(' {%d}' % m for m in MARKERS.get(i, [])))
        d += u16(i) + u16(len(rec)) + rec
    return d
put('susi', table(''))
for code in ('en', 'de', 'es', 'fr', 'it'):
    put('susi_' + code, table(code + ' '))

# /$check (runTextCheck): no string is checked, only the -1 end mark.
put('$check', struct.pack('>h', -1))

# /recipedata: 16 ints per recipe, the last 3 records past cardCount included.
# type, name id, text id, effect A (-1 none), value A, effect B, value B, 7 required counts,
# points, rank. The type is 0 to 2: it indexes Palette's and ColorPalettes' three colours, and
# startGame gives one unit to each of the three kinds. The cards get 0, 1, 2, 0 and the tutorial
# units 0, 1, 2.
recipes = []
for n in range(7):
    req = [0] * 7
    req[n % 7] = 3
    req[(n + 2) % 7] = 2
    # the cards are named 120, 121, 130 and 140, the ones won booths grant (handleAction) and
    # applyRecipe knows; the 3 past cardCount are the tutorials' units (startGame finds them by
    # name 150 to 152); the last one's effect is the 3 x 3 blast (17) that tutorial 5 has the
    # player aim
    recipes.append([n % 4 % 3, (120, 121, 130, 140)[n] if n < 4 else 146 + n, 117 + n, 17 if n == 6 else -1, 0,
                    -1, 0] + req + [10 * (n + 1), n % 3])
put('recipedata', b''.join(i32(v) for r in recipes for v in r))

# /demondata: byte 1 the count, then per entry (an opponent, an item) three stats (1-based text
# numbers), rank (the opponent's level, from 1), element, penalty (setPenalty; the battle list
# shows it doubled), the opponent + 1 whose won booth unlocks the item (entry n: opponent n, whose
# booth is n - 1), and the item's limit (the won result's count line).
# The element is 0 to 2, the item list's three categories, and rises with the entry: the battle
# list takes entry = item + the count of entries with lower elements.
# Eight entries, one for each training level too (getItemCost(level) reads challengeLevels).
DEMONS = 8
d = b'\0' + u8(DEMONS)
for n in range(DEMONS):
    d += bytes([1 + n % 3, 0, 0, 1 + n % 3, n * 3 // DEMONS, 10 * (n + 1), n + 1, 3 + n % 3])
put('demondata', d)

# /metaobjectdata: key and value int pairs.
put('metaobjectdata', i32(0) + i32(0))

# Files of records: each record led by its length, a length of 0 ends the file.
def records(recs):
    return b''.join(u16(len(r)) + r for r in recs) + u16(0)

# /tutorialdata: per tutorial chapter (record = chapter - 1), 49-byte boards (row * 7 + column,
# 0 no tile: loadLevel leaves type 8 there). Each board holds the moves its steps wait for, and
# none is left once they are made (the steps go on when no move is left). Chapter 1 has 6
# boards, all that boardLayouts holds.
def board(rows):
    return bytes(0 if v == '.' else int(v) for v in ''.join(rows.split()))
TUTORIAL = [
    # 1: the tile at (3, 5) pushed down; a push right; two pushes clear the board; one push
    # matching two lines at once; a push left; a push down
    [".......  .......  .......  .......  .......  ...1...  ..1.1..",
     ".......  .......  ......2  ..2....  ......2  .......  .......",
     ".......  .3...4.  .......  .......  .......  .......  3.3.4.4",
     ".......  .......  .......  .......  .4....3  .4....3  3.4....",
     ".......  .......  4......  ....4..  4......  .......  .......",
     ".......  .......  ...5...  .......  .......  .......  ..5.5.."],
    # 2: a push down, then a push down that matches type 5
    [".......  .......  .......  .......  .......  ...2...  ..2.2..",
     ".......  .......  ...5...  .......  .......  .......  ..5.5.."],
    # 3: a push right
    [".......  .......  ......3  ..3....  ......3  .......  ......."],
    # 4: two moves: the player makes one, the opponent the other
    ["22.....  .......  .......  ..2....  ......1  ...1...  ......1"],
    # 5: a push right (type 7) and a push down (type 2) fill unit 152, whose blast the player
    # aims; the tile left at (0, 3) is what the blast must take on board 1
    ["......7  .....7.  ......7  1..2...  .......  .......  ..2.2..",
     ".......  .......  .......  2......  .......  .......  ......."],
]
put('tutorialdata', records([b''.join(board(b) for b in chapter) for chapter in TUTORIAL]))

# /challengedata: record 0 holds the challenges, 4 bytes each: kind, goal, level (getItemCost pays
# 50 per level), reward, one per training level and item (challengeGoals[challengeIndex]); record
# n (1 to 8) is training level n's board, 49 bytes as the tutorial's (startGame copies them from
# dataBlob). Level n's three tiles of one type lie in column 6 but for the middle one, which a
# push right brings there.
LEVELS = 8
def training(n):
    top, kind = (n - 1) % 5, (n - 1) % 7 + 1
    cells = bytearray(49)
    cells[top * 7 + 6] = cells[(top + 2) * 7 + 6] = cells[(top + 1) * 7 + 2] = kind
    return bytes(cells)
put('challengedata', records([b''.join(bytes([0, 10 * (n + 1), n + 1, n + 2]) for n in range(LEVELS))]
                             + [training(n) for n in range(1, LEVELS + 1)]))

# /metaleveldata: per level theme, weather, music, five RGB colours, goal, spawn count, the four
# spawn columns, then the blocker, bonus and hazard lists, each led by its count.
def level(theme, weather, goal):
    colors = [(80, 140, 220), (180, 220, 250), (90, 160, 60), (255, 255, 255), (0, 255, 0)]
    d = bytes([theme, weather, 0])
    for rgb in colors:
        d += bytes(rgb)
    return d + bytes([goal, 0, 0, 0, 0])
put('metaleveldata', records([level(0, 0, 10), level(1, 1, 12), level(2, 2, 14)]))
print('written to', os.path.normpath(OUT))
