#!/usr/bin/env python3
"""Writes the placeholder data packs /0 /1 /2 /4 /6 /7 /dataIGP into src/main/resources.

Run from the repo root. Stdlib only. Content is placeholder: blank art, id-only texts,
smallest numbers the readers accept. Layouts follow the readers (SoundManager.parseResource
for the container; loadData, loadLevel, loadDeltaStrings/loadStrings, the Sprite format).
"""
import math, os, struct, zlib

OUT = 'src/main/resources'
u8 = lambda *v: bytes(v)
u16 = lambda *v: struct.pack('<%dH' % len(v), *v)
s32 = lambda *v: struct.pack('<%di' % len(v), *v)


def pack(name, entries):
    """entries: (type byte, payload); one part, entry 0 at offset 0, lengths from the offsets."""
    blobs = [bytes([t]) + p for t, p in entries]
    offs = [sum(map(len, blobs[:i])) for i in range(len(blobs))]
    hdr = s32(len(blobs)) + u8(1) + s32(sum(map(len, blobs))) + b''.join(s32(o) for o in offs[1:])
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(hdr + b''.join(blobs))


def png(w, h, grey):
    """Blank opaque 8-bit greyscale PNG."""
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes([grey]) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 0, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sprite(mods, frames, anims, pals, font=None):
    """Sprite layout (data_formats.md 3.1). mods: (w, h, colour index) filled flat."""
    d = u8(1, 1 if font else 0) + u16(len(mods)) + b''.join(u8(w, h) for w, h, c in mods)
    d += u16(len(frames)) + b''.join(u8(len(fr)) + b''.join(struct.pack('<HhhB', *p) for p in fr) for fr in frames)
    d += u16(len(anims)) + b''.join(u8(len(a)) + b''.join(struct.pack('<HBbbB', *s) for s in a) for a in anims)
    d += u8(len(pals)) + u16(len(pals[0])) + b''.join(struct.pack('<%dI' % len(p), *p) for p in pals)
    d += b''.join(bytes([c]) * (w * h) for w, h, c in mods)
    return d + (font or b'')


def image(w, h, argb):
    """/7 image sprite: one flat module, one frame, one palette."""
    return sprite([(w, h, 1)], [[(0, 0, 0, 0)]], [], [[0, argb]])


os.makedirs(OUT, exist_ok=True)

# /0: 0 = 2048 x s16 table, 4096*cos(2*pi*i/2048) (readers use [a] as cos, [512-a] as sin);
# 1-4 empty; 5 = parts table (loadData).
cos = b''.join(struct.pack('<h', round(4096 * math.cos(2 * math.pi * i / 2048))) for i in range(2048))
parts = u8(20, 20, 20, 20)                       # statScales, stored /10
price = [0, 500, 1500, 3000, 4000, 6000, 1]      # 1 = unlock-only (duel rewards cat1-3 option 6)
labels = [[243, 263, 264, 265], [243] + list(range(245, 251)), [243] + list(range(251, 257)),
          [243] + list(range(257, 263)), [243, 266, 267, 268]]
for c, opts in enumerate(labels):
    parts += u16(269 + c) + u8(len(opts)) + u16(opts[0])
    for o in range(1, len(opts)):
        parts += u16(opts[o]) + s32(price[o]) + u16(0x1111 * o)
pack('0', [(0, cos), (0, b''), (0, b''), (0, b''), (0, b''), (0, parts)])

