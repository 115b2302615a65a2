/*
 * Sends a test SMS. After checking for a mail session and userinfo, it converts the testmobile and
 * testcontent parameters with Util.formatRequest using the server OS and session encoding, then
 * passes them to SendSMS.testSMS.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.job.SendSMS;
import dorvetix.util.Util;

public class TestSMS {



    public TestSMS(){

    }

    public void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        //处理session验证
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
        // A missing mail session and a missing userinfo both lead to the login-failure page.
        if (ms == null || userinfo == null) {
            response.sendRedirect("info/loginfail.html");
            return;
        }
        ms.update();

        String testmobile = request.getParameter("testmobile");
        testmobile = Util.formatRequest(testmobile,MailMain.s_os,ms.encoding);
        String testcontent = request.getParameter("testcontent");
        testcontent = Util.formatRequest(testcontent,MailMain.s_os,ms.encoding);
        // No redirect or body is written after sending.
        SendSMS.testSMS(testmobile,testcontent);

    }
}
