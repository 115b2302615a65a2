package dorvetix.addressbook;

import java.util.ArrayList;
import java.util.StringTokenizer;

import dorvetix.util.Util;

/**
 * A folder of the address book: its addresses and its subfolders. The root folder (no parent)
 * is the AddressList itself.
 * Folders are found by a path of names ("/a/b") or of ids ("/id1/id2"); "" and "/" name the
 * folder itself.
 */
public class AddressFolder {

  /**
   * Holds only Address objects; the code casts without checking.
   */
  public ArrayList alAddress = new ArrayList();
  /**
   * Holds only AddressFolder objects.
   */
  public ArrayList alAddressFolder = new ArrayList();

  public String m_FolderName = "",
                m_id = "",
                m_foldertype = "";

  // null for the root
  public AddressFolder m_parentFolder = null;

  // last id handed out by createId, shared by all books
  private static long s_lLastId = 0;

  /**
   * Returns a new id: the current time in milliseconds, moved past the last id given out, so
   * calls within the same millisecond still get distinct ids.
   */
  public String createId(){
    // Locks the class, not this folder, because the counter is static and shared by every folder.
    synchronized (AddressFolder.class){
      long l = System.currentTimeMillis();
      // Clock reads 1000 twice: ids 1000, then 1001. This also holds if the clock goes back, so
      // ids can run ahead of the clock.
      if (l<=s_lLastId) l = s_lLastId+1;
      s_lLastId = l;
      return String.valueOf(l);
    }
  }

  /**
   * Folder at a path of folder names below this one, e.g. "/friends/school"; null if a part is
   * missing.
   */
  public AddressFolder findAddressFolder(String path){
    AddressFolder af = this;
    // StringTokenizer skips empty tokens, so "/a//b/" finds the same folder as "/a/b", and "" or
    // "/" returns this folder.
    StringTokenizer st = new StringTokenizer(path,"/");
    while (st.hasMoreTokens() && af!=null){
      // Once a part is missing, af stays null and the loop ends.
      af = af.findCurAddressFolder(st.nextToken());
    }
    return af;
  }

  /**
   * Folder at a path of folder ids below this one, as getFullId gives it; null if a part is
   * missing.
   */
  public AddressFolder findAddressFolder_id(String path){
    AddressFolder af = this;
    StringTokenizer st = new StringTokenizer(path,"/");
    while (st.hasMoreTokens() && af!=null){
      String id = st.nextToken();
      AddressFolder found = null;
      // When ids repeat among siblings, the first match wins.
      int iSize = af.alAddressFolder.size();
      for (int k = 0;k<iSize;k++){
        AddressFolder sub = (AddressFolder)af.alAddressFolder.get(k);
        if (id.equals(sub.m_id)) { found = sub; break; }
      }
      af = found;
    }
    return af;
  }

  // direct subfolder with that name
  public AddressFolder findCurAddressFolder(String name){
    int iSize = alAddressFolder.size();
    for (int k = 0;k<iSize;k++){
      AddressFolder af = (AddressFolder)alAddressFolder.get(k);
      // Match is exact and case-sensitive, and the first match wins. name must not be null.
      if (name.equals(af.m_FolderName)) return af;
    }
    return null;
  }

  // direct address with that name
  public Address findCurAddress(String name){
    int iSize = alAddress.size();
    for (int k = 0;k<iSize;k++){
      Address addr = (Address)alAddress.get(k);
      if (name.equals(addr.Name)) return addr;
    }
    return null;
  }

  /**
   * Id path from the root to this folder: "/" for the root, "/id1/id2" below it.
   */
  public String getFullId(){
    // Recurses once per level up to the root.
    if (m_parentFolder==null) return "/";
    String strParent = m_parentFolder.getFullId();
    // Avoids "//id1" for a child of the root.
    if (strParent.equals("/")) return "/"+m_id;
    return strParent+"/"+m_id;
  }

