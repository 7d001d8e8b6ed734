#!/usr/bin/env python3
"""Build step run by Maven at generate-sources: unpacks the AndroidX/Material AARs that Maven
copied into target/aar, puts their classes on the class path (target/classes, and the test AARs'
into target/test-classes), adapts their resources to Debian's aapt and runs aapt, which writes R
for the app, its engine and each library, plus target/resources.ap_ for Robolectric."""
import os, re, shutil, subprocess, sys, zipfile

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(root, "target"))
aars = os.path.join(target, "aar")
TEST_AARS = ("test-monitor",)
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(name):
    out = os.path.join(aars, name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(os.path.join(aars, name + ".aar")) as aar:
        aar.extractall(out)
    classes = os.path.join(out, "classes.jar")
    if os.path.exists(classes):
        dest = "test-classes" if name in TEST_AARS else "classes"
        with zipfile.ZipFile(classes) as jar:
            jar.extractall(os.path.join(target, dest))
    return out


def fix_values(text):
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)

    def styleable(match):
        seen = set()

        def attr(tag):
            name = re.search(r'name="([^"]+)"', tag.group(0)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            return re.sub(r'\s*format="[^"]*"', "", tag.group(0)) if name.startswith("android:") else tag.group(0)

        return re.sub(r"<attr\b[^>]*?/>", attr, match.group(0))

    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def copy_res(src, dest):
    shutil.copytree(src, dest)
    for folder, _, files in os.walk(dest):
        for file in files:
            if not file.endswith(".xml"):
                continue
            path = os.path.join(folder, file)
            with open(path, encoding="utf-8") as handle:
                text = handle.read()
            kind = os.path.basename(folder).split("-")[0]
            fixed = fix_values(text) if kind == "values" else text
            if kind == "layout":
                fixed = fixed.replace('"@id/', '"@+id/')
            if fixed != text:
                with open(path, "w", encoding="utf-8") as handle:
                    handle.write(fixed)


def fixtures():
    """Test APKs: each folder of src/test/fixtures holds an AndroidManifest.xml, any other files
    to store in the APK at their paths, and optionally a file `signer` naming the signing key."""
    source = os.path.join(root, "src", "test", "fixtures")
    out = os.path.join(target, "test-classes", "fixtures")
    os.makedirs(out, exist_ok=True)
    for name in sorted(os.listdir(source)) if os.path.isdir(source) else []:
        folder, apk = os.path.join(source, name), os.path.join(out, name + ".apk")
        subprocess.run(["aapt", "package", "-f", "-M", os.path.join(folder, "AndroidManifest.xml"),
                        "-I", FRAMEWORK, "-F", apk + ".tmp"], check=True)
        signer = "fixture"
        with zipfile.ZipFile(apk + ".tmp", "a") as archive:
            for parent, _, files in os.walk(folder):
                for file in files:
                    path = os.path.relpath(os.path.join(parent, file), folder)
                    if path == "signer":
                        with open(os.path.join(parent, file), encoding="utf-8") as handle:
                            signer = handle.read().strip()
                    elif path != "AndroidManifest.xml":
                        archive.write(os.path.join(parent, file), path)
        keystore = os.path.join(target, signer + ".jks")
        if not os.path.exists(keystore):
            subprocess.run(["keytool", "-genkeypair", "-keystore", keystore, "-storepass", "android",
                            "-alias", signer, "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
                            "-dname", "CN=" + signer], check=True, capture_output=True)
        subprocess.run(["apksigner", "sign", "--ks", keystore, "--ks-pass", "pass:android",
                        "--out", apk, apk + ".tmp"], check=True)
        os.remove(apk + ".tmp")
        if os.path.exists(apk + ".idsig"):
            os.remove(apk + ".idsig")


def main():
    names = sorted(f[:-4] for f in os.listdir(aars) if f.endswith(".aar"))
    packages, res_dirs = ["com.elrozo.virtual"], []
    shutil.rmtree(os.path.join(target, "aar-res"), ignore_errors=True)
    for name in names:
        out = unpack(name)
        if name in TEST_AARS:
            continue
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as handle:
            packages.append(re.search(r"package=\"([^\"]+)\"", handle.read()).group(1))
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            dest = os.path.join(target, "aar-res", name)
            copy_res(os.path.join(out, "res"), dest)
            res_dirs.append(dest)
    assets = os.path.join(target, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(root, "src", "main", "assets"), assets)
    # The probe APKs the app bundles are made here from their manifests.
    apks = os.path.join(root, "build", "apks")
    for name in sorted(os.listdir(apks)):
        subprocess.run(["aapt", "package", "-f", "-M", os.path.join(apks, name, "AndroidManifest.xml"),
                        "-I", FRAMEWORK, "-F", os.path.join(assets, name + ".apk")], check=True)
    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"),
               "-S", os.path.join(root, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-A", assets, "-I", FRAMEWORK, "--extra-packages", ":".join(sorted(set(packages))),
                "-J", r_dir, "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(command, check=True)
    fixtures()
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as handle:
        handle.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.cw.vir\n"
                     % (os.path.join(target, "resources.ap_"),
                        os.path.join(root, "src", "main", "AndroidManifest.xml")))


main()
