#!/bin/sh
# Run by Maven in generate-sources, after maven-dependency-plugin copied every AAR to target/aar.
#  1. each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes, so javac and
#     surefire see the library classes;
#  2. app + AAR resources are linked by aapt into target/resources.ap_ (what Robolectric loads),
#     writing solredor.SmsDiscount.R and target/R.txt;
#  3. each library gets its own small R class (the names in its R.txt, with the app's ids).
set -e
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r"
RES=""
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt2-isms that aapt 1 rejects: <id name=.../>, a format on an android: attr in a
    # styleable, and @id/x used before the @+id/x that defines it
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/"@id\//"@+id\//g' {} +
    RES="$RES -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --output-text-symbols "$T" -F "$T/resources.ap_"
for d in "$T"/aar-x/*; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  dir="$T/generated-sources/r/$(echo "$pkg" | tr . /)"
  mkdir -p "$dir"
  awk -v pkg="$pkg" 'NR == FNR { v[$2 " " $3] = $0; next }
    ($2 " " $3) in v { l = v[$2 " " $3]; split(l, f, " "); sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", l)
      body[$2] = body[$2] "    public static final " f[1] " " f[3] " = " l ";\n" }
    END { printf "package %s;\npublic final class R {\n", pkg
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}" }' "$T/R.txt" "$d/R.txt" > "$dir/R.java"
done
