#!/usr/bin/env bash
# Builds the plug-in and starts an Eclipse workbench, assembled from the Eclipse Platform's bundles
# on Maven Central, with the plug-in installed. Usage: ./run-eclipse.sh [workspace folder]
set -euo pipefail
data=$(realpath -m "${1:-$(dirname "$0")/target/workspace}")
cd "$(dirname "$0")"
mvn -B -q -Peclipse package dependency:copy-dependencies -DskipTests -DincludeScope=provided \
	-DoutputDirectory=target/eclipse/plugins
e=$PWD/target/eclipse
cp target/com.lorlavia.kdm.export-*.jar "$e/plugins/"

# Batik's jars carry no OSGi headers: their contents become one bundle, org.apache.batik.css.
b=$e/batik
rm -rf "$b" && mkdir -p "$b/classes"
for j in "$e"/plugins/{batik-,xmlgraphics-commons-,xml-apis-ext-}*.jar; do
	(cd "$b/classes" && jar xf "$j") && rm "$j"
done
rm -f "$b/classes/META-INF/MANIFEST.MF"
{
	printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\n'
	printf 'Bundle-Version: 1.17\nDynamicImport-Package: *\nExport-Package: \n'
	(cd "$b/classes" && find . -name '*.class' -printf '%h\n' | sort -u) \
		| sed 's|^\./||; s|/|.|g; s|.*| &;version=1.17,|; $ s|,$||'
} > "$b/MANIFEST.MF"
jar cfm "$e/plugins/org.apache.batik.css-1.17.jar" "$b/MANIFEST.MF" -C "$b/classes" .

mkdir -p "$e/configuration"
{
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
	printf 'osgi.bundles='
	for j in "$e"/plugins/*.jar; do
		case ${j##*/} in
			org.eclipse.osgi-*) continue ;;
			org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s=@2:start ;;
			org.eclipse.core.runtime-*) s=@start ;;
			*) s= ;;
		esac
		printf 'reference:file:%s%s,' "$j" "$s"
	done | sed 's|,$||'
	echo
} > "$e/configuration/config.ini"
exec java -jar "$e"/plugins/org.eclipse.osgi-*.jar -configuration "$e/configuration" -data "$data" \
	-consoleLog -clean
