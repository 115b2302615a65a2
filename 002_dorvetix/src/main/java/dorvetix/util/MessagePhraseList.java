/*
 * Loads message phrases (id, topic, content) from an XML config file into a sorted list, lets
 * callers find and delete entries, and writes the whole list back to the same file. init has to
 * run first because it records the file name that save writes to. find and del change only the
 * in-memory list until save is called.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class MessagePhraseList
{
 public String MessagePhraseFileName = "";
 public ArrayList alMessagePhrase = new ArrayList();

 public MessagePhraseList()
 {
 }
 
 public void init(String filename)
 {
  MessagePhraseFileName = new String(filename);
  ConfParam tempCF = new ConfParam();
  // A result above zero from Open is treated as failure and leaves the list as it was.
  if(tempCF.Open(filename) > 0)
   return ;

  Vector vParam = tempCF.GetParamVt("messagephrase.phrase");
  Enumeration enumParam = vParam.elements();
  Param tempParam = null;
  MessagePhrase tempMP = null;
  Param subParam = null;
  // Each "phrase" element becomes one MessagePhrase; child elements other than id, topic and
  // content are ignored, and a null value leaves that field at its default. Entries are appended
  // without clearing alMessagePhrase first.
  while(enumParam.hasMoreElements())
  {
   tempParam = (Param)enumParam.nextElement();
   tempMP = new MessagePhrase();
   int iSize = tempParam.alSubParam.size();
   for(int k=0;k<iSize;k++){
    subParam = (Param)tempParam.alSubParam.get(k);	
    if(subParam.ElementName.equals("id"))
    {
     if(subParam.ParamValue != null)
      tempMP.id = new String(subParam.ParamValue);
    }
    else if(subParam.ElementName.equals("topic"))
    {
     if(subParam.ParamValue != null)
      tempMP.topic = new String(subParam.ParamValue);
    }
    else if(subParam.ElementName.equals("content"))
    {
     if(subParam.ParamValue != null)
      tempMP.content = new String(subParam.ParamValue);
    }
   }	    
   alMessagePhrase.add(tempMP);
  }
  MessagePhraseComparator comparator = new MessagePhraseComparator();
  Collections.sort(alMessagePhrase, comparator);
 }
 
 public MessagePhrase find(String id)
 {
  int iSize = alMessagePhrase.size();
  MessagePhrase tempMP = null;
  for(int k=0;k<iSize;k++){
   tempMP = (MessagePhrase)alMessagePhrase.get(k);
   // The stored id is lowercased before comparing but the argument is not, so only a lowercase
   // argument can match; the first match wins.
   if(tempMP.id.toLowerCase().equals(id))
   	return tempMP;
  }	 
  return null;
 }

 public void del(String id)
 {
  if(id==null)
   return;
  if(id.trim().equals(""))
   return;
  MessagePhrase mp;
  for(int i=0; i<alMessagePhrase.size(); i++)
  {
   mp = (MessagePhrase)alMessagePhrase.get(i);
   // Unlike find, del compares ids exactly and removes only the first matching entry.
   if(mp.id.equals(id))
   {
    alMessagePhrase.remove(i);
    return;
   }
  }
 }
  
 public void save()
 {
  try
  {
   File f = new File(MessagePhraseFileName);
   // Deleting and recreating the file keeps shorter new content from leaving old bytes behind; the
   // XML header and the written bytes both use SysConts.New_FileCharSet.
   f.delete();
   f.createNewFile();
   RandomAccessFile raf = new RandomAccessFile(MessagePhraseFileName, "rw");
   StringBuffer sbContent = new StringBuffer();
   sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
   sbContent.append("<messagephrase>\r\n");
   
   MessagePhrase tempMP = null;
   int iSize = alMessagePhrase.size();
   for(int k=0;k<iSize;k++)
   {
    tempMP = (MessagePhrase)alMessagePhrase.get(k);
    sbContent.append("   <phrase>\r\n");
    sbContent.append(new StringBuffer("       <id>").append(xmlText(tempMP.id)).append("</id>\r\n").toString());
    sbContent.append(new StringBuffer("       <topic>").append(xmlText(tempMP.topic)).append("</topic>\r\n").toString());
    sbContent.append(new StringBuffer("       <content>").append(xmlText(tempMP.content)).append("</content>\r\n").toString());
    sbContent.append("   </phrase>\r\n");
   }
   sbContent.append("</messagephrase>");
   raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
   raf.close();
  }
  catch(Exception e)
  {
   e.printStackTrace();
  }
 }

 private static String xmlText(String s)
 {
  // Escapes &, < and > for element text; quotes are left as they are.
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
