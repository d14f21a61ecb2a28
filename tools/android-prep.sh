#!/usr/bin/env bash
# Android step of the Maven build, run by exec-maven-plugin in generate-sources.
#   android-prep.sh TARGET_DIR MANIFEST RES_DIR [ASSETS_DIR]
# Reads (written earlier in the build by maven-dependency-plugin, see pom.xml):
#   TARGET/aar/main.classpath  the AAR files of scope compile+runtime, transitive, in Maven's order
#   TARGET/aar/all.classpath   the AAR files of every scope (adds test-only ones, e.g. androidx.test:monitor)
# Does:
#   1. unpacks each AAR to TARGET/aar/x/NAME and extracts its classes.jar and libs/*.jar into TARGET/classes
#      (test-only AARs: TARGET/test-classes), which javac, kotlinc and surefire already have on their classpath
#   2. aapt (v1) compiles the app res plus every AAR's res (and the app's assets) into TARGET/resources.ap_ (read by
#      Robolectric) and writes the app's R.java, and the same R for com.zalrafen.moveo_dls, whose widgets keep their
#      resources in the app's res; then an R.java is written for each AAR's package (AAR jars have no R classes)
# Needs: bash, unzip, awk, aapt and android-framework-res (Debian packages).
set -euo pipefail
T=$1 MANIFEST=$2 RES=$3 ASSETS=${4:-}
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
tr ':' '\n' < "$T/aar/main.classpath" | sed '/^$/d' > "$T/aar/main.list"
tr ':' '\n' < "$T/aar/all.classpath" | sed '/^$/d' > "$T/aar/all.list"

res_dirs=(-S "$RES")        # aapt: the first -S wins; the AARs follow in Maven's dependency order
declare -A lib_rtxt         # AAR package -> its R.txt file(s)
while read -r aar; do
  dir="$T/aar/x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"

  if grep -qxF "$aar" "$T/aar/main.list"; then dest="$T/classes"; main=1; else dest="$T/test-classes"; main=0; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done

  if [ $main = 1 ] && [ -d "$dir/res" ]; then
    # AAR resources are written for aapt2; rewrite the three aapt2-only forms met so far to what aapt v1 accepts:
    #  - <attr name="android:x" format="..."/> in a declare-styleable only refers to the framework attr (constraintlayout 2.x)
    #  - <id name="x"/> is <item type="id" name="x"/>                          (lifecycle 2.3, savedstate 1.1)
    #  - a layout may use @id/x before the @+id/x that declares it            (material 1.3+ time picker)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ $main = 1 ] && [ -s "$dir/R.txt" ]; then     # R.txt: the R fields the library's classes use
    pkg=$(grep -o ' package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    lib_rtxt[$pkg]="${lib_rtxt[$pkg]:-} $dir/R.txt"
  fi
done < "$T/aar/all.list"

assets=()
if [ -n "$ASSETS" ] && [ -d "$ASSETS" ]; then assets=(-A "$ASSETS"); fi
(set -x
 "$AAPT" package -f -m --auto-add-overlay --no-crunch --extra-packages com.zalrafen.moveo_dls \
   -M "$MANIFEST" -I "$FRAMEWORK" "${res_dirs[@]}" "${assets[@]}" \
   -J "$T/generated-sources/r" --output-text-symbols "$T/aar" \
   -F "$T/resources.ap_")

# R.java of each AAR package: the fields its R.txt lists, with the ids aapt just gave them (TARGET/aar/R.txt).
# (aapt --extra-packages would also do, but writes every field into every package: 2 MB of Java per package.)
app_package=$(grep -o ' package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
for pkg in "${!lib_rtxt[@]}"; do
  [ "$pkg" = "$app_package" ] && continue
  out="$T/generated-sources/r/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  # R.txt lines: "int TYPE NAME 0x7f..." or "int[] styleable NAME { 0x..., ... }"
  awk -v pkg="$pkg" '
    FNR == NR { app[$2 " " $3] = $0; next }
    ($2 " " $3) in app && !seen[$2 " " $3]++ {
      line = app[$2 " " $3]; value = line; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value)
      if (!($2 in fields)) types[++ntypes] = $2
      fields[$2] = fields[$2] "    public static final " $1 " " $3 " = " value ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= ntypes; i++) printf "  public static final class %s {\n%s  }\n", types[i], fields[types[i]]
      print "}"
    }' "$T/aar/R.txt" ${lib_rtxt[$pkg]} > "$out"
done
