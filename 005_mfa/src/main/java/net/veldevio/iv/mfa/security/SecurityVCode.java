package net.veldevio.iv.mfa.security;

import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityVCode {
    private static Logger log = LoggerFactory.getLogger(SecurityVCode.class);


    private static final int KEY_SIZE = 16;


    // builds a numeric code from the absolute values of random bytes, truncated to the requested length
    public static String vCodeGenerate(int length) {
        SecureRandom random = new SecureRandom();
        byte salt[] = new byte[KEY_SIZE];
        random.nextBytes(salt);

        int lastValue = salt.length-1;
        StringBuilder vCodeBuffer = new StringBuilder();
        vCodeBuffer.append(Math.abs(salt[7]));
        vCodeBuffer.append((Math.abs(salt[0])));
        vCodeBuffer.append((Math.abs(salt[lastValue])));
        while(vCodeBuffer.length()<length){
            lastValue--;
            vCodeBuffer.append((Math.abs(salt[lastValue])));
        }
        return   vCodeBuffer.substring(0,length) ;
    }
}
