/*
 * Stand-in for the object store client's upload (the real client is not available): the content
 * to store.
 */
package com.appian.objects;

import java.io.InputStream;

public class UploadObject {

  private final InputStream content;

  public UploadObject(InputStream content) {
    this.content = content;
  }

  public InputStream getContent() {
    return content;
  }
}
