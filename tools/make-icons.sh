#!/usr/bin/env bash
# Regenerates the placeholder icons in src/main/res/drawable-xhdpi: one solid rounded shape each,
# with its word cut out, so that a tint colours the shape and the word stays readable.
# Needs Debian's imagemagick and fonts-dejavu.
set -euo pipefail
cd "$(dirname "$0")/.."
out=src/main/res/drawable-xhdpi
mkdir -p "$out"
while IFS=: read -r name word; do
    /usr/bin/convert -size 88x40 xc:none -fill white -draw "roundrectangle 0,0 87,39 12,12" \
        \( -size 88x40 xc:none -fill black -font DejaVu-Sans-Bold -pointsize 15 -gravity center \
           -annotate 0 "$word" \) -compose DstOut -composite "PNG32:$out/$name.png"
done <<'LIST'
ic_share_black_24dp:Share
ic_repeat_black_24dp:Repeat
ic_repeat_one_black_24dp:Repeat 1
ic_shuffle_black_24dp:Shuffle
ic_play_arrow_black_24dp:Play
ic_pause_black_24dp:Pause
ic_skip_previous_black_24dp:Prev
ic_skip_next_black_24dp:Next
LIST
