#!/usr/bin/env bash
# Build steps that Maven has no plugin for here, run by pom.xml in generate-sources:
# - the classes of the AARs that Maven copied to target/aar (it puts no AAR on a class path),
#   those of tests into target/test-classes and the others into target/classes;
# - each AAR's R class from its R.txt, with distinct ids clear of the app's own;
# - the app's manifest and resources, packaged by aapt into target/resources.ap_;
# - the key of the site's stand-in, for site.example, at $1 with the password $2.
set -euo pipefail
cd "$(dirname "$0")"
cible=target
sources_r=$cible/generated-sources/aar-r
mkdir -p "$cible/classes" "$cible/test-classes" "$sources_r"

i=0
for aar in "$cible"/aar/*/*.aar; do
  case "$aar" in */test/*) dest=$cible/test-classes ;; *) dest=$cible/classes ;; esac
  temp=$(mktemp -d)
  unzip -q -o "$aar" classes.jar R.txt AndroidManifest.xml -d "$temp" 2>/dev/null || true
  [ -f "$temp/classes.jar" ] && unzip -q -o "$temp/classes.jar" -d "$dest"
  if [ "$dest" = "$cible/classes" ] && [ -s "$temp/R.txt" ]; then
    paquet=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$temp/AndroidManifest.xml" | head -1)
    mkdir -p "$sources_r/${paquet//.//}"
    i=$((i + 1))
    awk -v paquet="$paquet" -v base=$((0x7f200000 + i * 0x10000)) '
      $1 == "int" {
        valeur = ($2 == "styleable") ? $4 : sprintf("0x%x", base + n++)
        champs[$2] = champs[$2] "        public static int " $3 " = " valeur ";\n"
      }
      END {
        printf "package %s;\n\npublic final class R {\n", paquet
        for (type in champs) printf "    public static final class %s {\n%s    }\n", type, champs[type]
        print "}"
      }' "$temp/R.txt" > "$sources_r/${paquet//.//}/R.java"
  fi
  rm -rf "$temp"
done

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$cible/resources.ap_"

[ -f "$1" ] || keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass "$2" -alias site \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=site.example -ext SAN=dns:site.example
