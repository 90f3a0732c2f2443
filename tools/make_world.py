#!/usr/bin/env python3
"""Writes the game world to src/main/resources: /scene.dat (scene texts), /map.dat (tile maps),
/mapPackage.dat (16x16 tile PNGs), /ml.dat (roaming mobs) and /zs.dat (map objects).
Run from the project root. Formats: SceneLoader, StageMap, GameAssets.readMapEntryByKey and
loadMapImages, GameCanvas2.readShortTable.

Positions: an actor on tile (c, r) has posX = 16*c and posY = 16*(r + 1); an attrib line
`t,x,y,0,16,dir` keeps that y. `area,16*c,16*(r+1),16*w,16*h` covers w x h tiles from (c, r).
Directions: 0 up, 1 right, 2 down, 3 left."""
import os, struct, zlib

OUT = 'src/main/resources'

# ---------------------------------------------------------------- tiles
# layer 0 (ground): char -> (tile name, walkable)
GROUND = {'.': ('g_grass', True), ',': ('g_path', True), '~': ('g_water', False), '#': ('g_rock', False),
          'C': ('g_cave', True), '_': ('g_floor', True), 'W': ('g_wall', False)}
# layer 1 (over the grass): char -> (tile name, walkable)
OVER = {'T': ('o_tree', False), 'F': ('o_fence', False), '*': ('o_flower', True)}


