/*
 * Feeds chosen messages from a user's mail folder to external spam-learning scripts in the
 * server's sa directory. Both public methods first confirm, through canonical paths, that the
 * folder lies inside the user's directory and that each message name is a file directly in that
 * folder. They then build the folder path, choose a .bat or .sh script by OS type, and run it once
 * per message with the sa path and the message file as arguments. The two differ only in the
 * script name.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;

import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class SAAdmin
{
	/**
	 * The user directory is mail dir/domain/user. A folder for which beBox is true sits directly
	 * under it, and any other folder sits under its Maildir. Returns false on IOException, on a
	 * folder not strictly below the user directory, or on any message name that is null or whose
	 * canonical parent is not the folder, such as "../x" or "a/b". A null msgnums passes this
	 * check.
	 */
	private static boolean inMailFolder(String strDomain,String strUserName,String strFolder,String[] msgnums)
	{
		try
		{
			File user=new File(MailMain.s_config.getMailDirPath()+SysConts.FILE_SEPARATOR+strDomain+SysConts.FILE_SEPARATOR+strUserName).getCanonicalFile();
			File folder;
			if (Folder.beBox(strFolder))
				folder=new File(user,strFolder).getCanonicalFile();
			else
				folder=new File(new File(user,"Maildir"),strFolder).getCanonicalFile();
			// The appended separator rejects the user directory itself and siblings sharing its
			// prefix. For example, with user /m/d/bob, the folder /m/d/bobx starts with /m/d/bob
			// but not with /m/d/bob/.
			if(!folder.getPath().startsWith(user.getPath()+File.separator)) return false;
			if(msgnums!=null)
				for(int i=0;i<msgnums.length;i++)
					if(msgnums[i]==null||!folder.equals(new File(folder,msgnums[i]).getCanonicalFile().getParentFile())) return false;
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}
	public static int learnSpam(String strDomain,String strUserName,String strFolder,String[] msgnums)
	{
		// Returns 1 when the path check fails and 2 when msgnums is null; otherwise it returns 0,
		// or 1 if any launch threw.
		if(!inMailFolder(strDomain,strUserName,strFolder,msgnums)) return 1;
		String strMailFolderPath=null;
		if (Folder.beBox(strFolder))
		{
		strMailFolderPath=MailMain.s_config.getMailDirPath()+SysConts.FILE_SEPARATOR+strDomain+SysConts.FILE_SEPARATOR+strUserName+SysConts.FILE_SEPARATOR+strFolder+SysConts.FILE_SEPARATOR;
		}
		else
		{
		strMailFolderPath=MailMain.s_config.getMailDirPath()+SysConts.FILE_SEPARATOR+strDomain+SysConts.FILE_SEPARATOR+strUserName+SysConts.FILE_SEPARATOR+"Maildir"+SysConts.FILE_SEPARATOR+strFolder+SysConts.FILE_SEPARATOR;
		}
		String msgfile="";

        // absolute paths: the script runs in the sa directory, where a relative server path would not resolve
        String saroot=new File(MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"sa").getAbsolutePath();

        String salearn=null;
		// OSType 1 selects the .bat script; every other value selects the .sh script.
		if(ServerConf.OSType==1)
			
		salearn=saroot+SysConts.FILE_SEPARATOR+"learn-spam.bat";
		else 
			
		salearn=saroot+SysConts.FILE_SEPARATOR+"learn-spam.sh";		
		// A null list passes inMailFolder and is stopped here, after the paths are built.
		if(msgnums==null) return 2;
			
			 String strMsgId=null;
			
			 int iRet=0;//0--sucess;1--false;2--no learn file;
			
			 File wp =new File(saroot);
			 // Each message gets its own script run. A failure sets iRet to 1 but the loop goes
			 // on, so with three messages and the second failing, all three are tried and 1 is
			 // returned.
			 for(int i=0;i<msgnums.length;i++)
			  {
				strMsgId=msgnums[i];
	    		msgfile=new File(strMailFolderPath+strMsgId).getAbsolutePath();

				
				try
				{
					String[] cmds=new String[3];
					// In the .bat branch the process is started without waiting for it to finish.
					// The other branch hands the same three arguments and the sa working directory
					// to Util.exec.
					if(ServerConf.OSType==1)
				    {
						// the script and its arguments as a list, not one command line for cmd.exe
						new ProcessBuilder(salearn,saroot,msgfile).directory(wp).inheritIO().start();
				    }
			    	else
				    {
			    		cmds[0]=salearn;
				      	cmds[1]=saroot;
				      	cmds[2]=msgfile;
						Util.exec(ServerConf.OSType,cmds,wp);
				    }
				} 
				catch(Exception e)
				{			
					e.printStackTrace();
					iRet=1;	
				}
			 }
			 return iRet;
	}
	/**
	 * Mirrors learnSpam step for step with the learn-ham scripts, and uses the same return codes.
	 */
	public static int learnHam(String strDomain,String strUserName,String strFolder,String[] msgnums)
	{
		if(!inMailFolder(strDomain,strUserName,strFolder,msgnums)) return 1;
		String strMailFolderPath=null;
		if (Folder.beBox(strFolder))
		{
		strMailFolderPath=MailMain.s_config.getMailDirPath()+SysConts.FILE_SEPARATOR+strDomain+SysConts.FILE_SEPARATOR+strUserName+SysConts.FILE_SEPARATOR+strFolder+SysConts.FILE_SEPARATOR;
		}
		else
		{
		strMailFolderPath=MailMain.s_config.getMailDirPath()+SysConts.FILE_SEPARATOR+strDomain+SysConts.FILE_SEPARATOR+strUserName+SysConts.FILE_SEPARATOR+"Maildir"+SysConts.FILE_SEPARATOR+strFolder+SysConts.FILE_SEPARATOR;
		}
		String msgfile="";

        // absolute paths: the script runs in the sa directory, where a relative server path would not resolve
        String saroot=new File(MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"sa").getAbsolutePath();

        String salearn=null;
		if(ServerConf.OSType==1)
			
		salearn=saroot+SysConts.FILE_SEPARATOR+"learn-ham.bat";
		else 
			
		salearn=saroot+SysConts.FILE_SEPARATOR+"learn-ham.sh";		
		if(msgnums==null) return 2;
			
			 String strMsgId=null;
			
			 int iRet=0;//0--sucess;1--false;2--no learn file;
			
			 File wp =new File(saroot);
			 for(int i=0;i<msgnums.length;i++)
			  {
				strMsgId=msgnums[i];
	    		msgfile=new File(strMailFolderPath+strMsgId).getAbsolutePath();

				
				try
				{
					String[] cmds=new String[3];
					if(ServerConf.OSType==1)
				    {
						// the script and its arguments as a list, not one command line for cmd.exe
						new ProcessBuilder(salearn,saroot,msgfile).directory(wp).inheritIO().start();
				    }
			    	else
				    {
			    		cmds[0]=salearn;
				      	cmds[1]=saroot;
				      	cmds[2]=msgfile;
						Util.exec(ServerConf.OSType,cmds,wp);
				    }
				} 
				catch(Exception e)
				{			
					e.printStackTrace();
					iRet=1;	
				}
			 }
			 return iRet;
	}
}
