/*
 * Compares two Address objects by Name with compareToIgnoreCase; a null Name counts as "", so it
 * sorts first.
 */
package dorvetix.addressbook;

import java.util.Comparator;

/**
 * Orders addresses by Name, ignoring case.
 */
public class AddressNameComparator implements Comparator {
  public int compare(Object a,Object b){
    String s1 = ((Address)a).Name;
    String s2 = ((Address)b).Name;
    if (s1==null) s1 = "";
    if (s2==null) s2 = "";
    return s1.compareToIgnoreCase(s2);
  }
}
