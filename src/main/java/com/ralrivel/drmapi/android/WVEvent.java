/*
 * Kinds of event a playback session reports to its listener, covering initialization,
 * registration, licensing and playback.
 */
package com.ralrivel.drmapi.android;

public enum WVEvent
{
	NullEvent, Initialized, InitializeFailed, Terminated, Registered, Unregistered, QueryStatus, EndOfList,
	LicenseReceived, LicenseRequestFailed, LicenseRemoved, Playing, PlayFailed, Stopped, SecureStore
}
