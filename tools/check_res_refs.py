#!/usr/bin/env python3
"""Lists every R.<type>.<name> that the Java/Kotlin sources use and the generated R class lacks.

Run after a build (aapt writes target/generated-sources/r): python3 tools/check_res_refs.py [path-prefix ...]
With prefixes (relative to src/main/java) only files under them are checked. Exit status 1 if anything is missing.
"""
import os
import re
import sys

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
RJAVA = os.path.join(ROOT, 'target', 'generated-sources', 'r', 'com', 'jalroto', 'hx', 'R.java')
REF = re.compile(r'\bR\s*\.\s*(layout|id|string|color|drawable|mipmap|dimen|style|styleable|array|anim|attr|raw|xml)'
                 r'\s*\.\s*([A-Za-z0-9_]+)')


def defined():
    have, kind = set(), None
    for line in open(RJAVA, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static final int(?:\[\])? (\w+)', line)
        if m and kind:
            have.add((kind, m.group(1)))
    return have


def main(prefixes):
    have = defined()
    missing = {}
    for d, _, files in os.walk(SRC):
        for f in files:
            if not f.endswith(('.java', '.kt')):
                continue
            path = os.path.join(d, f)
            rel = os.path.relpath(path, SRC)
            if prefixes and not any(rel.startswith(p) for p in prefixes):
                continue
            for m in REF.finditer(open(path, encoding='utf-8').read()):
                if (m.group(1), m.group(2)) not in have:
                    missing.setdefault('R.%s.%s' % m.groups(), set()).add(f)
    for name in sorted(missing):
        print(name, ' '.join(sorted(missing[name])))
    return 1 if missing else 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
