/*
 * Algorithm identifiers with integer codes, 1000s for ciphers and 2000s for digests; toString
 * gives the code as text (AES128 prints "1003") and getValue gives the int.
 */
package com.quamera.sso.agent.enums;

public enum CryptEncType {
    DES(1001),
    TDES(1002),
    AES128(1003),
    AES192(1004),
    AES256(1005),
    SEED128(1006),
    ARIA256(1007),
    MD5(2001),
    SHA1(2002),
    SHA256(2003),
    SHA384(2004),
    SHA512(2005),
    /**
     * 잘못된 정보.
     */
    Invalid(9999);
    private final int _value;
    CryptEncType(int enc) {
        this._value = enc;
    }
    @Override
    public String toString(){
        return Integer.toString(this._value);
    }
    public int getValue(){
        return this._value;
    }
}
