#!/usr/bin/env bash
# Unpacks the library AARs onto the class path and makes R with Debian's aapt (run by Maven in generate-sources).
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res" "$target/generated-sources/r" "$target/aapt" "$target/assets/tessdata"

unpack() { # aar-dir classes-dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    marker="$2/.unpacked-$name"
    [ -e "$marker" ] && continue
    work="$target/aar-res/$name"
    rm -rf "$work"; mkdir -p "$work"
    unzip -q -o "$aar" -d "$work"
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -d "$2" || [ $? -eq 11 ] # 11: an empty jar
    done
    touch "$marker"
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

# Library resources, fixed for aapt 1 and the API-29 framework: no android:lStar, no <id name=...> shorthand.
res_args=(); packages=()
for work in "$target"/aar-res/*; do
  [ -d "$work/res" ] || continue
  if [ -s "$work/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n1)")
  fi
  if [ ! -e "$work/.fixed" ]; then
    find "$work/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    touch "$work/.fixed"
  fi
  res_args+=(-S "$work/res")
done

# face/OpenCvBootstrap loads "opencv_java5": openpnp's OpenCV native library for this machine, under that name.
case "$(uname -m)" in aarch64|arm64) arch=ARMv8 ;; *) arch=x86_64 ;; esac
if [ ! -e "$target/native/libopencv_java5.so" ]; then
  unzip -q -o -j "$target/native/opencv.jar" "nu/pattern/opencv/linux/$arch/*.so" -d "$target/native"
  mv "$target"/native/libopencv_java*.so "$target/native/libopencv_java5.so"
fi

# The Urdu OCR data comes from Debian's tesseract-ocr-urd into the app's assets.
urd=$(ls /usr/share/tesseract-ocr/*/tessdata/urd.traineddata 2>/dev/null | head -n1 || true)
[ -n "$urd" ] && cp -u "$urd" "$target/assets/tessdata/urd.traineddata"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$target/assets" \
  -I "$framework" --custom-package pk.brinozo --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar (API 31), which the API-29 framework lacks: put it back.
python3 - "$target/generated-sources/r" <<'PY'
import pathlib, re, sys
for path in pathlib.Path(sys.argv[1]).rglob("R.java"):
    text = path.read_text()
    m = re.search(r"public static final int\[\] ColorStateListItem=\{([^}]*)\};", text)
    if not m or "ColorStateListItem_android_lStar" in text:
        continue
    values = [v.strip() for v in m.group(1).split(",") if v.strip()]
    names = re.findall(r"public static final int (ColorStateListItem_\w+)=(\d+);", text)
    old = {name: values[int(index)] for name, index in names}
    old["ColorStateListItem_android_lStar"] = "0x0101063d"
    order = sorted(old, key=lambda n: int(old[n], 16))
    text = text.replace(m.group(0), "public static final int[] ColorStateListItem={" + ", ".join(old[n] for n in order) + "};")
    for name in old:
        line = f"public static final int {name}={order.index(name)};"
        if re.search(rf"public static final int {name}=\d+;", text):
            text = re.sub(rf"public static final int {name}=\d+;", line, text)
        else:
            text = text.replace("public static final int[] ColorStateListItem=", line + "\n    public static final int[] ColorStateListItem=")
    path.write_text(text)
PY
