#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources from the readable definitions below.

Run from the project's root:  python3 tools/make_resources.py
Formats follow the code that reads them (TextMenu.loadStrings, loadFont, openResourceFile,
readArray / readArrayOfArrays, Image.createImage). Art is plain placeholder shapes.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- packed files and arrays

def packed(records):
    """3 skipped bytes, n offsets counted from byte 3 (the first is 4n, the last closes), records."""
    n = len(records) + 1
    offsets, pos = [], 4 * n
    for r in records:
        offsets.append(pos)
        pos += len(r)
    offsets.append(pos)
    return b'PAK' + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(records)


def array(values, width):
    """readArray: an unsigned 16-bit length, then the elements, each width bytes big-endian."""
    fmt, mask = {1: ('>B', 0xff), 2: ('>H', 0xffff), 4: ('>I', 0xffffffff)}[width]
    return struct.pack('>H', len(values)) + b''.join(struct.pack(fmt, v & mask) for v in values)


def arrays(lists, width):
    """readArrayOfArrays: an unsigned 16-bit count, then each array as above."""
    return struct.pack('>H', len(lists)) + b''.join(array(v, width) for v in lists)


# ---------------------------------------------------------------- images

def png(w, h, shapes, background=None):
    """A w x h RGBA image; shapes are ('rect'|'oval'|'frame'|'ring'|'tri', colour, x, y, w, h[, ...])."""
    px = [[background or 0] * w for _ in range(h)]

    def put(x, y, c):
        if 0 <= x < w and 0 <= y < h:
            px[y][x] = c

    for s in shapes:
        kind, c, x0, y0, sw, sh = s[:6]
        for y in range(y0, y0 + sh):
            for x in range(x0, x0 + sw):
                if kind == 'rect':
                    put(x, y, c)
                elif kind == 'frame':
                    if x in (x0, x0 + sw - 1) or y in (y0, y0 + sh - 1):
                        put(x, y, c)
                else:
                    # ellipse test on pixel centres
                    dx = (x + 0.5 - x0 - sw / 2.0) / (sw / 2.0)
                    dy = (y + 0.5 - y0 - sh / 2.0) / (sh / 2.0)
                    d = dx * dx + dy * dy
                    if kind == 'oval' and d <= 1.0:
                        put(x, y, c)
                    elif kind == 'ring' and 1.0 >= d >= (1 - 2.5 / min(sw, sh)) ** 2:
                        put(x, y, c)
                    elif kind == 'tri':
                        # a triangle pointing in direction s[6]: 'r', 'u', 'd'
                        fx, fy = (x - x0 + 0.5) / sw, (y - y0 + 0.5) / sh
                        inside = {'r': abs(fy - 0.5) <= 0.5 * (1 - fx), 'u': abs(fx - 0.5) <= 0.5 * fy,
                                  'd': abs(fx - 0.5) <= 0.5 * (1 - fy)}[s[6]]
                        if inside:
                            put(x, y, c)
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', ((c & 0xffffff) << 8) | ((c >> 24) & 0xff)) for c in row) for row in px)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


BLACK, WHITE, GREY, RED, YELLOW, BLUE, GREEN = 0xff000000, 0xffffffff, 0xff909090, 0xffe02020, 0xfff0d020, 0xff2040c0, 0xff30a040

# ---------------------------------------------------------------- strings (/t)

