#!/usr/bin/env python3
"""Writes target/public-res/values/public.xml from R.java, so that aapt gives every resource of
src/main/res the id that R.java holds. Entries whose resource does not exist are left out."""
import glob
import os
import re
import sys

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(base, "src", "main", "res")
r_java = os.path.join(base, "src", "main", "java", "com", "galmevio", "smsall", "R.java")
out_dir = os.path.join(base, "target", "public-res", "values")

FILE_TYPES = {"anim", "drawable", "layout", "menu", "raw", "xml"}
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "array": "(?:string-|integer-)?array", "bool": "bool", "integer": "integer", "attr": "attr"}

values_text = ""
for path in glob.glob(os.path.join(res, "values*", "*.xml")):
    with open(path, encoding="utf-8") as f:
        values_text += f.read()


def exists(kind, name):
    if kind in FILE_TYPES:
        return any(os.path.splitext(os.path.basename(p))[0].split(".")[0] == name
                   for p in glob.glob(os.path.join(res, kind + "*", name + ".*")))
    tag = VALUE_TAGS.get(kind)
    return bool(tag) and re.search(r"<%s\s[^>]*name=\"%s\"" % (tag, re.escape(name)), values_text) is not None


lines = []
kind = None
with open(r_java, encoding="utf-8") as f:
    for line in f:
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+)=(0x7f[0-9a-fA-F]{6});", line)
        if not m or kind in (None, "styleable"):
            continue
        name, value = m.groups()
        if kind == "id":
            lines.append('  <item type="id" name="%s"/>' % name)
        elif not exists(kind, name):
            continue
        lines.append('  <public type="%s" name="%s" id="%s"/>' % (kind, name, value))

os.makedirs(out_dir, exist_ok=True)
with open(os.path.join(out_dir, "public.xml"), "w", encoding="utf-8") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + "\n".join(lines) + "\n</resources>\n")
sys.exit(0)
