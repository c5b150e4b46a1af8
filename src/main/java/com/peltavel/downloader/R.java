package com.peltavel.downloader;

public final class R {

	public R() {
	}

	public static final class string {

		public string() {
		}

		public static final int app_name = 0x7f060000;
	}
}
