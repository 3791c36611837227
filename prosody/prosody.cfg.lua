-- The project's test XMPP server: Prosody on 127.0.0.1 only, for the tests and the example.
-- prosody.sh copies this file into its run folder and puts that folder in place of @RUN@.
run_as_root = true
data_path = "@RUN@/data"
log = { { levels = { min = "info" }, to = "file", filename = "@RUN@/prosody.log" } }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
legacy_ssl_ports = { 5223 }
legacy_ssl_ssl = { certificate = "@RUN@/ssl/localhost.crt", key = "@RUN@/ssl/localhost.key" }
certificates = "@RUN@/ssl"
s2s_ports = { }
http_ports = { }
https_ports = { }

-- Plain c2s on 5222 (no STARTTLS offered), SSL from the first byte on 5223
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

modules_enabled = { "roster", "saslauth", "disco", "ping", "presence", "groups", "legacyauth" }
modules_disabled = { "s2s", "tls" }
groups_file = "@RUN@/groups.txt"

VirtualHost "localhost"
