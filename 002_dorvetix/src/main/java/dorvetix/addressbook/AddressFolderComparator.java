package dorvetix.addressbook;

import java.util.Comparator;

/**
 * Orders address folders by m_FolderName, ignoring case; a missing name sorts as "".
 */
public class AddressFolderComparator implements Comparator {
  /**
   * A null name compares equal to an empty one, and both sort first.
   */
  public int compare(Object a,Object b){
    String s1 = ((AddressFolder)a).m_FolderName;
    String s2 = ((AddressFolder)b).m_FolderName;
    if (s1==null) s1 = "";
    if (s2==null) s2 = "";
    return s1.compareToIgnoreCase(s2);
  }
}
