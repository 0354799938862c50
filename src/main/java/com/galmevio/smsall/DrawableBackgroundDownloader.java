/*
 * Has no fields and no behaviour beyond its empty constructor.
 */
package com.galmevio.smsall;

/**
 * Downloader of view backgrounds; its one caller (Compose_Activity_lowerapi's contact list)
 * only creates it and keeps it in a field.
 */
public class DrawableBackgroundDownloader {

	public DrawableBackgroundDownloader() {
	}
}
