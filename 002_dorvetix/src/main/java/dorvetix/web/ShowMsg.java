/*
 * Handles two mail pages: showing one stored message and preparing its print view. Both handlers
 * require the session id to be registered with MailMain.s_sessionadmin and a "userinfo" session
 * attribute, and redirect to an info page otherwise. show takes the folder and message from
 * request parameters, can step to the next or previous message, records the selection in the
 * session, writes 'R' into the first byte of the stored message file, expands the message under
 * the session's temp directory and hands the parsed Message to msgmain.jsp. printview reads the
 * mbtype and msgid that show left in the session, expands the message the same way, renders its
 * content and hands both to printview.jsp.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.mime.Message;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * <p>
 * Description: 对邮件信件进行操作
 * </p>
 */
public class ShowMsg {
    /**
     * 显示邮件
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public static void show(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // getSession(true) creates a session when none exists, but a new session's id is not in
        // the mail session registry, so it is sent to the no-login page.
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        if (MailMain.s_sessionadmin.hasSession(session_id) == false) {
            response.sendRedirect("info/nologin.html");
            return;
        }
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        ms.update();

        UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
        if (userinfo == null) {
            response.sendRedirect("info/loginfail.html");
            return;
        }

        // mbid defaults to "0" and is only copied into the session; no path below uses it.
        String mbid = request.getParameter("mbid");
        if(mbid == null)
            mbid = "0";
        String strNext = request.getParameter("next");
        if (strNext == null) {
            strNext = "";
        }

        // mbtype has no default; it is checked only by the entry-name test further down.
        String mbtype = request.getParameter("mbtype");
        // showsubtype is dropped before any early redirect, so a failed request leaves no subtype
        // from an earlier message.
        hs.removeAttribute("showsubtype");
        String subtype = request.getParameter("subtype");
        if(subtype == null)
            subtype = "";
        String strMsgid = request.getParameter("msgid");
        if (strMsgid == null) {
            strMsgid = "0"; // 没有的话，使用默认值
        }

        // 对于预览状态的特殊处理
        String preview = request.getParameter("preview");
        if (preview == null) {
            preview = "";
        }
        // 以下要处理的是，如果有参数"next"，说明了特殊的要求，即要求显示前一封信和后一封信
        if (strNext.equals("") == false) {
            // Only "1" asks for the next message; any other non-empty value, such as "0" or "2",
            // asks for the previous one.
            if (strNext.equals("1")) // 要下一封信
                strMsgid = MessageAdmin.getNextMsgId(userinfo.domain, userinfo
                        .getUid(), mbtype, strMsgid, 0, true); // 取到这封信的下一封信息
            else
                // 要上一封信
                strMsgid = MessageAdmin.getNextMsgId(userinfo.domain, userinfo
                        .getUid(), mbtype, strMsgid, 0, false); // 取到这封信的上一封信息
        }
        // A null id here means there was no neighbouring message, and it falls back to "0" like a
        // missing msgid.
        if (strMsgid == null) // 无下一封信而得到的
            strMsgid = "0";
        // a folder and a message are single names: the paths below stay in the user's folders
        if (!MessageAdmin.isEntryName(mbtype) || !MessageAdmin.isEntryName(strMsgid)) {
            response.sendRedirect("info/notfindmsg.html");
            return;
        }

        // Old values are removed first so that "preview" stays unset unless this request sets
        // preview=1 again.
        hs.removeAttribute("mbid");
        hs.removeAttribute("msgid");
        hs.removeAttribute("mbtype");
        hs.removeAttribute("preview");
        // 特殊处理：预览状态
        if (preview.equals("1"))
            hs.setAttribute("preview", "1");
        hs.setAttribute("mbid", mbid);
        hs.setAttribute("msgid", strMsgid);
        hs.setAttribute("mbtype", mbtype);

        // 阅读邮件立即读取邮件，改变邮件状态
        // 先取出要操作的邮件
        boolean bSometime = false;  // 主要用于确定是不是从临时邮箱取信
        // The path stays null when Folder.beBox(mbtype) is true. For domain example.com, uid u1
        // and msgid 17, the sometime box gives mailDir/example.com/u1/SOMETIME_BOX/17 and folder
        // "work" gives mailDir/example.com/u1/Maildir/work/17.
        String strMailFolderPath = null;
        if (Folder.beBox(mbtype) == false) {
            if (mbtype.equals(Folder.SOMETIME_BOX)) {
                strMailFolderPath = new StringBuffer(String.valueOf(MailMain.s_config
                        .getMailDirPath())).append(SysConts.FILE_SEPARATOR)
                        .append(userinfo.domain).append(
                                SysConts.FILE_SEPARATOR).append(
                                userinfo.getUid()).append(
                                SysConts.FILE_SEPARATOR).append(
                                Folder.SOMETIME_BOX).append(
                                SysConts.FILE_SEPARATOR).append(strMsgid)
                        .toString();
                bSometime = true;
            } else {

                strMailFolderPath = new StringBuffer(String.valueOf(MailMain.s_config
                        .getMailDirPath())).append(SysConts.FILE_SEPARATOR)
                        .append(userinfo.domain).append(
                                SysConts.FILE_SEPARATOR).append(
                                userinfo.getUid()).append(
                                SysConts.FILE_SEPARATOR).append("Maildir")
                        .append(SysConts.FILE_SEPARATOR).append(mbtype).append(
                                SysConts.FILE_SEPARATOR).append(strMsgid)
                        .toString();
            }
        }

        // 在邮件文件首字节写入 'R'，改变邮件状态
        // (not a scheduled message: it starts with its "SOMETIME:" line, not with a flag byte)
        if (!bSometime) try{
          // Mode "rw" opens at offset 0 without truncating, so the single write replaces only the
          // first byte. Any failure is printed and ignored, so the message is still shown.
          RandomAccessFile rfMsg = new RandomAccessFile(strMailFolderPath, "rw");
          byte[] bs = new byte[1];
          bs[0] = 'R';
          rfMsg.write(bs);
          rfMsg.close();
        } catch (Exception ex) {
           ex.printStackTrace();
        }

        // Expanded parts go under temp_path/uid@domain/mbtype/msgid. Each mkdir makes one level,
        // so the three levels are created in this order, parent first. A failed mkdir is not
        // checked.
        String prefix = ms.temp_path; // 使用这样的目录来保存展开的信件
        String path = new StringBuffer(String.valueOf(prefix)).append(SysConts.FILE_SEPARATOR)
                .append(userinfo.getUid()).append("@").append(userinfo.domain)
                .toString();
        File file = new File(path);
        if (!file.exists() || !file.isDirectory())
            file.mkdir();

        // 产生用于保存msg的路径
        path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(
                mbtype).toString();
        file = new File(path);
        if (!file.exists() || !file.isDirectory())
            file.mkdir();

        path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(
                strMsgid).toString();
        file = new File(path);
        if (!file.exists() || !file.isDirectory())
            file.mkdir();

        // The relative URL uses the session id, uid@domain, folder and message id, ending in "/",
        // so that links in the expanded message point at the files written into path.
        String href_prefix = new StringBuffer("temp/").append(ms.session_id)
                .append("/").append(userinfo.getUid()).append("@").append(
                        userinfo.domain).append("/").append(
                        mbtype)
                .append("/").append(strMsgid).append("/").toString();
        // A null result means the message could not be read and leads to the not-found page.
        Message msg = MessageAdmin.getMsgWhole(userinfo.domain, userinfo
                .getUid(), mbtype, strMsgid, path, href_prefix);
        if (msg == null)
            response.sendRedirect("info/notfindmsg.html");
        else {
            // The message and its subtype are replaced together so msgmain.jsp never pairs a new
            // message with an old subtype.
            hs.removeAttribute("showmsg");
            hs.removeAttribute("showsubtype");
            hs.setAttribute("showmsg", msg);
            hs.setAttribute("showsubtype", subtype);
            response.sendRedirect("msgmain.jsp");
        }
    }

    /**
     * 打印视图
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public static void printview(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // Unlike show, this handler checks userinfo before updating the mail session.
        HttpSession session = request.getSession(true);
        String session_id = session.getId();

        if (MailMain.s_sessionadmin.hasSession(session_id) == false) {
            response.sendRedirect("info/nologin.html");
            return;
        }

        UserInfo userinfo = (UserInfo) session.getAttribute("userinfo");
        if (userinfo == null) {
            response.sendRedirect("info/loginfail.html");
            return;
        }

        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        ms.update();

        // The selection comes from the session attributes show set, not from the request. A
        // missing mbtype becomes "new", a blank one "noname", and a missing msgid "0".
        String mbtype = (String) session.getAttribute("mbtype");
        if (mbtype == null)
            mbtype = "new";
        else {
            mbtype = mbtype.trim();
            if (mbtype.equals(""))
                mbtype = "noname";
        }
        String strMsgid = (String) session.getAttribute("msgid");
        if (strMsgid == null) {
            strMsgid = "0";
        }

        String prefix = ms.temp_path;
        String path = new StringBuffer(String.valueOf(prefix)).append(SysConts.FILE_SEPARATOR)
                .append(userinfo.getUid()).append("@").append(userinfo.domain)
                .toString();
        File file = new File(path);
        if (!file.exists() || !file.isDirectory())
            file.mkdir();

        // Here the folder segment passes through Util.GBToISO with the session encoding and server
        // OS. The href prefix below uses the same converted name so its links match this
        // directory.
        path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(
                Util.GBToISO(mbtype, ms.encoding, MailMain.s_os)).toString();
        file = new File(path);
        if (!file.exists() || !file.isDirectory())
            file.mkdir();

        path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(
                strMsgid).toString();
        file = new File(path);
        if (!file.exists() || !file.isDirectory())
            file.mkdir();

        // This overload takes no href prefix; the prefix is applied when the content is rendered
        // below.
        Message msg = MessageAdmin.getMsgWhole(userinfo.domain, userinfo
                .getUid(), mbtype, strMsgid, path);

        // When the message is not found the handler returns without a redirect or any body.
        if (msg == null)
            return;

        String href_prefix = new StringBuffer("temp/").append(ms.session_id)
                .append("/").append(userinfo.getUid()).append("@").append(
                        userinfo.domain).append("/").append(
                        Util.GBToISO(mbtype, ms.encoding, MailMain.s_os))
                .append("/").append(strMsgid).append("/").toString();
        StringBuffer sbEncode = new StringBuffer();
        // Renders the message to one string with the link prefix, 0 and true; that string is what
        // printview.jsp receives as "printcontent".
        String strContent = msg.GetShowMsg(href_prefix, 0, true, sbEncode);

        if (msg == null)
            response.sendRedirect("info/notfindmsg.html");
        else {
            // getSession(true) returns the same session used above, so both attributes land beside
            // mbtype and msgid.
            HttpSession hs = request.getSession(true);
            hs.removeAttribute("printmsg");
            hs.removeAttribute("printcontent");
            hs.setAttribute("printmsg", msg);
            hs.setAttribute("printcontent", strContent);

            response.sendRedirect("printview.jsp");
        }
    }
}
