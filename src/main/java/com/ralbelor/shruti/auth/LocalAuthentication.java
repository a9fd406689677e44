/*
 * Checks users against the local user table and unlocks each user's stored private key. Passwords
 * are verified against a stored BCrypt hash. The private key is stored AES-encrypted with a key
 * derived from the password and a Base64 IV. Every method that reads the database holds the lock
 * on the shared ClickDBHelper instance, so those methods run one at a time. Every lookup except
 * the three-argument getPrivateKey accepts either a username or an e-mail address. extrasForUser
 * combines the password check and key decryption, and also saves the credentials.
 */
package com.ralbelor.shruti.auth;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.encoders.Base64;
import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.util.ContextUtil;
import com.cogini.BCrypt;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalAuthentication {

    /**
     * Result codes returned by login.
     */
    public static final int SUCCESS = 0;
    public static final int WRONG_USER = 1;
    public static final int WRONG_PASSWORD = 2;

    /**
     * Maps a typed login name to a stored username. An exact username match wins, then an exact
     * e-mail match, and each counts only when it finds exactly one row; otherwise the trimmed
     * input comes back unchanged, so the result does not prove that the user exists.
     */
    public String getUsername(Context context, String input) {
        input = input.trim();

        ClickDBHelper dbh = ClickDBHelper.getInstance(context);
        synchronized (dbh) {
            Cursor result = null;
            try {
                SQLiteDatabase db = dbh.getReadableDatabase();
                result = db.query("user", new String[]{"username"},
                        "username = ?", new String[]{input},
                        null, null, null);

                if (result != null) {
                    result.moveToFirst();
                    if (result.getCount() == 1) {
                        return result.getString(0);
                    } else {
                        // Not found as username, try as e-mail address
                        result.close();
                        result = db.query("user", new String[]{"username"},
                                "email = ?", new String[]{input},
                                null, null, null);
                        result.moveToFirst();
                        if (result.getCount() == 1) {
                            return result.getString(0);
                        }
                    }
                }

                return input;
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        }
    }

    /**
     * Matches user as a username or e-mail without trimming it and returns the session extras, or
     * null when no row matches or the password is wrong. If the password is correct but the key
     * fails to decrypt, it throws instead of returning null. On success it also writes the
     * username and password through ContextUtil.setPrefsString.
     */
    public Bundle extrasForUser(Context context, String user, String password) {
        ClickDBHelper dbh = ClickDBHelper.getInstance(context);
        synchronized (dbh) {
            SQLiteDatabase db = dbh.getReadableDatabase();
            Cursor result = db.query("user",
                    new String[]{
                            "_id",
                            "email",
                            "name",
                            "password",
                            "private_key",
                            "private_key_iv",
                            "username"},
                    "username = ? or email = ?",
                    new String[]{user, user},
                    null, null, null);


            if (result != null) {

                try {
                    if (!result.moveToFirst()) return null;

                    // Duplicates are only logged, and the first row returned still decides the
                    // outcome.
                    if (result.getCount() > 1) {
                        Crashlytics.logException(new RuntimeException("Duplicate username / email " + user + " ("
                                + result.getCount() + " rows)"));
                    }

                    // Column indexes follow the projection order above: 3 is the password hash, 4
                    // and 5 are the key and IV, and 6 is the username.
                    if (!BCrypt.checkpw(password, result.getString(3))) return null;

                    String privateKey = getPrivateKey(context, password, result.getString(4), result.getString(5));

                    if (privateKey == null) {
                        throw new RuntimeException("Private key key and password do not match.");
                    }

                    int id = result.getInt(0);
                    String email = result.getString(1);
                    String name = result.getString(2);
                    String username = result.getString(6);

                    // For example, name N, username u, id 7 and email e give "N (u/7) <e>".
                    String signingId = name + " (" + username + "/" + id + ") <" + email + ">";

                    Bundle extras = new Bundle();
                    extras.putInt(Constants.Extras.USER_ID, id);
                    extras.putString(Constants.Extras.USERNAME, username);
                    extras.putString(Constants.Extras.PASSWORD, password);
                    extras.putString(Constants.Extras.REAL_NAME, name);
                    extras.putString(Constants.Extras.SIGNING_ID, signingId);
                    extras.putString(Constants.Extras.PRIVATE_KEY, privateKey);

                    ContextUtil.setPrefsString(context, "com.ralbelor.shruti.Preferences.username",
                            "prefs_username", username);
                    ContextUtil.setPrefsString(context, "com.ralbelor.shruti.Preferences.password",
                            "prefs_password", password);

                    return extras;
                } finally {
                    result.close();
                }
            }

            return null;
        }
    }

    /**
     * Returns SUCCESS only when exactly one row matches the trimmed name as username or email and
     * the password matches its hash. Zero rows or several rows give WRONG_USER, and any exception
     * gives WRONG_PASSWORD.
     */
    public int login(Context context, String username, String password) {
        ClickDBHelper dbh = ClickDBHelper.getInstance(context);
        synchronized (dbh) {
            try {
                SQLiteDatabase db = dbh.getReadableDatabase();
                username = username.trim();

                Cursor result = db.rawQuery(
                        "SELECT password FROM user WHERE username = ? OR email = ?",
                        new String[]{username, username});

                if (result == null) {
                    return WRONG_PASSWORD;
                }

                if (result.getCount() != 1) {
                    result.close();
                    return WRONG_USER;
                }

                result.moveToFirst();
                String passwordHash = result.getString(0);
                result.close();

                return BCrypt.checkpw(password, passwordHash) ? SUCCESS : WRONG_PASSWORD;
            } catch (Exception e) {
                e.printStackTrace();
                return WRONG_PASSWORD;
            }
        }
    }

    /**
     * Decrypts the stored private key with the password and returns it as PEM text. It returns
     * null on any of the caught crypto, encoding or I/O failures, each of which is logged. A wrong
     * password typically shows up here as a BadPaddingException and so yields null.
     */
    public String getPrivateKey(Context context, String password, String encodedKey, String base64iv) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(password.getBytes("UTF-8"));

            // AES key is the first 16 bytes of the SHA-1 digest of the password
            byte[] keyBytes = new byte[16];
            // The 20-byte SHA-1 digest is cut to its first 16 bytes, which gives a 128-bit AES
            // key.
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = digest[i];
            }

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The IV must decode to 16 bytes, the AES block size, or init throws
            // InvalidAlgorithmParameterException.
            byte[] iv = Base64.decode(base64iv);
            IvParameterSpec ivps = new IvParameterSpec(iv);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

            c.init(Cipher.DECRYPT_MODE, key, ivps);
            byte[] decodedKey = c.doFinal(Base64.decode(encodedKey));
            String privateKey = new String(decodedKey, "UTF-8");

            // Parse the PEM to make sure the decrypted key is valid
            PEMParser reader = new PEMParser(new StringReader(privateKey));
            // Parsing the text as a PEM key pair rejects output that is not a key. A parse failure
            // raised as an IOException is caught below and yields null.
            KeyPair keyPair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) reader.readObject());
            keyPair.getPrivate();

            reader.close();
            return privateKey;
        } catch (NoSuchAlgorithmException e) {
            Crashlytics.logException(e);
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
        } catch (NoSuchPaddingException e) {
            Crashlytics.logException(e);
        } catch (BadPaddingException e) {
            Crashlytics.logException(e);
        } catch (InvalidAlgorithmParameterException e) {
            Crashlytics.logException(e);
        } catch (InvalidKeyException e) {
            Crashlytics.logException(e);
        } catch (IllegalBlockSizeException e) {
            Crashlytics.logException(e);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * Looks up the encrypted key for exactly one matching username row. It checks the password
     * hash first and only then decrypts; any other row count or a wrong password yields null.
     */
    public String getPrivateKey(Context context, String username, String password) {
        // FIXME this does not accept email addresses!
        ClickDBHelper dbh = ClickDBHelper.getInstance(context);
        synchronized (dbh) {
            SQLiteDatabase db = dbh.getReadableDatabase();

            Cursor result = db.query("user",
                    new String[]{
                            "password",
                            "private_key",
                            "private_key_iv"},
                    "username = ?", new String[]{username},
                    null, null, null);

            if (result == null) {
                return null;
            }

            if (result.getCount() != 1) {
                result.close();
                return null;
            }

            result.moveToFirst();

            String passwordHash = result.getString(0);
            String encodedKey = result.getString(1);
            String base64iv = result.getString(2);
            result.close();

            if (BCrypt.checkpw(password, passwordHash)) {
                return getPrivateKey(context, password, encodedKey, base64iv);
            }

            return null;
        }
    }
}
