#!/bin/bash
# install.sh DIR VERSION -- from the project's root: builds the till program and lays it out as an installation
# in DIR: DIR/app/{desktop-app.jar, version.txt, launcher.jar (stubs/launcher/Launcher.java), lib/} and the
# agent's overlay folder DIR/ProgramData/CTRL36/agent/app. Run again with a higher VERSION once DIR/app is there,
# it puts the new build beside it as a pushed update: DIR/ProgramData/CTRL36/agent/app/VERSION/{desktop-app.jar,
# version.txt}, which the agent stand-in offers to the running till.
set -eu
dir=$(realpath -m "$1"); version=$2
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-*-jdk-* | sort -V | tail -n 1)}; export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
mvn -B -ntp -q -DskipTests package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/install-lib
build=$(ls target/market-desktop-*.jar | head -n 1)
overlay=$dir/ProgramData/CTRL36/agent/app
if [[ -f $dir/app/launcher.jar ]]; then
  target=$overlay/$version
else
  target=$dir/app
  mkdir -p "$target/lib" "$overlay" target/launcher-classes
  cp target/install-lib/*.jar "$target/lib/"
  javac -d target/launcher-classes stubs/launcher/Launcher.java
  jar --create --file "$target/launcher.jar" --main-class Launcher -C target/launcher-classes .
fi
mkdir -p "$target"
cp "$build" "$target/desktop-app.jar"
echo "$version" > "$target/version.txt"
echo "till program $version in $target"
