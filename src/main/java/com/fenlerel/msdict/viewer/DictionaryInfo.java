/*
 * Holds the metadata of one dictionary. init derives a direct download address from the author or
 * alternate address when that one points at a fixed download-script query, and builds a file key
 * from the author. The constructor only forwards to init. No code here assigns updateVersion.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryInfo {
	
	protected String name;
	public String path;
	/**
	 * Author with its scheme and leading slashes removed and every '/', '?' and ':' replaced by
	 * '.', built at the end of init.
	 */
	protected String fileKey;
	protected int size;
	protected int version;
	protected String author;
	protected String description;
	protected String downloadUrl;
	protected String altUrl;
	protected String altDownloadUrl;
	protected boolean installed = false;
	protected String updateVersion;

	public DictionaryInfo(String name, String path,
			int size, int version, String author, String description, 
			String downloadUrl, String altUrl, String altDownloadUrl, boolean installed) {
		init(name, path, size, version, author, description, downloadUrl, altUrl, altDownloadUrl, installed);
	}
	
	/**
	 * author must be non-null, since startsWith and indexOf are called on it without a check.
	 */
	void init(String name, String path,
			int size, int version, String author, String description, 
			String downloadUrl, String altUrl, String altDownloadUrl, 
			boolean installed) {
		this.author = author;
		this.name = name;
		this.path = path;
		this.size = size;
		this.version = version;
		this.description = description;
		this.downloadUrl = downloadUrl;
		// When no download address is given and the author is a download-script query, the file
		// name after that query prefix is appended to the direct dictionary folder address
		// instead.
		if (this.downloadUrl == null
				&& this.author.startsWith("http://downloads.example/cgi-bin/pdb?file=")) {
			this.downloadUrl = "http://downloads.example/dicts/"
					+ this.author.substring("http://downloads.example/cgi-bin/pdb?file=".length());
		}
		this.altUrl = altUrl;
		this.altDownloadUrl = altDownloadUrl;
		// The same derivation for the alternate address, only when altUrl is present and no
		// alternate download address was passed.
		if (this.altUrl != null && this.altDownloadUrl == null
				&& this.altUrl.startsWith("http://downloads.example/cgi-bin/pdb?file=")) {
			this.altDownloadUrl = "http://downloads.example/dicts/"
					+ this.altUrl.substring("http://downloads.example/cgi-bin/pdb?file=".length());
		}
		this.installed = installed;
		int pos = author.indexOf(":");
		if (pos >= 0) {
			pos++;
			while (author.charAt(pos) == '/')
				pos++;
			fileKey = author.substring(pos);
		} else
			fileKey = author;
		fileKey = fileKey.replace('/', '.');
		fileKey = fileKey.replace('?', '.');
		fileKey = fileKey.replace(':', '.');
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getFileKey() {
		return fileKey;
	}

	public String getPath() {
		return path;
	}

	public String getDescription() {
		return description;
	}

	public int getSize() {
		return size;
	}

	public int getVersion() {
		return version;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getAltUrl() {
		return altUrl;
	}

	public String getAltDownloadUrl() {
		return altDownloadUrl;
	}
	
	/**
	 * The version of a newer copy that can be had, or null when none is known.
	 */
	public String getUpdateVersion() {
		return updateVersion;
	}

	public boolean isInstalled() {
		return installed;
	}
	
}
