/*
 * Immutable result of consuming a token: a name, stream and download flags kept as strings, two
 * URLs, a rights id and an asset list, built through newInstance since the constructor is private.
 */
package net.elrorix.android.model.flixmodel;

import java.util.ArrayList;
import java.util.List;

public final class ConsumeTokenResult {
  private final String name;
  private final String can_stream;
  private final String can_download;
  private final String stream_url;
  private final String rights_id;
  private final String download_url;
  private final List<Asset> asset_list;

  private ConsumeTokenResult(String name, String can_stream, String can_download,
      String stream_url, String rights_id, String download_url, 
      List<Asset> asset_list) {
    super();
    this.name = name;
    this.can_stream = can_stream;
    this.can_download = can_download;
    this.stream_url = stream_url;
    this.rights_id = rights_id;
    this.download_url = download_url;
    // Copies the list so later caller changes don't reach it; a null list throws
    // NullPointerException here, so callers must pass a list, even an empty one.
    this.asset_list = new ArrayList<Asset>(asset_list);
  }

  public static ConsumeTokenResult newInstance(String name, String can_stream, String can_download,
      String stream_url, String rights_id, String download_url, 
      List<Asset> asset_list) {
    return new ConsumeTokenResult(name, can_stream, can_download, stream_url, rights_id,
        download_url, asset_list);
  }
  
  public String getName() {
    return this.name;
  }

  public String getCan_stream() {
    return this.can_stream;
  }

  public String getCan_download() {
    return this.can_download;
  }

  public String getStream_url() {
    return this.stream_url;
  }

  public String getRights_id() {
    return this.rights_id;
  }
  
  public String getDownload_url() {
    return this.download_url;
  }

  public List<Asset> getAsset_list() {
    // Returns a fresh copy on each call, so edits to the result never alter this object.
    return new ArrayList<Asset>(this.asset_list);
  }
}
