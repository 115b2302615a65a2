/*
 * Keeps one address book in memory: root-level addresses and a tree of folders, each folder
 * holding addresses and subfolders. The book is loaded from an XML file through ConfParam, or
 * imported from delimited text files; it is then changed by name, path or id lookups and written
 * back with save(). Loading gives an id to any folder or address that lacks one, and a load that
 * did so saves the book at once. Methods that change folders clear the two cached HTML strings,
 * and most of them also save, while the address add and delete methods only change memory and
 * leave saving to the caller. Export to a delimited file uses the same field-name to column-title
 * map that the Outlook import reads.
 */
package dorvetix.addressbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.cache.CachePool;
import dorvetix.io.ReadLineInput;
import dorvetix.log.Log;
import dorvetix.util.ByteBuffer;
import dorvetix.util.ConfParam;
import dorvetix.util.LongObj;
import dorvetix.util.Param;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

public class AddressList extends AddressFolder{


  /**
   * m_File is the XML path that save() writes; initfromfile sets it. m_FilePath is the folder
   * holding that file, without its trailing separator. m_domain and m_username stay null for the
   * public book, and save() checks them to decide whether to touch the public cache entry.
   */
  public String m_File="",
                m_FilePath="",
                m_ShortFileName="",
                m_domain = null,
                m_username = null;

  /**
   * Rendered HTML for this book; each method that adds or removes a folder sets both fields to
   * null so they are built again.
   */
  public String m_CacheShowHtml_0=null;
  public String m_CacheShowHtml_1=null;

  /**
   * Set while parsing when an address or folder had no id and one was generated; initfromfile then
   * saves so the new ids reach the file.
   */
  private boolean m_needUpdate=false;

