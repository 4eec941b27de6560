#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the strings, the fighters' moves,
hit boxes and combos, blank sounds, and flat one-colour placeholder art."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

STRINGS = {
    0: 'Back', 1: 'Kung Fu', 2: 'New game', 3: 'Options', 4: 'Help', 5: 'About', 6: 'Exit',
    7: 'Game mode', 8: 'Training', 9: 'Fight', 10: 'Tournament', 11: 'Continue', 12: 'New game',
    13: 'Options', 14: 'Sound', 15: 'Vibration', 16: 'Lights', 17: 'Help',
    18: '4/6 walk, back guards\n2 jump\n3 flying kick\n1 crouch, 1 1 jump back\n5 kick\n8 punch\n'
        '7 block\nCombos: 5 5 8, 8 8 5\nLeft soft key: pause',
    19: 'Kung Fu\nfor Nokia 3510i\nVersion 1.0',
    20: 'Dragon', 21: 'Tiger', 22: 'Crane', 23: 'Snake', 24: 'Monkey', 25: 'Mantis', 26: 'Panther',
    27: 'Eagle', 28: 'Stage', 29: 'vs', 30: 'Your fighter', 31: 'Opponent', 32: 'Next round',
    33: 'Round won', 34: 'Round lost', 35: 'Next stage', 36: 'You win!', 37: 'You lose',
    38: 'Difficulty', 39: 'Easy', 40: 'Normal', 41: 'Hard', 42: 'Champion!', 43: 'All beaten',
    45: 'Game over', 46: 'Try again', 47: 'Combo!', 48: 'Score ', 49: 'High score', 50: 'Hits ',
    51: 'Combos ', 52: 'Time ', 53: 'Energy ', 54: 'Fighter',
}

# action -> (frames as (x step, sprite frame), hold); sprite frames: 0-1 idle, 2-3 walk, 4 block,
# 5 jump, 6 punch high, 7 punch low, 8 kick high, 9 kick low, 10 crouch, 11 crouch punch
MOVES = [
    ([(0, 0), (0, 1)], 0), ([(2, 2), (2, 3)], 0), ([(2, 2), (2, 3)], 0), ([(0, 4)], 8),
    ([(0, 5)], 0), ([(0, 0), (0, 6)], 8), ([(0, 0), (0, 9)], 8), ([(0, 0), (0, 7)], 8),
    ([(0, 0), (0, 8)], 8), ([(0, 0), (0, 8)], 8), ([(0, 0), (0, 7)], 8), ([(0, 10)], 0),
    ([(0, 10), (0, 11)], 0), ([(0, 4)], 0),
]
# sprite frame -> attack box rows (y1, y2) for the frames that strike
STRIKES = {6: (4, 12), 7: (10, 18), 8: (4, 14), 9: (18, 28), 11: (16, 24)}
WIDTHS = [32, 48, 32, 32, 48, 48, 48, 32]
FRAMES = [18, 16, 15, 15, 17, 13, 12, 15]
THROWS = [5, 0, 5, 0, 5, 0, 5, 0]
COLOURS = [0xFC00, 0xF0C0, 0xF00C, 0xFCC0, 0xFC0C, 0xF0CC, 0xF888, 0xFFFF]
# combo move lists (actions), then each fighter's three-key combos (keys as mapKey gives them)
COMBOS = [[9, 7, 8], [7, 10, 5], [6, 9, 8], [5, 7, 9], [10, 10, 8], [8, 9, 6]]
KEYS = [(6, 6, 7), (7, 7, 6)]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(text):
    raw = text.encode('utf-8')
    return struct.pack('>H', len(raw)) + raw


def strings():
    block = struct.pack('>ii', len(STRINGS), max(STRINGS))
    for index in sorted(STRINGS):
        block += struct.pack('>i', index) + utf(STRINGS[index])
    head = struct.pack('>i', 1) + utf('en')
    return head + struct.pack('>i', len(head) + 4) + block


def fighter(n):
    data = bytes([1, THROWS[n]])
    for frames, hold in MOVES:
        data += struct.pack('<i', len(frames))
        for step, frame in frames:
            data += struct.pack('<ii', step, frame)
        data += bytes([1, hold])
    return data + bytes([WIDTHS[n], 32, 3])


def boxes(n):
    w = WIDTHS[n]
    data = b''
    for frame in range(18):
        top = 14 if frame in (10, 11) else 2
        body = (w // 4, top, w * 3 // 4, 31)
        y1, y2 = STRIKES.get(frame, (0, 0))
        attack = (w * 5 // 8, y1, w - 1, y2) if frame in STRIKES else (0, 0, 0, 0)
        data += struct.pack('9b', *body, *attack, 1 if frame in STRIKES else 0)
    return data


def combos():
    data = bytes([len(COMBOS)])
    for moves in COMBOS:
        data += bytes([len(moves)] + [m - 4 for m in moves])
    for n in range(8):
        first = [20, 21] if n == 7 else [n % len(COMBOS), (n + 1) % len(COMBOS)]
        data += bytes([len(KEYS)])
        for combo, keys in zip(first, KEYS):
            data += bytes((combo,) + keys)
    return data


def packed(colour, width, height, frames=1):
    strip = width * frames
    rows = (strip + 1) // 2
    return (bytes([16, 1]) + struct.pack('<HBBHB', colour, width, height, strip, frames)
            + struct.pack('<H', rows * height) + bytes(rows * height))


def tiles(colour, width, height):
    return (bytes([4, 1]) + struct.pack('<HBBHH', 1, 8, 8, width // 8, height // 8)
            + struct.pack('<4H', colour, colour, colour, colour) + bytes(16) + bytes(1)
            + bytes(width // 8 * height // 8 * 2))


def png(colour, width, height):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rgb = bytes(((colour >> s) & 0xF) * 0x11 for s in (8, 4, 0))
    rows = b''.join(b'\0' + rgb * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def main():
    os.makedirs(OUT, exist_ok=True)
    write('sr.ini', strings())
    write('cmb', combos())
    write('r', b''.join(boxes(n) for n in range(8)))
    for i, size in enumerate([57, 43, 40, 21, 18]):
        write(str(i), bytes(size))
    write('t', png(0xF620, 96, 65))
    write('c', tiles(0xF226, 96, 72))
    write('b1', tiles(0xF684, 144, 72))
    write('b2', tiles(0xF468, 144, 72))
    write('v', packed(0xFF80, 8, 8, 3))
    write('l', packed(0xF444, 48, 8))
    write('f', packed(0xFFFF, 4, 6, 11))
    write('cq', packed(0xFFF0, 20, 22, 5))
    for n in range(8):
        c = str(n + 1)
        write('f' + c, fighter(n))
        write('c' + c, tiles(COLOURS[n], WIDTHS[n] * FRAMES[n], 32))
        write('c' + c + 'd', packed(COLOURS[n], WIDTHS[n], 16))
        write('s' + c, packed(0xFFF0, 8, 8, 2))
        write('l' + c, packed(COLOURS[n], 40, 4))
        write('i' + c, packed(COLOURS[n], 16, 16))


if __name__ == '__main__':
    main()
