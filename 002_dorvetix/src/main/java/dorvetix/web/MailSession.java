/*
 * Holds one webmail user's session state. Construction makes a directory named after the session
 * id under MailMain.s_config's temp path, so s_config must already be set. The object tracks
 * opened messages by id, attachment and temporary-file tables, timestamps and the bound
 * HttpSession. logOut logs the user out and then clean deletes the session directory and every
 * file listed in hsTempfile, and invalidates the HttpSession.
 */
package dorvetix.web;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import dorvetix.i18n.Resource;
import dorvetix.log.Log;
import dorvetix.mime.Message;
import dorvetix.util.Util;

/**
 *  是前端用户临时session对象
 * 
 *
 * 
 */
public class MailSession
{
    public String temp_path; //session临时目录
    public String session_id;	//session id
    public long   last_update = System.currentTimeMillis();	//最后访问时间
    public String encoding;	//编码
    public UserInfo   userinfo;	//使用者的信息
    public String Header_user_agent = "";
    public String Remote_addr = "";
    public Resource resource = null;
    /**
     * Keyed by message id; filled by putMessage, read by getMessage and emptied by cleanMsg.
     */
    private Hashtable msg;	//保存打开的消息
    public int i_token = 0;
    public HttpSession httpsession = null;
    // 如果有附件,把相关信息保存到下面的hashtable里面
    // 临时文件,所有上传下载生成的文件全保存在这个表中
    public Hashtable hsAtts = new Hashtable();
    /**
     * Values are file paths. removeTempfile looks entries up by value, and clean deletes the file
     * each value names.
     */
    public Hashtable hsTempfile = new Hashtable();
    public long lLoginTime = System.currentTimeMillis();
    /**
     *  用户临时session
     * 
     *
     * @param id session_id
     * @param userinfo - 用户信息
     */
    public MailSession(String id,UserInfo userinfo)
    {
        	// A temp path of /web/temp and id abc give /web/temp<sep>abc.
        	temp_path =  new StringBuffer(String.valueOf(MailMain.s_config.getTempPath())).append(System.getProperty("file.separator")).append(id).toString();
        	session_id = id;
        	this.userinfo = userinfo;
        	createTempPath();
            msg = new Hashtable();
    }

/**
 * 生成session目录
 */

    private void createTempPath()
    {
		File file = new File(temp_path);
        // An existing directory is reused. mkdir creates only the last level, and its result is
        // not checked.
        if(file.exists() && file.isDirectory())
        {
        }else{
        	file.mkdir();
        }
      	
    }

    /**
     *  得到消息对象
     * 
     *
     * @param msgid
     * @return Message

     */
    public Message getMessage(String msgid)
    {
        return (Message)msg.get(msgid);
    }
    
    public void removeTempfile(String filename){
        // Hashtable.contains checks values, not keys, so filename is a path; the matching key is
        // found with Util.findHsKey and removed after the file is deleted.
        if(hsTempfile.contains(filename)){
            String sKey = Util.findHsKey(hsTempfile,filename);
            File f = new File(filename);
            if(f.exists()){
                f.delete();
            }
            hsTempfile.remove(sKey);
        }
        
    }

    /**
     * 将消息对象加入
     * 
     *
     * @param msgid
     * @param m
     */
    public void putMessage(String msgid,Message m)
    {
        msg.put(msgid,m);
    }
    /**
     *  在本次session会话中,清空所有message对象
     * 
     */
    public void cleanMsg()
    {
        msg.clear();
    }
    /**
     *  更新最后访问时间
     * 
     */
    public void update()
    {
	    last_update = System.currentTimeMillis();
    }

    /**
     *  注销该用户
     * 
     */
    public void logOut()
    {
        // Logs user@domain logout at message level with code 1100, which needs userinfo.account to
        // be set.
        MailMain.s_log.log(session_id,Log.LOG_LEV_MESSAGE,1100,
                    		    new StringBuffer(String.valueOf(userinfo.account.username)).append("@").append(userinfo.account.m_domain).append(" logout").toString());
        // Cleanup errors are swallowed so that they don't escape logOut.
        try
        {
        	clean();
        }
        catch (Exception e)
        {
        }
    }

    /**
     *  清空存储
     */
    private void clean()
    {
        if(temp_path == null)
            return;
        // Refuses to delete when the path is just the separator, which would be the filesystem
        // root.
        if( temp_path.equals(System.getProperty("file.separator")))
            return;
        
        File file = new File(temp_path);    //此处加固hsFile的删除
        delete(file);   
        Enumeration xenum = hsTempfile.keys();
        while(xenum.hasMoreElements()){             
            String sKey = (String)xenum.nextElement();
            String sValue = (String)hsTempfile.get(sKey);
            File f = new File(sValue);
            if(f.exists()){                                     
                f.delete();
            }
        }
        hsTempfile.clear();
        if(httpsession != null)
            httpsession.invalidate();
    }
    /**
     * Deletes recursively: subdirectories are emptied and removed, files are removed, then the
     * directory itself. A null listing or any other error ends the deletion silently.
     */
    private void delete(File file)
    {
        try
        {
            File[] files = file.listFiles();
            File temp_file = null;
            for(int i = 0; i < files.length; i++)
            {
                temp_file = files[i];
                if(temp_file.exists()&&temp_file.isDirectory())
                {
                    delete(temp_file);
                    temp_file.delete();
                }
                if(temp_file.exists()&&temp_file.isFile())
                {
                    temp_file.delete();
                }
            }
            file.delete();
        }
        catch (Exception e)
        {
        }
    }

    /**
     *  获取编码
     * 
     * @return String - encoding
     */
    public String getEncoding()
    {
        // Falls back to gb2312 when no encoding has been set.
        if(encoding == null)
            return "gb2312";
        else
            return encoding;
    }
    /**
     *  获得session临时路径
     * 
     * @return String - temp_path
     */
    public String  getTempPath()
    {
        // Returns an empty string rather than null.
        if( temp_path == null )
            return "";
        return temp_path;
    }

}
