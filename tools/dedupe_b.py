#!/usr/bin/env python3
"""Drops from res/values/*_b.xml every resource that another values file of the same res folder
already defines (aapt refuses duplicates). Run after merging the branch that writes those files."""
import glob, os, re, sys

res = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src", "main", "res")
entry = re.compile(r'<(string|color|dimen|style|string-array|integer-array|array|item)\s+[^>]*name="([^"]+)"')
others, mine = set(), []
for f in glob.glob(os.path.join(res, "values*", "*.xml")):
    if f.endswith("_b.xml"):
        mine.append(f)
        continue
    for kind, name in entry.findall(open(f, encoding="utf-8").read()):
        others.add(("array" if kind.endswith("array") else kind, name))
for f in mine:
    text = open(f, encoding="utf-8").read()
    out, dropped = [], []
    # one entry per line, or a <style> block spanning lines
    lines = text.split("\n")
    i = 0
    while i < len(lines):
        m = entry.search(lines[i])
        if m:
            kind = "array" if m.group(1).endswith("array") else m.group(1)
            end = i
            close = "</%s>" % m.group(1)
            if not lines[i].rstrip().endswith("/>") and close not in lines[i]:
                while close not in lines[end]:
                    end += 1
            if (kind, m.group(2)) in others:
                dropped.append(m.group(2))
                i = end + 1
                continue
            out.extend(lines[i:end + 1])
            i = end + 1
            continue
        out.append(lines[i])
        i += 1
    if dropped:
        open(f, "w", encoding="utf-8").write("\n".join(out))
        print("%s: dropped %s" % (os.path.basename(f), " ".join(dropped)))
