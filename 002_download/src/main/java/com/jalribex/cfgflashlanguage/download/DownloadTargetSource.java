package com.jalribex.cfgflashlanguage.download;

/**
 * The source file or the bin file to be downloaded
 *
 */
public class DownloadTargetSource implements Comparable<Object> {
	/**
	 * The path of the file
	 */
	private String path;

	/**
	 * Whether it is a relative path
	 */
	private boolean isRelative;

	/**
	 * The constructor of the class
	 * 
	 * @param path       The path to the file
	 * @param isRelative Whether it is a relative path
	 */
	public DownloadTargetSource(String path, boolean isRelative) {
		this.path = path;
		this.isRelative = isRelative;
	}

	/**
	 * Get the path
	 * 
	 * @return The path of the file
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Set the path
	 * 
	 * @param path The path of the file
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Return whether it is a relative path
	 * 
	 * @return Whether it is a relative path. True means it is a relative path, while
	 *         false means it is an absolute path.
	 */
	public boolean isRelative() {
		return isRelative;
	}

	/**
	 * Set whether it is a relative path
	 * 
	 * @param isRelative Whether it is a relative path. True means it is a relative
	 *                   path, while false means it is an absolute path.
	 */
	public void setRelative(boolean isRelative) {
		this.isRelative = isRelative;
	}

	/**
	 * Relative sources sort before absolute ones, and sources of one kind by path; a non-matching
	 * type compares equal.
	 */
	@Override
	public int compareTo(Object other) {
		if (!(other instanceof DownloadTargetSource)) {
			return 0;
		}
		DownloadTargetSource another = (DownloadTargetSource) other;
		// Two relative sources compare by path, like two absolute ones.
		if (this.isRelative) {
			return another.isRelative ? this.getPath().compareTo(another.getPath()) : -1;
		}
		if (another.isRelative) {
			// Only the sign matters to callers of compareTo, so 11 just means greater.
			return 11;
		}
		return this.getPath().compareTo(another.getPath());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DownloadTargetSource) {
			DownloadTargetSource downloadTargetSource = (DownloadTargetSource) obj;
			if (path.equals(downloadTargetSource.getPath()) && isRelative == downloadTargetSource.isRelative()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Combines both fields used by equals; path must not be null here or in equals.
		return path.hashCode() * 16 + new Boolean(isRelative).hashCode();
	}
}
