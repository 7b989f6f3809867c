#!/bin/sh
# Regenerates the Java classes of kastra/v1/*.proto (messages + AgentServiceGrpc) into the folder $1,
# e.g. `sh src/main/proto/gen.sh /tmp/gen`, then copy com/galrono/kastra/grpc/v1/*.java into src/main/java.
# Uses protoc 4.36.2 and protoc-gen-grpc-java 1.86.0 from ~/.m2 (fetched with mvn dependency:get if missing);
# timestamp.proto is unpacked from protobuf-java-4.36.2.jar, as the protoc artifact ships no well-known types.
set -e
OUT=${1:?output folder}
HERE=$(cd "$(dirname "$0")" && pwd)
M2=${M2_REPO:-$HOME/.m2/repository}
case $(uname -m) in aarch64|arm64) ARCH=linux-aarch_64 ;; *) ARCH=linux-x86_64 ;; esac
TMP=$(mktemp -d); trap 'rm -rf "$TMP"' EXIT
hol() { # groupId artifactId version classifier type -> path of the file in ~/.m2
  f=$M2/$(echo "$1" | tr . /)/$2/$3/$2-$3${4:+-$4}.$5
  [ -f "$f" ] || (cd "$TMP" && mvn -q dependency:get -Dmaven.repo.local="$M2" -Dtransitive=false -Dartifact="$1:$2:$3:$5${4:+:$4}") >&2
  echo "$f"
}
cp "$(hol com.google.protobuf protoc 4.36.2 $ARCH exe)" "$TMP/protoc"
cp "$(hol io.grpc protoc-gen-grpc-java 1.86.0 $ARCH exe)" "$TMP/protoc-gen-grpc-java"
chmod +x "$TMP/protoc" "$TMP/protoc-gen-grpc-java"
(cd "$TMP" && unzip -q -o "$(hol com.google.protobuf protobuf-java 4.36.2 '' jar)" google/protobuf/timestamp.proto)
mkdir -p "$OUT"
"$TMP/protoc" -I"$HERE" -I"$TMP" --plugin=protoc-gen-grpc-java="$TMP/protoc-gen-grpc-java" \
  --java_out="$OUT" --grpc-java_out="$OUT" \
  kastra/v1/common.proto kastra/v1/agent.proto kastra/v1/state.proto kastra/v1/ssh.proto
