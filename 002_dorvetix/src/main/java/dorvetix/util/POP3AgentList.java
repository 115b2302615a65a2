/*
 * Keeps the list of POP3 accounts loaded from an XML config file, sorted after loading, and writes
 * it back. Passwords go through Password.decode on load and Password.encode on save. init records
 * the file name used by save and by the cleanup of per-account UID files that runs after each
 * successful write. find matches ids ignoring case, while del matches them exactly.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class POP3AgentList
{
 public String POP3AgentFileName = "";
 public ArrayList alPOP3Agent = new ArrayList();
 public POP3AgentList()
 {
 }
 
 public void init(String filename)
 {
  POP3AgentFileName = new String(filename);
  ConfParam tempCF = new ConfParam();
  if(tempCF.Open(filename) > 0)
   return ;

  // Child elements of each "account" are copied into a new POP3Agent; entries are appended without
  // clearing alPOP3Agent.
  Vector vParam = tempCF.GetParamVt("pop3agent.account");
  Enumeration enumParam = vParam.elements();
  Param tempParam = null;
  POP3Agent tempAgent = null;
  String strTemp = "";
  Param subParam = null;
  while(enumParam.hasMoreElements())
  {
   tempParam = (Param)enumParam.nextElement();
   tempAgent = new POP3Agent();
   int iSize = tempParam.alSubParam.size();
   for(int k=0;k<iSize;k++){
    subParam = (Param)tempParam.alSubParam.get(k);	
    // The empty {} after each null check gives that inner if its own else, so the next else if
    // attaches to the element-name test.
    if(subParam.ElementName.equals("id"))
     if(subParam.ParamValue==null){}
     else
      tempAgent.id = new String(subParam.ParamValue);
    else if(subParam.ElementName.equals("server"))
     if(subParam.ParamValue==null){}
     else
      tempAgent.server = new String(subParam.ParamValue);
    else if(subParam.ElementName.equals("username"))
     if(subParam.ParamValue==null){}
     else
      tempAgent.username = new String(subParam.ParamValue);	
    else if(subParam.ElementName.equals("password"))
     if(subParam.ParamValue==null){}
     else
     {
      tempAgent.password = new String(subParam.ParamValue);
      tempAgent.password = Password.decode(tempAgent.password);
     }	
    else if(subParam.ElementName.equals("removemessage"))
    {
     strTemp = subParam.ParamValue;
     if(strTemp==null){}
     else
     {
      // Only "false" in any letter case turns removemessage off; any other non-null value turns it
      // on.
      if(strTemp.toLowerCase().equals("false"))
       tempAgent.removemessage = false;
      else
       tempAgent.removemessage = true;
     }
    }
    else if(subParam.ElementName.equals("port"))
    {
     strTemp = subParam.ParamValue;
     try{
      // A missing or non-numeric port falls back to 110.
      tempAgent.port = Integer.parseInt(strTemp);	
     }
     catch(Exception e)
     {
      tempAgent.port =110;
     }
    }
    else if(subParam.ElementName.equals("moveto"))
     if(subParam.ParamValue==null){}
     else
      tempAgent.moveto = new String(subParam.ParamValue);
   }
   alPOP3Agent.add(tempAgent);
  }
  POP3AgentComparator comparator = new POP3AgentComparator();
  Collections.sort(alPOP3Agent, comparator);
 }
 
 public POP3Agent find(String id)
 {
  int iSize = alPOP3Agent.size();
  POP3Agent tempAgent = null;
  for(int k=0;k<iSize;k++){
   tempAgent = (POP3Agent)alPOP3Agent.get(k);
   if(tempAgent.id.equalsIgnoreCase(id))
   	return tempAgent;
  }	 
  return null;
 }
 
 public void del(String id)
 {
  if(id==null)
   return;
  if(id.trim().equals(""))
   return;
  POP3Agent agent;
  for(int i=0; i<alPOP3Agent.size(); i++)
  {
   agent = (POP3Agent)alPOP3Agent.get(i);
   if(agent.id.equals(id))
   {
    alPOP3Agent.remove(i);
    return;
   }
  }
 }
  
 /**
  * Deletes every regular file in the account file's directory whose name contains ".lastpop3.uid",
  * except those uidfileInAction matches to a current account. getParentFile is null for a bare
  * file name, and the resulting exception is caught in save.
  */
 private void freshUidFile(){
  File file = new File(POP3AgentFileName);
  File pathfile = file.getParentFile();
  File fl[] = pathfile.listFiles();
  String filename = "";
  for(int i=0; i<fl.length; i++)
  {
   if(fl[i].isFile())
   {
    filename = fl[i].getName();
    if(filename.lastIndexOf(".lastpop3.uid")!=-1)
    	{
     if(uidfileInAction(filename))
     {
     }
     else
      fl[i].delete();	
    }
   }
  }
 }
 
 private boolean uidfileInAction(String filename){
  POP3Agent tempAgent = null;
  int iSize = alPOP3Agent.size();
  String strTempName = "";
  for(int k=0;k<iSize;k++)
   {
   tempAgent = (POP3Agent)alPOP3Agent.get(k);
   strTempName = new StringBuffer(String.valueOf(tempAgent.username)).append("@").append(tempAgent.server).append(".lastpop3.uid").toString();
   if(strTempName.equals(filename))
   	return true;	
  }
  return false;
 } 

 public void save()
 {
  try
  {
   File f = new File(POP3AgentFileName);
   // Deleting and recreating the file keeps shorter new content from leaving old bytes behind.
   f.delete();
   f.createNewFile();
   RandomAccessFile raf = new RandomAccessFile(POP3AgentFileName, "rw");
   StringBuffer sbContent = new StringBuffer();
   sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
 
   sbContent.append("<pop3agent>\r\n");
   
   POP3Agent tempAgent = null;
   int iSize = alPOP3Agent.size();
   for(int k=0;k<iSize;k++)
   {
    tempAgent = (POP3Agent)alPOP3Agent.get(k);
    sbContent.append("   <account>\r\n");
    sbContent.append(new StringBuffer("       <id>").append(xmlText(tempAgent.id)).append("</id>\r\n").toString());
    sbContent.append(new StringBuffer("       <server>").append(xmlText(tempAgent.server)).append("</server>\r\n").toString());
    sbContent.append(new StringBuffer("       <username>").append(xmlText(tempAgent.username)).append("</username>\r\n").toString());
    // The password is re-encoded with Password.encode to match the decode in init; the port is
    // always written as a number.
    sbContent.append(new StringBuffer("       <password>").append(xmlText(Password.encode(tempAgent.password))).append("</password>\r\n").toString());
    sbContent.append(new StringBuffer("       <port>").append(String.valueOf(tempAgent.port)).append("</port>\r\n").toString());
    sbContent.append(new StringBuffer("       <moveto>").append(xmlText(tempAgent.moveto)).append("</moveto>\r\n").toString());
    if(tempAgent.removemessage)
     sbContent.append("       <removemessage>true</removemessage>\r\n");
    else
     sbContent.append("       <removemessage>false</removemessage>\r\n");
    sbContent.append("   </account>\r\n");
   }
   sbContent.append("</pop3agent>");
   raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
   raf.close();

   	//delete the pop3 uid file
   	//when uid_file not be used.
   freshUidFile();
  }
  catch(Exception e)
  {
   // Errors are printed and not rethrown, so callers cannot tell whether the save happened.
   e.printStackTrace();
  }
 }

 private static String xmlText(String s)
 {
  String v = String.valueOf(s);
  StringBuffer sb = new StringBuffer(v.length());
  for(int i=0; i<v.length(); i++)
  {
   char c = v.charAt(i);
   if(c == '&') sb.append("&amp;");
   else if(c == '<') sb.append("&lt;");
   else if(c == '>') sb.append("&gt;");
   else sb.append(c);
  }
  return sb.toString();
 }
}
