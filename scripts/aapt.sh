#!/bin/sh
# Android part of the Maven build, run by exec-maven-plugin in generate-sources
# (working directory: the project's base directory; $1: the build directory, "target").
#
#  1. unzips each AAR that maven-dependency-plugin copied to target/aar (the app's AARs)
#     and target/aar-test (test-only AARs, e.g. androidx.test:monitor from Robolectric);
#  2. unzips their classes.jar (and libs/*.jar) into target/classes, so that javac and
#     Surefire see them; test-only ones into target/aar-test/classes (a Surefire
#     additionalClasspathElement);
#  3. compiles the manifest, src/main/res + every AAR's res/ and src/main/assets with
#     Debian's aapt into target/app.ap_ (Robolectric reads it, see test_config.properties)
#     and writes R.java for the app and for each AAR package to target/generated-sources/r.
set -eu
T=${1:-target}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in aapt unzip; do
  command -v "$tool" >/dev/null 2>&1 || {
    echo "aapt.sh: no '$tool': apt-get install -y aapt android-framework-res unzip" >&2
    exit 1
  }
done
[ -f "$FRAMEWORK" ] || {
  echo "aapt.sh: no $FRAMEWORK: apt-get install -y android-framework-res" >&2
  exit 1
}

# unpack <aar> <class dir>: unzip the AAR next to itself, add its jars to <class dir>
unpack() {
  dir="${1%.aar}"
  rm -rf "$dir"
  mkdir -p "$dir" "$2"
  unzip -qq -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$2"; fi
  done
}

# aapt's resource directories, the app's first: the first one wins on a clash
set -- -S src/main/res
packages=""
for aar in "$T"/aar/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" "$T/classes"
  dir="${aar%.aar}"
  if [ -d "$dir/res" ]; then
    set -- "$@" -S "$dir/res"
  fi
  # the library's classes use <its package>.R when its R.txt lists resources
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case ":$packages:" in
      *":$pkg:"*) ;;
      *) packages="$packages${packages:+:}$pkg" ;;
    esac
  fi
done
if [ -n "$packages" ]; then
  set -- "$@" --extra-packages "$packages"
fi
# the assets: src/main/assets and the formula scripts from the webjars
rm -rf "$T/assets"
mkdir -p "$T/assets"
cp -R src/main/assets/. "$T/assets/"
unzip -qq -o -j -p "$T/webjars/underscore.jar" '*/underscore-min.js' > "$T/assets/underscore-min.js"
unzip -qq -o -j -p "$T/webjars/momentjs.jar" '*/min/moment.min.js' > "$T/assets/moment-min.js"
set -- "$@" -A "$T/assets"

for aar in "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" "$T/aar-test/classes"
done

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" \
  "$@" \
  -J "$T/generated-sources/r" \
  -F "$T/app.ap_"
