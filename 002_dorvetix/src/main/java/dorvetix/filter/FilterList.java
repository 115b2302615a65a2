/*
 * Loads every filter from one XML file into an ordered list, lets callers look filters up by name
 * or id or swap a filter with another position, and writes the whole list back to the same file.
 * init must run first, since it records the path that save later writes to. save renumbers
 * filterindex from list position, so an order changed by moveId is what the next init reads back.
 * The list holds Filter objects as raw entries and is shared by all methods without any locking.
 */
package dorvetix.filter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public
class FilterList
{

    //过滤器XML文件名. 所有过滤器都保存在同一个XML文件中.
    public String      FilterFileName="";

    //过滤器列表
    public ArrayList   alFilter=new ArrayList();

    public FilterList()
    {
        super();
    }

    //读取过滤器xml文件.
    public void init(String filename)
    {
        // The path is kept before the file is opened, so a later save still writes to this path
        // even when reading fails.
        FilterFileName=new String(filename);

        //读取xml文件filename并载入到tempCF中.
        ConfParam   tempCF=new ConfParam();
        // A result of 1 from Open ends the load early and leaves alFilter as it was.
        if(tempCF.Open(filename)==1) return;

        Vector      vParam=null;
        Enumeration enumParam=null;
        Param       tempParam=null;
        Filter      tempFilter=null;
        String      strTemp="";
        Param       subParam=null;
        Param       subsubParam=null;
        Action      tempAction=null;
        Cond        tempCond=null;

        //获得<filterlist.filter>为名的Param.
        vParam=tempCF.GetParamVt("filterlist.filter");
        enumParam=vParam.elements();
        while(enumParam.hasMoreElements())
        {
            tempParam=(Param)enumParam.nextElement();

            tempFilter=new Filter();
            tempFilter.bEnable=true;

            //读取过滤器的序号、名、ID号等属性.
            strTemp=tempParam.getAttribte("filterindex");
            // Any value parseInt rejects, such as "x" or null, lands in the catch, while "7" gives
            // 7.
            try
            { tempFilter.FilterIndex =Integer.parseInt(strTemp); }
            catch(Exception e)
            { tempFilter.FilterIndex=1000; } //如不具备数字格式则按1000排.

            strTemp=tempParam.getAttribte("name");
            if(strTemp!=null) tempFilter.Name=new String(strTemp);

            strTemp=tempParam.getAttribte("filterid");
            if(strTemp!=null) tempFilter.Id=new String(strTemp);

            //是否继续下一个过滤器.
            strTemp=tempParam.getAttribte("continue");
            // Only the text false, in any letter case, turns the flag off; any other value, such
            // as "no", keeps it on, and a null value leaves the default true.
            if(strTemp!=null)
            {
                if(strTemp.toLowerCase().equals("false"))
                    tempFilter.bContinue=false;
                else
                    tempFilter.bContinue=true;
            }

            //是否应用该过滤器.
            strTemp=tempParam.getAttribte("enable");
            if(strTemp!=null)
            {
                if(strTemp.toLowerCase().equals("false"))
                    tempFilter.bEnable=false;
                else
                    tempFilter.bEnable=true;
            }

            //修改时间.
            strTemp=tempParam.getAttribte("modifytime");
            // The value is epoch milliseconds as save writes them; any value Long.valueOf rejects,
            // null included, falls back to the current time.
            try
            { tempFilter.ModifyTime=new Date(Long.valueOf(strTemp).longValue()); }
            catch(Exception e)
            { tempFilter.ModifyTime=new Date(); }

            //对每个过滤器获得其过滤条件、动作等.
            int iSize=tempParam.alSubParam.size();
            for(int k=0;k<iSize;k++)
            {
                subParam=(Param)tempParam.alSubParam.get(k);
                // Child elements other than action and cond are skipped.
                if(subParam.ElementName.equals("action"))
                {
                    //获得动作.
                    if(subParam.alSubParam.size()>0)
                    {
                        subsubParam=(Param)subParam.alSubParam.get(0);
                        tempAction=new Action();
                        tempAction.ActionName=new String(subsubParam.ElementName);
                        tempAction.ActionContent=new String(subsubParam.ParamValue);
                        tempFilter.alAction.add(tempAction);
                    }
                }
                else
                if(subParam.ElementName.equals("cond"))
                {
                    //对每个过滤器，获得其过滤条件.
                    tempCond=new Cond();
                    strTemp=subParam.getAttribte("type");
                    if(strTemp!=null)
                    {
                        tempCond.CondType=new String(strTemp);
                    }

                    if(subParam.alSubParam.size()>0)
                    {
                        subsubParam=(Param)subParam.alSubParam.get(0);
                        tempCond.CondCond  =new String(subsubParam.ElementName);
                        tempCond.CondContent=new String(subsubParam.ParamValue);
                    }
                    tempFilter.alCond.add(tempCond);
                }
            }

            //一个过滤器过滤条件和动作获取完毕后，将其增加到alFilter，并继续处理下一个过滤器.
            alFilter.add(tempFilter);
        }

        //根据过滤器的序号排序.
        FilterComparator    ftc=new FilterComparator();
        Collections.sort(alFilter,ftc);
    }

