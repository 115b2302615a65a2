/*
 * Runs a background thread that empties the SMS spool directory, turning each spooled message into
 * one or more text messages sent through dorvetix.mobile.sms.SendSMS. send() reads each spool file
 * and splits its FILTER header into an account, a direction and a third field. It then routes the
 * message either to sendSMSMail, which fills a filter's message template and reads the user's
 * mobile numbers, or to sendSMSText, which takes the numbers and text straight from the message.
 * Both paths end in the synchronized sendSMS, which normalizes numbers with formatPhone, encodes
 * the text as UTF-16 and returns the code that decides whether the spool file is deleted.
 */
package dorvetix.job;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import dorvetix.filter.Action;
import dorvetix.filter.Filter;
import dorvetix.filter.FilterList;
import dorvetix.log.Log;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.util.MailCoder;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.EditTMConfig;
import dorvetix.web.FilterAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;

public class SendSMS extends Thread {
    /**
     * Sender used by sendSMS; calls through it are serialized because sendSMS is synchronized on
     * this thread object.
     */
    dorvetix.mobile.sms.SendSMS        m_sms    = new dorvetix.mobile.sms.SendSMS();

    public void run() {
        MailMain.s_log
                .log("0", Log.LOG_LEV_MESSAGE, 1208, "start to SendSMS thread");

        while (true) {
            if (ServerConf.b_WM_SMS_ENABLE) {
                // An interval of zero or less keeps the job idle: nothing is sent and the flags
                // are rechecked every 10 seconds.
                if (ServerConf.i_WM_SMS_SEND_INTERVAL > 0) {
                    try {
                        MailMain.s_log
                                .log("0", Log.LOG_LEV_MESSAGE, 1201,
                                        "start to send SMS");
                        send();
                        MailMain.s_log
                                .log("0", Log.LOG_LEV_MESSAGE, 1202,
                                        "success to send SMS");
                    } catch (Exception e) {
                        // Errors from one pass are only printed, so the thread keeps looping and
                        // tries again on the next pass.
                        e.printStackTrace();
                    }
                }
                try {
                    if (ServerConf.i_WM_SMS_SEND_INTERVAL > 0) {
                        // The interval is in seconds; for example 30 gives a 30000 ms sleep
                        // between passes.
                        this.sleep(ServerConf.i_WM_SMS_SEND_INTERVAL * 1000);
                    } else {
                        this.sleep(10 * 1000);
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    // While SMS is disabled the flag is rechecked every 100 seconds, so enabling
                    // it takes effect within that delay.
                    this.sleep(100 * 1000);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs one send pass outside the server; the configuration, TMConfig and log are set up first
     * because send() reads them through MailMain statics.
     */
    public static void main(String[] argc) {
        try {
            MailMain.s_config = new ServerConf();
            // Fixed Windows installation paths locate the mail server and web root for this
            // standalone run.
            MailMain.s_config.conf.put("server.mailserverpath",
                    "E:\\turbomail\\turbomail-app");
            MailMain.s_config
                    .setDefaultPath("E:\\turbomail\\turbomail-app\\web\\webapps\\ROOT");
            TMConfig tmc = EditTMConfig.getTMConfig();

            MailMain.s_config.i_WM_MAX_ATTACHMENT_SIZE = tmc.WM_MAX_ATTACHMENT_SIZE;
            MailMain.s_config.i_WM_MAX_INACTIVE_INTERVAL = tmc.WM_MAX_INACTIVE_INTERVAL;
            MailMain.s_config.SA_SPAMBOX = tmc.SA_SPAMBOX;
            MailMain.s_config.AV_VIRUSBOX = tmc.AV_VIRUSBOX;
            MailMain.s_config.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL;
            MailMain.m_tmc = tmc;

            MailMain.s_log = new Log("webmail");
            MailMain.s_log.setLevel(tmc.LOG_LEVEL);
            MailMain.s_log.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed setup is only printed; the send is still attempted.
        try {
            SendSMS ss = new SendSMS();
            ss.send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void send() throws Exception {
        String spoolpath = MailMain.s_config.getSpoolMessagePath();

        File fMsgDir = new File(spoolpath);
        // With no spool directory nothing is queued, so the pass ends without error.
        if (!fMsgDir.exists())
            return;

        File[] fs = fMsgDir.listFiles();
        Message tempMsg = null;
        String strTempMsgFile = null;
        String strFilter = "";
        String strAccount = "";
        String strSendOrRcpt = "";
        String strMisc = "";
        StringTokenizer st = null;

        int iSendResult = 0;
        int iRet = 0;

        // Each regular file in the spool is one queued SMS; it is deleted when its send returns 0
        // and kept for the next pass otherwise.
        for (int i = 0; i < fs.length; i++) {
            tempMsg = null;
            if (!fs[i].exists())
                continue;
            if (!fs[i].isFile())
                continue;

            strTempMsgFile = fs[i].getAbsolutePath();

            tempMsg = new Message(Message.MSG_SPOOLSMS);
            iRet = tempMsg.Open(strTempMsgFile);
            // iSendResult still holds the previous file's result here (0 for the first file), so
            // an unreadable file is deleted unless the previous send returned non-zero.
            if (iRet != 0) {
                if (iSendResult == 0)
                    fs[i].delete();
                continue;
            }

            strFilter = (String)tempMsg.m_htSMSHeader.get("FILTER");
            if (strFilter == null || strFilter.equals("")) {
                if (iSendResult == 0)
                    fs[i].delete();
                continue;
            }

            st = new StringTokenizer(strFilter, "#");
            strAccount = "";
            strSendOrRcpt = "";
            strMisc = "";
            if (st.hasMoreTokens())
                strAccount = st.nextToken();
            if (st.hasMoreTokens())
                strSendOrRcpt = st.nextToken();
            if (st.hasMoreTokens())
                strMisc = st.nextToken();
            
            // Reset before each send, so an exception thrown below leaves 0 and the file is
            // deleted rather than retried.
            iSendResult = 0;
            try{
                // Filter-generated messages build their text from a filter template; other
                // messages carry their own numbers and text.
                if (tempMsg.m_bFILTER_MAIL) {
                    iSendResult = sendSMSMail(strAccount, strSendOrRcpt,
                                          strMisc, tempMsg);
                } else {
                    iSendResult = sendSMSText(strAccount, strSendOrRcpt,
                                          strMisc, tempMsg);
                }
            }catch(Exception esend)
            {
                MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1213, new StringBuffer("fail to send SMS, error:").append(esend.getMessage()).toString());
            }
            if (iSendResult == 0)
                fs[i].delete();
        }
    }

    /**
     * Returns 0 whenever the message cannot become an SMS (bad account, no matching filter, no
     * message action, no mobile number), which makes send() delete the spool file; otherwise it
     * returns sendSMS's code.
     */
    private int sendSMSMail(String strAccount, String strSendOrRcpt,
            String strMisc, Message tempMsg) {
        String strUserName = "";
        String strDomain = "";
        int iIndex = strAccount.indexOf('@');
        // An '@' that is missing or in first position gives no user name, so the message is
        // dropped.
        if (iIndex <= 0)
            return 0;

        try {
            strUserName = strAccount.substring(0, iIndex);
            strDomain = strAccount.substring(iIndex + 1);
        } catch (Exception e) {
            return 0;
        }

        FilterList fl = null;
        Filter fTemp = null;
        // Outgoing filters are looked up system-wide first, then per domain; incoming ones are
        // looked up in the user's own list (type 2), then the system and domain rcpt lists,
        // stopping at the first list that has the id.
        if (strSendOrRcpt.equals("send")) {
            fl = FilterAdmin.getSysFilterList("send");
            fTemp = fl.findId(strMisc);
            if (fTemp == null) {
                fl = FilterAdmin.getDomainFilterList(strDomain, "send");
                fTemp = fl.findId(strMisc);
            }
        } else {
            fl = FilterAdmin.getFilterList(strDomain, strUserName, 2);

            fTemp = fl.findId(strMisc);
            if (fTemp == null) {
                fl = FilterAdmin.getSysFilterList("rcpt");
                fTemp = fl.findId(strMisc);
            }
            if (fTemp == null) {
                fl = FilterAdmin.getDomainFilterList(strDomain, "rcpt");
                fTemp = fl.findId(strMisc);
            }
        }

        if (fTemp == null) {
            return 0;
        }

        Action a = null;
        String strSMSText = null;
        int iSize = fTemp.alAction.size();
        // If several actions are named message (case-insensitive), the last one's content becomes
        // the template.
        for (int i = 0; i < iSize; i++) {
            a = (Action) fTemp.alAction.get(i);
            if (a.ActionName.toLowerCase().equals("message"))
                strSMSText = a.ActionContent;
        }

        if (strSMSText == null){
            return 0;
        }
        
        // 获取用户的手机号码
        UserAccount ua = UserAccountAdmin.getUserAccount(strDomain, strUserName);
        String strMobile = ua.m_UserProfile.mobile;
        // Numbers may be separated by commas or semicolons; "13800000000,13900000000" yields two
        // entries.
        strMobile = Util.replace(strMobile, ",", ";");
        StringTokenizer st = new StringTokenizer(strMobile, ";");
        
        ArrayList al = new ArrayList();
        while(st.hasMoreTokens())
            al.add(st.nextToken());
        if(al.size() == 0){
            return 0;
        }
        
        HeaderPair pHP = null;
        byte[] bsTemp = null;
        String strFrom = "";
        String strDate = "";
        String strSubject = "";
        String strText = "";
        
        pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
        // From and subject are decoded with MailCoder.ext_decode, while the date header is kept as
        // raw text.
        if (pHP != null && !pHP.m_pValue.equals("")) {
            bsTemp = pHP.m_pValue.getBytes();
            strFrom = MailCoder.ext_decode(bsTemp);
        }
        pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
        if (pHP != null && !pHP.m_pValue.equals("")) {
            bsTemp = pHP.m_pValue.getBytes();
            strDate = new String(bsTemp);
        }
        pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
        if (pHP != null && !pHP.m_pValue.equals("")) {
            bsTemp = pHP.m_pValue.getBytes();
            strSubject = MailCoder.ext_decode(bsTemp);
        }
        
        StringBuffer sbEncode = new StringBuffer();
        // The message body as returned by GetShowMsg is what replaces ^TEXT below.
        strText = tempMsg.GetShowMsg(null, 1, false, sbEncode);
        
        // Template placeholders become sender, raw date, subject and body in this order; CR and LF
        // then become spaces so the SMS text is a single line.
        strSMSText = Util.replace(strSMSText, "^FROM", strFrom);
        strSMSText = Util.replace(strSMSText, "^TIME", strDate);
        strSMSText = Util.replace(strSMSText, "^SUBJECT", strSubject);
        strSMSText = Util.replace(strSMSText, "^TEXT", strText);
        strSMSText = Util.replace(strSMSText, "\r" ," ");
        strSMSText = Util.replace(strSMSText, "\n" ," ");
        
        return sendSMS(al, strSMSText);
    }

    /**
     * strMisc holds the target numbers separated by semicolons and the message carries its own
     * text in m_SMSText; an empty number list makes sendSMS return 0.
     */
    private int sendSMSText(String strAccount, String strSendOrRcpt,
            String strMisc, Message tempMsg) {

        StringTokenizer st = new StringTokenizer(strMisc, ";");

        ArrayList al = new ArrayList();
        while (st.hasMoreTokens())
            al.add(st.nextToken());
        
        return sendSMS(al, tempMsg.m_SMSText);
    }

    /*
     * 格式化移动电话号码为SMSC标准的格式
     */
    public static String formatPhone(String sPhone){
        String sTemp = sPhone;
        
        try {
            // Numbers shorter than 11 characters give null; a null input throws inside the try and
            // also returns null.
            if(sPhone.length() < 11)
                return null;
            
            // One known prefix (leading 0, +860, +86, 86 or +) is stripped and +86 is added, e.g.
            // "013812345678" and "+8613812345678" both become "+8613812345678".
            if (sPhone.indexOf('0') == 0)
                sTemp = sPhone.substring(1);
            else
                if (sPhone.indexOf("+860") == 0)
                    sTemp = sPhone.substring(4);
                else
                    if (sPhone.indexOf("+86") == 0)
                        sTemp = sPhone.substring(3);
                    else
                        if (sPhone.indexOf("86") == 0)
                            sTemp = sPhone.substring(2);
                        else
                            if (sPhone.indexOf("+") == 0)
                                sTemp = sPhone.substring(1);
                            else
                                sTemp = sPhone;
    
            sTemp = new StringBuffer("+86").append(sTemp).toString();
        }catch(Exception e){}
        
        return sTemp;
    }
    
    /*
     * 测试当前SMS模块是否正常
     */
    public static int testSMS(String sPhone, String strContent){
        // Sends strContent once to one number using the configured SMSC, port and baud rate,
        // without the length cap applied in sendSMS, and returns the sender's code, or 0 if
        // encoding throws.
        sPhone = formatPhone(sPhone);

        int iRet = 0;
        try{
            byte[] bs = strContent.getBytes("unicode");
            // Java's "unicode" charset is UTF-16 with a leading byte-order mark, so each character
            // costs two bytes after it; "hi" gives 6 bytes and ilen 4.
            int ilen = bs.length - 2;

            // 去除2个字节的UNICODE头
            dorvetix.mobile.sms.SendSMS sendsms = new dorvetix.mobile.sms.SendSMS();
            byte[] bst = new byte[ilen];
            System.arraycopy(bs, 2, bst, 0, ilen);
            String strSmsc = SendSMS.formatPhone(MailMain.s_config.str_WM_SMS_SMSC);
            dorvetix.mobile.sms.SendSMS.exchangebs(bst);
            
            iRet = sendsms.Send(MailMain.s_config.s_WM_SMS_PORT, MailMain.s_config.i_WM_SMS_BAUD_RATE, strSmsc, sPhone, bst);
            return iRet;
        }catch(Exception e){
            e.printStackTrace();
        }
        return iRet;
    }
    
    /*
     * 发送SMS消息
     */
    synchronized private int sendSMS(ArrayList alPhoneID, String strContent){
        // Returns 0 when every number succeeded or was skipped, -1 if the SMSC is invalid, and
        // otherwise the code of the last failing number (-1 if that one threw); a later success
        // does not clear an earlier failure.
        int iSize = alPhoneID.size();
        String strMobile = "";
        
        String strSmsc = MailMain.s_config.str_WM_SMS_SMSC;
        
        // 格式化SMSC
        strSmsc = SendSMS.formatPhone(MailMain.s_config.str_WM_SMS_SMSC);
        // An SMSC shorter than 11 characters fails the whole batch before any number is tried.
        if(strSmsc == null){
            MailMain.s_log.log("0", Log.LOG_LEV_ERROR, 1220,
                    new StringBuffer("smsc error SMSC:").append(
                            MailMain.s_config.str_WM_SMS_SMSC).toString());
            return -1;
        }
        
        int iRet = 0;
        int iFail = 0;
        for (int i = 0; i < iSize; i++) {
            strMobile = (String) alPhoneID.get(i);
            
            //  格式化number
            strMobile = SendSMS.formatPhone(strMobile);
            // Numbers too short to format are skipped and do not count as failures.
            if(strMobile == null) continue;

            try {
                byte[] bs = strContent.getBytes("unicode");
                byte[] destbs = null;
                // The cap counts bytes including the 2-byte mark: with i_SMS_MAX_LEN 140, a
                // 100-character text (202 bytes) is cut to 140 bytes, leaving 138 bytes, or 69
                // characters, to send.
                if(bs != null && bs.length > MailMain.s_config.i_SMS_MAX_LEN)
                {
                    destbs = new byte[MailMain.s_config.i_SMS_MAX_LEN];
                    System.arraycopy(bs, 0, destbs, 0, MailMain.s_config.i_SMS_MAX_LEN);
                }
                else
                    destbs = bs;
                
                // 去除2个字节的UNICODE头
                int ilen = destbs.length - 2;

                iRet = 0;
                // Text of at most the mark gives ilen <= 0, so nothing is sent and iRet stays 0,
                // which is logged and counted as success.
                if(ilen > 0){
                    byte[] bst = new byte[ilen];
                    System.arraycopy(destbs, 2, bst, 0, ilen);
                    
                    // 交换字节位置
                    dorvetix.mobile.sms.SendSMS.exchangebs(bst);
                    iRet = m_sms.Send(MailMain.s_config.s_WM_SMS_PORT,
                                        MailMain.s_config.i_WM_SMS_BAUD_RATE,
                                        strSmsc,
                                        strMobile, bst);
                }
                if (iRet == 0) {
                    MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1211,
                            new StringBuffer("success to send SMS to ")
                                    .append(strMobile).toString());
                } else {
                    iFail = iRet;
                    MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1212,
                            new StringBuffer("fail to send SMS to ").append(
                                    strMobile).append(" errcode:").append(iRet)
                                    .toString());
                }
            } catch (Exception e) {
                iFail = -1;
                MailMain.s_log.log("0", Log.LOG_LEV_ERROR, 1210, e.getMessage());
            }
        }
        return iFail;
    }
}
