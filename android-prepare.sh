#!/usr/bin/env bash
# Android resource/AAR step for a plain-Maven build; run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied every AAR into target/aars/main (compile+runtime scope)
# and target/aars/test (test-only AARs, e.g. androidx.test:monitor).
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes (test AARs: target/test-classes)
#  2. rewrites aapt2-era library resources that Debian's aapt 1 (API 29 framework-res) rejects
#  3. runs aapt over src/main/res + every AAR's res/ -> R.java (app + library packages) and resources.ap_
#  4. writes Robolectric's test_config.properties (binary resources mode)
# Needs: bash, perl, jar (JDK), aapt + android-framework-res (apt-get install -y aapt android-framework-res).
set -euo pipefail
BASE=$(cd "$(dirname "$0")" && pwd)
T="$BASE/target"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
FRAMEWORK_API=${FRAMEWORK_API:-29}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$T/aars/main" "$T/aars/test"

# public android:attr names the framework-res knows (API 29)
FW_ATTRS="$T/aars/framework-attrs.txt"
[ -s "$FW_ATTRS" ] || "$AAPT" dump resources "$FRAMEWORK" \
  | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$FW_ATTRS"

# per-AAR rewrites (once, right after unpacking):
#  res/*-vNN with NN > 29 dropped: they use platform attrs/features aapt cannot resolve (e.g. splashscreen values-v31)
#  <id name="x"/>                         -> <item type="id" name="x"/>
#  <attr format="..." name="android:y"/>  -> <attr name="android:y"/>   (a reference to the platform attr)
#  "@id/x" outside values/                 -> "@+id/x"                   (aapt 1 rejects forward id references)
normalize() {
  [ -d "$1/res" ] || return 0
  for r in "$1"/res/*-v[0-9]*; do
    [ -d "$r" ] && [ "${r##*-v}" -gt "$FRAMEWORK_API" ] && rm -rf "$r"
  done
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e '/<attr[^>]*name="android:/s# format="[^"]*"##'
  find "$1/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}
unpack() { # $1 = dir of .aar files -> $1/<name>/
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
      normalize "$d"
    fi
  done
}
unpack "$T/aars/main"; unpack "$T/aars/test"

# rewrites across all library res (idempotent; only newer libraries need them):
#  <macro name="m">v</macro> + "@macro/m"  -> v inlined (aapt2-only macros, material >= 1.6)
#  <dimen name="d">30%</dimen>             -> <item name="d" type="dimen" format="fraction">30%</item>
#  android:X unknown to API 29 (e.g. android:lStar, androidx.core >= 1.7): removed from declare-styleables,
#  style items and layout attributes; names kept in removed-android-attrs.txt for the R.java alias below
REMOVED="$T/aars/removed-android-attrs.txt"; touch "$REMOVED"
find "$T"/aars/main/*/res -name '*.xml' -print0 2>/dev/null | FW_ATTRS="$FW_ATTRS" REMOVED="$REMOVED" perl -0 -e '
  my %fw; { local $/ = "\n"; open(F, $ENV{FW_ATTRS}) or die; while (<F>) { chomp; $fw{$_} = 1 } close F }
  my %rm; my (%macro, @files, %txt);
  { local $/ = "\0"; while (my $f = <STDIN>) { chomp $f; push @files, $f } }
  for my $f (@files) { local $/; open(my $h, "<", $f) or die $f; $txt{$f} = <$h>; close $h;
    while ($txt{$f} =~ m{<macro name="([^"]+)">(.*?)</macro>}sg) { $macro{$1} = $2 } }
  for my $f (@files) { my $s = $txt{$f}; my $o = $s;
    $s =~ s{^[ \t]*<macro name="[^"]+">.*?</macro>[ \t]*\n?}{}smg;
    for (1..5) { last unless $s =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $macro{$1} ? $macro{$1} : die "macro $1"}ge }
    $s =~ s{<dimen name="([^"]+)">\s*([-0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
    $s =~ s{^[ \t]*<attr name="android:(\w+)"\s*/>[ \t]*\n}{ $fw{$1} ? $& : do { $rm{$1}=1; "" } }mge;
    $s =~ s{^[ \t]*<item name="android:(\w+)">.*?</item>[ \t]*\n}{ $fw{$1} ? $& : do { $rm{$1}=1; "" } }smge;
    $s =~ s{\s+android:(\w+)="[^"]*"}{ $fw{$1} ? $& : do { $rm{$1}=1; "" } }ge if $f !~ m{/values[^/]*/};
    if ($s ne $o) { open(my $h, ">", $f) or die $f; print $h $s; close $h }
  }
  open(R, ">>", $ENV{REMOVED}) or die; print R "$_\n" for sort keys %rm; close R;
'
sort -u -o "$REMOVED" "$REMOVED"

extract() { # $1 = dir of unpacked AARs, $2 = classes output dir
  mkdir -p "$2"
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
  done
  rm -rf "$2/META-INF"
}
extract "$T/aars/main" "$T/classes"
extract "$T/aars/test" "$T/test-classes"

# resources: app res first (it wins), then every library's res as overlays;
# R classes for the app package and for each library package that has resources
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aars/main/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    RES_ARGS+=(-S "${d}res")
    PKGS+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
GEN="$T/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/resources.ap_"
{ set +x; } 2>/dev/null

# library code compiled against newer R classes may read Styleable_android_X for a removed attr X:
# alias it to the library's own twin attr Styleable_X (androidx.core: ColorStateListItem_android_lStar -> _lStar),
# which is what such code falls back to on platforms older than X anyway
if [ -s "$REMOVED" ]; then
  find "$GEN" -name R.java -print0 | REMOVED="$REMOVED" xargs -0 perl -0 -i -pe '
    BEGIN { local $/ = "\n"; open(R, $ENV{REMOVED}) or die; @rm = map { chomp; $_ } <R>; close R }
    my %have = map { $_ => 1 } /\bint (\w+)\s*=/g;
    for my $x (@rm) {
      s{^(\s*)public static (final )?int (\w+)_\Q$x\E\s*=\s*(\d+);\n}{
        my ($ind, $fin, $sty, $idx) = ($1, $2 // "", $3, $4);
        ($sty =~ /_android$/ || $have{"${sty}_android_$x"}) ? $&
          : "$&${ind}public static ${fin}int ${sty}_android_$x = $idx;\n" }mge;
    }'
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
