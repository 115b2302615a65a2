/*
 * Handles a domain form sent from an admin web page. It first checks that the caller has a live
 * mail session and a userinfo attribute, then reads and normalizes the form fields. It then either
 * builds a new Domain or edits the one already listed in conf/domains.xml under the mail server
 * path. setValue fills the service switches and per-mailbox limits on both paths, while save sets
 * the remaining fields and hands the result to DomainList.save together with the subtype. Every
 * outcome ends in a redirect or an info page chosen by a message key.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * Only static methods and no fields, so nothing is kept between requests; the domain list is read
 * from disk again on each save call.
 */
public class EditDomain
{

    /**
     * The subtype parameter picks the branch: only the exact value "new" creates a domain, and any
     * other value, including an empty one, looks the domain up by name and edits it.
     */
    public static void save(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // getSession(true) creates a session when none exists, so the admin check below, not this
        // call, decides whether the caller is logged in.
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        if(!MailMain.s_sessionadmin.hasSession(session_id)){
            response.sendRedirect("info/nologin.html");
            return;
        }
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        // update is called before the userinfo check, so a session that has no userinfo attribute
        // is still updated before being sent to the info page.
        ms.update();
        UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
        if(userinfo == null)
        {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }
        String subtype = request.getParameter("subtype");
        subtype = Util.formatRequest(subtype, MailMain.s_os, SysConts.New_InCharSet);
        String domain = request.getParameter("domain");
        domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
        // Domain and HELO names are lower-cased here and again when copied into a new Domain, so
        // names are stored and looked up in lower case.
        domain = domain.toLowerCase();
        String helodomain = request.getParameter("helodomain");
        helodomain = Util.formatRequest(helodomain, MailMain.s_os, SysConts.New_InCharSet);
        helodomain = helodomain.toLowerCase();
        String notetime = request.getParameter("notetime");
        notetime = Util.formatRequest(notetime, MailMain.s_os, SysConts.New_InCharSet);
        String noteaddress = request.getParameter("noteaddress");
        noteaddress = Util.formatRequest(noteaddress, MailMain.s_os, SysConts.New_InCharSet);
        String strDefault = request.getParameter("default");
        strDefault = Util.formatRequest(strDefault, MailMain.s_os, SysConts.New_InCharSet);
        // A blank flag falls back to "false". These flags are later compared with "true" after
        // toLowerCase, so "TRUE" also turns one on and any other text turns it off.
        if(strDefault.equals(""))
            strDefault = "false";
        String strEnableReg = request.getParameter("enablereg");
        strEnableReg = Util.formatRequest(strEnableReg, MailMain.s_os, SysConts.New_InCharSet);
        if(strEnableReg.equals(""))
            strEnableReg = "false";
        String notesetdisable = request.getParameter("notesetdisable");
        notesetdisable = Util.formatRequest(notesetdisable, MailMain.s_os, SysConts.New_InCharSet);
        if(notesetdisable.equals(""))
            notesetdisable = "false";
        String strUsers = request.getParameter("users");

        // A missing or non-numeric value makes parseInt throw (null gives NumberFormatException),
        // and the catch stores 0 instead; for example "25" gives 25 and "abc" gives 0.
        int iUsers;
        try
        {
            iUsers = Integer.parseInt(strUsers);
        }
        catch(Exception e)
        {
            iUsers = 0;
        }
        String strState = request.getParameter("state");

        int iState;
        try
        {
            iState = Integer.parseInt(strState);
        }
        catch(Exception e)
        {
            iState = 0;
        }
        String strTotal_mailbox_size = request.getParameter("total_mailbox_size");

        int iTotal_mailbox_size;
        try
        {
            iTotal_mailbox_size = Integer.parseInt(strTotal_mailbox_size);
        }
        catch(Exception e)
        {
            iTotal_mailbox_size = 0;
        }
        Domain dm = null;
        // Builds the settings path from the server path; for example /opt/mail with separator "/"
        // gives /opt/mail/conf/domains.xml.
        String strDomainsPath = (new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath()))).append(SysConts.FILE_SEPARATOR).append("conf").append(SysConts.FILE_SEPARATOR).append("domains.xml").toString();
        DomainList dl = new DomainList();
        dl.init(strDomainsPath, "");
        if(subtype.equals("new"))
        {
            dm = new Domain();
            dm.DomainName = new String(domain.toLowerCase());
            dm.DomainDesc = new String(domain.toLowerCase());
            dm.HeloDomain = new String(helodomain.toLowerCase());
            // An empty HELO domain defaults to "mail." plus the domain name, so example.org gives
            // mail.example.org. This default applies only to new domains; the edit branch stores
            // the submitted value even when it is empty.
            if(dm.HeloDomain.equals(""))
                dm.HeloDomain = (new StringBuffer("mail.")).append(dm.DomainName).toString();
            dm.NoteTime = notetime;
            dm.NoteAddress = noteaddress;
            dm.iUsers = iUsers;
            // Only a value equal to STATE_DISABLE disables the domain; every other number is
            // stored as STATE_ENABLE.
            if(iState == Domain.STATE_DISABLE)
                dm.iState = Domain.STATE_DISABLE;
            else
                dm.iState = Domain.STATE_ENABLE;
            dm.total_mailbox_size = iTotal_mailbox_size;
            setValue(ms, request, response, dm);
            if(strDefault.toLowerCase().equals("true"))
                dm.bDefault = true;
            else
                dm.bDefault = false;
            if(notesetdisable.toLowerCase().equals("true"))
                dm.bNoteSetDisable = true;
            else
                dm.bNoteSetDisable = false;
            if(strEnableReg.toLowerCase().equals("true"))
                dm.bEnableReg = true;
            else
                dm.bEnableReg = false;
            // makeDomain runs before the domain joins the list, so when it reports failure the
            // list is left unchanged and nothing is saved.
            if(!dm.makeDomain())
            {
                XInfo.gotoInfo(hs, response, "info.sdfail", null, 0);
                return;
            }
            dl.alDomain.add(dm);
        } else
        {
            // The found object belongs to the loaded list and is changed in place, so dl.save sees
            // the new values. DomainName and DomainDesc keep their stored values on this branch.
            dm = dl.find(domain);
            setValue(ms, request, response, dm);
            if(strDefault.toLowerCase().equals("true"))
                dm.bDefault = true;
            else
                dm.bDefault = false;
            if(strEnableReg.toLowerCase().equals("true"))
                dm.bEnableReg = true;
            else
                dm.bEnableReg = false;
            if(iState == Domain.STATE_DISABLE)
                dm.iState = Domain.STATE_DISABLE;
            else
                dm.iState = Domain.STATE_ENABLE;
            if(notesetdisable.toLowerCase().equals("true"))
                dm.bNoteSetDisable = true;
            else
                dm.bNoteSetDisable = false;
            dm.HeloDomain = new String(helodomain.toLowerCase());
            dm.NoteTime = notetime;
            dm.NoteAddress = noteaddress;
            dm.iUsers = iUsers;
            dm.total_mailbox_size = iTotal_mailbox_size;
        }
        // Both branches get the current time as ModifyTime just before saving.
        dm.ModifyTime = new Date();
        try
        {
            // The subtype is passed on with the domain. Any exception prints a stack trace and
            // shows the failure page instead of the success page.
            dl.save(dm, subtype);
            XInfo.gotoInfo(hs, response, "info.susuccess", null, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            XInfo.gotoInfo(hs, response, "info.sdfail", null, 0);
            return;
        }
    }

    /**
     * Copies six on/off switches and two mailbox limits from the request into dom. Each switch is
     * stored as the string "true" or "false", and only an exact, case-sensitive "true" turns it
     * on, unlike the flags in save, which are lower-cased before comparing.
     */
    private static void setValue(MailSession ms, HttpServletRequest request, HttpServletResponse response, Domain dom)
    {
        String enable = request.getParameter("enable");
        enable = Util.formatRequest(enable, MailMain.s_os, SysConts.New_InCharSet);
        if(enable.equals("true"))
            dom.enable = "true";
        else
            dom.enable = "false";
        String enable_smtp = request.getParameter("enable_smtp");
        enable_smtp = Util.formatRequest(enable_smtp, MailMain.s_os, SysConts.New_InCharSet);
        if(enable_smtp.equals("true"))
            dom.enable_smtp = "true";
        else
            dom.enable_smtp = "false";
        String enable_pop3 = request.getParameter("enable_pop3");
        enable_pop3 = Util.formatRequest(enable_pop3, MailMain.s_os, SysConts.New_InCharSet);
        if(enable_pop3.equals("true"))
            dom.enable_pop3 = "true";
        else
            dom.enable_pop3 = "false";
        String enable_imap4 = request.getParameter("enable_imap4");
        enable_imap4 = Util.formatRequest(enable_imap4, MailMain.s_os, SysConts.New_InCharSet);
        if(enable_imap4.equals("true"))
            dom.enable_imap4 = "true";
        else
            dom.enable_imap4 = "false";
        String enable_webaccess = request.getParameter("enable_webaccess");
        enable_webaccess = Util.formatRequest(enable_webaccess, MailMain.s_os, SysConts.New_InCharSet);
        if(enable_webaccess.equals("true"))
            dom.enable_webaccess = "true";
        else
            dom.enable_webaccess = "false";
        String enable_localdomain = request.getParameter("enable_localdomain");
        enable_localdomain = Util.formatRequest(enable_localdomain, MailMain.s_os, SysConts.New_InCharSet);
        if(enable_localdomain.equals("true"))
            dom.enable_localdomain = "true";
        else
            dom.enable_localdomain = "false";
        String max_mailbox_size = request.getParameter("max_mailbox_size");
        max_mailbox_size = Util.formatRequest(max_mailbox_size, MailMain.s_os, SysConts.New_InCharSet);
        // A missing or non-numeric limit is stored as 0, the same fallback used for the numeric
        // fields in save.
        try
        {
            dom.max_mailbox_size = Integer.parseInt(max_mailbox_size);
        }
        catch(Exception e)
        {
            dom.max_mailbox_size = 0;
        }
        String max_mailbox_msgs = request.getParameter("max_mailbox_msgs");
        max_mailbox_msgs = Util.formatRequest(max_mailbox_msgs, MailMain.s_os, SysConts.New_InCharSet);
        try
        {
            dom.max_mailbox_msgs = Integer.parseInt(max_mailbox_msgs);
        }
        catch(Exception e)
        {
            dom.max_mailbox_msgs = 0;
        }
    }
}
