/*
 * Holds two string constants, named for registration completion and for token delivery.
 */
package com.tordevel.tordevel;

public class QuickstartPreferences{

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
