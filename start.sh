#!/bin/bash
# Starts the IDE workbench with the plug-in and its stand-ins on the current DISPLAY, as the
# IDE's launcher would: the -D lines after -vmargs in the install folder's "JalriBex Studio.ini"
# go to the JVM, and exit code 23 (restart) starts the workbench again.
# Build first (README). Usage: ./start.sh [workspace-dir] [extra eclipse args...]
set -uo pipefail
here=$(cd "$(dirname "$0")" && pwd)
plugins=$here/releng/runtime/target/plugins
install=$here/target/install     # stand-in of the installed IDE, laid out from stubs/install
ws=${1:-$here/target/workspace}; shift || true
cfg=$here/target/launch-config; rm -rf "$cfg"; mkdir -p "$cfg" "$ws" "$install"
cp -rn "$here/stubs/install/." "$install/"   # keeps an ini the IDE has already rewritten
# stand-ins for the programs the plug-in calls: Windows' cmd and an external web browser
export PATH="$here/stubs/bin:$PATH" XDG_DATA_DIRS="$here/stubs/xdg:${XDG_DATA_DIRS:-/usr/local/share:/usr/share}"
bundles=(); fw=; launcher=
for j in "$plugins"/*.jar; do
  mf=$(unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r')
  bsn=$(sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p' <<<"$mf")
  [ -z "$bsn" ] && continue                              # plain jar: not a bundle
  case "$bsn" in
    org.eclipse.osgi) fw=$j; continue;;
    org.eclipse.equinox.launcher) launcher=$j; continue;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) s='@2:start';;
    org.eclipse.core.runtime) s='@start';;
    *) s='';;
  esac
  bundles+=("reference:file:$j$s")
done
[ -n "$fw" ] && [ -n "$launcher" ] || { echo "no IDE in $plugins: build first (see README)" >&2; exit 1; }
{ echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.framework=file:$fw"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  } > "$cfg/config.ini"
while :; do
  mapfile -t vmargs < <(sed -n '/^-vmargs/,$p' "$install/JalriBex Studio.ini" | tr -d '\r' | grep '^-D')
  java "${vmargs[@]}" ${JAVA_OPTS:-} -Djna.library.path="$here/stubs/mcuupdate/target" -jar "$launcher" -install "$install/" \
    -configuration "$cfg" -data "$ws" -consoleLog "$@"
  rc=$?
  [ "$rc" -eq 23 ] || exit "$rc"
  echo "restarting the IDE" >&2
done