# /1: one entry per area (loadLevel; event records as B loadLevelStats reads them).
def area(a):
    rgb = lambda v: u8(v >> 16, v >> 8 & 255, v & 255)
    d = u8(4)
    for e in range(4):                           # mode, bronze/silver/gold, section, u16, reward, difficulty, RGB, ring, lp[11]
        d += u8((4 * a + e) % 6) + u16(1, 2, 3) + u8(0) + u16(0) + u8(5, 30) + rgb(0x808080) + b'\x27' * 32 + u8(0)
    d += u8(0, 6, 0, 0, 0, 30, 8, 8, 0) + rgb(0x406040) + u8(0, 0, 0) + rgb(0x404040) + rgb(0xA0A0C0) + u16(6000)
    d += (rgb(0x80A0E0) + u8(1, 7, 8)) * 3 + u16(1000, 62, 300) + bytes(9)
    d += u16(600, 300) + rgb(0x606060) + rgb(0xFFFFFF) + u8(0x10, 0) + rgb(0) + u8(0, 0, 0) + u8(255)
    d += rgb(0xC0C0C0) + rgb(0xFF0000) + rgb(0x00C000) + rgb(0x0000C0) + rgb(0xFFFFFF)
    d += u16(100, 100, 100) + bytes(6) + u16(100, 100) + u8(128, 128, 128) + u8(0)
    d += u16(8) + u8(255, 255, 255, 255) + u16(0, 0) + u8(0)      # object 0 without sprites;
    d += b''.join(u8(9, k, 255, 255) + u16(0, 0) + u8(0) for k in range(7))  # 1-7: item box k (sprite 9 frame k)
    d += u8(0)                                                    # no ids
    d += u16(1) + u8(0) + u16(0)                                  # 1 shape: no points, no commands
    d += u16(1) + u8(0, 0) + rgb(0xE0E0E0) * 2 + rgb(0x408040) * 2 + rgb(0xE0E0E0) * 2 + rgb(0x707070) + u16(0) + u8(0, 0)
    # 7 markers (item box k at x 0), 1 byte, 1 flat section of n segments: a ramp up 10-12 with its lip at 12
    # (slope 15, curve 15 = 170) and curve -15 on 13 to undo its push, item boxes on segments 2, 7, ... (0x4000 | marker)
    n = 40
    seg = lambda i: u16((15 << 11 if 10 <= i <= 12 else 0) | {12: 15 << 6, 13: 17 << 6}.get(i, 0)) + u8(0)
    box = lambda i: u16(0x4000 | (i - 2) // 5 if i % 5 == 2 and i < 35 else 0, 0)
    return (d + u16(7) + b''.join(u8(1 + k) + u16(0) for k in range(7)) + u8(0) + u16(n)
            + b''.join(map(seg, range(n))) + b''.join(map(box, range(n))) + bytes(2 * n))
pack('1', [(0, area(a)) for a in range(5)])

# /2: 0 menu and 1 race strings (count, 5 offset tables sharing one data block), 2 = fixed 40.
def delta(p, n=410):
    strs = [('%s%d' % (p, i)).encode() for i in range(n)]
    offs = [sum(len(s) + 1 for s in strs[:i]) for i in range(n)]
    return u16(n) + u16(*offs) * 5 + b''.join(u8(len(s)) + s for s in strs)
fixed = [b'DE', b'FR', b'IT', b'ES', b'EN']
fixed = [fixed[i - 20] if 20 <= i < 25 else b'L%d' % i for i in range(40)]
pack('2', [(0, delta('M')), (0, delta('R')), (0, b''.join(u8(len(s)) + s for s in fixed))])

# /4: 0-2 fonts (one flat box glyph for bytes 33-126), 3-24 generic sprites.
def font(w, h, line, gap):
    glyphs = bytes(0 if 33 <= b <= 126 else 255 for b in range(256))
    return sprite([(w, h, 1)], [[(0, 0, 0, 0)]], [[(0, 1, 0, 0, 0)]],
                  [[0, 0xFFFFFFFF], [0, 0xFFFFFF00], [0, 0xFF808080]], u8(w + 1, 1, line, gap) + glyphs)
# 16 modules 4x4, frame f = module f%16; anims 0-56 (6 steps for 0-5 and 49, else 2), step i = frame i;
# 20 palettes {transparent, flat colour}.
generic = sprite([(4, 4, 1)] * 16, [[(f % 16, 0, 0, 0)] for f in range(48)],
                 [[(i, 2, 0, 0, 0) for i in range(6 if a < 6 or a == 49 else 2)] for a in range(57)],
                 [[0, 0xFF000000 | (40 + 37 * p % 200) << 16 | (60 + 71 * p % 180) << 8 | (90 + 53 * p % 160)] for p in range(20)])
pack('4', [(0, font(4, 7, 8, 1)), (0, font(5, 9, 10, 2)), (0, font(6, 11, 12, 2))] + [(0, generic)] * 22)

# /6: ten one-note MIDI files, type byte 2 = audio/midi.
midi = bytes.fromhex('4d546864000000060000000100604d54726b0000000c00903c4060803c4000ff2f00')
pack('6', [(2, midi)] * 10)

# /7: PNGs 0, 23, 24, 25; sprites 1-5 area previews, 6 race backdrop (width 176),
# 7/8 road textures 64x16, 9-22 filler (176x1 fits both sprite readers).
pack('7', [(0, png(128, 40, 32))] + [(0, image(16, 4, 0xFF305030 + 0x200000 * k)) for k in range(5)]
     + [(0, image(176, 16, 0xFF6080C0)), (0, image(64, 16, 0xFF707070)), (0, image(64, 16, 0xFF505050))]
     + [(0, image(176, 1, 0xFF000000))] * 14
     + [(0, png(176, 208, 16)), (0, png(176, 16, 48)), (0, png(176, 112, 24))])

# /dataIGP: one empty entry.
pack('dataIGP', [(0, b'')])
