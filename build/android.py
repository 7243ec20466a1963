#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run in generate-sources.

Usage: android.py BASEDIR TARGETDIR FRAMEWORK_RES_APK
- unpacks every AAR listed in TARGETDIR/aars.txt (dependency:build-classpath) and puts the
  classes of its classes.jar and libs/*.jar into TARGETDIR/classes, on every class path;
- runs aapt once over the app's res and each AAR's res (app first, then in Maven's order),
  writing R (app and, through --extra-packages, each library's package) and the resource apk
  that Robolectric reads, named in com/android/tools/test_config.properties;
- makes the shop server stand-in's key and the trust store the app's JVM uses (keytool).
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base, target, framework = sys.argv[1:4]
aars = [p for p in open(os.path.join(target, "aars.txt")).read().strip().split(os.pathsep) if p]
unpacked = os.path.join(target, "aars")
classes = os.path.join(target, "classes")
stamp = os.path.join(unpacked, "stamp")

def unpack():
    shutil.rmtree(unpacked, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    for i, aar in enumerate(aars):
        folder = os.path.join(unpacked, "%02d-%s" % (i, os.path.basename(aar)[:-4]))
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF")])
    open(stamp, "w").write("\n".join(aars))

def dedupe_attrs(res_dirs):
    """aapt1 refuses an attr defined twice across the -S folders, even with the same format: the
    first definition in precedence order stays, later ones become plain references."""
    seen = set()
    for res in res_dirs:
        for folder in sorted(os.listdir(res)):
            if not folder.startswith("values"):
                continue
            for name in sorted(os.listdir(os.path.join(res, folder))):
                path = os.path.join(res, folder, name)
                if not name.endswith(".xml"):
                    continue
                tree = ET.parse(path)
                changed = False
                root = tree.getroot()
                for parent in [root] + root.findall("declare-styleable"):
                    for attr in parent.findall("attr"):
                        key = attr.get("name")
                        if key.startswith("android:") or (attr.get("format") is None and len(attr) == 0):
                            continue
                        if key not in seen:
                            seen.add(key)
                        elif parent is root:
                            root.remove(attr)
                            changed = True
                        else:
                            for child in list(attr):
                                attr.remove(child)
                            attr.attrib.pop("format", None)
                            changed = True
                if changed:
                    tree.write(path, encoding="utf-8", xml_declaration=True)

if not os.path.exists(stamp) or open(stamp).read() != "\n".join(aars) \
        or not os.path.exists(os.path.join(classes, "android", "support", "v7", "app")):
    unpack()

app_res = os.path.join(base, "src", "main", "res")
lib_res, packages = [], []
for folder in sorted(os.listdir(unpacked)):
    path = os.path.join(unpacked, folder)
    res = os.path.join(path, "res")
    if os.path.isdir(res) and os.listdir(res):
        lib_res.append(res)
        manifest = os.path.join(path, "AndroidManifest.xml")
        package = ET.parse(manifest).getroot().get("package")
        if package not in packages:
            packages.append(package)
dedupe_attrs(lib_res)

r_dir = os.path.join(target, "generated-sources", "r")
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
       "-J", r_dir, "-F", apk, "-S", app_res]
for res in lib_res:
    cmd += ["-S", res]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)
# The app keeps its Manifest class (its permission names) in its sources; aapt's copy would clash.
os.remove(os.path.join(r_dir, "cn", "valrano", "shop", "Manifest.java"))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.valrano.shop\n"
            % (manifest, apk))

keystore = os.path.join(target, "shop-server.p12")
if not os.path.exists(keystore):
    cert = os.path.join(target, "shop-server.crt")
    trust = os.path.join(target, "shop-trust.p12")
    common = ["-storetype", "PKCS12", "-storepass", "changeit"]
    subprocess.run(["keytool", "-genkeypair", "-alias", "shop", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=shop.example",
                    "-ext", "SAN=dns:shop.example,dns:shop-api.example",
                    "-keystore", keystore, "-keypass", "changeit"] + common, check=True)
    subprocess.run(["keytool", "-exportcert", "-rfc", "-alias", "shop", "-keystore", keystore,
                    "-file", cert] + common, check=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "shop", "-file", cert,
                    "-keystore", trust] + common, check=True)
