// Stand-in for the app's Base64 decoder: hands on to BouncyCastle's Base64.
package com.ralbelor.clickderm.clickcastle.util.encoders;

public class Base64 {
    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
