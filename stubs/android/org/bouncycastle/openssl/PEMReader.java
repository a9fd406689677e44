// Stand-in for BouncyCastle's PEMReader, which the served bcpkix no longer holds: hands on to its
// PEMParser and JcaPEMKeyConverter. readObject() gives a PublicKey for a public-key PEM and a KeyPair
// for a private-key PEM.
package org.bouncycastle.openssl;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

public class PEMReader extends PEMParser {
    private final JcaPEMKeyConverter converter = new JcaPEMKeyConverter();

    public PEMReader(Reader reader) {
        super(reader);
    }

    /** The next key of the PEM text; other PEM objects as BouncyCastle reads them; null at the end. */
    @Override
    public Object readObject() throws IOException {
        Object o = super.readObject();
        if (o instanceof SubjectPublicKeyInfo) {
            return converter.getPublicKey((SubjectPublicKeyInfo) o);
        }
        if (o instanceof PEMKeyPair) {
            return converter.getKeyPair((PEMKeyPair) o);
        }
        if (o instanceof PrivateKeyInfo) {
            // A PKCS#8 "PRIVATE KEY": the RSA public key is derived from the private one.
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) converter.getPrivateKey((PrivateKeyInfo) o);
            try {
                return new KeyPair(KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
            } catch (GeneralSecurityException e) {
                throw new IOException(e.toString());
            }
        }
        return o;
    }
}
