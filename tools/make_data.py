#!/usr/bin/env python3
"""Writes the game's data tables (the original data is missing) to src/main/resources in their
plainest working form: every clip is a small rectangle at the top left of its placeholder image,
every frame one part showing clip 0, and motion step i shows frame i. Formats: see GameCanvas2
(readByteTable, readByte4Table, readByteCube, readShortRows, loadItems, loadEquipments,
loadTalents, loadFighters, loadTasks) and GameAssets.loadImgDat. Run from the project root.
The world (scene.dat, map.dat, mapPackage.dat, ml.dat, zs.dat) is made elsewhere."""
import os, struct

R = 'src/main/resources'
N = 40  # clips and frames per table: hard-coded frame numbers in the code stay below 40


def put(path, data):
    os.makedirs(os.path.dirname(R + path), exist_ok=True)
    open(R + path, 'wb').write(data)

def s8(*v): return struct.pack('>%db' % len(v), *v)
def s16(*v): return struct.pack('>%dh' % len(v), *v)
def text(s): b = s.encode('utf-8'); return s16(len(b)) + b

def clips(w, h, n=N):  # readByte4Table / loadImgDat 'c': s16 n, n x {x, y, w, h}
    return s16(n) + bytes((0, 0, w, h)) * n

def frames(dx=0, n=N):  # readByteTable / loadImgDat 'f': s8 n, each s8 parts + parts x 5 bytes
    return s8(n) + (s8(1) + s8(0, dx, 0, dx, 0)) * n

def steps(n, ticks):  # 7-byte steps {frame, flip, ticks, dx, dxMirrored, dy, extra}
    return b''.join(s8(i % N, 0, ticks, 0, 0, 0, 0) for i in range(n))

def motions(lengths, ticks):  # loadImgDat 'm': s8 count, each s8 index, s8 steps, steps
    return s8(len(lengths)) + b''.join(s8(i, n) + steps(n, ticks(i)) for i, n in sorted(lengths.items()))

def cube(n):  # readByteCube: s8 count, each s8 index, s8 steps, steps
    return s8(1) + s8(0, n) + steps(n, 2)

def rows(n, width, first=False):  # readShortRows: s16 rows, each s16 len + shorts
    return s16(n) + b''.join(s16(width, i if first else 0, *([0] * (width - 1))) for i in range(n))

def pack(entries):  # u16 65, u16 count, names, {start, end} offsets, blobs back to back
    head, offs, pos = b'', b'', 0
    for name, blob in entries:
        head += s8(len(name)) + name.encode()
        offs += struct.pack('>ii', pos, pos + len(blob))
        pos += len(blob)
    return s16(65, len(entries)) + head + offs + b''.join(b for _, b in entries)

# /sprite.dat: NPC sprite types (image s<t>), 60 motions of 4 steps (MapActor: idle 0-2, walk 3-5)
spr = []
for t in list(range(8)) + [31, 33]:
    spr += [('s%d_c' % t, clips(24, 40)), ('s%d_f' % t, frames(-4)),
            ('s%d_m' % t, motions(dict((m, 4) for m in range(60)), lambda m: 4 if 3 <= m <= 5 else 8))]
put('/sprite.dat', pack(spr))

# /ft.dat: fighter kinds (heroes 0-4 image r<k>, enemies image f<k>), all 30 actions. Attack
# actions step through frames 0..n-1, so the hit frames of Fighter.updateAttackBox are reached.
def ft_lengths(k):
    hit = 38 if k == 2 else (24 if k < 5 else 10)
    d = dict((a, 6) for a in range(30))
    d.update({0: 4, 12: 4, 17: 4, 2: 3})
    for a in (8, 9, 10, 11, 13, 14, 15):
        d[a] = hit
    return d
FT_KINDS = (0, 1, 2, 3, 4, 5, 7, 11, 12, 16, 20, 24, 31)
ft = []
for k in FT_KINDS:
    ft += [('r%d_c' % k, clips(24, 44)), ('r%d_f' % k, frames()),
           ('r%d_m' % k, motions(ft_lengths(k), lambda a: 4 if a in (0, 12, 17) else 2))]
put('/ft.dat', pack(ft))

# /shadow.dat: per fighter kind, the width of each ft frame (GameAssets.loadShadowData into
# GameTables.frameWidths: shadows, and the attack boxes of heroes facing left and enemies facing right)
put('/shadow.dat', pack([('w%d' % k, s16(N) + s8(24) * N) for k in FT_KINDS]))

# /effect.dat: slot = effect type + 1 (image eft<slot>), motion 0 only
eff = []
for e in range(1, 110):
    eff += [('e%d_c' % e, clips(32, 32)), ('e%d_f' % e, frames()),
            ('e%d_m' % e, motions({0: 64 if e in (18, 41, 45, 47, 57, 91, 92) else 16}, lambda m: 1))]
put('/effect.dat', pack(eff))

# /data tables
for f in ('gy', 'cz', 'sd', 'xt', 'zd', 'zc'):  # menu rectangles (menugy, menucz, menushop, ...)
    put('/data/%s.bin' % f, clips(16, 10))
for f in ('e99.bin', 'ts_dgf.bin', 's491_f.bin', 'meny0_f.bin', 'xy_3f.bin', 'xy_dg_f.bin', 'yjwq_qp3f.bin',
          'lqwq_qp1f.bin', 'lqdgf.bin', 'futou_f.bin', 'tswp_qp3f.bin', 'wywq_qp3f.bin', 'wy_dg_f.bin'):
    put('/data/' + f, frames())
