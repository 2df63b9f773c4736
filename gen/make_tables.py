# Writes src/main/resources/tables: the packed tables behind readTableCell, then screenCellBits.
# Layout (all big-endian): table count (byte); per table: row count (short), column count (byte),
# the column widths (one byte each), then the columns one after another, rowCount*width bytes each;
# then screenCellBits: row count (short), bytes per row (byte), the rows.
import os, struct

SCREENS = 118                       # actions 1..117 name screens, 118 up name rule lists
PICK, RULE0 = 254, 118              # action bytes 252..255 stand for processAction -4..-1
BACK = 252
K_TIMEOUT, K_ANY, K_START = 65, 66, 74
K_LEFT_ROOM, K_UNLOCKED, K_PRIZE = 67, 68, 70   # nextAction events of the room (paintFrame)
K_UP, K_LEFT, K_RIGHT = -1, -2, -5  # handleKey(-gameAction)

# cells: id -> kind (table 1): 0 left soft, 1 right soft, 2 list entry, 5 fire
C_SELECT, C_BACK, C_PLAY, C_OPTIONS, C_MAP, C_QUIT, C_SOUND, C_YES, C_NO, C_RESUME, C_MENU, \
    C_LOAD = range(12)
C_SAVE = 13                         # 12 is the page key of the text panels (registerPanel)
C_MUSIC, C_ABOUT, C_LANGUAGE, C_SAVELOAD, C_CREDITS, C_CARDS, C_INVENTORY, C_SHOP, C_RECORDS, \
    C_HELP = 40, 44, 45, 47, 51, 53, 54, 55, 57, 60
C_BATTLE = 52                       # the free battle list (50)
C_LEVELS = 43                       # label 67, the title of the level list (72) and its details
C_NEWGAME = 36                      # label 60, the title screen 53 (fixed text 86, next to quit's 87) draws
C_DETAIL, C_RETRY = 14, 15          # the item list's detail (94), a training level's retry (pause)
C_GAMELINK, C_FREELINK = 48, 49     # labels 72 and 73: the JAD's link names stand in their place
KIND = {C_SELECT: 5, C_BACK: 1, C_LOAD: 0, C_SAVE: 5, C_DETAIL: 0}
LIST_CELLS = [C_PLAY, C_OPTIONS, C_MAP, C_QUIT, C_SOUND, C_YES, C_NO, C_RESUME, C_MENU, C_MUSIC,
              C_ABOUT, C_LANGUAGE, C_SAVELOAD, C_CREDITS, C_CARDS, C_INVENTORY, C_SHOP, C_RECORDS,
              C_HELP, C_BATTLE, C_GAMELINK, C_FREELINK, C_LEVELS, C_NEWGAME, C_RETRY]
for c in LIST_CELLS:
    KIND[c] = 2

# rule lists: name -> [(condition, dispatch code, follow-up action)], the last one always holds
RULES = {}
def rule(name, *entries):
    RULES[name] = list(entries)
    return name
