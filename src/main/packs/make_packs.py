#!/usr/bin/env python3
"""Writes the resource packs /0 ... /11 the game reads, in the plainest form its own parsers accept.

Run from anywhere: python3 src/main/packs/make_packs.py  (writes into src/main/resources/).
What each pack and entry is, and which code reads it, is told beside each builder below. Art is a
blank placeholder (sprites with sizes and no PNG), texts are short plain strings, and only what the
loading sequence and the screens up to the game's menu read is filled.

Pack container (GameEngine.openResource / readEntryOffset / readEntry): u16 LE count n, then n u32
LE offsets counted from the start of the file; entry i runs from offset i to offset i+1 and is one
type byte (read into streamCursor; SoundPlayer takes it as the sound format) followed by the data.
The last offset only marks the end of the last entry, so n is the number of entries plus one.
Multi-byte values inside the entries are little-endian except in sprites (EffectPool: big-endian).
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


# ---- container -------------------------------------------------------------------------------

def pack(entries):
    """entries: list of bytes, or (type, bytes) pairs."""
    items = [e if isinstance(e, tuple) else (0, e) for e in entries]
    n = len(items) + 1
    pos = 2 + 4 * n
    offsets = []
    body = b''
    for t, data in items:
        offsets.append(pos)
        blob = bytes([t]) + data
        body += blob
        pos += len(blob)
    offsets.append(pos)
    return struct.pack('<H', n) + b''.join(struct.pack('<I', o) for o in offsets) + body


# ---- typed arrays (GameEngine.readObject, through loadObject) ---------------------------------
# Header byte: high nibble element size, bit 3 a 16-bit count, low three bits the kind
# (0 byte[], 1 short[], 2 int[]; 4, 5, 6 arrays of those with element size 2).

def _count(header, n):
    if n > 255:
        return bytes([header | 8]) + struct.pack('<H', n)
    return bytes([header, n])


def obj_ints(values):
    return _count(0x22, len(values)) + b''.join(struct.pack('<i', v) for v in values)


def obj_shorts(values):
    return _count(0x11, len(values)) + b''.join(struct.pack('<h', v) for v in values)


def obj_bytes(values):
    return _count(0x00, len(values)) + bytes(v & 0xff for v in values)


def obj_table(kind, rows):
    """kind 'b', 's' or 'i': a byte[][], short[][] or int[][] of the given rows."""
    head = {'b': 0x24, 's': 0x25, 'i': 0x26}[kind]
    each = {'b': obj_bytes, 's': obj_shorts, 'i': obj_ints}[kind]
    return _count(head, len(rows)) + b''.join(each(r) for r in rows)


# ---- sprites (EffectPool.load; format at the top of EffectPool.java) --------------------------

def sprite(modules=(), frames=(), anims=(), image=b'', points=()):
    """modules: (x, y, w, h); frames: lists of parts (module, x, y, flags); points: per frame a
    list of (group, x, y) (none by default); anims: lists of steps (frame, duration, x, y, flags);
    no palettes; image: PNG bytes (none: blank)."""
    out = struct.pack('>H', len(modules))
    for x, y, w, h in modules:
        out += struct.pack('>hhHH', x, y, w, h)
    out += struct.pack('>H', len(frames))
    for i, parts in enumerate(frames):
        out += struct.pack('>B', len(parts))
        for m, x, y, f in parts:
            out += struct.pack('>Hhhb', m, x, y, f)
        pts = points[i] if i < len(points) else ()
        out += struct.pack('>B', len(pts))
        for g, x, y in pts:
            out += struct.pack('>Bhh', g, x, y)
    out += struct.pack('>H', len(anims))
    for steps in anims:
        out += struct.pack('>B', len(steps))
        for fr, d, x, y, f in steps:
            out += struct.pack('>HbhhB', fr, d, x, y, f)
    out += struct.pack('>BB', 0, 0)
    out += struct.pack('>i', len(image)) + image
    return out


def blank_sprite(w=16, h=16):
    """One module of w x h, one frame showing it with its top left corner on the frame's point."""
    return sprite(modules=[(0, 0, w, h)], frames=[[(0, 0, 0, 0)]])


# ---- strings (GameEngine.loadSlotSet / readSlot / decodeString, through getString) -----------

def string_slot(slot, strings):
    data = [s.encode('utf-8') for s in strings]
    ends = []
    total = 0
    for d in data:
        total += len(d)
        ends.append(total)
    return (bytes([slot]) + struct.pack('<i', len(data))
            + b''.join(struct.pack('<i', e) for e in ends) + b''.join(data))


# ---- layouts (state 1, target 9: "/8" entries parsed into animFrames / animOffsets) -----------
# A layer entry is a run of cell records of 5 + count shorts (LE): kind, id, x, y, count, then
# the rest. A kind-1 cell keeps one short fewer (the last one is read and skipped).

CELL_LEN = 28   # drawTile reads fields up to 27; refreshPage writes 18 and 19; setCellFlag 18


def cell(kind, **f):
    v = [0] * CELL_LEN
    v[0] = kind
    # fields that mean "none" when -1 (sprite cells: no animation, no override frame;
    # list tiles: no label string, second sprite, overlay frame; text cells: no string)
    if kind == 1:
        v[7] = -1
        v[12] = -1
    if kind == 2:
        v[17] = -1
    if kind == 6:
        v[11] = -1
        v[12] = -1
        v[18] = -1
        v[26] = -1
    for k, val in f.items():
        v[int(k[1:])] = val
    return v


