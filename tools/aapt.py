#!/usr/bin/env python3
"""Builds the app's resources for the Maven build (run by exec-maven-plugin in initialize).

1. Opens the AARs that maven-dependency-plugin copied to target/aar: their classes go to
   target/classes (test-only ones to target/test-classes), their res to target/aar-res, rewritten
   where Debian's aapt (v1) can't read them.
2. Links the app's res, its assets and the libraries' res with aapt against the framework-res.apk
   of Debian's android-framework-res, pinning every id of the committed R.java files.
3. aapt v1 wants attr as type 0x01 while R.java has it at 0x03: the two type ids are swapped back
   in resources.arsc and in every compiled XML of the apk.
4. Writes each library's R class from the linked table, and Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import struct
import subprocess
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
MAIN = os.path.join(ROOT, "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APK = os.path.join(TARGET, "res.apk")
COMMITTED_R = {
    "com.pridario.app": os.path.join(MAIN, "java", "com", "pridario", "app", "R.java"),
    "androidx.recyclerview": os.path.join(MAIN, "java", "androidx", "recyclerview", "R.java"),
}
ANDROID_LSTAR = 0x01010647
NS = {"android": "http://schemas.android.com/apk/res/android",
      "app": "http://schemas.android.com/apk/res-auto",
      "aapt": "http://schemas.android.com/aapt",
      "tools": "http://schemas.android.com/tools"}
for prefix, uri in NS.items():
    ET.register_namespace(prefix, uri)


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


# ---------- 1. the AARs ----------

def open_aars():
    """Returns [(package, res dir or None, R.txt text)] for every AAR."""
    main = {os.path.basename(p) for p in glob.glob(os.path.join(TARGET, "aar", "main", "*.aar"))}
    libs = []
    shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "test", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        classes = os.path.join(TARGET, "classes" if os.path.basename(aar) in main else "test-classes")
        with zipfile.ZipFile(aar) as z:
            for jar in [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
                with z.open(jar) as j, zipfile.ZipFile(j) as jz:
                    jz.extractall(classes, [n for n in jz.namelist() if not n.startswith("META-INF/")])
            package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            rtxt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
            res = os.path.join(TARGET, "aar-res", name)
            members = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")
                       and not above_api29(n.split("/")[1])]
            z.extractall(res, members)
        libs.append((package, os.path.join(res, "res") if members else None, rtxt))
    # Material and AppCompat first: they override what the smaller libraries define.
    libs.sort(key=lambda l: (l[0] not in ("com.google.android.material", "androidx.appcompat"), l[0]))
    return libs


def above_api29(folder):
    """Folders qualified above API 29 name framework resources that API 29's table lacks."""
    m = re.search(r"-v(\d+)$", folder)
    return bool(m) and int(m.group(1)) > 29