STRINGS = {
    0: 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .-!',  # name-entry characters
    1: 'No valid attempt!',
    2: 'Fire fixes the angle on the run-up, then hit the three marks.',
    3: 'Loading',
    4: 'Get ready',
    5: 'Angle', 6: 'Power',            # event two's result labels
    7: 'Distance', 8: 'Style',         # event one's result labels
    9: 'Total A', 10: 'Total B',       # the overall table's labels
    11: 'Doubles', 12: 'Singles',      # event three's result labels
    13: 'About', 14: 'Back', 15: 'Continue', 16: 'Exit', 17: 'Menu', 18: 'Help', 19: 'Main menu',
    20: 'Single player', 21: 'Player', 22: 'Player', 23: 'Enter your name', 24: 'Players', 25: 'Start game',
    26: 'Multiplayer', 27: 'Practice', 28: 'High scores', 29: 'Options', 30: 'Hints', 31: 'Music',
    32: 'Reset high scores', 33: 'Sound effects', 34: 'On', 35: 'Off',
    36: 'Throw', 37: 'Jump', 38: 'Sprint',
    39: 'Press fire as the needle passes the middle of each ring to gain speed, then hold fire and let go at the right power.',
    40: 'Three events are played in turn. Each event gives two scores.',
    41: 'Press fire on the run-up to fix the angle, then press fire as the pointer meets each mark.',
    42: 'Press the key shown on each target as the runner reaches it.',
    43: 'Exit the game?', 44: 'This ends the saved game. Go on?', 45: 'Reset all high scores?', 46: 'Again?',
    47: 'Sound on?', 48: 'Overall',
    49: ':10: :8:, :11: :9:, :0:.:1:.:2: :3:.:4::5:',  # a score entry's details
    50: ' am', 51: ' pm',
    52: 'Events\\Version :0:\\Three track events for 1 to 4 players.',
    53: 'Cancel', 54: 'No', 55: 'OK', 56: 'Yes',
    57: 'Paused - press a key',
    58: 'Well done!',
    59: 'Press the key on each target in time!',
}


def strings():
    count = max(STRINGS) + 1
    texts = [STRINGS.get(i, '').encode('ascii') for i in range(count)]
    # one range: codes 0..127 are the characters 0..127
    head = struct.pack('<HHB', count, max(len(t) for t in texts), 1) + struct.pack('<BBH', 0, 128, 0)
    head += b'\0\0' + struct.pack('<H', 0)
    return head + b''.join(t + b'\xff' for t in texts)


# ---------------------------------------------------------------- fonts (/FNT.bin)

# A 5x7 font: five columns per glyph, bit 0 at the top.
GLYPHS = {
    '!': '00005f0000', '"': '0007000700', '#': '147f147f14', '%': '2313086462', '&': '3649552250',
    "'": '0005030000', '(': '001c224100', ')': '0041221c00', '*': '082a1c2a08', '+': '08083e0808',
    ',': '0050300000', '-': '0808080808', '.': '0060600000', '/': '2010080402', ':': '0036360000',
    '=': '1414141414', '?': '0201510906', '>': '4122140800', '<': '0008142241',
    '0': '3e5149453e', '1': '00427f4000', '2': '4261514946', '3': '2141454b31', '4': '1814127f10',
    '5': '2745454539', '6': '3c4a494930', '7': '0171090503', '8': '3649494936', '9': '064949291e',
    'a': '7e1111117e', 'b': '7f49494936', 'c': '3e41414122', 'd': '7f4141221c', 'e': '7f49494941',
    'f': '7f09090101', 'g': '3e41415132', 'h': '7f0808087f', 'i': '00417f4100', 'j': '2040413f01',
    'k': '7f08142241', 'l': '7f40404040', 'm': '7f0204027f', 'n': '7f0408107f', 'o': '3e4141413e',
    'p': '7f09090906', 'q': '3e4151215e', 'r': '7f09192946', 's': '4649494931', 't': '01017f0101',
    'u': '3f4040403f', 'v': '1f2040201f', 'w': '7f2018207f', 'x': '6314081463', 'y': '0304780403',
    'z': '6151494543',
}


def font(scale):
    """Glyph data for TextMenu.loadFont: not indexed (letters match both cases), drawn from fill rectangles."""
    w, h = 5 * scale, 7 * scale
    data = struct.pack('>hbhh', len(GLYPHS), 2, (2 * scale + 1) << 8 | 1, (h + scale + 1 + h) << 8 | h)
    for ch, cols in sorted(GLYPHS.items()):
        rects = []
        for cx in range(5):
            col = int(cols[2 * cx:2 * cx + 2], 16)
            y = 0
            while y < 7:
                if col >> y & 1:
                    y1 = y
                    while y1 < 7 and col >> y1 & 1:
                        y1 += 1
                    rects.append((cx * scale) << 24 | (y * scale) << 16 | scale << 8 | (y1 - y) * scale)
                    y = y1
                else:
                    y += 1
        data += struct.pack('>Hb', ord(ch), len(rects)) + b''.join(struct.pack('>I', r) for r in rects)
        data += struct.pack('>II', w << 8 | h, w << 8)
    return data