  /**
   * This folder as a <folder name id> element holding its addresses and, nested, its subfolders.
   */
  public String getFolderXML(){
    String strIndent = indent();
    StringBuffer sb = new StringBuffer();
    // The name and id are escaped. Nested folders indent three more spaces per level.
    sb.append(strIndent+"<folder name=\""+Util.htmlspecialchars(m_FolderName,false,false)
             +"\" id=\""+Util.htmlspecialchars(m_id,false,false)+"\">\r\n");
    sb.append(getAddressXML());
    int iSize = alAddressFolder.size();
    for (int k = 0;k<iSize;k++){
      sb.append(((AddressFolder)alAddressFolder.get(k)).getFolderXML());
    }
    sb.append(strIndent+"</folder>\r\n");
    return sb.toString();
  }

  /**
   * The addresses of this folder (not of its subfolders) as <address> elements.
   */
  public String getAddressXML(){
    // Addresses sit one level deeper than their folder's tag, and their fields one level deeper
    // again.
    String strIndent = indent()+"   ";
    String strSub = strIndent+"   ";
    StringBuffer sb = new StringBuffer();
    int iSize = alAddress.size();
    for (int k = 0;k<iSize;k++){
      Address addr = (Address)alAddress.get(k);
      sb.append(strIndent+"<address>\r\n");
      sb.append(strSub+"<name>"+Util.htmlspecialchars(addr.Name,false,false)+"</name>\r\n");
      sb.append(strSub+"<email>"+Util.htmlspecialchars(addr.EmailAddress,false,false)+"</email>\r\n");
      sb.append(strSub+"<first_name>"+Util.htmlspecialchars(addr.First_name,false,false)+"</first_name>\r\n");
      sb.append(strSub+"<last_name>"+Util.htmlspecialchars(addr.Last_name,false,false)+"</last_name>\r\n");
      sb.append(strSub+"<organization>"+Util.htmlspecialchars(addr.Organization,false,false)+"</organization>\r\n");
      sb.append(strSub+"<department>"+Util.htmlspecialchars(addr.Department,false,false)+"</department>\r\n");
      sb.append(strSub+"<address>"+Util.htmlspecialchars(addr.Address,false,false)+"</address>\r\n");
      sb.append(strSub+"<city>"+Util.htmlspecialchars(addr.City,false,false)+"</city>\r\n");
      sb.append(strSub+"<postalcode>"+Util.htmlspecialchars(addr.Postalcode,false,false)+"</postalcode>\r\n");
      sb.append(strSub+"<telephone>"+Util.htmlspecialchars(addr.Telephone,false,false)+"</telephone>\r\n");
      sb.append(strSub+"<mobile>"+Util.htmlspecialchars(addr.Mobile,false,false)+"</mobile>\r\n");
      sb.append(strSub+"<state_province>"+Util.htmlspecialchars(addr.State_province,false,false)+"</state_province>\r\n");
      sb.append(strSub+"<country>"+Util.htmlspecialchars(addr.Country,false,false)+"</country>\r\n");
      sb.append(strSub+"<employment>"+Util.htmlspecialchars(addr.Employment,false,false)+"</employment>\r\n");
      // Only these fields are written; m_foldertype, domain and username are not.
      sb.append(strSub+"<id>"+Util.htmlspecialchars(addr.m_id,false,false)+"</id>\r\n");
      sb.append(strIndent+"</address>\r\n");
    }
    return sb.toString();
  }

  /**
   * CSV rows for the addresses of this folder and its subfolders, one row per address, each row
   * starting with "\r\n" (the title row before it has no line end). Columns follow the map in
   * fmt, quoted; map entries with an unknown field name give no column, as in the title row
   * AddressList.outputOutlook writes.
   */
  public String outputOutlookFolder(ArrayList fmt){
    StringBuffer sb = new StringBuffer();
    int iSize = alAddress.size();
    for (int k = 0;k<iSize;k++){
      Address addr = (Address)alAddress.get(k);
      // Each row starts with CRLF, so output can follow the title row directly and never ends with
      // a line break.
      sb.append("\r\n");
      boolean bFirst = true;
      for (int i = 0;i<fmt.size();i++){
        String strValue = getFieldValue(addr,((FormatPair)fmt.get(i)).m_FieldName);
        // Skipping unknown names keeps each row's columns lined up with the title row.
        if (strValue==null) continue;
        if (!bFirst) sb.append(",");
        sb.append("\""+strValue+"\"");
        bFirst = false;
      }
    }
    iSize = alAddressFolder.size();
    for (int k = 0;k<iSize;k++){
      // Depth first: a subfolder's rows follow this folder's rows. Folder names are not written.
      sb.append(((AddressFolder)alAddressFolder.get(k)).outputOutlookFolder(fmt));
    }
    return sb.toString();
  }

