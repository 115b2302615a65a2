/*
 * Holds one web user's session state: credentials, a row-count setting, a table of mailboxes keyed
 * by generated ids, and profile, account and domain data. It also keeps per-user files under
 * mailDir/domain/uid. These are usedspace (used bytes and message count), messageid (a running
 * counter) and *.freq (rate counters). Each file is read and written with the OS-endian int and
 * long helpers while a FileChannel lock is held. Lock files under
 * serverPath/locks/{pop3,inout,msgid} serialise POP3, send/receive and message-id work by their
 * existence, so each Lock method must be paired with its UnLock. Set domain and uid before any
 * path is built, and account before the quota, rate or file-manager methods run, since they
 * dereference it.
 */
package dorvetix.web;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.UserProfile;
import dorvetix.util.UserSignature;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;
import dorvetix.virtual.VirtualDomain;

/**
 *  存放用户一些信息
 */
public class UserInfo {

    private String uid = "";
    private String pwd = "";

    /**
     * Public, so direct writes bypass the floor of 1 that getItems and setItems keep.
     */
    public int items = 12;
    public boolean is_virtual = false;
    public String mail_username = "";
    public String mail_domain = "";
    public boolean is_first = false;
    public String str_cn = "";
    public String cur_sharename = "";
    public String domain = "";
    public String ip = "";

    public Hashtable mailboxs;
    public Vector v_filter;
    public Hashtable h_replymsg;
    public UserSignature us_signature;
    public Hashtable h_addr;
    public String question = "";
    public String answer = "";

    public UserProfile profile;
    public UserAccount account;

    public VirtualDomain m_VirtualDomain = null;

    /**
     * Source of the next mailbox id: starts at 1 in the constructor, rises with each newMailbox
     * and falls once per entry that clearMailbox removes.
     */
    private int num = 0;

    public UserInfo() {
        mailboxs   = new Hashtable();
        v_filter   = new Vector();
        h_replymsg = new Hashtable();
        h_addr     = new Hashtable();
        num = 1;
    }

    /**
     * Stored values below 1 read as 1; for example, items 0 gives 1.
     */
    public int getItems(){
    	if (items < 1)
    		return 1;
    	else
    	    return items;
    }

    /**
     * Counts below 1 are ignored and the old value stays.
     */
    public void setItems(int count){
    	if (count < 1)
    		return;
    	else
    		items = count;
    }

    /**
     * Returns uid as stored, so it may be null; unlike getPwd there is no substitution.
     */
    public String getUid() {
        if (uid == null) {
            return uid;
        }else {
            return uid;
        }
    }

    public void setUid(String id) {
        uid = id;
    }

    public void setPwd(String password) {
        pwd = password;
    }

    /**
     * A null password reads as "".
     */
    public String getPwd() {
        if (pwd == null) {
           return "";
        } else {
           return pwd;
        }
    }

    /**
     * Looks up by the generated id string, not by mailbox name; a null id gives null rather than
     * reaching Hashtable.get.
     */
    public Mailbox getMailbox(String id) {

        if (id == null) {
           return null;
        }else {
           return (Mailbox)mailboxs.get(id);
        }
    }
    
    public void clearMailbox(){
    	// Enumerates a clone so that removing from mailboxs does not disturb the key enumeration.
    	// Every mailbox except those named "pub" is removed, and each stored Mailbox needs a
    	// non-null name or the test throws.
    	Hashtable temp_hash=(Hashtable)mailboxs.clone();
    	Enumeration xenum=temp_hash.keys();
    	Mailbox mb=null;
    	String key="";
    	while (xenum.hasMoreElements()){
    		key=(String)xenum.nextElement();
    		mb=(Mailbox)temp_hash.get(key);
    		if (mb.name.equals("pub")){
    			continue;
    		}
    		mailboxs.remove(key);
    		num--;
    	}
    }

    /**
     * The id is num as a string, then num advances: a fresh UserInfo hands out "1", "2", and so
     * on. A null name returns null and uses up no id.
     */
    public Mailbox newMailbox(String mailboxname) {
        if (mailboxname == null) {
            return null;
        } else {
            Mailbox mb = new Mailbox();
            mb.id = String.valueOf(num);
            num++;
            mb.name = mailboxname;
            mailboxs.put(mb.id, mb);
            return mb ;
        }
    }