    //根据名称获得过滤器.
    public Filter find(String FilterName)
    {
        int     iSize=alFilter.size();
        Filter  tempFilter=null;

        for(int k=0;k<iSize;k++)
        {
            tempFilter=(Filter)(alFilter.get(k));
            // Only Name is lowercased, so a match needs FilterName already in lower case: a filter
            // named MyRule is found by "myrule" but not by "MyRule". A null FilterName finds
            // nothing.
            if((tempFilter.Name.toLowerCase()).equals(FilterName)) return tempFilter;
        }
        return null;
    }

    //根据过滤器标识（ID）获得过滤器.
    public Filter findId(String FilterId)
    {
        int     iSize=alFilter.size();
        Filter  tempFilter=null;

        for(int k=0;k<iSize;k++)
        {
            tempFilter=(Filter)(alFilter.get(k));
            // Exact, case-sensitive match on Id; the first matching filter wins, and a null
            // FilterId finds nothing.
            if((tempFilter.Id).equals(FilterId)) return tempFilter;
        }
        return null;
    }

    //重写过滤器xml文件.
    public void save() throws IOException
    {
        //保存文件过程：先清空文件→构造字串→写入文件.
        try
        {
            // The new content goes to a file beside the old one and is then moved over it, so the
            // old filters stay whole until the new content is; a failure reaches the caller.
            File    f=new File(FilterFileName+".tmp");
            // Removes a temp file left by an earlier failed save, so writing starts from an empty
            // file.
            f.delete();
            f.createNewFile();

            RandomAccessFile    raf=new RandomAccessFile(f,"rw");

            //xml header
            StringBuffer        sbContent=new StringBuffer();
            // The declared encoding is the same charset used below to turn the text into bytes, so
            // the header and the bytes agree.
            sbContent.append("<?xml encoding=\""+SysConts.New_FileCharSet+"\"?>"+"\r\n");

            sbContent.append("<filterlist>"+"\r\n");
            Filter  tempFilter=null;
            int     iSize=alFilter.size();

            //filterlist & filter info.
            for(int k=0;k<iSize;k++)
            {
                tempFilter=(Filter)(alFilter.get(k));

                // filterindex is written as the list position k, not FilterIndex, so saved filters
                // are renumbered in current list order: three filters read with indexes 5, 9 and
                // 1000 are saved as 0, 1 and 2.
                sbContent.append("   <filter name=\""+escapeXml(tempFilter.Name)
                                 +"\""+"  filterindex=\""+String.valueOf(k)
                                 +"\""+" continue=\""+Util.getStr4Bool(tempFilter.bContinue)
                                 +"\""+" enable=\""+Util.getStr4Bool(tempFilter.bEnable)
                                 +"\""+" filterid=\""+escapeXml(tempFilter.Id)
                                 +"\""+" modifytime=\""+String.valueOf((tempFilter.ModifyTime).getTime())
                                 +"\""+" >"+"\r\n");

                int     mSize=tempFilter.alCond.size();

                //filter cond.
                for(int m=0;m<mSize;m++)
                {
                    Cond    tempCond=(Cond)(tempFilter.alCond.get(m));
                    sbContent.append("       <cond type=\""+escapeXml(tempCond.CondType)+"\""+">"+"\r\n");
                    // With no comparison element the cond is written empty, and init reads that
                    // back as an empty CondCond and CondContent.
                    if(!tempCond.CondCond.equals(""))
                    {
                        // CondCond is used as an element name and is written as it stands; only
                        // the content goes through escapeXml.
                        sbContent.append("          <"+tempCond.CondCond+">"+escapeXml(tempCond.CondContent)
                                +"</"+tempCond.CondCond+">"+"\r\n");
                    }
                    sbContent.append("       </cond>"+"\r\n");
                }

                //filter action.
                mSize=tempFilter.alAction.size();
                for(int m=0;m<mSize;m++)
                {
                    Action  tempAction=(Action)(tempFilter.alAction.get(m));
                    sbContent.append("       <action>"+"\r\n");
                    // ActionName likewise becomes the element name unescaped, and init reads it
                    // back from that element name.
                    sbContent.append("          <"+tempAction.ActionName+">"+escapeXml(tempAction.ActionContent)
                            +"</"+tempAction.ActionName+">"+"\r\n");
                    sbContent.append("       </action>"+"\r\n");
                }
                sbContent.append("\r\n");
                sbContent.append("   </filter>"+"\r\n");
            }
            sbContent.append("</filterlist>"+"\r\n");

            // The bytes go to the start of the freshly created file, and the file is closed before
            // the move so its content is complete when it replaces the old one.
            raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
            raf.close();
            // REPLACE_EXISTING is needed because the target filter file normally already exists.
            Files.move(f.toPath(),new File(FilterFileName).toPath(),StandardCopyOption.REPLACE_EXISTING);
        }
        catch(Exception e)
        {e.printStackTrace();throw e;}
    }


