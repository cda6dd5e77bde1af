#!/usr/bin/env bash
# Starts the app under Robolectric the way a phone starts it (see README), then carries out the
# user's actions, one a line, from ACTIONS (a file, or - for standard input; none: just the start).
# Usage: ./start.sh [ACTIONS|-] [SHOTS_DIR]   Set ROOMS=file.json to use another room directory.
set -euo pipefail
cd "$(dirname "$0")"
actions="${1:-}"
shots="$(realpath -m "${2:-target/shots}")"
if [ "$actions" = "-" ]; then
  actions="$(mktemp)"
  cat > "$actions"
fi
[ -z "$actions" ] || actions="$(realpath "$actions")"
rooms="$(realpath -m "${ROOMS:-stubs/rooms.json}")"
mkdir -p "$shots"
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.actions="$actions" -Dapp.shots="$shots" -Dditto.rooms="$rooms" \
  -Dsurefire.useFile=false -DtrimStackTrace=true