rule('boot', (19, 25, 0))                       # loads what the first screens draw, one step a frame
rule('start', (43, 0, 44), (19, 0, 26))          # language asked first when several are offered
rule('title', (19, 0, 45))                       # a stored language is loaded (event 4096) too
rule('menuLoad', (19, 1, 0))                     # loads "gd", then showMainMenu
rule('langLoad', (19, 32, 0))                    # locale switch, one load step a frame
rule('play', (19, 9, 10))
rule('room', (19, 10, 0))
rule('booth', (13, 0, 0), (14, 89, 17), (16, 11, 0), (19, 0, 0))   # fire at an open booth (14, not locked: 13) opens it; past the last one leaves
rule('roomLeft', (19, 18, 11))                     # after the exit walk: the leaving scene (anim 6, 11)
rule('leaving', (19, 20, 0))
rule('roomDone', (19, 12, 'toMenu'))               # the visit counts
rule('unlocked', (19, 9, 0))                       # the room set up again, the player kept in place
rule('prize', (39, 87, 0), (19, 0, 0))             # a card or item won at the claw
rule('prizeClose', (19, 88, 0))
rule('boothClose', (19, 90, 10))
rule('claw', (19, 14, 29))                       # the booth's claw machine: start, then its screen
rule('clawTick', (19, 15, 0))
rule('clawPick', (19, 16, 0))
rule('clawEnd', (19, 17, 17))
rule('toMenu', (19, 37, 1))
rule('options', (19, 60, 48))
rule('sound', (19, 31, 0))
rule('musicDone', (1, 3, 48), (19, 0, 48))
rule('help', (19, 61, 78))
rule('about', (19, 62, 56))
rule('records', (19, 59, 89))
rule('credits', (19, 82, 54))
rule('map', (19, 83, 97))
rule('mapPrev', (19, 84, 0))
rule('mapNext', (19, 85, 0))
rule('mapEnter', (19, 86, 10))                   # enterSelectedRoom queues 9 (the room set-up)
rule('quit', (19, 81, 0))
rule('gameLink', (19, 65, 0))
rule('freeLink', (19, 66, 0))
rule('shop', (19, 63, 0))
rule('inventory', (19, 77, 0))
rule('category', (19, 43, 0))
rule('closeList', (19, 78, 0))
rule('closeShop', (28, 56, 'closeList'), (19, 78, 0))
rule('cards', (19, 79, 0))
rule('closeCards', (19, 80, 0))
rule('itemsChanged', (19, 42, 0))
rule('itemPick', (59, 0, 96), (30, 0, 59), (58, 44, 'itemsChanged'), (19, 0, 0))   # buy when affordable, or sell
rule('itemBought', (19, 42, BACK))
rule('buyItem', (19, 45, 'itemBought'))
rule('trade', (27, 91, 0), (30, 0, 59), (58, 91, 0), (19, 0, 0))   # a card bought when affordable, or sold
rule('tradeOk', (19, 92, 0))
rule('tradeCancel', (19, 93, 0))
rule('saveLoad', (19, 94, 0))
rule('save', (19, 95, 87))
rule('load', (19, 96, 88))
rule('boardGame', (19, 90, 7))                   # the opened booth's board game (phase 2); the booth
                                                 # closes, as the tutorial's steps wait for !dialogOpen
rule('textDone', (19, 90, 64))                   # the text closes (dialogOpen), the board goes on
rule('boardLoad', (19, 98, 0))                   # loads the board's data, then startGame and screen 9
rule('boardStart', (19, 71, 0))                  # starts the board's clock and music
rule('boardTick', (19, 50, 0))                   # clock only; at the end the board drops away
rule('board', (61, 0, 66), (19, 49, 0))          # the board game until the level is over
rule('boardDone', (34, 90, 'roomAgain'), (36, 74, 68), (19, 74, 67))   # tutorial: back to the room; else the result
rule('resultWon', (46, 99, 'boothDone'), (44, 0, 72), (45, 0, 93), (19, 0, 50))   # a booth is marked won; a
rule('resultLost', (46, 90, 'toRoom'), (44, 0, 72), (45, 0, 93), (19, 0, 50))     # training level: the level
                                                 # list; an item's challenge: the item list; a free battle: its list
rule('boothDone', (19, 90, 'roomAgain'))         # the booth closes (dialogOpen held the room's dialogs)
rule('toRoom', (19, 9, 10))                      # the room again, no upgrade for a lost booth
rule('pauseClock', (19, 47, 0))                  # the pause screen stops the game clock
rule('resumeClock', (19, 48, 0))
rule('roomAgain', (19, 9, 'upgrade'))            # the room is set up again
rule('upgrade', (12, 22, 20), (19, 0, 10))       # opponents 3, 8, 11, 17, 30 beaten: the upgrade and its text
rule('levels', (19, 64, 0))                      # openLevelSelect: the list of levels (72)
rule('training', (19, 100, 7))                   # the picked level and phase 1, then the board's load
rule('challenge', (19, 101, 7))                  # the picked item's challenge (phase 3), then the board's load
rule('retry', (19, 102, 7))                      # the board stops and the training level loads again
rule('newGameAsk', (5, 0, 53), (19, 0, 'newGame'))   # progress past the start (not isIdle) is confirmed first
rule('newGame', (19, 97, 'story'))                # progress reset and saved; then chapter 0's story
rule('story', (19, 36, 'openStory'))              # from the main menu, so the story's back returns there
rule('openStory', (19, 75, 0))
rule('storyClose', (19, 76, 0))
rule('gameOver', (19, 51, 0))                     # the lost result keeps the board's clock and timers
rule('reveal', (19, 54, 0))                       # the won result's reveal starts at its first step
ORDER = list(RULES)
def act(a):
    return RULE0 + ORDER.index(a) if isinstance(a, str) else a

