#!/usr/bin/env bash
# Regenerates the bundled tracks in src/main/assets: a tiny spoken MP3 per playlist, with ID3 tags.
# Needs Debian's espeak-ng and sox (with MP3 support).
set -euo pipefail
cd "$(dirname "$0")/.."
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
# playlist id : file : title : album : year
while IFS=: read -r id file title album year; do
    mkdir -p "src/main/assets/$id"
    espeak-ng -s 110 -w "$tmp/t.wav" "$title"
    sox "$tmp/t.wav" -r 22050 -c 1 -C 32 --comment "Title=$title" --comment "Artist=The House Band" \
        --comment "Album=$album" --comment "Year=$year" "src/main/assets/$id/$file"
done <<'LIST'
Audio248009/playlist_728585_634419_248009:intro.mp3:Intro:First Album:1984
Audio248010/playlist_728585_634419_248010:opening.mp3:Opening:Second Album:1985
Audio248016/playlist_728585_634419_248016:anthem.mp3:Anthem:Fifth Album:1988
Audio248017/playlist_728585_634419_248017:ballad.mp3:Ballad:Sixth Album:1989
Audio248022/playlist_728585_634419_248022:finale.mp3:Finale:Ninth Album:1992
LIST
