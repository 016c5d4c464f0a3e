/*
 * Names the two hash kinds, SHA-256 and CRC-32, as enum constants.
 */
package com.ralrivel.drm.internal;

public enum HashType
{
	SHA_256, CRC_32
}
