#!/usr/bin/env bash
# Build step run by the pom (generate-sources): puts the AARs' classes on the class path and
# makes R and the compiled resources with Debian's aapt.
#   $1 = target directory, $2 = framework-res.apk (aapt's -I)
# The AARs were copied to $1/aars by maven-dependency-plugin.
set -euo pipefail
T=$1
FRAMEWORK=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"

res_dirs=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [[ ! -f $dir/.done ]]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # the AAR's classes (and its bundled jars) join target/classes, which javac and surefire use
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -qq -o "$jar" -d "$T/classes"
    done
    if [[ -d $dir/res ]]; then
      # what Debian's aapt v1 rejects in AAR resources, rewritten into forms it accepts
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    res_dirs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [[ -n $pkg ]] && packages+=("$pkg")
  fi
done

gen="$T/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${res_dirs[@]}" \
  -I "$FRAMEWORK" \
  -J "$gen" -F "$T/resources.ap_"

# The AARs' own code reads its R class (androidx.appcompat.R.styleable, ...). Each such R extends
# the app's R, which holds every linked resource, so the ids are the ones in resources.ap_.
appR="$gen/de/velnerex/crm/R.java"
sed -i 's/public static final class/public static class/' "$appR"
inner=$(sed -n 's/^ *public static class \([a-z_]*\) {/\1/p' "$appR")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [[ $pkg == de.velnerex.crm || $pkg == com.google.android.gms.maps ]] && continue
  out="$gen/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for c in $inner; do echo "  public static final class $c extends de.velnerex.crm.R.$c {}"; done
    echo "}"
  } >"$out"
done
