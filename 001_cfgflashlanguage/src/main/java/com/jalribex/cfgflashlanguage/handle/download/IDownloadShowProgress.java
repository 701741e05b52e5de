package com.jalribex.cfgflashlanguage.handle.download;

/**
 * A download that DownloadProgressDialog runs off the UI thread.
 */
public interface IDownloadShowProgress {

	/**
	 * Called on a background thread. Being interrupted closes the dialog just as returning does.
	 */
	void download() throws InterruptedException;
}
