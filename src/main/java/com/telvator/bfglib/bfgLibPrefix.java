package com.telvator.bfglib;

public class bfgLibPrefix
{
	/** The library's version, one byte a part: 1.0.0.0. */
	public static final int BFGLIB_VERSION_CURRENT = 0x01000000;
}
