#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the support library's AARs, puts their classes
# on the class path (androidx.test:monitor's on the test class path), and has Debian's aapt make R and
# target/resources.ap_ from src/main/res plus each AAR's res.
set -euo pipefail
cd "$1"
mkdir -p target/classes target/test-classes target/generated-sources/r
res=()
packages=()
for aar in target/aar/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir"
	unzip -q -o "$aar" -d "$dir"
	dest=target/classes
	case $(basename "$dir") in *.monitor) dest=target/test-classes ;; esac
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
	-S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
