#!/usr/bin/env bash
# Build step, run by Maven before compiling (there is no Android SDK here): puts each AAR's
# classes.jar and libs/*.jar into target/classes, gives each AAR's package its R class (one
# unique id from 0x7e000000 on for each resource, the same in every R class), and packages
# the app's manifest and res with Debian's aapt into target/app.apk, which Robolectric loads.
set -eu
work=target/aars/unpacked
mkdir -p target/classes "$work/src"
for aar in target/aars/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x META-INF/MANIFEST.MF -d target/classes; fi
  done
  if [ -f "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    mkdir -p "$work/src/$pkg" && echo "package $pkg"
    cat "$dir/R.txt"
  fi
done | awk -v src="$work/src" '
  function flush(f, t) {
    if (pkg == "") return
    f = src "/" pkg "/R.java"
    print "package " pkg ";\npublic final class R {" > f
    for (t in body) print "public static final class " t " {\n" body[t] "}" > f
    print "}" > f
    close(f)
    for (t in body) delete body[t]
  }
  $1 == "package" { flush(); pkg = $2; next }
  $2 == "styleable" { value = $1 == "int" ? $4 : substr($0, index($0, "{")) }
  $2 != "styleable" {
    if (!(($2 "/" $3) in ids)) ids[$2 "/" $3] = sprintf("0x%08x", 2113929216 + count++)
    value = ids[$2 "/" $3]
  }
  { body[$2] = body[$2] "public static " $1 " " $3 " = " value ";\n" }
  END { flush() }'
javac -nowarn -d target/classes "$work"/src/*/R.java
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk
