#!/usr/bin/env python3
"""Does the Android build tools' part of the Maven build.

Unpacks the AARs that Maven copied to target/aar/main (and target/aar/test), puts their classes
on the class paths, mends the library resources that Debian's aapt 10 rejects, links all
resources with aapt into target/resources.ap_, writes R.java for the app and one R class per
library (from its R.txt, with the merged ids), and writes the test_config.properties that
Robolectric reads.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'io.telladex.startup'


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, 'aar-unpacked', name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/')])
    return out


def mend_resources(res):
    """Rewrites what aapt 10 rejects in a library's res folder, in place."""
    for d in glob.glob(os.path.join(res, '*-v*')):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(d)
    macros = {}
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value
    for f in glob.glob(os.path.join(res, '*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1"', new)
        new = re.sub(r'(<attr name="android:\w+") format="[^"]*"', r'\1', new)
        new = re.sub(r'<dimen name="([\w.]+)">([-\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if os.path.basename(os.path.dirname(f)).startswith('layout'):
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def read_symbols(path):
    """R.txt lines: 'int attr name 0x7f040001' or 'int[] styleable Name { ... }'."""
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(package, lib_symbols, merged, out_dir):
    by_type = {}
    for (rtype, name) in lib_symbols:
        if (rtype, name) in merged:
            by_type.setdefault(rtype, []).append((name,) + merged[(rtype, name)])
    lines = ['package %s;' % package, 'public final class R {']
    for rtype, entries in sorted(by_type.items()):
        lines.append('  public static final class %s {' % rtype)
        for name, jtype, value in sorted(entries):
            lines.append('    public static final %s %s = %s;' % (jtype, name, value.replace('{', 'new int[]{') if jtype == 'int[]' else value))
        lines.append('  }')
    lines.append('}')
    path = os.path.join(out_dir, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def main():
    shutil.rmtree(os.path.join(T, 'aar-unpacked'), ignore_errors=True)
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    main_aars = sorted(glob.glob(os.path.join(T, 'aar', 'main', '*.aar')))
    main_names = {os.path.basename(a) for a in main_aars}
    libraries = [unpack(a, os.path.join(T, 'classes')) for a in main_aars]
    for aar in glob.glob(os.path.join(T, 'aar', 'test', '*.aar')):
        if os.path.basename(aar) not in main_names:
            unpack(aar, os.path.join(T, 'test-classes'))

    res_args = ['-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for lib in libraries:
        res = os.path.join(lib, 'res')
        if os.path.isdir(res):
            mend_resources(res)
            res_args += ['-S', res]
    apk = os.path.join(T, 'resources.ap_')
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
                    '-J', gen, '-F', apk, '--output-text-symbols', T] + res_args, check=True)

    merged = read_symbols(os.path.join(T, 'R.txt'))
    for lib in libraries:
        r_txt = os.path.join(lib, 'R.txt')
        if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
        if package != PACKAGE and not os.path.exists(os.path.join(gen, *package.split('.'), 'R.java')):
            write_library_r(package, read_symbols(r_txt), merged, gen)

    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (manifest, apk, PACKAGE))


if __name__ == '__main__':
    sys.exit(main())
