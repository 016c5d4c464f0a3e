/*
 * Callback that receives a session's events; it answers each event with a WVStatus.
 */
package com.ralrivel.drmapi.android;

import java.util.HashMap;

/**
 * Receives every event of a playback session. attributes always holds "WVStatusKey".
 */
public interface WVEventListener
{
	WVStatus onEvent(WVEvent event, HashMap<String, Object> attributes);
}
