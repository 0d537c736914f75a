#!/usr/bin/env bash
# Builds the plug-in, assembles the Eclipse IDE around it (Maven runs bin/assemble.sh) and starts
# that IDE on $DISPLAY. Usage: bin/start.sh [WORKSPACE]   (default: ~/lst-workspace)
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
exec java -jar target/eclipse/plugins/org.eclipse.osgi-*.jar -clean -configuration target/eclipse/configuration \
	-data "${1:-$HOME/lst-workspace}" -consoleLog
