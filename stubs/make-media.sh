#!/usr/bin/env bash
# Regenerates the test media for stubs/LocalServer.java: three tiny spoken MP3s in stubs/media/.
# Needs Debian's espeak-ng and sox (with MP3 support).
set -euo pipefail

out="$(cd "$(dirname "$0")" && pwd)/media"
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$out"

# name:title pairs; each file speaks its own title, slowly enough to last a second or two.
for pair in "one:Remote One" "two:Remote Two" "three:Remote Three"; do
    name="remote-${pair%%:*}"
    title="${pair#*:}"
    espeak-ng -s 110 -w "$tmp/$name.wav" "$title"
    # Mono, 22050 Hz, 32 kbps MP3 with ID3 tags taken from the comments.
    sox "$tmp/$name.wav" -r 22050 -c 1 -C 32 \
        --comment "Title=$title" --comment "Artist=Local Stand-in" \
        --comment "Album=Stand-in Sessions" --comment "Year=2024" \
        "$out/$name.mp3"
    echo "wrote $out/$name.mp3"
done
