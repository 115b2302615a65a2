/*
 * Generates an RSA key pair and a self-signed X.509 certificate from the fields of a Cert, using
 * Bouncy Castle to build, sign and write them as PEM, then appends a timestamped result line to a
 * log file. An exception from any step is caught and turned into return value 1 and a "fail" log
 * line.
 */
package dorvetix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the self-signed SSL certificates of the domains.
 */
public class CertManager {

	/**
	 * Creates an RSA key of c.PrivateKeyLen bits and a self-signed certificate for it, subject
	 * C/ST/L/O/OU/CN from c, valid c.days days, and writes both (certificate, then key) as PEM
	 * to certfile. One line goes to logfile. Returns 0 on success, 1 on failure.
	 */
	public int CreateCert(String certfile, String logfile, Cert c) {
		int iRet = 0;
		String msg = "";
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			// A key length the provider rejects throws here and ends in return value 1.
			kpg.initialize(c.PrivateKeyLen, new SecureRandom());
			KeyPair kp = kpg.generateKeyPair();

			X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE);
			nb.addRDN(BCStyle.C, c.countryName);
			nb.addRDN(BCStyle.ST, c.stateOrProvinceName);
			nb.addRDN(BCStyle.L, c.localityName);
			nb.addRDN(BCStyle.O, c.organizationName);
			nb.addRDN(BCStyle.OU, c.organizationalUnitName);
			nb.addRDN(BCStyle.CN, c.commonName);
			X500Name subject = nb.build();

			long now = System.currentTimeMillis();
			Date notBefore = new Date(now);
			// The product is long because 86400000L is long: 365 days give 31,536,000,000 ms,
			// beyond the int range.
			Date notAfter = new Date(now + c.days * 86400000L);
			// The creation time in milliseconds serves as the serial number, so two certificates
			// made in the same millisecond share one.
			BigInteger serial = BigInteger.valueOf(now);
			// The subject is passed as issuer too, and the certificate is signed with its own
			// private key, which makes it self-signed.
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
					subject, serial, notBefore, notAfter, subject, kp.getPublic());
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
			X509Certificate x509 = new JcaX509CertificateConverter().getCertificate(builder.build(signer));

			File f = new File(certfile);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			JcaPEMWriter pw = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(f), "US-ASCII"));
			try {
				pw.writeObject(x509);
				pw.writeObject(kp.getPrivate());
			} finally {
				// Closing in finally releases the file even when a write fails; the exception
				// still reaches the catch below.
				pw.close();
			}
			msg = new StringBuffer("create cert ").append(c.DomainName).append(" ").append(certfile)
					.append(" days=").append(c.days).append(" bits=").append(c.PrivateKeyLen).append(" ok").toString();
		} catch (Exception e) {
			iRet = 1;
			msg = new StringBuffer("create cert ").append(c.DomainName).append(" ").append(certfile)
					.append(" fail: ").append(e.toString()).toString();
		}
		log(logfile, msg);
		return iRet;
	}

	private void log(String logfile, String msg) {
		// A null or empty log file name means no logging.
		if (logfile == null || logfile.equals(""))
			return;
		try {
			FileWriter fw = new FileWriter(logfile, true);
			fw.write(new StringBuffer(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
					.append("\t").append(msg).append("\r\n").toString());
			fw.close();
		} catch (Exception e) {
			// A logging failure is only printed; it does not change the result of CreateCert.
			e.printStackTrace();
		}
	}
}
