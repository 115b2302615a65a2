/*
 * Static file logging: init builds four paths under ServerInfo.base_path plus "log", opens each in
 * append mode, and points System.err and System.out at error.log and stdout.log, so afterwards any
 * printStackTrace output lands in error.log. log writes one timestamped, CRLF-terminated line to
 * sys.log, with the stamp built by curDate. init must run first; until then fos_wl is null and log
 * silently drops every message.
 */
package dorvetix.common.server;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

import dorvetix.common.util.OS;
import dorvetix.common.util.ServerInfo;

/**
 * 系统日志类
 * 使用 java.io.FileOutputStream 类对应归档文件
 * sys.log        系统日志
 * access.log     访问日志
 * error.log      服务异常信息归档文件
 * stdout.log     java stdout 打印信息的归档文件
 *
 */

public class Log 
{
    private static FileOutputStream fos_stdout   = null;    // java stdout 打印信息的归档文件输出对象
    private static PrintStream      ps_stdout    = null;
    private static FileOutputStream fos_wl       = null;    // 服务日志文件输出对象
    private static FileOutputStream fos_error    = null;    // 服务异常信息归档文件的输出对象
    private static PrintStream      ps_error     = null;
    
    private static FileOutputStream fos_http     = null;    // 访问日志文件输出对象
    
    /**
     * 初始化日志文件，并重定向标准输出与标准错误
     */
    public static void init()
    {
        try
        {
            String str_wl     = ServerInfo.base_path + "log" + OS.FILE_SEPARATOR + "sys.log";
            String str_stdout = ServerInfo.base_path + "log" + OS.FILE_SEPARATOR + "stdout.log";
            String str_error  = ServerInfo.base_path + "log" + OS.FILE_SEPARATOR + "error.log";
            String str_http   = ServerInfo.base_path + "log" + OS.FILE_SEPARATOR + "access.log";
            fos_wl = new FileOutputStream( str_wl ,true );
            fos_stdout = new FileOutputStream( str_stdout ,true );
            fos_error = new FileOutputStream( str_error ,true );
            
            fos_http = new FileOutputStream( str_http ,true );

            // Wrapping the streams in PrintStream lets them stand in for System.out and
            // System.err.
            ps_stdout = new PrintStream( fos_stdout );
            ps_error = new PrintStream( fos_error );
            
            // These four messages reach the original console, because System.out is replaced only
            // at the last step.
            System.out.println( "record system log to "+str_wl);
            System.out.println( "record access to "+str_http);
            System.out.println( "redirect standard error to "+str_error);
            // A failure before this point, such as a missing log directory, is printed to the
            // original stderr by the catch below and leaves the later streams null.
            System.setErr( ps_error );
            System.out.println( "redirect standard output to "+str_stdout);
            System.setOut( ps_stdout );
        }   
        catch( Exception e ) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 服务日志处理方法
     * @param msg 写入的日志信息
     */
    public static void log( String msg )
    {
        String str_date = curDate();
        try
        {
            // The stamp is computed outside the try, and getBytes uses the platform default
            // charset.
            msg = str_date + "  " + msg + "\r\n" ;
            fos_wl.write( msg.getBytes() );
        }
        catch( Exception e ) 
        {
        }
    }
    
    /**
     * 得到服务运行时的系统当前时间
     * @return String 返回标准格式的时间
     */
    static synchronized String curDate()
    {
        // Builds weekday, day of month, month name, year and time, e.g. a day of 7 prints as "7"
        // unpadded while a minute of 7 prints as "07".
        String str_temp="";
        // Calendar.getInstance gives a fresh calendar in the default time zone, so every field
        // below is read from that zone.
        Calendar calendar = Calendar.getInstance();
        
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so each value hits one case.
        int i = calendar.get( Calendar.DAY_OF_WEEK );
        switch( i )
        {
            case 1: str_temp = "Sun";
                    break;
            case 2: str_temp = "Mon";
                    break;
            case 3: str_temp = "Tue";
                    break;
            case 4: str_temp = "Wed";
                    break;
            case 5: str_temp = "Thu";
                    break;
            case 6: str_temp = "Fri";
                    break;
            case 7: str_temp = "Sat";
                    break;
        }
        str_temp += ", ";
        
        i = calendar.get( Calendar.DAY_OF_MONTH );
        str_temp += String.valueOf( i );
        str_temp += " ";
        
        // MONTH is zero-based, so January (0) becomes 1 here.
        i = calendar.get( Calendar.MONTH ) + 1;
        switch( i )
        {
            case  1: str_temp += "Jan";
                    break;
            case  2: str_temp += "Feb";
                    break;
            case  3: str_temp += "Mar";
                    break;
            case  4: str_temp += "Apr";
                    break;
            case  5: str_temp += "May";
                    break;
            case  6: str_temp += "Jun";
                    break;
            case  7: str_temp += "Jul";
                    break;
            case  8: str_temp += "Aug";
                    break;
            case  9: str_temp += "Sep";
                    break;
            case 10: str_temp += "Oct";
                    break;
            case 11: str_temp += "Nov";
                    break;
            case 12: str_temp += "Dec";
                    break;
        }
        
        str_temp += " ";
        
        i = calendar.get( Calendar.YEAR );
        str_temp += String.valueOf( i );
        str_temp += " ";
        
        // HOUR is the 12-hour field, 0 to 11, and no AM/PM marker is added, so 1 AM and 1 PM both
        // print as 01.
        i = calendar.get( Calendar.HOUR );
        // Values below 10 get a leading zero: 5 becomes "05", 12 stays "12".
        if( i < 10 )
            str_temp += "0"+String.valueOf(i);
        else
            str_temp += String.valueOf(i);
        str_temp += ":";
        
        i = calendar.get( Calendar.MINUTE );
        if( i < 10 )
            str_temp += "0"+String.valueOf(i);
        else
            str_temp += String.valueOf(i);
        str_temp += ":";
        
        i = calendar.get( Calendar.SECOND );
        if( i < 10 )
            str_temp += "0"+String.valueOf(i);
        else
            str_temp += String.valueOf(i);
        str_temp += " ";
        str_temp += "GMT";
        
        return str_temp;
    }
}
