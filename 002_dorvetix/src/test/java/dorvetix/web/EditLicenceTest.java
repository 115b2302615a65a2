package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A registration code entered for a domain (type=msavelic) is refused and nothing is stored.
 */
public class EditLicenceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Object proxy(Class c, InvocationHandler h)
	{
		return Proxy.newProxyInstance(EditLicenceTest.class.getClassLoader(), new Class[] { c }, h);
	}

	@Test
	public void codeIsRefused() throws Exception
	{
		MailMain.s_config = new ServerConf();
		MailMain.s_config.conf.put("server.mailserverpath", tmp.getRoot().getAbsolutePath());
		MailMain.s_config.conf.put("server.temppath", tmp.getRoot().getAbsolutePath());
		MailMain.s_os = "UTF-8";
		new File(tmp.getRoot(), "conf").mkdirs();
		MailMain.s_sessionadmin = new SessionAdmin();
		final UserInfo ui = new UserInfo();
		MailMain.s_sessionadmin.register("s1", new MailSession("s1", ui));

		final HttpSession session = (HttpSession) proxy(HttpSession.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("getId")) return "s1";
				if (m.getName().equals("getAttribute")) return "userinfo".equals(a[0]) ? ui : null;
				return null;
			}
		});
		final Map params = new HashMap();
		params.put("domain", "a.com");
		params.put("reg", "ABCD-1234-EFGH-5678");
		params.put("domainnum", "1");
		params.put("usernum", "100");
		HttpServletRequest req = (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("getSession")) return session;
				if (m.getName().equals("getParameter")) return params.get(a[0]);
				return null;
			}
		});
		final String[] redirect = new String[1];
		HttpServletResponse resp = (HttpServletResponse) proxy(HttpServletResponse.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("sendRedirect")) redirect[0] = (String) a[0];
				return null;
			}
		});

		EditLicence.save(req, resp);

		assertEquals("info/licnotallowed.html", redirect[0]);
		assertFalse(new File(tmp.getRoot(), "conf/licence.xml").exists());
	}
}
