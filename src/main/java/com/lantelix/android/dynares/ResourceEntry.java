package com.lantelix.android.dynares;

import java.io.File;

public class ResourceEntry {
  protected String fileName;
  protected String url;
  protected boolean zipped;
  protected boolean direct;
  protected String etag;
  protected File installedFile;

  /**
   * Construct a new resource entry.
   *
   * @param name
   *            Name of the file or zip file
   * @param uri
   *            URL for downloading
   * @param isZip
   *            specify whether the file downloaded form the specified url is a
   *            zip file.
   */
  public ResourceEntry(String name, String uri, boolean isZip) {
    this.fileName = name;
    this.url = uri;
    this.zipped = isZip;
  }

  /**
   * Set the URL of the resource
   *
   * @param url
   *            URL
   */
  public void setUrl(String url) {
    this.url = url;
  }

}