    public String getDefaultMailAddress() {

        if (m_VirtualDomain!=null){
          return new StringBuffer(String.valueOf(uid)).append("@")
                                            .append(m_VirtualDomain.virtualname).toString();
        }else{
          return new StringBuffer(String.valueOf(uid)).append("@")
                                            .append(domain).toString();
        }
    }
    
    /**
     * Each call returns a new book initialised from domain and uid; nothing is cached on this
     * object.
     */
    public UserAddrBook getAddrBook(){
        UserAddrBook ab=null;        
        String strABPath=
          new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
                                                       .append(domain).append(SysConts.FILE_SEPARATOR)
                                                       .append(uid).append(SysConts.FILE_SEPARATOR)
                                                       .append("address.xml").toString();
        ab=new UserAddrBook();
        ab.init(domain,this.getUid());
        return ab;
    }

	/**
	 * Rescans Maildir and overwrites the usedspace record with the result; any exception is
	 * swallowed, leaving the old file in place.
	 */
	public void resetUserSpace(){
		UserSpace us=new UserSpace();
		if (account.max_mailbox_size<0){
			us.iTotalSize=-1;
		}else{
			us.iTotalSize=account.max_mailbox_size;
		}
		if (account.max_mailbox_msgs<0){
			us.iTotalMsg=-1;
		}else{
		    us.iTotalMsg=account.max_mailbox_msgs;
		}
		us.iUnusedSize=us.iTotalSize;
		us.iUsedSize=0;
		us.iPrecUnusedSize=100;
		us.iPrecUsedSize=0;
	    try{		    
		    GetMailboxSizeFromDir(us);

            WriteUserSpace(us.iUsedSize_byte,us.iMsgNum);
	    }catch(Exception e){}
	}      
        
    /**
     * Limits come from account in KB (the byte figure is KB times 1024), and a negative limit is
     * carried as -1 for no limit. Usage comes from the usedspace file, or from a Maildir scan that
     * also creates the file when it is missing.
     */
    public UserSpace getUserSpace(){
    	UserSpace us=new UserSpace();
    	if (account.max_mailbox_size<0){
    		us.iTotalSize=-1;
    		us.iTotalSize_byte=-1;
    	}else{
    		us.iTotalSize=account.max_mailbox_size;
    		us.iTotalSize_byte=us.iTotalSize*1024;
    	}
    	if (account.max_mailbox_msgs<0){
    		us.iTotalMsg=-1;
    	}else{
    	    us.iTotalMsg=account.max_mailbox_msgs;
    	}
    	us.iUnusedSize_byte=us.iTotalSize_byte;
    	us.iUnusedSize=us.iTotalSize;
    	us.iUsedSize=0;
    	us.iPrecUnusedSize=100;
    	us.iPrecUsedSize=0;
    	String strCFPath=new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
                                             .append(domain).append(SysConts.FILE_SEPARATOR)
                                             .append(uid).append(SysConts.FILE_SEPARATOR)
                                             .append("usedspace").toString();
        try{
		    RandomAccessFile raf=null;
		    File fcfpath=new File(strCFPath);
		    if (fcfpath.exists()){
	   	        raf=new RandomAccessFile(strCFPath,"r");
		        // The record is two ints in OS byte order: used bytes, then message count. KB is
		        // bytes divided by 1024, truncated.
		        int iTemp=Util.ReadOSInt(raf,MailMain.s_config.getOSEngian());
		        us.iUsedSize_byte=iTemp;
		        us.iUsedSize=iTemp/1024;
		        iTemp=Util.ReadOSInt(raf,MailMain.s_config.getOSEngian());
		        us.iMsgNum=iTemp;
		    }else{
		    	GetMailboxSizeFromDir(us);
                WriteUserSpace(us.iUsedSize_byte,us.iMsgNum);
		    }
		    // With no limit, every free-space and percentage field is -1.
		    if (us.iTotalSize<0){
			    us.iUnusedSize_byte=-1;
			    us.iUnusedSize=-1;
			    us.iPrecUsedSize=-1;
			    us.iPrecUnusedSize=-1;
		    }else{
	            us.iUnusedSize_byte=us.iTotalSize_byte-us.iUsedSize_byte;
	            us.iUnusedSize=us.iTotalSize-us.iUsedSize;
	            // Percentages come from the KB values and are truncated: 2560 used of 10240 gives
	            // 0.25, so 25 used and 75 free.
	            float f=((float)us.iUsedSize)/us.iTotalSize;
	            us.iPrecUsedSize=(int)(f*100);
	            us.iPrecUnusedSize=100-us.iPrecUsedSize;
		    }
		    if (raf!=null) raf.close();
        }catch(Exception e){
        	// Any failure falls back to a directory scan; the free-space and percentage fields
        	// keep whatever values they already held.
        	GetMailboxSizeFromDir(us);
        }
        return us;
    }
	
