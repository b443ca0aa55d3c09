#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that copy-dependencies put in target/aars onto the class path, runs Debian's aapt
# over the app's and the AARs' resources (R classes and target/resources.ap_), tells Robolectric where
# they are, and compiles the WMRouter stand-in's annotation processor.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$target/generated-sources/r"

# The AARs: classes (and libs/*.jar) onto the class path, test-only ones onto the test class path.
res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -f "$dir.done" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in androidx.test.*) out=$target/test-libs ;; *) out=$target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # 11: no META-INF to leave out
      [ ! -f "$jar" ] || unzip -qq -o "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? -eq 11 ]
    done
    touch "$dir.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# Every R package the code imports, and the packages that use R without an import.
packages+=(cn.talrolor.lib.util cn.talrolor.lib.widget cn.talrolor.lib.network cn.talrolor.lib.qrcode cn.talrolor.lib.umeng
  cn.talrolor.lib.version cn.talrolor.lib.webview.core cn.valvofen.lib.contacts cn.valvofen.lib.pdf
  cn.valvofen.lib.photo cn.valvofen.lib.security cn.valvofen.lib.verify.personal com.webank.facelight
  quatetix.saas com.gardevik.appproduct.frament)
# app: R names the app's screens use fully qualified
packages+=(cn.talrolor.container cn.valvofen.lib.pay cn.valvofen.lib.wechat com.zhpan.bannerview)
extra=$(IFS=:; echo "${packages[*]}")

app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_dirs[@]}" \
  "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.gardevik.xzhyz
PROPS

# The WMRouter stand-in's annotation processor, used by the main compile (-processorpath).
mkdir -p "$target/processor/META-INF/services"
javac -nowarn -d "$target/processor" "$base"/stubs/com/sankuai/waimai/router/processor/*.java
echo com.sankuai.waimai.router.processor.RouterServiceProcessor \
  > "$target/processor/META-INF/services/javax.annotation.processing.Processor"
