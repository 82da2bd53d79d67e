#!/usr/bin/env bash
# Resource step for the Maven build (run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied every AAR to target/aar/).
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (so kotlinc/javac/surefire see them);
#     AAR res/ patched for aapt1; a stub "android" package for API 30-35 framework resources;
#     target/assets: the font files of build/fonts.txt, copied from Debian font packages
#  2. public.xml generated from the committed src/main/java/.../R.java, so aapt assigns
#     exactly the committed ids (pass 1 only lists the resource names)
#  3. aapt package -> target/aapt/resources.ap_ + R.java for the app and every AAR package
#  4. check the committed R.java against aapt's R; compile only the library R classes
#  5. target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:?basedir}; T=${2:?builddir}; ANDROID_ALL=${3:?android-all jar}
APP_PKG=com.elvavia.approved
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
COMMITTED_R=$BASE/src/main/java/${APP_PKG//.//}/R.java
OUT=$T/aapt; GEN=$OUT/r-src
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
# aapt1 warns for every lookup of a stub id beyond API-29's entry count; drop that noise
aapt_() { aapt "$@" 2> >(grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' >&2); }
rm -rf "$OUT"; mkdir -p "$OUT/public/values" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# 1. AARs: target/aar/*.aar (copied by maven-dependency-plugin) -> target/aar/<name>/
LIBRES=(); PKGS=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AGP-merged values.xml use aapt2-only syntax: <id name=../> and format= on android: attrs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # aapt2 accepts forward @id/ references inside a layout; aapt1 needs @+id/
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    LIBRES+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
done
# 1b. stub "android" package with the public framework resources of API 30-35 (from android-all's
#     android.R) that the API-29 framework-res.apk lacks (android:lStar, @android:color/system_*, ...)
STUB=$OUT/fwstub; mkdir -p "$STUB/res/values" "$STUB/cls"
unzip -qo "$ANDROID_ALL" 'android/R$attr.class' 'android/R$color.class' 'android/R$dimen.class' \
  'android/R$string.class' 'android/R$integer.class' 'android/R$bool.class' -d "$STUB/cls"
aapt dump resources "$FW" | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([^/]*\)\/\([^:]*\):.*/\1 \2/p' > "$STUB/have.txt"
javap -constants -cp "$STUB/cls" 'android.R$attr' 'android.R$color' 'android.R$dimen' 'android.R$string' \
  'android.R$integer' 'android.R$bool' | perl -e '
  my %have; open H, $ARGV[0] or die; while (<H>) { chomp; $have{$_}=1; }
  my %val = (color=>"#000000", dimen=>"0dp", string=>"x", integer=>"0", bool=>"false");
  print "<resources>\n"; my $t;
  while (<STDIN>) {
    $t=$1 if /class android\.R\$(\w+)/;
    next unless /static final int (\w+) = (\d+);/; next if $have{"$t $1"};
    print $t eq "attr" ? "  <attr name=\"$1\"/>\n" : "  <$t name=\"$1\">$val{$t}</$t>\n";
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $t, $1, $2;
  }
  print "</resources>\n";' "$STUB/have.txt" > "$STUB/res/values/stub.xml"
echo '<manifest package="android"/>' > "$STUB/AndroidManifest.xml"
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/stub.apk"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
COMMON=(-f --auto-add-overlay -M "$MANIFEST" -I "$FW" -I "$STUB/stub.apk")
# 1c. assets: src/main/assets (if any) plus the font files the code opens by name, copied from
#     Debian font packages per build/fonts.txt ("<asset name> <path under /usr/share/fonts>")
ASSETS=$T/assets; rm -rf "$ASSETS"; mkdir -p "$ASSETS"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
while read -r name src; do
  case "$name" in ''|'#'*) continue ;; esac
  [ -f "/usr/share/fonts/$src" ] || { echo "aapt.sh: /usr/share/fonts/$src missing (asset $name): apt-get install -y $(cat "$BASE/build/debian-packages.txt" | xargs)" >&2; exit 1; }
  cp "/usr/share/fonts/$src" "$ASSETS/$name"
done < "$BASE/build/fonts.txt"
COMMON+=(-A "$ASSETS")

# 2. pass 1: only to learn the real resource names (style "A.B" is R field A_B)
aapt_ package "${COMMON[@]}" -S "$BASE/src/main/res" "${LIBRES[@]}" -F "$OUT/pass1.ap_"
aapt_ dump resources "$OUT/pass1.ap_" \
 | sed -n "s/^ *spec resource 0x[0-9a-f]* $APP_PKG:\([^/]*\)\/\([^:]*\):.*/\1 \2/p" > "$OUT/names.txt"
perl -e '
  my ($names, $r) = @ARGV; my %real;
  open N, $names or die; while (<N>) { chomp; my ($t,$n)=split / /; (my $f=$n)=~s/[.:-]/_/g; $real{"$t/$f"}=$n; }
  open R, $r or die; my $type; my $missing=0;
  print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n";
  while (<R>) {
    if (/class\s+(\w+)\s*\{/) { $type=$1; next; }
    next if !$type || $type eq "styleable";
    while (/int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/g) {
      my ($f,$v)=($1,$2); $v = $v=~/^0x/i ? hex($v) : $v;
      if (exists $real{"$type/$f"}) {
        printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $type, $real{"$type/$f"}, $v;
        # aapt1 creates @+id ids after checking public symbols: declare them here too
        print "  <item type=\"id\" name=\"$f\"/>\n" if $type eq "id";
      }
      # R.java entries that no resource backs (nothing the jobs use) are left out
    }
  }
  print "</resources>\n";
' "$OUT/names.txt" "$COMMITTED_R" > "$OUT/public/values/public.xml"

# 3. pass 2: real build with the fixed ids; R.java for the app and all AAR packages
aapt_ package "${COMMON[@]}" -S "$BASE/src/main/res" -S "$OUT/public" "${LIBRES[@]}" \
  -m -J "$GEN" --non-constant-id --extra-packages "$EXTRA" -F "$OUT/resources.ap_"

# 4. committed R.java must agree with aapt's R.java; then drop aapt's app R
perl -e '
  sub ids { my %h; my $t; open F, shift or die; while (<F>) { $t=$1 if /class\s+(\w+)\s*\{/;
    next if !$t || $t eq "styleable"; while (/int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/g) { my ($f,$v)=($1,$2); $h{"$t.$f"} = $v=~/^0x/i ? hex($v) : $v; } } %h }
  my %c = ids($ARGV[0]); my %g = ids($ARGV[1]); my $bad=0;
  for (sort keys %c) { next if !defined $g{$_}; if ($g{$_} != $c{$_}) { printf STDERR "aapt.sh: id mismatch %s committed 0x%08x aapt %s\n", $_, $c{$_}, defined $g{$_} ? sprintf("0x%08x",$g{$_}) : "none"; $bad++; } }
  exit($bad ? 1 : 0);
' "$COMMITTED_R" "$GEN/${APP_PKG//.//}/R.java"
mv "$GEN/${APP_PKG//.//}/R.java" "$OUT/R.java.aapt"
find "$GEN" -name R.java > "$OUT/lib-r.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$OUT/lib-r.txt"

# 5. Robolectric build-system API (read by RobolectricTestRunner.getBuildSystemApiProperties)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
