/*
 * Singleton logger configuration for the license bundle, supplying its bundle name and the debug
 * flag.
 */
package fr.teldaro.license.impl;

import org.ubikit.LoggerConfigurator;

public final class LC implements LoggerConfigurator {

	/**
	 * True only when the system property equals "true", ignoring case; an absent property gives
	 * false.
	 */
	public static final boolean debug = Boolean.parseBoolean(System.getProperty("fr.teldaro.license.debug"));
	
	private static final String bname = "LicenseManager";

	private static final LoggerConfigurator instance = new LC();

	private LC() {}
	
	public static LoggerConfigurator gi() {
		return instance;
	}

	@Override
	public boolean debug() {
		return debug;
	}

	@Override
	public String bundleName() {
		return bname;
	}
}
