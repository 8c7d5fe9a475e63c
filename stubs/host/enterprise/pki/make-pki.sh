#!/bin/sh
# Makes the test PKI of the enterprise-server stand-in (EnterpriseServer): a root CA, an
# intermediate CA it signs, and the server's certificate (SAN localhost, 127.0.0.1) the intermediate
# signs; all valid for 100 years. The server certificate's issuer address (AIA caIssuers) is
# http://127.0.0.1/..., where the stand-in's HTTP port serves the intermediate: the app reads that
# address only with a dotted host (IntermediateCertHandler.extractUrls), so not localhost. The CA
# certificates go to src/main/assets/certificate/, where the app imports them
# (PolicyActivity.storeRootCertificates); the keys and the server certificate stay here. Run from
# the project directory; it replaces the files it writes.
set -e
P=stubs/host/enterprise/pki
A=src/main/assets/certificate
T=$(mktemp -d)
mkdir -p $A
for k in root-ca intermediate-ca server; do
    openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out $P/$k.key
done
openssl req -x509 -new -key $P/root-ca.key -sha256 -days 36500 -subj "/O=Enterprise Stand-in/CN=Enterprise Stand-in Root CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" -out $A/versa_root.pem
openssl req -new -key $P/intermediate-ca.key -subj "/O=Enterprise Stand-in/CN=Enterprise Stand-in Intermediate CA" -out $T/int.csr
printf 'basicConstraints=critical,CA:TRUE,pathlen:0\nkeyUsage=critical,keyCertSign,cRLSign\nsubjectKeyIdentifier=hash\nauthorityKeyIdentifier=keyid\n' > $T/int.ext
openssl x509 -req -in $T/int.csr -CA $A/versa_root.pem -CAkey $P/root-ca.key -set_serial 2 -days 36500 -sha256 \
    -extfile $T/int.ext -out $A/versa_intermediate.pem
openssl req -new -key $P/server.key -subj "/O=Enterprise Stand-in/CN=localhost" -out $T/srv.csr
printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\nsubjectAltName=DNS:localhost,IP:127.0.0.1\nauthorityInfoAccess=caIssuers;URI:http://127.0.0.1/secure-access/services/certs/intermediate.crt\nsubjectKeyIdentifier=hash\nauthorityKeyIdentifier=keyid\n' > $T/srv.ext
openssl x509 -req -in $T/srv.csr -CA $A/versa_intermediate.pem -CAkey $P/intermediate-ca.key -set_serial 3 -days 36500 -sha256 \
    -extfile $T/srv.ext -out $P/server.pem
rm -r $T