# screens: per-frame action, repaint, music (255 none), timeout ms, content (0/1 text/2 list),
# panel slot, fixed text (lineType)
ROW = {}
def screen(n, frame=0, repaint=0, music=255, timeout=0, content=0, panel=0, line=0):
    ROW[n] = (frame, repaint, music, timeout, content, panel, line)
for n in range(SCREENS):
    screen(n)
# text screens that build their line per screen (switchScreen, fixedText 0)
for n in (3, 6, 8, 32, 33, 56, 58, 59, 60, 61, 62, 67, 68, 69, 70, 71, 73, 75, 76, 78, 79, 80,
          81, 82, 83, 85, 87, 88, 89, 90, 92, 94, 96):
    screen(n, content=1, panel=1)
for n in (16, 17, 22, 27, 65):                   # lines over a scene: bottom strip
    screen(n, repaint=1, content=1, panel=2)
for n in (19, 20, 21, 24, 31):                   # header screens: top box
    screen(n, content=1, panel=4)
# drawDialog paints the panel in its bottom box, the rectangle of slot 2
for n in (3, 6, 56, 59, 60, 61, 62, 69, 70, 71, 80, 81, 82, 83, 87, 88, 89, 90, 96):
    screen(n, content=1, panel=2)
screen(54, content=1, panel=0)                   # credits run in the self-starting panel
screen(38, content=1, panel=1, line=2)           # quit: showBanner pages a fixed text (string 87)
screen(53, content=1, panel=2, line=1)           # the one text screen with a fixed string (86), in drawDialog's bottom box
for n in (44, 50, 51, 57, 63, 72, 74, 93):       # selectable lists
    screen(n, content=2)
# screens that change on their own every frame
for n in (4, 5, 11, 12, 13, 14, 18, 23, 25, 28, 29, 30, 34, 36, 37, 46, 64, 66, 68, 97, 98, 99) \
        + tuple(range(100, 118)):
    screen(n, *(lambda r: (r[0], 1) + r[2:])(ROW[n]))
screen(0, frame=act('boot'), repaint=1)
screen(1, repaint=1)                             # the main menu list glides to the selection
screen(26, repaint=1, music=0)                   # title
screen(40, repaint=1)                            # splash images
screen(42, repaint=1)                            # music volume: the bar follows left and right
screen(10, frame=act('room'), repaint=1, music=1)
screen(29, frame=act('clawTick'), repaint=1)          # the claw machine over the room
screen(11, frame=act('leaving'), repaint=1, timeout=6000)   # updateView's timed view of screen 11
screen(35, frame=act('menuLoad'), repaint=1)
screen(45, frame=act('langLoad'), repaint=1, timeout=1500)
screen(93, frame=act('category'), content=2)    # the item list follows the category and up/down
screen(57, frame=act('category'), content=2)    # up/down page the card list too
for n, t in ((7, 1500), (91, 1500), (9, 2000), (13, 3000), (14, 3000)):   # bars over the duration
    screen(n, repaint=1, timeout=t)
# the board game: its load (bar), intro (the board rises), play, and outro (the board drops away)
screen(7, frame=act('boardLoad'), repaint=1, timeout=1500)
screen(9, frame=act('boardTick') | act('boardStart') << 16, repaint=1, timeout=2000)   # enter: boardStart
screen(64, frame=act('board'), repaint=1)
screen(66, frame=act('boardTick'), repaint=1, timeout=3000)
screen(68, frame=act('boardTick') | act('reveal') << 16, repaint=1)   # the won result counts up by the clock
screen(67, frame=act('gameOver'), content=1, panel=1)   # the board's clock and timers run on
screen(2, frame=act('pauseClock') << 16 | act('resumeClock') << 8)   # enter: stop, leave: run

# cells on each screen and their bindings: screen -> {key: (condition, action)}
CELLS, BIND = {}, {}
def bind(n, cells, keys):
    CELLS[n] = cells
    BIND[n] = keys
bind(0, [], {K_START: (0, act('start'))})
bind(40, [], {K_START: (0, act('start'))})
bind(26, [], {K_ANY: (0, act('title'))})
bind(44, [C_SELECT, C_BACK], {C_SELECT: (0, 45), C_BACK: (0, BACK)})
bind(45, [], {K_TIMEOUT: (0, 35)})
menu = [C_PLAY, C_NEWGAME, C_BATTLE, C_LEVELS, C_OPTIONS, C_HELP, C_ABOUT, C_RECORDS, C_SHOP, C_INVENTORY, C_CARDS, C_MAP,
        C_SAVELOAD, C_CREDITS, C_QUIT, C_GAMELINK, C_FREELINK]
