#!/bin/bash
# generate-sources step of pom.xml, run after maven-dependency-plugin copied every AAR
# (transitive ones too) into target/aar/<scope>/. It
#  1. unpacks each AAR and puts its classes.jar (and libs/*.jar) into target/classes, or
#     target/test-classes for test-scoped AARs, where kotlinc, javac and surefire see them;
#  2. patches the few aapt2-only constructs in AAR resources that aapt (v1) rejects;
#  3. links all resources with aapt against the API 29 framework into target/resources.ap_
#     (read by Robolectric, see src/test/resources/com/android/tools/test_config.properties) and
#     writes R.java for com.lantavia.websecurity, com.lantavia.scanner and each AAR package that has
#     an R class. The committed com.gallator.mdm.advanced R.java keeps its ids through
#     src/main/res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/generated-sources/aapt
mkdir -p $T/generated-sources/aapt $T/classes $T/test-classes
res=(); pkgs=(com.lantavia.scanner)
for aar in $T/aar/*/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  classes=$T/classes; [[ $aar == $T/aar/test/* ]] && classes=$T/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt1 knows no <id name=".."/> tag, no android: attr redeclared with a format, no forward @id/ reference
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res+=(-S "$d/res")
  fi
  # an AAR with an empty R.txt has no R class
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  -F $T/resources.ap_ \
  -J $T/generated-sources/aapt \
  --custom-package com.lantavia.websecurity \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
