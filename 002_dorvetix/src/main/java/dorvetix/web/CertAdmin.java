/*
 * Manages the SSL certificates listed in conf/sslcert.xml under the mail server path, whose PEM
 * files live in conf/cert. getCertList loads the list with the cert folder, while getCert loads it
 * with an empty folder for lookup only. del and edit each require a session from
 * MailMain.s_sessionadmin and a userinfo attribute, then load the list, change it and save it.
 * edit also creates the certificate file through CertManager before adding the entry.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.util.Cert;
import dorvetix.util.CertList;
import dorvetix.util.CertManager;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class CertAdmin
{

	public static CertList getCertList()
	{
		String strFile=MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"sslcert.xml";
		String certpath=MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"cert";
				
		CertList cl=new CertList();
		cl.init(certpath,strFile);
		return cl;
		
	
	}
	/**
	 * Rebuilds the list from the XML file on every call and hands the lookup to CertList.find.
	 */
	public static Cert getCert(String strDomain)
	{
		String strFile="";
		strFile=MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"sslcert.xml";
					
		CertList cl=new CertList();
		cl.init("",strFile);
		Cert c=cl.find(strDomain);
		return c;
		
	
	}
	
	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id=hs.getId();
		// The session is fetched directly and a null result is treated like a missing login,
		// instead of the hasSession test used by other handlers.
		MailSession ms=MailMain.s_sessionadmin.getSession(session_id);
		UserInfo  userinfo=(UserInfo)(hs.getAttribute("userinfo"));
		if ( ms==null || userinfo==null)
		{
			XInfo.gotoInfo(hs,response,"info.nologin",null,0);		
			return;
		}
		ms.update();
		String domain=request.getParameter("domain");
		domain=Util.formatRequest(domain,MailMain.s_os,SysConts.New_InCharSet);
		
			// The domain is removed and the list saved without first checking that it had a
			// certificate, and the success page is shown either way.
			CertList cl=getCertList();
			cl.del(domain);
			cl.save();
			
			XInfo.gotoInfo(hs,response,"info.delcertsus",null,0);
		
	}
	public static void edit(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id=hs.getId();
		MailSession ms=MailMain.s_sessionadmin.getSession(session_id);
		UserInfo  userinfo=(UserInfo)(hs.getAttribute("userinfo"));
		if ( ms==null || userinfo==null)
		{
			XInfo.gotoInfo(hs,response,"info.nologin",null,0);		
			return;
		}
		ms.update();
		
		String domain=request.getParameter("domain");
		domain=Util.formatRequest(domain,MailMain.s_os,SysConts.New_InCharSet);
		CertList cl=getCertList();
		Cert tempCert=cl.find(domain);
		// Only one certificate per domain is kept: an existing entry stops the request before any
		// other field is read.
		if (tempCert!=null)
		{
			XInfo.gotoInfo(hs,response,"info.certexist",null,0);
			return;
		}
		String PrivateKeyLen=request.getParameter("PrivateKeyLen");
		PrivateKeyLen=Util.formatRequest(PrivateKeyLen,MailMain.s_os,SysConts.New_InCharSet);
		String days=request.getParameter("days");
		days=Util.formatRequest(days,MailMain.s_os,SysConts.New_InCharSet);
		if (days.equals(""))
		{
			XInfo.gotoInfo(hs,response,"info.savecertfail",null,0);
			return;
		}
		String countryName=request.getParameter("countryName");
		countryName=Util.formatRequest(countryName,MailMain.s_os,SysConts.New_InCharSet);
		
		// An empty country redirects to the static save-failure page, whereas the other empty
		// fields use the info.savecertfail XInfo page.
		if (countryName.equals(""))
		{
			response.sendRedirect("info/savecertfail.html");
			return;
		}
		String stateOrProvinceName=request.getParameter("stateOrProvinceName");
		stateOrProvinceName=Util.formatRequest(stateOrProvinceName,MailMain.s_os,SysConts.New_InCharSet);
		if (stateOrProvinceName.equals(""))
		{
			XInfo.gotoInfo(hs,response,"info.savecertfail",null,0);
			return;
		}
		String localityName=request.getParameter("localityName");
		localityName=Util.formatRequest(localityName,MailMain.s_os,SysConts.New_InCharSet);
		if (localityName.equals(""))
		{
			XInfo.gotoInfo(hs,response,"info.savecertfail",null,0);
			return;
		}
		String organizationName=request.getParameter("organizationName");
		organizationName=Util.formatRequest(organizationName,MailMain.s_os,SysConts.New_InCharSet);
		if (organizationName.equals(""))
		{
			XInfo.gotoInfo(hs,response,"info.savecertfail",null,0);
			return;
		}
		String organizationalUnitName=request.getParameter("organizationalUnitName");
		organizationalUnitName=Util.formatRequest(organizationalUnitName,MailMain.s_os,SysConts.New_InCharSet);
		if (organizationalUnitName.equals(""))
		{
			XInfo.gotoInfo(hs,response,"info.savecertfail",null,0);
			return;
		}
			
			tempCert=new Cert();
			tempCert.commonName=domain;
			tempCert.DomainName=domain;
			tempCert.x509pem=domain+".pem";
			// Days and key length fall back to 365 and 1024 when the text does not parse as an
			// integer, for example "abc" or an empty key length; days was already required to be
			// non-empty.
			try
			{
				tempCert.days=Integer.parseInt(days);
			}
			catch (Exception e)
			{
				tempCert.days=365;
			}
			
			try
			{
				tempCert.PrivateKeyLen=Integer.parseInt(PrivateKeyLen);
				
			}
			catch (Exception e)
			{
				tempCert.PrivateKeyLen=1024;
			}
			tempCert.countryName=countryName;
			tempCert.localityName=localityName;
			tempCert.stateOrProvinceName=stateOrProvinceName;
			tempCert.organizationName=organizationName;
			tempCert.organizationalUnitName=organizationalUnitName;
			try
			{
				CertManager cm=new CertManager();
				String certpath=MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"cert";
				
				String certfile=certpath+SysConts.FILE_SEPARATOR+tempCert.x509pem;
				File f=new File(certfile);
				// the certificate file stays in the cert folder, as CertList.del requires
				if (!f.getParentFile().equals(new File(certpath)))
				{
					XInfo.gotoInfo(hs,response,"info.savecertfail",null,0);
					return;
				}
				// Any older file of that name is removed so CreateCert writes a new one; a
				// non-zero return code counts as failure, and the partial file is deleted after
				// the error page is sent.
				if (f.exists()) f.delete();
				int iRet=cm.CreateCert(certfile,MailMain.s_config.getCertManagerLog(),tempCert);
				if (iRet!=0)
				{
					XInfo.gotoInfo(hs,response,"info.savecertfail",null,0);
					f.delete();
					return;
				}
				
				
				// The entry is added only after CreateCert returned 0, so the list names only
				// certificates it reported as created.
				cl.alCert.add(tempCert);
				
			}
			catch(Exception e)
			{
			}
			cl.save();
			XInfo.gotoInfo(hs,response,"info.certsuccess",null,0);
		
	}

}
