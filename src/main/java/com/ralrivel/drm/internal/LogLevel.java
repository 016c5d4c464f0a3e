/*
 * Severity levels for logging; ERROR ranks as more severe than WARN.
 */
package com.ralrivel.drm.internal;

/**
 * Ordered from most to least severe; Logger prints a level when its ordinal is not above the
 * configured one.
 */
public enum LogLevel
{
	ERROR, WARN
}