bind(1, menu + [C_SELECT, C_BACK], {
    C_SELECT: (0, PICK), C_BACK: (0, 38), C_PLAY: (0, act('play')), C_OPTIONS: (0, act('options')),
    C_HELP: (0, act('help')), C_ABOUT: (0, act('about')), C_RECORDS: (0, act('records')),
    C_SHOP: (0, act('shop')), C_INVENTORY: (0, act('inventory')), C_CARDS: (0, act('cards')),
    C_MAP: (0, act('map')), C_SAVELOAD: (0, act('saveLoad')), C_CREDITS: (0, act('credits')),
    C_QUIT: (0, 38), C_BATTLE: (0, 50), C_LEVELS: (0, act('levels')), C_GAMELINK: (62, act('gameLink')),
    C_FREELINK: (57, act('freeLink')), C_NEWGAME: (0, act('newGameAsk'))})   # links: only when the JAD enables them
bind(53, [C_SELECT, C_BACK], {C_SELECT: (0, act('newGame')), C_BACK: (0, BACK)})
bind(27, [C_SELECT, C_BACK], {C_SELECT: (0, act('play')), C_BACK: (0, act('storyClose'))})
bind(38, [C_YES, C_NO, C_SELECT, C_BACK], {
    C_SELECT: (0, PICK), C_BACK: (0, BACK), C_YES: (0, act('quit')), C_NO: (0, BACK)})
bind(10, [C_SELECT, C_BACK], {C_SELECT: (0, act('booth')), C_BACK: (0, 2),
                              K_LEFT_ROOM: (0, act('roomLeft')), K_UNLOCKED: (0, act('unlocked')),
                              K_PRIZE: (0, act('prize'))})
bind(11, [], {K_TIMEOUT: (0, act('roomDone'))})
bind(20, [C_SELECT, C_BACK], {C_SELECT: (0, 10), C_BACK: (0, 10)})
bind(69, [C_SELECT, C_BACK], {C_SELECT: (0, act('prizeClose')), C_BACK: (0, act('prizeClose'))})
bind(17, [C_SELECT, C_BACK], {C_SELECT: (0, act('claw')), C_BACK: (0, act('boothClose')),
                              K_UP: (0, act('boardGame'))})
bind(9, [], {K_TIMEOUT: (0, 64)})
bind(64, [C_BACK], {C_BACK: (0, 2)})
bind(66, [], {K_TIMEOUT: (0, act('boardDone'))})
bind(65, [C_SELECT], {C_SELECT: (0, act('textDone'))})   # a tutorial text over the board
bind(68, [C_SELECT], {C_SELECT: (0, act('resultWon'))})
bind(67, [C_SELECT], {C_SELECT: (0, act('resultLost'))})
bind(50, [C_SELECT, C_BACK], {C_SELECT: (0, 51), C_BACK: (0, BACK)})
bind(51, [C_SELECT, C_BACK], {C_SELECT: (0, 7), C_BACK: (0, BACK)})
bind(72, [C_SELECT, C_BACK], {C_SELECT: (0, 73), C_BACK: (0, BACK)})   # a level, then its detail
bind(73, [C_SELECT, C_BACK], {C_SELECT: (0, act('training')), C_BACK: (0, BACK)})
bind(29, [C_SELECT, C_BACK], {C_SELECT: (0, act('clawPick')), C_BACK: (0, act('clawEnd'))})
bind(2, [C_RESUME, C_RETRY, C_OPTIONS, C_HELP, C_MENU, C_SELECT, C_BACK], {
    C_SELECT: (0, PICK), C_BACK: (0, BACK), C_RESUME: (0, BACK), C_OPTIONS: (0, act('options')),
    C_HELP: (0, act('help')), C_MENU: (0, act('toMenu')), C_RETRY: (35, act('retry'))})   # retry: training only
bind(48, [C_SOUND, C_MUSIC, C_LANGUAGE, C_SELECT, C_BACK], {
    C_SELECT: (0, PICK), C_BACK: (0, BACK), C_SOUND: (0, act('sound')), C_MUSIC: (0, 42),
    C_LANGUAGE: (0, 44)})
bind(42, [C_MUSIC, C_SELECT, C_BACK], {C_SELECT: (0, act('musicDone')),   # left, right: stepMusicVolume
                                       C_BACK: (0, act('musicDone'))})
