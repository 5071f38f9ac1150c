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
Audio248020/playlist_728585_634419_248020:encore.mp3:Encore:Eighth Album:1991
Audio248024/playlist_728585_634419_248024:interlude.mp3:Interlude:Eleventh Album:1994
Audio248031/playlist_728585_634419_248031:nocturne.mp3:Nocturne:Fourteenth Album:1997
Audio248032/playlist_728585_634419_248032:ode.mp3:Ode:Fifteenth Album:1998
Audio248036/playlist_728585_634419_248036:serenade.mp3:Serenade:Seventeenth Album:2000
Audio248044/playlist_728585_634419_248044:coda.mp3:Coda:Twenty-third Album:2006
Audio248041/playlist_728585_634419_248041:reprise.mp3:Reprise:Twenty-second Album:2005
Audio248040/playlist_728585_634419_248040:waltz.mp3:Waltz:Twenty-first Album:2004
Audio248037/playlist_728585_634419_248037:sonata.mp3:Sonata:Eighteenth Album:2001
Audio248038/playlist_728585_634419_248038:tango.mp3:Tango:Nineteenth Album:2002
Audio248019/playlist_728585_634419_248019:chorus.mp3:Chorus:Seventh Album:1990
Audio248023/playlist_728585_634419_248023:hymn.mp3:Hymn:Tenth Album:1993
Audio248026/playlist_728585_634419_248026:lament.mp3:Lament:Twelfth Album:1995
Audio248028/playlist_728585_634419_248028:melody.mp3:Melody:Thirteenth Album:1996
Audio248034/playlist_728585_634419_248034:refrain.mp3:Refrain:Sixteenth Album:1999
Audio248039/playlist_728585_634419_248039:verse.mp3:Verse:Twentieth Album:2003
Audio248012/playlist_728585_634419_248012:prelude.mp3:Prelude:Third Album:1986
Audio248015/playlist_728585_634419_248015:overture.mp3:Overture:Fourth Album:1987
Audio248017/playlist_728585_634419_248017:ballad.mp3:Ballad:Sixth Album:1989
Audio248022/playlist_728585_634419_248022:finale.mp3:Finale:Ninth Album:1992
LIST
