#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar: does what Android's
# Gradle plugin would. Links src/main/res into target/app.ap_ with Debian's aapt, unpacks each
# AAR's classes into target/classes, and writes and compiles each library's R class from its
# R.txt, with the app's ids where the app has the resource.
set -euo pipefail
t=target
rm -rf $t/aapt/aar $t/r
mkdir -p $t/aapt $t/classes $t/r
# framework-res.apk is API 29 and does not know android:dataExtractionRules.
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
for aar in $t/aar/*.aar; do
    dir=$t/aapt/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" classes.jar 'libs/*.jar' R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
done
# The libraries' view ids (tag keys and the like) become ids of the app, as Gradle's merge makes them.
mkdir -p $t/aapt/res/values
{ echo '<resources>'; cat $t/aapt/aar/*/R.txt 2>/dev/null | awk '$1 == "int" && $2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
  echo '</resources>'; } > $t/aapt/res/values/ids.xml
aapt package -f -M $t/aapt/AndroidManifest.xml -S src/main/res -S $t/aapt/res --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_
aapt dump resources $t/app.ap_ | sed -n 's/^ *resource \(0x[0-9a-f]*\) [^:]*:\([^:]*\):.*/\2 \1/p' > $t/aapt/ids
for dir in $t/aapt/aar/*; do
    [ -s "$dir/R.txt" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    mkdir -p "$t/r/${package//.//}"
    awk -v package="$package" '
        FNR == NR { id[$1] = $2; next }
        { value = $4; for (i = 5; i <= NF; i++) value = value " " $i
          if ($1 == "int" && ($2 "/" $3) in id) value = id[$2 "/" $3]
          gsub(/[{}]/, "", value); if ($1 == "int[]") value = "{" value "}"
          fields[$2] = fields[$2] "        public static " $1 " " $3 " = " value ";\n" }
        END { print "package " package ";\npublic final class R {"
              for (type in fields) print "    public static final class " type " {\n" fields[type] "    }"
              print "}" }' $t/aapt/ids "$dir/R.txt" > "$t/r/${package//.//}/R.java"
done
javac -nowarn -d $t/classes $(find $t/r -name R.java)