	/**
	 * Sums the sizes of, and counts, plain files exactly one level inside each subfolder of
	 * Maildir. Files directly in Maildir and deeper ones are not counted, and a missing Maildir
	 * yields zero.
	 */
	private void GetMailboxSizeFromDir(UserSpace us){
		
        String strMaildir=new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
                                             .append(domain).append(SysConts.FILE_SEPARATOR)
                                             .append(uid).append(SysConts.FILE_SEPARATOR)
                                           .append("Maildir").toString();
        
        long iUsedSize=0;
        int iMsgNum=0;
        File fMaildir=new File(strMaildir);
        File fFolder=null;
        File fMsg=null;
        
        if (fMaildir.isDirectory()){
               File[] fFolders=fMaildir.listFiles();
        	   if (fFolders!=null){
	               for(int i=0;i<fFolders.length;i++){
		               fFolder=fFolders[i];
		               if (fFolder.isDirectory()){
		            	   File[] fMsgs=fFolder.listFiles();
	                       for(int j=0;j<fMsgs.length;j++){
	                    	   fMsg=fMsgs[j];
	                    	   if (fMsg.isFile()){
	                    		   iUsedSize+=fMsg.length();
	                    		   iMsgNum++;
	                    	   }
	                       }
		               }
	               }
        	   }
        }
        // The long byte total is narrowed to int for the UserSpace fields.
        us.iUsedSize_byte=(int)iUsedSize;
        us.iUsedSize=(int)(iUsedSize/1024);
        us.iMsgNum=iMsgNum;
	}	
	
