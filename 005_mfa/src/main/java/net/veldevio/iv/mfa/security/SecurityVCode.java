package net.veldevio.iv.mfa.security;

import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityVCode {
    private static Logger log = LoggerFactory.getLogger(SecurityVCode.class);


    // builds a numeric code of the requested length, each digit drawn evenly from a secure random source
    public static String vCodeGenerate(int length) {
        // Each call makes its own SecureRandom. One digit is appended per loop, so the substring
        // never trims. A length of zero or less gives an empty string.
        SecureRandom random = new SecureRandom();
        StringBuilder vCodeBuffer = new StringBuilder();
        while(vCodeBuffer.length()<length){
            vCodeBuffer.append(random.nextInt(10));
        }
        return   vCodeBuffer.substring(0,length) ;
    }
}
