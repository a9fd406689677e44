// Stand-in for the outside library's EncryptedOutputStream: passes the bytes written to it through
// a Cipher; finish() writes the cipher's final block once.
package com.cogini;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class EncryptedOutputStream extends FilterOutputStream {
    private final Cipher cipher;
    private boolean finished;

    public EncryptedOutputStream(OutputStream out, Cipher cipher) {
        super(out);
        this.cipher = cipher;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        byte[] output = cipher.update(b, off, len);
        if (output != null) {
            out.write(output);
        }
    }

    /** Writes the final block; later calls (and close()) write nothing more. */
    public void finish() throws IOException {
        if (finished) {
            return;
        }
        finished = true;
        try {
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
    }

    /** Finishes if not done yet, then closes the stream below (without flushing it again). */
    @Override
    public void close() throws IOException {
        finish();
        out.close();
    }
}
