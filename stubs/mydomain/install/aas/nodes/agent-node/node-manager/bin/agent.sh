#!/bin/sh
# Stand-in for the node agent's launcher of node agent-node: runs the agent
# (com.fensalor.lb.agent.core.Agent) in the foreground on the node's port (17701 in domain.xml,
# or the first argument), with the classpath and keystore that stubs/das.sh writes into the
# domain's config folder. check-agent-state looks for this script's absolute path in `ps`, so a
# start by a relative path starts it again by its absolute one.
case "$0" in
    /*) ;;
    *) exec /bin/sh "$(cd "$(dirname "$0")" && pwd -P)/$(basename "$0")" "$@" ;;
esac
config="$(cd "$(dirname "$0")/../../../../../../config" && pwd -P)"
java -cp "$(cat "$config/classpath.txt")" \
    -Djavax.net.ssl.keyStore="$config/keystore.p12" -Djavax.net.ssl.keyStorePassword=changeit \
    -Djavax.net.ssl.trustStore="$config/keystore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    com.fensalor.lb.agent.core.Agent "${1:-17701}"
