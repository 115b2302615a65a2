/*
 * Maintains a user's mail folder list from form posts. rename, add and del each require a
 * registered mail session, a userinfo attribute and the folderlist ArrayList held in the HTTP
 * session. Each handler changes that session list, writes the full list with FolderAdmin.save,
 * then calls the matching FolderAdmin operation, and ends with a redirect to a static info page.
 * Folders are keyed by FolderName, a millisecond timestamp string, while FolderDesc holds the name
 * the user sees.
 */
package dorvetix.web;

import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class EditFolder {
    public static void rename(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        // The registry is checked with hasSession first, so ms is known to exist before update is
        // called.
        if (!MailMain.s_sessionadmin.hasSession(session_id)) {
            response.sendRedirect("info/nologin.html");
            return;
        }
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        ms.update();

        UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
        if (userinfo == null) {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }

        // This list is the one stored in the session, and every change below is made to it
        // directly, so the session keeps matching what save writes.
        ArrayList alFolder = (ArrayList) hs.getAttribute("folderlist");
        if (alFolder == null) {
            response.sendRedirect("info/noineditfolder.html");
            return;
        }

        String renamefolder = request.getParameter("renamefolder");
        renamefolder = Util.formatRequest(renamefolder, MailMain.s_os, SysConts.New_InCharSet);
        // The new name must contain non-space characters, but it is stored untrimmed.
        if (renamefolder.trim().equals("")) {
            response.sendRedirect("info/newnameempty.html");
            return;
        }

        String old_foldername = request.getParameter("folder");
        old_foldername = Util.formatRequest(old_foldername, MailMain.s_os, SysConts.New_InCharSet);
        if (old_foldername.equals("")) {
            response.sendRedirect("info/nameempty.html");
            return;
        } else if (Folder.beBL(old_foldername)) {
            response.sendRedirect("info/bebl.html");
            return;
        }

        Folder tempFolder = MessageAdmin.findFolder(alFolder, old_foldername);
        if (tempFolder == null) {
            response.sendRedirect("info/notfoundfolder.html");
            return;
        }

        tempFolder.FolderDesc = new String(renamefolder);
        // The folder named "new" only gets a new display name; every other folder also has
        // ImapName set to the new name and Sub set to true.
        if (!tempFolder.FolderName.equals("new")) {
            tempFolder.ImapName = new String(renamefolder);
            tempFolder.Sub = true;
        }
        // Each rename also gives the folder a fresh timestamp FolderName. The list is saved under
        // the new key first, and then FolderAdmin.rename receives both the old and the new key.
        tempFolder.FolderName = String.valueOf(new java.util.Date().getTime());

        FolderAdmin.save(userinfo.domain, userinfo.getUid(), alFolder);
        FolderAdmin.rename(userinfo.domain, userinfo.getUid(), old_foldername, tempFolder.FolderName);
        response.sendRedirect("info/efsuccess.html");
    }

    public static void add(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        if (!MailMain.s_sessionadmin.hasSession(session_id)) {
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

        ArrayList alFolder = (ArrayList) hs.getAttribute("folderlist");
        if (alFolder == null) {
            response.sendRedirect("info/noineditfolder.html");
            return;
        }

        String newfolder = request.getParameter("newfolder");
        newfolder = Util.formatRequest(newfolder, MailMain.s_os, SysConts.New_InCharSet);
        // Unlike rename, this check does not trim, so a name made only of spaces passes.
        if (newfolder.equals("")) {
            response.sendRedirect("info/newnameempty.html");
            return;
        }

        Folder tempFolder = null;
        // The duplicate check compares FolderDesc with String.equals, which is case-sensitive, so
        // "Work" and "work" can both exist.
        for (int i = 0; i < alFolder.size(); i++)
            if (((Folder) alFolder.get(i)).FolderDesc.equals(newfolder))
                tempFolder = (Folder) alFolder.get(i);
        if (tempFolder != null) {
            response.sendRedirect("info/folderexist.html");
            return;
        }

        tempFolder = new Folder();
        tempFolder.FolderDesc = new String(newfolder);
        // The index is the count plus one; a list of 5 folders gives the new one index 6.
        tempFolder.FolderIndex = alFolder.size() + 1;

        java.util.Date date = new java.util.Date();
        // The same timestamp string is stored as FolderName and passed to FolderAdmin.add, which
        // ties the list entry to the created folder.
        String folderName = String.valueOf(date.getTime());
        tempFolder.FolderName = folderName;
        tempFolder.ImapName = tempFolder.FolderDesc;
        tempFolder.Sub = true;

        alFolder.add(tempFolder);
        FolderAdmin.save(userinfo.domain, userinfo.getUid(), alFolder);
        FolderAdmin.add(userinfo.domain, userinfo.getUid(), folderName);
        response.sendRedirect("info/efsuccess.html");
    }

    public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        if (!MailMain.s_sessionadmin.hasSession(session_id)) {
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

        ArrayList alFolder = (ArrayList) hs.getAttribute("folderlist");
        if (alFolder == null) {
            response.sendRedirect("info/noineditfolder.html");
            return;
        }

        String delfolder = request.getParameter("folder");
        delfolder = Util.formatRequest(delfolder, MailMain.s_os, SysConts.New_InCharSet);
        // Folders for which Folder.beBL returns true cannot be deleted.
        if (Folder.beBL(delfolder)) {
            response.sendRedirect("info/bebl.html");
            return;
        }

        Folder tempFolder = MessageAdmin.findFolder(alFolder, delfolder);
        if (tempFolder == null) {
            response.sendRedirect("info/foldernotexist.html");
            return;
        }

        // The folder is removed from the session list and the list is saved before FolderAdmin.del
        // runs, and FolderAdmin.del receives the whole userinfo along with the folder key.
        alFolder.remove(tempFolder);
        FolderAdmin.save(userinfo.domain, userinfo.getUid(), alFolder);
        FolderAdmin.del(userinfo, userinfo.domain, userinfo.getUid(), delfolder);
        response.sendRedirect("info/efsuccess.html");
    }
}
