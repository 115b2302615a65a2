/*
 * Handles the webmail compose form and resend requests. doPost checks the session, the user and
 * the send frequency, then reads the form fields. It builds one Message with recipients, extra
 * headers, body, signature and attachments, and writes it according to the action code: to the
 * spool, the draft folder, the tmp folder for preview, the sometime folder, or the spool as a
 * receipt. It can then save a copy into the send folder after a quota check. resend rebuilds a
 * stored message and hands it back to the spool, and sendToSpoolMessage writes an SMS request file
 * for either path when a mobile number was posted.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.mime.Message;
import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.MessagePhrase;
import dorvetix.util.MessagePhraseList;
import dorvetix.util.Signature;
import dorvetix.util.SysConts;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;

/**
 * Holds only static entry points and constants; every request's state comes from the servlet
 * session, the MailSession kept by MailMain.s_sessionadmin, and MailMain/ServerConf statics.
 */
public class SendMail {

    /**
     * Action codes doPost compares against iSendType with ==. A value matching none of them builds
     * the message but writes nothing, skips the sent copy, and still ends on the info.success
     * page.
     */
    public static int ACTION_SENDMAIL = 0;
    public static int ACTION_SAVEDRAFT = 1;
    public static int ACTION_PREVIEW = 2;
    public static int ACTION_SENDSOMETIME = 3;
    public static int ACTION_NOTIFICATION = 4;