def layer(cells):
    out = b''
    for v in cells:
        v = list(v)
        if v[0] == 1:
            v[4] = len(v) - 4
            v = v + [0]
        else:
            v[4] = len(v) - 5
        out += b''.join(struct.pack('<h', x) for x in v)
    return out


def filler():
    """A cell that draws nothing; its "none" fields are -1 (no animation, no override frame, no
    label string, no second sprite, no overlay frame) so any cell reader finds nothing to do."""
    v = cell(0)
    for i in (7, 11, 12, 17, 18, 26):
        v[i] = -1
    return v


# Highest cell index the code names for each layer (literal layer and cell arguments of the cell
# accessors in the program's classes); such a layer gets that many + 1 filler cells. Layer 5, the
# side menu, goes to 15: its pointer is painted at the cell of the focus list, which a pet's info
# panel opened over the menu (a tap on a pet) makes {12} or {12, 15}.
LAYER_CELLS = {
    0: 14, 3: 12, 4: 11, 5: 15, 6: 8, 7: 4, 9: 3, 10: 3, 12: 10, 13: 2, 14: 30, 17: 4, 19: 5,
    22: 3, 23: 7, 25: 23, 27: 5, 28: 10, 29: 0, 30: 28, 31: 3, 32: 20, 33: 10, 35: 0, 36: 12,
    38: 20, 39: 20, 41: 20, 42: 0, 44: 15, 49: 8, 52: 12, 53: 7, 55: 19, 56: 22, 58: 36,
    59: 37, 60: 9, 62: 9, 63: 7, 64: 17, 66: 6, 70: 13, 71: 17, 72: 0, 73: 0, 74: 0, 76: 8,
    77: 12, 78: 4, 81: 1, 82: 0,
}


# ---- sounds (SoundPlayer.loadSound: the entry's type byte picks the MMAPI content type) ------

def silent_wav(samples=8):
    """Type 1 (audio/x-wav): a PCM WAV file, 8 kHz, 8-bit mono, of a few silent samples."""
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    data = bytes([128] * samples)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data
    return b'RIFF' + struct.pack('<I', len(body)) + body


# ---- the packs --------------------------------------------------------------------------------

W, H = 320, 240   # ScreenSize