  /**
   * Adds to al the addresses of this folder and its subfolders that match every non-empty
   * criterion: name, email, mobile and tel are each looked for, ignoring case, inside the
   * address's Name, EmailAddress, Mobile and Telephone. With no criteria every address matches.
   */
  public void findAddr(ArrayList al,String name,String email,String mobile,String tel){
    int iSize = alAddress.size();
    for (int k = 0;k<iSize;k++){
      Address addr = (Address)alAddress.get(k);
      // Every criterion must match; any null or empty criterion is ignored.
      if (contains(addr.Name,name) && contains(addr.EmailAddress,email)
          && contains(addr.Mobile,mobile) && contains(addr.Telephone,tel)){
        al.add(addr);
      }
    }
    iSize = alAddressFolder.size();
    for (int k = 0;k<iSize;k++){
      ((AddressFolder)alAddressFolder.get(k)).findAddr(al,name,email,mobile,tel);
    }
  }

  /**
   * Adds the addresses and subfolders of this folder to target (the import "add" mode);
   * addresses without an id get one. The caller saves the book target belongs to.
   */
  public void addAdress(AddressFolder target){
    int iSize = alAddress.size();
    for (int k = 0;k<iSize;k++){
      Address addr = (Address)alAddress.get(k);
      // Existing ids are kept as they are; only an empty or null id gets a new one.
      if (addr.m_id==null || addr.m_id.equals("")) addr.m_id = createId();
      addr.m_parentFolder = target;
      // Moved addresses take the target's folder type.
      addr.m_foldertype = target.m_foldertype;
      target.alAddress.add(addr);
    }
    iSize = alAddressFolder.size();
    for (int k = 0;k<iSize;k++){
      AddressFolder af = (AddressFolder)alAddressFolder.get(k);
      // Subfolders move whole. Their own addresses keep their m_parentFolder and m_foldertype, and
      // this folder's lists are not cleared.
      af.m_parentFolder = target;
      target.alAddressFolder.add(af);
    }
  }

  // three spaces per level below the root
  private String indent(){
    StringBuffer sb = new StringBuffer();
    // One level per ancestor: the root gets "", its children get three spaces.
    for (AddressFolder af = m_parentFolder;af!=null;af = af.m_parentFolder) sb.append("   ");
    return sb.toString();
  }

  // value of a field named as in the column map; null for an unknown name
  private static String getFieldValue(Address addr,String field){
    // Names are case-sensitive and follow the column map, not the XML elements ("firstname", not
    // "first_name").
    if (field.equals("name")) return addr.Name;
    else if (field.equals("email")) return addr.EmailAddress;
    else if (field.equals("firstname")) return addr.First_name;
    else if (field.equals("lastname")) return addr.Last_name;
    else if (field.equals("mobile")) return addr.Mobile;
    else if (field.equals("telephone")) return addr.Telephone;
    else if (field.equals("postalcode")) return addr.Postalcode;
    else if (field.equals("state_province")) return addr.State_province;
    else if (field.equals("country")) return addr.Country;
    else if (field.equals("city")) return addr.City;
    else if (field.equals("address")) return addr.Address;
    else if (field.equals("employment")) return addr.Employment;
    else if (field.equals("organization")) return addr.Organization;
    else if (field.equals("department")) return addr.Department;
    return null;
  }

  // true when the criterion is empty or found in the value, ignoring case
  private static boolean contains(String value,String criterion){
    if (criterion==null || criterion.equals("")) return true;
    if (value==null) return false;
    // Substring match ignoring case: criterion "ann" matches Name "JoAnna".
    return value.toLowerCase().indexOf(criterion.toLowerCase())>=0;
  }
}
