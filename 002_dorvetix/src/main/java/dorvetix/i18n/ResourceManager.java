/*
 * Keeps all loaded language packs by key and picks one for a requested language, falling back to a
 * default pack. load must run first: it reads a configuration whose entries map each pack key to a
 * display name and optional locale, loads each pack from its own .res file and sets the default.
 * getDefault then matches the requested language text against each pack's locale and key.
 */
package dorvetix.i18n;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

public class ResourceManager
{
    /*保存所有语言包
     **/
    public HashMap m_hsResources=new HashMap();
    /*默认语言包
     **/
    public Resource m_DefResource=null;
    /*默认语言包的键
     **/
    public String m_sDefault=null;


    /*多语言配置文件
     **/
    public Resource m_ResourceConf=null;
    public String m_ResPath="";
    public String m_ResConfFile="";

    public ResourceManager()
    {
        super();
    }

    public Resource getDefault(String lang)
    {
        if(lang == null)
            return this.m_DefResource;
        Resource retres=null;
        Resource res=this.m_DefResource;
        Collection values=this.m_hsResources.values();
        if(values==null)
            return res;
        Object[] objs=values.toArray();
        if(objs==null)
            return res;
        // Packs are tried in HashMap order, and the first whose locale or key appears anywhere in
        // lang, ignoring case, wins: lang "en-US,en" picks a pack with key en. When several packs
        // match, the winner depends on that order.
        for(int i=0;i<objs.length;i++)
        {
            res=(Resource)objs[i];
            // A pack without a locale part keeps the empty m_DefaultLang of Resource, which
            // matches no lang; its key still can.
            if(res.m_DefaultLang.length()>0 && lang.toLowerCase().indexOf(res.m_DefaultLang.toLowerCase())>=0)
            {
                retres=res;
                break;
            }
            if(lang.toLowerCase().indexOf(res.m_Key.toLowerCase())>=0)
            {
                retres=res;
                break;
            }
        }
        if(retres != null)
            return retres;
        else
            return this.m_DefResource;
    }

    public void load(String ResPath,String ResConfFile)
    {
        this.m_ResConfFile=ResConfFile;
        this.m_ResPath=ResPath;
        try
        {
            this.m_ResourceConf=new Resource();
            this.m_ResourceConf.load(ResConfFile);
            Enumeration xenum=m_ResourceConf.m_prop.keys();
            String sKey=null;
            String sValue=null;
            String sDefalut=null;

            while(xenum.hasMoreElements())
            {
                sKey=(String)xenum.nextElement();
                sValue=this.m_ResourceConf.getString(sKey);
                // The entry named default holds the key of the default pack and is not a pack
                // itself.
                if(sKey.equals("default"))
                {
                    sDefalut=sValue;
                    continue;
                }
                Resource tempRes=new Resource();
                String tempfilename=this.m_ResPath+System.getProperty("file.separator")+sKey+".res";
                tempRes.load(tempfilename);
                //获得语言包的显示名和默认语言的Locale名称.
                int iIndex=sValue.indexOf(";");
                if(iIndex<0) tempRes.m_ShowName=sValue;
                else         
                {
                    tempRes.m_ShowName=sValue.substring(0,iIndex);
                    tempRes.m_DefaultLang=sValue.substring(iIndex+1);
                }
                tempRes.m_Key=sKey;
                this.m_hsResources.put(sKey,tempRes);
            }
            // Without a default entry the last key read becomes the default; with an empty
            // configuration m_DefResource ends up null.
            if(sDefalut==null) sDefalut=sKey;
            this.m_sDefault=sDefalut;
            this.m_DefResource=(Resource)this.m_hsResources.get(sDefalut);

        }
        catch(Exception e)
        {
            // Errors are printed and swallowed, so packs loaded before the failure stay and
            // m_DefResource may remain null.
            e.printStackTrace();
        }
        return;
    }
}
