/*
 * Pairs the content items in a locker with those that cannot be fulfilled.
 */
package net.elrorix.android.model.flixmodel;

import java.util.ArrayList;
import java.util.List;

public class ContentLockerResult extends ElrorixData {
  
  private List<ContentLocker> contentList = new ArrayList<ContentLocker>();
  private List<ContentLocker> unfulfillableContentList = new ArrayList<ContentLocker>();
  
  public ContentLockerResult(List<ContentLocker> contentList
      , List<ContentLocker> unfulfillableContentList) {
    
    // Null input leaves a list empty; non-null input is copied, so the caller's list isn't shared.
    if (contentList != null) {
      this.contentList.addAll(contentList);
    }
    if (unfulfillableContentList != null) {
      this.unfulfillableContentList.addAll(unfulfillableContentList);
    }
  }

  /**
   * Returns the internal list itself, so caller changes show up here.
   */
  public List<ContentLocker> getContentList() {
    return contentList;
  }

  /**
   * Stores the given reference as-is, including null, unlike the constructor's copy.
   */
  public void setContentList(List<ContentLocker> contentList) {
    this.contentList = contentList;
  }

  public List<ContentLocker> getUnfulfillableContentList() {
    return unfulfillableContentList;
  }

  public void setUnfulfillableContentList(List<ContentLocker> unfulfillableContentList) {
    this.unfulfillableContentList = unfulfillableContentList;
  }
}
