#!/usr/bin/env bash
# Stand-in update server: builds stubs/StubApp.java into target/stub-server/stubapp/ with its
# app.properties (version VERSION, default 1), writes shtarget.txt for FailoverMonitor's main,
# and serves that folder on 127.0.0.1:8401 with Python's static HTTP server.
# Run from the project's root after `mvn package`.
set -euo pipefail
root=target/stub-server
rm -rf "$root" target/stub-classes
mkdir -p "$root/stubapp" target/stub-classes
javac -cp target/classes -d target/stub-classes stubs/StubApp.java
jar cf "$root/stubapp/stubapp.jar" -C target/stub-classes .
printf 'version=%s\nfiles=stubapp.jar\nmain.stubapp=StubApp\n' "${VERSION:-1}" > "$root/stubapp/app.properties"
printf 'use=backup\nprimary_a=http://localhost:8401\nbackup_a=http://127.0.0.1:8401\n' > "$root/shtarget.txt"
exec python3 -m http.server 8401 --bind 127.0.0.1 --directory "$root"