  /**
   * Sets up the static server config and log by hand, imports a text list, then runs an Outlook
   * CSV import. Finally it appends 1000 entries with the same name and address to the public
   * book's root and saves it.
   */
  public static void main (String[] args){
    try {
      MailMain.s_config = new ServerConf();
      MailMain.s_config.conf.put("server.mailserverpath","C:\\jdmail");
      MailMain.s_config.setDefaultPath("C:\\jdmail\\web\\webapps\\ROOT");
      TMConfig tmc = EditTMConfig.getTMConfig();
      ServerConf.i_WM_MAX_ATTACHMENT_SIZE = tmc.WM_MAX_ATTACHMENT_SIZE;
      ServerConf.i_WM_MAX_INACTIVE_INTERVAL = tmc.WM_MAX_INACTIVE_INTERVAL;

      ServerConf.SA_SPAMBOX = tmc.SA_SPAMBOX;
      ServerConf.AV_VIRUSBOX = tmc.AV_VIRUSBOX;
      ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL;
      MailMain.m_tmc = tmc;
      MailMain.s_log = new Log("webmail");
      MailMain.s_log.setLevel(tmc.LOG_LEVEL);
      MailMain.s_log.init();
      // The string passed here becomes the mail domain of every imported address.
      inputFromFile("customer.example");
      
      AddressList al = new AddressList();
      // The map pairs each internal field name with a column title, so a CSV column whose title
      // matches gets stored in that field.
      al.initfromOutlookfile(null,null,"e:\\temp\\adr.csv",
          "name|姓名|email|电子邮件地址|firstname|姓|lastname|名|mobile|移动电话"
         +"|telephone|业务电话|postalcode|公司所在地的邮政编码|state_province|公司所在省/自治区"
         +"|country|公司所在国家/地区|city|公司所在城市|address|办公地点|employment|职务"
         +"|organization|公司|department|部门","gbk");
      

      AddressList addrlist = null;
      addrlist = new AddressList();
      addrlist.init(null,null,"public");
      for (int i = 0;i<1000;i++){

          Address addr = new Address();
          addr.m_id = addrlist.createId();
          addr.Name = "a1";
          addr.domain = "a.com";
          addr.username = "a1";

          addr.EmailAddress = "a1"+"@a.com";
          addr.First_name = "";
          addr.Last_name ="";
          addr.Organization = "";
          addr.Department = "";
          addr.Address = "";
          addr.City = "";
          addr.Postalcode = "";
          addr.Telephone = "";
          addr.Mobile = "";
          addr.State_province = "";
          addr.Country = "";
          addr.Employment = "";
          // A folder id of "/" names the root; if no folder matches, addAddress_id also falls back
          // to the root list.
          addrlist.addAddress_id(addr,"/");
      }
      addrlist.save();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Reads a GBK text file line by line and turns each line into one address of the given domain.
   * Column 0 is the display name and column 1 the user part of the email. An optional column 2
   * names a top-level folder to file the entry under.
   */
  public static void inputFromFile(String domain){
    try{
        FileInputStream in = new FileInputStream("e:\\temp\\henan.txt");
        AddressList addrlist = new AddressList();
        String strLine=null;
        // init loads the existing public book first, so imported entries are added to what it
        // already holds.
        addrlist.init(null,null,"public");
        // Redirecting m_File after loading makes save() write the merged book to this path instead
        // of the file it came from.
        addrlist.m_File="e:\\temp\\address.xml";
        byte[] bs = null;
        strLine=null;
        while((bs=Util.readLine(in))!=null) {
            strLine = new String(bs,"GBK");
            // columns are separated by runs of at least seven whitespace characters
            String[] tokenstrTemp = strLine.split("\\s\\s\\s\\s\\s\\s(\\s)+");

            if (tokenstrTemp==null) break;
            // A line with one column (no run of seven whitespace characters) is skipped.
            if (tokenstrTemp.length<2){
              continue;
            }            
  		    if (tokenstrTemp.length<3){
  			    Address addr = new Address();
            addr.m_id = addrlist.createId();
  			    addr.Name = tokenstrTemp[0];
  			    addr.domain = domain;
  			    addr.username = tokenstrTemp[1];
  			    addr.EmailAddress = tokenstrTemp[1]+"@"+domain;
                addr.First_name = "";
                addr.Last_name ="";
                addr.Organization = "";
                addr.Department = "";
                addr.Address = "";
                addr.City = "";
                addr.Postalcode = "";
                addr.Telephone = "";
                addr.Mobile = "";
                addr.State_province = "";
                addr.Country = "";
                addr.Employment = "";
  			    addrlist.addAddress_id(addr,"/");
  			    continue;
  		    }
  		    else{
			    // Three or more columns: the folder named in column 2 is looked up under the root
			    // and created on first use. Its full id is then used to file the address.
			    String folderpath=tokenstrTemp[2];
			    AddressFolder folder=addrlist.findAddressFolder("/"+folderpath);
			    if (folder==null){
			     	// addAddressFolder saves the whole book each time it creates a folder, so
			     	// every new folder name costs one extra write.
			     	addrlist.addAddressFolder("/",tokenstrTemp[2]);
			     	folder=addrlist.findAddressFolder("/"+folderpath);
			    }
			    String folderid = folder.getFullId();
			    Address addr = new Address();
          addr.m_id = addrlist.createId();
			    addr.Name = tokenstrTemp[0];
			    addr.domain = domain;
			    addr.username = tokenstrTemp[1];
                addr.EmailAddress = tokenstrTemp[1]+"@"+domain;
                addr.First_name = "";
                addr.Last_name ="";
                addr.Organization = "";
                addr.Department = "";
                addr.Address = "";
                addr.City = "";
                addr.Postalcode = "";
                addr.Telephone = "";
                addr.Mobile = "";
                addr.State_province = "";
                addr.Country = "";
                addr.Employment = "";
			    addrlist.addAddress_id(addr,folderid);
		    }
        }
        addrlist.save();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Builds the book's file path from the mail directory plus optional domain and user segments,
   * then loads it. Passing null for both gives the public book directly under the mail directory.
   * For example, a mail dir "/m" with domain "d" and user "u" gives "/m/d/u/address.xml", with
   * m_FilePath set to "/m/d/u".
   */
  public void init(String domain,String username,String foldertype){
    m_domain = domain;
    m_username = username;
    // m_foldertype must be set before loading, because parseAddress and parseFolder copy it into
    // the parsed entries.
    m_foldertype = foldertype;
    String strListFile = "";

    strListFile=MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR;

    if (domain!=null){
    	strListFile+= domain + SysConts.FILE_SEPARATOR;
    }
    if (username!=null){
    	strListFile+= username + SysConts.FILE_SEPARATOR;
    }
    m_FilePath = strListFile;
    int k = m_FilePath.length();
    // Drops the last character, the separator appended just above, so m_FilePath names the
    // directory itself.
    m_FilePath = strListFile.substring(0,k-1);
    m_ShortFileName = "address.xml";
    
    strListFile += "address.xml";
    
    initfromfile(domain,username,strListFile);
  }

  /**
   * Linear search over the parsed map pairs; the first pair whose output name equals the column
   * title wins, and null means the column is not imported.
   */
  private String findFieldnameFromOutputname(ArrayList alMap,String outputname){
    FormatPair fp=null;
    for (int i = 0;i<alMap.size();i++){
      fp = (FormatPair)alMap.get(i);
      if (fp.m_OutputName.equals(outputname)) return fp.m_FieldName;
    }
    return null;
  }

  /**
   * Imports a comma- or semicolon-separated file with no title row: the field name at position i
   * in alField decides where column i goes. A null entry in alField skips that column. The first
   * iIgnoreLines lines are skipped, and a null alField makes the call do nothing.
   */
  public void initfromNormalfile(String domain,String username,String strListFile,ArrayList alField,int iIgnoreLines,String incharset){
    try {
      if (alField==null) return;
      RandomAccessFile raf = new RandomAccessFile(strListFile,"r");
      LongObj lo = new LongObj();
      byte[] bs = null;
      int iNum = 1;
      ArrayList alRecord = new ArrayList();
      String str1 = null,
             strFieldname = null;
      ByteBuffer bb = new ByteBuffer();
      byte[] temp_bs = new byte[1024];
      while((bs=ReadLineInput.ReadLine(raf,false,lo,bb,temp_bs))!=null) {
        if (iNum<=iIgnoreLines) {
          iNum++;
          continue;
        }
        String strTemp = new String(bs,incharset);
        // The split does not honour quotes, so a comma inside a quoted value splits that value
        // across two columns.
        String[] titles = strTemp.split("[,;]");
        alRecord.clear();
        for (int i = 0;i<titles.length;i++){
          str1 = titles[i];
          str1 = StringUtil.supertrim(str1,"\"");
          alRecord.add(str1);
        }
        Address addr = new Address();
        // The loop stops at the shorter of the field list and the row, so extra columns are
        // ignored and missing ones leave the Address defaults.
        for (int i = 0;i<alField.size() && i<alRecord.size();i++){
          strFieldname = (String) alField.get(i);
          if (strFieldname!=null){

            if (strFieldname.equals("name")) addr.Name = (String)alRecord.get(i);
            else if (strFieldname.equals("email")) addr.EmailAddress = (String)alRecord.get(i);
            else if (strFieldname.equals("firstname")) addr.First_name = (String)alRecord.get(i);
            else if (strFieldname.equals("lastname")) addr.Last_name = (String)alRecord.get(i);
            else if (strFieldname.equals("mobile")) addr.Mobile = (String)alRecord.get(i);
            else if (strFieldname.equals("telephone")) addr.Telephone = (String)alRecord.get(i);
            else if (strFieldname.equals("postalcode")) addr.Postalcode = (String)alRecord.get(i);
            else if (strFieldname.equals("state_province")) addr.State_province = (String)alRecord.get(i);
            else if (strFieldname.equals("country")) addr.Country = (String)alRecord.get(i);
            else if (strFieldname.equals("city")) addr.City = (String)alRecord.get(i);
            else if (strFieldname.equals("address")) addr.Address = (String)alRecord.get(i);
            else if (strFieldname.equals("employment")) addr.Employment = (String)alRecord.get(i);
            else if (strFieldname.equals("organization")) addr.Organization = (String)alRecord.get(i);
            else if (strFieldname.equals("department")) addr.Department = (String)alRecord.get(i);
          }
        }
        // When no name column filled Name, it is built from first and last name, e.g. "Li" and
        // "Wei" give "Li Wei".
        if (addr.Name.equals("")) addr.Name = addr.First_name + " " + addr.Last_name;
        // Imported entries go straight into the root list with no id and no parent folder set, and
        // nothing is saved here.
        alAddress.add(addr);
      }
      raf.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Like initfromNormalfile, but the first line supplies column titles, and strMap (see parseMap)
   * maps titles to fields. For example, with map "name|Name|email|Mail" and title row "Mail,Name",
   * column 0 becomes EmailAddress and column 1 becomes Name. Titles with no map entry are dropped.
   */
  public void initfromOutlookfile(String domain,String username,String strListFile,String strMap,String incharset){
    try {
      ArrayList alMap = parseMap(strMap);
      // parseMap returns null only when the split yields no parts, so an empty map ends the import
      // before the file is opened.
      if (alMap==null) return;
      RandomAccessFile raf = new RandomAccessFile(strListFile,"r");
      LongObj lo = new LongObj();
      byte[] bs = null;
      int iNum = 1;
      ArrayList alTitle = new ArrayList();
      ArrayList alRecord = new ArrayList();
      String str1 = null,
             strFieldname = null;
      ByteBuffer bb = new ByteBuffer();
      byte[] temp_bs = new byte[1024];
      while((bs=ReadLineInput.ReadLine(raf,false,lo,bb,temp_bs))!=null) {
        String strTemp = new String(bs,incharset);
        String[] titles = strTemp.split("[,;]");
        // the first line holds the column titles
        if (iNum==1){
          for (int i = 0;i<titles.length;i++){
            str1 = titles[i];
            str1 = StringUtil.supertrim(str1,"\"");
            alTitle.add(str1);
          }
          iNum++;
          continue;
        }
        alRecord.clear();
        for (int i = 0;i<titles.length;i++){
          str1 = titles[i];
          str1 = StringUtil.supertrim(str1,"\"");
          alRecord.add(str1);
        }
        Address addr = new Address();
        for (int i = 0;i<alTitle.size() && i<alRecord.size();i++){
          str1 = (String) alTitle.get(i);
          strFieldname = findFieldnameFromOutputname(alMap,str1);
          if (strFieldname!=null){

            if (strFieldname.equals("name")) addr.Name = (String)alRecord.get(i);
            else if (strFieldname.equals("email")) addr.EmailAddress = (String)alRecord.get(i);
            else if (strFieldname.equals("firstname")) addr.First_name = (String)alRecord.get(i);
            else if (strFieldname.equals("lastname")) addr.Last_name = (String)alRecord.get(i);
            else if (strFieldname.equals("mobile")) addr.Mobile = (String)alRecord.get(i);
            else if (strFieldname.equals("telephone")) addr.Telephone = (String)alRecord.get(i);
            else if (strFieldname.equals("postalcode")) addr.Postalcode = (String)alRecord.get(i);
            else if (strFieldname.equals("state_province")) addr.State_province = (String)alRecord.get(i);
            else if (strFieldname.equals("country")) addr.Country = (String)alRecord.get(i);
            else if (strFieldname.equals("city")) addr.City = (String)alRecord.get(i);
            else if (strFieldname.equals("address")) addr.Address = (String)alRecord.get(i);
            else if (strFieldname.equals("employment")) addr.Employment = (String)alRecord.get(i);
            else if (strFieldname.equals("organization")) addr.Organization = (String)alRecord.get(i);
            else if (strFieldname.equals("department")) addr.Department = (String)alRecord.get(i);
          }
        }
        if (addr.Name.equals("")) addr.Name = addr.First_name + " " + addr.Last_name;
        alAddress.add(addr);
      }
      raf.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces the in-memory book with the file's content: root addresses first, then the folder
   * tree, each list sorted after parsing. If Open returns a value above zero, the method returns
   * before clearing anything, so the lists keep what they held and m_File already points at the
   * new path.
   */
  public void initfromfile(String domain,String username,String strListFile) {
  	m_File=strListFile;
    ConfParam tempCF = new ConfParam();
    Param tempParam = null;
    if (tempCF.Open(strListFile)>0) return;
    Vector v = tempCF.GetParamVt("addresslist.address");
    Enumeration xenum = v.elements();
    alAddress.clear();
    while (xenum.hasMoreElements()){
      tempParam = (Param) xenum.nextElement();
      // Root-level addresses get this list as their parent folder; entries with an empty name are
      // not added.
      parseAddress(tempParam, alAddress, domain, username, this);
    }
    AddressNameComparator nameComparator = new AddressNameComparator();
    Collections.sort(alAddress,nameComparator);


    v = tempCF.GetParamVt("addresslist.folder");
    xenum = v.elements();
    AddressFolder addrfolder = null;
    alAddressFolder.clear();
    while (xenum.hasMoreElements()){
      tempParam = (Param) xenum.nextElement();
      addrfolder = parseFolder(tempParam,domain,username, this);
      // Top-level folders with an empty name are dropped, though any ids generated while parsing
      // them still trigger the save below.
      if (!addrfolder.m_FolderName.equals("")) {
      	alAddressFolder.add(addrfolder);
      }
    }
    AddressFolderComparator folderComparator = new AddressFolderComparator();
    Collections.sort(alAddressFolder,folderComparator);
    // ids were generated for entries that had none, so write them back
    if (m_needUpdate) save();
  }
  /**
   * Builds one folder and recurses into nested "folder" elements, filling each folder's own
   * address and subfolder lists. A missing or empty id attribute gets a fresh id from createId and
   * marks the book for saving.
   */
  private AddressFolder parseFolder(Param curParam,String domain,String username, AddressFolder parentaf){
    int iSize = curParam.alSubParam.size();
    AddressFolder addrfolder = new AddressFolder();
    addrfolder.m_parentFolder = parentaf;
    addrfolder.m_FolderName = (String) curParam.Attributes.get("name");

    addrfolder.m_id = (String) curParam.Attributes.get("id");
    if (addrfolder.m_id==null) { m_needUpdate = true; addrfolder.m_id = "";}
    if (addrfolder.m_id.equals("")) {
      m_needUpdate = true;
      addrfolder.m_id = createId();
    }
    Param subParam = null;
    for (int k = 0;k<iSize;k++){
      subParam = (Param)curParam.alSubParam.get(k);
      if (subParam.ElementName.equals("folder")) {
        AddressFolder subFolder = parseFolder(subParam,domain,username, addrfolder);
        // Subfolders inherit this book's folder type.
        subFolder.m_foldertype=m_foldertype;
        if (subFolder!=null) addrfolder.alAddressFolder.add(subFolder);
      }
      else if (subParam.ElementName.equals("address")){
        parseAddress(subParam,addrfolder.alAddress,domain,username, addrfolder);
      }
    }
    return addrfolder;
  }
  /**
   * Copies each known child element of one address element into a new Address and appends it to
   * al. Unknown elements are ignored, and when an element repeats, the last value wins. Domain,
   * user and folder type come from the book, not from the file.
   */
  private void parseAddress(Param tempParam, ArrayList al, String domain, String username, AddressFolder parentaf){
    Address addr = null;
    Param subParam = null;
    int iSize = 0;
    addr = new Address();
    addr.m_parentFolder = parentaf;
    iSize = tempParam.alSubParam.size();
    for (int k = 0;k<iSize;k++){
      subParam = (Param)tempParam.alSubParam.get(k);
      if (subParam.ElementName.equals("name")) addr.Name = subParam.ParamValue;
      else if (subParam.ElementName.equals("email")) addr.EmailAddress = subParam.ParamValue;
      else if (subParam.ElementName.equals("first_name")) addr.First_name = subParam.ParamValue;
      else if (subParam.ElementName.equals("last_name")) addr.Last_name = subParam.ParamValue;
      else if (subParam.ElementName.equals("organization")) addr.Organization = subParam.ParamValue;
      else if (subParam.ElementName.equals("department")) addr.Department = subParam.ParamValue;
      else if (subParam.ElementName.equals("address")) addr.Address = subParam.ParamValue;
      else if (subParam.ElementName.equals("city")) addr.City = subParam.ParamValue;
      else if (subParam.ElementName.equals("postalcode")) addr.Postalcode= subParam.ParamValue;
      else if (subParam.ElementName.equals("telephone")) addr.Telephone= subParam.ParamValue;
      else if (subParam.ElementName.equals("mobile")) addr.Mobile = subParam.ParamValue;
      else if (subParam.ElementName.equals("state_province")) addr.State_province = subParam.ParamValue;
      else if (subParam.ElementName.equals("country")) addr.Country = subParam.ParamValue;
      else if (subParam.ElementName.equals("employment")) addr.Employment = subParam.ParamValue;
      else if (subParam.ElementName.equals("id")) addr.m_id = subParam.ParamValue;
    }
    if (addr.m_id==null) addr.m_id = "";
    // An absent or empty id is replaced with a generated one, and the book is flagged so the id is
    // written back.
    if (addr.m_id.equals("")) {
      addr.m_id = createId();
      m_needUpdate = true;
    }
    addr.domain = domain;
    addr.username = username;
    addr.m_foldertype = m_foldertype;
    // The address is added only if it has a non-empty name, even if an id was generated for it
    // above.
    if (!addr.Name.equals("")) al.add(addr);
  }

  /**
   * The loop body runs once: both the success path and the catch end with break, and an exception
   * is only printed. bBK makes sure the backup is taken once, before the temporary file is
   * written.
   */
  public void save(){
    boolean bBK = false;
    // The old file is copied to .bk, the new content is written to .tmp and moved over the file,
    // so the old book stays whole until the new one is; a failed step ends the save.
    while(true){
      try {
        File f = new File(m_File);
        if (!bBK){
          String backupfile = m_File+".bk";
          File fbk = new File(backupfile);
          // Any earlier backup is replaced; when the book file does not exist yet, no backup is
          // made.
          if (fbk.exists()) fbk.delete();
          if (f.exists()) Files.copy(f.toPath(), fbk.toPath());
          bBK = true;
        }
        f = new File(m_File+".tmp");
        if (f.exists()) f.delete();
        f.createNewFile();
        // For the public book (no domain or user), the cache entry's time is set one hour ahead
        // while the file is rewritten. After the move it is set back to the file's actual
        // modification time.
        if (m_domain==null && m_username==null) {
          CachePool.m_cmPublicAddrBook.setLastTime(m_File,System.currentTimeMillis()+60*60*1000);
        }
        RandomAccessFile raf = new RandomAccessFile(f,"rw");
        String strContent = getXML().toString();
        // Bytes are encoded in SysConts.New_FileCharSet, the same charset that getXML names in the
        // header, so the declaration matches the content.
        raf.write(strContent.getBytes(SysConts.New_FileCharSet));
        raf.close();
        Files.move(f.toPath(), new File(m_File).toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (m_domain==null && m_username==null) {
          File file = new File(m_File);
          CachePool.m_cmPublicAddrBook.setLastTime(m_File,file.lastModified());
        }
        break;
      } catch (Exception e) {
        e.printStackTrace();
        break;
      }
    }
  }
  /**
   * Assembles the whole document: XML header, the root addresses from getAddressXML, then each
   * top-level folder's XML, which covers its own subtree, in list order.
   */
  private StringBuffer getXML(){
    StringBuffer sbContent = new StringBuffer();
    sbContent.append("<?xml encoding=\""+SysConts.New_FileCharSet+"\"?>\r\n");
    sbContent.append("<addresslist>\r\n");
    sbContent.append(getAddressXML());

    AddressFolder addrfolder = null;

    int iSize = alAddressFolder.size();
    for (int k = 0;k<iSize;k++){
    	addrfolder = (AddressFolder)alAddressFolder.get(k);
    	sbContent.append(addrfolder.getFolderXML());
    }
    sbContent.append("</addresslist>");
    return sbContent;
  }


  /**
   * Removes addresses by display name from one folder's list, or from the root list when
   * foldername is null or matches no folder. Names that match nothing are skipped, and nothing is
   * saved.
   */
  public void delete(String[] strAddrs,String foldername) {
    if (strAddrs==null) return;
    String strTemp = "";
    Address addr = null;
    ArrayList al = null;
    if (foldername==null) al = alAddress;
    else{
      AddressFolder af = findAddressFolder(foldername);
      if (af==null) al = alAddress;
      else al = af.alAddress;
    }
    for (int i = 0;i<strAddrs.length;i++){
      strTemp = strAddrs[i];
      addr = findAddress(al,strTemp);
      if (strTemp!=null) al.remove(addr);
    }
  }

  /**
   * Exact, case-sensitive match on display name; with duplicate names, the first in list order is
   * returned.
   */
  private Address findAddress(ArrayList al, String name){
    int iSize = al.size();
    Address addr=null;
    for (int k = 0;k<iSize;k++){
      addr = (Address)al.get(k);
      if (addr.Name.equals(name)) return addr;
    }
    return null;
  }

  /**
   * Looks only in the addresses held directly by the named folder, not in its subfolders.
   */
  public Address findAddress(String addrname,String foldername){
    AddressFolder af = findAddressFolder(foldername);
    if (af==null) return null;
    Address addr=null;
    int iSize = af.alAddress.size();
    for (int k = 0;k<iSize;k++){
      addr = (Address)af.alAddress.get(k);
      if (addr.Name.equals(addrname)) return addr;
    }
    return null;
  }
  /**
   * Splits a full path at its last "/": "/work/Bob" searches folder "/work" for the name "Bob". A
   * string without "/" makes substring(0,-1) throw, so the result is null.
   */
  public Address findAddress(String addrname){
    Address addr = null;
    if (addrname==null) return null;
    if (addrname.equals("")) return null;
    int i = addrname.lastIndexOf("/");
    String path=null, realname=null;
    try {
      path = addrname.substring(0,i);
      realname = addrname.substring(i+1);
    } catch (Exception e) {return null;}
    AddressFolder af = findAddressFolder(path);
    if (af==null) return null;
    int iSize = af.alAddress.size();
    for (int k = 0;k<iSize;k++){
      addr = (Address)af.alAddress.get(k);
      if (addr.Name.equals(realname)) return addr;
    }
    return null;
  }
  /**
   * Finds the folder by name path and, on a match, removes it from this book's folder list and
   * clears the HTML caches; nothing is saved.
   */
  public void delAddressFolder(String foldername){
    AddressFolder af = findAddressFolder(foldername);
    if (af!=null) {
      alAddressFolder.remove(af);
      m_CacheShowHtml_0 = null;
      m_CacheShowHtml_1 = null;
    }
  }

  /**
   * Same as the name search above, but it compares m_id, so it finds the single entry with a
   * generated id.
   */
  private Address findAddress_id(ArrayList al, String name){
    int iSize = al.size();
    Address addr=null;
    for (int k = 0;k<iSize;k++){
      addr = (Address)al.get(k);
      if (addr.m_id.equals(name)) return addr;
    }
    return null;
  }

  public Address findAddress_id(String addrname,String foldername){
    AddressFolder af = findAddressFolder(foldername);
    if (af==null) return null;
    Address addr=null;
    int iSize = af.alAddress.size();
    for (int k = 0;k<iSize;k++){
      addr = (Address)af.alAddress.get(k);
      if (addr.m_id.equals(addrname)) return addr;
    }
    return null;
  }
  /**
   * Finds the folder by id path, then the address by display name.
   */
  public Address findAddress_idname(String addrname,String foldername){
    AddressFolder af = findAddressFolder_id(foldername);
    if (af==null) return null;
    Address addr=null;
    int iSize = af.alAddress.size();
    for (int k = 0;k<iSize;k++){
      addr = (Address)af.alAddress.get(k);
      if (addr.Name.equals(addrname)) return addr;
    }
    return null;
  }

  /**
   * Both folder and address are matched by id; a null or empty address id returns null before any
   * folder lookup.
   */
  public Address findAddress_idid(String addrid,String foldername){
    if (addrid==null) return null;
    if (addrid.equals("")) return null;
    AddressFolder af = findAddressFolder_id(foldername);
    if (af==null) return null;
    Address addr=null;
    int iSize = af.alAddress.size();
    for (int k = 0;k<iSize;k++){
      addr = (Address)af.alAddress.get(k);
      if (addr.m_id.equals(addrid)) return addr;
    }
    return null;
  }
  /**
   * The id form of findAddress(String): "folderIdPath/addrId" is split at the last "/", and a
   * value with no "/" returns null.
   */
  public Address findAddress_id(String addrname){
    Address addr = null;
    if (addrname==null) return null;
    if (addrname.equals("")) return null;
    int i = addrname.lastIndexOf("/");
    String path=null, realname=null;
    try {
      path = addrname.substring(0,i);
      realname = addrname.substring(i+1);
    } catch (Exception e) {return null;}
    AddressFolder af = findAddressFolder_id(path);
    if (af==null) return null;
    int iSize = af.alAddress.size();
    for (int k = 0;k<iSize;k++){
      addr = (Address)af.alAddress.get(k);
      if (addr.m_id.equals(realname)) return addr;
    }
    return null;
  }

  /**
   * Deletes a folder by id path and saves whether or not one was found; the result is always 0.
   */
  public int delAddressFolder_id(String foldername){
    AddressFolder af = findAddressFolder_id(foldername);
    if (af!=null){
    	// the root folder is emptied instead of removed
    	if (af.m_parentFolder==null) {
    		af.alAddress.clear();
    		af.alAddressFolder.clear();

    	} else af.m_parentFolder.alAddressFolder.remove(af);
    	m_CacheShowHtml_0 = null;
    	m_CacheShowHtml_1 = null;
    }
    save();
    return 0;
  }
  /**
   * Removes the address from the folder that holds it, found by its parent link; nothing is saved,
   * and the result is always 0 even when no address matches.
   */
  public int delAddress_id(String addressid){
    Address addr = findAddress_id(addressid);
    if (addr!=null && addr.m_parentFolder!=null){
    	addr.m_parentFolder.alAddress.remove(addr);
    }
    return 0;
  }

  /**
   * Returns 0 on success (folder added and book saved). It returns 2 for an empty name, 1 when the
   * parent is missing or already has a subfolder with that name, and 4 when the parent holds an
   * address with that name.
   */
  public int addAddressFolder(String folderPath,String name){
    if (name==null || name.equals("")) return 2;
    AddressFolder fparent = findAddressFolder_id(folderPath);
    if (fparent==null) return 1;
    AddressFolder af = fparent.findCurAddressFolder(name);
    if (af!=null) return 1;
    Address addr = fparent.findCurAddress(name);
    if (addr!=null) return 4;
    m_CacheShowHtml_0 = null;
    m_CacheShowHtml_1 = null;
    af = new AddressFolder();
    // A fresh id is assigned at once, so the folder can be found by id before the next load.
    af.m_id = createId();
    af.m_FolderName = name;
    af.m_parentFolder = fparent;
    fparent.alAddressFolder.add(af);
    save();
    return 0;
  }
  /**
   * Sets the parent link before adding, because delAddress_id removes addresses through that link.
   * Nothing is saved here.
   */
  public void addAddress_id(Address addr,String foldername){
    AddressFolder af = findAddressFolder_id(foldername);
    if (af==null) {
      addr.m_parentFolder = this;
      alAddress.add(addr);
    }
    else{
      addr.m_parentFolder = af;
      af.alAddress.add(addr);
    }
  }

  // strMap alternates field names and output names: "field|output|field|output..."
  public static ArrayList parseMap(String strMap){
    // Splits on "|" and takes parts two at a time, so "name|Name|email|Mail" gives the pairs
    // (name, Name) and (email, Mail). An odd number of parts makes the last read go past the array
    // and throw.
    FormatPair fp = null;
    String fps[] = null;
    ArrayList alFormat = new ArrayList();
    fps = strMap.split("\\|");
    if (fps==null) return null;
    if (fps.length==0) return null;
    int i = 0;
    while (i<fps.length){
      fp = new FormatPair();
      fp.m_FieldName = fps[i]; i++;
      fp.m_OutputName = fps[i]; i++;
      alFormat.add(fp);
    }
    return alFormat;
  }

  /**
   * Writes a delimited file in the given charset: a title row with one quoted cell per mapped
   * known field, followed by the rows from outputOutlookFolder. An existing file at outputfile is
   * deleted and replaced.
   */
  public void outputOutlook(String outputfile,String charset,String strMap){
    if (strMap==null) return;
    if (outputfile==null) return;
    FormatPair fp = null;
    ArrayList alFormat = parseMap(strMap);
    StringBuffer sbContent = new StringBuffer();
    for (int i=0;i<alFormat.size();i++){
      fp = (FormatPair)alFormat.get(i);

      // Only the fourteen field names listed here produce a title; a pair with any other field
      // name is left out of the header.
      if (fp.m_FieldName.equals("name")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("email")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("firstname")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("lastname")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("mobile")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("telephone")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("postalcode")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("state_province")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("country")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("city")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("address")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("employment")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("organization")) sbContent.append(",\"" + fp.m_OutputName + "\"");
      else if (fp.m_FieldName.equals("department")) sbContent.append(",\"" + fp.m_OutputName + "\"");
    }
    String strRet = sbContent.toString();
    // Each cell was written with a leading comma, e.g. ,"Name","Mail", so the string is passed
    // through StringUtil.supertrim with a comma before the rows are appended.
    strRet = StringUtil.supertrim(strRet,",");
    sbContent.setLength(0);
    sbContent.append(strRet);
    sbContent.append(outputOutlookFolder(alFormat));
    try {
      File f = new File(outputfile);
      if (f.exists()) f.delete();
      f.createNewFile();
      RandomAccessFile raf = new RandomAccessFile(f,"rw");
      String strContent = sbContent.toString();
      raf.write(strContent.getBytes(charset));
      raf.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