def png(pixels):
    """16x16 RGBA PNG; pixels is a function (x, y) -> (r, g, b, a)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(v for x in range(16) for v in pixels(x, y)) for y in range(16))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 16, 16, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def noise(x, y, base, dots, step=5):
    return dots if (x * 7 + y * 13) % step == 0 else base


TILE_ART = {
    'g_grass': lambda x, y: noise(x, y, (70, 150, 60, 255), (50, 120, 45, 255), 7),
    'g_path': lambda x, y: noise(x, y, (200, 170, 110, 255), (170, 140, 90, 255)),
    'g_water': lambda x, y: (120, 180, 240, 255) if (x + 2 * y) % 8 == 0 else (40, 90, 200, 255),
    'g_rock': lambda x, y: (70, 70, 75, 255) if x % 8 == 0 or y % 8 == 0 else (125, 120, 115, 255),
    'g_cave': lambda x, y: (20, 15, 10, 255) if 3 <= x <= 12 and y >= 4 else (125, 120, 115, 255),
    'g_floor': lambda x, y: noise(x, y, (110, 95, 80, 255), (90, 75, 60, 255)),
    'g_wall': lambda x, y: (60, 40, 30, 255) if y % 4 == 0 or (x + (y // 4) * 4) % 8 == 0 else (150, 90, 60, 255),
    'o_tree': lambda x, y: ((30, 100, 30, 255) if (x - 7.5) ** 2 + (y - 6) ** 2 < 40 else
                            (100, 60, 20, 255) if 6 <= x <= 9 and y >= 11 else (0, 0, 0, 0)),
    'o_fence': lambda x, y: (150, 100, 50, 255) if x in (1, 2, 13, 14) or y in (5, 6, 11, 12) else (0, 0, 0, 0),
    'o_flower': lambda x, y: ((240, 80, 120, 255) if (x, y) in ((4, 4), (11, 9), (6, 12), (3, 5), (5, 4), (12, 9))
                              else (250, 240, 90, 255) if (x, y) in ((4, 5), (11, 10), (6, 13)) else (0, 0, 0, 0)),
}

# ---------------------------------------------------------------- maps (one text row per tile row)
VILLAGE = [  # dat 65, 30 x 30; start (14,14)
    'TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT',
    'T............................T',
    'T..*......T.........T....*...T',
    'T..~~~~~.......*...FFFFFFF...T',
    'T..~~~~~...........F.....F...T',
    'T..~~~~~...T.......F.....F.T.T',
    'T..~~~~~...........F.....F...T',
    'T..........WWWWW...F.....F...T',
    'T...T......WWWWW...FFFFFFF...T',
    'T..........WWWWW.............T',
    'T..*.......WWWWW.......T.....T',
    'T.............,.........*....T',
    'T......WWW....,..............T',
    'T......WWW....,..............T',
    'T......WWW.,,,,,,,...........T',
    'T......WWW....,..............T',
    'T......WWW....,.........T....T',
    'T.............,..............T',
    'T...........*.,...........*..T',
    'T.............,..............T',
    'T.....T.......,.......T......T',
    'T.............,..............T',
    'T.......######C######........T',
    'T.......#############...T....T',
    'T............................T',
    'T...T.......*.........T......T',
    'T...............T............T',
    'T.........T..........*.......T',
    'T............................T',
    'TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT',
]
CAVE = [  # dat 66, 20 x 25; arrival (10,3)
    'WWWWWWWWWWWWWWWWWWWW',
    'WWWWWWWWWWCWWWWWWWWW',
    'W__________________W',
    'W__________________W',
    'W__###_____________W',
    'W__###________~~~__W',
    'W_____________~~~__W',
    'W__________________W',
    'W______________##__W',
    'W__________________W',
    'W____~~~___________W',
    'W____~~~______###__W',
    'W__________________W',
    'W__##______________W',
    'W__________________W',
    'W__________~~______W',
    'W__________~~______W',
    'W__________________W',
    'W____###___________W',
    'W__________________W',
    'W__________________W',
    'W__________##______W',
    'W__________________W',
    'W__________________W',
    'WWWWWWWWWWCWWWWWWWWW',
]
SOUTH = [  # dat 67, 20 x 32; arrival (15,30), where a declined 后续游戏 purchase puts the player (240,496)
    'TTTTTTTTTTTTTTTTTTTT',
    'T..............,...T',
    'T...*..........,...T',
    'T..~~~.........,..*T',
    'T..~~~....T....,...T',
    'T..............,...T',
    'T......*.......,...T',
    'T..T...........,...T',
    'T..............,.T.T',
    'T.....T........,...T',
    'T..............,...T',
    'T..*...........,...T',
    'T.........~~~..,...T',
    'T.........~~~..,...T',
    'T..T...........,..*T',
    'T..............,...T',
    'T......T.......,...T',
    'T..............,...T',
    'T...*..........,...T',
    'T..............,.T.T',
    'T.........T....,...T',
    'T..............,...T',
    'T..T...........,...T',
    'T..............,...T',
    'T......*.......,...T',
    'T..............,...T',
    'T##########....,...T',
    'T##########....,...T',
    'T##########....,...T',
    'T##########....,...T',
    'T##########....,...T',
    'TTTTTTTTTTTTTTTTTTTT',
]
MAPS = {'65': VILLAGE, '66': CAVE, '67': SOUTH}

# ---------------------------------------------------------------- scene texts (no blank line inside a block;
# a step's arguments are one space-free token, so texts use full-width punctuation and no spaces)
PLAYER = '''npc
name player
attrib 0,%d,%d,0,16,%d
isMotion -1
speed 2
endNpc'''

SCENES = {'65': '''scene
id 65
name 青石村
dat 65
BGM 2
enemys 5,6
battleBg 0
endScene
''' + PLAYER % (224, 240, 2) + '''
npc
name elder
attrib 1,224,192,0,16,2
isMotion -1
speed 2
endNpc
npc
name wanderer
attrib 2,352,96,0,16,2
isMotion 0
speed 2
endNpc
npc
name shopkeeper
attrib 3,160,240,0,16,1
isMotion -1
speed 2
endNpc
npc
name fighter
attrib 4,288,240,0,16,3
isMotion -1
speed 2
endNpc
event
type commonEvent
id 100
condition null
1. set event[10],1
2. return 1
endEvent
event
type commonEvent
id 102
condition sprite,1
1. ctrl false
2. showText -1,0,0,村长,欢迎来到青石村！村外常有妖怪出没。
3. aside 村长打量着你，似乎有话要说。
4. showChoice false,愿意帮村里除妖吗？,愿意,不了
5. set event[101],choice
6. if event[101]=0
7. if event[120]=0
8. showText -1,0,0,村长,好样的！这些伤药和盘缠你拿着。
9. changeItem add,0,2
10. changeMoney add,200
11. set event[120],1
11. changeEquip add,0,1
11. addLog 0
11. groupzero
11. groupstart
12. else
13. showText -1,0,0,村长,妖怪就在南边的山洞里，路上小心。
14. endIf
15. else
16. showText -1,0,0,村长,唉，那就算了。
17. endIf
18. return 0
endEvent
event
type commonEvent
id 103
condition sprite,3
1. ctrl false
2. setPricePro 100
3. showText -1,0,0,店主,客官要点什么？
4. showChoice false,杂货店,买道具,买装备,卖东西,离开
5. set event[101],choice
6. if event[101]=0
7. buyItem 0,1,2,3
8. endIf
9. if event[101]=1
10. buyEquip 0,1,2,3
11. endIf
12. if event[101]=2
13. sellItem
14. endIf
15. return 0
endEvent
event
type commonEvent
id 104
condition sprite,4
1. ctrl false
2. showText -1,0,0,武师,想试试身手吗？
3. showChoice false,切磋一场？,来吧,算了
4. set event[101],choice
5. if event[101]=0
6. initEmy 5,0,-1,-1
7. initEmy 6,1,-1,-1
8. setBattle true,true,null
8. isfight 1
9. endIf
10. return 0
endEvent
event
type commonEvent
id 105
condition area,224,368,16,16
1. ctrl false
2. setScene 66,160,64,2,true
3. return 0
endEvent
''',
          '66': '''scene
id 66
name 南山洞
dat 66
BGM 3
enemys 5,6
battleBg 1
endScene
''' + PLAYER % (160, 64, 2) + '''
npc
name hermit
attrib 5,160,128,0,16,0
isMotion -1
speed 2
endNpc
event
type commonEvent
id 106
condition sprite,1
1. ctrl false
2. showText -1,0,0,隐士,你看起来很累。
3. showChoice false,要做什么？,休息,存档,离开
4. set event[101],choice
5. if event[101]=0
6. rest
7. showText -1,0,0,隐士,伤势已经痊愈了。
8. endIf
9. if event[101]=1
10. save
11. endIf
12. return 0
endEvent
event
type commonEvent
id 107
condition area,160,32,16,16
1. ctrl false
2. setScene 65,224,352,0,true
3. return 0
endEvent
event
type commonEvent
id 108
condition area,160,400,16,16
1. ctrl false
2. aside 洞穴深处有一道石门，门后便是后续的旅程。
3. chargePoint
4. return 0
endEvent
''',
          '67': '''scene
id 67
name 南山脚
dat 67
BGM 2
enemys 5,6
battleBg 0
endScene
''' + PLAYER % (240, 496, 2) + '''
npc
name elder
attrib 1,208,496,0,16,1
isMotion -1
speed 2
endNpc
event
type commonEvent
id 109
condition sprite,1
1. ctrl false
2. showText -1,0,0,村长,你在山脚下昏倒了。石门后的路，等你准备好再走吧。
3. return 0
endEvent
event
type commonEvent
id 110
condition area,240,32,16,16
1. ctrl false
2. setScene 65,224,240,2,true
3. return 0
endEvent
'''}

# roaming mobs, key "b" + scene id: rows {0, x, y, direction or -1}; x, y = tile centre (16c+8, 16r+8)
MOBS = {'b65': [(0, 56, 296, 1), (0, 392, 312, -1)], 'b66': [(0, 248, 296, -1)]}
# map objects, key = dat: rows {object id (StageMap.objectInfo), x, y, mirror}; id 19 blocks (c, r-1..r)
OBJECTS = {'65': [(19, 352, 208, 0)]}


# ---------------------------------------------------------------- writers
def pack(entries):
    """u16 65, u16 count, names, (start, end) pairs from the end of the table, blobs back to back."""
    head = struct.pack('>HH', 65, len(entries))
    table, blobs, pos = b'', b'', 0
    for name, blob in entries:
        n = name.encode('utf-8')
        head += bytes([len(n)]) + n
        assert len(blob) <= 32767
        table += struct.pack('>ii', pos, pos + len(blob))
        blobs += blob
        pos += len(blob)
    return head + table + blobs


def map_entry(rows):
    cols, nrows = len(rows[0]), len(rows)
    assert all(len(r) == cols for r in rows)
    g_names = sorted(set(v[0] for v in GROUND.values()))
    o_names = sorted(set(v[0] for v in OVER.values()))
    walk = dict(GROUND.values())
    walk.update(OVER.values())
    out = bytes([2])
    for layer, names in ((0, g_names), (1, o_names)):
        cells = bytearray()
        for c in range(cols):  # column-major: index = col * rows + row
            for r in range(nrows):
                ch = rows[r][c]
                if layer == 0:
                    cells.append(g_names.index(GROUND[ch][0] if ch in GROUND else 'g_grass'))
                else:
                    cells.append(o_names.index(OVER[ch][0]) if ch in OVER else 0xFF)
        out += struct.pack('>BBbb', cols, nrows, 16, 16) + bytes(cells) + struct.pack('>h', len(names))
        for n in names:
            out += bytes([len(n)]) + n.encode() + struct.pack('>h', -32768 if walk[n] else 0)
    return out


def short_table(rows):
    out = struct.pack('>h', len(rows))
    for row in rows:
        out += bytes([len(row)]) + b''.join(struct.pack('>h', v) for v in row)
    return out


files = {
    'scene.dat': pack([(k, v.encode('utf-8')) for k, v in SCENES.items()]),
    'map.dat': pack([(k, map_entry(v)) for k, v in MAPS.items()]),
    'mapPackage.dat': pack([(n, png(TILE_ART[n])) for n in sorted(TILE_ART)]),
    'ml.dat': pack([(k, short_table(v)) for k, v in MOBS.items()]),
    'zs.dat': pack([(k, short_table(v)) for k, v in OBJECTS.items()]),
}
os.makedirs(OUT, exist_ok=True)
for name, data in files.items():
    open(os.path.join(OUT, name), 'wb').write(data)
    print(name, len(data), 'bytes')
