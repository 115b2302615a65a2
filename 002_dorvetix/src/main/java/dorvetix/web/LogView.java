/*
 * Searches the tab-separated log files of one log type under the mail server's logs folder and
 * returns one page of matching records. getLog first picks the files whose name carries a date
 * inside the requested range, using judgeSuiteFile and betweenDate. It then reads those files line
 * by line and filters each record by date, level, bug number and content. Records whose running
 * match index falls in the requested page are kept. The records and the echoed query go back in a
 * Hashtable with string keys.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import dorvetix.io.ReadLineInput;
import dorvetix.log.Log;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class LogView {

	/**
	 * Runs a sample query on the "system" log; getLog reads MailMain.s_config to find the logs
	 * folder, so that must be set first.
	 */
	public static void main(String[] args) {
		getLog( "system", "", "", "MESSAGE", "912", "0", "50", "" ) ;
	}
	
	/**
	 * sStartDate and sEndDate are trimmed without a null check, so callers must pass empty strings
	 * rather than null; a null sBugNum or sContent is treated as empty.
	 */
	public static Hashtable getLog ( String sLogType, String sStartDate, String sEndDate, String sLevel,
									 String sBugNum, String sStartPos, String sPerPage, String sContent ) {
		String logPath = "" ;
		
		String logsPath = new StringBuffer( String.valueOf( MailMain.s_config.getMailServerPath() ) ).append( SysConts.FILE_SEPARATOR ).append( "logs" ).toString() ;
		logPath = new StringBuffer( logsPath ).append( SysConts.FILE_SEPARATOR ).append( sLogType ).toString() ;
		
		Date startDate = Util.getDateFromString( sStartDate.trim() ) ;
		Date endDate = Util.getDateFromString( sEndDate.trim() ) ;
		if ( sBugNum == null ) {
			sBugNum = "" ;
		} else {
			sBugNum = sBugNum.trim() ;
		}
		if ( sContent == null ) {
			sContent = "" ;
		} else {
			sContent = sContent.trim() ;
		}
		
		File fLogPath = new File( logPath ) ;
		// The type folder's canonical path must lie under the logs folder, so a type such as ".."
		// that resolves elsewhere yields no files, just like a missing folder.
		File[] fLogs = fLogPath.isDirectory() && isInsideFolder( new File( logsPath ), fLogPath ) ? fLogPath.listFiles() : new File[0] ;
		
		File tempFile = null ;
		// Files are kept in listFiles order, which Java does not guarantee, and records are paged
		// across the files in that order.
		Vector vFile = new Vector() ;
		int i = 0 ;
		for ( i = 0 ; i < fLogs.length ; i++ ) {
			tempFile = fLogs[i] ;
			
			if ( judgeSuiteFile( sLogType, startDate, endDate, tempFile ) ) {
				vFile.add( tempFile ) ;
			}
		}
		
		RandomAccessFile fis = null ;
		byte[] bsLine = null ;
		String sLine = "" ;
		StringTokenizer stLine = null ;
		String sTempSessionId = null ;
		String sTempDate = null ;
		String sTempLevel = null ;
		String sTempBugNum = null ;
		String sTempContent = null ;
		int iStartPos = 0 ;
		int iPrvStartPos = 0 ;
		try {
			// An unparsable start position leaves 0 and an unparsable page size leaves 50.
			iStartPos = Integer.parseInt( sStartPos ) ;
		} catch ( Exception e ) {
		}
		iPrvStartPos = iStartPos ;
		
		int iPerPage = 50 ;
		try {
			iPerPage = Integer.parseInt( sPerPage ) ;
		} catch ( Exception e ) {
		}
		
		int iCurPos = 0 ;
		Vector vLogRecord = new Vector() ;
		Date tempDate = null ;
		boolean bHasNext = false ;
		boolean bfitContent = false ;
		LongObj lo = new LongObj() ;
		ByteBuffer bb = new ByteBuffer() ;
		// lo, bb and temp_bs are shared by every ReadLine call across all files, which is why bb
		// is cleared before each read.
		byte[] temp_bs = new byte[1024] ;
		for ( Enumeration xenum = vFile.elements() ; xenum.hasMoreElements() ; ) {
			tempFile = (File) xenum.nextElement() ;
			
			try {
				fis = new RandomAccessFile( tempFile, "r" ) ;
				bb.clear() ;
				
				bsLine = ReadLineInput.ReadLine( fis, false, lo, bb, temp_bs ) ;
				while ( bsLine != null ) {
					sLine = new String( bsLine, SysConts.New_InCharSet ) ;
					stLine = new StringTokenizer( sLine, "\t" ) ;
					// Fields are tokenized from the raw line, but the stored record is the
					// HTML-escaped whole line, so content matching sees unescaped text while the
					// caller gets escaped output.
					sLine = Util.htmlspecialchars( sLine, true, true );
					
					// record layout: date, session id, [level], [bug number], content
					if ( stLine.countTokens() > 4 ) {
						// Lines with fewer than five tab-separated fields are skipped; fields
						// after the fifth stay in the stored line but are not part of
						// sTempContent.
						sTempDate = stLine.nextToken();
						sTempSessionId = stLine.nextToken();
						sTempLevel = stLine.nextToken();
						sTempBugNum = stLine.nextToken();
						sTempContent = stLine.nextToken();
						
						tempDate = Util.getDateFromString( sTempDate );
						if ( ! ( tempDate == null || sTempSessionId.equals("") || 
								sTempLevel.equals("") || sTempBugNum.equals("") ) ) {
							sTempLevel = StringUtil.supertrim( sTempLevel, "[]" );
							sTempBugNum = StringUtil.supertrim( sTempBugNum, "[]" );
							
							// Each record is checked against the exact bounds, while files were
							// chosen by day only; it then passes the level test when its level
							// value is at most the value Log.getLevel4String gives for sLevel.
							if ( betweenDate( tempDate, startDate, endDate ) ) {
								// Log writes the level as its number; other logs may write its name
								if ( ( sTempLevel.matches( "[0-9]+" ) ? Integer.parseInt( sTempLevel ) : Log.getLevel4String( sTempLevel ) ) <= Log.getLevel4String( sLevel ) ) {
									bfitContent = true ;
									if ( sContent.equals("") == false ) {
										// Content matching is a case-sensitive substring search in
										// the fifth field only.
										if ( sTempContent.indexOf( sContent ) == -1 ) {
											bfitContent = false ;
										}
									}
									
									if ( sBugNum.equals("") == false ) {
										// The requested bug number must equal the record's field
										// exactly once that field has gone through
										// StringUtil.supertrim with "[]".
										if ( sBugNum.equals( sTempBugNum ) && bfitContent ) {
											// iCurPos counts matches, and only indices iStartPos
											// to iStartPos+iPerPage-1 are kept; one more match
											// sets bHasNext and stops this file. With start 0, 50
											// per page and 80 matches, records 0 to 49 are kept
											// and the 51st sets HasNext.
											if ( iCurPos >= iStartPos + iPerPage ) {
												bHasNext = true ;
												break ;
											} else {
												if ( iCurPos >= iStartPos ) {
													vLogRecord.add( sLine ) ;
												}
												iCurPos++ ;
											}
										}
									} else {
										if ( bfitContent ) {
											if ( iCurPos >= iStartPos + iPerPage ) {
												bHasNext = true ;
												break ;
											} else {
												if ( iCurPos >= iStartPos ) {
													vLogRecord.add( sLine ) ;
												}
												iCurPos++ ;
											}
										}
									}
								}
							}
						} 
					} 
					
					bb.clear() ;
					bsLine = ReadLineInput.ReadLine( fis, false, lo, bb, temp_bs ) ;
				}
				fis.close() ;
			} catch ( Exception e ) {
				// A file that fails to open or read is reported and skipped; records already
				// collected are kept.
				e.printStackTrace() ;
			}
		}
		
		Hashtable hsReturn = new Hashtable() ;
		hsReturn.put( "LogType", sLogType ) ;
		hsReturn.put( "StartDate", sStartDate ) ;
		hsReturn.put( "EndDate", sEndDate ) ;
		hsReturn.put( "Level", sLevel ) ;
		hsReturn.put( "BugNum", sBugNum ) ;
		hsReturn.put( "Content", sContent ) ;
		
		// StartPos is the number of matches read, which is the next page's start when HasNext is
		// "1". In the example above it is "50"; with only 30 matches it is "30" and HasNext is
		// "0".
		hsReturn.put( "StartPos", String.valueOf(iCurPos) ) ;
		hsReturn.put( "PrvStartPos", String.valueOf(iPrvStartPos) ) ;
		// NumPerPage echoes the raw string, not the parsed value.
		hsReturn.put( "NumPerPage", sPerPage ) ;
		hsReturn.put( "LogFile", vFile ) ;
		hsReturn.put( "LogRecord", vLogRecord ) ;
		if ( bHasNext == true ) {
			hsReturn.put( "HasNext", "1" ) ;
		} else {
			hsReturn.put( "HasNext", "0" ) ;
		}
		
		return hsReturn ;
	}
	
	private static boolean judgeSuiteFile ( String sLogType, Date StartDate, Date EndDate, File f ) {
		String sFileName = f.getName() ;
		String sFileDate = "" ;
		// file name is the log type, then the date, then a 4-character extension
		try {
			// For a name made of "system", the date text and ".log", the date text lies between
			// the six-character type prefix and the last four characters; a name too short makes
			// substring throw and is rejected.
			sFileDate = sFileName.substring( sLogType.length(), sFileName.length() - 4 ) ;
		} catch ( Exception e ) {
			return false ;
		}
		
		Date fileDate = Util.getDateFromString( sFileDate ) ;
		
		if ( fileDate == null ) {
			return false ;
		}
		
		Date tempStartDate = null ;
		Date tempEndDate = null ;
		// Bounds are cut to midnight of their day, so a file dated on the start or end day is
		// included whatever time the bounds carry.
		if ( StartDate != null ) {
			tempStartDate = new Date( StartDate.getYear(), StartDate.getMonth(), StartDate.getDate() ) ;
		}
		
		if ( EndDate != null ) {
			tempEndDate = new Date( EndDate.getYear(), EndDate.getMonth(), EndDate.getDate() ) ;
		}
		
		return betweenDate( fileDate, tempStartDate, tempEndDate ) ;
	}
	
	private static boolean isInsideFolder( File base, File f ) {
		try {
			// The trailing separator stops a sibling folder whose name merely begins with the logs
			// folder's name from matching; an IOException counts as outside.
			String sBase = base.getCanonicalPath() ;
			if ( ! sBase.endsWith( File.separator ) ) {
				sBase = sBase + File.separator ;
			}
			return f.getCanonicalPath().startsWith( sBase ) ;
		} catch ( IOException e ) {
			return false ;
		}
	}
	
	private static boolean betweenDate( Date date, Date StartDate, Date EndDate ) {
		// A null bound leaves that side open; both ends are inclusive.
		if ( StartDate == null && EndDate == null ) {
			return true ;
		} else if ( StartDate == null && EndDate != null ) {
			if ( date.compareTo( EndDate ) <= 0 ) {
				return true ;
			}
		} else if ( StartDate != null && EndDate == null ) {
			if ( date.compareTo( StartDate ) >= 0 ) {
				return true ;
			}
		} else {
			if ( date.compareTo( StartDate ) >= 0 && date.compareTo( EndDate ) <= 0 ) {
				return true ;
			}
		}
		
		return false ;
	}
	
}
