#!/usr/bin/env bash
# Сборка ресурсов для Robolectric: aapt (Debian) упаковывает манифест, res/ приложения и res/ из AAR
# в target/resources.ap_; id ресурсов закреплены public.xml, который строится из закоммиченного R.java.
# Классы AAR (classes.jar) распаковываются в target/classes, тестовых AAR — в target/test-classes. Вызывается из pom.xml: aapt.sh <target>.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
gen=$target/aapt
rm -rf "$gen" "$target/generated-sources/r"
mkdir -p "$gen/public/values" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

# public.xml из R.java: тип, имя и id каждого ресурса (id объявляются тут же); стиль Theme_LanlevikLab — это Theme.LanlevikLab.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; id = $6; sub(/;/, "", id)
       if (type == "style") gsub(/_/, ".", name)
       if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
       printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id }' \
    src/main/java/com/lanlevik/lab/R.java |
    { echo '<resources>'; cat; echo '</resources>'; } > "$gen/public/values/public.xml"

libs=() packages=()
for aar in "$target"/aar/*.aar; do
    dir=$gen/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && libs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# AAR только для тестов (androidx.test из Robolectric): их классы — в target/test-classes.
for aar in "$target"/aar-test/*.aar; do
    [ -e "$aar" ] && unzip -p "$aar" classes.jar > "$gen/test.jar" && unzip -q -o "$gen/test.jar" -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$gen/public" "${libs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# R приложения — закоммиченный R.java; aapt нужен только для R библиотек.
rm -f "$target/generated-sources/r/com/lanlevik/lab/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanlevik.lab
EOF