def rewrite_res(res_dirs):
    """Rewrites the library res that aapt v1 refuses or compiles wrongly."""
    files = [f for d in res_dirs for f in glob.glob(os.path.join(d, "*", "*.xml"))]
    macros = {}
    for f in files:
        if "/values" in f:
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(f)):
                macros[name] = value.strip()

    def unmacro(text):
        while "@macro/" in text:
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        return text

    for f in files:
        text = orig = read(f)
        folder = os.path.basename(os.path.dirname(f))
        text = unmacro(text)
        if folder.startswith("values"):
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r'<id (name="[^"]+")\s*/>', r'<item type="id" \1/>', text)
            text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
            text = re.sub(r'<dimen (name="[^"]+")>(-?[\d.]+%)</dimen>',
                          r'<item type="dimen" format="fraction" \1>\2</item>', text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
        elif folder.startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        if text != orig:
            write(f, text)
        if "<aapt:attr" in text:
            split_inline(f)


def split_inline(path):
    """Moves each inline <aapt:attr> resource into a file of its own, as aapt v2 would."""
    res = os.path.dirname(os.path.dirname(path))
    stem = os.path.basename(path)[:-4]
    tree = ET.parse(path)
    folders = {"drawable": "drawable", "animation": "animator", "interpolator": "interpolator"}
    counter = [0]

    def walk(parent):
        for child in list(parent):
            walk(child)
            if child.tag == "{%s}attr" % NS["aapt"]:
                attr = child.get("name").split(":")[1]
                counter[0] += 1
                name = "%s__inline%d" % (stem, counter[0])
                out = os.path.join(res, folders[attr], name + ".xml")
                os.makedirs(os.path.dirname(out), exist_ok=True)
                ET.ElementTree(child[0]).write(out, encoding="utf-8", xml_declaration=True)
                parent.remove(child)
                parent.set("{%s}%s" % (NS["android"], attr), "@%s/%s" % (folders[attr], name))

    walk(tree.getroot())
    tree.write(path, encoding="utf-8", xml_declaration=True)


# ---------- 2. the committed ids ----------

def committed_ids(path):
    """{(type, name): id} from a committed R.java; styleable arrays pin their attrs by index."""
    text = read(path)
    ids = {}
    for block in re.finditer(r"class (\w+) \{(.*?)private \1\(\)", text, re.S):
        rtype, body = block.group(1), block.group(2)
        if rtype == "styleable":
            for array, values in re.findall(r"int\[\] (\w+) = \{([^}]*)\}", body):
                attrs = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", values)]
                for child, index in re.findall(r"int %s_(\w+) = (\d+);" % array, body):
                    if not child.startswith("android_"):
                        ids[("attr", child)] = attrs[int(index)]
        else:
            for name, value in re.findall(r"int (\w+) = (\d+);", body):
                ids.setdefault((rtype, name), int(value))
    return ids


def defined_names(res_dirs):
    """{(type, name with _ for .): real name} of every resource the res folders define."""
    names = {}
    for d in res_dirs:
        for f in glob.glob(os.path.join(d, "*", "*")):
            folder = os.path.basename(os.path.dirname(f)).split("-")[0]
            if folder == "values":
                for tag, typed, name in re.findall(r'<([\w-]+)(?: type="(\w+)")?[^>]*?\sname="([\w.]+)"', read(f)):
                    rtype = typed or {"declare-styleable": None, "string-array": "array"}.get(tag, tag)
                    if rtype:
                        names[(rtype, name.replace(".", "_"))] = name
            else:
                name = os.path.basename(f).split(".")[0]
                names[(folder, name)] = name
    return names


def write_public(ids, names):
    gen = os.path.join(TARGET, "gen-res", "values")
    lines = []
    for (rtype, name), rid in sorted(ids.items(), key=lambda kv: kv[1]):
        if rtype == "id":
            lines.append('  <item type="id" name="%s"/>' % name)
        elif (rtype, name) not in names:
            continue
        if rtype == "attr":
            rid = swap_type(rid)
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (rtype, names.get((rtype, name), name), rid))
    write(os.path.join(gen, "public.xml"), "<resources>\n%s\n</resources>\n" % "\n".join(lines))
    return os.path.dirname(gen)


# ---------- 3. swapping type ids 0x01 and 0x03 ----------

def swap_type(rid):
    t = (rid >> 16) & 0xFF
    if rid >> 24 == 0x7F and t in (1, 3):
        return (rid & 0xFF00FFFF) | ((4 - t) << 16)
    return rid


def u16(b, o):
    return struct.unpack_from("<H", b, o)[0]


def u32(b, o):
    return struct.unpack_from("<I", b, o)[0]


def swap_at(b, o):
    struct.pack_into("<I", b, o, swap_type(u32(b, o)))


def swap_value(b, o):
    """A Res_value at o: references and attribute references to 0x7f01/0x7f03 are swapped."""
    if b[o + 3] in (0x01, 0x02, 0x07, 0x08):
        swap_at(b, o + 4)


def swap_table(b):
    pos = u16(b, 2)
    while pos < len(b):
        ctype, hsize, size = struct.unpack_from("<HHI", b, pos)
        if ctype == 0x0200:
            types = pos + u32(b, pos + 268)
            offsets = types + u16(b, types + 2)
            first, third = u32(b, offsets), u32(b, offsets + 8)
            struct.pack_into("<II", b, offsets, third, u32(b, offsets + 4))
            struct.pack_into("<I", b, offsets + 8, first)
            chunk = pos + hsize
            while chunk < pos + size:
                ctype2, hsize2, size2 = struct.unpack_from("<HHI", b, chunk)
                if ctype2 in (0x0201, 0x0202) and b[chunk + 8] in (1, 3):
                    b[chunk + 8] = 4 - b[chunk + 8]
                if ctype2 == 0x0201:
                    swap_entries(b, chunk, hsize2)
                chunk += size2
        pos += size


def swap_entries(b, chunk, hsize):
    count, start = u32(b, chunk + 12), u32(b, chunk + 16)
    for i in range(count):
        off = u32(b, chunk + hsize + 4 * i)
        if off == 0xFFFFFFFF:
            continue
        e = chunk + start + off
        esize, flags = u16(b, e), u16(b, e + 2)
        if flags & 1:
            swap_at(b, e + 8)
            m = e + esize
            for _ in range(u32(b, e + 12)):
                swap_at(b, m)
                swap_value(b, m + 4)
                m += 12
        else:
            swap_value(b, e + esize)


