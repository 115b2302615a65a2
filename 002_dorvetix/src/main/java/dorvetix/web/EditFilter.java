/*
 * Handles filter-rule form posts: doPost sends a request to add or edit according to the subtype
 * parameter, and del removes a rule. Each handler refreshes the mail session and requires both a
 * MailSession and a userinfo session attribute. Each then checks permission through mayEdit and
 * picks one FilterList and return page from systype, where an empty value means the caller's own
 * list. add and edit both fill the Filter from the request through setValue, apply the monitor and
 * auto-forward/auto-reply overrides afterwards, save the whole list and show a result page that
 * carries the return URL.
 */
package dorvetix.web;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.filter.Action;
import dorvetix.filter.Cond;
import dorvetix.filter.Filter;
import dorvetix.filter.FilterList;
import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * Holds only static handlers and no fields, so all state lives in the HTTP session, the
 * MailSession registry and the filter lists that FilterAdmin returns.
 */
public class EditFilter {

    /**
     * Only the exact subtype "add" creates a rule; any other value, including empty, goes to edit,
     * which needs an existing filterid. The session is refreshed here and again inside whichever
     * handler runs.
     */
    public static void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        if (ms != null) ms.update();

        String subtype = request.getParameter("subtype");
        subtype = Util.formatRequest(subtype, MailMain.s_os, SysConts.New_InCharSet);