    /**
     * Rate check for iType 0 (sendmail.freq), 1 (sendsms.freq) or 2 (sendmms.freq). Any other
     * type, or a non-positive limit or interval, returns 0 without touching a file. Otherwise it
     * returns the configured limit once the count in the current window exceeds it, and 0 before
     * that.
     */
    public int RefreshFreq(int iType){
    	int iFreqTimes=0;
    	int iIntervals=0;
    	String strCFPath=null;
    	if (iType==0){
           strCFPath=
              new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
                                            .append(domain).append(SysConts.FILE_SEPARATOR)
                                            .append(uid).append(SysConts.FILE_SEPARATOR)
                                          .append("sendmail.freq").toString();
            iFreqTimes=account.m_UserModule.sendmail_freq_FreqTimes;
            iIntervals=account.m_UserModule.sendmail_freq_Intervals;
    	}
    	else if (iType==1){
       	   strCFPath=
              new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
                                           .append(domain).append(SysConts.FILE_SEPARATOR)
                                           .append(uid).append(SysConts.FILE_SEPARATOR)
                                         .append("sendsms.freq").toString();
            iFreqTimes=account.m_UserModule.sendsms_freq_FreqTimes;
            iIntervals=account.m_UserModule.sendsms_freq_Intervals;
    	}else if (iType==2){
       	   strCFPath=
               new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
                                            .append(domain).append(SysConts.FILE_SEPARATOR)
                                            .append(uid).append(SysConts.FILE_SEPARATOR)
                                          .append("sendmms.freq").toString();
             iFreqTimes=account.m_UserModule.sendmms_freq_FreqTimes;
             iIntervals=account.m_UserModule.sendmms_freq_Intervals;
    	}

    	if (strCFPath==null) return 0;
    	
    	if ((iFreqTimes<=0)||(iIntervals<=0)) return 0;
        RandomAccessFile raf=null;
        int iTimes=0;
        try{ 
        	raf=new RandomAccessFile(strCFPath,"rw");
        	FileChannel fc=raf.getChannel();
        	FileLock fl=null;  
		    // Seven tryLock attempts (i from 0 to 6) with six 2 s sleeps, about 12 s, then it
		    // gives up and returns 0 without counting.
		    int iTry=5;
		    int i=0;
		    while( (fl=fc.tryLock())==null ){
		    	if (i>iTry) {
		    		fc.close();
		    		raf.close();
		    		return 0;
		    	}
		    	i++;
		    	Thread.sleep(2000);
		    }

            iTimes=0;
            long lLast=0;
            long lCurTime = System.currentTimeMillis();
            lCurTime=lCurTime/1000;
            
            // An empty file keeps count 0 and time 0, and that pair is written, so the next call
            // starts a window at 1. With limit 3, interval 60 s and stored (3, t), a call at t+30
            // makes 4 > 3 and returns 3. A call at t+61 resets the record to (1, t+61) and returns
            // 0.
            if (raf.length()>0){
              iTimes=Util.ReadOSInt(raf,MailMain.s_config.getOSEngian());
              lLast=Util.ReadOSLong(raf,MailMain.s_config.getOSEngian());
              if (lCurTime-lLast>iIntervals){
	        	iTimes=1;
	        	lLast=lCurTime;
              }else{
            	iTimes++;
              }
            }
            
            // Both values are rewritten from offset 0; the record always has the same length, so
            // no truncation is needed.
            raf.seek(0);
            Util.WriteOSInt(raf,MailMain.s_config.getOSEngian(),iTimes);
            Util.WriteOSLong(raf,MailMain.s_config.getOSEngian(),lLast);
            fl.release();
        	fc.close();
       }
       catch(Exception e){
    	   e.printStackTrace();
       }
       
       try{
    	 if (raf!=null) raf.close();
        
       }catch(Exception e){
    	   e.printStackTrace();
       }

       // After an exception the count is whatever was read before it, and the limit test still
       // uses it.
       if (iTimes>iFreqTimes) 
    	   return iFreqTimes;
       else
           return 0;

    }
    