bind(78, [C_SELECT, C_BACK], {C_SELECT: (0, 79), C_BACK: (0, BACK)})
for n in (79, 56, 54, 89, 87, 88):
    bind(n, [C_SELECT, C_BACK], {C_SELECT: (0, BACK), C_BACK: (0, BACK)})
bind(97, [C_SELECT, C_BACK], {K_LEFT: (0, act('mapPrev')), K_RIGHT: (0, act('mapNext')),
                              C_SELECT: (0, act('mapEnter')), C_BACK: (0, BACK)})
bind(93, [C_SELECT, C_DETAIL, C_BACK], {C_SELECT: (0, act('itemPick')), C_BACK: (0, act('closeShop')),
                                       C_DETAIL: (31, 94)})   # the entry's challenge: cost, reward, count
bind(94, [C_SELECT, C_BACK], {C_SELECT: (0, act('challenge')), C_BACK: (0, BACK)})
bind(96, [C_SELECT, C_BACK], {C_SELECT: (0, act('buyItem')), C_BACK: (0, BACK)})
bind(57, [C_SELECT, C_BACK], {C_SELECT: (0, act('trade')), C_BACK: (0, act('closeCards'))})
for n in (61, 62):
    bind(n, [C_SELECT, C_BACK], {C_SELECT: (0, act('tradeOk')), C_BACK: (0, act('tradeCancel'))})
bind(59, [C_SELECT, C_BACK], {C_SELECT: (0, BACK), C_BACK: (0, BACK)})   # the price is more than the money
bind(85, [C_SAVE, C_LOAD, C_BACK], {C_SAVE: (0, act('save')), C_LOAD: (0, act('load')),
                                    C_BACK: (0, BACK)})
CONSUMED = 1 << 16

def s32(v):
    return struct.unpack('>i', struct.pack('>I', v & 0xffffffff))[0]

tables = []
# 0: screens
c0 = [ROW[n][0] for n in range(SCREENS)]
c1 = [ROW[n][1] | ROW[n][2] << 8 | ROW[n][3] << 16 for n in range(SCREENS)]
c2 = [ROW[n][4] | ROW[n][5] << 8 | ROW[n][6] << 16 for n in range(SCREENS)]
tables.append([(4, c0), (4, c1), (4, c2)])
# 1: cell kinds, and the label number of each cell (getLabel: string 24 + n below 62)
tables.append([(1, [KIND.get(c, 0) for c in range(max(KIND) + 1)]), (1, list(range(max(KIND) + 1)))])
# 2, 3: rule lists and their entries
first, entries = [], []
for name in ORDER:
    first.append(len(entries))
    for cond, code, follow in RULES[name]:
        entries.append(cond | code << 8 | act(follow) << 16)
tables.append([(2, first)])
tables.append([(4, entries)])
# 4: bindings
keys, values = [], []
for n in sorted(BIND):
    for k, (cond, a) in sorted(BIND[n].items()):
        assert a < 256 and (k < 0 or k not in range(62, 72) or k in (K_TIMEOUT, K_ANY, K_LEFT_ROOM, K_UNLOCKED, K_PRIZE))
        keys.append(n | k << 16)
        values.append(cond | a << 8 | CONSUMED)
tables.append([(4, keys), (4, values)])
# 5, 6, 7: the flag row of each string, picture chunk and sound; 8: the flag rows
tables.append([(1, [0] * 514)])
tables.append([(1, [0] * 171)])
tables.append([(1, [0] * 27)])
tables.append([(4, [-1])])

out = bytearray([len(tables)])
for cols in tables:
    rows = len(cols[0][1])
    assert all(len(v) == rows for w, v in cols)
    out += struct.pack('>HB', rows, len(cols)) + bytes(w for w, v in cols)
    for w, v in cols:
        for x in v:
            out += struct.pack('>b' if w == 1 else '>h' if w == 2 else '>i',
                               x if w != 4 else s32(x))
# screenCellBits: the cells shown on each screen, 9 bytes of bits per screen
out += struct.pack('>HB', SCREENS, 9)
for n in range(SCREENS):
    bits = bytearray(9)
    for c in CELLS.get(n, []):
        assert c < 72
        bits[c >> 3] |= 1 << (c & 7)
    out += bits
path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'tables')   # part 36: the part's resources
open(path, 'wb').write(out)
print(len(out), 'bytes,', len(ORDER), 'rule lists,', len(entries), 'rules,', len(keys), 'bindings')
