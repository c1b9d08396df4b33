#!/bin/sh
# Installs (if missing), configures and starts the local RabbitMQ broker that the code and tests use:
# AMQP on 127.0.0.1:5672 and 5673, management API on 127.0.0.1:15672, and the vhosts, users and policy they name.
# Run as root; safe to run again.
set -e

if ! command -v rabbitmq-server >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q rabbitmq-server
fi

cat > /etc/rabbitmq/rabbitmq.conf <<'CONF'
listeners.tcp.1 = 127.0.0.1:5672
listeners.tcp.2 = 127.0.0.1:5673
management.tcp.ip = 127.0.0.1
management.tcp.port = 15672
CONF
rabbitmq-plugins enable --offline rabbitmq_management

if ! rabbitmqctl -q status >/dev/null 2>&1; then
    rabbitmq-server -detached
fi
tries=0
until rabbitmq-diagnostics -q ping >/dev/null 2>&1; do
    tries=$((tries + 1)); [ $tries -le 60 ] || { echo "broker did not start"; exit 1; }
    sleep 1
done
rabbitmqctl await_startup

for vhost in /voperator /itms; do
    rabbitmqctl -q list_vhosts | grep -qx "$vhost" || rabbitmqctl add_vhost "$vhost"
done

user() { # name password vhost
    rabbitmqctl -q list_users | grep -q "^$1[[:space:]]" || rabbitmqctl add_user "$1" "$2"
    rabbitmqctl change_password "$1" "$2"
    rabbitmqctl set_user_tags "$1" management
    rabbitmqctl set_permissions -p "$3" "$1" '.*' '.*' '.*'
}
user vpr 'your-password' /voperator
user mquser '<password>' /voperator
user itms 'your-password' /itms

# the broker nacks what is published to reject.* queues
rabbitmqctl set_policy -p /voperator --apply-to queues reject '^reject\.' '{"max-length":0,"overflow":"reject-publish"}'
