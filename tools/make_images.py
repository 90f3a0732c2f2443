#!/usr/bin/env python3
"""Writes the blank placeholder images (the game's art is missing) to src/main/resources/images:
one indexed PNG per GameAssets.imageNames entry, a dim box with a border, at least as large as
the regions the code cuts from it. Run from the project root."""
import os, re, struct, zlib

names = re.findall(r'"([^"]+)"', re.search(r'imageNames = \{(.*?)\};', open('src/main/java/GameAssets.java', encoding='utf-8').read(), re.S).group(1))
size = {'menubg': (235, 179), 'menugy': (105, 51), 'menucz': (76, 39), 'loading': (158, 28), 'ui_more': (55, 76),
        'bomb': (60, 41), 'num1': (60, 7), 'hitNum': (110, 19), 'z3': (48, 286), 'menushop': (34, 21), 'menuxt': (113, 37),
        'menuword': (64, 96), 'ui_word': (58, 15), 'role': (120, 25), 'num3': (121, 11), 'num4': (99, 9), 'z4': (56, 84),
        'z5': (57, 24), 'z6': (41, 28), 'zd': (99, 106), 'zi2': (30, 135), 'ui_use': (23, 77), 'fanhui': (35, 80),
        'ui_arrow1': (20, 26), 'ui_arrow2': (8, 11), 'wpicon': (80, 40), 'wpicon2': (160, 16), 'tiao': (242, 11),
        'midmenu': (44, 168), 'xt': (94, 133), 'sz': (111, 37), 'key': (162, 18), 'pj': (54, 26), 'menu2': (20, 39),
        'i_jian': (18, 18), 'ling': (44, 21), 'ui_sel': (24, 8), 'kj_f': (48, 5), 'eft24': (79, 68), 'eft38': (113, 39),
        'peifang': (56, 42), 'bt_num1': (140, 19), 'bt_num2': (140, 19)}
for big in ('bbg1', 'bbg2', 'bg3', 'bg31', 'bg4', 'bg41', 'bg5', 'bg51', 'bigmap', 'cg1', 'openimg', 'di', 'banner'):
    size[big] = (240, 320)

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

def png(w, h, index):
    # palette: 0 transparent, 1 dim fill, 2 border; PLTE right after IHDR (GameAssets.remapPalette reads it there)
    fill = (40 + index * 37 % 90, 40 + index * 53 % 90, 60 + index * 71 % 90)
    plte = bytes((0, 0, 0) + fill + (200, 200, 200))
    rows = b''
    for y in range(h):
        row = bytes(2 if x in (0, w - 1) or y in (0, h - 1) else 1 for x in range(w))
        rows += b'\0' + row
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) + chunk(b'PLTE', plte)
            + chunk(b'tRNS', bytes((0, 160, 255))) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

os.makedirs('src/main/resources/images', exist_ok=True)
for i, name in enumerate(names):
    w, h = size.get(name, (64, 64))
    open('src/main/resources/images/%s.png' % name, 'wb').write(png(w, h, i))
print(len(names), 'images')