    /**
     * The gates run in this order: known session, userinfo attribute, send frequency. Each failing
     * gate shows an info page and returns before any parameter is read or any file is touched.
     * After that the message is fully assembled before the iSendType branch decides where SendMsg
     * writes it.
     */
    public static void doPost(HttpServletRequest request, HttpServletResponse response, int iSendType) throws ServletException, IOException {
        //1) 验证基本参数合法性
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        // A session id unknown to s_sessionadmin means not logged in; the info.nologin page is the
        // whole response.
        if (!MailMain.s_sessionadmin.hasSession(session_id)) {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }

        //2)获取一些会话信息
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        ms.update();

        //3)首先判断是否超过了邮件发送的最快频率！
        UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
        if (userinfo == null) {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }
        // A positive result from RefreshFreq(0) stops the request with info.morefreq, so nothing
        // is spooled or saved.
        int iRetTimes = userinfo.RefreshFreq(0);
        if (iRetTimes > 0) {
            XInfo.gotoInfo(hs, response, "info.morefreq", null, 0);
            return;
        }

        //4) 获取一些基本参数
        String temp_path = ms.temp_path + SysConts.FILE_SEPARATOR + "attach";
        //确保当前目录存在
        try {
            File file = new File(temp_path);
            if (!file.exists() || file.isDirectory()) {
                file.mkdir();
            }
        } catch (Exception e) {
        }
        // Every text parameter goes through Util.formatRequest with the server OS and the input
        // charset before use.
        String str_sender = request.getParameter("sender");
        str_sender = Util.formatRequest(str_sender, MailMain.s_os, SysConts.New_InCharSet);

        String str_attachfilealias = request.getParameter("attachfilealias");
        str_attachfilealias = Util.formatRequest(str_attachfilealias, MailMain.s_os, SysConts.New_InCharSet);


        String str_attachfilename = request.getParameter("attachfilename");
        str_attachfilename = Util.formatRequest(str_attachfilename, MailMain.s_os, SysConts.New_InCharSet);

        // The two arrays are paired by index in the attachment loop. For example, aliases "a1,a2"
        // with names "x.txt\r\ny.doc" pair a1 with x.txt and a2 with y.doc.
        String[] attachFileAlias = Util.split(str_attachfilealias, ",");
        String[] attachFileName = Util.split(str_attachfilename, "\r\n");
        //4.1)按配置记录客户端的MAC地址
        String str_mac = null;

        // The MAC value is read only when the config flag is on. An empty value counts as absent,
        // so no X-TM-MAC header is added.
        if (ServerConf.b_WM_IE_RECORD_MAC) {
            str_mac = request.getParameter("mac");
            if (str_mac != null && str_mac.equals("")) {
                str_mac = null;
            }
        }

        // A missing or empty charset both fall back to UTF-8, which becomes the message's
        // m_SendCharset.
        String charset = request.getParameter("charset");
        if (charset == null) {
            charset = "UTF-8";
        }

        if (charset.equals("")) {
            charset = "UTF-8";
        }

        //4.2)查看是否需要返回执行回执
        String str_notification = request.getParameter("notification");
        if (str_notification == null) {
            str_notification = "";
        }

        String to = request.getParameter("to");
        to = Util.formatRequest(to, MailMain.s_os, SysConts.New_InCharSet);
        String cc = request.getParameter("cc");
        cc = Util.formatRequest(cc, MailMain.s_os, SysConts.New_InCharSet);

        String bcc = request.getParameter("bcc");
        bcc = Util.formatRequest(bcc, MailMain.s_os, SysConts.New_InCharSet);

        // cc and bcc may be omitted from the form and become empty strings before splitting.
        if (cc == null) {
            cc = "";
        }
        if (bcc == null) {
            bcc = "";
        }

        // Commas are turned into semicolons so either separator works: "a@x,b@y;c@z" becomes
        // "a@x;b@y;c@z" before each list is split on ";".
        to = to.replace(',', ';');
        cc = cc.replace(',', ';');
        bcc = bcc.replace(',', ';');
        Vector v_to = Util.splitV(to, ";");
        Vector v_cc = Util.splitV(cc, ";");
        Vector v_bcc = Util.splitV(bcc, ";");

        String str_msgid = request.getParameter("msgid");
        str_msgid = Util.formatRequest(str_msgid, MailMain.s_os, SysConts.New_InCharSet);

        String str_subject = request.getParameter("subject");
        str_subject = Util.formatRequest(str_subject, MailMain.s_os, SysConts.New_InCharSet);

        String str_cb1 = request.getParameter("cb1");
        str_cb1 = Util.formatRequest(str_cb1, MailMain.s_os, SysConts.New_InCharSet);
        String str_body = "";
        boolean bUseHtml = false;
        // A cb1 value of "html" takes the body from htmlbody and sets the HTML flag later passed
        // to every SendMsg call; any other value uses the plain body field.
        if (str_cb1.equals("html")) {
            bUseHtml = true;
            str_body = request.getParameter("htmlbody");
        } else {
            str_body = request.getParameter("body");
        }
        str_body = Util.formatRequest(str_body, MailMain.s_os, SysConts.New_InCharSet);
        String str_signature = request.getParameter("signature");
        str_signature = Util.formatRequest(str_signature, MailMain.s_os, SysConts.New_InCharSet);
        Signature s;
        //如果签名档存在，则将签名写入到邮件body中
        if ((s = userinfo.us_signature.find(str_signature)) != null) {
            str_body += "\r\n\r\n" + s.content;
        }

        // sRcptTo, sCc and sBcc keep each entry as typed, joined by commas, for the header fields.
        // sRealTo gathers only the parsed address part of every to, cc and bcc entry.
        Enumeration xenum;
        String sRcptTo = "";

        String sCc = "";
        String sBcc = "";
        String strTemp = "";
        String sRealTo = "";
        FullMailAddress fma = null;

        //8.1) to
        xenum = v_to.elements();
        while (xenum.hasMoreElements()) {
            strTemp = (String) xenum.nextElement();
            if (sRcptTo.equals("")) {
                sRcptTo = strTemp;
            } else {
                sRcptTo += "," + strTemp;
            }

            // When ParseMailFullAddress returns null, the entry still appears in the header string
            // but adds nothing to sRealTo.
            fma = MailCoder.ParseMailFullAddress(strTemp);
            if (fma != null) {
                if (sRealTo.equals("")) {
                    sRealTo = new String(fma.m_sAddress);
                } else {
                    sRealTo += ("," + new String(fma.m_sAddress));
                }
            }
        }


        //8.2) cc
        if (v_cc != null) {

            xenum = v_cc.elements();
            while (xenum.hasMoreElements()) {
                strTemp = (String) xenum.nextElement();
                if (sCc.equals("")) {
                    sCc = strTemp;
                } else {
                    sCc += "," + strTemp;
                }
                fma = MailCoder.ParseMailFullAddress(strTemp);
                if (fma != null) {
                    if (sRealTo.equals("")) {
                        sRealTo = new String(fma.m_sAddress);
                    } else {
                        sRealTo += ("," + new String(fma.m_sAddress));
                    }
                }
            }
        }



        //8.3) bcc
        if (v_bcc != null) {
            xenum = v_bcc.elements();
            while (xenum.hasMoreElements()) {
                strTemp = (String) xenum.nextElement();
                if (sBcc.equals("")) {
                    sBcc = strTemp;
                } else {
                    sBcc += "," + strTemp;
                }
                fma = MailCoder.ParseMailFullAddress(strTemp);
                if (fma != null) {
                    if (sRealTo.equals("")) {
                        sRealTo = new String(fma.m_sAddress);
                    } else {
                        sRealTo += ("," + new String(fma.m_sAddress));
                    }
                }
            }
        }


        //我们仅仅打算使用消息的一些简单部分，所以直接初始化基类Message
        Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
        tempMsg.m_SendCharset = charset;

        // The extra-header table is created if the constructor left it null, before any header is
        // put into it.
        if (tempMsg.m_hsOtherHeader == null) {
            tempMsg.m_hsOtherHeader = new Hashtable();
        }

        //如果有返回执行回执请求。
        if (str_notification.equals("true")) {
            // The receipt goes to the user's default mail address, the same address set as From
            // below.
            tempMsg.m_hsOtherHeader.put("Disposition-Notification-To", ms.userinfo.getDefaultMailAddress());
        }

        //记录发信人的IP地址
        tempMsg.m_hsOtherHeader.put("X-TM-Originating-IP", ms.Remote_addr);

        if (str_mac != null) {
            tempMsg.m_hsOtherHeader.put("X-TM-MAC", str_mac);
        }

        //设置消息体
        tempMsg.setBody(str_body);

        //设置发信人
        tempMsg.setFrom(ms.userinfo.getDefaultMailAddress());


        //设置发信人用户姓名
        if (ms.userinfo.profile.first_name == null || ms.userinfo.profile.first_name.equals("")) {
            tempMsg.setFromUser(ms.userinfo.getUid());
        } else {
            tempMsg.setFromUser(ms.userinfo.profile.first_name);
        }

        //设置主题
        tempMsg.setSubject(str_subject);

        //设置to
        tempMsg.setTo(sRcptTo);

        //设置Cc
        tempMsg.setCc(sCc);

        //设置Bcc
        tempMsg.setBCc(sBcc);

        //设置RealTo
        tempMsg.setRealTo(sRealTo);

        String sFileAlias = "";
        String sFileName = "";

        TFileSet fs = null;
        // Empty aliases are skipped. An alias starting with "n" is a file-cabinet entry; any other
        // alias names an uploaded file in the attach folder.
        for (int i = 0; i < attachFileAlias.length; i++) {
            if (attachFileAlias[i].equals("")) {
                continue;
            }
            sFileAlias = attachFileAlias[i];
            sFileName = attachFileName[i];
            if (!sFileAlias.startsWith("n")) {
                sFileAlias = temp_path + SysConts.FILE_SEPARATOR + sFileAlias;
                // Canonical paths are compared, so an alias such as "../x" that resolves outside
                // the attach folder is skipped silently instead of attached.
                if (!isInsideDir(temp_path, sFileAlias)) {
                    continue;
                }

                //去掉文件名中的路径部分
                int slash = Math.max(sFileName.lastIndexOf('/'), sFileName.lastIndexOf('\\'));
                if (slash > -1) {
                    sFileName = sFileName.substring(slash + 1);
                }
                if (sFileName.equals("")) {
                    sFileName = "UNKNOWN";
                }

                //添加一个附件
                tempMsg.addAttachFile(sFileAlias, sFileName);
            } else {//文件柜中的文件，名称格式为"别名|..."
                // The file set is fetched at most once per request, and only if at least one
                // cabinet entry is present.
                if (fs == null) {
                    fs = TFileAdmin.getTFileSet(request, response);
                }
                String realAlias = "";
                String realName = "";
                // The alias is the text before the first "|": "12|report.doc" looks up "12". The
                // attached path and name then come from the found TFile, not from the posted name;
                // an alias that is not found is skipped.
                realAlias = sFileName.substring(0, sFileName.indexOf("|"));
                TFile tf = fs.findFile(realAlias);
                if (tf != null) {
                    realAlias = tf.getRealPath(userinfo.domain, userinfo.getUid());
                    realName = tf.name;
                    tempMsg.addAttachFile(realAlias, realName);
                }
            }
        }


        if (iSendType == ACTION_SENDMAIL) {
            //这是正常的发送
            temp_path = MailMain.s_config.getSpoolLocalPath();
            String temppath = MailMain.s_config.getServerTempPath();
            // A nonzero SendMsg result shows info.sendfail and returns, so no SMS is written and
            // no sent copy is saved.
            if (tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SENDMAIL, bUseHtml, "webmail") != 0) {
                XInfo.gotoInfo(hs, response, "info.sendfail", null, 0);
                return;
            }
            if (ServerConf.b_WM_SMS_ENABLE) {
                sendToSpoolMessage(ms, userinfo, request, response);
            }
        } else if (iSendType == ACTION_SAVEDRAFT) {
            //保存草稿，首先要看配额是否足够

            //设置草稿箱路径
            temp_path = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR + ms.userinfo.domain + SysConts.FILE_SEPARATOR + ms.userinfo.getUid() + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "draft";

            //得到以前的草稿消息文件（原来的）
            String oldMsgFile = temp_path + SysConts.FILE_SEPARATOR + str_msgid;
            //(1)获取配额和新的邮件大小比较
            //(2)需要减去旧的草稿大小
            UserSpace us = ms.userinfo.getUserSpace();
            int iSize = us.iUsedSize_byte;
            int iNum = us.iMsgNum;
            File file = new File(oldMsgFile);
            //新空间=原空间+新的大小-旧的大小。
            int iFutureSize = iSize + tempMsg.getFutureSize() - (int) file.length();
            //新数目=原数目+1
            int iFutureNum = us.iMsgNum + 1;
            //判定空间是否足够
            if (us.judgeMore(iFutureSize, iFutureNum) != 0) {
                XInfo.gotoInfo(hs, response, "info.moresize", null, 0);
                return;
            }
            //写用户的传输日志
            MessageAdmin.inoutMsg(ms.userinfo.domain, ms.userinfo.getUid(), "-", "mail", "draft", str_msgid);

            //删除必要的旧文件:
            if (file.exists() && file.isFile() && isInsideDir(temp_path, oldMsgFile)) {
                iSize -= ((int) file.length());
                iNum--;
                file.delete();
            }

            String temppath = MailMain.s_config.getServerTempPath();
            // The SendMsg result is not checked here; the totals use m_lMsgSize as left after this
            // call.
            tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SAVEMAIL, bUseHtml, "draft");

