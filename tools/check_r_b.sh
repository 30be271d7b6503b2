#!/bin/sh
# Lists every R.<type>.<name> that the code of ui/report and ui/me names but the generated
# com.jalroto.hx.R lacks. Run after `mvn -B -o -q test` (aapt writes target/generated-sources/r).
cd "$(dirname "$0")/.." || exit 2
R=target/generated-sources/r/com/jalroto/hx/R.java
[ -f "$R" ] || { echo "no $R: build first" >&2; exit 2; }
missing=0
for ref in $(grep -rhoE '\bR\.(layout|id|string|color|drawable|mipmap|dimen|array|style|styleable|anim)\.[A-Za-z0-9_]+' \
        src/main/java/com/jalroto/hx/ui/report src/main/java/com/jalroto/hx/ui/me | sort -u); do
    type=$(echo "$ref" | cut -d. -f2)
    name=$(echo "$ref" | cut -d. -f3)
    # the nested class of that type, then the field
    if ! awk -v t="$type" -v n="$name" '
        $0 ~ "public static final class " t " " { inside = 1; next }
        inside && /^    }/ { inside = 0 }
        inside && $0 ~ ("[ \t]" n "[ =;]") { found = 1 }
        END { exit !found }' "$R"; then
        echo "missing: $ref"
        missing=$((missing + 1))
    fi
done
echo "$missing missing"
[ "$missing" -eq 0 ]