def fonts():
    blank = png(1, 1, [])
    return packed([blank, font(1), blank, font(1), blank, font(2)])


# ---------------------------------------------------------------- key-frame curves (/f.bin)

# Pairs (times, values) of unsigned 16-bit values; values above 32767 read as negative.
CURVES = [
    # event two: 0 the run after the throw over time (of 1024), 1 its length from the power bar,
    # 3 the runner's animation speed by power step, 2 the power step by power
    [0, 1000, 2000, 3000], [0, 600, 900, 1024],
    [0, 1024, 1536], [600, 4200, 1500],
    [0, 1, 2, 3, 4], [300, 200, 140, 100, 70],
    [0, 100, 200, 300, 400], [0, 1, 2, 3, 4],
    # event one: 0 the height of a hop (of 1024) along it, 1 a hop's length in ms by its energy,
    # 3 the take-off angle by the angle fixed on the run-up
    [0, 256, 512, 768, 1024], [0, 768, 1024, 768, 0],
    [0, 600], [250, 1200],
    [0, 90], [5, 85],
]

# ---------------------------------------------------------------- banks (/b0.bin .. /b4.bin)

def person(color, legs=0, arm=False):
    """A 12x24 standing figure: head, body, legs apart by `legs`, an arm raised with a flag."""
    shapes = [('oval', 0xfff0c090, 3, 0, 6, 6), ('rect', color, 2, 6, 8, 10),
              ('rect', BLACK, 3 - legs, 16, 2, 8), ('rect', BLACK, 7 + legs, 16, 2, 8)]
    if arm:
        shapes += [('rect', color, 10, 0, 2, 8), ('rect', YELLOW, 10, 0, 2, 3)]
    return shapes


def sheet(cells):
    """One bank record pair: a strip of cells (w, h, shapes) and its clip table (x, y, w, h per clip)."""
    x, clips, shapes = 0, [], []
    for w, h, cell in cells:
        clips.append((x, 0, w, h))
        shapes += [(s[0], s[1], s[2] + x) + tuple(s[3:]) for s in cell]
        x += w
    height = max(h for _, h, _ in cells)
    return [png(x, height, shapes), struct.pack('>b', len(clips)) + b''.join(struct.pack('>4h', *c) for c in clips)]


ORANGE, PURPLE, CYAN, MAGENTA, BROWN = 0xfff08020, 0xff8030c0, 0xff20c0d0, 0xffd02090, 0xff805020


def figures(color, arm=False):
    return sheet([(12, 24, person(color)), (12, 24, person(color, 2, arm))])


BANKS = {
    # shared by the three events: runner, follow-through, judge, second judge
    3: figures(RED) + figures(ORANGE) + figures(BLUE, True) + figures(PURPLE, True),
    # event one: the jumper (stand, crouch, fly, slide); the obstacles (crate, lid, barrel, spring)
    2: sheet([(12, 24, person(GREEN)), (12, 18, [('oval', 0xfff0c090, 3, 0, 6, 6), ('rect', GREEN, 1, 6, 10, 12)]),
              (24, 10, [('oval', 0xfff0c090, 18, 0, 6, 6), ('rect', GREEN, 0, 3, 18, 5)]),
              (24, 6, [('rect', GREEN, 0, 0, 24, 6)])]) +
       sheet([(20, 16, [('rect', BROWN, 0, 0, 20, 16), ('frame', BLACK, 0, 0, 20, 16)]), (20, 6, [('rect', YELLOW, 0, 0, 20, 6)]),
              (16, 18, [('rect', GREY, 0, 0, 16, 18), ('frame', BLACK, 0, 0, 16, 18)]),
              (16, 10, [('rect', RED, 0, 6, 16, 4), ('frame', BLACK, 2, 0, 12, 6)])]),
    # event two: the thrower, the runner pumped up to speed
    0: figures(CYAN) + sheet([(12, 24, person(MAGENTA)), (12, 24, person(MAGENTA, 2)),
                              (16, 12, [('rect', MAGENTA, 0, 4, 16, 8)]), (12, 20, person(MAGENTA, 1))]),
    # event three: three spare sheets and the targets (knocked down, hurdle, flying target)
    4: sheet([(8, 8, [('rect', GREY, 0, 0, 8, 8)])]) * 3 +
       sheet([(24, 6, [('rect', RED, 0, 0, 24, 6)]), (24, 20, [('frame', BLACK, 0, 0, 24, 20), ('rect', WHITE, 1, 1, 22, 5)]),
              (16, 12, [('oval', YELLOW, 0, 0, 16, 12), ('ring', BLACK, 0, 0, 16, 12)])]),
    # the result screen: two score boards
    1: sheet([(40, 30, [('rect', WHITE, 0, 0, 40, 30), ('frame', BLACK, 0, 0, 40, 30)]),
              (40, 30, [('rect', YELLOW, 0, 0, 40, 30), ('frame', BLACK, 0, 0, 40, 30)])]),
}