            //在iSize和iNum中存入新的计算结果。
            iSize += ((int) tempMsg.m_lMsgSize);
            iNum++;
            //最后更新空间
            ms.userinfo.WriteUserSpace(iSize, iNum);
            //写用户的传输日志
            MessageAdmin.inoutMsg(ms.userinfo.domain, ms.userinfo.getUid(), "+", "mail", "draft", tempMsg.m_iMsgid);
        } else if (iSendType == ACTION_PREVIEW) {
            //定向到临时/TMP目录
            temp_path = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR + ms.userinfo.domain + SysConts.FILE_SEPARATOR + ms.userinfo.getUid() + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "tmp";

            String temppath = MailMain.s_config.getServerTempPath();
            // The preview copy is written into Maildir/tmp. Its path is stored in ms.hsTempfile
            // under the new message id so the showmsg view can find it.
            tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SAVEMAIL, bUseHtml, "preview");
            //临时邮件生成后，就重定向到相关显示流程去。
            String previewmsgfile = temp_path + SysConts.FILE_SEPARATOR + tempMsg.m_iMsgid;
            ms.hsTempfile.put(tempMsg.m_iMsgid, previewmsgfile);
            // The return here skips the sent-copy step and the final info page, because the
            // redirect is the response.
            response.sendRedirect("mailmain?type=showmsg&mbid=0&msgid=" + tempMsg.m_iMsgid + "&mbtype=tmp&page=0&preview=1");
            return;
        } else if (iSendType == ACTION_SENDSOMETIME) {
            //定时发送：生成一个消息文件到邮件目录下的sometime目录中，由计划任务来投放。
            //(1)从请求参数得到发送时间
            String sYear = request.getParameter("year");
            String sMonth = request.getParameter("month");
            String sDate = request.getParameter("datex");
            String sHour = request.getParameter("hour");
            String sMinute = request.getParameter("minute");

            // Each field is parsed with Util.getInt4String. The deprecated Date constructor takes
            // year minus 1900 and a zero-based month, so a form month of 1 becomes index 0
            // (January). Seconds are fixed at zero.
            int iYear = Util.getInt4String(sYear);
            int iMonth = Util.getInt4String(sMonth);
            int iDate = Util.getInt4String(sDate);
            int iHour = Util.getInt4String(sHour);
            int iMinute = Util.getInt4String(sMinute);
            //设置消息的定时时间：年份要-1900，月份从0开始
            tempMsg.m_SendSomeTimeDate = new Date(iYear - 1900, iMonth - 1, iDate, iHour, iMinute, 0);

            //(2)生成文件到定时文件目录下面
            temp_path = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR + ms.userinfo.domain + SysConts.FILE_SEPARATOR + ms.userinfo.getUid() + SysConts.FILE_SEPARATOR + "sometime";
            File fSometime = new File(temp_path);
            if (!fSometime.exists()) {
                fSometime.mkdir();
            }
            String temppath = MailMain.s_config.getServerTempPath();
            if (tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SENDSOMETIME, bUseHtml, "sometime") != 0) {
                XInfo.gotoInfo(hs, response, "info.sendfail", null, 0);
                return;
            }
        } else if (iSendType == ACTION_NOTIFICATION) {
            //发送回执
            temp_path = MailMain.s_config.getSpoolLocalPath();

            String temppath = MailMain.s_config.getServerTempPath();
            // A receipt is spooled like a normal send with its own tag, but its SendMsg result is
            // not checked, and the SMS step follows if enabled.
            tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SENDMAIL, bUseHtml, "notification");

            if (ServerConf.b_WM_SMS_ENABLE) {
                sendToSpoolMessage(ms, userinfo, request, response);
            }
        }

        //还需要做的是，看看caller是否需要自己备份一份到send目录下去
        String str_savesend = request.getParameter("savesend");
        if (str_savesend == null) {
            str_savesend = "";
        }

        // Only send and scheduled send save a copy, and only when savesend is exactly "true".
        // Drafts, previews and receipts never do.
        if (str_savesend.equals("true")) {
            if (iSendType == ACTION_SENDMAIL || iSendType == ACTION_SENDSOMETIME) {
                //对于正常发送和定时发送来说，都需要生成一份到自己的发件箱目录。
                temp_path = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR + ms.userinfo.domain + SysConts.FILE_SEPARATOR + ms.userinfo.getUid() + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "send";

                //要判断空间大小和数目。
                UserSpace us = ms.userinfo.getUserSpace();
                //我们预先计算出大小
                int iFutureSize = us.iUsedSize_byte + tempMsg.getFutureSize();
                int iFutureNum = us.iMsgNum + 1;
                //判断空间是否足够
                if (us.judgeMore(iFutureSize, iFutureNum) != 0) {
                    XInfo.gotoInfo(hs, response, "info.moresize", null, 0);
                    return;
                }
                String temppath = MailMain.s_config.getServerTempPath();
                tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SAVEMAIL, bUseHtml, "webmail");
                //更新空间
                int iSize = us.iUsedSize_byte + ((int) tempMsg.m_lMsgSize);
                int iNum = us.iMsgNum + 1;
                ms.userinfo.WriteUserSpace(iSize, iNum);
                //写用户的传输日志
                MessageAdmin.inoutMsg(ms.userinfo.domain, ms.userinfo.getUid(), "+", "mail", "send", tempMsg.m_iMsgid);
            }
        }


        String returnUrl = null;

        // Setting "1" sends the browser back two history entries; any other value closes the
        // window.
        if (ServerConf.s_WM_WINDOW_SHOWTYPE.equals("1")) {
            returnUrl = "javascript:window.history.go(-2);";
        } else {
            returnUrl = "javascript:window.close();";
        }

        // Drafts get their own success text. A receipt marks the message cached in the session as
        // notified and redirects to a static page; everything else shows info.success.
        if (iSendType == ACTION_SAVEDRAFT) {
            XInfo.gotoInfo(hs, response, "info.savedraftsuccess", returnUrl, 0);
        } else if (iSendType == ACTION_NOTIFICATION) {
            setNotification(request, response);
            response.sendRedirect("info/sendnotificationsuccess.html");
        } else {
            XInfo.gotoInfo(hs, response, "info.success", returnUrl, 0);
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Requiring base plus a separator
     * means neither base itself nor a sibling like "attach2" passes. Any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Works on the message stored in the session under "showmsg"; when there is none, nothing is
     * written.
     */
    private static void setNotification(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession(true);
        Message msg = null;
        msg = (Message) session.getAttribute("showmsg");
        if (msg == null) {
            return;
        }
        //设置Notification,setNotification = true
        msg.WriteNotification(true);
    }

    /**
     * Same gates as doPost, except that mbtype and msgid are validated with isEntryName before
     * userinfo and the frequency check. The stored message is rebuilt in a temp folder and passed
     * to Resend.
     */
    public static void resend(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        if (!MailMain.s_sessionadmin.hasSession(session_id)) {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }
        //2)获取一些会话信息
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        ms.update();

        //3) 获取一些基本参数
        String mbid = request.getParameter("mbid");
        if (mbid == null) {
            mbid = "0";
        }

        // A missing msgid becomes "0" before validation.
        String strMsgid = request.getParameter("msgid");
        if (strMsgid == null) {
            strMsgid = "0";
        }


        String mbtype = request.getParameter("mbtype");
        // a folder and a message are single names: the temp directories below stay in the session's
        if (!MessageAdmin.isEntryName(mbtype) || !MessageAdmin.isEntryName(strMsgid)) {
            // Invalid names end the request here, before any directory is created.
            XInfo.gotoInfo(hs, response, "info.sendfail", null, 0);
            return;
        }

        //4) 再次验证
        UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
        if (userinfo == null) {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }

        //5)首先判断是否超过了邮件发送的最快频率！
        int iRetTimes = userinfo.RefreshFreq(0);
        if (iRetTimes > 0) {
            XInfo.gotoInfo(hs, response, "info.morefreq", null, 0);
            return;
        }

        // 6)下面开始重发干活
        String prefix = ms.temp_path;
        String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }
        path += SysConts.FILE_SEPARATOR + mbtype;
        file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }
        path += SysConts.FILE_SEPARATOR + strMsgid;
        file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }

        //如果原来是附件，处理后生成新临时邮件的相对地址
        String href_prefix = "temp/" + ms.session_id + "/" +
                userinfo.getUid() + "@" + userinfo.domain + "/" + mbtype + "/" + strMsgid + "/";

        //通过原邮件生成新的临时邮件
        Message msg = MessageAdmin.getMsgWhole(userinfo.domain, userinfo.getUid(), mbtype, strMsgid, path, href_prefix);

        String temp_path = MailMain.s_config.getSpoolLocalPath();
        String temppath = MailMain.s_config.getServerTempPath();
        // The Resend result chooses the final page. The SMS step runs before that check, whether
        // or not Resend succeeded.
        int iRet = msg.Resend(ms, temppath, temp_path, ms.userinfo.domain);
        if (ServerConf.b_WM_SMS_ENABLE) {
            sendToSpoolMessage(ms, userinfo, request, response);
        }

        String returnUrl = null;
        if (ServerConf.s_WM_WINDOW_SHOWTYPE.equals("1")) {
            returnUrl = "javascript:window.history.go(-2);";
        } else {
            returnUrl = "javascript:window.close();";
        }
        if (iRet == 0) {
            XInfo.gotoInfo(hs, response, "info.success", returnUrl, 0);
        } else {
            XInfo.gotoInfo(hs, response, "info.sendfail", returnUrl, 0);
        }
    }

    /**
     * Writes an SMS request only when the mobile parameter is non-empty. The file is built and
     * closed in the server temp folder, then copied into the spool message folder and the temp
     * file is deleted. The spool folder thus receives only a complete file.
     */
    public static void sendToSpoolMessage(MailSession ms, UserInfo userinfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String str_mobile = request.getParameter("mobile");
        str_mobile = Util.formatRequest(str_mobile, MailMain.s_os, SysConts.New_InCharSet);
        if (str_mobile.equals("")) {
            return;
        }
        Date date = new Date();
        //order:时间+uid+domain+wm
        String msgfile = date.getTime() + "." + userinfo.getUid() + "." + userinfo.domain + ".wm";
        String temppath = MailMain.s_config.getServerTempPath();
        String filename = temppath + SysConts.FILE_SEPARATOR + msgfile;
        File fMsg = new File(filename);
        RandomAccessFile rfMsg = new RandomAccessFile(filename, "rw");
        //发送webmail消息
        rfMsg.write("MESSAGE TYPE: WEB_MAIL\r\n".getBytes());
        //发送过滤指令
        rfMsg.write("FILTER:".getBytes());
        rfMsg.write(userinfo.getUid().getBytes());
        rfMsg.write("@".getBytes());
        rfMsg.write(userinfo.domain.getBytes());
        // Returns in the mobile value are turned into spaces by replaceReturn2Space, so the filter
        // stays on one line.
        rfMsg.write(("#send#" + Util.replaceReturn2Space(str_mobile) + "\r\n").getBytes());
        //发送数据开始标志
        rfMsg.write(SysConts.SPOOL_FILE_DATA_START.getBytes());
        rfMsg.write("\r\n".getBytes());
        //得到自定义短信息
        String selfmessage = request.getParameter("selfmessage");
        selfmessage = Util.formatRequest(selfmessage, MailMain.s_os, SysConts.New_InCharSet);
        //得到常用语短信息
        String messagephrase = request.getParameter("messagephrase");
        messagephrase = Util.formatRequest(messagephrase, MailMain.s_os, SysConts.New_InCharSet);
        // An empty self message means the named phrase is used. If no phrase matches, the
        // half-written file is closed and deleted and nothing reaches the spool.
        if (selfmessage.equals("")) {
            //说明自定义短信息为空，我们必须用到常用语信息
            MessagePhraseList mpl = MessagePhraseAdmin.getMessagePhraseList(userinfo.domain, userinfo.getUid());
            MessagePhrase tempMP = null;
            tempMP = mpl.find(messagephrase);
            if (tempMP == null) {
                //常用语不存在，删除该文件，返回
                rfMsg.close();
                fMsg.delete();
                return;
            }
            //写Phrase信息
            //编码Body信息体
            rfMsg.write(tempMP.content.getBytes(SysConts.New_InCharSet));
        } else {
            //直接写自定义信息
            //编码Body信息体
            rfMsg.write(selfmessage.getBytes(SysConts.New_InCharSet));
        }
        rfMsg.close();
        String spoolpath = MailMain.s_config.getSpoolMessagePath();
        String targetname = spoolpath + SysConts.FILE_SEPARATOR + msgfile;
        Util.copyFile(filename, targetname);
        fMsg.delete();
    }
}
