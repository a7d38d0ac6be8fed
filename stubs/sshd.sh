#!/usr/bin/env bash
# Stand-in for the host of the sample domain's SSH node "ssh-node": a real SSH server (Debian's
# openssh-server) on 127.0.0.1 at the ssh-port of domain.xml, for the current user. The key pair
# is made here, at the first start, into target/mydomain/config/ssh/ (id_rsa is the node's
# keyfile, its public half the server's authorized_keys; the server's host key and config sit
# beside them). It is never committed, and the start (stubs/das.sh) keeps that folder when it
# copies the sample anew.
#   bash stubs/sshd.sh         start it (installs openssh-server when missing)
#   bash stubs/sshd.sh stop    stop it
set -e
cd "$(dirname "$0")/.."
domain=target/mydomain
ssh="$PWD/$domain/config/ssh"
if [ "$1" = "stop" ]; then
    [ -f "$ssh/sshd.pid" ] && kill "$(cat "$ssh/sshd.pid")" && rm -f "$ssh/sshd.pid"
    exit 0
fi
if [ -f "$ssh/sshd.pid" ] && kill -0 "$(cat "$ssh/sshd.pid")" 2>/dev/null; then
    echo "sshd for ssh-node already running (pid $(cat "$ssh/sshd.pid"))"
    exit 0
fi
[ -x /usr/sbin/sshd ] || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server; } >&2
xml="$domain/config/domain.xml"
[ -f "$xml" ] || xml=stubs/mydomain/config/domain.xml
port=$(sed -n 's/.*ssh-port="\([0-9]*\)".*/\1/p' "$xml" | head -1)
mkdir -p "$ssh"
[ -f "$ssh/id_rsa" ] || ssh-keygen -q -t rsa -b 3072 -m PEM -N '' -C "ssh-node of mydomain" -f "$ssh/id_rsa"
cp "$ssh/id_rsa.pub" "$ssh/authorized_keys"
[ -f "$ssh/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$ssh/host_key"
cat > "$ssh/sshd_config" <<CONF
Port $port
ListenAddress 127.0.0.1
HostKey $ssh/host_key
AuthorizedKeysFile $ssh/authorized_keys
PubkeyAuthentication yes
PasswordAuthentication no
KbdInteractiveAuthentication no
PermitRootLogin prohibit-password
StrictModes no
UsePAM no
PidFile $ssh/sshd.pid
Subsystem sftp internal-sftp
CONF
[ "$(id -u)" != 0 ] || mkdir -p /run/sshd
/usr/sbin/sshd -f "$ssh/sshd_config" -E "$ssh/sshd.log"
echo "sshd for ssh-node listening on 127.0.0.1:$port (user $(id -un), key $ssh/id_rsa; stop: bash stubs/sshd.sh stop)"