    private static String escapeXml(String s)
    {
        // A null input stays null rather than becoming an empty string.
        if(s==null) return null;
        StringBuffer sb=new StringBuffer(s.length());
        for(int i=0;i<s.length();i++)
        {
            char c=s.charAt(i);
            // Replaces the four characters that could end a double-quoted attribute or start
            // markup: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Apostrophes pass unchanged;
            // every attribute written here uses double quotes.
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:  sb.append(c);
            }
        }
        return sb.toString();
    }

    public void moveId(String filterid,int iMoveTo)
    {

        // -1 marks that no filter with filterid was found, in which case the list is left
        // unchanged.
        int     iCurKey=-1;
        int     iSize=alFilter.size();
        Filter  tempFilter=null;

        for(int k=0;k<iSize;k++)
        {
            tempFilter=(Filter)(alFilter.get(k));
            if((tempFilter.Id).equals(filterid))
            {
                iCurKey=k;
                break;
            }
        }
        if(iCurKey==-1) return;

        //上移，-1；下移，+1.
        int     iExchangeKey=iCurKey+iMoveTo;
        // The target position must lie inside the list, so moving the first filter up or the last
        // one down does nothing.
        if((iExchangeKey<0)||(iExchangeKey>=iSize)) return;

        //found the exchange item.
        Filter  tempExchangeFilter=(Filter)(alFilter.get(iExchangeKey));
        // The two entries swap places rather than shifting the rest: with [A,B,C], moving C by -1
        // gives [A,C,B], and moving A by 2 gives [C,B,A]. FilterIndex values are not touched; only
        // save renumbers them.
        alFilter.set(iCurKey,tempExchangeFilter);
        alFilter.set(iExchangeKey,tempFilter);

        return;
    }
}
