#!/usr/bin/env python3
"""Pins every resource under src/main/res to its value in the committed R.java.

Writes res/values/ids.xml (every @+id used, so aapt accepts its public id) and
res/values/public.xml. Run it after adding or removing a resource; it exits 1 when a
resource name is not in R.java (the code can't use such a name).
"""
import os, re, sys
import xml.etree.ElementTree as ET

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(root, "src/main/res")
rjava = open(os.path.join(root, "src/main/java/com/example/yuewuyou/R.java"), encoding="utf-8").read()

values = {}
kind = None
for line in rjava.splitlines():
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+) = (0x[0-9a-f]+);", line)
    if m and kind != "styleable":
        values[(kind, m.group(1))] = m.group(2)

found, ids, given = set(), set(), {}
for folder in sorted(os.listdir(res)):
    path = os.path.join(res, folder)
    base = folder.split("-")[0]
    for name in sorted(os.listdir(path)):
        full = os.path.join(path, name)
        if name.endswith(".xml"):
            text = open(full, encoding="utf-8").read()
            ids.update(re.findall(r'"@\+id/(\w+)"', text))
        if base != "values":
            found.add((base, name.split(".")[0]))
            continue
        if name in ("public.xml", "ids.xml"):
            continue
        for el in ET.parse(full).getroot():
            tag, n = el.tag, el.get("name")
            if tag in ("string", "color", "dimen", "style"):
                found.add((tag, n.replace(".", "_")))
                given[(tag, n.replace(".", "_"))] = n
            elif tag in ("string-array", "integer-array", "array"):
                found.add(("array", n))
            elif tag == "item" and el.get("type") == "id":
                ids.add(n)
            elif tag in ("attr", "declare-styleable"):
                for a in ([el] if tag == "attr" else el.findall("attr")):
                    if not a.get("name").startswith("android:"):
                        found.add(("attr", a.get("name")))
                    for e in a:
                        found.add(("id", e.get("name")))

found.update(("id", i) for i in ids)
missing = sorted(r for r in found if r not in values)
if missing:
    sys.exit("not in R.java: " + ", ".join("%s/%s" % r for r in missing))

with open(os.path.join(res, "values/ids.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i in sorted(ids):
        f.write('    <item type="id" name="%s"/>\n' % i)
    f.write("</resources>\n")
with open(os.path.join(res, "values/public.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for k, n in sorted(found, key=lambda r: values[r]):
        f.write('    <public type="%s" name="%s" id="%s"/>\n' % (k, given.get((k, n), n), values[(k, n)]))
    f.write("</resources>\n")
print("pinned %d resources (%d ids)" % (len(found), len(ids)))
