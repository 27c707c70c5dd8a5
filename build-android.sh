#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the support AARs onto the class path,
# makes R and the resource APK with Debian's aapt, and makes the partner stand-in's TLS keys.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
n=0
for aar in $(tr ':' '\n' < $T/aars.txt); do
    n=$((n + 1))
    d=$T/aar/$n
    unzip -qo "$aar" -d $d
    if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'; fi
    for j in $d/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x 'META-INF/*'; fi
    done
    if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
        res+=(-S $d/res)
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_

# A CA that the test JVM trusts (its trust store) and the partner.example certificate it signs.
if [ ! -f $T/stub-trust.p12 ]; then
    K="keytool -storepass changeit -keypass changeit -storetype PKCS12"
    $K -genkeypair -alias ca -keyalg RSA -dname CN=StubCA -ext bc:c -validity 3650 -keystore $T/stub-ca.p12
    $K -genkeypair -alias partner -keyalg RSA -dname CN=partner.example -validity 3650 -keystore $T/stub-partner.p12
    $K -certreq -alias partner -keystore $T/stub-partner.p12 \
        | $K -gencert -alias ca -keystore $T/stub-ca.p12 -ext SAN=dns:partner.example -validity 3650 -rfc > $T/partner.pem
    $K -exportcert -alias ca -keystore $T/stub-ca.p12 -rfc > $T/ca.pem
    $K -importcert -noprompt -alias ca -file $T/ca.pem -keystore $T/stub-partner.p12
    $K -importcert -alias partner -file $T/partner.pem -keystore $T/stub-partner.p12
    $K -importcert -noprompt -alias ca -file $T/ca.pem -keystore $T/stub-trust.p12
fi