# ---------------------------------------------------------------- animations (/a0.bin .. /a4.bin)

IMG, IMG_HIDDEN, POINT, POINT_HIDDEN = 1, 0, 3, 2


def anim(bones, loop=-1, blocks=(), mult=100):
    """A loadFrame record. bones: (flags, keys); an image key is (duration, clip, x, y, attributes), a point
    key (duration, on, x, y); durations count mult ms. Event block k fires when bone 0 enters key blocks[k][0];
    it also names the key each bone jumps to. loop: -1 repeats, 0 plays once."""
    n = len(bones)
    d = struct.pack('>bhb', n, mult, loop) + bytes(range(n)) + struct.pack('>b', len(blocks))
    d += b''.join(bytes(b) for b in blocks) + bytes(f for f, _ in bones) + bytes(len(k) for _, k in bones)
    for _, keys in bones:
        d += b''.join(struct.pack('>%dh' % len(k), *k) for k in keys)
    return d


def stand(clips, dur, w=12, h=24, dy=0):
    """An image bone showing clips in turn, standing on the object's point."""
    return IMG, [(dur, c, -(w // 2), -h + dy, 0) for c in clips]


ANIMS = {
    3: [anim([stand([0, 1], 3)]),                                   # follow-through
        anim([stand([0, 1], 2)]),                                   # running
        anim([stand([0, 0, 0, 1], 4)]),                             # judge waiting
        anim([stand([1, 0, 1, 0], 5), (POINT, [(5, 1, 0, -24)] * 4)], 0, [[1, 1], [2, 2]]),  # judge signals
        anim([stand([0, 1, 0, 1], 4)], -1, [[1], [2]])],            # second judge
    2: [anim([stand([0], 10, 20, 16), (IMG, [(10, 1, -10, -22, 0)])]),                 # obstacle that keeps moving
        anim([stand([3, 3, 3], 2, 16, 10)], 0),                    # spring
        anim([stand([2, 2], 2, 16, 18)], 0),                       # barrel
        anim([stand([3, 3], 3, 24, 6)], 0),                        # jumper slides
        anim([stand([2], 2, 24, 10)]),                             # jumper flies
        anim([stand([1, 2], 2, 24, 18)]),                          # jumper bounces
        anim([stand([0, 1], 5)])],                                 # jumper waits
    0: [anim([stand([0, 1, 0], 3)], -1, [[1]]),                    # thrower slows down
        anim([stand([0, 1], 2)]),                                  # thrower pumps
        anim([stand([0], 5)]),                                     # thrower waits
        anim([stand([0, 1], 1)]),                                  # runner fast
        anim([stand([2, 3, 2], 3, 16, 12)], 0),                    # runner out of power
        anim([stand([0, 3, 0], 3)], 0, [[1]]),                     # runner recovers
        anim([stand([0, 1], 2)]),                                  # runner
        anim([stand([0], 5)])],                                    # runner waits
    4: [anim([stand([1, 1, 0], 2, 12, 24, 6)], 0),                 # runner ducks
        anim([(IMG, [(2, 0, -6, -32, 0), (2, 1, -6, -40, 0), (2, 0, -6, -32, 0)])], 0),  # runner jumps
        anim([stand([1, 0, 1], 5)], 0, [[1]]),                     # judge at the finish
        anim([stand([1, 0], 5)], 0),                               # second judge cheers
        anim([stand([0, 0], 5)], 0),                               # second judge does not
        anim([(IMG_HIDDEN, [(3, 0, -12, -36, 0)]), (POINT, [(3, 1, 0, -60)]),           # flying target on a line
              (IMG, [(3, 2, -8, -46, 0)]), (POINT, [(3, 1, 0, -46)])]),
        anim([(IMG_HIDDEN, [(3, 0, -12, -6, 0)]), (POINT, [(3, 1, 0, -40)]),            # hurdle
              (IMG, [(3, 1, -12, -20, 0)]), (POINT_HIDDEN, [(3, 1, 0, -20)])])],
    1: [anim([stand([0, 0], 300, 40, 30), (POINT, [(300, 0, 0, -15), (300, 1, 0, -15)])], 0, [[1, 1]]),
        anim([stand([1, 1], 300, 40, 30), (POINT, [(300, 0, 0, -15), (300, 1, 0, -15)])], 0, [[1, 1]])],
}

# ---------------------------------------------------------------- icons and shapes (/o.bin)

def shapes(records):
    return array([v for r in records for v in r], 4)


OBJECTS = {
    0: png(16, 10, [('oval', GREEN, 0, 0, 16, 10)]),                                    # bush
    1: png(8, 20, [('rect', BLACK, 0, 0, 2, 20), ('rect', RED, 2, 0, 6, 5)]),            # flag
    2: shapes([(0, 20, 4), (1, BLACK, WHITE, 0, 0, 40, 4)]),                             # line on the ground
    3: shapes([(0, 2, 16), (1, BLACK, RED, 0, 0, 4, 16)]),                               # marker post
    4: png(20, 30, [('rect', BROWN, 8, 16, 4, 14), ('oval', GREEN, 0, 0, 20, 20)]),      # tree
    5: png(4, 24, [('rect', GREY, 0, 0, 4, 24)]),                                        # pole up to the sky
    7: shapes([(0, 10, 20), (1, BLACK, WHITE, 0, 0, 20, 12), (1, BLACK, BLACK, 9, 12, 2, 8)]),  # sign
    12: png(20, 12, [('rect', BROWN, 0, 0, 20, 12), ('frame', BLACK, 0, 0, 20, 12)]),    # low obstacle
    13: png(14, 20, [('rect', GREY, 0, 0, 14, 20), ('frame', BLACK, 0, 0, 14, 20)]),     # tall obstacle
}

# ---------------------------------------------------------------- levels (/TMC.bin, /TOK.bin, /TSB.bin, /TJR.bin)

def level(layers):
    """5 records: layer codes, depths, and per layer the object ids, x and y (sorted by x)."""
    layers = [(c, d, sorted(objs, key=lambda o: o[1])) for c, d, objs in layers]
    return packed([array([c for c, _, _ in layers], 1), array([d for _, d, _ in layers], 2),
                   arrays([[o[0] for o in objs] for _, _, objs in layers], 1),
                   arrays([[o[1] for o in objs] for _, _, objs in layers], 2),
                   arrays([[o[2] for o in objs] for _, _, objs in layers], 2)])


def row(object_id, x0, x1, step, y):
    return [(object_id, x, y) for x in range(x0, x1, step)]


SKY = (3, 4096, row(4, 0, 4000, 500, 520) + row(5, 300, 4000, 1700, 520))   # sky bands, far trees
FIELD = (2, 2048, row(0, 0, 8000, 700, 520))                                  # the field's gradient strip
LEVELS = {
    # event one: action on layer 2, obstacles (y 512) 12, 13 and objects 14 to 16 on the same layer
    'TOK': level([(0, 700, row(0, 0, 9000, 900, 400)), (0, 850, []),
                  (4, 1024, [(2, 3422, 520), (22, 3650, 600), (18, 11400, 600), (12, 4600, 512), (14, 5600, 512),
                             (13, 6600, 512), (15, 7600, 512), (16, 8600, 512), (12, 9600, 512), (14, 10600, 512)]
                   + row(3, 4000, 12500, 1000, 530)),
                  FIELD, SKY]),
    # event two: action on layer 2
    'TMC': level([(0, 700, row(0, 0, 4000, 700, 400)), (0, 850, []),
                  (0, 1024, [(23, 350, 520), (22, 3100, 600), (18, 4450, 600), (7, 150, 520)] + row(3, 1000, 5000, 1000, 530)),
                  FIELD, SKY]),
    # event three: action on layer 1
    'TSB': level([(0, 700, row(0, 0, 9000, 1100, 400)),
                  (0, 1024, [(2, 530, 520), (2, 12718, 520), (22, 12900, 600), (18, 13100, 600), (1, 12718, 560)]),
                  FIELD, SKY]),
    # the result screen
    'TJR': level([(0, 1024, [(20, 400, 520), (21, 624, 520), (1, 300, 560), (1, 724, 560)]), FIELD, SKY]),
}

# ---------------------------------------------------------------- sound (/sfx.bin, /0.mid)

def midi(notes, tempo=500000):
    """A format 0 MIDI file playing the notes (pitch, sixteenths) on a piano."""
    ev = struct.pack('>BBBB', 0, 0xff, 0x51, 3) + tempo.to_bytes(3, 'big') + bytes([0, 0xc0, 0])
    for pitch, length in notes:
        ev += bytes([0, 0x90, pitch, 90, 30 * length, 0x80, pitch, 0])
    ev += bytes([0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 120) + b'MTrk' + struct.pack('>I', len(ev)) + ev


TUNE = [(60, 2), (64, 2), (67, 2), (72, 4), (67, 2), (64, 2), (60, 4)]


def main():
    os.makedirs(OUT, exist_ok=True)
    write('t', strings())
    write('FNT.bin', fonts())
    write('f.bin', arrays(CURVES, 2))
    write('w', png(60, 24, [('rect', WHITE, 0, 0, 60, 24), ('frame', BLACK, 0, 0, 60, 24), ('rect', GREY, 8, 10, 44, 4)]))
    write('p0', png(12, 12, [('oval', WHITE, 0, 0, 12, 12), ('ring', BLACK, 0, 0, 12, 12)]))
    write('s', png(160, 120, [('rect', BLUE, 0, 0, 160, 120), ('oval', YELLOW, 50, 20, 60, 60), ('rect', GREEN, 0, 90, 160, 30)]))
    write('n', png(160, 120, [('rect', GREEN, 0, 0, 160, 120), ('rect', WHITE, 0, 58, 160, 4)]))
    write('mb', png(16, 12, [('frame', BLACK, 0, 0, 16, 12), ('rect', GREY, 2, 2, 12, 8)]))
    # four 8x8 frames side by side: focus arrow, up, down, end of text
    for n, recs in BANKS.items():
        write('b%d.bin' % n, packed(recs))
    for n, recs in ANIMS.items():
        write('a%d.bin' % n, packed(recs))
    write('o.bin', packed([OBJECTS.get(i, b'') for i in range(16)]))
    for name, data in LEVELS.items():
        write(name + '.bin', data)
    write('0.mid', midi(TUNE * 2))
    # the effects the code plays are the phone's own format; these are short tunes in their places
    write('sfx.bin', packed([midi([(72 + i % 12, 1)]) if i in (13, 14, 15) else b'' for i in range(17)]))
    write('p3', png(79, 22, [('rect', WHITE, 0, 0, 79, 22), ('frame', BLACK, 0, 0, 79, 22), ('frame', BLACK, 5, 10, 69, 12)]))
    write('c0', png(24, 24, [('ring', BLACK, 0, 0, 24, 24)]))
    write('c1', png(10, 10, [('oval', RED, 0, 0, 10, 10), ('ring', BLACK, 0, 0, 10, 10)]))
    write('a5', png(12, 64, [('rect', WHITE, 0, 0, 12, 64), ('frame', BLACK, 0, 0, 12, 64)]))
    write('a6', png(8, 8, [('tri', RED, 0, 0, 8, 8, 'r')]))
    write('m0', png(64, 40, [('oval', GREEN, 0, 0, 64, 40), ('ring', BLACK, 0, 0, 64, 40)]))
    write('ma', png(32, 8, [('tri', RED, 0, 0, 8, 8, 'r'), ('tri', BLACK, 8, 0, 8, 8, 'u'),
                            ('tri', BLACK, 16, 0, 8, 8, 'd'), ('rect', BLACK, 26, 2, 4, 4)]))


if __name__ == '__main__':
    main()
