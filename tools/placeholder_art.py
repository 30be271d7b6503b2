#!/usr/bin/env python3
"""Writes the placeholder bitmap art of src/main/res/drawable-xxhdpi: one solid shape per image.

Run from the repository root: python3 tools/placeholder_art.py
Only the standard library is used (zlib + struct), so the PNG files can be made again anywhere.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'drawable-xxhdpi')

BLUE = (0x2F, 0x80, 0xED)
GRAY = (0xB0, 0xB4, 0xBA)
GREEN = (0x38, 0xCE, 0x8A)
YELLOW = (0xF5, 0xC6, 0x23)
ORANGE = (0xF5, 0xA6, 0x23)
RED = (0xF5, 0x47, 0x5B)
WHITE = (0xFF, 0xFF, 0xFF)
LIGHT = (0xDD, 0xE8, 0xF8)

# name: (width px, height px, shape, colour). xxhdpi: 3 px per dp.
ART = {
    # bottom tabs: blue = selected, gray = unselected (NavButton.init(title, selected, unselected, ...))
    'baogao': (72, 72, 'round', BLUE), 'baogao2': (72, 72, 'round', GRAY),
    'zhuangtai': (72, 72, 'ring', BLUE), 'zhuangtai2': (72, 72, 'ring', GRAY),
    'wode': (72, 72, 'circle', BLUE), 'wode2': (72, 72, 'circle', GRAY),
    # top bar icons (white on the blue bar)
    'home_tongji': (66, 66, 'round', WHITE), 'home_shebei': (66, 66, 'ring', WHITE),
    'my_shezhi': (66, 66, 'ring', WHITE), 'my_fenxiang': (66, 66, 'tri', WHITE),
    'baogao_fenxiang': (66, 66, 'tri', WHITE), 'delete_lsxq': (66, 66, 'rect', WHITE),
    'shebei_tianjia': (66, 66, 'circle', WHITE), 'ic_top_back': (66, 66, 'tril', WHITE),
    'ic_top_close': (42, 42, 'rect', ORANGE), 'wode_bianji': (48, 48, 'round', BLUE),
    # devices and signal
    'icon_bind': (120, 120, 'round', BLUE), 'wode_xindiantie': (120, 120, 'round', GRAY),
    'icon_ble_connect': (42, 42, 'circle', GREEN),
    'icon_wifi_h': (54, 54, 'circle', GREEN), 'icon_wifi_m': (54, 54, 'circle', YELLOW),
    'icon_wifi_l': (54, 54, 'circle', RED),
    'ok': (54, 54, 'circle', GREEN), 'shibai': (54, 54, 'circle', RED),
    # battery (compound drawable left of the text)
    'shaodian': (66, 33, 'round', RED), 'zhongdian': (66, 33, 'round', YELLOW),
    'duodian': (66, 33, 'round', GREEN),
    # faces: bad, fair, good
    'jusang': (72, 72, 'circle', RED), 'weixiao': (72, 72, 'circle', ORANGE),
    'daxiao': (72, 72, 'circle', GREEN),
    # decoded as bitmaps (HRView, FlexibleThumbSeekbar)
    'home_lianghao': (90, 90, 'circle', GREEN), 'home_yiban': (90, 90, 'circle', YELLOW),
    'home_buhao': (90, 90, 'circle', RED), 'slider': (72, 72, 'circle', BLUE),
    # lists and misc
    'home_lixian': (72, 72, 'round', ORANGE), 'home_shishi': (72, 72, 'round', BLUE),
    'icon_biyan': (60, 60, 'ring', GRAY), 'icon_yan': (60, 60, 'circle', BLUE),
    'icon_tianjia': (240, 240, 'ring', GRAY), 'round_gray': (180, 180, 'circle', GRAY),
    'play_icon': (96, 96, 'tri', BLUE), 'suspend_icon': (96, 96, 'rect', BLUE),
    'ic_arrow_right': (30, 45, 'tri', GRAY),
    'ic_share_friend': (120, 120, 'circle', GREEN), 'ic_share_moments': (120, 120, 'ring', GREEN),
    # guide pages (full-screen pictures in a ViewPager)
    'guide_1': (270, 480, 'round', LIGHT), 'guide_2': (270, 480, 'round', LIGHT),
    'guide_3': (270, 480, 'round', LIGHT), 'guide_4': (270, 480, 'round', LIGHT),
    'guide_5': (270, 480, 'round', LIGHT), 'guide_6': (270, 480, 'round', LIGHT),
    'guide_7': (270, 480, 'round', LIGHT), 'guide_8': (270, 480, 'round', LIGHT),
    'guide_11': (270, 480, 'round', LIGHT), 'guide_22': (270, 480, 'round', LIGHT),
    'guide_33': (270, 480, 'round', LIGHT), 'guide_44': (270, 480, 'round', LIGHT),
}


def inside(shape, x, y, w, h):
    cx, cy = (w - 1) / 2.0, (h - 1) / 2.0
    r = min(w, h) / 2.0
    dx, dy = x - cx, y - cy
    if shape == 'circle':
        return dx * dx + dy * dy <= (r - 1) ** 2
    if shape == 'ring':
        d = dx * dx + dy * dy
        return (r * 0.55) ** 2 <= d <= (r - 1) ** 2
    if shape == 'rect':
        return w * 0.15 <= x < w * 0.85 and h * 0.15 <= y < h * 0.85
    if shape == 'round':
        k = min(w, h) * 0.2
        qx = max(abs(dx) - (w / 2.0 - k), 0)
        qy = max(abs(dy) - (h / 2.0 - k), 0)
        return qx * qx + qy * qy <= k * k
    if shape in ('tri', 'tril'):
        # a triangle pointing right (or left), filling the middle of the box
        t = x / float(w - 1) if shape == 'tri' else 1 - x / float(w - 1)
        half = (1 - t) * h * 0.4
        return 0.15 <= t <= 0.9 and abs(dy) <= half
    raise ValueError(shape)


def png(w, h, shape, rgb):
    rows = bytearray()
    for y in range(h):
        rows.append(0)
        for x in range(w):
            rows.extend(rgb + (255,) if inside(shape, x, y, w, h) else (0, 0, 0, 0))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(rows), 9)) + chunk(b'IEND', b''))


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, shape, rgb) in sorted(ART.items()):
        with open(os.path.join(OUT, name + '.png'), 'wb') as f:
            f.write(png(w, h, shape, rgb))


if __name__ == '__main__':
    main()
