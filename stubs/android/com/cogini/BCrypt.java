// Stand-in for the outside library's BCrypt: hands on to jBCrypt (org.mindrot.jbcrypt).
package com.cogini;

public class BCrypt {
    public static boolean checkpw(String plaintext, String hashed) {
        return org.mindrot.jbcrypt.BCrypt.checkpw(plaintext, hashed);
    }
}