for f in ('long_c.bin', 'qibing_c.bin', 'ts_dgc.bin', 's491_c.bin', 'xywq-3.bin', 'xy_dg_c.bin', 'yjwq_qp3.bin',
          'lqwq_qp1.bin', 'lqdgc.bin', 'futou_c.bin', 'tswp_qp3.bin', 'wywq_qp3.bin', 'wy_dg_c.bin'):
    put('/data/' + f, clips(32, 32))
for f in ('ts_dgm', 'feitou', 'yjbx_m', 'xybx_m', 'longju_m', 'wybx_m', 'xiaolei_m', 'xiaolei2_m'):
    put('/data/%s.bin' % f, cube(N))
for f in ('x.dat', 'feng_f.dat', 'eft48f.dat', 'qibing_f.dat', 'long_f.dat', 'anzhu.dat'):  # short frames
    put('/data/' + f, rows(N, 5))
for f in ('qibing_m.bin', 'eft48m.dat', 'anzhumotion.dat', 'long_m.dat', 'futou_m.dat'):  # short motions
    put('/data/' + f, rows(N, 7, True))

# /fighter.dat: rows 0-4 the heroes, 5 and 6 enemies of kinds 5 and 7. Fighter.takeDamage reads
# row <kind> (column 4, guard time), so the table reaches row 7: 狼王, kind 7.
def fighter(name, kind, rank, hp, mp, gold, dmg, power, exp, shot):
    return text(name) + s8(0, kind, rank) + s16(hp, mp) + s8(0) + s16(gold, dmg, power, exp) + s8(0) + s16(shot)
fs = [fighter(n, i, 1, 300, 100, 0, 30, 20, 0, 10) for i, n in enumerate(('云飞', '灵儿', '石猛', '月华', '风行'))]
fs += [fighter('山贼', 5, 1, 120, 20, 2, 12, 10, 6, 5), fighter('野狼', 7, 2, 160, 20, 3, 15, 12, 8, 5),
       fighter('狼王', 7, 3, 240, 20, 5, 20, 15, 12, 8)]
put('/fighter.dat', s16(len(fs)) + b''.join(fs))

# /item.dat: name, text, kind, scope (3: usable from the menu), price, heal %, (s16, s8 unused), heal amount, recipe text,
# turns, category (bag tab: 1/5 usable, 2/6/7 materials, 0/3/8 others). 37-41 are hero rewards, 53 the challenge
# cards' ticket.
def item(name, desc, kind, price, pct, amount, prio):
    return text(name) + text(desc) + s8(kind, 3 if kind else 0) + s16(price) + s8(pct) + s16(0) + s8(0) + s16(amount) \
        + text('2,1,3,1') + s8(0, prio)
its = [item('回春丹', '恢复一名角色的生命', 1, 50, 30, 50, 1), item('合气散', '恢复全队的生命', 2, 120, 20, 0, 5),
       item('铁矿石', '打造用的材料', 0, 20, 0, 0, 2), item('兽皮', '打造用的材料', 0, 15, 0, 0, 6),
       item('玉佩', '随身佩戴的饰物', 0, 200, 0, 0, 3)]
its += [item('杂物%d' % i, '没什么用的东西', 0, 10, 0, 0, 7) for i in range(5, 37)]
its += [item(n + '信物', '角色的信物', 0, 0, 0, 0, 8) for n in ('云飞', '灵儿', '石猛', '月华', '风行')]
its += [item('杂物%d' % i, '没什么用的东西', 0, 10, 0, 0, 7) for i in range(42, 53)]
its += [item('招待券', '挑战卡所需的招待券', 0, 0, 0, 0, 3)]
put('/item.dat', s16(len(its)) + b''.join(its))

# /equip.dat: name, text, price, 14 effect numbers (0 damage, 1 power, 2 dash, 7 speed, 8 gold
# factor, 9 shot, 10 hp, 11 max mana, 12 range, 13 critical)
def equip(name, desc, price, v):
    return text(name) + text(desc) + s16(price) + text(','.join(map(str, v)))
eq = [equip('青铜剑', '普通的剑', 100, [10] + [0] * 13), equip('布衣', '普通的衣服', 80, [0] * 10 + [30, 0, 0, 0]),
      equip('铁剑', '锋利的剑', 300, [25, 5] + [0] * 12), equip('皮甲', '结实的皮甲', 250, [0, 5] + [0] * 8 + [60, 0, 0, 2])]
put('/equip.dat', s16(len(eq)) + b''.join(eq))

# /talent.dat: 71 records in hero order; grid cell = talent index, 3 columns (GameTables.skillGrid).
# Each is learnt up to 3 times and needs level tier 20 (the last of each hero 99: cannot be learnt
# before level 40), the previous talent learnt once (at most 2 left), and one iron ore.
tl = []
for h, cnt in enumerate((15, 14, 14, 13, 15)):
    for s in range(cnt):
        links = [s - 3 if s >= 3 else -1, s + 3 if s + 3 < cnt else -1,
                 s - 1 if s % 3 else -1, s + 1 if s % 3 < 2 and s + 1 < cnt else -1]
        tl.append(text('技能%d' % (s + 1)) + text('第%d项技能' % (s + 1)) + s8(3) + text('%d,2' % (s - 1) if s else '')
                  + s8(s * 2) + text(','.join(map(str, links))) + s8(99 if s == cnt - 1 else 20, 0)
                  + text('2,1') + s8(1 if s else 0, 1) + text(','.join(['0'] * 17)))
put('/talent.dat', s16(len(tl)) + b''.join(tl))

# /task.txt: one task a line, the second token is shown
put('/task.txt', '\n'.join('%d %s' % (i, t) for i, t in enumerate(
    ('初入江湖', '寻找灵儿', '山贼出没', '野狼之患', '拜访长老', '前往下一城'))).encode('utf-8'))
print('data written')
