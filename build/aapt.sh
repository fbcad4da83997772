#!/usr/bin/env bash
# Compila le risorse con l'aapt di Debian (apt: aapt, android-framework-res):
# target/res.ap_ (letto da Robolectric) e le classi R delle librerie AAR.
# Le due R.java versionate (app e recyclerview) restano quelle: public.xml, ricavato da loro,
# ne fissa gli id nella tabella e le copie generate si cancellano.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; AAR=libs/target/aar; GEN=$T/generated-sources/r
rm -rf $T/aar-res $T/public-res $GEN
mkdir -p $T/aar-res $T/public-res/values $GEN

S=(); PKGS=()
for d in $AAR/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    cp -r "$d/res" $T/aar-res/$n
    # Due forme che solo aapt2 conosce.
    find $T/aar-res/$n -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
    S+=(-S $T/aar-res/$n)
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

python3 - src/main/java/it/norralor/livetalk/R.java src/main/java/androidx/recyclerview/R.java \
  > $T/public-res/values/public.xml <<'PY'
import re, sys
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for path in sys.argv[1:]:
    src = open(path).read()
    for typ, body in re.findall(r'class (\w+) \{(.*?)\n  \}', src, re.S):
        if typ in ('attr', 'styleable'):
            continue
        for name, val in re.findall(r'public static int (\w+) = (\d+);', body):
            if typ == 'style':
                name = name.replace('_', '.')
            if typ == 'id':
                out.append(f'  <item type="id" name="{name}"/>')
            out.append(f'  <public type="{typ}" name="{name}" id="0x{int(val):08x}"/>')
out.append('</resources>')
print('\n'.join(out))
PY

# I tipi di servizio in primo piano di API 30+ non esistono in framework-res (API 29).
sed 's/microphone|camera|//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $T/public-res "${S[@]}" \
  -F $T/res.ap_ -J $GEN --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
rm -f $GEN/it/norralor/livetalk/R.java $GEN/androidx/recyclerview/R.java

# Robolectric legge qui il pacchetto delle risorse e il manifest.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=it.norralor.livetalk
P
