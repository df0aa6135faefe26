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
    fmt = {1: '>B', 2: '>H', 4: '>i'}[width]
    return struct.pack('>H', len(values)) + b''.join(struct.pack(fmt, v & (0xffff if width == 2 else 0xff) if width < 4 else v) for v in values)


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
    [0, 1000], [0, 1024],            # 0, 1: event two
    [0, 1536], [0, 1000],
    [0, 1024], [0, 1024],
    [0, 1024], [0, 1024],
    [0, 1024], [0, 1024],            # 8..13: event one
    [0, 1024], [0, 1024],
    [0, 1024], [0, 1024],
]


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
    write('ma', png(32, 8, [('tri', RED, 0, 0, 8, 8, 'r'), ('tri', BLACK, 8, 0, 8, 8, 'u'),
                            ('tri', BLACK, 16, 0, 8, 8, 'd'), ('rect', BLACK, 26, 2, 4, 4)]))


if __name__ == '__main__':
    main()
