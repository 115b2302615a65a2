package dorvetix.util;

/**
 * The SSL certificate of a domain: its subject, key length, validity and PEM file name
 * (x509pem, "<domain>.pem" in conf/cert).
 */
public class Cert {
	public String commonName = "";
	public String DomainName = "";
	public String x509pem = "";
	public String countryName = "";
	public String stateOrProvinceName = "";
	public String localityName = "";
	public String organizationName = "";
	public String organizationalUnitName = "";
	/**
	 * These defaults apply when the entry in sslcert.xml has no days or privatekeylen element.
	 */
	public int days = 365;
	public int PrivateKeyLen = 1024;
}
