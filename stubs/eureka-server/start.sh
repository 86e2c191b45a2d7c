#!/usr/bin/env bash
# Stand-in: builds and starts the Eureka server (Spring Cloud Netflix, port 8761) in the
# background, unless one already answers there.
set -e
cd "$(dirname "$0")"
up() { curl -sf -o /dev/null http://localhost:8761/eureka/apps; }
up && exit 0
[ -f target/eureka-server-1.0.jar ] || mvn -B -q package -DskipTests
nohup java -jar target/eureka-server-1.0.jar > eureka-server.log 2>&1 &
for i in $(seq 1 120); do up && exit 0; sleep 1; done
echo "the Eureka server did not start: see stubs/eureka-server/eureka-server.log" >&2
exit 1
