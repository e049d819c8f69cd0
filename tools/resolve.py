#!/usr/bin/env python3
"""Gradle-like ("highest version wins") flat resolution of AndroidX/Material AAR graphs.
Maven itself can't: androidx POMs pin hard ranges ([x,x]) that conflict, and some POMs
(material, constraintlayout, activity-ktx...) name AAR deps with no <type>aar</type>.
Usage: resolve.py g:a:v [g:a:v ...]  -> prints <dependency> XML for the whole closure.
POMs are fetched with `mvn dependency:get` (the ordinary client) into ~/.m2."""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
M2 = os.path.expanduser("~/.m2/repository")
def path(g, a, v, ext): return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
def fetch(g, a, v, ext="pom"):
    p = path(g, a, v, ext)
    for _ in range(3):
        if os.path.exists(p): break
        subprocess.run(["mvn", "-B", "-q", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get", f"-Dartifact={g}:{a}:{v}:{ext}", "-Dtransitive=false"],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return p if os.path.exists(p) else None
def vkey(v):
    return [(0, int(x)) if x.isdigit() else (-1, x) for x in re.split(r"[.\-]", v)]
def strip(v): return v.strip("[]()").split(",")[0].strip()
cache = {}
def pom(g, a, v):
    k = (g, a, v)
    if k in cache: return cache[k]
    p = fetch(g, a, v)
    if not p: sys.exit(f"no pom {g}:{a}:{v}")
    root = ET.parse(p).getroot()
    for e in root.iter(): e.tag = e.tag.split('}')[-1]
    props = {c.tag: (c.text or "") for c in (root.find("properties") or [])}
    props["project.version"] = v
    pk = (root.findtext("packaging") or "jar").strip()
    deps = []
    ds = root.find("dependencies")
    for d in (ds if ds is not None else []):
        sc = (d.findtext("scope") or "compile").strip()
        if sc not in ("compile", "runtime") or (d.findtext("optional") or "").strip() == "true": continue
        dv = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), d.findtext("version") or "")
        if not strip(dv) or "${" in dv: continue  # managed by a parent/BOM: annotations only, not needed here
        deps.append((d.findtext("groupId").strip(), d.findtext("artifactId").strip(), strip(dv), sc))
    cache[k] = (pk, deps)
    return cache[k]
roots = [tuple(x.split(":")) for x in sys.argv[1:]]
sel = {}
for g, a, v in roots: sel[(g, a)] = v
while True:
    seen, stack, changed = set(), [(g, a) for g, a, _ in roots], False
    while stack:
        ga = stack.pop()
        if ga in seen: continue
        seen.add(ga)
        for g, a, v, sc in pom(ga[0], ga[1], sel[ga])[1]:
            if (g, a) not in sel or vkey(v) > vkey(sel[(g, a)]):
                sel[(g, a)] = v; changed = True
            stack.append((g, a))
    if not changed: break
for ga in sorted(seen):
    g, a = ga; v = sel[ga]; pk = pom(g, a, v)[0]
    if pk == "pom": continue
    typ = "aar" if pk == "aar" or (pk != "jar" and fetch(g, a, v, "aar")) else "jar"
    if typ == "jar" and pk != "jar" and pk != "bundle" and not fetch(g, a, v, "jar"):
        typ = "aar"
    t = "" if typ == "jar" else "<type>aar</type>"
    print(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
