package com.pribero.mainactivity;

public final class BuildConfig
{
	public static final boolean DEBUG = true;
}
