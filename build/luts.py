#!/usr/bin/env python3
"""Writes the filters' 32x32x32 LUTs as JSON int arrays into the folder given: entry r + 32*g + 1024*b
for input levels r, g, b (0..31 standing for 0..255), packed r | g<<8 | b<<16 | 255<<24."""
import json, os, sys


def contrast(k):
    return lambda r, g, b: [(c - 128) * k + 128 for c in (r, g, b)]


def grey(k):
    return lambda r, g, b: [(0.299 * r + 0.587 * g + 0.114 * b - 128) * k + 128] * 3


def tint(colour, t):
    # Blends toward the group colour lit by the pixel's luminance, more for a higher number.
    def f(r, g, b):
        lum = (0.299 * r + 0.587 * g + 0.114 * b) / 255
        return [(1 - t) * c + t * lum * k * 1.6 for c, k in zip((r, g, b), colour)]
    return f


GREEN, BLUE, TEAL = (56, 142, 60), (2, 136, 209), (0, 150, 136)
luts = {"volume": contrast(1.3), "soft": contrast(0.75),
        "bw_1": grey(1.0), "bw_2": grey(1.4), "bw_3": grey(0.7),
        "strange_1": lambda r, g, b: [g, b, r], "strange_2": lambda r, g, b: [b, r, g]}
for name, colour, count in (("green", GREEN, 4), ("blue", BLUE, 7), ("teal", TEAL, 4)):
    for n in range(1, count + 1):
        luts[f"{name}_{n}"] = tint(colour, 0.1 * n + 0.1)

for name, f in luts.items():
    entries = []
    for b in range(32):
        for g in range(32):
            for r in range(32):
                out = [min(255, max(0, round(c))) for c in f(r * 255 / 31, g * 255 / 31, b * 255 / 31)]
                packed = out[0] | out[1] << 8 | out[2] << 16 | 255 << 24
                entries.append(packed - (1 << 32))  # as a signed Java int
    with open(os.path.join(sys.argv[1], f"filter_{name}.json"), "w") as f_out:
        json.dump(entries, f_out, separators=(",", ":"))