        if (subtype.equals("add"))
            add(request, response);
        else
            edit(request, response);
    }

    /**
     * Appends a new rule to the end of the list chosen by systype and filtertype, with a fresh
     * timestamp id.
     */
    public static void add(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        if (ms != null) ms.update();

        UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
        // Both the registry entry and the userinfo attribute must exist; if either is missing, the
        // info.nologin page is shown before any parameter is read.
        if (ms == null || userinfo == null) {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }

        String filtertype = request.getParameter("filtertype");
        filtertype = Util.formatRequest(filtertype, MailMain.s_os, SysConts.New_InCharSet);

        String systype = request.getParameter("systype");
        systype = Util.formatRequest(systype, MailMain.s_os, SysConts.New_InCharSet);
        // An empty systype selects the caller's own mailbox filters, so forms for personal rules
        // need not send it.
        if (systype.equals("")) systype = "user";

        String domain = request.getParameter("domain");
        domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
        // The check runs before any list is loaded, so a refused caller never reaches a sys,
        // monitor or foreign domain list. The domain parameter only matters when systype is
        // "domain".
        if (!mayEdit(userinfo, systype, domain)) {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }

        FilterList fl = null;
        String strReturnUrl = null;
        // Each branch picks the list and its return page. filtertype selects among the sys, domain
        // and monitor lists, while the user, auto-forward and auto-reply lists are fetched by the
        // logged-in account's domain and uid. The auto-forward and auto-reply branches set no
        // return URL, so strReturnUrl stays null for them.
        if (systype.equals("user")) {
            fl = FilterAdmin.getFilterList(userinfo.domain, userinfo.getUid(), 2);
            strReturnUrl = "filterlist.jsp";
        } else if (systype.equals("sys")) {
            fl = FilterAdmin.getSysFilterList(filtertype);
            strReturnUrl = new StringBuffer("maintsysfilterlist.jsp?filtertype=").append(filtertype).toString();
        } else if (systype.equals("domain")) {
            fl = FilterAdmin.getDomainFilterList(domain, filtertype);
            // Worked example: filtertype "a" and domain "b.com" give
            // maintdomainfilterlist.jsp?filtertype=a&domain=b.com.
            strReturnUrl = new StringBuffer("maintdomainfilterlist.jsp?filtertype=").append(filtertype).append("&domain=").append(domain).toString();
        } else if (systype.equals("monitor")) {
            fl = FilterAdmin.getMonitorList(filtertype);
            strReturnUrl = new StringBuffer("maintmonitorlist.jsp?filtertype=").append(filtertype).toString();
        } else if (systype.equals("autoforward")) {
            fl = FilterAdmin.getAutoForwardList(userinfo.domain, userinfo.getUid());
        } else if (systype.equals("autoreply")) {
            fl = FilterAdmin.getAutoReplyList(userinfo.domain, userinfo.getUid());
        }

        Filter filter = new Filter();
        // The new rule's index is one past the current count, so a list holding 3 rules gives it
        // index 4.
        filter.FilterIndex = fl.alFilter.size() + 1;

        java.util.Date date = new java.util.Date();
        // The id is the current time in milliseconds as a decimal string; edit and del later find
        // the rule by this string.
        filter.Id = String.valueOf(date.getTime());
        filter.ModifyTime = new java.util.Date();
        // setValue runs before the overrides below so that they take precedence. It writes Name,
        // the conditions, the actions and both flags from the form.
        setValue(request, response, ms, filter);
        // For monitor rules, Name holds the monitored address: the from field for "send" lists and
        // the rcpt field for "rcpt" lists. Any other filtertype keeps the form's name. Monitor
        // rules are switched on regardless of the benable field.
        if (systype.equals("monitor")) {
            if (filtertype.equals("send")) {
                String from = request.getParameter("from");
                from = Util.formatRequest(from, MailMain.s_os, SysConts.New_InCharSet);
                filter.Name = from;
            } else if (filtertype.equals("rcpt")) {
                String rcpt = request.getParameter("rcpt");
                rcpt = Util.formatRequest(rcpt, MailMain.s_os, SysConts.New_InCharSet);
                filter.Name = rcpt;
            }
            filter.bEnable = true;
        }
        // Auto-forward and auto-reply rules match every message, so whatever conditions setValue
        // built are replaced by a single "all" condition.
        if (systype.equals("autoforward") || systype.equals("autoreply")) {
            filter.alCond.clear();
            Cond tempCond = null;
            tempCond = new Cond();
            tempCond.CondType = "all";
            filter.alCond.add(tempCond);
        }
        // The rule goes at the end, and save writes the whole list rather than this entry alone.
        fl.alFilter.add(filter);
        fl.save();

        XInfo.gotoInfo(hs, response, "info.sfsuccess", strReturnUrl, 0);
    }

    /**
     * Rewrites an existing rule by loading the same list add would, finding the rule by filterid
     * and reapplying setValue and the same overrides. Id and FilterIndex are left as they were;
     * only ModifyTime is refreshed.
     */
    public static void edit(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        if (ms != null) ms.update();

        UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
        if (ms == null || userinfo == null) {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }

        String filterid = request.getParameter("filterid");
        filterid = Util.formatRequest(filterid, MailMain.s_os, SysConts.New_InCharSet);

        String filtertype = request.getParameter("filtertype");
        filtertype = Util.formatRequest(filtertype, MailMain.s_os, SysConts.New_InCharSet);

        String systype = request.getParameter("systype");
        systype = Util.formatRequest(systype, MailMain.s_os, SysConts.New_InCharSet);
        if (systype.equals("")) systype = "user";

        String domain = request.getParameter("domain");
        domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
        if (!mayEdit(userinfo, systype, domain)) {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }

        FilterList fl = null;
        String strReturnUrl = null;
        if (systype.equals("user")) {
            fl = FilterAdmin.getFilterList(userinfo.domain, userinfo.getUid(), 2);
            strReturnUrl = "filterlist.jsp";
        } else if (systype.equals("sys")) {
            fl = FilterAdmin.getSysFilterList(filtertype);
            strReturnUrl = new StringBuffer("maintsysfilterlist.jsp?filtertype=").append(filtertype).toString();
        } else if (systype.equals("domain")) {
            fl = FilterAdmin.getDomainFilterList(domain, filtertype);
            strReturnUrl = new StringBuffer("maintdomainfilterlist.jsp?filtertype=").append(filtertype).append("&domain=").append(domain).toString();
        } else if (systype.equals("monitor")) {
            fl = FilterAdmin.getMonitorList(filtertype);
            strReturnUrl = new StringBuffer("maintmonitorlist.jsp?filtertype=").append(filtertype).toString();
        } else if (systype.equals("autoforward")) {
            fl = FilterAdmin.getAutoForwardList(userinfo.domain, userinfo.getUid());
        } else if (systype.equals("autoreply")) {
            fl = FilterAdmin.getAutoReplyList(userinfo.domain, userinfo.getUid());
        }

        // findId searches only the list chosen by systype and filtertype, so an id from another
        // list leads to the info.sfempty page rather than an edit.
        Filter filter = fl.findId(filterid);
        if (filter == null) {
            XInfo.gotoInfo(hs, response, "info.sfempty", null, 0);
            return;
        }

        // The found rule is modified and fl is saved without re-adding the rule to the list.
        filter.ModifyTime = new java.util.Date();
        setValue(request, response, ms, filter);
        if (systype.equals("monitor")) {
            if (filtertype.equals("send")) {
                String from = request.getParameter("from");
                from = Util.formatRequest(from, MailMain.s_os, SysConts.New_InCharSet);
                filter.Name = from;
            } else if (filtertype.equals("rcpt")) {
                String rcpt = request.getParameter("rcpt");
                rcpt = Util.formatRequest(rcpt, MailMain.s_os, SysConts.New_InCharSet);
                filter.Name = rcpt;
            }
            filter.bEnable = true;
        }
        if (systype.equals("autoforward") || systype.equals("autoreply")) {
            filter.alCond.clear();
            Cond tempCond = null;
            tempCond = new Cond();
            tempCond.CondType = "all";
            filter.alCond.add(tempCond);
        }
        fl.save();

        XInfo.gotoInfo(hs, response, "info.sfsuccess", strReturnUrl, 0);
    }

    // The system and monitor lists are postmaster@root's; a domain's lists also its domain administrator's
    private static boolean mayEdit(UserInfo userinfo, String systype, String domain) {
        // The system administrator is exactly the account with uid "postmaster" in domain "root".
        boolean bSysAdmin = userinfo.getUid().equals("postmaster") && userinfo.domain.equals("root");
        if (systype.equals("sys") || systype.equals("monitor")) return bSysAdmin;
        // A domain administrator has usertype "D" and is accepted only for the domain named in the
        // request; a "D" user in a.com asking for domain b.com is refused.
        if (systype.equals("domain")) return bSysAdmin || (userinfo.account.usertype.equals("D") && userinfo.domain.equals(domain));
        // user, autoforward, autoreply and any other systype are allowed, because add and edit
        // fetch those lists by the caller's own domain and uid.
        return true;
    }

    /**
     * Rebuilds the rule's name, conditions, actions and flags from the form. Both the condition
     * and action lists are cleared first, so anything the form does not resend is dropped.
     */
    private static void setValue(HttpServletRequest request, HttpServletResponse response, MailSession ms, Filter filter) throws ServletException, java.io.IOException {
        String name = request.getParameter("name");
        name = Util.formatRequest(name, MailMain.s_os, SysConts.New_InCharSet);
        filter.Name = new String(name);

        filter.alCond.clear();
        String strTemp = request.getParameter("all");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        Cond tempCond = null;
        filter.alCond.clear();
        // all=true makes one match-everything condition and ignores every per-field box. Otherwise
        // one condition is added per non-blank field, in the fixed order from, rcpt, subject,
        // attachment, content, size, sendtime, rcpttime; if no field is filled, the rule ends up
        // with no conditions.
        if (strTemp.equals("true")) {
            tempCond = new Cond();
            tempCond.CondType = "all";
            filter.alCond.add(tempCond);
        } else {
            strTemp = request.getParameter("sender");
            strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
            // Blank or whitespace-only input skips this condition. The trimmed text becomes
            // CondContent, and the paired state parameter, which is not trimmed, supplies the
            // comparison stored in CondCond.
            strTemp = strTemp.trim();
            if (!strTemp.equals("")) {
                String strTemp1 = request.getParameter("statesender");
                strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
                tempCond = new Cond();
                tempCond.CondType = "from";
                tempCond.CondCond = new String(strTemp1);
                tempCond.CondContent = new String(strTemp);
                filter.alCond.add(tempCond);
            }
            strTemp = request.getParameter("rcpt");
            strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
            strTemp = strTemp.trim();
            if (!strTemp.equals("")) {
                String strTemp1 = request.getParameter("statercpt");
                strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
                tempCond = new Cond();
                tempCond.CondType = "rcpt";
                tempCond.CondCond = new String(strTemp1);
                tempCond.CondContent = new String(strTemp);
                filter.alCond.add(tempCond);
            }
            strTemp = request.getParameter("subject");
            strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
            strTemp = strTemp.trim();
            if (!strTemp.equals("")) {
                String strTemp1 = request.getParameter("statesubject");
                strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
                tempCond = new Cond();
                tempCond.CondType = "subject";
                tempCond.CondCond = new String(strTemp1);
                tempCond.CondContent = new String(strTemp);
                filter.alCond.add(tempCond);
            }
            strTemp = request.getParameter("attachment");
            strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
            strTemp = strTemp.trim();
            if (!strTemp.equals("")) {
                String strTemp1 = request.getParameter("stateattachment");
                strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
                tempCond = new Cond();
                tempCond.CondType = "attachment";
                tempCond.CondCond = new String(strTemp1);
                tempCond.CondContent = new String(strTemp);
                filter.alCond.add(tempCond);
            }
            strTemp = request.getParameter("content");
            strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
            strTemp = strTemp.trim();
            if (!strTemp.equals("")) {
                String strTemp1 = request.getParameter("statecontent");
                strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
                tempCond = new Cond();
                tempCond.CondType = "content";
                tempCond.CondCond = new String(strTemp1);
                tempCond.CondContent = new String(strTemp);
                filter.alCond.add(tempCond);
            }
            strTemp = request.getParameter("size");
            strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
            strTemp = strTemp.trim();
            if (!strTemp.equals("")) {
                // The form has no operator for size, so the entered value is always stored with
                // the comparison "more".
                String strTemp1 = "more";
                tempCond = new Cond();
                tempCond.CondType = "size";
                tempCond.CondCond = new String(strTemp1);
                tempCond.CondContent = new String(strTemp);
                filter.alCond.add(tempCond);
            }
            strTemp = request.getParameter("sendtime");
            strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
            strTemp = strTemp.trim();
            if (!strTemp.equals("")) {
                // Both time conditions always use the comparison "equal".
                String strTemp1 = "equal";
                tempCond = new Cond();
                tempCond.CondType = "sendtime";
                tempCond.CondCond = new String(strTemp1);
                tempCond.CondContent = new String(strTemp);
                filter.alCond.add(tempCond);
            }
            strTemp = request.getParameter("rcpttime");
            strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
            strTemp = strTemp.trim();
            if (!strTemp.equals("")) {
                String strTemp1 = "equal";
                tempCond = new Cond();
                tempCond.CondType = "rcpttime";
                tempCond.CondCond = new String(strTemp1);
                tempCond.CondContent = new String(strTemp);
                filter.alCond.add(tempCond);
            }
        }

        strTemp = request.getParameter("action");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);

        filter.alAction.clear();
        Action action = null;
        // At most one action is stored. The action parameter names it, and its argument comes from
        // a parameter of the same name, except that moveto reads "folder". reject takes no
        // argument, and an unrecognised value leaves the rule with no action.
        if (strTemp.equals("reject")) {
            action = new Action();
            action.ActionName = "reject";
            filter.alAction.add(action);
        } else if (strTemp.equals("moveto")) {
            action = new Action();
            action.ActionName = "moveto";
            String strTemp1 = request.getParameter("folder");
            strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
            action.ActionContent = new String(strTemp1);
            filter.alAction.add(action);
        } else if (strTemp.equals("forward")) {
            action = new Action();
            action.ActionName = "forward";
            String strTemp1 = request.getParameter("forward");
            strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
            action.ActionContent = new String(strTemp1);
            filter.alAction.add(action);
        } else if (strTemp.equals("plugin")) {
            action = new Action();
            action.ActionName = "plugin";
            String strTemp1 = request.getParameter("plugin");
            strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
            action.ActionContent = new String(strTemp1);
            filter.alAction.add(action);
        } else if (strTemp.equals("reply")) {
            action = new Action();
            action.ActionName = "reply";
            String strTemp1 = request.getParameter("reply");
            strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
            action.ActionContent = new String(strTemp1);
            filter.alAction.add(action);
        } else if (strTemp.equals("message")) {
            action = new Action();
            action.ActionName = "message";
            String strTemp1 = request.getParameter("message");
            strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
            action.ActionContent = new String(strTemp1);
            filter.alAction.add(action);
        }

        // Only the literal "true" sets each flag; any other value clears it.
        String strTemp1 = request.getParameter("continue");
        strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
        if (strTemp1.equals("true"))
            filter.bContinue = true;
        else
            filter.bContinue = false;
        strTemp1 = request.getParameter("benable");
        strTemp1 = Util.formatRequest(strTemp1, MailMain.s_os, SysConts.New_InCharSet);
        if (strTemp1.equals("true"))
            filter.bEnable = true;
        else
            filter.bEnable = false;
    }

    /**
     * Removes the rule named by the delid parameter. It uses the same permission check and list
     * choice as add and edit, but a refused or logged-out caller is redirected to a static
     * login-failure page instead of the info page.
     */
    public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        if (ms != null) ms.update();

        UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
        if (ms == null || userinfo == null) {
            response.sendRedirect("info/loginfail.html");
            return;
        }

        String filterid = request.getParameter("delid");
        filterid = Util.formatRequest(filterid, MailMain.s_os, SysConts.New_InCharSet);

        String filtertype = request.getParameter("filtertype");
        filtertype = Util.formatRequest(filtertype, MailMain.s_os, SysConts.New_InCharSet);

        String systype = request.getParameter("systype");
        systype = Util.formatRequest(systype, MailMain.s_os, SysConts.New_InCharSet);
        if (systype.equals("")) systype = "user";

        String domain = request.getParameter("domain");
        domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
        if (!mayEdit(userinfo, systype, domain)) {
            response.sendRedirect("info/loginfail.html");
            return;
        }

        FilterList fl = null;
        String strReturnUrl = null;
        if (systype.equals("user")) {
            fl = FilterAdmin.getFilterList(userinfo.domain, userinfo.getUid(), 2);
            strReturnUrl = "filterlist.jsp";
        } else if (systype.equals("sys")) {
            fl = FilterAdmin.getSysFilterList(filtertype);
            strReturnUrl = new StringBuffer("maintsysfilterlist.jsp?filtertype=").append(filtertype).toString();
        } else if (systype.equals("domain")) {
            fl = FilterAdmin.getDomainFilterList(domain, filtertype);
            strReturnUrl = new StringBuffer("maintdomainfilterlist.jsp?filtertype=").append(filtertype).append("&domain=").append(domain).toString();
        } else if (systype.equals("monitor")) {
            fl = FilterAdmin.getMonitorList(filtertype);
            strReturnUrl = new StringBuffer("maintmonitorlist.jsp?filtertype=").append(filtertype).toString();
        }

        // If the id is not in the chosen list, nothing is saved and the info.sfempty page still
        // links back to the list.
        Filter filter = fl.findId(filterid);
        if (filter != null) {
            fl.alFilter.remove(filter);
            fl.save();
            XInfo.gotoInfo(hs, response, "info.dfsuccess", strReturnUrl, 0);
        } else {
            XInfo.gotoInfo(hs, response, "info.sfempty", strReturnUrl, 0);
        }
    }
}