def strings():
    """/4 entry 0: string slot 0 (SoundRegistry.loadScene -> loadSlotSet("/4")). Only the texts
    the screens on the way to the first menu show are filled; every other id stays empty."""
    s = [''] * 726
    s[1] = 'Yes'                   # sound prompt, layer 27 cell 5 (updateSoundMenu addRecord(1))
    s[2] = 'No'                    # sound prompt, layer 27 cell 4 (addRecord(2))
    s[3] = 'Enable sound?'         # sound prompt, layer 27 cell 1 (field 17 of the layout)
    s[33] = 'Press 5'              # loading screen, full bar (layer 0 cell 14)
    s[104] = 'Loading'             # second splash and the loading of state 1 before the sound prompt
    s[688] = 'Press 5'             # title (state 3) and its loading screen (layer 0 cell 9)
    # the game's menu, layer 12 (SoundRegistry.enterState modes 0, 2, 5, 9 and handleInput)
    s[7] = 'Options'               # mode 0 entry -> mode 2
    s[9] = 'Help'                  # mode 2 entry -> state 10; title of state 10 (layer 28)
    s[10] = 'Pets'                 # mode 0 entry -> state 11 (Screens.showPetName pages)
    s[12] = 'Exit'                 # mode 0 entry -> mode 9 (ExitTask on yes)
    s[36] = 'Restart the game?'    # mode 5 message
    s[37] = 'Restart'              # mode 0 entry -> mode 5 (setActiveView(5, true) on yes)
    s[62] = 'Website'              # mode 0 entry (URL-OPERATOR set) -> mode 8, yes opens URL-SUPPORT
    s[50] = 'Sound: on'            # mode 2, toggle 0 on (selecting it turns it off: 51)
    s[51] = 'Sound: off'
    s[52] = 'Music: on'            # mode 2, toggle 1
    s[53] = 'Music: off'
    s[710] = 'Are you sure?'       # modes 8 and 9 message
    # the purchase by SMS (the store, panel 14: Screens.handleSetupScreen; its session in
    # GameEngine's update): the four row names of each currency (an empty one hides its row),
    # the result screens' text (535), the note of a row not paid (532 + row), the currency
    # names (67, 69), the paid message (528: amount, currency) and the not-enough text (85)
    s[566:570] = ['Coin pack S', 'Coin pack M', 'Coin pack L', 'Coin pack XL']
    s[719:723] = ['Cash pack S', 'Cash pack M', 'Cash pack L', 'Cash pack XL']
    s[535] = 'Purchase failed'
    s[532] = 'Not paid:'
    s[67] = 'Coin'
    s[69] = 'Cash'
    s[528] = 'You got % %'
    s[85] = 'Not enough %'
    # the side menu's screens (panel 48 entries: collection progress, shop tabs)
    s[587] = '% of %'              # count of total (fillTemplate '%', two values)
    s[590] = 'X%'                  # percent (fillTemplate 'X')
    # Help (state 10, Screens.drawBackgroundLabels): 31 pages, body 592 + page, title 624 + page
    for i in range(31):
        s[592 + i] = 'Help text %d' % (i + 1)
        s[624 + i] = 'Help %d' % (i + 1)
    # Pets (state 11, Screens.showPetName): 32 pages from 656; page 0 puts infoText at its '%'
    s[656] = 'Pets: %'
    for i in range(1, 32):
        s[656 + i] = 'Pet %d' % (i + 1)
    # a pet's life: names of the catalogue rows (field 0) and of the sets
    for i, name in enumerate(['Hutch', 'Barn', 'Cottage', 'Big barn', 'Tree house', 'Palace']):
        s[400 + i] = name
    for i, name in enumerate(['Bunny', 'Puppy', 'Kitten', 'Pony', 'Lamb', 'Goat', 'Duck', 'Piglet', 'Dragon']):
        s[410 + i] = name
    s[420] = 'Homes'
    s[421] = 'Friends'
    s[429] = 'Farm friends'         # the second pet set (ladderLayer row 1)
    s[451] = 'Unicorn'              # pets 9 and 10, which only the tier draw gives
    s[452] = 'Phoenix'
    s[299] = 'Big pets are here!'   # milestone panel 22 (layer 77), once XP reaches viewBounds[42]
    # the task after the tutorial (/9 section 1): header 7 its title (task panel, task screen and
    # its end panel 39), 6 and 8 its texts
    s[300] = 'Adopt a friend'
    s[301] = 'Buy a pet in the shop'
    s[302] = 'Your new friend is happy!'
    s[308] = 'All tasks done for now'   # hint 6, closing a task's end panel (39) with none queued
    s[260] = 'You got'              # tier draw result (layer 64 cell 16): prefix of the pet's name
    s[261] = 'coins'                # ... or of an owned pet's payout
    s[306] = 'Owned'                # tier draw result: the pet drawn is owned already
    for i, name in enumerate(['Toys', 'More toys', 'Treats', 'More treats', 'Hats', 'More hats']):
        s[422 + i] = name               # the sets of tabs 2-4 (doorLayer, spikeLayer, coinLayer)
    for cat, kind in ((2, 'Toy'), (3, 'Treat'), (4, 'Hat'), (5, 'Swing')):
        for i in range(5):
            s[430 + 5 * (cat - 2) + i] = '%s %d' % (kind, i + 1)
    s[22] = 'Level'                 # catalogue row locked by score (GameEngine list painter)
    s[129] = 'Collect them all'     # set panels (36, 44, 52): set not complete
    s[130] = 'Complete!'            # set complete
    s[132] = 'No room here'         # Actor: a build spot that is taken
    s[290] = 'Resting'              # care menu: the pet rests from its last game (record value 4)
    s[291] = 'Your pet needs a rest'
    s[724] = 'Choose a spot'        # placing a pet (PetRegistry.enterScene 2)
    s[725] = 'Your pet went to the storage'   # a pet placed on a taken spot (refreshSelection)
    s[126] = 'This pet is busy'     # a taken spot whose pet is busy
    s[97] = 'Placing cancelled'     # care menu: a placement cancelled (command 7 after hasEnough)
    s[142] = 'This place is taken'  # a toy onto a taken holder (PetRegistry), text of the note
    s[134] = 'Choose another one'   # its second line (also under 140)
    s[25] = 'Leave now?'            # the game menu's right-soft question (mode 4), world unlocked
    s[26] = 'Leave now?'            # the same, world locked
    s[88] = 'Take off '             # pet info (screen 38 cell 15): remove the accessory ...
    s[115] = 'Baby'                 # pet info: growth stage 0
    s[116] = 'Young'                # stage 1
    s[117] = 'Grown up'             # stage 2
    s[131] = 'Build a home first'   # adopting with no habitat
    s[137] = 'No home'
    s[281] = 'Ready'                # care menu (layer 30): no care time left
    s[263] = 'Play'                 # care menu title, care with coins (rewardType 0)
    s[282] = 'Play more'            # care with cash (rewardType 1)
    s[591] = '+#%'                  # run result: bonus in percent
    s[84] = 'Collected: '           # collection results (panel 19, layer 55) before the set's name
    s[450] = 'Welcome! Get a home and a pet.'   # the tutorial's first page (/9, route 0, opcode 52)
    s[589] = 'You got %'            # a purchase's message
    for i in range(12):
        s[461 + i] = 'Reward %d' % (i + 1)           # achievement reward title (panel 30, layer 70)
        s[473 + i] = 'Well done! %d' % (i + 1)       # its text
        s[485 + i] = 'Event bonus %d' % (i + 1)      # event bonus (panel 34, layer 66)
    return [string_slot(0, s)]


