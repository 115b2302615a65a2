/*
 * Loads the node entries of nodelist.xml into alNodes and writes alNodes back in the same element
 * layout. init derives the file path from the mail server path and must run before save, which
 * writes to that path. Callers edit alNodes directly and use findNode to look an entry up by ip.
 * Passwords are held decoded in memory and encoded only when written.
 */
package dorvetix.distribute;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Password;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * The server nodes of a distributed deployment, kept in <mailserver>/conf/nodelist.xml:
 * <nodelist><node><ip/><port/><desc/><priority/><username/><password/><enable/></node></nodelist>.
 * The password is stored Password.encode'd, like the other passwords of the server settings.
 */
public class NodeList
{
	/**
	 * Full path of nodelist.xml, set by init and reused by save.
	 */
	private String m_File = "";
	public ArrayList alNodes = new ArrayList();

	public void init()
	{
		m_File = new StringBuffer( String.valueOf( MailMain.s_config.getMailServerPath() ) )
					.append( SysConts.FILE_SEPARATOR )
					.append( "conf" )
					.append( SysConts.FILE_SEPARATOR )
					.append( "nodelist.xml" )
					.toString();

		ConfParam tempCF = new ConfParam();
		// A missing or unreadable file leaves the list empty; save then creates it.
		if ( tempCF.Open( m_File ) > 0 ) return;

		// Each <node> under the root becomes one Node, appended in file order.
		Vector v = tempCF.GetParamVt( "nodelist.node" );
		Enumeration xenum = v.elements();
		Param tempParam = null, subParam = null;
		Node node = null;
		while ( xenum.hasMoreElements() )
		{
			tempParam = (Param) xenum.nextElement();
			node = new Node();
			int iSize = tempParam.alSubParam.size();
			for ( int k=0;k<iSize;k++ )
			{
				subParam = (Param) tempParam.alSubParam.get( k );
				// Sub-elements are matched by name, so their order does not matter; unknown names
				// are skipped and missing ones keep the empty default.
				if ( subParam.ElementName.equals("ip") ) node.ip = subParam.ParamValue;
				else if ( subParam.ElementName.equals("port") ) node.port = subParam.ParamValue;
				else if ( subParam.ElementName.equals("desc") ) node.desc = subParam.ParamValue;
				else if ( subParam.ElementName.equals("priority") ) node.priority = subParam.ParamValue;
				else if ( subParam.ElementName.equals("username") ) node.username = subParam.ParamValue;
				else if ( subParam.ElementName.equals("password") ) node.password = Password.decode( subParam.ParamValue );
				else if ( subParam.ElementName.equals("enable") ) node.enable = subParam.ParamValue;
			}
			alNodes.add( node );
		}
	}

	/**
	 * Linear scan returning the first node whose ip equals the argument exactly (case-sensitive);
	 * null if none matches or ip is null.
	 */
	public Node findNode( String ip )
	{
		Node node = null;
		int iSize = alNodes.size();
		for ( int k=0;k<iSize;k++ )
		{
			node = (Node) alNodes.get( k );
			if ( node.ip.equals( ip ) ) return node;
		}
		return null;
	}

	public void save() throws Exception
	{
		File f = new File( m_File );
		// RandomAccessFile in rw mode does not truncate, so the old file is removed first;
		// otherwise a shorter new text would leave the old tail after it.
		f.delete();
		f.createNewFile();

		StringBuffer sbContent = new StringBuffer();
		// The declared encoding and the getBytes charset below are the same, so the file decodes
		// as it claims.
		sbContent.append( "<?xml encoding=\"" ).append( SysConts.New_FileCharSet ).append( "\"?>\r\n" );
		sbContent.append( "<nodelist>\r\n" );
		Node node = null;
		int iSize = alNodes.size();
		for ( int k=0;k<iSize;k++ )
		{
			node = (Node) alNodes.get( k );
			sbContent.append( "   <node>\r\n" );
			sbContent.append( "      <ip>" ).append( Util.htmlspecialchars( node.ip, false, false ) ).append( "</ip>\r\n" );
			sbContent.append( "      <port>" ).append( Util.htmlspecialchars( node.port, false, false ) ).append( "</port>\r\n" );
			sbContent.append( "      <desc>" ).append( Util.htmlspecialchars( node.desc, false, false ) ).append( "</desc>\r\n" );
			sbContent.append( "      <priority>" ).append( Util.htmlspecialchars( node.priority, false, false ) ).append( "</priority>\r\n" );
			sbContent.append( "      <username>" ).append( Util.htmlspecialchars( node.username, false, false ) ).append( "</username>\r\n" );
			// Stored encoded; init turns it back with Password.decode, so alNodes holds the plain
			// password.
			sbContent.append( "      <password>" ).append( Util.htmlspecialchars( Password.encode( node.password ), false, false ) ).append( "</password>\r\n" );
			sbContent.append( "      <enable>" ).append( Util.htmlspecialchars( node.enable, false, false ) ).append( "</enable>\r\n" );
			sbContent.append( "   </node>\r\n" );
		}
		sbContent.append( "</nodelist>" );

		RandomAccessFile raf = new RandomAccessFile( m_File, "rw" );
		raf.write( sbContent.toString().getBytes( SysConts.New_FileCharSet ) );
		raf.close();
	}
}