def swap_xml(b):
    pos = u16(b, 2)
    while pos < len(b):
        ctype, hsize, size = struct.unpack_from("<HHI", b, pos)
        if ctype == 0x0180:
            for o in range(pos + hsize, pos + size, 4):
                swap_at(b, o)
        elif ctype == 0x0102:
            ext = pos + hsize
            start, asize, count = u16(b, ext + 8), u16(b, ext + 10), u16(b, ext + 12)
            for i in range(count):
                swap_value(b, ext + start + i * asize + 12)
        elif ctype == 0x0104:
            swap_value(b, pos + hsize + 4)
        pos += size


def swap_apk(path):
    tmp = path + ".tmp"
    with zipfile.ZipFile(path) as src, zipfile.ZipFile(tmp, "w") as dst:
        for info in src.infolist():
            data = bytearray(src.read(info))
            if info.filename == "resources.arsc":
                swap_table(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                swap_xml(data)
            dst.writestr(info, bytes(data))
    os.replace(tmp, path)


# ---------- 4. R classes and Robolectric's config ----------

def parse_rtxt(text):
    """{(type, name): id} and {styleable: {child: attr id}} from an R.txt, ids swapped back."""
    values, styleables, array = {}, {}, None
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) < 4:
            continue
        kind, rtype, name, value = parts
        if kind == "int[]":
            array, attrs = name, [swap_type(int(v, 16)) for v in re.findall(r"0x[0-9a-fA-F]+", value)]
            styleables[array] = {}
        elif rtype == "styleable":
            child = name[len(array) + 1:]
            styleables[array][child] = attrs[int(value)] if int(value) < len(attrs) else None
        else:
            values[(rtype, name)] = swap_type(int(value, 16))
    return values, styleables


def library_r(package, rtxt, merged, merged_styleables):
    wanted, wanted_styleables = parse_rtxt(rtxt)
    classes = {}
    for (rtype, name) in sorted(wanted):
        classes.setdefault(rtype, []).append(
            "public static final int %s = 0x%08x;" % (name, merged.get((rtype, name), 0)))
    lines = classes.setdefault("styleable", [])
    for array, wanted_children in sorted(wanted_styleables.items()):
        children = {c: v for c, v in merged_styleables.get(array, {}).items() if v is not None}
        if "android_lStar" in wanted_children:
            children["android_lStar"] = ANDROID_LSTAR   # left out for aapt, known to the runtime
        order = sorted(children.items(), key=lambda kv: kv[1])
        lines.append("public static final int[] %s = {%s};" % (array, ", ".join("0x%08x" % v for _, v in order)))
        for i, (child, _) in enumerate(order):
            if child in wanted_children:
                lines.append("public static final int %s_%s = %d;" % (array, child, i))
    body = "".join("  public static final class %s {\n    %s\n  }\n" % (t, "\n    ".join(l))
                   for t, l in sorted(classes.items()) if l)
    write(os.path.join(TARGET, "generated-sources", "r", *package.split("."), "R.java"),
          "package %s;\n\npublic final class R {\n%s}\n" % (package, body))


def main():
    libs = open_aars()
    lib_res = [res for _, res, _ in libs if res]
    rewrite_res(lib_res)
    app_res = os.path.join(MAIN, "res")
    ids = {}
    for path in COMMITTED_R.values():
        ids.update(committed_ids(path))
    gen = write_public(ids, defined_names([app_res] + lib_res))
    out = os.path.join(TARGET, "aapt-r")
    os.makedirs(out, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-I", FRAMEWORK,
           "-A", os.path.join(MAIN, "assets"), "-F", APK, "-J", out, "--output-text-symbols", out]
    for res in [gen, app_res] + lib_res:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)
    swap_apk(APK)
    merged, merged_styleables = parse_rtxt(read(os.path.join(out, "R.txt")))
    shutil.rmtree(os.path.join(TARGET, "generated-sources", "r"), ignore_errors=True)
    for package, _, rtxt in libs:
        if package not in COMMITTED_R and rtxt:
            library_r(package, rtxt, merged, merged_styleables)
    write(os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties"),
          "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pridario.app\n"
          % (os.path.join(MAIN, "AndroidManifest.xml"), APK))


if __name__ == "__main__":
    main()
