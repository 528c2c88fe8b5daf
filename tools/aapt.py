#!/usr/bin/env python3
"""Android resource step of the Maven build (generate-sources), run from the project's root.

- Unzips the classes of each aar that Maven resolved (target/aars.txt, target/test-aars.txt) into
  target/classes, or target/test-classes for test-only aars, since javac can't read an aar.
- Compiles src/main/res with every aar's res by Debian's aapt into target/resources.apk. aapt1
  needs attr as type 0x01 while R.java gives 0x01 to anim, so anim is built as 0x02 and the two
  type ids are swapped in the apk afterwards.
- Writes each library's R class with the final ids into target/generated-sources/r.
- Points Robolectric at the manifest and the apk (com/android/tools/test_config.properties).
"""
import io, os, re, shutil, struct, subprocess, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, 'target')
WORK = os.path.join(T, 'aapt')


def aar_list(name):
    with open(os.path.join(T, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    jar.extractall(dest, [n for n in jar.namelist() if not n.startswith('META-INF/')])


def rewrite_for_aapt1(text, folder, macros):
    """The aapt2-era forms that aapt1 rejects, in their aapt1 spelling."""
    for name, value in macros.items():
        text = text.replace('@macro/' + name, value)
    if folder.startswith('values'):
        text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                      lambda m: re.sub(r'\s*format="[^"]*"', '', m.group(0)), text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    elif folder.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')
    return text


def extract_res(aars):
    """Copies each aar's res for aapt; returns (res folders, [(package, R.txt text)])."""
    libraries, folders, files = [], [], []
    for i, aar in enumerate(aars):
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if 'R.txt' in names and 'AndroidManifest.xml' in names:
                manifest = z.read('AndroidManifest.xml').decode()
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                libraries.append((package, z.read('R.txt').decode()))
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if res:
                folders.append(os.path.join(WORK, 'lib%d' % i, 'res'))
                files += [(folders[-1], n[4:], z.read(n)) for n in res]
    macros = {}
    for _, name, data in files:
        if name.startswith('values') and b'<macro ' in data:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', data.decode()))
    for folder, name, data in files:
        path = os.path.join(folder, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        if name.endswith('.xml'):
            data = rewrite_for_aapt1(data.decode(), name, macros).encode()
        with open(path, 'wb') as f:
            f.write(data)
    return folders, libraries


def swap(ref):
    """Swaps the app's type ids 0x01 and 0x02 in a resource reference."""
    if ref >> 24 == 0x7f and (ref >> 16) & 0xff in (1, 2):
        return (ref & 0xff00ffff) | ((3 - ((ref >> 16) & 0xff)) << 16)
    return ref


def swap_value(buf, at):
    """A Res_value at `at`: its data is a reference for dataType 1, 2, 7 and 8."""
    if buf[at + 3] in (1, 2, 7, 8):
        swap_word(buf, at + 4)


def swap_word(buf, at):
    struct.pack_into('<I', buf, at, swap(struct.unpack_from('<I', buf, at)[0]))


def swap_arsc(buf):
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            pool = pos + struct.unpack_from('<I', buf, pos + 268)[0]
            first, second = struct.unpack_from('<II', buf, pool + 28)
            struct.pack_into('<II', buf, pool + 28, second, first)
            sub = pos + hsize
            while sub < pos + size:
                stype, shsize, ssize = struct.unpack_from('<HHI', buf, sub)
                if stype in (0x0201, 0x0202) and buf[sub + 8] in (1, 2):
                    buf[sub + 8] = 3 - buf[sub + 8]
                if stype == 0x0201:
                    swap_type_chunk(buf, sub, shsize)
                sub += ssize
        pos += size


def swap_type_chunk(buf, chunk, hsize):
    count, entries = struct.unpack_from('<II', buf, chunk + 12)
    for i in range(count):
        offset = struct.unpack_from('<I', buf, chunk + hsize + 4 * i)[0]
        if offset == 0xffffffff:
            continue
        entry = chunk + entries + offset
        esize, flags = struct.unpack_from('<HH', buf, entry)
        if flags & 1:
            swap_word(buf, entry + 8)
            for item in range(struct.unpack_from('<I', buf, entry + 12)[0]):
                at = entry + esize + 12 * item
                swap_word(buf, at)
                swap_value(buf, at + 4)
        else:
            swap_value(buf, entry + esize)


def swap_xml(buf):
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:
            for at in range(pos + hsize, pos + size, 4):
                swap_word(buf, at)
        elif ctype == 0x0102:
            ext = pos + hsize
            start, attr_size, count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + attr_size * i + 12)
        elif ctype == 0x0104:
            swap_value(buf, pos + hsize + 4)
        pos += size


def swap_apk(apk):
    with zipfile.ZipFile(apk) as z:
        entries = [(info, bytearray(z.read(info))) for info in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                swap_arsc(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                swap_xml(data)
            z.writestr(info, bytes(data))


def write_library_r(libraries, symbols_file):
    final = {}
    with open(symbols_file) as f:
        for line in f:
            kind, rtype, name, value = line.strip().split(' ', 3)
            if kind == 'int[]':
                value = '{ %s }' % ', '.join('0x%08x' % swap(int(v, 16)) for v in re.findall(r'0x[0-9a-f]+', value))
            elif rtype != 'styleable':
                value = '0x%08x' % swap(int(value, 16))
            final[(rtype, name)] = value
    out = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(out, ignore_errors=True)
    for package, text in libraries:
        classes = {}
        for line in text.splitlines():
            kind, rtype, name = line.split(' ', 3)[:3]
            if (rtype, name) in final:
                classes.setdefault(rtype, []).append('        public static %s %s = %s;' % (kind, name, final[(rtype, name)]))
        path = os.path.join(out, *package.split('.'))
        os.makedirs(path, exist_ok=True)
        with open(os.path.join(path, 'R.java'), 'w') as f:
            f.write('package %s;\n\npublic final class R {\n' % package)
            for rtype, fields in classes.items():
                f.write('    public static final class %s {\n%s\n    }\n' % (rtype, '\n'.join(fields)))
            f.write('}\n')


def main():
    aars = aar_list('aars.txt')
    test_only = [a for a in aar_list('test-aars.txt') if a not in aars]
    for aar in aars:
        unzip_classes(aar, os.path.join(T, 'classes'))
    for aar in test_only:
        unzip_classes(aar, os.path.join(T, 'test-classes'))

    shutil.rmtree(WORK, ignore_errors=True)
    app_res = os.path.join(WORK, 'app', 'res')
    shutil.copytree('src/main/res', app_res)
    public = os.path.join(app_res, 'values', 'public.xml')
    with open(public) as f:
        text = f.read()
    with open(public, 'w') as f:
        f.write(re.sub(r'(type="anim" name="[^"]+" id=")0x7f01', r'\g<1>0x7f02', text))
    folders, libraries = extract_res(aars)
    apk = os.path.join(T, 'resources.apk')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', 'src/main/AndroidManifest.xml', '-I', os.path.join(T, 'android-34.jar'),
               '-J', WORK, '--output-text-symbols', WORK, '-F', apk]
    for folder in [app_res] + folders:
        command += ['-S', folder]
    subprocess.run(command, check=True)
    swap_apk(apk)
    write_library_r(libraries, os.path.join(WORK, 'R.txt'))

    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalredex.ppi\n'
                % (os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), apk))


if __name__ == '__main__':
    main()
