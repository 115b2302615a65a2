/*
 * Runs a background thread that releases scheduled ("sometime") messages. Each pass walks every
 * domain and user under the mail directory and moves each message in the user's
 * Folder.SOMETIME_BOX whose send time has passed into the local spool. autosend walks domains,
 * autosend_domain walks users, autosend_user lists the box and sendmsg handles one file. A file's
 * first line holds the send time as name:value in epoch milliseconds; the rest of the file is the
 * message that goes to the spool.
 */
package dorvetix.job;

import java.io.File;
import java.io.RandomAccessFile;

import dorvetix.io.ReadLineInput;
import dorvetix.log.Log;
import dorvetix.util.ByteBuffer;
import dorvetix.util.Folder;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

public class SendSomeTime extends Thread {
    public void run() {

        while (true) {
            // Zero or less turns the job off; the setting is then rechecked every 3 minutes.
            if (ServerConf.i_JOB_SENDSOMETIME > 0) {
                try {
                    MailMain.s_log
                            .log("0", Log.LOG_LEV_MESSAGE, 1300,
                                    "start to send sometime message");
                    autosend();
                    MailMain.s_log
                            .log("0", Log.LOG_LEV_MESSAGE, 1301,
                                    "success to send sometime message");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (ServerConf.i_JOB_SENDSOMETIME > 0) {
                    // The interval is in minutes: 5 gives a 300000 ms sleep between passes.
                    this.sleep(ServerConf.i_JOB_SENDSOMETIME * 60 * 1000);
                } else {
                    this.sleep(3 * 60 * 1000);
                }
            } catch (Exception e) {
            }
        }
    }

    private void autosend() {
        String pathMaildir = MailMain.s_config.getMailDirPath();
        File fMaildir = new File(pathMaildir);
        if (!fMaildir.exists() || !fMaildir.isDirectory())
            return;
        File[] fsTemp = fMaildir.listFiles();
        // listFiles returns null on an I/O error, which ends the pass without error.
        if (fsTemp == null)
            return;
        for (int i = 0; i < fsTemp.length; i++) {
            autosend_domain(fsTemp[i].getName());
        }
    }

    private void autosend_domain(String domainName) {
        String pathDomain = new StringBuffer().append(
                MailMain.s_config.getMailDirPath()).append(
                SysConts.FILE_SEPARATOR).append(domainName).toString();
        File fDomain = new File(pathDomain);
        if (!fDomain.exists() || !fDomain.isDirectory())
            return;
        File[] fsTemp = fDomain.listFiles();
        if (fsTemp == null)
            return;
        for (int i = 0; i < fsTemp.length; i++) {
            // A failure for one user is swallowed so the remaining users in the domain are still
            // processed.
            try {
                autosend_user(domainName, fsTemp[i].getName());
            } catch (Exception e) {
            }
        }
    }

    private void autosend_user(String domainName, String userName) {
        String strMailFolderPath= new StringBuffer()
                .append(MailMain.s_config.getMailDirPath())
                .append(SysConts.FILE_SEPARATOR)
                .append(domainName)
                .append(SysConts.FILE_SEPARATOR)
                .append(userName)
                .append(SysConts.FILE_SEPARATOR)
                .append(Folder.SOMETIME_BOX)
                .toString();

        File fMsgs = new File(strMailFolderPath);
        if (!fMsgs.exists() || !fMsgs.isDirectory())
            return;
        File[] fsTemp = fMsgs.listFiles();
        if (fsTemp == null)
            return;
        for (int i = 0; i < fsTemp.length; i++) {
            sendmsg(domainName, userName, fsTemp[i]);
        }
    }

    private void sendmsg(String domainName, String userName, File fMsg) {
        // The clock is read once per file and compared with the time scheduled in its first line.
        long lNow = System.currentTimeMillis();

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(fMsg, "r");
            byte[] szSpoolLine = null;
            LongObj lObj = new LongObj();
            String strValue = "";
            String[] sPairs = null;
            ByteBuffer bb = new ByteBuffer();
            byte[] temp_bs = new byte[1024];
            // Only the first line is parsed; splitting on ':' must give exactly two parts, so a
            // line with no colon or with extra colons leaves lSend at 0 and the file stays in the
            // box.
            if ((szSpoolLine = ReadLineInput.ReadLine(raf, false, lObj, bb,
                    temp_bs)) != null) {
                strValue = new String(szSpoolLine);
                sPairs = strValue.split(":");
            }
            long lSend = 0;
            if (sPairs != null && sPairs.length == 2) {
                lSend = 0;
                try {
                    String sL = sPairs[1];
                    sL = sL.trim();
                    // A value that is not a number is printed and leaves lSend 0, so that message
                    // is never released.
                    lSend = Long.parseLong(sL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The pointer now sits just past the first line, so copying from here leaves the
            // schedule line out of the spooled message.
            long lBegin = raf.getFilePointer();
            raf.close();

            // A zero lSend means no valid schedule, so the file stays; otherwise the message goes
            // out once the current time reaches lSend.
            if (lSend > 0 && lNow >= lSend) {
                String fName = fMsg.getName();

                String temp_target = MailMain.s_config.getServerTempFile();
                String localspool_path = MailMain.s_config.getSpoolLocalPath();
                String sourceName = fMsg.getAbsolutePath();
                String targetName = new StringBuffer().append(
                        localspool_path).append(SysConts.FILE_SEPARATOR)
                        .append(fName).toString();

                // 将sometime信件的内容拷贝到spool中
                Util.copyFile(sourceName, temp_target, lBegin);
                // The copy is renamed into the spool under the original file name; if the rename
                // fails it is copied instead and the temporary file removed.
                File fTempTarget = new File(temp_target);
                if (fTempTarget.exists()) {
                    File fTarget = new File(targetName);
                    if (!fTempTarget.renameTo(fTarget)) {
                        Util.copyFile(fTempTarget, fTarget);
                        fTempTarget.delete();
                    }
                }

                // 删除sometime目录的原始sometime信件
                fMsg.delete();

                MailMain.s_log.log(
                        "0",
                        Log.LOG_LEV_MESSAGE,
                        1308,
                        new StringBuffer().append("success send sometime message(")
                                .append(userName).append("@")
                                .append(domainName).append(" file:")
                                .append(fMsg.getAbsolutePath()).append(")")
                                .toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
