#!/usr/bin/env bash
# Makes target/eclipse a runnable Eclipse IDE: the platform bundles that Maven copied into
# target/eclipse/plugins, bnd-wrapped where a jar has no OSGi manifest, and configuration/config.ini
# listing them all with the plug-in (target/classes) installed. Run by Maven (process-test-classes).
set -euo pipefail
t=$(cd "$(dirname "$0")/.." && pwd)/target
w=$t/eclipse/wrapped
mkdir -p "$w" "$t/eclipse/configuration"
echo 'Import-Package: *;resolution:=optional' > "$t/wrap.bnd"
bundles=()
for j in "$t"/eclipse/plugins/*.jar; do
	f=${j##*/}; a=${f%-*}; v=${f%.jar}; v=${v##*-}
	case $a in
		org.eclipse.osgi) continue ;;
		batik-css) n=org.apache.batik.css ;;
		jakarta.annotation-api) n=javax.annotation ;;
		commons-jxpath) n=org.apache.commons.jxpath ;;
		*) [[ $(unzip -p "$j" META-INF/MANIFEST.MF) == *Bundle-SymbolicName* ]] && n= || n=$a ;;
	esac
	if [ -n "$n" ]; then
		[ -f "$w/$f" ] || java -jar "$t/bnd.jar" wrap -b "$n" -v "$v" -p "$t/wrap.bnd" -o "$w/$f" "$j"
		j=$w/$f
	fi
	case $a in
		org.apache.felix.scr) s=@1:start ;;
		org.eclipse.equinox.common | org.eclipse.equinox.event) s=@2:start ;;
		org.eclipse.core.runtime) s=@start ;;
		*) s= ;;
	esac
	bundles+=("reference\\:file\\:$j$s")
done
bundles+=("reference\\:file\\:$t/classes")
{
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$t/eclipse/configuration/config.ini"
