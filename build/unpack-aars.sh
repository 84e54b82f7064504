#!/bin/sh
# Puts each AAR's classes beside the compiled code, and writes the R class of each AAR that has
# resources from its R.txt (a library's R.txt holds no ids, so each entry gets one of its own).
# Usage: unpack-aars.sh AAR_DIR CLASSES_DIR R_SOURCES_DIR
set -e
aars=$1 classes=$2 rdir=$3
mkdir -p "$classes" "$rdir"
for a in "$aars"/*.aar; do
    unzip -p "$a" classes.jar > "$aars/classes.jar"
    (cd "$classes" && unzip -qo "$aars/classes.jar" -x 'META-INF/*')
    unzip -p "$a" R.txt 2>/dev/null | grep -q . || continue
    pkg=$(unzip -p "$a" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1)
    mkdir -p "$rdir/$(echo "$pkg" | tr . /)"
    unzip -p "$a" R.txt | awk -v pkg="$pkg" '
        { if (!($2 in types)) { types[$2] = ++ntypes; order[ntypes] = $2 } t = types[$2] }
        $1 == "int" && $2 != "styleable" {
            body[t] = body[t] sprintf("        public static final int %s = 0x%08x;\n", $3, 2113929216 + t * 65536 + (++n[t])) }
        $1 == "int" && $2 == "styleable" { body[t] = body[t] "        public static final int " $3 " = " $4 ";\n" }
        $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); body[t] = body[t] "        public static final int[] " $3 " = " v ";\n" }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (i = 1; i <= ntypes; i++) print "    public static final class " order[i] " {\n" body[i] "    }"
            print "}"
        }' > "$rdir/$(echo "$pkg" | tr . /)/R.java"
done
