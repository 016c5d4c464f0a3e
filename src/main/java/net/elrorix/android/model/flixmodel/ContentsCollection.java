/*
 * Holds one page of content results with its search value, type filter, sort, start offset and
 * total match count, and folds later pages into itself. mergeWithCollections appends a following
 * page of the same search when the ranges line up, and otherwise takes over the incoming
 * collection's data; hasMore then compares the total with the items held.
 */
package net.elrorix.android.model.flixmodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.elrorix.android.util.SortingFilterItem;

/**
 * A Collection of Content Items
 */
public class ContentsCollection<T extends ElrorixContent> extends ElrorixData {
  
  public static void setServerTime(Date serverTime) {
  }

  private static Date serverTime = null;

  /**
   * initialize with empty data
   */
  public ContentsCollection() {
    super();
  }

  /**
   * initialize with specific data
   */
  public ContentsCollection(List<T> contentsList, int totalMatches, int start, int count) {
    this();
    if (contentsList != null) {
      this.contentsList.addAll(contentsList);
    }
    
    // The count argument isn't stored; getCount derives it from the list size.
    this.m_start = start;
    this.m_totalMatchesCount = totalMatches;
  }

  public List<T> getContentsList() {
    return contentsList;
  }

  private List<T> contentsList = new ArrayList<T>();




  private int m_totalMatchesCount = 0;
  
  private int m_start = 0;
  public int getTotalMatchesCount() {
    return m_totalMatchesCount;
  }

  private void setTotalMatchesCount(int totalMatchesCount) {
    m_totalMatchesCount = totalMatchesCount;
  }
  
  public int getStart() {
    return m_start;
  }
  
  private void setStart(int start) {
    this.m_start = start;
  }
  

  public int getCount() {
    // Size of the held list, which after appends can exceed one page.
    return contentsList == null ? 0 : contentsList.size();
  }

  public String getSearchValue() {
    return m_searchValue;
  }
  
  public void setSearchValue(String searchValue) {
    this.m_searchValue = searchValue;
  }

  public SortingFilterItem getSortString() {
    return m_sort;
  }
  
  public void setSortString(SortingFilterItem sort) {
    this.m_sort = sort;
  }
  
  public  String getTypeString() {
    return m_type;
  }
  
  public void setTypeString(String type) {
    this.m_type = type;
  }
  
  private SortingFilterItem m_sort = SortingFilterItem.SORT_BY_DATE_DESC;
  private String m_type = "";
  private String m_searchValue = "";
  
  
  public  static Date getServerTime() {
    return serverTime;
  }
  

  public  boolean isEmpty() {
    return contentsList == null || contentsList.size() == 0 ? true : false;
  }
  private boolean m_uvRelinkRequired = false;
  
  public void setWholeCollectionTotal(int wholeCollectionTotal) {
    this.wholeCollectionTotal = wholeCollectionTotal;
  }

  public int getWholeCollectionTotal() {
    return wholeCollectionTotal;
  }
  
  private int wholeCollectionTotal = 0;
  
  public boolean getUVRelinkRequilded() {
    return m_uvRelinkRequired;
  }

public void setUVRelinkRequilded(boolean relinkRequired) {
    this.m_uvRelinkRequired = relinkRequired;
  }

public boolean hasMore() {
    // True when a non-zero total exceeds the items held, e.g. total 45 with 40 items; a total of 0
    // always gives false.
    return (m_totalMatchesCount != 0 && (m_totalMatchesCount > contentsList.size()))? true : false;
  }

  public void mergeWithCollections(ContentsCollection<T> that) {
     
    // Treated as a continuation only for the same search value and type, a different start and an
    // incoming start above 0; anything else replaces this collection's data below.
    if (getSearchValue().equals(that.getSearchValue()) && getTypeString().equals(that.getTypeString())
        && m_start != that.getStart() && that.getStart() > 0) {
          // Both collections end up with the larger total, so this also writes to the argument.
          if (that.getTotalMatchesCount() < this.getTotalMatchesCount())
          {
            that.setTotalMatchesCount(this.getTotalMatchesCount());
          } else {
            this.setTotalMatchesCount(that.getTotalMatchesCount());
          }
          // A changed sort falls through to the full replacement below.
          if (!that.getSortString().equals(getSortString())) { 
            //sort/filter changed. take all the element that comes from the new Collection.
            // we do not need to merge them
          } else if ((this.m_start + this.contentsList.size()) <= (that.getStart() + that.getCount())) {
            // Append case, e.g. this at start 0 with 20 items and that at start 10 with 20: myLast
            // 20, thierLast 30, so that's items 10 to 19 are added; with that at start 20, all 20
            // are added.
            int myLast = this.m_start + this.contentsList.size();
            int thierLast = that.getStart() + that.getCount();
            
            int numberOftheirItemsInserted = thierLast - myLast;
            int startingOfInsert = myLast - that.getStart();
            if (numberOftheirItemsInserted > 0) {
              for (int i = startingOfInsert; i < startingOfInsert + numberOftheirItemsInserted; i++) { 
                this.contentsList.add(that.contentsList.get(i));
              } 
            
          } 
            // Returning keeps this collection's search, sort, type and start along with the
            // appended list.
            return;
        }
    } else {
      // A different search or type takes the incoming total, then replaces the data too.
      this.setTotalMatchesCount(that.getTotalMatchesCount());
    }
      // replace the current page data with the new collection
      this.contentsList = that.getContentsList();
      // Replacement also takes that's search, sort, type, start and whole total; the list assigned
      // above is that's own object, not a copy.
      this.setSearchValue(that.getSearchValue());
      this.setSortString(that.getSortString());
      this.setTypeString(that.getTypeString());
      this.setStart(that.getStart());
      this.setWholeCollectionTotal(that.getWholeCollectionTotal());
  }

  @SuppressWarnings("unchecked")
@Override
public boolean equals(Object o) {
    if (o instanceof ContentsCollection) {
      ContentsCollection<T> that = (ContentsCollection<T>) o;
      // Compares list, total, start, sort, type and search; the whole-collection total and relink
      // flag are ignored.
      return (((this.contentsList != null && this.contentsList.equals(that.getContentsList())) 
          || (this.contentsList == null && that.getContentsList() == null)) && 
          this.m_totalMatchesCount == that.getTotalMatchesCount() &&
          this.m_start == that.getStart() && 
          this.m_sort.equals(that.getSortString()) &&
          this.m_type.equals(that.getTypeString()) &&
          this.m_searchValue.equals(that.getSearchValue()));
    }
    return false;
  }
  
}