	//记录邮箱大小
	public void WriteUserSpace(int iSize,int iNum){

		// Overwrites the two-int usedspace record with bytes and count, using the same
		// seven-attempt lock loop as RefreshFreq. Negative inputs are stored as 0, and if the lock
		// can't be taken nothing is written.
		String strCFPath=
		  new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
							   .append(domain).append(SysConts.FILE_SEPARATOR)
							   .append(uid).append(SysConts.FILE_SEPARATOR)
							   .append("usedspace").toString();
		RandomAccessFile raf=null;
		try{ 
			raf=new RandomAccessFile(strCFPath,"rw");
        	FileChannel fc=raf.getChannel();
        	FileLock fl=null;  
		    int iTry=5;
		    int i=0;
		    while( (fl=fc.tryLock())==null ){
		    	if (i>iTry) {
		    		//如果加不上锁，那就只能不刷那条记录了。
		    		fc.close();
		    		raf.close();
		    		return;
		    	}
		    	i++;
		    	Thread.sleep(2000);
		    }

			if (iSize<0) iSize=0;
			if (iNum<0) iNum=0;

			Util.WriteOSInt(raf,MailMain.s_config.getOSEngian(),iSize);
			Util.WriteOSInt(raf,MailMain.s_config.getOSEngian(),iNum);
			fl.release();
			fc.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		try{
			if (raf!=null) raf.close();
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	//判断和累加邮箱大小
	public int WriteUserSpace_check(long iModSize,int iModNum){
	   // Asks judgeMore about current usage plus iModSize bytes and one more message. A result of
	   // 1 or 2 is returned with nothing written; otherwise the new totals are stored and 0 is
	   // returned.
	   UserSpace us=getUserSpace();
		
	   int iSize=us.iUsedSize_byte;
	   int iNum=us.iMsgNum;
	   long iFutureSize=us.iUsedSize_byte+iModSize;
	   int iFutureNum=us.iMsgNum+1;
	   int iRet=us.judgeMore(iFutureSize,iFutureNum);
	   if (iRet==1){
		   return 1;
	   }else if (iRet==2){
		   return 2;
	   }

	   // The compound += narrows the long sum back to int.
	   iSize+=iModSize;
	   iNum+=1;
	   
	   WriteUserSpace(iSize,iNum);
	   return 0;
	}

	
	//获取下一封邮件的ID
	public int GetNextMSGID(int peek){
		
		// Stays 0 and is returned as 0 when the lock can't be taken or an exception comes before
		// the read.
		int iTemp=0;
		
		String strCFPath=
			  new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
								   .append(domain).append(SysConts.FILE_SEPARATOR)
								   .append(uid).append(SysConts.FILE_SEPARATOR)
								   .append("messageid").toString();		
		
		RandomAccessFile raf=null;
        try{ 
            raf=new RandomAccessFile(strCFPath,"rw");
        	FileChannel fc=raf.getChannel();
        	FileLock fl=null;  
		    int iTry=5;
		    int i=0;
		    while( (fl=fc.tryLock())==null ){
		    	if (i>iTry) {
		    		//如果加不上锁，那就只能不刷那条记录了。
		    		fc.close();
		    		raf.close();
		    		return iTemp;
		    	}
		    	i++;
		    	Thread.sleep(2000);
		    }

	        raf.seek(0);
	        iTemp=Util.ReadOSInt(raf,MailMain.s_config.getOSEngian());
	        // A stored 0 yields 1; otherwise the result is the stored value plus one, so 41 gives
	        // 42.
	        if (iTemp==0){
	        	iTemp=1;
	        }else if (++iTemp>Integer.MAX_VALUE-1){
	        	iTemp=1;
	        }
			// peek 0 stores the new id; any other peek returns the next id and leaves the file
			// unchanged.
			if (peek==0){
		        raf.seek(0);
		        Util.WriteOSInt(raf,MailMain.s_config.getOSEngian(),iTemp);
			}
			fl.release();
        	fc.close();
        }catch(Exception e){
        }
        
        try{
        	 if (raf!=null) raf.close();
        }catch(Exception e){
        	e.printStackTrace();
        }		
        
        return iTemp;
	}
	
	//获取并锁定pop3文件夹	
	public boolean LockUserPop3(){
		// The lock is the existence of locks/pop3/uid.domain; createNewFile makes it atomically,
		// and this polls every 100 ms with no time limit. Returns false when the file can't be
		// made. Pair it with UnLockUserPop3 for the same uid and domain.
		String strCFPath=
			new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR)
							    .append("locks").append(SysConts.FILE_SEPARATOR)
							    .append("pop3").append(SysConts.FILE_SEPARATOR)
							    .append(uid).append(".")
							    .append(domain).toString();

		File f=null;
		f=new File(strCFPath);
	    try{
	        while(f.createNewFile()==false){
	        	Thread.sleep(100);
	        }
	        
	    }catch(Exception e){return false;}

		return true;	
	}

	//获取并锁定pop3文件夹	
	public static boolean LockUserPop3(String domain,String uid){
		// Same lock file and polling as the instance version, but for an explicit domain and uid,
		// so a caller can take the lock without a UserInfo.
		String strCFPath=
			new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR)
							    .append("locks").append(SysConts.FILE_SEPARATOR)
							    .append("pop3").append(SysConts.FILE_SEPARATOR)
							    .append(uid).append(".")
							    .append(domain).toString();

		File f=null;
		f=new File(strCFPath);
	    try{
	        while(f.createNewFile()==false){
	        	Thread.sleep(100);
	        }
	        
	    }catch(Exception e){return false;}

		return true;	
	}	
	
	//释放pop3锁
		public static void UnLockUserPop3(String domain,String uid){
			// Deletes the lock file, retrying every 100 ms while it exists and can't be deleted; a
			// missing file is taken as already released.
			String strCFPath=
				new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR)
								    .append("locks").append(SysConts.FILE_SEPARATOR)
								    .append("pop3").append(SysConts.FILE_SEPARATOR)
								    .append(uid).append(".")
								    .append(domain).toString();

			File f=null;
			f=new File(strCFPath);
		    try{
		        while(f.exists() && !f.delete()){
		        	Thread.sleep(100);
		        }
		        
		    }catch(Exception e){}
		}
	
