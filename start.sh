#!/usr/bin/env bash
# Starts the plug-in in its headless Eclipse host and runs its example on the Git working tree given.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
mvn -B -q -f "$here/pom.xml" -pl plugin -am -DskipTests package dependency:build-classpath \
  -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt >&2
exec java -cp "$here/plugin/target/classes:$(cat "$here/plugin/target/classpath.txt")" jetbrains.teamcity.host.HeadlessHost "$@"
