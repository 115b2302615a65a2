/*
 * Hand-run driver for the remote API client. Each helper builds its own Env that points at a local
 * server with fixed credentials. It then fills in an R_UserAccount or passes plain strings, and
 * returns the code from the client call. main runs only testAuth and prints its result.
 */
package dorvetix.api.remote;

import dorvetix.api.remote.message.R_MessageAdmin;
import dorvetix.api.remote.user.R_UserAccount;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;

public class TestApi {
  	public static void main(String args[]) {
  		int iRet = 0;
  		iRet = testAuth();
  		System.out.println(iRet);
  	}
  	/**
  	 * Uses the index for username, password and first name, so iIndex 7 creates user w7 with
  	 * password w7 and first name w7 in domain w.com.
  	 */
  	public static int createUserAccount(int iIndex) {
  		Env env = Env.getEnv("http://localhost:8080/mailmain", "admin","admin");
  		R_UserAccount rua = new R_UserAccount();
  		
  		rua.m_useraccount = new UserAccount();
  		UserAccount ua = rua.m_useraccount;
  		
  		ua.username = new StringBuffer("w").append(iIndex).toString();
  		ua.setPassword_sys(new StringBuffer("w").append(iIndex).toString());
  		ua.usertype = "U";
  		ua.m_domain = "w.com";
  		ua.m_UserProfile = new UserProfile();
  		ua.m_UserProfile.first_name = new StringBuffer("w").append(iIndex).toString();
  		// The remaining profile fields are set to empty strings rather than left null.
  		ua.m_UserProfile.last_name = "";
  		ua.m_UserProfile.organiztion = "";
  		ua.m_UserProfile.department = "";
  		ua.m_UserProfile.address = "";
  		ua.m_UserProfile.city = "";
  		ua.m_UserProfile.postalcode = "";
  		ua.m_UserProfile.telephone = "";
  		ua.m_UserProfile.state_province = "";
  		ua.m_UserProfile.country = "";
  		ua.m_UserProfile.items = 50;
  		ua.enable = "true";
  		ua.enable_smtp = "true";
  		ua.enable_pop3 = "true";
  		ua.enable_imap4 = "true";
  		ua.enable_webaccess = "true";
  		ua.enable_localdomain = "false";
  		ua.max_mailbox_size = -1;
  		ua.max_mailbox_msgs = -1;
  		
  		int iRet = R_UserAccount.createUserAccount(env, rua);
  		return iRet;
  	}
  	public static int deleteUserAccount() {
  		Env env = Env.getEnv("http://localhost:8080/mailmain", "admin","admin");
  		R_UserAccount rua = new R_UserAccount();
  		
  		rua.m_useraccount = new UserAccount();
  		UserAccount ua = rua.m_useraccount;
  		
  		// Only username and domain are set on the account passed to deleteUserAccount.
  		ua.username = "a2";
  		ua.m_domain = "a.com";
  		int iRet = R_UserAccount.deleteUserAccount(env, rua);
  		return iRet;
  	}
  	public static int changeUserPassword() {
  		Env env = Env.getEnv("http://localhost:8080/mailmain", "admin","admin");
  		R_UserAccount rua = new R_UserAccount();
  		
  		rua.m_useraccount = new UserAccount();
  		UserAccount ua = rua.m_useraccount;
  		
  		ua.username = "a56";
  		ua.m_domain = "a.com";
  		// Unlike createUserAccount, this goes through setPassword, not setPassword_sys.
  		ua.setPassword("123");
  		int iRet = R_UserAccount.changeUserPassword(env, rua);
  		return iRet;
  	}
  	public static int getNewMsgNum() {
  		Env env = Env.getEnv("http://localhost:8080/mailmain", "admin","admin");
  		R_UserAccount rua = new R_UserAccount();
  		
  		rua.m_useraccount = new UserAccount();
  		UserAccount ua = rua.m_useraccount;
  		
  		ua.username = "a56";
  		ua.m_domain = "a.com";
  		int iRet = R_UserAccount.getNewMsgNum(env, rua);
  		return iRet;
  	}
  	
  	/**
  	 * The result of sendMessage is ignored; this always returns 0.
  	 */
  	public static int sendMail() {
  		Env env = Env.getEnv("http://localhost:8080/mailmain", "admin","admin");
  		R_MessageAdmin.sendMessage(env, "a.com", "a2", "a1@a.com", "test中文标题 subject", "test中文邮件体 body");
  		return 0;
  	}
  	
  	public static int testAuth() {
  		Env env = Env.getEnv("http://localhost:8080/mailmain", "admin","admin");
		// Its return code goes straight back to main, which prints it.
		int iRet = R_UserAccount.auth(env, "w99", "w.com", "w4");
		return iRet;
  	}
}