	//释放pop3锁
	public void UnLockUserPop3(){
		// Same release as the static form, using this object's uid and domain.
		String strCFPath=
			new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR)
							    .append("locks").append(SysConts.FILE_SEPARATOR)
							    .append("pop3").append(SysConts.FILE_SEPARATOR)
							    .append(uid).append(".")
							    .append(domain).toString();

		File f=null;
		f=new File(strCFPath);
	    try{
	        while(f.exists() && !f.delete()){
	        	Thread.sleep(100);
	        }
	        
	    }catch(Exception e){}
	}
	
	//获取发邮件和收邮件的锁
	public boolean LockUserInout(){
		String strCFPath=
			new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR)
							    .append("locks").append(SysConts.FILE_SEPARATOR)
							    .append("inout").append(SysConts.FILE_SEPARATOR)
							    .append(uid).append(".")
							    .append(domain).toString();

		File f=null;
		f=new File(strCFPath);
	    try{
	    	// A lock file last modified more than 12 s ago is treated as abandoned and deleted
	    	// first. A missing file reports lastModified 0, so the delete then does nothing. After
	    	// this the loop polls every 100 ms with no limit.
	    	long lLastModified=f.lastModified();
			long lNow = System.currentTimeMillis();
			if (lNow>lLastModified+12000L){
				f.delete();
			}
			f=new File(strCFPath);
	        while(f.createNewFile()==false){
	        	Thread.sleep(100);
	        }
	        
	    }catch(Exception e){return false;}

		return true;	
	}
	
	//释放发邮件和收邮件的锁
	public void UnLockUserInout(){
		String strCFPath=
			new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR)
							    .append("locks").append(SysConts.FILE_SEPARATOR)
							    .append("inout").append(SysConts.FILE_SEPARATOR)
							    .append(uid).append(".")
							    .append(domain).toString();

		File f=null;
		f=new File(strCFPath);
	    // Unlike the pop3 unlock this does not retry; a missing file is ignored.
	    if (f.exists())	f.delete();
	}
	
	//获取给消息ID加锁的文件
	public boolean LockUserMsgID(){
		// Same createNewFile polling as the pop3 lock but with no staleness check, so a leftover
		// file blocks until something removes it.
		String strCFPath=
			new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR)
							    .append("locks").append(SysConts.FILE_SEPARATOR)
							    .append("msgid").append(SysConts.FILE_SEPARATOR)
							    .append(uid).append(".")
							    .append(domain).toString();

		File f=null;
		f=new File(strCFPath);
	    try{
	        while(f.createNewFile()==false){
	        	Thread.sleep(100);
	        }
	        
	    }catch(Exception e){return false;}

		return true;	
	}
	
    //释放给消息ID加锁的文件
	public void UnLockUserMsgID(){
		String strCFPath=
			new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR)
							    .append("locks").append(SysConts.FILE_SEPARATOR)
							    .append("msgid").append(SysConts.FILE_SEPARATOR)
							    .append(uid).append(".")
							    .append(domain).toString();

		File f=null;
		f=new File(strCFPath);
	    // A single delete with no retry; if it fails, the lock file stays.
	    if (f.exists())	f.delete();
	}
	
	//判断是否启用文件管理器
	public boolean EnableFileManager(){

        // Both the server-wide switch and the user's module switch must be on.
        if (!MailMain.s_config.b_FM_ENABLE) return false;
        if (!account.m_UserModule.fm_enable) return false;
        
        return true;
	}
	
	//获取用户根文件夹路径	
	public String getUserPath(){
		// Builds mailDir/domain/uid with no trailing separator; the usedspace, messageid and
		// *.freq files live in this folder.
		String strUserPath=
			new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
							    .append(domain).append(SysConts.FILE_SEPARATOR)
							    .append(uid).toString();
		return strUserPath;
	}
	
	//获取用户域根文件夹路径	
	public String getDomainPath(){
		String strDomainPath=
			new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
							    .append(domain).toString();
		return strDomainPath;
	}
}
