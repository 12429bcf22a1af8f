#!/usr/bin/perl
# Rewrites Android res/ folders (in place) and a manifest (into a copy) so that Debian's aapt v1
# (Android 10, linking against the API-29 framework-res.apk) accepts what aapt2 would.
# Idempotent; uses perl-base only.
# usage: fix-res-for-aapt1.pl FRAMEWORK_RES_APK [--manifest IN OUT] RESDIR...
#        (env ANDROID_PACKAGE: package to add to a manifest that has none)
use strict; use warnings;
my $fw = shift @ARGV or die "usage: $0 framework-res.apk [--manifest in out] resdir...\n";
my $maxapi = 29;    # Debian's android-framework-res is Android 10 (API 29)

my %fwattr;         # the attributes the framework defines
open my $dump, '-|', 'aapt', 'dump', 'resources', $fw or die "aapt dump: $!";
while (<$dump>) { $fwattr{$1} = 1 if m{spec resource 0x[0-9a-f]+ android:attr/(\w+)}; }
close $dump;
die "no attributes read from $fw\n" unless %fwattr;

sub slurp { my ($f) = @_; local $/; open my $in, '<', $f or die "$f: $!"; my $s = <$in>; close $in; $s }
sub spew  { my ($f, $s) = @_; open my $out, '>', $f or die "$f: $!"; print $out $s; close $out }
# drop android: attributes the framework lacks (android:dataExtractionRules, android:lStar, ...)
sub drop_unknown_attrs { my ($s) = @_;
  $s =~ s{\s+android:(\w+)\s*=\s*"[^"]*"}{exists $fwattr{$1} ? $& : ""}ge; $s }

if (@ARGV >= 3 && $ARGV[0] eq '--manifest') {
  my (undef, $in, $out) = splice @ARGV, 0, 3;
  my $m = drop_unknown_attrs(slurp($in));
  # aapt v1 needs package="..." (AGP 8 manifests leave it to build.gradle's namespace)
  $m =~ s{<manifest\b}{<manifest package="$ENV{ANDROID_PACKAGE}"}
    if $ENV{ANDROID_PACKAGE} && $m !~ m{<manifest\b[^>]*\spackage\s*=};
  spew($out, $m);
}

sub xml_files { my ($d) = @_; my @out;
  opendir my $dh, $d or die "$d: $!";
  for my $e (grep { !/^\.\.?$/ } readdir $dh) {
    my $p = "$d/$e";
    if (-d $p) { push @out, xml_files($p) } elsif ($e =~ /\.xml$/) { push @out, $p }
  }
  closedir $dh; @out }

for my $res (@ARGV) {
  next unless -d $res;
  # 1. drop configurations newer than the framework (values-v31, color-v31: android:lStar,
  #    @android:color/system_accent1_100 ... are unknown to API 29)
  opendir my $dh, $res or die "$res: $!";
  for my $d (readdir $dh) {
    system('rm', '-rf', "$res/$d") if $d =~ /-v(\d+)(?:-|$)/ && $1 > $maxapi;
  }
  closedir $dh;

  my @files = xml_files($res);
  my (%macro, %text);
  for my $f (@files) {
    $text{$f} = slurp($f);
    $macro{$1} = $2 while $text{$f} =~ m{<macro\s+name="([^"]+)"\s*>([^<]*)</macro>}g;
  }
  for my $f (@files) {
    my $s = $text{$f}; my $o = $s;
    if ($f =~ m{/values[^/]*/[^/]+$}) {
      # 2. aapt2 shorthand <id name="x"/>  ->  <item type="id" name="x"/>
      $s =~ s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      # 3. an android: attr in a declare-styleable must not carry a format ("already defined")
      $s =~ s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
      # 4. android: attrs the framework lacks (android:lStar in core's ColorStateListItem):
      #    a local stand-in keeps the R.styleable field name (ColorStateListItem_android_lStar)
      $s =~ s{<attr\s+name="android:(\w+)"\s*/>}{exists $fwattr{$1} ? $& :
              "<attr name=\"android_$1\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>"}ge;
      # 5. aapt v1 takes a fraction (30%) as <item type="dimen">, not in <dimen>
      $s =~ s{<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
      # 6. aapt2-only <macro name="m">value</macro>: drop (references are inlined below)
      $s =~ s{^[ \t]*<macro\s+name="[^"]+"\s*>[^<]*</macro>[ \t]*\n}{}mg;
      $s =~ s{<macro\s+name="[^"]+"\s*>[^<]*</macro>}{}g;
    } else {
      # 7. aapt v1 fails on a forward reference @id/x before the @+id/x that declares it
      $s =~ s{"\@id/}{"\@+id/}g;
      # 8. android: attributes the framework lacks
      $s = drop_unknown_attrs($s);
    }
    $s =~ s{\@macro/([\w.]+)}{exists $macro{$1} ? $macro{$1} : die "$f: unknown macro $1\n"}ge;
    spew($f, $s) if $s ne $o;
  }
}
