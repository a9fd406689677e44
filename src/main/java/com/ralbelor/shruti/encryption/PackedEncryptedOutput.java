package com.ralbelor.shruti.encryption;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import com.ralbelor.shruti.util.IOUtil;
import com.cogini.EncryptedOutputStream;
import com.cogini.SignatureOutputStream;
import com.crashlytics.android.Crashlytics;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Output layout: an int with the length of the RSA block, then the RSA-encrypted AES key and IV,
 * then the AES-CBC stream. That stream carries the zip, then the signing id, its length, the
 * signature and its length. Zip bytes pass through signatureOutputStream before reaching
 * aesOutputStream.
 */
public class PackedEncryptedOutput {

	private Cipher aes;
	private Cipher rsa;
	private Signature signature;
	private SecretKey aesKey;
	private ZipOutputStream zip;
	private FileDescriptor fd;
	private DataOutputStream out;
	private String signingId;
	private EncryptedOutputStream aesOutputStream;
	private SignatureOutputStream signatureOutputStream;

	public PackedEncryptedOutput(OutputStream out, String signingId, PublicKey publicKey, PrivateKey privateKey)
			throws IOException {
		try {
			aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			signature = Signature.getInstance("SHA1withRSA");

			// Each instance gets a fresh 128-bit AES key. If the static initializer failed,
			// aesGenerator is null and this throws NullPointerException.
			aesKey = aesGenerator.generateKey();

			// No IV is supplied, so the cipher picks one. It is read back with getIV below and
			// sent inside the RSA block.
			aes.init(Cipher.ENCRYPT_MODE, aesKey);
			rsa.init(Cipher.ENCRYPT_MODE, publicKey);
			signature.initSign(privateKey);

			// The descriptor is kept only for a FileOutputStream, so close() can sync it to disk.
			// Any other stream skips the sync.
			try {
				this.fd = ((FileOutputStream) out).getFD();
			} catch (ClassCastException e) {

				this.fd = null;
			}
			this.out = new DataOutputStream(out);

			this.signingId = signingId;
			// With RSA/ECB, update buffers the key and doFinal encrypts key plus IV as one block.
			// update may return null or empty, hence the null checks. A 2048-bit RSA key gives one
			// 256-byte block, so size is 256.
			byte[] encodedKey = rsa.update(aesKey.getEncoded());
			byte[] encodedIv;
			try {
				encodedIv = rsa.doFinal(aes.getIV());
			} catch (BadPaddingException e) {
				throw new IOException(e.toString());
			} catch (IllegalBlockSizeException e) {
				throw new IOException(e.toString());
			}

			// Header: total length, then the RSA-encrypted AES key and IV
			int size = 0;
			if (encodedKey != null) {
				size += encodedKey.length;
			}
			if (encodedIv != null) {
				size += encodedIv.length;
			}
			// A reader uses this length to find where the AES ciphertext starts.
			this.out.writeInt(size);
			if (encodedKey != null) {
				this.out.write(encodedKey);
			}
			if (encodedIv != null) {
				this.out.write(encodedIv);
			}

			aesOutputStream = new EncryptedOutputStream(out, aes);
			signatureOutputStream = new SignatureOutputStream(aesOutputStream, signature);
			zip = new ZipOutputStream(signatureOutputStream);

		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.toString());
		} catch (NoSuchPaddingException e) {
			throw new IOException(e.toString());
		} catch (InvalidKeyException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * One generator is shared by all instances. A failure to create it is only printed.
	 */
	static KeyGenerator aesGenerator;
	static KeyPair testKeys;
	static {
		try {
			aesGenerator = KeyGenerator.getInstance("AES");
			aesGenerator.init(128);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The private PEM must decode to a KeyPair. Anything else throws ClassCastException.
	 */
	public static PackedEncryptedOutput createFromPems(OutputStream out, String signingId, String publicKeyPem,
			String privateKeyPem) throws IOException {

		PEMParser pemReader = new PEMParser(new StringReader(publicKeyPem));

		PublicKey publicKey = new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo) pemReader.readObject());

		pemReader = new PEMParser(new StringReader(privateKeyPem));

		PrivateKey privateKey = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) pemReader.readObject()).getPrivate();

		return new PackedEncryptedOutput(out, signingId, publicKey, privateKey);
	}

	public void putEntry(String name, InputStream data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		IOUtil.copyAll(data, zip);
		zip.closeEntry();
	}

	public void putEntry(String name, String data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		// getBytes uses the platform default charset.
		zip.write(data.getBytes());
		zip.closeEntry();
	}

	/**
	 * The zip must be finished and flushed before sign(), so its central directory is covered by
	 * the signature.
	 */
	public void close() throws IOException {
		zip.finish();
		zip.flush();
		signatureOutputStream.flush();

		DataOutputStream j;

		try {
			byte[] myId = signingId.getBytes();
			byte[] mySignature = signature.sign();

			j = new DataOutputStream(aesOutputStream);

			// Trailer: signing ID and signature, each followed by its length
			j.write(myId);
			// Each length is written after its bytes, so a reader can parse the trailer from the
			// end. The trailer goes straight to aesOutputStream, so it is encrypted but not
			// signed.
			j.writeInt(myId.length);
			j.write(mySignature);
			j.writeInt(mySignature.length);
			j.flush();
			
		} catch(SignatureException e) {
			Crashlytics.logException(e);
			throw new IOException(e.toString());
		}

		// The AES stream is finished before the descriptor is synced, so the final cipher block is
		// written first.
		aesOutputStream.finish();
		if (fd != null) {
			try {
				fd.sync();
			} catch (IOException e) {
			}
		}

		out.close();
		aesOutputStream.close();
		signatureOutputStream.close();
		zip.close();
		j.close();
	}
}
