#!/usr/bin/env python3
"""Builds the game's six binary resources from readable inputs (stdlib only).

Run from the project root:  python3 res/gen.py
Writes src/main/resources/{dt,lw,sk,ts,obj,mm}, each exactly the size the game reads.
The byte layouts are in the design set (resources.md, sprite.md section 7).

Inputs
  res/strings.txt  The string table: line i (from 0) is string i. Escapes: '\\n' is a newline
                   (only for texts that are wrapped), '\\\\' a backslash. An empty line is an
                   empty string. Use only A-Z, 0-9, space and :=?@!#$&'()*+,-./ (and the slide
                   marker x.x.x, which the game replaces with its version).
  res/levels.txt   Block tables, entity types, masks, palette, level and object blocks, level
                   rows (levelLayouts) and level codes (codeTable). Its own comments describe
                   each line form; '#' starts a comment.

Output files
  dt   title PNG, 6 block tables, string table, 12 MIDI tracks
  lw   level blocks, object blocks, palette, masks, codeTable, levelLayouts
  sk   sprite banks: rider (riderSprite) and shadow (shadowSprite)
  ts   three tile-sheet PNGs and the 18 tile-transparency flag bytes
  obj  sprite banks: decorations (entrySprite), entities (entitySprite), targets (targetSprite)
  mm   menu PNGs, HUD digits (hudDigitSprite), font (fontSprite), message icons (messageAnimSprite)
Art is placeholder: solid-colour rectangles; sprite frames are parts of them.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


# ------------------------------------------------------------------ byte helpers
def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def s8(v):
    return struct.pack('<b', v)


class File:
    """A fixed-size buffer; put() checks that each piece stays inside its window."""

    def __init__(self, name, size):
        self.name, self.buf = name, bytearray(size)

    def put(self, off, data, end=None):
        end = len(self.buf) if end is None else end
        assert off + len(data) <= end, '%s: %d bytes at %d pass %d' % (self.name, len(data), off, end)
        self.buf[off:off + len(data)] = data
        return off + len(data)

    def write(self):
        with open(os.path.join(OUT, self.name), 'wb') as f:
            f.write(self.buf)


# ------------------------------------------------------------------ PNG
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(w, h, colour, edge=None, size=None):
    """A w x h rectangle of one colour (1-bit palette), optionally with a 1-px frame in `edge`.
    With `size`, a tEXt chunk before IEND pads the file to exactly that many bytes."""
    pal = [edge, colour] if edge is not None else [colour]
    rows = b''
    for y in range(h):   # palette index 1 inside the frame, 0 on it (or everywhere without one)
        bits = [int(edge is not None and 0 < x < w - 1 and 0 < y < h - 1) for x in range(w)]
        bits += [0] * (-w % 8)
        rows += b'\0' + bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))
    body = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in pal))
            + chunk(b'IDAT', zlib.compress(rows, 9)))
    end = chunk(b'IEND', b'')
    if size is not None:
        fill = size - len(body) - len(end) - 12 - 8
        assert fill >= 0, 'PNG %dx%d does not fit in %d bytes' % (w, h, size)
        body += chunk(b'tEXt', b'Comment\0' + b'.' * fill)
    return body + end


# ------------------------------------------------------------------ MIDI
def vlq(n):
    out = [n & 127]
    while n > 127:
        n >>= 7
        out.insert(0, 128 | n & 127)
    return bytes(out)


def midi(size, notes):
    """Format-0 Standard MIDI File of exactly `size` bytes: the notes (each a quaver),
    then a text meta event that pads the track, then end-of-track."""
    ev = b'\0\xC0\x00'                                     # program 0 on channel 0
    for n in notes:
        ev += b'\0\x90' + bytes([n, 80]) + b'\x30\x80' + bytes([n, 0])
    tail = b'\0\xFF\x2F\0'
    room = size - 14 - 8 - len(ev) - len(tail) - 3        # text length + its length bytes
    fill = room - 1 if room <= 128 else room - 2
    ev += b'\0\xFF\x01' + vlq(fill) + b'.' * fill + tail
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev
    assert len(data) == size, (len(data), size)
    return data


# ------------------------------------------------------------------ sprite banks
def bank(images, frames, anims):
    """Sprite bank (sprite.md section 7). images: PNG bytes (b'' = empty slot);
    frames: (parts, boxes) with parts (img, sx, sy, w, h, dx, dy) and boxes (type, l, t, r, b);
    anims: lists of frame ids."""
    out = b''.join(u16(len(p)) + p for p in images) + u16(len(frames))
    for parts, boxes in frames:
        out += bytes([len(parts)]) + b''.join(bytes(p[:5]) + s8(p[5]) + s8(p[6]) for p in parts)
        out += bytes([len(boxes)]) + b''.join(u16(b[0]) + b''.join(s8(v) for v in b[1:]) for b in boxes)
    out += bytes([len(anims)])
    for a in anims:
        out += bytes([len(a)]) + b''.join(u16(f) for f in a)
    return out


def frame(img, w, h, dx=0, dy=0, boxes=()):
    """A frame that draws the top-left w x h part of image `img` at (dx, dy)."""
    return ([(img, 0, 0, w, h, dx, dy)], list(boxes))


# ------------------------------------------------------------------ inputs
CHARS = set('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 :=?@!#$&\'()*+,-./\n')


def read_strings(path):
    out, text = [], open(path, encoding='ascii').read()
    for line in (text[:-1] if text.endswith('\n') else text).split('\n'):
        s, i = '', 0
        while i < len(line):
            if line[i] == '\\':
                s += {'n': '\n', '\\': '\\'}[line[i + 1]]
                i += 2
            else:
                s += line[i]
                i += 1
        assert set(s.replace('x.x.x', '')) <= CHARS, 'string %d: unmapped character in %r' % (len(out), s)
        out.append(s)
    assert len(out) >= 436, 'the code reads string ids up to 435'
    return out


def num(t):
    return int(t, 0)


def pair(t):
    return [num(v) for v in t.split(',')]


def read_levels(path):
    L = {'menu': [], 'nowipe': [], 'points': [], 'etype': {}, 'masks': [], 'tiles': {},
         'blocks': {}, 'objects': {}, 'levels': {}, 'bodies': {}, 'codes': []}
    cur = None
    for raw in open(path):
        t = raw.split('#')[0].split()
        if not t:
            continue
        k, a = t[0], t[1:]
        if k in ('menu', 'nowipe', 'points'):
            L[k] = [num(v) for v in a]
        elif k == 'masks':
            L['masks'] = [int(v, 16) for v in a]
        elif k == 'etype':
            e = {'flags': num(a[1]), 'mult': num(a[2]), 'size': [int(v) for v in a[3].split('x')],
                 'at': pair(a[4]), 'boxes': [], 'colour': 0x808080}
            for i in range(5, len(a), 2):
                if a[i] == 'colour':
                    e['colour'] = int(a[i + 1], 16)
                else:   # a surface line or a hit box, both in the 0x0F0 box class
                    e['boxes'].append([0x010] + pair(a[i + 1]))
            L['etype'][num(a[0])] = e
        elif k == 'tile':
            o = dict(zip(a[1::2], map(num, a[2::2])))
            L['tiles'][num(a[0])] = o['kind'] << 10 | o['lane'] << 6 | o['mask']
        elif k == 'block':
            cur = L['blocks'][num(a[0])] = {'w': num(a[1]), 'h': num(a[2]), 'rows': []}
        elif k == 'row':
            cur['rows'].append([{'-': -1, 'grey': -2}[v] if v in ('-', 'grey') else num(v) for v in a])
        elif k == 'object':
            L['objects'][num(a[0])] = (num(a[1]), num(a[2]), num(a[3]) if len(a) > 3 else -1)
        elif k == 'level':
            if len(a) > 1 and a[1] == 'like':
                L['levels'][num(a[0])] = L['levels'][num(a[2])]
            else:
                cur = L['levels'][num(a[0])] = {'deco': [], 'blocks': [], 'objects': []}
        elif k == 'deco':
            cur['deco'].append([num(v) for v in a])
        elif k == 'blocks':
            cur['blocks'] = [num(v) for v in a]
        elif k == 'objects':
            cur['objects'] = [pair(v.replace(':', ',')) for v in a]
        elif k == 'body':   # 'body NAME like OTHER' starts as a copy of OTHER
            src = L['bodies'][a[2]] if len(a) > 2 else {'section': [], 'target': [], 'entity': []}
            cur = L['bodies'][a[0]] = {n: list(v) for n, v in src.items()}
        elif k in ('section', 'entity'):
            cur[k].append([num(v) for v in a])
        elif k == 'bounds':
            cur['bounds'] = [num(v) for v in a]
        elif k == 'target':
            cur['target'].append(a)
        elif k == 'code':
            L['codes'].append(dict(zip(t[0::2], t[1::2])))
        else:
            raise ValueError('levels.txt: unknown line ' + raw)
    return L


# ------------------------------------------------------------------ lw
F_BITS = {'photo': 1, 'hidden': 4, 'all': 8}       # the target's f byte (bit 1 = marker)
FLAG_BITS = {'req': 8, 'forbid': 16}                 # its flags byte (bits 0-2 lane, 5-7 jt)


def target_bytes(x, a):
    """One scoring target (resources.md 3.6, loadTargets)."""
    o, f, flags, conds, marker, i = {}, 0, 0, [], None, 0
    while i < len(a):
        w = a[i]
        if w in ('lane', 'yo', 'score', 'marker'):
            o[w] = num(a[i + 1])
            i += 2
        elif w == 'cond':
            i += 1
            while i < len(a) and a[i].lstrip('-').isdigit():
                conds.append(num(a[i]))
                i += 1
        else:
            f |= F_BITS.get(w, 0)
            flags |= FLAG_BITS.get(w, 0)
            assert w in F_BITS or w in FLAG_BITS, 'target %d: unknown word %s' % (x, w)
            i += 1
    assert conds or f & 8, 'target %d needs a condition or "all"' % x
    f |= 2 if 'marker' in o else 0
    flags |= o['lane'] | len(conds) << 5
    out = u16(x) + bytes([o['yo'], flags]) + b''.join(s8(c) for c in conds) + bytes([f])
    return out + (u16(o['marker']) if 'marker' in o else b'') + bytes([o['score']])


def body_bytes(b):
    out = bytes([len(b['section'])]) + b''.join(u16(v) for s in b['section'] for v in s)
    out += bytes([len(b['target'])]) + b''.join(target_bytes(num(t[0]), t[1:]) for t in b['target'])
    g, m0, m1, m2, req, ok, ko = b['bounds']
    out += u16(g) + u16(m0) + u16(m1) + u16(m2) + s8(req) + u16(ok) + u16(ko)
    ents = sorted(b['entity'])
    return out + bytes([len(ents)]) + b''.join(u16(x) + u16(y) + bytes([t]) for x, y, t in ents)


def row(data):
    return u16(len(data) + 2) + data


def build_lw(L):
    f = File('lw', 25306)
    out = b''
    for i in range(79):
        b = L['blocks'].get(i)
        if not b:
            out += b'\0\0'
            continue
        assert len(b['rows']) == b['h']
        out += bytes([b['w'], b['h']])
        out += b''.join(s8(r[0]) * b['w'] for r in b['rows'])     # graphics
        out += b''.join(s8(r[1]) * b['w'] for r in b['rows'])     # collision tiles
    for i in range(85):
        w, h, gfx = L['objects'].get(i, (0, 0, -1))
        packed = 1 + ((w * h - 1) >> 2) if w * h else 0     # never read by the game
        out += bytes([w, h]) + s8(gfx) * (w * h) + bytes(packed)
    f.put(0, out, 13509)
    pal = [0] * 468
    for t, v in L['tiles'].items():
        pal[t * 4:t * 4 + 4] = [v] * 4
    f.put(13509, b''.join(u16(v) for v in pal))
    f.put(14445, b''.join(struct.pack('>H', m) for m in L['masks']))
    assert len(L['masks']) == 9 and len(L['codes']) == 18 and len(L['levels']) == 11
    rows = b''
    for c in L['codes']:
        head = bytes([num(c['code']) & 255, num(c['level']) & 255, num(c['next']) & 255]) + u16(num(c['name']))
        rows += row(head + body_bytes(L['bodies'][c['body']]))
    f.put(14463, rows, 20710)
    rows = b''
    for lid in sorted(L['levels']):
        lv = L['levels'][lid]
        deco = sorted(lv['deco'])
        data = bytes([lid, len(deco)]) + b''.join(u16(x) + u16(y) + bytes([i]) for x, y, i in deco)
        data += bytes([len(lv['blocks'])] + lv['blocks'])
        data += bytes([len(lv['objects'])]) + b''.join(bytes([o]) + s8(s) for o, s in lv['objects'])
        rows += row(data)
    f.put(20710, rows)
    return f


# ------------------------------------------------------------------ dt
TRACKS = [(126, [72, 79]), (127, [60]), (141, [67, 72]), (292, [84, 79, 84]), (210, [76]),
          (210, [72, 76, 79]), (1738, [60, 64, 67, 72]), (2148, [62, 65, 69]), (1452, [64, 67, 71]),
          (269, [67, 72, 76]), (1084, [67, 63, 60]), (2784, [60, 64, 67, 72, 76])]


def build_dt(L, strings):
    f = File('dt', 19622)
    f.put(0, png(106, 60, 0x3070C0, size=670))
    tables = [L['menu'], L['nowipe'], [], L['points'],
              [L['etype'].get(t, {'mult': 1})['mult'] for t in range(72)],
              [L['etype'].get(t, {'flags': 0})['flags'] for t in range(72)]]
    assert len(tables[3]) == 21
    f.put(670, b''.join(u16(len(t)) + bytes(t) for t in tables), 924)
    data = [s.encode('latin-1') for s in strings]
    f.put(924, u16(len(data)) + b''.join(u16(len(s)) for s in data) + b''.join(data), 9041)
    f.put(9041, b''.join(midi(n, notes) for n, notes in TRACKS))
    return f


# ------------------------------------------------------------------ sprite resources
def build_sk():
    f = File('sk', 9436)
    # riderSprite: image 0 the rider (anchored at its feet), image 1 the menu cursor.
    steps = {5: 14, 43: 16, 45: 54, 46: 4}                 # default 8 steps (1 step = 1 tick)
    anims = [[1 if a == 46 else 0] * steps.get(a, 8) for a in range(47)]
    f.put(0, bank([png(10, 16, 0x2050C0), png(6, 6, 0xFFFFFF)],
                  [frame(0, 10, 16, -5, -16), frame(1, 6, 6)], anims), 9099)
    # shadowSprite: the shadow, animations 0..8.
    f.put(9099, bank([png(10, 2, 0x303030)], [frame(0, 10, 2, -5, -1)], [[0]] * 9))
    return f


def build_obj(L):
    f = File('obj', 13916)
    # entrySprite: decorations 0..31, origin top-left. 17 is the photo subject, 30 the flash
    # drawn over it during a snapshot; 25..31 have two steps.
    imgs = [png(12, 24, 0x2E8B57), png(16, 20, 0xE08030), png(6, 6, 0xFFFFFF), png(40, 30, 0xC0C0C0)]
    frames = [frame(0, 12, 24), frame(1, 16, 20), frame(2, 6, 6), frame(3, 40, 30)]
    anims = [[1] if a == 17 else [2, 2] if a == 30 else [3, 3] if a == 31 else
             [0, 0] if a >= 25 else [0] for a in range(32)]
    f.put(0, bank(imgs + [b''] * 27, frames, anims), 6401)
    # entitySprite: entity types 0..71 from levels.txt; other types share an 8x8 grey box.
    imgs, frames, anims = [png(8, 8, 0x808080)], [frame(0, 8, 8, 0, -8)], [[0]] * 72
    for t, e in sorted(L['etype'].items()):
        (w, h), (dx, dy) = e['size'], e['at']
        imgs.append(png(w, h, e['colour']))
        frames.append(frame(len(imgs) - 1, w, h, dx, dy, e['boxes']))
        anims[t] = [len(frames) - 1]
    assert len(imgs) <= 15
    f.put(6401, bank(imgs + [b''] * (15 - len(imgs)), frames, anims), 12634)
    # targetSprite: 0 scoring target, 1 photo point (both with a 0x0F0 box), 2..11 ground markers.
    tgt = [(0x010, -6, -8, 6, 8)]
    f.put(12634, bank([png(12, 16, 0xFFD700), png(12, 16, 0xE040E0), png(6, 6, 0xFFFFFF), b'', b''],
                      [frame(0, 12, 16, -6, -8, tgt), frame(1, 12, 16, -6, -8, tgt), frame(2, 6, 6, -3, -6)],
                      [[0], [1]] + [[2]] * 10))
    return f


def build_ts():
    f = File('ts', 13853)
    f.put(0, png(120, 120, 0xC8B48C, size=5234))       # level tiles: 144 frames of 10x10
    f.put(5234, png(120, 120, 0x79A8ED, size=5386))    # background sheet, page 1
    f.put(10620, png(120, 120, 0x0089E2, size=3215))   # background sheet, page 2
    f.put(13835, bytes(18))                            # no tile is transparent
    return f


def build_mm():
    f = File('mm', 11704)
    for off, size, w, h, col in [(2, 3381, 128, 160, 0x203050),   # menu background
                                 (3385, 201, 48, 16, 0xFFFFFF),   # logo
                                 (3588, 149, 128, 1, 0x101828),   # main-menu band strip
                                 (8889, 353, 128, 24, 0x202020),  # HUD backdrop
                                 (9244, 972, 96, 47, 0x5080C0),   # page-1 picture
                                 (10218, 1114, 96, 47, 0x40A060),  # page-2 picture
                                 (11334, 123, 7, 7, 0xFFFFFF),    # right arrow
                                 (11459, 123, 7, 7, 0xFFFFFF),    # left arrow
                                 (11584, 120, 7, 7, 0xFFFFFF)]:   # "more" arrow
        f.put(off - 2, u16(size))
        f.put(off, png(w, h, col, size=size))
    # hudDigitSprite: yellow HUD digits 0..9 and the HUD icon 10.
    f.put(3860, bank([png(5, 7, 0xFFFF00)], [frame(0, 5, 7)], [[0]] * 11), 4249)
    # fontSprite, the font: one 5x7 glyph box in 4 colour variants, each with a black frame.
    variants = [png(5, 7, c, edge=0x000000) for c in (0xFFFFFF, 0xFF0000, 0xFFFF00, 0x979797)]
    f.put(4249, bank(variants, [frame(0, 5, 7)], [[0]] * 79), 6246)
    # messageAnimSprite: message icons 0..9 (picked by a message's leading digit).
    f.put(6246, bank([png(12, 12, 0x1133BB)] + [b''] * 4, [frame(0, 12, 12)], [[0]] * 10), 8887)
    return f


def main():
    L = read_levels(os.path.join(ROOT, 'res', 'levels.txt'))
    strings = read_strings(os.path.join(ROOT, 'res', 'strings.txt'))
    os.makedirs(OUT, exist_ok=True)
    for f in (build_dt(L, strings), build_lw(L), build_sk(), build_ts(), build_obj(L), build_mm()):
        f.write()
        print('wrote %s (%d bytes)' % (os.path.join('src', 'main', 'resources', f.name), len(f.buf)))


if __name__ == '__main__':
    main()