def layouts():
    """/8: 83 layers. Every layer the code addresses by a literal cell index gets filler cells up
    to that index; the screens on the way to the first menu (layers 0, 27, 12, 28) get the cells
    they draw. Layers nothing addresses are empty."""
    cells = [[filler() for _ in range(LAYER_CELLS.get(i, -1) + 1)] for i in range(83)]

    # Layer 0: loading screen (dispatchState state 1 phases 0 and 2, runSetupPhase).
    bar_x, bar_y, bar_w, bar_h = 60, 200, 200, 6
    l0 = cells[0]
    l0[0] = cell(1, f2=0, f3=0, f5=0, f6=0, f10=1)           # setActive(0, 0)
    l0[1] = cell(1, f2=0, f3=0, f5=0, f6=0, f10=1)           # setActive(0, 1)
    l0[2] = cell(2, f2=0, f3=170, f5=W, f6=20, f9=1, f10=1)  # loading hint text (setCellText)
    l0[4] = cell(4, f2=bar_x, f3=bar_y, f5=bar_w, f6=bar_h, f7=255, f8=255, f9=255, f10=255)
    l0[6] = cell(1, f2=bar_x, f3=bar_y, f5=0, f6=0, f10=1)   # marker at the end of the bar
    l0[8] = cell(2, f2=0, f3=150, f5=W, f6=20, f9=1, f10=1)  # setCellFlag(0, 8)
    l0[9] = cell(2, f2=0, f3=180, f5=W, f6=20, f9=1, f10=1)  # drawLabel(getString(688), 0, 9)
    l0[14] = cell(2, f2=0, f3=215, f5=W, f6=20, f9=1, f10=1)  # drawLabel(getString(33), 0, 14)

    # Layer 27: sound prompt (updateSoundMenu): cell 3 anchors the list, cells 4 and 5 are its
    # two entries (type 6), laid out by SoundRegistry.selectCell / layoutPages.
    l27 = cells[27]
    l27[0] = cell(4, f2=0, f3=0, f5=W, f6=H, f7=255)          # black background
    l27[1] = cell(2, f2=0, f3=80, f5=W, f6=20, f9=1, f10=1, f17=3, f18=1)
    # anchor: vertical list (field 7 = 0), step 60 (field 8), no nav markers (fields 9, 10)
    l27[3] = cell(0, f2=130, f3=120, f5=60, f6=20, f7=0, f8=60, f9=-2, f10=-3)
    l27[4] = cell(6, f1=0, f5=0, f6=0, f10=1, f15=0, f16=0)
    l27[5] = cell(6, f1=1, f5=0, f6=0, f10=1, f15=0, f16=0)

    # Layer 12: the game's menu (SoundRegistry.enterState / handleInput / updateSelection): cell 1
    # the message (showMessage), cells 2 and 3 shown by mode 0, cell 4 the list anchor, cells 5
    # and 6 the previous / next page cells, cells 7 to 10 the four entries (visibleCount 4,
    # formCount 7 first); an entry's icon is frame field 19 of sprite field 18 (addRecord: 8).
    l12 = cells[12]
    l12[0] = cell(4, f2=60, f3=30, f5=200, f6=180, f7=255)
    l12[1] = cell(2, f2=60, f3=40, f5=200, f6=20, f9=1, f10=1, f18=1)
    l12[2] = cell(1, f2=160, f3=30, f5=8, f6=0, f10=1)
    l12[3] = cell(1, f2=160, f3=210, f5=8, f6=0, f10=1)
    l12[4] = cell(0, f2=70, f3=60, f5=100, f6=20, f7=0, f8=30, f9=-2, f10=-3)
    l12[5] = cell(6, f1=-2, f2=160, f3=3, f5=8, f6=0)
    l12[6] = cell(6, f1=-3, f2=160, f3=125, f5=8, f6=0)
    for i in range(7, 11):
        l12[i] = cell(6, f1=0, f5=8, f6=0, f10=1)

    # Layer 3: the world's HUD (handleScreenEvent screen 3). Cells 5 and 6 the previous / next
    # area buttons ('*' / '#'; SoundRegistry draws the cursor over them), cells 9 and 10 the next /
    # previous page arrows, right and left: paging puts the cursor on the other arrow, outside the
    # 12-pixel edge zones that page (handleMenuCommand 9 and 10).
    l3 = cells[3]
    l3[5] = cell(1, f2=16, f3=26, f5=0, f6=0, f10=0)
    l3[6] = cell(1, f2=W - 16, f3=26, f5=0, f6=0, f10=0)
    l3[9] = cell(1, f2=W - 24, f3=H // 2, f5=0, f6=0, f10=1)
    l3[10] = cell(1, f2=24, f3=H // 2, f5=0, f6=0, f10=1)

    # Layer 28: the two browsers of the options (updateLevelSelect, updateStageSelect): cell 3
    # the title (setCellText), cell 9 a place updateSelection reads, cell 10 a flag cell.
    # The shop's lists and the stats summary (ScreenController.startStage(list, template, ...)):
    # cell 0 of a list layer is its menu (type 8: x, y at fields 2-3, the dialog from x + field
    # 5, y + field 6, fields 7-8 its size, 9 the gap between rows, 11 grouped rows), and type-6
    # cells after the panel's own cells are its columns (blank sprite 4). paintBoard draws each
    # entry through the template layer's cells (fields set per entry), up to cell 20. Lists:
    # 36 habitat sets (6 a row, two groups of three), 52 pet sets (4 a block), 44 the other
    # sets (5 a row), 50 the new things of the stats summary (3).
    for lay, tmpl, cols, grouped in ((36, 37, 6, 1), (52, 53, 2, 0), (44, 45, 5, 0), (50, 54, 3, 0)):
        lc = cells[lay] = cells[lay] or [filler()]
        lc[0] = cell(8, f2=10, f3=40, f5=0, f6=0, f7=W - 20, f8=160, f9=4, f11=grouped)
        lc += [cell(6, f2=20 + 48 * i, f3=60, f5=4, f6=0, f10=1) for i in range(cols)]
        cells[tmpl] = [filler() for _ in range(21)]

    # The hit boxes of a habitat's parts while an item is placed (runPhase phase 0 binds them):
    # layer 72 cell 0 the item holders (a toy, PetRegistry.handleActions), where the cursor stands
    # 20 above a holder (PetRegistry.cancelSelection), so the box reaches up there; 73 and 74 the
    # pets' spots (a treat, handleSelection; a hat, processUseAction), where the cursor stands on
    # the spot itself, so the box is around it.
    cells[72][0] = cell(1, f2=-8, f3=-24, f5=4, f6=0, f10=0)
    for lay in (73, 74):
        cells[lay][0] = cell(1, f2=-8, f3=-8, f5=4, f6=0, f10=0)

    l28 = cells[28]
    l28[0] = cell(4, f2=0, f3=0, f5=W, f6=H, f7=255)
    l28[3] = cell(2, f2=0, f3=10, f5=W, f6=20, f9=1, f10=0, f18=1)
    # cells 4 (page number), 5 (help title) and 6 (pet text) of the Help and Pets pages
    l28[4] = cell(2, f2=0, f3=215, f5=W, f6=20, f9=1, f10=1, f18=1)
    l28[5] = cell(2, f2=0, f3=40, f5=W, f6=20, f9=1, f10=1, f18=1)
    l28[6] = cell(2, f2=0, f3=100, f5=W, f6=20, f9=1, f10=1, f18=1)
    l28[9] = cell(1, f2=160, f3=120, f5=0, f6=0, f10=1)
    l28[10] = cell(2, f2=0, f3=200, f5=W, f6=20, f9=1, f10=1, f18=1)

    # Layer 14: the store (Screens.handleSetupScreen, layoutSelectionRows). Four rows of seven
    # cells from 2, 9, 16, 23 (head, icon, name, price, currency icon, flag, button: the focus
    # targets 8, 15, 22, 29; the pitch is head 9's y minus head 2's), then button 30.
    l14 = cells[14]
    l14[0] = cell(4, f2=0, f3=0, f5=W, f6=H, f7=255)
    for r in range(4):
        y, c = 20 + 45 * r, 2 + 7 * r
        l14[c] = cell(1, f2=10, f3=y, f10=1)
        l14[c + 1] = cell(1, f2=20, f3=y + 5, f10=1)
        l14[c + 2] = cell(2, f2=50, f3=y, f5=150, f6=20, f10=1, f18=1)
        l14[c + 3] = cell(2, f2=200, f3=y, f5=60, f6=20, f10=1, f18=1)
        l14[c + 4] = cell(1, f2=270, f3=y + 5, f10=1)
        l14[c + 6] = cell(6, f2=50, f3=y + 20, f10=1)
    l14[30] = cell(6, f2=10, f3=210, f10=1)
    return [layer(c) for c in cells]


def cos_table():
    """/1 entry 0 (levelAreas, read by sinLookup): 256 * cos of 0..64 steps of a 256-step turn.
    sinLookup folds any angle into 0..QUARTER_TURN with the signs of a cosine (+ up to a quarter,
    - past it, + again in the last quarter), and tanRatio, f(QUARTER - a) / f(a), must rise over
    0..QUARTER for searchArcIndex: both hold for a cosine table."""
    return [int(round(math.cos(i * 2 * math.pi / 256) * 256)) for i in range(65)]


def sqrt_table():
    """/1 entry 1 (chunkSizes, read by scaleLookup): 16 * sqrt(i) for i < 256."""
    return [int(math.sqrt(i) * 16) for i in range(256)]


def font():
    """/2: entry 0 the font sprite (loadSprite(0, -1, 0)), entry 1 its char map
    (loadObject(infoTimer), infoTimer = 1): printable ASCII all drawn with the one blank glyph."""
    glyph = blank_sprite(6, 9)
    cmap = [-1] * 128
    for c in range(32, 127):
        cmap[c] = 0
    return [glyph, obj_shorts(cmap)]


def level_tables():
    """/7: the level tables of loading step 6 (entries 0-9, 12, 13, 15, 16, 19-22), of
    runPhase (14) and of PetRegistry.ensureInitialized (11, 18). Rows whose field 0 is -1 are
    dropped by the loader (compactRows / removeDisabledRows), so every row here is kept.
    Catalogue tables (GameEngine.getLayerData categories 0-5: entries 4, 8, 0, 2, 19, 16) get one
    row of zeros as wide as the highest field read (PetRegistry.getEntryField reads up to 22).
    Set tables (categories 6-10: entries 5, 6, 1, 3, 20) hold fields 0-4 and then the members;
    one row with no members (ladderLayer is read up to field 8). Other tables: rows and columns
    up to the highest literal indices the code uses on them. Entry 9 is the XP level table
    (levelThresholds: row i = minimum score of level i, progress amount), entry 10 the reward
    of each achievement (growthTable)."""
    t = [None] * 23
    # Categories 2-5 (entries 0, 2, 19, 16): ten rows each, name (string 430 + 5 * (category - 2)
    # + row % 5), blank sprite 4 (loaded with the game), prices rising, field 14 the bonus a care game
    # counts (2), the coins a treat brings (3), or a pair toy's coins (5), whose fields 15-22 are
    # its pose, its loop and its idle and busy sprite, animation and link; field 17 of the others
    # the growth their Actor reads; a hat's (category 4) fields 16-17 are the sprite and frame
    # Actor.drawSlot draws it with in care mode (1-2 in the habitat): blank sprite 4 as well.
    # Level-up (GameEngine.applyStat 2): a row whose field 6 is 1 starts locked (tileMap 1000)
    # and is released once XP reaches its field 7, which opens the summary (message 22, panel
    # 20): toy 9 with the XP of level 1 (levelThresholds row 1).
    for cat, entry in ((2, 0), (3, 2), (4, 19), (5, 16)):
        t[entry] = obj_table('s', [
            [430 + 5 * (cat - 2) + i % 5, 4, 0, 0, 10 + 5 * i + cat, 0]
            + ([1, 100] if (cat, i) == (2, 9) else [0, 0]) + [4, 0, -1, 0, 0, 0, 5 + i, 0]
            + ([4, 0] if cat == 4 else [1, 4]) + [0, 0, 4, 0, 0, 0]
            for i in range(10)])
    # Sets of categories 8-10 (entries 1, 3, 20): two rows of five.
    for n, entry in enumerate((1, 3, 20)):
        t[entry] = obj_table('s', [[422 + 2 * n + r, 4, 0, 0, 20 + 10 * r] + [5 * r + i for i in range(5)] for r in range(2)])
    # A pet's life. Catalogue rows (PetRegistry.getEntryField): 0 name string, 1 sprite,
    # 2 frame, 4 price, 5 currency (0 coins, 1 cash), 6 group, 7 score needed, 8-10 icon sprite,
    # frame, overlay, 11-13 shown stats, 14 kind (Actor slot: hitMasks row, loadMapLayer; 0 none),
    # 16 the rest time in seconds after a care game (PetRegistry.updateNode: the bubble comes back),
    # 17 growth needed (also the row of the grow-times table, entry 21, that PetRegistry.updateNode
    # adds from), 18 on the Actor's parameters (hitMasks[kind]; 19 = pet sprite - 17).
    # Category 0, the habitats (entry 4): sprite 13 (2 spots) or 14 (4 spots), see habitats().
    t[4] = obj_table('s', [
        [400 + i, 13 + i % 2, 0, 0, 100 + 50 * i, 0, 0, 0, 4, 0, -1, 0, 0, 0, 1 + i % 2, 0, 0, 0] + [0] * 6
        for i in range(6)])
    # Category 1, the pets (entry 8): pets 0-7 of kinds 1-8 with sprites 18-25 (4-7, the second
    # set, at 10 coins); hitMasks has a row per pet, indexed by kind, so kinds stay below the pet
    # count and pet 8 (no set sells it) has none. Pets 9 and 10 (kinds 9, 10, sprites 27, 28) only
    # the tier draw gives (viewBounds 29, 30; tiers 0 and 1). Fields 18 on are the 33 of the
    # kind's hitMasks row (GameEngine.loadMapLayer copies them all).
    t[8] = obj_table('s', [
        [410 + i if i < 9 else 442 + i, 0, 0, 0, 30 + 20 * i if i < 4 else 10, 0, 0, 0, 4, 0, -1, 1 + i, 2, 3,
         (1 + i) % 9 if i < 9 else i, 0, 10, 10]
        + [0, 1 + i] + [0] * 31
        for i in range(11)])
    # Category 6, the habitat sets (entry 5): name, icon sprite, frame, overlay, bonus, 6 habitats.
    t[5] = obj_table('s', [[420, 4, 0, 0, 50, 0, 1, 2, 3, 4, 5]])
    # Category 7, the pet sets (entry 6): name, icon sprite, frame, overlay, bonus, 4 pets. Set 1
    # fills a 4-spot habitat with pets of one set (the event bonus, PetRegistry.checkTrigger 5, 6).
    t[6] = obj_table('s', [[421, 4, 0, 0, 40, 0, 1, 2, 3], [429, 4, 0, 0, 40, 4, 5, 6, 7]])
    # viewBounds (63 rows, field 0): 0-5 care game rewards by tier (coins, XP in turn), 6-8 bonus
    # percents, 9-10 cash prices of the better care games, the tier draw's (panel 37, Screens.
    # handleRewardScreen) 11-13 currencies (0 coins, 1 cash) and 14-16 prices of tiers 0-2,
    # 17-25 achievement goals (PetRegistry.checkAchievement 0-9: coins spent, a count, ..., XP),
    # 29-32 pet ids that only a draw or a task gives (an id here leaves the shop; pets 9 and 10 of
    # kinds 9, 10, and the kind-0 pet 8; achievement 10 once a draw gave the first two), 36-38
    # the XP a tier pays for a pet already owned, 39 tier 0's wait, 40-41 the pet ids of the
    # first draw, 58-59 the throw's weights.
    vb = [[0] * 3 for _ in range(63)]
    for i, v in enumerate([10, 5, 20, 10, 30, 15, 10, 20, 30, 1, 2]):
        vb[i][0] = v
    for i, v in enumerate([0, 0, 1, 50, 100, 5]):
        vb[11 + i][0] = v
    for i, v in enumerate([800, 5, 3, 3, 2, 2, 3, 2, 500]):
        vb[17 + i][0] = v
    vb[36][0], vb[37][0], vb[38][0] = 10, 20, 30
    vb[29][0], vb[30][0] = 9, 10
    vb[40][0], vb[41][0] = 2, 3
    vb[58][0], vb[59][0] = 2, 1
    t[7] = obj_table('i', vb)
    t[11] = obj_table('i', [[0] * 2])
    # exchangeRates (Screens.updateCurrencyLabels, tryPurchase): rates 0-3, cost and gain.
    t[14] = obj_table('i', [[100, 1], [500, 6], [1, 80], [5, 450]])
    t[18] = obj_table('i', [[0] * 2])
    # the grow-times table (PetRegistry.updateNode: seconds added to a pet's rest time by its growth
    # stage and progress, and rows as high as the pets' growth needed, 10)
    t[21] = obj_table('i', [[0] * 2 for _ in range(11)])
    # the reward of each achievement 0-11 (GameEngine limitTable: column 1 to stat 0, 0 to stat
    # 1, 2 to stat 2, paid when panel 30 opens, which shows columns 1 and 2)
    t[22] = obj_table('i', [[0, 10, 0] for _ in range(12)])
    # the tier draw's pools (Screens.lookupTableValue: entries 12, 13, 15 for tiers 0-2, rows of pet
    # id and the roll 0-99 from which it is drawn): tier 0 gives pet 9, tier 1 pet 10
    t[12] = obj_table('b', [[9, 0]])
    t[13] = obj_table('b', [[10, 0]])
    t[15] = obj_table('b', [[0] * 2])
    # levelThresholds: levels 0..49 (the highest level the code names, drawLevelInfo), row i =
    # (score from which level i starts, score from level i - 1 to level i)
    t[9] = obj_table('i', [[50 * i * (i + 1), 100 * i] for i in range(50)])
    # growthTable (Screens.handleBonusScreen: the event bonus of each trigger 0-6 (panel 34),
    # column 1 of stat 0 and column 2 of stat 2, shown and paid)
    t[10] = obj_table('i', [[0, 10, 5] for _ in range(7)])
    # the store's price table (textLayout): rows 0-3 Coin, 4-7 Cash, column 0 the amount shown
    # and granted (Screens.handleSetupScreen, GameEngine.purchaseSelection)
    t[17] = obj_table('i', [[100], [250], [600], [1500], [10], [25], [60], [150]])
    return t


def habitats(sprites):
    """The two habitat sprites (itemLayer field 1), both in the game's loading list (state 5), as
    the first habitat's must be: PetRegistry.processEntry frees the current habitat's sprite
    before it loads another (Screens.loadCameraData), and before the first there is none. Frame
    0's point groups place a habitat's parts (processEntry counts them, GameEngine.
    loadItemPositions keeps them): 0 the pet spots (up to 4), 1 the item holders and 2 the sides
    (one per spot), 3 the pets' bubbles (Screens.updatePetSprites; 50 above the middle of the
    pet's 40 x 40 box, so the bubble's tap range, 40 around it, stays off the pet), 4 the tiles
    (one per two spots). Sprite 13 has 2 spots, sprite 14 has 4."""
    def habitat(spots, w):
        pts = [(0, 20 + 40 * i, 40) for i in range(spots)]
        pts += [(1, 20 + 40 * i, 10) for i in range(spots)]
        pts += [(2, 10 + 40 * i, 60) for i in range(spots)]
        pts += [(3, 40 + 40 * i, -10) for i in range(spots)]
        pts += [(4, 40 + 80 * i, 80) for i in range(spots // 2)]
        return sprite(modules=[(0, 0, w, 100)], frames=[[(0, 0, 0, 0)]], points=[pts])
    sprites[13] = habitat(2, 100)
    sprites[14] = habitat(4, 180)
    return sprites


def pets(sprites):
    """The pets' sprites (17 + hitMasks[kind][1]): one 40 x 40 frame in animation 0, the box of
    the pet's role-0 part (Actor.hitTest). Sprite 17 is the sheet of the pets' other role parts
    (GameEngine's sheet bases; in the game's loading list, state 5, so a restored game's pets
    have it too): animation 0 (props[3]), whose frame's points 0 and 1 are the
    anchors a hat is drawn at (Actor.drawSlot: role 6 the first, role 1 the second), on the top
    middle of the pet."""
    for i in range(18, 29):
        sprites[i] = sprite(modules=[(0, 0, 40, 40)], frames=[[(0, 0, 0, 0)]], anims=[[(0, 1, 0, 0, 0)]])
    sprites[17] = sprite(modules=[(0, 0, 16, 16)], frames=[[(0, 0, 0, 0)]], anims=[[(0, 1, 0, 0, 0)]],
                         points=[[(0, 20, 0), (1, 20, 0)]])
    return sprites


def main():
    packs = {}
    # /0 is opened (SoundRegistry.loadAssets) and at once replaced by /3: no entries.
    packs['0'] = pack([])
    packs['1'] = pack([obj_ints(cos_table()), obj_ints(sqrt_table())])
    packs['2'] = pack(font())
    # /3: the 21 sounds SoundPlayer.loadSound(0..20) caches.
    packs['3'] = pack([(1, silent_wav()) for _ in range(21)])
    packs['4'] = pack(strings())
    # /5: the 314 sprites of GameEngine.sprites (0, 10, 56 while booting, then the loading lists;
    # Actor draws 125, 136, 310, 312 and 313).
    # Sprite 4, the items' (catalogue fields 1, 17-22), has animation 0 (one step of its frame): a
    # pair toy's idle and busy animation, whose frame is its hit box (Actor.getBounds).
    sprites = [blank_sprite() for _ in range(314)]
    sprites[4] = sprite(modules=[(0, 0, 16, 16)], frames=[[(0, 0, 0, 0)]], anims=[[(0, 1, 0, 0, 0)]])
    packs['5'] = pack(pets(habitats(sprites)))
    # /6: background map layer 0 (AnimationCursor.load, entries named by scheduleTable[0]):
    # entry 0 header (columns, rows, tile width, tile height), entry 1 cell flags, entry 2 cells.
    # One screen high (ScreenSize 240) of 16 x 16 tiles and as wide as the camera goes: the areas
    # stand at x 200 + 160 * area (PetRegistry.getRowY), area 6 the last the paging shows, and
    # the camera aims 64 before one (highlightItem), so 1096 + 320 = 1416 -> 1440. Every cell is
    # empty (255): the layer is a blank image the game stamps its sprites into (drawPreview, start).
    cols, rows = 1440 // 16, H // 16
    packs['6'] = pack([bytes([cols, rows, 16, 16]), b'', bytes([255] * (cols * rows))])
    packs['7'] = pack(level_tables())
    packs['8'] = pack(layouts())
    # /9 entry 0: the level script of loading step 10, an opcode stream (each record 1 opcode
    # byte + ScreenController.lookupCategory(op) bytes, LE). Section 0 (opcode 1: u8, s16 x4, u8)
    # is the tutorial: it has no start condition, the parse queues it while the tutorial runs,
    # and once done restoreUnits drops its steps. Its three routes (opcode 2: s16, u8, s16, u8):
    # 0, the guide: 52 shows a first page (closing a page brings back the game bar, panel 47, which
    # a restart's reload leaves closed), 50 points at the menu button (layer 3, item 0), 110 waits for the side menu
    # (panel 48) to open, 50 points at its shop entry (layer 5, item 5), 101 waits for that
    # entry's command (5 on layer 5); 1, 118 waits for a habitat (category 0) to be bought, the
    # guide leads to the shop again as in route 0, and 118 waits for a pet (category 1); 2, 63
    # points the guide at the pet (Actor task 1: its bubble, task 8, opens care only once the
    # tutorial is done, but a tap on the pet opens its info panel, whose care entry starts a
    # game), -4 waits for a care game's end (event 35; u8 255 any care mode, u8 1 one game, s16 0
    # its least reward), which takes the bubble pair the pet got on its placing away, 58 ends the
    # guide and 53 ends the tutorial and gives the pet its bubble pair again.
    route = b'\x02' + bytes(6)
    to_shop = b'\x32\x03\x00\x01\x00' + b'\x6e\x00\x30' + b'\x32\x05\x05\x01\x00' + b'\x65\x00\x05\x05'
    script = (b'\x01' + bytes(10)
              + route + b'\x34\x00' + struct.pack('<h', 450) + b'\xff\xff' + to_shop
              + route + b'\x76\x00\x00\xff' + to_shop + b'\x76\x00\x01\xff'
              + route + b'\x3f' + struct.pack('<hB', 1, 0) + b'\xfc' + bytes([0, 255, 1]) + struct.pack('<h', 0)
              + b'\x3a' + b'\x35')
    # Section 1, the first task: id 1, texts 301 (header 6), 300 (7, its title), 302 (8), header
    # 5 0, header 10 1 (the task screen's button opens the pet shop). Tile record 20 (u8) queues
    # it once the section of id 0, the tutorial, ends (ScreenController.scanReadyUnits 20, as a
    # unit's retreat raises it); map record 10 (i32 coins, s16 XP, u8 cash, then the same three
    # added outside a restricted purchase) is its reward, paid when it ends (applyItemEffect)
    # and shown by its end panel (message 25, screen 39). Routes: 0 the entrance (none), 1 the
    # goal (goal count 1, shown as "% of %"): 118 waits for a pet (category 1) to be bought, 2 the
    # retreat (none).
    script += (b'\x01\x01' + struct.pack('<hhhh', 301, 300, 302, 0) + b'\x01'
               + b'\x14\x00'
               + b'\x0a' + struct.pack('<ihB', 50, 100, 0) + struct.pack('<ihB', 0, 0, 0)
               + route
               + b'\x02' + struct.pack('<hBhB', 1, 0, 0, 0) + b'\x76\x00\x01\xff'
               + route)
    packs['9'] = pack([script])
    # /10 entry 0: animation set 0 (TreeNode.build, LE): i32 group count, per group s16 key,
    # i32 entry count, s16, then its entries: i32 kind (3), i32, s16, s16 frame count, and per
    # frame s16 key, i32 command count, commands (i32 opcode; 41: s16 x, s16 y). Actor plays
    # animations by group index (changeAnim, setRestAnim, queueMove: up to 36) with as many parts
    # as group 0 has entries (getInfo 0). Each group here has one part over two keys, 0 and 8:
    # command 41 moves the part from (0, 0) toward (4, -2), so an animation runs 9 frames, moves
    # its part and ends (event 2, which a script's opcode 3 waits for). Key 0 also binds the part
    # to a role (command 105: i32 role). Each group has a part for every role Actor addresses on a
    # pet: 0 the pet's own sprite (enemyIndex + kind), whose box Actor.hitTest tests (the pet is
    # tapped, and in the care games rubbed or reached); 1 the body a hat is drawn on; 10, 11 and
    # 14 the shadow, the item and the hand of the throw game (care mode 1). Group 5, the walk
    # (Actor.moveTo: stateVars[0]), also sets up its intro/outro pair on key 0 (command 106: s16
    # loop, s16 outro): a walk moves the pet only while the loop (group 6) plays, and its outro
    # (group 4) puts it at its goal (the throw game walks the pet to x 50 before the aim).
    groups = 37
    roles = (0, 1, 10, 11, 14)

    def entry(role, extra=b''):
        frames = (struct.pack('<hi', 0, 2 + (len(extra) > 0)) + struct.pack('<ihh', 41, 0, 0) + struct.pack('<ii', 105, role)
                  + extra + struct.pack('<hi', 8, 1) + struct.pack('<ihh', 41, 4, -2))
        return struct.pack('<iihh', 3, 0, 0, 2) + frames

    def group(extra=b''):
        return struct.pack('<hih', 0, len(roles), 0) + entry(roles[0], extra) + b''.join(entry(r) for r in roles[1:])
    walk = struct.pack('<ihh', 106, 6, 4)
    packs['10'] = pack([struct.pack('<i', groups) + b''.join(group(walk if g == 5 else b'') for g in range(groups))])
    # /11: the two splash sprites (runLoadPhase).
    packs['11'] = pack([blank_sprite(), blank_sprite()])
    os.makedirs(OUT, exist_ok=True)
    for name, data in packs.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
