/*
 * Gender values that Finteza.setUserGender stores in the session config.
 */
package net.syronix;

public enum Gender {
    NONE,
    MALE,
    FEMALE
}
