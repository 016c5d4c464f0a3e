/*
 * Defines the kinds of operation and maps integer codes onto them: codes 0 to 16 follow
 * declaration order, so fromValue(n) returns the constant whose ordinal is n.
 */
package com.ralrivel.drm.internal;

public enum Operation
{
	Initialize, Terminate, SetCredentials, Play, Stop, Register, RegisterLicense, Unregister, NowOnlineAllFirst,
	NowOnlineAll, NowOnlineAllEndOfList, RequestLicense, QueryAll, QueryAllEndOfList, Query, SecureStore,
	SecureRetrieve, Unknown;

	/**
	 * Any code outside 0 to 16, including negatives and 17, falls to the default and yields
	 * Unknown; for example, fromValue(6) returns RegisterLicense and fromValue(-1) returns
	 * Unknown.
	 */
	public static Operation fromValue(int value)
	{
		switch (value)
        {
            case 0:
                return Initialize;
            case 1:             
                return Terminate;
            case 2:             
                return SetCredentials;
            case 3:             
                return Play;
            case 4:             
                return Stop;
            case 5:             
                return Register;
            case 6:             
                return RegisterLicense;
            case 7:             
                return Unregister;
            case 8:             
                return NowOnlineAllFirst;
            case 9:             
                return NowOnlineAll;
            case 10:             
                return NowOnlineAllEndOfList;
            case 11:             
                return RequestLicense;
            case 12:             
                return QueryAll;
            case 13:             
                return QueryAllEndOfList;
            case 14:             
                return Query;
            case 15:             
                return SecureStore;
            case 16:             
                return SecureRetrieve;
            default:
			return Unknown;
		}
	}
}
