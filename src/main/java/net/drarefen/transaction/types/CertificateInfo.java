/*
 * Pulls display fields from an X.509 certificate: subject common name and organizational unit and
 * issuer common name, each read from its distinguished-name string by HeaderParser.parseParams,
 * beside a caller-given name.
 */
package net.drarefen.transaction.types;

import net.drarefen.network.HeaderParser;

import java.security.cert.X509Certificate;
import java.util.Map;

public class CertificateInfo {
    public final String name;
    public final String commonName;
    public final String issuerCommonName;
    public final String organizationalUnit;

    public CertificateInfo(String name, X509Certificate certificate) {
        this.name = name;
        Map<String, String> subject = HeaderParser.parseParams(certificate.getSubjectDN().toString());
        Map<String, String> issuer = HeaderParser.parseParams(certificate.getIssuerDN().toString());
        // An absent attribute gives null from Map.get, so any of these fields may be null, and
        // toString then returns null.
        this.commonName = subject.get("CN");
        this.issuerCommonName = issuer.get("CN");
        this.organizationalUnit = subject.get("OU");
    }

    @Override
    public String toString() {
        return commonName;
    }
}
